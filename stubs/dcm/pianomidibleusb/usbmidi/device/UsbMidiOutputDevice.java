/*
 * Stand-in for the USB MIDI library's output device (no device is here): each send becomes the
 * 4-byte USB-MIDI event packet the link would carry, kept in order for getSentBytes().
 */
package dcm.pianomidibleusb.usbmidi.device;

import android.hardware.usb.UsbDevice;

import java.io.ByteArrayOutputStream;

public class UsbMidiOutputDevice {
    private final UsbDevice device;
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    public UsbMidiOutputDevice(UsbDevice device) {
        this.device = device;
    }

    public String getDeviceName() {
        return device.getDeviceName();
    }

    public synchronized byte[] getSentBytes() {
        return sent.toByteArray();
    }

    private synchronized void send(int cable, int status, int data1, int data2) {
        sent.write(((cable & 0x0F) << 4) | (status >> 4));
        sent.write(status);
        sent.write(data1 & 0x7F);
        sent.write(data2 & 0x7F);
    }

    public void sendMidiNoteOn(int cable, int channel, int note, int velocity) {
        send(cable, 0x90 | (channel & 0x0F), note, velocity);
    }

    public void sendMidiNoteOff(int cable, int channel, int note, int velocity) {
        send(cable, 0x80 | (channel & 0x0F), note, velocity);
    }

    public void sendMidiControlChange(int cable, int channel, int function, int value) {
        send(cable, 0xB0 | (channel & 0x0F), function, value);
    }

    public void sendMidiProgramChange(int cable, int channel, int program) {
        send(cable, 0xC0 | (channel & 0x0F), program, 0);
    }
}
