/*
 * Shows a rate-or-feedback dialog once a stored access count reaches a threshold and the prompt is
 * still enabled, and records the user's choice in the app's private preferences. The value under
 * SP_DISABLED is -1 once the prompt is off and otherwise counts remind-later presses;
 * SP_NUM_OF_ACCESS is compared against the threshold and reset to zero on remind-later. The dialog
 * is rebuilt on every show, and all three buttons route to onClick, which opens the store page,
 * starts a mail chooser, or postpones.
 */
package dcm.pianomidibleusb.playstars;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import dcm.pianomidibleusb.R;

public class RatingDialog implements DialogInterface.OnClickListener {

    /**
     * Stored value -1 turns the prompt off; any value from 0 up lets it show.
     */
    private static final String SP_DISABLED = "ratingMessage";
    /**
     * This class only reads it and resets it to zero.
     */
    public final static String SP_NUM_OF_ACCESS = "accessCount";
    private final Context context;
    private final SharedPreferences sharedPrefs;
    private android.app.AlertDialog alertDialog;
    private View dialogView;
    private TextView contentTextView;
    private TextView bottomTextView;
    private RatingBar rating;

    public RatingDialog(Context context) {
        this.context = context;
        // Preferences file named after the package; disable opens the same file.
        sharedPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Creates a fresh dialog and replaces the rating bar that onClick reads, so it must run before
     * any button can be pressed.
     */
    private void build() {
        Resources resources;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        dialogView = inflater.inflate(R.layout.layout_stars_google, null);
        resources = context.getResources();
        contentTextView = (TextView) dialogView.findViewById(R.id.text_content);
        contentTextView.setText(context.getString(R.string.work_to_offer) + "\n" + context.getString(R.string.support_development));
        bottomTextView = (TextView) dialogView.findViewById(R.id.text_bottom);
        bottomTextView.setText(context.getString(R.string.appreciate_feedback) + " :-)");
        rating = (RatingBar) dialogView.findViewById(R.id.ratingBar);
        // Starts at five stars, so pressing the positive button without touching the bar opens the
        // store.
        rating.setRating(5.0f);
        int colorStars = context.getResources().getColor(R.color.darkYellow);
        LayerDrawable stars = (LayerDrawable) rating.getProgressDrawable();
        // Only layers 1 and 2 of the bar's progress drawable get the tint.
        stars.getDrawable(1).setColorFilter(colorStars, PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(2).setColorFilter(colorStars, PorterDuff.Mode.SRC_ATOP);
        // Not cancelable, so the dialog closes only through one of its three buttons.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setIcon(R.mipmap.ic_launcher);
        dialogBuilder.setTitle(resources.getString(R.string.rating) + " "+ resources.getString(R.string.app_name)).setView (dialogView);

        dialogBuilder.setNegativeButton(resources.getString(R.string.write_us), this);
        dialogBuilder.setNeutralButton(resources.getString(R.string.remind_later), this);
        dialogBuilder.setPositiveButton(resources.getString(R.string.rating), this);
        alertDialog = dialogBuilder.create();
    }

    private void disable() {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putInt(SP_DISABLED, -1);//disable calls to show rate dialog
        editor.apply();
    }

    private void openMarket() {
        String appPackageName = context.getPackageName(); //package name of android app
        try {
            // Tries the store app's market scheme first and falls back to the web page when no
            // activity handles it.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void show() {
        int count = sharedPrefs.getInt(SP_DISABLED, 0);
        // Remind-later counts stay at 0 or above, so they never block the prompt.
        if (count >= 0) {
            build();
            alertDialog.show();
        }
    }

    public void showAfter(int count) {
        int c = sharedPrefs.getInt(RatingDialog.SP_NUM_OF_ACCESS, 0);
        // Example: showAfter(5) with a stored count of 4 shows nothing; at 5 or more, show runs.
        if (c >= count) show();
    }

    private void sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/email");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@example.com"});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_improvement) + " " + context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.write_improvement)+"\n");
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_email)));
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Only a full five stars opens the store; any lower rating opens the email chooser
            // instead.
            if (rating.getRating() >= 5.0f) {
                openMarket();
            } else sendEmail();
            disable();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            sendEmail();
            disable();
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            // Remind later: zeroing the access count makes showAfter wait for the count to reach
            // the threshold again, and the remind-later tally rises by one.
            SharedPreferences.Editor editor = sharedPrefs.edit();
            int count = sharedPrefs.getInt(SP_DISABLED, 0);
            editor.putInt(SP_NUM_OF_ACCESS, 0);
            editor.putInt(SP_DISABLED, count + 1);
            editor.apply();
        }
        // Runs after every button, whichever branch was taken.
        alertDialog.hide();
    }
}
