/*
 * Builds the key layout of a single octave in abstract layout units, which PreviewKeyboardView
 * repeats and scales to pixels. A static keyboardType, shared by all callers, chooses which of
 * three factory layouts create() returns: one row of twelve equal keys, two rows with sharps above
 * naturals, or a piano-shaped layout made of 31 rectangles. Each factory sizes the key array up
 * front and then fills it through addKey in slot order. repeatWidth gives the horizontal distance
 * between octave copies, and height is the layout height used for vertical scaling.
 */
package dcm.pianomidibleusb.piano;

import android.graphics.Color;

public class Keyboard {

    public static final int ONE_ROW=0;
    public static final int TWO_ROW=1;
    public static final int REAL_PIANO =2;
    /**
     * Static, so changing it affects every later create() call. PreviewKeyboardView compares it
     * with its own copy when drawing.
     */
    private static int keyboardType=REAL_PIANO;

    /**
     * Highlight colors read by PreviewKeyboardView: colorSlow for velocities 1 to 63, colorFast
     * for 64 and up. Both default to 0 unless assigned.
     */
    public static int colorSlow;
    public static int colorFast;

    /**
     * Fixed length given to the constructor; adding more keys than that throws
     * ArrayIndexOutOfBoundsException.
     */
    public Key keys[];
    /**
     * Next free slot in keys; the five-argument addKey also uses it as the key's note.
     */
    private int keyIndex;

    /**
     * Largest right edge among the added keys, starting at 0.
     */
    public float maxX;
    public float repeatWidth;
    public float height;

    public Keyboard(int nKeys, float repeatX, float keyHeight) {
        keys=new Key[nKeys];
        repeatWidth=repeatX;
        height=keyHeight;
    }

    public void addKey(Key key) {
        // Slots fill strictly in call order, so layout order is also the index order the view
        // relies on when it repeats keys.
        keys[keyIndex++]=key;
        maxX=Math.max(maxX, key.getRect().right);
    }

    public void addKey(float x, float y, float sx, float sy, int c) {
        // The note is the slot index before insertion, so in create1Row the keys get notes 0 to 11
        // in order.
        addKey(new Key(x, y, sx, sy, c, keyIndex));
    }

    public static Keyboard create1Row() {
        // Twelve keys of width 12 sit edge to edge, so one octave is 12 × 12 = 144 units wide and
        // 24 units high.
        Keyboard kb=new Keyboard(12, 12.0f*12.0f, 24.0f);
        kb.addKey(0.0f, 0.0f, 12.0f, 24.0f, Color.WHITE);
        kb.addKey(12.0f, 0.0f, 12.0f, 24.0f, Color.BLACK);
        kb.addKey(24.0f, 0.0f, 12.0f, 24.0f, Color.WHITE);
        kb.addKey(36.0f, 0.0f, 12.0f, 24.0f, Color.BLACK);
        kb.addKey(48.0f, 0.0f, 12.0f, 24.0f, Color.WHITE);
        kb.addKey(60.0f, 0.0f, 12.0f, 24.0f, Color.WHITE);
        kb.addKey(72.0f, 0.0f, 12.0f, 24.0f, Color.BLACK);
        kb.addKey(84.0f, 0.0f, 12.0f, 24.0f, Color.WHITE);
        kb.addKey(96.0f, 0.0f, 12.0f, 24.0f, Color.BLACK);
        kb.addKey(108.0f, 0.0f, 12.0f, 24.0f, Color.WHITE);
        kb.addKey(120.0f, 0.0f, 12.0f, 24.0f, Color.BLACK);
        kb.addKey(132.0f, 0.0f, 12.0f, 24.0f, Color.WHITE);

        return kb;
    }

    public static Keyboard create2Row() {
        // Naturals fill the lower half (y 12 to 24) at steps of 12 and end at 7 × 12 = 84. Sharps
        // sit in the upper half, shifted by 6 so each spans the boundary between two naturals.
        Keyboard kb=new Keyboard(12, 7.0f*12.0f, 24.0f);
        kb.addKey(0.0f, 12.0f, 12.0f, 12.0f, Color.WHITE);
        kb.addKey(6.0f, 0.0f, 12.0f, 12.0f, Color.BLACK);
        kb.addKey(12.0f, 12.0f, 12.0f, 12.0f, Color.WHITE);
        kb.addKey(18.0f, 0.0f, 12.0f, 12.0f, Color.BLACK);
        kb.addKey(24.0f, 12.0f, 12.0f, 12.0f, Color.WHITE);
        kb.addKey(36.0f, 12.0f, 12.0f, 12.0f, Color.WHITE);
        kb.addKey(42.0f, 0.0f, 12.0f, 12.0f, Color.BLACK);
        kb.addKey(48.0f, 12.0f, 12.0f, 12.0f, Color.WHITE);
        kb.addKey(54.0f, 0.0f, 12.0f, 12.0f, Color.BLACK);
        kb.addKey(60.0f, 12.0f, 12.0f, 12.0f, Color.WHITE);
        kb.addKey(66.0f, 0.0f, 12.0f, 12.0f, Color.BLACK);
        kb.addKey(72.0f, 12.0f, 12.0f, 12.0f, Color.WHITE);
        return kb;
    }

    public static Keyboard createRealRow(){
        // Each natural is three rectangles: a wide lower part at y 112, a narrower upper part from
        // y 0, and a light gray strip at y 166. Each sharp is a black body of height 100 with a
        // dark gray strip below it. Seven naturals × 3 plus five sharps × 2 gives 31 slots. The
        // lower parts step by 22, so an octave spans 22 × 7 = 154 units. All rectangles of one
        // note share its note number, 0 to 11.
        Keyboard kb=new Keyboard(31,22.0f*7.0f, 176.0f);

        kb.addKey(new Key(0.0f,112.0f,20.0f,66.0f,Color.WHITE,0));
        kb.addKey(new Key(0.0f,0.0f,13.0f,112.0f,Color.WHITE,0));
        kb.addKey(new Key(0.0f,166.0f,20.0f,10.0f,Color.LTGRAY,0));
        kb.addKey(new Key(14.0f,0.0f,10.0f,100.0f,Color.BLACK,1));
        kb.addKey(new Key(14.0f,100.0f,10.0f,10.0f,Color.DKGRAY,1));
        kb.addKey(new Key(22.0f,112.0f,20.0f,66.0f,Color.WHITE,2));
        kb.addKey(new Key(25.0f,0.0f,14.0f,112.0f,Color.WHITE,2));
        kb.addKey(new Key(22.0f,166.0f,20.0f,10.0f,Color.LTGRAY,2));
        kb.addKey(new Key(40.0f,0.0f,10.0f,100.0f,Color.BLACK,3));
        kb.addKey(new Key(40.0f,100.0f,10.0f,10.0f,Color.DKGRAY,3));
        kb.addKey(new Key(44.0f,112.0f,20.0f,66.0f,Color.WHITE,4));
        kb.addKey(new Key(51.0f,0.0f,13.0f,112.0f,Color.WHITE,4));
        kb.addKey(new Key(44.0f,166.0f,20.0f,10.0f,Color.LTGRAY,4));
        kb.addKey(new Key(66.0f,112.0f,20.0f,66.0f,Color.WHITE,5));
        kb.addKey(new Key(66.0f,0.0f,12.0f,112.0f,Color.WHITE,5));
        kb.addKey(new Key(66.0f,166.0f,20.0f,10.0f,Color.LTGRAY,5));
        kb.addKey(new Key(79.0f,0.0f,10.0f,100.0f,Color.BLACK,6));
        kb.addKey(new Key(79.0f,100.0f,10.0f,10.0f,Color.DKGRAY,6));
        kb.addKey(new Key(88.0f,112.0f,20.0f,66.0f,Color.WHITE,7));
        kb.addKey(new Key(90.0f,0.0f,13.0f,112.0f,Color.WHITE,7));
        kb.addKey(new Key(88.0f,166.0f,20.0f,10.0f,Color.LTGRAY,7));
        kb.addKey(new Key(104.0f,0.0f,10.0f,100.0f,Color.BLACK,8));
        kb.addKey(new Key(104.0f,100.0f,10.0f,10.0f,Color.DKGRAY,8));
        kb.addKey(new Key(110.0f,112.0f,20.0f,66.0f,Color.WHITE,9));
        kb.addKey(new Key(115.0f,0.0f,13.0f,112.0f,Color.WHITE,9));
        kb.addKey(new Key(110.0f,166.0f,20.0f,10.0f,Color.LTGRAY,9));
        kb.addKey(new Key(129.0f,0.0f,10.0f,100.0f,Color.BLACK,10));
        kb.addKey(new Key(129.0f,100.0f,10.0f,10.0f,Color.DKGRAY,10));
        kb.addKey(new Key(132.0f,112.0f,20.0f,66.0f,Color.WHITE,11));
        kb.addKey(new Key(140.0f,0.0f,12.0f,112.0f,Color.WHITE,11));
        kb.addKey(new Key(132.0f,166.0f,20.0f,10.0f,Color.LTGRAY,11));

        return kb;
    }

    /**
     * Returns null for any type value other than the three constants.
     */
    public static Keyboard create() {
        if (keyboardType==REAL_PIANO){
            return createRealRow();
        }else  if (keyboardType==TWO_ROW){
           return create2Row();
        }else if (keyboardType==ONE_ROW){
            return create1Row();
        }
        return null;
    }

    public static int getKeyboardType() {
        return keyboardType;
    }

    /**
     * Only stores the value; existing Keyboard objects are not rebuilt.
     */
    public static void setKeyboardType(int keyboardType) {
        Keyboard.keyboardType = keyboardType;
    }

}
