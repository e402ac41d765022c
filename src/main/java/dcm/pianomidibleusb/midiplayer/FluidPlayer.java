/*
 * Forwards MIDI messages to a native FluidSynth synthesizer that is loaded from the native library
 * when the class is first used. init picks a SoundFont path, extracting the bundled asset to app
 * storage if none is given, and hands it to the native side. Both play overloads read a message's
 * command and data bytes and route note on, note off, control change and program change to the
 * matching native call. controlChangeAllChannels and changeInstrument build on the same native
 * sends.
 */
package dcm.pianomidibleusb.midiplayer;

import android.content.Context;

import dcm.pianomidibleusb.sound.midi.ShortMessage;

import java.io.FileOutputStream;
import java.io.InputStream;

public class FluidPlayer {
    static {
        try {
            System.loadLibrary("native-lib");
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * A null soundFontFile selects the bundled soundGM.sf2 asset, which is copied to a file first
     * because the native call takes a path, not a stream.
     */
    public void init(Context context, String soundFontFile) {
        String sf;
        if (soundFontFile == null) {
            sf = copyAssetToTempFile(context, "soundGM.sf2");
        } else {
            sf = soundFontFile;
        }

        fluidSynthInit(sf);
    }

    private String copyAssetToTempFile(Context context, String assetName) {
        String tmpName = "tmp_" + assetName;
        // Both streams are closed by try-with-resources before the path is returned;
        // openFileOutput in MODE_PRIVATE overwrites any earlier copy.
        try (InputStream is = context.getAssets().open(assetName);
             FileOutputStream os = context.openFileOutput(tmpName, Context.MODE_PRIVATE)) {

            byte[] buf = new byte[4096];
            int n;

            while ((n = is.read(buf)) != -1) {
                // Only the n bytes actually read are written, so a short final chunk (say 1000 of
                // 4096) is not padded.
                os.write(buf, 0, n);
            }
            // For asset soundGM.sf2 this yields the files directory plus /tmp_soundGM.sf2; any
            // exception instead yields null.
            return context.getFilesDir() + "/" + tmpName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void play(ShortMessage me) {
        // Commands other than these four are ignored.
        switch (me.getCommand()) {
            case 0x90: // note on
            {
                int number = me.getData1();
                int velocity =me.getData2();
                int channel = me.getChannel();

                sendNotaOn(channel, number, velocity);
                break;
            }
            case 0x80: // note off
            {
                int number = me.getData1();
                int velocity =me.getData2();
                int channel = me.getChannel();

                sendNotaOff(channel, number, velocity);
                break;
            }
            case 0xB0: // control change
            {
                int controlNumber = me.getData1();
                int controlValue = me.getData2();
                int channel = me.getChannel();

                sendControlChange(channel, controlNumber, controlValue);
                break;
            }
            case 0xC0: // program change
            {
                int programm = me.getData1();
                int channel = me.getChannel();

                sendProgramChange(channel, programm);
                break;
            }
        }
    }

    public void play(MidiEvent me) {
        switch (me.getEventFlag()) {
            // Labels are cast to byte, so 0x90 compares as -112 against a signed byte flag.
            case (byte) 0x90: // note on
            {
                int number = me.getNoteNumber();
                int velocity =me.getVelocity();
                int channel = me.getChannel();

                sendNotaOn(channel, number, velocity);
                break;
            }
            case (byte) 0x80: // note off
            {
                int number = me.getNoteNumber();
                int velocity =me.getVelocity();
                int channel = me.getChannel();

                sendNotaOff(channel, number, velocity);
                break;
            }
            case (byte) 0xB0: // control change
            {
                int controlNumber = me.getControlNumber();
                int controlValue = me.getControlValue();
                int channel = me.getChannel();

                sendControlChange(channel, controlNumber, controlValue);
                break;
            }
            case (byte) 0xC0: // program change
            {
                int programm = me.getInstrumentNumber();
                int channel = me.getChannel();

                sendProgramChange(channel, programm);
                break;
            }
        }
    }

    public void controlChangeAllChannels(int controlNumber, int controlValue) {
        // Covers all 16 MIDI channels, 0 to 15, each routed through play so it reaches
        // sendControlChange.
        for (int ch = 0; ch < 16; ++ch) {
            ShortMessage shortMessage = new ShortMessage();
            // 0xB0: control change
            shortMessage.setMessage(0xB0, ch, controlNumber, controlValue);
            play(shortMessage);
        }
    }

    public void changeInstrument(int channel, int programm) {
        // Calls the native send directly, without building a message.
        sendProgramChange(channel, programm);
    }

    /**
     * Native bodies come from the library loaded in the static block.
     */
    public native void fluidSynthInit(String soundFontFile);
    public native void sendNotaOn(int channel, int noteNumber, int velocity);
    public native void sendNotaOff(int channel, int noteNumber, int velocity);
    public native void sendControlChange(int channel, int controlNumber, int controlValue);
    public native void sendProgramChange(int channel, int programNumber);
    public native void fluidSynthClean();
}
