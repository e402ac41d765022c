/*
 * Stand-in for the USB MIDI library's input device (no registry serves the library and no device
 * is here). receive() takes the 4-byte USB-MIDI event packets the link would deliver and turns them
 * into listener calls on the caller's thread; findDevices() lists UsbManager's devices.
 */
package dcm.pianomidibleusb.usbmidi.device;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import dcm.pianomidibleusb.usbmidi.listener.OnMidiUsbInputEventListener;

import java.util.ArrayList;
import java.util.List;

public class UsbMidiInputDevice {
    private final UsbDevice device;
    private OnMidiUsbInputEventListener listener;

    public UsbMidiInputDevice(UsbDevice device) {
        this.device = device;
    }

    public static List<UsbDevice> findDevices(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(manager.getDeviceList().values());
    }

    public String getDeviceName() {
        return device.getDeviceName();
    }

    public void setMidiEventListener(OnMidiUsbInputEventListener listener) {
        this.listener = listener;
    }

    /** USB-MIDI event packets: cable number and code index, then three MIDI bytes. */
    public void receive(byte[] packets) {
        for (int i = 0; i + 3 < packets.length; i += 4) {
            if (listener != null) {
                dispatch((packets[i] >> 4) & 0x0F, packets[i] & 0x0F, packets[i + 1] & 0xFF,
                        packets[i + 2] & 0xFF, packets[i + 3] & 0xFF);
            }
        }
    }

    private void dispatch(int cable, int codeIndex, int b1, int b2, int b3) {
        int channel = b1 & 0x0F;
        switch (codeIndex) {
            case 0x0: listener.onMidiMiscellaneousFunctionCodes(this, cable, b1, b2, b3); break;
            case 0x1: listener.onMidiCableEvents(this, cable, b1, b2, b3); break;
            case 0x2: case 0x3:
                if (b1 == 0xF1) listener.onMidiTimeCodeQuarterFrame(this, cable, b2);
                else if (b1 == 0xF2) listener.onMidiSongPositionPointer(this, cable, b2 | (b3 << 7));
                else if (b1 == 0xF3) listener.onMidiSongSelect(this, cable, b2);
                else listener.onMidiSystemCommonMessage(this, cable, new byte[] {(byte) b1, (byte) b2, (byte) b3});
                break;
            case 0x4: case 0x7:
                listener.onMidiSystemExclusive(this, cable, new byte[] {(byte) b1, (byte) b2, (byte) b3});
                break;
            case 0x5: singleByte(cable, b1); break;
            case 0x6: listener.onMidiSystemExclusive(this, cable, new byte[] {(byte) b1, (byte) b2}); break;
            case 0x8: listener.onMidiNoteOff(this, cable, channel, b2, b3); break;
            case 0x9:
                if (b3 == 0) listener.onMidiNoteOff(this, cable, channel, b2, b3);
                else listener.onMidiNoteOn(this, cable, channel, b2, b3);
                break;
            case 0xA: listener.onMidiPolyphonicAftertouch(this, cable, channel, b2, b3); break;
            case 0xB: listener.onMidiControlChange(this, cable, channel, b2, b3); break;
            case 0xC: listener.onMidiProgramChange(this, cable, channel, b2); break;
            case 0xD: listener.onMidiChannelAftertouch(this, cable, channel, b2); break;
            case 0xE: listener.onMidiPitchWheel(this, cable, channel, b2 | (b3 << 7)); break;
            case 0xF: singleByte(cable, b1); break;
        }
    }

    private void singleByte(int cable, int b) {
        switch (b) {
            case 0xF6: listener.onMidiTuneRequest(this, cable); break;
            case 0xF8: listener.onMidiTimingClock(this, cable); break;
            case 0xFA: listener.onMidiStart(this, cable); break;
            case 0xFB: listener.onMidiContinue(this, cable); break;
            case 0xFC: listener.onMidiStop(this, cable); break;
            case 0xFE: listener.onMidiActiveSensing(this, cable); break;
            case 0xFF: listener.onMidiReset(this, cable); break;
            default: listener.onMidiSingleByte(this, cable, b); break;
        }
    }
}
