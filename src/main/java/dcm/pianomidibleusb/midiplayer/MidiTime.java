package dcm.pianomidibleusb.midiplayer;

import java.io.Serializable;

/**
 * The time signature and tempo of a file: numerator, denominator (the real value, e.g. 4),
 * pulses per quarter note and the tempo in microseconds per quarter note.
 */
public class MidiTime implements Serializable {
    private final int numerator;
    private final int denominator;
    private final int quarter;
    private final int tempo;

    public MidiTime(int numerator, int denominator, int quarter, int tempo) {
        this.numerator = numerator;
        this.denominator = denominator;
        this.quarter = quarter;
        this.tempo = tempo;
    }

    public int getNumerator() { return numerator; }
    public int getDenominator() { return denominator; }
    public int getPulsesForQuarterNote() { return quarter; }
    public int getTime() { return tempo; }

    /** For example 4/4 at 480 pulses per quarter note gives 1920. */
    public int getPulsesForMeasure() {
        return numerator * quarter * 4 / denominator;
    }

    @Override
    public String toString() {
        return numerator + "/" + denominator + " quarter " + quarter + " tempo " + tempo;
    }
}
