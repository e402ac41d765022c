/*
 * Full-screen dialog with no title that holds a ProgramChangeView for the given name. A chosen
 * value goes to the caller's listener and closes the dialog. Cancelling instead saves the view's
 * current setting before closing.
 */
package dcm.pianomidibleusb.guicomponent;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class ProgramChangeDialog extends Dialog {
    private Activity activity;
    private IProgramChangeListener listener;
    private ProgramChangeView pcv;
    private String name;


    public ProgramChangeDialog(Activity activity, IProgramChangeListener listener, String name) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        this.name = name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forwards the value first and then dismisses, so the listener runs while the dialog is
        // still showing.
        IProgramChangeListener closingListener = new IProgramChangeListener() {
            @Override
            public void programChangeListener(String value) {
                listener.programChangeListener(value);
                ProgramChangeDialog.this.dismiss();
            }
        };
        // Window features must be requested before setContentView, or Android throws an exception.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pcv = new ProgramChangeView(getContext(), closingListener, name, activity);
        setContentView(pcv);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Cancelling skips the listener, so the view's current setting is saved here instead.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pcv.saveCurPCSetting();
                ProgramChangeDialog.this.dismiss();
            }
        });
    }

}
