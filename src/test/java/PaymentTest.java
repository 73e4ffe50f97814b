import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The full-version conversion and the coin purchase, against the server stand-in, which answers
 * every payment unpaid.
 */
public class PaymentTest {
	private GameServer server;

	@Before
	public void serve() throws Exception {
		server = GameServer.start("127.0.0.1");
		Host.start();
		Host.backToMenu();
	}

	@After
	public void stop() {
		// Stopping in @After frees the port even when a test fails.
		server.stop();
	}

	private static void untilAnswered() {
		Host.waitFor("the answer", 20000, new Host.Until() {
			boolean met() {
				return !GameMenu.inputAccepted;
			}
		});
	}

	@Test
	public void anUnpaidConversionFailsAndLeavesTheTrialMode() {
		GameMenu.alternateMode = 1;
		Host.press('2');
		assertEquals(2, GameMenu.popupState);
		Host.press('1');
		untilAnswered();
		assertEquals(3, GameMenu.popupState);
		// The unpaid conversion leaves the game in the trial mode.
		assertEquals(1, GameMenu.alternateMode);
		Host.press(-5);
		// The mode is set back so later tests do not start in the trial mode.
		GameMenu.alternateMode = 0;
	}

	@Test
	public void anUnpaidCoinPurchaseAddsNoCoins() {
		GameMenu.earthRoomVisits = 3;
		// This is the coin stock that must come through the unpaid purchase unchanged.
		GameMenu.tempScore = 50;
		Host.toEarthRoom();
		// The menu, draw, too few coins, buy coins; then the first price, yes.
		for (int i = 0; i < 4; i++) {
			Host.press(-5);
		}
		assertEquals(1, GachaController.dialogType);
		Host.press(-5);
		Host.press(-5);
		untilAnswered();
		assertEquals(9, GachaController.messageType);
		// The stock is still 50: the unpaid answer added nothing.
		assertEquals(50, GameMenu.tempScore);
	}
}
