/*
 * Runs the network screens against the local GameServer: two ranking syncs from different numbers,
 * a challenge letter from one number to the other, and clearing a wait on a server that never
 * answers. startSync only presses the keys from the main menu to the upload. rankingSync adds the
 * wait for the ranking, so the silent-server test can use startSync alone.
 * GameCanvas2.textFileName is set before each sync and serves as the device's own number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The network jobs through the game's own screens against the server stand-in on 127.0.0.1, which
 * the descriptor points the game at.
 */
public class NetworkTest {
	/** From the main menu: info, my scores, the sync prompt, the name entry, then the upload. */
	private static void rankingSync(String name) {
		// Up to 20000 ms may pass. State 22 with input no longer accepted is taken as the reply
		// having arrived.
		startSync(name);
		Host.waitFor("the ranking", 20000, new Host.Until() {
			boolean met() {
				return GameMenu.screenState == 22 && !GameMenu.inputAccepted;
			}
		});
	}

	private static void startSync(String name) {
		Host.press('5');
		Host.press(-5);
		assertEquals(20, GameMenu.screenState);
		Host.press(-5);
		// Key '1' takes the sync prompt, the name is typed, and a second '1' accepts it and starts
		// the upload.
		Host.press('1');
		Host.type(name);
		Host.press('1');
	}

	@Test
	public void rankingSyncUploadsTheScoresAndALetterSentFromOneNumberReachesTheOther() throws Exception {
		GameServer server = GameServer.start("127.0.0.1");
		// The finally block stops the server even when an assert fails.
		try {
			syncAndSendALetter();
		} finally {
			server.stop();
		}
	}

	private static void syncAndSendALetter() {
		Host.start();
		Host.backToMenu();
		// Ann's 300 goes up first, then Bob's 400 from number 13800000002. At index 5 the ranking
		// then holds two rows, with Bob first and his own rank reading 1.
		GameMenu.scores[0] = 300;
		rankingSync("Ann");
		GameMenu.scores[0] = 400;
		GameCanvas2.textFileName = "13800000002";
		Host.backToMenu();
		rankingSync("Bob");
		Host.press(-5);
		assertEquals(0x1f, GameMenu.screenState);
		assertEquals(2, ServerConnection.rankCounts[5]);
		assertEquals("Bob", ServerConnection.rankNames[5][0]);
		assertEquals(400, ServerConnection.rankScores[5][0]);
		assertEquals("Ann", ServerConnection.rankNames[5][1]);
		assertEquals(1, ServerConnection.ownRanks[5]);

		// Bob challenges Ann's number with his repair score.
		Host.backToMenu();
		// Key '2' and fire reach state 10. The letter text, sender name and number are each typed
		// after a '1' press.
		Host.press('2');
		Host.press(-5);
		assertEquals(10, GameMenu.screenState);
		Host.press(-5);
		Host.press('1');
		Host.type("beat me");
		Host.press('1');
		Host.type("Bob");
		Host.press('1');
		Host.type("12345");
		// A number that is not 10 or 11 digits is refused, and any key asks again.
		assertTrue(GameMenu.sendBlocked);
		Host.press('1');
		Host.type("13800000001");
		assertEquals(false, GameMenu.sendBlocked);
		Host.press('1');
		// State 3 with input no longer accepted marks the letter as sent.
		Host.waitFor("the letter to go", 20000, new Host.Until() {
			boolean met() {
				return GameMenu.screenState == 3 && !GameMenu.inputAccepted;
			}
		});

		// Switching the own number to Bob's target and syncing as Ann brings in the letter: one
		// challenge from Bob with his text, his best of 400 and category 0.
		GameCanvas2.textFileName = "13800000001";
		Host.backToMenu();
		rankingSync("Ann");
		assertEquals(1, GameMenu.challengeCount);
		assertEquals("Bob", GameMenu.senderNames[0]);
		assertEquals("beat me", GameMenu.cardTexts[0]);
		assertEquals(400, GameMenu.cardValues[0]);
		assertEquals(0, GameMenu.entryCategories[0]);
	}

	@Test
	public void clearEndsTheWaitForAServerThatNeverAnswers() throws Exception {
		ServerSocket silent = new ServerSocket(30803, 1, InetAddress.getByName("127.0.0.1"));
		Host.start();
		Host.backToMenu();
		startSync("Cid");
		// accept blocks until the game connects, which shows the sync has reached the network.
		Socket accepted = silent.accept();
		Host.waitFor("the wait for a reply", 5000, new Host.Until() {
			boolean met() {
				return GameMenu.connecting;
			}
		});
		// The -8 key goes straight to the display while the game is connecting.
		Host.display().keyPressed(-8);
		// Clearing must end the wait with receiveFailed set. Three frames later the game is back
		// on state 20, the screen startSync passed through.
		Host.waitFor("the receive failure", 5000, new Host.Until() {
			boolean met() {
				return !GameMenu.connecting && !GameMenu.inputAccepted && GameMenu.receiveFailed;
			}
		});
		Host.frames(3);
		assertEquals(20, GameMenu.screenState);
		accepted.close();
		silent.close();
	}
}
