/*
 * Stand-in for the vendored synthesizer's SoundFont reader: it hands the parsing on to the JDK's
 * javax.sound.midi, which reads SoundFont 2 files. A file that is not a SoundFont throws
 * IOException.
 */
package dcm.pianomidibleusb.sound;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Soundbank;

public class SF2Soundbank {
    private final Soundbank soundbank;

    public SF2Soundbank(InputStream in) throws IOException {
        this(read(new BufferedInputStream(in)));
    }

    public SF2Soundbank(File file) throws IOException {
        this(read(new BufferedInputStream(new java.io.FileInputStream(file))));
    }

    private SF2Soundbank(Soundbank soundbank) {
        this.soundbank = soundbank;
    }

    private static Soundbank read(InputStream in) throws IOException {
        try {
            return MidiSystem.getSoundbank(in);
        } catch (InvalidMidiDataException e) {
            throw new IOException("Not a SoundFont: " + e.getMessage(), e);
        } finally {
            in.close();
        }
    }

    public Object[] getInstruments() {
        return soundbank.getInstruments();
    }
}
