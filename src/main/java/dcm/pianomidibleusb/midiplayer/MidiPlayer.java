package dcm.pianomidibleusb.midiplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.activity.ChooseMidiActivity;
import dcm.pianomidibleusb.activity.ConnectionActivity;
import dcm.pianomidibleusb.activity.MainActivity;
import dcm.pianomidibleusb.activity.RecActivity;
import dcm.pianomidibleusb.activity.SelectTrackActivity;
import dcm.pianomidibleusb.midiplayer.sheetmusic.SheetMusicView;
import dcm.pianomidibleusb.piano.KeyboardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Plays a MidiFile: a timer on the main thread advances the pulse time from the file's tempo and
 * the speed, sends the notes of the sounded tracks to MidiPlayerRuntime (or, with playBLE, to the
 * connected device), shades them on the keyboard and moves the sheet. In wait mode it stops at each
 * chord of the displayed tracks until the keys of that chord are pressed. The Play tab's player
 * puts its control bar into the activity's layout_player_midi; the Rec tab's is driven by the Rec
 * tab's own buttons.
 */
public class MidiPlayer extends LinearLayout {

    /** The speed in percent, 50 plays at x1.00; the factor is 0.5 + speed / 100. */
    public static int speed = 50;
    public static boolean isChange = false;
    public static boolean isPlayActivity = true;
    public static boolean isOutputOnBLEUsb = false;

    private static final ArrayList<Integer> trackToDisplay = new ArrayList<>();
    private static final ArrayList<Integer> trackToSound = new ArrayList<>();
    /** The player that played last, paused when another one starts. */
    private static MidiPlayer active;

    private static final int PAUSED = 3;
    private static final int TICK_MS = 20;

    private final Activity activity;
    private final boolean isPlayTab;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageButton playButton;
    private ImageButton stopButton;
    private final ImageButton showKeyboard;
    private final ImageButton showSheet;

    private MidiFile midifile;
    private SheetMusicView sheet;
    private KeyboardView piano;
    /** Note on and off events of the sounded tracks, by time. */
    private final ArrayList<Timed> events = new ArrayList<>();
    /** Channel and program of each sounded track. */
    private final ArrayList<int[]> programs = new ArrayList<>();
    /** The notes of the displayed tracks grouped by start time, the chords of wait mode. */
    private final ArrayList<ArrayList<MidiNote>> chords = new ArrayList<>();
    private boolean waitMode;
    private ArrayList<Integer> savedDisplay, savedSound;

    private int state = RecActivity.STOPPED;
    private boolean toDevice;
    private double currentPulse;
    /** The pulse the keys were last shaded at; -1 after a start, before every note still to be lit. */
    private int shadedPulse;
    private long lastTick;
    private int eventIndex;
    private int chordIndex;
    private ArrayList<MidiEvent> waitEvents;
    private double pulsesPerMs;
    private final ArrayList<Timed> sounding = new ArrayList<>();
    private boolean ticking;

    private static class Timed {
        final int time;
        final MidiNote note;
        final boolean on;

        Timed(int time, MidiNote note, boolean on) {
            this.time = time;
            this.note = note;
            this.on = on;
        }
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            advance();
        }
    };

    public MidiPlayer(Activity activity) {
        this(activity, true, true);
    }

    /**
     * With showBar the control bar goes into the activity's layout_player_midi, and with
     * showViewButtons it has the show-sheet and show-keyboard buttons.
     */
    public MidiPlayer(Activity activity, boolean showBar, boolean showViewButtons) {
        super(activity);
        this.activity = activity;
        this.isPlayTab = showBar;
        setOrientation(HORIZONTAL);
        showSheet = button(R.drawable.sheet_icon, "Sheet");
        showKeyboard = button(R.drawable.keyboard_icon, "Keyboard");
        if (!showBar) {
            return;
        }
        ImageButton open = button(R.drawable.folder, "Open");
        addView(open);
        open.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, ChooseMidiActivity.class));
            }
        });
        playButton = button(R.drawable.play_icon, "Play");
        addView(playButton);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == RecActivity.PLAYING) {
                    pause();
                } else if (isOutputOnBLEUsb && ConnectionActivity.isConnectMIDIDevice()) {
                    playBLE();
                } else {
                    play();
                }
            }
        });
        stopButton = button(R.drawable.stop, "Stop");
        addView(stopButton);
        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stop(false);
            }
        });
        ImageButton tracks = button(R.drawable.settings_icon, "Tracks");
        addView(tracks);
        tracks.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startSelectTracks();
            }
        });
        if (showViewButtons) {
            addView(showSheet);
            addView(showKeyboard);
        }
        LinearLayout bar = (LinearLayout) activity.findViewById(R.id.layout_player_midi);
        bar.removeAllViews();
        bar.addView(this, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private ImageButton button(int drawable, String description) {
        ImageButton button = new ImageButton(activity);
        button.setImageResource(drawable);
        button.setContentDescription(description);
        button.setScaleType(ImageButton.ScaleType.FIT_CENTER);
        button.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    public ImageButton getShowKeyboard() {
        return showKeyboard;
    }

    public ImageButton getShowSheet() {
        return showSheet;
    }

    public static void clearTrackToDisplay() {
        trackToDisplay.clear();
    }

    public static void clearTrackToSound() {
        trackToSound.clear();
    }

    public static void addTrackToDisplay(int track) {
        trackToDisplay.add(track);
    }

    public static void addTrackToSound(int track) {
        trackToSound.add(track);
    }

    public static ArrayList<Integer> getTrackToDisplay() {
        return trackToDisplay;
    }

    public static ArrayList<Integer> getTrackToSound() {
        return trackToSound;
    }

    /**
     * Takes the notes to sound and the chords to wait for from the tracks chosen now. The Rec
     * tab's player plays and shows every track of its take: the chosen tracks of the Play tab are
     * put back when it starts to play.
     */
    public void setMidiFile(MidiFile midifile, MidiOptions options, SheetMusicView sheet) {
        stop(false);
        this.midifile = midifile;
        this.sheet = sheet;
        if (!isPlayTab) {
            savedDisplay = new ArrayList<>(trackToDisplay);
            savedSound = new ArrayList<>(trackToSound);
            clearTrackToDisplay();
            clearTrackToSound();
            for (int i = 0; i < midifile.getTracks().size(); i++) {
                addTrackToDisplay(i);
                addTrackToSound(i);
            }
        }
        ArrayList<MidiTrack> tracks = midifile.changeMidiNotes(options);
        int[] instruments = options.getInstruments();
        events.clear();
        programs.clear();
        for (int i : trackToSound) {
            MidiTrack track = tracks.get(i);
            int program = instruments != null && i < instruments.length ? instruments[i] : track.getInstrument();
            if (!track.getNotes().isEmpty() && program < 128) {
                programs.add(new int[] {track.getNotes().get(0).getChannel(), program});
            }
            for (MidiNote note : track.getNotes()) {
                events.add(new Timed(note.getStartTime(), note, true));
                events.add(new Timed(note.getEndTime(), note, false));
            }
        }
        Collections.sort(events, new Comparator<Timed>() {
            @Override
            public int compare(Timed a, Timed b) {
                // At the same time a note ends before the next one starts.
                return a.time != b.time ? a.time - b.time : (a.on ? 1 : 0) - (b.on ? 1 : 0);
            }
        });
        chords.clear();
        waitMode = options.isWaitMode();
        ArrayList<MidiTrack> shown = new ArrayList<>();
        for (int i : trackToDisplay) {
            shown.add(tracks.get(i));
        }
        for (MidiNote note : midifile.combineToSingleTrack(shown).getNotes()) {
            if (chords.isEmpty() || chords.get(chords.size() - 1).get(0).getStartTime() != note.getStartTime()) {
                chords.add(new ArrayList<MidiNote>());
            }
            chords.get(chords.size() - 1).add(note);
        }
        MidiTime time = midifile.getMidiTime();
        // Pulses per millisecond at x1.00: a quarter note lasts tempo microseconds.
        pulsesPerMs = time.getPulsesForQuarterNote() * 1000.0 / time.getTime();
    }

    public void setPiano(KeyboardView piano) {
        this.piano = piano;
    }

    public void setPlayButton(ImageButton playButton) {
        this.playButton = playButton;
    }

    public void setStopButton(ImageButton stopButton) {
        this.stopButton = stopButton;
    }

    public void startSelectTracks() {
        activity.startActivity(new Intent(activity, SelectTrackActivity.class));
    }

    /** The current position in pulses. */
    public int getCurrentPulse() {
        return (int) currentPulse;
    }

    public void play() {
        start(false);
    }

    /** Sends the notes to the connected MIDI device instead of the synthesizer. */
    public void playBLE() {
        start(true);
    }

    private void start(boolean toDevice) {
        if (midifile == null || state == RecActivity.PLAYING) {
            return;
        }
        if (savedDisplay != null) {
            trackToDisplay.clear();
            trackToDisplay.addAll(savedDisplay);
            trackToSound.clear();
            trackToSound.addAll(savedSound);
            savedDisplay = null;
        }
        if (active != null && active != this) {
            active.pause();
        }
        active = this;
        this.toDevice = toDevice;
        if (!toDevice) {
            for (int[] program : programs) {
                MidiPlayerRuntime.changeInstrument(program[0], program[1]);
            }
        }
        state = RecActivity.PLAYING;
        if (isPlayTab && playButton != null) {
            playButton.setImageResource(R.drawable.pause);
        }
        lastTick = SystemClock.uptimeMillis();
        shadedPulse = -1;
        ticking = true;
        handler.postDelayed(tick, TICK_MS);
    }

    private void advance() {
        if (state != RecActivity.PLAYING) {
            return;
        }
        // A change of tab stops the player of the tab that was left.
        if (isChange) {
            isChange = false;
            if (isPlayActivity != isPlayTab) {
                stop(false);
                return;
            }
        }
        long now = SystemClock.uptimeMillis();
        double next = currentPulse + (now - lastTick) * pulsesPerMs * (0.5 + speed / 100.0);
        lastTick = now;
        double limit = next;
        // In wait mode the time stops at each chord of the shown tracks until its keys are pressed.
        if (waitEvents != null && piano != null && piano.isPressed(waitEvents)) {
            waitEvents = null;
            chordIndex++;
        }
        if (waitMode && chordIndex < chords.size() && chords.get(chordIndex).get(0).getStartTime() <= next) {
            int chordStart = chords.get(chordIndex).get(0).getStartTime();
            if (waitEvents == null) {
                waitEvents = new ArrayList<>();
                for (MidiNote note : chords.get(chordIndex)) {
                    MidiEvent event = new MidiEvent();
                    event.setNoteNumber((byte) note.getNumber());
                    event.setVelocity((byte) note.getVelocity());
                    waitEvents.add(event);
                }
            }
            next = Math.max(currentPulse, chordStart);
            limit = chordStart - 1;
        }
        while (eventIndex < events.size() && events.get(eventIndex).time <= limit) {
            send(events.get(eventIndex++));
        }
        if (piano != null) {
            piano.shadeNotes((int) next, shadedPulse);
            shadedPulse = (int) next;
            piano.invalidate();
        }
        currentPulse = next;
        if (sheet != null) {
            sheet.invalidate();
        }
        if (currentPulse > midifile.endTime()) {
            finished();
            return;
        }
        handler.postDelayed(tick, TICK_MS);
    }

    private void send(Timed event) {
        MidiNote note = event.note;
        if (event.on) {
            sounding.add(event);
        } else {
            for (int i = 0; i < sounding.size(); i++) {
                if (sounding.get(i).note == note) {
                    sounding.remove(i);
                    break;
                }
            }
        }
        boolean sent = toDevice && (event.on ? ConnectionActivity.sendMidiNoteOn(note.getNumber(), note.getVelocity())
                : ConnectionActivity.sendMidiNoteOff(note.getNumber(), 0));
        if (!sent) {
            MidiEvent midiEvent = new MidiEvent();
            midiEvent.setEventFlag(event.on ? (byte) 0x90 : (byte) 0x80);
            midiEvent.setChannel((byte) note.getChannel());
            midiEvent.setNoteNumber((byte) note.getNumber());
            midiEvent.setVelocity(event.on ? (byte) note.getVelocity() : 0);
            MidiPlayerRuntime.play(midiEvent);
        }
    }

    /** Releases the notes this player holds and the keys it shaded. */
    private void silence() {
        handler.removeCallbacks(tick);
        ticking = false;
        while (!sounding.isEmpty()) {
            send(new Timed(0, sounding.get(0).note, false));
        }
        if (piano != null) {
            piano.resetAllNote();
            piano.invalidate();
        }
    }

    /** Keeps the position. */
    public void pause() {
        if (state != RecActivity.PLAYING) {
            return;
        }
        silence();
        state = PAUSED;
        if (isPlayTab && playButton != null) {
            playButton.setImageResource(R.drawable.play_icon);
        }
    }

    public void stop() {
        stop(false);
    }

    /** Returns to the start; stopAll also silences every channel of the synthesizer. */
    public void stop(boolean stopAll) {
        silence();
        if (stopAll) {
            MidiPlayerRuntime.controlChangeAllChannels(123, 0);
        }
        state = RecActivity.STOPPED;
        currentPulse = 0;
        eventIndex = 0;
        chordIndex = 0;
        waitEvents = null;
        if (isPlayTab && playButton != null) {
            playButton.setImageResource(R.drawable.play_icon);
        }
        if (sheet != null) {
            sheet.invalidate();
        }
    }

    /** At the end the player stops by itself; the Rec tab's buttons show the stop as its own does. */
    private void finished() {
        stop(false);
        if (!isPlayTab) {
            RecActivity.state = RecActivity.STOPPED;
            if (playButton != null) {
                playButton.setBackgroundColor(activity.getWindow().getDecorView().getSolidColor());
            }
            if (stopButton != null) {
                stopButton.setBackgroundColor(MainActivity.backgroundColorIcons);
            }
        }
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /** PLAYING while the timer runs. */
    public int getPlayState() {
        return ticking ? RecActivity.PLAYING : RecActivity.STOPPED;
    }
}
