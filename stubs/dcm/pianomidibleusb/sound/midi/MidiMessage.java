/*
 * Stand-in for the MIDI message type of the vendored software synthesizer (no registry serves
 * it): the common supertype of the messages a Receiver takes.
 */
package dcm.pianomidibleusb.sound.midi;

public abstract class MidiMessage {
}
