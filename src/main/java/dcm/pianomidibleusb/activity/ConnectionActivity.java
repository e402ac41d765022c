/*
 * Keeps the connected devices in four static fields shared by the whole app: a BLE input/output
 * pair or a USB pair. toggleConnection clears all four and then sets at most one pair. The static
 * send methods write to whichever output is set and return whether any output exists. A scan runs
 * through btnScan, then startScan, the location permission and initStartScan, and ends in
 * listDevices. listDevices rebuilds the shown labels and the device objects in the same order.
 */
package dcm.pianomidibleusb.activity;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.blemidi.device.BleMidiInputDevice;
import dcm.pianomidibleusb.blemidi.device.BleMidiOutputDevice;
import dcm.pianomidibleusb.usbmidi.device.UsbMidiInputDevice;
import dcm.pianomidibleusb.usbmidi.device.UsbMidiOutputDevice;
import dcm.pianomidibleusb.util.InstrumentManager;

import java.util.ArrayList;

/**
 * The Connection tab: lists the Bluetooth LE and USB MIDI devices, connects or disconnects one on
 * a tap, and holds the connected devices that the other tabs listen to and send through. The
 * "play on this device" switch is MainActivity.isPlayOnAndroid, remembered per device.
 */
public class ConnectionActivity extends AppCompatActivity implements ITabActivity {

    /**
     * Set in pairs by toggleConnection and cleared together by disconnect. Only the two output
     * fields decide isConnectMIDIDevice and receive the sent messages.
     */
    public static BleMidiInputDevice midiInputDevice;
    public static UsbMidiInputDevice midiUsbInputDevice;
    public static BleMidiOutputDevice midiOutputDevice;
    public static UsbMidiOutputDevice midiUsbOutputDevice;

    /** Mode stored per device by InstrumentManager: 1 plays on this device, 0 on the instrument. */
    private static final int MODE_ON_DEVICE = 1;
    private static final int MODE_ON_INSTRUMENT = 0;

    /** The address or USB name of the connected device, null when none is. */
    private static String connectedAddress() {
        // BLE is checked first. After toggleConnection only one pair is ever set, so the order
        // picks nothing over the other.
        if (midiOutputDevice != null) {
            return midiOutputDevice.getDeviceAddress();
        }
        return midiUsbOutputDevice != null ? midiUsbOutputDevice.getDeviceName() : null;
    }

    private Switch switchPlayOnDevice;
    /**
     * Index-aligned with the adapter's labels: listDevices fills both in the same order, so the
     * clicked position indexes this list directly.
     */
    private final ArrayList<Object> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);
        switchPlayOnDevice = (Switch) findViewById(R.id.switchPlayOnDevice);
        switchPlayOnDevice.setChecked(MainActivity.isPlayOnAndroid);
        switchPlayOnDevice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // The global flag changes even with nothing connected. The mode is saved for a
                // device only when one is connected.
                MainActivity.isPlayOnAndroid = isChecked;
                if (connectedAddress() != null) {
                    InstrumentManager.saveInstrumentMode(ConnectionActivity.this, connectedAddress(),
                            isChecked ? MODE_ON_DEVICE : MODE_ON_INSTRUMENT);
                }
            }
        });
        // The adapter must exist before listDevices runs, because listDevices clears it and adds
        // to it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.listDevices);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggleConnection(devices.get(position));
            }
        });
        findViewById(R.id.btnScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });
        listDevices();
    }

    /**
     * Asks for the location permission that a Bluetooth scan needs, and for location services when
     * they are off. The permission result calls initStartScan.
     */
    private void startScan() {
        MainActivity.globalMainActivity.askLocationPermission(this);
        // Below Android M, or with the permission already granted, the list is refreshed at once.
        // Otherwise the refresh waits for the permission result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            initStartScan();
        }
    }

    public void initStartScan() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A disabled GPS provider only prompts the user. The list is refreshed either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && locationManager != null
                && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            MainActivity.globalMainActivity.askEnableGps();
        }
        listDevices();
    }

    /**
     * Rebuilds the list from scratch, BLE devices first and then USB devices, and puts a label at
     * the same index as each device.
     */
    private void listDevices() {
        devices.clear();
        adapter.clear();
        for (BluetoothDevice device : BleMidiInputDevice.findDevices(this)) {
            devices.add(device);
        }
        for (UsbDevice device : UsbMidiInputDevice.findDevices(this)) {
            devices.add(device);
        }
        for (Object device : devices) {
            adapter.add(label(device));
        }
    }

    private String label(Object device) {
        String name, address;
        if (device instanceof BluetoothDevice) {
            address = ((BluetoothDevice) device).getAddress();
            // A BLE device with no name shows its address instead.
            name = "BLE " + (((BluetoothDevice) device).getName() == null ? address : ((BluetoothDevice) device).getName());
        } else {
            address = ((UsbDevice) device).getDeviceName();
            name = "USB " + address;
        }
        // connectedAddress() is null when nothing is connected, and equals(null) is false, so no
        // label gets the check mark then.
        return address.equals(connectedAddress()) ? name + " \u2714" : name;
    }

    /**
     * A tap on the connected device disconnects it; a tap on another one connects that one in its
     * place. The tab in front then attaches its listeners to the new devices.
     */
    private void toggleConnection(Object device) {
        String address = device instanceof BluetoothDevice ? ((BluetoothDevice) device).getAddress()
                : ((UsbDevice) device).getDeviceName();
        // Computed before disconnect(), which clears the fields that connectedAddress() reads.
        boolean wasConnected = address.equals(connectedAddress());
        // The old device is always dropped first. A tap on the connected device therefore ends
        // with nothing connected, and a tap on another device swaps it in.
        disconnect();
        if (!wasConnected) {
            if (device instanceof BluetoothDevice) {
                midiInputDevice = new BleMidiInputDevice((BluetoothDevice) device);
                midiOutputDevice = new BleMidiOutputDevice((BluetoothDevice) device);
            } else {
                midiUsbInputDevice = new UsbMidiInputDevice((UsbDevice) device);
                midiUsbOutputDevice = new UsbMidiOutputDevice((UsbDevice) device);
            }
            // A negative mode means none was saved for this device, and the switch keeps its
            // state. If setChecked changes the switch, its listener also sets isPlayOnAndroid and
            // saves the same mode back for the new device.
            int mode = InstrumentManager.getSavedInstrumentMode(this, address);
            if (mode >= 0) {
                switchPlayOnDevice.setChecked(mode == MODE_ON_DEVICE);
            }
        }
        // Relabels the list so that the check mark moves to the new device, or disappears.
        listDevices();
        MainActivity.globalMainActivity.forceUpdateCurActivity();
    }

    private static void disconnect() {
        midiInputDevice = null;
        midiOutputDevice = null;
        midiUsbInputDevice = null;
        midiUsbOutputDevice = null;
    }

    public static boolean isConnectMIDIDevice() {
        return midiOutputDevice != null || midiUsbOutputDevice != null;
    }

    /**
     * The message goes to both outputs when both are set. USB adds MainActivity.usbCableNumber.
     * The result tells only whether an output exists, not whether the send succeeded.
     */
    private static boolean sendControlChange(int channel, int cc, int value) {
        if (midiOutputDevice != null) {
            midiOutputDevice.sendMidiControlChange(channel, cc, value);
        }
        if (midiUsbOutputDevice != null) {
            midiUsbOutputDevice.sendMidiControlChange(MainActivity.usbCableNumber, channel, cc, value);
        }
        return isConnectMIDIDevice();
    }

    public static boolean sendMidiControlChange(int cc, int value) {
        return sendControlChange(MainActivity.usbBleChannelOutNumber, cc, value);
    }

    public static boolean sendMidiControlChangeAllChannels(int cc, int value) {
        // Sends the control change on all 16 MIDI channels, 0 to 15.
        for (int channel = 0; channel < 16; channel++) {
            sendControlChange(channel, cc, value);
        }
        return isConnectMIDIDevice();
    }

    /**
     * The channel is always MainActivity.usbBleChannelOutNumber, the same one used by
     * sendMidiControlChange.
     */
    public static boolean sendMidiNoteOn(int note, int velocity) {
        if (midiOutputDevice != null) {
            midiOutputDevice.sendMidiNoteOn(MainActivity.usbBleChannelOutNumber, note, velocity);
        }
        if (midiUsbOutputDevice != null) {
            midiUsbOutputDevice.sendMidiNoteOn(MainActivity.usbCableNumber, MainActivity.usbBleChannelOutNumber, note, velocity);
        }
        return isConnectMIDIDevice();
    }

    public static boolean sendMidiNoteOff(int note, int velocity) {
        if (midiOutputDevice != null) {
            midiOutputDevice.sendMidiNoteOff(MainActivity.usbBleChannelOutNumber, note, velocity);
        }
        if (midiUsbOutputDevice != null) {
            midiUsbOutputDevice.sendMidiNoteOff(MainActivity.usbCableNumber, MainActivity.usbBleChannelOutNumber, note, velocity);
        }
        return isConnectMIDIDevice();
    }

    public static boolean sendMidiNoteOffAndOn(int oldNote, int oldVelocity, int newNote, int newVelocity) {
        // The old note is released before the new one starts. The result is that of the note on.
        sendMidiNoteOff(oldNote, oldVelocity);
        return sendMidiNoteOn(newNote, newVelocity);
    }

    /** Bank select MSB (CC 0) and LSB (CC 32), then the program change. */
    public static boolean sendMidiBankSelectAndProgramChange(int msb, int lsb, int program) {
        // Both bank select messages and the program change go out on usbBleChannelOutNumber. For
        // example, msb 0, lsb 1 and program 5 send CC 0 = 0, then CC 32 = 1, then program 5.
        sendMidiControlChange(0, msb);
        sendMidiControlChange(32, lsb);
        int channel = MainActivity.usbBleChannelOutNumber;
        if (midiOutputDevice != null) {
            midiOutputDevice.sendMidiProgramChange(channel, program);
        }
        if (midiUsbOutputDevice != null) {
            midiUsbOutputDevice.sendMidiProgramChange(MainActivity.usbCableNumber, channel, program);
        }
        return isConnectMIDIDevice();
    }

    @Override
    public void updateActivity() {
        // Refreshes the switch from the global flag and rebuilds the device list. The four methods
        // that follow do nothing for this tab.
        switchPlayOnDevice.setChecked(MainActivity.isPlayOnAndroid);
        listDevices();
    }

    @Override
    public void resetControllerAndNotes() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void updateControl(int cc, int value) {
    }

    @Override
    public void updateSettings() {
    }
}
