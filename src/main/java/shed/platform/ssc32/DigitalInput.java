package shed.platform.ssc32;

import jssc.SerialPortException;

public class DigitalInput extends SSC32Input {
    public DigitalInput(SSC32 controller, char channel) {
        super(controller, channel - 'A');
    }

    public boolean readState() throws SerialPortException {
        return controller.sendQueryCommand(1, getChannelString())[0] == 0x31;
    }

    @Override
    public String toString() {
        return "DigitalInput{" +
                "Channel=" + channel +
                '}';
    }
}
