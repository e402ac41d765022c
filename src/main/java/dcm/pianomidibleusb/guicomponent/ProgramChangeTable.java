/*
 * Builds an Android table for editing one ProgramsChangeSetting. The first row is a header whose
 * checkbox switches every row's enable checkbox. Each data row has cells for enable, instrument
 * name, label, program change and bank select MSB and LSB, with its widgets registered in a
 * ProgramChangeSettingView. The setting's editable flag decides whether most of those widgets are
 * enabled. Reading the table back rebuilds the list from those views and stores it in the setting
 * object it was given.
 */
package dcm.pianomidibleusb.guicomponent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.settings.ProgramChangeSetting;
import dcm.pianomidibleusb.settings.ProgramsChangeSetting;

import java.util.ArrayList;

/**
 * One header row, then one row per ProgramChangeSetting of programsChangeSetting in list order.
 * pcsv holds the row views at the same indices, so getProgramsChangeSetting rebuilds the list in
 * that order.
 */
public class ProgramChangeTable extends TableLayout {
    /**
     * Data rows only, not the header, in the same order as the source list, so index i here is
     * source index i.
     */
    private ArrayList<ProgramChangeSettingView> pcsv = new ArrayList<>();
    private ProgramsChangeSetting programsChangeSetting;

    /**
     * The whole table is built at once from the list as it is now, and later changes to that list
     * do not show here.
     */
    public ProgramChangeTable(Context context, ProgramsChangeSetting programsChangeSetting) {
        super(context);
        this.programsChangeSetting = programsChangeSetting;

        boolean isEnabled = programsChangeSetting.isEditable();
        addHeader(isEnabled);

        for (int i = 0; i < programsChangeSetting.getProgramChangeSettings().size(); i++) {

            ProgramChangeSetting pChange = programsChangeSetting.getProgramChangeSettings().get(i);

            TableRow row = new TableRow(this.getContext());
            row.setBackgroundColor(Color.BLACK);
            row.setPadding(0, 0, 0, 2);

            // These params are shared by the first five cells. The 2 px right margin uncovers the
            // black row background as a column divider, and the row's 2 px bottom padding draws
            // the line under each row.
            TableRow.LayoutParams trlp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
            trlp.setMargins(0, 0, 2, 0);

            ProgramChangeSettingView pcsView = new ProgramChangeSettingView();
            pcsv.add(pcsView);
            // The row index is copied into every setting built from this row.
            pcsView.setPcDefault(i);

            // CHECKBOX ENABLE

            LinearLayout ll = new LinearLayout(this.getContext());
            ll.setGravity(Gravity.CENTER);
            ll.setBackgroundColor(Color.WHITE);
            ll.setLayoutParams(trlp);

            CheckBox checkBoxEnable = new CheckBox(this.getContext());
            checkBoxEnable.setChecked(pChange.isEnable());
            checkBoxEnable.setEnabled(isEnabled);
            pcsView.setCheckBoxEnable(checkBoxEnable);

            ll.addView(checkBoxEnable);
            row.addView(ll);

            // TEXT VIEW INSTRUMENT NAME
            ll = new LinearLayout(this.getContext());
            ll.setGravity(Gravity.CENTER);
            ll.setBackgroundColor(Color.WHITE);
            ll.setLayoutParams(trlp);

            TextView tv = new TextView(this.getContext());
            tv.setText(pChange.getInstrument());
            tv.setEnabled(isEnabled);
            pcsView.setTvInstruments(tv);

            ll.addView(tv);
            row.addView(ll);

            // LABEL
            ll = new LinearLayout(this.getContext());
            ll.setGravity(Gravity.CENTER);
            ll.setBackgroundColor(Color.WHITE);
            ll.setLayoutParams(trlp);

            EditText et = new EditText(this.getContext());
            InputFilter[] filterArray = new InputFilter[1];
            // Labels are capped at 10 characters.
            filterArray[0] = new InputFilter.LengthFilter(10);
            et.setFilters(filterArray);
            // Stored labels are upper-cased when shown, and both display and keyboard are set to
            // capitals.
            et.setText(pChange.getLabel().toUpperCase());
            et.setImeOptions(EditorInfo.IME_ACTION_DONE);
            et.setAllCaps(true);
            et.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            pcsView.setEtLabel(et);

            ll.addView(et);
            row.addView(ll);

            // P.C.
            ll = new LinearLayout(this.getContext());
            ll.setGravity(Gravity.CENTER);
            ll.setBackgroundColor(Color.WHITE);
            ll.setLayoutParams(trlp);

            EditTextNumeric et1 = new EditTextNumeric(this.getContext(), 1, 128, 3, i);
            // The stored value is 0-based and is shown 1-based, so 0 appears as "1".
            // ProgramChangeSettingView subtracts the 1 again when reading.
            et1.setText(String.valueOf(pChange.getProgramChangeBleUsb() + 1));
            et1.setEnabled(isEnabled);
            et1.setImeOptions(EditorInfo.IME_ACTION_DONE);
            pcsView.setEtPc(et1);

            ll.addView(et1);
            row.addView(ll);

            // BS MSB
            ll = new LinearLayout(this.getContext());
            ll.setGravity(Gravity.CENTER);
            ll.setBackgroundColor(Color.WHITE);
            ll.setLayoutParams(trlp);

            EditTextNumeric et2 = new EditTextNumeric(this.getContext(), 0, 127, 3, 0);
            et2.setText(String.valueOf(pChange.getBankSelectBleUsbMSB()));
            et2.setEnabled(isEnabled);
            et2.setImeOptions(EditorInfo.IME_ACTION_DONE);
            pcsView.setEtBsMSB(et2);

            ll.addView(et2);
            row.addView(ll);

            // BS LSB
            trlp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
            trlp.setMargins(0, 0, 0, 0);

            ll = new LinearLayout(this.getContext());
            ll.setGravity(Gravity.CENTER);
            ll.setBackgroundColor(Color.WHITE);
            ll.setLayoutParams(trlp);

            EditTextNumeric et3 = new EditTextNumeric(this.getContext(), 0, 127, 3, 0);
            et3.setText(String.valueOf(pChange.getBankSelectBleUsbLSB()));
            et3.setEnabled(isEnabled);
            et3.setImeOptions(EditorInfo.IME_ACTION_DONE);
            pcsView.setEtBsLSB(et3);


            ll.addView(et3);
            row.addView(ll);


            this.addView(row);
        }

    }

    /**
     * Adds the header row: the master checkbox followed by five bold titles whose columns match
     * the data rows.
     */
    private void addHeader(boolean isEnabled) {

        TableRow trh = new TableRow(this.getContext());
        trh.setBackgroundColor(Color.BLACK);
        trh.setPadding(0, 0, 0, 2);

        TableRow.LayoutParams trlp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        trlp.setMargins(0, 0, 2, 0);

        // CHECKBOX
        LinearLayout ll = new LinearLayout(this.getContext());
        ll.setGravity(Gravity.CENTER);
        ll.setBackgroundColor(Color.WHITE);
        ll.setLayoutParams(trlp);

        CheckBox checkBox = new CheckBox(this.getContext());
        // The box is checked before the listener is attached, so this initial state does not
        // overwrite the rows' own values.
        checkBox.setChecked(true);
        checkBox.setEnabled(isEnabled);

        ll.addView(checkBox);

        // pcsv is still empty when this runs because the header is built first. The listener reads
        // the field when clicked, so by then it reaches every row.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (ProgramChangeSettingView pcsView : pcsv) {
                    pcsView.getCheckBoxEnable().setChecked(isChecked);
                }
            }
        });


        trh.addView(ll);

        // INSTRUMENTS HEADER
        ll = new LinearLayout(this.getContext());
        ll.setGravity(Gravity.CENTER);
        ll.setBackgroundColor(Color.WHITE);
        ll.setLayoutParams(trlp);

        TextView tv = new TextView(this.getContext());
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setText(" " + getContext().getString(R.string.instrument) + " ");

        ll.addView(tv);
        trh.addView(ll);

        // LABEL HEADER
        ll = new LinearLayout(this.getContext());
        ll.setGravity(Gravity.CENTER);
        ll.setBackgroundColor(Color.WHITE);
        ll.setLayoutParams(trlp);

        tv = new TextView(this.getContext());
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setText(" " + getContext().getString(R.string.label) + " ");

        ll.addView(tv);
        trh.addView(ll);

        // P.C. HEADER
        ll = new LinearLayout(this.getContext());
        ll.setGravity(Gravity.CENTER);
        ll.setBackgroundColor(Color.WHITE);
        ll.setLayoutParams(trlp);

        tv = new TextView(this.getContext());
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setText(" " + getContext().getString(R.string.program_change) + " ");

        ll.addView(tv);
        trh.addView(ll);

        // MSB HEADER
        ll = new LinearLayout(this.getContext());
        ll.setGravity(Gravity.CENTER);
        ll.setBackgroundColor(Color.WHITE);
        ll.setLayoutParams(trlp);

        tv = new TextView(this.getContext());
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setText(" " + getContext().getString(R.string.msb) + " ");

        ll.addView(tv);
        trh.addView(ll);

        // LSB HEADER
        trlp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        trlp.setMargins(0, 0, 0, 0);
        ll = new LinearLayout(this.getContext());
        ll.setGravity(Gravity.CENTER);
        ll.setBackgroundColor(Color.WHITE);
        ll.setLayoutParams(trlp);

        tv = new TextView(this.getContext());
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setText(" " + getContext().getString(R.string.lsb) + " ");

        ll.addView(tv);
        trh.addView(ll);

        // The header is added before any data row, so it is always the first child of the table.
        this.addView(trh);
    }

    /**
     * Writes the row contents into the same programsChangeSetting object given to the constructor
     * and returns that instance. Callers holding it will see the new list.
     */
    public ProgramsChangeSetting getProgramsChangeSetting() {
        // A new list is built on each call, in row order, from the widgets' current contents.
        ArrayList<ProgramChangeSetting> pcs=new ArrayList<>();
        for(int j=0;j<pcsv.size();j++){
            ProgramChangeSetting pc = pcsv.get(j).getProgramChangeSetting();
            pcs.add(pc);
        }
        programsChangeSetting.setProgramChangeSettings(pcs);
        return programsChangeSetting;
    }
}
