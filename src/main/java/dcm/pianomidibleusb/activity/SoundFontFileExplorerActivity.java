/*
 * Shows a file browser over external storage so the user can pick an SF2 sound font. Each resume
 * checks read-storage permission, and once it is granted initLoadDir wires the home, SD and up
 * buttons and reopens the directory last saved in default preferences. loadDirectory lists folders
 * first and then .sf2 files, and it saves the new path each time. Tapping a folder opens it, while
 * tapping a file parses it as an SF2Soundbank and, if it holds instruments, registers it with
 * MainActivity before moving on to settings. The shared field directory holds the current path for
 * the navigation handlers.
 */
package dcm.pianomidibleusb.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.guicomponent.IconArrayAdapter;
import dcm.pianomidibleusb.midiplayer.FileUri;
import dcm.pianomidibleusb.sound.SF2Soundbank;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

public class SoundFontFileExplorerActivity extends ListActivity {

    /**
     * Preference key under which loadDirectory saves the current path and initLoadDir reads it
     * back.
     */
    private static final String LAST_SOUND_FONT_DIR = "lastSoundFontDir";
    private TextView directoryView;

    /**
     * Current path, written by initLoadDir, loadDirectory and the up handler; the up handler and
     * the "../" case read it before changing it.
     */
    private String directory;
    /**
     * Primary external storage path, used by the home button and as the fallback when a stored or
     * computed directory no longer exists.
     */
    private String rootDir;

    private ArrayList<FileUri> fileList;
    private IconArrayAdapter<FileUri> adapter;

    private AppCompatImageView ivHome;
    private AppCompatImageView ivSd;
    private AppCompatImageView ivUp;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flags are added before super.onCreate, so the browser window opens fullscreen and
        // keeps the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sound_font_file_browser);
    }

    @Override
    public void onResume(){
        super.onResume();

        // The permission is checked on every resume. When it is missing, the directory is loaded
        // later from onRequestPermissionsResult instead of here. After a refusal the explorer is
        // finishing and does not ask again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                if (!isFinishing())
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return;
            } else {
                initLoadDir();
            }
        } else {
            initLoadDir();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the one sent from onResume. The permission is checked again
        // rather than read from grantResults, and a refusal closes the explorer.
        switch (requestCode) {
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {

                        initLoadDir();
                    } else {
                        finish();
                    }
                }
        }
    }

    /**
     * Looks up the views and attaches the listeners here, not in onCreate, so nothing is touched
     * until permission is granted. Because it runs on every granted resume, the listeners are
     * replaced each time.
     */
    private void initLoadDir() {
        rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();


        directoryView = (TextView)findViewById(R.id.directory);
        ivHome = (AppCompatImageView) findViewById(R.id.home);
        ivSd = (AppCompatImageView) findViewById(R.id.sd);
        ivUp = (AppCompatImageView) findViewById(R.id.up);

        ivHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDirectory(rootDir);
            }
        });

        final String sdPath = getStoragePath();

        // The SD button is hidden when getStoragePath finds neither a removable volume nor a
        // storage environment variable.
        if (sdPath == null) {
            ivSd.setVisibility(View.GONE);
        } else {
            ivSd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadDirectory(sdPath);
                }
            });
        }

        ivUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: "/storage/emulated/0/Music/" loses its trailing slash, then the text
                // after the last slash, and becomes "/storage/emulated/0". When the only slash is
                // at index 0, as in "/sdcard", the path stays as it is.
                if (directory.charAt(directory.length()-1) == '/' ) {
                    directory = directory.substring(0, directory.length() - 1);
                }
                int ls = directory.lastIndexOf("/");
                if (ls > 0)
                    directory = directory.substring(0, ls);
                File dir = new File(directory);
                // If the computed parent does not exist, browsing jumps back to rootDir.
                loadDirectory(dir.exists() ? directory : rootDir);
            }
        });

        SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        directory = defaultPref.getString(LAST_SOUND_FONT_DIR, null);
        // Falls back to rootDir when nothing was saved or the saved folder has since been deleted.
        if (directory == null || (! new File(directory).exists())) {
            directory = rootDir;
        }

        loadDirectory(directory);
    }

    private void loadDirectory(String dirPath) {

        // The literal "../" moves to the parent of the current directory; any other value replaces
        // the current directory as it is.
        if(dirPath.equals("../")) {
            try {
                File f = new File(directory);
                directory = f.getParent();
            }
            catch (Exception e) {

            }
        }
        else {
            directory = dirPath;
        }

        // The path is saved before listing, so the next visit resumes here even if listing the
        // directory fails.
        SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor =defaultPref.edit();
        editor.putString(LAST_SOUND_FONT_DIR, directory);
        editor.apply();

        directoryView.setText(directory);

        fileList = new ArrayList<>();
        ArrayList<FileUri> folderList = new ArrayList<>();
        ArrayList<FileUri> soundFontList = new ArrayList<>();

         try {
            File dir = new File(directory);
            // listFiles returns null for an unreadable path or for a path that is not a directory;
            // the list then stays empty.
            File[] files = dir.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (file != null) {
                        String name = file.getName();
                        if (file.isDirectory()) {
                            // A slash is appended to folder URIs. Folders are labelled with their
                            // full path, while sound fonts use only their file name.
                            Uri uri = Uri.parse(Uri.fromFile(file) + "/");

                            folderList.add(new FileUri(uri, uri.getPath()));
                        } else {
                            // Matches only an all-lowercase or all-uppercase extension, so a name
                            // ending in ".Sf2" is left out.
                            if (name.endsWith(".sf2") || name.endsWith(".SF2")) {
                                Uri uri = Uri.fromFile(file);
                                soundFontList.add(new FileUri(uri, uri.getLastPathSegment()));
                            }
                        }
                    }
                }
            }
        }
       catch (Exception e) {
        }

        if(folderList.size() > 0) {
            // The first element serves as the comparator, so FileUri acts as its own Comparator.
            // Each group is sorted separately, which keeps folders ahead of sound fonts.
            Collections.sort(folderList, folderList.get(0));
        }
        if(soundFontList.size() > 0) {
            Collections.sort(soundFontList, soundFontList.get(0));
        }

        fileList.addAll(folderList);
        fileList.addAll(soundFontList);
        // A fresh adapter on every load replaces the previous listing completely.
        this.adapter = new IconArrayAdapter<FileUri>(this, android.R.layout.simple_list_item_1, fileList);
        setListAdapter(this.adapter);
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        FileUri fileUri = (FileUri)getListAdapter().getItem(position);
        if(fileUri.isDirectory()) {
            loadDirectory(fileUri.getUri().getPath());
        }
        else {
            File f = new File(fileUri.getUri().getPath());
            String filePath = fileUri.getUri().getPath();
            try {
                SF2Soundbank sf2Soundbank = new SF2Soundbank(f);
                // A file that parses but holds zero instruments gets the same error dialog as an
                // IOException. Only IOException is caught here.
                if (sf2Soundbank.getInstruments().length > 0) {
                    MainActivity.addSoundFontEntry(filePath);
                    showAlertNotAllSoundAreAvailable(sf2Soundbank.getInstruments().length);

                } else {
                    showAlertFileNotValid();
                }
            } catch (IOException e) {
                showAlertFileNotValid();
            }
        }
    }

    /**
     * The explorer finishes after starting settings, so Back does not come back to the browser.
     */
    private void startSettingActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        finish();
    }

    private void showAlertNotAllSoundAreAvailable(int soundCount) {
        // At 128 or more instruments, settings open at once with no dialog. Below that a warning
        // appears: with 40 instruments it shows 40 with the plural word, and with exactly 1 it
        // uses the singular form.
        if (soundCount >= 128) {
            startSettingActivity();
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SoundFontFileExplorerActivity.this, R.style.AlertDialog);
        alertDialog.setTitle(R.string.file_not_contains_all_instruments);
        alertDialog.setMessage(
                String.format(getString(R.string.soundfont_file_contains_only),
                        soundCount,


                        getString( soundCount > 1 ? R.string.instruments : R.string.instrument_lower)));
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startSettingActivity();
            }
        });
        alertDialog.setIcon(R.drawable.ic_warning);
        // The dialog cannot be cancelled, so the only way out is OK, which always leads to
        // startSettingActivity.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void showAlertFileNotValid() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SoundFontFileExplorerActivity.this, R.style.AlertDialog);
        alertDialog.setTitle(R.string.file_format_error);
        alertDialog.setMessage(R.string.file_format_error_message);
        // With a null listener, OK only closes the dialog and the user stays in the explorer to
        // pick another file.
        alertDialog.setPositiveButton(R.string.ok, null);
        alertDialog.setIcon(R.drawable.ic_warning);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }


    /**
     * Returns the path of a removable storage volume, or null if none can be found.
     */
    public String getStoragePath() {
        String retValue = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            StorageManager mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);

            // Look up the first removable storage volume through reflection
            try {
                Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
                // getVolumeList, getPath and isRemovable are reached through reflection, and the
                // first removable volume's path is returned. Any reflection failure is printed and
                // leads to a null result.
                Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
                Method getPath = storageVolumeClazz.getMethod("getPath");
                Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
                Object result = getVolumeList.invoke(mStorageManager);
                for (int i = 0; i < Array.getLength(result); i++) {
                    Object storageVolumeElement = Array.get(result, i);
                    String path = (String) getPath.invoke(storageVolumeElement);
                    boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
                    if (removable) {
                        return path;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Below Android N, three environment variables are tried in order: SECONDARY_STORAGE,
            // then EXTERNAL_SDCARD_STORAGE, then EXTERNAL_STORAGE. The first non-empty value is
            // used.
            String strSDCardPath = System.getenv("SECONDARY_STORAGE");
            if ((strSDCardPath == null) || (strSDCardPath.length() == 0)) {
                strSDCardPath = System.getenv("EXTERNAL_SDCARD_STORAGE");
            }
            if ((strSDCardPath == null) || (strSDCardPath.length() == 0)) {
                strSDCardPath = System.getenv("EXTERNAL_STORAGE");
            }

            if (strSDCardPath != null && strSDCardPath.length() != 0) {
                retValue = strSDCardPath;
            }
        }
        return retValue;
    }

}
