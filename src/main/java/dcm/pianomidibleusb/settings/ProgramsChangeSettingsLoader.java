/*
 * Keeps the list of named program-change sets with the index of the current one, and stores them
 * as text in an app-private file. The file's first line is the current index, and each following
 * line is one set's toString output. load reads the file through FileUtil and parse, and save
 * writes toString back. When the file is missing or unreadable, or yields no sets, the list is
 * replaced by the two built-in presets, which reach the file only when save is next called.
 */
package dcm.pianomidibleusb.settings;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class ProgramsChangeSettingsLoader implements Serializable{
    private ArrayList<ProgramsChangeSetting> settings;
    private int indexCur;
    private static final transient String path = "pc_settings\\pc_config.ser";
    private transient Context context;

    public ProgramsChangeSettingsLoader(Context context, boolean needLoad) {
        this.context = context;
        settings = new ArrayList<>();
        indexCur = 0; //default index
        if(needLoad) load();
    }

    /**
     * Used only by parse; it leaves context null, so save on a parsed instance returns at once.
     */
    private ProgramsChangeSettingsLoader(){
    }

    //load conf from file
    public void load() {
        try {
            ProgramsChangeSettingsLoader programsChangeSettingsLoader;
            // The stream is closed also when parsing throws.
            try (FileInputStream stream = context.openFileInput(path)) {
                // A null content from a read error makes parse throw on split, and an empty file
                // makes parseInt fail; both reach the general catch below and load the presets.
                programsChangeSettingsLoader = parse(FileUtil.getFileContent(stream));
            }

            // A file holding only an index line, such as "0", parses to an empty list and also
            // falls back to the presets instead of keeping the stored index.
            if(programsChangeSettingsLoader != null && programsChangeSettingsLoader.settings.size() > 0) {
                this.indexCur = programsChangeSettingsLoader.indexCur;
                this.settings = programsChangeSettingsLoader.settings;
            }
            else{
                buildDefault();
            }

        } catch (IOException e) {
            e.printStackTrace();
            buildDefault();
        }catch (Exception e){
            e.printStackTrace();
            buildDefault();
        }
    }

    //save conf to file
    public void save() {

        if(context == null) return;
        try {

            // MODE_PRIVATE replaces any earlier contents, and getBytes uses the platform default
            // charset, the same one load uses when it reads the file back.
            FileOutputStream stream = context.openFileOutput(path, Context.MODE_PRIVATE);
            stream.write(this.toString().getBytes());
            stream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getIndexCur() {
        return indexCur;
    }

    public void setIndexCur(int indexCur) {
        this.indexCur = indexCur;
    }

    public ArrayList<String> getSettingsNames(){
        ArrayList<String> ret = new ArrayList<>();
        for(ProgramsChangeSetting setting : this.settings){
            ret.add(setting.getName());
        }
        return ret;
    }

    /**
     * An index past the end, such as 3 with two sets, is reset to 0 before reading; an empty list
     * is first refilled with the presets.
     */
    public ProgramsChangeSetting getCurProgramChangeSetting(){
        if(settings.size() > 0){
            if(settings.size() <= indexCur) indexCur = 0;
        }
        else{
            buildDefault();
        }
        return settings.get(indexCur);
    }

    public ArrayList<ProgramChangeSetting> getCurEnableProgramsChange(){
        ArrayList<ProgramChangeSetting> list = new ArrayList<>();
        for(ProgramChangeSetting programChange : getCurProgramChangeSetting().programChangeSettings){
            if(programChange.isEnable())
                list.add(programChange);
        }
        return list;
    }

    public String getCurProgramChangeSettingName(){
        return getCurProgramChangeSetting().getName();
    }

    public void setCurProgramChangeSetting(ProgramsChangeSetting programChangeSetting) {
        setProgramChangeSetting(this.indexCur, programChangeSetting);
    }

    public void setProgramChangeSetting(int indexCur, ProgramsChangeSetting programChangeSetting) {
        // List.set throws IndexOutOfBoundsException when the index lies outside the current list.
        this.settings.set(indexCur, programChangeSetting);
    }

    public void addProgramChangeSetting(ProgramsChangeSetting programChangeSetting) {
        // The new set is appended at the old size, so that size becomes the current index: with
        // two sets, the third is added and selected at index 2.
        this.indexCur = this.settings.size();
        this.settings.add(programChangeSetting);
    }

    private void buildDefault(){
        settings.clear();
        settings.add(new ProgramsChangeSettingDefault());
        settings.add(new ProgramsChangeSettingSmart30());
    }

    public void deleteCurProgramChangeSetting() {
        this.settings.remove(this.indexCur);
        // Returns to the first set; if the list is now empty, the next getCurProgramChangeSetting
        // call refills it with the presets.
        this.indexCur = 0;
    }

    @Override
    public String toString() {
        String lines = "";
        for(ProgramsChangeSetting setting : settings){
            lines = lines.concat(setting.toString().concat("\n"));
        }
        // With index 1 and two sets this gives "1\nA|...\nB|...\n"; split in parse drops the
        // trailing newline again.
        return indexCur + "\n" + lines;
    }

    public static ProgramsChangeSettingsLoader parse(String content){
        // The first line must be an integer or parseInt throws; each later line becomes one set.
        String[] args = content.split("\n");
        if(args.length < 1) return null;
        ProgramsChangeSettingsLoader programsChangeSettingsLoader = new ProgramsChangeSettingsLoader();
        programsChangeSettingsLoader.indexCur = Integer.parseInt(args[0]);
        programsChangeSettingsLoader.settings = new ArrayList<>();
        for (int i = 1; i < args.length; i++){
            ProgramsChangeSetting programsChangeSetting = ProgramsChangeSetting.parse(args[i]);
            programsChangeSettingsLoader.settings.add(programsChangeSetting);
        }
        return programsChangeSettingsLoader;
    }
}
