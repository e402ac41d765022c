package dcm.pianomidibleusb.activity;

import android.app.ListActivity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.guicomponent.IconArrayAdapter;
import dcm.pianomidibleusb.midiplayer.FileUri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Saves the last take: the user picks a folder (home, SD card, up, or a listed folder) and types a
 * name, and the private file RecActivity wrote is copied there as a .mid file.
 */
public class FileSaveActivity extends ListActivity {
	private String rootDir;
	private String directory;
	private TextView directoryView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_save);
		RecActivity.verifyStoragePermissions(this);
		rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		directoryView = (TextView) findViewById(R.id.directory);
		findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadDirectory(rootDir);
			}
		});
		// The removable volume is the second external files folder, cut before "/Android/".
		File[] volumes = getExternalFilesDirs(null);
		if (volumes.length > 1 && volumes[1] != null) {
			final String sdPath = volumes[1].getAbsolutePath().split("/Android/")[0];
			findViewById(R.id.sd).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadDirectory(sdPath);
				}
			});
		} else {
			findViewById(R.id.sd).setVisibility(View.GONE);
		}
		findViewById(R.id.up).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String parent = new File(directory).getParent();
				loadDirectory(parent != null ? parent : rootDir);
			}
		});
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save(((EditText) findViewById(R.id.fileName)).getText().toString().trim());
			}
		});
		loadDirectory(rootDir);
	}

	private void loadDirectory(String dir) {
		directory = dir;
		directoryView.setText(directory);
		ArrayList<FileUri> folders = new ArrayList<>();
		File[] files = new File(directory).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					Uri uri = Uri.parse(Uri.fromFile(file) + "/");
					folders.add(new FileUri(uri, uri.getPath()));
				}
			}
		}
		if (folders.size() > 0) Collections.sort(folders, folders.get(0));
		setListAdapter(new IconArrayAdapter<FileUri>(this, android.R.layout.simple_list_item_1, folders));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		loadDirectory(((FileUri) getListAdapter().getItem(position)).getUri().getPath());
	}

	/**
	 * Copies the take under the given name, with ".mid" added when missing, then closes. An empty
	 * name or a missing take only shows a message.
	 */
	private void save(String name) {
		if (name.isEmpty()) {
			Toast.makeText(this, R.string.empty_file_name, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!name.toLowerCase().endsWith(".mid")) {
			name += ".mid";
		}
		// The take is read as RecActivity reads it to play it.
		byte[] take = new FileUri(Uri.parse(RecActivity.PATH_REC_MIDI_TMP), null).getData(this);
		if (take == null) {
			Toast.makeText(this, R.string.file_rec_not_found, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(new File(directory, name));
			out.write(take);
			out.close();
		} catch (IOException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(this, getString(R.string.saved) + " " + name, Toast.LENGTH_SHORT).show();
		finish();
	}
}
