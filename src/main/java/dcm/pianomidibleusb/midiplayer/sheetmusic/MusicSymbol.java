package dcm.pianomidibleusb.midiplayer.sheetmusic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import dcm.pianomidibleusb.R;

/**
 * The symbols a staff draws besides its notes: the clef and the time signature.
 */
public interface MusicSymbol {

    /**
     * The clef of a staff. Default is treble on the upper staff and bass on the lower one; on one
     * staff it follows the notes' range. The names are the labels of the track settings.
     */
    enum EClef {
        Default, Treble, Bass
    }

    class ClefSymbol {
        static Bitmap treble;
        static Bitmap bass;

        public static void loadImages(Context context) {
            if (treble == null) {
                treble = BitmapFactory.decodeResource(context.getResources(), R.drawable.clef_treble);
                bass = BitmapFactory.decodeResource(context.getResources(), R.drawable.clef_bass);
            }
        }
    }

    class TimeSymbol {
        /** Draws the numerator and denominator; its size is set by the staff's line spacing. */
        static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public static void loadImages(Context context) {
            paint.setColor(Color.BLACK);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
        }
    }
}
