/*
 * Holds the user-adjustable settings for playing and drawing one MIDI file: per-track play, mute
 * and instrument arrays, staff and display flags, transposition, time signature, loop range and
 * shading colors. The MidiFile constructor derives defaults from the file. The no-argument
 * constructor leaves Java defaults for fromJsonString and copy to fill. merge then overlays
 * another object's settings onto options built for the current file. Per-track arrays are indexed
 * by track number, and merge skips any array whose length differs from this object's, so options
 * with another track count change only the non-array settings. Getters hand out the stored arrays
 * themselves, so writing into a returned array changes these options.
 */
package dcm.pianomidibleusb.midiplayer;

import android.graphics.Color;

import dcm.pianomidibleusb.midiplayer.sheetmusic.MusicSymbol.EClef;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/** This class contains all the options of the MidiPlayer.  You can
 * change the options before playing a midi file.
 */
public class MidiOptions implements Serializable {

    /* A boolean array containing true if a particular track should be played. */
    private boolean[] tracks;

    /* A boolean array containing true if a particular track should be mute. */
    private boolean[] mute;

    /* The instrument (Patch number) to use for each track. */
    private int[] instruments;

    /* Whether or not the default instruments should be used. */
    private boolean useDefaultInstruments;

    /* Whether left-hand and right-hand piano should be scrolled vertically. */
    private boolean scrollVert;

    /* Show the large or the small note size */
    private boolean largeNoteSize;

    /* Whether left-hand and right-hand piano should be drawn as two separate staffs. */
    private boolean twoStaffs;

    /* How to show note letters (NOTE_NAME_NONE for none) */
    private int showNoteLetters;


    /* Show/hide the piano keyboard. */
    private boolean showPiano;

    /* Show measure lines */
    private boolean showMeasures;

    /* Show song lyrics (if any) */
    private boolean showLyrics;

    /* How much time to shift notes (in pulses, positive or negative) */
    private int shiftTime;

    /* How much to transpose the notes by (in half notes, positive or negative) */
    private int transpose;

    /* The transposition key signature. */
    private int key;

    /* The time signature of the midi file.  If null, it is read from the midi file */
    private MidiTime time;

    /* The default time signature, set from the file itself */
    private MidiTime defaultTime;

    /* Notes within this interval are combined into a single chord. */
    private int combineInterval;

    /* The colors to be used for shading */
    private int shade1Color;
    /**
     * Both shade colors are packed ARGB ints as produced by Color.rgb, which sets full alpha for
     * the defaults below.
     */
    private int shade2Color;

    /* This is value is set from MidiTime */
    private int tempo;

    /* The number of pulses to pause between notes. */
    private int pauseTime;

    /* The last measure in the file */
    private int lastMeasure;

    /* Whether we want to play a portion of the given file in a loop. */
    private boolean playMeasuresInLoop;

    /* The start measure from which playback is looped. */
    private int playMeasuresInLoopStart;

    /* The end measure for playback */
    private int playMeasuresInLoopEnd;

    /**
     * Neither constructor, fromJsonString nor merge assigns the clefs, so they stay null until
     * their setters are called; copy carries them over.
     */
    private EClef clef1, clef2; /* The desired clefs to use in each staff */
    /**
     * Starts false; copy keeps it, fromJsonString leaves it false and merge leaves this object's
     * value unchanged.
     */
    private boolean waitMode;

    /**
     * These per-track arrays stay null until setTracksTranspose or setTracksVolume is called,
     * because no constructor or parser fills them.
     */
    private int[] tracksTranspose;
    private int[] tracksVolume;

    public static final int NOTE_NAME_NONE = 0;

    /**
     * Leaves every field at its Java default: null arrays, false flags, zero ints and a null time.
     * A caller using it directly must set tracks, mute and instruments before merge, copy or
     * toString, which read their lengths.
     */
    public MidiOptions() {
    }

    /**
     * Builds defaults sized to midifile's track count. Every track is played and unmuted, each
     * instrument is read from its own track, tempo and defaultTime come from the file's MidiTime,
     * and time stays null.
     */
    public MidiOptions(MidiFile midifile) {

        showPiano = true;
        int ntracks = midifile.getTracks().size();
        tracks = new boolean[ntracks];
        mute = new boolean[ntracks];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = true;
            mute[i] = false;
        }
        useDefaultInstruments = true;
        instruments = new int[ntracks];
        for (int i = 0; i < instruments.length; i++) {
            instruments[i] = midifile.getTracks().get(i).getInstrument();
        }
        scrollVert = true;
        this.largeNoteSize = true;

        // The staff choice depends only on the track count: 2 tracks give twoStaffs false, while 1
        // or 3 tracks give true.
        if (this.tracks.length == 2) {
            twoStaffs = false;
        }
        else {
            twoStaffs = true;
        }
        showNoteLetters = NOTE_NAME_NONE;
        this.showMeasures = false;
        showLyrics = true;
        shiftTime = 0;
        transpose = 0;
        time = null;
        defaultTime = midifile.getMidiTime();
        key = -1;
        combineInterval = 40;
        // Color.rgb packs the three components with alpha 255, so these defaults are opaque.
        shade1Color = Color.rgb(210, 205, 220);
        shade2Color = Color.rgb(150, 200, 220);
        tempo = midifile.getMidiTime().getTime();
        pauseTime = 0;
        // Integer division drops a partial final measure. For example, an end time of 8000 pulses
        // with 1920 pulses per measure gives 8000 / 1920 = 4.
        lastMeasure =  midifile.endTime() / midifile.getMidiTime().getPulsesForMeasure();
        playMeasuresInLoop = false;
        playMeasuresInLoopStart = 0;
        // The default loop runs from measure 0 to lastMeasure, the whole range computed above.
        playMeasuresInLoopEnd = lastMeasure;
        waitMode = false;
    }

    /*
     * Convert the midi options stored in the string to MidiOptions
     */
    public static MidiOptions fromJsonString(String song) {
        // A null string gives null rather than an object with default values.
        if (song == null) {
            return null;
        }
        // Fields not read from the JSON keep Java defaults: largeNoteSize, shiftTime, tempo,
        // pauseTime, lastMeasure, defaultTime, the clefs, waitMode and both per-track arrays.
        // merge copies none of these fields.
        MidiOptions midiOptions = new MidiOptions();

        try {
            // JSONObject and JSONArray getters throw JSONException when a key is missing or holds
            // the wrong type. The catch below turns any such failure into null, so a single absent
            // required key discards the whole set.
            JSONObject jsonObject = new JSONObject(song);
            JSONArray jsonArray = jsonObject.getJSONArray("tracks");
            midiOptions.tracks = new boolean[jsonArray.length()];

            for (int i = 0; i < midiOptions.tracks.length; i++) {
                midiOptions.tracks[i] = jsonArray.getBoolean(i);
            }

            jsonArray = jsonObject.getJSONArray("mute");
            midiOptions.mute = new boolean[jsonArray.length()];
            for (int i = 0; i < midiOptions.mute.length; i++) {
                midiOptions.mute[i] = jsonArray.getBoolean(i);
            }

            jsonArray = jsonObject.getJSONArray("instruments");
            midiOptions.instruments = new int[jsonArray.length()];
            for (int i = 0; i < midiOptions.instruments.length; i++) {
                midiOptions.instruments[i] = jsonArray.getInt(i);
            }

            // time is the only optional entry; without the key, time stays null.
            if (jsonObject.has("time")) {
                JSONObject midiTimeObject = jsonObject.getJSONObject("time");
                int numerator = midiTimeObject.getInt("numerator");
                int denominator = midiTimeObject.getInt("denominator");
                int quarter = midiTimeObject.getInt("quarter");
                int tempo = midiTimeObject.getInt("tempo");
                midiOptions.time = new MidiTime(numerator, denominator, quarter, tempo);
            }

            midiOptions.useDefaultInstruments = jsonObject.getBoolean("useDefaultInstruments");
            midiOptions.scrollVert = jsonObject.getBoolean("scrollVert");
            midiOptions.showPiano = jsonObject.getBoolean("showPiano");
            midiOptions.showLyrics = jsonObject.getBoolean("showLyrics");
            midiOptions.twoStaffs = jsonObject.getBoolean("twoStaffs");
            midiOptions.showNoteLetters = jsonObject.getInt("showNoteLetters");
            midiOptions.transpose = jsonObject.getInt("transpose");

            midiOptions.key = jsonObject.getInt("key");
            midiOptions.combineInterval = jsonObject.getInt("combineInterval");
            midiOptions.shade1Color = jsonObject.getInt("shade1Color");
            midiOptions.shade2Color = jsonObject.getInt("shade2Color");
            midiOptions.showMeasures = jsonObject.getBoolean("showMeasures");
            midiOptions.playMeasuresInLoop = jsonObject.getBoolean("playMeasuresInLoop");
            midiOptions.playMeasuresInLoopStart = jsonObject.getInt("playMeasuresInLoopStart");
            midiOptions.playMeasuresInLoopEnd = jsonObject.getInt("playMeasuresInLoopEnd");
            return midiOptions;
        } catch (Exception e) {
            // Any exception, including malformed JSON, yields null, the same result as a null
            // input.
            return null;
        }
    }

    /*
     * Merge the midi options in other into this midi options
     */
    public void merge(MidiOptions other) {
        // Arrays are copied element by element into this object's own arrays, and only when the
        // lengths match. Merging 3-track options into 4-track options therefore leaves tracks,
        // mute and instruments untouched, while the scalar settings below are still copied. Both
        // objects must have all three arrays set.
        if (other.tracks.length == this.tracks.length) {
            for (int i = 0; i < tracks.length; i++) {
                tracks[i] = other.tracks[i];
            }
        }
        if (other.mute.length == this.mute.length) {
            for (int i = 0; i < mute.length; i++) {
                mute[i] = other.mute[i];
            }
        }
        if (other.instruments.length == this.instruments.length) {
            for (int i = 0; i < instruments.length; i++) {
                instruments[i] = other.instruments[i];
            }
        }
        // The per-track volumes and transpositions are null until set, and saved options never
        // hold them, so they are merged only when both sides have them.
        if (other.tracksVolume != null && this.tracksVolume != null
                && other.tracksVolume.length == this.tracksVolume.length) {
            for (int i = 0; i < tracksVolume.length; i++) {
                tracksVolume[i] = other.tracksVolume[i];
            }
        }
        if (other.tracksTranspose != null && this.tracksTranspose != null
                && other.tracksTranspose.length == this.tracksTranspose.length) {
            for (int i = 0; i < tracksTranspose.length; i++) {
                tracksTranspose[i] = other.tracksTranspose[i];
            }
        }

        if (other.time != null) {
            // A new MidiTime is built from other's values, so this object never shares other's
            // instance. A null other.time keeps this object's current time rather than clearing
            // it.
            time = new MidiTime(other.time.getNumerator(), other.time.getDenominator(),
                    other.time.getPulsesForQuarterNote(), other.time.getTime());
        }
        // Scalar settings are copied without conditions. largeNoteSize, shiftTime, tempo,
        // pauseTime, lastMeasure, defaultTime, the clefs and waitMode are not merged and keep this
        // object's values.
        useDefaultInstruments = other.useDefaultInstruments;
        scrollVert = other.scrollVert;
        showPiano = other.showPiano;
        showLyrics = other.showLyrics;
        twoStaffs = other.twoStaffs;
        showNoteLetters = other.showNoteLetters;
        transpose = other.transpose;
        key = other.key;
        combineInterval = other.combineInterval;
        shade1Color = other.shade1Color;
        shade2Color = other.shade2Color;
        showMeasures = other.showMeasures;

        playMeasuresInLoop = other.playMeasuresInLoop;
        playMeasuresInLoopStart = other.playMeasuresInLoopStart;
        playMeasuresInLoopEnd = other.playMeasuresInLoopEnd;
    }

    @Override
    public String toString() {
        // The summary lists the tracks and instruments arrays, each entry followed by ", ", then a
        // few scalars, and adds time only when it is set. mute, the colors and most display flags
        // are left out. tracks and instruments must be non-null.
        String string = "MidiOptions: tracks: ";
        for (int i = 0; i < tracks.length; i++) {
            string += tracks[i] + ", ";
        }
        string += " Instruments: ";
        for (int i = 0; i < instruments.length; i++) {
            string += instruments[i] + ", ";
        }
        string += " scrollVert " + scrollVert;
        string += " twoStaffs " + twoStaffs;
        string += " transpose" + transpose;
        string += " key " + key;
        string += " combine " + combineInterval;
        string += " tempo " + tempo;
        string += " pauseTime " + pauseTime;
        if (time != null) {
            string += " time " + time.toString();
        }
        return string;
    }

    /* Return a copy of this object */
    public MidiOptions copy() {
        // Unlike merge, copy carries every field. All arrays are duplicated, so the copy's
        // per-track settings change independently of this object's.
        MidiOptions copy = new MidiOptions();
        copy.tracks = new boolean[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            copy.tracks[i] = tracks[i];
        }
        copy.mute = new boolean[mute.length];
        for (int i = 0; i < mute.length; i++) {
            copy.mute[i] = mute[i];
        }
        copy.instruments = new int[instruments.length];
        for (int i = 0; i < instruments.length; i++) {
            copy.instruments[i] = instruments[i];
        }
        // The per-track arrays stay null in the copy when they are not set.
        if (tracksTranspose != null) {
            copy.tracksTranspose = new int[tracksTranspose.length];
            for (int i = 0; i < tracksTranspose.length; i++) {
                copy.tracksTranspose[i] = tracksTranspose[i];
            }
        }
        if (tracksVolume != null) {
            copy.tracksVolume = new int[tracksVolume.length];
            for (int i = 0; i < tracksVolume.length; i++) {
                copy.tracksVolume[i] = tracksVolume[i];
            }
        }
        // time and defaultTime are assigned by reference, so the copy and this object refer to the
        // same MidiTime instances.
        copy.defaultTime = defaultTime;
        copy.time = time;
        copy.useDefaultInstruments = useDefaultInstruments;
        copy.scrollVert = scrollVert;
        copy.showPiano = showPiano;
        copy.showLyrics = showLyrics;
        copy.twoStaffs = twoStaffs;
        copy.showNoteLetters = showNoteLetters;
        copy.transpose = transpose;
        copy.key = key;
        copy.combineInterval = combineInterval;
        copy.shade1Color = shade1Color;
        copy.shade2Color = shade2Color;
        copy.showMeasures = showMeasures;
        copy.playMeasuresInLoop = playMeasuresInLoop;
        copy.playMeasuresInLoopStart = playMeasuresInLoopStart;
        copy.playMeasuresInLoopEnd = playMeasuresInLoopEnd;
        copy.lastMeasure = lastMeasure;
        copy.tempo = tempo;
        copy.pauseTime = pauseTime;
        copy.shiftTime = shiftTime;
        copy.largeNoteSize = largeNoteSize;
        copy.clef1 = clef1;
        copy.clef2 = clef2;
        copy.waitMode = waitMode;
        return copy;
    }

    public boolean isShowPiano() {
        return showPiano;
    }

    public void setShowPiano(boolean showPiano) {
        this.showPiano = showPiano;
    }

    /**
     * Returns the stored array itself, so a caller's writes change these options directly.
     */
    public boolean[] getTracks() {
        return tracks;
    }

    /**
     * The caller's array is kept by reference, so later writes by the caller show up here.
     */
    public void setTracks(boolean[] tracks) {
        this.tracks = tracks;
    }

    public int[] getInstruments() {
        return instruments;
    }

    public void setInstruments(int[] instruments) {
        this.instruments = instruments;
    }

    public boolean isUseDefaultInstruments() {
        return useDefaultInstruments;
    }

    public void setUseDefaultInstruments(boolean useDefaultInstruments) {
        this.useDefaultInstruments = useDefaultInstruments;
    }

    public boolean isScrollVert() {
        return scrollVert;
    }

    public void setScrollVert(boolean scrollVert) {
        this.scrollVert = scrollVert;
    }

    public boolean isLargeNoteSize() {
        return largeNoteSize;
    }

    public void setLargeNoteSize(boolean largeNoteSize) {
        this.largeNoteSize = largeNoteSize;
    }

    public boolean isTwoStaffs() {
        return twoStaffs;
    }

    public void setTwoStaffs(boolean twoStaffs) {
        this.twoStaffs = twoStaffs;
    }

    public int getShowNoteLetters() {
        return showNoteLetters;
    }

    public void setShowNoteLetters(int showNoteLetters) {
        this.showNoteLetters = showNoteLetters;
    }

    public boolean isShowLyrics() {
        return showLyrics;
    }

    public void setShowLyrics(boolean showLyrics) {
        this.showLyrics = showLyrics;
    }

    public boolean isShowMeasures() {
        return showMeasures;
    }

    public void setShowMeasures(boolean showMeasures) {
        this.showMeasures = showMeasures;
    }

    public int getShiftTime() {
        return shiftTime;
    }

    public void setShiftTime(int shiftTime) {
        this.shiftTime = shiftTime;
    }

    public int getTranspose() {
        return transpose;
    }

    public void setTranspose(int transpose) {
        this.transpose = transpose;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public MidiTime getTime() {
        return time;
    }

    public void setTime(MidiTime time) {
        this.time = time;
    }

    public MidiTime getDefaultTime() {
        return defaultTime;
    }

    public void setDefaultTime(MidiTime defaultTime) {
        this.defaultTime = defaultTime;
    }

    public int getCombineInterval() {
        return combineInterval;
    }

    public void setCombineInterval(int combineInterval) {
        this.combineInterval = combineInterval;
    }

    public int getShade1Color() {
        return shade1Color;
    }

    public void setShade1Color(int shade1Color) {
        this.shade1Color = shade1Color;
    }

    public int getShade2Color() {
        return shade2Color;
    }

    public void setShade2Color(int shade2Color) {
        this.shade2Color = shade2Color;
    }

    public boolean[] getMute() {
        return mute;
    }

    public void setMute(boolean[] mute) {
        this.mute = mute;
    }

    /**
     * Starts as the getTime value of the file's MidiTime. setTime and merge never update this
     * field, so it can differ from the tempo held in time.
     */
    public int getTempo() {
        return tempo;
    }

    public void setTempo(int tempo) {
        this.tempo = tempo;
    }

    public int getPauseTime() {
        return pauseTime;
    }

    public void setPauseTime(int pauseTime) {
        this.pauseTime = pauseTime;
    }

    public boolean isPlayMeasuresInLoop() {
        return playMeasuresInLoop;
    }

    public void setPlayMeasuresInLoop(boolean playMeasuresInLoop) {
        this.playMeasuresInLoop = playMeasuresInLoop;
    }

    public int getPlayMeasuresInLoopStart() {
        return playMeasuresInLoopStart;
    }

    public void setPlayMeasuresInLoopStart(int playMeasuresInLoopStart) {
        this.playMeasuresInLoopStart = playMeasuresInLoopStart;
    }

    public int getPlayMeasuresInLoopEnd() {
        return playMeasuresInLoopEnd;
    }

    public void setPlayMeasuresInLoopEnd(int playMeasuresInLoopEnd) {
        this.playMeasuresInLoopEnd = playMeasuresInLoopEnd;
    }

    public int getLastMeasure() {
        return lastMeasure;
    }

    /**
     * Does not move playMeasuresInLoopEnd, which the file constructor set from the initial
     * lastMeasure.
     */
    public void setLastMeasure(int lastMeasure) {
        this.lastMeasure = lastMeasure;
    }

    public EClef getClef1() {
        return clef1;
    }

    public EClef getClef2() {
        return clef2;
    }

    public void setClef1(EClef clef1) {
        this.clef1 = clef1;
    }

    public void setClef2(EClef clef2) {
        this.clef2 = clef2;
    }

    public boolean isWaitMode() {
        return waitMode;
    }

    public void setWaitMode(boolean waitMode) {
        this.waitMode = waitMode;
    }

    public int[] getTracksTranspose() {
        return tracksTranspose;
    }

    public int[] getTracksVolume() {
        return tracksVolume;
    }

    /**
     * Only these setters make the per-track arrays non-null.
     */
    public void setTracksTranspose(int[] tracksTranspose) {
        this.tracksTranspose = tracksTranspose;
    }

    public void setTracksVolume(int[] tracksVolume) {
        this.tracksVolume = tracksVolume;
    }
}
