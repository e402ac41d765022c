package dcm.pianomidibleusb.midiplayer;

/**
 * A note of a track: start and end in pulses, MIDI note number, channel and velocity.
 */
public class MidiNote {
    private int startTime;
    private int endTime;
    private int channel;
    private int number;
    private int velocity;

    public MidiNote(int startTime, int channel, int number, int velocity) {
        this.startTime = startTime;
        this.endTime = startTime;
        this.channel = channel;
        this.number = number;
        this.velocity = velocity;
    }

    public int getStartTime() { return startTime; }
    public int getEndTime() { return endTime; }
    public void setEndTime(int endTime) { this.endTime = endTime; }
    public int getNumber() { return number; }
    public int getChannel() { return channel; }
    public void setChannel(int channel) { this.channel = channel; }
    public int getVelocity() { return velocity; }

    /** A copy with the number moved by the given half notes, kept within 0..127. */
    MidiNote transposed(int halfNotes) {
        MidiNote note = new MidiNote(startTime, channel, Math.max(0, Math.min(127, number + halfNotes)), velocity);
        note.endTime = endTime;
        return note;
    }
}
