/*
 * Shows a ColorView in a dialog titled for choosing a color, starting from the given color. A
 * picked color is handed to the caller's listener, and then the dialog closes itself.
 */
package dcm.pianomidibleusb.guicomponent;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class ColorDialog extends Dialog {
    private IColorChangedListener listener;
    private int selectedColor;

    public ColorDialog(Context context,IColorChangedListener listener,int selectedColor) {
        super(context);
        this.listener=listener;
        this.selectedColor=selectedColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wrapping the caller's listener lets a single pick both report the color and dismiss the
        // dialog, so the caller needs no dialog handling of its own.
        IColorChangedListener closingListener=new IColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                listener.colorChanged(color);
                dismiss();
            }
        };
        setContentView(new ColorView(this.getContext(),closingListener,selectedColor));
        setTitle("Select a color");
    }
}
