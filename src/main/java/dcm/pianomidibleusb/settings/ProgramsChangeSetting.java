/*
 * Names a full set of program-change mappings, flags whether it may be edited, and serializes the
 * set as one line. That line holds the name, the flag, then each entry's own line, all separated
 * by '|'. parse rebuilds the set from that line through ProgramChangeSetting.parse.
 */
package dcm.pianomidibleusb.settings;

import dcm.pianomidibleusb.midiplayer.MidiEvent;

import java.io.Serializable;
import java.util.ArrayList;

public class ProgramsChangeSetting implements Serializable{
    protected String name; //Label of format ProgramsChange Settings
    protected boolean editable = false; //if for settings use for default ProgramsChange Settings
    protected ArrayList<ProgramChangeSetting> programChangeSettings; //All ProgramsChange Settings (128 items)

    /**
     * Leaves the entry list null; ProgramsChangeSettingSmart30 calls this and then fills the list
     * itself.
     */
    public ProgramsChangeSetting() {
    }

    /**
     * Builds 128 enabled entries that map each program number to itself with bank 0. Labels and
     * instrument names come from indexes 0 to 127 of ProgramsChangeSettingDefault.LABELS and
     * MidiEvent.INSTRUMENTS.
     */
    public ProgramsChangeSetting(String name, boolean editable) {
        this.name = name;
        this.editable = editable;
        this.programChangeSettings = new ArrayList<>();
        for (int i = 0; i < 128; i++){
            ProgramChangeSetting programChangeSetting = new ProgramChangeSetting();
            programChangeSetting.setEnable(true);
            programChangeSetting.setLabel(ProgramsChangeSettingDefault.LABELS[i]);
            programChangeSetting.setInstrument(MidiEvent.INSTRUMENTS[i]);
            programChangeSetting.setProgramChangeDefault(i);
            programChangeSetting.setProgramChangeBleUsb(i);
            programChangeSetting.setBankSelectBleUsbMSB(0);
            programChangeSetting.setBankSelectBleUsbLSB(0);
            this.programChangeSettings.add(programChangeSetting);
        }
    }

    /**
     * Stores the given list itself, not a copy, so later changes to that list show up in this set.
     */
    public ProgramsChangeSetting(String name, boolean editable, ArrayList<ProgramChangeSetting> programChangeSettings) {
        this.name = name;
        this.editable = editable;
        this.programChangeSettings = programChangeSettings;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public ArrayList<ProgramChangeSetting> getProgramChangeSettings() {
        return programChangeSettings;
    }

    public void setProgramChangeSettings(ArrayList<ProgramChangeSetting> programChangeSettings) {
        this.programChangeSettings = programChangeSettings;
    }

    public static ProgramsChangeSetting parse(String content){
        // The bar is escaped because split takes a regular expression. Trailing empty parts are
        // dropped, so the '|' after the last row adds nothing, and a set with no rows, written as
        // "name|false|", splits into two parts and parses to null.
        String[] args = content.split("\\|");
        if(args.length < 3) return null;
        ArrayList<ProgramChangeSetting> listProg = new ArrayList<>();
        for (int i = 2; i < args.length; i++){
            ProgramChangeSetting programChangeSetting = ProgramChangeSetting.parse(args[i]);
            // A row with fewer than six fields parses to null and is skipped.
            if (programChangeSetting != null)
                listProg.add(programChangeSetting);
        }
        return new ProgramsChangeSetting(args[0], Boolean.parseBoolean(args[1]), listProg);
    }

    @Override
    public String toString() {
        String rows = "";
        for(ProgramChangeSetting row : programChangeSettings){
            rows = rows.concat(row.toString()).concat("|");
        }
        // Bars are stripped from the name so it stays one field; every row, the last included, is
        // followed by '|'.
        return name.replace("|","") + "|" + editable + "|" + rows;
    }
}
