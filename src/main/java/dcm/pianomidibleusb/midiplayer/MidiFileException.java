/*
 * Unchecked exception whose message ends with the offset, e.g. "... at offset 14".
 */
package dcm.pianomidibleusb.midiplayer;

public class MidiFileException extends RuntimeException {
    public MidiFileException(String message, int offset) {
        super(message + " at offset " + offset);
    }
}
