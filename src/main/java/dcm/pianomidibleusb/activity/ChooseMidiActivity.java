/*
 * Hosts three tabs, each backed by its own activity: bundled demo MIDI files, all MIDI files, and
 * a file explorer. On API 23 and later the tabs are built only once read access to external
 * storage is granted; if the request is refused the activity closes. The tab shown first is read
 * from default shared preferences under LAST_CHOOSE_MIDI. The demo browser writes 0 and the file
 * browser writes 2 under that key when a file is picked, so the chooser reopens on the tab last
 * used.
 */
package dcm.pianomidibleusb.activity;

import android.Manifest;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import dcm.pianomidibleusb.R;

public class ChooseMidiActivity extends TabActivity {
	/**
	 * Preference key holding the index of the tab to open first.
	 */
	public static String LAST_CHOOSE_MIDI = "LCM";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		safeInit();
	}

	private void init() {
		TabHost tabHost = getTabHost();
		// Tab for the demo files
		TabSpec tabDemo = tabHost.newTabSpec("Demo");
		// setting Title and Icon for the Tab
		tabDemo.setIndicator("Demo", getResources().getDrawable(R.drawable.folder_demo));
		Intent intentDemo = new Intent(this, DemoBrowserActivity.class);
		tabDemo.setContent(intentDemo);

		// Tab for all MIDI files
		TabSpec tabSongs = tabHost.newTabSpec("AllMidiFile");
		tabSongs.setIndicator("All MIDI File", getResources().getDrawable(R.drawable.folder));
		Intent intentSongs = new Intent(this, AllMidiFileActivity.class);
		tabSongs.setContent(intentSongs);

		// Tab for the file explorer
		TabSpec tabExplore = tabHost.newTabSpec("FileExplore");
		tabExplore.setIndicator("File explore", getResources().getDrawable(R.drawable.folder));
		Intent intentExplore = new Intent(this, FileBrowserActivity.class);
		tabExplore.setContent(intentExplore);

		// Adding all TabSpec to TabHost
		tabHost.addTab(tabDemo); // Adding demo tab
		tabHost.addTab(tabSongs); // Adding all MIDI files tab
		tabHost.addTab(tabExplore); // Adding file explorer tab

		// The indices follow the addTab order: 0 is demo, 1 is all files and 2 is explorer. This
		// must run after addTab, because the tab indicator views exist only once the tabs have
		// been added.
		setTabIcon(tabHost, 0, R.drawable.folder_demo);
		setTabIcon(tabHost, 1, R.drawable.folder);
		setTabIcon(tabHost, 2, R.drawable.folder);

		// If the key has never been written, the default of 0 opens the demo tab.
		int lastTab = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getInt(LAST_CHOOSE_MIDI, 0);
		tabHost.setCurrentTab(lastTab);
	}

	private void safeInit() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// Request code 1 is matched in onRequestPermissionsResult, which calls init only
				// when access is granted.
				requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
			} else {
				init();
			}
		} else {
			init();
		}
	}

	private void setTabIcon(TabHost tabHost, int num, int idDrawable) {
		// Finds the icon ImageView inside the tab's indicator view, makes it visible, and gives it
		// a fixed width of 128 pixels at full tab height.
		ImageView imageView = (ImageView) tabHost.getTabWidget().getChildTabViewAt(num).findViewById(android.R.id.icon);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(idDrawable);
		LayoutParams params = new LayoutParams(128, LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(params);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permission, grantResults);

		if (requestCode == 1) {
			// Checks the permission again instead of reading grantResults. The SDK guard is needed
			// because checkSelfPermission exists only from API 23.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				init();
			} else {
				// Without read access the chooser closes. Asking again here would loop for as
				// long as the request is refused.
				finish();
			}
		}
	}
}
