/*
 * Checks the text and image rules the first screens use, with the real resources and the host
 * started once for the class. It covers BitmapFont widths, WrappedText wrapping, hyphenation and
 * highlight markers, SppSprites tinting and fading, GameSettings.localize, and a save and load
 * round trip of every setting. Widths are compared with the font's own measurements, not fixed
 * pixels.
 */
package jalnerix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BitmapFont;
import unnamed.DialogCanvas;
import unnamed.SppSprites;
import unnamed.WrappedText;

/** The rules the first screens rest on: font widths, wrapping, tinting, texts and settings. */
public class ScreenRulesTest {

	private static BitmapFont font;

	@BeforeClass
	public static void startTheHost() {
		Emulator.start();
		// the loader has read the settings and the texts, and the prompt reads none
		Emulator.waitFor(DialogCanvas.class);
		font = JalnerixMidlet.getFont();
	}

	@Test
	public void fontWidthsCoverTheRangeSkipUnknownCharactersAndAddLetterSpacing() {
		// A string's width is the sum of its character widths plus one spacing between neighbours
		// and none after the last. "A B" measures a + 1 + space + 1 + b.
		int a = font.charWidth('A'), b = font.charWidth('B'), space = font.charWidth(' ');
		assertEquals(1, font.getLetterSpacing());
		assertEquals(a, font.stringWidth("A"));
		assertEquals(a + 1 + b, font.stringWidth("AB"));
		assertEquals(a + 1 + space + 1 + b, font.stringWidth("A B"));
		assertEquals(0, font.stringWidth(""));

		assertTrue(font.stringWidth("!") > 0);
		assertTrue(font.stringWidth("~") > 0);
		// DEL measures zero. A Cyrillic letter outside the font is left out of stringWidth, but
		// charWidth reports the width of a space for it.
		assertEquals(0, font.stringWidth("\u007f"));
		assertEquals(font.stringWidth("AB"), font.stringWidth("A\u0416B"));
		assertEquals(space, font.charWidth('\u0416'));
		// Offset 1 and length 3 of "AB A" measure "B A".
		assertEquals(font.stringWidth("B A"), font.charsWidth("AB A".toCharArray(), 1, 3));
	}

	@Test
	public void wrappedTextBreaksAtSpacesAndLineBreaks() {
		WrappedText text = new WrappedText("AAA BBB I \n DDD", 2);
		// The space and newline around the break vanish, so "DDD" starts its own line without a
		// leading space. The height is three line heights.
		text.layout(font.stringWidth("AAA BBB") + 4, font, false);
		assertArrayEquals(new String[] { "AAA", "BBB I", "DDD" }, lines(text));
		assertEquals(3 * font.getLineHeight(), text.getHeight());
		assertEquals(font.stringWidth("BBB I"), text.getMaxLineWidth());

		// a line break right after a word ends the line after that word
		text = new WrappedText("AAA BBB\nI", 2);
		text.layout(200, font, false);
		assertArrayEquals(new String[] { "AAA BBB", "I" }, lines(text));
	}

	@Test
	public void wrappedTextHyphenatesAWordLongerThanTheLine() {
		String word = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		WrappedText text = new WrappedText(word, 2);
		// With padding 2 on each side, a width of 64 leaves at most 60 per line. Every line but
		// the last ends in a hyphen, and removing the hyphens gives back the word.
		text.layout(64, font, false);
		String[] lines = lines(text);
		assertTrue(lines.length > 2);
		String joined = "";
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i]) <= 60);
			assertEquals(i < lines.length - 1, lines[i].endsWith("-"));
			joined += i < lines.length - 1 ? lines[i].substring(0, lines[i].length() - 1) : lines[i];
		}
		assertEquals(word, joined);
	}

	@Test
	public void wrappedTextHighlightsTheLinesBetweenTheMarkers() {
		WrappedText text = new WrappedText("plain \n #HL# one \n two #/HL# \n after", 2);
		// With highlighting on, the markers are removed and the lines between them are flagged.
		// With it off, they stay as plain text.
		text.layout(200, font, true);
		assertArrayEquals(new String[] { "plain", "one", "two", "after" }, lines(text));
		assertArrayEquals(new boolean[] { false, true, true, false }, (boolean[]) Emulator.get(text, "highlighted"));

		// drawn at the alignment asked for (1: left, after the padding) and in the highlight colour (3: red)
		text = new WrappedText("#HL# I #/HL#", 2);
		text.layout(100, font, true);
		Image image = Image.createImage(100, font.getLineHeight());
		text.draw(image.getGraphics(), 0, 0, 1, 0, 3);
		// Reads the leftmost 12 columns over the full line height and looks for at least one pure
		// red pixel.
		int[] left = new int[12 * image.getHeight()];
		image.getRGB(left, 0, 12, 0, 0, 12, image.getHeight());
		assertTrue(Arrays.stream(left).anyMatch(pixel -> (pixel & 0xFFFFFF) == 0xFF0000));

		text = new WrappedText("#HL# one #/HL#", 2);
		text.layout(200, font, false);
		assertArrayEquals(new String[] { "#HL# one #/HL#" }, lines(text));
	}

	@Test
	public void tintingYieldsAPngInTheTintColour() {
		SppSprites sprites = new SppSprites("/imgs/jalnerix.spp");
		// Tinting replaces the colour in the centre of frame 0 with an opaque tint; with false and
		// no tint, the centre keeps magenta.
		assertEquals(0xFF00FF00, centre(sprites.getImage(0, 0x00FF00, true)));
		// with an alpha byte the magenta entry takes the colour by its saturation
		assertEquals(0xFF1BFE1B, centre(sprites.getImage(0, 0x641CFF1C, true)));
		assertEquals(0xFFFF00FF, centre(sprites.getImage(0, 0, false)));
		// not preloaded, the frames are read when asked for
		SppSprites onDemand = new SppSprites("/imgs/jalnerix.spp", false);
		assertNull(Emulator.get(onDemand, "pixels"));
		assertEquals(0xFF00FF00, centre(onDemand.getImage(0, 0x00FF00, true)));
		// the comic fade scales the transparency
		assertEquals(127, centre(new SppSprites("/comics/00.spp", true).getTintedImage(0, 0, false, 500)) >>> 24);
	}

	@Test
	public void localizeSwitchesFilesByPrefixAndBreaksLines() {
		// Keys with the menu. and game. prefixes come from different files, and asking for menu.ok
		// again shows the switch back. Escaped \n becomes a real line break, and an unknown key
		// gives null.
		assertEquals("OK", GameSettings.localize("menu.ok"));
		assertEquals("Pause", GameSettings.localize("game.pause"));
		assertEquals("OK", GameSettings.localize("menu.ok"));
		String text = GameSettings.localize("menu.best-res");
		assertTrue(text, text.indexOf('\n') > 0);
		assertFalse(text, text.contains("\\n"));
		assertNull(GameSettings.localize("menu.no-such-key"));
		assertEquals("Skip", GameSettings.localize("comics.break"));
	}

	@Test
	public void savedSettingsLoadBackEveryField() {
		// Every field gets a value different from its reset value, and pendingKills uses 1L << 40,
		// beyond the int range, so a field that is not saved or is narrowed fails the comparison.
		GameSettings.framesPerSecond = 77;
		GameSettings.bestCombo = 9;
		GameSettings.hasReplay = true;
		GameSettings.hasSavedGame = true;
		GameSettings.highScore = 1234;
		GameSettings.playerName = "ANNA";
		GameSettings.clientId = "CLIENT";
		GameSettings.rankScores = new int[] { 50, 40 };
		GameSettings.rankNames = new String[] { "BOB", "ANNA" };
		GameSettings.playerIndex = 1;
		GameSettings.playerRank = 2;
		GameSettings.highScoreCounts[19] = 3;
		GameSettings.pendingKills = 1L << 40;
		GameSettings.soundEnabled = false;
		GameSettings.saveSettings();

		GameSettings.bestCombo = GameSettings.highScore = GameSettings.playerIndex = GameSettings.playerRank = 0;
		GameSettings.hasReplay = GameSettings.hasSavedGame = false;
		GameSettings.playerName = GameSettings.clientId = "";
		GameSettings.rankScores = new int[0];
		GameSettings.rankNames = new String[0];
		GameSettings.highScoreCounts[19] = 0;
		GameSettings.pendingKills = 0;
		GameSettings.soundEnabled = true;
		GameSettings.framesPerSecond = 1;
		GameSettings.loadSettings();
		int framesPerSecond = GameSettings.framesPerSecond;

		assertEquals(77, framesPerSecond);
		assertEquals(9, GameSettings.bestCombo);
		assertTrue(GameSettings.hasReplay && GameSettings.hasSavedGame);
		assertEquals(1234, GameSettings.highScore);
		assertEquals("ANNA", GameSettings.playerName);
		assertEquals("CLIENT", GameSettings.clientId);
		assertArrayEquals(new int[] { 50, 40 }, GameSettings.rankScores);
		assertArrayEquals(new String[] { "BOB", "ANNA" }, GameSettings.rankNames);
		assertEquals(1, GameSettings.playerIndex);
		assertEquals(2, GameSettings.playerRank);
		assertEquals(3, GameSettings.highScoreCounts[19]);
		assertEquals(1L << 40, GameSettings.pendingKills);
		assertFalse(GameSettings.soundEnabled);
	}

	private static String[] lines(WrappedText text) {
		return (String[]) Emulator.get(text, "lines");
	}

	/**
	 * Returns the ARGB value of the single pixel at half the width and half the height.
	 */
	private static int centre(Image image) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
		return pixel[0];
	}
}
