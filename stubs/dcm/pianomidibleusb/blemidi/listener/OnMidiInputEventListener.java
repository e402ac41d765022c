/*
 * Stand-in for the Bluetooth LE MIDI library's input listener (no registry serves the library):
 * the calls a BleMidiInputDevice makes for each MIDI message it receives.
 */
package dcm.pianomidibleusb.blemidi.listener;

import dcm.pianomidibleusb.blemidi.device.BleMidiInputDevice;

public interface OnMidiInputEventListener {
    void onMidiNoteOn(BleMidiInputDevice sender, int channel, int note, int velocity);
    void onMidiNoteOff(BleMidiInputDevice sender, int channel, int note, int velocity);
    void onMidiPolyphonicAftertouch(BleMidiInputDevice sender, int channel, int note, int pressure);
    void onMidiControlChange(BleMidiInputDevice sender, int channel, int function, int value);
    void onMidiProgramChange(BleMidiInputDevice sender, int channel, int program);
    void onMidiChannelAftertouch(BleMidiInputDevice sender, int channel, int pressure);
    void onMidiPitchWheel(BleMidiInputDevice sender, int channel, int amount);
    void onMidiSystemExclusive(BleMidiInputDevice sender, byte[] systemExclusive);
    void onMidiTimeCodeQuarterFrame(BleMidiInputDevice sender, int timing);
    void onMidiSongSelect(BleMidiInputDevice sender, int song);
    void onMidiSongPositionPointer(BleMidiInputDevice sender, int position);
    void onMidiTuneRequest(BleMidiInputDevice sender);
    void onMidiTimingClock(BleMidiInputDevice sender);
    void onMidiStart(BleMidiInputDevice sender);
    void onMidiContinue(BleMidiInputDevice sender);
    void onMidiStop(BleMidiInputDevice sender);
    void onMidiActiveSensing(BleMidiInputDevice sender);
    void onMidiReset(BleMidiInputDevice sender);
    void onRPNMessage(BleMidiInputDevice sender, int channel, int function, int value);
    void onNRPNMessage(BleMidiInputDevice sender, int channel, int function, int value);
}
