package shed.platform.ssc32;

import jssc.SerialPortException;

public class DiscreteOutput extends SSC32Output {
    private boolean state;

    public DiscreteOutput(SSC32 controller, int channel) throws SerialPortException {
        super(controller, channel);
        controller.sendCommand(channel, "L");
    }

    public boolean getState() {
        return state;
    }

    public final void setState(boolean state) throws SerialPortException {
        if (state != this.state) {
            this.state = state;
            controller.sendCommand(channel, state ? "H" : "L");
        }
    }

    @Override
    public String toString() {
        return "DiscreteOutput{" +
                "Channel=" + channel +
                ", State" + state +
                '}';
    }
}
