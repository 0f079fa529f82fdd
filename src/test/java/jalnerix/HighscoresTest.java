/*
 * Drives the highscore upload and the table screens end to end against a score server process that
 * this class starts on a free local port and then uses as the JVM's HTTP proxy. Every request to
 * the fixed SERVER URL therefore reaches that process. The tests run in name order and share
 * state: the server's players, GameSettings, and the screen each test leaves on display, which the
 * next test starts from. Helpers press keys, wait for a new screen of a given type, and read
 * screen text through Emulator.get.
 */
package jalnerix;

import static jalnerix.Emulator.choose;
import static jalnerix.Emulator.get;
import static jalnerix.Emulator.key;
import static jalnerix.Emulator.onEventThread;
import static jalnerix.Emulator.until;
import static jalnerix.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.DialogCanvas;
import unnamed.TextEntryScreen;
import unnamed.TextInputCanvas;

/**
 * Upload and table against the stand-in of stubs/ScoreServer.java, started as a user starts it
 * on a free port that this JVM uses as its HTTP proxy, as the README's start command does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighscoresTest {

	/**
	 * The host is never resolved here: with http.proxyHost set, the URL goes to the proxy, which
	 * gets the path and query from it.
	 */
	private static final String SERVER = "http://scores.example/mobile/zzzupload.php";
	private static Process server;
	private static int port;

	@BeforeClass
	public static void startTheStandIn() throws Exception {
		// The port is chosen once and used both as the server process's argument and, through
		// proxy, as the JVM's proxy port.
		port = freePort();
		// Runs the server's single source file with the java launcher of the JDK running these
		// tests, and writes its output and errors to one log under target.
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/ScoreServer.java", "" + port).redirectErrorStream(true)
				.redirectOutput(new File("target/score-server.log")).start();
		// Polls with plain TCP connects until one succeeds, so that the seeding requests below
		// cannot reach a port nothing listens on yet.
		until("the stand-in", () -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		proxy(port);
		// eleven other players ahead, BOB among them
		for (int i = 1; i <= 11; i++) {
			// Player i registers under client id Ci, then submits 1000 times i. BOB (C11) leads
			// with 11000 and P1 is last with 1000, so a score of 500 ranks twelfth.
			String name = i == 11 ? "BOB" : "P" + i;
			request("?clientid=C" + i + "&name=" + name);
			request("?clientid=C" + i + "&score=" + (1000 * i) + "&kills=1");
		}
	}

	@AfterClass
	public static void stopTheStandIn() {
		// Test d already destroys and waits for the process; calling destroy on a process that has
		// ended has no effect.
		server.destroy();
	}

	@Test
	public void a_uploadAsksANameCancelsOrRefusesOneTakenThenShowsTheTableWithThePlayersRow() {
		// First round: after the score dialog, the left soft key opens name entry. OK with no
		// character keeps that entry, and the right soft key cancels back to the menu.
		Emulator.toMainMenu(false);
		GameSettings.highScore = 500;
		onEventThread(() -> Emulator.midlet().showGameMenu(500));
		waitFor(DialogCanvas.class);
		key(Emulator.LEFT_SOFT);
		TextInputCanvas entry = waitFor(TextInputCanvas.class);
		key(Emulator.LEFT_SOFT);
		Emulator.sleep(300);
		assertSame("OK needs a character", entry, Emulator.current());
		key(Emulator.RIGHT_SOFT);
		assertEquals("New game", ((String[]) get(waitFor(MenuCanvas.class), "labels"))[0]);

		onEventThread(() -> Emulator.midlet().showGameMenu(500));
		waitFor(DialogCanvas.class);
		key(Emulator.LEFT_SOFT);
		entry = waitFor(TextInputCanvas.class);

		// Multi-tap entry: two presses of 2 give B and three of 6 give O, so the keys spell BOB.
		type(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6,
				Canvas.KEY_NUM2, Canvas.KEY_NUM2);
		key(Emulator.LEFT_SOFT);
		// C11 already holds BOB, so the server refuses the name and a new entry screen asks again.
		// The name is stored before that answer arrives.
		TextInputCanvas again = waitForOther(entry, TextInputCanvas.class);
		assertEquals("BOB", GameSettings.playerName);
		assertTrue(lines(again).toString(), lines(again).toString().contains("another player"));

		// LEFT deletes the last letter, leaving BO. Four presses of 9 give Z, which counts in
		// inputLength only once the multi-tap pause has passed, bringing it to 3.
		key(Emulator.LEFT);
		type(Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM9);
		until("a pause takes the letter", () -> (Integer) get(again, "inputLength") == 3);
		key(Emulator.LEFT_SOFT);
		// The table shows ten rows: BOB first, then P10 down to P2 as row 10. It then shows "..."
		// and the player's own row, marked with an arrow, at rank 12 with 500.
		DialogCanvas table = waitFor(DialogCanvas.class);
		assertEquals("BOZ", GameSettings.playerName);
		List<String> lines = lines(table);
		assertEquals("1. BOB", lines.get(0));
		assertTrue(lines.toString(), lines.containsAll(Arrays.asList("10. P2", "...", "-> 12. BOZ", "500")));
		assertEquals(12, GameSettings.playerRank);
	}

	@Test
	public void b_highscoresShowTheCachedTableUntilReload() throws Exception {
		// Leaves test a's table for the menu. A new player then outscores everyone on the server,
		// but the first Highscores view still comes from the cache until the left soft key reloads
		// it.
		key(Emulator.RIGHT_SOFT);
		request("?clientid=C0&name=NEW");
		request("?clientid=C0&score=99999");
		DialogCanvas cached = (DialogCanvas) choose("Highscores");
		assertEquals("1. BOB", lines(cached).get(0));
		key(Emulator.LEFT_SOFT);
		DialogCanvas reloaded = waitForOther(cached, DialogCanvas.class);
		assertEquals("1. NEW", lines(reloaded).get(0));
		key(Emulator.RIGHT_SOFT);
		waitFor(MenuCanvas.class);
	}

	@Test
	public void c_theLoadingScreenCancelsAndASecondRequestMeanwhileWaits() throws Exception {
		// A socket that accepts connections and never answers, so a highscores request stays on
		// its loading screen.
		try (ServerSocket silent = new ServerSocket(0)) {
			List<Socket> accepted = new ArrayList<Socket>();
			// Keeps each accepted connection open in the list. Once silent is closed, accept
			// throws and the loop ends.
			Thread acceptor = new Thread(() -> {
				try {
					while (true) {
						accepted.add(silent.accept());
					}
				} catch (Exception closed) {
				}
			});
			acceptor.start();
			proxy(silent.getLocalPort());
			// An empty cached ranking makes Highscores fetch from the server instead of showing
			// the cache.
			GameSettings.rankNames = new String[0];
			choose("Highscores");
			waitFor(TitleCanvas.class);
			// The loading screen is a TitleCanvas with a pending MIDlet and a Cancel command.
			// Cancelling returns to the menu while the request itself keeps running.
			assertTrue(Emulator.midlet().hasPendingMidlet());
			assertEquals("Cancel", Emulator.midlet().getCancelText());
			key(Emulator.RIGHT_SOFT);
			waitFor(MenuCanvas.class);

			// the game menu's command (7) again while a request runs
			choose("Highscores");
			TitleCanvas loading = waitFor(TitleCanvas.class);
			// Command 7 sent while that first request is still running gets a "Please wait" dialog
			// instead of a second request.
			onEventThread(() -> Emulator.midlet().actionPerformed(7, null, null));
			DialogCanvas wait = waitForOther(loading, DialogCanvas.class);
			assertTrue(lines(wait).toString(), lines(wait).toString().contains("Please wait"));
			// the right soft key of a dialog with OK alone does nothing, and OK still goes back
			key(Emulator.RIGHT_SOFT);
			key(Emulator.FIRE);
			waitFor(MenuCanvas.class);
			// Closing the listener and every accepted socket ends the connection the running
			// request holds.
			silent.close();
			for (Socket socket : accepted) {
				socket.close();
			}
		}
		// the request that ran on fails once its connection is gone
		assertTrue((Boolean) get(waitFor(DialogCanvas.class), "isError"));
		key(Emulator.LEFT_SOFT);
		waitFor(MenuCanvas.class);
		// The uploading flag is cleared once the failed request has been handled, so a later
		// request is not told to wait.
		assertTrue(!(Boolean) get(Emulator.midlet(), "uploading"));
	}

	@Test
	public void d_withTheStandInStoppedTheErrorShowsTheReasonAndItsHelp() throws Exception {
		// Points the proxy back at the server's port after test c, then kills the process and
		// waits for it to exit, so the connection is refused and does not hang.
		proxy(port);
		server.destroy();
		server.waitFor();
		GameSettings.rankNames = new String[0];
		DialogCanvas error = (DialogCanvas) choose("Highscores");
		String text = String.join(" ", lines(error));
		assertTrue(text, text.startsWith("The highscore server did not answer:") && text.contains("REFUSED"));
		assertTrue((Boolean) get(error, "isError"));

		// The right soft key of the error dialog opens a help text, and the help dialog's left
		// soft key returns to the menu.
		key(Emulator.RIGHT_SOFT);
		DialogCanvas help = waitForOther(error, DialogCanvas.class);
		assertTrue(lines(help).toString(), lines(help).toString().contains("The highscore table lives on a server."));
		key(Emulator.LEFT_SOFT);
		waitFor(MenuCanvas.class);
	}

	@Test
	public void e_nameEntriesAndDialogsTakeTheCallersLimitsCommandsAndButtons() {
		// Builds the screens directly, to check that they use the limits, command ids and button
		// labels passed to them.
		JalnerixMidlet midlet = Emulator.midlet();
		// two to four characters; OK to the main menu (9), Cancel to the game menu (18)
		onEventThread(() -> new TextInputCanvas(midlet, "T", "Name", "OK", "Cancel", midlet, 9, 18, "ABCDEFGHIJKL", 2, 4));
		TextInputCanvas entry = waitFor(TextInputCanvas.class);
		// The entry starts with four characters, the maximum given, taken from the start of the
		// allowed alphabet.
		assertEquals("ABCD", new String((char[]) get(entry, "inputChars"), 0, (Integer) get(entry, "inputLength")));
		// Three LEFT presses leave one character, below the minimum of two, so OK keeps the entry.
		// One more letter makes two, and OK then runs command 9.
		type(Emulator.LEFT, Emulator.LEFT, Emulator.LEFT, Emulator.LEFT_SOFT);
		Emulator.sleep(300);
		assertSame("OK needs two characters", entry, Emulator.current());
		key(Canvas.KEY_NUM2);
		until("a pause takes the letter", () -> (Integer) get(entry, "inputLength") == 2);
		key(Emulator.LEFT_SOFT);
		assertEquals("Game", ((String[]) get(waitFor(MenuCanvas.class), "labels"))[0]);

		// the same with the other version's entry screen, which has no OK here: its key is ignored
		onEventThread(() -> new TextEntryScreen(midlet, "T", "Name", null, "Back", midlet, 18, 9, "ABCDEFGHIJKL", 2, 4));
		TextEntryScreen other = waitFor(TextEntryScreen.class);
		// This screen also starts at the maximum length of four. Its OK key, passed as null, does
		// nothing, and the right soft key runs its command 9.
		assertEquals(4, get(other, "inputLength"));
		type(Emulator.LEFT_SOFT, Emulator.RIGHT_SOFT);
		assertEquals("Game", ((String[]) get(waitFor(MenuCanvas.class), "labels"))[0]);

		// a dialog with a right button alone: fire is ignored, the right key runs its command (9)
		onEventThread(() -> new DialogCanvas(midlet, null, "Back only", null, "Back", midlet, 0, 9, false, false, false));
		DialogCanvas dialog = waitFor(DialogCanvas.class);
		type(Emulator.FIRE, Emulator.RIGHT_SOFT);
		waitForOther(dialog, MenuCanvas.class);
	}

	/**
	 * Presses the keys one after another through Emulator.key.
	 */
	private static void type(int... keyCodes) {
		for (int keyCode : keyCodes) {
			key(keyCode);
		}
	}

	/**
	 * waitFor alone would return the screen already shown if it has the same type, for example one
	 * entry screen replaced by another. This first waits for a different object of the type to be
	 * current.
	 */
	private static <T> T waitForOther(Object old, Class<T> type) {
		until("a new " + type.getSimpleName(), () -> Emulator.current() != old && type.isInstance(Emulator.current()));
		return waitFor(type);
	}

	/**
	 * A DialogCanvas keeps its text in a textView field and the other screens in textLines; both
	 * hold their wrapped lines in a lines array.
	 */
	private static List<String> lines(Object screen) {
		Object text = get(screen, screen instanceof DialogCanvas ? "textView" : "textLines");
		return Arrays.asList((String[]) get(text, "lines"));
	}

	/**
	 * Sets JVM-wide properties, which the default proxy selection reads for each HTTP connection
	 * opened afterwards.
	 */
	private static void proxy(int proxyPort) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + proxyPort);
	}

	/**
	 * Reads the answer to its end, so the server has handled each seeding request before the next
	 * one is sent.
	 */
	private static void request(String query) throws Exception {
		try (InputStream in = new URL(SERVER + query).openStream()) {
			while (in.read() >= 0) {
			}
		}
	}

	/**
	 * Binding port 0 lets the system pick a free port; the socket is closed again and only the
	 * number is kept.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
