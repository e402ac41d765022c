package dcm.pianomidibleusb.midiplayer.sheetmusic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import dcm.pianomidibleusb.activity.RecActivity;
import dcm.pianomidibleusb.midiplayer.MidiFile;
import dcm.pianomidibleusb.midiplayer.MidiNote;
import dcm.pianomidibleusb.midiplayer.MidiOptions;
import dcm.pianomidibleusb.midiplayer.MidiPlayer;
import dcm.pianomidibleusb.midiplayer.MidiTime;
import dcm.pianomidibleusb.midiplayer.MidiTrack;
import dcm.pianomidibleusb.midiplayer.sheetmusic.MusicSymbol.EClef;

import java.util.ArrayList;

/**
 * The sheet music of the displayed tracks on one line that scrolls: two staffs split at middle C
 * (upper with clef1, lower with clef2) when the options say two staffs, else one staff with clef1.
 * While the player plays, the notes sounding at its pulse are shaded and kept in sight.
 */
public class SheetMusicView extends View {
    private static final int MIDDLE_C = 60;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Staff> staffs = new ArrayList<>();
    private MidiTime time;
    private int endTime;
    private MidiPlayer player;

    public SheetMusicView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
    }

    public void init(MidiFile midifile, MidiOptions options) {
        staffs.clear();
        time = midifile.getMidiTime();
        endTime = midifile.endTime();
        ArrayList<MidiTrack> tracks = midifile.changeMidiNotes(options);
        ArrayList<MidiTrack> shown = new ArrayList<>();
        for (int i : MidiPlayer.getTrackToDisplay()) {
            shown.add(tracks.get(i));
        }
        ArrayList<MidiNote> notes = midifile.combineToSingleTrack(shown).getNotes();
        if (options.isTwoStaffs()) {
            ArrayList<MidiNote> upper = new ArrayList<>();
            ArrayList<MidiNote> lower = new ArrayList<>();
            for (MidiNote note : notes) {
                (note.getNumber() >= MIDDLE_C ? upper : lower).add(note);
            }
            staffs.add(new Staff(options.getClef1() == EClef.Bass ? EClef.Bass : EClef.Treble, upper));
            staffs.add(new Staff(options.getClef2() == EClef.Treble ? EClef.Treble : EClef.Bass, lower));
        } else {
            EClef clef = options.getClef1();
            if (clef == null || clef == EClef.Default) {
                long sum = 0;
                for (MidiNote note : notes) {
                    sum += note.getNumber();
                }
                clef = notes.isEmpty() || sum / notes.size() >= MIDDLE_C ? EClef.Treble : EClef.Bass;
            }
            staffs.add(new Staff(clef, notes));
        }
        invalidate();
    }

    public void setPlayer(MidiPlayer player) {
        this.player = player;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (time == null || staffs.isEmpty()) {
            return;
        }
        // Each staff gets room for four ledger lines above and below its five lines.
        float space = getHeight() / (12f * staffs.size());
        float left = space * 7;
        // A quarter note takes four line spaces.
        float pulseWidth = space * 4 / time.getPulsesForQuarterNote();
        int current = player == null ? 0 : player.getCurrentPulse();
        int shaded = player != null && player.getState() == RecActivity.PLAYING ? current : -1;
        // The sounding notes stay in the first third of the view.
        float scroll = Math.max(0, current * pulseWidth - getWidth() / 3f);
        canvas.save();
        canvas.translate(-scroll, 0);
        for (int i = 0; i < staffs.size(); i++) {
            staffs.get(i).draw(canvas, paint, space * (4 + 12 * i), space, left, pulseWidth,
                    time.getPulsesForMeasure(), time.getPulsesForQuarterNote(), time.getNumerator(),
                    time.getDenominator(), endTime, shaded);
        }
        canvas.restore();
    }
}
