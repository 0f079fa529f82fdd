package jalnerix;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.log.Logger;

/**
 * Starts the MIDlet in the headless emulator, once per JVM (surefire forks a JVM per test class),
 * sends keys to the screen shown and waits, with a bound, for the next one.
 */
final class Emulator {

	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7,
			BACK = -11;

	/** What the emulator logged, the host's messages among them. */
	static final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	private static boolean started;

	static synchronized JalnerixMidlet start() {
		if (!started) {
			started = true;
			System.setProperty("java.awt.headless", "true");
			// a phone's frame rate: unbounded, the screens' loops would run thousands of frames a second
			EventDispatcher.maxFps = 50;
			Logger.addAppender(event -> log.add(String.valueOf(event.getMessage())));
			Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system",
					"jalnerix.JalnerixMidlet", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF" });
		}
		return midlet();
	}

	/** The running game, waited for while the emulator's launcher is the current MIDlet. */
	static JalnerixMidlet midlet() {
		long end = System.currentTimeMillis() + 20000;
		while (!(MIDletBridge.getCurrentMIDlet() instanceof JalnerixMidlet)) {
			if (System.currentTimeMillis() > end) {
				fail("no game running: " + MIDletBridge.getCurrentMIDlet());
			}
			sleep(10);
		}
		return (JalnerixMidlet) MIDletBridge.getCurrentMIDlet();
	}

	static Displayable current() {
		return Display.getDisplay(midlet()).getCurrent();
	}

	/** Waits until a screen of the type is shown, and returns it. */
	static <T> T waitFor(Class<T> type) {
		long end = System.currentTimeMillis() + 20000;
		Displayable shown;
		while (!type.isInstance(shown = current())) {
			if (System.currentTimeMillis() > end) {
				fail("expected " + type.getSimpleName() + ", shown: " + shown);
			}
			sleep(10);
		}
		return type.cast(shown);
	}

	/** Waits until the screen shown is another object than the one given. */
	static Displayable waitForOther(Displayable old) {
		long end = System.currentTimeMillis() + 20000;
		while (current() == old) {
			if (System.currentTimeMillis() > end) {
				fail("still shown: " + old);
			}
			sleep(10);
		}
		return current();
	}

	/** Presses and releases a key as a player taps it: held for a few frames, shorter than a repeat. */
	static void key(int keyCode) {
		DisplayAccess display = display();
		display.keyPressed(keyCode);
		sleep(40);
		display.keyReleased(keyCode);
		sleep(50);
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Reads a field, private ones too, of an object or (with a Class) of a class. */
	static Object get(Object owner, String name) {
		try {
			return field(owner, name).get(owner instanceof Class ? null : owner);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			field(owner, name).set(owner instanceof Class ? null : owner, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object owner, String name) {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}
}
