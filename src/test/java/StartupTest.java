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
}
