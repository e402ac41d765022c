/*
 * Builds a horizontal strip with a left arrow, a scrollable area and a right arrow, holding
 * buttons and control change views in one or two rows. Buttons always go in the first row. Control
 * change views share that row in single-line mode and get a second row otherwise. Each arrow tap
 * scrolls the area smoothly by 250 pixels toward its side.
 */
package dcm.pianomidibleusb.guicomponent;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dcm.pianomidibleusb.R;

// containing all the control change view
public class ControlChangeBar extends LinearLayout {
    /**
     * Set once in the constructor; it decides whether layout2 exists and which row a
     * ControlChangeDynView is added to.
     */
    private boolean isSingleLine;
    private LinearLayout layout1;
    private LinearLayout layout2;
    private HorizontalScrollView scrollView;


    public ControlChangeBar(Context context,boolean isSingleLine,int width) {
        super(context);
        this.isSingleLine=isSingleLine;
        scrollView=new HorizontalScrollView(context);
        LinearLayout rows=new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        // Both arrows are width pixels wide and fill the height of the bar.
        LayoutParams buttonParam=new LayoutParams(width
                ,LayoutParams.MATCH_PARENT);
        ImageView left=new ImageView(context);
        left.setImageResource(R.drawable.prev);
        left.setLayoutParams(buttonParam);
        ImageView right=new ImageView(context);
        right.setImageResource(R.drawable.next);
        right.setLayoutParams(buttonParam);
        layout1=new LinearLayout(context);
        LayoutParams param=new LayoutParams(LayoutParams.MATCH_PARENT
                ,LayoutParams.WRAP_CONTENT);
        param.setMargins(5,5,5,5);
        layout1.setLayoutParams(param);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.addView(layout1);
        if(!isSingleLine){
            layout2=new LinearLayout(context);
            layout2.setLayoutParams(param);
            rows.addView(layout2);
        }
        // A width of 0 with weight 1 makes the scroll area take all the width left between the two
        // arrows.
        LayoutParams p2=new LayoutParams(0,LayoutParams.WRAP_CONTENT);
        p2.weight=1;
        scrollView.setLayoutParams(p2);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.addView(rows);

        // The order of adding sets the order on screen (arrow, content, arrow), because a
        // LinearLayout places its children left to right by default.
        addView(left);
        addView(scrollView);
        addView(right);
        left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.smoothScrollTo(scrollView.getScrollX()-250,scrollView.getScrollY());
            }
        });
        right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.smoothScrollTo(scrollView.getScrollX()+250,scrollView.getScrollY());
            }
        });
    }

    public void addView(Button view){
        layout1.addView(view);
    }

    /**
     * In two-row mode this fills layout2, which is only created in that mode.
     */
    public void addView(ControlChangeDynView view){
        if(isSingleLine){
            layout1.addView(view);
        }else{
            layout2.addView(view);
        }
    }

    public boolean isSingleLine() {
        return isSingleLine;
    }

    /**
     * Only the rows inside the scroll area are cleared, so the arrows and the scroll area stay in
     * the bar.
     */
    @Override
    public void removeAllViews() {
        layout1.removeAllViews();
        if(layout2!=null)
            layout2.removeAllViews();
    }
}
