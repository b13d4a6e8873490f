package shed.platform.twitch.gait;

/** A position of a gait and the time, in milliseconds, at which it is reached. */
class GaitPair{

    private final GaitPosition position;
    private final int time;

    GaitPair(GaitPosition position, int time){
	this.position = position;
	this.time = time;
    }

    GaitPosition getPosition(){
	return position;
    }

    int getTime(){
	return time;
    }
}
