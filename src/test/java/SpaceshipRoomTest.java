import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The spaceship room (screen 8) through its keys: an item placed in its zone and taken back, a
 * visit to a zone, and a hat put on and taken off at zone 9.
 */
public class SpaceshipRoomTest {
	private static final int RICE_COOKER = 1;
	private static final int MELON_HAT = 36;

	/**
	 * The test takes turnPhase 5 as the end of the walk to a zone, with up to 20 seconds allowed.
	 */
	private static void untilTurnDone() {
		Host.waitFor("the walk to the zone", 20000, new Host.Until() {
			boolean met() {
				return PuzzleController.turnPhase == 5;
			}
		});
	}

	/** From the main view: the menu's first row, the zone choice, then the zone's page. */
	private static void openZonePage(int zone) {
		Host.press(-5);
		assertEquals(1, PuzzleController.screen);
		Host.press(-5);
		assertEquals(2, PuzzleController.screen);
		// Sends the key code of the digit, so this works only for zones 0 to 9.
		Host.press('0' + zone);
		assertEquals(3, PuzzleController.screen);
	}

	/** On a zone page: picks the item under the cursor, applied by the next tick. */
	private static void pick() {
		Host.press(-5);
		assertEquals(2, PuzzleController.screen);
		Host.frames(2);
	}

	@Test
	public void itemsArePlacedAndTakenBackZonesVisitedAndAHatWorn() {
		Host.start();
		Host.backToMenu();
		GameMenu.stageProgress[0] = 2;
		// Both items start at state 1 with one in stock. The checks below read state 2 as placed
		// in a zone and state 1 as taken back.
		GameMenu.itemStates[RICE_COOKER] = 1;
		GameMenu.itemStock[RICE_COOKER] = 1;
		GameMenu.itemStates[MELON_HAT] = 1;
		GameMenu.itemStock[MELON_HAT] = 1;
		// Head 0 is the start value, so wearing the hat shows as 0 to 4 and taking it off as 4
		// back to 0.
		GameMenu.headIndex = 0;
		Host.toLab();
		Host.press(-2);
		Host.press(-5);
		Host.waitFor("the spaceship room", 20000, new Host.Until() {
			boolean met() {
				return GameCanvas2.screenState == 8 && !GameCanvas.showLoading;
			}
		});
		// The room opens with a dialog. One select press must close it before the menu keys are
		// used.
		assertTrue(PuzzleController.dialogOpen);
		Host.press(-5);
		assertEquals(false, PuzzleController.dialogOpen);

		// Zone 1's page shows the rice cooker with its zone text; picking it places it, picking
		// it again takes it back.
		openZonePage(1);
		assertEquals(1, PuzzleController.slotCount);
		String page = Host.screen().text();
		// The page text is the failure message, so a failed check prints what the screen showed.
		assertTrue(page, page.contains("Zone 1 item 2") && page.contains(GachaController.ITEM_NAMES[RICE_COOKER]));
		pick();
		assertEquals(2, GameMenu.itemStates[RICE_COOKER]);
		// After a pick the screen is back on the zone choice, so the digit reopens zone 1's page.
		Host.press('1');
		pick();
		assertEquals(1, GameMenu.itemStates[RICE_COOKER]);
		Host.press('1');
		pick();
		assertEquals(2, GameMenu.itemStates[RICE_COOKER]);
		// Back to the main view (screen 0), where a digit key starts a walk and does not open a
		// page.
		Host.press(-8);
		assertEquals(0, PuzzleController.screen);

		// A visit: key 1 walks the player to zone 1, where the placed rice cooker is used and its
		// spaceship_item line is told.
		Host.press('1');
		untilTurnDone();
		assertEquals(1, PuzzleController.playerZone);
		assertEquals(2, PuzzleController.choiceValue);
		assertEquals(21, MenuController.phase);
		assertEquals(1, MenuController.subPhase);
		assertTrue(Host.screen().text().contains("Rice cooker"));

		// The hat: placed in zone 9, then a visit there puts it on, a new head sheet is loaded.
		openZonePage(9);
		pick();
		assertEquals(2, GameMenu.itemStates[MELON_HAT]);
		Host.press(-8);
		// Kept to prove that putting on the hat loads a new head sprite, not the same object.
		Object head = GameCanvas2.playerHeadSprite;
		Host.press('9');
		untilTurnDone();
		// Wearing the hat takes it out of zone 9, so its state falls from 2 to 1.
		assertEquals(4, GameMenu.headIndex);
		assertEquals(1, GameMenu.itemStates[MELON_HAT]);
		assertNotSame(head, GameCanvas2.playerHeadSprite);
		// With no hat left in zone 9, the next visit takes it off and puts it back there.
		head = GameCanvas2.playerHeadSprite;
		Host.press('9');
		untilTurnDone();
		assertEquals(0, GameMenu.headIndex);
		assertEquals(2, GameMenu.itemStates[MELON_HAT]);
		assertNotSame(head, GameCanvas2.playerHeadSprite);
		Host.backToMenu();
	}
}
