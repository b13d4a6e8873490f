/*
 * Converts joint angles in degrees to controller ticks around an idle position, clamps targets to
 * a tick range, and converts read-back ticks to degrees.
 */
package shed.platform.twitch;

import jssc.SerialPortException;

import shed.platform.ssc32.SSC32;
import shed.platform.ssc32.Servo;

public class TwitchServo{

    private final Servo base;

    private final double ticksPerDeg;
    private final int idle;
    private final int min;
    private final int max;

    public TwitchServo(Servo base, int idle, int min, int max, double ticksPerDeg){
	this.base = base;
	this.idle = idle;
	// Limits arrive as offsets from idle and are made absolute before comparing, so the swap below
	// works on real tick values.
	min += idle;
	max += idle;
	// reversed limits mean the servo turns the other way
	if (max < min){
	    this.min = max;
	    this.max = min;
	    this.ticksPerDeg = -ticksPerDeg;
	}
	else{
	    this.min = min;
	    this.max = max;
	    this.ticksPerDeg = ticksPerDeg;
	}
    }

    public void setPosition(double degrees) throws SerialPortException{
	// The cast truncates before idle is added: 10.5° at 9.44 ticks/deg gives 99, plus 1450 is
	// 1549, then clamped into min..max.
	int ticks = (int)(degrees * ticksPerDeg) + idle;
	base.setTargetLocation(bound(min, ticks, max));
    }

    public double getPosition() throws SerialPortException{
	// Inverse of setPosition using the servo's current location; the result is not limited to the
	// clamped range's angles.
	return (base.getCurrentLocation() - idle) / ticksPerDeg;
    }

    private static int bound(int min, int value, int max){
	if (value <= min)
	    return min;
	if (value >= max)
	    return max;
	return value;
    }

    public SSC32 getController(){
	return base.getController();
    }

}
