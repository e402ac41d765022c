/*
 * Builds the app's settings screen in code and keeps it in step with static fields spread over
 * MainActivity, Keyboard and Staff. onCreate seeds each preference from those fields. List
 * preferences write back to their field as soon as a value is picked. The four color pickers are
 * copied back only by updateCurrentPreferences, which also saves colors, keyboard type and sheet
 * ratio to the default shared preferences. That copy runs on the back key (which then stops the
 * player and restarts MainActivity) and on a change of keyboard type. The color pickers are static
 * so reset() can reach them, which works only after onCreate has created them.
 */
package dcm.pianomidibleusb.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.WindowManager;

import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.guicomponent.ColorPreference;
import dcm.pianomidibleusb.guicomponent.ProgramChangePreference;
import dcm.pianomidibleusb.guicomponent.ResetPreference;
import dcm.pianomidibleusb.midiplayer.MidiPlayerRuntime;
import dcm.pianomidibleusb.midiplayer.sheetmusic.Staff;
import dcm.pianomidibleusb.piano.Keyboard;

public class SettingsActivity extends PreferenceActivity {
	private ListPreference keyboardTypePref;
	private static ColorPreference backgroundColorIcons;
	private static ColorPreference notesColorFast;
	private static ColorPreference notesColorSlow;
	private static ColorPreference colorSheet;
	private ProgramChangePreference programChange;
	private CheckBoxPreference showSheet;
	private ListPreference soundFont;
	private ListPreference sheetRatio;
	private ListPreference usbBleChannelNumber;
	private ListPreference usbCableNumber;

	/**
	 * Restores default values in the statics, shows them in the four color pickers and removes the
	 * saved keys that updateCurrentPreferences writes. The pickers are dereferenced here, so
	 * onCreate must have run first.
	 */
	public static void reset(Context context) {
		MainActivity.backgroundColorIcons = Color.rgb(135, 148, 231);
		Keyboard.colorFast = Color.YELLOW;
		Keyboard.colorSlow = Color.GREEN;
		Staff.shadeColor = Color.GREEN;
		MainActivity.sheetRatio = 60;

		Keyboard.setKeyboardType(Keyboard.REAL_PIANO);
		backgroundColorIcons.setColor(MainActivity.backgroundColorIcons);
		notesColorFast.setColor(Keyboard.colorFast);
		notesColorSlow.setColor(Keyboard.colorSlow);
		colorSheet.setColor(Staff.shadeColor);

		//Настройки сохраняются глобально для всех экземпляров приложения
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// Only these six keys are removed; every other key in the default preferences is left as
		// it is.
		editor.remove("BackgroundColorIcons");
		editor.remove("ColorFast");
		editor.remove("ColorSlow");
		editor.remove("SheetColor");
		editor.remove("KeyType");
		editor.remove("SheetRatio");
		editor.apply();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on and hides the status bar while the settings are open.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The screen is built in code, so adding a setting means creating it here and adding it to
        // root before setPreferenceScreen.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        Resources resources = getResources();
		//-----------------------------------------------------------------------
		ResetPreference resetPref = new ResetPreference(this);
		resetPref.setTitle(R.string.reset_settings);
		root.addPreference(resetPref);
		//-----------------------------------------------------------------------
		keyboardTypePref = new ListPreference(this);
		keyboardTypePref.setTitle(resources.getString(R.string.pref_keyboardType));
		keyboardTypePref.setEntries(R.array.pref_keyboardType_entries);
		keyboardTypePref.setEntryValues(R.array.pref_keyboardType_values);
		// The keyboard type is used directly as an index into the entry values, so the values
		// array must list the types in index order.
		keyboardTypePref.setValueIndex(Keyboard.getKeyboardType());
		keyboardTypePref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						updateListSummary(preference, newValue.toString());
						// Entry values must be integer strings. Work happens only on a real
						// change: the type is set, the current colors and settings are copied and
						// saved, and zoomProgress goes back to 1. Picking the entry that is
						// already active only updates the list.
						int newKeyboardType = Integer.parseInt(newValue.toString());
						if (Keyboard.getKeyboardType() != newKeyboardType) {
							Keyboard.setKeyboardType(newKeyboardType);
							updateCurrentPreferences();
							MainActivity.zoomProgress = 1;
						}
						return true;
					}
				});
		root.addPreference(keyboardTypePref);
		//-----------------------------------------------------------------------
		backgroundColorIcons = new ColorPreference(this);
		backgroundColorIcons.setColor(MainActivity.backgroundColorIcons);
		backgroundColorIcons.setTitle(R.string.background_color_icon);
		root.addPreference(backgroundColorIcons);
		//-----------------------------------------------------------------------
		notesColorFast = new ColorPreference(this);
		notesColorFast.setColor(Keyboard.colorFast);
		notesColorFast.setTitle(R.string.sel_color_fast_notes);
		root.addPreference(notesColorFast);
		//-----------------------------------------------------------------------
		notesColorSlow = new ColorPreference(this);
		notesColorSlow.setColor(Keyboard.colorSlow);
		notesColorSlow.setTitle(R.string.sel_color_slow_notes);
		root.addPreference(notesColorSlow);
		//-----------------------------------------------------------------------
        colorSheet = new ColorPreference(this);
        colorSheet.setColor(Staff.shadeColor);
        colorSheet.setTitle(R.string.sel_color_shade_notes);
		root.addPreference(colorSheet);
		//-----------------------------------------------------------------------
		programChange = new ProgramChangePreference(this);
        programChange.setText(MainActivity.getProgramChangeSettingsLoader().getCurProgramChangeSettingName());
		programChange.setTitle(R.string.program_change_for_ble_usb);
		root.addPreference(programChange);
		//-----------------------------------------------------------------------
		sheetRatio = new ListPreference(this);
		sheetRatio.setTitle(R.string.sheet_ratio);
		sheetRatio.setEntries(R.array.pref_sheet_ratio);
		sheetRatio.setEntryValues(R.array.pref_sheet_ratio_values);
		// MainActivity.sheetRatio must equal one of the entry values, since findIndexOfValue gives
		// -1 for any other number.
		sheetRatio.setValueIndex(sheetRatio.findIndexOfValue(String.valueOf(MainActivity.sheetRatio)));
		sheetRatio
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
													  Object newValue) {
						updateListSummary(preference, newValue.toString());
						// Applied to the static at once, but written to preferences only by
						// updateCurrentPreferences.
						MainActivity.sheetRatio = Integer.parseInt(newValue.toString());
						return true;
					}
				});
		root.addPreference(sheetRatio);
		//-----------------------------------------------------------------------
		usbBleChannelNumber = new ListPreference(this);
		usbBleChannelNumber.setTitle(R.string.channel_number);
		usbBleChannelNumber.setEntries(R.array.pref_channel_number_entries);
		// Entries double as values, so findIndexOfValue turns the chosen text into its position,
		// and the position is what gets stored. Example: choosing the third entry stores 2, and
		// setValueIndex reads it back the same way.
		usbBleChannelNumber.setEntryValues(R.array.pref_channel_number_entries);
		usbBleChannelNumber.setValueIndex(MainActivity.usbBleChannelOutNumber);
		usbBleChannelNumber
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
													  Object newValue) {
						updateListSummary(preference, newValue.toString());
						MainActivity.usbBleChannelOutNumber = usbBleChannelNumber.findIndexOfValue((String) newValue);
						return true;
					}
				});
		root.addPreference(usbBleChannelNumber);
		//-----------------------------------------------------------------------
		usbCableNumber = new ListPreference(this);
		usbCableNumber.setTitle(R.string.usb_number);
		usbCableNumber.setEntries(R.array.pref_usb_number_entries);
		usbCableNumber.setEntryValues(R.array.pref_usb_number_entries);
		// Same scheme as the channel list: the stored cable number is the zero-based position in
		// the entries array.
		usbCableNumber.setValueIndex(MainActivity.usbCableNumber);
		usbCableNumber
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
													  Object newValue) {
						updateListSummary(preference, newValue.toString());
						MainActivity.usbCableNumber = usbCableNumber.findIndexOfValue((String) newValue);
						return true;
					}
				});
		root.addPreference(usbCableNumber);
		//-----------------------------------------------------------------------
		soundFont = new ListPreference(this);
		soundFont.setTitle(R.string.sound_font);
		soundFont.setEntries(MainActivity.getSoundFontEntry());
		soundFont.setEntryValues(MainActivity.getSoundFontEntryValues());
        soundFont.setValueIndex(soundFont.findIndexOfValue(MainActivity.getSelectedSoundFont()));
		soundFont
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// An entry value of "]" opens the sound font file explorer instead of
						// selecting a font. Any other value becomes the selected font, and the
						// MIDI runtime is initialised again with its path; the third argument is
						// true only above API level 23 (M). The list shows the picked entry before
						// either branch runs.
						String key = newValue.toString();
						updateListSummary(preference, key);
						if (!key.equals("]")) {
                            MainActivity.setSelectedSoundFont(key);
                            MidiPlayerRuntime.init(
                                    MainActivity.globalMainActivity,
                                    MainActivity.getSelectedSoundFontPath(),
                                    Build.VERSION.SDK_INT > Build.VERSION_CODES.M,
                                    0, -1);
                        }
						else {
						    showDialogSoundFontFileExplorer();
                        }
						return true;
					}
		});
		root.addPreference(soundFont);
		//-----------------------------------------------------------------------
		this.setPreferenceScreen(root);
	}

	/**
	 * Stops playback and sets isAfterSetting as startMainActivity does, but opens the explorer
	 * instead. This path does not call updateCurrentPreferences, so colors edited during this
	 * visit are not copied or saved.
	 */
	private void showDialogSoundFontFileExplorer() {
        MainActivity.stopPlayer();
        MainActivity.isAfterSetting = true;
        Intent soundFontFileExplorerActivity = new Intent(this, SoundFontFileExplorerActivity.class);
        startActivity(soundFontFileExplorerActivity);
        finish();
    }

    private void updateListSummary(Preference preference, String value) {
		// Sets the list's selected entry to the given value; findIndexOfValue gives -1 for a value
		// not in the list.
		ListPreference listPreference = (ListPreference) preference;
		listPreference.setValueIndex(listPreference.findIndexOfValue(value));
	}

	private void updateCurrentPreferences() {
		// The color pickers hold the user's edits, and they reach the statics only here.
		MainActivity.backgroundColorIcons = backgroundColorIcons.getColor();
		Keyboard.colorFast = notesColorFast.getColor();
		Keyboard.colorSlow = notesColorSlow.getColor();
		Staff.shadeColor = colorSheet.getColor();

		//Настройки сохраняются глобально для всех экземпляров приложения
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		// Saved under the same keys reset() removes, so a reset followed by this call writes them
		// back with the default values.
		editor.putInt("BackgroundColorIcons",
				backgroundColorIcons.getColor());
		editor.putInt("ColorFast", notesColorFast.getColor());
		editor.putInt("ColorSlow", notesColorSlow.getColor());
		editor.putInt("SheetColor", colorSheet.getColor());
		editor.putInt("KeyType", Keyboard.getKeyboardType());
		editor.putInt("SheetRatio", MainActivity.sheetRatio);
		// Commit the edits!
		editor.apply();
	}

	//Переход в главное активити
	public void startMainActivity() {
		// The player is stopped and isAfterSetting set before the new MainActivity starts.
		// finish() then removes this screen from the back stack.
		MainActivity.stopPlayer();
		MainActivity.isAfterSetting = true;
		Intent mainActivityIntent = new Intent(this, MainActivity.class);
		startActivity(mainActivityIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Copies and saves first, so MainActivity starts with the edited colors already in the
		// statics.
		updateCurrentPreferences();
		startMainActivity();
	}

	private void updateStartCount() {
		SharedPreferences settings = getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Reads the count from the package-named private preferences, not the default ones, with 0
		// when the key is missing. So the first call stores -1, and a stored 5 becomes 4.
		int accessCount = settings.getInt("accessCount", 0);
		// Отнимаем 1
		editor.putInt("accessCount", accessCount - 1);
		// Commit the edits!
		editor.apply();
	}
}
