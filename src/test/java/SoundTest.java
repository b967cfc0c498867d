/*
 * Checks Cleanup's sound requests by recording what the game asks of Java Sound clips. FakeMixers
 * is registered as a MixerProvider through a service file on the thread's context class loader, so
 * the emulator's Players get proxy mixers and clips. These proxies log each action method they
 * receive into one shared list. clips() clears that list, runs the given calls and returns the
 * log, so each assertion compares an exact sequence of calls.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/** Cleanup's settings and its requests to MicroEmulator's media Players. */
public class SoundTest {

	/** Stands in for an audio device (the test host has none): a mixer whose Clips record the calls they get. */
	public static class FakeMixers extends MixerProvider implements InvocationHandler {
		/**
		 * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
		 */
		static final Mixer.Info INFO = new Mixer.Info("test", "", "", "") {
		};
		/**
		 * Static and shared: each proxy gets its own handler, but all of them log here.
		 */
		static final Vector calls = new Vector();

		public Mixer.Info[] getMixerInfo() {
			return new Mixer.Info[] {INFO};
		}

		public Mixer getMixer(Mixer.Info info) {
			return (Mixer) fake(Mixer.class);
		}

		static Object fake(Class type) {
			return Proxy.newProxyInstance(SoundTest.class.getClassLoader(), new Class[] {type}, new FakeMixers());
		}

		public Object invoke(Object self, Method m, Object[] args) {
			String name = m.getName();
			Class r = m.getReturnType();
			if (name.equals("getLine")) {
				return fake(Clip.class);
			}
			// Object methods, getters and is-queries are left out, so only state-changing calls
			// such as open, start or close are logged.
			if (m.getDeclaringClass() != Object.class && !name.startsWith("get") && !name.startsWith("is")) {
				calls.addElement(name);
			}
			if (name.equals("getMixerInfo")) {
				return INFO;
			}
			if (name.equals("hashCode")) {
				return new Integer(System.identityHashCode(self));
			}
			if (name.equals("equals")) {
				return Boolean.valueOf(self == args[0]);
			}
			// Any other call answers true, zero, an empty array or null, as its return type
			// requires.
			return r == boolean.class ? Boolean.TRUE : r == int.class ? new Integer(0) : r == long.class ? new Long(0)
					: r == float.class ? new Float(0) : r.isArray() ? Array.newInstance(r.getComponentType(), 0) : null;
		}
	}

	@BeforeClass
	public static void boot() throws Exception {
		File dir = new File("target/fake-audio");
		new File(dir, "META-INF/services").mkdirs();
		FileWriter out = new FileWriter(new File(dir, "META-INF/services/" + MixerProvider.class.getName()));
		out.write("SoundTest$FakeMixers\n");
		out.close();
		// Java Sound looks up providers through the context class loader, so it must be set before
		// the game boots and opens any Player.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()}, SoundTest.class.getClassLoader()));
		ProgressTest.bootToLanguageMenu();
	}

	/** What the clips were asked to do by the given calls, as one string. */
	private static String clips(Runnable r) {
		// Players left over from earlier calls are released before the log is cleared, so their
		// stop and close calls are not counted.
		Cleanup.releaseMemory();
		FakeMixers.calls.removeAllElements();
		r.run();
		return FakeMixers.calls.toString();
	}

	@Test
	public void loopedSoundIsStartedOnceNotOnEveryFrame() {
		Cleanup.enableSound();
		assertEquals("[open, loop, addLineListener, start]", clips(new Runnable() {
			public void run() {
				for (int frame = 0; frame < 5; frame++) {
					Cleanup.playSound(13, true);
				}
			}
		}));
		// a one-shot starts again on each request
		assertEquals("[open, addLineListener, start, stop, flush, close, open, addLineListener, start]", clips(new Runnable() {
			public void run() {
				Cleanup.playSound(8, false);
				Cleanup.playSound(8, false);
			}
		}));
	}

	@Test
	public void soundOffPlaysNothing() {
		Cleanup.disableSound();
		assertEquals("[]", clips(new Runnable() {
			public void run() {
				Cleanup.playSound(13, true);
				Cleanup.playSound(8, false);
				Cleanup.restartSound(14, true);
			}
		}));
	}

	@Test
	public void settingsSurviveSaveAndLoad() throws Exception {
		Cleanup.enableSound();
		Cleanup.toggleVolume();
		Cleanup.toggleSound();
		int sound = Cleanup.getSoundLabel(), volume = Cleanup.getVolumeLabel();
		assertEquals(299, sound);
		ProgressTest.call("saveProgress");
		// toggleVolume after the reset makes the volume differ from the saved one, so the checks
		// below show that loadProgress restored it.
		Cleanup.resetState();
		Cleanup.toggleVolume();
		ProgressTest.call("loadProgress");
		assertEquals(sound, Cleanup.getSoundLabel());
		assertEquals(volume, Cleanup.getVolumeLabel());
	}
}
