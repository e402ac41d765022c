/*
 * Tests of sound startup and sound font choice around MidiPlayerRuntime: the bundled font is
 * copied into the app's files at start, a "FailFluid" preference makes a restart fall back to
 * SoftSynthesizer, and a font that will not load stops the synthesizer from playing. Other tests
 * delete the copy and send a headset plug to see it written again, check that
 * SoundFontFileExplorerActivity rejects a file that is not a sound font before adding a real one,
 * and check that the explorer closes when read access is refused.
 */
package dcm.pianomidibleusb.midiplayer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import dcm.pianomidibleusb.AppTest;
import dcm.pianomidibleusb.activity.MainActivity;
import dcm.pianomidibleusb.activity.SettingsActivity;
import dcm.pianomidibleusb.activity.SoundFontFileExplorerActivity;
import dcm.pianomidibleusb.sound.MidiChannel;
import dcm.pianomidibleusb.sound.SoftSynthesizer;
import dcm.pianomidibleusb.sound.midi.ShortMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SoundTest extends AppTest {

    private File soundFontCopy() {
        // Where the bundled sound font is copied in the app's files directory.
        return new File(main.getFilesDir(), "tmp_soundGM.sf2");
    }

    @Test
    public void startLoadsFluidSynthWithTheBundledSoundFont() {
        // More than 1,000,000 bytes shows the font was copied in full.
        assertTrue(soundFontCopy().length() > 1000000);
        ShortMessage note = new ShortMessage();
        // Note on and then note off for middle C on channel 0; the test passes if neither call
        // throws.
        note.setMessage(0x90, 0, 60, 100);
        MidiPlayerRuntime.play(note);
        note.setMessage(0x80, 0, 60, 0);
        MidiPlayerRuntime.play(note);
    }

    @Test
    public void afterAFailedStartTheSoftSynthesizerTakesProgramsAndNotes() {
        // commit writes the flag at once, before the new MainActivity starts.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("FailFluid", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The static synth field is read by reflection, with null as the instance.
        SoftSynthesizer synth = (SoftSynthesizer) field(MidiPlayerRuntime.class, null, "synth");
        assertNotNull(synth);
        MidiPlayerRuntime.changeInstrument(3, 40);
        MidiEvent event = new MidiEvent();
        event.setEventFlag((byte) 0x90);
        event.setChannel((byte) 3);
        event.setNoteNumber((byte) 64);
        event.setVelocity((byte) 90);
        MidiPlayerRuntime.play(event);
        MidiChannel channel = synth.getChannels()[3];
        assertEquals(40, channel.getProgram());
        assertEquals(90, channel.getNote(64));
        // Controller 123 is all notes off in MIDI; after it the note is silent and controller 7
        // reads 0.
        MidiPlayerRuntime.controlChangeAllChannels(123, 0);
        assertEquals(0, channel.getNote(64));
        assertEquals(0, channel.getController(7));
    }

    @Test
    public void aSoundFontThatFailsToLoadLeavesNoStaleSynthesizer() {
        SoftSynthesizer before = softSynthesizer();
        // Initialises with a path to a font that does not exist.
        MidiPlayerRuntime.init(main, new File(main.getFilesDir(), "missing.sf2").getPath(), false, 0, -1);
        player().getChildAt(1).performClick();
        advance(700);
        // E5, the piece's first note, is played by no synthesizer, and the app goes on.
        assertEquals(0, before.getChannels()[0].getNote(76));
    }

    @Test
    public void headsetPlugStartsTheSynthesizerAgain() {
        // The copy is deleted so that its return proves the plug broadcast restarted the
        // synthesizer.
        assertTrue(soundFontCopy().delete());
        // State 1 in the headset plug broadcast means plugged in.
        main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertTrue(soundFontCopy().exists());
    }

    @Test
    public void soundFontsAreCheckedBeforeTheyAreAdded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        // The fake begins with RIFF but holds no sound font.
        try (FileOutputStream out = new FileOutputStream(new File(root, "fake.sf2"))) {
            out.write("RIFF but not a sound font".getBytes());
        }
        File real = new File(root, "real.sf2");
        copyAsset("soundGM.sf2", real);
        SoundFontFileExplorerActivity explorer = Robolectric.buildActivity(SoundFontFileExplorerActivity.class).setup().get();
        ListView list = explorer.getListView();
        click(list, "fake.sf2");
        assertEquals("File format error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The rejected font leaves the explorer open.
        assertFalse(explorer.isFinishing());

        click(list, "real.sf2");
        // The real font becomes the selected one and is listed, and the explorer goes on to
        // settings.
        assertEquals(real.getPath(), MainActivity.getSelectedSoundFontPath());
        assertTrue(Arrays.asList(MainActivity.getSoundFontEntry()).contains("real.sf2"));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(explorer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void soundFontExplorerClosesWhenReadAccessIsRefused() {
        SoundFontFileExplorerActivity explorer = Robolectric.buildActivity(SoundFontFileExplorerActivity.class).setup().get();
        // Request code 1 answered with a denial of read access.
        explorer.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(explorer.isFinishing());
    }

    /**
     * Clicks the first list item whose text ends with name and lets the click run; a missing item
     * fails with the name.
     */
    private static void click(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().endsWith(name)) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError(name);
    }
}
