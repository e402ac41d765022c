/*
 * Stand-in for the vendored software synthesizer (no registry serves it, and the JDK's own
 * synthesizer cannot open an audio line here): 16 channels that keep their program, held notes
 * and controller values as messages arrive through the Receiver. It renders no sound.
 */
package dcm.pianomidibleusb.sound;

import dcm.pianomidibleusb.sound.midi.MidiMessage;
import dcm.pianomidibleusb.sound.midi.Receiver;
import dcm.pianomidibleusb.sound.midi.ShortMessage;

public class SoftSynthesizer {
    private final MidiChannel[] channels = new MidiChannel[16];
    private boolean open;

    public SoftSynthesizer() {
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new MidiChannel();
        }
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }

    public boolean loadAllInstruments(SF2Soundbank soundbank) {
        return soundbank.getInstruments().length > 0;
    }

    public MidiChannel[] getChannels() {
        return channels;
    }

    public Receiver getReceiver() {
        if (!open) {
            throw new IllegalStateException("Synthesizer is not open");
        }
        return new Receiver() {
            @Override
            public void send(MidiMessage message, long timeStamp) {
                ShortMessage m = (ShortMessage) message;
                MidiChannel channel = channels[m.getChannel()];
                switch (m.getCommand()) {
                    case 0x90:
                        if (m.getData2() > 0) {
                            channel.noteOn(m.getData1(), m.getData2());
                        } else {
                            channel.noteOff(m.getData1());
                        }
                        break;
                    case 0x80:
                        channel.noteOff(m.getData1());
                        break;
                    case 0xB0:
                        channel.controlChange(m.getData1(), m.getData2());
                        break;
                    case 0xC0:
                        channel.programChange(m.getData1());
                        break;
                }
            }
        };
    }
}
