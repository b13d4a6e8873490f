package shed.platform.ssc32;

import jssc.SerialPortException;

public class AnalogInput extends SSC32Input {
    public AnalogInput(SSC32 controller, int channel) {
        super(controller, channel);
    }

    public byte readState() throws SerialPortException {
         return controller.sendQueryCommand(1, "V", getChannelString())[0];
    }

    @Override
    public String toString() {
        return "AnalogInput{" +
                "Channel=" + channel +
                '}';
    }
}
