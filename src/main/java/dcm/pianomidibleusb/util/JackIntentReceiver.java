package dcm.pianomidibleusb.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import dcm.pianomidibleusb.activity.MainActivity;
import dcm.pianomidibleusb.midiplayer.MidiPlayerRuntime;

/**
 * Receives the headset plug broadcast. When the output really changes (not the sticky broadcast
 * delivered at registration) the runtime is initialised again with the selected sound font, so
 * that sound follows the new output.
 */
public class JackIntentReceiver extends BroadcastReceiver {

    public JackIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        MidiPlayerRuntime.init(context, MainActivity.getSelectedSoundFontPath(), Build.VERSION.SDK_INT > Build.VERSION_CODES.M, 0, -1);
    }
}
