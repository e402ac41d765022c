/*
 * Stores one drawable key area as a rectangle in layout units, together with its fill color and a
 * note number.
 */
package dcm.pianomidibleusb.piano;

import android.graphics.RectF;

public class Key {
    private RectF rect;

    private int color;
    private int note;

    public Key(float x, float y, float sx, float sy, int c, int n) {
        // Width and height are turned into right and bottom edges.
        rect = new RectF(x, y, x + sx, y + sy);
        color = c;
        note = n;
    }

    public RectF getRect() {
        return rect;
    }

    public int getColor() {
        return color;
    }

    public int getNote() {
        return note;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setNote(int note) {
        this.note = note;
    }
}
