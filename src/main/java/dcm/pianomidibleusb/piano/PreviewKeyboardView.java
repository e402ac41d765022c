/*
 * Draws a preview strip of eight octaves by tiling one Keyboard octave layout, and colors each key
 * by the velocity last reported for its MIDI note. It also shades the regions outside the window
 * that a larger parent keyboard currently shows. init reads the static keyboard type, sets how
 * many rectangles to draw and builds the layout; onDraw repeats init whenever Keyboard's static
 * type has changed. The scroll offset, the parent's scale and width, and xStart are static, so
 * every instance shares them. Pixel positions come from keyboardScale, which combines zoom, octave
 * width and tile count, and the hit-test methods invert the same mapping.
 */
package dcm.pianomidibleusb.piano;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.activity.MainActivity;
import dcm.pianomidibleusb.midiplayer.MidiNote;

import java.util.ArrayList;

public class PreviewKeyboardView extends View {
    /**
     * Type in effect at the last init; onDraw compares it with Keyboard's static type to detect a
     * switch.
     */
    private int keyboardType;

    private float zoom = 1.0F;
    private Keyboard keyboard;

    /**
     * Static, set through setParentScaleX and setParentWidth, and used only to place the shaded
     * areas in onDraw.
     */
    private static float parentKeyboardScale;
    private static float parentWidth;

    /**
     * Static pixel shift added to every key's x. It is set by setScrollZoom and shared by all
     * instances.
     */
    static private float offset;
    /**
     * Fraction of the drawable width per layout unit: zoom / repeatWidth × keys per octave /
     * nKeys. For the piano layout at zoom 1 this is 1 / (154 × 8), so eight octaves fill the
     * width.
     */
    private float keyboardScale;

    /**
     * Last velocity per MIDI note 0 to 127; 0 means the key is drawn in its own color.
     */
    private byte[] noteStatus;

    private Paint paint;
    private float textSize;
    private float strokeWidth;

    private Rect drawingRect;

    /**
     * Static scroll position of the parent keyboard in its own pixels, read in onDraw to place the
     * visible window.
     */
    public static float xStart=0.0F;

    private float drawableWidth;

    /**
     * Pointer ids 0 to 9 are handled; onTouchEvent ignores higher ids.
     */
    public static final int FINGERS = 10;
    public static final int KEYS_PER_OCTAVE = 7;
    public static final int MAX_OCTAVE = 6;
    /**
     * Count of layout rectangles drawn, not of notes; the piano layout uses 31 rectangles per
     * octave.
     */
    private int nKeys;
    /**
     * Added to every computed note, so the first tile starts at MIDI note 12, which noteString
     * names C0.
     */
    private int firstKey;

    private static final String noteNames[] = new String[]
            {"C", "C\u266f", "D", "D\u266f", "E", "F", "F\u266f", "G", "G\u266f", "A", "A\u266f", "B"};

    /**
     * Expected to be sorted by start time, since findClosestStartTime binary-searches it.
     */
    private ArrayList<MidiNote> notes;

    public PreviewKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        keyboardType = Keyboard.getKeyboardType();
        // 248 = 8 × 31 rectangles and 96 = 8 × 12, so each layout shows eight octaves.
        if (keyboardType==Keyboard.REAL_PIANO){
            nKeys=248;
        }else {
            nKeys=96;
        }

        firstKey = 12;

        // A new array, so calling init again also clears every note state.
        noteStatus=new byte[128];

        drawingRect=new Rect();
        paint=new Paint();
        paint.setAntiAlias(true);
        // Text size of 20 and, below, stroke width of 1 density-independent pixel, converted to
        // screen pixels.
        textSize = 20 * getResources().getDisplayMetrics().density;
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        strokeWidth = 1 * getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(strokeWidth);
        // Must come after nKeys is set, because setKeyboard divides by it.
        setKeyboard(Keyboard.create());

    }

    public void setKeyboard(Keyboard keyboard) {
        this.keyboard=keyboard;
        keyboardScale=(zoom/this.keyboard.repeatWidth)*this.keyboard.keys.length/nKeys;
    }

    public void onNote(int note, int velocity)
    {
        // Notes outside 0 to 127 are ignored. Velocities above 127 wrap to negative bytes and then
        // take the slow color in onDraw.
        if(note>=0 && note<128)
            noteStatus[note]=(byte)velocity;
    }

    public void resetNote(int note)
    {
        if(note>=0 && note<128)
            noteStatus[note]=0;
    }

    public void resetAllNote()
    {
        for(int i=0; i<128; i++)
            noteStatus[i]=0;
    }

    /**
     * offset is static, so this shifts every instance. keyboardScale is recomputed here, whereas
     * setZoom alone leaves it unchanged.
     */
    public void setScrollZoom(float off, float zm) {

        offset=off;
        zoom =zm;
        keyboardScale=(zoom/keyboard.repeatWidth)*keyboard.keys.length/nKeys;
        invalidate();
    }

    /**
     * Uses the rectangle from the last onDraw, so the result is 0 before the first draw. Example:
     * zoom 3 and width 500 give 1000.
     */
    public float getMaxScroll()
    {
        Rect r=drawingRect;
        float w=r.width();
        return  (this.zoom-1.0f)*w;
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // A type switch made elsewhere rebuilds the layout, tile count and note states before this
        // frame is drawn.
        if (keyboardType!= Keyboard.getKeyboardType()){
            init();
            if (MainActivity.zoomProgress==1){
                parentKeyboardScale=0;
            }
        }

        getDrawingRect(drawingRect);
        // Dark background for the piano layout, white for the others.
        if (keyboardType == Keyboard.REAL_PIANO){

            this.setBackgroundColor(Color.BLACK);
        }else{
            this.setBackgroundColor(Color.WHITE);
        }
        drawableWidth=drawingRect.width();
        // dx and dy are pixels per layout unit; half a stroke is trimmed so outlines stay inside
        // the view.
        float dx=keyboardScale*(drawableWidth-strokeWidth);
        float dy=(drawingRect.height()-strokeWidth)/keyboard.height;
        float sx=drawingRect.left+strokeWidth*0.5f+offset;
        float sy=drawingRect.top+strokeWidth*0.5f;

        // i counts rectangles across all octaves; n is only advanced for the one-row layout.
        for(int i=0, n=0; i<nKeys; i++) {
            Key key;
            float x=0f;
            float y;

            // i modulo the octave size picks the template rectangle, and i divided by it is the
            // octave index.
            key=keyboard.keys[i%keyboard.keys.length];
            // keys repeat once per octave (integer octave index)
            if (Keyboard.getKeyboardType()==Keyboard.ONE_ROW){
                // n grows by 12 per key, the key width in create1Row, so this equals 12 × i units.
                x=sx+dx*n;
                n+=12;
            }else if(Keyboard.getKeyboardType()==Keyboard.TWO_ROW){
                // Example for the piano layout, i = 40: octave 1 and template slot 9 with left 40,
                // so x = sx + dx × (154 + 40).
                x=sx+dx*((i/keyboard.keys.length)*keyboard.repeatWidth+key.getRect().left);
            }else if (Keyboard.getKeyboardType()==Keyboard.REAL_PIANO){
                x=sx+dx*((i/keyboard.keys.length)*keyboard.repeatWidth+key.getRect().left);
            }
            y=sy+key.getRect().top*dy;
            float width=key.getRect().width()*dx;
            float height=key.getRect().height()*dy;

            // The highest value reached is 12 + 95 = 107 in every layout, which stays within
            // noteStatus.
            int keyNote = firstKey + i;
            if (Keyboard.getKeyboardType()==Keyboard.REAL_PIANO){
                keyNote=firstKey+getNoteRealPiano(i);
            }

            if (Keyboard.getKeyboardType()==Keyboard.TWO_ROW){



                    // The outline is drawn first in a contrasting color. The fill at the end of
                    // the loop covers its inner half, leaving a thin border.
                    if (key.getColor()!=Color.BLACK){
                        paint.setColor(Color.BLACK);
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawRect(x,y,x+width,y+height,paint);
                    }else{
                        paint.setColor((Color.WHITE));
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawRect(x,y,x+width,y+height,paint);
                    }
                }

            else if (Keyboard.getKeyboardType()==Keyboard.ONE_ROW){


                if (key.getColor()!=Color.BLACK){
                    paint.setColor(Color.BLACK);
                    paint.setStyle(Paint.Style.STROKE);

                    canvas.drawRect(x,y,x+width,y+height,paint);
                }else{
                    paint.setColor((Color.WHITE));

                }

            }else if (Keyboard.getKeyboardType()==Keyboard.REAL_PIANO){

                // Every branch paints a base fill; the fill after these branches draws over the
                // same rectangle.
                if (key.getColor()==Color.WHITE){
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(x,y,x+width,y+height,paint);
                }else if (key.getColor()!=Color.BLACK){
                    paint.setColor(Color.BLACK);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(x,y,x+width,y+height,paint);
                }else{
                    paint.setColor(Color.BLACK);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(x,y,x+width,y+height,paint);
                }

            }

            // Velocity 0 keeps the template color, 1 to 63 uses colorSlow, and 64 or more uses
            // colorFast; for example, 100 gives colorFast.
            byte status=noteStatus[keyNote];

            if (status ==0) {
                paint.setColor(key.getColor());
            }else{

                int color=status<64 ?  Keyboard.colorSlow : Keyboard.colorFast;
                paint.setColor(color);
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x,y,x+width,y+height,paint);
        }

        float keyboardWidth = drawingRect.width();
        float keyboardHeight = drawingRect.height();

        // Pixels per layout unit on the parent keyboard, built the same way as dx.
        float parentDx=(parentWidth-strokeWidth)*parentKeyboardScale;

            // primo rettangolo: area a sinistra della parte visibile
            float start=(dx*(xStart)/parentDx);
            // start converts the parent's scroll xStart from parent pixels to layout units and
            // then to this view's pixels; end adds the parent's width converted the same way.
            // Example: dx 1, parentDx 4, xStart 400 and parentWidth 800 give start 100 and end
            // 300.
            float end=start+parentWidth*dx/parentDx;


            // The same color is used for both shaded areas outside start to end.
            paint.setColor(getResources().getColor(R.color.colorFilter));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(sx,sy,start,sy+keyboardHeight,paint);

            // secondo rettangolo: area a destra della parte visibile
            canvas.drawRect(end,sy,keyboardWidth,sy+keyboardHeight,paint);

    }


    /**
     * DOWN always uses pointer index 0, POINTER_DOWN uses the index of the changed pointer, and
     * MOVE visits every pointer. Returning true keeps the gesture coming to this view. A redraw
     * happens only when a handler reports a change or the gesture is cancelled.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action=event.getActionMasked();
        boolean res=false;

        switch(action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int i=action==MotionEvent.ACTION_DOWN ? 0 : event.getActionIndex();
                int id=event.getPointerId(i);
                if(id<FINGERS && id>=0)
                    res=onTouchDown(id, event.getX(i), event.getY(i), event.getPressure(i));
                break;
            }

            case MotionEvent.ACTION_MOVE:
                for(int i=0; i<event.getPointerCount(); i++) {
                    int id=event.getPointerId(i);
                    if(id<FINGERS)
                        res=onTouchMove(id, event.getX(i), event.getY(i), event.getPressure(i));
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                int i = action == MotionEvent.ACTION_UP ? 0 : event.getActionIndex();
                int id = event.getPointerId(i);
                if (id < FINGERS && id >= 0)
                    res = onTouchUp(id, event.getX(i), event.getY(i), event.getPressure(i));
                break;
            }
                case MotionEvent.ACTION_CANCEL:
                res=true;
                break;
        }

        if(res)
            invalidate();

        return true;
    }

    private boolean onTouchDown(int id, float x, float y, float p) {
        getNoteNumberFromCoordinates(x,y);
        return false;
    }

    private boolean onTouchMove(int id, float x, float y, float p) {

        return false;
    }

    private boolean onTouchUp(int id, float x, float y, float p) {
        return false;
    }



    /**
     * Inverts onDraw's mapping: the touch point is converted to layout units and rectangles are
     * scanned in drawing order, so the first one containing the point wins. Returns the MIDI note,
     * or -1 when no rectangle contains it. In the piano layout the gray strip lies inside the
     * lower natural rectangle, which comes first; both give the same note.
     */
    private int getNoteNumberFromCoordinates(float x, float y) {
        float dx=(drawingRect.width()-strokeWidth)*keyboardScale;
        float dy=(drawingRect.height()-strokeWidth)/keyboard.height;
        float x0=((x-strokeWidth*0.5f-offset)/dx);
        float y0=(y-strokeWidth*0.5f)/dy;

        for(int i=0, n=0; i<nKeys; i++) {
            Key key;
            float left = 0f;
            key=keyboard.keys[i%keyboard.keys.length];

            if (Keyboard.getKeyboardType()==Keyboard.TWO_ROW){
                left=key.getRect().left+(i/keyboard.keys.length)*keyboard.repeatWidth;
            }else if (Keyboard.getKeyboardType()==Keyboard.ONE_ROW){
                left = n;
                n+=12;
            }else if (Keyboard.getKeyboardType()==Keyboard.REAL_PIANO){
                left=key.getRect().left+(i/keyboard.keys.length)*keyboard.repeatWidth;
            }

            float width = key.getRect().width();
            float top = key.getRect().top, bottom = key.getRect().bottom;

            if(x0>=left && x0<left+width && y0>=top && y0<bottom)
                if (Keyboard.getKeyboardType()==Keyboard.REAL_PIANO){
                    return firstKey+getNoteRealPiano(i);
                }else{
                    return firstKey + i;
                }
        }

        return -1;
    }

    /**
     * Octave counts from -1 at note 0. For example, 27 gives 27 % 12 = 3, which is D♯, and 27 / 12
     * − 1 = 1, so the result is D♯1.
     */
    private static String noteString(int note)
    {
        int octave=note/12-1;
        return noteNames[note%12]+Integer.toString(octave);
    }

    private static String octaveString(int note)
    {
        int octave=note/12-1;
        return Integer.toString(octave);
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float progress) {
        zoom =progress;
    }

    /**
     * Maps a rectangle index from createRealRow to a semitone: 12 per full octave of 31
     * rectangles, plus the slot's note. Naturals own three slots and sharps two, in the factory's
     * order. Example: i = 40 gives 12 + 3 = 15. The default branch only runs for negative i.
     */
    public int getNoteRealPiano(int i){
        int n=(i/31)*12;

        switch (i%31){
            case 0:
                return n;
                case 1:
                return n;
                case 2:
                return n;
                case 3:
                return n+1;
                case 4:
                return n+1;
                case 5:
                return n+2;
                case 6:
                return n+2;
                case 7:
                return n+2;
                case 8:
                return n+3;
                case 9:
                return n+3;
                case 10:
                return n+4;
                case 11:
                return n+4;
                case 12:
                return n+4;
                case 13:
                return n+5;
                case 14:
                return n+5;
                case 15:
                return n+5;
                case 16:
                return n+6;
                case 17:
                return n+6;
                case 18:
                return n+7;
                case 19:
                return n+7;
                case 20:
                return n+7;
                case 21:
                return n+8;
                case 22:
                return n+8;
                case 23:
                return n+9;
                case 24:
                return n+9;
                case 25:
                return n+9;
                case 26:
                return n+10;
                case 27:
                return n+10;
                case 28:
                return n+11;
                case 29:
                return n+11;
                case 30:
                return n+11;
            default:
                return n+11;
        }

    }

    public ArrayList<MidiNote> getNotes() {
        return notes;
    }

    public void setNotes(ArrayList<MidiNote> notes) {
        this.notes = notes;
    }


    /**
     * Binary search over notes sorted by start time. left only moves up to an index whose start
     * time is at or below start, and the loop stops early when notes[left] matches exactly. The
     * final loop then steps back over equal start times to the first note of that group. Example:
     * times 0, 10, 10, 20 with start 10 give 1. An empty list returns 0.
     */
    private int findClosestStartTime(int start) {
        int left, right;

        int index = 0;
        right = notes.size() - 1;
        left = 0;

        while (right - left > 1) {
            index = (right + left) / 2;
            if (notes.get(left).getStartTime() == start)
                break;
            if (notes.get(index).getStartTime() <= start)
                left = index;
            else
                right = index;
        }

        if (left < 1)
            return left;

        while (left >= 1 && notes.get(left - 1).getStartTime() == notes.get(left).getStartTime())
            left--;
        return left;
    }

    /**
     * Same computation as getNoteNumberFromCoordinates: returns the MIDI note under the pixel, or
     * -1.
     */
    private int hitTest(float x, float y) {
        float dx=(drawingRect.width()-strokeWidth)*keyboardScale;
        float dy=(drawingRect.height()-strokeWidth)/keyboard.height;
        float x0=((x-strokeWidth*0.5f-offset)/dx);
        float y0=(y-strokeWidth*0.5f)/dy;

        for(int i=0, n=0; i<nKeys; i++) {
            Key key;
            float left = 0f;
            key=keyboard.keys[i%keyboard.keys.length];

            if (Keyboard.getKeyboardType()==Keyboard.TWO_ROW){
                left=key.getRect().left+(i/keyboard.keys.length)*keyboard.repeatWidth;
            }else if (Keyboard.getKeyboardType()==Keyboard.ONE_ROW){
                left = n;
                n+=12;
            }else if (Keyboard.getKeyboardType()==Keyboard.REAL_PIANO){
                left=key.getRect().left+(i/keyboard.keys.length)*keyboard.repeatWidth;
            }

            float width = key.getRect().width();
            float top = key.getRect().top, bottom = key.getRect().bottom;

            if(x0>=left && x0<left+width && y0>=top && y0<bottom)
                if (Keyboard.getKeyboardType()==Keyboard.REAL_PIANO){
                    return firstKey+getNoteRealPiano(i);
                }else{
                    return firstKey + i;
                }
        }

        return -1;
    }

    public float getKeyboardScale() {
        return keyboardScale;
    }

    public float getDrawableWidth() {
        return drawableWidth;
    }

    /**
     * Writes a static field, so the value applies to every instance.
     */
    public void setParentScaleX(float parentKeyboardScale) {
        PreviewKeyboardView.parentKeyboardScale = parentKeyboardScale;
    }

    public void setParentWidth(float parentWidth) {
        PreviewKeyboardView.parentWidth = parentWidth;
    }
}
