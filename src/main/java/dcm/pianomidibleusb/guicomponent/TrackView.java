package dcm.pianomidibleusb.guicomponent;

import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

//classe per la visualizzazione dei dati relativi alla traccia
public class TrackView
{
    /**
     * Holds the widgets of one row of TracksTable. The table creates them and keeps this object in
     * its list; the getters return the same instances.
     */
    private CheckBox showSheet;		//Casella di conferma per la visualizzazione dello spartito
    private CheckBox play;			//Casella di conferma per la riproduzione dello spartito
    private Spinner instrumentName; //Casella di conferma uno spinner per la scelta dell'instrumento con cui suonare
    private Spinner volume;			//Casella di conferma uno spinner per la scelta del volume con cui suonare
    private Spinner transpose;		//Casella di conferma uno spinner per la scelta quanti semitoni traporre
    private TextView trackN;		//Testo relativo al numero della traccia
    /**
     * The label shows the 1-based track number.
     */
    public TextView getTrackN() {
        return trackN;
    }

    public void setTrackN(TextView trackN) {

        this.trackN = trackN;
    }

    public CheckBox getShowSheet()
    {
        return showSheet;
    }

    public void setShowSheet(CheckBox isSelectedDisplay)
    {
        this.showSheet = isSelectedDisplay;

    }

    public CheckBox getPlay()
    {
        return play;
    }

    public void setPlay(CheckBox isSelectedAudio)
    {
        this.play = isSelectedAudio;
    }

    public Spinner getInstrumentName()
    {
        return instrumentName;
    }

    public void setInstrumentName(Spinner instrument)
    {
        this.instrumentName = instrument;
    }

    public Spinner getVolume() {
        return volume;
    }

    public void setVolume(Spinner volume) {
        this.volume = volume;
    }

    /**
     * The selected position minus 12 is the number of semitones, so position 12 means no
     * transposition.
     */
    public Spinner getTranspose() {
        return transpose;
    }

    public void setTranspose(Spinner transpose) {
        this.transpose = transpose;
    }
}
