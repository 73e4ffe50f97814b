import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The in-game menu and cards, played in the Wheel (lab entry 0): the pause menu, the miracle and
 * revive cards, then retry and back to the lab from the result screen.
 */
public class InGameMenuTest {

	@Test
	public void pauseMenuCardsRetryAndBackToTheLab() {
		Host.start();
		// Two of each card, so that a second use is refused by the one-per-run rule, not by an
		// empty stock.
		GameMenu.statusCode = 2;
		GameMenu.leftoverCounter = 2;
		// A best score this run will not beat (above 555 would complete the stage), so no
		// new-record prompt comes before the result screen.
		GameMenu.scores[0] = 500;
		Host.startGame(0);

		// The left soft key pauses: the wheel stops turning until the first item resumes play.
		Host.press(-6);
		assertEquals(3, GameCanvas.mode);
		// The tick is kept so the pause can be proved: three frames later it must be unchanged.
		int tick = Wheel.tick;
		Host.frames(3);
		assertEquals(tick, Wheel.tick);
		Host.press(-2);
		assertEquals(1, GameCanvas.menuIndex);
		Host.frames(1);
		assertEquals(27, GameCanvas.popupFrame);
		Host.press(-1);
		// The cursor goes down to item 1 and back up to item 0, the item that resumes play when
		// fire is pressed.
		assertEquals(0, GameCanvas.menuIndex);
		Host.press(-5);
		assertEquals(2, GameCanvas.mode);
		Host.frames(2);
		assertTrue(Wheel.tick != tick);

		// The miracle card (left key) forces a success: the miracle phase starts and one card is
		// spent. Once the phase is over, a second use in the same run does nothing.
		Host.press(-3);
		Host.frames(1);
		assertTrue(GameCanvas.bombUsed);
		assertEquals(1, GameMenu.statusCode);
		assertEquals(1, GameCanvas.challengeMode);
		// The score is kept so the revive below can be shown to leave it untouched.
		int score = GameCanvas.score;
		assertTrue(score > 0);
		// The second use waits until the phase is over, so that only the one-per-run rule can
		// refuse it.
		Host.waitFor("the end of the miracle phase", 20000, new Host.Until() {
			boolean met() {
				return GameCanvas.challengeMode == 0;
			}
		});
		Host.press(-3);
		Host.frames(2);
		assertEquals(0, GameCanvas.challengeMode);
		assertFalse(Wheel.moving);
		// The refused use spent no card: the stock is still 1.
		assertEquals(1, GameMenu.statusCode);

		// A death offers the revive card (right key): it is spent and play resumes, score kept.
		die();
		Host.press(-4);
		Host.gameMode(5);
		Host.gameMode(2);
		assertEquals(1, GameMenu.leftoverCounter);
		assertEquals(score, GameCanvas.score);

		// Only one revive a run: the next death goes on to the result screen.
		die();
		Host.press(-4);
		Host.gameMode(8);
		// The revive card is not spent a second time, so the stock stays at 1.
		assertEquals(1, GameMenu.leftoverCounter);
		assertTrue(Host.screen().text().indexOf("\u91cd\u6765") >= 0);

		// Fire on "retry" starts a new run from the welcome, with both cards usable again.
		Host.press(-5);
		assertEquals(0, GameCanvas.mode);
		assertEquals(0, GameCanvas.score);
		assertFalse(GameCanvas.bombUsed);
		assertFalse(GameCanvas.reviveUsed);
		// Retry starts at the welcome (mode 0), and play (mode 2) is needed before the next death
		// can be staged.
		Host.gameMode(2);

		// Right moves to "leave", and fire goes back to the lab.
		die();
		Host.gameMode(8);
		// On the result screen the cursor starts on retry (0), and right moves it to leave (1).
		Host.press(-4);
		assertEquals(1, GameCanvas.endScreenCursor);
		Host.press(-5);
		Host.waitFor("the lab", 20000, new Host.Until() {
			boolean met() {
				return GameCanvas2.screenState == 4 && !GameCanvas.showLoading;
			}
		});
		Host.backToMenu();
	}

	/** From the chosen lab entry: fire opens the character grid, fire the card and fire starts play. */


	/** Stops the wheel where the two touching rings show different colours, which kills. */
	private static void die() {
		Host.waitFor("a mismatch on the wheel", 10000, new Host.Until() {
			boolean met() {
				return Wheel.tick % 12 == 4 && !Wheel.moving;
			}
		});
		Host.press(-5);
		// Mode 4 is the death. The result screen (mode 8) follows it.
		Host.gameMode(4);
	}
}
