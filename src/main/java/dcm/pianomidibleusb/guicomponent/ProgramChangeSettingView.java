/*
 * Holds the widgets of one program change table row and turns their current contents into a new
 * ProgramChangeSetting. ProgramChangeTable fills every field through the setters while it builds a
 * row, then calls getProgramChangeSetting when it collects the edits.
 */
package dcm.pianomidibleusb.guicomponent;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import dcm.pianomidibleusb.settings.ProgramChangeSetting;

public class ProgramChangeSettingView {
    private CheckBox checkBoxEnable;
    private TextView tvInstruments;
    private EditText etLabel, etPc, etBsMSB, etBsLSB;
    /**
     * Index of this row in the setting list it was built from, set by the table as the loop
     * counter.
     */
    private int pcDefault;

    public CheckBox getCheckBoxEnable() {
        return checkBoxEnable;
    }

    public void setCheckBoxEnable(CheckBox checkBoxEnable) {
        this.checkBoxEnable = checkBoxEnable;
    }

    public TextView getTvInstruments() {
        return tvInstruments;
    }

    public void setTvInstruments(TextView tvInstruments) {
        this.tvInstruments = tvInstruments;
    }

    public EditText getEtLabel() {
        return etLabel;
    }

    public void setEtLabel(EditText etLabel) {
        this.etLabel = etLabel;
    }

    public EditText getEtPc() {
        return etPc;
    }

    public void setEtPc(EditText etPc) {
        this.etPc = etPc;
    }

    public EditText getEtBsMSB() {
        return etBsMSB;
    }

    public void setEtBsMSB(EditText etBsMSB) {
        this.etBsMSB = etBsMSB;
    }

    public EditText getEtBsLSB() {
        return etBsLSB;
    }

    public void setEtBsLSB(EditText etBsLSB) {
        this.etBsLSB = etBsLSB;
    }

    /**
     * All five widgets must have been set first, because each is read without a null check.
     */
    public ProgramChangeSetting getProgramChangeSetting(){
        ProgramChangeSetting pc = new ProgramChangeSetting();
        pc.setEnable(checkBoxEnable.isChecked());
        pc.setInstrument(tvInstruments.getText().toString());
        pc.setLabel(etLabel.getText().toString());
        // The field shows a 1-based number and the stored value is 0-based: "1" gives 0 and "128"
        // gives 127. An empty field also gives 0, the same as "1".
        pc.setProgramChangeBleUsb(etPc.getText().toString().isEmpty()?0:Integer.valueOf(etPc.getText().toString())-1);
        // An empty bank select field is stored as 0 here and for the LSB below.
        pc.setBankSelectBleUsbMSB(etBsMSB.getText().toString().isEmpty()?0:Integer.valueOf(etBsMSB.getText().toString()));
        pc.setBankSelectBleUsbLSB(etBsLSB.getText().toString().isEmpty()?0:Integer.valueOf(etBsLSB.getText().toString()));
        pc.setProgramChangeDefault(pcDefault);
        return pc;
    }

    public int getPcDefault() {
        return pcDefault;
    }

    public void setPcDefault(int pcDefault) {
        this.pcDefault = pcDefault;
    }
}
