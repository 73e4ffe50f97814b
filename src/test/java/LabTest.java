import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The lab: choosing a game, its intro the first time, the character grid with owned and locked
 * characters, and the card screen with its tip.
 */
public class LabTest {

	@Test
	public void aGamesIntroLeadsToTheGridWhoseOwnedCharacterOpensTheCard() {
		Host.start();
		// Progress 0 makes entry 1 show its intro, which comes only the first time; reading it
		// sets the progress to 1.
		GameMenu.stageProgress[1] = 0;
		Host.toLab();
		Host.press(-4);
		assertEquals(1, MenuController.menuIndex);
		Host.press(-5);
		assertTrue(MenuController.dialogActive);
		assertEquals(6, MenuController.phase);
		assertTrue(Host.screen().text().indexOf("First avoid\n") >= 0);
		Host.press(-5);
		Host.frames(2);
		assertEquals(2, MenuController.mode);
		assertEquals(1, GameMenu.stageProgress[1]);

		assertTrue(Host.screen().text().indexOf("Slot 0 owned\n") >= 0);
		Host.press(-4);
		String locked = Host.screen().text();
		assertTrue(locked, locked.startsWith("Doctor\n") && locked.indexOf("How to unlock slot 1\n") >= 0);
		// Fire on a locked slot does nothing: the grid stays open in mode 2.
		Host.press(-5);
		assertEquals(2, MenuController.mode);

		// Left goes back to the owned slot 0, whose card fire opens (mode 3).
		Host.press(-3);
		Host.frames(2);
		Host.press(-5);
		assertEquals(3, MenuController.mode);
		String card = Host.screen().text();
		assertTrue(card, card.indexOf("card tip ") >= 0);
	}
}
