import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The text entry that a screen asks for by setting GameCanvas2.textEntryPending: a TextBox over the
 * canvas for the challenge text (GameMenu screen 11), the sender name (12), the recipient's number
 * (13), the name for the ranking (21) or a gift's recipient number (the earth room and the
 * spaceship room). OK stores the text and returns to the canvas with the screen's confirm dialog
 * open.
 */
public final class TextEntry implements CommandListener, Runnable {
	/**
	 * Host.type hands this command to commandAction, just as the host's soft key does.
	 */
	public static final Command OK = new Command("\u786e\u5b9a", Command.OK, 1);
	/**
	 * One listener serves every box. screen records which box is open.
	 */
	private static final TextEntry entry = new TextEntry();
	/** The GameMenu screen the entry was opened for, or 0 for a gift. */
	private static int screen;

	public static final void open() {
		// Any canvas screen but 3 is a gift entry.
		boolean gift = GameCanvas2.screenState != 3;
		screen = gift ? 0 : GameMenu.screenState;
		TextBox box;
		if (gift) {
			// Number boxes hold at most 11 characters, the challenge text 20 and names 6.
			box = new TextBox("\u6536\u4ef6\u4eba\u7535\u8bdd\u53f7\u7801", GachaController.recipientNumber, 11, TextField.PHONENUMBER);
		} else if (screen == 11) {
			box = new TextBox("\u6311\u8845\u4e66\u5185\u5bb9", ServerConnection.challengeText, 20, TextField.ANY);
		} else if (screen == 12) {
			box = new TextBox("\u4f20\u9001\u4eba\u7684\u540d\u5b57", GameMenu.senderName, 6, TextField.ANY);
		} else if (screen == 13) {
			box = new TextBox("\u63a5\u6536\u4eba\u53f7\u7801", ServerConnection.recipientNumber, 11, TextField.PHONENUMBER);
		} else {
			box = new TextBox("\u540d\u5b57", GameMenu.playerName, 6, TextField.ANY);
		}
		box.addCommand(OK);
		box.setCommandListener(entry);
		Display.getDisplay(GameCanvas2.midlet).setCurrent(box);
	}

	public void commandAction(Command command, Displayable displayable) {
		// An empty entry is stored as it is. An empty number then fails isPhoneNumber.
		String text = ((TextBox) displayable).getString();
		if (screen == 0) {
			GachaController.recipientNumber = text;
		} else if (screen == 11) {
			ServerConnection.challengeText = text;
		} else if (screen == 12) {
			GameMenu.senderName = text;
		} else if (screen == 13) {
			ServerConnection.recipientNumber = text;
		} else {
			GameMenu.playerName = text;
		}
		Display display = Display.getDisplay(GameCanvas2.midlet);
		display.setCurrent(GameCanvas2.instance);
		// Runs after the canvas's showNotify, which drops screen 21 to 20.
		display.callSerially(this);
	}

	/** Opens the confirm dialog, or the refusal of a number that is not 10 or 11 digits. */
	public void run() {
		// Only the number entries are checked. Screens 11, 12 and 21 are never refused.
		boolean refused = (screen == 0 || screen == 13) && !isPhoneNumber(screen == 0 ? GachaController.recipientNumber : ServerConnection.recipientNumber);
		if (screen == 0) {
			if (refused) {
				// A refused gift number opens no gift dialog.
				GameMenu.sendBlocked = true;
			} else {
				GachaController.giftDialogOpen = 2;
				GameMenu.inputAccepted = true;
				GameMenu.receiveTicks = 0;
			}
			return;
		}
		// Sets the screen back, so screen 21 opens again after showNotify dropped it to 20.
		GameMenu.screenState = screen;
		GameMenu.inputOpen = true;
		GameMenu.sendBlocked = refused;
		GameCanvas.modalOpen = true;
	}

	private static boolean isPhoneNumber(String text) {
		// Only the digits 0 to 9 pass, so a leading '+' is refused. "0123456789" passes;
		// "012345678", with 9 digits, does not.
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) < '0' || text.charAt(i) > '9') {
				return false;
			}
		}
		return text.length() == 10 || text.length() == 11;
	}
}
