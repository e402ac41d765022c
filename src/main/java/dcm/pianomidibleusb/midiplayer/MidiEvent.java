/*
 * A plain holder of one event. MidiFile.writeEvents reads only the fields that the event's kind
 * uses: note number and velocity for note on and off, control number and value for a control
 * change, and the instrument number for a program change. A meta event uses its type, plus either
 * the numerator and denominator (type 0x58) or the value bytes. Events are built with the empty
 * constructor and filled through the setters, so unset fields stay 0 or null.
 */
package dcm.pianomidibleusb.midiplayer;

/**
 * One event of a MIDI track. The event flag is the status byte without the channel, kept as a
 * signed byte (0x90 is -112, 0x80 -128, 0xB0 -80, 0xC0 -64, 0xFF -1 for meta events); the channel
 * is a field of its own. The delta time is in ticks since the previous event of the track.
 */
public class MidiEvent {

    /**
     * The 128 General MIDI program names, followed by the percussion entry at index 128.
     */
    public static final String[] INSTRUMENTS = {
            "Acoustic Grand Piano", "Bright Acoustic Piano", "Electric Grand Piano", "Honky-tonk Piano",
            "Electric Piano 1", "Electric Piano 2", "Harpsichord", "Clavinet",
            "Celesta", "Glockenspiel", "Music Box", "Vibraphone",
            "Marimba", "Xylophone", "Tubular Bells", "Dulcimer",
            "Drawbar Organ", "Percussive Organ", "Rock Organ", "Church Organ",
            "Reed Organ", "Accordion", "Harmonica", "Tango Accordion",
            "Acoustic Guitar (nylon)", "Acoustic Guitar (steel)", "Electric Guitar (jazz)", "Electric Guitar (clean)",
            "Electric Guitar (muted)", "Overdriven Guitar", "Distortion Guitar", "Guitar Harmonics",
            "Acoustic Bass", "Electric Bass (finger)", "Electric Bass (pick)", "Fretless Bass",
            "Slap Bass 1", "Slap Bass 2", "Synth Bass 1", "Synth Bass 2",
            "Violin", "Viola", "Cello", "Contrabass",
            "Tremolo Strings", "Pizzicato Strings", "Orchestral Harp", "Timpani",
            "String Ensemble 1", "String Ensemble 2", "Synth Strings 1", "Synth Strings 2",
            "Choir Aahs", "Voice Oohs", "Synth Choir", "Orchestra Hit",
            "Trumpet", "Trombone", "Tuba", "Muted Trumpet",
            "French Horn", "Brass Section", "Synth Brass 1", "Synth Brass 2",
            "Soprano Sax", "Alto Sax", "Tenor Sax", "Baritone Sax",
            "Oboe", "English Horn", "Bassoon", "Clarinet",
            "Piccolo", "Flute", "Recorder", "Pan Flute",
            "Blown Bottle", "Shakuhachi", "Whistle", "Ocarina",
            "Lead 1 (square)", "Lead 2 (sawtooth)", "Lead 3 (calliope)", "Lead 4 (chiff)",
            "Lead 5 (charang)", "Lead 6 (voice)", "Lead 7 (fifths)", "Lead 8 (bass + lead)",
            "Pad 1 (new age)", "Pad 2 (warm)", "Pad 3 (polysynth)", "Pad 4 (choir)",
            "Pad 5 (bowed)", "Pad 6 (metallic)", "Pad 7 (halo)", "Pad 8 (sweep)",
            "FX 1 (rain)", "FX 2 (soundtrack)", "FX 3 (crystal)", "FX 4 (atmosphere)",
            "FX 5 (brightness)", "FX 6 (goblins)", "FX 7 (echoes)", "FX 8 (sci-fi)",
            "Sitar", "Banjo", "Shamisen", "Koto",
            "Kalimba", "Bagpipe", "Fiddle", "Shanai",
            "Tinkle Bell", "Agogo", "Steel Drums", "Woodblock",
            "Taiko Drum", "Melodic Tom", "Synth Drum", "Reverse Cymbal",
            "Guitar Fret Noise", "Breath Noise", "Seashore", "Bird Tweet",
            "Telephone Ring", "Helicopter", "Applause", "Gunshot",
            "Percussion"
    };

    /**
     * Written as a variable-length quantity before the event. For example, 200 is written as 0x81
     * 0x48, and 0 means the same tick as the previous event.
     */
    private int deltaTime;
    /**
     * writeEvent keeps only the top four bits and ORs in the channel: -112 & 0xF0 gives 0x90.
     */
    private byte eventFlag;
    /**
     * Masked to 7 bits when written, so values 0 to 127 go out unchanged.
     */
    private byte noteNumber;
    private byte velocity;
    /**
     * Only the low four bits are written, which gives channels 0 to 15.
     */
    private byte channel;
    /**
     * Used for control change events (flag -80). Both the number and the value are masked to 7
     * bits on write.
     */
    private byte controlNumber;
    private byte controlValue;
    /**
     * The program of a program change event (flag -64), written as its single data byte and masked
     * to 7 bits.
     */
    private byte instrumentNumber;
    /**
     * For type 0x58 writeEvent writes a fixed four-byte time signature from the numerator and
     * denominator. For any other type it writes the value bytes.
     */
    private byte metaEvent;
    private byte numerator;
    private byte denominator;
    /**
     * writeEvent takes the written length from the size of value rather than from this field.
     * MidiFile.createTempoEvent sets it to 3.
     */
    private int metaLength;
    /**
     * The payload of a meta event other than 0x58. Null is written as an empty payload of length
     * 0.
     */
    private byte[] value;

    public MidiEvent() {
    }

    public int getDeltaTime() { return deltaTime; }
    public void setDeltaTime(int deltaTime) { this.deltaTime = deltaTime; }
    public byte getEventFlag() { return eventFlag; }
    public void setEventFlag(byte eventFlag) { this.eventFlag = eventFlag; }
    public byte getNoteNumber() { return noteNumber; }
    public void setNoteNumber(byte noteNumber) { this.noteNumber = noteNumber; }
    public byte getVelocity() { return velocity; }
    public void setVelocity(byte velocity) { this.velocity = velocity; }
    public byte getChannel() { return channel; }
    public void setChannel(byte channel) { this.channel = channel; }
    public byte getControlNumber() { return controlNumber; }
    public void setControlNumber(byte controlNumber) { this.controlNumber = controlNumber; }
    public byte getControlValue() { return controlValue; }
    public void setControlValue(byte controlValue) { this.controlValue = controlValue; }
    public byte getInstrumentNumber() { return instrumentNumber; }
    public void setInstrumentNumber(byte instrumentNumber) { this.instrumentNumber = instrumentNumber; }
    public byte getMetaEvent() { return metaEvent; }
    public void setMetaEvent(byte metaEvent) { this.metaEvent = metaEvent; }
    /** The numerator of a time signature meta event. */
    public byte getNumerator() { return numerator; }
    public void setNumerator(byte numerator) { this.numerator = numerator; }
    /** The denominator of a time signature meta event, as a power of two (4 is stored as 2). */
    public byte getDenominator() { return denominator; }
    public void setDenominator(byte denominator) { this.denominator = denominator; }
    public int getMetaLength() { return metaLength; }
    public void setMetaLength(int metaLength) { this.metaLength = metaLength; }
    public byte[] getValue() { return value; }
    public void setValue(byte[] value) { this.value = value; }
}
