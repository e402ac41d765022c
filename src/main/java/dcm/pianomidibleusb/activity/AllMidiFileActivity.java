/*
 * Starts a background scan when the tab is created, and the list stays empty until scanDone sets
 * an adapter with the results sorted by display name. A tap reads the chosen file and checks its
 * header. A MIDI file has its name and Uri handed to the Play tab's static fields, that tab is
 * refreshed, the "isNewFile" preference is raised and this activity finishes. Anything else shows
 * an error dialog.
 */
package dcm.pianomidibleusb.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.guicomponent.IconArrayAdapter;
import dcm.pianomidibleusb.midiplayer.FileUri;
import dcm.pianomidibleusb.midiplayer.MidiFile;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The "All MIDI File" tab of ChooseMidiActivity: lists the MIDI files that ScanMidiFiles finds on
 * the storage. Picking one opens it in the Play tab, as the file explorer does.
 */
public class AllMidiFileActivity extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScanMidiFiles scan = new ScanMidiFiles();
		scan.setActivity(this);
		scan.execute(0);
	}

	void scanDone(ArrayList<FileUri> list) {
		// Any FileUri can serve as the comparator, since each one compares by display name. The
		// size check keeps get(0) from throwing on an empty scan.
		if (list.size() > 0) Collections.sort(list, list.get(0));
		setListAdapter(new IconArrayAdapter<FileUri>(this, android.R.layout.simple_list_item_1, list));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		FileUri fileUri = (FileUri) getListAdapter().getItem(position);
		byte[] data = fileUri.getData(this);
		// getData returns null for an unreadable file. hasMidiHeader itself needs only the four
		// "MThd" bytes.
		if (data != null && data.length > 6 && MidiFile.hasMidiHeader(data)) {
			// The title and Uri are set before onResume is called on the Play tab's instance, so
			// that call sees the new file.
			PlayMidiActivity.title = fileUri.toString();
			PlayMidiActivity.uri = fileUri.getUri();
			PlayMidiActivity.globalActivity.onResume();
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
					.putBoolean("isNewFile", true).apply();
			finish();
		} else {
			DemoBrowserActivity.showErrorDialog(getResources().getString(R.string.error_open_midi_file) + fileUri.toString(), this);
		}
	}
}
