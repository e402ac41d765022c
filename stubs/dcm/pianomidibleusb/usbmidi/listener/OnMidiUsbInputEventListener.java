/*
 * Stand-in for the USB MIDI library's input listener (no registry serves the library): the calls a
 * UsbMidiInputDevice makes for each USB-MIDI event packet it receives.
 */
package dcm.pianomidibleusb.usbmidi.listener;

import dcm.pianomidibleusb.usbmidi.device.UsbMidiInputDevice;

public interface OnMidiUsbInputEventListener {
    void onMidiNoteOn(UsbMidiInputDevice sender, int cable, int channel, int note, int velocity);
    void onMidiNoteOff(UsbMidiInputDevice sender, int cable, int channel, int note, int velocity);
    void onMidiPolyphonicAftertouch(UsbMidiInputDevice sender, int cable, int channel, int note, int pressure);
    void onMidiControlChange(UsbMidiInputDevice sender, int cable, int channel, int function, int value);
    void onMidiProgramChange(UsbMidiInputDevice sender, int cable, int channel, int program);
    void onMidiChannelAftertouch(UsbMidiInputDevice sender, int cable, int channel, int pressure);
    void onMidiPitchWheel(UsbMidiInputDevice sender, int cable, int channel, int amount);
    void onMidiSystemExclusive(UsbMidiInputDevice sender, int cable, byte[] systemExclusive);
    void onMidiSystemCommonMessage(UsbMidiInputDevice sender, int cable, byte[] bytes);
    void onMidiSingleByte(UsbMidiInputDevice sender, int cable, int byte1);
    void onMidiTimeCodeQuarterFrame(UsbMidiInputDevice sender, int cable, int timing);
    void onMidiSongSelect(UsbMidiInputDevice sender, int cable, int song);
    void onMidiSongPositionPointer(UsbMidiInputDevice sender, int cable, int position);
    void onMidiTuneRequest(UsbMidiInputDevice sender, int cable);
    void onMidiTimingClock(UsbMidiInputDevice sender, int cable);
    void onMidiStart(UsbMidiInputDevice sender, int cable);
    void onMidiContinue(UsbMidiInputDevice sender, int cable);
    void onMidiStop(UsbMidiInputDevice sender, int cable);
    void onMidiActiveSensing(UsbMidiInputDevice sender, int cable);
    void onMidiReset(UsbMidiInputDevice sender, int cable);
    void onMidiRPNReceived(UsbMidiInputDevice sender, int cable, int channel, int function, int value);
    void onMidiNRPNReceived(UsbMidiInputDevice sender, int cable, int channel, int function, int value);
    void onMidiRPNReceived(UsbMidiInputDevice sender, int cable, int channel, int function, int value, int increment);
    void onMidiNRPNReceived(UsbMidiInputDevice sender, int cable, int channel, int function, int value, int increment);
    void onMidiMiscellaneousFunctionCodes(UsbMidiInputDevice sender, int cable, int byte1, int byte2, int byte3);
    void onMidiCableEvents(UsbMidiInputDevice sender, int cable, int byte1, int byte2, int byte3);
}
