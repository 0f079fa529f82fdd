/*
 * Plays one normal game with sound on, started from the menus. Each test continues on the
 * GameCanvas kept in a static field, from the state the previous test left. Tests place blocks,
 * shots or bonus items on the event thread through Board and Emulator.set. They then wait with
 * until on fields read by reflection, such as the phase, shot count, score and popup indexes, and
 * on the sound the host loaded last.
 */
package jalnerix;

import static jalnerix.Emulator.choose;
import static jalnerix.Emulator.get;
import static jalnerix.Emulator.key;
import static jalnerix.Emulator.onEventThread;
import static jalnerix.Emulator.set;
import static jalnerix.Emulator.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One normal game, with sound on, played from the menus: each test goes on from the last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	private static GameCanvas game;

	@Test
	public void a_theUfoCrashesSeedsGrowColumnsAndTheShipRollsIn() {
		Emulator.toMainMenu(true);
		choose("Game");
		choose("New game");
		game = (GameCanvas) choose("Normal");
		// gamePhase reaches 1 at the crash and 3 once the ship sits on its rail. Sound 5 is
		// expected after the crash and sound 1 when the ship arrives.
		until("the crash", () -> (Integer) get(game, "gamePhase") >= 1);
		sound(5);
		until("columns", () -> (Integer) get(game, "blockCount") > 0);
		until("the ship on its rail", () -> (Integer) get(game, "gamePhase") == 3);
		sound(1);
		// shipX is kept in thousandths, so it is divided by 1000 before the comparison with the
		// board's column range.
		int x = (Integer) get(game, "shipX") / 1000;
		assertTrue(x + " on the board", x >= (Integer) get(game, "minX") && x <= (Integer) get(game, "maxX"));
	}

	@Test
	public void b_theShipStepsColumnByColumnShootsAndAutoFires() {
		onEventThread(() -> Board.clear(game));
		// targetX is the column the ship rests on, and cellUnits is one column's width in the same
		// units. The four steps go right twice and left twice, ending back at x.
		int x = (Integer) get(game, "targetX"), cell = (Integer) get(game, "cellUnits");
		stepTo(Canvas.KEY_NUM6, x + cell);
		stepTo(Emulator.RIGHT, x + 2 * cell);
		stepTo(Canvas.KEY_NUM4, x + cell);
		stepTo(Emulator.LEFT, x);

		// Key 5 fires and starts the cannon's cooldown; FIRE still adds a second shot.
		key(Canvas.KEY_NUM5);
		assertTrue("the cannon cools", (Integer) get(game, "shotCooldown") > 0);
		key(Emulator.FIRE);
		assertEquals(2, get(game, "activeShotCount"));

		// Key 0 toggles auto fire, which produces a third shot without another key press.
		key(Canvas.KEY_NUM0);
		assertTrue((Boolean) get(game, "autoFire"));
		until("a third shot", () -> (Integer) get(game, "activeShotCount") == 3);
		key(Canvas.KEY_NUM0);
		assertTrue(!(Boolean) get(game, "autoFire"));
	}

	@Test
	public void c_aShotDropsTheGroupAboveWhichExplodesOnLandingAsACombo() {
		// Column 3 is filled from row 8 to row 17 with type 1, and a shot hits row 12. The block
		// group from row 8 to row 12 drops and explodes on landing.
		until("the shots gone", () -> (Integer) get(game, "activeShotCount") == 0);
		onEventThread(() -> {
			Board.clear(game);
			for (int row = 8; row < 18; row++) {
				Board.put(game, 3, row, 1);
			}
			set(game, "score", 0);
			set(game, "typeCounts", new int[JalnerixMidlet.scoreSteps.length]);
			Board.shoot(game, 3, 12, 1);
		});
		boolean[] popup = new boolean[1];
		// The expected 105 is 5 plus 100, and typeCounts[0] and typeCounts[4] each count one. The
		// loop also notes whether popup label 4, the combo's, ever appears while waiting.
		until("the combo scored", () -> {
			for (byte label : Board.bytes(game, "popupTextIndex")) {
				popup[0] |= label == 4;
			}
			return (Integer) get(game, "score") == 5 + 100;
		});
		assertTrue("popup of the combo", popup[0]);
		int[] counts = (int[]) get(game, "typeCounts");
		assertEquals(1, counts[0]);
		assertEquals(1, counts[4]);
		// Rows 8 to 12 are emptied (type 0), and rows 13 to 17 keep type 1.
		for (int row = 8; row < 18; row++) {
			assertEquals("row " + row, row <= 12 ? 0 : 1, Board.type(game, 3, row));
		}
		// The score bar's text lags behind the score and counts up to it over several frames.
		until("the score bar counts up", () -> new String((char[]) get(game, "scoreText")).trim().equals("105"));
	}

	@Test
	public void d_theBonusItemMakesTheNextShotABombAndABombABouncingArm() {
		onEventThread(() -> Board.clear(game));
		// Bonus state 1 turns slot 2's next shot into a bomb, with popup 22 and sound 2. State 2
		// gives a bouncing bomb, with popup 18 and sound 5. State 3 gives three shots, with popup
		// 19 and sound 6.
		shootTheBonusItem(1);
		until("the slot's next shot a bomb", () -> Board.bytes(game, "shotPhase")[2] == 2);
		sound(2);
		assertEquals(22, Board.bytes(game, "popupTextIndex")[0]);

		shootTheBonusItem(2);
		until("a bouncing bomb", () -> Board.bytes(game, "shotState")[2] == 3);
		sound(5);
		assertEquals(18, Board.bytes(game, "popupTextIndex")[0]);

		shootTheBonusItem(3);
		until("the arm", () -> (Integer) get(game, "activeShotCount") == 3);
		sound(6);
		assertEquals(19, Board.bytes(game, "popupTextIndex")[0]);
		// bombs are drawn in the five tints of the shot as they cycle
		until("a bomb in its third tint", () -> Board.bytes(game, "shotFrame")[0] >= 2);
		// A changing frame counter shows that the game loop still runs after the bombs.
		int frames = (Integer) get(game, "frameCounter");
		until("the game going on", () -> (Integer) get(game, "frameCounter") != frames);
	}

	@Test
	public void e_aRipeZillerFiresItsLaserUpAndDownTheColumn() {
		until("the bombs gone", () -> (Integer) get(game, "activeShotCount") == 0);
		// Column 5 holds type 1 from row 10 to row 17, except a type 5 at row 14. Index 14 * 14 +
		// 5 = 201 is row 14, column 5 in a board 14 columns wide, and setting its timer to -1
		// makes that cell ripe.
		onEventThread(() -> {
			Board.clear(game);
			for (int row = 10; row < 18; row++) {
				Board.put(game, 5, row, row == 14 ? 5 : 1);
			}
			((short[]) get(game, "cellTimers"))[14 * 14 + 5] = -1;
			set(game, "animTimer", 20000);
		});
		// After the laser, the cells above row 14 have type 3, row 14 keeps type 5, and the cells
		// below have type 2. Popup 21 and sound 4 mark the laser.
		until("the laser", () -> (Byte) get(game, "laserColumn") == 5);
		sound(4);
		assertEquals(21, Board.bytes(game, "popupTextIndex")[0]);
		until("the beam gone", () -> (Byte) get(game, "laserColumn") == -1);
		for (int row = 10; row < 18; row++) {
			assertEquals("row " + row, row < 14 ? 3 : row == 14 ? 5 : 2, Board.type(game, 5, row));
		}
	}

	/** A bonus item at column 3, row 10, and a shot of the state falling into it. */
	private static void shootTheBonusItem(int state) {
		// The item's column, row, offset and timer and the shot are all set in a single
		// event-thread task.
		onEventThread(() -> {
			set(game, "bonusCol", (byte) 3);
			set(game, "bonusRow", (byte) 10);
			set(game, "bonusOffsetY", 0);
			set(game, "bonusTimer", 100);
			Board.shoot(game, 3, 10, state);
		});
	}

	/** Taps the key and waits until the ship rests on the column centre x (in thousandths). */
	private static void stepTo(int keyCode, int x) {
		key(keyCode);
		// Also waits for swingVelocity to reach zero, so the ship has stopped on the column and is
		// not just passing it.
		until("the ship at " + x, () -> (Integer) get(game, "shipX") == x && (Integer) get(game, "swingVelocity") == 0);
	}

	/** Waits until the sound is the one the host's player has loaded last. */
	static void sound(int index) {
		// loadedSoundIndex is a static field, so it is read from the class and not from an
		// instance.
		until("sound " + index, () -> (Integer) get(JalnerixMidlet.class, "loadedSoundIndex") == index);
	}
}
