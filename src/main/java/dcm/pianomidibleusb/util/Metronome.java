/*
 * Ticks a metronome by posting itself as a Runnable to a Handler on the constructing thread's
 * Looper: play posts the first tick, each run reposts itself after interval milliseconds while
 * playing, and pause removes the pending post. Each tick reports its beat index to an optional
 * listener, wraps the index at maxIndex and sends one of two prebuilt note-on messages through
 * MidiPlayerRuntime.
 */
package dcm.pianomidibleusb.util;

import android.content.Context;
import android.os.Handler;

import dcm.pianomidibleusb.midiplayer.MidiPlayerRuntime;
import dcm.pianomidibleusb.sound.midi.ShortMessage;

public class Metronome extends Thread {
    private Handler handler;

    public interface TickListener {
        void onBpmChanged(int bpm);
        void onTick(boolean first, int stress);
        void onStartTicks();
        void onStopTicks();
    }

    /**
     * Milliseconds between ticks; 120 bpm gives 60000 / 120 = 500.
     */
    private long interval;
    private int emphasisIndex;
    private int maxIndex;
    private boolean isPlaying;
    private TickListener listener;
    private boolean accentFirst;
    private boolean accentLast;

    private static int toBpm(long interval) {
        return (int)(60000 / interval);
    }

    private static long toInterval(int bpm) {
        // Integer division, so 90 bpm becomes 666 ms and reads back as 90; bpm 0 throws
        // ArithmeticException.
        return 60000 / bpm;
    }

    private ShortMessage midiEvent;
    private ShortMessage midiEventAc;
    private Context context;

    private int soundId = 0;

    public Metronome(Context context, int bpm) {
        setPriority(Thread.MAX_PRIORITY);

        interval = toInterval(bpm);
        this.context = context;

        handler = new Handler();

        try {

            midiEvent = new ShortMessage();
            // Note-on (0x90) on channel 9 at velocity 127; midiEventAc differs only in note, 77
            // instead of 76.
            midiEvent.setMessage(0x90, 9, 76, 127);

            midiEventAc = new ShortMessage();
            midiEventAc.setMessage(0x90, 9, 77, 127);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play() {
        // run does nothing while isPlaying is false, so the flag must be set before the posted
        // tick runs.
        handler.post(this);

        isPlaying = true;

        emphasisIndex = 0;

        if (listener != null) {
            listener.onStartTicks();
        }
    }

    public void pause() {
        handler.removeCallbacks(this);

        isPlaying = false;

        if (listener != null) {
            listener.onStopTicks();
        }
    }

    public void setBpm(int bpm) {
        // Only later reposts use the new interval; the tick already queued keeps the old delay.
        interval = toInterval(bpm);

        if (listener != null) {
            listener.onBpmChanged(bpm);
        }
    }

    public void setMaxIndex(int maxIndex) {
        this.maxIndex = maxIndex;
    }

    public void setAccentFirst(boolean accentFirst) {
        this.accentFirst = accentFirst;
    }

    public void setAccentLast(boolean accentLast) {
        this.accentLast = accentLast;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public long getInterval() {
        return interval;
    }

    public void setTickListener(TickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (isPlaying) {
            // Schedule the next tick before handling this one
            handler.postDelayed(this, interval);

            boolean first = accentFirst && emphasisIndex == 0;

            if (listener != null) {
                listener.onTick(first, emphasisIndex);
            }

            emphasisIndex ++;

            // With maxIndex 4 the listener sees 0, 1, 2, 3, 0; on the wrapping tick first becomes
            // accentLast. A maxIndex of 0 or less is never reached, so the index keeps rising.
            if (emphasisIndex == maxIndex) {
                emphasisIndex = 0;

                first = accentLast;
            }

            if (soundId != -1) {
                MidiPlayerRuntime.play(first ? midiEvent : midiEventAc);
            }
        }
    }
}
