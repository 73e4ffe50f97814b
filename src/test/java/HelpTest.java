import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help pages: right and fire page on, left pages back, both wrap over the ten pages. */
public class HelpTest {

	private static void showsPage(int page) {
		assertEquals(page - 1, GameMenu.helpPage);
		String text = Host.screen().text();
		assertTrue(text, text.startsWith("Help page " + page + "\n"));
	}

	@Test
	public void pagesForwardAndBackAndWrap() {
		Host.start();
		// '3' on the main menu opens the help.
		Host.press('3');
		showsPage(1);
		Host.press(-4);
		showsPage(2);
		Host.press(-5);
		showsPage(3);
		// Two lefts go from page 3 back to 1; a third wraps round to 10.
		Host.press(-3);
		Host.press(-3);
		showsPage(1);
		Host.press(-3);
		showsPage(10);
		Host.press(-4);
		showsPage(1);
	}
}
