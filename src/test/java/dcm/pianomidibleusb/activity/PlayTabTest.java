/*
 * Drives the Play tab through the player's buttons, where child 0 opens the chooser, 1 plays or
 * pauses, 2 returns to pulse 0 and 3 opens the track settings. Results are checked on the software
 * synthesizer, on the lit keyboard and on the player's current pulse. Time passes only through
 * advance(), so each check reads the state at an exact point of the default piece, whose first
 * note is E5 at pulse 480. Further tests cover track settings, wait mode, the three chooser tabs,
 * pausing with the app and pinch zoom on the keyboard preview.
 */
package dcm.pianomidibleusb.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import dcm.pianomidibleusb.AppTest;
import dcm.pianomidibleusb.guicomponent.TrackView;
import dcm.pianomidibleusb.guicomponent.TracksTable;
import dcm.pianomidibleusb.midiplayer.MidiPlayer;
import dcm.pianomidibleusb.piano.KeyboardView;
import dcm.pianomidibleusb.piano.ScrollKeyboardN;
import dcm.pianomidibleusb.sound.SoftSynthesizer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayTabTest extends AppTest {
    /**
     * MIDI note number of E5.
     */
    private static final int E5 = 76;

    private KeyboardView keyboard() {
        // The Play activity's keyboard is private and is read through the static activity handle.
        return (KeyboardView) field(PlayMidiActivity.class, PlayMidiActivity.globalActivity, "keyboardView");
    }

    private void click(int button) {
        // The player's children are its buttons, picked by index.
        player().getChildAt(button).performClick();
    }

    @Test
    public void demoPlaysThroughTheSynthesizerWithTheKeyboardLit() {
        // The synthesizer is set up before play starts, so the notes reach it.
        SoftSynthesizer synth = softSynthesizer();
        MidiPlayer player = player();
        click(1);
        // 600000 us a quarter of 480 pulses: the first note, E5 at pulse 480, sounds after 600 ms.
        advance(700);
        // Channel 0's entry for E5 holds 80 while the note sounds and 0 once it is released.
        assertEquals(80, synth.getChannels()[0].getNote(E5));
        assertTrue(noteStatus(keyboard())[E5] != 0);

        // A second click on the same button pauses: the pulse stays where it was and the sounding
        // note is released.
        click(1);
        int paused = player.getCurrentPulse();
        advance(500);
        assertEquals(paused, player.getCurrentPulse());
        assertEquals(0, synth.getChannels()[0].getNote(E5));

        click(2);
        assertEquals(0, player.getCurrentPulse());
        // speed is a static setting, so it is set back to 50 right after the timed run.
        MidiPlayer.speed = 100;
        click(1);
        // At normal tempo 480 pulses take 600 ms, 0.8 pulses a millisecond; at x1.50, 1000 ms
        // gives 1200 pulses, with 40 allowed for timing.
        advance(1000);
        MidiPlayer.speed = 50;
        // x1.50: 1.2 pulses a millisecond.
        assertEquals(1200, player.getCurrentPulse(), 40);
        // Stopping must release every one of the 128 notes on channel 0, checked one by one.
        player.stop(true);
        for (int note = 0; note < 128; note++) {
            assertEquals(0, synth.getChannels()[0].getNote(note));
        }
    }

    @Test
    public void playerEndsByItself() {
        MidiPlayer player = player();
        click(1);
        // 30 s is past the end of the default piece: the player stops by itself and goes back to
        // pulse 0.
        advance(30000);
        assertEquals(RecActivity.STOPPED, player.getState());
        assertEquals(0, player.getCurrentPulse());
    }

    @Test
    public void firstNoteOfAPieceIsLitWhileItSounds() {
        // Read access is granted first so the chooser does not ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Ode to Joy starts with E5 at pulse 0.
        pick(tab(openChooser(), 0), "Ode to Joy -Beethoven.mid");
        SoftSynthesizer synth = softSynthesizer();
        click(1);
        advance(100);
        assertEquals(80, synth.getChannels()[0].getNote(E5));
        assertTrue(noteStatus(keyboard())[E5] != 0);
    }

    private SelectTrackActivity trackSettings() {
        // Button 3 asks for SelectTrackActivity, which startedBy builds from that intent.
        return startedBy(player().getChildAt(3), SelectTrackActivity.class);
    }

    @Test
    public void trackSettingsChangeWhatIsShownAndPlayed() {
        SelectTrackActivity settings = trackSettings();
        TracksTable table = find(settings.findViewById(dcm.pianomidibleusb.R.id.layout_select_track), TracksTable.class);
        @SuppressWarnings("unchecked")
        ArrayList<TrackView> rows = (ArrayList<TrackView>) field(TracksTable.class, table, "tracksViews");
        // Track 0 stays shown but is silenced; track 1 still sounds, now with program 40, but is
        // hidden.
        rows.get(0).getPlay().setChecked(false);
        rows.get(1).getShowSheet().setChecked(false);
        rows.get(1).getInstrumentName().setSelection(40);
        Spinner transpose = rows.get(0).getTranspose();
        ((HorizontalScrollView) table.getParent().getParent()).scrollTo(table.getWidth(), 0);
        idle();
        int[] at = new int[2];
        transpose.getLocationOnScreen(at);
        assertTrue(at[0] >= 0 && at[0] + transpose.getWidth() <= settings.getWindow().getDecorView().getWidth());
        // Spinner position 14 stands for a transpose of +2, as the check below confirms.
        transpose.setSelection(14);
        ((Button) settings.findViewById(dcm.pianomidibleusb.R.id.btnConfirm)).performClick();
        idle();
        // Confirming stores the choices as the player's static lists of tracks to display and
        // tracks to sound.
        assertEquals(Collections.singletonList(0), MidiPlayer.getTrackToDisplay());
        assertEquals(Collections.singletonList(1), MidiPlayer.getTrackToSound());
        assertEquals(2, PlayMidiActivity.getTracksTranspose()[0]);

        SoftSynthesizer synth = softSynthesizer();
        click(1);
        advance(700);
        // Channel 1 takes the program chosen for track 1, and channel 0 stays silent at E5 because
        // track 0 no longer sounds.
        assertEquals(40, synth.getChannels()[1].getProgram());
        assertEquals(0, synth.getChannels()[0].getNote(E5));
        // The shown track is moved up two half notes.
        assertTrue(noteStatus(keyboard())[E5 + 2] != 0);
    }

    @Test
    public void waitModeWaitsForTheKeysOfEachChord() {
        SelectTrackActivity settings = trackSettings();
        ((Switch) settings.findViewById(dcm.pianomidibleusb.R.id.switchWaitMode)).setChecked(true);
        ((Button) settings.findViewById(dcm.pianomidibleusb.R.id.btnConfirm)).performClick();
        idle();
        MidiPlayer player = player();
        click(1);
        // In wait mode play halts at the first chord, pulse 480, and stays there however much time
        // passes.
        advance(3000);
        assertEquals(480, player.getCurrentPulse());
        assertTrue(noteStatus(keyboard())[E5] != 0);
        // A wrong key, one half step above the lit one, does not end the wait.
        keyboard().onNote(E5 + 1, 100, true);
        advance(200);
        assertEquals(480, player.getCurrentPulse());
        // Pressing the lit key lets play go on.
        keyboard().onNote(E5, 100, true);
        advance(1000);
        // The next chord, D#5, starts a sixteenth later.
        assertEquals(600, player.getCurrentPulse());
    }

    @Test
    public void eachChooserTabOpensItsPick() throws IOException {
        // Storage permissions are granted so the chooser can list the files on external storage
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Three files go under Music: two valid pieces, one of them with a space and a '#' in its
        // name, and one that is not MIDI.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        copyAsset("Fur Elise -Beethoven.mid", new File(music, "elise.mid"));
        copyAsset("Ode to Joy -Beethoven.mid", new File(music, "ode #2.mid"));
        try (FileOutputStream out = new FileOutputStream(new File(music, "bad.mid"))) {
            out.write("this is not a MIDI file".getBytes());
        }

        ChooseMidiActivity chooser = openChooser();
        // Tab 0 lists the bundled pieces, tab 1 every MIDI file found, and tab 2 is a file
        // explorer.
        assertEquals(3, chooser.getTabHost().getTabWidget().getTabCount());
        pick(tab(chooser, 0), "Ode to Joy -Beethoven.mid");
        assertEquals("Piano MIDI BLE USB [Ode to Joy -Beethoven.mid]", main.getTitle().toString());
        // A successful pick closes the chooser's current tab activity.
        assertTrue(chooser.getCurrentActivity().isFinishing());

        chooser = openChooser();
        ListView explorer = tab(chooser, 2);
        // Directory rows end with a slash, and picking one enters it.
        pick(explorer, "Music/");
        pick(explorer, "elise.mid");
        assertEquals("Piano MIDI BLE USB [elise.mid]", main.getTitle().toString());
        assertTrue(chooser.getCurrentActivity().isFinishing());

        chooser = openChooser();
        ListView all = tab(chooser, 1);
        // All three files are listed, the invalid one included.
        assertEquals(3, all.getCount());
        pick(all, "bad.mid");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // A file that fails to load shows an error dialog and leaves the chooser open for another
        // pick.
        assertTrue(shadowOf(error).getMessage().toString().startsWith("Cannot open the MIDI file bad.mid"));
        assertFalse(chooser.getCurrentActivity().isFinishing());
        // The '#' and the space in the name do not keep the file from opening.
        pick(all, "ode #2.mid");
        assertEquals("Piano MIDI BLE USB [ode #2.mid]", main.getTitle().toString());
        assertTrue(chooser.getCurrentActivity().isFinishing());
    }

    @Test
    public void chooserClosesWhenReadAccessIsRefused() {
        ChooseMidiActivity chooser = openChooser();
        chooser.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(chooser.isFinishing());
    }

    /** The tab activities follow the main window: leaving the app pauses the piece. */
    @Test
    public void playTabPausesWithTheApp() {
        assertTrue(currentTab().isResumed());
        MidiPlayer player = player();
        click(1);
        advance(700);
        // Pausing only the host also pauses the tab activity, and the player with it.
        controller.pause();
        assertFalse(currentTab().isResumed());
        int paused = player.getCurrentPulse();
        advance(500);
        assertEquals(paused, player.getCurrentPulse());
    }

    /**
     * Two fingers spread on the keyboard preview zoom the keyboard; the one left then drags it.
     * A spread on the strip around the preview zooms it too.
     */
    @Test
    public void pinchOnThePreviewZoomsAndTheRemainingFingerDrags() {
        KeyboardView keyboard = keyboard();
        // The keyboard places its keys on its first draw.
        keyboard.draw(new Canvas(Bitmap.createBitmap(keyboard.getWidth(), keyboard.getHeight(), Bitmap.Config.ARGB_8888)));
        ScrollKeyboardN strip = find(PlayMidiActivity.globalActivity.findViewById(dcm.pianomidibleusb.R.id.layout_play_midi),
                ScrollKeyboardN.class);
        // The strip's second child is the preview.
        View preview = strip.getChildAt(1);
        float zoom = keyboard.getZoom();
        fingers(preview, MotionEvent.ACTION_DOWN, 100);
        // Pointer index 1, shifted into the action, marks the second finger going down.
        fingers(preview, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200);
        // The gap between the fingers grows from 100 (100 to 200) to 200 (90 to 290), which
        // doubles the zoom.
        fingers(preview, MotionEvent.ACTION_MOVE, 90, 290);
        assertEquals(2 * zoom, keyboard.getZoom(), 0.01);
        // offset is static in KeyboardView, hence the null object.
        float offset = (Float) field(KeyboardView.class, null, "offset");
        fingers(preview, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 90, 290);
        // The finger that remains moves from 90 to 140, and the offset follows by the same 50.
        fingers(preview, MotionEvent.ACTION_MOVE, 140);
        assertEquals(offset + 50, (Float) field(KeyboardView.class, null, "offset"), 0.01);
        fingers(preview, MotionEvent.ACTION_UP, 140);

        // The same gesture is sent to the strip itself: the gap grows from 100 to 150, a factor of
        // 1.5 on the doubled zoom, giving 3 times the start.
        strip.onTouchEvent(fingers(MotionEvent.ACTION_DOWN, 100));
        strip.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
        strip.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 90, 240));
        assertEquals(3 * zoom, keyboard.getZoom(), 0.01);
        // Restores the starting zoom with scroll 0.
        keyboard.setScrollZoom(0, zoom);
    }

    private static void fingers(View view, int action, float... xs) {
        MotionEvent event = fingers(action, xs);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Builds an event with pointer ids 0 to n-1 at the given x positions, all at y 10.
     */
    private static MotionEvent fingers(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 10;
        }
        long now = SystemClock.uptimeMillis();
        // One pointer per x value, no meta state or buttons, x and y precision 1, and no device,
        // edge flags, source or flags.
        return MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private ChooseMidiActivity openChooser() {
        return startedBy(player().getChildAt(0), ChooseMidiActivity.class);
    }

    /**
     * Switches the chooser's tab, runs what that posts, and returns the list of the tab's
     * ListActivity.
     */
    private static ListView tab(ChooseMidiActivity chooser, int index) {
        chooser.getTabHost().setCurrentTab(index);
        idle();
        return ((ListActivity) chooser.getCurrentActivity()).getListView();
    }

    /**
     * Clicks the first row whose text ends with label, so any path or prefix in front of the name
     * is ignored.
     */
    private static void pick(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).endsWith(label)) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        // When nothing matches, the failure message lists every row so the mismatch can be seen.
        ArrayList<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(list.getItemAtPosition(i));
        }
        throw new AssertionError(label + " not in " + items);
    }
}
