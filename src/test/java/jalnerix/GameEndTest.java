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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.DialogCanvas;

/** How a board, a game and a best combo end, walked through in one start with sound on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameEndTest {

	private static GameCanvas game;

	@Test
	public void a_aClearedBoardLeadsToTheBonusLevelThenToAFreshBoardKeepingTheScore() {
		Emulator.toMainMenu(true);
		choose("Game");
		choose("New game");
		game = (GameCanvas) choose("Normal");
		onEventThread(() -> {
			Board.clear(game);
			Board.bytes(game, "cells")[17 * 14 + 13] = 0;
			set(game, "blockCount", 0);
			set(game, "score", 300);
			set(game, "scoreGained", 300);
		});
		PlayTest.sound(9);
		assertEquals("Level cleared: 300 points.", resultMessage()[0]);

		key(Emulator.FIRE);
		until("the bonus level", () -> (Boolean) get(game, "bonusLevel") && !(Boolean) get(game, "menuShown"));
		assertEquals("Bonus level: one shot!", get(game, "modeLabel"));
		assertEquals(14, get(game, "blockCount"));
		assertEquals(2, get(game, "activeShotCount"));

		key(Canvas.KEY_NUM5);
		assertEquals("Bonus level: 5 points", resultMessage()[0]);
		key(Emulator.FIRE);
		until("a fresh board", () -> !(Boolean) get(game, "bonusLevel") && !(Boolean) get(game, "menuShown"));
		assertEquals(305, get(game, "score"));
		assertTrue(GameSettings.hasSavedGame);
	}

	@Test
	public void b_aColumnAtTheTopEndsTheGameAndNormalStoresTheBestResultAndOffersTheUpload() throws Exception {
		columnAtTheTop(1234);
		PlayTest.sound(8);
		assertEquals("Game over", resultMessage()[0]);
		assertNull(get(game, "rightButtonLabel"));

		key(Emulator.FIRE);
		DialogCanvas offer = waitFor(DialogCanvas.class);
		assertTrue(Arrays.toString(lines(offer)), Arrays.toString(lines(offer)).contains("1'234 points."));
		assertEquals(1234, GameSettings.highScore);
		// the counts are stored in the order of the result list: X5, X10, X20 (hits on a falling group), X25, X50
		assertArrayEquals(new int[] { 7, 0, 3, 0, 2 }, Arrays.copyOf(GameSettings.highScoreCounts, 5));
		assertFalse(GameSettings.hasSavedGame);
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("zily_save"));
		key(Emulator.RIGHT_SOFT);
		waitFor(MenuCanvas.class);
	}

	@Test
	public void c_gameOverOnEasyReturnsToTheGameMenuKeepingTheBest() {
		choose("New game");
		game = (GameCanvas) choose("Easy");
		columnAtTheTop(5000);
		resultMessage();
		key(Emulator.FIRE);
		assertEquals("New game", ((String[]) get(waitFor(MenuCanvas.class), "labels"))[0]);
		assertEquals(1234, GameSettings.highScore);
	}

	@Test
	public void d_aNewBestComboSavesTheReplayWhichTheGameMenuPlaysBack() throws Exception {
		choose("New game");
		game = (GameCanvas) choose("Easy");
		onEventThread(() -> Board.clear(game));
		until("some seconds recorded", () -> (Integer) get(game, "replayCount") > 10);
		onEventThread(GameEndTest::comboOfEight);
		until("the replay saved", () -> GameSettings.hasReplay);
		assertEquals("X2500", get(game, "bestComboValue"));
		assertEquals(8, GameSettings.bestCombo);
		RecordStore store = RecordStore.openRecordStore("zily_best_replay", false);
		int samples = store.getNumRecords();
		store.closeRecordStore();
		assertTrue(samples > 10);

		// a combo that only ties the best is no new best: nothing is shown or saved
		onEventThread(() -> {
			Board.clear(game);
			comboOfEight();
		});
		until("the tie scored", () -> ((int[]) get(game, "typeCounts"))[8] == 2);
		assertEquals(-1, get(game, "resultDelay"));

		key(Emulator.LEFT_SOFT);
		until("the pause menu", () -> (Boolean) get(game, "menuShown"));
		key(Emulator.RIGHT_SOFT);
		GameCanvas replay = (GameCanvas) choose("Replay");
		assertEquals(2, get(replay, "gameMode"));
		assertEquals(samples, get(replay, "replayCount"));
		// the labels are set after menuShown, on the event thread: wait for them, not for the flag
		until("the end of the replay: Restart and Back",
				() -> "Restart".equals(get(replay, "leftButtonLabel")) && "Back".equals(get(replay, "rightButtonLabel")));
		key(Emulator.FIRE);
		until("playing again", () -> (Integer) get(replay, "replayWriteIndex") > 1);
		key(Emulator.LEFT_SOFT);
		until("the pause menu with Continue", () -> "Continue".equals(get(replay, "leftButtonLabel")));
		key(Emulator.RIGHT_SOFT);
		assertEquals("Continue", ((String[]) get(waitFor(MenuCanvas.class), "labels"))[0]);
	}

	/** A column of nine with a shot at its foot, which scores a combo of eight. */
	private static void comboOfEight() {
		for (int row = 9; row < 18; row++) {
			Board.put(game, 3, row, 1);
		}
		Board.shoot(game, 3, 17, 1);
	}

	/** A full column whose tip rests at the top, ready to grow past it, and a score to end with. */
	private static void columnAtTheTop(int score) {
		onEventThread(() -> {
			Board.clear(game);
			for (int row = 0; row < 18; row++) {
				Board.put(game, 2, row, 1);
			}
			Board.bytes(game, "columnTopRow")[2] = 0;
			((int[]) get(game, "columnCooldowns"))[2] = -1;
			set(game, "score", score);
			set(game, "typeCounts", new int[JalnerixMidlet.scoreSteps.length]);
			((int[]) get(game, "typeCounts"))[0] = 7;
			((int[]) get(game, "typeCounts"))[3] = 2;
			set(game, "twentyPointHits", 3);
		});
	}

	/** Waits for the result menu over the board and returns the lines of its message. */
	private static String[] resultMessage() {
		// the left label is the last that showMenu sets
		until("the result menu with Continue", () -> get(game, "messageBlock") != null && "Continue".equals(get(game, "leftButtonLabel")));
		return (String[]) get(get(game, "messageBlock"), "lines");
	}

	private static String[] lines(DialogCanvas dialog) {
		return (String[]) get(get(dialog, "textView"), "lines");
	}
}
