/*
 * Builds one MainActivity for the chosen intent and drains the main looper. It then renders the
 * decor view into an ARGB bitmap, saves that as a PNG and prints the activity title and the output
 * path. Nothing is asserted, so the test passes whenever the activity starts and the file can be
 * written.
 */
package dcm.pianomidibleusb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import dcm.pianomidibleusb.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start: runs MainActivity in Robolectric from its launcher intent or, with -Dmidi=FILE, from
 * an ACTION_VIEW intent of that MIDI file, lets it settle and writes target/screenshot.png.
 * Run it with: mvn test -Dtest=Start [-Dmidi=path/to/file.mid]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        // Loading posted to AsyncTask runs on the test thread, so the screenshot shows the
        // finished result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The default is an empty value, which selects the launcher intent.
        String midi = System.getProperty("midi", "");
        Intent intent = midi.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(midi).getAbsoluteFile()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // In native graphics mode the draw produces real pixels; the bitmap takes the decor view's
        // laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshot.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
