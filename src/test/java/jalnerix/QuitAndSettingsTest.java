/*
 * Starts the host and cancels the sound prompt, skips the opening comic, quits with the back key,
 * then starts the MIDlet again in the same emulator. Test b continues from the main menu that test
 * a reaches. Before the restart it resets GameSettings' static fields by hand, so its assertions
 * can only pass on values loaded from storage.
 */
package jalnerix;

import static jalnerix.Emulator.key;
import static jalnerix.Emulator.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import unnamed.DialogCanvas;

/** Cancel at the sound prompt, skip the comic, quit with the back key, and start again. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuitAndSettingsTest {

	@Test
	public void a_cancelTurnsSoundOffAndFireSkipsTheComic() {
		Emulator.start();
		waitFor(DialogCanvas.class);
		// The right soft key on the first dialog is Cancel: sound goes off and no player is
		// created.
		key(Emulator.RIGHT_SOFT);
		ComicsScreen comic = waitFor(ComicsScreen.class);
		assertFalse(GameSettings.soundEnabled);
		assertNull(Emulator.get(JalnerixMidlet.class, "currentPlayer"));

		key(Emulator.FIRE);
		waitFor(MenuCanvas.class);
		assertTrue("skipped before the second page", (Integer) Emulator.get(comic, "pageIndex") >= 11);
	}

	@Test
	public void b_backKeyQuitsSavingTheSettingsAndTheNextStartLoadsThem() {
		JalnerixMidlet first = Emulator.midlet();
		String clientId = GameSettings.clientId;
		GameSettings.playerName = "ANNA";
		GameSettings.highScore = 4321;
		GameSettings.highScoreCounts[2] = 5;
		GameSettings.rankNames = new String[] { "ANNA", "BOB" };
		GameSettings.rankScores = new int[] { 4321, 99 };
		GameSettings.playerRank = 1;
		GameSettings.playerIndex = 0;

		// The back key on the main menu ends the MIDlet and saves the settings. within allows up
		// to 10 seconds for the bridge to report a different current MIDlet.
		key(Emulator.BACK);
		Emulator.within(10000, "the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != first);
		MIDlet after = MIDletBridge.getCurrentMIDlet();
		assertFalse("the MIDlet has ended", after instanceof JalnerixMidlet);

		// a new start, with the values a fresh JVM would have
		GameSettings.clientId = null;
		GameSettings.playerName = "";
		GameSettings.highScore = 0;
		GameSettings.highScoreCounts = new int[20];
		GameSettings.rankNames = new String[0];
		GameSettings.rankScores = new int[0];
		GameSettings.playerRank = GameSettings.playerIndex = -1;
		GameSettings.soundEnabled = true;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor(DialogCanvas.class);
		assertNotSame(first, Emulator.midlet());

		assertEquals(clientId, GameSettings.clientId);
		assertEquals("ANNA", GameSettings.playerName);
		assertEquals(4321, GameSettings.highScore);
		assertEquals(5, GameSettings.highScoreCounts[2]);
		assertArrayEquals(new String[] { "ANNA", "BOB" }, GameSettings.rankNames);
		assertArrayEquals(new int[] { 4321, 99 }, GameSettings.rankScores);
		assertEquals(1, GameSettings.playerRank);
		assertEquals(0, GameSettings.playerIndex);
		// Sound stays off because test a turned it off and that value was saved, although it was
		// set back to true above.
		assertFalse("sound stays off", GameSettings.soundEnabled);
	}
}
