/*
 * Settings entry that calls SettingsActivity.reset with the activity it was created with when
 * tapped, and shows the program_change_preference layout as its widget.
 */
package dcm.pianomidibleusb.guicomponent;

import android.app.Activity;
import android.preference.Preference;
import android.view.View;

import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.activity.SettingsActivity;

public class ResetPreference extends Preference{
    private Activity activity;

    public ResetPreference(Activity activity){
        super(activity);
        this.activity=activity;
        setWidgetLayoutResource(R.layout.program_change_preference);
    }

    @Override
    protected void onBindView(View view){
        super.onBindView(view);
    }

    @Override
    protected void onClick(){
        SettingsActivity.reset(activity);
    }
}
