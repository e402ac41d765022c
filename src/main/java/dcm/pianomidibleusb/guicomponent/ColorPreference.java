/*
 * A settings entry that shows its current color in a small widget and opens a ColorDialog when
 * tapped. The chosen color comes back through colorChanged, which stores it and repaints the
 * widget.
 */
package dcm.pianomidibleusb.guicomponent;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

import dcm.pianomidibleusb.R;

public class ColorPreference extends Preference implements IColorChangedListener{
    private Context context;
    private int color;
    private View colorView;
    private ColorDialog dialog;


    public ColorPreference(Context context) {
        super(context);
        this.context=context;
        setWidgetLayoutResource(R.layout.color_preference);
    }
    /**
     * Before the row is bound, colorView is null, so the color is only stored here and gets
     * painted later in onBindView.
     */
    public void setColor(int color){
        this.color=color;
        if(colorView!=null)
            colorView.setBackgroundColor(color);
    }

    public int getColor(){
        return this.color;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        colorView=view.findViewById(R.id.color_preference_widget);
        // A color of 0 is not painted, so the widget keeps the background from its layout.
        if(color!=0){
            colorView.setBackgroundColor(color);
        }
    }

    @Override
    protected void onClick() {
        dialog=new ColorDialog(context,this,color);
        dialog.show();
    }

    @Override
    public void colorChanged(int color) {
        this.color=color;
        colorView.setBackgroundColor(color);
    }

    public ColorDialog getDialog() {
        return dialog;
    }

    public void setDialog(ColorDialog dialog) {
        this.dialog = dialog;
    }
}
