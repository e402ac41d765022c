/*
 * Checks how MainActivity opens: from the launcher with the default piece on the Play tab, from a
 * view intent for a MIDI file, and from a view intent for a file that cannot be read as MIDI. It
 * also checks that the options menu moves between the four tabs. Each activity built here shares
 * the static state that launch() reset.
 */
package dcm.pianomidibleusb;

import android.content.Intent;
import android.net.Uri;

import dcm.pianomidibleusb.activity.ConnectionActivity;
import dcm.pianomidibleusb.activity.MainActivity;
import dcm.pianomidibleusb.activity.PlayMidiActivity;
import dcm.pianomidibleusb.activity.ProgramChangeActivity;
import dcm.pianomidibleusb.activity.RecActivity;
import dcm.pianomidibleusb.midiplayer.sheetmusic.SheetMusicView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {
    @Test
    public void launcherOpensThePlayTabWithTheDefaultPiece() {
        // The window title is the app name followed by the piece's name in brackets.
        assertEquals("Piano MIDI BLE USB [Fur Elise -Beethoven]", main.getTitle().toString());
        assertTrue(String.valueOf(currentTab()), currentTab() instanceof PlayMidiActivity);
        assertNotNull(player());
        assertNotNull(find(PlayMidiActivity.globalActivity.findViewById(R.id.layout_play_midi), SheetMusicView.class));
    }

    @Test
    public void viewIntentOpensTheFileInThePlayTab() throws Exception {
        File file = new File(main.getCacheDir(), "Ode.mid");
        copyAsset("Ode to Joy -Beethoven.mid", file);
        // Cleared so the title that launch() set for the default piece does not carry over to the
        // new activity.
        PlayMidiActivity.title = null;
        MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        idle();
        // The title uses the name of the file copied into the cache, not the asset's name.
        assertEquals("Piano MIDI BLE USB [Ode.mid]", opened.getTitle().toString());
        assertEquals(2, PlayMidiActivity.midifile.getTracks().size());

        File bad = new File(main.getCacheDir(), "bad.mid");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            // The content begins with the MIDI header tag, but nothing after it forms a valid
            // header, so the file is refused.
            out.write("MThd but not a MIDI file".getBytes());
        }
        MainActivity refused = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(bad))).setup().get();
        idle();
        // The Play tab closes the app, and the piece opened before is not shown under the new name.
        assertTrue(PlayMidiActivity.globalActivity.isFinishing());
        assertEquals("Piano MIDI BLE USB", refused.getTitle().toString());
    }

    @Test
    public void menuSwitchesTheTabs() {
        // The Rec tab drops the piece name from the title.
        menu(R.id.action_rec);
        assertTrue(currentTab() instanceof RecActivity);
        assertEquals("Piano MIDI BLE USB", main.getTitle().toString());
        menu(R.id.action_ble);
        assertTrue(currentTab() instanceof ConnectionActivity);
        menu(R.id.action_pc);
        assertTrue(currentTab() instanceof ProgramChangeActivity);
        menu(R.id.action_play);
        assertTrue(currentTab() instanceof PlayMidiActivity);
    }
}
