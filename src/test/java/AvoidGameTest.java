import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Lab entry 1, the avoid game: a late jump over the enemy that popped out passes, a jump in the
 * first steps of its pop-out starts the miracle phase, a jump with nothing out kills, and the
 * result screen pays one coin per 50 points.
 */
public class AvoidGameTest {

	/** The step the enemy that pops out this wave will draw next. */
	private static int popOut() {
		// Row 0 of the slot grid holds the enemies. pendingIndex picks this wave's enemy.
		return GameCanvas2.slotGrid[0][ObstacleController.pendingIndex].state;
	}

	/** The player stands still and can jump. */
	private static boolean ready() {
		return ObstacleController.spawnState == 0 && !ObstacleController.jumping;
	}

	@Test
	public void aLateJumpAQuickJumpAndAJumpAtNothingPlayedToTheResultScreen() {
		Host.start();
		Host.startGame(1);

		// Pass: stage 0 becomes 1, where steps 1..3 of the pop-out are the perfect window.
		Host.waitFor("a late step of the pop-out", 20000, new Host.Until() {
			boolean met() {
				// Steps 5 and 6 lie outside the perfect window, so the jump is a plain pass.
				return ready() && ObstacleController.spawned && popOut() >= 5 && popOut() <= 6;
			}
		});
		Host.press(-5);
		Host.frames(1);
		assertEquals(1, ObstacleController.stage);
		assertEquals(1, GameCanvas.score);
		assertEquals(0, GameCanvas.challengeMode);

		// Success: stage 1 becomes 2, where steps 1..2 are the perfect window.
		Host.waitFor("the first step of the next pop-out", 20000, new Host.Until() {
			boolean met() {
				return ready() && ObstacleController.spawned && popOut() == 1;
			}
		});
		Host.press(-5);
		Host.frames(1);
		assertEquals(1, GameCanvas.challengeMode);
		assertEquals(1 + 2, GameCanvas.score);
		Host.waitFor("the miracle phase to end", 20000, new Host.Until() {
			boolean met() {
				return GameCanvas.challengeMode == 0;
			}
		});

		// Death: a jump before the enemy pops out. The wave's delay is random, so a wave too short
		// to press in is passed like the first.
		for (int wave = 0;; wave++) {
			// The test fails if five waves pass without such a gap.
			assertTrue(wave < 5);
			Host.waitFor("nothing out, or a late step", 20000, new Host.Until() {
				boolean met() {
					// At least 2 ticks must be left before the spawn, so the press lands while
					// nothing is out.
					return ready() && (!ObstacleController.spawned
							&& ObstacleController.spawnDelay - ObstacleController.spawnTimer >= 2
							|| ObstacleController.spawned && popOut() == 5);
				}
			});
			if (!ObstacleController.spawned) {
				break;
			}
			Host.press(-5);
		}
		// 173 pays 173 / 50 = 3 coins.
		GameCanvas.score = 173;
		Host.press(-5);
		Host.frames(1);
		assertEquals(4, GameCanvas.mode);
		Host.resultPaysScoreOver50();
	}
}
