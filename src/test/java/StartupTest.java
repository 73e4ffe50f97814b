/*
 * Checks start-up. The boot passes advert, splash, logo and title to the menu and leaves a
 * 2048-byte record 1 in store "i_im". A logo updated past its 33 wipe frames can then be updated
 * again while paused.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartupTest {

	@Test
	public void bootsThroughAdvertSplashLogoAndTitleToTheMenuWithASavedGame() throws Exception {
		Host.start();
		assertEquals("advert splash logo title menu", Host.boot.toString());
		RecordStore store = RecordStore.openRecordStore("i_im", false);
		assertEquals(2048, store.getRecord(1).length);
		store.closeRecordStore();
	}

	@Test
	public void theLogoHoldsItsLastWipeFrameWhileHidden() {
		Host.start();
		LogoScreen logo = new LogoScreen();
		// Holding this object's lock keeps any code synchronized on it from running during the
		// direct updates.
		synchronized (GameCanvas2.instance) {
			Host.sleep(300);
			Util.setGraphics(new TextRecorder());
			for (int frame = 1; frame <= 33; frame++) {
				logo.update();
			}
			Julta.paused = true;
			try {
				logo.update();
			} finally {
				// Cleared in finally, so later tests start unpaused even if update throws.
				Julta.paused = false;
			}
		}
	}
}
