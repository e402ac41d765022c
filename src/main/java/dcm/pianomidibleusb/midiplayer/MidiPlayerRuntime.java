/*
 * Routes MIDI output through one process-wide backend held in static fields. The backend is either
 * a FluidPlayer or a SoftSynthesizer reached through its Receiver, chosen by the last init call. A
 * 16-entry table keeps the program chosen for each channel, with -1 for none, so an init that
 * builds a new backend can resend every saved program change. init must run first: useFluid starts
 * true, and the fluid paths use fluidPlayer without a null check.
 */
package dcm.pianomidibleusb.midiplayer;

import android.content.Context;

import dcm.pianomidibleusb.sound.SF2Soundbank;
import dcm.pianomidibleusb.sound.SoftSynthesizer;
import dcm.pianomidibleusb.sound.midi.Receiver;
import dcm.pianomidibleusb.sound.midi.ShortMessage;

import java.io.File;
import java.io.InputStream;

public class MidiPlayerRuntime {

    private static FluidPlayer fluidPlayer;
    private static SoftSynthesizer synth;
    private static Receiver recv;
    private static boolean useFluid = true;
    private static int instruments[] = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1};

    public static void init(Context context, String soundFont,
                                   boolean fluid, int channel, int instrument) {
        // A non-negative instrument on a channel from 0 to 15 is saved before any backend work, so
        // the replay loops below include it.
        if (instrument >= 0 && channel >= 0 && channel < 16) {
            instruments[channel] = instrument;
        }

        useFluid = fluid;
        // The fluid path creates a new FluidPlayer on every call. With instrument < 0 it resends
        // every saved program; otherwise it sends only the given channel's program.
        if (fluid) {
            fluidPlayer = new FluidPlayer();
            fluidPlayer.init(context, soundFont);
            if (instrument < 0) {
                for (int i = 0; i < instruments.length; i++) {
                    int chInstrument = instruments[i];
                    if (chInstrument < 0) {
                        continue;
                    }
                    fluidPlayer.sendProgramChange(i, chInstrument);
                }
            }
            else {
                fluidPlayer.sendProgramChange(channel, instrument);
            }
        }
        else {
            try {
                // The synthesizer is rebuilt when none exists or when instrument < 0. For example,
                // init(ctx, null, false, 0, 5) with a synth already open only sends program 5 to
                // channel 0. With no synth, the same call loads the default soundbank and resends
                // the whole table, including the 5 saved for channel 0.
                boolean initSynth = (synth == null || instrument < 0 );
                SF2Soundbank sf;
                if (initSynth) {
                    // The synthesizer being replaced is closed, so its line and threads end.
                    if (synth != null) {
                        synth.close();
                    }
                    if (soundFont == null) {
                        // A null soundFont path falls back to the bundled asset;
                        // try-with-resources closes the stream once the soundbank is built.
                        try (InputStream asset = context.getAssets().open("soundGM.sf2")) {
                            sf = new SF2Soundbank(asset);
                        }
                    } else {
                        sf = new SF2Soundbank(new File(soundFont));
                    }
                    synth = new SoftSynthesizer();
                    synth.open();
                    synth.loadAllInstruments(sf);
                }
                if (initSynth) {
                    for (int i = 0; i < instruments.length; i++) {
                        int chInstrument = instruments[i];
                        if (chInstrument < 0) {
                            continue;
                        }
                        synth.getChannels()[i].
                                programChange(chInstrument);
                    }
                }
                else
                if (instrument < 128 && channel >= 0 && channel < 16) {
                    synth.getChannels()[channel].programChange(instrument);
                }
                if (initSynth) {
                    // recv is fetched only together with a new synthesizer, so it always belongs
                    // to the current synth.
                    recv = synth.getReceiver();
                }
            } catch (Exception e) {
                // A failure leaves no software synthesizer, rather than one that no longer
                // matches its receiver: until the next init, nothing sounds.
                e.printStackTrace();
                synth = null;
                recv = null;
            }
        }
    }

    public static void play(ShortMessage message) {
        if (useFluid) {
            fluidPlayer.play(message);
        }
        else if (recv != null) {
            recv.send(message, 0);
        }
    }

    public static void play(MidiEvent mEvent) {
        if (useFluid) {
            fluidPlayer.play(mEvent);
        }
        else if (recv != null) {
            // -112 / -128 / -80 are the signed bytes of note on (0x90), note off (0x80)
            // and control change (0xB0); any other event is not sent.
            boolean bNoteOn = (mEvent.getEventFlag() == -112);
            ShortMessage message = new ShortMessage();
            if (bNoteOn || mEvent.getEventFlag() == -128) {
                message.setMessage(bNoteOn ? 144 : 128,
                        mEvent.getChannel(),
                        mEvent.getNoteNumber(),
                        mEvent.getVelocity());
            }
            else if (mEvent.getEventFlag() == -80) {
                message.setMessage(176,
                        mEvent.getChannel(),
                        mEvent.getControlNumber(),
                        mEvent.getControlValue());
            }
            else {
                return;
            }
            recv.send(message, 0);
        }
    }

    public static void controlChangeAllChannels(int control, int value) {
        // The same control change goes through play to channels 0 to 15, so it reaches whichever
        // backend is active.
        for (int i = 0; i < 16; i++) {
            ShortMessage msg = new ShortMessage();
            // 176 = control change
            msg.setMessage(176, i,
                    control, value);
            play(msg);
        }
    }

    public static void changeInstrument(int channel, int instrument) {
        // Programs of 128 or more and channels outside 0 to 15 are ignored. An accepted program is
        // saved even when no synthesizer exists, so the next init that rebuilds a backend applies
        // it.
        if (instrument >= 128 || channel < 0 || channel >= 16) {
            return;
        }
        instruments[channel] = instrument;
        if (useFluid) {
            fluidPlayer.sendProgramChange(channel, instrument);
        }
        else if (synth != null) {
            synth.getChannels()[channel].programChange(instrument);
        }
    }

    /**
     * Only the FluidPlayer is released here, when there is one.
     */
    public static void clean() {
        if (fluidPlayer != null) {
            fluidPlayer.fluidSynthClean();
        }
    }

}
