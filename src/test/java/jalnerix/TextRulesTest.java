/*
 * Checks JalnerixMidlet's text helpers against fixed examples: apostrophe digit grouping,
 * right-aligned numbers written into a shared char buffer, replacing every match of a search
 * string, and choosing an audio content type from a file extension.
 */
package jalnerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The text rules that the score bar, the ranking table, every dialog and the sound loader rest on. */
public class TextRulesTest {

	@Test
	public void scoreToStringGroupsDigitsInThrees() {
		assertEquals("0", JalnerixMidlet.scoreToString(0));
		assertEquals("999", JalnerixMidlet.scoreToString(999));
		// 1000 is the smallest value that gets a separator.
		assertEquals("1'000", JalnerixMidlet.scoreToString(1000));
		assertEquals("1'234'567", JalnerixMidlet.scoreToString(1234567));
	}

	@Test
	public void intToStrRightAlignsAndBlanksOldDigits() {
		char[] buffer = "#9999999#".toCharArray();
		// The field covers indexes 1 to 7, so both '#' marks must survive; 42 fills the last two
		// cells and spaces replace the old nines.
		JalnerixMidlet.intToStr(42, buffer, -1, 1, 7);
		assertEquals("#     42#", new String(buffer));
		JalnerixMidlet.intToStr(0, buffer, -1, 1, 7);
		assertEquals("#      0#", new String(buffer));
		JalnerixMidlet.intToStr(1234567, buffer, -1, 1, 7);
		assertEquals("#1234567#", new String(buffer));
	}

	@Test
	public void replaceParamReplacesEveryOccurrence() {
		assertEquals("a1b1", JalnerixMidlet.replaceParam("a${X}b${X}", "${X}", "1"));
		// Any search text works, not only ${...} placeholders.
		assertEquals("A%20B%20C", JalnerixMidlet.replaceParam("A B C", " ", "%20"));
		assertEquals("none", JalnerixMidlet.replaceParam("none", "${X}", "1"));
	}

	@Test
	public void audioContentTypeFollowsTheExtension() {
		assertEquals("audio/midi", JalnerixMidlet.getContentTypeAudioFile("/snds/title.mid"));
		assertEquals("audio/amr", JalnerixMidlet.getContentTypeAudioFile("a.amr"));
		assertEquals("audio/wav", JalnerixMidlet.getContentTypeAudioFile("a.wav"));
		// Only the mid, amr and wav extensions are accepted.
		try {
			JalnerixMidlet.getContentTypeAudioFile("a.mp3");
			fail("an unknown extension must be refused");
		} catch (IllegalArgumentException expected) {
		}
	}
}
