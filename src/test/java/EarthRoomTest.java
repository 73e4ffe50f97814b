import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The earth room (screen 7), reached as a player does through the flight of lab entry 5: the
 * capsule draw, the sale of a duplicate and the item list, through the room's keys. One trip
 * into the room serves every case.
 */
public class EarthRoomTest {

	/** The dialog line shown: loading line N of earthroom_item.txt leaves subPhase at N + 1. */
	private static int line() {
		return MenuController.subPhase - 1;
	}

	/** All that a draw can add: the item stocks, the three card counters, the characters won. */
	private static int holdings() {
		// One draw should add exactly 1 to this sum.
		int sum = GameMenu.statusCode + GameMenu.leftoverCounter + GameMenu.cardCount;
		for (int i = 0; i < 41; i++) {
			sum += GameMenu.itemStock[i];
		}
		for (int i = 1; i < 8; i++) {
			// 3 marks a character as won.
			if (GameMenu.achievementFlags[i] == 3) {
				sum++;
			}
		}
		return sum;
	}

	private static void untilPrizeShown() {
		Host.waitFor("the prize", 20000, new Host.Until() {
			boolean met() {
				return GachaController.resultShown;
			}
		});
	}

	@Test
	public void drawsCostAHundredDuplicatesSellForThirtyAndTheListShowsWhatIsHeld() {
		Host.start();
		Host.backToMenu();
		// Every drawable item but 1 held once, item 2 twice; every character won and no free
		// draw, so a draw is 100 coins for a uniform prize.
		for (int i = 0; i < 41; i++) {
			// Item 1 is not held; every other item is held once.
			GameMenu.itemStates[i] = (byte) (i == 1 ? 0 : 1);
			GameMenu.itemStock[i] = (byte) (i == 1 ? 0 : 1);
		}
		GameMenu.itemStock[2] = 2;
		for (int i = 1; i < 8; i++) {
			GameMenu.achievementFlags[i] = 3;
		}
		GameMenu.slotIndex = 0;
		// 99 coins is one short of a draw.
		GameMenu.tempScore = 99;
		GameMenu.earthRoomVisits = 3;
		Host.toEarthRoom();
		assertEquals(0, line());
		Host.press(-5);
		assertEquals(1, line());

		// Too few coins: the draw is refused with the "not enough" line, nothing taken or given.
		int held = holdings();
		Host.press(-5);
		assertEquals(2, line());
		Host.press(-5);
		assertEquals(4, line());
		assertTrue(Host.screen().text().contains("Not enough coins"));
		assertEquals(99, GameMenu.tempScore);
		assertEquals(held, holdings());
		assertFalse(GachaController.machineStarting || GachaController.machineRunning);
		Host.press(-2);
		Host.press(-5);
		assertEquals(1, line());

		// The item list: the first three held items, skipping the one not held; it scrolls.
		Host.press(-2);
		Host.press(-5);
		assertTrue(GachaController.itemListOpen);
		assertEquals(3, GachaController.slotCount);
		// Item 1 has no stock, so the slots show items 0, 2 and 3.
		assertArrayEquals(new int[] { 0, 2, 3 }, GachaController.slotItems);
		String list = Host.screen().text();
		assertTrue(list, list.contains(GachaController.ITEM_NAMES[0]) && list.contains(GachaController.ITEM_NAMES[3]));
		assertFalse(list, list.contains(GachaController.ITEM_NAMES[1]));
		// Item 0 is held once: selling it is refused.
		Host.press(-5);
		assertEquals(3, GachaController.messageType);
		assertTrue(Host.screen().text().contains("不能卖出."));
		assertEquals(99, GameMenu.tempScore);
		assertEquals(1, GameMenu.itemStock[0]);
		Host.press(-5);
		assertTrue(GachaController.itemListOpen);
		Host.press(-2);
		// Down scrolls one held item further; up scrolls back.
		assertArrayEquals(new int[] { 2, 3, 4 }, GachaController.slotItems);
		Host.press(-1);
		assertArrayEquals(new int[] { 0, 2, 3 }, GachaController.slotItems);
		Host.press(-2);
		// Item 2 is held twice: it sells for 30 coins and one copy.
		Host.press(-5);
		assertFalse(GachaController.itemListOpen);
		assertEquals(7, line());
		Host.press(-5);
		assertEquals(8, line());
		// 99 + 30 = 129.
		assertEquals(129, GameMenu.tempScore);
		assertEquals(1, GameMenu.itemStock[2]);
		Host.press(-5);
		assertEquals(1, line());

		// Draws of 100 coins, each giving a prize, until one is an item already held (most
		// are), which the room offers to sell. The first is paid with exactly 100 coins.
		GameMenu.tempScore = 100;
		for (int i = 0; !GachaController.duplicateItem; i++) {
			assertTrue("no duplicate in 10 draws", i < 10);
			if (i == 1) {
				// From the second draw on, 1000 coins keeps any draw from being refused.
				GameMenu.tempScore = 1000;
			}
			int coins = GameMenu.tempScore;
			held = holdings();
			Host.press(-5);
			// The first press asks and the second confirms the draw.
			Host.press(-5);
			assertEquals(coins - 100, GameMenu.tempScore);
			assertEquals(held + 1, holdings());
			untilPrizeShown();
			Host.press(-5);
		}
		assertEquals(5, line());
		int prize = GachaController.pendingPrize;
		int stock = GameMenu.itemStock[prize];
		int coins = GameMenu.tempScore;
		// The copy already held plus the prize makes at least 2.
		assertTrue(stock >= 2);
		Host.press(-5);
		assertEquals(7, line());
		Host.press(-5);
		assertEquals(8, line());
		assertEquals(coins + 30, GameMenu.tempScore);
		assertEquals(stock - 1, GameMenu.itemStock[prize]);

		// A free draw with every item held and two characters pending gives the first card group
		// still at zero, shown by its name; only a group's first card counts as owned.
		synchronized (GameCanvas2.instance) {
			// Lets the running frame finish, so the loop waits on the lock.
			Host.sleep(300);
			for (int i = 0; i < 41; i++) {
				GameMenu.itemStates[i] = 1;
			}
			GameMenu.statusCode = 1;
			GameMenu.leftoverCounter = 0;
			GameMenu.cardCount = 0;
			// Characters 1 and 2 are pending, not won, and a card draw must leave them so.
			GameMenu.achievementFlags[1] = 1;
			GameMenu.achievementFlags[2] = 2;
			GachaController.countOwnedItems();
			GachaController.rollPrize(2);
			assertEquals(45, GachaController.pendingPrize);
			assertEquals(1, GameMenu.achievementFlags[1]);
			assertEquals(2, GameMenu.achievementFlags[2]);
			TextRecorder result = new TextRecorder();
			Util.setGraphics(result);
			GachaController.drawResult();
			assertTrue(result.text(), result.text().contains("复活卡片"));
			GachaController.rollPrize(2);
			GachaController.rollPrize(2);
			// Each of the two draws adds a card, but ownedCount must not change, since only a
			// group's first card counts.
			assertEquals(2, GameMenu.cardCount);
			int owned = GachaController.ownedCount;
			GachaController.countOwnedItems();
			assertEquals(GachaController.ownedCount, owned);
		}
	}
}
