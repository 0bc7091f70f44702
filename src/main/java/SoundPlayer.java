/*
 * Plays one MP3 resource track at a time, chosen by index 0 to 8, through a single static Player
 * that each new track replaces. init must run first, because playTrack and trackExists load
 * resources through the stored midlet and isPlaying reads trackDurations. setVolume clamps the
 * level, copies it into Midlet.volume and applies it to the current player, which each new player
 * also picks up.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Klasse die den Sound des Spiels verwaltet.
 */
public final class SoundPlayer {
	
	/** Aktuelle Lautstärke */
	private static int volume = 30;
		
	/** Laenge der Tracks in Millisekunden */
	static int[] trackDurations;	
	
	/** Der jeweils grade "aktuelle" Player. Beim Wechsel eines Tracks
	 * wird stets der alte Player disposed und mit einem neuen der neue
	 * Track eingelesen, abgespielt und realisiert/abgespeichert. */
	private static Player player;
	
	/** Kontrolle der Lautstaerke */
	private static VolumeControl volumeControl;
	
	/**
	 * -1 means no track; stopTrack resets it to that, so isPlaying then returns false.
	 */
	private static int currentTrack = -1;
	private static long trackStartTime = -1;
	
	private static Midlet midlet;
	
	public static void setVolume(int aValue) {
		volume = aValue;
		// Clamps to 0..100, e.g. 130 becomes 100 and -10 becomes 0.
		if(volume > 100) volume = 100;
		if(volume < 0) volume = 0;
		
		Midlet.volume = volume;
				
		try	{
			if (volumeControl != null) {
				volumeControl.setLevel(volume);
			}
		} catch (Throwable t) {
		}
	}

	public static void playTrack(int aTrackIdx) {
		stopTrack();
		// Any index outside 0..8 only stops the current track and plays nothing.
		if (aTrackIdx >= 0 && aTrackIdx < 9) {
			currentTrack = aTrackIdx;
			trackStartTime = System.currentTimeMillis();
			String trackPathAndName = getTrackPath(aTrackIdx);
			try	{
				InputStream input = midlet.getClass().getResourceAsStream(trackPathAndName);
				player = Manager.createPlayer(input, "audio/mpeg");
				// The player must be realized before getControl can return its VolumeControl.
				player.realize();
				volumeControl = (VolumeControl)
				player.getControl("VolumeControl");
				if (volumeControl != null) {
					volumeControl.setLevel(Midlet.volume);
				}
				player.prefetch();
				player.start();
			} catch (Throwable t) {
				System.out.println(t);
			}
		}
	}
	
	public static boolean trackExists() {
		// Track 6 serves as the probe for whether the audio resources are packaged.
		String trackPathAndName = getTrackPath(6); // police track!
		InputStream input = null;
		try {
			input = midlet.getClass().getResourceAsStream(trackPathAndName);
			if (input != null) {
				input.close();
			}
		} catch (Throwable t){
			System.out.println(t);
		}
		
		return (input!=null);
	}

	public static void stopTrack() {
		if (player != null) {
			try {
				currentTrack = -1;
				player.stop();
				player.close();
				player = null;
			} catch (Throwable t) {
			}
		}
	}
	
	public static boolean isPlaying() {
		if (currentTrack < 0) {
			return false;
		} else {
			// Elapsed time counts as playing until the table duration passes, e.g. track 6 started
			// 3000 ms ago gives 3000 < 5940, so true; after that only a STARTED player counts.
			if ((System.currentTimeMillis() - trackStartTime)< trackDurations[currentTrack]) {
				return true;
			} else {
				if ((player!=null) && (player.getState() == Player.STARTED)) {
					return true;
				} else {
					return false;
				}
			}
		}
	}

	public static void init(Midlet midlet) {
		SoundPlayer.midlet = midlet;
		trackDurations = new int[9];
		trackDurations[0] = 5360;
		trackDurations[1] = 8710;
		trackDurations[2] = 4030;
		trackDurations[3] = 3380;
		trackDurations[4] = 9210;
		trackDurations[5] = 6800;
		trackDurations[6] = 5940;
		trackDurations[7] = 6370;
		trackDurations[8] = 9320;
    }
	
	/**
	 * Returns null for an index outside 0..8.
	 */
	private static String getTrackPath(int aTrackIdx) {
		switch (aTrackIdx) {
			case 0:  return "/audio/intro.mp3";
			case 1:  return "/audio/intro_de.mp3";
			case 2:  return "/audio/count.mp3";
			case 3:  return "/audio/level_change.mp3";
			case 4:  return "/audio/lost_de.mp3";
			case 5:  return "/audio/lost.mp3";
			case 6:  return "/audio/police.mp3";
			case 7:  return "/audio/win.mp3";
			case 8:  return "/audio/win_de.mp3";
			default: return null;
		}
	}
}
