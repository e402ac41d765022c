/*
 * Lists the MIDI files bundled in the app's asset root and passes the one the user picks to the
 * player. The list is rebuilt on every resume once read access is held; on API 23 and later, a
 * refused request leaves the list empty and the request is made again on the next resume. A tap
 * reads the file's bytes and checks the MIDI header. If the check passes, it writes the title and
 * URI into PlayMidiActivity's static fields, calls that activity's onResume, stores the new-file
 * flag and tab index 0 in preferences, and finishes. Otherwise it shows an error dialog.
 */
package dcm.pianomidibleusb.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ListView;

import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.guicomponent.IconArrayAdapter;
import dcm.pianomidibleusb.midiplayer.FileUri;
import dcm.pianomidibleusb.midiplayer.MidiFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class DemoBrowserActivity extends ListActivity {
	private ArrayList<FileUri> fileList;
	private IconArrayAdapter<FileUri> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The flags are added before super.onCreate and setContentView, so the window opens
		// fullscreen and keeps the screen on.
		getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_browser);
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
		// An empty path lists the top level of the assets folder.
		loadDirectory("");
		findViewById(R.id.llOtherMidi).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startDownloadOtherMidiFile();
			}
		});
	}

	private void startDownloadOtherMidiFile() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://midi-files.example/free"));
		startActivity(intent);
	}

	private void loadDirectory(String dir) {
		fileList = new ArrayList<FileUri>();
		ArrayList<FileUri> folders = new ArrayList<FileUri>();
		ArrayList<FileUri> files = new ArrayList<FileUri>();

		AssetManager assetManager = getAssets();
		String assets[] = null;
		try {
			assets = assetManager.list(dir);
			// If the asset listing throws, the exception is swallowed and the list stays empty.
			if (assets.length > 0) {
				for (String asset : assets) {
					// Only all-lowercase or all-uppercase extensions match, so "song.mid" is
					// listed and "song.Mid" is not.
					if (asset.endsWith(".mid") || asset.endsWith(".MID") || asset.endsWith(".midi") || asset.endsWith(".MIDI")) {
						Uri uri = Uri.parse("file:///android_asset/" + asset);
						files.add(new FileUri(uri, uri.getLastPathSegment()));
					}
				}
			}
		} catch (IOException ex) {
		}

		if (folders.size() > 0) Collections.sort(folders, folders.get(0));
		// The first element is passed as the Comparator, so FileUri must implement Comparator. The
		// size check avoids calling get(0) on an empty list.
		if (files.size() > 0) Collections.sort(files, files.get(0));

		fileList.addAll(folders);
		fileList.addAll(files);
		// A new adapter replaces the old list on every load.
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
			// Null data, or data of six bytes or fewer, skips the header check and falls through
			// to the error dialog.
			if (data != null && data.length > 6) {
				hasMidiHeader = MidiFile.hasMidiHeader(data);
			}
			if (data != null && data.length > 6 && hasMidiHeader) {
				Intent intent = new Intent(Intent.ACTION_VIEW, fileUri.getUri(), this, MainActivity.class);
				intent.setData(fileUri.getUri());
				intent.putExtra("MidiTitleID", fileUri.toString());
				intent.putExtra("currentTab", 3);
				// The chosen title and URI are handed over through PlayMidiActivity's static
				// fields. globalActivity must already be set, or this line throws; its onResume is
				// called directly after both fields are assigned.
				PlayMidiActivity.title = fileUri.toString();
				PlayMidiActivity.uri = fileUri.getUri();
				PlayMidiActivity.globalActivity.onResume();

				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean("isNewFile", true);
				// Tab index 0 makes the chooser reopen on the demo tab.
				editor.putInt(ChooseMidiActivity.LAST_CHOOSE_MIDI, 0);
				editor.apply();

				finish();
			} else {
				final String messageTitle = getResources().getString(R.string.error_open_midi_file) + fileUri.toString();

				showErrorDialog(messageTitle, this);
			}
		}
	}

	/**
	 * Shows a dialog that cannot be cancelled; its only button, OK, just dismisses it. The method
	 * is static so other activities can call it with their own Activity.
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
}
