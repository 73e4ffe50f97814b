import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Lab entry 2, the sky blocks: a jump while no block is down passes, a jump while every block of
 * the stack is open starts the miracle phase, a jump onto a block that is down kills, and the
 * result screen pays one coin per 50 points.
 */
public class SkyGameTest {

	/** The frame block b of the stack to jump shows, ahead draws from now. */
	private static int frame(int b, int ahead) {
		int stack = LevelController.activeIndex;
		SpriteSet.Sequence anim = GameCanvas2.skySprite.sprites[LevelController.blockTiles[stack][b]];
		// The step is (state + ahead) % stepCount, mapped to an image. For example state 5, ahead
		// 2, 6 steps gives step 1.
		return anim.imageCount[(GameCanvas2.slotGrid[stack][b].state + ahead) % anim.stepCount];
	}

	/** Every block of the stack to jump is open (frames 10..11). */
	private static boolean open(int ahead) {
		for (int b = 0; b < LevelController.blockCounts[LevelController.activeIndex]; b++) {
			if (frame(b, ahead) < 10 || frame(b, ahead) > 11) {
				return false;
			}
		}
		return true;
	}

	/** Some block of the stack to jump is down at the player's level (frames 13..16). */
	private static boolean down(int ahead) {
		for (int b = 0; b < LevelController.blockCounts[LevelController.activeIndex]; b++) {
			if (frame(b, ahead) >= 13 && frame(b, ahead) <= 16) {
				return true;
			}
		}
		return false;
	}

	/** Waits until the player stands and the key, landing now or a frame later, meets the rule. */
	private static void waitToJump(String what, final boolean perfect, final boolean fatal) {
		Host.waitFor(what, 20000, new Host.Until() {
			boolean met() {
				// No jump is pressed while one is in the air or during the miracle phase.
				if (LevelController.active || GameCanvas.challengeMode != 0) {
					return false;
				}
				if (fatal) {
					// A fatal jump needs a block down now and on the next frame, so the landing
					// meets it either way.
					return down(0) && down(1);
				}
				// A safe jump needs no block down for three frames; a perfect one also needs every
				// block open for two.
				return !down(0) && !down(1) && !down(2) && (!perfect || open(0) && open(1));
			}
		});
	}

	private static void waitForScore(final int score) {
		Host.waitFor("score " + score, 5000, new Host.Until() {
			boolean met() {
				return GameCanvas.score == score;
			}
		});
	}

	@Test
	public void twoSafeJumpsAPerfectJumpAndAJumpOntoADownBlockPlayedToTheResultScreen() {
		Host.start();
		Host.startGame(2);

		// Pass: the first two stacks hold one block each, which can never give the bonus.
		assertEquals(1, LevelController.blockCounts[LevelController.activeIndex]);
		waitToJump("a safe jump", false, false);
		Host.press(-5);
		waitForScore(1);
		assertEquals(0, GameCanvas.challengeMode);
		waitToJump("a second safe jump", false, false);
		Host.press(-5);
		waitForScore(2);
		assertEquals(0, GameCanvas.challengeMode);

		// Success: the third stack holds two blocks, all open.
		assertEquals(2, LevelController.blockCounts[LevelController.activeIndex]);
		waitToJump("every block open", true, false);
		Host.press(-5);
		Host.waitFor("the miracle phase", 5000, new Host.Until() {
			boolean met() {
				return GameCanvas.challengeMode == 1;
			}
		});
		Host.frames(1);
		// The combo lifts the level to 2 and scores 1 x 2.
		assertEquals(2, GameCanvas.comboLevel);
		assertTrue(GameCanvas.score >= 2 + 2);
		Host.waitFor("the miracle phase to end", 20000, new Host.Until() {
			boolean met() {
				return GameCanvas.challengeMode == 0;
			}
		});

		// Death: a block is down when the player lands.
		waitToJump("a block down", false, true);
		// This is set before the fatal jump. With 173, the pay of score / 50 rounds down to 3.
		GameCanvas.score = 173;
		Host.press(-5);
		Host.frames(1);
		assertEquals(4, GameCanvas.mode);
		Host.resultPaysScoreOver50();
	}
}
