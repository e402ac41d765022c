/*
 * Hosts a zoom-out button, a preview strip of the keyboard and a zoom-in button in one row, and
 * turns taps, one-finger drags and two-finger pinches on the strip into a scroll offset and zoom
 * for the bound KeyboardView. Touch handlers track finger positions for pointer ids 0 and 1, take
 * a snapshot of offset and zoom at each finger-down, and derive new values from finger motion on
 * each move. Results go to the keyboard through setScrollZoom and back to the preview through
 * xStart and the parent width and scale. The buttons take a separate path through zoom(int), which
 * maps a shared progress value held in MainActivity to a zoom factor and recenters.
 */
package dcm.pianomidibleusb.piano;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.activity.MainActivity;

public class ScrollKeyboardN extends LinearLayout {
    /**
     * Receives the gesture results; set by the two-argument constructor or bindKeyboard, and left
     * unset by the other two constructors.
     */
    private KeyboardView keyboardView;

    /**
     * Static, so every instance shares one scroll position and pinch zoom. offset is kept in
     * [-maxScroll, 0]. zoom stays -1 until the first two-finger move writes it, and zoom(int)
     * never changes it; a pinch starts from the keyboard's own zoom.
     */
    private static float zoom = -1.0f, offset;
    private static final int SNAP = 10;
    /**
     * Taken at finger-down: deltaAtTouch is offset minus the anchor finger's x, zoomAtTouch and
     * scaleAtTouch are the pinch baseline, and curX is compared at lift to detect a tap.
     */
    private float scaleAtTouch, zoomAtTouch, deltaAtTouch, curX;
    /**
     * Indexed by pointer id, so only ids 0 and 1 are tracked; every handler ignores further
     * fingers.
     */
    private boolean[] touchDown = new boolean[2];
    private float[] touchX = new float[2];
    private ImageView imageViewZoomMin, imageViewZoomPlus;

    private PreviewKeyboardView miniKeyboardView;

    /**
     * Goes straight to the one-argument constructor, so the keyboard must come later through
     * bindKeyboard.
     */
    public ScrollKeyboardN(Context context, AttributeSet attrs){
        this(context);
    }

    public ScrollKeyboardN(Context context, KeyboardView keyboardView) {
        this(context);
        this.keyboardView = keyboardView;
    }

    public ScrollKeyboardN(Context context) {
        super(context);

        imageViewZoomMin = new ImageView(context);
        imageViewZoomPlus = new ImageView(context);
        imageViewZoomMin.setImageResource(R.drawable.zoom_m);
        imageViewZoomPlus.setImageResource(R.drawable.zoom_p);

        miniKeyboardView = new PreviewKeyboardView(context, null);
        // Zero width with weight 1 lets the preview fill whatever width the two buttons leave.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        miniKeyboardView.setLayoutParams(params);

        // Adding order fixes the row from left to right: minus, preview, plus.
        this.addView(imageViewZoomMin);
        this.addView(miniKeyboardView);
        this.addView(imageViewZoomPlus);

        // Each click moves the shared progress by 10 within its 0 to 100 range.
        imageViewZoomPlus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zoom(10);
            }
        });
        imageViewZoomMin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zoom(-10);
            }
        });

        miniKeyboardView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean update = false;

                int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        int which = event.getPointerId(0);
                        if (which < 2 && which >= 0) {
                            // onTouchDown always returns false, so a finger landing never pushes
                            // an update by itself.
                            update = onTouchDown(which, event.getX());
                            curX = event.getX();
                            Log.d("ACTION_DOWN", event.getX() + ";" + event.getY());
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP: {
                        // The finger that lifts, which for ACTION_UP is the only one left.
                        int which = event.getPointerId(event.getActionIndex());
                        if (which < 2 && which >= 0) {
                            // onTouchUp returns true only while another tracked finger stays down,
                            // so the log runs when the last finger lifts.
                            if (!onTouchUp(which)) {
                                Log.d ("ACTION_UP", event.getX()+";"+event.getY());
                            }
                            // tap without dragging: center the keyboard on the tapped position
                            if(curX ==event.getX())
                            {
                                // Converts the tapped preview x into keyboard space by scaleX over
                                // the preview's scale and subtracts it from half the keyboard's
                                // drawable width minus half the preview's; the x must match the
                                // down x exactly, so any drift skips centering.
                                offset = KeyboardView.getDrawableWidth()/2.0f -
                                  miniKeyboardView.getDrawableWidth()/2.0f - curX * keyboardView.getScaleX()/miniKeyboardView.getKeyboardScale();
                                offset = Math.max (-keyboardView.getMaxScroll(), offset);
                                offset = Math.min (0, offset);
                                update = true;
                            }
                        }

                        break;
                    }
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        int which = event.getPointerId(event.getActionIndex());
                        if (which < 2 && which >= 0) {
                            update = onTouchDown(which, event.getX(event.getActionIndex()));
                            // Records pointer 0's x, not the new finger's.
                            curX = event.getX();
                            Log.d ("ACTION_POINTER_DOWN", event.getX()+";"+event.getY());
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        for (int index = 0; index < event.getPointerCount(); index++) {
                            int which = event.getPointerId(index);
                            if (which < 2 && which >= 0) {
                                touchX[which] = event.getX(index);
                                Log.d ("ACTION_MOVE", event.getX()+";"+event.getY());
                            }
                        }

                        // One finger: the offset follows it with the down-time gap kept. Example:
                        // offset -200 and a finger down at 50 give deltaAtTouch -250; moving to 80
                        // gives offset -170.
                        if (touchDown[0] && !touchDown[1]) {
                            offset = touchX[0] + deltaAtTouch;
                            update = true;
                        } else if (!touchDown[0] && touchDown[1]) {
                            offset = touchX[1] + deltaAtTouch;
                            update = true;
                        } else if (touchDown[0] && touchDown[1]) {
                            // Zoom grows in proportion to finger spread. Example: zoomAtTouch 2
                            // with fingers 200 apart gives scaleAtTouch 0.01; spreading to 400
                            // gives zoom 4. Crossed fingers make the spread negative, and the
                            // clamp holds zoom at 1.
                            zoom = scaleAtTouch * (touchX[1] - touchX[0]);
                            zoom = Math.max(1, zoom);
                            zoom = Math.min(5, zoom);
                            // The keyboard takes the new zoom, which the update below keeps.
                            keyboardView.setZoom(zoom);
                            // Scaling the down-time gap by the zoom ratio makes the distance from
                            // finger 0 to the offset grow by the same factor as the zoom.
                            offset = touchX[0] + (zoom / zoomAtTouch) * deltaAtTouch;
                            update = true;
                        }
                        // Clamped after every move, even one where no tracked finger is down.
                        offset = Math.max(-keyboardView.getMaxScroll(), offset);
                        offset = Math.min(0, offset);
                        break;
                    }

                }

                // Pushes the offset with the keyboard's current zoom and mirrors it into the
                // preview as a positive start position.
                if (update) {
                    if (keyboardView!= null) {
                        Log.d("offset: ", " " + offset);
                        keyboardView.setScrollZoom(offset, keyboardView.getZoom());
                        miniKeyboardView.xStart = -offset;//minus because inverted
                        miniKeyboardView.setParentWidth(KeyboardView.getDrawableWidth());
                        miniKeyboardView.setParentScaleX(keyboardView.getScaleX());
                        miniKeyboardView.invalidate();
                    }
                    invalidate();
                }
                // Consumes every event so the preview keeps getting the rest of the gesture.
                return true;
            }
        });
    }

    /**
     * Does nothing until the keyboard reports a drawable width; progress is clamped to 0..100
     * before use.
     */
    public void zoom(int progres) {
        float keyboardWidth = KeyboardView.getDrawableWidth();
        if (keyboardWidth == 0) return;
        MainActivity.zoomProgress += progres;
        if (MainActivity.zoomProgress < 0) MainActivity.zoomProgress = 0;
        else if (MainActivity.zoomProgress > 100) MainActivity.zoomProgress = 100;
        // Maps progress 0..100 linearly to zoom 1..5; for example 50 gives (20 + 10) / 10 = 3.
        float zoom = (MainActivity.zoomProgress * 40 / 100.0f + 10.0f) / 10.0f;
        float curWidth = zoom * keyboardWidth;
        // Centers the zoomed width on the screen: with width 1000, zoom 3 and a 1000-pixel screen,
        // offset is -(3000 - 1000) / 2 = -1000.
        offset = -((curWidth - getResources().getDisplayMetrics().widthPixels) / 2.0f);
        keyboardView.setZoom(zoom);
        // Bounds the offset to [-(zoom - 1) * width, 0], here [-2000, 0], so -1000 stands.
        offset = Math.min(0, Math.max(-(zoom - 1.0f) * keyboardWidth, offset));
        keyboardView.setScrollZoom(offset, zoom);
        miniKeyboardView.xStart = -offset;//minus because inverted
        miniKeyboardView.setParentWidth(keyboardWidth);
        miniKeyboardView.setParentScaleX(keyboardView.getScaleX());
        miniKeyboardView.invalidate();
    }

    /**
     * A first finger stores the gap between offset and its x; a second finger rebases the gap on
     * finger 0 and records the pinch baseline from the keyboard's zoom and the current finger
     * spread.
     */
    private boolean onTouchDown(int which, float x) {
        touchX[which] = x;
        if (! (touchDown[0] || touchDown[1]) ) {
            deltaAtTouch = offset - x;
        } else {
            deltaAtTouch = offset - touchX[0];
            // The keyboard's own zoom, which the zoom buttons also set.
            zoomAtTouch = keyboardView.getZoom();
            scaleAtTouch = zoomAtTouch / (touchX[1] - touchX[0]);
        }
        touchDown[which] = true;
        return false;
    }

    /**
     * When one of two fingers lifts, the gap is rebased on the remaining finger so the drag
     * continues without a jump; returns whether a finger is still down.
     */
    private boolean onTouchUp(int which) {
        touchDown[which] = false;
        int next = 1 - which;
        if (touchDown[next]) {
            deltaAtTouch = offset - touchX[next];
            return true;
        }
        return false;
    }

    /**
     * Applies the same drag and pinch handling to touches the children do not consume, with no tap
     * centering and no preview refresh; ACTION_UP takes the id of pointer 0.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean update = false;

        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                int which = event.getPointerId(0);
                if (which < 2 && which >= 0) update = onTouchDown(which, event.getX());
                break;
            }

            case MotionEvent.ACTION_UP: {
                int which = event.getPointerId(0);
                if (which < 2 && which >= 0) onTouchUp(which);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                int which = event.getPointerId(event.getActionIndex());
                if (which < 2 && which >= 0) onTouchUp(which);
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                int which = event.getPointerId(event.getActionIndex());
                if (which < 2 && which >= 0) update = onTouchDown(which, event.getX(event.getActionIndex()));
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                for (int index = 0; index < event.getPointerCount(); index++) {
                    int which = event.getPointerId(index);
                    if (which < 2 && which >= 0) {
                        touchX[which] = event.getX(index);
                    }
                }

                if (touchDown[0] && !touchDown[1]) {
                    offset = touchX[0] + deltaAtTouch;
                    update = true;
                } else if (!touchDown[0] && touchDown[1]) {
                    offset = touchX[1] + deltaAtTouch;
                    update = true;
                } else if (touchDown[0] && touchDown[1]) {
                    zoom = scaleAtTouch * (touchX[1] - touchX[0]);
                    zoom = Math.max(1, zoom);
                    zoom = Math.min(5, zoom);
                    keyboardView.setZoom(zoom);

                    offset = touchX[0] + (zoom / zoomAtTouch) * deltaAtTouch;
                    update = true;
                }
                offset = Math.max(-keyboardView.getMaxScroll(), offset);
                offset = Math.min(0, offset);
                break;
            }
        }
        if (update) {
            if (keyboardView!=null) keyboardView.setScrollZoom(offset, keyboardView.getZoom());
            invalidate();
        }
        return true;
    }

    public void bindKeyboard(KeyboardView keyboardView) {
        this.keyboardView = keyboardView;
    }

    /**
     * Redraws only the preview; the keyboard is left alone.
     */
    public void updateGUI() {
        miniKeyboardView.invalidate();
    }
}
