/*
 * Stand-in for the vendored synthesizer's ShortMessage: a plain channel message with the command
 * (status without channel), the channel and two data bytes. Unlike javax.sound.midi it throws no
 * checked exception.
 */
package dcm.pianomidibleusb.sound.midi;

public class ShortMessage extends MidiMessage {
    private int command;
    private int channel;
    private int data1;
    private int data2;

    public void setMessage(int command, int channel, int data1, int data2) {
        this.command = command & 0xF0;
        this.channel = channel & 0x0F;
        this.data1 = data1 & 0x7F;
        this.data2 = data2 & 0x7F;
    }

    public int getCommand() {
        return command;
    }

    public int getChannel() {
        return channel;
    }

    public int getData1() {
        return data1;
    }

    public int getData2() {
        return data2;
    }
}
