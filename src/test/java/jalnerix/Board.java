package jalnerix;

import static jalnerix.Emulator.get;
import static jalnerix.Emulator.set;

import java.util.Arrays;

/**
 * Sets up a game's board for a test through the fields GameCanvas keeps it in. Call it on the
 * event thread (Emulator.onEventThread) while the game runs, or on a game that is not shown.
 */
final class Board {

	/**
	 * A board in play with one jalnerix, in the bottom right corner (an empty board is a cleared
	 * level): the ship on column 7, no shots, coins, growing columns, laser or bonus item.
	 */
	static void clear(GameCanvas game) {
		Arrays.fill(bytes(game, "cells"), (byte) 0);
		Arrays.fill((short[]) get(game, "cellTimers"), Short.MAX_VALUE);
		for (String name : new String[] { "columnTopRow", "fallRow", "fallCombo", "popupTextIndex" }) {
			Arrays.fill(bytes(game, name), (byte) -1);
		}
		Arrays.fill(bytes(game, "coinActive"), (byte) 0);
		Arrays.fill(bytes(game, "shotState"), (byte) 0);
		Arrays.fill(bytes(game, "shotPhase"), (byte) 1);
		Arrays.fill(bytes(game, "shotFrame"), (byte) 0);
		Arrays.fill((int[]) get(game, "shotLastCell"), -1);
		set(game, "freeShotSlots", new byte[] { 0, 1, 2 });
		for (String name : new String[] { "coinCount", "blockCount", "activeShotCount", "swingVelocity" }) {
			set(game, name, 0);
		}
		set(game, "gamePhase", 3);
		set(game, "shipX", get(game, "targetX"));
		set(game, "bonusTimer", -1);
		set(game, "laserColumn", (byte) -1);
		set(game, "bufferValid", false);
		put(game, 13, 17, 1);
	}

	/** A jalnerix of the type resting in its cell. */
	static void put(GameCanvas game, int col, int row, int type) {
		bytes(game, "cells")[row * 14 + col] = (byte) (type << 5 | (Integer) get(game, "halfCell") - 1);
		set(game, "blockCount", (Integer) get(game, "blockCount") + 1);
	}

	static int type(GameCanvas game, int col, int row) {
		return (bytes(game, "cells")[row * 14 + col] & 0xff) >>> 5;
	}

	/**
	 * Shot slot 2, taken off the free stack as fireShot takes it, falling into the cell from just
	 * above its centre; state 1 is a shot, 2 a bomb, 3 a bouncing bomb.
	 */
	static void shoot(GameCanvas game, int col, int row, int state) {
		int cell = (Integer) get(game, "cellSize");
		((int[]) get(game, "shotX"))[2] = (col * cell + cell / 2) * 1000;
		((int[]) get(game, "shotY"))[2] = (row * cell + cell / 2 - 2) * 1000;
		((int[]) get(game, "shotVelocityX"))[2] = 0;
		((int[]) get(game, "shotVelocityY"))[2] = 1333;
		((int[]) get(game, "shotLastCell"))[2] = -1;
		((int[]) get(game, "shotTimer"))[2] = 60;
		bytes(game, "shotState")[2] = (byte) state;
		bytes(game, "shotPhase")[2] = (byte) state;
		set(game, "freeShotSlots", new byte[] { -1, 0, 1 });
		set(game, "activeShotCount", 1);
	}

	static byte[] bytes(GameCanvas game, String name) {
		return (byte[]) get(game, name);
	}
}
