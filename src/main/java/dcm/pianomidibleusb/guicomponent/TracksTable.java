/*
 * Builds a table of MIDI tracks: a header row, then one row per track with its number, a
 * show-sheet checkbox, a play checkbox, an instrument spinner and a transpose spinner. Each row
 * starts from MidiPlayer's track sets and the arrays saved in PlayMidiActivity. Each row's widgets
 * are kept in a TrackView in tracksViews, at the same index as the track. The query methods read
 * the checkboxes, and the set methods write the choices back to MidiPlayer and PlayMidiActivity,
 * where a later table reads them at construction. A wait-mode flag makes a track's two checkboxes
 * exclusive, and the header checkboxes switch a whole column.
 */
package dcm.pianomidibleusb.guicomponent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import dcm.pianomidibleusb.R;
import dcm.pianomidibleusb.activity.PlayMidiActivity;
import dcm.pianomidibleusb.midiplayer.MidiEvent;
import dcm.pianomidibleusb.midiplayer.MidiPlayer;
import dcm.pianomidibleusb.midiplayer.MidiTrack;

import java.util.ArrayList;
import java.util.List;

public class TracksTable extends TableLayout
{
    public TracksTable(android.content.Context c, ArrayList<MidiTrack> tracks)
    {
        super(c);
        // The header is built first because it creates cbEnableSheet and cbEnablePlay, which the
        // end of the constructor sets; field initialisers have already run by now, so tracksViews
        // exists for the header listeners.
        addHeader(c);

        //display the tracks info
        TableRow.LayoutParams layoutTrack= new TableRow.LayoutParams
                (TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layoutTrack.setMargins(0, 0, PAD, 0);
        // These record whether any row starts checked, so that after the loop each header checkbox
        // can be set to match its column.
        boolean isSelectedTrackDisplay=false;
        boolean isSelectedTrackPlay=false;

            //for each track
        for (int i = 0; i < tracks.size(); i++)
        {
            TableRow rowTrack = new TableRow(getContext());
            rowTrack.setBackgroundColor(Color.BLACK);
            rowTrack.setPadding(PAD, 0, 0, PAD);

            //New track view
            TrackView newTrackView= new TrackView();
            //Add the track view to an array
            tracksViews.add(newTrackView);

            //add 'n' track
            LinearLayout viewNTrack=new LinearLayout(c);
            viewNTrack.setGravity(Gravity.CENTER);
            viewNTrack.setBackgroundColor(Color.WHITE);
            viewNTrack.setLayoutParams(layoutTrack);
            TextView n = new TextView(c);
            n.setText(String.valueOf(i+1));
            newTrackView.setTrackN(n);
            viewNTrack.addView(n);
            rowTrack.addView(viewNTrack);

            //Add track sheet
            final LinearLayout viewTrackDisplay=new LinearLayout(c);
            viewTrackDisplay.setGravity(Gravity.CENTER);
            viewTrackDisplay.setBackgroundColor(Color.WHITE);
            viewTrackDisplay.setLayoutParams(layoutTrack);
            final CheckBox checkBoxDisplay = new CheckBox(c);
            // Row index i is the 0-based track index used by MidiPlayer, while the label above
            // shows i+1.
            boolean isSelectedDisplay = MidiPlayer.getTrackToDisplay().contains(i);
            checkBoxDisplay.setChecked(isSelectedDisplay);
            newTrackView.setShowSheet(checkBoxDisplay);

            viewTrackDisplay.addView(checkBoxDisplay);
            rowTrack.addView(viewTrackDisplay);

            isSelectedTrackDisplay |= isSelectedDisplay;

            //Add Track Audio
            LinearLayout viewTrackAudio=new LinearLayout(c);
            viewTrackAudio.setGravity(Gravity.CENTER);
            viewTrackAudio.setBackgroundColor(Color.WHITE);
            viewTrackAudio.setLayoutParams(layoutTrack);
            final CheckBox checkBoxAudio = new CheckBox(c);
            boolean isSelectedAudio = MidiPlayer.getTrackToSound().contains(i);
            checkBoxAudio.setChecked(isSelectedAudio);
            newTrackView.setPlay(checkBoxAudio);

            viewTrackAudio.addView(checkBoxAudio);
            rowTrack.addView(viewTrackAudio);

            isSelectedTrackPlay |= isSelectedAudio;

            // In wait mode a track may either sound or show its sheet, not both: checking one box
            // unchecks the other box of the same row, and unchecking has no effect on the other
            // box. isWaitMode is read each time an event fires, so the rule follows the current
            // mode, not the mode at construction.
            checkBoxAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                {
                    if(isWaitMode && b)
                        checkBoxDisplay.setChecked(!b);
                }
            });

            checkBoxDisplay.setOnCheckedChangeListener((new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                {
                    if(isWaitMode && b)
                        checkBoxAudio.setChecked(!b);
                }
            }));


            // Add track InstrumentInfo
            LinearLayout instrumentLayout=new LinearLayout(getContext());
            instrumentLayout.setGravity(Gravity.LEFT);
            instrumentLayout.setBackgroundColor(Color.WHITE);
            instrumentLayout.setLayoutParams(layoutTrack);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(c,
                    android.R.layout.simple_spinner_item, MidiEvent.INSTRUMENTS);
            Spinner spinnerInstrument =new Spinner(c);
            spinnerInstrument.setPadding(PAD,PAD,PAD,PAD);
            spinnerInstrument.setAdapter(adapter);
            spinnerInstrument.setLayoutParams(new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.MATCH_PARENT
            ));
            final int[] setInstruments=PlayMidiActivity.getInstruments();
            MidiTrack track=tracks.get(i);
            // The saved instrument array is used only when its length equals the number of tracks;
            // an array of any other length falls back to each track's own instrument.
            if(setInstruments!=null && setInstruments.length==tracks.size())
                spinnerInstrument.setSelection(setInstruments[i]);
            else
                spinnerInstrument.setSelection(track.getInstrument());
            newTrackView.setInstrumentName(spinnerInstrument);
            instrumentLayout.addView(spinnerInstrument);
            // instrument 128 marks a percussion track, which cannot change instrument
            spinnerInstrument.setEnabled(track.getInstrument()!=128);


            rowTrack.addView(instrumentLayout);

            //Add track Transpose
            LinearLayout transposeLayout=new LinearLayout(c);
            transposeLayout.setGravity(Gravity.LEFT);
            transposeLayout.setBackgroundColor(Color.WHITE);
            transposeLayout.setLayoutParams(layoutTrack);
            List<String> transposeList = new ArrayList<>();
            // This builds 25 labels from "-12" to "+12", with no sign on zero. Position p stands
            // for p-12 semitones, so position 12 is "0" and position 15 is "+3".
            for(int j=-12; j<=12; j++)
                transposeList.add(((j>0?"+":"")+j));
            ArrayAdapter<String> adapterTrans = new ArrayAdapter<>(c,
                    android.R.layout.simple_spinner_item, transposeList);
            Spinner spinnerTranspose=new Spinner(c);
            spinnerTranspose.setAdapter(adapterTrans);
            final int[] transposeSet=PlayMidiActivity.getTracksTranspose();
            // Unlike the instrument check, a saved array here only needs to be longer than i. Its
            // entries are semitones shifted by 12 to get a position, so -2 selects position 10.
            if(transposeSet!=null && transposeSet.length > i)
                spinnerTranspose.setSelection(transposeSet[i]+12);
            else
                spinnerTranspose.setSelection(12);
            newTrackView.setTranspose(spinnerTranspose);
            transposeLayout.addView(spinnerTranspose);

            rowTrack.addView(transposeLayout);
            addView(rowTrack);
        }

        // The headers start checked. If no row was checked, unchecking a header fires its
        // listener, which unchecks rows that are already unchecked, so the row states stay the
        // same.
        cbEnableSheet.setChecked(isSelectedTrackDisplay);
        cbEnablePlay.setChecked(isSelectedTrackPlay);
    }


    /**
     * Builds the header row with the same cell layout as the track rows: a track label, a checkbox
     * for all sheets, a checkbox for all play boxes, and the instrument and transpose labels.
     */
    private void addHeader(Context c)
    {
        TableRow row = new TableRow(c);
        row.setBackgroundColor(Color.BLACK);
        row.setPadding(PAD, PAD, 0, PAD);

        TableRow.LayoutParams layoutHeader = new TableRow.LayoutParams
                (TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        layoutHeader.setMargins(0, 0, PAD, 0);

        LinearLayout viewNTrack=new LinearLayout(c);
        viewNTrack.setGravity(Gravity.CENTER);
        viewNTrack.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        viewNTrack.setLayoutParams(layoutHeader);
        TextView n=new TextView(c);
        n.setTypeface((Typeface.DEFAULT_BOLD));
        n.setTextColor(Color.BLACK);
        n.setText(R.string.track);
        n.setPadding(PAD,PAD,PAD,PAD);

        viewNTrack.addView(n);
        row.addView(viewNTrack);

        LinearLayout viewTrackCheckDisplay = new LinearLayout(getContext());
        viewTrackCheckDisplay.setGravity(Gravity.CENTER);
        viewTrackCheckDisplay.setBackgroundColor(Color.WHITE);
        viewTrackCheckDisplay.setLayoutParams(layoutHeader);
        cbEnableSheet=new CheckBox(getContext());
        cbEnableSheet.setTypeface((Typeface.DEFAULT_BOLD));
        cbEnableSheet.setChecked(true);
        cbEnableSheet.setText(R.string.display);
        // Checking or unchecking this header gives every row's sheet box the same state. In wait
        // mode, checking all sheets also unchecks every play box through the row listeners.
        cbEnableSheet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                for(TrackView track : tracksViews)
                    track.getShowSheet().setChecked(b);
            }
        });


        viewTrackCheckDisplay.addView(cbEnableSheet);
        row.addView(viewTrackCheckDisplay);


        LinearLayout viewTrackCheckAudio = new LinearLayout(getContext());
        viewTrackCheckAudio.setGravity(Gravity.CENTER);
        viewTrackCheckAudio.setBackgroundColor(Color.WHITE);
        viewTrackCheckAudio.setLayoutParams(layoutHeader);
        cbEnablePlay =new CheckBox(getContext());
        cbEnablePlay.setTypeface((Typeface.DEFAULT_BOLD));
        cbEnablePlay.setChecked(true);
        cbEnablePlay.setText(R.string.autoplay);
        cbEnablePlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                for(TrackView track : tracksViews)
                    track.getPlay().setChecked(b);
            }
        });

        viewTrackCheckAudio.addView(cbEnablePlay);
        row.addView(viewTrackCheckAudio);

        //Track InstrumentInfo
        LinearLayout viewTrackInstrument=new LinearLayout(c);
        viewTrackInstrument.setGravity(Gravity.CENTER);
        viewTrackInstrument.setBackgroundColor(Color.WHITE);
        viewTrackInstrument.setLayoutParams(layoutHeader);
        TextView instrument = new TextView(c);
        instrument.setTypeface((Typeface.DEFAULT_BOLD));
        instrument.setTextColor(Color.BLACK);
        instrument.setText(R.string.instrument);
        instrument.setPadding(PAD,PAD,PAD,PAD);

        viewTrackInstrument.addView(instrument);
        row.addView(viewTrackInstrument);

        //Track Transpose
        LinearLayout viewTrackTranspose=new LinearLayout(c);
        viewTrackTranspose.setGravity(Gravity.CENTER);
        viewTrackTranspose.setBackgroundColor(Color.WHITE);
        viewTrackTranspose.setLayoutParams(layoutHeader);
        TextView transpose = new TextView(c);
        transpose.setTypeface((Typeface.DEFAULT_BOLD));
        transpose.setTextColor(Color.BLACK);
        transpose.setText(R.string.transpose);
        transpose.setPadding(PAD,PAD,PAD,PAD);

        viewTrackTranspose.addView(transpose);
        row.addView(viewTrackTranspose);

        addView(row);
    }

    /**
     * Returns true when no play box is checked, and also when there are no tracks.
     */
    public boolean isNoTrackPlay()
    {
        for(int i=0; i<tracksViews.size(); i++)
            if(tracksViews.get(i).getPlay().isChecked())
                return false;
        return true;
    }

    /**
     * Replaces MidiPlayer's play and display sets with the indices of the checked rows. It also
     * stores each instrument spinner position in PlayMidiActivity. That position indexes
     * MidiEvent.INSTRUMENTS, the same index the constructor selects, so a later table restores it
     * unchanged.
     */
    public void setSelectedTrack() {
        MidiPlayer.clearTrackToDisplay();
        MidiPlayer.clearTrackToSound();
        int[] instruments = new int[tracksViews.size()];
        for(int i=0; i<tracksViews.size(); i++)
        {
            TrackView track = tracksViews.get(i);
            instruments[i] = track.getInstrumentName().getSelectedItemPosition();
            if(track.getPlay().isChecked())
                MidiPlayer.addTrackToSound(i);
            if(track.getShowSheet().isChecked())
                MidiPlayer.addTrackToDisplay(i);
        }
        PlayMidiActivity.setInstruments(instruments);

    }

    /**
     * True when at least one track is set both to sound and to show its sheet, a pair the
     * wait-mode listeners prevent while that mode is on.
     */
    public boolean isSelectTrackPlayAndSheet()
    {
        for(int i=0; i<tracksViews.size(); i++)
        {
            TrackView track = tracksViews.get(i);
            if(track.getPlay().isChecked() && track.getShowSheet().isChecked())
                return true;
        }
        return false;
    }

    /**
     * True when every row has both boxes unchecked; an empty table also gives true.
     */
    public boolean isNoTrackSelected()
    {
        for(int i=0; i<tracksViews.size(); i++)
        {
            TrackView track = tracksViews.get(i);
            if(track.getPlay().isChecked() || track.getShowSheet().isChecked())
                return false;
        }
        return true;
    }

    /**
     * Turns each transpose position back into semitones, so position 14 gives +2. When every track
     * is at 0, null is stored instead of an all-zero array.
     */
    public void setTracksTranspose()
    {
        int[] tracksTranspose = new int[tracksViews.size()];
        boolean isAlmostOneTrackTransposed=false;
        for (int i = 0; i < tracksViews.size(); i++) {
            tracksTranspose[i] = tracksViews.get(i).getTranspose().getSelectedItemPosition() - 12;
            isAlmostOneTrackTransposed|=tracksTranspose[i]!=0;
        }

        PlayMidiActivity.setTracksTranspose(isAlmostOneTrackTransposed?tracksTranspose:null);

    }

    /**
     * Each entry is the spinner position times 5, e.g. position 20 gives 100. A row without a
     * volume spinner (the table builds none) gives 0. When every entry is 0, null is stored.
     */
    public void setTracksVolume()
    {
        int[] tracksVolume = new int[tracksViews.size()];
        boolean isAlmostOneTrackVolumeSet=false;
        for (int i = 0; i < tracksViews.size(); i++) {
            Spinner volume = tracksViews.get(i).getVolume();
            tracksVolume[i] = volume == null ? 0 : volume.getSelectedItemPosition() * 5;
            isAlmostOneTrackVolumeSet|=tracksVolume[i]!=0;
        }

        PlayMidiActivity.setTracksVolume(isAlmostOneTrackVolumeSet?tracksVolume:null);
    }

    /**
     * The flag is set first so that the row listeners keep one box per track from then on. The
     * first two tracks (just one if the table has one track) show their sheet and stay silent;
     * every later track sounds without a sheet.
     */
    public void setDefaultWaitMode()
    {
        isWaitMode = true;
        for(int i=0; i<Math.min(2, tracksViews.size()); i++)
        {
            tracksViews.get(i).getShowSheet().setChecked(true);
            tracksViews.get(i).getPlay().setChecked(false);
        }
        for(int i=2; i<tracksViews.size(); i++)
        {
            tracksViews.get(i).getPlay().setChecked(true);
            tracksViews.get(i).getShowSheet().setChecked(false);
        }

    }

    /**
     * Wait mode is cleared before the boxes are checked. Otherwise checking play would uncheck the
     * sheet through the row listener, and checking the sheet would then uncheck play, leaving each
     * track with only its sheet.
     */
    public void setDefaultAll()
    {
        isWaitMode = false;
        for(int i=0; i<tracksViews.size(); i++)
        {
            tracksViews.get(i).getPlay().setChecked(true);
            tracksViews.get(i).getShowSheet().setChecked(true);
        }

    }

    /**
     * Only the flag changes; the boxes keep their current state, so a row with both boxes checked
     * stays that way until one of them changes.
     */
    public void setWaitMode(boolean isWaitMode)
    {
        this.isWaitMode = isWaitMode;
    }

    /**
     * Read by the row checkbox listeners each time a box changes.
     */
    private boolean isWaitMode=false;

    private static final int PAD = 2;				 //padding per i margini delle celle
    /**
     * One TrackView per track row, in track order, so list index i is track i.
     */
    private ArrayList<TrackView> tracksViews = new ArrayList<TrackView>();
    /**
     * Header checkboxes that set every row's sheet box or play box.
     */
    private CheckBox cbEnableSheet, cbEnablePlay;

}
