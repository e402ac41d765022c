/*
 * Loads a MIDI file and shows it as sheet music above an on-screen piano keyboard with a player
 * bar, and echoes notes from connected USB or BLE MIDI keyboards. Both onCreate and onResume call
 * loadSheet. It hides the layouts behind a spinner and parses the file on an AsyncTask, through
 * initDataSheet on a first load or loadFile on a resume. Back on the UI thread it decides from the
 * "isNewFile" preference whether to reset per-track settings, then displaySheet builds the views.
 * Much of the state is static (uri, title, midifile, speed, mode flags, per-track arrays), so it
 * outlives a single instance and can be set from other classes through the static setters.
 */
package dcm.pianomidibleusb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.blemidi.device.BleMidiInputDevice;
import dcm.pianomidibleusb.blemidi.listener.OnMidiInputEventListener;
import dcm.pianomidibleusb.midiplayer.FileUri;
import dcm.pianomidibleusb.midiplayer.MidiEvent;
import dcm.pianomidibleusb.midiplayer.MidiFile;
import dcm.pianomidibleusb.midiplayer.MidiFileException;
import dcm.pianomidibleusb.midiplayer.MidiOptions;
import dcm.pianomidibleusb.midiplayer.MidiPlayer;
import dcm.pianomidibleusb.midiplayer.MidiPlayerRuntime;
import dcm.pianomidibleusb.midiplayer.sheetmusic.MusicSymbol.ClefSymbol;
import dcm.pianomidibleusb.midiplayer.sheetmusic.MusicSymbol.EClef;
import dcm.pianomidibleusb.midiplayer.sheetmusic.MusicSymbol.TimeSymbol;
import dcm.pianomidibleusb.midiplayer.sheetmusic.SheetMusicView;
import dcm.pianomidibleusb.piano.KeyboardView;
import dcm.pianomidibleusb.piano.ScrollKeyboardN;
import dcm.pianomidibleusb.playstars.RatingDialog;
import dcm.pianomidibleusb.sound.midi.ShortMessage;
import dcm.pianomidibleusb.usbmidi.device.UsbMidiInputDevice;
import dcm.pianomidibleusb.usbmidi.listener.OnMidiUsbInputEventListener;

import java.util.zip.CRC32;

/**
 * The ITabActivity overrides below (updateActivity, resetControllerAndNotes, stop, updateControl,
 * updateSettings) are called from outside this class to keep this screen in step with the rest of
 * the app.
 */
public class PlayMidiActivity extends AppCompatActivity implements ITabActivity {

    // Sheet music being displayed
    public static final String MidiTitleID = "MidiTitleID";
    /**
     * Default source, a bundled asset, used until an intent carries data; initDataSheet replaces
     * it with the intent's data, and because it is static the choice persists for later instances
     * in the same process.
     */
    public static  Uri uri  = Uri.parse("file:///android_asset/Fur Elise -Beethoven.mid");
    /**
     * When null, the title is derived from the uri's last path segment up to its first dot:
     * "song.mid" gives "song", and "my.song.mid" gives "my".
     */
    public static  String title;
    /**
     * These flags are copied into the options on every loadFile, before saved per-file options are
     * merged over them.
     */
    public static boolean isTwoStaff = true;
    public static EClef clef1 = EClef.Default;
    public static EClef clef2 = EClef.Default;
    /**
     * Wait mode also changes the default track selection for a new file: the first two tracks are
     * displayed only and the rest are sounded only.
     */
    public static boolean isWaitMode = false;
    public static boolean isSelectMode = false;
    public static int pulseStart = -1;
    public static int pulseEnd = -1;
    /**
     * Set to null when parsing fails; onPostExecute checks this to skip building any views.
     */
    public static MidiFile midifile;
    /**
     * Reset to 50 on a fresh load and for a new file; it is copied into MidiPlayer.speed only when
     * loadSheet was given a title.
     */
    public static int speed;

    private MidiPlayer player;
    private SheetMusicView sheet;
    /**
     * Assigned in onCreate before anything else runs, so the rating dialog and other classes can
     * reach the current instance.
     */
    public static  PlayMidiActivity globalActivity;
    private MidiOptions options;
    /**
     * CRC32 of the raw file bytes, used in decimal form as the preference key for this file's
     * saved options, so the same content under another name finds the same settings.
     */
    private long midiCRC;
    private ProgressDialog progressDialog;
    private ImageButton showKeyboard;
    private ImageButton showSheet;
    /**
     * The two toggle handlers hide one pane only while the other is visible, so, starting with
     * both true, the sheet and the keyboard are never both hidden by them.
     */
    private boolean isShowSheet;
    private boolean isShowKeyboard;
    private LinearLayout layout;
    private LinearLayout layoutPlayerMidi;
    private LinearLayout layoutKeyboard;
    private KeyboardView keyboardView;
    private ScrollKeyboardN scrollKeyboard;
    /**
     * Pixel height of the scrolling mini keyboard, computed in displaySheet from screen height and
     * sheet ratio.
     */
    private int heightMiniKeyboard;
    /**
     * Upper bound in pixels on the base mini keyboard height before it is scaled by the sheet
     * ratio.
     */
    private static final int MAX_HEIGHT = 80;
    /**
     * Per-track overrides set through the static setters; when non-null, loadFile applies them
     * last, over defaults and saved options, and null leaves the options' own values.
     */
    private static  int[] instruments = null;
    private static  int[] tracksVolume = null;
    private static  int[] tracksTranspose = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both panes start visible so the toggle handlers begin from a consistent state.
        isShowSheet = true;
        isShowKeyboard = true;

        globalActivity = this;
        super.onCreate(savedInstanceState);
        // Keeps the screen on during playback and hides the status bar.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_play_midi_con_imm);

        layoutPlayerMidi = (LinearLayout) findViewById(R.id.layout_player_midi);
        layout = (LinearLayout) findViewById(R.id.layout_play_midi);

        // A null title with isResume false makes the background task run initDataSheet; onResume
        // then runs after onCreate and calls loadSheet again with isResume true.
        loadSheet(this,null, false);

        // The devices are null when nothing is connected, so registration is skipped for a missing
        // transport.
        if( ConnectionActivity.midiInputDevice != null){
            ConnectionActivity.midiInputDevice.setOnMidiInputEventListener(onMidiInputEventListener);
        }
        if( ConnectionActivity.midiUsbInputDevice != null){
            ConnectionActivity.midiUsbInputDevice.setMidiEventListener(onMidiUsbInputEventListener);
        }
    }

    // INIT DATA SHEET_MUSIC
    private void initDataSheet( ) {
        // Clef and time signature images must be loaded before SheetMusicView draws them.
        ClefSymbol.loadImages(this);
        TimeSymbol.loadImages(this);

        // An intent with data overrides the static uri; the title extra may be absent, leaving the
        // title null.
        if( this.getIntent() .getData() != null) {
            uri = this.getIntent().getData();
            title = this.getIntent().getStringExtra(MidiTitleID);
        }

        // Only when no title is known is one derived here; clearing "isNewFile" means a file
        // opened without a title extra skips the new-file reset in onPostExecute and is simply
        // displayed.
        if(title == null){
            title = uri.getLastPathSegment().split("\\.")[0];
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putBoolean("isNewFile", false);
            editor.apply();
        }
        
        // A fresh load clears the per-track arrays before it reads the file, so that values
        // chosen for a previous file are not applied to this one.
        instruments = null;
        tracksVolume = null;
        tracksTranspose = null;

        // Parsing must finish before the track lists below are built, since they are sized from
        // the parsed file's tracks.
        loadFile(title);
        // A fresh load shows and sounds every track at speed 50: with three tracks, indices 0, 1
        // and 2 are added to both lists.
        speed = 50;
        MidiPlayer.clearTrackToDisplay();
        MidiPlayer.clearTrackToSound();

        if(midifile!=null && midifile.getTracks()!=null) {
            int maxTracks = midifile.getTracks().size();
            for (int i = 0; i < maxTracks; i++) {
                MidiPlayer.addTrackToDisplay(i);
                MidiPlayer.addTrackToSound(i);
            }
        }
    }

    /**
     * Reads the bytes through FileUri, parses them, and builds options in layers where the later
     * ones win: the file's defaults, then activity preferences for scroll and shade colors, then
     * the static mode and clef flags, then the saved JSON for this file's CRC, then the static
     * per-track arrays. It is synchronized on the activity, as is displaySheet.
     */
    private synchronized void loadFile(String title) {

        FileUri file = new FileUri(uri, title);
        byte[] data;

        try
        {
            data = file.getData(this);
            midifile = new MidiFile(data, title);
        }
        catch (MidiFileException e) {
            // If the file cannot be parsed, the activity finishes and nothing is displayed:
            // midifile is cleared, while options and midiCRC keep their previous values.
            midifile = null;
            finish();
            return;
        }

        options = new MidiOptions(midifile);

        // The checksum covers the raw bytes, not the name, so renaming a file keeps its saved
        // options.
        CRC32 crc = new CRC32();
        crc.update(data);
        midiCRC = crc.getValue();

        // getPreferences is this activity's private preference file, separate from the default
        // shared preferences that hold "isNewFile".
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        options.setScrollVert(settings.getBoolean("scrollVert", false));
        options.setShade1Color(settings.getInt("shade1Color", options.getShade1Color()));
        options.setShade2Color(settings.getInt("shade2Color", options.getShade2Color()));

        // The key is the CRC as a decimal string; json is null when nothing was saved for this
        // file.
        String json = settings.getString(midiCRC+"", null);
        options.setTwoStaffs(isTwoStaff);
        options.setClef1(clef1);
        options.setClef2(clef2);
        options.setWaitMode(isWaitMode);

        // The parsed options are merged only when a non-null result comes back.
        MidiOptions savedOptions = MidiOptions.fromJsonString(json);
        if (savedOptions != null) {
            options.merge(savedOptions);
        }

        // Each array is applied only when set, so an unset array keeps the value from the merged
        // or default options.
        if(instruments != null){
            options.setInstruments(instruments);
        }
        if(tracksTranspose != null){
            options.setTracksTranspose(tracksTranspose);
        }
        if(tracksVolume != null){
            options.setTracksVolume(tracksVolume);
        }
    }

    /**
     * Builds a new player, keyboard and sheet each time and wires them to the current midifile and
     * options. On a reload the old views are removed first; without that the layout would gain
     * duplicate players, sheets and keyboards.
     */
    private synchronized void displaySheet(boolean isReload) {

        if(isReload) {
            layout.removeView(player);
            layout.removeView(sheet);
            layout.removeView(layoutKeyboard );
        }

        // Undoes the hiding done in loadSheet while the file was loading.
        layoutPlayerMidi.setVisibility(View.VISIBLE);
        layout.setVisibility(View.VISIBLE);

        player = new MidiPlayer(this);
        keyboardView = new KeyboardView(this, null);
        showKeyboard = player.getShowKeyboard();
        showSheet = player.getShowSheet();
        // Both icons start highlighted, matching both panes being visible.
        showSheet.setBackgroundColor(MainActivity.backgroundColorIcons);
        showKeyboard.setBackgroundColor(MainActivity.backgroundColorIcons);

        // Toggles the sheet. It shows the sheet when hidden, and hides it only while the keyboard
        // is visible. A highlighted icon means visible, and no background means hidden.
        showSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isShowSheet) {
                    isShowSheet = true;
                    sheet.setVisibility(View.VISIBLE);

                    // With the keyboard visible the sheet takes sheetRatio of the height; alone,
                    // it takes all 100.
                    setSheetLayoutWeight(isShowKeyboard ? MainActivity.sheetRatio : 100);

                    showSheet.setBackgroundColor(MainActivity.backgroundColorIcons );

                    // Restores the mini keyboard to its computed height once the sheet shares the
                    // screen again.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        heightMiniKeyboard);
                    params.setMargins(0, 5, 0, 5);
                    scrollKeyboard.setLayoutParams(params);

                }else if(isShowKeyboard) {
                    // Hiding the sheet gives the keyboard container the full weight of 100.
                    isShowSheet = false;
                    sheet.setVisibility(View.GONE);
                    setSheetLayoutWeight(0);

                    showSheet.setBackground(null);

                    // isShowSheet was just set to false, so the mini keyboard gets a fixed height
                    // of 100 pixels here.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                isShowSheet ? heightMiniKeyboard : 100);
                    params.setMargins(0, 5, 0, 5);
                    scrollKeyboard.setLayoutParams(params);
                }
            }
        });

        // Toggles the keyboard. It hides the keyboard only while the sheet is visible, so the
        // screen is never left empty by this button.
        showKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isShowKeyboard) {
                    isShowKeyboard = true;
                    layoutKeyboard.setVisibility(View.VISIBLE);
                    // If the sheet is hidden, a weight of 0 for the sheet leaves the keyboard the
                    // whole 100.
                    setSheetLayoutWeight(isShowSheet ? MainActivity.sheetRatio : 0);
                    showKeyboard.setBackgroundColor(MainActivity.backgroundColorIcons );

                }else if(isShowSheet) {
                    isShowKeyboard = false;
                    layoutKeyboard.setVisibility(View.GONE);
                    setSheetLayoutWeight(100);
                    showKeyboard.setBackground(null);
                }
            }
        });

        // Create the sheet music view
        sheet = new SheetMusicView(this);
        // The sheet is built from the same options object the player and keyboard receive below,
        // so they share one view of the file.
        sheet.init(midifile, options) ;

        sheet.setPlayer(player);
        // When the main screen has the sheet turned off, the sheet is still built and bound to the
        // player but is not added to the layout.
        if(MainActivity.showSheet ) {
            layout.addView(sheet);
        }

        // Vertical container holding the scrolling mini keyboard, a 2-pixel separator, and the
        // full keyboard, in that order.
        layoutKeyboard = new LinearLayout(this);
        layoutKeyboard.setOrientation(LinearLayout.VERTICAL);
        layoutKeyboard.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ContextThemeWrapper newContext = new ContextThemeWrapper(this, R.style.separator);
        View line = new View(newContext, null, R.style.separator);

        scrollKeyboard = new ScrollKeyboardN(this, keyboardView);
        // Base height is a twelfth of the screen height capped at 80, then scaled by 100 percent
        // for ratios up to 50 and by (105 - ratio) * 2 percent above 50, with integer arithmetic.
        // For example, 1080 pixels gives min(90, 80) = 80; ratio 70 gives 80 * 70 / 100 = 56;
        // ratio 100 gives 80 * 10 / 100 = 8.
        heightMiniKeyboard = Math.min( getResources().getDisplayMetrics().heightPixels /12 , MAX_HEIGHT) * (MainActivity.sheetRatio <=50 ? 100: (105 - MainActivity.sheetRatio)*2) /100 ;
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    heightMiniKeyboard);
        scrollParams.setMargins(0, 5, 0, 5);
        scrollKeyboard.setLayoutParams(scrollParams);
        layoutKeyboard.addView(scrollKeyboard);
        line.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
        layoutKeyboard.addView(line);
        layoutKeyboard.addView(keyboardView);
        layout.addView(layoutKeyboard);
        // With a weight sum of 100 and zero heights, the sheet and keyboard weights split the
        // height as percentages.
        layout.setWeightSum(100);

        // A hidden sheet gets weight 0, so the keyboard container takes all 100.
        int sheetRatio = MainActivity.showSheet ? MainActivity.sheetRatio : 0;
        sheet.setLayoutParams(new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                        , 0
                                        , sheetRatio));

        layoutKeyboard.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT
                        , 0
                        , 100 - sheetRatio));

        // The player needs the sheet and the keyboard view so it can drive both while playing.
        player.setMidiFile(this.midifile, options, sheet);
        keyboardView.setMidiFile(this.midifile, options);

        player.setPiano(keyboardView);

        // Shows the loaded file's name in the main activity's title.
        MainActivity.globalMainActivity.setTitle( getString(R.string.app_name) + " [" + midifile.getFileName() + "]");
    }

    /**
     * Gives the sheet weight w and the keyboard 100 - w, so 70 yields a 70/30 split. It is only
     * called from the toggle handlers, after displaySheet has created both views.
     */
    private void setSheetLayoutWeight(int weight){
        sheet.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , 0
                , weight));

        layoutKeyboard.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , 0
                , 100 - weight));
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    //
    // @Desc : LOAD SHEET
    //
    private void loadSheet(final Activity activity, final String title, final boolean isResume){

        // The dialog is created once per instance and reused on every load.
        if( progressDialog == null ){
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(  "Loading MIDI file" );
            progressDialog.setMessage("Waiting...");
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
        }

        // Keeps half-built or stale views hidden until onPostExecute calls displaySheet.
        layoutPlayerMidi.setVisibility(View.GONE);
        layout.setVisibility(View.GONE);

        progressDialog.show();

        // File reading and parsing run on a background thread. All view work happens in
        // onPostExecute on the UI thread. loadFile and displaySheet hold this activity's lock, so
        // the views are never built from a file or options that a later load is still setting.
        new AsyncTask<Void, Void, Void>(){

            @Override
            public Void doInBackground(Void... params) {
                // loadFile receives the title passed to loadSheet; initDataSheet works out its own
                // from the intent or uri.
                if( isResume )
                    loadFile(title);
                else
                    initDataSheet();

                return null;
            }

            // Runs on the UI thread after the background load, so all view creation and dialogs
            // happen here.
            @Override protected void onPostExecute(Void v) {
                // A file that did not parse has finished the activity, so nothing is shown.
                if (midifile == null) {
                    progressDialog.dismiss();
                    return;
                }

                // The flag is read and then cleared, so the new-file reset below runs at most once
                // each time the flag is set elsewhere.
                boolean isNewFile = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isNewFile", false);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putBoolean("isNewFile", false);
                editor.apply();

                // A new file drops any per-track arrays left from a previous file, both the static
                // copies and those in the options, and rebuilds the track lists from scratch.
                if( isNewFile ) {
                    instruments = null;
                    tracksVolume = null;
                    tracksTranspose = null;

                    options.setInstruments(null);
                    options.setTracksTranspose(null);
                    options.setTracksVolume(null);

                    speed = 50;
                    MidiPlayer.clearTrackToSound();
                    MidiPlayer.clearTrackToDisplay();

                    if(midifile!=null && midifile.getTracks()!=null) {

                        int maxTracks = midifile.getTracks().size();

                        // In wait mode, with 4 tracks, tracks 0 and 1 are displayed but not
                        // sounded, and tracks 2 and 3 are sounded but not displayed. With one
                        // track, track 0 is displayed and nothing is sounded.
                        if (isWaitMode) {
                            for (int i = 0; i < Math.min(2, maxTracks); i++) {
                                MidiPlayer.addTrackToDisplay(i);
                            }
                            for (int i = 2; i < maxTracks; i++) {
                                MidiPlayer.addTrackToSound(i);
                            }
                        } else {
                            for (int i = 0; i < maxTracks; i++) {
                                MidiPlayer.addTrackToDisplay(i);
                                MidiPlayer.addTrackToSound(i);
                            }
                        }
                        displaySheet(isResume);

                        // The track selection step opens unless the "ShowSettingMidi" preference
                        // in the package-named file is false; its default is true.
                        if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("ShowSettingMidi", true)) {
                            player.startSelectTracks();
                        }
                    }
                }else{
                    displaySheet(isResume);
                }
                // Any exception from dismissing is swallowed, so the dialogs and speed setting
                // below still run.
                try {
                    if( progressDialog != null && progressDialog.isShowing() ){
                        progressDialog.dismiss();
                    }
                }catch (Exception ex){
                }


                // The rating prompt is offered only on loads where the news dialog was not shown.
                if( !PlayMidiActivity.this.showDialogNews()  ) {
                    new RatingDialog(globalActivity).showAfter(20);
                }
                // This title is the loadSheet parameter, so the first load from onCreate, which
                // passes null, sets the player to 50, while a resume restores the saved speed.
                if(title != null ) {
                    MidiPlayer.speed = PlayMidiActivity.speed;
                }else{
                    MidiPlayer.speed = 50;
                }
            }
        }.execute();
    }

    //
    // @Desc : ONRESUME
    //
    @Override
    protected void onResume() {
        super.onResume();

        // The static title may still be null if no load has derived it yet; resume needs a title
        // for loadFile.
        if( this.title == null ){
            title =  uri.getLastPathSegment().split("\\.")[0];
        }

        loadSheet(this, title, true);
    }

    @Override
    protected void onPause() {
        // Playback is paused before the activity loses focus; player is null until displaySheet
        // has run once.
        if( player!= null ) { player.pause(); }
        super.onPause();

    }

    @Override
    public void updateActivity() {
        // Sets MidiPlayer's static flags and re-attaches this activity's input listeners to
        // whichever devices are connected now. It then redraws the keyboards when they exist.
        MidiPlayer.isChange = true;
        MidiPlayer.isPlayActivity = true;
        if(ConnectionActivity.midiInputDevice != null) {
           ConnectionActivity.midiInputDevice.setOnMidiInputEventListener(onMidiInputEventListener);
        }
        if(ConnectionActivity.midiUsbInputDevice != null) {
            ConnectionActivity.midiUsbInputDevice.setMidiEventListener(onMidiUsbInputEventListener);
        }
        if(keyboardView != null) {
            keyboardView.invalidate();
        }

        if( scrollKeyboard != null ){
            scrollKeyboard.updateGUI();
        }
    }

    @Override
    public void resetControllerAndNotes() {
        if(keyboardView != null){
            keyboardView.resetAllNote();
            keyboardView.invalidate();
        }
    }

    public void stopPlayer(boolean stopAll){
        // stopAll is passed straight to the player; unlike stop, which only pauses, this calls the
        // player's stop.
        if(player!= null ) { player.stop( stopAll ); }
    }

    @Override
    public void stop() {
        if(player!= null ) { player.pause(); }
    }

    @Override
    public void updateControl(final int cc, int value) {
        // Posted to the UI thread because resetNotes redraws a view; value is unused, and only
        // controller numbers 120 and 123 have an effect.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // All Sound Off / All Notes Off
                if (cc == 120 || cc == 123) {
                    resetNotes();
                }
            }
        });
    }

    //*********************************************************************************************************************************************************************************************************************
    /// Midi Input Event Listener USB
    //*********************************************************************************************************************************************************************************************************************
    OnMidiUsbInputEventListener onMidiUsbInputEventListener = new OnMidiUsbInputEventListener() {

        // Note-on from a USB device. When playing on the device, it is rebuilt as a MidiEvent with
        // status 0x90 and sent to the synthesizer. The keyboard state changes on the calling
        // thread, but the redraw is posted to the UI thread, where view invalidation must run.
        @Override
        public void onMidiNoteOn(UsbMidiInputDevice midiDevice, int cable, final int channel, final int note, final int velocity) {

            if(MainActivity.isPlayOnAndroid){
                MidiEvent event = new MidiEvent();
                event.setEventFlag((byte)0x90);
                event.setNoteNumber((byte)note);
                event.setVelocity((byte)velocity);
                event.setChannel((byte)channel);
                MidiPlayerRuntime.play( event);
            }

            // keyboardView is null until displaySheet has run, so early notes only sound.
            if(keyboardView != null) keyboardView.onNote(note, velocity,true );

            PlayMidiActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(keyboardView != null) keyboardView.invalidate();
                }
            });
        }

        // Mirrors note-on with status 0x80, releasing the key on the on-screen keyboard.
        @Override public void onMidiNoteOff(UsbMidiInputDevice midiDevice, int cable, final int channel, final int note, final int velocity) {

            if(MainActivity.isPlayOnAndroid){
                MidiEvent event = new MidiEvent();
                event.setEventFlag((byte)0x80);
                event.setNoteNumber((byte)note);
                event.setVelocity((byte)velocity);
                event.setChannel((byte)channel);
                MidiPlayerRuntime.play( event);
            }

            if(keyboardView != null) keyboardView.resetNote(note, true );
            PlayMidiActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(keyboardView != null) keyboardView.invalidate();
                }
            });
        }

        // Aftertouch, pitch wheel, system and RPN/NRPN messages below are received and ignored.
        @Override public void onMidiPolyphonicAftertouch(UsbMidiInputDevice midiDevice, int cable, int channel, int note, int pressure) {
        }

        // Control changes are played locally as 0xB0 messages when playing on the device. Only
        // those on the configured USB/BLE channel reach the main activity's control handler.
        @Override public void onMidiControlChange(UsbMidiInputDevice midiDevice, int cable, final int channel, final int function, final int value) {

            if(MainActivity.isPlayOnAndroid){
                ShortMessage shortMessage = new ShortMessage();
                shortMessage.setMessage(0xB0, channel, function, value);
                MidiPlayerRuntime.play(shortMessage);
            }
            if( channel == MainActivity.usbBleChannelOutNumber) {
                MainActivity.globalMainActivity.updateControl(function, value);
            }
        }

        // Program changes on the configured channel also update the main screen's selected button;
        // the instrument change applies to any channel.
        @Override public void onMidiProgramChange(UsbMidiInputDevice midiDevice, int cable, int channel, final int program) {
            if( channel == MainActivity.usbBleChannelOutNumber ){ MainActivity.globalMainActivity.setSelectedButtonPC( program ); }
            MidiPlayerRuntime.changeInstrument( channel, program);
        }

        @Override public void onMidiChannelAftertouch(UsbMidiInputDevice midiDevice, int cable, int channel, int pressure) {
        }

        @Override public void onMidiPitchWheel(UsbMidiInputDevice midiDevice, int cable, int channel, int amount) {
        }

        @Override public void onMidiSystemExclusive(UsbMidiInputDevice midiDevice, int cable, byte[] systemExclusive) {
        }

        @Override public void onMidiSystemCommonMessage(UsbMidiInputDevice midiDevice, int cable, byte[] bytes) {
        }

        @Override public void onMidiSingleByte(UsbMidiInputDevice midiDevice, int cable, int byte1) {
        }

        @Override public void onMidiTimeCodeQuarterFrame(UsbMidiInputDevice midiDevice, int cable, int timing) {
        }

        @Override public void onMidiSongSelect(UsbMidiInputDevice midiDevice, int cable, int song) {
        }

        @Override public void onMidiSongPositionPointer(UsbMidiInputDevice midiDevice, int cable, int position) {
        }

        @Override public void onMidiTuneRequest(UsbMidiInputDevice midiDevice, int cable) {
        }

        @Override public void onMidiTimingClock(UsbMidiInputDevice midiDevice, int cable) {
        }

        @Override public void onMidiStart(UsbMidiInputDevice midiDevice, int cable) {
        }

        @Override public void onMidiContinue(UsbMidiInputDevice midiDevice, int cable) {
        }

        @Override public void onMidiStop(UsbMidiInputDevice midiDevice, int cable) {
        }

        @Override public void onMidiActiveSensing(UsbMidiInputDevice midiDevice, int cable) {
        }

        @Override public void onMidiReset(UsbMidiInputDevice midiDevice, int cable) {
        }

        @Override public void onMidiRPNReceived(UsbMidiInputDevice midiDevice, int cable, int channel, int function, int value) {
        }

        @Override public void onMidiNRPNReceived(UsbMidiInputDevice midiDevice, int cable, int channel, int function, int value) {
        }

        @Override public void onMidiRPNReceived(UsbMidiInputDevice midiDevice, int cable, int channel, int function, int value, int increment) {
        }

        @Override public void onMidiNRPNReceived(UsbMidiInputDevice midiDevice, int cable, int channel, int function, int value, int increment) {
        }

        @Override public void onMidiMiscellaneousFunctionCodes(UsbMidiInputDevice midiDevice, int cable, int byte1, int byte2, int byte3) {
        }

        @Override public void onMidiCableEvents(UsbMidiInputDevice midiDevice, int cable, int byte1, int byte2, int byte3) {
        }
    };


    ///////////////////////////////////////////////////////////////////////
    /// Stops playing the note
    ///////////////////////////////////////////////////////////////////////
    public void resetNotes() {
        if(keyboardView != null){
            keyboardView.resetAllNote();
            keyboardView.invalidate();
        }
    }

    /**
     * Stores the array by reference without copying; the next loadFile applies it, and both a
     * fresh load and a new file reset it to null.
     */
    public static void setInstruments( int[] instruments ){
        PlayMidiActivity.instruments = instruments;
    }

    public static void setTracksVolume( int[] tracksVolume ){
        PlayMidiActivity.tracksVolume = tracksVolume;
    }

    public static void setTracksTranspose( int []tracksTranspose ){
        PlayMidiActivity.tracksTranspose = tracksTranspose;
    }

    public static  int[] getInstruments() {
        return instruments;
    }

    public static  int[] getTracksTranspose() {
        return tracksTranspose;
    }

    public static  int[] getTracksVolume() {
        return tracksVolume;
    }

    /**
     * Compares a stored version string with a fixed one and, on mismatch, records the new one and
     * shows the news dialog once. A first install, with no stored string, also gets a thank-you
     * line. Returns true when the dialog was shown, which suppresses the rating prompt.
     */
    private boolean showDialogNews(){
        SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String latest = myPreferences.getString("Version", null);

        if( !"1.0.10".equals( latest ) ) {

            SharedPreferences.Editor editor = myPreferences.edit();
            editor.putString("Version", "1.0.10");
            editor.apply();

            String news = (latest == null ? (getString(R.string.thank_for_install) + "\n\n") : "")
                    + getString(R.string.news_description).concat("\n\n").concat(getString(R.string.for_more_visit));

            AlertDialog addVersionDialog = new AlertDialog.Builder(PlayMidiActivity.this)
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle(getString(R.string.news) + " (Version 1.0.10)")
                            .setMessage(news)
                            .setPositiveButton("Visit",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The target address comes from a string resource and opens in
                                    // whatever app handles ACTION_VIEW.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_news)));
                                    startActivity(browserIntent);
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .create();

            addVersionDialog.show();
            return true;
        }
        return false;
    }

    @Override
    public void updateSettings() {
        // Applies changed settings by running the resume path, which reloads the current file with
        // loadFile and rebuilds the views.
        this.onResume();
    }

    // MIDI listener from BLE
    OnMidiInputEventListener onMidiInputEventListener = new OnMidiInputEventListener() {
        @Override
        public void onMidiNoteOn(BleMidiInputDevice device, int channel, final int note, final int velocity) {

            if(MainActivity.isPlayOnAndroid){
                MidiEvent event = new MidiEvent();
                event.setEventFlag((byte)0x90);
                event.setNoteNumber((byte)note);
                event.setVelocity((byte)velocity);
                event.setChannel((byte)channel);
                MidiPlayerRuntime.play( event);
            }

            // The keyboard state is updated here, and the redraw below is posted to the UI thread.
            if(keyboardView != null) keyboardView.onNote(note, velocity,true );

            PlayMidiActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(keyboardView != null) keyboardView.invalidate();
                }
            });
        }

        @Override
        public void onMidiNoteOff(BleMidiInputDevice device, int channel, final int note, final int velocity) {

            if(MainActivity.isPlayOnAndroid){
                MidiEvent event = new MidiEvent();
                event.setEventFlag((byte)0x80);
                event.setNoteNumber((byte)note);
                event.setVelocity((byte)velocity);
                event.setChannel((byte)channel);
                MidiPlayerRuntime.play( event);
            }
            
            if(keyboardView != null) keyboardView.resetNote(note, true );
            PlayMidiActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(keyboardView != null) keyboardView.invalidate();
                }
            });
        }

        @Override
        public void onMidiPolyphonicAftertouch(BleMidiInputDevice device, int channel, int note, int pressure) {
        }

        @Override
        public void onMidiControlChange(BleMidiInputDevice device, final int channel, final int controller, final int value) {

            // Control changes are played locally when enabled, and only the configured channel
            // updates the main screen.
            if(MainActivity.isPlayOnAndroid){
                ShortMessage shortMessage = new ShortMessage();
                shortMessage.setMessage(0xB0, channel, controller, value);
                MidiPlayerRuntime.play(shortMessage);
            }

            if( channel == MainActivity.usbBleChannelOutNumber) {
                MainActivity.globalMainActivity.updateControl(controller, value);
            }
        }

        // The instrument changes first, then the main screen's program button is updated for the
        // configured channel.
        @Override
        public void onMidiProgramChange(BleMidiInputDevice device, int channel, final int program) {
            MidiPlayerRuntime.changeInstrument( channel, program);
            if( channel == MainActivity.usbBleChannelOutNumber ){
                MainActivity.globalMainActivity.setSelectedButtonPC( program );
            }
        }

        // The remaining BLE message types are accepted and ignored.
        @Override public void onMidiChannelAftertouch(BleMidiInputDevice device, int channel, int amount) {
        }

        @Override public void onMidiPitchWheel(BleMidiInputDevice device, final int channel, int amount) {
        }

        @Override
        public void onMidiSystemExclusive(BleMidiInputDevice device, byte[] systemExclusive) {
        }

        @Override
        public void onMidiTimeCodeQuarterFrame(BleMidiInputDevice device, int timing) {
        }

        @Override
        public void onMidiSongSelect(BleMidiInputDevice device, int song) {
        }

        @Override
        public void onMidiSongPositionPointer(BleMidiInputDevice device, int position) {
        }

        @Override
        public void onMidiTuneRequest(BleMidiInputDevice device) {
        }

        @Override
        public void onMidiTimingClock(BleMidiInputDevice device) {
        }

        @Override
        public void onMidiStart(BleMidiInputDevice device) {
        }

        @Override
        public void onMidiContinue(BleMidiInputDevice device) {
        }

        @Override
        public void onMidiStop(BleMidiInputDevice device) {
        }

        @Override
        public void onMidiActiveSensing(BleMidiInputDevice device) {
        }

        @Override
        public void onMidiReset(BleMidiInputDevice device) {
        }

        @Override
        public void onNRPNMessage(BleMidiInputDevice device, int channel, int messageType, int value) {
        }

        @Override
        public void onRPNMessage(BleMidiInputDevice device, int channel, int messageType, int value) {
        }
    };
}
