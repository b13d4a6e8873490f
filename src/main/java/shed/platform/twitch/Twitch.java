/*
 * Builds the robot from one SSC32 servo controller opened on the given serial port at 38400 baud.
 * Each of its eighteen channels is wrapped in a TwitchServo with an idle tick position, travel
 * limits given as offsets from idle, and one shared degree-to-tick scale. The servos are grouped
 * in threes into hip, knee and ankle limbs. Left and right limbs get mirrored limits, so the same
 * angle moves matching joints in opposite tick directions. Callers reach the joints through the
 * six limb getters, and every servo sends through the same controller.
 */
package shed.platform.twitch;

import jssc.SerialPort;
import jssc.SerialPortException;

import shed.platform.ssc32.SSC32;
import shed.platform.ssc32.Servo;

public class Twitch{

    private final SSC32 controller;

    private final TwitchLimb leftRear;
    private final TwitchLimb leftCentre;
    private final TwitchLimb leftFront;

    private final TwitchLimb rightRear;
    private final TwitchLimb rightCentre;
    private final TwitchLimb rightFront;

    public Twitch(String serialPort) throws SerialPortException {
	this.controller = new SSC32(serialPort, SerialPort.BAUDRATE_38400);

	// servo ticks per degree of rotation
	final double ticksPerDeg = 2550.0 / (45 + 90 + 135);

	// Left limbs use channels 16-18, 20-22 and 24-26, with the hip on the highest channel. Hip and
	// knee limits are reversed here, so those joints get a negative scale: the hip's 1450+850=2300
	// and 1450-850=600 become the range 600..2300.
	leftRear = new TwitchLimb(
		new TwitchServo(new Servo(controller, 18), 1450, 850, -850, ticksPerDeg),
		new TwitchServo(new Servo(controller, 17), 1700, 600, -850, ticksPerDeg),
		new TwitchServo(new Servo(controller, 16), 1450, -450, 900, ticksPerDeg));

	leftCentre = new TwitchLimb(
		new TwitchServo(new Servo(controller, 22), 1450, 850, -850, ticksPerDeg),
		new TwitchServo(new Servo(controller, 21), 1700, 600, -850, ticksPerDeg),
		new TwitchServo(new Servo(controller, 20), 1450, -450, 900, ticksPerDeg));

	leftFront = new TwitchLimb(
		new TwitchServo(new Servo(controller, 26), 1450, 850, -850, ticksPerDeg),
		new TwitchServo(new Servo(controller, 25), 1700, 600, -850, ticksPerDeg),
		new TwitchServo(new Servo(controller, 24), 1450, -450, 900, ticksPerDeg));

	// Right limbs use channels 0-2, 4-6 and 8-10, and each limit is negated from its left
	// counterpart. So +10° gives hip tick 1450+94=1544 here but 1450-94=1356 on the left, at
	// 2550/270≈9.44 ticks per degree.
	rightRear = new TwitchLimb(
		new TwitchServo(new Servo(controller, 0), 1450, -850, 850, ticksPerDeg),
		new TwitchServo(new Servo(controller, 1), 1700, -600, 850, ticksPerDeg),
		new TwitchServo(new Servo(controller, 2), 1450, 450, -900, ticksPerDeg));

	rightCentre = new TwitchLimb(
		new TwitchServo(new Servo(controller, 4), 1450, -850, 850, ticksPerDeg),
		new TwitchServo(new Servo(controller, 5), 1700, -600, 850, ticksPerDeg),
		new TwitchServo(new Servo(controller, 6), 1450, 450, -900, ticksPerDeg));

	rightFront = new TwitchLimb(
		new TwitchServo(new Servo(controller, 8), 1450, -850, 850, ticksPerDeg),
		new TwitchServo(new Servo(controller, 9), 1700, -600, 850, ticksPerDeg),
		new TwitchServo(new Servo(controller, 10), 1450, 450, -900, ticksPerDeg));
    }

    public TwitchLimb getLeftRear(){
	return leftRear;
    }

    public TwitchLimb getLeftCentre(){
	return leftCentre;
    }

    public TwitchLimb getLeftFront(){
	return leftFront;
    }

    public TwitchLimb getRightRear(){
	return rightRear;
    }

    public TwitchLimb getRightCentre(){
	return rightCentre;
    }

    public TwitchLimb getRightFront(){
	return rightFront;
    }

}
