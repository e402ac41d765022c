/*
 * Stand-in for the Bluetooth LE MIDI library's output device (no device is here): each send
 * becomes the MIDI bytes the link would carry, kept in order for getSentBytes().
 */
package dcm.pianomidibleusb.blemidi.device;

import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;

public class BleMidiOutputDevice {
    private final BluetoothDevice device;
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    public BleMidiOutputDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getDeviceAddress() {
        return device.getAddress();
    }

    public synchronized byte[] getSentBytes() {
        return sent.toByteArray();
    }

    private synchronized void send(int... bytes) {
        for (int b : bytes) {
            sent.write(b);
        }
    }

    public void sendMidiNoteOn(int channel, int note, int velocity) {
        send(0x90 | (channel & 0x0F), note & 0x7F, velocity & 0x7F);
    }

    public void sendMidiNoteOff(int channel, int note, int velocity) {
        send(0x80 | (channel & 0x0F), note & 0x7F, velocity & 0x7F);
    }

    public void sendMidiControlChange(int channel, int function, int value) {
        send(0xB0 | (channel & 0x0F), function & 0x7F, value & 0x7F);
    }

    public void sendMidiProgramChange(int channel, int program) {
        send(0xC0 | (channel & 0x0F), program & 0x7F);
    }
}
