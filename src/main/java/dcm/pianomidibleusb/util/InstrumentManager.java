/*
 * Keeps an integer mode per device key in a static map mirrored to an app-private file of key;mode
 * lines. Lookups reload the map every time, while a save loads only when the map is null, updates
 * it and rewrites the file. Errors are swallowed, so a missing file acts as an empty map and a
 * miss returns -1.
 */
package dcm.pianomidibleusb.util;

import android.content.Context;

import dcm.pianomidibleusb.settings.FileUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class InstrumentManager {
    private final static transient String path = "midi_mode\\instrument_manager.ser";

    private static HashMap<String, Integer> instrumentsMode;

    public static int getSavedInstrumentMode(Context context, String deviceAddress) {
        load(context);

        // The file splits each line at ';', so lookups use the key with every ';' removed.
        deviceAddress = deviceAddress.replace(";", "");

        try {
            if (instrumentsMode.containsKey(deviceAddress)) {
                return instrumentsMode.get(deviceAddress);
            }
        } catch (Exception e) {

        }

        return -1;
    }

    public static void saveInstrumentMode(Context context, String deviceAddress, int mode) {
        // The saved modes are read first, so a save before any read keeps them.
        if (instrumentsMode == null) {
            load(context);
        }
        // A negative mode deletes the entry, so later lookups give -1 again.
        if (mode < 0) {
            instrumentsMode.remove(deviceAddress);
        } else {
            instrumentsMode.put(deviceAddress, mode);
        }

        save(context);
    }

    private static void load(Context context) {
        // The map is replaced first, so a missing or unreadable file leaves it empty rather than
        // stale.
        instrumentsMode = new HashMap<>();

        try {
            FileInputStream fis = context.openFileInput(path);

            String str = FileUtil.getFileContent(fis);

            fis.close();

            if (str != null) {
                String[] pairs = str.split("\n");

                for (String pair : pairs) {
                    String[] x = pair.split(";");

                    // Example: a file of "AA;3\nBB;0" yields AA→3 and BB→0; a line without ';'
                    // throws here and ends the loop, keeping the pairs read before it.
                    instrumentsMode.put(x[0], Integer.parseInt(x[1]));
                }
            }
        } catch (Exception e) {
        }
    }

    private static void save(Context context) {
        // With no context the change stays in memory only.
        if (context == null) {
            return;
        }

        try {
            FileOutputStream fos = context.openFileOutput(path, Context.MODE_PRIVATE);

            StringBuilder sb = new StringBuilder();

            boolean first = true;

            for (Map.Entry<String, Integer> entry : instrumentsMode.entrySet()) {
                if (first) {
                    first = false;
                } else {
                    sb.append("\n");
                }

                sb.append(entry.getKey()).append(";").append(entry.getValue());
            }

            fos.write(sb.toString().getBytes());

            fos.close();
        } catch (Exception e) {
        }
    }
}
