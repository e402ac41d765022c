/*
 * Drives the settings screens through AppTest helpers and Robolectric shadows and checks their
 * effects. It covers program-change presets, the preset editor, the colour picker, the
 * sheet-colour preference and its reset, the About page, and the panic action. Where an action
 * should reach the synthesizer, the test reads program and controller values from the
 * SoftSynthesizer channels rather than listening for sound. Preset state lives in
 * ProgramsChangeSettingsLoader and is saved between loader instances, which is how a restart is
 * simulated.
 */
package dcm.pianomidibleusb.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import dcm.pianomidibleusb.AppTest;
import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.activity.AboutActivity;
import dcm.pianomidibleusb.activity.MainActivity;
import dcm.pianomidibleusb.activity.ProgramChangeActivity;
import dcm.pianomidibleusb.activity.RecActivity;
import dcm.pianomidibleusb.activity.SettingsActivity;
import dcm.pianomidibleusb.guicomponent.ColorDialog;
import dcm.pianomidibleusb.guicomponent.ColorView;
import dcm.pianomidibleusb.guicomponent.ProgramChangeView;
import dcm.pianomidibleusb.midiplayer.sheetmusic.Staff;
import dcm.pianomidibleusb.sound.SoftSynthesizer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    @Test
    public void defaultPresetButtonsChangeTheInstrument() {
        // Takes the synthesizer before opening the tab, so the later assertion reads the same
        // instance the buttons send to.
        SoftSynthesizer synth = softSynthesizer();
        menu(R.id.action_pc);
        ProgramChangeActivity pc = (ProgramChangeActivity) currentTab();
        assertEquals("Default", ((TextView) pc.findViewById(R.id.tvProgramChangeConfig)).getText().toString());
        // Preset buttons are found by their ProgramChangeSetting tag. There must be 128, one for
        // each General MIDI program 0–127.
        List<View> buttons = views(pc.findViewById(R.id.centerLayout), v -> v.getTag() instanceof ProgramChangeSetting);
        assertEquals(128, buttons.size());
        // Index 40 is General MIDI program 41, Violin. Index 6 is program 7, Harpsichord, whose
        // label is cut to the ten characters checked below.
        Button violin = (Button) buttons.get(40);
        assertEquals("VIOLIN", violin.getText().toString().toUpperCase());
        assertEquals("HARPSICHOR", ((Button) buttons.get(6)).getText().toString().toUpperCase());
        // The touch is released inside the button at (1, 1), which selects program 40 on channel
        // 0.
        touch(violin, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(40, synth.getChannels()[0].getProgram());
    }

    @Test
    public void newPresetIsEditableAndSurvivesARestart() {
        ProgramsChangeSettingsLoader loader = new ProgramsChangeSettingsLoader(main, true);
        assertEquals("Default", loader.getCurProgramChangeSettingName());
        // The built-in Default preset cannot be edited, so changes need a preset of their own.
        assertFalse(loader.getCurProgramChangeSetting().isEditable());
        // A new preset starts from the default labels, the first being "AG Piano".
        ProgramsChangeSetting mine = new ProgramsChangeSetting("Mine", true);
        assertEquals("AG Piano", mine.getProgramChangeSettings().get(0).getLabel());
        mine.getProgramChangeSettings().get(0).setLabel("GRAND");
        loader.addProgramChangeSetting(mine);
        loader.save();

        // A second loader on the same context reads what save() stored. The added preset is now
        // the current one and keeps its edited label.
        ProgramsChangeSettingsLoader restarted = new ProgramsChangeSettingsLoader(main, true);
        assertEquals("Mine", restarted.getCurProgramChangeSettingName());
        assertEquals("GRAND", restarted.getCurProgramChangeSetting().getProgramChangeSettings().get(0).getLabel());
        // Deleting the current preset makes Default current again.
        restarted.deleteCurProgramChangeSetting();
        assertEquals("Default", restarted.getCurProgramChangeSettingName());
        // Every default label fits in ten characters; "HARPSICHOR" is exactly ten.
        for (String label : ProgramsChangeSettingDefault.LABELS) {
            assertTrue(label, label.length() <= 10);
        }
    }

    /** The editor builds each table a second after it is asked for; the user need not wait. */
    @Test
    public void presetEditorTakesQuickChangesAndKeepsEdits() {
        menu(R.id.action_pc);
        List<Runnable> builds = new ArrayList<>();
        // AsyncTask work is queued in builds instead of running, so the test decides when each
        // table build runs and in what order.
        ShadowPausedAsyncTask.overrideExecutor(builds::add);
        // Opening the editor queues its first table build as builds.get(0).
        currentTab().findViewById(R.id.pcSettingLayout).performClick();
        idle();
        View editor = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ProgramChangeView.class);
        find(editor, Spinner.class).setSelection(1);
        idle();
        newPreset(editor, "Quick");
        // The build asked for at the start comes after the new preset's table and replaces it.
        builds.get(0).run();
        idle();
        ProgramsChangeSettingsLoader loader = MainActivity.getProgramChangeSettingsLoader();
        // Even though the stale build ran last, the current preset must still be "Quick".
        assertEquals("Quick", loader.getCurProgramChangeSettingName());

        // The editor shows labels in upper case, so the new preset's first field reads "AG PIANO".
        EditText label = (EditText) views(editor, v -> v instanceof EditText
                && "AG PIANO".equals(((EditText) v).getText().toString())).get(0);
        label.setText("GRAND");
        // Creating another preset moves away from "Quick". The edit typed into the field must
        // already be stored in "Quick" when it is selected again by index.
        newPreset(editor, "Other");
        loader.setIndexCur(loader.getSettingsNames().indexOf("Quick"));
        assertEquals("GRAND", loader.getCurProgramChangeSetting().getProgramChangeSettings().get(0).getLabel());
    }

    /**
     * Clicks the first button labelled "New", types the name into the EditText of the latest
     * AlertDialog and confirms. It throws IndexOutOfBoundsException when no such button exists.
     */
    private static void newPreset(View editor, String name) {
        views(editor, v -> v instanceof Button && "New".equals(((Button) v).getText().toString())).get(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void colourPickerReportsTheTouchedColour() {
        // A one-element array lets the lambda store the picked colour.
        final int[] picked = {0};
        ColorDialog dialog = new ColorDialog(main, color -> picked[0] = color, Color.YELLOW);
        dialog.show();
        idle();
        ColorView view = find(dialog.getWindow().getDecorView(), ColorView.class);
        // The colour grid is taken to be six cells wide. With a width of 600, each cell is 100,
        // and (2.5, 0.5) cells is the point (250, 50), the middle of the third cell in the top
        // row, which must be green.
        int cell = view.getWidth() / 6;
        touch(view, MotionEvent.ACTION_UP, cell * 2.5f, cell * 0.5f);
        assertEquals(Color.GREEN, picked[0]);
        // Picking a colour also closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pickedSheetColourIsKeptAndResetRestoresTheDefault() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.getListView();
        clickPreference(list, "Colour of the sheet shading");
        ColorView picker = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ColorView.class);
        int cell = picker.getWidth() / 6;
        // 3.5 cells across is the middle of the fourth top-row cell, which must be red.
        touch(picker, MotionEvent.ACTION_UP, cell * 3.5f, cell * 0.5f);
        settings.onBackPressed();
        assertEquals(Color.RED, Staff.shadeColor);
        // Both the static Staff.shadeColor and the stored "SheetColor" preference must hold red
        // after leaving the screen.
        assertEquals(Color.RED, PreferenceManager.getDefaultSharedPreferences(main).getInt("SheetColor", 0));

        clickPreference(list, "Reset settings");
        // Reset gives back opaque green, 0xFF00FF00, and removes the "SheetColor" key instead of
        // writing the default into it.
        assertEquals(0xFF00FF00, Staff.shadeColor);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("SheetColor"));
    }

    /**
     * Matches preferences by their exact title, so renaming a title breaks the tests that use it.
     * Clicks the first match, or fails with the title in the AssertionError.
     */
    private static void clickPreference(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(String.valueOf(((Preference) list.getItemAtPosition(i)).getTitle()))) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void aboutPageShowsTheVersionAndOpensItsLinks() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View root = about.findViewById(android.R.id.content);
        // withText throws when no view contains the text, so this call alone checks that the
        // version string is shown.
        withText(root, "Version 1.0.10");
        View email = withText(root, "Contact us");
        ((View) email.getParent()).performClick();
        Intent sent = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        ((View) withText(root, "Youtube").getParent()).performClick();
        // getNextStartedActivity takes started intents in order, so the email intent has to be
        // taken first.
        assertEquals("http://youtube.com/channel/EXAMPLE_CHANNEL_ID",
                shadowOf(about).getNextStartedActivity().getDataString());
        // No text containing "Lorem" filler may remain on the page.
        assertTrue(views(root, v -> v instanceof TextView && ((TextView) v).getText().toString().contains("Lorem")).isEmpty());
    }

    @Test
    public void panicReleasesAHeldSustain() {
        SoftSynthesizer synth = softSynthesizer();
        menu(R.id.action_pc);
        ProgramChangeActivity pc = (ProgramChangeActivity) currentTab();
        // A press with no release holds the Sustain pedal. Controller 64 is the MIDI sustain
        // pedal, and 127 is its top value.
        touch(withText(pc.findViewById(R.id.centerLayout), "Sustain"), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(127, synth.getChannels()[RecActivity.REC_CHANNEL].getController(64));
        menu(R.id.action_panic);
        // Either a direct controller 64 value of 0 or Reset All Controllers (121) passes. In the
        // MidiChannel here, 121 zeroes controllers 64–67.
        assertEquals(0, synth.getChannels()[RecActivity.REC_CHANNEL].getController(64));
    }

    /**
     * Returns the first view whose text contains the string, not one that equals it. It throws
     * IndexOutOfBoundsException when there is none.
     */
    private static View withText(View root, String text) {
        return views(root, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text)).get(0);
    }
}
