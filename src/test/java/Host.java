import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the real MIDlet once per test JVM in MicroEmulator (headless, classes on the test class
 * path, record stores in memory) and hands it keys the way the host does.
 */
final class Host {
	/** A condition polled by waitFor. */
	abstract static class Until {
		abstract boolean met();
	}

	/**
	 * Guards the boot, so every test in the JVM shares one running MIDlet and its statics.
	 */
	private static boolean started;

	private Host() {
	}

	/** What the boot passed through, in order: advert, splash, logo, title, menu. */
	static final StringBuffer boot = new StringBuffer();

	/** Boots the MIDlet and takes it through the advert, splash, logo and title to the main menu. */
	static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		Thread host = new Thread() {
			public void run() {
				// The system class loader lets the tests see the same static fields the game uses.
				// The screen is 240 by 320.
				org.microemu.app.Main.main(new String[] { "--headless", "--appclassloader", "system",
						"--resizableDevice", "240", "320", "ExtendTorpedoMidlet", "--propertiesjad", "julta.jad" });
			}
		};
		// A daemon thread lets the JVM exit when the tests end.
		host.setDaemon(true);
		host.start();
		waitFor("the advert", 20000, new Until() {
			boolean met() {
				return MIDletBridge.getMIDletAccess() != null && current() instanceof AdvertTorpedoLi;
			}
		});
		boot.append("advert ");
		// Sent straight to the display, since press waits on GameCanvas2 key state, which the
		// advert does not use.
		display().keyPressed(-5);
		waitFor("the splash", 20000, new Until() {
			boolean met() {
				return current() instanceof GameCanvas;
			}
		});
		boot.append("splash ");
		waitFor("the logo", 20000, new Until() {
			boolean met() {
				return current() instanceof GameCanvas2 && GameCanvas2.screenState == 1;
			}
		});
		boot.append("logo ");
		// The longer limit covers the title screen loading its sheets.
		waitFor("the title screen", 60000, new Until() {
			boolean met() {
				return GameCanvas2.screenState == 2 && GameMenu.imageShown;
			}
		});
		boot.append("title ");
		press(-5);
		mainMenu();
		boot.append("menu");
	}

	/** Waits for the main menu of screen 3. */
	static void mainMenu() {
		waitFor("the main menu", 20000, new Until() {
			boolean met() {
				// A screen counts as reached only once the loading bar is gone.
				return GameCanvas2.screenState == 3 && GameMenu.screenState == 1 && !GameCanvas.showLoading;
			}
		});
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Object current() {
		// Both the display access and the display are null until the MIDlet is up.
		Display d = display() == null ? null : display().getDisplay();
		return d == null ? null : d.getCurrent();
	}

	static void waitFor(String what, long millis, Until until) {
		long end = System.currentTimeMillis() + millis;
		while (!until.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas2.screenState
						+ ", menu " + GameMenu.screenState + ", mode " + GameCanvas.mode + ")");
			}
			// Polls every 20 ms until the limit, then fails with the screen, menu and mode.
			sleep(20);
		}
	}

	/** Lets the game loop run the given number of frames. */
	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			// Any change of the counter counts as one frame, even if several frames ran.
			final int frame = GameCanvas2.frameCounter;
			waitFor("a frame", 15000, new Until() {
				boolean met() {
					return GameCanvas2.frameCounter != frame;
				}
			});
		}
	}

	/**
	 * Presses a key as the host does once the game can take one, and waits until a frame has
	 * handled it, at least two frames after the last one, as screens that count frames need.
	 */
	static void press(int key) {
		waitFor("a free key slot", 15000, new Until() {
			boolean met() {
				// keyState 0 means no key waits in the slot.
				return GameCanvas2.keyState == 0 && GameCanvas2.frameCounter > 1;
			}
		});
		display().keyPressed(key);
		// Releasing at once makes the game see a single press.
		display().keyReleased(key);
		waitFor("the key to arrive", 15000, new Until() {
			boolean met() {
				// The key has arrived once keyState leaves 0, and is handled once it leaves 1.
				return GameCanvas2.keyState != 0;
			}
		});
		waitFor("the key to be handled", 15000, new Until() {
			boolean met() {
				return GameCanvas2.keyState != 1;
			}
		});
	}

	/** From the main menu into the lab, its tutorials skipped as a save that has seen them. */
	static void toLab() {
		// Step 4 marks the lab tutorials as seen.
		GameMenu.labTutorialStep = 4;
		press('1');
		waitFor("the lab", 20000, new Until() {
			boolean met() {
				return GameCanvas2.screenState == 4 && !GameCanvas.showLoading;
			}
		});
		labMode(1);
	}

	/** Waits for a lab screen and the few ticks it takes before it takes fire. */
	static void labMode(final int mode) {
		waitFor("lab mode " + mode, 5000, new Until() {
			boolean met() {
				// Waits more than 2 ticks, because a new lab screen ignores fire at first.
				return MenuController.mode == mode && MenuController.stateTicks > 2;
			}
		});
	}

	/** From the main menu: lab entry g (its intro seen), the grid, the card, then play. */
	static void startGame(int g) {
		if (GameMenu.stageProgress[g] == 0) {
			// 1 means the intro was seen. A completed game's 2 is kept.
			GameMenu.stageProgress[g] = 1;
		}
		toLab();
		// Entry g lies g right presses from entry 0.
		for (int i = 0; i < g; i++) {
			press(-4);
		}
		press(-5);
		labMode(2);
		press(-5);
		labMode(3);
		press(-5);
		gameMode(2);
	}

	/** Waits for the mini-game's mode (GameCanvas.mode: 2 play, 4 death, 8 result screen ...). */
	static void gameMode(final int mode) {
		waitFor("game mode " + mode, 20000, new Until() {
			boolean met() {
				return GameCanvas2.screenState == 5 && GameCanvas.mode == mode;
			}
		});
	}

	/**
	 * After a death: no coins yet through the result banner (mode 7), then the result screen
	 * (mode 8) pays score / 50 of them.
	 */
	static void resultPaysScoreOver50() {
		int coins = GameMenu.tempScore;
		gameMode(7);
		Assert.assertEquals(coins, GameMenu.tempScore);
		gameMode(8);
		// A score of 173 pays 3 coins.
		Assert.assertEquals(GameCanvas.score / 50, GameCanvas.earnedCoins);
		Assert.assertEquals(coins + GameCanvas.score / 50, GameMenu.tempScore);
	}

	/** From the main menu to the earth room: all five games completed, entry 5's flight, the story. */
	static void toEarthRoom() {
		for (int i = 0; i < 5; i++) {
			// 2 marks entries 0 to 4 completed, which opens entry 5. Its intro is marked seen
			// below.
			GameMenu.stageProgress[i] = 2;
		}
		GameMenu.stageProgress[5] = 1;
		toLab();
		press(-3);
		press(-5);
		labMode(3);
		press(-5);
		// Presses during the count-down are ignored, so this loop runs until GOAL thrusts have
		// landed the ship.
		while (!SpaceStage.done) {
			press(-5);
		}
		// Through the story, no key once its last part has begun, so none reaches the room.
		while (GameCanvas2.screenState != 7 && GameCanvas.frameCount < 186) {
			press(-5);
		}
		waitFor("the earth room", 20000, new Until() {
			boolean met() {
				return GameCanvas2.screenState == 7 && !GameCanvas.showLoading;
			}
		});
	}

	/** Goes back to the main menu from the lab, the spaceship room or a GameMenu screen. */
	static void backToMenu() {
		// Gives up after 20 steps.
		for (int i = 0; GameCanvas2.screenState != 3 || GameMenu.screenState != 1 || GameCanvas.showLoading; i++) {
			if (i == 20) {
				throw new AssertionError("no way back to the main menu from screen " + GameCanvas2.screenState);
			}
			if (GameCanvas.showLoading || GameCanvas2.pendingScreenState != -1) {
				frames(1);
			} else {
				// Fire takes menu screen 0 to the main menu; other screens go back on key -8.
				press(GameCanvas2.screenState == 3 && GameMenu.screenState == 0 ? -5 : -8);
			}
		}
	}

	/** Types text into the text entry the game opened and presses its OK, as the host does. */
	static void type(String text) {
		waitFor("the text entry", 5000, new Until() {
			boolean met() {
				return current() instanceof TextBox;
			}
		});
		TextBox box = (TextBox) current();
		box.setString(text);
		// Calls commandAction with the OK command, as the host does when OK is pressed.
		display().commandAction(TextEntry.OK, box);
		waitFor("the canvas", 5000, new Until() {
			boolean met() {
				return current() == GameCanvas2.instance;
			}
		});
		// Gives the callSerially run a chance to open the dialog.
		frames(2);
	}

	/**
	 * Paints the current screen into a TextRecorder while the game loop waits at the start of its
	 * next frame, and returns the strings it drew.
	 */
	static TextRecorder screen() {
		TextRecorder recorder = new TextRecorder();
		// While this lock is held the game loop waits at the start of its next frame. The sleep
		// lets the running frame finish first.
		synchronized (GameCanvas2.instance) {
			sleep(300);
			GameCanvas2.instance.paint(recorder);
		}
		// The frame that waited runs late and skips its pause; keys are timed again after it.
		frames(2);
		return recorder;
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
