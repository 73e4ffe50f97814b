import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Lab entry 4, the lanes (LaneController): the lanes drift right, fire starts a jump to the left
 * and fire again stops it. One run through the keys: landing on the next lane is a pass, stopping
 * at the left end of a lane is a success that starts the miracle phase, and jumping off the left
 * edge kills, which ends in the result screen paying score / 50 coins.
 */
public class LandGameTest {

	@Test
	public void passMiracleAndDeathPayScoreOver50Coins() {
		Host.start();
		Host.startGame(4);

		// The run starts on lane 1; lanes 1 and 2 are level, so a jump lands on lane 2: a pass.
		// The jump waits until the drift has taken lane 3 (left of lane 2) clear of the left edge.
		assertEquals(1, LaneController.currentLane);
		Host.waitFor("the lanes to drift right", 10000, new Host.Until() {
			boolean met() {
				return LaneController.laneX[3] >= 30;
			}
		});
		Host.press(-5);
		Host.waitFor("the landing on lane 2", 10000, new Host.Until() {
			boolean met() {
				return LaneController.currentLane == 2;
			}
		});
		// One frame is given for the landing to be counted as a pass.
		Host.frames(1);
		assertEquals(1, GameCanvas.score);
		// Stop near its left end: a plain stop, as a success needs two landings first.
		Host.waitFor("the left end of lane 2", 10000, new Host.Until() {
			boolean met() {
				return GameCanvas.playerX <= LaneController.laneX[2] + 7;
			}
		});
		Host.press(-5);

		// Jump on to lane 3 once it is, for the next three ticks (the jump from near the left end
		// of lane 2 takes one or two), at a height that can be landed on: from 12 above to 6
		// below lane 2.
		Host.waitFor("lane 3 in reach", 30000, new Host.Until() {
			boolean met() {
				return !LaneController.pendingHold && landable(1) && landable(2) && landable(3);
			}
		});
		Host.press(-5);
		Host.waitFor("the landing on lane 3", 5000, new Host.Until() {
			boolean met() {
				return LaneController.currentLane == 3;
			}
		});
		Host.frames(1);
		assertEquals(2, GameCanvas.score);

		// Stopping within 10 px of the left end of the lane just landed on starts the miracle.
		Host.waitFor("the stop zone of lane 3", 5000, new Host.Until() {
			boolean met() {
				return GameCanvas.playerX <= LaneController.laneX[3] + 10;
			}
		});
		Host.press(-5);
		Host.waitFor("the miracle phase", 5000, new Host.Until() {
			boolean met() {
				return GameCanvas.challengeMode == 1;
			}
		});
		Host.waitFor("the end of the miracle phase", 15000, new Host.Until() {
			boolean met() {
				// This also waits for the lanes to stop scrolling before the next jump is pressed.
				return GameCanvas.challengeMode == 0 && GameCanvas.mode == 2 && !LaneController.scrolling;
			}
		});
		// The miracle phase adds points beyond the two landings.
		assertTrue(GameCanvas.score > 2);

		// A jump that is never stopped ends at the left edge (or on a lane too high or low): death.
		Host.press(-5);
		Host.waitFor("the death", 20000, new Host.Until() {
			boolean met() {
				return GameCanvas.mode == 4;
			}
		});
		// Adding 150 makes the pay at least 3 coins above the run's own score / 50; for example 4
		// + 150 = 154 pays 3.
		GameCanvas.score += 150;
		Host.resultPaysScoreOver50();
	}

	/**
	 * Whether lane 3, moving straight up or down, will be within landing height of lane 2 after
	 * the given number of ticks.
	 */
	private static boolean landable(int ticks) {
		// Screen y grows downward, so a lane moving up loses laneSpeed per tick. For example y
		// 100, speed 2, up, 3 ticks gives 94.
		int y = LaneController.laneY[3] + (LaneController.movingUp[3] ? -1 : 1) * LaneController.laneSpeed[3] * ticks;
		// Landable means from 12 above to 6 below lane 2: with lane 2 at 100, y may be 88 to 106.
		return y >= LaneController.laneY[2] - 12 && y <= LaneController.laneY[2] + 6;
	}

}
