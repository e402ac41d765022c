package dcm.pianomidibleusb.midiplayer;

import java.util.ArrayList;

/**
 * The notes of one track, sorted by start time, and its instrument: the program of its first
 * program change, or 128 for a percussion track.
 */
public class MidiTrack {
    private final ArrayList<MidiNote> notes;
    private final int instrument;

    public MidiTrack(ArrayList<MidiNote> notes, int instrument) {
        this.notes = notes;
        this.instrument = instrument;
    }

    public int getInstrument() { return instrument; }

    public ArrayList<MidiNote> getNotes() { return notes; }
}
