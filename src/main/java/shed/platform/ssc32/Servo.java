package shed.platform.ssc32;

import jssc.SerialPortException;

public class Servo extends SSC32Output {
    private int targetLocation;

    // calibration variables
    private int min = 500;
    private int max = 2500;

    public Servo(SSC32 controller, int channel) throws SerialPortException {
        this(controller, channel, 1, 1500);
    }

    public Servo(SSC32 controller, int channel, int maxVelocity, int initialLocation) throws SerialPortException {
        super(controller, channel);
        setTargetLocation(initialLocation);

    }

    public int getCurrentLocation() throws SerialPortException {
        // the controller reports the pulse width divided by 10 as an unsigned byte
        return (controller.sendQueryCommand(1, "QP", Integer.toString(channel))[0] & 0xFF)*10;
    }

    public int getTargetLocation() {
        return targetLocation;
    }

    public final void setTargetLocation(int location) throws SerialPortException {
        if (location < min) {
            location = min;
        } else if(location > max) {
            location = max;
        }

        targetLocation = location;

        controller.sendCommand(channel, "P", Integer.toString(location));
    }

    public final void setLocationRated(int location, int speed) throws SerialPortException {
        if (location < min) {
            location = min;
        } else if(location > max) {
            location = max;
        }

        targetLocation = location;

        controller.sendCommand(channel, "P", Integer.toString(location), "S", Integer.toString(speed));
    }

    public final void setLocationTimed(int location, int duration) throws SerialPortException {
        if (location < min) {
            location = min;
        } else if(location > max) {
            location = max;
        }

        targetLocation = location;

        controller.sendCommand(channel, "P", Integer.toString(location), "T", Integer.toString(duration));
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public void setLimits(int minimum, int maximum) {
        if(minimum < 500){
            throw new IllegalArgumentException("Servo minimum cannot less than 500.");
        }

        if(maximum > 2500){
            throw new IllegalArgumentException("Servo maximum cannot greater than 2500.");
        }

        if(minimum > maximum){
            throw new IllegalArgumentException("Servo maximum cannot be less than min.");
        }

        this.min = minimum;
        this.max = maximum;
    }

    @Override
    public String toString() {
        return "Servo{" +
                "Channel=" + channel +
                ", Location=" + targetLocation +
                ", Minimum=" + min +
                ", Maximum=" + max +
                '}';
    }
}
