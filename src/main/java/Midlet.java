import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet
extends MIDlet
implements Runnable
{
	static int screenWidth = 0;
	static int screenHeight;
	static int level = 0;
	static int inputLeft = 0;
	static int inputRight = 0;
	static int inputTop;		
	static int inputBottom = 0;
	static int codeLeft;
	static int codeRight = 0;
	static int codeTop = 0;
	static int codeBottom = 0;
	static int maxDigitSize = 0;
	
	static int winDuration;
	static int policeDuration;
	static int currentDuration;

	static final int jailYears[] = { 3, 5, 10, 15, 20 };
	static final int codeLengths[] = { 4, 6, 8, 9, 10 };

	static int codeRowWidth = 0;
	private int frameRate	= 5;
	
	private int state = 2;	
	
	private int pressedKey=0;

	public static int volume = 30;
	
	/** Auf Abbruch des Spiels 'lauert' das Spiel */
	private boolean quitting = false;

	/** Waehrend der Pause ruht die Zeichenschleife, bis startApp sie fortsetzt */
	private boolean paused = false;

	private Canvas canvas;
	
	/** Zeitpunkt der letzten Bilddarstellung */
	private long lastFrameTime = -1;	
	
	private boolean animating = true;

	public static boolean isSoundPlaying() {
		return SoundPlayer.isPlaying(); 
	}
	
	/** Initialisiert Sound und Lautstaerke */
	public Midlet()
	{
		SoundPlayer.init(this);		
		SoundPlayer.setVolume(volume);
		// The win track length is read here, so SoundPlayer.init must run first or trackDurations
		// is still null.
		winDuration = SoundPlayer.trackDurations[7];
		policeDuration = SoundPlayer.trackDurations[6];
		currentDuration = winDuration;
	}	

	/**
	 * Startet die Anwendung und zeigt den Canvas an
	 */
	public void startApp()
	{
		this.paused = false;
		if( this.canvas == null )
		{
			this.canvas = new GameScreen(this);
		}
		Display display = Display.getDisplay(this);
		display.setCurrent(this.canvas);
		display.callSerially(this);
	}

	/**
	 * pausiert die komplette Anwendung
	 */
	public void pauseApp()
	{
		this.paused = true;
	}
	
	/**
	 * beendet die Anwendung
	 */
	public void destroyApp( boolean unconditional )
	{
	    this.quitting = true;
	}

	/**
	 * Ein Durchlauf der Zeichenschleife: warten, neu zeichnen und den naechsten Durchlauf einplanen
	 */
	public void run()
	{
		if( this.animating )
		{
			// At frameRate 5 this gives 200 ms per frame; a frameRate of 0 would divide by zero
			// and yield a huge interval.
			final int frameInterval = (int)( 1000.0 / (this.frameRate) );
			final long currentTime = System.currentTimeMillis();
			
			if( this.lastFrameTime < 0 )
			{
				this.lastFrameTime = currentTime;
			}
			
			// Elapsed time since the last recorded frame, clamped to 0..frameInterval-1 so the
			// sleep below always lasts at least 1 ms and never exceeds one interval.
			long delayTime = currentTime - this.lastFrameTime;
			if( delayTime < 0 )
			{
				delayTime = 0;
			}
			if( delayTime > frameInterval )
			{
				delayTime = frameInterval - 1;
			}
			
			try
			{
				// Sleeps the rest of the interval, e.g. 200 - 50 = 150 ms when 50 ms have passed.
				Thread.sleep( frameInterval - delayTime );  //compensate for delay
			}
			catch( InterruptedException e )
			{
				// empty
			}
		}
		else
		{
			try
			{
				// While not animating, a 1 ms sleep keeps the loop yielding without pacing frames.
				Thread.sleep( 1 ); 
			}
			catch( InterruptedException e )
			{
				// empty
			}
		}
		//dann zeichnen
		this.canvas.repaint();
		// Each pass schedules the next one on the display thread; once quitting or paused is set
		// the loop stops after this repaint.
		if( !this.quitting && !this.paused )
		{				
			Display.getDisplay( this ).callSerially( this );			
		}
	}
		
	static int setPressedKey(Midlet midlet, int key) {
		midlet.pressedKey = key;
		return key;
	}

	static int setState(Midlet midlet, int state) {
		midlet.state = state;
		return state;
	}

	static int getPressedKey(Midlet midlet) {
		return midlet.pressedKey;
	}

	static void quit(Midlet midlet) {
		midlet.quitting = true;
		midlet.notifyDestroyed();		
	}

	static long getLastFrameTime(Midlet midlet) {
		return midlet.lastFrameTime;
	}

	static boolean setAnimating(Midlet midlet, boolean animating) {
		midlet.animating = animating;
		return animating;
	}

	static boolean forceQuit(Midlet midlet) {
		midlet.quitting = true;
		return true;
	}

	static long setLastFrameTime(Midlet midlet, long time) {
		midlet.lastFrameTime = time;
		return time;
	}

	static boolean isQuitting(Midlet midlet) {
		return midlet.quitting;
	}

	// -1 erhoeht, -2 verringert die Lautstaerke
	static void applyVolumeKey(Midlet midlet) {
		// Only -1 and -2 change the volume and reset the key; any other value leaves it
		// pending while the volume is still re-applied.
		if(midlet.pressedKey == -1) {
			Midlet.volume += 10;
			midlet.pressedKey = 0;
		} else if(midlet.pressedKey == -2) {
			Midlet.volume -= 10;
			midlet.pressedKey = 0;
		}
		// SoundPlayer clamps to 0..100 and writes the clamped value back into Midlet.volume.
		SoundPlayer.setVolume(Midlet.volume);
	}

	static int getState(Midlet midlet) {
		return midlet.state;		
	}	
}
