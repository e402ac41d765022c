/*
 * Builds the fixed, non-editable preset named "Smart30" with 128 entries, one per default program
 * number. Each entry gets the matching instrument name and the label at that index in LABELS. An
 * entry is enabled only when its label is non-empty. Two switches then choose the program number
 * and the bank-select MSB sent for each entry, falling back to the same program number and MSB 0;
 * the bank LSB is 0 for all entries.
 */
package dcm.pianomidibleusb.settings;

import dcm.pianomidibleusb.midiplayer.MidiEvent;

import java.util.ArrayList;

public class ProgramsChangeSettingSmart30 extends ProgramsChangeSetting{
    //Labels indexed by default program number, empty label means disabled
    private final String[] LABELS = {
            "Piano 1",
            "Piano 2",
            "Piano 3",
            "FM Piano",
            "E. Piano 1",
            "E. Piano 2",
            "Harpsi",
            "Clavi",
            "E.Piano 3",
            "",
            "E.Piano 4",
            "Vibes",
            "Marimba",
            "", "", "",
            "E. Organ",
            "E. Organ 2",
            "",
            "Organ",
            "Organ 2",
            "", "", "", "", "",
            "J Guitar",
            "", "", "",
            "E. Guitar",
            "",
            "A.Bass",
            "E.Bass",
            "Bass & Ride",
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "String 1",
            "String 2",
            "String 3",
            "", "", "", "", "", "", "", "", "", "", "",
            "Synth",
            "S.Horns",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "Pad 1",
            "Pad 2",
            "Pad 3",
            "Pad 4",
            "", "", "",
            "Sweeper",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "Drum Kit Standard",
            "",
            "Drum Kit Electric",
            "",
            "Drum Kit Brush",
            "", "", "", "", "", "", "", "", "", ""
    };

    /**
     * LABELS is an instance field, so it is filled before the loop runs, because field
     * initializers run right after super() returns. The no-arg super constructor leaves the list
     * null, so a new one is created here; the loop reads only the first 128 labels.
     */
    public ProgramsChangeSettingSmart30() {
        super();
        this.name = "Smart30";
        this.editable = false;
        this.programChangeSettings = new ArrayList<>();
        for(int i = 0; i < 128; i++){
            ProgramChangeSetting programChangeSetting = new ProgramChangeSetting();
            programChangeSetting.setInstrument(MidiEvent.INSTRUMENTS[i]);
            programChangeSetting.setProgramChangeDefault(i);
            programChangeSetting.setLabel(LABELS[i]);
            // An empty label turns the entry off: index 9 has label "" and is disabled, though it
            // still maps to program 9 with MSB 0.
            programChangeSetting.setEnable(!LABELS[i].isEmpty());
            programChangeSetting.setBankSelectBleUsbLSB(0);

            // Chooses the program to send. Several default programs share one target and differ
            // only by the bank MSB set below: 0x00 (Piano 1) and 0x02 (Piano 3) both send program
            // 0, with MSB 0 and 1.
            switch (i){
                case 0x00: //Piano 1
                    programChangeSetting.setProgramChangeBleUsb(0);
                    break;
                case 0x02: //Piano 3
                    programChangeSetting.setProgramChangeBleUsb(0);
                    break;
                case 0x03: //FM Piano
                    programChangeSetting.setProgramChangeBleUsb(5);
                    break;
                case 0x04: //E. Piano 1
                    programChangeSetting.setProgramChangeBleUsb(4);
                    break;
                case 0x05: //E. Piano 2
                    programChangeSetting.setProgramChangeBleUsb(4);
                    break;
                case 0x08: //E.Piano 3
                    programChangeSetting.setProgramChangeBleUsb(5);
                    break;
                case 0x0a: //E.Piano 4
                    programChangeSetting.setProgramChangeBleUsb(3);
                    break;
                case 0x14: //Organ 2
                    programChangeSetting.setProgramChangeBleUsb(19);
                    break;
                case 0x22: //Bass & Ride
                    programChangeSetting.setProgramChangeBleUsb(32);
                    break;
                case 0x30: //String 1
                    programChangeSetting.setProgramChangeBleUsb(48);
                    break;
                case 0x58: //Pad 1
                    programChangeSetting.setProgramChangeBleUsb(89);
                    break;
                case 0x59: //Pad 2
                    programChangeSetting.setProgramChangeBleUsb(93);
                    break;
                case 0x5b: //Pad 4
                    programChangeSetting.setProgramChangeBleUsb(92);
                    break;
                case 0x72: //Drum Kit Standard
                    programChangeSetting.setProgramChangeBleUsb(0);
                    break;
                case 0x74: //Drum Kit Electric
                    programChangeSetting.setProgramChangeBleUsb(5);
                    break;
                case 0x76: //Drum Kit Brush
                    programChangeSetting.setProgramChangeBleUsb(7);
                    break;
                case 0x78:
                    programChangeSetting.setProgramChangeBleUsb(120);
                    break;
                case 0x7c:
                    programChangeSetting.setProgramChangeBleUsb(124);
                    break;
                // Any program not listed keeps its own number, including 0x01 (Piano 2), which
                // sends program 1 and differs from the default only by its MSB.
                default:
                    programChangeSetting.setProgramChangeBleUsb(i);
                    break;
            }

            // Picks the bank-select MSB apart from the program switch above, and an entry's final
            // values combine both. 0x03 (FM Piano) ends as program 5 with MSB 2, while 0x08
            // (E.Piano 3) also sends program 5 but with MSB 0.
            switch (i){
                case 0x01: //Piano 2
                    programChangeSetting.setBankSelectBleUsbMSB(1);
                    break;
                case 0x02: //Piano 3
                    programChangeSetting.setBankSelectBleUsbMSB(1);
                    break;
                case 0x03: //FM Piano
                    programChangeSetting.setBankSelectBleUsbMSB(2);
                    break;
                case 0x05: //E. Piano 2
                    programChangeSetting.setBankSelectBleUsbMSB(1);
                    break;
                case 0x0A: //E.Piano 4
                    programChangeSetting.setBankSelectBleUsbMSB(1);
                    break;
                case 0x14: //Organ 2
                    programChangeSetting.setBankSelectBleUsbMSB(1);
                    break;
                case 0x22: //Bass & Ride
                    programChangeSetting.setBankSelectBleUsbMSB(1);
                    break;
                // The three drum kits share MSB 4 and are told apart by their programs 0, 5 and 7.
                case 0x72: //Drum Kit Standard
                    programChangeSetting.setBankSelectBleUsbMSB(4);
                    break;
                case 0x74: //Drum Kit Electric
                    programChangeSetting.setBankSelectBleUsbMSB(4);
                    break;
                case 0x76: //Drum Kit Brush
                    programChangeSetting.setBankSelectBleUsbMSB(4);
                    break;
                default:
                    programChangeSetting.setBankSelectBleUsbMSB(0);
                    break;
            }
            programChangeSettings.add(programChangeSetting);
        }
    }
}
