import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Completing a game: a best over 555, once its intro has been seen, completes it on entering the
 * lab and unlocks the items that go with the number of games completed.
 */
public class CompletionTest {

	@Test
	public void aBestOver555CompletesTheGameAndUnlocksItsItems() {
		Host.start();
		GameMenu.stageProgress[2] = 1;
		// 556 is over 555 and completes the game. Exactly 555, below, does not.
		GameMenu.scores[2] = 556;
		GameMenu.stageProgress[3] = 1;
		GameMenu.scores[3] = 555;
		Host.toLab();
		assertEquals(2, GameMenu.stageProgress[2]);
		assertEquals(1, GameMenu.stageProgress[3]);
		assertEquals(11, MenuController.phase);
		assertEquals(2, GameMenu.itemStates[10]);
		assertEquals(1, GameMenu.itemStock[10]);
		assertEquals(2, GameMenu.itemStates[23]);
		assertEquals(2, GameMenu.itemStates[24]);
		// Entry 5 stays closed until all five games are completed.
		while (MenuController.dialogActive) {
			Host.press(-5);
		}
		// Left from entry 0 reaches entry 5, as in Host.toEarthRoom. Fire there must not leave
		// mode 1.
		Host.press(-3);
		Host.press(-5);
		assertEquals(1, MenuController.mode);
		assertEquals(false, MenuController.dialogActive);
	}
}
