/*
 * Holds target angles for servos that share one SSC32 controller and sends them together as a
 * single grouped move. The first servo added fixes the controller, and a servo on any other
 * controller is rejected with IllegalArgumentException.
 */
package shed.platform.twitch.gait;

import java.util.HashMap;
import java.util.Map;

import jssc.SerialPortException;

import shed.platform.ssc32.SSC32;
import shed.platform.twitch.TwitchServo;

public class GaitPosition{

    Map<TwitchServo, Double> positions = new HashMap<>();

    private SSC32 controller = null;

    public void setPosition(TwitchServo servo, double angle){
	if (controller == null)
	    controller = servo.getController();
	else
	    if (servo.getController() != controller)
		throw new IllegalArgumentException();
	positions.put(servo, angle);
    }

    public void removePosition(TwitchServo servo){
	positions.remove(servo);
    }

    public double getPosition(TwitchServo servo){
	Double d = positions.get(servo);
	// A servo with no stored angle reads as NaN instead of failing.
	return  d==null ? Double.NaN : d;
    }

    void moveToPositions(int duration) throws SerialPortException{
	// The early return also prevents calling a null controller when no position was ever set.
	if (positions.isEmpty())
	    return;
	// Every servo target is issued between startGroupMode and endGroupMode, which passes the move
	// duration.
	controller.startGroupMode();
	for (Map.Entry<TwitchServo, Double> e : positions.entrySet())
	    e.getKey().setPosition(e.getValue());
	controller.endGroupMode(duration);
    }

}
