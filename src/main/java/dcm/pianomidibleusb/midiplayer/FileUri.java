package dcm.pianomidibleusb.midiplayer;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Comparator;

/**
 * A file or folder shown by the browsers: its Uri and the name that is displayed. Folder Uris end
 * in "/"; the parent entry is "../". Each FileUri is also the comparator that sorts by name.
 */
public class FileUri implements Comparator<FileUri> {
    private static final String ASSET_PREFIX = "/android_asset/";

    private final Uri uri;
    private final String displayName;

    public FileUri(Uri uri, String displayName) {
        this.uri = uri;
        this.displayName = displayName;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isDirectory() {
        String path = uri.getPath();
        return path != null && path.endsWith("/");
    }

    public boolean isParentDirectory() {
        return "../".equals(uri.getPath());
    }

    /**
     * Reads the whole file: an asset (file:///android_asset/NAME), a file path, a content Uri or,
     * with no scheme, a private file of the app. Returns null when it cannot be read.
     */
    public byte[] getData(Context context) {
        try {
            InputStream in;
            String scheme = uri.getScheme();
            String path = uri.getPath();
            if (scheme == null) {
                in = context.openFileInput(uri.toString());
            } else if (scheme.equals("file") && path.startsWith(ASSET_PREFIX)) {
                in = context.getAssets().open(path.substring(ASSET_PREFIX.length()));
            } else if (scheme.equals("file")) {
                in = new FileInputStream(path);
            } else {
                in = context.getContentResolver().openInputStream(uri);
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int compare(FileUri a, FileUri b) {
        return String.valueOf(a.displayName).compareToIgnoreCase(String.valueOf(b.displayName));
    }

    @Override
    public String toString() {
        return displayName;
    }
}
