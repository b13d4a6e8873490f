package shed.platform.ssc32;

public abstract class SSC32Output {

    final int channel;
    final SSC32 controller;

    public SSC32Output(SSC32 controller, int channel){
        if(channel < 0 || channel > 31){
            throw new IllegalArgumentException("Invalid channel. Channels range from 0 to 31: Channel " + channel + " passed.");
        }
        this.channel = channel;
        this.controller = controller;
        controller.addOutput(this);
    }

    public int getChannel() {
        return channel;
    }

    public SSC32 getController() {
        return controller;
    }
}
