/*
 * Groups one limb's hip, knee and ankle servos, fixed at construction; only classes in this
 * package can build a limb.
 */
package shed.platform.twitch;

public class TwitchLimb{

    private final TwitchServo hip;
    private final TwitchServo knee;
    private final TwitchServo ankle;

    TwitchLimb(TwitchServo hip, TwitchServo knee, TwitchServo ankle){
	this.hip = hip;
	this.knee = knee;
	this.ankle = ankle;
    }

    public TwitchServo getHip(){
	return hip;
    }

    public TwitchServo getKnee(){
	return knee;
    }

    public TwitchServo getAnkle(){
	return ankle;
    }
}
