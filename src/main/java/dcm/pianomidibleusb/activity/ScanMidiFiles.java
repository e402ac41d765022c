/*
 * Scans external storage for MIDI files on a background thread and hands the list back to an
 * AllMidiFileActivity. setActivity must be called before execute. onPreExecute builds the progress
 * dialog from that activity and picks the primary storage root, plus an optional secondary root
 * from the SECONDARY_STORAGE environment variable. doInBackground walks both trees into songsList,
 * and onPostExecute passes the list to scanDone, closes the dialog and shows the count. Cancelling
 * stops the walk at its next check, and onCancelled only closes the dialog, so scanDone is not
 * called.
 */
package dcm.pianomidibleusb.activity;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import dcm.pianomidibleusb.midiplayer.FileUri;

import java.io.File;
import java.util.ArrayList;

class ScanMidiFiles extends AsyncTask<Integer, Integer, ArrayList<FileUri>> {

    private ArrayList<FileUri> songsList;
    private File rootDir, sdDir;
    private ProgressDialog progressDialog;

    private AllMidiFileActivity activity;

    public ScanMidiFiles() { }

    public void setActivity(AllMidiFileActivity a) {
        activity = a;
    }

    @Override
    protected void onPreExecute() {
        // A fresh list for each run. It is filled only on the worker thread and read again in
        // onPostExecute, which AsyncTask runs after doInBackground.
        songsList = new ArrayList<>();
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setTitle("Loading MIDI files");
                progressDialog.setMessage("Waiting...");
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
            }
            progressDialog.show();

            // Any exception in this block is swallowed. If one happens before this assignment,
            // rootDir stays null and doInBackground returns the empty list.
            rootDir = Environment.getExternalStorageDirectory();
            String sdName = System.getenv("SECONDARY_STORAGE");
            if (sdName != null) {
                sdDir = new File(sdName);
            }
        }
        catch (Exception e) {}
    }

    @Override
    protected ArrayList<FileUri> doInBackground(Integer... args) {
        if (rootDir == null)
            return songsList;

        try {
            loadMidiFilesFromDirectory(rootDir, 1);
        } catch (Exception e) {
        }
        if (sdDir != null) {
            try {
                loadMidiFilesFromDirectory(sdDir, 1);
            } catch (Exception e) {
            }
        }
        return songsList;
    }

    @Override
    protected void onProgressUpdate(Integer... args) {
    }

    @Override
    protected void onPostExecute(ArrayList<FileUri> result) {
        AllMidiFileActivity a = activity;
        // The reference is dropped before the callback so the task no longer holds the activity;
        // the local a still serves the toast below. songsList is the same object as result.
        activity = null;
        a.scanDone(songsList);
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        catch (Exception e) {}
        Toast toast = Toast.makeText(a, "Found " + songsList.size() + " MIDI files", Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    protected void onCancelled() {
        activity = null;
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        catch (Exception e) {}
    }

    /**
     * Recursive call this function to search all midi files and store them in songsList.
     */
    private void loadMidiFilesFromDirectory(File directory, int depth) {
        if (isCancelled()) return;
        // Depth starts at 1 for each root, so at most 20 nested levels are read; deeper folders
        // are skipped without notice.
        if (depth > 20) return;

        // listFiles gives null for a folder that cannot be read or for a path that is not a
        // folder, which ends this branch.
        File[] files = directory.listFiles();
        if (files == null)
            return;

        // First add the midi files in the current directory
        for (File file : files) {
            if (file == null)
                continue;

            if (isCancelled()) return;
            // The match is case-sensitive: "song.mid", "SONG.MID" and "song.midi" are added, but
            // "Song.Mid" and "SONG.MIDI" are not. The stored name is the last segment of the file
            // URI, i.e. the file name.
            if (file.getName().endsWith(".mid") || file.getName().endsWith(".MID") || file.getName().endsWith(".midi")) {
                Uri uri = Uri.fromFile(file);
                String path = uri.getLastPathSegment();
                FileUri f = new FileUri(uri, path);
                songsList.add(f);
            }

        }

        // Then recursively search in the sub-directories
        for (File file : files) {
            if (isCancelled()) return;
            // Each subfolder has its own catch, so a failure inside one subtree still lets its
            // siblings be scanned. The files of the current folder are already in the list by this
            // point.
            try {
                if (file.isDirectory()) {
                    loadMidiFilesFromDirectory(file, depth + 1);
                }
            } catch (Exception e) {
            }
        }
    }
}
