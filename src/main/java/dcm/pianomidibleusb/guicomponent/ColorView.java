/*
 * Draws the 18 colours six to a row in square cells of 48 density-independent pixels, and sizes
 * the view to fit that grid exactly. The selected colour gets a black frame. On finger release the
 * touch point is mapped to a cell index, and a hit on a colour calls the listener with it.
 */
package dcm.pianomidibleusb.guicomponent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * The colour picker of ColorDialog: a grid of colours with the current one framed. A touch on a
 * colour reports it to the listener.
 */
public class ColorView extends View {
    private static final int COLUMNS = 6;
    private static final int[] COLORS = {
            Color.rgb(135, 148, 231), Color.YELLOW, Color.GREEN, Color.RED, Color.BLUE, Color.CYAN,
            Color.MAGENTA, Color.rgb(255, 152, 0), Color.rgb(121, 85, 72), Color.rgb(0, 150, 136),
            Color.rgb(156, 39, 176), Color.rgb(233, 30, 99), Color.WHITE, Color.LTGRAY, Color.GRAY,
            Color.DKGRAY, Color.BLACK, Color.rgb(205, 220, 57)
    };

    private final IColorChangedListener listener;
    private final int selectedColor;
    private final Paint paint = new Paint();

    public ColorView(Context context, IColorChangedListener listener, int selectedColor) {
        super(context);
        this.listener = listener;
        this.selectedColor = selectedColor;
    }

    private int cellSize() {
        return (int) (48 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int cell = cellSize();
        // The row count is rounded up: 18 colours make 3 rows, and 19 would make 4. At density 2
        // the cell is 96 px, so the view measures 576 by 288 px.
        setMeasuredDimension(cell * COLUMNS, cell * ((COLORS.length + COLUMNS - 1) / COLUMNS));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cell = cellSize();
        // For the selected colour the whole cell is painted black first and the colour is then
        // drawn inset by this border, which leaves a black frame. With a 96 px cell the frame is
        // 12 px wide.
        int border = cell / 8;
        for (int i = 0; i < COLORS.length; i++) {
            int x = (i % COLUMNS) * cell;
            int y = (i / COLUMNS) * cell;
            if (COLORS[i] == selectedColor) {
                paint.setColor(Color.BLACK);
                canvas.drawRect(x, y, x + cell, y + cell, paint);
            }
            paint.setColor(COLORS[i]);
            canvas.drawRect(x + border, y + border, x + cell - border, y + cell - border, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int cell = cellSize();
            // The index is row times six plus column. The x check is needed because a touch past
            // the sixth column would otherwise wrap into the next row: x at seven cells on row 0
            // gives index 7.
            int index = ((int) event.getY() / cell) * COLUMNS + (int) event.getX() / cell;
            if (event.getX() >= 0 && event.getX() < cell * COLUMNS && index >= 0 && index < COLORS.length) {
                listener.colorChanged(COLORS[index]);
            }
        }
        // Returning true for every action, including ACTION_DOWN, keeps the gesture coming to this
        // view so that ACTION_UP arrives.
        return true;
    }
}
