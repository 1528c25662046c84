/*
 * Checks where Common.insertCRs breaks long lines.
 */
package DataStructures;

import static org.junit.Assert.*;

import DataStructures.Supporting.Common;

import org.junit.Test;

public class CommonTest {

	@Test(timeout = 10000)
	public void insertCRsCutsWordsLongerThanALine() {
		String word = "x".repeat(90);
		assertEquals(word.substring(0, 80) + "\n" + word.substring(80), Common.insertCRs(word));
		// A wrapped line begins with a space, so only 79 characters of the word fit on it.
		assertEquals("short\n " + word.substring(0, 79) + "\n" + word.substring(79),
				Common.insertCRs("short " + word));
		String half = "y".repeat(50);
		// The two halves plus the space make 101 characters, so the break falls at the space.
		assertEquals(half + "\n " + half, Common.insertCRs(half + " " + half));
	}
}
