/*
 * Base class for the app tests. launch() resets the static state that the app keeps between
 * activities, builds MainActivity through its lifecycle and drains the main looper, so every test
 * starts from the same piece and with no device connected. The helpers then drive that one
 * instance: idle and advance run the paused main looper, menu and startedBy act as a user would,
 * and field, player, currentTab and noteStatus reach objects the app keeps private. Work posted to
 * the main looper runs only when a test calls idle or advance, so each action that posts work must
 * be followed by one of them.
 */
package dcm.pianomidibleusb;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import dcm.pianomidibleusb.activity.ConnectionActivity;
import dcm.pianomidibleusb.activity.MainActivity;
import dcm.pianomidibleusb.activity.PlayMidiActivity;
import dcm.pianomidibleusb.midiplayer.MidiPlayer;
import dcm.pianomidibleusb.midiplayer.MidiPlayerRuntime;
import dcm.pianomidibleusb.midiplayer.sheetmusic.MusicSymbol.EClef;
import dcm.pianomidibleusb.piano.KeyboardView;
import dcm.pianomidibleusb.sound.SoftSynthesizer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, with the Play tab's loading run on the calling thread, and
 * reaches into the parts that the tests look at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void launch() {
        // AsyncTask work runs synchronously on the thread that submits it, so its results are in
        // place before the next idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The app keeps its state in statics, which outlive one test.
        PlayMidiActivity.uri = Uri.parse("file:///android_asset/Fur Elise -Beethoven.mid");
        PlayMidiActivity.title = null;
        PlayMidiActivity.isWaitMode = false;
        PlayMidiActivity.isTwoStaff = true;
        PlayMidiActivity.clef1 = EClef.Default;
        PlayMidiActivity.clef2 = EClef.Default;
        PlayMidiActivity.setInstruments(null);
        PlayMidiActivity.setTracksTranspose(null);
        // Sound plays on Android and not on an external device, and all four connection fields are
        // cleared so no device from an earlier test is still attached.
        MidiPlayer.isOutputOnBLEUsb = false;
        MainActivity.isPlayOnAndroid = true;
        ConnectionActivity.midiInputDevice = null;
        ConnectionActivity.midiOutputDevice = null;
        ConnectionActivity.midiUsbInputDevice = null;
        ConnectionActivity.midiUsbOutputDevice = null;
        // setup() takes the activity through create, start, post-create, resume and visible, and
        // the host creates its tab activities during these steps.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // In paused looper mode, work that the launch posts waits until the test runs it here.
        idle();
    }

    protected static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(getMainLooper()).idle();
    }

    protected static void advance(long millis) {
        // Moves the looper clock forward by millis and runs each task that falls due on the way,
        // which is how the tests let playback time pass.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void menu(int id) {
        // Delivers the click as an options item selection, and idle() then runs whatever the
        // handler posted.
        shadowOf(main).clickMenuItem(id);
        idle();
    }

    /** The activity of the tab in front. */
    protected Activity currentTab() {
        // The host keeps its LocalActivityManager in a private field, and the activity is looked
        // up by the tag of the tab currently shown.
        return ((LocalActivityManager) field(MainActivity.class, main, "localActivityManager"))
                .getActivity(main.getTabHost().getCurrentTabTag());
    }

    /** Clicks the button and starts the activity that the click asks for. */
    protected <T extends Activity> T startedBy(View button, Class<T> type) {
        // Clearing first makes getNextStartedActivity return the intent of this click and not one
        // left over from earlier.
        shadowOf(main).clearNextStartedActivities();
        button.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Robolectric does not start activities from startActivity, so the recorded intent is
        // built into a new activity here and taken through its lifecycle.
        T started = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return started;
    }

    protected MidiPlayer player() {
        // The player is the first child of the player layout, found through the static handle to
        // the Play activity.
        return (MidiPlayer) ((ViewGroup) PlayMidiActivity.globalActivity.findViewById(R.id.layout_player_midi)).getChildAt(0);
    }

    /** The views under root, root included, that match. */
    protected static List<View> views(View root, Predicate<View> matches) {
        List<View> found = new ArrayList<>();
        // Preorder walk, root before its children, so find() returns the first match in that
        // order.
        if (matches.test(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), matches));
            }
        }
        return found;
    }

    protected static <T extends View> T find(View root, Class<T> type) {
        List<View> found = views(root, type::isInstance);
        // Returns null when root has no view of the type anywhere beneath it.
        return found.isEmpty() ? null : type.cast(found.get(0));
    }

    /** Switches the runtime to the software synthesizer and returns it. */
    protected SoftSynthesizer softSynthesizer() {
        // The runtime is initialised again with a null sound font path, and the synth it then
        // holds is read back; a synthesizer of another kind fails the cast.
        MidiPlayerRuntime.init(main, null, false, 0, -1);
        return (SoftSynthesizer) field(MidiPlayerRuntime.class, null, "synth");
    }

    protected static byte[] noteStatus(KeyboardView keyboard) {
        // The keyboard's private per-note array; the tests read a nonzero entry as a lit key.
        return (byte[]) field(KeyboardView.class, keyboard, "noteStatus");
    }

    /**
     * Looks only at fields declared on type itself, not inherited ones; object is null for a
     * static field.
     */
    protected static Object field(Class<?> type, Object object, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    protected void copyAsset(String asset, File to) throws IOException {
        // try-with-resources closes both streams even when a read or a write throws.
        try (InputStream in = main.getAssets().open(asset); FileOutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[4096];
            int n;
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with no meta state, using the current uptime as both down time
        // and event time.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the pool once the view has handled it.
        event.recycle();
    }
}
