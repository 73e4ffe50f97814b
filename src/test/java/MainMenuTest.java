/*
 * Drives the main menu only through key presses and checks the screen state each row sets, that
 * the lab row can be entered and left, and that key '6' asks to exit and the running MIDlet is
 * then no longer a Julta.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu: the cursor, each row's screen, and the exit. */
public class MainMenuTest {

	@Test
	public void theCursorWrapsEachRowOpensItsScreenAndExitEndsTheMidlet() {
		Host.start();
		Host.press(-1);
		// One -1 press gives choice 5, and two -2 presses from there give 1.
		assertEquals(5, GameMenu.mainMenuChoice);
		Host.press(-2);
		Host.press(-2);
		assertEquals(1, GameMenu.mainMenuChoice);
		Host.press(-5);
		assertEquals(3, GameMenu.screenState);
		Host.backToMenu();

		// screens[0] is never read: row r is picked with key '1' + r, so keys '2', '3' and '4'
		// expect states 3, 4 and 5.
		int[] screens = { 0, 3, 4, 5 };
		for (int row = 1; row < 4; row++) {
			Host.press('1' + row);
			assertEquals(screens[row], GameMenu.screenState);
			Host.backToMenu();
		}
		Host.toLab();
		Host.backToMenu();

		Host.press('6');
		assertTrue(GameMenu.exitRequested);
		// The exit is not checked at once: the test polls for up to 5000 ms until the current
		// MIDlet has changed.
		Host.waitFor("the MIDlet to end", 5000, new Host.Until() {
			boolean met() {
				return !(MIDletBridge.getCurrentMIDlet() instanceof Julta);
			}
		});
	}
}
