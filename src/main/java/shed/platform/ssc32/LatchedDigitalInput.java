package shed.platform.ssc32;

import jssc.SerialPortException;

public class LatchedDigitalInput extends SSC32Input {

    public LatchedDigitalInput(SSC32 controller, char channel) {
        super(controller, channel - 'A');
    }

    public boolean readState() throws SerialPortException {
        return controller.sendQueryCommand(1, getChannelString(), "L")[0] == 0x31;

    }

    @Override
    public String toString() {
        return "LatchedDigitalInput{" +
                "Channel=" + channel +
                '}';
    }
}
