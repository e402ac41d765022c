/*
 * Draws a zoomable, scrollable on-screen keyboard in one of three layouts, turns touches into MIDI
 * note-on and note-off messages, and shades keys for notes sounding during MIDI playback. Layout
 * comes from a Keyboard whose key rectangles repeat every repeatWidth units, and onDraw and the
 * hit test share one mapping from those units to pixels through keyboardScale, offset and a
 * half-stroke inset. Touches go to the view's own handlers, or, once setTouchListener has run, to
 * a listener that also appends each note event to the shared recording list. Notes are sent to the
 * connected device through ConnectionActivity, or played on the local player when playing on
 * Android or when that send returns false. noteStatus and pressedKey are written by touch
 * handling, playback shading and isPressed, and onDraw reads noteStatus to colour keys.
 */
package dcm.pianomidibleusb.piano;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import dcm.pianomidibleusb.activity.ConnectionActivity;
import dcm.pianomidibleusb.activity.MainActivity;
import dcm.pianomidibleusb.activity.RecActivity;
import dcm.pianomidibleusb.midiplayer.MidiEvent;
import dcm.pianomidibleusb.midiplayer.MidiFile;
import dcm.pianomidibleusb.midiplayer.MidiNote;
import dcm.pianomidibleusb.midiplayer.MidiOptions;
import dcm.pianomidibleusb.midiplayer.MidiPlayer;
import dcm.pianomidibleusb.midiplayer.MidiPlayerRuntime;
import dcm.pianomidibleusb.midiplayer.MidiTrack;
import dcm.pianomidibleusb.sound.midi.ShortMessage;

import java.util.ArrayList;

public class KeyboardView extends View
{

	private int nKeys; // Number of key positions drawn on the keyboard.
	private Rect drawingRect;
	private float strokeWidth;
	private float textSize;
	static final String[] NOTE_NAMES = { "C", "C\u266F", "D", "D\u266F", "E",
		"F", "F\u266F", "G", "G\u266F", "A", "A\u266F", "B"};
	public static final int KEYS_PER_OCTAVE = 7;
	public static final int MAX_OCTAVE = 6;
	public static final int FINGERS = 10;
	private float velSens;
	private float velAvg;
	private int keyboardType;
	/**
	 * Static, so every instance shares it: the factor that turns keyboard units into a fraction of
	 * the view width, recomputed whenever zoom or the Keyboard changes.
	 */
	private static float keyboardScale = 0;
	/**
	 * MIDI number of drawn position 0: 12 is octave 0 under the note/12 - 1 rule used by
	 * noteString and octaveString.
	 */
	private int firstKey;
	private static float zoom = 1f;
	/**
	 * Horizontal scroll in pixels, added to every drawn x and subtracted from every touch x, so
	 * drawing and hit testing stay aligned.
	 */
	private static float offset = 0;
	private static float drawableWidth;
	/**
	 * Velocity per MIDI note; 0 means unlit. onDraw colours a key from it, and a nonzero value
	 * also makes the touch-move handlers refuse to slide onto that note.
	 */
	private byte[]   noteStatus;
	/**
	 * Maps a pointer id below FINGERS to the note it holds, or -1, so a release or slide can find
	 * the note without hit testing the release point.
	 */
	private int[]    noteForFinger;
	/**
	 * Set for keys held by the user; onNote and resetNote touch it only when asked, so playback
	 * shading leaves it alone.
	 */
	private boolean[] pressedKey;
	private ArrayList<MidiNote> notes;
	private Paint paint;
	private int maxShadeDuration;
	private Keyboard keyboard;
	private float xScale;

	public KeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init()
	{

		keyboardType = Keyboard.getKeyboardType();

		// keyboard type 2 draws 31 key positions per octave
		if (keyboardType == Keyboard.REAL_PIANO)
			nKeys = 248;
		else
			nKeys = 96;
		firstKey = 12;
		pressedKey = new boolean[128];
		noteStatus = new byte[128];
		noteForFinger = new int[FINGERS];
		for (int finger = 0; finger < FINGERS; finger++)
			noteForFinger[finger] = -1;
		drawingRect = new Rect();
		paint = new Paint();
		paint.setAntiAlias(true);
		float density = getResources().getDisplayMetrics().density;
		textSize = 20.f * density;
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		strokeWidth = 1.f * density;
		paint.setStrokeWidth(strokeWidth);
		setKeyboard(Keyboard.create());
		velSens = 0.5f;
		velAvg = 64;
	}

	private void setKeyboard(Keyboard keyboard) {
		this.keyboard = keyboard;
		// At zoom 1 this makes the full span of nKeys / keys.length repeats, each repeatWidth
		// units wide, exactly fill the drawable width once onDraw multiplies by that width.
		keyboardScale  = zoom / keyboard.repeatWidth * this.keyboard.keys.length / nKeys;
	}

	public void setZoom(float z) {
		zoom = z;
	}



	public float getZoom() {
		return zoom;
	}

	/**
	 * Callers of getScaleX get this keyboard scale, not the view's transform scale.
	 */
	@Override
	public float getScaleX() {
		return keyboardScale;
	}





	/**
	 * Takes the scroll offset in pixels and the zoom factor, recomputes the scale and redraws at
	 * once; the one-argument form only recomputes and leaves invalidation to the caller.
	 */
	public void setScrollZoom(float x, float w) {
		offset = x;
		zoom = w;
		keyboardScale  = zoom / keyboard.repeatWidth * keyboard.keys.length / nKeys;
		invalidate();
	}


	public void setScrollZoom(float w) {

		zoom = w;
		keyboardScale  = zoom / keyboard.repeatWidth * keyboard.keys.length / nKeys;
	}

	/**
	 * Width beyond the visible area at the current zoom; for example zoom 2 on a 1000-pixel view
	 * gives 1000 pixels of scroll.
	 */
	public float getMaxScroll() {
		float drawingWidth = drawingRect.width();
		return (zoom - 1) * drawingWidth;
	}





	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The keyboard type is global and may change while this view exists, so the geometry, key
		// count and arrays are rebuilt on the next draw; that rebuild also clears all held and
		// shaded notes.
		if(keyboardType != Keyboard.getKeyboardType())
		{
			keyboardType = Keyboard.getKeyboardType();
			init();
			if (MainActivity.zoomProgress == 1) { //zoom x1
				setScrollZoom(0, 1);
			}
		}

		getDrawingRect(drawingRect);

		if (Keyboard.getKeyboardType() == Keyboard.REAL_PIANO)
			setBackgroundColor(Color.BLACK);
		else
			setBackgroundColor(Color.WHITE);

		// drawableWidth keeps the raw width for getDrawableWidth, while the stroke is subtracted
		// for layout so outlines at both edges stay inside the view.
		float drawingWidth = drawingRect.width();
		drawableWidth = drawingWidth;
		drawingWidth -= strokeWidth;
		// Pixels per keyboard unit on x; yScale fits the keyboard height to the view height
		// without a zoom factor.
		xScale = drawingWidth * keyboardScale;
		float drawingHeight = drawingRect.height();
		drawingHeight -= strokeWidth;
		float yScale = drawingHeight / keyboard.height;

		float leftMargin = drawingRect.left;
		float topMargin = drawingRect.top;
		leftMargin += (strokeWidth * .5f) + offset;
		topMargin += strokeWidth * .5f;
		float x;

		int offsetNumber = 0;

		// Layouts with more positions than keys.length repeat the key pattern; note / keys.length
		// counts whole repeats and shifts each by repeatWidth units.
		for (int note = 0; note < nKeys; note++) {
			Key key = keyboard.keys[note % keyboard.keys.length];


			if(Keyboard.getKeyboardType() == Keyboard.ONE_ROW) {
				// The one-row layout ignores the key rectangles' left edges and steps 12 units per
				// position; the hit test uses the same stepping.
				x = (offsetNumber * xScale) + leftMargin;
				offsetNumber += 12;
			}

			else if(Keyboard.getKeyboardType() == Keyboard.TWO_ROW)
				x = ((key.getRect().left + (keyboard.repeatWidth * (note / keyboard.keys.length))) * xScale) + leftMargin;
			else if(Keyboard.getKeyboardType() == Keyboard.REAL_PIANO)
				x = ((key.getRect().left + (keyboard.repeatWidth * (note / keyboard.keys.length))) * xScale) + leftMargin;

			else
				x = 0;

			float y = (key.getRect().top * yScale) + topMargin;

			float w = key.getRect().width() * xScale;
			float h = key.getRect().height() * yScale;

			int midinumber = note + firstKey;
			// On the real-piano layout several drawn positions share one semitone, so the MIDI
			// number comes from getNoteRealPiano, not from the position index.
			if(Keyboard.getKeyboardType() == Keyboard.REAL_PIANO)
				midinumber = getNoteRealPiano(note) + firstKey;

			if(Keyboard.getKeyboardType() == Keyboard.TWO_ROW)
			{
				if (key.getColor() != Color.BLACK)
				{
					paint.setColor(Color.BLACK);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawRect(x, y, x + w, y + h, paint);
				}
				else
				{
					paint.setColor(Color.WHITE);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawRect(x, y, x + w, y + h, paint);
				}
			}
			else if(Keyboard.getKeyboardType() == Keyboard.ONE_ROW)
			{
				if (key.getColor() != Color.BLACK)
				{
					paint.setColor(Color.BLACK);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawRect(x, y, x + w, y + h, paint);

				}
				else
				{
					paint.setColor(Color.WHITE);

				}
			}

			else if(Keyboard.getKeyboardType() == Keyboard.REAL_PIANO)
			{
				if(key.getColor() == Color.WHITE){
					paint.setColor(Color.WHITE);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect(x, y, x + w, y + h, paint);

				}else if(key.getColor() == Color.BLACK){
					paint.setColor(Color.BLACK);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect(x, y, x + w, y + h, paint);

				}else {
					paint.setColor(Color.BLACK);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect(x, y, x + w, y + h, paint);
				}
			}
			// A sounding note is coloured by loudness: velocities 1 to 63 use colorSlow, 64 and up
			// use colorFast; otherwise the key keeps its own colour. This fill is drawn over any
			// outline or fill painted just above.
			byte velocity = noteStatus[midinumber];
			if (velocity == 0)
			{
				paint.setColor(key.getColor());
			}
			else
			{
				int color;
				if (velocity < 64)
					color = Keyboard.colorSlow;
				else
					color = Keyboard.colorFast;
				paint.setColor(color);
			}
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(x, y, x + w, y + h, paint);

			// Only C notes get an octave label, e.g. MIDI 60 is labelled "4".
			if (midinumber % 12 == 0)
			{
				float xCenter = x+w/2;
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.BLACK);

				if(Keyboard.getKeyboardType() == Keyboard.REAL_PIANO )
				{
					// Positions 0, 1 and 2 of each 31-position octave all map to C, so testing for
					// position 2 draws the label once per octave instead of three times.
					if(note%31 == 2) {
						paint.setTextScaleX(keyboardScale* 400);
						float xText = x + (w / 2);
						float yText = y + (h * 0.5f) + (textSize* 0.35f)-40;
						canvas.drawText(octaveString(midinumber), xText, yText, paint);
					}
				}
				else
				{
					float yText = y + (h * 0.5f) + (textSize* 0.35f);
					paint.setTextScaleX(keyboardScale*300);
					canvas.drawText(octaveString(midinumber), xCenter,yText, paint);
				}

			}

		}

	}




	/**
	 * Only pointer ids 0 to 9 are tracked, since noteForFinger has FINGERS slots; extra fingers
	 * are ignored. MOVE carries every pointer, so each one is checked, while UP and DOWN concern
	 * only the pointer at the action index. The event is always consumed so later events in the
	 * gesture keep arriving.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int action = event.getActionMasked();
		boolean needRefresh = false;
		int finger;
		int actionIndex;

		switch (action) {
			case MotionEvent.ACTION_MOVE:
				for (actionIndex = 0; actionIndex < event.getPointerCount(); actionIndex++) {
					finger = event.getPointerId(actionIndex);
					if (finger < KeyboardView.FINGERS)
						needRefresh |= onTouchMove(finger, event.getX(actionIndex),
									  event.getY(actionIndex),
									  event.getPressure(actionIndex));
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				resetAllActiveNote();
				needRefresh = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				actionIndex = event.getActionIndex();
				finger = event.getPointerId(actionIndex);
				if (finger < KeyboardView.FINGERS && finger >= 0)
					needRefresh = onTouchUp(finger, event.getX(actionIndex),
								event.getY(actionIndex),
								event.getPressure(actionIndex));
				break;
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				actionIndex = event.getActionIndex();
				finger = event.getPointerId(actionIndex);
				if (finger < KeyboardView.FINGERS && finger >= 0)
					needRefresh = onTouchDown(finger, event.getX(actionIndex),
								  event.getY(actionIndex),
								  event.getPressure(actionIndex));
				break;
		}
		if (needRefresh)
			invalidate();
		return true;
	}







	/**
	 * Clears every lit note and held finger, then sends control change 123 (all notes off); the
	 * device send is skipped when playing on Android, and the message then goes to the local
	 * player on the recording channel.
	 */
	private void resetAllActiveNote()
	{
		for (int note = 0; note < 128; note++) {
			if (noteStatus[note] != 0) {
				noteStatus[note] = 0;
				pressedKey[note] = false;
			}
		}
		// No finger holds a note any more.
		for (int finger = 0; finger < FINGERS; finger++)
			noteForFinger[finger] = -1;
		// control change 123: all notes off
		if (MainActivity.isPlayOnAndroid == true ||
		    ConnectionActivity.sendMidiControlChange(123, 0) == false) {
			ShortMessage msg = new ShortMessage();
			msg.setMessage(0xB0,
				       RecActivity.REC_CHANNEL,  
				       123, 0);
			MidiPlayerRuntime.play(msg);
		}
	}



	/**
	 * Inverse of the onDraw mapping: removes the half-stroke inset and scroll offset, then divides
	 * by the same pixels-per-unit factor to get keyboard units. The first position in loop order
	 * whose rectangle holds the point wins, so where rectangles overlap the lower position is
	 * chosen. Returns -1 when no key holds the point.
	 */
	private int getNoteNumberFromCoordinates(float x,  float y)
	{

		x -= strokeWidth * .5f;
		y -= strokeWidth * .5f;
		float drawingWidth = drawingRect.width();
		drawingWidth -= strokeWidth;
		drawingWidth *= keyboardScale;
		float drawingHeight = drawingRect.height();
		drawingHeight -= strokeWidth;
		float yScale = drawingHeight / keyboard.height;
		x -= offset;
		x /= drawingWidth;
		y /= yScale;
		int cnt = 0;
		for (int note = 0; note < nKeys; note++) {
			int notenumber = note + firstKey;
			Key key = keyboard.keys[note % keyboard.keys.length];
			float startKeyboard = 0f;

			if(Keyboard.getKeyboardType() == Keyboard.TWO_ROW)
				startKeyboard = key.getRect().left + (note / keyboard.keys.length) * keyboard.repeatWidth;
			else if(Keyboard.getKeyboardType() == Keyboard.ONE_ROW) {
				startKeyboard = cnt;
				cnt += 12;
			}
			else if(Keyboard.getKeyboardType() == Keyboard.REAL_PIANO)
				startKeyboard = key.getRect().left + (note / keyboard.keys.length) * keyboard.repeatWidth;

			if (x >= startKeyboard &&
			    x < startKeyboard + key.getRect().width() &&
			    y >= key.getRect().top &&
			    y < key.getRect().bottom)
			{
				if(Keyboard.getKeyboardType() == Keyboard.REAL_PIANO)
					return getNoteRealPiano(note) + firstKey;
				else
					return notenumber;
			}

		}
		return -1;
	}

	/**
	 * Maps touch pressure around the midpoint 0.5. With sensitivity 0.5 and average 64, pressure
	 * 1.0 gives 0.5*0.5*127 + 64.5 = 96.25, so 96; pressure 0.5 gives 64; pressure 0 gives 32. The
	 * result is kept within MIDI's 1 to 127.
	 */
	private int computeVelocity(float velRatio)
	{
		int vel = (int) (velSens * (velRatio - 0.5f) * 127 + velAvg + 0.5f);
		if (vel < 1)
			vel = 1;
		else if (vel > 127)
			vel = 127;
		return vel;
	}

	/**
	 * Records the finger's note and velocity before sending, so a later release or slide by the
	 * same finger can find it; returns false, meaning no redraw, when the touch hits no key.
	 */
	private boolean onTouchDown(int finger, float x,  float y, 
				    float velRatio) {
		int notenumber = getNoteNumberFromCoordinates(x, y);

		if (notenumber >= 0)
		{
			int velocity = computeVelocity(velRatio);
			noteForFinger[finger] = notenumber;
			noteStatus[notenumber] = (byte)velocity;
			pressedKey[notenumber] = true;
			if (MainActivity.isPlayOnAndroid == true ||
			    ConnectionActivity.sendMidiNoteOn(notenumber, velocity)
			    == false) {

				ShortMessage msg = new ShortMessage();
				msg.setMessage(0x90,
					   MainActivity.usbBleChannelOutNumber,
					   notenumber, velocity);
				MidiPlayerRuntime.play(msg);
			}
			return true;
		}

		return false;
	}

	/**
	 * Uses the note the finger went down on, not the release position, and sends the stored
	 * velocity as the note-off velocity.
	 */
	private boolean onTouchUp(int finger, float x,  float y,  
				  float velRatio) {
		int notenumber = noteForFinger[finger];
		if (notenumber >= 0)
		{
			byte velocity = noteStatus[notenumber];
			noteForFinger[finger] = -1;
			noteStatus[notenumber] = 0;
			pressedKey[notenumber] = false;
			if (MainActivity.isPlayOnAndroid == true ||
			    ConnectionActivity.sendMidiNoteOff(notenumber, velocity)
			    == false) {
				ShortMessage msg = new ShortMessage();
				msg.setMessage(0x80,
					   MainActivity.usbBleChannelOutNumber,
					   notenumber, velocity);
				MidiPlayerRuntime.play(msg);

			}
			return true;
		}
		return false;
	}

	/**
	 * Sliding a finger onto a different silent key releases the old note and starts the new one,
	 * keeping the old velocity in noteStatus. Off-key positions, the same key and keys already
	 * sounding are ignored, so two fingers never hold one note. A finger that went down off the
	 * keys starts at the fixed velocity 64 once it slides onto a key.
	 */
	private boolean onTouchMove(int finger, float x,  float y, 
				    float velRatio) {
		int oldnote = noteForFinger[finger];
		int velocity;
		int newnote = getNoteNumberFromCoordinates(x, y);
		if (newnote == -1 || newnote == oldnote ||
		    noteStatus[newnote] != 0)
			return false;

		if (oldnote >= 0)
		{
			velocity = noteStatus[oldnote];
			if (MainActivity.isPlayOnAndroid == true ||
			    ConnectionActivity.
			    sendMidiNoteOffAndOn(oldnote, velocity,
						 newnote, velocity) == false) {
				ShortMessage msg = new ShortMessage();
				msg.setMessage(0x80,
					   MainActivity.usbBleChannelOutNumber,
					   oldnote,
					   velocity);
				MidiPlayerRuntime.play(msg);

				msg = new ShortMessage();
				msg.setMessage(0x90,
					   MainActivity.usbBleChannelOutNumber,
					   newnote,
					   64);
				MidiPlayerRuntime.play(msg);
			}
			noteForFinger[finger] = newnote;
			noteStatus[oldnote] = 0;
			noteStatus[newnote] = (byte) velocity;
			pressedKey[oldnote] = false;
			pressedKey[newnote] = true;
		}
		else
		{
			velocity = 64;
			if (MainActivity.isPlayOnAndroid == true ||
			    ConnectionActivity.sendMidiNoteOn(newnote, velocity)
			    == false) {
				ShortMessage msg = new ShortMessage();
				msg.setMessage(0x90,
					   MainActivity.usbBleChannelOutNumber,
					   newnote,
					   velocity);
				MidiPlayerRuntime.play(msg);
			}
			noteForFinger[finger] = newnote;
			noteStatus[newnote] = (byte)velocity;
			pressedKey[newnote] = true;
		}
		return true;
	}

	/**
	 * Name plus octave, e.g. 61 gives 61 % 12 = 1, "C♯", and 61 / 12 - 1 = 4, so "C♯4".
	 */
	private static String noteString(int notenumber)
	{
		int octave = notenumber / 12 - 1;
		return NOTE_NAMES[notenumber % 12] + Integer.toString(octave);
	}

	private static String octaveString(int notenumber)
	{
		int octave = notenumber / 12 - 1;
		return Integer.toString(octave);
	}

	/*
	 * Shade the notes sounding at currentTime and turn off shading
	 * for notes that should not be shaded anymore.
	 */
	public void shadeNotes(int currentTime, int shadeTime)
	{
		// notes must be sorted by start time for the binary search below. The scan begins 2 *
		// maxShadeDuration before shadeTime, since no shading window is longer than
		// maxShadeDuration.
		if (notes == null || notes.size() == 0)
			return;
		int index = findClosestStartTime(shadeTime - 2*maxShadeDuration);
		while (index < notes.size())
		{
			MidiNote note = notes.get(index);
			int start = note.getStartTime() ;
			int end = note.getEndTime();
			int noteNumber = note.getNumber();
			// A note's shading window runs until the later of its end and the next start on its
			// own channel, capped at maxShadeDuration - 1 ticks after its start; e.g. with 480
			// pulses per quarter the cap is 960, so a note starting at tick 0 shades at most
			// through tick 959.
			int nextStart = nextStartTime(index);
			int currentNoteEndTime = Math.max(end,
						      nextStartTimeSameTrack(index));
			currentNoteEndTime = Math.min(currentNoteEndTime, 
						      maxShadeDuration + start - 1);
			// Notes are in start order, so once one starts after both times no later note can need
			// a change.
			if (start > shadeTime && start > currentTime)
				return;
			// When both times fall inside the same note's window nothing changes between them, so
			// the scan stops early.
			if (start < currentTime && 
			    currentTime < nextStart &&
			    currentTime < currentNoteEndTime &&
			    start <=  shadeTime &&
			    shadeTime  < nextStart &&
			    shadeTime < currentNoteEndTime) 
				return;

			// Lights notes sounding at currentTime and turns off notes that were lit at shadeTime
			// but no longer sound; isPressed false leaves pressedKey alone.
			if (start <= currentTime &&
			    currentTime < currentNoteEndTime) 
				onNote(noteNumber, note.getVelocity(), false);

			else if (start <= shadeTime && 
				 shadeTime  < currentNoteEndTime) 
				resetNote(noteNumber, false);

			index++;
		}
	}

	/**
	 * Binary search for the last index whose start is at most t, then steps back to the first of
	 * any notes with that same start. Returns 0 when t precedes every note or the list has one
	 * note.
	 */
	private int findClosestStartTime(int t)
	{
		int lo = 0;
		int hi = notes.size() - 1;
		while (hi - lo > 1)
		{
			int mid = (hi + lo)/2;
			if (notes.get(lo).getStartTime() == t)
				break;
			else if (notes.get(mid).getStartTime() <= t) 
				lo = mid;
			else
				hi = mid;
		}
		while (lo >= 1 && notes.get(lo-1).getStartTime() == 
		       notes.get(lo).getStartTime())
			lo--;
		return lo;
	}

	/**
	 * Scans forward for the next later start on the same channel; if none exists it returns the
	 * latest end among the notes it passed on that channel. The channel here holds the
	 * displayed-track index assigned in setMidiFile.
	 */
	private int nextStartTimeSameTrack(int index)
	{
		MidiNote note = notes.get(index);
		int start = note.getStartTime();
		int maxEndTime = note.getEndTime();
		int channel = note.getChannel();
		while (index < notes.size())
		{
			if(notes.get(index).getChannel() == channel) {
				if (notes.get(index).getStartTime() > start) {
					return notes.get(index).getStartTime();
				}else {
					maxEndTime = Math.max(maxEndTime, notes.get(index).getEndTime());
				}
			}
			index++;
		}
		return maxEndTime;
	}

	/**
	 * Same as nextStartTimeSameTrack but over all channels, giving the moment the next chord
	 * begins.
	 */
	private int nextStartTime(int index)
	{
		MidiNote note = notes.get(index);
		int start = note.getStartTime();
		int maxEndTime = note.getEndTime();
		while (index < notes.size())
		{
			if (notes.get(index).getStartTime() > start) {
				return notes.get(index).getStartTime();
			} else {
				maxEndTime = Math.max(maxEndTime, notes.get(index).getEndTime());
			}
			index++;
			
		}
		return maxEndTime;
	}

	/* Setup the notes to shade, when the MIDI file changes.
	 * Each note's channel is set to the index of its displayed track.
	 */
	public void setMidiFile(MidiFile midiFile, MidiOptions options)
	{
		if (midiFile == null) return;

		// Each entry of getTrackToDisplay is an index into the tracks list, and the combined order
		// follows that list.
		ArrayList<MidiTrack> tracks = midiFile.changeMidiNotes(options);
		ArrayList<MidiTrack> tracks_combined = new ArrayList<>();
		for(int i = 0; i < MidiPlayer.getTrackToDisplay().size(); i++)
		{
			tracks_combined.add(tracks.get(MidiPlayer.getTrackToDisplay().get(i)));
		}
		MidiTrack track = midiFile.combineToSingleTrack(tracks_combined);
		notes = track.getNotes();
		int pulsesPerQuarter = midiFile.getMidiTime().getPulsesForQuarterNote();
		// Two quarter notes in ticks, the longest time one note stays shaded.
		maxShadeDuration = 2 * pulsesPerQuarter;

		for(int j = 0; j < tracks_combined.size(); j++) {
			MidiTrack displayedTrack = tracks_combined.get(j);
			for (MidiNote note : displayedTrack.getNotes()) {
				note.setChannel(j);
			}

		}
	}


	public static float getDrawableWidth(){
		return drawableWidth;
	}

	/**
	 * Maps a real-piano drawing position to a semitone: each octave has 31 positions, three for
	 * each of the seven natural notes and two for each of the five sharps. For example position 34
	 * is octave 1, remainder 3, so 1 + 12 = 13, and adding firstKey gives MIDI 25.
	 */
	public int getNoteRealPiano(int currentPosition){

				int octave = currentPosition/31;
				int oct = 12 * octave;
				switch(currentPosition%31){

					case 0:
					case 1:
					case 2:
						return 0 +oct;
					case 3:
					case 4:
						return 1+oct;
					case 5:
					case 6:
					case 7:
						return 2+oct;
					case 8:
					case 9:
						return 3+oct;
					case 10:
					case 11:
					case 12:
						return 4+oct;
					case 13:
					case 14:
					case 15:
						return 5+oct;
					case 16:
					case 17:
						return 6+oct;
					case 18:
					case 19:
					case 20:
						return 7+oct;
					case 21:
					case 22:
						return 8+oct;
					case 23:
					case 24:
					case 25:
						return 9+oct;
					case 26:
					case 27:
						return 10+oct;
					case 28:
					case 29:
					case 30:
					default:
						return 11+oct;
				}
	}

	/**
	 * Because Android calls an OnTouchListener first and this one always returns true,
	 * onTouchEvent stops receiving touches once this is installed. These handlers match the view's
	 * own but also append every note event to RecActivity.midiEvents, locking the list for each
	 * add.
	 */
	public void setTouchListener(){


		setOnTouchListener(new View.OnTouchListener() {
			private int hitTest(float x, float y)
			{

				x -= strokeWidth * .5f;
				y -= strokeWidth * .5f;
				float drawingWidth = drawingRect.width();
				drawingWidth -= strokeWidth;
				drawingWidth *= keyboardScale;
				float drawingHeight = drawingRect.height();
				drawingHeight -= strokeWidth;
				float yScale = drawingHeight / keyboard.height;
				x -= offset;
				x /= drawingWidth;
				y /= yScale;
				int cnt = 0;
				for (int note = 0; note < nKeys; note++) {
					int notenumber = note + firstKey;
					Key key = keyboard.keys[note % keyboard.keys.length];
					float startKeyboard = 0f;

					if(Keyboard.getKeyboardType() == Keyboard.TWO_ROW)
						startKeyboard = key.getRect().left + (note / keyboard.keys.length) * keyboard.repeatWidth;
					else if(Keyboard.getKeyboardType() == Keyboard.ONE_ROW) {
						startKeyboard = cnt;
						cnt += 12;
					}
					else if(Keyboard.getKeyboardType() == Keyboard.REAL_PIANO)
						startKeyboard = key.getRect().left + (note / keyboard.keys.length) * keyboard.repeatWidth;

					if (x >= startKeyboard &&
							x < startKeyboard + key.getRect().width() &&
							y >= key.getRect().top &&
							y < key.getRect().bottom)
					{
						if(Keyboard.getKeyboardType() == Keyboard.REAL_PIANO)
							return getNoteRealPiano(note) + firstKey;
						else
							return notenumber;
					}

				}
				return -1;
			}

			private int computeVelocity(float velRatio)
			{
				int vel = (int) (velSens * (velRatio - 0.5f) * 127 + velAvg + 0.5f);
				if (vel < 1)
					vel = 1;
				else if (vel > 127)
					vel = 127;
				return vel;
			}

			private boolean onTouchDown(int finger, float x,  float y,
										float velRatio) {
				int notenumber = getNoteNumberFromCoordinates(x, y);

				// Unlike the view's own handler, a second finger landing on a note that is already
				// sounding is ignored.
				if (notenumber >= 0 && noteStatus[notenumber] == 0)
				{
					int velocity = computeVelocity(velRatio);
					noteForFinger[finger] = notenumber;
					noteStatus[notenumber] = (byte)velocity;
					pressedKey[notenumber] = true;

					MidiEvent midiEvent = new MidiEvent();
					// Each recorded event carries the time since the previous recorded event, as
					// computeDeltaTime returns it.
					midiEvent.setDeltaTime(RecActivity.computeDeltaTime());
					midiEvent.setEventFlag((byte) 0x90);
					midiEvent.setNoteNumber((byte) notenumber);
					midiEvent.setVelocity((byte) velocity);
					midiEvent.setChannel((byte) MainActivity.usbBleChannelOutNumber);
					synchronized (RecActivity.midiEvents) { RecActivity.midiEvents.add(midiEvent); }
					if (MainActivity.isPlayOnAndroid == true ||
							ConnectionActivity.sendMidiNoteOn(notenumber, velocity)
									== false) {
						MidiPlayerRuntime.play(midiEvent);
					}
					return true;
				}

				return false;
			}

			private boolean onTouchUp(int finger, float x,  float y,
									  float velRatio) {
				int notenumber = noteForFinger[finger];
				if (notenumber >= 0)
				{
					// The event is built and recorded before the state is cleared because its
					// velocity is read from noteStatus.
					byte velocity = noteStatus[notenumber];

					MidiEvent midiEvent = new MidiEvent();
					midiEvent.setDeltaTime(RecActivity.computeDeltaTime());
					midiEvent.setEventFlag((byte) 0x80);
					midiEvent.setNoteNumber((byte) notenumber);
					midiEvent.setVelocity(velocity);
					midiEvent.setChannel((byte) MainActivity.usbBleChannelOutNumber);
					synchronized (RecActivity.midiEvents) { RecActivity.midiEvents.add(midiEvent); }

					noteForFinger[finger] = -1;
					noteStatus[notenumber] = 0;
					pressedKey[notenumber] = false;
					if (MainActivity.isPlayOnAndroid == true ||
							ConnectionActivity.sendMidiNoteOff(notenumber, velocity)
									== false) {

						MidiPlayerRuntime.play(midiEvent);

					}
					return true;
				}
				return false;
			}

			private boolean onTouchMove(int finger, float x,  float y,
										float velRatio) {
				int oldnote = noteForFinger[finger];
				MidiEvent midiEvent;
				int velocity;
				int newnote = getNoteNumberFromCoordinates(x, y);
				if (newnote == -1 || newnote == oldnote ||
						noteStatus[newnote] != 0)
					return false;

				if (oldnote >= 0)
				{
					velocity = noteStatus[oldnote];
					midiEvent = new MidiEvent();
					midiEvent.setDeltaTime(RecActivity.computeDeltaTime());
					midiEvent.setEventFlag((byte) 0x80);
					midiEvent.setNoteNumber((byte) oldnote);
					midiEvent.setVelocity((byte) velocity);
					midiEvent.setChannel((byte) MainActivity.usbBleChannelOutNumber);
					synchronized (RecActivity.midiEvents) { RecActivity.midiEvents.add(midiEvent); }

					MidiEvent midiEventOn = new MidiEvent();
					// Delta 0 places the new note-on at the same moment as the note-off recorded
					// just before it.
					midiEventOn.setDeltaTime(0);
					midiEventOn.setEventFlag((byte) 0x90);
					midiEventOn.setNoteNumber((byte) newnote);
					midiEventOn.setVelocity((byte) 64);
					midiEventOn.setChannel((byte) MainActivity.usbBleChannelOutNumber);
					synchronized (RecActivity.midiEvents) { RecActivity.midiEvents.add(midiEventOn); }

					if (MainActivity.isPlayOnAndroid == true ||
							ConnectionActivity.
									sendMidiNoteOffAndOn(oldnote, velocity,
											newnote, velocity) == false) {
						MidiPlayerRuntime.play(midiEvent);
						MidiPlayerRuntime.play(midiEventOn);
					}
					noteForFinger[finger] = newnote;
					noteStatus[oldnote] = 0;
					noteStatus[newnote] = (byte) velocity;
					pressedKey[oldnote] = false;
					pressedKey[newnote] = true;
				}
				else
				{
					velocity = 64;
					midiEvent = new MidiEvent();
					midiEvent.setDeltaTime(RecActivity.computeDeltaTime());
					midiEvent.setEventFlag((byte) 0x90);
					midiEvent.setNoteNumber((byte) newnote);
					midiEvent.setVelocity((byte) 64);
					midiEvent.setChannel((byte) MainActivity.usbBleChannelOutNumber);
					synchronized (RecActivity.midiEvents) { RecActivity.midiEvents.add(midiEvent); }

					if (MainActivity.isPlayOnAndroid == true ||
							ConnectionActivity.sendMidiNoteOn(newnote, velocity)
									== false) {
						MidiPlayerRuntime.play(midiEvent);
					}
					noteForFinger[finger] = newnote;
					noteStatus[newnote] = (byte)velocity;
					pressedKey[newnote] = true;
				}
				return true;
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getActionMasked();
				boolean needRefresh = false;
				int finger;
				int actionIndex;

				switch (action) {
					case MotionEvent.ACTION_MOVE:
						for (actionIndex = 0; actionIndex < event.getPointerCount(); actionIndex++) {
							finger = event.getPointerId(actionIndex);
							if (finger < KeyboardView.FINGERS)
								needRefresh |= onTouchMove(finger, event.getX(actionIndex),
										event.getY(actionIndex),
										event.getPressure(actionIndex));
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						resetAllActiveNote();
						needRefresh = true;
						break;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
						actionIndex = event.getActionIndex();
						finger = event.getPointerId(actionIndex);
						if (finger < KeyboardView.FINGERS && finger >= 0)
							needRefresh = onTouchUp(finger, event.getX(actionIndex),
									event.getY(actionIndex),
									event.getPressure(actionIndex));
						break;
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						actionIndex = event.getActionIndex();
						finger = event.getPointerId(actionIndex);
						if (finger < KeyboardView.FINGERS && finger >= 0)
							needRefresh = onTouchDown(finger, event.getX(actionIndex),
									event.getY(actionIndex),
									event.getPressure(actionIndex));
						break;
				}
				if (needRefresh)
					invalidate();
				return true;
			}
		});

	}

	public boolean isPressed(int notenumber){
		return pressedKey[notenumber];
	}

	/**
	 * Matches expected playback events against user presses: each event whose key the user pressed
	 * is removed from the list and its press is consumed; other events light their key if unlit.
	 * Returns true only when no unpressed event remains, which includes an empty list.
	 */
	public boolean isPressed(ArrayList<MidiEvent> midiEventsTemp)
	{
		boolean isNotNoteFound = true;
		int i = 0;
		while(i < midiEventsTemp.size())
		{
			MidiEvent midiEvent = midiEventsTemp.get(i);
			byte noteNumber = midiEvent.getNoteNumber();
			if(pressedKey[noteNumber])
			{
				midiEventsTemp.remove(i);//remove pressed key from track player
				pressedKey[noteNumber] = false;
				// The removal shifts the next event into slot i, so the index is not advanced.
				continue;
			}
			if(noteStatus[noteNumber] == 0) noteStatus[noteNumber] = midiEvent.getVelocity();
			i++;
			isNotNoteFound = false;
		}

		return isNotNoteFound;
	}

	public ArrayList<MidiNote> getNotes()
	{
		return this.notes;
	}

	public void setNotes(ArrayList<MidiNote> note){
		this.notes = note;
	}

	/**
	 * Values outside 0 to 127 are ignored; isPressed also marks the key as user-held, while
	 * playback shading passes false.
	 */
	public void onNote(int noteNumber, int velocity, boolean isPressed) {
		if (noteNumber < 0 || noteNumber >= 128)
			return;
		noteStatus[noteNumber] = (byte) velocity;
		if(isPressed) pressedKey[noteNumber] = true;
	}

	public void resetNote(int noteNumber, boolean isPressed) {
		if (noteNumber < 0 || noteNumber >= 128)
			return;
		noteStatus[noteNumber] = 0;
		if(isPressed) pressedKey[noteNumber] = false;
	}

	/**
	 * Clears shading and presses without sending any MIDI and without releasing noteForFinger,
	 * unlike resetAllActiveNote.
	 */
	public void resetAllNote() {
		for (int note = 0; note < 128; note++) {
			noteStatus[note] = 0;
			pressedKey[note] = false;
		}
	}

	/**
	 * Sets the slope and centre that computeVelocity applies to touch pressure.
	 */
	public void setVelocitySensitivity(float sens, float avg) {
		velSens = sens;
		velAvg = avg;
	}
}
