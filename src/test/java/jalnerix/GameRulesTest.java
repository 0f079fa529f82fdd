/*
 * Checks the rules of play on a normal GameCanvas that is never shown, so that only the test
 * advances it, one frame per run() on the event thread, after Board has set up the cells, shots
 * and counters. Most tests take a fresh game from hiddenGame, while the save test builds and loads
 * its own games. startTheHost starts the emulator only as far as the sound prompt, so no game
 * screen runs alongside. The tests carry no state from one to the next and need no order.
 */
package jalnerix;

import static jalnerix.Emulator.get;
import static jalnerix.Emulator.onEventThread;
import static jalnerix.Emulator.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Objects;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.DialogCanvas;

/**
 * The rules the game rests on, on a normal game that is built as the menus build it but not
 * shown: only the test advances it, a frame per run(), at the 30 frames a second it is tuned for.
 */
public class GameRulesTest {

	private static JalnerixMidlet midlet;

	@BeforeClass
	public static void startTheHost() {
		midlet = Emulator.start();
		Emulator.waitFor(DialogCanvas.class);
	}

	@Test
	public void shotsKnockDownTypesThreeToSixAndDestroyOneTwoAndSeven() {
		GameCanvas game = hiddenGame();
		// The type expected in the cell after a shot, indexed by the type put there (index 0
		// unused): 0 means the cell was emptied, so types 3 and 4 drop to 1, 5 and 6 to 3, and 1,
		// 2 and 7 vanish.
		int[] after = { 0, 0, 0, 1, 1, 3, 3, 0 };
		for (int type = 1; type <= 7; type++) {
			final int t = type;
			onEventThread(() -> {
				Board.clear(game);
				Board.put(game, 3, 17, t);
				Board.shoot(game, 3, 17, 1);
			});
			// Thirty frames, one second at 30 frames a second.
			frames(game, 30);
			assertEquals("type " + type, after[type], Board.type(game, 3, 17));
			assertEquals("the shot is spent", 0, get(game, "activeShotCount"));
		}
	}

	@Test
	public void aComboScoresTheStepOfItsLengthAndAHitIntoAFallingGroupScoresTwenty() {
		GameCanvas game = hiddenGame();
		for (int length : new int[] { 1, 3 }) {
			onEventThread(() -> {
				Board.clear(game);
				// A column of length + 1 ending at row 17: for length 3, rows 14 to 17.
				for (int row = 17 - length; row < 18; row++) {
					Board.put(game, 3, row, 1);
				}
				set(game, "score", 0);
				Board.shoot(game, 3, 17, 1);
			});
			// Ten seconds of frames, for the group to fall and land.
			frames(game, 300);
			assertEquals("length " + length, JalnerixMidlet.scoreSteps[0] + JalnerixMidlet.scoreSteps[length],
					get(game, "score"));
		}

		onEventThread(() -> {
			Board.clear(game);
			for (int row = 10; row < 18; row++) {
				Board.put(game, 3, row, 1);
			}
			set(game, "score", 0);
			set(game, "twentyPointHits", 0);
			Board.shoot(game, 3, 17, 1);
		});
		frames(game, 10);
		// The lowest row of the falling group, which must have left row 10.
		int lowest = Board.bytes(game, "fallRow")[3];
		assertTrue("falling", lowest > 10);
		// A second shot two rows above that row, into the falling group.
		onEventThread(() -> Board.shoot(game, 3, lowest - 2, 1));
		frames(game, 2);
		// 25 in all, of which 20 are for the hit into the falling group, counted once in
		// twentyPointHits.
		assertEquals(5 + 20, get(game, "score"));
		assertEquals(1, get(game, "twentyPointHits"));
	}

	@Test
	public void rowDelayGrowsWithTheRowAndTheFullnessOfTheBoard() throws Exception {
		GameCanvas game = hiddenGame();
		Method rowDelay = GameCanvas.class.getDeclaredMethod("rowDelay", int.class);
		rowDelay.setAccessible(true);
		set(game, "blockCount", 0);
		// With an empty board the delay runs from 12 on the bottom row to 25 on the top row; at
		// 251 blocks even the bottom row reaches 25.
		assertEquals(12, rowDelay.invoke(game, 17));
		assertEquals(25, rowDelay.invoke(game, 0));
		set(game, "blockCount", 251);
		assertEquals(25, rowDelay.invoke(game, 17));
	}

	@Test
	public void saveGameAndTheLoadOfTheConstructorKeepEveryField() {
		// Each field gets a value derived from its index n, so a field dropped or swapped between
		// saveGame and the loading constructor shows up as a mismatch.
		String[] fields = { "score", "typeCounts", "twentyPointHits", "ufoPosX", "ufoPosY", "ufoVelX", "ufoVelY",
				"ufoLightPhase", "ufoExplosionPhase", "ufoExplosionFrames", "explosionFrames", "explosionX", "explosionY", "gamePhase",
				"arrivalTimer", "cells", "cellTimers", "columnTopRow", "columnCooldowns", "columnTimers", "fallRow",
				"fallStep", "fallCombo", "landRow", "shipX", "swingVelocity", "targetX", "shipSwingTime", "shotVelocityX",
				"shotVelocityY", "shotX", "shotY", "shotState", "shotFrame", "shotLastCell", "shotPhase", "shotTimer",
				"freeShotSlots", "activeShotCount", "coinVelocityX", "coinVelocityY", "coinX", "coinY", "coinActive",
				"coinCount", "explosionWriteIndex", "rowTimer", "animTimer", "slowTimer", "popupSlot", "popupTextIndex",
				"popupX", "popupY", "popupColor", "popupLife", "bonusOffsetY", "bonusTimer", "bonusCol", "bonusRow",
				"laserColumn", "laserLastDownRow", "laserLastUpRow", "laserDownY", "laserUpY", "blockCount",
				"bonusLevel", "scoreGained", "shotLost", "endDelay" };
		onEventThread(() -> {
			GameCanvas saved = new GameCanvas(midlet, false, false, 1);
			for (int n = 0; n < fields.length; n++) {
				Object value = get(saved, fields[n]);
				if (value instanceof int[]) {
					int[] array = (int[]) value;
					for (int i = 0; i < array.length; i++) {
						// Distinct per field and per element: field 3, element 2 gets 3002.
						array[i] = n * 1000 + i;
					}
				} else if (value instanceof short[]) {
					short[] array = (short[]) value;
					for (int i = 0; i < array.length; i++) {
						array[i] = (short) (n * 300 + i);
					}
				} else if (value instanceof byte[]) {
					// rows, columns, frames and slots that the loaded game can still paint
					byte[] array = (byte[]) value;
					for (int i = 0; i < array.length; i++) {
						array[i] = (byte) ((n + i) % 3);
					}
				} else if (value instanceof Boolean) {
					set(saved, fields[n], true);
				} else if (value instanceof Byte) {
					set(saved, fields[n], (byte) (n % 14));
				} else {
					set(saved, fields[n], n + 11);
				}
			}
			set(saved, "difficulty", 2);
			saved.saveGame();

			// read before the loaded game's first frame, which this code runs ahead of
			GameCanvas loaded = new GameCanvas(midlet, false, true, -1);
			for (String field : fields) {
				// deepEquals compares arrays element by element.
				assertTrue(field, Objects.deepEquals(get(saved, field), get(loaded, field)));
			}
			assertEquals(2, get(loaded, "difficulty"));
		});
	}

	@Test
	public void theReplayRingIsSavedAndLoadedOldestFirst() {
		GameCanvas game = hiddenGame();
		// A full ring of 100 written up to index 37, whose oldest sample is at 37, and a ring of 5
		// written from 0, whose oldest is at 0.
		for (int[] ring : new int[][] { { 100, 37 }, { 5, 5 } }) {
			onEventThread(() -> {
				byte[][] frames = (byte[][]) get(game, "replayFrames");
				int[][] states = (int[][]) get(game, "replayStates");
				for (int i = 0; i < 100; i++) {
					frames[i][0] = (byte) i;
					states[i][1] = i;
				}
				set(game, "replayCount", ring[0]);
				set(game, "replayWriteIndex", ring[1]);
				set(game, "replayNeedsSave", true);
				// One frame, in which replayNeedsSave has the ring saved.
				game.run();

				// This constructor call loads the saved replay.
				GameCanvas replay = new GameCanvas(midlet, true, false, -1);
				assertEquals(ring[0], get(replay, "replayCount"));
				// Traced: 37 - 100 < 0 gives 37; 5 - 5 = 0 gives 0.
				int oldest = ring[1] - ring[0] < 0 ? ring[1] : 0;
				for (int k = 0; k < ring[0]; k++) {
					// The k-th loaded sample must be the (oldest + k)-th saved one, wrapping at
					// 100: for the full ring, k = 63 reads sample 0.
					assertEquals((byte) ((oldest + k) % 100), ((byte[][]) get(replay, "replayFrames"))[k][0]);
					assertEquals((oldest + k) % 100, ((int[][]) get(replay, "replayStates"))[k][1]);
				}
			});
		}
		assertTrue(GameSettings.hasReplay);
	}

	/** A normal game, not shown, at rest on a board of one jalnerix; its first frame has passed. */
	private static GameCanvas hiddenGame() {
		GameCanvas[] game = new GameCanvas[1];
		onEventThread(() -> game[0] = new GameCanvas(midlet, false, false, 1));
		onEventThread(() -> {
			Board.clear(game[0]);
			set(game[0], "framesPerSecond", 30);
			set(game[0], "lastFpsTime", Long.MAX_VALUE / 2);
		});
		return game[0];
	}

	private static void frames(GameCanvas game, int count) {
		onEventThread(() -> {
			for (int i = 0; i < count; i++) {
				// All the frames run in one event, so no other event comes between them.
				game.run();
			}
		});
	}
}
