/*
 * Robolectric tests of the recording tab: a take is recorded by tapping the record button, filling
 * the tempo dialog, touching the drawn keyboard and tapping record again, and the take is then
 * played back, saved through FileSaveActivity, shared or looked for when absent. startTake drives
 * the dialog, recordTake builds on it and returns the recorded note, and playsBack checks that
 * note on synthesizer channel 0. RecActivity.midiEvents and RecActivity.state are static and read
 * directly by the tests, while idle and advance move the scheduler so that dialogs, count-in and
 * playback run in order.
 */
package dcm.pianomidibleusb.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Switch;

import dcm.pianomidibleusb.AppTest;
import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.midiplayer.MidiEvent;
import dcm.pianomidibleusb.midiplayer.MidiFile;
import dcm.pianomidibleusb.piano.KeyboardView;
import dcm.pianomidibleusb.sound.SoftSynthesizer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecTest extends AppTest {
    /**
     * The tab under test, and the software synthesizer whose channel 0 the playback checks read.
     */
    private RecActivity rec;
    private SoftSynthesizer synth;

    @Before
    public void recTab() {
        // Both storage permissions are granted before the tab opens, since the saving tests read
        // the written file back from external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // menu switches to the recording tab, and currentTab returns that tab's activity.
        menu(R.id.action_rec);
        rec = (RecActivity) currentTab();
        synth = softSynthesizer();
    }

    /** Opens the take's dialog with the given bpm, an empty one meaning 120, and starts the take. */
    private void startTake(boolean metronome, String bpm) {
        // The first tap on record opens the tempo dialog, and idle lets it show before
        // getLatestAlertDialog is read.
        rec.findViewById(R.id.imageViewRec).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.bpm)).setText(bpm);
        ((Switch) dialog.findViewById(R.id.switchMetronome)).setChecked(metronome);
        // Confirming starts the take, and idle runs what the tap posted.
        dialog.findViewById(R.id.ok).performClick();
        idle();
        if (metronome) {
            // With the metronome on, 2500 ms are let pass so that the count-in is over before any
            // note is played.
            advance(2500);
        }
    }

    /** Records one note played on the on-screen keyboard and returns its number. */
    private int recordTake(boolean metronome) throws InterruptedException {
        startTake(metronome, "");
        KeyboardView keyboard = (KeyboardView) rec.findViewById(R.id.piano);
        // The keyboard is drawn once into an off-screen bitmap of its own size before it is
        // touched.
        keyboard.draw(new Canvas(Bitmap.createBitmap(keyboard.getWidth(), keyboard.getHeight(), Bitmap.Config.ARGB_8888)));
        // The press lands at the horizontal centre and 90% of the way down the keyboard.
        touch(keyboard, MotionEvent.ACTION_DOWN, keyboard.getWidth() / 2f, keyboard.getHeight() * 0.9f);
        // The take's times are the wall clock's.
        Thread.sleep(300);
        touch(keyboard, MotionEvent.ACTION_UP, keyboard.getWidth() / 2f, keyboard.getHeight() * 0.9f);
        // The second-to-last event is the note on: -112 is the signed byte of 0x90, which is 144 -
        // 256, a note on for channel 0.
        MidiEvent played = RecActivity.midiEvents.get(RecActivity.midiEvents.size() - 2);
        assertEquals(-112, played.getEventFlag());
        // A second tap on record ends the take.
        rec.findViewById(R.id.imageViewRec).performClick();
        idle();
        return played.getNoteNumber();
    }

    /**
     * Plays the take and checks that the note sounds 60 ms in, then that playback has stopped and
     * the note is silent 5000 ms later.
     */
    private void playsBack(int note) {
        rec.findViewById(R.id.imagePlayRec).performClick();
        advance(60);
        assertEquals(RecActivity.PLAYING, RecActivity.state);
        assertTrue(synth.getChannels()[0].getNote(note) > 0);
        advance(5000);
        assertEquals(RecActivity.STOPPED, RecActivity.state);
        assertEquals(0, synth.getChannels()[0].getNote(note));
    }

    @Test
    public void takePlaysBackWithAndWithoutCountIn() throws InterruptedException {
        // The same take path is played twice, first without and then with the count-in, in one
        // test.
        playsBack(recordTake(false));
        playsBack(recordTake(true));
    }

    @Test
    public void savedTakeOpensWithItsNotesAndEmptyNamesAreRefused() throws Exception {
        // With an empty name the saver shows a toast and stays open, and with a name it finishes.
        int note = recordTake(false);
        rec.findViewById(R.id.imageViewSave).performClick();
        Intent save = shadowOf(rec).getNextStartedActivity();
        FileSaveActivity saver = Robolectric.buildActivity(FileSaveActivity.class, save).setup().get();
        saver.findViewById(R.id.btnSave).performClick();
        assertEquals("Type a file name.", ShadowToast.getTextOfLatestToast());
        assertFalse(saver.isFinishing());

        ((EditText) saver.findViewById(R.id.fileName)).setText("my take");
        saver.findViewById(R.id.btnSave).performClick();
        assertTrue(saver.isFinishing());
        // The name typed is used with ".mid" added, in the external storage root.
        File saved = new File(Environment.getExternalStorageDirectory(), "my take.mid");
        MidiFile file = new MidiFile(Files.readAllBytes(saved.toPath()), saved.getName());
        assertEquals(note, file.getTracks().get(0).getNotes().get(0).getNumber());
        // 500000 microseconds per quarter note is 60,000,000 / 120, so the empty bpm field gives
        // 120 bpm.
        assertEquals(500000, file.getMidiTime().getTime());
    }

    @Test
    public void takeSavedWhileRecordingKeepsItsTempo() throws Exception {
        // The dialog is opened only to check the bpm field's limit, then cancelled.
        rec.findViewById(R.id.imageViewRec).performClick();
        idle();
        EditText bpm = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bpm);
        bpm.setText("500");
        bpm.setSelection(3);
        // A fourth digit typed at the end is clamped back to 500.
        bpm.getText().insert(3, "0");
        // "500" with "0" typed after it would be "5000", which reads back as "500".
        assertEquals("500", bpm.getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancel).performClick();
        idle();

        // 60 bpm should be saved as 60,000,000 / 60 = 1000000 microseconds per quarter.
        startTake(false, "60");
        KeyboardView keyboard = (KeyboardView) rec.findViewById(R.id.piano);
        keyboard.draw(new Canvas(Bitmap.createBitmap(keyboard.getWidth(), keyboard.getHeight(), Bitmap.Config.ARGB_8888)));
        // The note is pressed and released with no pause, and the take is saved without a second
        // tap on record.
        touch(keyboard, MotionEvent.ACTION_DOWN, keyboard.getWidth() / 2f, keyboard.getHeight() * 0.9f);
        touch(keyboard, MotionEvent.ACTION_UP, keyboard.getWidth() / 2f, keyboard.getHeight() * 0.9f);
        rec.findViewById(R.id.imageViewSave).performClick();
        FileSaveActivity saver = Robolectric.buildActivity(FileSaveActivity.class, shadowOf(rec).getNextStartedActivity()).setup().get();
        ((EditText) saver.findViewById(R.id.fileName)).setText("slow take");
        saver.findViewById(R.id.btnSave).performClick();
        File saved = new File(Environment.getExternalStorageDirectory(), "slow take.mid");
        assertEquals(1000000, new MidiFile(Files.readAllBytes(saved.toPath()), saved.getName()).getMidiTime().getTime());
    }

    @Test
    public void playWithoutATakeSaysSoAndCanBeTappedAgain() {
        // With the temporary take deleted there is nothing to play.
        rec.deleteFile(RecActivity.PATH_REC_MIDI_TMP);
        rec.findViewById(R.id.imagePlayRec).performClick();
        idle();
        assertEquals("No recording has been made yet.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(RecActivity.STOPPED, RecActivity.state);
    }

    @Test
    public void shareOffersTheTakeThroughTheFileProvider() throws InterruptedException {
        recordTake(false);
        rec.findViewById(R.id.imageViewShare).performClick();
        Intent chooser = shadowOf(rec).getNextStartedActivity();
        // The chooser carries the send intent in EXTRA_INTENT, and that intent carries the take's
        // URI in EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI's authority names the app's file provider.
        assertEquals("dcm.pianomidibleusb.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(RecActivity.REC_MIDI_SHARE_FILE_NAME));
    }
}
