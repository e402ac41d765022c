/*
 * Holds one program-change mapping: an on/off flag, an instrument name, a display label, the
 * default program number, and the program plus bank-select MSB and LSB sent in its place. It
 * round-trips through one semicolon-separated line written by toString and read by parse. The
 * field order is enable, instrument, label, programChangeBleUsb, bankSelectBleUsbMSB,
 * programChangeDefault, bankSelectBleUsbLSB.
 */
package dcm.pianomidibleusb.settings;

import java.io.Serializable;

public class ProgramChangeSetting implements Serializable{
    private boolean enable;
    private String instrument;
    private String label;
    private int programChangeDefault;
    private int programChangeBleUsb;
    private int bankSelectBleUsbMSB;
    private int bankSelectBleUsbLSB;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getInstrument() {
        return instrument;
    }

    public void setInstrument(String instrument) {
        this.instrument = instrument;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getProgramChangeBleUsb() {
        return programChangeBleUsb;
    }

    public void setProgramChangeBleUsb(int programChangeBleUsb) {
        this.programChangeBleUsb = programChangeBleUsb;
    }

    /**
     * Needs at least six fields, else returns null; a seventh sets the LSB, otherwise it stays 0.
     * "true;X;Piano 2;1;1;1;0" gives enabled, program 1, MSB 1, default 1, LSB 0. Any flag other
     * than "true" (ignoring case) turns the entry off, and a non-numeric number field throws
     * NumberFormatException.
     */
    public static ProgramChangeSetting parse(String content){
        String[] args = content.split(";");
        if(args.length < 6) return null;
        ProgramChangeSetting setting = new ProgramChangeSetting();
        setting.setEnable(Boolean.parseBoolean(args[0]));
        setting.setInstrument(args[1]);
        setting.setLabel(args[2]);
        setting.setProgramChangeBleUsb(Integer.parseInt(args[3]));
        setting.setBankSelectBleUsbMSB(Integer.parseInt(args[4]));
        setting.setProgramChangeDefault(Integer.parseInt(args[5]));
        if(args.length > 6)
            setting.setBankSelectBleUsbLSB(Integer.parseInt(args[6]));
        return setting;
    }

    public int getBankSelectBleUsbMSB() {
        return bankSelectBleUsbMSB;
    }

    public void setBankSelectBleUsbMSB(int bankSelectBleUsbMSB) {
        this.bankSelectBleUsbMSB = bankSelectBleUsbMSB;
    }

    public int getBankSelectBleUsbLSB() {
        return bankSelectBleUsbLSB;
    }

    public int getProgramChangeDefault() {
        return programChangeDefault;
    }

    public void setProgramChangeDefault(int programChangeDefault) {
        this.programChangeDefault = programChangeDefault;
    }

    public void setBankSelectBleUsbLSB(int bankSelectBleUsbLSB) {
        this.bankSelectBleUsbLSB = bankSelectBleUsbLSB;
    }

    @Override
    public String toString() {
        String arg = enable + ";";
        arg+= instrument + ";";
        // Semicolons are removed from the label so it stays one field for parse; the label must be
        // non-null here, while the instrument is written unchanged.
        arg+= label.replace(";", "") + ";";
        arg+= programChangeBleUsb + ";";
        arg+= bankSelectBleUsbMSB + ";";
        arg+= programChangeDefault + ";";
        arg+= bankSelectBleUsbLSB;
        return arg;
    }
}
