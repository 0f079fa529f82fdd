package jalnerix;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.log.Logger;

import unnamed.DialogCanvas;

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
		within(20000, "a game running", () -> MIDletBridge.getCurrentMIDlet() instanceof JalnerixMidlet);
		return (JalnerixMidlet) MIDletBridge.getCurrentMIDlet();
	}

	static Displayable current() {
		return Display.getDisplay(midlet()).getCurrent();
	}

	/**
	 * Waits until a screen of the type is shown, and stays: a screen that sets the next one from
	 * its frame loop may set it twice (setCurrent takes effect after the frame), so a first one
	 * can be replaced at once.
	 */
	static <T> T waitFor(Class<T> type) {
		Displayable[] shown = new Displayable[1];
		within(20000, type.getSimpleName(), () -> type.isInstance(shown[0] = current()) && stays(shown[0]));
		return type.cast(shown[0]);
	}

	private static boolean stays(Displayable shown) {
		sleep(150);
		return current() == shown;
	}

	/** Waits until another screen than the one given is shown, and stays. */
	static Displayable waitForOther(Displayable old) {
		Displayable[] shown = new Displayable[1];
		within(20000, "another screen than " + old, () -> (shown[0] = current()) != old && stays(shown[0]));
		return shown[0];
	}

	/** From the start to the main menu: answers the sound prompt and skips the comic. */
	static MenuCanvas toMainMenu(boolean sound) {
		start();
		waitFor(DialogCanvas.class);
		key(sound ? LEFT_SOFT : RIGHT_SOFT);
		waitFor(ComicsScreen.class);
		key(FIRE);
		return waitFor(MenuCanvas.class);
	}

	/** Moves the bar of the menu shown to the item, a tap at a time, chooses it and returns the next screen. */
	static Displayable choose(String label) {
		MenuCanvas menu = waitFor(MenuCanvas.class);
		int index = Arrays.asList((String[]) get(menu, "labels")).indexOf(label);
		assertTrue(label + " in " + Arrays.asList((String[]) get(menu, "labels")), index >= 0);
		long end = System.currentTimeMillis() + 20000;
		int selected;
		while ((selected = (Integer) get(menu, "selectedIndex")) != index || (Boolean) get(menu, "scrolling")) {
			if (System.currentTimeMillis() > end) {
				fail("menu bar stuck at " + selected);
			}
			if ((Boolean) get(menu, "scrolling")) {
				sleep(10);
			} else {
				key(selected < index ? DOWN : UP);
			}
		}
		key(FIRE);
		return waitForOther(menu);
	}

	/** Runs the code on the event thread, between two frames of the screen shown, and waits for it. */
	static void onEventThread(Runnable code) {
		final Throwable[] thrown = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet()).callSerially(() -> {
			try {
				code.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
			done.countDown();
		});
		try {
			assertTrue("event thread busy", done.await(20, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (thrown[0] instanceof Error) {
			throw (Error) thrown[0];
		} else if (thrown[0] != null) {
			throw new RuntimeException(thrown[0]);
		}
	}

	/** Waits, with a bound, until the condition holds. */
	static void until(String what, BooleanSupplier condition) {
		within(30000, what, condition);
	}

	static void within(long ms, String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("waited in vain for " + what);
			}
			sleep(10);
		}
	}

	/** Presses and releases a key as a player taps it: held for a few frames, shorter than a repeat. */
	static void key(int keyCode) {
		DisplayAccess display = display();
		display.keyPressed(keyCode);
		sleep(40);
		display.keyReleased(keyCode);
		sleep(50);
	}

	/** Presses the keys on the canvas within one event, so that no frame of it runs between them. */
	static void pressTogether(Canvas canvas, int... keyCodes) {
		onEventThread(() -> {
			try {
				Method keyPressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
				keyPressed.setAccessible(true);
				for (int keyCode : keyCodes) {
					keyPressed.invoke(canvas, keyCode);
				}
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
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
