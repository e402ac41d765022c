/*
 * Stacks a centered label above a given seek bar and stores the control change number as the bar's
 * tag. reset moves the bar to a start position chosen by that number, and setValue moves it to any
 * value.
 */
package dcm.pianomidibleusb.guicomponent;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/*
 The view contains a seek bar and the name of its control change
 */
public class ControlChangeDynView extends LinearLayout {
    private SeekBar bar;
    private int cc;
    private TextView textView;

    public ControlChangeDynView(Context context, SeekBar bar,
                                String name,int width,int cc) {
        super(context);
        this.cc=cc;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        LayoutParams param=new LayoutParams(width,LayoutParams.WRAP_CONTENT);
        param.setMargins(5,0,5,0);
        param.gravity=Gravity.CENTER;
        this.bar=bar;
        this.bar.setTag(cc);
        textView=new TextView(context);
        textView.setText(name);
        textView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        this.bar.setLayoutParams(param);
        addView(textView);
        addView(this.bar);
    }

    /**
     * The start position depends on the number. 7 goes to the bar's maximum, 10 goes to half of it
     * rounded down (a maximum of 127 gives 63), and any other number goes to 0.
     */
    public void reset(){
        switch (cc){
            case 7:{
                bar.setProgress(bar.getMax());
                break;
            }
            case 10:{
                bar.setProgress(bar.getMax()/2);
                break;
            }
            default:
                bar.setProgress(0);
        }
    }

    public int getControlChange() {
        return cc;
    }

    /**
     * SeekBar.setProgress clamps the value to the range from 0 to the bar's maximum.
     */
    public void setValue(int value){
        bar.setProgress(value);
    }

    public SeekBar getSeekBar() {
        return bar;
    }
}
