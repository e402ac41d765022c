/*
 * Parsing checks the header and then walks each MTrk chunk. Within a chunk it decodes delta times
 * and events, with running status, into MidiNotes that get a start tick and an end tick. Notes are
 * grouped by channel and then assembled into MidiTracks, with the tempo and time signature kept
 * for MidiTime. changeMidiNotes and combineToSingleTrack derive new track lists from the parsed
 * tracks. The static writer buffers each track to learn its length before writing the chunk
 * header.
 */
package dcm.pianomidibleusb.midiplayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;

/**
 * A Standard MIDI File (format 0 or 1) read into its tracks of notes, with its time signature
 * and tempo. The static part writes the events that RecActivity records back as a file.
 */
public class MidiFile {

    /**
     * Zero-based channel 9, which is General MIDI channel 10. Its tracks get instrument 128, the
     * "Percussion" entry of MidiEvent.INSTRUMENTS.
     */
    private static final int PERCUSSION_CHANNEL = 9;
    /**
     * 500000 microseconds per quarter note, which is 120 beats per minute.
     */
    private static final int DEFAULT_TEMPO = 500000;

    private final String fileName;
    private final ArrayList<MidiTrack> tracks = new ArrayList<>();
    private MidiTime midiTime;
    /**
     * The largest last-event tick over all tracks.
     */
    private int endTime;

    /**
     * Parses data, which may be null. Anything that is not a MIDI file throws MidiFileException.
     */
    public MidiFile(byte[] data, String fileName) {
        this.fileName = fileName;
        // 14 bytes is the smallest complete header: "MThd", a 4-byte length, and format, track
        // count and division of 2 bytes each.
        if (data == null || data.length < 14 || !hasMidiHeader(data)) {
            throw new MidiFileException("Does not start with MThd", 0);
        }
        // Starting the first track at 8 + headerLength skips any header bytes beyond the six that
        // are read.
        int headerLength = readInt(data, 4, 4);
        int format = readInt(data, 8, 2);
        int trackCount = readInt(data, 10, 2);
        int quarter = readInt(data, 12, 2);
        // Format 2, a zero division, and a division with its top bit set (SMPTE timing) are
        // refused.
        if (format > 1 || quarter == 0 || (quarter & 0x8000) != 0) {
            throw new MidiFileException("Unsupported MIDI format", 8);
        }
        // 0 means not seen yet, so only the first tempo and the first time signature in file order
        // are kept, whichever track they are in.
        int numerator = 0, denominator = 0, tempo = 0;
        int offset = 8 + headerLength;
        ArrayList<TreeMap<Integer, ArrayList<MidiNote>>> fileTracks = new ArrayList<>();
        ArrayList<int[]> programs = new ArrayList<>();
        for (int t = 0; t < trackCount; t++) {
            if (offset + 8 > data.length || data[offset] != 'M' || data[offset + 1] != 'T'
                    || data[offset + 2] != 'r' || data[offset + 3] != 'k') {
                throw new MidiFileException("Missing MTrk", offset);
            }
            // The chunk ends 8 bytes past its start plus the length that follows "MTrk".
            int end = offset + 8 + readInt(data, offset + 4, 4);
            if (end > data.length) {
                throw new MidiFileException("Truncated track", offset);
            }
            // Notes grouped by channel, the first program of each channel, and the notes still
            // sounding, indexed by channel * 128 + note number.
            TreeMap<Integer, ArrayList<MidiNote>> byChannel = new TreeMap<>();
            int[] program = new int[16];
            java.util.Arrays.fill(program, -1);
            // 16 channels times 128 notes gives 2048 slots. For example, channel 2, note 60 uses
            // slot 316.
            MidiNote[] sounding = new MidiNote[16 * 128];
            int pos = offset + 8;
            // Absolute ticks since the start of the track, summed from the delta times.
            int time = 0;
            int status = 0;
            while (pos < end) {
                int[] vlq = readVlq(data, pos, end);
                time += vlq[0];
                pos = vlq[1];
                if (pos >= end) {
                    throw new MidiFileException("Truncated event", pos);
                }
                int b = data[pos] & 0xFF;
                // A status byte is consumed. Only channel messages (below 0xF0) become the running
                // status, so meta and sysex events leave it unchanged.
                if (b >= 0x80) {
                    pos++;
                    if (b < 0xF0) {
                        status = b;
                    }
                } else if (status == 0) {
                    throw new MidiFileException("Data byte without status", pos);
                } else {
                    // A data byte first: the running status is reused and pos stays on the byte so
                    // that it is read as data.
                    b = status;
                }
                if (b == 0xFF) {
                    int type = data[pos++] & 0xFF;
                    vlq = readVlq(data, pos, end);
                    pos = vlq[1];
                    if (pos + vlq[0] > end) {
                        throw new MidiFileException("Truncated meta event", pos);
                    }
                    // The tempo is three big-endian bytes in microseconds per quarter note: 07 A1
                    // 20 is 500000.
                    if (type == 0x51 && vlq[0] == 3 && tempo == 0) {
                        tempo = readInt(data, pos, 3);
                    } else if (type == 0x58 && vlq[0] >= 2 && numerator == 0) {
                        numerator = data[pos] & 0xFF;
                        // The file stores the denominator as a power of two, and it is expanded
                        // here: a byte of 3 gives 8.
                        denominator = 1 << (data[pos + 1] & 0xFF);
                    }
                    pos += vlq[0];
                    continue;
                }
                // Sysex events are skipped over their variable-length size.
                if (b == 0xF0 || b == 0xF7) {
                    vlq = readVlq(data, pos, end);
                    pos = vlq[1] + vlq[0];
                    continue;
                }
                int command = b & 0xF0;
                int channel = b & 0x0F;
                // Program change (0xC0) and channel pressure (0xD0) carry one data byte, and every
                // other channel message carries two.
                int dataBytes = (command == 0xC0 || command == 0xD0) ? 1 : 2;
                // Status bytes F1 to FE, other than meta and sysex, cannot be decoded here and are
                // refused.
                if (b >= 0xF0 || pos + dataBytes > end) {
                    throw new MidiFileException("Bad event", pos);
                }
                int data1 = data[pos] & 0x7F;
                int data2 = dataBytes == 2 ? data[pos + 1] & 0x7F : 0;
                pos += dataBytes;
                // A note on with velocity 0 counts as a note off. A second note on for a key that
                // is still sounding first ends the earlier note at this tick.
                if (command == 0x90 && data2 > 0) {
                    MidiNote note = new MidiNote(time, channel, data1, data2);
                    closeNote(sounding, channel * 128 + data1, time);
                    sounding[channel * 128 + data1] = note;
                    ArrayList<MidiNote> notes = byChannel.get(channel);
                    if (notes == null) {
                        notes = new ArrayList<>();
                        byChannel.put(channel, notes);
                    }
                    notes.add(note);
                } else if (command == 0x80 || command == 0x90) {
                    closeNote(sounding, channel * 128 + data1, time);
                } else if (command == 0xC0 && program[channel] < 0) {
                    program[channel] = data1;
                }
            }
            // Notes still sounding when the track ends are closed at the tick of its last event.
            for (int i = 0; i < sounding.length; i++) {
                closeNote(sounding, i, time);
            }
            endTime = Math.max(endTime, time);
            offset = end;
            fileTracks.add(byChannel);
            programs.add(program);
        }
        // A single track that holds several channels (format 0) is split into one track per
        // channel; otherwise every track that holds notes becomes one MidiTrack.
        boolean split = fileTracks.size() == 1;
        for (int t = 0; t < fileTracks.size(); t++) {
            TreeMap<Integer, ArrayList<MidiNote>> byChannel = fileTracks.get(t);
            if (split) {
                for (int channel : byChannel.keySet()) {
                    tracks.add(new MidiTrack(byChannel.get(channel), instrument(channel, programs.get(t)[channel])));
                }
            } else if (!byChannel.isEmpty()) {
                ArrayList<MidiNote> notes = new ArrayList<>();
                for (ArrayList<MidiNote> channelNotes : byChannel.values()) {
                    notes.addAll(channelNotes);
                }
                sortByStart(notes);
                // The merged track takes the instrument of its lowest channel.
                int channel = byChannel.firstKey();
                tracks.add(new MidiTrack(notes, instrument(channel, programs.get(t)[channel])));
            }
        }
        // Missing values default to 4/4 time and 120 beats per minute.
        midiTime = new MidiTime(numerator == 0 ? 4 : numerator, denominator == 0 ? 4 : denominator,
                quarter, tempo == 0 ? DEFAULT_TEMPO : tempo);
    }

    private static int instrument(int channel, int program) {
        if (channel == PERCUSSION_CHANNEL) {
            return 128;
        }
        // A channel with no program change gets program 0.
        return Math.max(program, 0);
    }

    /**
     * Sets the end tick of the note in this slot and frees the slot. An empty slot is left alone.
     */
    private static void closeNote(MidiNote[] sounding, int index, int time) {
        if (sounding[index] != null) {
            sounding[index].setEndTime(time);
            sounding[index] = null;
        }
    }

    private static void sortByStart(ArrayList<MidiNote> notes) {
        Collections.sort(notes, new Comparator<MidiNote>() {
            @Override
            public int compare(MidiNote a, MidiNote b) {
                if (a.getStartTime() != b.getStartTime()) {
                    // Ticks are never negative here, so subtraction cannot overflow. Notes that
                    // start together are ordered from low to high, so a chord runs upwards.
                    return a.getStartTime() - b.getStartTime();
                }
                return a.getNumber() - b.getNumber();
            }
        });
    }

    private static int readInt(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // Big-endian: the bytes 00 00 00 06 give 6.
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /** Returns the value and the offset after it. */
    private static int[] readVlq(byte[] data, int pos, int end) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            if (pos >= end) {
                throw new MidiFileException("Truncated variable-length value", pos);
            }
            int b = data[pos++] & 0xFF;
            value = (value << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) {
                return new int[] {value, pos};
            }
        }
        throw new MidiFileException("Variable-length value too long", pos);
    }

    public static boolean hasMidiHeader(byte[] data) {
        // The length check makes any array safe to test, including one shorter than four bytes.
        return data.length >= 4 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd';
    }

    public ArrayList<MidiTrack> getTracks() {
        return tracks;
    }

    public MidiTime getMidiTime() {
        return midiTime;
    }

    /** The time in pulses of the last event of the file. */
    public int endTime() {
        return endTime;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * One track per file track, in file order, holding copies of the notes moved by the options'
     * transposition and by each track's own (percussion is not transposed).
     */
    public ArrayList<MidiTrack> changeMidiNotes(MidiOptions options) {
        // Tracks are matched to tracksTranspose by index in getTracks order. Tracks past the end
        // of that array, or all tracks when it is null, get only the global amount. For example, a
        // global 2 plus a track value of -2 leaves that track unchanged.
        int[] tracksTranspose = options.getTracksTranspose();
        ArrayList<MidiTrack> result = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            MidiTrack track = tracks.get(i);
            int transpose = options.getTranspose();
            if (tracksTranspose != null && i < tracksTranspose.length) {
                transpose += tracksTranspose[i];
            }
            // A percussion track is never moved, whatever the settings.
            if (track.getInstrument() == 128) {
                transpose = 0;
            }
            ArrayList<MidiNote> notes = new ArrayList<>();
            for (MidiNote note : track.getNotes()) {
                notes.add(note.transposed(transpose));
            }
            result.add(new MidiTrack(notes, track.getInstrument()));
        }
        return result;
    }

    /**
     * One track holding the same MidiNote objects as the given tracks, sorted by start time.
     */
    public MidiTrack combineToSingleTrack(ArrayList<MidiTrack> tracks) {
        ArrayList<MidiNote> notes = new ArrayList<>();
        for (MidiTrack track : tracks) {
            notes.addAll(track.getNotes());
        }
        sortByStart(notes);
        // The result takes the first track's instrument, or 0 when the list is empty.
        return new MidiTrack(notes, tracks.isEmpty() ? 0 : tracks.get(0).getInstrument());
    }

    /** A tempo meta event in microseconds per quarter note. */
    public static MidiEvent createTempoEvent(int tempo) {
        MidiEvent event = new MidiEvent();
        event.setEventFlag((byte) -1);
        event.setMetaEvent((byte) 0x51);
        event.setMetaLength(3);
        // Three big-endian bytes: 500000 gives 07 A1 20. Bits above 24 are dropped.
        event.setValue(new byte[] {(byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo});
        return event;
    }

    /**
     * Writes the tracks as a Standard MIDI File of the given format and pulses per quarter note,
     * then closes the stream.
     */
    public static boolean writeEvents(OutputStream out, ArrayList<ArrayList<MidiEvent>> tracks,
                                      int format, int quarter) throws IOException {
        try {
            // The header length is always 6. Only the low byte of format is written, while the
            // track count and the division take two bytes each. For example, 2 tracks at 480 give
            // 00 02 01 E0.
            out.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, (byte) format,
                    (byte) (tracks.size() >> 8), (byte) tracks.size(), (byte) (quarter >> 8), (byte) quarter});
            for (ArrayList<MidiEvent> events : tracks) {
                // Each track is buffered so that its byte length is known before its MTrk header
                // is written.
                ByteArrayOutputStream track = new ByteArrayOutputStream();
                for (MidiEvent event : events) {
                    writeVlq(track, event.getDeltaTime());
                    writeEvent(track, event);
                }
                // An end-of-track meta event (FF 2F 00) with delta 0 is appended to each track
                // after its events.
                track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
                int length = track.size();
                out.write(new byte[] {'M', 'T', 'r', 'k', (byte) (length >> 24), (byte) (length >> 16),
                        (byte) (length >> 8), (byte) length});
                track.writeTo(out);
            }
        } finally {
            // The stream is closed even when a write throws. In that case the exception propagates
            // instead of returning true.
            out.close();
        }
        return true;
    }

    private static void writeEvent(ByteArrayOutputStream out, MidiEvent event) {
        // The kind comes from the flag's top four bits and the channel from its own field: flag
        // -112 with channel 3 gives status 0x93.
        int command = event.getEventFlag() & 0xF0;
        int status = command | (event.getChannel() & 0x0F);
        if (event.getEventFlag() == -1) {
            out.write(0xFF);
            out.write(event.getMetaEvent());
            // A time signature ignores value and always writes the length byte 4 and four data
            // bytes.
            if (event.getMetaEvent() == 0x58) {
                // Time signature: numerator, denominator as a power of two, 24 MIDI clocks per
                // click and 8 thirty-second notes per quarter note.
                out.write(4);
                out.write(event.getNumerator());
                out.write(event.getDenominator());
                out.write(24);
                out.write(8);
            } else {
                // Other meta events write the value length as a variable-length quantity and then
                // the bytes: a tempo event gives FF 51 03 07 A1 20.
                byte[] value = event.getValue() == null ? new byte[0] : event.getValue();
                writeVlq(out, value.length);
                out.write(value, 0, value.length);
            }
        } else if (command == 0x90 || command == 0x80) {
            // Every channel event writes its status byte, so no running status is used on output.
            out.write(status);
            out.write(event.getNoteNumber() & 0x7F);
            out.write(event.getVelocity() & 0x7F);
        } else if (command == 0xB0) {
            out.write(status);
            out.write(event.getControlNumber() & 0x7F);
            out.write(event.getControlValue() & 0x7F);
        } else if (command == 0xC0) {
            out.write(status);
            out.write(event.getInstrumentNumber() & 0x7F);
        }
    }

    private static void writeVlq(ByteArrayOutputStream out, int value) {
        int shift = 28;
        // Drops shift from 28 to the highest non-empty 7-bit group. Every group above the last is
        // written with 0x80 set. For 200, shift stops at 7 and the output is 0x81 then 0x48. For
        // 0, the shift falls to 0 and only the single byte 0 is written.
        while (shift > 0 && (value >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(((value >>> shift) & 0x7F) | 0x80);
        }
        out.write(value & 0x7F);
    }
}
