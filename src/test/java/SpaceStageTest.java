/*
 * Plays lab entry 5 through key presses. Stages 0 to 4 are set to progress 2, stage 5 to progress
 * 1, and achievement flag 1 is cleared. The test opens the entry, waits for SpaceStage phase 5,
 * flies it to the end, and then waits for screen state 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Lab entry 5: the flight to the Earth, played through the keys to the story screen. */
public class SpaceStageTest {

	@Test
	public void flyingTheWholeWayMarksItDoneUnlocksTheDoctorAndOpensTheStory() {
		Host.start();
		for (int i = 0; i < 5; i++) {
			GameMenu.stageProgress[i] = 2;
		}
		GameMenu.stageProgress[5] = 1;
		GameMenu.achievementFlags[1] = 0;
		Host.toLab();
		Host.press(-3);
		assertEquals(5, MenuController.menuIndex);
		Host.press(-5);
		Host.labMode(3);
		Host.press(-5);
		assertEquals(5, GameCanvas2.screenState);
		Host.waitFor("the flight", 10000, new Host.Until() {
			boolean met() {
				return SpaceStage.phase == 5;
			}
		});
		// done is checked before each of the GOAL presses, so it must stay false until the last
		// press has landed.
		for (int i = 0; i < SpaceStage.GOAL; i++) {
			assertEquals(false, SpaceStage.done);
			Host.press(-5);
		}
		assertTrue(SpaceStage.done);
		assertEquals(1, GameMenu.achievementFlags[1]);
		Host.waitFor("the story", 10000, new Host.Until() {
			boolean met() {
				return GameCanvas2.screenState == 6;
			}
		});
	}
}
