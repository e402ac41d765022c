/*
 * Screen for choosing, creating, deleting, editing and saving program change settings held by the
 * loader that MainActivity shares. A bar holds a spinner of setting names and the New, Delete,
 * Cancel and Confirm buttons. Below it, a progress bar shows until a ProgramChangeTable for the
 * current setting is placed in a scroll view. Changing the selection keeps the shown table's edits
 * in the loader in memory, then rebuilds the table after a delay. Confirm saves and Cancel
 * reloads, and both report the current setting's name to the listener. Delete saves at once.
 */
package dcm.pianomidibleusb.guicomponent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;

import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.activity.MainActivity;
import dcm.pianomidibleusb.settings.ProgramsChangeSetting;
import dcm.pianomidibleusb.settings.ProgramsChangeSettingsLoader;

public class ProgramChangeView extends LinearLayout {

    private IProgramChangeListener listener;
    private ProgramChangeTable table;
    private String selectedProgramChange;
    /**
     * True only once updateTable has built the table for the current index. Until then, table may
     * be missing or belong to another setting, so it must not be read.
     */
    private boolean isInitTable;
    /**
     * The same loader instance is used by MainActivity, so index and setting changes made here are
     * seen there.
     */
    private ProgramsChangeSettingsLoader programChangeSettingLoader;
    private ArrayAdapter<String> arrayAdapterSetings;
    private Spinner spinnerConfiguration;
    private Button buttonNew, buttonDelete, buttonConfirm, buttonCancel;
    private Activity activity;
    private ScrollView scrollView;
    private ProgressBar progressBar;
    private LinearLayout bottomBar;

    public ProgramChangeView(final Context context, IProgramChangeListener listener, String selectedProgramChange, Activity activity) {
        super(context);
        this.activity = activity;
        this.listener = listener;
        this.selectedProgramChange = selectedProgramChange;

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOrientation(LinearLayout.VERTICAL);

        programChangeSettingLoader = MainActivity.getProgramChangeSettingsLoader();

        LayoutParams wcLayout = new LayoutParams(LayoutParams.WRAP_CONTENT
                , LayoutParams.WRAP_CONTENT);


        bottomBar = new LinearLayout(context);
        bottomBar.setLayoutParams(wcLayout);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setFocusableInTouchMode(true);
        addView(bottomBar);


        arrayAdapterSetings = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, programChangeSettingLoader.getSettingsNames());
        spinnerConfiguration = new Spinner(getContext());
        spinnerConfiguration.setAdapter(arrayAdapterSetings);
        // The selection is set before the listener is attached. A later callback for this same
        // position is skipped by the index check below.
        spinnerConfiguration.setSelection(programChangeSettingLoader.getIndexCur());
        spinnerConfiguration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (programChangeSettingLoader.getIndexCur() != position) {
                    // Keeps the old setting's table contents in the loader before switching index.
                    // These edits stay in memory until Confirm saves them or Cancel reloads. While
                    // a table is still being built, the table shown is not the current setting's.
                    if (isInitTable) {
                        programChangeSettingLoader.setCurProgramChangeSetting(table.getProgramsChangeSetting());
                    }
                    programChangeSettingLoader.setIndexCur(position);
                    // The old table is removed at once and the progress bar shows until
                    // initTable's delayed build finishes.
                    progressBar.setVisibility(VISIBLE);
                    if (scrollView != null) {
                        scrollView.removeAllViews();
                    }
                    initTable();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinnerConfiguration.setLayoutParams(wcLayout);

        bottomBar.addView(spinnerConfiguration);

        buttonNew = new Button(getContext());
        buttonNew.setText(R.string.New);
        buttonNew.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Insert new setting name:");


                final EditText input = new EditText(getContext());
                input.setSingleLine(true);
                InputFilter[] filterArray = new InputFilter[1];
                // Setting names are limited to 15 characters.
                filterArray[0] = new InputFilter.LengthFilter(15);
                input.setFilters(filterArray);
                builder.setView(input);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = input.getText().toString();
                        // A name already in the list is refused with a message, and nothing is
                        // added or changed.
                        if (programChangeSettingLoader.getSettingsNames().contains(newName)) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
                            builder1.setMessage("The name entered is already used.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder1.show();
                        } else {
                            // The edits of the setting shown so far are kept, as on a switch.
                            if (isInitTable) {
                                programChangeSettingLoader.setCurProgramChangeSetting(table.getProgramsChangeSetting());
                            }
                            ProgramsChangeSetting programChangeSetting = new ProgramsChangeSetting(newName, true);
                            programChangeSettingLoader.addProgramChangeSetting(programChangeSetting);
                            arrayAdapterSetings.add(newName);
                            arrayAdapterSetings.notifyDataSetChanged();
                            // The spinner moves to whatever index the loader now reports. The
                            // selection callback then sees an equal index and does not start a
                            // second build.
                            spinnerConfiguration.setSelection(programChangeSettingLoader.getIndexCur());

                            programChangeSetting = programChangeSettingLoader.getCurProgramChangeSetting();
                            buttonDelete.setEnabled(programChangeSetting.isEditable());
                            // The new setting's table is built here right away, without
                            // initTable's delay or progress bar.
                            table = new ProgramChangeTable(getContext(), programChangeSetting);

                            updateScrollView();
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        bottomBar.setLayoutParams(wcLayout);
        bottomBar.addView(buttonNew);

        buttonDelete = new Button(getContext());
        buttonDelete.setText(R.string.delete);
        buttonDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
                // The name shown is that of the setting current when the dialog opens.
                builder1.setMessage("Are you sure to permanently delete setting \"" + programChangeSettingLoader.getCurProgramChangeSetting().getName() + "\"?").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name must be removed from the adapter before
                        // deleteCurProgramChangeSetting, because afterwards the current setting is a
                        // different one.
                        arrayAdapterSetings.remove(programChangeSettingLoader.getCurProgramChangeSetting().getName());
                        arrayAdapterSetings.notifyDataSetChanged();
                        programChangeSettingLoader.deleteCurProgramChangeSetting();
                        // Deletion is written to storage at once, and with it any unsaved edits
                        // the loader holds for other settings.
                        programChangeSettingLoader.save();
                        spinnerConfiguration.setSelection(programChangeSettingLoader.getIndexCur());

                        ProgramsChangeSetting programChangeSetting = programChangeSettingLoader.getCurProgramChangeSetting();
                        buttonDelete.setEnabled(programChangeSetting.isEditable());
                        // The table of the setting that is current after deletion is built
                        // directly.
                        table = new ProgramChangeTable(getContext(), programChangeSetting);

                        updateScrollView();                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder1.show();

            }
        });

        buttonDelete.setLayoutParams(wcLayout);
        bottomBar.addView(buttonDelete);

        buttonCancel = new Button(getContext());
        buttonCancel.setText(R.string.cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloading from storage drops every edit kept only in memory, including those
                // kept by switching settings. The listener then gets the name current after the
                // reload.
                programChangeSettingLoader.load();
                listener.programChangeListener(programChangeSettingLoader.getCurProgramChangeSetting().getName());

            }
        });

        buttonCancel.setLayoutParams(wcLayout);
        bottomBar.addView(buttonCancel);

        buttonConfirm = new Button(getContext());
        buttonConfirm.setText(R.string.confirm);
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCurPCSetting();
            }
        });

        buttonConfirm.setLayoutParams(wcLayout);
        bottomBar.addView(buttonConfirm);

        progressBar = new ProgressBar(getContext());
        progressBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(VISIBLE);

        addView(progressBar);

        initTable();
    }


    /**
     * Does nothing while no table exists or a delayed build is pending, so edits are never read
     * from a table that belongs to another setting.
     */
    public void saveCurPCSetting() {
        if (table != null && isInitTable) {
            programChangeSettingLoader.setCurProgramChangeSetting(table.getProgramsChangeSetting());
            programChangeSettingLoader.save();
            listener.programChangeListener(programChangeSettingLoader.getCurProgramChangeSetting().getName());
        }

    }

    /**
     * Delete stays disabled and isInitTable false for at least one second, until updateTable runs
     * on the UI thread.
     */
    private void initTable() {
        isInitTable = false;
        // Until the table is built, the setting it belongs to may be a built-in one.
        buttonDelete.setEnabled(false);
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                try {
                    // The sleep runs off the UI thread, and an interruption only shortens the
                    // wait.
                    Thread.sleep(1000);
                } catch (Exception e) {

                }
                // Views may only be built on the UI thread, so the build is posted to it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTable();
                    }
                });

                return null;
            }
        }.execute();
    }

    /**
     * Reads the current setting when it runs, not when initTable was called, so after quick
     * switches each pending build shows the newest selection.
     */
    private void updateTable() {
        ProgramsChangeSetting programChangeSetting = programChangeSettingLoader.getCurProgramChangeSetting();
        buttonDelete.setEnabled(programChangeSetting.isEditable());
        table = new ProgramChangeTable(getContext(), programChangeSetting);
        updateScrollView();
        progressBar.setVisibility(GONE);
        // Set last, once table holds the current setting, so other code may read it from now on.
        isInitTable = true;
    }

    /**
     * The scroll view is created once and sits after the progress bar. A ScrollView accepts only
     * one child, so the table shown before, if any, is removed before the new inner layout is
     * added; a table build still pending from initTable then replaces this one.
     */
    private void updateScrollView() {

        if (scrollView == null) {
            scrollView = new ScrollView(getContext());
            scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            addView(scrollView);
        }
        scrollView.removeAllViews();

        // Both spacers have width 0 and weight 1, so they split the spare width equally and keep
        // the table centred.
        LinearLayout.LayoutParams shvLayout = new LinearLayout.LayoutParams(0
                , LayoutParams.WRAP_CONTENT, 1);


        View paddingLeft = new View(getContext());
        View paddingRight = new View(getContext());
        paddingLeft.setLayoutParams(shvLayout);
        paddingRight.setLayoutParams(shvLayout);
        LinearLayout innerLayout = new LinearLayout(getContext());
        innerLayout.setOrientation(HORIZONTAL);
        innerLayout.addView(paddingLeft);
        innerLayout.addView(table);
        innerLayout.addView(paddingRight);

        scrollView.addView(innerLayout);

    }


}
