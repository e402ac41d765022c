/*
 * Stand-in for a channel of the vendored software synthesizer: it keeps its program, its held
 * notes and its controller values, and makes no sound.
 */
package dcm.pianomidibleusb.sound;

public class MidiChannel {
    private int program;
    private final int[] notes = new int[128];
    private final int[] controllers = new int[128];

    public void programChange(int program) {
        this.program = program;
    }

    public int getProgram() {
        return program;
    }

    public void noteOn(int note, int velocity) {
        notes[note] = velocity;
    }

    public void noteOff(int note) {
        notes[note] = 0;
    }

    /** The velocity of a held note, 0 when it is not held. */
    public int getNote(int note) {
        return notes[note];
    }

    public void controlChange(int controller, int value) {
        controllers[controller] = value;
        // All sound off and all notes off release every held note.
        if (controller == 120 || controller == 123) {
            java.util.Arrays.fill(notes, 0);
        }
        // Reset All Controllers: modulation and the pedals go back to 0, expression to full.
        if (controller == 121) {
            controllers[1] = 0;
            controllers[11] = 127;
            java.util.Arrays.fill(controllers, 64, 68, 0);
        }
    }

    public int getController(int controller) {
        return controllers[controller];
    }
}
