/*
 * Records a take from USB or Bluetooth MIDI input and from on-screen pedal buttons and controller
 * sliders, then writes it to a file, plays it back, saves it or shares it. Each input path builds
 * a MidiEvent timed by computeDeltaTime, appends it under the lock of the static midiEvents list
 * and sends it to the local synthesizer or a connected device. showParamRecDialog sets bpm, time
 * signature, instrument and count-in, and starts a take. endRec or the save button then prepends
 * header events and writes the private file PATH_REC_MIDI_TMP. playRec and copy read that file
 * back, so play and share need a written take.
 */
package dcm.pianomidibleusb.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.blemidi.device.BleMidiInputDevice;
import dcm.pianomidibleusb.blemidi.listener.OnMidiInputEventListener;
import dcm.pianomidibleusb.guicomponent.ControlChangeBar;
import dcm.pianomidibleusb.guicomponent.ControlChangeDynView;
import dcm.pianomidibleusb.midiplayer.FileUri;
import dcm.pianomidibleusb.midiplayer.MidiEvent;
import dcm.pianomidibleusb.midiplayer.MidiFile;
import dcm.pianomidibleusb.midiplayer.MidiFileException;
import dcm.pianomidibleusb.midiplayer.MidiOptions;
import dcm.pianomidibleusb.midiplayer.MidiPlayer;
import dcm.pianomidibleusb.midiplayer.MidiPlayerRuntime;
import dcm.pianomidibleusb.piano.KeyboardView;
import dcm.pianomidibleusb.piano.ScrollKeyboardN;
import dcm.pianomidibleusb.settings.ProgramChangeSetting;
import dcm.pianomidibleusb.sound.midi.ShortMessage;
import dcm.pianomidibleusb.usbmidi.device.UsbMidiInputDevice;
import dcm.pianomidibleusb.usbmidi.listener.OnMidiUsbInputEventListener;
import dcm.pianomidibleusb.util.Converter;
import dcm.pianomidibleusb.util.Metronome;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Activity per la registrazione
 */
public class RecActivity extends AppCompatActivity implements ITabActivity
{
    /**
     * Upper bound in pixels for the pedal buttons and the on-screen key strip; otherwise each
     * takes a twelfth of the screen height.
     */
    private static final int MAX_HEIGHT = 80;
    /**
     * Upper bound in pixels for the count-in digit's text size, which otherwise is a fifth of the
     * screen height.
     */
    private static final int MAX_TIME_HEIGHT = 400;
    /**
     * Name of the copy that shareLastRec places in external storage so that other apps can receive
     * the take.
     */
    public static final String REC_MIDI_SHARE_FILE_NAME = "myMidiRecord.mid";
    /**
     * Private app file written by endRec and the save button and read by playRec and copy. It is
     * passed to openFileOutput and openFileInput as a single file name.
     */
    public static final String PATH_REC_MIDI_TMP = "recording\\newMIDIFileTmp.mid";

    /**
     * Buffer of the current take, shared by every input path; writers lock on the list itself.
     * Input listeners append whether or not a take is running, so the record dialog clears it
     * before a take begins.
     */
    public static ArrayList<MidiEvent> midiEvents;
    /**
     * Wall-clock time in milliseconds of the last event timed by computeDeltaTime; the next delta
     * is measured from it.
     */
    public static long prevTime;
    /**
     * Ticks per quarter note written to the file header. The divisor 500 in computeDeltaTime
     * equals 60000 / PPQ, so the two must change together.
     */
    public static final int PPQ = 120;

    private KeyboardView keyboardView;
    private ScrollKeyboardN scrollKey;
    private ControlChangeBar controlChangeBar;
    private LinearLayout barLayout;
    /**
     * True from the record dialog's OK until endRec or the save button closes the take; the play
     * button is refused while it is set.
     */
    private boolean isRec = false;
    /**
     * Set on OK and cleared by the first count-in tick that reaches zero, so the leading Note Off
     * is added only once per take.
     */
    private boolean isAddFirst = false;
    /**
     * Pedal buttons whose tags hold their controller numbers: sostenuto 66, sustain 64, soft pedal
     * 67.
     */
    private Button btnSostenuto, btnSustain, btnSoftPedal;
    /**
     * Pedal buttons, searched by tag in updateControl and cleared when controller 121 is released
     * on one of them.
     */
    private ArrayList<Button> buttonsCC;
    /**
     * Slider views for modulation, reverb, chorus, volume and pan, each carrying its own
     * controller number.
     */
    private ArrayList<ControlChangeDynView> dynViewsCC;
    /**
     * Static, so the dialog shows the metronome switch's last setting when it reopens, also in a
     * new instance of the screen.
     */
    private static boolean metronomeEnabled = false;
    /**
     * Height in pixels of the controller bar's buttons: min(screen height / 12, MAX_HEIGHT).
     */
    private int buttonHeight;

    /**
     * Permissions requested together by verifyStoragePermissions.
     */
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static int REC_CHANNEL = 0;
    /**
     * Keeps a second record dialog from opening; only the dialog's OK and cancel buttons clear it.
     */
    private boolean isShowRecDialog = false;

    private HorizontalScrollView horizontalScrollView;
    /**
     * Toggle for the controller bar; its background colour shows whether the bar is currently
     * shown.
     */
    private ImageView imageViewCC;
    //Lista numeratori tempo
    public static final int[] ARRAY_NUMERATOR = {2, 3, 4, 2, 3, 4, 5, 6, 7, 9, 3, 5, 6, 7, 9, 12};
    //Lista denominatori tempo
    public static final int[] ARRAY_DENOMINATOR = {2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 8, 8, 8, 8, 8, 8};

    /**
     * INDEX LIST TEMPO 4/4
     */
    public static final int INDEX_TEMPO_DEFAULT = 5;

    /**
     * SELECTED SPINNER INDEX TEMPO
     */
    private static int spinnerTempoIndex = INDEX_TEMPO_DEFAULT;
    /**
     * Index into MidiEvent.INSTRUMENTS chosen for the last take. Index 128 selects percussion and
     * moves output to channel index 9; values below 128 look up a program change setting. Like
     * spinnerTempoIndex, it is static so the dialog reopens with the last choice.
     */
    private static int recInstrument = 0;
    /**
     * Created by showParamRecDialog. endRec and the save button read its selection, so a take can
     * only close after the dialog has run.
     */
    private Spinner spinnerTempo;
    /**
     * Bpm entry in the record dialog, kept within 1 to 500 while typing.
     */
    private EditText editTextBpm;

    /**
     * Beats per minute of the current take, taken from the dialog (120 when the field is left
     * empty). It sets the file's tempo event, the metronome speed and the tick conversion in
     * computeDeltaTime.
     */
    private static int bpm = 120;
    /**
     * Created and run once in onCreate. A take with the switch on calls play for the count-in, and
     * endRec pauses it.
     */
    private Metronome metronome;
    private Switch switchMetronome;
    private CheckBox cbAccentFirst, cbAccentLast;
    /**
     * Static accent choices; they are restored into the dialog only when the metronome was enabled
     * last time.
     */
    private static boolean accentFirstEnabled = false, accentLastEnabled = false;
    /**
     * Static flag set once endRec has written a take; it lets the save button open the save screen
     * when no take is running.
     */
    private static boolean haveRec = false;
    /**
     * Whether the controller bar is shown; the imageViewCC click listener flips it.
     */
    private boolean isShowCC;
    /**
     * RECORD STATE
     */
    public static final int STOPPED = 1;
    /**
     * playRec sets the shared state to PLAYING before loading the file and back to STOPPED if
     * loading fails; stopRecAndPlay sets STOPPED. Being static, the state is visible to other
     * classes and to later instances.
     */
    public static final int PLAYING = 2;
    public static int state = STOPPED;
    /**
     * Player of the last playback; each playRec replaces it, and it is null until the first
     * playback.
     */
    private MidiPlayer player;
    private ImageButton buttonRec, buttonPlay, buttonStop, buttonSave, buttonShare;


    /**
     * Ferma la riproduzione
     */
    private void stopRecAndPlay()
    {
        // Does nothing when already STOPPED and no take is running. Otherwise it stops the player
        // and, if a take is running, finishes it through endRec.
        if (state != STOPPED || isRec)
        {
            state = STOPPED;
            if (player != null)
            {
                // Both the player's state and its playback are stopped, because playRec and the
                // record button check getState and getPlayState separately.
                player.setState(STOPPED);
                player.stop();
                buttonPlay.setBackgroundColor(getWindow().getDecorView().getSolidColor());
            }
            // Colours are reset even when there is no player: play shows plain, and stop takes the
            // icon colour that updateSettings also restores.
            buttonPlay.setBackgroundColor(getWindow().getDecorView().getSolidColor());
            buttonStop.setBackgroundColor(MainActivity.backgroundColorIcons);
            // endRec runs last, after the buttons show the stop, and writes the take only if it
            // holds a Note On.
            if (isRec)
            {
                endRec();
            }
        }
    }

    /**
     * Layout for one pedal button: wrap width, buttonHeight tall, 5-pixel margins, centred.
     * onCreate builds it once and shares the same instance across the three buttons.
     */
    private LinearLayout.LayoutParams getLayoutParam()
    {
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, buttonHeight);
        lParams.setMargins(5, 5, 5, 5);
        lParams.gravity = Gravity.CENTER;
        return lParams;
    }

    /**
     * Termina registrazione
     */
    private void endRec()
    {
        // The flag, button colour and metronome are reset before any check, so a take with nothing
        // worth writing still ends. Its events then stay in the buffer until the next dialog
        // clears them, and haveRec is left as it was.
        isRec = false;
        buttonRec.setBackgroundColor(getWindow().getDecorView().getSolidColor());
        metronome.pause();
        boolean exit = true;
        // The MIDI input threads add to the list under its lock, so the take is closed under it.
        synchronized (midiEvents)
        {
            // One event or none means nothing was played; with a count-in, the single event is the
            // leading Note Off.
            if (midiEvents.size() <= 1)
            {
                return;
            }
            // A take made only of pedal or controller events is not written either, since only a
            // Note On lets the method go on.
            for (MidiEvent event : midiEvents)
            {
                //Note On
                if (event.getEventFlag() == -112)
                {
                    exit = false;
                    break;
                }
            }
            if (exit)
            {
                return;
            }
            // The time signature comes from the spinner's current selection, which is also stored
            // for the next dialog.
            spinnerTempoIndex = spinnerTempo.getSelectedItemPosition();
            ArrayList<ArrayList<MidiEvent>> eventsLists = new ArrayList<>();
            MidiEvent timeSignatureEvent = new MidiEvent();
            //Meta evento Time Signature
            timeSignatureEvent.setEventFlag((byte) -1);
            timeSignatureEvent.setMetaEvent((byte) 88);
            timeSignatureEvent.setNumerator((byte) ARRAY_NUMERATOR[spinnerTempoIndex]);
            //Il denominatore viene espresso come 2 elevato alla denominatore indicato nel metaevento
            double b = ARRAY_DENOMINATOR[spinnerTempoIndex];
            // Example: for 3/4 (index 4) the numerator byte is 3, and log2(4) gives the stored
            // exponent 2.
            byte denom = (byte) (Math.log(b) / Math.log(2));
            timeSignatureEvent.setDenominator(denom);
            timeSignatureEvent.setMetaLength(4);
            //Microsecondi per semiminima
            int tempo = 60000000 / bpm;
            // At 120 bpm this gives 60000000 / 120 = 500000 microseconds per quarter note. bpm is
            // never 0 here, because the dialog keeps it within 1 to 500 or sets 120.
            MidiEvent tempoEvent = MidiFile.createTempoEvent(tempo);
            // The header events go in at indices 0 to 3, ahead of every recorded event, in this
            // order: time signature, tempo, program change, text.
            midiEvents.add(0, timeSignatureEvent);
            midiEvents.add(1, tempoEvent);
            //Strumento
            MidiEvent midiEvent = new MidiEvent();
            // The program change goes on the output channel, which OK sets to index 9 for
            // percussion.
            midiEvent.setChannel((byte) MainActivity.usbBleChannelOutNumber);
            midiEvent.setEventFlag((byte) -64);
            // recInstrument is the spinner index, and its byte cast becomes the program number.
            midiEvent.setInstrumentNumber((byte) recInstrument);
            midiEvents.add(2, midiEvent);
            //Evento testuale
            MidiEvent textEvent = new MidiEvent();
            // Meta type 2 holding the bytes of the generated_with string in the platform's default
            // charset; its length field is the byte count, not the character count.
            textEvent.setEventFlag((byte) -1);
            textEvent.setMetaEvent((byte) 2);
            byte[] text = getString(R.string.generated_with).getBytes();
            textEvent.setMetaLength(text.length);
            textEvent.setValue(text);
            midiEvents.add(3, textEvent);
            // The file gets a single track: the whole buffer, headers included.
            eventsLists.add(midiEvents);
            try
            {
                // MODE_PRIVATE replaces any earlier take in the app's private storage.
                FileOutputStream fileOutputStream = openFileOutput(PATH_REC_MIDI_TMP, MODE_PRIVATE);
                try
                {
                    // Write errors are only printed, and haveRec is set below whether or not the
                    // write succeeded.
                    MidiFile.writeEvents(fileOutputStream, eventsLists, 1, PPQ);
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            // Input blocked on the lock during the write lands in the emptied list afterwards, not
            // in this file.
            haveRec = true;
            midiEvents.clear();
        }
    }

    /**
     * Creazione activity
     *
     * @param savedInstanceState bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen, a fresh event buffer, the pedal buttons and the controller sliders
        // with their stored values, and the on-screen key strip. It then registers the MIDI
        // listeners and starts the metronome.
        super.onCreate(savedInstanceState);
        // Full screen and keep-screen-on apply for the whole activity, so the display stays on
        // during long takes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Right after the layout is set, the static buffer is replaced, which drops any events
        // held by an earlier instance.
        setContentView(R.layout.activity_rec);
        //Contenitore array di note da riprodurre
        midiEvents = new ArrayList<>();
        buttonsCC = new ArrayList<>();
        dynViewsCC = new ArrayList<>();
        barLayout = (LinearLayout) findViewById(R.id.barLayout);
        imageViewCC = (ImageView) findViewById(R.id.imageViewCC);
        // The bar starts shown, matching the icon colour set next.
        isShowCC = true;
        imageViewCC.setBackgroundColor(MainActivity.backgroundColorIcons);
        imageViewCC.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Each tap flips visibility, and updateBarAndKeyboardView then refills or
                        // empties barLayout.
                        isShowCC = !isShowCC;
                        updateBarAndKeyboardView();
                    }
                }
        );
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView2);
        buttonRec = (ImageButton) findViewById(R.id.imageViewRec);
        buttonSave = (ImageButton) findViewById(R.id.imageViewSave);
        buttonShare = (ImageButton) findViewById(R.id.imageViewShare);
        buttonPlay = (ImageButton) findViewById(R.id.imagePlayRec);
        buttonStop = (ImageButton) findViewById(R.id.imageStopRec);

        // The decor view's solid colour is the background for inactive transport buttons;
        // MainActivity.backgroundColorIcons marks the active one.
        int themeColor = getWindow().getDecorView().getSolidColor();
        buttonRec.setBackgroundColor(themeColor);
        buttonSave.setBackgroundColor(themeColor);
        buttonShare.setBackgroundColor(themeColor);
        buttonPlay.setBackgroundColor(themeColor);
        buttonStop.setBackgroundColor(themeColor);
        buttonRec.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Blocks a new take while the shared state or the last player reports
                        // PLAYING in either of its states.
                        if (state == PLAYING || player != null && (player.getState() == PLAYING || player.getPlayState() == PLAYING))
                        {
                            showAlertPlayingInProgress();
                            return;
                        }
                        // Starting or ending a take clears the stop highlight.
                        buttonStop.setBackgroundColor(getWindow().getDecorView().getSolidColor());
                        // A second tap during a take ends it; otherwise the dialog prepares a new
                        // one.
                        if (isRec)
                        {
                            endRec();
                        }
                        else
                        {
                            showParamRecDialog();
                        }
                    }
                }
        );
        buttonSave.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Saving during a take closes it here instead of through endRec. Only the
                        // time signature and the tempo are inserted (no program or text event),
                        // there is no Note On check, and haveRec is not set.
                        if (isRec)
                        {
                            isRec = false;
                            metronome.pause();
                            buttonRec.setBackgroundColor(getWindow().getDecorView().getSolidColor());

                            spinnerTempoIndex = spinnerTempo.getSelectedItemPosition();
                            ArrayList<ArrayList<MidiEvent>> eventsLists = new ArrayList<>();
                            MidiEvent timeSignatureEvent = new MidiEvent();
                            //Meta evento Time Signature
                            timeSignatureEvent.setEventFlag((byte) -1);
                            timeSignatureEvent.setMetaEvent((byte) 88);
                            timeSignatureEvent.setNumerator((byte) RecActivity.ARRAY_NUMERATOR[spinnerTempoIndex]);
                            //Il denominatore viene espresso come 2 elevato alla denominatore indicato nel metaevento
                            double b = RecActivity.ARRAY_DENOMINATOR[spinnerTempoIndex];
                            // Same exponent computation as in endRec: a denominator of 4 becomes
                            // 2.
                            byte denom = (byte) (Math.log(b) / Math.log(2));
                            timeSignatureEvent.setDenominator(denom);
                            timeSignatureEvent.setMetaLength(4);

                            synchronized (midiEvents)
                            {
                                // Index 0 puts the time signature ahead of every recorded event, and
                                // the tempo of the take's bpm follows it, as in endRec.
                                midiEvents.add(0, timeSignatureEvent);
                                midiEvents.add(1, MidiFile.createTempoEvent(60000000 / bpm));

                                // As in endRec, the same static list is the file's single track.
                                eventsLists.add(RecActivity.midiEvents);
                                try
                                {
                                    FileOutputStream fileOutputStream = openFileOutput(PATH_REC_MIDI_TMP, MODE_PRIVATE);
                                    try
                                    {
                                        MidiFile.writeEvents(fileOutputStream, eventsLists, 1, PPQ);
                                    } catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }
                                } catch (FileNotFoundException e)
                                {
                                    e.printStackTrace();
                                }
                                // The buffer is emptied after writing, so the next take starts
                                // empty even before the dialog clears it.
                                midiEvents.clear();
                            }
                            // The save screen opens once the write call has returned, whether or
                            // not it succeeded.
                            startFileBrowserSaveActivity();
                        }
                        else if (haveRec)
                        {
                            buttonStop.setBackgroundColor(getWindow().getDecorView().getSolidColor());
                            startFileBrowserSaveActivity();
                        }
                    }
                }
        );
        buttonPlay.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Playback reads the last written file; during a take it is refused with
                        // an alert.
                        if (!isRec)
                        {
                            // The play highlight is set after playRec returns, including when
                            // playRec returned early.
                            playRec();
                            buttonPlay.setBackgroundColor(MainActivity.backgroundColorIcons);
                            buttonStop.setBackgroundColor(getWindow().getDecorView().getSolidColor());
                        }
                        else
                        {
                            showAlertRecInProgress();
                        }
                    }
                }
        );
        buttonStop.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        stopRecAndPlay();
                    }
                }
        );
        buttonShare.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        shareLastRec();
                    }
                }
        );

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: a 1080-pixel-tall screen gives 1080 / 12 = 90, capped to MAX_HEIGHT 80; a
        // 720-pixel screen gives 60.
        int h = dm.heightPixels;
        //max 1/12 dell'altezza schermo
        buttonHeight = Math.min(h / 12, MAX_HEIGHT);

        // One slider per ControlChangeDynView below; progress uses a 0 to 100 scale that Converter
        // maps to MIDI's 0 to 127.
        SeekBar reverbBar = new SeekBar(this);
        SeekBar volumeBar = new SeekBar(this);
        SeekBar chorusBar = new SeekBar(this);
        SeekBar modulationBar = new SeekBar(this);
        SeekBar panBar = new SeekBar(this);

        // Defaults used before stored values: pan centred at 50, volume full at 100.
        panBar.setProgress(50);
        volumeBar.setProgress(100);

        LinearLayout.LayoutParams lParams = getLayoutParam();
        // The text fills the button minus 14 pixels, for example 80 - 14 = 66 pixels.
        int textSize = buttonHeight - 14;
        Drawable d = getResources().getDrawable(R.drawable.rect_shape_style);
        // Shared by the three pedal buttons; it reads the controller number from the touched
        // view's tag.
        View.OnTouchListener onTouchListenerCC = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent)
            {
                // The tag is an Integer set with setTag, so unboxing gives the controller number.
                int cc = (int) v.getTag();
                boolean selCC = false;
                boolean toSend = false;
                // A press sends value 127 and highlights the button; a release sends 0 and
                // restores the plain shape. A move sends nothing except for controllers 120, 121
                // and 123, which send 0 as on release.
                switch (motionEvent.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        v.setBackground(getResources().getDrawable(R.drawable.rect_shape_style_sel));
                        selCC = true;
                        toSend = true;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                        //Su ACTION_MOVE solo All Sound Off (120), Reset All Controllers (121) e All Notes Off (123)
                        if (motionEvent.getActionMasked() != MotionEvent.ACTION_MOVE || cc == 120 || cc == 121 ||
                                cc == 123)
                        {
                            toSend = true;
                            v.setBackground(getResources().getDrawable(R.drawable.rect_shape_style));
                            if (cc == 121)
                            {
                                for (Button b : buttonsCC)
                                {
                                    b.setBackground(getResources().getDrawable(R.drawable.rect_shape_style));
                                }
                                for (ControlChangeDynView dynView : dynViewsCC)
                                {
                                    dynView.reset();
                                }
                            }
                        }
                        break;
                }
                // Each sent value is also recorded into the buffer with a delta time, even when no
                // take is running.
                if (toSend)
                {
                    int value = 0;
                    if (selCC)
                    {
                        value = 127;
                    }
                    MidiEvent midiEvent = new MidiEvent();
                    midiEvent.setChannel((byte) MainActivity.usbBleChannelOutNumber);
                    //Control Change
                    midiEvent.setEventFlag((byte) -80);
                    midiEvent.setControlNumber((byte) cc);
                    //Tempo evento
                    midiEvent.setDeltaTime(computeDeltaTime());
                    midiEvent.setControlValue((byte) value);
                    synchronized (midiEvents) { midiEvents.add(midiEvent); }

                    // When output does not go to the device itself, the controller is sent on
                    // every channel of the connected device. If that send reports failure, the
                    // local synthesizer plays it instead.
                    if (!MainActivity.isPlayOnAndroid)
                    {
                        if (!ConnectionActivity.sendMidiControlChangeAllChannels(cc, value))
                        {
                            MidiPlayerRuntime.play(midiEvent);
                        }
                    }
                    else
                    {
                        MidiPlayerRuntime.play(midiEvent);
                    }
                    // MainActivity receives the same controller number and value.
                    MainActivity.globalMainActivity.updateControl(cc, value);
                }
                // Returning false leaves the event to the button's own handling.
                return false;
            }
        };
        // The bar is built with the current buttonHeight; updateBarAndKeyboardView replaces it
        // when it is single line.
        controlChangeBar = new ControlChangeBar(this, false, buttonHeight);
        //Controller impostazioni
        btnSostenuto = new Button(this);
        btnSustain = new Button(this);
        btnSoftPedal = new Button(this);
        btnSostenuto.setText(R.string.sostenuto);
        btnSustain.setText(R.string.sustain);
        btnSoftPedal.setText(R.string.soft_pedal);
        // The tags hold controller numbers, which the touch listener and updateControl read.
        btnSostenuto.setTag(66);
        btnSustain.setTag(64);
        btnSoftPedal.setTag(67);
        // The order in buttonsCC is the order shown in the bar: soft pedal, sostenuto, sustain.
        buttonsCC.add(btnSoftPedal);
        buttonsCC.add(btnSostenuto);
        buttonsCC.add(btnSustain);
        for (Button btn : buttonsCC)
        {
            btn.setEms(8);
            btn.setAllCaps(false);
            btn.setLayoutParams(lParams);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            btn.setPadding(2, 1, 2, 1);
            btn.setOnTouchListener(onTouchListenerCC);
            controlChangeBar.addView(btn);
            // A value stored under the controller's number that is above 0 shows the pedal as
            // held; -1 means nothing is stored.
            int value = PreferenceManager.getDefaultSharedPreferences(this).getInt(String.valueOf(btn.getTag()), -1);
            if (value > 0)
            {
                btn.setBackground(getResources().getDrawable(R.drawable.rect_shape_style_sel));
            }
            else
            {
                btn.setBackground(d);
            }
        }
        barLayout.addView(controlChangeBar);
        // Sliders are a fifth of the screen width but at least 128 pixels; for example, 1920 / 5 =
        // 384.
        int barWidth = Math.max(dm.widthPixels / 5, 128);
        // The last argument is the controller number: 1 modulation, 91 reverb, 93 chorus, 7
        // volume, 10 pan.
        dynViewsCC.add(new ControlChangeDynView(this, modulationBar, getString(R.string.modulation_wheel), barWidth, 1));
        dynViewsCC.add(new ControlChangeDynView(this, reverbBar, getString(R.string.reverb_depth), barWidth, 91));
        dynViewsCC.add(new ControlChangeDynView(this, chorusBar, getString(R.string.chorus_depth), barWidth, 93));
        dynViewsCC.add(new ControlChangeDynView(this, volumeBar, getString(R.string.volume), barWidth, 7));
        dynViewsCC.add(new ControlChangeDynView(this, panBar, getString(R.string.pan), barWidth, 10));

        for (ControlChangeDynView dynView : dynViewsCC)
        {
            controlChangeBar.addView(dynView);
            // A stored 0 to 127 value is shown on the 0 to 100 bar. Any value of 0 or more counts
            // here, unlike the pedals, where 0 shows as released.
            int value = PreferenceManager.getDefaultSharedPreferences(this).getInt(String.valueOf(dynView.getControlChange()), -1);
            if (value >= 0)
            {
                value = Converter.convertFrom127To100(value);
                dynView.getSeekBar().setProgress(value);
            }
            // While the slider is dragged, each change is only played, not recorded. One event
            // with the final value is recorded when the finger lifts, so a drag adds a single
            // event to the take.
            dynView.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b)
                {
                    int cc = (int) seekBar.getTag();
                    // Progress from 0 to 100 becomes 0 to 127 before sending.
                    i = Converter.convertFrom100To127(i);
                    if (!MainActivity.isPlayOnAndroid)
                    {
                        if (!ConnectionActivity.sendMidiControlChangeAllChannels(cc, i))
                        {
                            //Play
                            ShortMessage shortMessage = new ShortMessage();
                            // Status 176 is Control Change, sent on the output channel.
                            shortMessage.setMessage(176, MainActivity.usbBleChannelOutNumber, cc, i);
                            MidiPlayerRuntime.play(shortMessage);
                        }
                    }
                    else
                    {
                        //Play
                        ShortMessage shortMessage = new ShortMessage();
                        shortMessage.setMessage(176, MainActivity.usbBleChannelOutNumber, cc, i);
                        MidiPlayerRuntime.play(shortMessage);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // Records one event with the bar's final value, converted to 0 to 127, and
                    // reports it to MainActivity.
                    int cc = (int) seekBar.getTag();
                    int value = Converter.convertFrom100To127(seekBar.getProgress());
                    MidiEvent midiEvent = new MidiEvent();
                    midiEvent.setChannel((byte) MainActivity.usbBleChannelOutNumber);
                    //Control Change
                    midiEvent.setEventFlag((byte) -80);
                    midiEvent.setControlNumber((byte) cc);
                    //Tempo evento
                    midiEvent.setDeltaTime(computeDeltaTime());
                    midiEvent.setControlValue((byte) value);
                    synchronized (midiEvents) { midiEvents.add(midiEvent); }
                    MainActivity.globalMainActivity.updateControl(cc, value);
                }
            });
        }
        //Piano
        keyboardView = (KeyboardView) findViewById(R.id.piano);

        // The key strip uses the same height rule as the buttons, with a 10-pixel top margin.
        h = dm.heightPixels;
        h = Math.min((h / 12), MAX_HEIGHT);
        lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, h);
        lParams.setMargins(0, 10, 0, 0);
        // The strip is created around the piano view and added to scrollLayout at runtime.
        scrollKey = new ScrollKeyboardN(this, keyboardView);
        scrollKey.setLayoutParams(lParams);
        ((LinearLayout) findViewById(R.id.scrollLayout)).addView(scrollKey);
        // Only devices that are already connected get this activity's listeners here;
        // updateActivity repeats the registration later.
        if (ConnectionActivity.midiInputDevice != null)
        {
            ConnectionActivity.midiInputDevice.setOnMidiInputEventListener(onMidiInputEventListener);
        }
        if (ConnectionActivity.midiUsbInputDevice != null)
        {
            ConnectionActivity.midiUsbInputDevice.setMidiEventListener(onMidiUsbInputEventListener);
        }
        // Storage permissions are requested on API 23 and above at every creation.
        if (shouldAskPermissions())
        {
            askPermissions();
        }
        // The metronome is created at 120 bpm; OK sets the take's bpm before it plays.
        metronome = new Metronome(this, 120);
        metronome.run();
    }

    /**
     * Returns the ticks since the previous event and records now as the previous time. Example:
     * 250 ms after the last event at 120 bpm gives 250 * 120 / 500 = 60 ticks, an eighth note at
     * PPQ 120.
     */
    public static int computeDeltaTime()
    {
        long cur = System.currentTimeMillis();
        int deltaTimeValue = 0;
        // An empty buffer means this is the first event of a take, so it starts at time zero.
        if (RecActivity.midiEvents.size() != 0)
        {
            //Tick MIDI con PPQ 120: ms * bpm * PPQ / 60000
            deltaTimeValue = (int) (((cur - RecActivity.prevTime) * bpm) / 500);
        }
        // prevTime is updated on every call, including the first, so the next delta counts from
        // this event.
        RecActivity.prevTime = cur;
        return deltaTimeValue;
    }

    /**
     * APRE ACTIVITY SALVATAGGIO REGISTRAZIONI
     */
    public void startFileBrowserSaveActivity()
    {
        // Opens the save screen with a plain intent that carries no extras.
        Intent intent = new Intent(this, FileSaveActivity.class);
        startActivity(intent);
    }

    /**
     * Listener tastiera
     */
    OnMidiUsbInputEventListener onMidiUsbInputEventListener = new OnMidiUsbInputEventListener()
    {
        // Each note-off is recorded with its own channel and played locally only when output goes
        // to the device itself. The key is then released in the keyboard view.
        @Override
        public void onMidiNoteOff(UsbMidiInputDevice device, int cable, int channel, int note, int velocity)
        {
            MidiEvent midiEvent = new MidiEvent();
            midiEvent.setDeltaTime(computeDeltaTime());
            midiEvent.setEventFlag((byte) -128);
            midiEvent.setNoteNumber((byte) note);
            midiEvent.setVelocity((byte) velocity);
            midiEvent.setChannel((byte) channel);
            synchronized (midiEvents) { midiEvents.add(midiEvent); }
            if (MainActivity.isPlayOnAndroid)
            {
                //Play
                MidiPlayerRuntime.play(midiEvent);
            }
            // The key state changes here, and the redraw is posted through runOnUiThread.
            if (keyboardView != null)
            {
                keyboardView.resetNote(note, true);
            }
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    keyboardView.invalidate();
                }
            });
        }

        // Note-ons follow the same path as note-offs: record, optional local play, then the key
        // lights with its velocity and the view redraws on the UI thread.
        @Override
        public void onMidiNoteOn(UsbMidiInputDevice device, int cable, int channel, int note, int velocity)
        {
            MidiEvent midiEvent = new MidiEvent();
            midiEvent.setDeltaTime(computeDeltaTime());
            midiEvent.setEventFlag((byte) -112);
            midiEvent.setNoteNumber((byte) note);
            midiEvent.setVelocity((byte) velocity);
            midiEvent.setChannel((byte) channel);
            synchronized (midiEvents) { midiEvents.add(midiEvent); }
            if (MainActivity.isPlayOnAndroid)
            {
                //Play
                MidiPlayerRuntime.play(midiEvent);
            }
            if (keyboardView != null)
            {
                keyboardView.onNote(note, velocity, true);
            }
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    keyboardView.invalidate();
                }
            });
        }

        // Ignored, like every other message type below: aftertouch, pitch wheel, and system and
        // realtime messages are neither recorded nor played.
        @Override
        public void onMidiPolyphonicAftertouch(UsbMidiInputDevice device, int i, int i1, int i2, int i3)
        {
            return;
        }

        // Controller changes on any channel are recorded; only those on the output channel update
        // the on-screen pedals and sliders through MainActivity.
        @Override
        public void onMidiControlChange(UsbMidiInputDevice device, int cable, int channel, int controlNumber, int controlValue)
        {
            MidiEvent midiEvent = new MidiEvent();
            midiEvent.setEventFlag((byte) -80);
            midiEvent.setChannel((byte) channel);
            midiEvent.setControlNumber((byte) controlNumber);
            midiEvent.setControlValue((byte) controlValue);
            midiEvent.setDeltaTime(computeDeltaTime());
            synchronized (midiEvents) { midiEvents.add(midiEvent); }
            if (MainActivity.isPlayOnAndroid)
            {
                //Play
                MidiPlayerRuntime.play(midiEvent);
            }
            if (channel == MainActivity.usbBleChannelOutNumber)
            {
                MainActivity.globalMainActivity.updateControl(controlNumber, controlValue);
            }
        }

        // Program changes are recorded and, when playing locally, applied to that channel's
        // instrument. The main activity's instrument button follows only for the output channel.
        @Override
        public void onMidiProgramChange(UsbMidiInputDevice device, int cable, int channel, int programNumber)
        {
            MidiEvent midiEvent = new MidiEvent();
            midiEvent.setEventFlag((byte) -64);
            midiEvent.setChannel((byte) channel);
            midiEvent.setInstrumentNumber((byte) programNumber);
            midiEvent.setDeltaTime(computeDeltaTime());
            synchronized (midiEvents) { midiEvents.add(midiEvent); }
            if (MainActivity.isPlayOnAndroid)
            {
                MidiPlayerRuntime.changeInstrument(channel, programNumber);
            }
            if (channel == MainActivity.usbBleChannelOutNumber)
            {
                MainActivity.globalMainActivity.setSelectedButtonPC(programNumber);
            }
        }

        @Override
        public void onMidiChannelAftertouch(UsbMidiInputDevice device, int i, int i1, int i2)
        {

        }

        @Override
        public void onMidiPitchWheel(UsbMidiInputDevice device, int i, int i1, int i2)
        {
            return;
        }

        @Override
        public void onMidiSystemExclusive(UsbMidiInputDevice device, int i, byte[] bytes)
        {
            return;
        }

        @Override
        public void onMidiSystemCommonMessage(UsbMidiInputDevice device, int i, byte[] bytes)
        {
            return;
        }

        @Override
        public void onMidiSingleByte(UsbMidiInputDevice device, int i, int i1)
        {
            return;
        }

        @Override
        public void onMidiTimeCodeQuarterFrame(UsbMidiInputDevice device, int i, int i1)
        {
            return;
        }

        @Override
        public void onMidiSongSelect(UsbMidiInputDevice device, int i, int i1)
        {
            return;
        }

        @Override
        public void onMidiSongPositionPointer(UsbMidiInputDevice device, int i, int i1)
        {
            return;
        }

        @Override
        public void onMidiTuneRequest(UsbMidiInputDevice device, int i)
        {
            return;
        }

        @Override
        public void onMidiTimingClock(UsbMidiInputDevice device, int i)
        {
            return;
        }

        @Override
        public void onMidiStart(UsbMidiInputDevice device, int i)
        {
            return;
        }

        @Override
        public void onMidiContinue(UsbMidiInputDevice device, int i)
        {
            return;
        }

        @Override
        public void onMidiStop(UsbMidiInputDevice device, int i)
        {
            return;
        }

        @Override
        public void onMidiActiveSensing(UsbMidiInputDevice device, int i)
        {
            return;
        }

        @Override
        public void onMidiReset(UsbMidiInputDevice device, int i)
        {
            return;
        }

        @Override
        public void onMidiRPNReceived(UsbMidiInputDevice device, int i, int i1, int i2, int i3)
        {
            return;
        }

        @Override
        public void onMidiRPNReceived(UsbMidiInputDevice device, int i, int i1, int i2, int i3, int i4)
        {
            return;
        }

        @Override
        public void onMidiNRPNReceived(UsbMidiInputDevice device, int i, int i1, int i2, int i3)
        {
            return;
        }

        @Override
        public void onMidiNRPNReceived(UsbMidiInputDevice device, int i, int i1, int i2, int i3, int i4)
        {
            return;
        }

        @Override
        public void onMidiCableEvents(UsbMidiInputDevice device, int i, int i1, int i2, int i3)
        {
            return;
        }

        @Override
        public void onMidiMiscellaneousFunctionCodes(UsbMidiInputDevice device, int i, int i1, int i2, int i3)
        {
            return;
        }
    };

    /**
     * Handles Bluetooth input the same way as the USB listener: notes, controllers and program
     * changes are recorded and echoed, and all other callbacks do nothing.
     */
    OnMidiInputEventListener onMidiInputEventListener = new OnMidiInputEventListener()
    {
        @Override
        public void onMidiNoteOff(BleMidiInputDevice midiDevice, int channel, int note, int velocity)
        {
            MidiEvent midiEvent = new MidiEvent();
            // On an empty list computeDeltaTime gives 0 and sets prevTime, so the next event is
            // timed from this one.
            midiEvent.setDeltaTime(computeDeltaTime());
            midiEvent.setEventFlag((byte) -128);
            midiEvent.setNoteNumber((byte) note);
            midiEvent.setVelocity((byte) velocity);
            midiEvent.setChannel((byte) channel);
            synchronized (midiEvents) { midiEvents.add(midiEvent); }
            if (MainActivity.isPlayOnAndroid)
            {
                MidiPlayerRuntime.play(midiEvent);
            }
            if (keyboardView != null)
            {
                keyboardView.resetNote(note, true);
            }
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    keyboardView.invalidate();
                }
            });
        }

        // As for USB, the note is recorded, played locally when output goes to the device itself,
        // and lit on the keyboard with its velocity.
        @Override
        public void onMidiNoteOn(BleMidiInputDevice midiDevice, int channel, int note, int velocity)
        {
            MidiEvent midiEvent = new MidiEvent();
            midiEvent.setDeltaTime(computeDeltaTime());
            midiEvent.setEventFlag((byte) -112);
            midiEvent.setNoteNumber((byte) note);
            midiEvent.setVelocity((byte) velocity);
            midiEvent.setChannel((byte) channel);
            synchronized (midiEvents) { midiEvents.add(midiEvent); }
            if (MainActivity.isPlayOnAndroid)
            {
                MidiPlayerRuntime.play(midiEvent);
            }
            if (keyboardView != null)
            {
                keyboardView.onNote(note, velocity, true);
            }
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    keyboardView.invalidate();
                }
            });
        }

        // Ignored like the USB equivalents; none of the remaining callbacks records anything.
        @Override
        public void onMidiPolyphonicAftertouch(BleMidiInputDevice midiDevice, int channel, int i1, int i2)
        {

        }

        // Recorded on any channel; the on-screen controls follow only for the output channel.
        @Override
        public void onMidiControlChange(BleMidiInputDevice midiDevice, int channel, int controlNumber, int controlValue)
        {
            MidiEvent midiEvent = new MidiEvent();
            midiEvent.setEventFlag((byte) -80);
            midiEvent.setChannel((byte) channel);
            midiEvent.setControlNumber((byte) controlNumber);
            midiEvent.setControlValue((byte) controlValue);
            midiEvent.setDeltaTime(computeDeltaTime());
            synchronized (midiEvents) { midiEvents.add(midiEvent); }
            if (MainActivity.isPlayOnAndroid)
            {
                MidiPlayerRuntime.play(midiEvent);
            }
            if (channel == MainActivity.usbBleChannelOutNumber)
            {
                MainActivity.globalMainActivity.updateControl(controlNumber, controlValue);
            }
        }

        // Recorded, applied locally when output goes to the device itself, and mirrored in the
        // main activity only for the output channel.
        @Override
        public void onMidiProgramChange(BleMidiInputDevice midiDevice, int channel, int programNumber)
        {
            MidiEvent midiEvent = new MidiEvent();
            midiEvent.setEventFlag((byte) -64);
            midiEvent.setChannel((byte) channel);
            midiEvent.setInstrumentNumber((byte) programNumber);
            midiEvent.setDeltaTime(computeDeltaTime());
            synchronized (midiEvents) { midiEvents.add(midiEvent); }
            if (MainActivity.isPlayOnAndroid)
            {
                MidiPlayerRuntime.changeInstrument(channel, programNumber);
            }
            if (channel == MainActivity.usbBleChannelOutNumber)
            {
                MainActivity.globalMainActivity.setSelectedButtonPC(programNumber);
            }
        }

        @Override
        public void onMidiChannelAftertouch(BleMidiInputDevice midiDevice, int channel, int i)
        {

        }

        @Override
        public void onMidiPitchWheel(BleMidiInputDevice midiDevice, int channel, int value)
        {

        }

        @Override
        public void onMidiSystemExclusive(BleMidiInputDevice midiDevice, byte[] systemExclusive)
        {
        }

        @Override
        public void onMidiTimeCodeQuarterFrame(BleMidiInputDevice midiDevice, int timing)
        {

        }

        @Override
        public void onMidiSongSelect(BleMidiInputDevice midiDevice, int song)
        {

        }

        @Override
        public void onMidiSongPositionPointer(BleMidiInputDevice midiDevice, int position)
        {

        }

        @Override
        public void onMidiTuneRequest(BleMidiInputDevice midiDevice)
        {

        }

        @Override
        public void onMidiTimingClock(BleMidiInputDevice midiDevice)
        {

        }

        @Override
        public void onMidiStart(BleMidiInputDevice midiDevice)
        {

        }

        @Override
        public void onMidiContinue(BleMidiInputDevice midiDevice)
        {

        }

        @Override
        public void onMidiStop(BleMidiInputDevice midiDevice)
        {

        }

        @Override
        public void onMidiActiveSensing(BleMidiInputDevice midiDevice)
        {

        }

        @Override
        public void onMidiReset(BleMidiInputDevice midiDevice)
        {
        }

        @Override
        public void onRPNMessage(BleMidiInputDevice midiDevice, int channel, int function, int value)
        {

        }

        @Override
        public void onNRPNMessage(BleMidiInputDevice midiDevice, int channel, int function, int value)
        {

        }
    };


    /**
     * Mostra o nasconde la barra dei controller
     */
    private void updateBarAndKeyboardView()
    {
        // When shown, the bar is re-added to the emptied barLayout. When hidden, barLayout is only
        // emptied, and the bar keeps its views for later.
        if (isShowCC)
        {
            imageViewCC.setBackgroundColor(MainActivity.backgroundColorIcons);
            barLayout.removeAllViews();
            // A single-line bar is replaced by a new ControlChangeBar built with the application
            // context. The same pedal buttons and sliders move into it, so their state carries
            // over.
            if (controlChangeBar.isSingleLine())
            {
                controlChangeBar.removeAllViews();
                controlChangeBar = new ControlChangeBar(getApplicationContext(), false, buttonHeight);
                for (Button btn : buttonsCC)
                {
                    controlChangeBar.addView(btn);
                }
                for (ControlChangeDynView dynView : dynViewsCC)
                {
                    controlChangeBar.addView(dynView);
                }
            }
            barLayout.addView(controlChangeBar);
        }
        else
        {
            // A transparent background marks the bar as hidden.
            imageViewCC.setBackgroundColor(getResources().getColor(R.color.trasparent));
            barLayout.removeAllViews();
        }
    }

    @Override
    public void updateActivity()
    {
        // Marks the player as changed and not on the play screen, then points both MIDI inputs at
        // this activity's listeners so that keyboard input is recorded here.
        MidiPlayer.isChange = true;
        MidiPlayer.isPlayActivity = false;
        if (ConnectionActivity.midiInputDevice != null)
        {
            ConnectionActivity.midiInputDevice.setOnMidiInputEventListener(onMidiInputEventListener);
        }
        if (ConnectionActivity.midiUsbInputDevice != null)
        {
            ConnectionActivity.midiUsbInputDevice.setMidiEventListener(onMidiUsbInputEventListener);
        }
        // The keyboard redraws and the scroll strip refreshes, each only if it exists.
        if (keyboardView != null)
        {
            this.keyboardView.invalidate();
        }
        if (scrollKey != null)
        {
            this.scrollKey.updateGUI();
        }
    }

    /**
     * Reset di tutti i controlli
     */
    public void resetControllers()
    {
        // The null checks cover calls made before onCreate has built the lists.
        if (buttonsCC != null)
        {
            for (Button b : buttonsCC)
            {
                // Only highlights are cleared; no MIDI is sent.
                b.setBackground(getResources().getDrawable(R.drawable.rect_shape_style));
            }
        }
        if (dynViewsCC != null)
        {
            for (ControlChangeDynView dynView : dynViewsCC)
            {
                // Each slider is reset by its own view.
                dynView.reset();
            }
        }
    }

    /**
     * Reset di tutti i pulsanti
     */
    public void resetNotes()
    {
        if (keyboardView != null)
        {
            // Releases every key in the view and redraws; nothing is sent or recorded.
            keyboardView.resetAllNote();
            keyboardView.invalidate();
        }
    }

    @Override
    public void resetControllerAndNotes()
    {
        // Keys are cleared first, then controllers.
        resetNotes();
        resetControllers();
    }

    @Override
    public void stop()
    {
        // The tab's stop ends playback and any running take.
        stopRecAndPlay();
    }

    /**
     * DIALOG PARAMETRI REGISTRAZIONE INIZIALI
     */
    private void showParamRecDialog()
    {
        // A second call while the dialog is up returns at once.
        if (isShowRecDialog)
        {
            return;
        }
        isShowRecDialog = true;
        // Events gathered between takes are dropped here, and again on OK.
        synchronized (midiEvents) { RecActivity.midiEvents.clear(); }
        View recParamLayout = getLayoutInflater().inflate(R.layout.rec_param_layout, null);
        spinnerTempo = (Spinner) recParamLayout.findViewById(R.id.spinnerTempo);
        editTextBpm = (EditText) recParamLayout.findViewById(R.id.bpm);
        switchMetronome = (Switch) recParamLayout.findViewById(R.id.switchMetronome);
        cbAccentFirst = (CheckBox) recParamLayout.findViewById(R.id.cbAccentFirst);
        cbAccentLast = (CheckBox) recParamLayout.findViewById(R.id.cbAccentLast);
        final Spinner spinnerInstrument = (Spinner) recParamLayout.findViewById(R.id.spinnerInstrument);
        final DisplayMetrics dm = getResources().getDisplayMetrics();

        // The OK image is square: a sixth of the screen height, up to 160 pixels. For example, 720
        // / 6 = 120.
        int w = dm.heightPixels;
        //max 1/6 dell'altezza schermo
        w = Math.min(w / 6, 160);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, w);
        ImageView okImgView = (ImageView) recParamLayout.findViewById(R.id.imageViewRec);
        okImgView.setLayoutParams(lp);
        // Spinner labels come from the parallel arrays, so entry i reads
        // ARRAY_NUMERATOR[i]/ARRAY_DENOMINATOR[i], and the selected position indexes both arrays.
        List<String> list = new ArrayList<>();
        for (int i = 0; i < ARRAY_NUMERATOR.length; i++)
        {
            list.add(ARRAY_NUMERATOR[i] + "/" + ARRAY_DENOMINATOR[i]);
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinnerTempo.setAdapter(dataAdapter);
        spinnerTempo.setSelection(spinnerTempoIndex);
        spinnerInstrument.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, MidiEvent.INSTRUMENTS));
        spinnerInstrument.setSelection(recInstrument);
        // The field stays empty for the default 120, and OK turns empty text back into 120.
        if (bpm != 120)
        {
            editTextBpm.setText(String.valueOf(bpm));
        }

        editTextBpm.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                try
                {
                    // Example: typing 600 sets the text to 500. setText re-enters this watcher
                    // with 500, which passes both checks, so the calls do not repeat.
                    if (Integer.parseInt(charSequence.toString()) > 500)
                    {
                        int pos = editTextBpm.getSelectionStart();
                        editTextBpm.setText(String.valueOf(500));
                        // The cursor keeps its position, limited to the new text's length.
                        pos = (pos >= editTextBpm.getText().toString().length()) ? editTextBpm.getText().toString().length() : pos;
                        editTextBpm.setSelection(pos);
                    }
                } catch (NumberFormatException ignore)
                {
                }
                // A 0 becomes 1. Non-numbers, including empty text, throw and are ignored, so the
                // field can be cleared while typing.
                try
                {
                    if (Integer.parseInt(charSequence.toString()) < 1)
                    {
                        int pos = editTextBpm.getSelectionStart();
                        editTextBpm.setText(String.valueOf(1));
                        pos = (pos >= editTextBpm.getText().toString().length()) ? editTextBpm.getText().toString().length() : pos;
                        editTextBpm.setSelection(pos);
                    }
                } catch (NumberFormatException ignore)
                {
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });

        // The accent boxes are enabled only while the metronome switch is on.
        switchMetronome.setChecked(metronomeEnabled);
        switchMetronome.setTextOff(getString(R.string.off));
        switchMetronome.setTextOn(getString(R.string.on));

        switchMetronome.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                cbAccentFirst.setEnabled(b);
                cbAccentLast.setEnabled(b);
            }
        });
        cbAccentFirst.setEnabled(metronomeEnabled);
        cbAccentLast.setEnabled(metronomeEnabled);
        // Accent choices are restored only when the metronome was on last time; otherwise the
        // boxes keep their layout defaults.
        if (metronomeEnabled)
        {
            cbAccentFirst.setChecked(accentFirstEnabled);
            cbAccentLast.setChecked(accentLastEnabled);
        }

        // A second dialog shows the count-in digit; the metronome's tick listener shows and
        // dismisses it.
        final AlertDialog.Builder alertTimeDialog = new AlertDialog.Builder(this, R.style.AlertDialog);
        final AlertDialog timeDialog = alertTimeDialog.create();
        timeDialog.setIcon(R.drawable.metronome);
        timeDialog.setTitle(R.string.ready_to_start);
        final LinearLayout timeLayout = new LinearLayout(this);
        //orientation
        timeLayout.setOrientation(LinearLayout.VERTICAL);
        final TextView countdownText = new TextView(this);
        final LinearLayout.LayoutParams lpWrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        countdownText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        //max 1/5 dell'altezza schermo
        int max_text_height = Math.min(dm.heightPixels / 5, MAX_TIME_HEIGHT);
        // Centred text alignment needs API 17; older versions keep the default alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            countdownText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        // The text size is a fifth of the screen height, up to MAX_TIME_HEIGHT; for example, 1080
        // / 5 = 216 pixels.
        countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, max_text_height);
        // Two weight-1, zero-height spacers above and below the text centre it vertically.
        View v1 = new View(this);
        View v2 = new View(this);
        v1.setLayoutParams(lpWrap);
        v2.setLayoutParams(lpWrap);
        timeLayout.addView(v1);
        timeLayout.addView(countdownText);
        timeLayout.addView(v2);
        timeDialog.setView(timeLayout);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        final AlertDialog alertDialog = builder.create();
        ScrollView scrollTip = new ScrollView(this);
        LinearLayout layoutScrollTip = new LinearLayout(this);
        layoutScrollTip.setOrientation(LinearLayout.VERTICAL);
        ImageView okBtn = (ImageView) recParamLayout.findViewById(R.id.ok);
        okBtn.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {

                        // Clearing again drops any input that arrived while the dialog was open.
                        synchronized (midiEvents) { RecActivity.midiEvents.clear(); }
                        String bpmText = String.valueOf(editTextBpm.getText());
                        // Empty text falls back to 120.
                        if (!bpmText.equals(""))
                        {
                            bpm = Integer.parseInt(bpmText);
                        }
                        else
                        {
                            bpm = 120;
                        }
                        // Recording starts at once. With the metronome on, the leading Note Off
                        // added at the end of the count-in becomes the time base.
                        isRec = true;
                        isAddFirst = true;
                        // All controllers and keys are reset first, so the take starts with no
                        // held notes or pedals.
                        MainActivity.globalMainActivity.resetAllControllerAndKeys();
                        buttonRec.setBackgroundColor(MainActivity.backgroundColorIcons);
                        keyboardView.setTouchListener();
                        recInstrument = spinnerInstrument.getSelectedItemPosition();
                        // With local playback or no connected device, the local synthesizer's
                        // instrument changes on the output channel. Otherwise, for a melodic
                        // instrument, the device gets bank select MSB, LSB and program from the
                        // current program change setting at that index.
                        if (MainActivity.isPlayOnAndroid || !ConnectionActivity.isConnectMIDIDevice())
                        {
                            //Cambio strumento attuale
                            MidiPlayerRuntime.changeInstrument(MainActivity.usbBleChannelOutNumber, recInstrument);
                        }
                        else
                        {
                            //Cambio strumento
                            if (recInstrument < 128)
                            {
                                ProgramChangeSetting pcBleUsbM = MainActivity.getProgramChangeSettingsLoader().getCurProgramChangeSetting().
                                        getProgramChangeSettings().get(recInstrument);
                                ConnectionActivity.sendMidiBankSelectAndProgramChange(pcBleUsbM.getBankSelectBleUsbMSB(), pcBleUsbM.getBankSelectBleUsbLSB(),
                                        pcBleUsbM.getProgramChangeBleUsb());
                            }
                        }
                        //Percussioni sul canale 10 (indice 9)
                        if (recInstrument == 128)
                        {
                            MainActivity.usbBleChannelOutNumber = 9;
                        }
                        else if (MainActivity.usbBleChannelOutNumber == 9)
                        {
                            // Leaving percussion returns output to channel index 0, not to the
                            // channel used before.
                            MainActivity.usbBleChannelOutNumber = 0;
                        }
                        // The numerator sets the beats per bar for the metronome and the length of
                        // the count-in.
                        spinnerTempoIndex = spinnerTempo.getSelectedItemPosition();
                        final int num = ARRAY_NUMERATOR[spinnerTempoIndex];
                        metronome.setMaxIndex(num);
                        accentFirstEnabled = cbAccentFirst.isChecked();
                        accentLastEnabled = cbAccentLast.isChecked();
                        metronome.setAccentFirst(accentFirstEnabled);
                        metronome.setAccentLast(accentLastEnabled);
                        metronome.setBpm(bpm);
                        // The flag clears before the dialog is dismissed, so the record button can
                        // open a new dialog later.
                        isShowRecDialog = false;
                        alertDialog.dismiss();
                        // Without the switch there is no count-in: recording has already begun,
                        // and the first input event gets delta 0.
                        metronomeEnabled = false;
                        if (switchMetronome.isChecked())
                        {
                            metronomeEnabled = true;
                            Metronome.TickListener listener = new Metronome.TickListener()
                            {
                                @Override
                                public void onStartTicks()
                                {
                                    countdownText.setText(String.valueOf(num));
                                    timeDialog.show();
                                }

                                @Override
                                public void onTick(boolean isAccented, int nTick)
                                {
                                    // Counts down one bar: with num 4, nTick 0, 1, 2, 3 shows 3,
                                    // 2, 1, 0.
                                    int index = num - nTick - 1;
                                    countdownText.setText(String.valueOf(index));
                                    //0 = next metronome ticks used for rec
                                    if (index == 0)
                                    {
                                        if (timeDialog.isShowing())
                                        {
                                            timeDialog.dismiss();
                                        }
                                        // On the first zero only, a silent Note Off (note 0,
                                        // velocity 0) is stored. On an empty buffer its delta is 0
                                        // and prevTime is set, so the first note played is timed
                                        // from the end of the count-in, not from OK.
                                        if (isAddFirst)
                                        {
                                            isAddFirst = false;
                                            MidiEvent midiEvent = new MidiEvent();
                                            //Note Off iniziale
                                            midiEvent.setEventFlag((byte) -128);
                                            midiEvent.setNoteNumber((byte) 0);
                                            midiEvent.setVelocity((byte) 0);
                                            midiEvent.setChannel((byte) MainActivity.usbBleChannelOutNumber);
                                            midiEvent.setDeltaTime(computeDeltaTime());
                                            synchronized (midiEvents) { midiEvents.add(midiEvent); }
                                        }
                                    }
                                }

                                @Override
                                public void onStopTicks()
                                {
                                    //hide dialog
                                    if (timeDialog.isShowing())
                                    {
                                        timeDialog.dismiss();
                                    }
                                }

                                @Override
                                public void onBpmChanged(int bpm)
                                {
                                }
                            };
                            // The listener is set before play, so onStartTicks can show the
                            // countdown.
                            metronome.setTickListener(listener);
                            metronome.play();
                        }
                    }
                }
        );
        ImageView cancelBtn = (ImageView) recParamLayout.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Cancel only closes the dialog; the buffer was already cleared and no
                        // take starts.
                        isShowRecDialog = false;
                        alertDialog.dismiss();
                    }
                }
        );
        scrollTip.addView(layoutScrollTip);
        alertDialog.setView(scrollTip);
        alertDialog.setView(recParamLayout);
        alertDialog.show();
    }

    /**
     * PERMISSIONS STORAGE FILESYSTEM
     */
    public static void verifyStoragePermissions(Activity activity)
    {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only write permission is checked, but the request asks for read and write with code
        // REQUEST_EXTERNAL_STORAGE (1).
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    protected boolean shouldAskPermissions()
    {
        // True on API 23 and above, where permissions are requested at runtime.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    protected void askPermissions()
    {
        String[] permissions = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };

        // Request code 200 differs from REQUEST_EXTERNAL_STORAGE (1) and from the share request's
        // 2.
        int requestCode = 200;
        requestPermissions(permissions, requestCode);
    }

    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * REC RELATED METHODS
     */
    private void playRec()
    {
        // Refuses to start while the shared state or the current player reports PLAYING.
        if (state == PLAYING)
        {
            return;
        }
        if (player != null && (player.getState() == PLAYING || player.getPlayState() == PLAYING))
        {
            return;
        }
        // state is set before loading, so a second tap during loading returns above.
        state = PLAYING;
        // The private file name is wrapped as a Uri, and its last path segment serves as the
        // display name, which may be null.
        Uri uriMidiFile = Uri.parse(PATH_REC_MIDI_TMP);
        String name = uriMidiFile.getLastPathSegment();  // may be null
        FileUri furi = new FileUri(uriMidiFile, name);
        byte[] data = null;
        MidiFile midiFile;
        try
        {
            //Conversione del file in bytes
            data = furi.getData(this);
            //Creazione MidiFile Custom
            midiFile = new MidiFile(data, name);
        } catch (MidiFileException ex)
        {
            // data still null means reading produced nothing; otherwise the bytes were read but
            // did not parse.
            if (data == null)
            {
                showAlertMidiFileNotFound();
            }
            else
            {
                showAlertMidiFileError();
            }
            // Nothing plays, so a later tap on play may try again.
            state = STOPPED;
            return;
        }
        MidiOptions options = new MidiOptions(midiFile);
        //CRC-32 Checksum
        CRC32 crc = new CRC32();
        // The CRC-32 of the file bytes keys per-file options in this activity's preferences as a
        // decimal string, so a take with different bytes gets a different key.
        crc.update(data);
        long key = crc.getValue();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // Scroll direction and shade colours come from preferences, defaulting to false and to the
        // options' own colours.
        options.setScrollVert(settings.getBoolean("scrollVert", false));
        options.setShade1Color(settings.getInt("shade1Color", options.getShade1Color()));
        options.setShade2Color(settings.getInt("shade2Color", options.getShade2Color()));
        MidiOptions sharedOptions = MidiOptions.fromJsonString(settings.getString(key + "", null));
        if (sharedOptions != null)
        {
            options.merge(sharedOptions);
        }
        //Impostazione player
        player = new MidiPlayer(this, false, false);
        // The new player replaces the previous one and drives the play and stop buttons.
        player.setPlayButton(buttonPlay);
        player.setStopButton(buttonStop);
        player.setMidiFile(midiFile, options, null);
        // The keyboard view is given the file and options for playback.
        keyboardView.setMidiFile(midiFile, options);
        player.setPiano(keyboardView);
        // With a connected MIDI device playback uses playBLE; otherwise it uses play().
        if (ConnectionActivity.isConnectMIDIDevice())
        {
            player.playBLE();
        }
        else
        {
            player.play();
        }
    }

    private void showAlertMidiFileNotFound()
    {
        // Shown by playRec when no file data could be read.
        new AlertDialog.Builder(this)
                .setTitle(R.string.file_not_found)
                .setMessage(R.string.file_rec_not_found)
                .setPositiveButton("OK", null)
                .setIcon(R.drawable.ic_warning)
                .create().show();
    }

    private void showAlertMidiFileError()
    {
        // Shown by playRec when the bytes were read but did not parse.
        new AlertDialog.Builder(this)
                .setTitle(R.string.file_format_error)
                .setMessage(R.string.file_rec_format_error)
                .setPositiveButton("OK", null)
                .setIcon(R.drawable.ic_warning)
                .create().show();
    }

    private void showAlertPlayingInProgress()
    {
        // Shown by the record button while playback runs.
        new AlertDialog.Builder(this)
                .setTitle(R.string.playing_in_progress)
                .setMessage(R.string.not_rec_while_play)
                .setPositiveButton("OK", null)
                .setIcon(R.drawable.ic_warning)
                .create().show();
    }

    private void showAlertRecInProgress()
    {
        // Shown by the play button during a take.
        new AlertDialog.Builder(this)
                .setTitle(R.string.rec_in_progress)
                .setMessage(R.string.not_play_while_rec)
                .setPositiveButton("OK", null)
                .setIcon(R.drawable.ic_warning)
                .create().show();
    }

    private void showAlertMidiFileToShareNotFound()
    {
        // Shown by shareLastRec(String) when the copy meets a FileNotFoundException.
        new AlertDialog.Builder(this)
                .setTitle(R.string.file_not_found)
                .setMessage(R.string.file_rec_to_share_not_found)
                .setPositiveButton("OK", null)
                .setIcon(R.drawable.ic_warning)
                .create().show();
    }

    @Override
    public void updateSettings()
    {
        // Re-applies the icon colour to the indicators whose state is active.
        if (isShowCC)
        {
            imageViewCC.setBackgroundColor(MainActivity.backgroundColorIcons);
        }
        if (isRec)
        {
            buttonRec.setBackgroundColor(MainActivity.backgroundColorIcons);
        }
        // With a player and nothing playing, stop is highlighted and play shown plain.
        if (player != null && state == STOPPED)
        {
            buttonPlay.setBackgroundColor(getWindow().getDecorView().getSolidColor());
            buttonStop.setBackgroundColor(MainActivity.backgroundColorIcons);
        }
    }

    /**
     * Update selezione bottone controller
     *
     * @param cc              numero controller
     * @param controllerValue valore controller
     */
    @Override
    public void updateControl(final int cc, final int controllerValue)
    {
        // All view changes are posted through runOnUiThread, so callers on any thread can use it.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Pedals 64, 66 and 67 light up for any value above 0. Example: 64 with 127
                // highlights sustain; with 0 it clears it.
                switch (cc)
                {
                    //Soft pedal
                    case 67:
                        btnSoftPedal.setBackground(getResources().getDrawable(controllerValue > 0 ?
                                R.drawable.rect_shape_style_sel : R.drawable.rect_shape_style));
                        break;
                    //Sustain
                    case 64:
                        btnSustain.setBackground(getResources().getDrawable(controllerValue > 0 ?
                                R.drawable.rect_shape_style_sel : R.drawable.rect_shape_style));
                        break;
                    //Sostenuto
                    case 66:
                        btnSostenuto.setBackground(getResources().getDrawable(controllerValue > 0 ?
                                R.drawable.rect_shape_style_sel : R.drawable.rect_shape_style));
                        break;
                    //All notes off, all sound off
                    case 123:
                    // 120 and 123 release all keys; 121 clears all pedals and sliders.
                    case 120:
                        resetNotes();
                        break;
                    //Reset all controllers
                    case 121:
                        resetControllers();
                        break;
                    default:
                        // For other controllers, a slider with that number gets the value on its 0
                        // to 100 scale (127 becomes 100). Failing that, a pedal button with that
                        // tag gets it. Unknown numbers change nothing.
                        boolean notFound = true;
                        for (ControlChangeDynView dynView : dynViewsCC)
                        {
                            if (dynView.getControlChange() == cc)
                            {
                                notFound = false;
                                dynView.setValue(Converter.convertFrom127To100(controllerValue));
                                break;
                            }
                        }
                        if (notFound)
                        {
                            for (Button btnCC : buttonsCC)
                            {
                                if ((int) btnCC.getTag() == cc)
                                {
                                    if (controllerValue == 0)
                                    {
                                        btnCC.setBackground(getResources().getDrawable(R.drawable.rect_shape_style));
                                    }
                                    else
                                    {
                                        btnCC.setBackground(getResources().getDrawable(R.drawable.rect_shape_style_sel));
                                    }
                                    break;
                                }
                            }
                        }
                }
            }
        });
    }


    /**
     * APP TO SHARE MIDI FILE
     */
    private void shareLastRec()
    {
        // On API 23 and above without write permission, the request with code 2 is made and
        // nothing is shared in this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            //ASK PERMISSION IF REQUIRED
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
            else
            {
                shareLastRec(REC_MIDI_SHARE_FILE_NAME);
            }
        }
        else
        {
            shareLastRec(REC_MIDI_SHARE_FILE_NAME);
        }
    }

    /**
     * Uri not accessible across apps, copy fileUri into public available directory and use that
     *
     * @param fileName nome del file da condividere
     */
    private void shareLastRec(String fileName)
    {
        try
        {
            //COPY FILE INTO PUBLIC DIRECTORY
            String path = Environment.getExternalStorageDirectory() + "/" + fileName;
            // The copy goes to the root of external storage under REC_MIDI_SHARE_FILE_NAME and
            // overwrites any earlier copy.
            copy(new File(path));
            //FILE MUST EXIST IN PUBLIC DIRECTORY
            Uri fileUri = FileProvider.getUriForFile(this, "dcm.pianomidibleusb.provider", new File(path));
            // The content Uri comes from the FileProvider with the app's authority, and the read
            // grant lets the chosen app open it.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " app");
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareRecMessage));
            // MIME type audio/midi; the chooser lists the apps that accept it.
            sendIntent.setType("audio/midi");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.shareRec)));
        } catch (FileNotFoundException e)
        {
            // Raised when the private file is missing or the destination cannot be opened.
            showAlertMidiFileToShareNotFound();
            Log.e(this.getLocalClassName(), e.toString());
        } catch (Exception e)
        {
            // Other failures are only logged.
            Log.e(this.getLocalClassName(), e.toString());
        }
    }

    /**
     * Copy internal file into public directory
     *
     * @param dst file di destinazione
     * @throws IOException errore di lettura o scrittura
     */
    public void copy(File dst) throws IOException
    {
        // Both streams close when the block ends, also on failure; the whole file is transferred
        // from position 0 through the channels.
        try (FileInputStream in = openFileInput(PATH_REC_MIDI_TMP);
             FileOutputStream out = new FileOutputStream(dst))
        {
            FileChannel inChannel = in.getChannel();
            FileChannel outChannel = out.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }
}
