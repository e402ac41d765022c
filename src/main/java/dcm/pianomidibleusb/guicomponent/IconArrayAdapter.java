/*
 * Adapter for a file chooser list. Each row is inflated from a layout with a name and an icon, and
 * each item is cast to FileUri to pick both of them. The parent directory shows its full path with
 * an open-folder icon, other directories show their last path segment, and files show their
 * toString.
 */
package dcm.pianomidibleusb.guicomponent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.midiplayer.FileUri;

import java.util.List;

public class IconArrayAdapter<T> extends ArrayAdapter<T> {
    /**
     * The icons are static, so they are loaded once, from the first context that builds an
     * adapter, and every later adapter shares them.
     */
    private static Drawable fileIcon;
    private static Drawable directoryIcon;
    private static Drawable parentDirectoryIcon;
    private LayoutInflater inflater;

    public void loadImages(Context context) {
        // fileIcon is checked on behalf of all three icons: they are set together, so a non-null
        // fileIcon means all three are loaded.
        if (fileIcon == null) {
            fileIcon = AppCompatResources.getDrawable(context, R.drawable.ic_file);
            directoryIcon = AppCompatResources.getDrawable(context, R.drawable.ic_folder);
            parentDirectoryIcon = AppCompatResources.getDrawable(context, R.drawable.ic_folder_open);
        }
    }

    public IconArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
        loadImages(context);
        inflater = LayoutInflater.from(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; a row is inflated only when convertView is null.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.choose_file_item, null);
        TextView textView = (TextView) convertView.findViewById(R.id.choose_file_name);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.choose_file_icon);
        textView.setHighlightColor(Color.WHITE);


        FileUri item = (FileUri) getItem(position);
        if (item.isDirectory()) {
            if (item.isParentDirectory()) {
                imageView.setImageDrawable(parentDirectoryIcon);
                textView.setText(item.getUri().getPath());
            } else {
                imageView.setImageDrawable(directoryIcon);
                textView.setText(item.getUri().getLastPathSegment());
            }
        } else {
            imageView.setImageDrawable(fileIcon);
            textView.setText(item.toString());
        }
        return convertView;
    }
}
