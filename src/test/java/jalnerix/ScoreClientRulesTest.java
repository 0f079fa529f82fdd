/*
 * Checks how ScoreClient parses the server's answers, using an in-process HttpServer set as the
 * JVM's HTTP proxy. Each test sets answer to the body to send and reads asked for the request URI
 * that came in. A '|' in answer splits the body into chunks written 300 ms apart, while the
 * declared length counts the whole body without the bars. The host is started first and its first
 * dialog awaited, so GameSettings has been loaded before any client is built.
 */
package jalnerix;

import static jalnerix.Emulator.get;
import static jalnerix.Emulator.onEventThread;
import static jalnerix.Emulator.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import unnamed.DialogCanvas;

/** How ScoreClient reads the server's answers, from a server that answers what each test sets. */
public class ScoreClientRulesTest {

	private static HttpServer server;
	/**
	 * Volatile because tests write answer and read asked, while the server's handler thread does
	 * the opposite.
	 */
	private static volatile String answer;
	private static volatile String asked;

	@BeforeClass
	public static void startTheHostAndAServer() throws IOException {
		Emulator.start();
		waitFor(DialogCanvas.class);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked = exchange.getRequestURI().toString();
			// The length sent in the headers is the UTF-8 length of the body with the bars
			// removed, so it matches what the chunks add up to.
			byte[] body = answer.replace("|", "").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			// a '|' splits the answer into parts sent apart, as packets that come late
			String[] parts = answer.split("\\|");
			for (int i = 0; i < parts.length; i++) {
				if (i > 0) {
					LockSupport.parkNanos(300_000_000L);
				}
				exchange.getResponseBody().write(parts[i].getBytes(StandardCharsets.UTF_8));
				exchange.getResponseBody().flush();
			}
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@AfterClass
	public static void stopTheServer() {
		server.stop(0);
	}

	@Test(timeout = 20000)
	public void registerTakesTheNameOnAPositiveCodeOnly() throws IOException {
		// The name is sent percent-encoded: & becomes %26, the space %20 and + %2B.
		ScoreClient client = new ScoreClient("ANN&B C+", 100, new int[20], null);
		// Register codes: -1 fails, a positive code such as 5 succeeds, a bare 0 fails, and 0
		// followed by a text throws that text.
		answer = "-1\n";
		assertFalse(client.register());
		assertTrue(asked, asked.endsWith("?clientid=" + GameSettings.clientId + "&name=ANN%26B%20C%2B"));
		answer = "5\n";
		assertTrue(client.register());
		answer = "0\n";
		assertFalse("a code 0 that the server ends the answer after", client.register());
		answer = "0\nNAME REFUSED\n";
		try {
			client.register();
			fail("a code 0 with a text is an error");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("NAME REFUSED"));
		}
	}

	@Test
	public void aRankingReadsItsRowsAndThePlayersOwnEntryAfterThem() throws IOException {
		GameSettings.pendingKills = 3;
		ScoreClient client = new ScoreClient("ME", 100, new int[20], null);
		// The ranking answer is a row count, then rank, name and score for each row, then a flag.
		// Flag 1 is followed by the player's own rank, name and score, which become an extra row.
		// Here that gives three names, myIndex 2 and myRank 57.
		answer = "2\n1\nA\n900\n2\nB\n800\n1\n57\nME\n10\n";
		assertTrue(client.submitScore());
		// Pending kills are sent with the score and cleared only after a successful answer.
		assertTrue(asked, asked.contains("&score=100&kills=3"));
		assertEquals("sent kills are cleared", 0, GameSettings.pendingKills);
		assertArrayEquals(new String[] { "A", "B", "ME" }, client.names);
		assertArrayEquals(new int[] { 900, 800, 10 }, client.scores);
		assertEquals(2, client.myIndex);
		assertEquals(57, client.myRank);

		client = new ScoreClient("ME", 100, new int[20], null);
		// With flag 0, the player's row is found by name in the list: ME is row 0, so its rank is
		// 1.
		answer = "2\n1\nME\n900\n2\nB\n800\n0\n";
		assertTrue(client.queryRank());
		assertArrayEquals(new String[] { "ME", "B" }, client.names);
		assertEquals(0, client.myIndex);
		assertEquals(1, client.myRank);

		// a rank beyond the rows read goes to the last row; a line that comes in two parts is read whole
		answer = "2\n1\nA\n9|00\n7\nB\n800\n0\n";
		assertTrue(client.queryRank());
		assertArrayEquals(new String[] { "A", "B" }, client.names);
		assertArrayEquals(new int[] { 900, 800 }, client.scores);
	}

	@Test
	public void aRankingOfNoRowsIsAnErrorWithTheServersText() {
		GameSettings.pendingKills = 3;
		ScoreClient client = new ScoreClient("ME", 100, new int[20], null);
		// No rows makes queryRank return false, while submitScore throws with the server's text
		// and leaves pendingKills unchanged.
		answer = "0\nNO SCORES YET\n";
		try {
			assertFalse(client.queryRank());
			client.submitScore();
			fail("no rows is an error");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("NO SCORES YET"));
		}
		assertEquals("kills kept for the next upload", 3, GameSettings.pendingKills);
	}

	@Test
	public void theRankingTextMarksThePlayerAndGivesTheRealRankBelowTheList() {
		// Scores show an apostrophe as thousands separator (1900 as 1'900) and rows are separated
		// by dashes. A player beyond the list gets "..." and its own row with its real rank; the
		// player's name is shown in upper case.
		GameSettings.rankNames = new String[] { "A", "B", "Me" };
		GameSettings.rankScores = new int[] { 1900, 800, 10 };
		GameSettings.playerIndex = 2;
		GameSettings.playerRank = 57;
		assertEquals(Arrays.asList("1. A", "1'900", "-----", "2. B", "800", "-----", "...", "-----", "-> 57. ME", "10"),
				cachedTable());

		// When the player is inside the list, its row is marked in place and no "..." line
		// follows.
		GameSettings.rankNames = new String[] { "ME", "B" };
		GameSettings.rankScores = new int[] { 900, 800 };
		GameSettings.playerIndex = 0;
		GameSettings.playerRank = 1;
		assertEquals(Arrays.asList("-> 1. ME", "900", "-----", "2. B", "800"), cachedTable());
	}

	/** The table that the game menu's highscores command (7) shows from the cache, and back. */
	private static List<String> cachedTable() {
		// Keeps the current screen, so the wait below needs a DialogCanvas that is a new object
		// and not an older dialog.
		Displayable before = Emulator.current();
		onEventThread(() -> Emulator.midlet().actionPerformed(7, null, null));
		Emulator.until("the table", () -> Emulator.current() != before && Emulator.current() instanceof DialogCanvas);
		DialogCanvas table = waitFor(DialogCanvas.class);
		List<String> lines = Arrays.asList((String[]) get(get(table, "textView"), "lines"));
		Emulator.key(Emulator.RIGHT_SOFT);
		waitFor(MenuCanvas.class);
		return lines;
	}
}
