/*
 * Reaches menu parts through the game's keys: the soft key drawing, the info submenu, the lab
 * after stepping back from the grid and the card, and the spaceship room menu. @Before starts the
 * host and returns to the main menu, so every test begins from the same screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Menu parts that nothing reached before, opened through the game's own keys. */
public class MenuEntriesTest {

	@Before
	public void toTheMainMenu() {
		Host.start();
		Host.backToMenu();
	}

	/**
	 * The condition holds once GameCanvas2 shows the given state and loading has finished, for
	 * screens that are reached through a load.
	 */
	private static Host.Until screen(final int state) {
		return new Host.Until() {
			boolean met() {
				return GameCanvas2.screenState == state && !GameCanvas.showLoading;
			}
		};
	}

	@Test
	public void theMainMenuDrawsItsSoftKeyLabel() {
		// The soft keys are drawn into a 240x320 offscreen image. Two side-by-side pixels are read
		// at x 90 and 91, y 320 - 5 - 16 + 1 = 300, and drawing is shown by their differing.
		Image image = Image.createImage(240, 320);
		Util.setGraphics(image.getGraphics());
		GameMenu.paintSoftKeys();
		int[] pixel = new int[2];
		// The centre label, key_info image 2, is 60 wide and sits 5 above the bottom.
		image.getRGB(pixel, 0, 2, 90, 320 - 5 - 16 + 1, 2, 1);
		assertNotEquals(pixel[0], pixel[1]);
	}

	@Test
	public void rowFourOpensTheInfoSubmenuWithScoresAndMoneyInfo() {
		// Key '5' gives state 6, and fire gives 20. From the main menu again, one -2 press before
		// fire picks the next entry, state 40.
		Host.press('5');
		assertEquals(6, GameMenu.screenState);
		Host.press(-5);
		assertEquals(20, GameMenu.screenState);
		Host.backToMenu();
		Host.press('5');
		Host.press(-2);
		Host.press(-5);
		assertEquals(40, GameMenu.screenState);
	}

	@Test
	public void theLabComesBackDrawnFromTheGridAndTheCard() {
		// With progress 1 for entry 0, fire goes straight to the grid, with no first-time intro
		// like the one LabTest meets at progress 0.
		GameMenu.stageProgress[0] = 1;
		Host.toLab();
		Host.press(-5);
		Host.labMode(2);
		Host.press(-5);
		Host.labMode(3);
		// Two -8 presses step back from the card through the grid to lab mode 1. Two frames later
		// its sprites must be set again.
		Host.press(-8);
		Host.press(-8);
		assertEquals(1, MenuController.mode);
		Host.frames(2);
		assertNotNull(GameCanvas2.uiLabPreviewSprite);
		assertNotNull(GameCanvas2.menuTextSprite);
		Host.press(-8);
	}

	@Test
	public void theSpaceshipRoomOpensItsMenu() {
		GameMenu.stageProgress[0] = 2;
		Host.toLab();
		Host.press(-2);
		Host.press(-5);
		Host.waitFor("the spaceship room", 20000, screen(8));
		Host.press(-5);
		Host.press(-5);
		// Each fire press moves PuzzleController one screen on. Two -8 presses then lead back to
		// the lab, state 4.
		assertEquals(1, PuzzleController.screen);
		Host.press(-5);
		assertEquals(2, PuzzleController.screen);
		Host.press(-8);
		Host.press(-8);
		Host.waitFor("the lab", 20000, screen(4));
		Host.press(-8);
	}
}
