/*
 * Browses external storage for folders and MIDI files. Once read access is granted, it wires three
 * buttons: home opens the primary storage root, sd opens the first removable volume (the button is
 * hidden if there is none), and up moves one level higher. It then opens the last directory saved
 * in preferences, or the root if that directory no longer exists. Each loadDirectory call saves
 * the directory, shows its path, and lists sorted subfolders followed by sorted MIDI files.
 * Picking a file that has a valid header hands it to PlayMidiActivity through static fields,
 * stores tab index 2, and finishes.
 */
package dcm.pianomidibleusb.activity;

import android.Manifest;
import android.app.Activity;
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
import android.provider.DocumentsContract;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.guicomponent.IconArrayAdapter;
import dcm.pianomidibleusb.midiplayer.FileUri;
import dcm.pianomidibleusb.midiplayer.MidiFile;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

public class FileBrowserActivity extends ListActivity {
	private TextView directoryView;
	private AppCompatImageView ivSd;
	private AppCompatImageView ivHome;
	private AppCompatImageView ivUp;
	/**
	 * The current path. It can end in '/' because folder entries are built from URIs with a
	 * trailing slash.
	 */
	private String directory;
	private String rootDir;
	private ArrayList<FileUri> fileList;
	private IconArrayAdapter<FileUri> adapter;
	private static final String LAST_MIDI_DIR = "lastMidiDir";

	/**
	 * Builds the same non-cancelable OK dialog as DemoBrowserActivity.showErrorDialog.
	 */
	public static void showErrorDialog(String messageTitle, Activity activity) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setMessage(messageTitle);
		dialog.setCancelable(false);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonId) {
				// I do nothing
			}
		});
		AlertDialog alert = dialog.create();

		alert.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The flags are set before super.onCreate so the window opens fullscreen and keeps the
		// screen on.
		getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sound_font_file_browser);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
			} else {
				initLoadDir();
			}
		} else {
			initLoadDir();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permission, grantResults);

		if (requestCode == 1) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					initLoadDir();
				}
			}
		}
	}

	private void initLoadDir() {
		// The path of the primary external storage, used by the home button and as the fallback
		// directory.
		rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		directoryView = (TextView) findViewById(R.id.directory);
		ivHome = (AppCompatImageView) findViewById(R.id.home);
		ivSd = (AppCompatImageView) findViewById(R.id.sd);
		ivUp = (AppCompatImageView) findViewById(R.id.up);
		ivHome.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadDirectory(rootDir);
			}
		});
		final String sdPath = getStoragePath();
		// With no removable volume found, the sd button is removed from the layout.
		if (sdPath == null) {
			ivSd.setVisibility(View.GONE);
		} else {
			ivSd.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadDirectory(sdPath);
				}
			});
		}

		ivUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: "/storage/emulated/0/Music/" loses its trailing slash, then is cut at
				// the last '/' to give "/storage/emulated/0". A path whose only slash is at index
				// 0, such as "/storage", is left as it is. A result that does not exist falls back
				// to rootDir.
				if (directory.charAt(directory.length() - 1) == '/') {
					directory = directory.substring(0, directory.length() - 1);
				}
				int i = directory.lastIndexOf("/");
				if (i > 0) {
					directory = directory.substring(0, i);
				}
				File f = new File(directory);
				directory = f.exists() ? directory : rootDir;
				loadDirectory(directory);
			}
		});

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		directory = sharedPref.getString(LAST_MIDI_DIR, null);
		// A saved directory that has since been deleted is ignored and the root is opened instead.
		directory = directory != null && new File(directory).exists() ? directory : rootDir;
		loadDirectory(directory);
	}

	private void loadDirectory(String dir) {
		// "../" moves to the parent of the current directory through File.getParent; any other
		// value replaces the directory as given.
		if (dir.equals("../")) {
			try {
				File f = new File(this.directory);
				directory = f.getParent();
			} catch (Exception e) {
			}
		} else {
			directory = dir;
		}

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = sharedPref.edit();
		// The directory is saved before listing, so the next visit returns here even if the
		// listing finds nothing.
		editor.putString(LAST_MIDI_DIR, directory);
		editor.apply();

		directoryView.setText(directory);

		fileList = new ArrayList<FileUri>();
		ArrayList<FileUri> folders = new ArrayList<FileUri>();
		ArrayList<FileUri> files = new ArrayList<FileUri>();

		try {
			// listFiles returns null for a path that cannot be read or is not a directory, which
			// leaves the list empty. Other exceptions are swallowed as well.
			File[] listFiles = new File(directory).listFiles();
			if (listFiles != null) {
				for (File file : listFiles) {
					if (file == null) continue;
					String name = file.getName();
					if (file.isDirectory()) {
						// Adding "/" makes getPath end in a slash, for example "/sdcard/Music/".
						// That path is both the entry's label and the value passed back into
						// loadDirectory.
						Uri uri = Uri.parse(Uri.fromFile(file) + "/");
						folders.add(new FileUri(uri, uri.getPath()));
					} else if (name.endsWith(".mid") || name.endsWith(".MID") || name.endsWith(".midi") || name.endsWith(".MIDI")) {
						Uri uri = Uri.fromFile(file);
						files.add(new FileUri(uri, uri.getLastPathSegment()));
					}
				}
			}
		} catch (Exception ex) {
		}

		// As in the demo browser, the first element acts as the Comparator, and empty lists are
		// skipped.
		if (folders.size() > 0) Collections.sort(folders, folders.get(0));
		if (files.size() > 0) Collections.sort(files, files.get(0));

		fileList.addAll(folders);
		fileList.addAll(files);
		adapter = new IconArrayAdapter<FileUri>(this, android.R.layout.simple_list_item_1, fileList);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		FileUri fileUri = (FileUri) this.getListAdapter().getItem(position);

		if (fileUri.isDirectory()) {
			loadDirectory(fileUri.getUri().getPath());
		} else {
			byte[] data = fileUri.getData(this);
			boolean hasMidiHeader = false;
			// Data of six bytes or fewer, or unreadable data, never reaches the header check and
			// shows the error dialog.
			if (data != null && data.length > 6) {
				hasMidiHeader = MidiFile.hasMidiHeader(data);
			}
			if (data != null && data.length > 6 && hasMidiHeader) {
				// Requires PlayMidiActivity.globalActivity to be set already; its onResume is
				// called after the new title and URI are stored.
				PlayMidiActivity.title = fileUri.toString();
				PlayMidiActivity.uri = fileUri.getUri();
				PlayMidiActivity.globalActivity.onResume();

				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean("isNewFile", true);
				// Tab index 2 makes the chooser reopen on the file explorer tab.
				editor.putInt(ChooseMidiActivity.LAST_CHOOSE_MIDI, 2);
				editor.apply();

				finish();
			} else {
				final String messageTitle = getResources().getString(R.string.error_open_midi_file) + fileUri.toString();

				showErrorDialog(messageTitle, this);
			}
		}
	}

	private void openFile(Uri pickerInitialUri) {
		// Opens the system document picker, limited to openable documents of type application/mid,
		// with request code 0.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/mid");

		// Optionally, specify a URI for the file that should appear in the
		// system file picker when it loads.
		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);

		startActivityForResult(intent, 0);
	}

	public String getStoragePath() {
		String path = null;

		// On API 24 and later, the volume list is read through reflection on StorageManager and
		// StorageVolume. The path of the first removable volume is returned. Any reflection
		// failure is logged, and the method returns null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

			StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);

			try {
				Class<?> c_storageVolume = Class.forName("android.os.storage.StorageVolume");
				Method m_storageVolume_getVolumeList = sm.getClass().getMethod("getVolumeList");
				Method m_storageVolume_getPath = c_storageVolume.getMethod("getPath");
				Method m_storageVolume_isRemoveable = c_storageVolume.getMethod("isRemovable");

				Object result = m_storageVolume_getVolumeList.invoke(sm);
				int arrlen = Array.getLength(result);

				for (int i = 0; i < arrlen; i++) {
					Object obj = Array.get(result, i);
					// path is overwritten for each volume, but it is returned only when the volume
					// is removable.
					path = (String) m_storageVolume_getPath.invoke(obj);
					boolean removable = (Boolean) m_storageVolume_isRemoveable.invoke(obj);

					if (removable) {
						return path;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// no removable volume found
			return null;

		} else {
			// Before API 24, environment variables are tried in this order: SECONDARY_STORAGE,
			// EXTERNAL_SDCARD_STORAGE, EXTERNAL_STORAGE. The first non-empty one wins.
			path = System.getenv("SECONDARY_STORAGE");
			if (path == null || path.length() == 0) {
				path = System.getenv("EXTERNAL_SDCARD_STORAGE");
			}
			if (path == null || path.length() == 0) {
				path = System.getenv("EXTERNAL_STORAGE");
			}
		}

		// An empty string is turned into null, so callers only need to test for null.
		return path != null && path.length() != 0 ? path : null;
	}
}
