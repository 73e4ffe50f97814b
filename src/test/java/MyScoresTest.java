import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** My scores: the best of each of the five games and their total. */
public class MyScoresTest {

	@Test
	public void showsTheFiveBestsAndTheirTotal() {
		Host.start();
		int[] best = { 11, 22, 33, 44, 55 };
		System.arraycopy(best, 0, GameMenu.scores, 0, 5);
		Host.press('5');
		Host.press(-5);
		String text = Host.screen().text();
		for (int i = 0; i < 5; i++) {
			// The check is "> 0", as each line starts with a label before " : ".
			assertTrue(text, text.indexOf(" : " + best[i] + "\n") > 0);
		}
		// The total is 11 + 22 + 33 + 44 + 55 = 165.
		assertTrue(text, text.indexOf(" : 165\n") > 0);
	}
}
