/*
 * Tests the sheet-music display by checking where Staff.noteY places notes in treble and bass
 * clef, and by rendering the SheetMusicView into an ARGB bitmap and scanning its pixels. Counting
 * staff lines in that bitmap shows whether the track settings changed the number of staffs.
 * Finding one exact colour shows whether notes are shaded during playback. Staff.shadeColor is a
 * static field, so the value set here stays in place for any later test in the same run.
 */
package dcm.pianomidibleusb.midiplayer.sheetmusic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import dcm.pianomidibleusb.AppTest;
import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.activity.PlayMidiActivity;
import dcm.pianomidibleusb.activity.SelectTrackActivity;
import dcm.pianomidibleusb.midiplayer.sheetmusic.MusicSymbol.EClef;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SheetTest extends AppTest {

    @Test
    public void notesSitOnTheirLinesAndSpaces() {
        Staff treble = new Staff(EClef.Treble, new ArrayList<>());
        Staff bass = new Staff(EClef.Bass, new ArrayList<>());
        // With arguments 0 and 10, each diatonic step moves the note by 5 pixels. E4 sits at 40,
        // D4 at 45 and C4 at 50. F5 is eight steps above E4, so it sits at 40 - 8 × 5 = 0.
        assertEquals(40, treble.noteY(64, 0, 10), 0.01);   // E4, bottom line
        assertEquals(0, treble.noteY(77, 0, 10), 0.01);    // F5, top line
        assertEquals(50, treble.noteY(60, 0, 10), 0.01);   // middle C, first ledger line below
        // A sharp takes the position of its natural, so C#4 gets the same y as C4, not a position
        // of its own.
        assertEquals(treble.noteY(60, 0, 10), treble.noteY(61, 0, 10), 0.01);  // C#4 beside C4
        // The bass clef uses the same 5-pixel step. G2 to A3 is eight diatonic steps, which gives
        // 40 down to 0.
        assertEquals(40, bass.noteY(43, 0, 10), 0.01);     // G2, bottom line
        assertEquals(0, bass.noteY(57, 0, 10), 0.01);      // A3, top line
    }

    /**
     * Depends on PlayMidiActivity.globalActivity being set and on its layout holding a
     * SheetMusicView.
     */
    private View sheet() {
        return find(PlayMidiActivity.globalActivity.findViewById(R.id.layout_play_midi), SheetMusicView.class);
    }

    /**
     * Draws the view at its current size. A view that has not been laid out has width or height 0,
     * and Bitmap.createBitmap throws IllegalArgumentException for that.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Runs of rows that are drawn across the right half of the sheet: the staff lines. */
    private static int staffLines(Bitmap bitmap) {
        int lines = 0;
        boolean previous = false;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            int drawn = 0;
            for (int x = bitmap.getWidth() / 2; x < bitmap.getWidth(); x++) {
                // A pixel counts as drawn when its red channel is below 200, so white background
                // is skipped. Pure red, as used for shading below, is skipped too.
                if (Color.red(bitmap.getPixel(x, y)) < 200) {
                    drawn++;
                }
            }
            // A row counts as a line when more than 90% of the right half is drawn. For example, a
            // 1000-pixel width needs more than 450 of the 500 scanned pixels. Scanning only the
            // right half keeps clefs and other symbols at the left edge out of the count.
            boolean line = drawn > bitmap.getWidth() / 2 * 0.9;
            // Only the first row of each run counts, so a line drawn several rows thick counts
            // once.
            if (line && !previous) {
                lines++;
            }
            previous = line;
        }
        return lines;
    }

    private static boolean contains(Bitmap bitmap, int color) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void staffsAndClefsFollowTheTrackSettings() {
        // The default settings give two five-line staffs, so 10 lines.
        assertEquals(10, staffLines(draw(sheet())));

        SelectTrackActivity settings = startedBy(player().getChildAt(3), SelectTrackActivity.class);
        ((Switch) settings.findViewById(R.id.switchTwoStaffs)).setChecked(false);
        ((Spinner) settings.findViewById(R.id.spinnerClef1)).setSelection(EClef.Bass.ordinal());
        settings.findViewById(R.id.btnConfirm).performClick();
        idle();
        // With two staffs switched off, a single staff leaves 5 lines.
        assertEquals(5, staffLines(draw(sheet())));
        @SuppressWarnings("unchecked")
        ArrayList<Staff> staffs = (ArrayList<Staff>) field(SheetMusicView.class, sheet(), "staffs");
        assertEquals(EClef.Bass, field(Staff.class, staffs.get(0), "clef"));
    }

    @Test
    public void soundingNotesAreShadedWhilePlaying() {
        // Pure red is matched exactly by contains(). Because its red channel is 255, staffLines()
        // does not count it as drawn.
        Staff.shadeColor = Color.rgb(255, 0, 0);
        assertFalse(contains(draw(sheet()), Staff.shadeColor));
        player().play();
        advance(700);
        // After advance(700), at least one note must be sounding and drawn in the shade colour.
        assertTrue(contains(draw(sheet()), Staff.shadeColor));
        player().stop(false);
    }
}
