/*
 * Lets the user send program changes (with bank select) and controller messages, either to a
 * connected USB or BLE MIDI device or to the built-in player, while an on-screen keyboard mirrors
 * incoming notes. onCreate builds three parts: a PC bar from the current program change setting, a
 * CC bar of pedal and reset buttons plus five sliders, and the keyboard strip. Three icon toggles
 * (isShowPC, isShowCC, isShowKeyboard) drive updateBarAndKeyboardView, which moves the existing
 * button and slider objects into new or reused bars. Outgoing messages first try the device
 * through ConnectionActivity and fall back to MidiPlayerRuntime when the send fails or
 * play-on-Android is set. Incoming USB and BLE events reach two listener objects, which play notes
 * locally, mark keys, and reflect controller and program changes through setControlView and
 * setSelectedButtonPC. buttonsPC is shared between getInitPCBar and setSelectedButtonPC under the
 * activity lock.
 */
package dcm.pianomidibleusb.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.blemidi.device.BleMidiInputDevice;
import dcm.pianomidibleusb.blemidi.listener.OnMidiInputEventListener;
import dcm.pianomidibleusb.guicomponent.ControlChangeBar;
import dcm.pianomidibleusb.guicomponent.ControlChangeDynView;
import dcm.pianomidibleusb.guicomponent.IProgramChangeListener;
import dcm.pianomidibleusb.guicomponent.ProgramChangeBar;
import dcm.pianomidibleusb.guicomponent.ProgramChangeDialog;
import dcm.pianomidibleusb.midiplayer.MidiEvent;
import dcm.pianomidibleusb.midiplayer.MidiPlayerRuntime;
import dcm.pianomidibleusb.piano.KeyboardView;
import dcm.pianomidibleusb.piano.ScrollKeyboardN;
import dcm.pianomidibleusb.settings.ProgramChangeSetting;
import dcm.pianomidibleusb.sound.midi.ShortMessage;
import dcm.pianomidibleusb.usbmidi.device.UsbMidiInputDevice;
import dcm.pianomidibleusb.usbmidi.listener.OnMidiUsbInputEventListener;
import dcm.pianomidibleusb.util.Converter;

import java.util.ArrayList;

/**
 * Most view fields stay null until onCreate assigns them; updateActivity, resetNotes,
 * resetControllers and setSelectedButtonPC check for null before using them.
 */
public class ProgramChangeActivity extends AppCompatActivity implements ITabActivity
{
    /**
     * Upper bound in pixels for buttonHeight. If heightPixels / 12 is below it the smaller value
     * wins, e.g. 720 / 12 = 60; 1200 / 12 = 100 is capped to 80.
     */
    private static final int MAX_HEIGHT = 80;
    private TextView programChangeConfig;
    private ImageView imageViewCC;
    private ImageView imageViewPC;
    private ImageView imageViewKeyboard;
    private TextView tvChannel;
    private LinearLayout centerBarLayout;
    private ProgramChangeBar programChangeBar;
    private ControlChangeBar controlChangeBar;
    /**
     * Pedal and reset buttons. Each tag is an Integer CC number, which the touch listener and
     * updateControl read back.
     */
    private ArrayList<Button> buttonsCC;
    /**
     * Buttons of the current PC setting, cleared and refilled by getInitPCBar. Each tag is its
     * ProgramChangeSetting, and the list is read under the activity lock from MIDI callbacks.
     */
    private ArrayList<Button> buttonsPC;
    /**
     * Slider views for continuous controllers. Each one reports its CC number through
     * getControlChange.
     */
    private ArrayList<ControlChangeDynView> dynViewsCC;
    private Button btnSostenuto;
    private Button btnSustain;
    private Button btnSoftPedal;
    private Button btnAllNotesOff;
    private Button btnSoundOff;

    /**
     * Toggle states for the three icons. All three start true in onCreate and are read by
     * updateBarAndKeyboardView.
     */
    private boolean isShowPC;
    private boolean isShowCC;
    private boolean isShowKeyboard;
    private KeyboardView keyboardView;
    private ScrollKeyboardN scrollKey;
    /**
     * Pixel height the keyboard-hidden layout may fill. It is measured only when the keyboard icon
     * is tapped, before the toggle, so it holds the space the bars and keyboard occupied together.
     */
    private int heightFree;

    private View separator;
    /**
     * Height in pixels for every bar button, min(heightPixels / 12, MAX_HEIGHT). It also sets the
     * text size and is passed to each bar constructor.
     */
    private int buttonHeight;

    /**
     * Builds a rounded rectangle filled with color1 and outlined in color, with a 3 px stroke and
     * 10 px corners. Each call returns a new GradientDrawable.
     */
    private static GradientDrawable getRectStyle(int color, int color1)
    {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(color1);

        gd.setStroke(3, color);
        gd.setCornerRadius(10);
        return gd;
    }

    /**
     * Rebuilds the centre area from the three toggle flags. With the keyboard shown, PC and CC
     * together get bars built with true, while a lone CC bar or a lone PC bar is built with false;
     * with neither on, the centre stays empty. With the keyboard hidden, the PC bar is laid out in
     * rows that fill heightFree, with the CC bar added after it when CC is on. Buttons and sliders
     * are moved into new bars rather than recreated, so their state and listeners survive a
     * rebuild.
     */
    private void updateBarAndKeyboardView()
    {

        if (isShowKeyboard)
        {
            imageViewKeyboard.setBackgroundColor(MainActivity.backgroundColorIcons);
            scrollKey.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
            keyboardView.setVisibility(View.VISIBLE);
            if (isShowCC)
            {
                imageViewCC.setBackgroundColor(MainActivity.backgroundColorIcons);
                // The centre is emptied first so the bars can be added back in PC-then-CC order
                // without duplicates.
                centerBarLayout.removeAllViews();
                if (isShowPC)
                {
                    imageViewPC.setBackgroundColor(MainActivity.backgroundColorIcons);
                    // Detaches the PC buttons from the old bar. Android throws
                    // IllegalStateException when a view that still has a parent is added
                    // elsewhere, so this must come before the addView loop below.
                    programChangeBar.removeAllViews();
                    programChangeBar = new ProgramChangeBar(getApplicationContext(), true, buttonHeight);
                    // Fresh params replace any gap margins set earlier by the keyboard-hidden
                    // layout.
                    LinearLayout.LayoutParams paramButton = getLayoutParam();
                    for (Button b : buttonsPC)
                    {
                        b.setLayoutParams(paramButton);
                        programChangeBar.addView(b);
                    }
                    centerBarLayout.addView(programChangeBar);

                    // The CC bar is rebuilt only when isSingleLine() disagrees with the mode this
                    // branch wants. Otherwise the existing bar, just detached from the centre, is
                    // reused with its children intact.
                    if (!controlChangeBar.isSingleLine())
                    {
                        controlChangeBar.removeAllViews();

                        controlChangeBar = new ControlChangeBar(getApplicationContext(), true, buttonHeight);
                        for (Button b : buttonsCC)
                            controlChangeBar.addView(b);

                        for (ControlChangeDynView d : dynViewsCC)
                            controlChangeBar.addView(d);
                    }

                    centerBarLayout.addView(controlChangeBar);

                } else
                {
                    imageViewPC.setBackgroundColor(getResources().getColor(R.color.trasparent));
                    // Opposite check here: a single-line CC bar is swapped for one built with
                    // false, because the CC bar is now alone in the centre.
                    if (controlChangeBar.isSingleLine())
                    {
                        controlChangeBar.removeAllViews();
                        controlChangeBar = new ControlChangeBar(getApplicationContext(), false,buttonHeight);
                        for (Button b : buttonsCC)
                            controlChangeBar.addView(b);

                        for (ControlChangeDynView d : dynViewsCC)
                            controlChangeBar.addView(d);
                    }

                    centerBarLayout.addView(controlChangeBar);
                }
            } else
            {
                imageViewCC.setBackgroundColor(getResources().getColor(R.color.trasparent));
                centerBarLayout.removeAllViews();
                if (isShowPC)
                {
                    imageViewPC.setBackgroundColor(MainActivity.backgroundColorIcons);
                    programChangeBar.removeAllViews();
                    programChangeBar = new ProgramChangeBar(getApplicationContext(), false, buttonHeight);
                    LinearLayout.LayoutParams paramButton = getLayoutParam();

                    for (Button b : buttonsPC)
                    {
                        b.setLayoutParams(paramButton);
                        programChangeBar.addView(b);
                    }

                    centerBarLayout.addView(programChangeBar);
                } else
                    imageViewPC.setBackgroundColor(getResources().getColor(R.color.trasparent));
            }
        } else
        {
            // INVISIBLE, unlike GONE, keeps the keyboard views' layout space.
            imageViewKeyboard.setBackgroundColor(getResources().getColor(R.color.trasparent));
            scrollKey.setVisibility(View.INVISIBLE);
            separator.setVisibility(View.INVISIBLE);
            keyboardView.setVisibility(View.INVISIBLE);

            if (isShowPC)
            {
                centerBarLayout.removeAllViews();
                if (isShowCC)
                {
                    imageViewCC.setBackgroundColor(MainActivity.backgroundColorIcons);
                    programChangeBar.removeAllViews();
                    // Counts the rows of buttonHeight plus 20 px that fit in heightFree. Example:
                    // heightFree 700 and buttonHeight 60 give 700 / 80 = 8 rows with 60 px left
                    // over. The leftover is split into a top and a bottom margin per row: 60 / (8
                    // * 2) = 3 px each, in integer division.
                    int numLines = (heightFree / (buttonHeight + 20));
                    int gap = (heightFree - (numLines * (buttonHeight + 20))) / (numLines * 2);
                    // Passes numLines - 2, two fewer than the branch without CC, to leave height
                    // for the CC bar; with 8 rows that is 6.
                    programChangeBar = new ProgramChangeBar(getApplicationContext(), numLines - 2, buttonHeight);

                    LinearLayout.LayoutParams paramButton = getLayoutParam();
                    // gap goes on both the top and bottom margins, which matches the division by
                    // numLines * 2 above.
                    paramButton.setMargins(paramButton.leftMargin, paramButton.topMargin + gap, paramButton.rightMargin, paramButton.bottomMargin + gap);

                    for (Button b : buttonsPC)
                    {
                        b.setLayoutParams(paramButton);
                        programChangeBar.addView(b);
                    }
                    centerBarLayout.addView(programChangeBar);

                    // After a row-filling PC bar, the CC bar uses the mode built with false, so a
                    // single-line one is replaced.
                    if (controlChangeBar.isSingleLine())
                    {
                        controlChangeBar.removeAllViews();

                        controlChangeBar = new ControlChangeBar(getApplicationContext(), false, buttonHeight);
                        for (Button b : buttonsCC)
                            controlChangeBar.addView(b);

                        for (ControlChangeDynView d : dynViewsCC)
                            controlChangeBar.addView(d);
                    }
                    centerBarLayout.addView(controlChangeBar);
                } else
                {
                    imageViewCC.setBackgroundColor(getResources().getColor(R.color.trasparent));
                    programChangeBar.removeAllViews();
                    int numLines = (heightFree / (buttonHeight + 20));
                    // Without the CC bar, all the leftover goes to the top margins. With the same
                    // 700 and 60, gap = 60 / 8 = 7 px per row.
                    int gap = (heightFree - (numLines * (buttonHeight + 20))) / numLines;
                    programChangeBar = new ProgramChangeBar(getApplicationContext(), numLines, buttonHeight);

                    LinearLayout.LayoutParams paramButton = getLayoutParam();
                    paramButton.setMargins(paramButton.leftMargin, paramButton.topMargin + gap, paramButton.rightMargin, paramButton.bottomMargin);

                    for (Button b : buttonsPC)
                    {
                        b.setLayoutParams(paramButton);
                        programChangeBar.addView(b);
                    }
                    centerBarLayout.addView(programChangeBar);

                }

            } else//se non visualizza program change allora visualizza comunque !
            {
                isShowPC = true;
            }
        }
    }

    /**
     * Returns a new params object on every call: WRAP_CONTENT wide, buttonHeight tall, 5 px
     * margins, centred. The keyboard-hidden layout adds gap to these margins, and a shared
     * instance would carry that gap into other buttons.
     */
    private LinearLayout.LayoutParams getLayoutParam()
    {
        LinearLayout.LayoutParams paramButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,buttonHeight);
        paramButton.setMargins(5, 5, 5, 5);
        paramButton.gravity = Gravity.CENTER;
        return paramButton;
    }

    /**
     * Rebuilds the centre from the PC flag v and isShowCC alone, without looking at the keyboard.
     * When v is true it highlights the PC icon and shows the PC bar; if CC is on, a CC bar follows
     * and both are built with true. When v is false it clears the PC icon and shows only a CC bar
     * built with false, if CC is on. It leaves the buttons' current layout params unchanged.
     */
    private void updatePCBar(boolean v)
    {
        if (v)
        {
            imageViewPC.setBackgroundColor(MainActivity.backgroundColorIcons);
            centerBarLayout.removeAllViews();
            if (isShowCC)
            {
                programChangeBar.removeAllViews();
                programChangeBar = new ProgramChangeBar(getApplicationContext(), true, buttonHeight);
                for (Button b : buttonsPC)
                    programChangeBar.addView(b);

                controlChangeBar.removeAllViews();

                controlChangeBar = new ControlChangeBar(getApplicationContext(), true, buttonHeight);
                for (Button b : buttonsCC)
                    controlChangeBar.addView(b);

                for (ControlChangeDynView d : dynViewsCC)
                    controlChangeBar.addView(d);

                centerBarLayout.addView(programChangeBar);
                centerBarLayout.addView(controlChangeBar);

            } else
            {
                programChangeBar.removeAllViews();
                programChangeBar = new ProgramChangeBar(getApplicationContext(), false, buttonHeight);
                for (Button b : buttonsPC)
                    programChangeBar.addView(b);

                centerBarLayout.addView(programChangeBar);
            }
        } else
        {
            imageViewPC.setBackgroundColor(getResources().getColor(R.color.trasparent));
            centerBarLayout.removeAllViews();
            if (isShowCC)
            {
                controlChangeBar.removeAllViews();
                controlChangeBar = new ControlChangeBar(getApplicationContext(), false, buttonHeight);
                for (Button b : buttonsCC)
                    controlChangeBar.addView(b);

                for (ControlChangeDynView d : dynViewsCC)
                    controlChangeBar.addView(d);

                centerBarLayout.addView(controlChangeBar);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Full screen, and the display stays awake while this screen is showing.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_prog_change_bank_select);

        // The lists are created before getInitPCBar runs below, because it clears and fills
        // buttonsPC.
        buttonsPC = new ArrayList<Button>();
        buttonsCC = new ArrayList<Button>();
        dynViewsCC = new ArrayList<ControlChangeDynView>();

        centerBarLayout = (LinearLayout) findViewById(R.id.centerLayout);
        imageViewPC = (ImageView) findViewById(R.id.imageViewPC);
        imageViewCC = (ImageView) findViewById(R.id.imageViewCC);
        imageViewKeyboard = (ImageView) findViewById(R.id.imageViewKeyboard);
        isShowPC = true;
        isShowCC = true;
        isShowKeyboard = true;
        programChangeConfig = (TextView) findViewById(R.id.tvProgramChangeConfig);
        // Shows the name of the loader's current program change setting. updateActivity compares
        // against this text to detect a change.
        programChangeConfig.setText(MainActivity.getProgramChangeSettingsLoader().getCurProgramChangeSettingName());
        LinearLayout pcSettingLayout = (LinearLayout) findViewById(R.id.pcSettingLayout);
        pcSettingLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog opens on the current setting name and reports the chosen one back
                // through updateViewButtonsPC, which rebuilds the PC buttons.
                new ProgramChangeDialog(ProgramChangeActivity.this, new IProgramChangeListener()
                {
                    @Override
                    public void programChangeListener(String newProgramChangeSetting)
                    {
                        updateViewButtonsPC(newProgramChangeSetting);
                    }
                }, MainActivity.getProgramChangeSettingsLoader().getCurProgramChangeSettingName()).show();
            }
        });
        tvChannel = (TextView) findViewById(R.id.tvChannel);
        // The channel is held zero-based in usbBleChannelOutNumber and shown one-based, e.g. 9
        // shows as 10.
        tvChannel.setText(String.valueOf(MainActivity.usbBleChannelOutNumber + 1));
        LinearLayout channelSettingLayout = (LinearLayout) findViewById(R.id.channelSettingLayout);
        channelSettingLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Builds a list of checkboxes on the fly. Only the entry equal to the shown
                // channel starts checked, and any tap commits at once and closes the dialog.
                final AlertDialog alertDialog = new AlertDialog.Builder(ProgramChangeActivity.this, R.style.AlertDialog).create();
                ScrollView scrollView = new ScrollView(ProgramChangeActivity.this);
                LinearLayout channelList = new LinearLayout(ProgramChangeActivity.this);
                channelList.setOrientation(LinearLayout.VERTICAL);
                String[] names = getResources().getStringArray(R.array.pref_channel_number_entries);

                for (String s : names)
                {
                    CheckBox chb = new CheckBox(ProgramChangeActivity.this);
                    chb.setText(s);
                    chb.setChecked(s.equals(String.valueOf(MainActivity.usbBleChannelOutNumber + 1)));
                    chb.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            String txt = ((CheckBox) v).getText().toString();
                            // Entries must be numeric: the text is parsed and stored zero-based,
                            // so "10" becomes 9. Integer.parseInt throws NumberFormatException on
                            // any other text.
                            MainActivity.usbBleChannelOutNumber = Integer.parseInt(txt) - 1;

                            tvChannel.setText(txt);
                            // When ConnectionActivity reports a connected device, every PC button
                            // returns to the unselected style.
                            if (ConnectionActivity.isConnectMIDIDevice())
                                resetButtonColor();
                            alertDialog.dismiss();
                        }
                    });
                    channelList.addView(chb);
                }
                scrollView.addView(channelList);

                alertDialog.setView(scrollView);

                alertDialog.setTitle(R.string.channel_number);

                // Cancel only dismisses the dialog; the channel stays as it was.
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });

        imageViewPC.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each icon flips its own flag, and the whole centre is then rebuilt from all
                // three flags.
                isShowPC = !isShowPC;
                updateBarAndKeyboardView();
            }
        });

        imageViewCC.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                isShowCC = !isShowCC;
                updateBarAndKeyboardView();
            }
        });

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: a 1080 px tall display gives 1080 / 12 = 90, capped to 80; a 720 px display
        // gives 60.
        buttonHeight = Math.min(dm.heightPixels/12,MAX_HEIGHT);
        LinearLayout.LayoutParams paramButton = getLayoutParam();
        // Text size in pixels, 14 less than buttonHeight: 66 px for an 80 px button.
        int size = buttonHeight-14;

        // The PC bar is added to the centre before the CC bar, so the first order is PC then CC,
        // the same order updateBarAndKeyboardView restores.
        programChangeBar = getInitPCBar();
        centerBarLayout.addView(programChangeBar);
        imageViewPC.setBackgroundColor(MainActivity.backgroundColorIcons);
        imageViewCC.setBackgroundColor(MainActivity.backgroundColorIcons);

        btnSostenuto = new Button(this);
        btnSustain = new Button(this);
        btnSoftPedal = new Button(this);
        btnAllNotesOff = new Button(this);
        btnSoundOff = new Button(this);

        btnSostenuto.setText(R.string.sostenuto);
        btnSustain.setText(R.string.sustain);
        btnSoftPedal.setText(R.string.soft_pedal);

        btnAllNotesOff.setText(R.string.all_notes_off);
        btnSoundOff.setText(R.string.all_sound_off);

        // Tags are standard MIDI controller numbers: 64 sustain, 66 sostenuto, 67 soft pedal, 123
        // all notes off and 120 all sound off. The touch listener and updateControl read them back
        // as Integer.
        btnSostenuto.setTag(66);
        btnSustain.setTag(64);
        btnSoftPedal.setTag(67);

        btnAllNotesOff.setTag(123);
        btnSoundOff.setTag(120);

        // Insertion order is the display order in the CC bar.
        buttonsCC.add(btnSoftPedal);
        buttonsCC.add(btnSostenuto);
        buttonsCC.add(btnSustain);

        buttonsCC.add(btnAllNotesOff);
        buttonsCC.add(btnSoundOff);

        Drawable storedShape = getResources().getDrawable(R.drawable.rect_shape_style);

        // Shared by all CC buttons. A press sends 127 and highlights the button; a release sends 0
        // and restores the style. For 120, 121 and 123, a finger move also counts as a release. On
        // the pedals a move sends nothing.
        View.OnTouchListener oTouchListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent)
            {
                int action = motionEvent.getActionMasked();
                boolean send_cc = true;
                boolean on_off = false;
                // The tag must be an Integer CC number, or this cast throws.
                int cc = (Integer) v.getTag();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
                {
                    v.setBackground(getResources().getDrawable(R.drawable.rect_shape_style_sel));
                    on_off = true;
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP ||
                        ((cc == 120 || cc == 121 || cc == 123) && action == MotionEvent.ACTION_MOVE))
                {
                    v.setBackground(getResources().getDrawable(R.drawable.rect_shape_style));
                    // On 121, every CC button style and every slider is reset as well, the same as
                    // resetControllers does.
                    if (cc == 121)
                    {
                        for (Button b : buttonsCC)
                            b.setBackground(getResources().getDrawable(R.drawable.rect_shape_style));

                        for (ControlChangeDynView d : dynViewsCC)
                            d.reset();
                    }

                } else
                    send_cc = false;

                if (send_cc)
                {
                    // The controller value is all-or-nothing: 127 on press, 0 on release.
                    int value = on_off ? 127 : 0;

                    // In controller mode the CC goes to the device on all channels. Only when that
                    // send reports failure is it played by the built-in player on
                    // RecActivity.REC_CHANNEL. In play-on-Android mode it goes straight to the
                    // built-in player.
                    if (!MainActivity.isPlayOnAndroid) //USB MIDI Controller
                    {
                        if (!ConnectionActivity.sendMidiControlChangeAllChannels(cc, value)) //se non riesco ad inviare il CC al device in uso
                        {
                            ShortMessage mm = new ShortMessage();
                            mm.setMessage(0xB0, RecActivity.REC_CHANNEL, cc, value); // control change
                            MidiPlayerRuntime.play(mm);
                        }
                    } else
                    {
                        ShortMessage mm = new ShortMessage();
                        mm.setMessage(0xB0, RecActivity.REC_CHANNEL, cc, value); // control change
                        MidiPlayerRuntime.play(mm);
                    }

                    // MainActivity is told about every CC sent, in either mode.
                    MainActivity.globalMainActivity.updateControl(cc, value);
                }

                // Returning false leaves the event unconsumed, so the Button still gets its normal
                // press handling.
                return false;
            }
        };

        // Built with true because the PC bar is shown too at start.
        controlChangeBar = new ControlChangeBar(this, true, buttonHeight);
        for (Button b : buttonsCC)
        {
            // setEms(8) gives every CC button the same eight-em width, whatever the label length.
            b.setEms(8);
            b.setAllCaps(false);
            b.setLayoutParams(paramButton);
            // setTextAlignment exists only from API 17, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                b.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            b.setPadding(2, 1, 2, 1);
            b.setOnTouchListener(oTouchListener);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

            // The highlight is restored from preferences keyed by the CC number as a string. A
            // stored value above 0 means on; a missing value (-1) or 0 means off.
            if (sharedPref.getInt(String.valueOf(b.getTag()), -1) > 0)
                b.setBackground(getResources().getDrawable(R.drawable.rect_shape_style_sel));
            else
                b.setBackground(storedShape);

            controlChangeBar.addView(b);
        }


        SeekBar modulationBar = new SeekBar(this);
        SeekBar volumeBar = new SeekBar(this);
        SeekBar reverbBar = new SeekBar(this);
        SeekBar chorusBar = new SeekBar(this);
        SeekBar panBar = new SeekBar(this);
        // Defaults used when nothing is stored: pan 50, the middle of the 0..100 slider, and
        // volume 100, the top.
        panBar.setProgress(50);
        volumeBar.setProgress(100);
        // At least 128 px wide. A 1920 px wide display gives 384; 480 px would give 96, which is
        // raised to 128.
        int sliderWidth = Math.max(dm.widthPixels / 5,128);
        // The last argument is the controller number each slider sends: 1 modulation, 91 reverb,
        // 93 chorus, 7 volume and 10 pan. List order is the display order.
        dynViewsCC.add(new ControlChangeDynView(this, modulationBar, getString(R.string.modulation_wheel),sliderWidth, 1));
        dynViewsCC.add(new ControlChangeDynView(this, reverbBar, getString(R.string.reverb_depth), sliderWidth,91));
        dynViewsCC.add(new ControlChangeDynView(this, chorusBar, getString(R.string.chorus_depth), sliderWidth, 93));
        dynViewsCC.add(new ControlChangeDynView(this, volumeBar, getString(R.string.volume), sliderWidth, 7));
        dynViewsCC.add(new ControlChangeDynView(this, panBar, getString(R.string.pan), sliderWidth, 10));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        for (ControlChangeDynView d : dynViewsCC)
        {
            controlChangeBar.addView(d);

            // -1 means nothing is stored. Stored values are on the 0..127 scale and are converted
            // to the slider's 0..100 before the progress is set.
            int val = sharedPref.getInt(String.valueOf(d.getControlChange()), -1);
            if (val >= 0)
                d.getSeekBar().setProgress(Converter.convertFrom127To100(val));

            // The listener is attached after the stored progress is set, so restoring it sends no
            // CC. onProgressChanged does not check fromUser, so any later progress change sends
            // one.
            d.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // The CC number comes from the SeekBar tag, which must be an Integer.
                    int cc = (Integer) seekBar.getTag();
                    // The slider's 0..100 is converted to the 0..127 controller range. The send
                    // path is the same as in the button listener.
                    int val = Converter.convertFrom100To127(progress);
                    if (!MainActivity.isPlayOnAndroid) //USB MIDI Controller
                    {
                        if (!ConnectionActivity.sendMidiControlChangeAllChannels(cc, val)) //se non riesco ad inviare il CC al device in uso
                        {
                            ShortMessage mm = new ShortMessage();
                            mm.setMessage(0xB0, RecActivity.REC_CHANNEL, cc, val); // control change
                            MidiPlayerRuntime.play(mm);
                        }
                    } else
                    {
                        ShortMessage mm = new ShortMessage();
                        mm.setMessage(0xB0, RecActivity.REC_CHANNEL, cc, val); // control change
                        MidiPlayerRuntime.play(mm);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // MainActivity is told only when the drag ends, with the final value; each
                    // step during the drag has already been sent.
                    int cc = (Integer) seekBar.getTag();
                    int val = Converter.convertFrom100To127(seekBar.getProgress());
                    MainActivity.globalMainActivity.updateControl(cc, val);
                }
            });

        }
        centerBarLayout.addView(controlChangeBar);
        imageViewKeyboard.setBackgroundColor(MainActivity.backgroundColorIcons);
        imageViewKeyboard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // heightFree is the sum of the current heights of the centre, scroll strip,
                // separator and keyboard, taken before the toggle. That is the space a
                // keyboard-hidden layout may fill.
                heightFree = 0;
                heightFree += centerBarLayout.getHeight();
                heightFree += scrollKey.getHeight();
                heightFree += separator.getHeight();
                heightFree += keyboardView.getHeight();

                // Showing the keyboard is always allowed. Hiding it is allowed only while the PC
                // bar is on, because the keyboard-hidden layout sizes its rows for the PC bar.
                if (!isShowKeyboard || isShowPC)
                {
                    isShowKeyboard = !isShowKeyboard;
                    updateBarAndKeyboardView();
                }
            }
        });

        // These are looked up after the click listeners are attached. The listeners use them only
        // when tapped, and by then onCreate has finished.
        separator = findViewById(R.id.sep);
        keyboardView = (KeyboardView) findViewById(R.id.piano);
        LinearLayout linearScroll = (LinearLayout) findViewById(R.id.scrollLayout);
        // The scroll strip is one button tall, with a 10 px top margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,buttonHeight);
        params.setMargins(0, 10, 0, 0);
        // Crea scrollKey e imposta i suoi parametri
        scrollKey = new ScrollKeyboardN(this, keyboardView);
        scrollKey.setLayoutParams(params);

        linearScroll.addView(scrollKey);
        scrollKey.zoom(0);

        // Routes incoming BLE and USB MIDI to this activity's listeners when those devices exist.
        // updateActivity repeats this.
        if (ConnectionActivity.midiInputDevice != null)
            ConnectionActivity.midiInputDevice.setOnMidiInputEventListener(onMidiInputEventListener);

        if (ConnectionActivity.midiUsbInputDevice != null)
            ConnectionActivity.midiUsbInputDevice.setMidiEventListener(onMidiUsbInputEventListener);
    }

    /**
     * Shows the new setting name and rebuilds buttonsPC from the loader. If the PC bar is on,
     * updateBarAndKeyboardView then moves the new buttons into the centre. The bar returned by
     * getInitPCBar only holds the buttons here and is not added to the centre directly.
     */
    public void updateViewButtonsPC(String newProgramChangeSetting)
    {
        programChangeConfig.setText(newProgramChangeSetting);
        programChangeBar = getInitPCBar();
        if (isShowPC)
            updateBarAndKeyboardView();
    }

    /**
     * Clears buttonsPC and refills it with one button per non-null enabled setting of the loader's
     * current setting, then returns a new bar holding those buttons. synchronized, so
     * setSelectedButtonPC never walks the list while it is being rebuilt. It also recomputes
     * buttonHeight from the display, as onCreate does.
     */
    private synchronized ProgramChangeBar getInitPCBar()
    {
        buttonsPC.clear();

        View.OnTouchListener oTouchListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent)
            {
                // Only ACTION_UP acts, so a press changes the program once, on release. getAction
                // is compared unmasked, so a secondary pointer's up does not match.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    // The tag carries the device-specific bank MSB, LSB and program, plus the
                    // default program used by the built-in player.
                    ProgramChangeSetting tag = (ProgramChangeSetting) v.getTag();

                    if (!MainActivity.isPlayOnAndroid) //USB MIDI Controller
                    {
                        // In controller mode the device gets bank select and program change. If
                        // that fails, the built-in player switches the instrument on the chosen
                        // output channel to the default program instead.
                        if (!ConnectionActivity.sendMidiBankSelectAndProgramChange(tag.getBankSelectBleUsbMSB(), tag.getBankSelectBleUsbLSB(), tag.getProgramChangeBleUsb()))//tento di settare il Program Change al device corrente
                        {
                            //se non riesco allora imposto i parametri standard del program change
                            int val = tag.getProgramChangeDefault();
                            MidiPlayerRuntime.changeInstrument(MainActivity.usbBleChannelOutNumber, val);
                        }
                    } else
                    {
                        int val = tag.getProgramChangeDefault();
                        MidiPlayerRuntime.changeInstrument(MainActivity.usbBleChannelOutNumber, val);
                    }
                    //imposta i colori dei bottoni-->
                    resetButtonColor();
                    // All PC buttons are reset before this one is highlighted, so at most one
                    // shows as selected.
                    v.setBackground(getResources().getDrawable(R.drawable.rect_shape_style_sel));
                }
                // Not consumed, so the Button's normal press handling still runs.
                return false;
            }
        };

        ProgramChangeBar pc = new ProgramChangeBar(this, true, buttonHeight);
        ArrayList<ProgramChangeSetting> programChangeSettings = MainActivity.getProgramChangeSettingsLoader().getCurProgramChangeSetting().getProgramChangeSettings();

        Drawable storedShape = getResources().getDrawable(R.drawable.rect_shape_style);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        buttonHeight = Math.min(dm.heightPixels/12,MAX_HEIGHT);
        LinearLayout.LayoutParams paramPC = getLayoutParam();
        int size = buttonHeight-14;

        for (ProgramChangeSetting s : programChangeSettings)
        {
            // Null and disabled settings get no button, so buttonsPC may be shorter than the
            // setting list, or empty.
            if (s != null && s.isEnable())
            {
                Button b = new Button(this);
                // The view id is the default program number, so two settings with the same default
                // share an id.
                b.setId(s.getProgramChangeDefault());
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                b.setEms(8);
                b.setText(s.getLabel());
                // setSelectedButtonPC and the touch listener cast this tag back to
                // ProgramChangeSetting.
                b.setTag(s);
                b.setPadding(2, 1, 2, 1);
                b.setLayoutParams(paramPC);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    b.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }
                b.setBackground(storedShape);
                b.setOnTouchListener(oTouchListener);
                buttonsPC.add(b);
                pc.addView(b);
            }
        }
        return pc;
    }

    /**
     * Reflects an incoming controller on screen; it is called from the MIDI input listeners. The
     * view work is posted to the UI thread, while MainActivity is told at once on the calling
     * thread, possibly before the posted runnable has run.
     */
    private void setControlView(final int function, final int value)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                switch (function)
                {
                    // Pedals: a value of 0 or below shows off, anything above shows on; e.g. 64
                    // with 127 highlights sustain.
                    case 64:
                        btnSustain.setBackground(getResources().getDrawable(value <= 0 ? R.drawable.rect_shape_style : R.drawable.rect_shape_style_sel));
                        break;
                    case 66:
                        btnSostenuto.setBackground(getResources().getDrawable(value <= 0 ? R.drawable.rect_shape_style : R.drawable.rect_shape_style_sel));
                        break;
                    case 67:
                        btnSoftPedal.setBackground(getResources().getDrawable(value <= 0 ? R.drawable.rect_shape_style : R.drawable.rect_shape_style_sel));
                        break;
                    case 120: //All sound off
                    case 123://AllNoteOff
                        resetNotes();
                        break;
                    case 121://Reset controller
                        resetControllers();
                        break;
                    // Any other controller updates the first slider with the same CC number.
                    // Controllers with no slider change nothing here.
                    default:
                        //update graphic bar controlChange -->
                        for (ControlChangeDynView d : dynViewsCC)
                        {
                            if (d.getControlChange() == function)
                            {
                                // The sliders run 0..100, the controller 0..127.
                                d.setValue(Converter.convertFrom127To100(value));
                                break;
                            }
                        }
                    break;
                }
            }
        });
        MainActivity.globalMainActivity.updateControl(function, value);
    }

    /**
     * Highlights the first PC button whose default program equals program. Buttons are recoloured
     * on the UI thread, so this can be called from MIDI input callbacks; the list is read under
     * the same lock that getInitPCBar holds while it rebuilds it.
     */
    public synchronized void setSelectedButtonPC(final int program)
    {

        // buttonsPC is null until onCreate has created it.
        if (buttonsPC == null)
            return;

        // If no button has that default program, nothing is recoloured and the previous highlight
        // stays.
        for (final Button b : buttonsPC)
        {
            if (((ProgramChangeSetting) b.getTag()).getProgramChangeDefault() == program)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        //imposta i colori dei bottoni-->
                        resetButtonColor();
                        b.setBackground(getResources().getDrawable(R.drawable.rect_shape_style_sel));
                    }
                });
                break;
            }
        }
    }

    /**
     * Puts every PC button back to the unselected style, with one Drawable instance shared across
     * them. Like any view change, this must run on the UI thread.
     */
    public void resetButtonColor()
    {
        Drawable drawable = getResources().getDrawable(R.drawable.rect_shape_style);
        for (Button b : buttonsPC)
            b.setBackground(drawable);
    }

    /**
     * Handles USB MIDI input; none of the handlers uses the cable number.
     */
    OnMidiUsbInputEventListener onMidiUsbInputEventListener = new OnMidiUsbInputEventListener()
    {
        @Override
        public void onMidiNoteOff(UsbMidiInputDevice sender, int cable, int channel, int note, int velocity)
        {
            // Incoming notes are played by the built-in player, on the sender's channel, only in
            // play-on-Android mode. In controller mode only the keyboard display changes.
            if (MainActivity.isPlayOnAndroid)
            {
                MidiEvent event = new MidiEvent();

                event.setEventFlag((byte) 0x80); // note off
                event.setNoteNumber((byte) note);
                event.setVelocity((byte) velocity);
                event.setChannel((byte) channel);

                MidiPlayerRuntime.play(event);
            }
            // The keyboard model is updated on the callback thread. The redraw is posted to the UI
            // thread, because View.invalidate must be called there.
            if (keyboardView != null)
                keyboardView.resetNote(note, true);

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    keyboardView.invalidate();
                }
            });
        }

        @Override
        public void onMidiNoteOn(UsbMidiInputDevice sender, int cable, int channel, int note, int velocity)
        {
            if (MainActivity.isPlayOnAndroid)
            {
                MidiEvent event = new MidiEvent();

                event.setEventFlag((byte) 0x90); // note on
                event.setNoteNumber((byte) note);
                event.setVelocity((byte) velocity);
                event.setChannel((byte) channel);

                MidiPlayerRuntime.play(event);
            }

            if (keyboardView != null)
                keyboardView.onNote(note, velocity, true);


            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    keyboardView.invalidate();
                }
            });
        }

        // Polyphonic aftertouch is ignored.
        @Override
        public void onMidiPolyphonicAftertouch(UsbMidiInputDevice sender, int cable, int channel, int note, int pressure)
        {

        }

        @Override
        public void onMidiControlChange(UsbMidiInputDevice sender, int cable, int channel, int function, final int value)
        {
            // The CC is replayed locally on the channel it arrived on. The display changes only
            // for the chosen output channel: a sustain on channel 0 lights the sustain button only
            // when usbBleChannelOutNumber is 0.
            if (MainActivity.isPlayOnAndroid)
            {
                ShortMessage mm = new ShortMessage();
                mm.setMessage(0xB0, channel, function, value); // control change
                MidiPlayerRuntime.play(mm);
            }

            if (channel == MainActivity.usbBleChannelOutNumber)
                setControlView(function, value);
        }

        @Override
        public void onMidiProgramChange(UsbMidiInputDevice sender, int cable, int channel, int program)
        {
            // The PC highlight follows only the chosen output channel, but the built-in player
            // switches instrument for any channel, in either mode.
            if (MainActivity.usbBleChannelOutNumber == channel)
                setSelectedButtonPC(program);

            MidiPlayerRuntime.changeInstrument(channel, program);
        }

        // Every handler from here on is empty. Pitch wheel, system common, real-time, SysEx,
        // channel aftertouch and RPN/NRPN input over USB therefore change nothing here.
        @Override
        public void onMidiPitchWheel(UsbMidiInputDevice sender, int cable, int channel, int amount)
        {

        }

        @Override
        public void onMidiSingleByte(UsbMidiInputDevice sender, int cable, int byte1)
        {

        }

        @Override
        public void onMidiTimeCodeQuarterFrame(UsbMidiInputDevice sender, int cable, int timing)
        {

        }

        @Override
        public void onMidiSongSelect(UsbMidiInputDevice sender, int cable, int song)
        {

        }

        @Override
        public void onMidiSongPositionPointer(UsbMidiInputDevice sender, int cable, int position)
        {

        }

        @Override
        public void onMidiTuneRequest(UsbMidiInputDevice sender, int cable)
        {

        }

        @Override
        public void onMidiTimingClock(UsbMidiInputDevice sender, int cable)
        {

        }

        @Override
        public void onMidiStart(UsbMidiInputDevice sender, int cable)
        {

        }

        @Override
        public void onMidiContinue(UsbMidiInputDevice sender, int cable)
        {

        }

        @Override
        public void onMidiStop(UsbMidiInputDevice sender, int cable)
        {

        }

        @Override
        public void onMidiActiveSensing(UsbMidiInputDevice sender, int cable)
        {

        }

        @Override
        public void onMidiReset(UsbMidiInputDevice sender, int cable)
        {

        }

        @Override
        public void onMidiMiscellaneousFunctionCodes(UsbMidiInputDevice sender, int cable, int byte1, int byte2, int byte3)
        {

        }

        @Override
        public void onMidiCableEvents(UsbMidiInputDevice sender, int cable, int byte1, int byte2, int byte3)
        {

        }

        @Override
        public void onMidiSystemCommonMessage(UsbMidiInputDevice sender, int cable, byte[] bytes)
        {

        }

        @Override
        public void onMidiSystemExclusive(UsbMidiInputDevice sender, int cable, byte[] systemExclusive)
        {

        }

        @Override
        public void onMidiChannelAftertouch(UsbMidiInputDevice sender, int cable, int channel, int pressure)
        {

        }

        @Override
        public void onMidiRPNReceived(UsbMidiInputDevice sender, int cable, int channel, int function, int value)
        {

        }

        @Override
        public void onMidiNRPNReceived(UsbMidiInputDevice sender, int cable, int channel, int function, int value)
        {

        }

        @Override
        public void onMidiRPNReceived(UsbMidiInputDevice sender, int cable, int channel, int functionMSB, int functionLSB, int value)
        {

        }

        @Override
        public void onMidiNRPNReceived(UsbMidiInputDevice sender, int cable, int channel, int functionMSB, int functionLSB, int value)
        {

        }

    };

    /**
     * BLE input is handled the same way as USB input, but without a cable number.
     */
    OnMidiInputEventListener onMidiInputEventListener = new OnMidiInputEventListener()
    {
        @Override
        public void onMidiNoteOff(BleMidiInputDevice sender, int channel, int note, int velocity)
        {
            if (MainActivity.isPlayOnAndroid)
            {
                MidiEvent event = new MidiEvent();

                event.setEventFlag((byte) 0x80); // note off
                event.setNoteNumber((byte) note);
                event.setVelocity((byte) velocity);
                event.setChannel((byte) channel);

                MidiPlayerRuntime.play(event);
            }
            // Same rule as the USB note handlers: the key is marked here, and the redraw is posted
            // to the UI thread.
            if (keyboardView != null)
                keyboardView.resetNote(note, true);

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    keyboardView.invalidate();
                }
            });
        }

        @Override
        public void onMidiNoteOn(BleMidiInputDevice sender, int channel, int note, int velocity)
        {
            if (MainActivity.isPlayOnAndroid)
            {
                MidiEvent event = new MidiEvent();

                event.setEventFlag((byte) 0x90); // note on
                event.setNoteNumber((byte) note);
                event.setVelocity((byte) velocity);
                event.setChannel((byte) channel);

                MidiPlayerRuntime.play(event);
            }
            if (keyboardView != null)
                keyboardView.onNote(note, velocity, true);

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    keyboardView.invalidate();
                }
            });
        }

        @Override
        public void onMidiPolyphonicAftertouch(BleMidiInputDevice sender, int channel, int note, int amount)
        {

        }

        @Override
        public void onMidiControlChange(BleMidiInputDevice sender, int channel, int function, int value)
        {
            if (MainActivity.isPlayOnAndroid)
            {
                ShortMessage mm = new ShortMessage();
                mm.setMessage(0xB0, channel, function, value); // control change
                MidiPlayerRuntime.play(mm);
            }

            if (channel == MainActivity.usbBleChannelOutNumber)//solo se è sul canale di riferimento
                setControlView(function, value);
        }

        @Override
        public void onMidiProgramChange(BleMidiInputDevice sender, int channel, int program)
        {
            if (MainActivity.usbBleChannelOutNumber == channel)
                setSelectedButtonPC(program);

            MidiPlayerRuntime.changeInstrument(channel, program);
        }

        // As for USB, every handler from here on is empty.
        @Override
        public void onMidiPitchWheel(BleMidiInputDevice sender, int channel, int amount)
        {

        }

        @Override
        public void onMidiSongSelect(BleMidiInputDevice sender, int song)
        {

        }

        @Override
        public void onMidiSongPositionPointer(BleMidiInputDevice sender, int position)
        {

        }

        @Override
        public void onMidiTimeCodeQuarterFrame(BleMidiInputDevice sender, int timing)
        {

        }

        @Override
        public void onMidiTuneRequest(BleMidiInputDevice sender)
        {

        }

        @Override
        public void onMidiTimingClock(BleMidiInputDevice sender)
        {

        }

        @Override
        public void onMidiStart(BleMidiInputDevice sender)
        {

        }

        @Override
        public void onMidiContinue(BleMidiInputDevice sender)
        {

        }

        @Override
        public void onMidiStop(BleMidiInputDevice sender)
        {

        }

        @Override
        public void onMidiActiveSensing(BleMidiInputDevice sender)
        {

        }

        @Override
        public void onMidiReset(BleMidiInputDevice sender)
        {

        }

        @Override
        public void onMidiSystemExclusive(BleMidiInputDevice sender, byte[] systemExclusive)
        {

        }

        @Override
        public void onMidiChannelAftertouch(BleMidiInputDevice sender, int channel, int pressure)
        {

        }

        @Override
        public void onRPNMessage(BleMidiInputDevice sender, int channel, int function, int value)
        {

        }

        @Override
        public void onNRPNMessage(BleMidiInputDevice sender, int channel, int function, int value)
        {

        }

    };

    /**
     * Does nothing, so the input listeners stay registered.
     */
    @Override
    public void stop()
    {

    }


    /**
     * Points both input devices back at this activity's listeners, redraws the keyboard and scroll
     * strip, and refreshes the channel label. Each view is null-checked, so a call made before
     * onCreate has assigned a view skips that view.
     */
    @Override
    public void updateActivity()
    {
        if (ConnectionActivity.midiInputDevice != null)
            ConnectionActivity.midiInputDevice.setOnMidiInputEventListener(onMidiInputEventListener);

        if (ConnectionActivity.midiUsbInputDevice != null)
            ConnectionActivity.midiUsbInputDevice.setMidiEventListener(onMidiUsbInputEventListener);

        if(keyboardView != null)
            keyboardView.invalidate();

        if(scrollKey != null)
            scrollKey.updateGUI();

        if(tvChannel != null)
            tvChannel.setText(String.valueOf(MainActivity.usbBleChannelOutNumber + 1));

        // The check compares names only: a changed setting that keeps the same name does not
        // trigger a rebuild.
        if(programChangeConfig != null && !programChangeConfig.getText().toString().equals(MainActivity.getProgramChangeSettingsLoader().getCurProgramChangeSettingName()))
        {
            programChangeConfig.setText(MainActivity.getProgramChangeSettingsLoader().getCurProgramChangeSettingName());
            programChangeBar = getInitPCBar();
            if (isShowPC)
                updateBarAndKeyboardView();
        }
    }

    /**
     * Clears the keyboard and all controller displays. Only the on-screen state changes; no MIDI
     * is sent.
     */
    @Override
    public void resetControllerAndNotes()
    {
        resetNotes();
        resetControllers();
    }
    /**
     * Releases every key on the keyboard model and redraws it.
     */
    public void resetNotes()
    {
        if (keyboardView != null)
        {
            keyboardView.resetAllNote();
            keyboardView.invalidate();
        }
    }

    /**
     * Returns the CC buttons to the unselected style and resets each slider. Both lists are null
     * until onCreate creates them.
     */
    public void resetControllers()
    {
        if(buttonsCC != null)
            for (Button b : buttonsCC)
                b.setBackground(getResources().getDrawable(R.drawable.rect_shape_style));

        if(dynViewsCC != null)
            for (ControlChangeDynView d : dynViewsCC)
                d.reset();
    }

    /**
     * Mirrors a controller value onto this screen, on the UI thread. 120 and 123 clear the
     * keyboard, and 121 resets the controllers. Then a CC button with that tag shows on for any
     * val other than 0; if no button matches, the first slider with that CC takes the value
     * converted to 0..100. Example: 64 with 127 highlights sustain.
     */
    @Override
    public void updateControl(final int cc, final int val)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                switch (cc)
                {
                    case 120://sound off
                    case 123:
                        resetNotes();
                        break;

                    case 121://reset controller
                        resetControllers();
                        break;
                }
                //SE presente tra i button aggiorno il checked di cc
                boolean chk_dyn = true;
                // A button match ends the search and skips the sliders, so at most one view shows
                // a given CC.
                for(Button b : buttonsCC)
                {
                    int cc_tmp = (Integer) b.getTag();//recupero il controll changed del bottone in questione
                    if(cc_tmp == cc)//se lo trovo nella lista lo aggiorno
                    {
                        chk_dyn = false;
                        if(val == 0)
                            b.setBackground(getResources().getDrawable(R.drawable.rect_shape_style));
                        else
                            b.setBackground(getResources().getDrawable(R.drawable.rect_shape_style_sel));

                        break;
                    }
                }

                //SE presente tra i dynmic aggiorno il checked di cc
                if(chk_dyn) {
                    for (ControlChangeDynView c : dynViewsCC) {
                        if (c.getControlChange() == cc)//se è la ControlChange corretta
                        {
                            c.setValue(Converter.convertFrom127To100(val));
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Reapplies the icon highlight colour to the toggles that are on. Icons of toggles that are
     * off keep their background.
     */
    @Override
    public void updateSettings()
    {
        if(isShowCC)
            imageViewCC.setBackgroundColor(MainActivity.backgroundColorIcons);

        if(isShowPC)
            imageViewPC.setBackgroundColor(MainActivity.backgroundColorIcons);

        if(isShowKeyboard)
            imageViewKeyboard.setBackgroundColor(MainActivity.backgroundColorIcons);
    }
}
