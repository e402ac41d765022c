/*
 * Builds a horizontal bar with a left arrow, a scroll area holding lineCount stacked rows, and a
 * right arrow. Buttons fill the rows in turn, based on a running count. With two rows, buttons 0,
 * 2 and 4 go in the top row and 1, 3 and 5 in the bottom row. Each arrow tap scrolls smoothly by
 * 250 pixels toward its side.
 */
package dcm.pianomidibleusb.guicomponent;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dcm.pianomidibleusb.R;

// containing all the program change buttons
public class ProgramChangeBar extends LinearLayout {
    /**
     * Must be at least 1, because addView takes the count modulo this value.
     */
    private int lineCount;
    private LinearLayout[] layouts;
    private HorizontalScrollView scrollView;
    /**
     * Number of buttons added so far; it picks the row for the next button.
     */
    private int count;

    public ProgramChangeBar(Context context, boolean isSingleLine, int width) {
        // A single line means one row; otherwise the bar gets two rows.
        this(context, isSingleLine ? 1 : 2, width);
    }

    public ProgramChangeBar(Context context, int lineCount, int width) {
        super(context);
        this.lineCount = lineCount;
        this.setOrientation(HORIZONTAL);
        count = 0;
        scrollView = new HorizontalScrollView(context);
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        // Each row fills the width, wraps its height and has a 5 pixel margin on every side.
        layouts = new LinearLayout[lineCount];
        for (int i = 0; i < layouts.length; i++) {
            LinearLayout l = new LinearLayout(context);
            LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT
                    , LayoutParams.WRAP_CONTENT);
            param.setMargins(5, 5, 5, 5);
            l.setLayoutParams(param);
            rows.addView(l);
            layouts[i] = l;
        }
        LayoutParams buttonParam = new LayoutParams(width
                , LayoutParams.MATCH_PARENT);
        ImageView left = new ImageView(context);
        left.setImageResource(R.drawable.prev);
        left.setLayoutParams(buttonParam);
        ImageView right = new ImageView(context);
        right.setImageResource(R.drawable.next);
        right.setLayoutParams(buttonParam);

        // A width of 0 with weight 1 gives the scroll area all the width left between the arrows.
        LayoutParams p2 = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        p2.weight = 1;
        scrollView.setLayoutParams(p2);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.addView(rows);

        addView(left);
        addView(scrollView);
        addView(right);
        left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.smoothScrollTo(scrollView.getScrollX() - 250, scrollView.getScrollY());
            }
        });
        right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.smoothScrollTo(scrollView.getScrollX() + 250, scrollView.getScrollY());
            }
        });
    }

    public void addView(Button view) {
        // The post-increment uses the current count and then advances it. With three rows, the
        // fourth button (count 3) goes to row 0.
        layouts[(count++) % lineCount].addView(view);
    }

    public boolean isSingleLine() {
        return (lineCount == 1);
    }

    /**
     * Clears the rows only, so the arrows and the scroll area stay in place.
     */
    @Override
    public void removeAllViews() {
        for (int i = 0; i < layouts.length; i++) {
            layouts[i].removeAllViews();
        }
    }


}
