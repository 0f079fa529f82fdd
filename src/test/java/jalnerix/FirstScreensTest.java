/*
 * Drives one start of the emulator from the loading screen through the sound prompt, the comic,
 * the main and game menus and the help dialog, each test picking up on the screen the last one
 * left. NAME_ASCENDING runs the methods in the order of their letter prefixes, and the tests rely
 * on that chain, so a renamed method can break those after it. Screens are read through
 * Emulator.get on their private fields, and keys are tapped through Emulator.key, whose pauses let
 * each screen's frame loop see every press.
 */
package jalnerix;

import static jalnerix.Emulator.get;
import static jalnerix.Emulator.key;
import static jalnerix.Emulator.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.DialogCanvas;

/** One start of the MIDlet, walked through as a player does: each test goes on from the last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstScreensTest {

	@Test
	public void a_opensOnTheLoadingScreenThenAsksForSound() {
		// Each distinct screen in the order it appeared, so the first entry is the very first
		// screen even if it was replaced almost at once.
		List<Displayable> shown = new ArrayList<Displayable>();
		JalnerixMidlet midlet = Emulator.start();
		long end = System.currentTimeMillis() + 20000;
		// Polls with no sleep so that a short-lived loading screen is not missed; it stops at the
		// sound prompt or after 20 seconds.
		while (!(current() instanceof DialogCanvas) && System.currentTimeMillis() < end) {
			Displayable now = current();
			// A screen is added only when it differs from the last entry, so one screen seen over
			// many polls counts once, and the null before the first setCurrent is skipped.
			if (now != null && (shown.isEmpty() || shown.get(shown.size() - 1) != now)) {
				shown.add(now);
			}
		}
		assertTrue("first screen: " + shown, shown.get(0) instanceof TitleCanvas);
		waitFor(DialogCanvas.class);

		// the loading text and the prompt drew at once on two threads: each cached glyph keeps its own slot
		byte[][] slotByGlyph = (byte[][]) get(JalnerixMidlet.getFont(), "slotByGlyph");
		// For every glyph that has a slot (not -1), the id cached in that slot must point back to
		// the glyph; two glyphs written into one slot would fail here.
		short[][] cachedGlyphIds = (short[][]) get(JalnerixMidlet.getFont(), "cachedGlyphIds");
		for (int sheet = 0; sheet < slotByGlyph.length; sheet++) {
			for (int glyph = 0; glyph < slotByGlyph[sheet].length; glyph++) {
				int slot = slotByGlyph[sheet][glyph];
				assertTrue("sheet " + sheet + " glyph " + glyph, slot == -1 || cachedGlyphIds[sheet][slot] == glyph);
			}
		}

		// the loader has read the graphics and the settings
		assertNotNull(JalnerixMidlet.antizillyTurnFrames[1]);
		assertEquals(4, JalnerixMidlet.explodeFrames.length);
		assertEquals(32, GameSettings.clientId.length());

		// the loading screen draws the loading text in white over the grey tiles
		Image image = Image.createImage(240, 320);
		((TitleCanvas) midlet.getCanvas()).paint(image.getGraphics());
		// A band 12 pixels high across the full 240 width, read from y 160, the middle of the
		// 320-pixel screen.
		int[] row = new int[240 * 12];
		image.getRGB(row, 0, 240, 0, 160, 240, 12);
		boolean white = false;
		for (int pixel : row) {
			// The mask drops the alpha byte, so any one pure white pixel passes.
			white |= (pixel & 0xFFFFFF) == 0xFFFFFF;
		}
		assertTrue("loading text drawn", white);
	}

	@Test
	public void b_okTurnsSoundOnAndLoopsTheTitleMusic() {
		// the back key, which is Cancel's too, while OK is down: OK's command alone runs
		Emulator.pressTogether(waitFor(DialogCanvas.class), Emulator.LEFT_SOFT, Emulator.BACK);
		// Reaching the comic shows the dialog closed through OK, and the sound flag then shows
		// Cancel's command did not run as well.
		waitFor(ComicsScreen.class);
		assertTrue(GameSettings.soundEnabled);
		assertTitleMusicPlaying();
	}

	@Test
	public void c_comicFadesThroughElevenPagesWithCaptionsThenOpensTheMainMenu() {
		ComicsScreen comic = (ComicsScreen) current();
		List<Integer> pages = new ArrayList<Integer>();
		List<String> captions = new ArrayList<String>();
		boolean faded = false;
		while (current() == comic) {
			int page = (Integer) get(comic, "pageIndex");
			// Indices from 11 up are left out, so only the eleven pages are recorded.
			if (page < 11 && !pages.contains(page)) {
				pages.add(page);
			}
			Object caption = get(comic, "captionText");
			if (caption != null && !captions.contains(caption)) {
				captions.add((String) caption);
			}
			int alpha = (Integer) get(comic, "fadeAlpha");
			// An alpha strictly between 1 and 1000 means a page was caught mid-fade.
			faded |= alpha > 1 && alpha < 1000;
			// pages of 300 ms instead of 6.5 s, once the first page is seen
			Emulator.set(ComicsScreen.class, "pageDelay", 300);
			// Samples often enough to see each 300 ms page.
			Emulator.sleep(2);
		}
		waitFor(MenuCanvas.class);
		// Comparing the strings checks the order of the pages, not just that each was seen.
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10]", pages.toString());
		// the texts are read between two frames: the menu reads its own meanwhile
		List<String> expected = new ArrayList<String>();
		Emulator.onEventThread(() -> {
			for (int i = 0; i <= 10; i++) {
				expected.add(GameSettings.localize("comics.msg" + i));
			}
		});
		// containsAll lets extra captions pass and ignores their order.
		assertTrue(captions + " " + expected, captions.containsAll(expected));
		assertTrue("pages fade in", faded);
	}

	@Test
	public void d_mainMenuBarFollowsTheKeysAndFireChooses() {
		MenuCanvas menu = waitFor(MenuCanvas.class);
		// Arrow keys and the number keys 8 and 2 must move the bar alike.
		moveTo(menu, Emulator.DOWN, 1);
		moveTo(menu, Canvas.KEY_NUM8, 2);
		moveTo(menu, Emulator.UP, 1);
		moveTo(menu, Canvas.KEY_NUM2, 0);

		key(Emulator.FIRE);
		MenuCanvas gameMenu = waitFor(MenuCanvas.class);
		// Right after FIRE the old main menu may still be shown and stay, so waiting goes on until
		// another MenuCanvas instance is current.
		while (gameMenu == menu) {
			gameMenu = waitFor(MenuCanvas.class);
		}
		assertArrayEquals(new String[] { "New game", "Highscores", "Back" }, (String[]) get(gameMenu, "labels"));

		moveTo(gameMenu, Emulator.DOWN, 1);
		moveTo(gameMenu, Emulator.DOWN, 2);
		// KEY_NUM5 on Back (index 2) must choose it as FIRE does, back to the main menu whose
		// first item is Game.
		key(Canvas.KEY_NUM5);
		assertNotSame(gameMenu, Emulator.waitForOther(gameMenu));
		assertEquals("Game", ((String[]) get(waitFor(MenuCanvas.class), "labels"))[0]);
	}

	@Test
	public void e_soundItemTogglesSoundAndSwapsItsLabel() {
		MenuCanvas menu = waitFor(MenuCanvas.class);
		moveTo(menu, Emulator.DOWN, 1);
		key(Emulator.FIRE);
		waitUntilLabel(menu, "Sound on");
		// The item's id changes together with its label.
		assertEquals(29, ((int[]) get(menu, "ids"))[1]);
		assertTrue(!GameSettings.soundEnabled);
		// With sound off no player is kept.
		assertNull(get(JalnerixMidlet.class, "currentPlayer"));

		key(Emulator.FIRE);
		waitUntilLabel(menu, "Sound off");
		assertEquals(30, ((int[]) get(menu, "ids"))[1]);
		assertTrue(GameSettings.soundEnabled);
		assertTitleMusicPlaying();
	}

	@Test
	public void f_helpShowsTheVersionScrollsHandsMoreGamesToTheHostAndCloses() {
		MenuCanvas menu = waitFor(MenuCanvas.class);
		moveTo(menu, Emulator.DOWN, 2);
		key(Emulator.FIRE);
		DialogCanvas help = waitFor(DialogCanvas.class);
		String[] lines = (String[]) get(get(help, "textView"), "lines");
		assertEquals("JALNERIX 1.2.0", lines[0]);
		assertTrue("longer than the screen", (Boolean) get(help, "needsScroll"));

		key(Emulator.DOWN);
		assertTrue((Integer) get(help, "topLine") > 0);
		// Many more UP taps than the one DOWN, so topLine must stop at 0.
		for (int i = 0; i < 40; i++) {
			key(Emulator.UP);
		}
		assertEquals(0, get(help, "topLine"));

		key(Emulator.RIGHT_SOFT);
		// The line the emulator logs when the MIDlet asks the platform to open that URL.
		String request = "MIDlet requests that the device handle the following URL: http://127.0.0.1/games";
		// The log fills on another thread, so the test waits for the line.
		Emulator.within(5000, "the request to the host", () -> Emulator.log.toString().contains(request));
		assertTrue(Emulator.log.toString(), Emulator.log.toString().contains(request));

		key(Emulator.LEFT_SOFT);
		assertEquals("Help", ((String[]) get(waitFor(MenuCanvas.class), "labels"))[2]);
	}

	private static Displayable current() {
		return Emulator.current();
	}

	/**
	 * The title music is sound index 0, kept as the current player, started and set to loop.
	 */
	private static void assertTitleMusicPlaying() {
		Player player = (Player) get(JalnerixMidlet.class, "currentPlayer");
		assertNotNull(player);
		assertEquals(0, get(JalnerixMidlet.class, "loadedSoundIndex"));
		assertEquals(Player.STARTED, player.getState());
		assertTrue("looping", (Boolean) get(JalnerixMidlet.class, "loopSound"));
	}

	/** Taps the key and waits until the bar rests on the item. */
	static void moveTo(MenuCanvas menu, int keyCode, int index) {
		key(keyCode);
		// The bar slides between items, so the index is checked only once scrolling has stopped.
		Emulator.within(5000, "the bar at rest on " + index,
				() -> (Integer) get(menu, "selectedIndex") == index && !(Boolean) get(menu, "scrolling"));
		assertEquals(index, get(menu, "selectedIndex"));
	}

	private static void waitUntilLabel(MenuCanvas menu, String label) {
		// The toggle lands on the event thread after the key returns, so item 1's label is waited
		// for.
		Emulator.within(5000, label, () -> label.equals(((String[]) get(menu, "labels"))[1]));
		assertEquals(label, ((String[]) get(menu, "labels"))[1]);
	}
}
