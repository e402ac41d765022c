/*
 * A settings entry that shows the current program change text on a centered yellow widget. Tapping
 * it opens a full-screen ProgramChangeDialog started with that text. The dialog's choice returns
 * through programChangeListener, which stores and shows the text and passes it to the main
 * activity's buttons.
 */
package dcm.pianomidibleusb.guicomponent;

import android.app.Activity;
import android.graphics.Color;
import android.preference.Preference;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.activity.MainActivity;

public class ProgramChangePreference extends Preference implements IProgramChangeListener{
    private Activity activity;
    private TextView textView;
    private String text;
    private ProgramChangeDialog dialog;


    public ProgramChangePreference(Activity context) {
        super(context);
        this.activity=context;
        setWidgetLayoutResource(R.layout.program_change_preference);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The widget is looked up again on each bind, and any text set earlier through setText is
        // applied now.
        textView=(TextView) view.findViewById(R.id.program_change_preference_widget);
        if(text!=null){
            textView.setText(text);
        }
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(Color.YELLOW);
    }

    public String getText(){
        return text;
    }

    public void setText(String text){
        this.text=text;
        if(textView!=null){
            textView.setText(text);
        }
    }

    @Override
    public void programChangeListener(String value) {
        text=value;
        textView.setText(value);
        // MainActivity.globalMainActivity must already be set, because the new value is passed on
        // through that static instance.
        MainActivity.globalMainActivity.updateViewButtonsPC(value);
    }

    @Override
    protected void onClick() {
        dialog=new ProgramChangeDialog(activity,this,text);
        // The dialog's window attributes are copied and set to fill the screen, and they are
        // applied only after show().
        WindowManager.LayoutParams layoutParams=new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width= WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height= WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
    }
}
