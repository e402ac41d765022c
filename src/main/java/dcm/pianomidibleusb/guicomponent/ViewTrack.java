/*
 * Lays out one track as a horizontal row: a sheet checkbox, a play checkbox, then a label with the
 * track number and instrument name. The methods read and set the two checkboxes.
 */
package dcm.pianomidibleusb.guicomponent;

import android.content.Context;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import dcm.pianomidibleusb.R;

public class ViewTrack extends LinearLayout
{
    private int trackNum;
    private String instrumentName;
    private CheckBox checkBoxSheet;
    private CheckBox checkBoxPlay;


    public ViewTrack(Context c, int num, String instrumentName)
    {
        super(c);
        trackNum=num;
        this.instrumentName=instrumentName;
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView messageText = new TextView(getContext());
        // The label joins the track string resource, the number and the bracketed instrument, so
        // num 3 with "Piano" gives that text followed by " 3 [Piano]".
        messageText.setText(getResources().getText(R.string.track)+" "+num+" [" +instrumentName+"]");
        messageText.setTextColor(Color.BLACK);
        this.checkBoxSheet =new CheckBox(getContext());
        checkBoxSheet.setText(R.string.sheet);
        this.checkBoxPlay =new CheckBox(getContext());
        // Two trailing spaces set the play text apart from the label added after it.
        checkBoxPlay.setText(getResources().getText(R.string.play)+"  ");
        // The order of these calls sets the left-to-right order of the row.
        addView(checkBoxSheet);
        addView(checkBoxPlay);
        addView(messageText);

    }

    public boolean isCheckBoxSheet() {
        return checkBoxSheet.isChecked();
    }

    public boolean isCheckBoxPlay()
    {
        return checkBoxPlay.isChecked();
    }

    public void setCheckedBoxSheet(boolean selected)
    {
        this.checkBoxSheet.setChecked(selected);
    }

    public void setCheckBoxPlay(boolean selected)
    {
        this.checkBoxPlay.setChecked(selected);
    }
}
