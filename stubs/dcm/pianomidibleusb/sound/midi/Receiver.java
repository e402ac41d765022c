/*
 * Stand-in for the vendored synthesizer's Receiver: what takes the messages sent to a synthesizer.
 */
package dcm.pianomidibleusb.sound.midi;

public interface Receiver {
    void send(MidiMessage message, long timeStamp);
}
