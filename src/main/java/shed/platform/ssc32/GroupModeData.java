package shed.platform.ssc32;

class GroupModeData {

    final int    channel;

    final String command;

    final String[] data;

    public GroupModeData(int channel, String command, String[] data) {
        this.channel = channel;
        this.command = command;
        this.data = data;
    }

}
