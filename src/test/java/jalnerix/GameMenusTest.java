/*
 * Walks one start with sound off through the game menu, the difficulty menu, the ways of pausing,
 * Break with Continue, and ending the MIDlet mid-game, the methods running in the order of their
 * letter prefixes. The static game carries the GameCanvas that b_ starts on Hard into the tests
 * after it, and d_ and e_ read the record store zily_save that Break and destroyApp write.
 */
package jalnerix;

import static jalnerix.Emulator.choose;
import static jalnerix.Emulator.get;
import static jalnerix.Emulator.key;
import static jalnerix.Emulator.onEventThread;
import static jalnerix.Emulator.set;
import static jalnerix.Emulator.until;
import static jalnerix.Emulator.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game menu, the difficulty menu, pause and continue, walked through in one start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenusTest {

	private static GameCanvas game;

	@Test
	public void a_theGameMenuOffersContinueAndReplayOnlyWhileSaved() {
		Emulator.toMainMenu(false);
		assertArrayEquals(new String[] { "New game", "Highscores", "Back" }, labels(choose("Game")));
		choose("Back");
		// The game menu builds its items from these flags when opened, so the next choose("Game")
		// lists Continue and Replay.
		GameSettings.hasSavedGame = GameSettings.hasReplay = true;
		assertArrayEquals(new String[] { "Continue", "New game", "Highscores", "Replay", "Back" },
				labels(choose("Game")));
		GameSettings.hasSavedGame = GameSettings.hasReplay = false;
		assertEquals("Game", labels(choose("Back"))[0]);
	}

	@Test
	public void b_newGameAsksForTheDifficultyAndStartsAtIt() {
		choose("Game");
		MenuCanvas difficulties = (MenuCanvas) choose("New game");
		assertArrayEquals(new String[] { "Easy", "Normal", "Hard", "Back" }, labels(difficulties));
		// The difficulty menu opens with its bar on Normal.
		assertEquals(1, get(difficulties, "selectedIndex"));
		assertEquals("New game", labels(choose("Back"))[0]);
		choose("New game");
		game = (GameCanvas) choose("Hard");
		assertEquals(2, get(game, "difficulty"));
		assertEquals("Hard", get(game, "modeLabel"));
	}

	@Test
	public void c_softKeysOneThreeBackAndTheHostPauseTheGameWhichAResumeKeepsAndFireGoesOn() {
		for (int keyCode : new int[] { Emulator.LEFT_SOFT, Emulator.RIGHT_SOFT, Canvas.KEY_NUM1, Canvas.KEY_NUM3,
				Emulator.BACK, 0 }) {
			// Code 0 stands for a pause by the host: pauseApp then startApp, as the platform calls
			// them, instead of a key.
			if (keyCode == 0) {
				Emulator.midlet().pauseApp();
				Emulator.midlet().startApp();
			} else {
				key(keyCode);
			}
			// the labels are set after menuShown: wait for them, not for the flag
			until("the pause menu: Continue and Break",
					() -> "Continue".equals(get(game, "leftButtonLabel")) && "Break".equals(get(game, "rightButtonLabel")));
			key(Emulator.FIRE);
			until("play again", () -> !(Boolean) get(game, "menuShown"));
		}
	}

	@Test
	public void d_breakSavesTheGameAndContinueBringsItBack() throws Exception {
		final byte[][] board = new byte[1][];
		// On the event thread so that no frame changes the board between the put, the copy and the
		// pause; the pause menu then takes RIGHT_SOFT as Break.
		onEventThread(() -> {
			set(game, "score", 777);
			Board.put(game, 4, 17, 5);
			board[0] = Board.bytes(game, "cells").clone();
			Emulator.midlet().pauseApp();
		});
		key(Emulator.RIGHT_SOFT);
		MenuCanvas menu = waitFor(MenuCanvas.class);
		assertEquals("Continue", labels(menu)[0]);
		RecordStore store = RecordStore.openRecordStore("zily_save", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();

		GameCanvas restored = (GameCanvas) choose("Continue");
		assertEquals(777, get(restored, "score"));
		assertEquals(2, get(restored, "difficulty"));
		assertTrue("the board as it was", Arrays.equals(board[0], Board.bytes(restored, "cells")));
	}

	@Test
	public void e_endingTheMidletMidGameSavesTheGame() throws Exception {
		GameCanvas running = waitFor(GameCanvas.class);
		JalnerixMidlet midlet = Emulator.midlet();
		onEventThread(() -> {
			midlet.pauseApp();
			set(running, "score", 888);
		});
		midlet.destroyApp(true);
		RecordStore store = RecordStore.openRecordStore("zily_save", false);
		// The score is the first int of the saved record.
		byte[] saved = store.enumerateRecords(null, null, false).nextRecord();
		store.closeRecordStore();
		assertEquals(888, new DataInputStream(new ByteArrayInputStream(saved)).readInt());
	}

	private static String[] labels(Object menu) {
		return (String[]) get(menu, "labels");
	}
}
