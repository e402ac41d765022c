package dcm.pianomidibleusb.settings;

import dcm.pianomidibleusb.midiplayer.MidiEvent;

/**
 * The "Default" preset: the identity mapping of the 128 General MIDI programs, not editable.
 * LABELS gives every new preset its button labels: the program names shortened to at most 10
 * characters ("Acoustic Grand Piano" becomes "AG Piano").
 */
public class ProgramsChangeSettingDefault extends ProgramsChangeSetting {

    public static final String[] LABELS = new String[128];

    static {
        for (int i = 0; i < LABELS.length; i++) {
            String name = MidiEvent.INSTRUMENTS[i].replace("(", "").replace(")", "");
            if (name.length() > 10) {
                String[] words = name.split(" ");
                StringBuilder label = new StringBuilder();
                for (int w = 0; w < words.length - 1; w++) {
                    label.append(words[w].charAt(0));
                }
                name = label.append(' ').append(words[words.length - 1]).toString().trim();
            }
            LABELS[i] = name.length() > 10 ? name.substring(0, 10) : name;
        }
    }

    public ProgramsChangeSettingDefault() {
        super("Default", false);
    }
}
