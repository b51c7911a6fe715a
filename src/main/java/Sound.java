import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound effects, music and vibration. Each sound id has its own MIDI clip, "/s" + id + ".mid":
 * 0 fire, 1 teleport, 2 hit, 3 level won, 4 level lost, 5 player dies, 6 enemy dies, 7 music.
 * One sound plays at a time; the music loops until another sound or stop().
 */
public class Sound
{
	/** The player of the sound playing or last played; null before init(). */
	static Player player;
	static byte[][] clips;

	/**
	 * Reads every clip, so a sound starts without going to the jar. The canvas is the screen that
	 * asked for sound.
	 */
	static void init(GameCanvas canvas)
	{
		clips = new byte[GameCanvas.musicSound + 1][];
		for (int id = 0; id < clips.length; id++) {
			clips[id] = GameData.resources.readBytes(new StringBuffer().append("s").append(id).append(".mid").toString(), -1);
		}
	}

	/**
	 * Stops the sound playing and starts the one given. Where the phone cannot play it, the
	 * failure is dropped and the game goes on.
	 */
	static void play(int id)
	{
		close();
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(clips[id]), "audio/midi");
			if (id == GameCanvas.musicSound) {
				player.setLoopCount(-1);
			}
			player.start();
		} catch (Exception e) {}
	}

	static void stop()
	{
		try {
			player.stop();
		} catch (Exception e) {}
	}

	/**
	 * Releases the player.
	 */
	static void close()
	{
		try {
			player.close();
		} catch (Exception e) {}
		player = null;
	}

	static void vibrate()
	{
		Display.getDisplay(MainMidlet.instance).vibrate(200);
	}
}
