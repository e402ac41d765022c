/*
 * Lets the user set up playback of the MIDI file held in PlayMidiActivity.midifile: which tracks
 * play or show as sheet music, speed, output to an external instrument, wait mode, one or two
 * staffs with their clefs, and whether this screen shows again. onCreate seeds every control from
 * static fields of PlayMidiActivity, MainActivity and ConnectionActivity. The confirm button, the
 * back key and the up arrow all go through confirm(), which checks the track choice. If the check
 * passes, setSettingAndPlay() writes the values back to those statics, calls onResume on the
 * playing activity and closes this screen.
 */
package dcm.pianomidibleusb.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.guicomponent.TracksTable;
import dcm.pianomidibleusb.midiplayer.MidiPlayer;
import dcm.pianomidibleusb.midiplayer.sheetmusic.MusicSymbol.EClef;

public class SelectTrackActivity extends AppCompatActivity {
    private LinearLayout layoutSelectTrack;
    private TracksTable tracksTable;
    private SeekBar seekBarSpeed;
    private TextView speedText;
    private Switch switchOutput;
    private Switch switchWaitMode;
    private Switch switchTwoStaffs;
    private CheckBox cbAlwaysShow;
    private Spinner spinnerClef1;
    private Spinner spinnerClef2;
    private LinearLayout layoutClef2;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setLogo(R.mipmap.ic_launcher);
            actionBar.setDisplayUseLogoEnabled(true);
        }
        setContentView(R.layout.activity_select_track);
        layoutSelectTrack = (LinearLayout) findViewById(R.id.layout_select_track);
        // PlayMidiActivity.midifile must already be loaded. The table reads its tracks here and
        // later applies its own selection and transposition.
        tracksTable = new TracksTable(this, PlayMidiActivity.midifile.getTracks());
        LinearLayout.LayoutParams llp =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER;
        tracksTable.setLayoutParams(llp);
        layoutSelectTrack.addView(tracksTable);
        //------------------------
        seekBarSpeed = (SeekBar)findViewById(R.id.speed);
        // The progress is set before the listener is attached, so no change callback fires while
        // speedText is still unassigned. Moving this after the listener would make
        // onProgressChanged reach a null label.
        seekBarSpeed.setProgress(PlayMidiActivity.speed);
        seekBarSpeed.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // The label shows the speed that is stored, as the initial label does:
                        // progress 57 gives "x1.07".
                        speedText.setText(getString(R.string.speed).concat(" x").concat(String.format("%.2f", 0.5 + progress/100.) ));
                    }
                });

        speedText = (TextView)findViewById(R.id.speedText);
        // Same formula as the listener: progress 0 reads "x0.50" and progress 50 reads "x1.00".
        speedText.setText(getString(R.string.speed).concat(" x").concat(String.format("%.2f", 0.5 + seekBarSpeed.getProgress()/100.) ));
        //----------------------------------------------------------------------------
        switchOutput = (Switch)findViewById(R.id.outputOnPiano);
        // The switch starts on only when playback is not routed to the Android device and a MIDI
        // device is connected. confirm() copies its state to MidiPlayer whatever the outcome of
        // its checks.
        switchOutput.setChecked(!MainActivity.isPlayOnAndroid && ConnectionActivity.isConnectMIDIDevice());
        //----------------------------
        switchWaitMode = (Switch)findViewById(R.id.switchWaitMode);

        switchWaitMode.setChecked(PlayMidiActivity.isWaitMode);
        switchWaitMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Toggling wait mode resets the table to the defaults for that mode instead of
                // keeping the current track choices.
                if ( b)
                    tracksTable.setDefaultWaitMode();
                else
                    tracksTable.setDefaultAll();
            }
        });

        tracksTable.setWaitMode(PlayMidiActivity.isWaitMode);
        // When the stored wait mode is on and the table already reports a track set both to play
        // and to show, the wait-mode defaults are applied at once. That is the same combination
        // confirm() rejects in wait mode.
        if (PlayMidiActivity.isWaitMode && tracksTable.isSelectTrackPlayAndSheet())
            tracksTable.setDefaultWaitMode();

        //------------------------------------------
        layoutClef2 = (LinearLayout)findViewById(R.id.layout_clef2);

        switchTwoStaffs = (Switch)findViewById(R.id.switchTwoStaffs);
        // setChecked runs before the listener is attached, so the listener never sees this initial
        // state. For that reason the label here and the clef-2 visibility at the end of this block
        // are set by hand.
        switchTwoStaffs.setChecked(PlayMidiActivity.isTwoStaff);
        switchTwoStaffs.setText(PlayMidiActivity.isTwoStaff ? R.string.two_staffs : R.string.one_staff);
        switchTwoStaffs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                if (isChecked) {
                    switchTwoStaffs.setText(R.string.two_staffs);
                    layoutClef2.setVisibility(View.VISIBLE);
                }
                else {
                    switchTwoStaffs.setText(R.string.one_staff);
                    layoutClef2.setVisibility(View.GONE);
                }
            }
        });
        layoutClef2.setVisibility(PlayMidiActivity.isTwoStaff ? View.VISIBLE : View.GONE);
        //----------------------------------------------------------------------------
        String[] list = new String[EClef.values().length];
        for (int i = 0; i < list.length; i++) {
            list[i] = EClef.values()[i].toString();
        }
        // One adapter serves both spinners; each spinner keeps its own selection.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        spinnerClef1 = (Spinner)findViewById(R.id.spinnerClef1);
        spinnerClef2 = (Spinner)findViewById(R.id.spinnerClef2);

        spinnerClef1.setAdapter(adapter);
        spinnerClef2.setAdapter(adapter);

        spinnerClef1.setSelection(PlayMidiActivity.clef1.ordinal());
        spinnerClef2.setSelection(PlayMidiActivity.clef2.ordinal());
        //----------------------------------------
        cbAlwaysShow = (CheckBox)findViewById(R.id.cbAlwaysShow);
        // With no stored value the box starts checked.
        cbAlwaysShow.setChecked(this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getBoolean("ShowSettingMidi", true));

        //----------------------------------------
        Button btnConfirm = (Button)findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    @Override
    public void onBackPressed() {
        confirm();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home case still falls through to the superclass, and its result is returned.
        if (id == android.R.id.home) {
            confirm();
        }
        return super.onOptionsItemSelected(item);
    }

    //---------------------------------------------
    private void confirm () {
        // Checks run in order, and only the first failing one shows its alert. The output flag is
        // stored before any check, so it changes even when an alert keeps the user here. Example:
        // wait mode off with no track set to play gives the select-track-to-play alert; wait mode
        // on with a track set both to play and to show gives the play-or-sheet alert instead.
        MidiPlayer.isOutputOnBLEUsb = switchOutput.isChecked();
        if (tracksTable.isNoTrackSelected())
            showAlertNoTrackSelected();
        else if (!switchWaitMode.isChecked() && tracksTable.isNoTrackPlay())
            showAlertSelectTrackToPlay();
        else if (switchWaitMode.isChecked() && tracksTable.isSelectTrackPlayAndSheet())
            showAlertSelectTrackOnlyPlayOrSheet();
        else if (switchOutput.isChecked() && !ConnectionActivity.isConnectMIDIDevice() && !tracksTable.isNoTrackPlay())
            showAlertOutputOnInstrumentWitoutConnection();
        else {
            setSettingAndPlay();
        }
    }

    private void setSettingAndPlay () {
        // The checkbox is kept in the package-named private preferences, not in the default
        // preferences that SettingsActivity uses. It is saved on every way out of this screen,
        // the warning about a missing connection included.
        SharedPreferences.Editor editor = this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putBoolean("ShowSettingMidi", cbAlwaysShow.isChecked());
        editor.apply();
        // Speed is stored as the raw seek-bar position, not as the multiplier the label shows.
        PlayMidiActivity.speed = seekBarSpeed.getProgress();

        // The table applies its track selection first and then its transposition; this screen
        // reads neither back.
        tracksTable.setSelectedTrack();
        tracksTable.setTracksTranspose();

        PlayMidiActivity.isTwoStaff = switchTwoStaffs.isChecked();
        PlayMidiActivity.isWaitMode = switchWaitMode.isChecked();
        // Positions map back to clefs through the same ordinal order used to fill the spinners.
        PlayMidiActivity.clef1 = EClef.values()[spinnerClef1.getSelectedItemPosition()];
        PlayMidiActivity.clef2 = EClef.values()[spinnerClef2.getSelectedItemPosition()];
        // Every static is written before onResume is called directly on the playing activity,
        // which requires globalActivity to be set; finish() follows.
        PlayMidiActivity.globalActivity.onResume();

        finish();
    }

    private void showAlertOutputOnInstrumentWitoutConnection () {
        // Yes goes on with setSettingAndPlay despite the missing connection. No only closes the
        // dialog and leaves the user on this screen with the other settings unsaved.
        new AlertDialog.Builder(SelectTrackActivity.this)
                .setTitle(R.string.disconnected)
                .setMessage(R.string.output_on_instrument_without_connection)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSettingAndPlay();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .setIcon(R.drawable.ic_warning)
                .create()
                .show();
    }

    private void showAlertSelectTrackOnlyPlayOrSheet () {
        new AlertDialog.Builder(SelectTrackActivity.this)
                .setTitle(R.string.select_track)
                .setMessage(R.string.select_one_track_play_or_sheet)
                .setPositiveButton("OK", null)
                .setIcon(R.drawable.ic_warning)
                .create()
                .show();
    }

    private void showAlertNoTrackSelected () {
        new AlertDialog.Builder(SelectTrackActivity.this)
                .setTitle(R.string.select_track)
                .setMessage(R.string.select_one_track)
                .setPositiveButton("OK", null)
                .setIcon(R.drawable.ic_warning)
                .create()
                .show();
    }

    private void showAlertSelectTrackToPlay () {
        new AlertDialog.Builder(SelectTrackActivity.this)
                .setTitle(R.string.select_track_to_play)
                .setMessage(R.string.select_one_track_to_play)
                .setPositiveButton("OK", null)
                .setIcon(R.drawable.ic_warning)
                .create()
                .show();
    }

    private void showAlertEnableOutputOnPiano () {
        new AlertDialog.Builder(SelectTrackActivity.this)
                .setTitle(R.string.wait_mode)
                .setMessage(R.string.wait_mode_work_only)
                .setPositiveButton("OK", null)
                .setIcon(R.drawable.ic_warning)
                .create()
                .show();
    }
}
