package dcm.pianomidibleusb.midiplayer.sheetmusic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import dcm.pianomidibleusb.midiplayer.MidiNote;
import dcm.pianomidibleusb.midiplayer.sheetmusic.MusicSymbol.ClefSymbol;
import dcm.pianomidibleusb.midiplayer.sheetmusic.MusicSymbol.EClef;
import dcm.pianomidibleusb.midiplayer.sheetmusic.MusicSymbol.TimeSymbol;

import java.util.ArrayList;

/**
 * One staff of five lines with its clef, time signature, measure lines and notes. A note head
 * sits at its pitch's line or space, with a sharp where the note needs one; it is open for a half
 * note or longer and filled otherwise. Notes sounding at the current pulse are drawn in shadeColor.
 */
public class Staff {
    /** The colour of the notes that sound now, set from the settings. */
    public static int shadeColor;

    /** Diatonic step of each pitch class (C = 0 ... B = 6) and whether it is a sharp. */
    private static final int[] STEP = {0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6};
    private static final boolean[] SHARP = {false, true, false, true, false, false, true, false, true, false, true, false};
    /** Steps of the bottom line: E4 (MIDI 64) for the treble clef, G2 (MIDI 43) for the bass clef. */
    private static final int TREBLE_BOTTOM = step(64);
    private static final int BASS_BOTTOM = step(43);

    private final EClef clef;
    private final ArrayList<MidiNote> notes;

    Staff(EClef clef, ArrayList<MidiNote> notes) {
        this.clef = clef;
        this.notes = notes;
    }

    static int step(int number) {
        return (number / 12) * 7 + STEP[number % 12];
    }

    /** The y of a note, top is the y of the top line, space the distance between two lines. */
    float noteY(int number, float top, float space) {
        int bottom = clef == EClef.Bass ? BASS_BOTTOM : TREBLE_BOTTOM;
        return top + 4 * space - (step(number) - bottom) * space / 2;
    }

    void draw(Canvas canvas, Paint paint, float top, float space, float left, float pulseWidth,
              int pulsesForMeasure, int quarter, int numerator, int denominator, int endTime, int currentPulse) {
        float right = left + endTime * pulseWidth + space * 2;
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        for (int i = 0; i < 5; i++) {
            canvas.drawLine(0, top + i * space, right, top + i * space, paint);
        }
        Bitmap image = clef == EClef.Bass ? ClefSymbol.bass : ClefSymbol.treble;
        if (image != null) {
            canvas.drawBitmap(image, null, new RectF(space / 2, top, space * 3, top + 4 * space), paint);
        }
        TimeSymbol.paint.setTextSize(space * 2);
        canvas.drawText(String.valueOf(numerator), space * 4, top + space * 1.8f, TimeSymbol.paint);
        canvas.drawText(String.valueOf(denominator), space * 4, top + space * 3.8f, TimeSymbol.paint);
        for (int t = 0; t <= endTime; t += pulsesForMeasure) {
            float x = left + t * pulseWidth - space;
            canvas.drawLine(x, top, x, top + 4 * space, paint);
        }
        for (MidiNote note : notes) {
            float x = left + note.getStartTime() * pulseWidth;
            float y = noteY(note.getNumber(), top, space);
            paint.setColor(note.getStartTime() <= currentPulse && currentPulse < note.getEndTime()
                    ? shadeColor : Color.BLACK);
            int position = Math.round((y - top) / (space / 2));
            // Ledger lines between the staff and a note above or below it.
            for (int p = -2; p >= position; p -= 2) {
                canvas.drawLine(x - space, top + p * space / 2, x + space, top + p * space / 2, paint);
            }
            for (int p = 10; p <= position; p += 2) {
                canvas.drawLine(x - space, top + p * space / 2, x + space, top + p * space / 2, paint);
            }
            boolean open = note.getEndTime() - note.getStartTime() >= 2 * quarter;
            paint.setStyle(open ? Paint.Style.STROKE : Paint.Style.FILL);
            paint.setStrokeWidth(open ? space / 5 : 1);
            canvas.drawOval(new RectF(x - space * 0.65f, y - space / 2, x + space * 0.65f, y + space / 2), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1);
            if (SHARP[note.getNumber() % 12]) {
                paint.setTextSize(space * 1.6f);
                canvas.drawText("#", x - space * 2.2f, y + space / 2, paint);
            }
        }
    }
}
