/*
 * Tests of MIDI reading and writing: bundled demo pieces are read through FileUri and parsed by
 * MidiFile, hand-built event lists are written by MidiFile.writeEvents and parsed back, and
 * malformed data must raise MidiFileException. Other tests hand-assemble a format 0 file to check
 * splitting by channel, check that MidiOptions transposition and combining leave the parsed file
 * unchanged, and check how FileUri reads file, content and scheme-less URIs. The meta, note and
 * indexOf helpers at the end build the events and search the written bytes.
 */
package dcm.pianomidibleusb.midiplayer;

import android.content.Context;
import android.net.Uri;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MidiFileTest {
    /**
     * The Robolectric application serves as the context for assets, the content resolver and
     * private files.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static MidiFile demo(Context context, String name) {
        byte[] data = new FileUri(Uri.parse("file:///android_asset/" + name), name).getData(context);
        return new MidiFile(data, name);
    }

    @Test
    public void demoPiecesParseIntoTwoHands() {
        MidiFile elise = demo(context, "Fur Elise -Beethoven.mid");
        assertEquals(2, elise.getTracks().size());
        MidiTime time = elise.getMidiTime();
        // In 3/8 with 480 pulses per quarter, a measure is 3 eighths of 240 = 720 pulses, and
        // 600000 microseconds per quarter is 100 bpm.
        assertEquals(3, time.getNumerator());
        assertEquals(8, time.getDenominator());
        assertEquals(600000, time.getTime());
        assertEquals(720, time.getPulsesForMeasure());
        MidiNote first = elise.getTracks().get(0).getNotes().get(0);
        assertEquals(76, first.getNumber());
        assertEquals(480, first.getStartTime());
        // The first note lasts 600 - 480 = 120 pulses.
        assertEquals(600, first.getEndTime());
        // The second hand's notes are on channel 1.
        assertEquals(1, elise.getTracks().get(1).getNotes().get(0).getChannel());

        MidiFile ode = demo(context, "Ode to Joy -Beethoven.mid");
        assertEquals(2, ode.getTracks().size());
        assertEquals(4, ode.getMidiTime().getNumerator());
        // Eight 4/4 measures of 1920 pulses each.
        assertEquals(8 * 1920, ode.endTime());
    }

    /** The take as RecActivity.endRec builds it: time signature, tempo, program, text, then notes. */
    @Test
    public void writtenTakeReadsBack() throws IOException {
        ArrayList<MidiEvent> take = new ArrayList<>();
        // Meta type 88 (0x58) is a time signature. The denominator is stored as a power of two, so
        // 2 reads back as 4.
        take.add(meta(88, null));
        take.get(0).setNumerator((byte) 3);
        take.get(0).setDenominator((byte) 2);
        // 60,000,000 / 90 truncates to 666666 microseconds per quarter, the value checked on
        // read-back.
        take.add(MidiFile.createTempoEvent(60000000 / 90));
        MidiEvent program = new MidiEvent();
        // -64 is 0xC0 signed, a program change. Instrument 128 on channel 9 is outside 0..127, and
        // the read-back checks both the byte written and the instrument reported.
        program.setEventFlag((byte) -64);
        program.setChannel((byte) 9);
        program.setInstrumentNumber((byte) 128);
        take.add(program);
        // A type 2 meta event carrying text.
        take.add(meta(2, "Generated".getBytes()));
        // -128 is 0x80, a note off. The deltas place note 60 at 0, note 64 at 20000, the end of 60
        // at 20000 + 120 = 20120 and the end of 64 at 20120 + 240 = 20360.
        take.add(note(-112, 0, 60, 100));
        take.add(note(-112, 20000, 64, 90));
        take.add(note(-128, 120, 60, 0));
        take.add(note(-128, 240, 64, 0));
        // Only the four note events, indexes 4 to 7, are moved to channel 9.
        for (MidiEvent event : take.subList(4, 8)) {
            event.setChannel((byte) 9);
        }
        ArrayList<ArrayList<MidiEvent>> tracks = new ArrayList<>();
        tracks.add(take);
        // close only records that it was called, and toString reports the flag, so the assertion
        // below checks that writeEvents closes its stream while the bytes stay readable.
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            boolean closed;
            @Override
            public void close() {
                closed = true;
            }
            @Override
            public String toString() {
                return String.valueOf(closed);
            }
        };
        MidiFile.writeEvents(out, tracks, 1, 120);
        assertEquals("the stream is closed", "true", out.toString());

        byte[] data = out.toByteArray();
        // The program of the percussion entry is kept within 0..127.
        assertTrue(indexOf(data, new byte[] {(byte) 0xC9, 0}) > 0);
        MidiFile file = new MidiFile(data, "take");
        // The 120 passed to writeEvents appears again as MidiTime's third value.
        assertEquals(new MidiTime(3, 4, 120, 666666).toString(), file.getMidiTime().toString());
        MidiTrack track = file.getTracks().get(0);
        // The percussion track reports 128 even though the byte written was 0.
        assertEquals(128, track.getInstrument());
        assertEquals(2, track.getNotes().size());
        assertEquals(60, track.getNotes().get(0).getNumber());
        assertEquals(20000, track.getNotes().get(1).getStartTime());
        assertEquals(20120, track.getNotes().get(0).getEndTime());
        assertEquals(20360, file.endTime());
    }

    @Test
    public void takeWithoutTempoDefaultsToHalfASecond() throws IOException {
        ArrayList<MidiEvent> take = new ArrayList<>();
        take.add(note(-112, 0, 60, 100));
        take.add(note(-128, 120, 60, 0));
        ArrayList<ArrayList<MidiEvent>> tracks = new ArrayList<>();
        tracks.add(take);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MidiFile.writeEvents(out, tracks, 1, 120);
        MidiTime time = new MidiFile(out.toByteArray(), null).getMidiTime();
        // Without a tempo event the tempo falls back to 500000, and 480 matches four quarters of
        // 120 pulses.
        assertEquals(500000, time.getTime());
        assertEquals(480, time.getPulsesForMeasure());
    }

    @Test
    public void dataThatIsNotMidiIsRefused() {
        // null, plain text, and a valid 14-byte header with six zero bytes where its one track
        // chunk should be.
        for (byte[] data : new byte[][] {null, "not a midi file at all".getBytes(),
                Arrays.copyOf(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 1, 0, 96}, 20)}) {
            try {
                new MidiFile(data, "x");
                fail();
            } catch (MidiFileException expected) {
            }
        }
        assertFalse(MidiFile.hasMidiHeader("RIFF....".getBytes()));
    }

    /** Format 0 with running status and note on with velocity 0 as note off, split by channel. */
    @Test
    public void formatZeroIsSplitByChannel() {
        // Decoded: program 5 on channel 0; notes 60 and 62 on, the second by running status; note
        // 36 on channel 9; after 60 pulses, 60 and 62 with velocity 0 as note offs; then 0x89 off
        // for 36 and end of track.
        byte[] events = {0, (byte) 0xC0, 5, 0, (byte) 0x90, 60, 100, 0, 62, 100, 0, (byte) 0x99, 36, 90,
                60, (byte) 0x90, 60, 0, 0, 62, 0, 0, (byte) 0x89, 36, 0, 0, (byte) 0xFF, 0x2F, 0};
        byte[] data = new byte[22 + events.length];
        // Header for format 0, one track, 96 pulses per quarter. The track length goes only into
        // its last byte, so events must stay under 256 bytes.
        System.arraycopy(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, (byte) events.length}, 0, data, 0, 22);
        System.arraycopy(events, 0, data, 22, events.length);
        MidiFile file = new MidiFile(data, "f0");
        assertEquals(2, file.getTracks().size());
        assertEquals(5, file.getTracks().get(0).getInstrument());
        assertEquals(2, file.getTracks().get(0).getNotes().size());
        // Note 62 starts at 0 and ends at delta 60.
        assertEquals(60, file.getTracks().get(0).getNotes().get(1).getEndTime());
        // The channel 9 notes become their own track with instrument 128.
        assertEquals(128, file.getTracks().get(1).getInstrument());
    }

    @Test
    public void optionsTransposeCopiesAndCombineKeepsTheNotes() {
        MidiFile ode = demo(context, "Ode to Joy -Beethoven.mid");
        MidiOptions options = new MidiOptions(ode);
        // With no per-track shifts, the first note stays 76.
        options.setTracksTranspose(null);
        assertEquals(76, ode.changeMidiNotes(options).get(0).getNotes().get(0).getNumber());
        // The global +2 gives 76 + 2 = 78 on the first track, and with -12 the second track is
        // moved 10 down in all.
        options.setTranspose(2);
        options.setTracksTranspose(new int[] {0, -12});
        ArrayList<MidiTrack> changed = ode.changeMidiNotes(options);
        assertEquals(78, changed.get(0).getNotes().get(0).getNumber());
        assertEquals(38, changed.get(1).getNotes().get(0).getNumber());
        // The parsed file keeps 76, so changeMidiNotes works on copies.
        assertEquals(76, ode.getTracks().get(0).getNotes().get(0).getNumber());

        MidiTrack combined = ode.combineToSingleTrack(changed);
        ArrayList<MidiNote> notes = combined.getNotes();
        assertEquals(changed.get(0).getNotes().size() + changed.get(1).getNotes().size(), notes.size());
        for (int i = 1; i < notes.size(); i++) {
            assertTrue(notes.get(i - 1).getStartTime() <= notes.get(i).getStartTime());
        }
        assertTrue(notes.contains(changed.get(1).getNotes().get(0)));
        // The merged track holds the very note objects, sorted by start, with the second track's
        // first note first.
        assertSame(changed.get(1).getNotes().get(0), notes.get(0));

        // Saved options hold no per-track volumes or transpositions; a file's options merge them
        // and copy without them.
        MidiOptions fresh = new MidiOptions(ode);
        // The JSON holds no per-track volumes or transpositions.
        fresh.merge(MidiOptions.fromJsonString("{tracks:[true,true],mute:[false,false],instruments:[0,40],"
                + "useDefaultInstruments:true,scrollVert:true,showPiano:true,showLyrics:true,twoStaffs:true,"
                + "showNoteLetters:0,transpose:0,key:-1,combineInterval:40,shade1Color:1,shade2Color:2,"
                + "showMeasures:false,playMeasuresInLoop:false,playMeasuresInLoopStart:0,playMeasuresInLoopEnd:8}"));
        assertArrayEquals(new int[] {0, 40}, fresh.getInstruments());
        assertNull(fresh.copy().getTracksTranspose());
    }

    @Test
    public void fileUriReadsEachKindAndSorts() throws IOException {
        File file = new File(context.getCacheDir(), "a.mid");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        // A file URI reads the file's bytes.
        assertArrayEquals(new byte[] {1, 2, 3}, new FileUri(Uri.fromFile(file), "a").getData(context));
        Uri content = Uri.parse("content://media/a");
        // A content URI is read through the shadowed content resolver.
        shadowOf(context.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(new byte[] {4}));
        assertArrayEquals(new byte[] {4}, new FileUri(content, "a").getData(context));
        // A URI with no scheme is read from the app's private files, where openFileOutput writes
        // this name.
        try (FileOutputStream out = context.openFileOutput("recording\\take.mid", Context.MODE_PRIVATE)) {
            out.write(7);
        }
        assertArrayEquals(new byte[] {7}, new FileUri(Uri.parse("recording\\take.mid"), null).getData(context));
        // A missing file gives null rather than throwing.
        assertNull(new FileUri(Uri.fromFile(new File(file.getParent(), "missing.mid")), "m").getData(context));

        FileUri folder = new FileUri(Uri.parse("file:///sdcard/Music/"), "/sdcard/Music/");
        assertTrue(folder.isDirectory());
        assertFalse(folder.isParentDirectory());
        assertTrue(new FileUri(Uri.parse("../"), "..").isParentDirectory());
        assertFalse(new FileUri(Uri.fromFile(file), "a").isDirectory());
        // Plain String order would put "C" (67) before "b" (98), so a negative result shows case
        // is ignored.
        assertTrue(folder.compare(new FileUri(Uri.fromFile(file), "b.mid"), new FileUri(Uri.fromFile(file), "C.mid")) < 0);
    }

    /**
     * Without a value the length is 4, the size of a time signature's data.
     */
    private static MidiEvent meta(int type, byte[] value) {
        MidiEvent event = new MidiEvent();
        event.setEventFlag((byte) -1);
        event.setMetaEvent((byte) type);
        if (value != null) {
            event.setMetaLength(value.length);
            event.setValue(value);
        } else {
            event.setMetaLength(4);
        }
        return event;
    }

    private static MidiEvent note(int flag, int delta, int number, int velocity) {
        MidiEvent event = new MidiEvent();
        event.setEventFlag((byte) flag);
        event.setDeltaTime(delta);
        event.setNoteNumber((byte) number);
        event.setVelocity((byte) velocity);
        return event;
    }

    /**
     * Returns the first index where part occurs in data, or -1.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }
}
