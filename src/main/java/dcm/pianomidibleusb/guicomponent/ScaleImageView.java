/*
 * Image view that measures itself to keep its drawable's aspect ratio. With an exact height, the
 * width follows from it. Otherwise the offered width is used and the height follows. With no
 * drawable, the normal measuring applies.
 */
package dcm.pianomidibleusb.guicomponent;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class ScaleImageView extends AppCompatImageView {
    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable myDrawable = getDrawable();
        if (myDrawable != null) {
            int imageWidth, imageHeight;

            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                // exact height is set, use preconfigured height
                imageHeight = MeasureSpec.getSize(heightMeasureSpec);
                // Example: height 200 with a 300×100 drawable gives 200 × 300 / 100 = 600, and
                // ceil rounds any fraction up.
                imageWidth = (int) Math.ceil((imageHeight * (float) myDrawable.getIntrinsicWidth() / (float) myDrawable.getIntrinsicHeight()));
            } else {
                // set height which preserves image proportion
                imageWidth = MeasureSpec.getSize(widthMeasureSpec);
                // The width spec's size is used whatever its mode. Example: width 500 with a
                // 300×100 drawable gives 500 × 100 / 300 = 166.67, rounded up to 167.
                imageHeight = (int) Math.ceil((imageWidth * (float) myDrawable.getIntrinsicHeight() / (float) myDrawable.getIntrinsicWidth()));
            }
            setMeasuredDimension(imageWidth, imageHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
