import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Lab entry 0, the wheels: a late match passes, a match within 12 ticks starts the miracle phase,
 * a mismatch kills, and the result screen pays one coin per 50 points.
 */
public class WheelGameTest {

	@Test
	public void aPassAQuickMatchAndAMismatchPlayedToTheResultScreen() {
		Host.start();
		Host.startGame(0);

		// Pass: the contact colours match again on the second turn of the ring (tick 19..21).
		Host.waitFor("a late match", 20000, new Host.Until() {
			boolean met() {
				// Waits for tick 19 or 20 inside the window, so the press and the frame after it
				// still land before its end.
				return Wheel.tick >= 19 && Wheel.tick <= 20 && Wheel.leftResult == Wheel.rightResult;
			}
		});
		Host.press(-5);
		Host.frames(1);
		// A pass adds 1 to the score and leaves challengeMode at 0.
		assertEquals(1, GameCanvas.score);
		assertEquals(0, GameCanvas.challengeMode);
		Host.waitFor("the next wheel", 5000, new Host.Until() {
			boolean met() {
				return !Wheel.moving;
			}
		});

		// Success: a match on the first turn (tick 7..9) starts the miracle phase.
		Host.waitFor("a quick match", 20000, new Host.Until() {
			boolean met() {
				return Wheel.tick >= 7 && Wheel.tick <= 8 && Wheel.leftResult == Wheel.rightResult;
			}
		});
		Host.press(-5);
		Host.frames(1);
		assertEquals(1, GameCanvas.challengeMode);
		// A quick match adds 2 on top of the earlier 1 and sets challengeMode to 1.
		assertEquals(1 + 2, GameCanvas.score);
		Host.waitFor("the miracle phase to end", 20000, new Host.Until() {
			boolean met() {
				return GameCanvas.challengeMode == 0 && !Wheel.moving;
			}
		});

		// Death: the colours at the contact differ.
		Host.waitFor("a mismatch", 20000, new Host.Until() {
			boolean met() {
				// The tick is taken modulo 12, the length of one turn, so ticks 4 to 5 of any turn
				// match.
				return Wheel.tick % 12 >= 4 && Wheel.tick % 12 <= 5 && Wheel.leftResult != Wheel.rightResult;
			}
		});
		// Fixed just before the death so the payout is known: 173 / 50 = 3 coins.
		GameCanvas.score = 173;
		Host.press(-5);
		Host.frames(1);
		// By the frame after the press, the game is in mode 4.
		assertEquals(4, GameCanvas.mode);
		Host.resultPaysScoreOver50();
		// The result screen offers a retry.
		assertTrue(Host.screen().text().contains("\u91cd\u6765"));
	}
}
