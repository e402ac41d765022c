/*
 * Stand-in for the Bluetooth LE MIDI library's input device (no registry serves the library and no
 * device is here). receive() takes the MIDI bytes the link would deliver and turns them into
 * listener calls on the caller's thread; findDevices() lists the devices that the Bluetooth
 * adapter reports.
 */
package dcm.pianomidibleusb.blemidi.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import dcm.pianomidibleusb.blemidi.listener.OnMidiInputEventListener;

import java.util.ArrayList;
import java.util.List;

public class BleMidiInputDevice {
    private final BluetoothDevice device;
    private OnMidiInputEventListener listener;
    private int status;

    public BleMidiInputDevice(BluetoothDevice device) {
        this.device = device;
    }

    public static List<BluetoothDevice> findDevices(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(adapter.getBondedDevices());
    }

    public String getDeviceName() {
        return device.getName() == null ? device.getAddress() : device.getName();
    }

    public String getDeviceAddress() {
        return device.getAddress();
    }

    public void setOnMidiInputEventListener(OnMidiInputEventListener listener) {
        this.listener = listener;
    }

    /** MIDI messages as the link delivers them; running status is kept between calls. */
    public void receive(byte[] bytes) {
        int i = 0;
        while (i < bytes.length) {
            int b = bytes[i] & 0xFF;
            if (b >= 0xF8) {
                realTime(b);
                i++;
                continue;
            }
            if (b == 0xF0) {
                int end = i + 1;
                while (end < bytes.length && (bytes[end] & 0xFF) != 0xF7) {
                    end++;
                }
                byte[] sysex = java.util.Arrays.copyOfRange(bytes, i, Math.min(end + 1, bytes.length));
                if (listener != null) listener.onMidiSystemExclusive(this, sysex);
                i = end + 1;
                continue;
            }
            if (b >= 0x80) {
                status = b;
                i++;
            }
            int length = (status & 0xF0) == 0xC0 || (status & 0xF0) == 0xD0 || status == 0xF1 || status == 0xF3 ? 1
                    : status == 0xF6 ? 0 : 2;
            if (status == 0 || i + length > bytes.length) {
                return;
            }
            int d1 = length > 0 ? bytes[i] & 0x7F : 0;
            int d2 = length > 1 ? bytes[i + 1] & 0x7F : 0;
            i += length;
            if (listener != null) dispatch(status, d1, d2);
        }
    }

    private void dispatch(int status, int d1, int d2) {
        int channel = status & 0x0F;
        switch (status & 0xF0) {
            case 0x80: listener.onMidiNoteOff(this, channel, d1, d2); return;
            case 0x90:
                if (d2 == 0) listener.onMidiNoteOff(this, channel, d1, d2);
                else listener.onMidiNoteOn(this, channel, d1, d2);
                return;
            case 0xA0: listener.onMidiPolyphonicAftertouch(this, channel, d1, d2); return;
            case 0xB0: listener.onMidiControlChange(this, channel, d1, d2); return;
            case 0xC0: listener.onMidiProgramChange(this, channel, d1); return;
            case 0xD0: listener.onMidiChannelAftertouch(this, channel, d1); return;
            case 0xE0: listener.onMidiPitchWheel(this, channel, d1 | (d2 << 7)); return;
        }
        switch (status) {
            case 0xF1: listener.onMidiTimeCodeQuarterFrame(this, d1); break;
            case 0xF2: listener.onMidiSongPositionPointer(this, d1 | (d2 << 7)); break;
            case 0xF3: listener.onMidiSongSelect(this, d1); break;
            case 0xF6: listener.onMidiTuneRequest(this); break;
        }
    }

    private void realTime(int b) {
        if (listener == null) return;
        switch (b) {
            case 0xF8: listener.onMidiTimingClock(this); break;
            case 0xFA: listener.onMidiStart(this); break;
            case 0xFB: listener.onMidiContinue(this); break;
            case 0xFC: listener.onMidiStop(this); break;
            case 0xFE: listener.onMidiActiveSensing(this); break;
            case 0xFF: listener.onMidiReset(this); break;
        }
    }
}
