package shed.platform.ssc32;

public abstract class SSC32Input {
    final private static String[] channelCodes = {"A", "B", "C", "D"};

    final SSC32 controller;
    final int channel;

    SSC32Input(SSC32 controller, int channel){
        if(channel < 0 || channel > 3){
            throw new IllegalArgumentException("Invalid channel. Channels range from 0 to 3: Channel " + channel + " passed.");
        }
        this.controller = controller;
        this.channel = channel;
        controller.addInput(this);
    }

    public SSC32 getController() {
        return controller;
    }

    public int getChannel() {
        return channel;
    }

    public String getChannelString() {
        return channelCodes[channel];
    }
}
