/*
 * Hosts the app's four feature screens (connection, program change, MIDI playback, recording) as
 * child activities inside a TabHost driven by a LocalActivityManager, and keeps app-wide state in
 * static fields that other screens read. onCreate loads colours and keyboard settings from shared
 * preferences, turns a VIEW intent for a file or content URI into the playback tab's data, builds
 * the tabs, hides their tab strip and starts the MIDI runtime with the stored sound font. The
 * options menu then switches tabs and is rebuilt per tab, while lifecycle, controller and reset
 * events are fanned out to every tab through ITabActivity. The sound font choice lives in
 * preferences as the selected path under "SF" and a semicolon-separated list under "SFlist".
 */
package dcm.pianomidibleusb.activity;

import android.Manifest;
import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.Toast;

import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.midiplayer.MidiPlayerRuntime;
import dcm.pianomidibleusb.midiplayer.sheetmusic.Staff;
import dcm.pianomidibleusb.piano.Keyboard;
import dcm.pianomidibleusb.settings.ProgramsChangeSettingsLoader;
import dcm.pianomidibleusb.sound.midi.ShortMessage;
import dcm.pianomidibleusb.util.JackIntentReceiver;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity
{
    public static final boolean DEBUG=false;

    /**
     * Stops playback only when the play tab has registered itself in
     * PlayMidiActivity.globalActivity; before that tab exists the call does nothing.
     */
    public static void stopPlayer()
    {
        if (PlayMidiActivity.globalActivity != null)
            PlayMidiActivity.globalActivity.stopPlayer(true);
    }

    /**
     * Points at the live instance so static helpers can reach preferences and the tab manager;
     * onCreate reassigns it each time an instance is created.
     */
    public static MainActivity globalMainActivity = null;


    private JackIntentReceiver jackIntentReceiver;

    /**
     * Set to true on creation and on most menu choices, and to false just before the settings
     * screen is opened.
     */
    public static boolean isOnActivity = true;

    public static boolean isConnectionActivity = false;

    public static boolean isAfterSetting = false;
    private LocalActivityManager localActivityManager;
    public static boolean isPlayOnAndroid = true;

    /**
     * Highlight colour painted behind the selected tab's indicator, loaded from preferences in
     * onCreate.
     */
    public static int backgroundColorIcons;

    private static final String FAIL_LOAD_SOUND = "FailFluid";

    /**
     * Tab tags in tab order; the index of a tag here is the tab number used by currentTab, the
     * "currentTab" intent extra and the per-tab menus.
     */
    private static final String[] TABS_NAME = {"Connection", "ProgramChange", "MidiPlay", "MidiRec"};

    private int currentTab=0;

    public static int zoomProgress = 0;

    public static boolean showSheet = true;
    public static int sheetRatio = 60;

    /**
     * A second instance takes over the tab manager, current tab and tab host of the first one, so
     * instance methods keep working until its own onCreate replaces them.
     */
    public MainActivity()
    {
        if (globalMainActivity == null)
            globalMainActivity = this;
        else
        {
            localActivityManager = globalMainActivity.localActivityManager;
            currentTab = globalMainActivity.currentTab;
            tabHost = globalMainActivity.tabHost;
        }
    }

    private static ProgramsChangeSettingsLoader programChangeSettingsLoader = null;

    /**
     * Built lazily on first call with globalMainActivity as context, so it must not be called
     * before an instance exists.
     */
    public static ProgramsChangeSettingsLoader getProgramChangeSettingsLoader()
    {
        if (programChangeSettingsLoader == null)
            programChangeSettingsLoader = new ProgramsChangeSettingsLoader(globalMainActivity, true);
        return programChangeSettingsLoader;
    }

    /**
     * Returns the raw stored value, which may be one of the two bracket markers instead of a path;
     * "[" is the default when nothing was stored, matching the first entry value.
     */
    public static String getSelectedSoundFont()
    {
        final SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(globalMainActivity);
        return prefs.getString("SF", "[");
    }

    /**
     * Unlike getSelectedSoundFont, returns only a real path: null when nothing is stored, when a
     * bracket marker is stored, or when the file no longer exists on disk.
     */
    public static String getSelectedSoundFontPath()
    {
        final SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(globalMainActivity);
        String str = prefs.getString("SF", null);

        if (str != null && !str.equals("[") && !str.equals("]"))
        {
            File f = new File(str);
            if (f.exists())
                return str;
        }
        return null;
    }
    public static void setSelectedSoundFont(String expr)
    {
        final SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(globalMainActivity);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putString("SF", expr);
        editor.apply();
    }

    /**
     * Builds display labels parallel to getSoundFontEntryValues: a "[Default]" label first, then
     * the file name of each stored path that still exists, then "[Add New]". With two existing
     * paths the array has 4 slots, filled at 0, 1, 2 and 3.
     */
    public static String[] getSoundFontEntry()   //devono esistere
    {
        ArrayList<String> list = new ArrayList<>();
        SharedPreferences stringPreferences = PreferenceManager.getDefaultSharedPreferences(globalMainActivity);
        String str = stringPreferences.getString("SFlist", null);

        if (str != null)
        {
            String[] paths = str.split(";");
            for (String path : paths)
            {
                File f = new File(path);
                if (!f.exists())
                    continue;
                list.add(f.getName());
            }
        }
        // Two extra slots hold the fixed first and last labels; the pre-increment in the loop
        // starts filling at index 1.
        String entryes[] = new String[list.size() + 2];
        entryes[0] = "[Default]";
        int i = 0;
        for (String it : list)
            entryes[++i] = it;
        entryes[entryes.length - 1] = "[Add New]";
        return entryes;
    }

    /**
     * Same filtering as getSoundFontEntry but returns full paths, bracketed by "[" at index 0 and
     * "]" at the end, so labels and values line up index by index.
     */
    public static String[] getSoundFontEntryValues()   //correspondenti percorsi
    {
        ArrayList<String> list = new ArrayList<>();
        SharedPreferences stringPreferences = PreferenceManager.getDefaultSharedPreferences(globalMainActivity);
        String str = stringPreferences.getString("SFlist", null);

        if (str != null)
        {
            for (String path : str.split(";"))
            {
                File f = new File(path);
                if (!f.exists())
                    continue;
                list.add(path);
            }
        }
        String strs[] = new String[list.size() + 2];
        strs[0] = "[";
        int i = 0;
        for (String it : list)
            strs[++i] = it;
        strs[strs.length - 1] = "]";
        return strs;
    }

    /**
     * Rebuilds the stored list from the existing paths (slot 0 is skipped by starting at 1, and
     * "]" is skipped) and appends the new path unless it is already present. With values ["[",
     * "/a.sf2", "]"] and "/b.sf2", the list becomes "/a.sf2;/b.sf2". The path is always made the
     * selected font and the MIDI runtime is reinitialised with it.
     */
    public static void addSoundFontEntry(String expr)
    {
        String[] l = getSoundFontEntryValues();
        StringBuilder sb = new StringBuilder();
        boolean add = true;
        for (int i = 1; i < l.length; ++i)
        {
            String el = l[i];
            if (el.equals("]"))
                continue;
            if (el.equals(expr))
            {
                // A duplicate stops the rebuild, so SFlist is left untouched and only the
                // selection changes.
                add = false;
                break;
            }
            sb.append(el).append(";");
        }
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(globalMainActivity);
        SharedPreferences.Editor editor=prefs.edit();
        if (add)
        {
            sb.append(expr);
            editor.putString("SFlist", sb.toString());
        }
        editor.putString("SF", expr);
        editor.apply();
        MidiPlayerRuntime.init(globalMainActivity, expr, Build.VERSION.SDK_INT > Build.VERSION_CODES.M, 0, -1);
    }

    private TabHost tabHost;

    /**
     * Forwards to the program change tab only if the tab manager has already created it.
     */
    public void updateViewButtonsPC(String menuItemName)
    {
        Activity programChangeActivity = localActivityManager.getActivity(TABS_NAME[1]);
        if (programChangeActivity != null)
            ((ProgramChangeActivity) programChangeActivity).updateViewButtonsPC(menuItemName);
    }

    public void setSelectedButtonPC(int n)
    {
        Activity programChangeActivity = localActivityManager.getActivity(TABS_NAME[1]);
        if (programChangeActivity != null)
            ((ProgramChangeActivity) programChangeActivity).setSelectedButtonPC(n);
    }

    /**
     * Sends the new controller value to every created tab, then stores it under the controller
     * number as key, for example key "7" for controller 7; these keys are cleared in onCreate and
     * on reset.
     */
    public void updateControl(int control, int value)
    {
        for (int i = 0; i < 4; ++i)
        {
            Activity tabActivity = localActivityManager.getActivity(TABS_NAME[i]);
            if (tabActivity != null)
                ((ITabActivity) tabActivity).updateControl(control, value);
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(String.valueOf(control), value);
        editor.apply();
    }

    public static int usbCableNumber = 0;

    public static int usbBleChannelOutNumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before anything else so the static helpers used later in onCreate, such as
        // getSelectedSoundFontPath, read preferences through this instance.
        globalMainActivity = this;

        jackIntentReceiver = new JackIntentReceiver();

        final SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
        backgroundColorIcons=prefs.getInt("BackgroundColorIcons", Color.rgb(135, 148, 231));
        Keyboard.colorFast = prefs.getInt("ColorFast", Color.YELLOW);
        Keyboard.colorSlow = prefs.getInt("ColorSlow", Color.GREEN);
        Staff.shadeColor = prefs.getInt("SheetColor", Color.rgb(135, 148, 231));
        final int kType=prefs.getInt("KeyType", Keyboard.REAL_PIANO);
        Keyboard.setKeyboardType(kType);

        sheetRatio = prefs.getInt("SheetRatio", 60);
        // check if launched with a MIDI file
        Intent intent = getIntent();
        Uri openUri = null;
        String intentAction = intent.getAction();
        if (intentAction != null && intentAction.compareTo(Intent.ACTION_VIEW) == 0)
        {
            // Only content and file schemes yield a URI; any other scheme leaves openUri null and
            // the app opens without a file.
            String scheme = intent.getScheme(); // "file" or "content"
            ContentResolver contentResolver = getContentResolver();

            if (scheme != null)
            {
                if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0)
                {
                    openUri = intent.getData();
                    Toast.makeText(this, "Name of file: " + getContentName(contentResolver, openUri), Toast.LENGTH_LONG).show();
                }
                else if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0)
                {
                    openUri = intent.getData();
                    Toast.makeText(this, "Name of file: " + openUri.getLastPathSegment(), Toast.LENGTH_LONG).show();
                }
            }
        }

        // Window features must be requested before content is set, so these calls stay ahead of
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setLogo(R.mipmap.ic_launcher);

        tabHost = findViewById(R.id.tabhost);

        // The manager must receive dispatchCreate before the TabHost is set up with it, because
        // the tabs launch their activities through it.
        localActivityManager =new LocalActivityManager(this, false);
        localActivityManager.dispatchCreate(savedInstanceState);
        tabHost.setup(localActivityManager);

        TabHost.TabSpec tab1 = tabHost.newTabSpec(TABS_NAME[0]);
        tab1.setIndicator("",  getResources().getDrawable(R.drawable.bluetooth_icon));
        tab1.setContent(new Intent(this, ConnectionActivity.class));

        TabHost.TabSpec tab2 = tabHost.newTabSpec(TABS_NAME[1]);
        tab2.setIndicator("",  getResources().getDrawable(R.drawable.instrument_icon));
        tab2.setContent(new Intent(this, ProgramChangeActivity.class));

        TabHost.TabSpec tab3 = tabHost.newTabSpec(TABS_NAME[2]);
        tab3.setIndicator(""   ,  getResources().getDrawable(R.drawable.play_icon));
        Intent playActIntent = new Intent(this, PlayMidiActivity.class);
        // A file passed in from outside becomes the playback tab's data, and "isNewFile" is stored
        // so the play tab can tell it has a new file to load.
        if (openUri != null)
        {
            playActIntent.setData(openUri);
            playActIntent.putExtra("MidiTitleID", openUri.getLastPathSegment());
            final SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs1.edit();
            editor.putBoolean("isNewFile", true);
            editor.apply();
        }
        tab3.setContent(playActIntent);

        TabHost.TabSpec tab4 = tabHost.newTabSpec(TABS_NAME[3]);
        tab4.setIndicator("",  AppCompatResources.getDrawable(this, R.drawable.rec_icon));
        tab4.setContent(new Intent(this, RecActivity.class));

        // Adding all TabSpec to TabHost

        tabHost.addTab(tab1); // Adding bluetooth tab
        tabHost.addTab(tab2); // Adding PC tab
        tabHost.addTab(tab3); // Adding Play tab
        tabHost.addTab(tab4); // Adding Rec tab

        // Defaults to tab 2 (playback); the extra is rewritten on every tab change, so the same
        // tab comes back if this intent is reused.
        currentTab = intent.getIntExtra("currentTab", 2);
        tabHost.setCurrentTab(currentTab);
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(backgroundColorIcons);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String name)
            {
                // Keeps currentTab in step with the visible tab, because onPrepareOptionsMenu and
                // forceUpdateCurActivity index by it.
                currentTab = getTabNumber(name);
                MainActivity.this.getIntent().putExtra("currentTab", currentTab);
                // Clears every indicator to the host's solid colour before highlighting the new
                // one, so only one tab is highlighted.
                for (int i = 0; i < tabHost.getTabWidget().getChildCount(); ++i)
                    tabHost.getTabWidget().getChildAt(i).setBackgroundColor(tabHost.getSolidColor());

                tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(backgroundColorIcons);

                // Leaving the playback tab stops the player and resets the title; entering it adds
                // the current file's last path segment to the title.
                if (currentTab != 2)
                {
                    globalMainActivity.setTitle(R.string.app_name);
                    PlayMidiActivity.globalActivity.stopPlayer(false);
                }
                else
                {
                    globalMainActivity.setTitle(MainActivity.this.getString(R.string.app_name) + " [" + PlayMidiActivity.uri.getLastPathSegment() + "]");
                }
                Activity tabActivity = localActivityManager.getActivity(name);
                ((ITabActivity) tabActivity).updateActivity();
            }
        });

        SharedPreferences phonePref = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // True only on API levels above M when no failed sound load was recorded. On the first
        // launch (accessCount 0) the failure flag is set before init and cleared after it, so a
        // launch that dies inside init leaves the flag set and the next launch starts the runtime
        // with this argument false.
        boolean notFailPreviously = (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(FAIL_LOAD_SOUND, false));
        if (notFailPreviously)
        {
            if (phonePref.getInt("accessCount", 0) == 0)
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(FAIL_LOAD_SOUND, true).apply();
        }
        MidiPlayerRuntime.init(this, getSelectedSoundFontPath(), notFailPreviously, 0, 0);

        // The tab strip is hidden; tabs are switched from the options menu instead.
        tabHost.getTabWidget().setVisibility(View.GONE);
        if (notFailPreviously)
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(FAIL_LOAD_SOUND, false).apply();

        // Clear the stored controller values
        final SharedPreferences.Editor editor = prefs.edit();
        // Removes the stored values for controllers 0 to 127 that updateControl saves, so each
        // launch starts with no remembered controller values.
        for (int i = 0; i < 128; ++i)
            editor.remove(String.valueOf(i));
        editor.apply();
        // Runs after the accessCount check above, so the first launch still sees a count of 0
        // there.
        updateStartCount();

        isOnActivity = true;
    }

    /**
     * Asks the currently selected tab to refresh itself, using currentTab as the index into
     * TABS_NAME.
     */
    public void forceUpdateCurActivity()
    {
        Activity tabActivity = localActivityManager.getActivity(TABS_NAME[currentTab]);
        ((ITabActivity) tabActivity).updateActivity();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Rebuilds the menu from scratch for the current tab each time; an out-of-range currentTab
     * falls back to the main menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        menu.clear(); // this will remove all the existing items from the menu

        if (currentTab == 0)
            getMenuInflater().inflate(R.menu.menu_connect, menu);
        else if (currentTab == 1)
            getMenuInflater().inflate(R.menu.menu_pc, menu);
        else if (currentTab == 2)
            getMenuInflater().inflate(R.menu.menu_play, menu);
        else if (currentTab == 3)
            getMenuInflater().inflate(R.menu.menu_rec, menu);
        else
            getMenuInflater().inflate(R.menu.menu_main, menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();

        // Reset here so that only the settings choice below leaves it false.
        isOnActivity = true;

        if (id == R.id.action_ble)
        {
            tabHost.setCurrentTab(0);
            isConnectionActivity = true;
        }
        else if (id == R.id.action_pc)
        {
            tabHost.setCurrentTab(1);
            isConnectionActivity = false;
        }
        else if (id == R.id.action_play)
        {
            tabHost.setCurrentTab(2);
            isConnectionActivity = false;
        }
        else if (id == R.id.action_rec)
        {
            tabHost.setCurrentTab(3);
            isConnectionActivity = false;
         }
        else if (id == R.id.action_panic)
        {
            resetAllControllerAndKeys();
        }
        else if (id == R.id.action_settings)
        {
            isOnActivity = false;
            startPreferencesSettingActivity();
        }
        else if (id == R.id.action_info)
        {
            startInfoActivity();
        }
        else if (id == R.id.action_help)
        {
            startHelpActivity();
        }
        else if (id == R.id.action_share)
        {
            shareAppLink();
        }
        else if (id == R.id.action_dona)
        {
            showDialogDonaLink();
        }
        else if (id == R.id.action_exit)
        {
            System.exit(0);
        }
        // Forces onPrepareOptionsMenu to run again so the menu matches the tab just selected.
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears state in every created tab, then silences output. When playing on the device, or when
     * the connection send fails, control change messages (176) with controllers 121 and 123, the
     * MIDI numbers for reset all controllers and all notes off, go to all 16 channels through the
     * local runtime. Otherwise controller 121 went out over the connection and controller 123
     * follows after a 3 ms pause.
     */
    public void resetAllControllerAndKeys()
    {
        for (int i = 0; i < 4; ++i)
        {
            Activity tabActivity = localActivityManager.getActivity(TABS_NAME[i]);
            if (tabActivity != null)
                ((ITabActivity) tabActivity).resetControllerAndNotes();
        }
        // Because of the short-circuit, nothing is sent over the connection while isPlayOnAndroid
        // is true.
        if (isPlayOnAndroid || !ConnectionActivity.sendMidiControlChangeAllChannels( 121, 0))
        {
             ShortMessage shortMessage = new ShortMessage();
            for (int i = 0; i < 16; ++i)
            {
                shortMessage.setMessage(176, i, 121, 0);
                MidiPlayerRuntime.play(shortMessage);

                shortMessage.setMessage(176, i, 123, 0);
                MidiPlayerRuntime.play(shortMessage);
            }
        }
        else
        {
            try
            {
                Thread.sleep(3);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            ConnectionActivity.sendMidiControlChangeAllChannels( 123, 0);
        }
        final SharedPreferences sharedPerferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = sharedPerferences.edit();
        // Drops the same stored controller keys 0 to 127 that onCreate clears, matching the reset
        // just sent.
        for (int i = 0; i < 128; ++i)
            editor.remove(String.valueOf(i));
        editor.apply();
    }

    private void startHelpActivity()
    {
        final Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://manual.example/user-guide"));
        startActivity(myIntent);
    }

    public void startPreferencesSettingActivity()
    {
        Intent intent = new Intent(this,  SettingsActivity.class);
        startActivity(intent);
    }

    public void startInfoActivity()
    {
        Intent intent = new Intent(this,  AboutActivity.class);
        startActivity(intent);
    }

    public TabHost getTabHost()
    {
        return tabHost;
    }

    /**
     * Maps a tab tag to its index in TABS_NAME; an unknown tag maps to 0, the connection tab.
     */
    private int getTabNumber(String tabName)
    {
        int tabNum = 0;
        for (String id : TABS_NAME)
        {
            if (id.equals(tabName))
                return tabNum;
            ++tabNum;
        }
        return 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the one used by askLocationPermission; on its result the connection
        // tab stored there is told to start scanning.
        switch (requestCode)
        {
            case 1:
                if (connectionActivity != null)
                    connectionActivity.initStartScan();
                break;
        }
    }

    private ConnectionActivity connectionActivity = null;

    /**
     * The connection tab is only remembered on API M and above; if the permission is already
     * granted no request is made, so no result callback follows.
     */
    public void askLocationPermission(ConnectionActivity connectionActivity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            this.connectionActivity = connectionActivity;
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION} , 1);
        }
    }

    public void askEnableGps()
    {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Reads the display name of a content URI from its first row; returns null when the query
     * gives no cursor, no rows or no name column. The cursor is closed in the finally block on
     * every path.
     */
    private String getContentName(ContentResolver resolver, Uri uri)
    {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor == null)
            return null;
        try
        {
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (cursor.moveToFirst() && nameIndex >= 0)
            {
                return cursor.getString(nameIndex);
            }
            else
                return null;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Gives every created tab a chance to stop its work when this host is no longer visible.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        for (int i = 0; i < 4; ++i)
        {
            Activity tabActivity = localActivityManager.getActivity(TABS_NAME[i]);
            if (tabActivity != null)
                ((ITabActivity) tabActivity).stop();
        }
    }

    /**
     * Handles a file opened while the activity already exists: the same scheme rules as onCreate
     * decide the URI.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // check if launched with a MIDI file
        Uri openUri = null;
        String intentAction = intent.getAction();

        if (intentAction != null && intentAction.compareTo(Intent.ACTION_VIEW) == 0)
        {
            String scheme = intent.getScheme(); // "file" or "content"
            ContentResolver contentResolver = getContentResolver();

            if (scheme != null)
            {
                if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0)
                {
                    openUri = intent.getData();
                    Toast.makeText(this, "Name of file: " + getContentName(contentResolver, openUri), Toast.LENGTH_LONG).show();
                } else if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0)
                {
                    openUri = intent.getData();
                    Toast.makeText(this, "Name of file: " + openUri.getLastPathSegment(), Toast.LENGTH_LONG).show();
                }
            }
        }
        final Intent playActIntent = new Intent(this, PlayMidiActivity.class);

        // With a file, the play tab's static URI and title are replaced and its onResume is called
        // directly so it loads the file, and the stored tab extra is set to 2.
        if (openUri != null)
        {
            playActIntent.setData(openUri);
            playActIntent.putExtra("MidiTitleID", openUri.getLastPathSegment());
            getIntent().putExtra("currentTab", 2);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isNewFile", true);
            editor.apply();

            PlayMidiActivity.uri = openUri;
            PlayMidiActivity.title = openUri.getLastPathSegment();
            PlayMidiActivity.globalActivity.onResume();
        }
        else if (isAfterSetting)
        {
            for (int i = 0; i < 4; ++i)
            {
                Activity tabActivity = localActivityManager.getActivity(TABS_NAME[i]);
                if (tabActivity != null)
                    ((ITabActivity) tabActivity).updateSettings();
            }
            isAfterSetting = false;
        }
    }

    protected void shareAppLink()
    {
        String message = getString(R.string.share_message).concat("\n\n").concat( getString(R.string.shareUrl));

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " app");
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getString(R.string.shareLink)));
    }

    public void showDialogDonaLink()
    {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://donate.example/donate/"));
         startActivity(myIntent);
    }


    /**
     * Increments the launch counter kept in the package-named preferences; onCreate reads it to
     * spot the first launch.
     */
    private void updateStartCount()
    {
        final SharedPreferences sharedPerferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPerferences.edit();
        int n = sharedPerferences.getInt("accessCount", 0);
        editor.putInt("accessCount", n + 1);
        editor.apply();
    }

    /**
     * The headset plug receiver is registered here and unregistered in onPause, so it is active
     * only while this activity is in the foreground.
     */
    @Override
    public void onResume()
    {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(jackIntentReceiver, intentFilter);
        super.onResume();
        // The tab activities follow this one, as in an ActivityGroup.
        localActivityManager.dispatchResume();
    }

    @Override
    public void onPause()
    {
        unregisterReceiver(jackIntentReceiver);
        super.onPause();
        // Passes isFinishing so the child tab activities are paused in the same way as their host.
        localActivityManager.dispatchPause(isFinishing());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Forwards destruction to the child tab activities after the host's own onDestroy.
        localActivityManager.dispatchDestroy(isFinishing());
    }

}
