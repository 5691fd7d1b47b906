/*
 * Plays a looping MIDI track through the Mobile Media API. play stops any current player, loads
 * /fight.mid, realizes and prefetches it, applies the stored volume and starts it. The player is
 * static, so the static stop ends playback from anywhere.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
	private static final String SOUND_FILES[] = {
			"/BOSS2",
			"/game_cg",
			"/game_huangshan",
			"/game_huoyandong",
			"/game_main",
			"/game_shanlin",
			"/game_xuanfengdong",
			"/game_yaofengdong",
			"/story",
			"village"
	};

	private static Player player = null;
	private Vector songPool = new Vector();
	private int currentLevel = 50;

	public MusicPlayer() {
	}

	public final void play() {
		stop();
		String url = "/fight.mid";
		InputStream is = url.getClass().getResourceAsStream(url);
		try {
			player = Manager.createPlayer(is, "audio/midi");
			player.realize();
			player.prefetch();
			setLevel(currentLevel);
			// A loop count of -1 repeats until the player is stopped.
			player.setLoopCount(-1);
			player.start();
		} catch (Exception e) {
		}
	}

	private void setLevel(int level) {
		if (player != null) {
			currentLevel = level;
			// VolumeControl levels run from 0 to 100; currentLevel starts at 50.
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			control.setLevel(level);
		}
	}

	public static void stop() {
		if (player != null) {
			try {
				player.stop();
				player.close();
				player = null;
			} catch (Exception ex) {
			}
		}
	}
}
