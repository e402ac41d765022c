/*
 * Tests the connection tab against a shadowed Bluetooth adapter holding one bonded device. It
 * checks that tapping the list connects and disconnects, that the play-on-device switch works, and
 * which MIDI bytes reach the device from the keyboard, the program buttons, the player and an
 * incoming volume change. Incoming messages are fed through the input device and checked on the
 * keyboard, the preferences, the synthesizer and the recording list. A last test covers the
 * location request behind scanning, and checks that each static send helper returns false when no
 * device is connected.
 */
package dcm.pianomidibleusb.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import dcm.pianomidibleusb.AppTest;
import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.midiplayer.MidiPlayer;
import dcm.pianomidibleusb.piano.KeyboardView;
import dcm.pianomidibleusb.settings.ProgramChangeSetting;
import dcm.pianomidibleusb.sound.SoftSynthesizer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectionTest extends AppTest {
    private ConnectionActivity connection;

    @Before
    public void deviceInRange() {
        // The permission and the bonded device are set up before menu() opens the tab, so the
        // device is in place when the tab builds its list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Stage piano");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        menu(R.id.action_ble);
        connection = (ConnectionActivity) currentTab();
    }

    private ListView devices() {
        return (ListView) connection.findViewById(R.id.listDevices);
    }

    private Switch playOnDevice() {
        return (Switch) connection.findViewById(R.id.switchPlayOnDevice);
    }

    private void tapDevice() {
        // Clicks the first and only row; the same tap connects or disconnects depending on the
        // current state.
        shadowOf(devices()).performItemClick(0);
        idle();
    }

    @Test
    public void deviceIsListedAndConnectsAndItsChoiceComesBack() {
        assertEquals(1, devices().getCount());
        // The row's label puts BLE in front of the device name.
        assertEquals("BLE Stage piano", devices().getItemAtPosition(0));
        tapDevice();
        assertNotNull(ConnectionActivity.midiInputDevice);
        assertTrue(ConnectionActivity.isConnectMIDIDevice());
        playOnDevice().setChecked(false);
        assertFalse(MainActivity.isPlayOnAndroid);

        // A second tap disconnects and clears the output device.
        tapDevice();
        assertNull(ConnectionActivity.midiOutputDevice);
        assertFalse(ConnectionActivity.isConnectMIDIDevice());
        playOnDevice().setChecked(true);
        // Reconnecting after the switch was checked leaves it unchecked, and sound still does not
        // go to Android.
        tapDevice();
        assertFalse(playOnDevice().isChecked());
        assertFalse(MainActivity.isPlayOnAndroid);
    }

    @Test
    public void keyboardAndProgramChangesReachTheInstrument() {
        tapDevice();
        playOnDevice().setChecked(false);
        menu(R.id.action_pc);
        ProgramChangeActivity pc = (ProgramChangeActivity) currentTab();
        KeyboardView keyboard = (KeyboardView) pc.findViewById(R.id.piano);
        // The keys get their places when the keyboard is first drawn.
        keyboard.draw(new Canvas(Bitmap.createBitmap(keyboard.getWidth(), keyboard.getHeight(), Bitmap.Config.ARGB_8888)));
        // Touches near the bottom of the keyboard at its horizontal middle; exactly one three-byte
        // note-on, status 0x90 on channel 1, is sent.
        touch(keyboard, MotionEvent.ACTION_DOWN, keyboard.getWidth() / 2f, keyboard.getHeight() * 0.9f);
        byte[] sent = ConnectionActivity.midiOutputDevice.getSentBytes();
        assertEquals(3, sent.length);
        assertEquals((byte) 0x90, sent[0]);

        // The first view under the centre layout that is tagged with a program setting serves as a
        // program button.
        View program = views(pc.findViewById(R.id.centerLayout), v -> v.getTag() instanceof ProgramChangeSetting).get(0);
        int number = ((ProgramChangeSetting) program.getTag()).getProgramChangeBleUsb();
        // Lifting a finger on the button selects the program. The last eight bytes sent are bank
        // select MSB and LSB (controllers 0 and 32), both set to 0, followed by a program change
        // to the setting's number, all on channel 1.
        touch(program, MotionEvent.ACTION_UP, 1, 1);
        sent = ConnectionActivity.midiOutputDevice.getSentBytes();
        byte[] last = java.util.Arrays.copyOfRange(sent, sent.length - 8, sent.length);
        assertArrayEquals(new byte[] {(byte) 0xB0, 0, 0, (byte) 0xB0, 32, 0, (byte) 0xC0, (byte) number}, last);

        // The volume slider runs 0..100 and sends what it shows: controller value 64 moves it to
        // 50, which goes out as 63 on every channel.
        int before = sent.length;
        // Controller 7 is channel volume, fed in as if the instrument had sent it.
        ConnectionActivity.midiInputDevice.receive(new byte[] {(byte) 0xB0, 7, 64});
        idle();
        sent = ConnectionActivity.midiOutputDevice.getSentBytes();
        // One three-byte volume message for each of the 16 channels.
        assertEquals(before + 16 * 3, sent.length);
        for (int i = before; i < sent.length; i += 3) {
            assertArrayEquals(new byte[] {7, 63}, java.util.Arrays.copyOfRange(sent, i + 1, i + 3));
        }
    }

    @Test
    public void fileWithOutputOnTheInstrumentIsSentToIt() {
        tapDevice();
        // Routes the player's output to the connected device.
        MidiPlayer.isOutputOnBLEUsb = true;
        menu(R.id.action_play);
        // The player's second child is the play button.
        player().getChildAt(1).performClick();
        // After 700 ms the first note of the default piece, E5 (76), has been sent with velocity
        // 80.
        advance(700);
        player().stop(false);
        byte[] sent = ConnectionActivity.midiOutputDevice.getSentBytes();
        assertArrayEquals(new byte[] {(byte) 0x90, 76, 80}, java.util.Arrays.copyOf(sent, 3));
    }

    @Test
    public void incomingMessagesLightTheKeyboardAndAreRecorded() {
        tapDevice();
        menu(R.id.action_play);
        // A note-on for note 60 at velocity 100 and sustain pedal (controller 64) at 127, sent in
        // one packet.
        ConnectionActivity.midiInputDevice.receive(new byte[] {(byte) 0x90, 60, 100, (byte) 0xB0, 64, 127});
        idle();
        KeyboardView keyboard = (KeyboardView) field(PlayMidiActivity.class, PlayMidiActivity.globalActivity, "keyboardView");
        assertEquals(100, noteStatus(keyboard)[60]);
        // The controller value is stored in the default preferences, with the controller number as
        // its key.
        assertEquals(127, android.preference.PreferenceManager.getDefaultSharedPreferences(main).getInt("64", 0));

        // The software synthesizer is set up before the program change so its program can be read
        // back from channel 0.
        SoftSynthesizer synth = softSynthesizer();
        menu(R.id.action_pc);
        // A program change on channel 1 takes effect without idle(), so it is applied as soon as
        // it is received on this tab.
        ConnectionActivity.midiInputDevice.receive(new byte[] {(byte) 0xC0, 5});
        assertEquals(5, synth.getChannels()[0].getProgram());

        menu(R.id.action_rec);
        // A note-on on channel 2 received while the Rec tab is shown becomes the last recorded
        // event.
        ConnectionActivity.midiInputDevice.receive(new byte[] {(byte) 0x91, 62, 90});
        idle();
        assertEquals(62, RecActivity.midiEvents.get(RecActivity.midiEvents.size() - 1).getNoteNumber());
    }

    @Test
    public void scanAsksForLocationAndNoDeviceSendsNothing() {
        // With the GPS provider off, scanning goes on to the location settings once the permission
        // has been granted.
        shadowOf((LocationManager) connection.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        connection.findViewById(R.id.btnScan).performClick();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission result, request code 1 and grant 0 (PERMISSION_GRANTED), is delivered by
        // hand to the host.
        main.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        Intent started;
        // The permission request is itself recorded as a started activity, so those intents are
        // skipped to reach the settings intent.
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());

        // No device was tapped in this test, so every helper reports failure.
        assertFalse(ConnectionActivity.sendMidiNoteOn(60, 100));
        assertFalse(ConnectionActivity.sendMidiNoteOff(60, 0));
        assertFalse(ConnectionActivity.sendMidiNoteOffAndOn(60, 0, 62, 100));
        assertFalse(ConnectionActivity.sendMidiControlChange(64, 127));
        assertFalse(ConnectionActivity.sendMidiControlChangeAllChannels(123, 0));
        assertFalse(ConnectionActivity.sendMidiBankSelectAndProgramChange(0, 0, 5));
    }
}
