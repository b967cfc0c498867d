import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** Sound (one placeholder WAV per id in /snd/), volume, vibration and memory service. */
public final class Cleanup {

	private static final int SOUND_COUNT = 16;

	// WAV bytes of each sound id, read once by init().
	private static byte[][] sounds = new byte[SOUND_COUNT][];

	// Player of each sound id while it is requested; a new one is made for each start.
	private static Player[] players = new Player[SOUND_COUNT];

	// Looped ids that are playing (requested), so a repeated request leaves them alone.
	private static boolean[] looping = new boolean[SOUND_COUNT];

	private static boolean soundOn = true;

	// Volume step 0..4, shown as strings 300..304.
	private static int volume = 2;

	public static void init() {
		for (int id = 0; id < SOUND_COUNT; id++) {
			try {
				InputStream in = Cleanup.class.getResourceAsStream("/snd/" + id + ".wav");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) > 0) {
					bytes.write(buffer, 0, n);
				}
				in.close();
				sounds[id] = bytes.toByteArray();
			} catch (Exception e) {
			}
		}
	}

	public static void playSound(int id, boolean loop) {
		if (!soundOn || (loop && looping[id])) {
			return;
		}

		stopSound(id);
		looping[id] = loop;
		try {
			Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
			players[id] = player;
			player.realize();
			player.prefetch();
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel((volume + 1) * 20);
			}

			if (loop) {
				player.setLoopCount(-1);
			}

			player.start();
		} catch (Exception e) {
			// No audio device or no such sound: the game goes on silently.
		}
	}

	public static void restartSound(int id, boolean loop) {
		stopSound(id);
		playSound(id, loop);
	}

	public static void stopSound(int id) {
		looping[id] = false;
		Player player = players[id];
		players[id] = null;
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}

			player.close();
		}
	}

	public static void releaseMemory() {
		for (int id = 0; id < SOUND_COUNT; id++) {
			stopSound(id);
		}
	}

	public static void collectGarbage() {
		System.gc();
	}

	public static void compactHeap() {
		Thread.yield();
		System.gc();
	}

	public static void trimBuffers() {
		for (int id = 0; id < SOUND_COUNT; id++) {
			if (!looping[id]) {
				stopSound(id);
			}
		}
	}

	public static void onHide() {
		releaseMemory();
	}

	public static void onShow() {
		// The loop that belongs to the screen is restarted by MainCanvas.paint (restartSound).
	}

	public static void releaseAll() {
		releaseMemory();
	}

	public static void vibrate(int ms) {
		MainCanvas.getDisplay().vibrate(ms);
	}

	public static void enableSound() {
		soundOn = true;
	}

	public static void disableSound() {
		soundOn = false;
		releaseMemory();
	}

	public static void toggleSound() {
		if (soundOn) {
			disableSound();
		} else {
			enableSound();
		}
	}

	public static void toggleVolume() {
		volume = (volume + 1) % 5;
		for (int id = 0; id < SOUND_COUNT; id++) {
			if (players[id] != null) {
				VolumeControl control = (VolumeControl) players[id].getControl("VolumeControl");
				if (control != null) {
					control.setLevel((volume + 1) * 20);
				}
			}
		}
	}

	public static int getSoundLabel() {
		return soundOn ? 298 : 299;
	}

	public static int getVolumeLabel() {
		return 300 + volume;
	}

	public static void readState(DataInputStream in) throws IOException {
		soundOn = in.readBoolean();
		volume = in.readByte();
	}

	public static void writeState(DataOutputStream out) throws IOException {
		out.writeBoolean(soundOn);
		out.writeByte(volume);
	}

	public static void resetState() {
		soundOn = true;
		volume = 2;
	}
}
