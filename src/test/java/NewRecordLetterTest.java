/*
 * Plays lab entry 1 to a new best and checks the result screen's offer of a challenge letter.
 * scores[1] is set to 0 so any positive score is a record, and challengeCount is cleared. Key '1'
 * on the prompt opens a text entry tied to entry 1's score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** A new record in a mini-game offers to send a challenge letter with that score. */
public class NewRecordLetterTest {

	@Test
	public void aNewRecordOffersToSendAChallengeLetter() {
		Host.start();
		GameMenu.scores[1] = 0;
		GameMenu.challengeCount = 0;
		Host.startGame(1);
		// Fire waits for play with an obstacle spawned and no jump under way, and that press alone
		// must already score.
		Host.waitFor("a target", 20000, new Host.Until() {
			boolean met() {
				return GameCanvas.mode == 2 && ObstacleController.spawned && !ObstacleController.jumping;
			}
		});
		Host.press(-5);
		assertTrue(GameCanvas.score > 0);
		Host.gameMode(8);
		assertTrue(GameCanvas.recordLetterPrompt);
		Host.press('1');
		Host.waitFor("the text entry", 20000, new Host.Until() {
			boolean met() {
				return Host.current() instanceof TextBox;
			}
		});
		// The TextBox comes up after a wait. State 11 and score category 1 mark the letter as
		// carrying entry 1's score.
		assertEquals(11, GameMenu.screenState);
		assertEquals(1, GameMenu.scoreCategory);
	}
}
