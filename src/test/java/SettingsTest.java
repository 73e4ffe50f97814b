import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Settings: the volume 0-5, where 0 mutes, and the speed 1-3, kept by a save and a reload. */
public class SettingsTest {

	@Test
	public void volumeAndSpeedWrapMuteAndSurviveAReload() {
		Host.start();
		Host.press('4');
		assertEquals(5, GameMenu.screenState);
		GameMenu.soundLevel = 5;
		// Right from volume 5 wraps to 0, which mutes.
		Host.press(-4);
		assertEquals(0, GameMenu.soundLevel);
		// At volume 0 a tune asked for is not played.
		MusicPlayer.play("relive");
		Host.frames(3);
		assertNotEquals("relive", MusicPlayer.currentTrack);
		// Left from 0 wraps to 5; three more lefts give 2.
		Host.press(-3);
		assertEquals(5, GameMenu.soundLevel);
		for (int i = 0; i < 3; i++) {
			Host.press(-3);
		}
		assertEquals(2, GameMenu.soundLevel);
		MusicPlayer.play("gameover");
		Host.frames(3);
		assertEquals("gameover", MusicPlayer.currentTrack);

		Host.press(-2);
		GameMenu.speedLevel = 3;
		// Right from speed 3 wraps to 1.
		Host.press(-4);
		assertEquals(1, GameMenu.speedLevel);
		Host.press(-3);
		Host.press(-3);
		assertEquals(2, GameMenu.speedLevel);

		// Back leaves the settings. The changes and reload below show that the saved 2 and 2 come
		// back.
		Host.press(-8);
		GameMenu.soundLevel = 4;
		GameMenu.speedLevel = 3;
		Julta.loadSettings();
		assertEquals(2, GameMenu.soundLevel);
		// Level 2 gives a player volume of 40.
		assertEquals(40, MusicPlayer.volume);
		assertEquals(2, GameMenu.speedLevel);
	}
}
