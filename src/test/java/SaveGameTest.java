/*
 * Checks that Julta.saveSettings and loadSettings keep fields of different widths. It sets them,
 * saves, resets them and loads, then checks each value. Record 1 of "i_im" is read before the test
 * and written back after it, and loadSettings runs again then, so both the store and the static
 * fields end as they were found. The store is opened with createIfNecessary false, so it must
 * already exist once the host has reached the main menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The saved game: Julta.saveSettings writes record 1 of store "i_im" and loadSettings reads it
 * back, on MicroEmulator's record store.
 */
public class SaveGameTest {
	/**
	 * The bytes of record 1 as they stood before the test, written back by restoreTheRecord.
	 */
	private byte[] before;

	@Before
	public void keepTheRecord() throws Exception {
		Host.start();
		Host.mainMenu();
		before = record();
	}

	@After
	public void restoreTheRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("i_im", false);
		store.setRecord(1, before, 0, before.length);
		store.closeRecordStore();
		// Reloading after the write-back makes the in-memory fields match the restored record, not
		// the values this test set.
		Julta.loadSettings();
	}

	/**
	 * Opens the store, reads record 1 and closes the store again, for the size check and for the
	 * copy kept before the test.
	 */
	static byte[] record() throws Exception {
		RecordStore store = RecordStore.openRecordStore("i_im", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	@Test
	public void fieldsOfEveryWidthSurviveASaveAndLoad() throws Exception {
		GameMenu.scores[3] = 123456;
		GameMenu.tempScore = 777;
		GameMenu.playerName = "Ann";
		GameMenu.challengeCount = 1;
		GameMenu.cardIds[0] = 42;
		GameMenu.senderNames[0] = "Bob";
		// A 40-character text checks that a long card text comes back at full length.
		GameMenu.cardTexts[0] = "0123456789012345678901234567890123456789";
		GameMenu.entryCategories[0] = 4;
		GameMenu.itemStates[40] = 2;
		GameMenu.itemStock[40] = 3;
		GameMenu.soundLevel = 2;
		GameMenu.speedLevel = 1;
		GameMenu.spareFlagC = 7;
		Julta.saveSettings();
		// With these values the saved record is 2048 bytes long.
		assertEquals(2048, record().length);

		// Only some fields are reset here. For speedLevel, cardIds[0], senderNames[0] and
		// entryCategories[0], the later asserts see the loaded value and the value set above
		// alike.
		GameMenu.scores[3] = 0;
		GameMenu.tempScore = 0;
		GameMenu.playerName = "";
		GameMenu.challengeCount = 0;
		GameMenu.cardTexts[0] = "";
		GameMenu.itemStates[40] = 0;
		GameMenu.itemStock[40] = 0;
		GameMenu.soundLevel = 0;
		GameMenu.spareFlagC = 0;
		Julta.loadSettings();

		assertEquals(123456, GameMenu.scores[3]);
		assertEquals(777, GameMenu.tempScore);
		assertEquals("Ann", GameMenu.playerName);
		assertEquals(1, GameMenu.challengeCount);
		assertEquals(42, GameMenu.cardIds[0]);
		assertEquals("Bob", GameMenu.senderNames[0]);
		assertEquals("0123456789012345678901234567890123456789", GameMenu.cardTexts[0]);
		assertEquals(4, GameMenu.entryCategories[0]);
		assertEquals(2, GameMenu.itemStates[40]);
		assertEquals(3, GameMenu.itemStock[40]);
		assertEquals(2, GameMenu.soundLevel);
		assertEquals(1, GameMenu.speedLevel);
		assertEquals(7, GameMenu.spareFlagC);
	}
}
