import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Lab entry 3, the battle (Battle): the doctor hits the units that walk up to him. One run
 * through the keys: a hit is a pass, a hit in the sweet spot starts the miracle phase, and a
 * unit that reaches him kills him, which ends in the result screen paying score / 50 coins.
 */
public class BattleGameTest {

	@Test
	public void passMiracleAndDeathPayScoreOver50Coins() {
		Host.start();
		Host.startGame(3);

		// Wave 0: a hit far from the doctor knocks the unit out for a plain pass, one point a unit.
		Host.waitFor("the first unit", 10000, new Host.Until() {
			boolean met() {
				return Battle.wave == 0 && Battle.enemyCount == 1;
			}
		});
		Host.press(-5);
		Host.waitFor("the pass", 10000, new Host.Until() {
			boolean met() {
				return GameCanvas.score > 0;
			}
		});
		assertEquals(1, GameCanvas.score);
		assertEquals(1, Battle.wave);
		assertEquals(0, GameCanvas.challengeMode);

		// Wave 1: the first hit with the unit at x 83..91 (it walks 4 a tick; the key acts on the
		// next tick) is a success. Not while it holds or is about to stop for its hold warning:
		// a hit then springs the trap.
		Host.waitFor("the unit at the sweet spot", 20000, new Host.Until() {
			boolean met() {
				// From x 79..83 the unit walks 4 more before the key acts, to 83..87, which lies
				// inside 83..91.
				return Battle.wave == 1 && Battle.baseX >= 79 && Battle.baseX <= 83 && Battle.holdCounter == 0
						&& !(Battle.specialActive && Battle.markerY == 0 && Battle.chargeLimit != 0
								&& Battle.chargeLimit <= Battle.totalAdvance + 1);
			}
		});
		Host.press(-5);
		Host.waitFor("the miracle phase", 5000, new Host.Until() {
			boolean met() {
				return GameCanvas.challengeMode == 1 && !GameCanvas.comboPending;
			}
		});
		// A success scores at the raised combo level 2.
		assertEquals(3, GameCanvas.score);

		// The phase runs its 45 ticks, then play goes on with normal units: the miracle unit that
		// the end of the phase knocks out must not start another phase.
		Host.waitFor("the end of the miracle phase and a normal unit", 15000, new Host.Until() {
			boolean met() {
				return GameCanvas.challengeMode == 0 && Battle.enemyCount > 0 && Battle.unitKinds[0] != 3;
			}
		});

		// Left alone, the unit walks into the doctor: death, then the result screen.
		Host.waitFor("the death", 20000, new Host.Until() {
			boolean met() {
				return GameCanvas.mode == 4;
			}
		});
		// Adds 150, so the result pays 3 coins more than the score alone would.
		GameCanvas.score += 150;
		Host.resultPaysScoreOver50();

		// While the game is hidden the counters hold: a frame that sits on a one-shot step must
		// not run it again, neither an attack's hit nor the combo popup's score.
		synchronized (GameCanvas2.instance) {
			Host.sleep(300);
			// Draws go to a recorder, not the display.
			Util.setGraphics(new TextRecorder());
			// A hit on a kind-2 unit downgrades it to kind 1; a second hit would knock it out.
			Battle.attacking = true;
			Battle.endingStep = 0;
			Battle.attackCount = 0;
			Battle.specialActive = false;
			Battle.unitPhase[0] = 0;
			Battle.unitKinds[0] = 2;
			GameCanvas.moveTimer = 0;
			Battle.runAttackSequence();
			// The paused call must change nothing, so the unit stays at kind 1 after the first
			// hit.
			Julta.paused = true;
			Battle.runAttackSequence();
			Julta.paused = false;
			assertEquals(1, Battle.unitKinds[0]);
			assertEquals(0, Battle.unitPhase[0]);
			// The popup adds the combo level to the score once, at its tick 1.
			int score = GameCanvas.score;
			// addHit then the first popup draw is the popup's tick 1.
			GameCanvas.addHit();
			GameCanvas.drawNumberPopup();
			Julta.paused = true;
			GameCanvas.drawNumberPopup();
			Julta.paused = false;
			assertEquals(score + GameCanvas.comboLevel, GameCanvas.score);
		}
	}

}
