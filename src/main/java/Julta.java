/*
 * Boots the game MIDlet and keeps its progress in a device record store. The first startApp hands
 * start-up to a GameCanvas thread, and later calls go to startMainScreen, which loads the saved
 * record, shows mainCanvas and starts its game thread. saveSettings writes the static GameMenu
 * state into one byte record, number 1 of store "i_im", and loadSettings reads the same fields
 * back in the same order using a running offset, so the two methods must always be changed
 * together. initDisplay must run before startMainScreen, because it creates both display and
 * mainCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Entry MIDlet. The first startApp hands start-up to the splash thread; every later startApp, such
 * as a resume after pauseApp, goes straight to the main screen.
 */
public class Julta extends MIDlet
{
	/**
	 * Created by initDisplay and null until then; startMainScreen shows it and starts its thread.
	 */
	private GameCanvas2 mainCanvas;
	public Display display;

	public void startApp() {
		// launchCount is static and only rises, so the splash thread starts once per loaded class, not
		// once per instance.
		if (launchCount == 0) {
			new GameCanvas(this).startThread();
			launchCount++;
		} else {
			// This path uses display and mainCanvas, so initDisplay must already have run.
			startMainScreen();
		}
	}
	
	protected void destroyApp(boolean unconditional)
	{
		MusicPlayer.stopPlayer();
	}
	
	protected void pauseApp()
	{
		// Hides the canvas through the static GameCanvas2.instance rather than mainCanvas, so that
		// instance must already exist when the app is paused.
		GameCanvas2.instance.setVisible(false);
	}
	
	public static boolean paused = false;
	/**
	 * Writes each int as 4 bytes, each byte as 1, and each string at the width given, in exactly
	 * the order loadSettings reads them back.
	 */
	public static final void saveSettings()
	{
		LittleEndianWriter bw = new LittleEndianWriter();
		for (int i = 0; i < 5; i++)
			bw.writeInt(GameMenu.scores[i]);
		bw.writeInt(GameMenu.statusCode);
		bw.writeInt(GameMenu.leftoverCounter);
		bw.writeInt(GameMenu.cardCount);
		bw.writeInt(GameMenu.slotIndex);
		for (int i = 0; i < 8; i++)
			bw.writeByte(GameMenu.achievementFlags[i]);
		for (int i = 0; i < 41; i++) {
			bw.writeByte(GameMenu.itemStates[i]);
			bw.writeByte(GameMenu.itemStock[i]);
		}
		bw.writeInt(GameMenu.tempScore);
		for (int i = 0; i < 6; i++)
			bw.writeByte(GameMenu.stageProgress[i]);
		bw.writeByte(GameMenu.labTutorialStep);
		bw.writeByte(GameMenu.endingSeen);
		bw.writeByte(GameMenu.soundLevel);
		bw.writeByte(GameMenu.speedLevel);
		bw.writeByte(GameMenu.spareFlag);
		bw.writeString(GameMenu.playerName, 12);
		bw.writeString(GameMenu.senderName, 12);
		bw.writeByte(GameMenu.challengeCount);
		// Each of the 20 card entries takes 4+12+1+4+12+40+4+4 = 81 bytes of the record.
		for (int i = 0; i < 20; i++) {
			bw.writeInt(GameMenu.cardIds[i]);
			bw.writeString(GameMenu.unusedLabels[i], 12);
			bw.writeByte(GameMenu.entryCategories[i]);
			bw.writeInt(GameMenu.cardValues[i]);
			bw.writeString(GameMenu.senderNames[i], 12);
			bw.writeString(GameMenu.cardTexts[i], 40);
			bw.writeInt(GameMenu.declinedCardIds[i]);
			bw.writeInt(GameMenu.beatenCardIds[i]);
		}
		bw.writeInt(GameMenu.declinedCount);
		bw.writeInt(GameMenu.beatenCount);
		bw.writeInt(GameMenu.brokenChallengeCount);
		// Each of the 10 challenge entries takes 12+1+4+4+1 = 22 bytes.
		for (int i = 0; i < 10; i++) {
			bw.writeString(GameMenu.challengeNames[i], 12);
			bw.writeByte(GameMenu.challengeCategories[i]);
			bw.writeInt(GameMenu.challengeDays[i]);
			bw.writeInt(GameMenu.challengePoints[i]);
			bw.writeByte(GameMenu.challengeStatus[i]);
		}
		bw.writeInt(GameMenu.totalScore);
		bw.writeInt(GameMenu.challengeDefeats);
		bw.writeInt(GameMenu.gainedPointsTotal);
		bw.writeByte(GameMenu.headIndex);
		for (int i = 0; i < 9; i++)
			bw.writeByte(GameMenu.newItemFlags[i]);
		bw.writeByte(GameMenu.earthRoomVisits);
		bw.writeByte(GameMenu.rescueCount);
		bw.writeByte(GameMenu.collectedSum);
		bw.writeByte(GameMenu.gameOverCount);
		bw.writeByte(GameMenu.capsuleDrawCount);
		bw.writeByte(GameMenu.spareFlagB);
		bw.writeByte(GameMenu.alternateMode);
		bw.writeByte(GameMenu.spareFlagC);
		try {
			saveBuffer = bw.toByteArray();
			bw.reset();
			RecordStore rs = RecordStore.openRecordStore("i_im", true);
			int total = rs.getNumRecords();
			// A new store has no records, and addRecord then creates ID 1, the first record ID in
			// RMS; after that, record 1 is overwritten in place.
			if (total == 0)
				rs.addRecord(saveBuffer, 0, saveBuffer.length);
			else
				rs.setRecord(1, saveBuffer, 0, saveBuffer.length);
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
		// The buffer is cleared even when the save threw, whose error the empty catch hides from
		// the caller.
		saveBuffer = null;
	}
	/**
	 * The string arrays are reset to "" first, so they hold empty strings rather than leftovers
	 * when the store is missing or unreadable. Opening with create set to false throws on a first
	 * run, which skips the whole parse.
	 */
	public static final void loadSettings()
	{
		RecordStore rs = null;
		int pos = 0;
		for (int i = 0; i < 20; i++) {
			GameMenu.cardIds[i] = 0;
			GameMenu.unusedLabels[i] = "";
			GameMenu.entryCategories[i] = 0;
			GameMenu.cardValues[i] = 0;
			GameMenu.senderNames[i] = "";
			GameMenu.cardTexts[i] = "";
		}
		for (int i = 0; i < 10; i++) {
			GameMenu.challengeNames[i] = "";
		}
		try {
			rs = RecordStore.openRecordStore("i_im", false);
			// Reads the single record that saveSettings writes as ID 1.
			saveBuffer = rs.getRecord(1);
			ServerConnection.reader = new ByteReader(saveBuffer);
			// pos follows the write order: 5 scores plus 4 ints end at 36, the 8 flags fill 36 to
			// 43, and the 41 item pairs fill 44 to 125, so tempScore is read at 126.
			for (int i = 0; i < 5; i++) {
				GameMenu.scores[i] = ServerConnection.reader.readInt(pos);
				pos += 4;
			}
			GameMenu.statusCode = ServerConnection.reader.readInt(pos);
			pos += 4;
			GameMenu.leftoverCounter = ServerConnection.reader.readInt(pos);
			pos += 4;
			GameMenu.cardCount = ServerConnection.reader.readInt(pos);
			pos += 4;
			GameMenu.slotIndex = ServerConnection.reader.readInt(pos);
			pos += 4;
			for (int i = 0; i < 8; i++) {
				GameMenu.achievementFlags[i] = ServerConnection.reader.readByte(pos);
				pos++;
			}
			for (int i = 0; i < 41; i++) {
				GameMenu.itemStates[i] = ServerConnection.reader.readByte(pos);
				pos++;
				GameMenu.itemStock[i] = ServerConnection.reader.readByte(pos);
				pos++;
			}
			GameMenu.tempScore = ServerConnection.reader.readInt(pos);
			pos += 4;
			for (int i = 0; i < 6; i++) {
				GameMenu.stageProgress[i] = ServerConnection.reader.readByte(pos);
				pos++;
			}
			GameMenu.labTutorialStep = ServerConnection.reader.readByte(pos);
			pos++;
			GameMenu.endingSeen = ServerConnection.reader.readByte(pos);
			pos++;
			GameMenu.soundLevel = ServerConnection.reader.readByte(pos);
			pos++;
			// The volume is applied as soon as soundLevel is read, before the rest of the
			// record is parsed.
			MusicPlayer.setVolume(GameMenu.soundLevel);
			GameMenu.speedLevel = ServerConnection.reader.readByte(pos);
			pos++;
			GameMenu.spareFlag = ServerConnection.reader.readByte(pos);
			pos++;
			GameMenu.playerName = ServerConnection.reader.readString(pos, 12);
			pos += 12;
			GameMenu.senderName = ServerConnection.reader.readString(pos, 12);
			pos += 12;
			GameMenu.challengeCount = ServerConnection.reader.readByte(pos);
			pos++;
			for (int i = 0; i < 20; i++) {
				GameMenu.cardIds[i] = ServerConnection.reader.readInt(pos);
				pos += 4;
				GameMenu.unusedLabels[i] = ServerConnection.reader.readString(pos, 12);
				pos += 12;
				GameMenu.entryCategories[i] = ServerConnection.reader.readByte(pos);
				pos++;
				GameMenu.cardValues[i] = ServerConnection.reader.readInt(pos);
				pos += 4;
				GameMenu.senderNames[i] = ServerConnection.reader.readString(pos, 12);
				pos += 12;
				GameMenu.cardTexts[i] = ServerConnection.reader.readString(pos, 40);
				pos += 40;
				GameMenu.declinedCardIds[i] = ServerConnection.reader.readInt(pos);
				pos += 4;
				GameMenu.beatenCardIds[i] = ServerConnection.reader.readInt(pos);
				pos += 4;
			}
			GameMenu.declinedCount = ServerConnection.reader.readInt(pos);
			pos += 4;
			GameMenu.beatenCount = ServerConnection.reader.readInt(pos);
			pos += 4;
			GameMenu.brokenChallengeCount = ServerConnection.reader.readInt(pos);
			pos += 4;
			for (int i = 0; i < 10; i++) {
				GameMenu.challengeNames[i] = ServerConnection.reader.readString(pos, 12);
				pos += 12;
				GameMenu.challengeCategories[i] = ServerConnection.reader.readByte(pos);
				pos++;
				GameMenu.challengeDays[i] = ServerConnection.reader.readInt(pos);
				pos += 4;
				GameMenu.challengePoints[i] = ServerConnection.reader.readInt(pos);
				pos += 4;
				GameMenu.challengeStatus[i] = ServerConnection.reader.readByte(pos);
				pos++;
			}
			GameMenu.totalScore = ServerConnection.reader.readInt(pos);
			pos += 4;
			GameMenu.challengeDefeats = ServerConnection.reader.readInt(pos);
			pos += 4;
			GameMenu.gainedPointsTotal = ServerConnection.reader.readInt(pos);
			pos += 4;
			GameMenu.headIndex = ServerConnection.reader.readByte(pos);
			pos++;
			for (int i = 0; i < 9; i++) {
				GameMenu.newItemFlags[i] = ServerConnection.reader.readByte(pos);
				pos++;
			}
			GameMenu.earthRoomVisits = ServerConnection.reader.readByte(pos);
			pos++;
			GameMenu.rescueCount = ServerConnection.reader.readByte(pos);
			pos++;
			GameMenu.collectedSum = ServerConnection.reader.readByte(pos);
			pos++;
			GameMenu.gameOverCount = ServerConnection.reader.readByte(pos);
			pos++;
			GameMenu.capsuleDrawCount = ServerConnection.reader.readByte(pos);
			pos++;
			GameMenu.spareFlagB = ServerConnection.reader.readByte(pos);
			pos++;
			// the stored alternate mode is skipped and reset
			GameMenu.alternateMode = 0;
			// The byte is still stepped over so that spareFlagC and anything after it stay at
			// their written offsets.
			pos++;
			GameMenu.spareFlagC = ServerConnection.reader.readByte(pos);
			pos++;
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
		// Runs whether or not the load succeeded. If the parse stops partway, fields read up to
		// that point keep their new values and the rest keep their old ones. The record is then
		// rewritten with the flag forced to 3, so a first run creates the store.
		GameMenu.achievementFlags[0] = 3;
		saveSettings();
	}

	public void initDisplay()
	{
		display = Display.getDisplay(this);
		mainCanvas = new GameCanvas2(this);
	}
	
	public void startMainScreen()
	{
		// Loading also saves again, so each entry to the main screen rewrites the record before
		// the canvas appears.
		loadSettings();
		display.setCurrent(mainCanvas);
		mainCanvas.startGameThread();
		GameCanvas2.instance.setVisible(true);
	}
	
	/**
	 * Static, so the count survives across instances of the class; startApp raises it from 0 to 1
	 * and never beyond.
	 */
	public static int launchCount = 0;
	/**
	 * The 2048-byte starting array is replaced by saveSettings and loadSettings, and saveSettings
	 * sets it to null afterwards.
	 */
	public static byte[] saveBuffer = new byte[2048];
	public void init() {
		initDisplay();
	}
	
	public void showMainScreen() {
		startMainScreen();
	}
}
