/*
 * Runs the game's menus as one static state machine. Update methods advance frameCounter and the
 * title and cursor animations held in GameCanvas2.slotGrid. Key handlers move between numbered
 * screenState values. Paint methods draw whatever the current state and flags select.
 * dispatchKeyPress gives each key to an open popup first, then by screenState band to
 * handleMainKey, handleSecondaryKey or handleTertiaryKey; paintCurrentScreenEntry draws the
 * screen, the soft keys and finally the popup on top. All state sits in public static fields
 * shared with GameCanvas, ServerConnection and Julta, and several paint methods also change that
 * state, so painting and key handling work on the same flags.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so there is one global copy of the menu state; it persists across screen
 * changes until a handler resets it. Julta.saveSettings is called after changes to settings, cards
 * and achievements.
 */
public final class GameMenu {

    /**
     * Becomes true once the title sprite in slot [0][1] finishes or after the title image is first
     * painted; confirmTitle ignores keys until then.
     */
    public static boolean imageShown;
    /**
     * True while the extra-charge confirmation is open on screen 10 or screen 20; keys '1' and '2'
     * answer it and both clear it again.
     */
    public static boolean dialogShown;
    /**
     * True while the confirmation box for entered text is up on screens 11, 12, 13 and 21;
     * answering with '1', '2' or back clears it together with GameCanvas.modalOpen.
     */
    public static boolean inputOpen;
    /**
     * discardConfirm and useConfirm are the two confirmation dialogs of the card detail screen
     * (15); both the handler and the painter check discardConfirm first.
     */
    public static boolean discardConfirm;
    public static boolean useConfirm;
    /**
     * True while the card-use animation in slot [0][4] plays; the card detail painter clears it
     * once that slot reports finished.
     */
    public static boolean cardEffect;
    /**
     * When set on screen 13, the blocked-number box replaces the number confirmation; any key
     * dismisses it and asks for the number again.
     */
    public static boolean sendBlocked;
    /**
     * Counts update ticks, skipping paused ones. Handlers reset it to 0 on screen changes, so a
     * value of 1 marks the first tick of the new screen. Its parity and remainders drive every
     * blink in the paint methods.
     */
    public static int frameCounter;
    /**
     * Selects the current screen: 0 title, 1 main menu, 3 to 7 the submenus, 10 to 17 the
     * challenge screens, 20 to 22 and 31 to 37 the score and rank screens, 40 a text screen. Keys
     * are routed by the bands up to 8, up to 17 and up to 40.
     */
    public static int screenState;
    /**
     * Menu cursors, each wrapped by moveCursor to its own count: 6 items for mainMenuChoice, 10
     * pages for helpPage, 3 for contactChoice, and 2 each for settingsChoice and infoChoice.
     */
    public static int mainMenuChoice;
    public static int helpPage;
    public static int contactChoice;
    public static int settingsChoice;
    public static int infoChoice;
    /**
     * Index 0 to 4 into scores and categoryNames; when a challenge is confirmed it is copied into
     * ServerConnection.challengeCategory.
     */
    public static int scoreCategory;
    public static boolean exitRequested;
    /**
     * Five per-category scores in the same order as categoryNames; screen 20 and the total rank
     * tab sum all five.
     */
    public static int[] scores = new int[5];
    public static int statusCode;
    public static int leftoverCounter;
    public static int cardCount;
    public static int slotIndex;
    /**
     * Per-achievement state for indices 1 to 7: 0 locked, 1 unlocked with its popup pending, 2
     * popup seen. updateAchievements only moves 0 to 1 and dismissAchievement only moves 1 to 2,
     * so each achievement unlocks once.
     */
    public static byte[] achievementFlags = new byte[8];
    public static byte[] itemStates = new byte[41];
    public static byte[] itemStock = new byte[41];
    public static int tempScore;
    public static byte[] stageProgress = new byte[6];
    public static byte labTutorialStep;
    public static byte endingSeen;
    /**
     * Volume step, kept by the settings handler within 0 to 5, or 0 to 1 when
     * GameCanvas2.soundOnOffOnly is set; it also picks the settings label frame 0xc + soundLevel.
     */
    public static byte soundLevel = 4;
    /**
     * Kept within 1 to 3 by the settings handler and shown as label frame 0x11 + speedLevel.
     */
    public static byte speedLevel = 3;
    public static byte spareFlag;
    public static String playerName = "";
    public static String senderName = "";
    /**
     * Number of received challenges held in the parallel arrays below; screen 14 shows at most
     * five of them at once.
     */
    public static byte challengeCount;
    /**
     * cardIds, entryCategories, cardValues, senderNames and cardTexts are parallel arrays of up to
     * 20 received challenges. They are indexed by the absolute list position listCursor +
     * listScroll.
     */
    public static int[] cardIds = new int[20];
    public static String[] unusedLabels = new String[20];
    public static byte[] entryCategories = new byte[20];
    public static int[] cardValues = new int[20];
    public static String[] senderNames = new String[20];
    public static String[] cardTexts = new String[20];
    /**
     * Ids queued when a received challenge is discarded; declinedCount is the next free slot, so
     * it must stay below 20.
     */
    public static int[] declinedCardIds = new int[20];
    public static int[] beatenCardIds = new int[20];
    public static int declinedCount;
    public static int beatenCount;
    /**
     * Number of entries in the beaten-challenge arrays below; each of those arrays holds at most
     * 10 and is indexed like the received list.
     */
    public static int brokenChallengeCount;
    public static String[] challengeNames = new String[10];
    public static byte[] challengeCategories = new byte[10];
    public static int[] challengeDays = new int[10];
    public static int[] challengePoints = new int[10];
    /**
     * Status codes 3, 2 and 9 each select a different closing line on screen 17.
     */
    public static byte[] challengeStatus = new byte[10];
    /**
     * Compared with 300 by achievement 6 and shown as the player's score on the overall rank tab
     * (31).
     */
    public static int totalScore;
    public static int challengeDefeats;
    public static int gainedPointsTotal;
    public static byte headIndex;
    public static byte[] newItemFlags = new byte[9];
    public static byte earthRoomVisits;
    /**
     * rescueCount, collectedSum, gameOverCount and capsuleDrawCount are byte counters for
     * achievements 2, 5, 4 and 7. Because they are bytes, they wrap to negative past 127.
     */
    public static byte rescueCount;
    public static byte collectedSum;
    public static byte gameOverCount;
    public static byte capsuleDrawCount;
    public static byte spareFlagB;
    /**
     * When 1, main menu item 1 shows label frame 0x27 and opens the conversion popup, and item 4
     * opens the rank hint instead of its submenu.
     */
    public static byte alternateMode;
    public static byte spareFlagC;
    /**
     * Set by moveCursor when a key actually moved a cursor, and cleared by the next main-menu
     * cursor paint; the help screen also reads it to decide whether to reload the page text.
     */
    public static boolean cursorMoved;
    /**
     * Marks the entered text as accepted on screens 13 and 21, after which the stored number or
     * name is drawn under its label. Setting it the first time also resets receiveTicks.
     */
    public static boolean inputAccepted;
    /**
     * Set by paintReceiving from its second tick on and cleared by paintReceiveFailed.
     */
    public static boolean connecting;
    public static boolean receiveFailed;
    /**
     * Set when the recipient number is confirmed while the challenge score is zero; screen 13 then
     * shows the no-records box, and the next key returns to screen 3.
     */
    public static boolean returnPending;
    /**
     * Category labels in the same order as scores; they are the same strings as the score labels
     * on screen 20 and are drawn beside scores and list entries on screens 10 to 17.
     */
    public static String[] categoryNames = {"\u7edd\u5999\u7684\u4fee\u7406", "\u7edd\u5999\u7684\u8bf1\u60d1",
            "\u7edd\u5999\u7684\u56de\u907f", "\u7edd\u5999\u7684\u653b\u51fb", "\u7edd\u5999\u7684\u6a2a\u8de8"};
    /**
     * Horizontal offset added to the title's centre animation, re-rolled in steps of 5 each time
     * that animation finishes.
     */
    public static int introOffset;
    /**
     * On screen 22 the bulletin box is shown first and dismissed by any key; after that, one gift
     * notice per key is shown while pendingMessageCount is above zero.
     */
    public static boolean bulletinShown;
    public static int pendingMessageCount;
    /**
     * Popup names indexed by achievement number 1 to 7, so drawAchievementPopup never draws index
     * 0.
     */
    public static String[] characterNames = {"\u6dd8\u6dd8", "\u535a\u58eb", "\u7ae5\u7ae5", "\u574f\u6dd8\u6dd8", "\u55b5\u55b5",
            "\u80d6\u80d6", "\u9a6c\u864e\u62c9", "\u524d\u8f88"};
    /**
     * listScroll is the list index of the first visible row, and listCursor is the highlighted row
     * among the five visible ones (0 to 4); their sum is the absolute entry index.
     */
    public static int listScroll;
    public static int listCursor;
    /**
     * Ticks counted by paintReceiving; it is reset to 0 when an entry is accepted, so the ellipsis
     * starts over.
     */
    public static int receiveTicks;
    /**
     * 0 means no popup, 1 to 6 select the overlays painted by paintPopupByState. While it is
     * nonzero, every key goes to the popup before any screen handler.
     */
    public static byte popupState;

    /**
     * Advance the title screen animations.
     */
    public static final void updateTitleScreen() {
        if (!Julta.paused) {
            frameCounter++;
        }
        // frameCounter only advances while the game is not paused, so this one-time setup runs on the
        // first counted frame.
        if (frameCounter == 1) {
            // First frame: play title music and start animations
            MusicPlayer.play("title");

            // Start animation on title background
            PzxLoader.startSequence(GameCanvas2.slotGrid[0][0], GameCanvas2.uiLabTitleSprite, 0, true, 1);
            // Start the second title animation
            PzxLoader.startSequence(GameCanvas2.slotGrid[0][1], GameCanvas2.uiLabTitleSprite, 4, true, 1);
            // Start centre animation
            PzxLoader.startSequence(GameCanvas2.slotGrid[0][2], GameCanvas2.fireSprite, 0, true, 1);
        }

        // When the second animation finishes, switch to its loop and show the image
        if (GameCanvas2.slotGrid[0][1].finished == 1) {
            // Switches the finished second sprite to its sequence 5 and sets imageShown, so
            // confirmTitle starts accepting keys.
            PzxLoader.startSequence(GameCanvas2.slotGrid[0][1], GameCanvas2.uiLabTitleSprite, 5, true, 0x60);
            imageShown = true;
        }

        // Restart the centre animation at a new random offset
        if (GameCanvas2.slotGrid[0][2].finished == 1) {
            PzxLoader.startSequence(GameCanvas2.slotGrid[0][2], GameCanvas2.fireSprite, 0, true, 1);
            // If Util.randomBelow(9) yields 0 to 8, the offset runs from -20 to 20 in steps of 5.
            // For example, 7 gives (7 - 4) * 5 = 15, added to the flame's x position in
            // paintTitleScreen.
            introOffset = (Util.randomBelow(9) - 4) * 5;
        }
    }

    /**
     * Advance the current screen state one tick.
     */
    public static final void updateScreenByState() {
        if (!Julta.paused) {
            frameCounter++;
        }
        // Screen 0 hands over to updateTitleChoice, and screens from 3 up keep the blinking cursor
        // running; screens 1 and 2 only advance frameCounter here.
        if (screenState == 0) {
            updateTitleChoice();
            return;
        }
        if (screenState >= 3) {
            updateStartPrompt();
        }
    }

    /**
     * Update the title selection screen.
     */
    public static final void updateTitleChoice() {
        // While any achievement popup is pending, the title waits, so each popup must be dismissed
        // by a key before the menu transition can start.
        if (achievementFlags[1] == 1 || achievementFlags[2] == 1
                || achievementFlags[5] == 1 || achievementFlags[4] == 1 || achievementFlags[3] == 1 || achievementFlags[7] == 1) {
            return;
        }
        if (achievementFlags[6] == 1) {
            return;
        }
        // When the logo sequence ends, the logo moves to sequence 2, the cursor blink starts and
        // the screen becomes the main menu without a key press. handleMainKey runs the same
        // transition early if a key arrives first.
        if (GameCanvas2.slotGrid[0][0].finished == 1) {
            PzxLoader.startSequence(GameCanvas2.slotGrid[0][0], GameCanvas2.uiLabTitleSprite, 2, true, 0x60);
            PzxLoader.startSequence(GameCanvas2.slotGrid[0][1], GameCanvas2.commonSprite, 1, true, 0x60);
            screenState = 1;
            return;
        }
        // Keeps the cursor blink looping while the logo is still playing.
        if (GameCanvas2.slotGrid[0][1].finished == 1) {
            PzxLoader.startSequence(GameCanvas2.slotGrid[0][1], GameCanvas2.commonSprite, 1, true, 0x60);
        }
    }

    /** Mark the first pending achievement popup as seen. */
    public static final void dismissAchievement() {
        // Only the lowest-numbered pending popup is marked seen, so several unlocks are shown and
        // dismissed one per key, in index order.
        for (int i = 1; i < 8; i++) {
            if (achievementFlags[i] == 1) {
                achievementFlags[i] = 2;
                break;
            }
        }
    }

    /** Draw achievement popup. */
    public static final void drawAchievementPopup() {
        // name stays empty unless some flag from 1 to 7 is 1, and only in that case is the box
        // drawn, naming the lowest such index.
        String name = "";
        for (int i = 1; i < 8; i++) {
            if (achievementFlags[i] == 1) {
                name = characterNames[i];
                break;
            }
        }
        if (!name.equals("")) {
            // The 170 by 80 box is centred on screen, and its three lines sit 10, 30 and 50 pixels
            // below its top edge, with the found name leading the first line.
            GameCanvas.drawFrame((GameCanvas2.screenWidth - 170) / 2, (GameCanvas2.screenHeight - 80) / 2, 170, 80);
            Util.drawTextCenter(new StringBuffer().append(name).append(" \u53ef\u4ee5\u4ece").toString(),
                    GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 80) / 2 + 10, 0xffffff);
            Util.drawTextCenter("\u5730\u7403\u7684\u80f6\u56ca\u73a9\u5177\u673a\u5668\u4e0a",
                    GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 80) / 2 + 30, 0xffffff);
            Util.drawTextCenter("\u62bd\u4e86..",
                    GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 80) / 2 + 50, 0xffffff);
        }
    }

    /** Update the press-any-key prompt. */
    public static final void updateStartPrompt() {
        // On the first tick of a screen, and again whenever slot [0][1] reports finished, the
        // cursor blink sequence is restarted so it keeps animating.
        if (frameCounter == 1) {
            PzxLoader.startSequence(GameCanvas2.slotGrid[0][1],
                    GameCanvas2.commonSprite, 1, true, 0x60);
        } else if (GameCanvas2.slotGrid[0][1].finished == 1) {
            PzxLoader.startSequence(GameCanvas2.slotGrid[0][1],
                    GameCanvas2.commonSprite, 1, true, 0x60);
        }
    }

    /**
     * Render the title screen.
     */
    public static final void paintTitleScreen(Graphics g) {
        // Background
        PzxLoader.paintFrame(GameCanvas2.spaceSprite, 0, 0, 0 + (frameCounter % 2));

        // Centre animation
        GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[0][2], GameCanvas2.fireSprite,
                0 + introOffset, 21, 0, 1);

        // Title logo
        GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[0][0],
                GameCanvas2.uiLabTitleSprite, 0, 21, 0, 1);

        // Earth backdrop
        PzxLoader.paintFrame(GameCanvas2.menuEarthSprite,
                0, 21, 0);

        // Centre graphic (image)
        if (imageShown) {
            // The title image is centred horizontally with its centre half its height plus 10
            // pixels above the bottom, so its lower edge sits 10 pixels above the screen bottom.
            g.drawImage(GameCanvas2.titleImage, GameCanvas2.screenWidth / 2,
                    GameCanvas2.screenHeight - GameCanvas2.titleImage.getHeight() / 2 - 10,
                    Graphics.HCENTER | Graphics.VCENTER);

            // Blinking prompt
            if (frameCounter % 4 > 1) {
                // Shown on two of every four frames (remainders 2 and 3). The prompt is centred
                // horizontally and placed at 19/20 of the free height: screen height 320 and image
                // height 20 give y = 300 * 19 / 20 = 285.
                PzxLoader.paintImage(GameCanvas2.uiLabTitleSprite,
                        (GameCanvas2.screenWidth - GameCanvas2.uiLabTitleSprite.images[19].getWidth()) / 2,
                        (GameCanvas2.screenHeight - GameCanvas2.uiLabTitleSprite.images[19].getHeight()) * 19 / 20,
                        19);
            }
        } else {
            g.drawImage(GameCanvas2.titleImage, GameCanvas2.screenWidth / 2,
                    GameCanvas2.screenHeight - GameCanvas2.titleImage.getHeight() / 2 - 10,
                    Graphics.HCENTER | Graphics.VCENTER);
            // After the first paint, imageShown is set, which enables confirmTitle and, from the
            // next paint on, the blinking prompt.
            imageShown = true;
        }

        // Version text
        if (alternateMode == 0) {
            Util.drawPlainText("v.1.0.0", 10, 10, 0xffffff);
        } else {
            Util.drawPlainText("v.1.0.0", 10, 10, 0xffffff);
        }

        // Top-right image
        PzxLoader.paintImage(GameCanvas2.uiLabTitleSprite,
                GameCanvas2.screenWidth - GameCanvas2.uiLabTitleSprite.images[18].getWidth() - 10, 10, 18);

        // Mode banner
        if (GameCanvas2.startMode == 1) {
            // Drawn in red at the screen centre only when GameCanvas2.startMode is 1.
            Util.drawRedTextCenter("------\u6b3a\u9a97\u6a21\u5f0f------", GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, 0xff0000);
        }
    }

    /**
     * Render the main menu screen.
     * Draws the background, the top bar fill and the earth backdrop.
     */
    public static final void paintMenuScreen() {
        // Background
        PzxLoader.paintFrame(GameCanvas2.spaceSprite, 0, 0, 0 + (frameCounter % 2));

        // Top bar fill depends on slot[0][0].state
        if (GameCanvas2.slotGrid[0][0].state == 0) {
            // Default: small fill
            Util.fillRect(108, 15, 30, 16, 0xffffff);
        } else if (GameCanvas2.slotGrid[0][0].state == 1) {
            // Each higher slot [0][0] state draws a longer strip from the same corner (16, 82,
            // 216, then 266 in the fourth argument). Past state 3 it becomes the 72, 9, 99, 266
            // rectangle that paintCurrentScreen always draws on the main menu, so the transition
            // ends on the menu's own layout.
            Util.fillRect(108, 15, 30, 82, 0xffffff);
        } else if (GameCanvas2.slotGrid[0][0].state == 2) {
            Util.fillRect(108, 15, 30, 216, 0xffffff);
        } else if (GameCanvas2.slotGrid[0][0].state == 3) {
            Util.fillRect(108, 15, 30, 266, 0xffffff);
        } else if (GameCanvas2.slotGrid[0][0].state > 3) {
            Util.fillRect(72, 9, 99, 266, 0xffffff);
        }

        // Draw slot[0][0] animation on top
        GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[0][0], GameCanvas2.uiLabTitleSprite,
                0, 0, 1, 1);

        // Earth backdrop
        PzxLoader.paintFrame(GameCanvas2.menuEarthSprite,
                0, 11, 1);
    }

    /**
     * Paint the background and dialog frame of the non-title screens.
     */
    public static final void paintCurrentScreen() {
        // Background
        PzxLoader.paintFrame(GameCanvas2.spaceSprite, 0, 0, 0 + (frameCounter % 2));

        // Top bar fill on the main menu
        if (screenState == 1) {
            // On the main menu the fill is always the largest rectangle, the one paintMenuScreen
            // reaches once its slot state passes 3.
            Util.fillRect(72, 9, 99, 266, 0xffffff);
            GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[0][0], GameCanvas2.uiLabTitleSprite,
                    0, 0, 2, 0x60);
        }

        // Earth backdrop
        PzxLoader.paintFrame(GameCanvas2.menuEarthSprite,
                0, 11, 1);

        // Dialog box frame for the other screens
        if (screenState > 1 && (screenState < 10 || screenState > 17)) {
            // Screens 10 to 17 are left out because paintStateContent draws the larger sprite
            // dialog for them; screen 1 has no frame.
            GameCanvas.drawFrame(10, 40, GameCanvas2.screenWidth - 20, 220);
        }
    }

    /**
     * Draw selection cursor at menu item.
     */
    public static final void drawCursorAt(int row, int y) {
        // Rows are 28 pixels apart starting at y, at x 73, matching the item strips that
        // paintMenuItems draws.
        if (screenState == 1) {
            // A moved cursor shows the static frame once
            if (cursorMoved) {
                // Static cursor frame 3
                PzxLoader.paintFrame(GameCanvas2.commonSprite,
                        73, y + row * 28, 3);
                // Cleared here, so only the paint right after a move shows the static frame; later
                // paints fall back to the animated blink in slot [0][1].
                cursorMoved = false;
            } else {
                // Animated blink cursor
                GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[0][1],
                        GameCanvas2.commonSprite,
                        73, y + row * 28, 1, 0x60);
            }
        } else {
            // Normal cursor
            PzxLoader.paintFrame(GameCanvas2.commonSprite,
                    73, y + row * 28, 8);
        }
    }

    /**
     * Top-level screen paint.
     */
    public static final void paintCurrentScreenEntry() {
        // The title state gets the transition background plus any pending achievement popup, and
        // every other state goes through paintGameScreen. Soft keys and the popup overlay are
        // painted afterwards, so they lie on top.
        if (screenState == 0) {
            paintMenuScreen();
            drawAchievementPopup();
        } else {
            paintGameScreen();
        }

        // Soft key labels
        paintSoftKeys();

        // Popup overlay
        paintPopupByState();
    }

    /**
     * Render the game / menu screen content.
     */
    public static final void paintGameScreen() {
        // Background and frame
        paintCurrentScreen();

        // Header bar content for specific screens
        paintHeaderForState();

        // Menu items with cursor
        paintMenuItems();

        // Text lines (screens 4 and 7)
        if (screenState == 4 || screenState == 7) {
            // Screens 4 and 7 draw the ten lines last loaded into GameCanvas.dialogLines; later
            // painters in this method can cover them.
            paintHelpPage();
        }

        // Per-state content
        paintStateContent();

        // Score overlay
        paintScoreScreen();
    }

    /**
     * Render the loaded text lines; outside screen 7 also the page number and arrows.
     */
    public static final void paintHelpPage() {
        if (screenState == 7) {
            for (int i = 0; i < 10; i++) {
                if (!GameCanvas.dialogLines[i].equals("")) {
                    if (i == 0) {
                        // Header row - draw bold text
                        Util.drawBoldText(GameCanvas.dialogLines[i], 20, 60 + 20 * i, 0xffffff);
                    } else {
                        Util.drawPlainText(GameCanvas.dialogLines[i], 20, 60 + 20 * i, 0xffffff);
                    }
                }
            }
        } else {
            for (int i = 0; i < 10; i++) {
                if (!GameCanvas.dialogLines[i].equals("")) {
                    if (i == 0) {
                        // Header line - bold
                        Util.drawBoldText(GameCanvas.dialogLines[i], 20, 60 + 20 * i, 0xffffff);
                    } else {
                        Util.drawPlainText(GameCanvas.dialogLines[i], 20, 60 + 20 * i, 0xffffff);
                    }

                    // Page number and navigation
                    int charWidth = Util.graphics.getFont().charWidth('0');
                    int halfChar = charWidth * 5 / 2;
                    // helpPage is zero-based, so page 0 is shown as 1.
                    Util.drawTextCenter(new StringBuffer().append(helpPage + 1).append("").toString(),
                            GameCanvas2.screenWidth - 10 - 60 + 30, 60, 0xffffff);
                    PzxLoader.paintImage(GameCanvas2.popupSprite,
                            GameCanvas2.screenWidth - 10 - 60 + 30 - halfChar - GameCanvas2.popupSprite.images[10].getWidth(),
                            63, 10);
                    PzxLoader.paintImage(GameCanvas2.popupSprite,
                            GameCanvas2.screenWidth - 10 - 60 + 30 + halfChar - 10,
                            63, 11);
                }
            }
        }
    }

    /**
     * Per-state content painter for non-menu screens.
     * Handles state 3, 10-17, and the dialog frame.
     */
    public static final void paintStateContent() {
        // Dialog frame for states 10-17
        if (screenState >= 0x0a && screenState <= 0x11) {
            // Screens 10 to 17 (0x0a to 0x11) use the large sprite dialog in place of the frame
            // paintCurrentScreen draws for other screens.
            paintDialogFrame();
        }

        switch (screenState) {
            default:
                break;

            case 3: // Contact info screen
                // Only fixed text is drawn here; the contact screen's three menu strips come from
                // paintMenuItems.
                Util.drawBoldText("\u793a\u4f8b\u6e38\u620f", 40, 70, 0xffffff);
                Util.drawBoldText("\u5de5\u4f5c\u5ba4", 40, 90, 0xffffff);
                Util.drawPlainText("\u5ba2\u670d\u7535\u8bdd:", 40, 130, 0xffffff);
                Util.drawPlainText("000-00000000", 40, 150, 0xffffff);
                Util.drawPlainText("E_mail:", 40, 170, 0xffffff);
                Util.drawPlainText("support@studio.example", 40, 190, 0xffffff);
                break;

            case 10: // Score category list (5 rows)
                Util.drawPlainText("\u8bf7\u9009\u62e9\u6e38\u620f\u5206\u6570.", 40, 80, 0x000000);
                // The selected category is drawn bold in red and the others plain in black, each
                // row 20 pixels below the last from y 110.
                for (int i = 0; i < 5; i++) {
                    if (scoreCategory == i) {
                        // Highlighted: draw bold red
                        Util.drawBoldText(new StringBuffer().append(categoryNames[i]).append(" : ").append(scores[i]).toString(),
                                40, 110 + 20 * i, 0xff0000);
                    } else {
                        Util.drawPlainText(new StringBuffer().append(categoryNames[i]).append(" : ").append(scores[i]).toString(),
                                40, 110 + 20 * i, 0x000000);
                    }
                }
                break;

            case 11: // Enter challenge text
                // Show selected score
                Util.drawPlainText(new StringBuffer().append(categoryNames[scoreCategory]).append(":").append(scores[scoreCategory]).toString(),
                        40, 80, 0x000000);
                Util.drawPlainText("\u6311\u8845\u4e66\u5185\u5bb9:(20\u5b57\u4ee5\u5185)", 40, 110, 0x555555);
                // The confirmation box repeats the entered text on its first line, then shows the
                // prompt answered by '1' (yes) and '2' (no) in handleSecondaryKey.
                if (inputOpen) {
                    GameCanvas.drawFrame((GameCanvas2.screenWidth - 160) / 2, (GameCanvas2.screenHeight - 130) / 2, 160, 130);
                    Util.drawTextCenter(new StringBuffer().append(ServerConnection.challengeText).append("\u5f80").toString(),
                            GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 130) / 2 + 20, 0xffffff);
                    Util.drawTextCenter("\u8f93\u5165.",
                            GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 130) / 2 + 40, 0xffffff);
                    Util.drawTextCenter("\u60a8\u89c9\u5f97\u53ef\u4ee5\u5417?",
                            GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 130) / 2 + 60, 0xffffff);
                    Util.drawTextCenter("1.\u662f\u7684 2.\u4e0d\u53ef\u4ee5",
                            GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 130) / 2 + 100, 0xffffff);
                }
                break;

            case 12: // Enter sender name
                Util.drawPlainText(new StringBuffer().append(categoryNames[scoreCategory]).append(" : ").append(scores[scoreCategory]).toString(),
                        40, 80, 0x000000);
                // Texts longer than 10 characters are split: the first 10 on one line, the rest on
                // the next. A 16-character text draws 10 and then 6 characters.
                if (ServerConnection.challengeText.length() > 0xa) {
                    Util.drawPlainText(ServerConnection.challengeText.substring(0, 0xa), 40, 110, 0x000000);
                    Util.drawPlainText(ServerConnection.challengeText.substring(0xa), 40, 130, 0x000000);
                } else {
                    Util.drawPlainText(ServerConnection.challengeText, 40, 110, 0x000000);
                }
                Util.drawPlainText("\u4f20\u9001\u4eba\u7684\u540d\u5b57(\u516d\u5b57\u4ee5\u5185)", 40, 150, 0x555555);
                if (inputOpen) {
                    GameCanvas.drawFrame((GameCanvas2.screenWidth - 160) / 2, (GameCanvas2.screenHeight - 130) / 2, 160, 130);
                    Util.drawTextCenter(new StringBuffer().append(senderName).append("\u5f80").toString(),
                            GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 130) / 2 + 20, 0xffffff);
                    Util.drawTextCenter("\u8f93\u5165.",
                            GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 130) / 2 + 40, 0xffffff);
                    Util.drawTextCenter("\u60a8\u89c9\u5f97\u53ef\u4ee5\u5417?",
                            GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 130) / 2 + 60, 0xffffff);
                    Util.drawTextCenter("1.\u662f\u7684 2.\u4e0d\u53ef\u4ee5",
                            GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 130) / 2 + 100, 0xffffff);
                }
                break;

            case 13: // Enter recipient phone number
                Util.drawPlainText(new StringBuffer().append(categoryNames[scoreCategory]).append(" : ").append(scores[scoreCategory]).toString(),
                        40, 80, 0x000000);
                if (ServerConnection.challengeText.length() > 0xa) {
                    Util.drawPlainText(ServerConnection.challengeText.substring(0, 0xa), 40, 110, 0x000000);
                    Util.drawPlainText(ServerConnection.challengeText.substring(0xa), 40, 130, 0x000000);
                } else {
                    Util.drawPlainText(ServerConnection.challengeText, 40, 110, 0x000000);
                }
                Util.drawRedText(new StringBuffer().append(senderName).append(" \u4f20\u9001").toString(),
                        GameCanvas2.screenWidth - 40, 150, 0x000000);
                Util.drawPlainText("\u63a5\u6536\u4eba\u53f7\u7801:", 40, 170, 0x555555);
                if (inputOpen) {
                    // A blocked number replaces the number confirmation entirely, and the handler
                    // clears sendBlocked on the next key.
                    if (sendBlocked) {
                        // Blocked number warning
                        paintBlockedNumberDialog();
                    } else {
                        // Phone number input
                        GameCanvas.drawFrame((GameCanvas2.screenWidth - 160) / 2, (GameCanvas2.screenHeight - 130) / 2, 160, 130);
                        Util.drawTextCenter(new StringBuffer().append(ServerConnection.recipientNumber).append("\u5f80").toString(),
                                GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 130) / 2 + 20, 0xffffff);
                        Util.drawTextCenter("\u8f93\u5165.",
                                GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 130) / 2 + 40, 0xffffff);
                        Util.drawTextCenter("\u60a8\u89c9\u5f97\u53ef\u4ee5\u5417?",
                                GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 130) / 2 + 60, 0xffffff);
                        Util.drawTextCenter("1.\u662f\u7684 2.\u4e0d\u53ef\u4ee5",
                                GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 130) / 2 + 100, 0xffffff);
                    }
                }
                // Draw entered phone number
                if (inputAccepted) {
                    // Once accepted, the number is drawn under its label. The no-records box
                    // appears only while the number is not accepted, which is the case on the
                    // zero-score path, where inputAccepted stays false.
                    Util.drawPlainText(ServerConnection.recipientNumber, 40, 190, 0x000000);
                } else if (returnPending) {
                    paintNoRecords();
                }
                break;

            case 14: // Received challenge list
                // With no challenges, the two message lines still follow listScroll and land at y
                // 90 and 110 when it is 0.
                if (challengeCount == 0) {
                    Util.drawTextCenter("\u6ca1\u6709", GameCanvas2.screenWidth / 2, 70 + 20 * (1 - listScroll), 0x000000);
                    Util.drawTextCenter("\u63a5\u6536\u7684\u6311\u6218\u4e66", GameCanvas2.screenWidth / 2, 70 + 20 * (2 - listScroll), 0x000000);
                } else {
                    byte count;
                    // At most five rows are visible. With listScroll s, entry i is drawn at y 70 +
                    // 20 * (i + 2 - s), so the first visible entry always lands at y 110 and the
                    // fifth at 190.
                    if (challengeCount > 5) {
                        count = 5;
                    } else {
                        count = challengeCount;
                    }
                    // Draw up to 5 challenges, scrolled
                    for (int i = listScroll; i < listScroll + count; i++) {
                        if (listCursor == i - listScroll) {
                            // Highlighted row
                            Util.drawBoldText(senderNames[i], 40, 70 + 20 * (i + 2 - listScroll), 0x000000);
                            Util.drawRedText(categoryNames[entryCategories[i]], GameCanvas2.screenWidth - 40, 70 + 20 * (i + 2 - listScroll), 0x000000);
                        } else {
                            Util.drawPlainText(senderNames[i], 40, 70 + 20 * (i + 2 - listScroll), 0x000000);
                            Util.drawText(categoryNames[entryCategories[i]], GameCanvas2.screenWidth - 40, 70 + 20 * (i + 2 - listScroll), 0x000000);
                        }
                    }
                    // Scroll indicators
                    if (listScroll > 0 && frameCounter % 2 == 0) {
                        // The up arrow blinks on even frames while rows are hidden above. The down
                        // arrow below appears while listScroll is under challengeCount - 5; with 7
                        // entries, scroll values 0 and 1 show it and 2 does not.
                        PzxLoader.paintImage(GameCanvas2.popupSprite,
                                (GameCanvas2.screenWidth - GameCanvas2.popupSprite.images[8].getWidth()) / 2,
                                100, 8);
                    }
                    if (listScroll < challengeCount - 5 && frameCounter % 2 == 0) {
                        PzxLoader.paintImage(GameCanvas2.popupSprite,
                                (GameCanvas2.screenWidth - GameCanvas2.popupSprite.images[9].getWidth()) / 2,
                                210, 9);
                    }
                }
                // Card count indicator
                Util.drawTextCenter(new StringBuffer().append("10% \u4e0b\u8f7d \u5361\u7247  : ").append(cardCount).append("\u5f20").toString(),
                        GameCanvas2.screenWidth / 2, 230, 0x000000);
                break;

            case 15: // Challenge card detail / use / discard
                // listCursor + listScroll is the absolute index of the selected challenge in the
                // parallel card arrays; the handler keeps it below challengeCount.
                Util.drawPlainText(new StringBuffer().append(categoryNames[entryCategories[listCursor + listScroll]]).append("  ").append(cardValues[listCursor + listScroll]).toString(),
                        40, 90, 0x000000);
                if (cardTexts[listCursor + listScroll].length() > 0xa) {
                    Util.drawPlainText(cardTexts[listCursor + listScroll].substring(0, 0xa), 40, 130, 0x000000);
                    Util.drawPlainText(cardTexts[listCursor + listScroll].substring(0xa), 40, 150, 0x000000);
                } else {
                    Util.drawPlainText(cardTexts[listCursor + listScroll], 40, 130, 0x000000);
                }
                Util.drawPlainText(new StringBuffer().append(senderNames[listCursor + listScroll]).append(" \u6b63\u5728\u53d1\u9001..").toString(), 40, 170, 0x000000);
                Util.drawTextCenter("* \u4f7f\u7528\u5361\u7247 #\u653e\u5f03",
                        GameCanvas2.screenWidth / 2, 210, 0x000000);
                Util.drawTextCenter(new StringBuffer().append("10% \u4e0b\u8f7d \u5361\u7247 :").append(cardCount).append("\u5f20").toString(),
                        GameCanvas2.screenWidth / 2, 230, 0x000000);

                // Discard takes precedence over use, in the same order the key handler checks the
                // two flags.
                if (discardConfirm) {
                    // Discard confirmation dialog
                    paintDiscardConfirm();
                } else if (useConfirm) {
                    // Use confirmation dialog
                    paintUseConfirm();
                }

                // Card effect animation
                if (cardEffect) {
                    GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[0][4],
                            GameCanvas2.commonSprite,
                            105, 80, 0, 1);
                }

                // If the card effect animation is done, reset flag
                if (GameCanvas2.slotGrid[0][4].finished == 1) {
                    // The flag is cleared from the paint path once slot [0][4] reports finished,
                    // so the effect ends on the first paint after its sequence completes.
                    cardEffect = false;
                }
                break;

            case 16: // Challenge list (beaten challenges)
                // Same layout and scrolling rules as the received list, bounded by
                // brokenChallengeCount and reading the beaten-challenge arrays.
                if (brokenChallengeCount == 0) {
                    Util.drawTextCenter("\u6ca1\u6709\u88ab\u51fb\u7834\u7684", GameCanvas2.screenWidth / 2, 70 + 20 * (1 - listScroll), 0x000000);
                    Util.drawTextCenter("\u6311\u6218\u4e66.", GameCanvas2.screenWidth / 2, 70 + 20 * (2 - listScroll), 0x000000);
                } else {
                    int count;
                    if (brokenChallengeCount > 5) {
                        count = 5;
                    } else {
                        count = brokenChallengeCount;
                    }
                    // Draw beaten challenges
                    for (int i = listScroll; i < listScroll + count; i++) {
                        if (listCursor == i - listScroll) {
                            Util.drawBoldText(challengeNames[i], 40, 70 + 20 * (i + 2 - listScroll), 0x000000);
                            Util.drawRedText(categoryNames[challengeCategories[i]], GameCanvas2.screenWidth - 40, 70 + 20 * (i + 2 - listScroll), 0x000000);
                        } else {
                            Util.drawPlainText(challengeNames[i], 40, 70 + 20 * (i + 2 - listScroll), 0x000000);
                            Util.drawText(categoryNames[challengeCategories[i]], GameCanvas2.screenWidth - 40, 70 + 20 * (i + 2 - listScroll), 0x000000);
                        }
                    }
                    // Scroll indicators
                    if (listScroll > 0 && frameCounter % 2 == 0) {
                        PzxLoader.paintImage(GameCanvas2.popupSprite,
                                (GameCanvas2.screenWidth - GameCanvas2.popupSprite.images[8].getWidth()) / 2,
                                100, 8);
                    }
                    if (listScroll < brokenChallengeCount - 5 && frameCounter % 2 == 0) {
                        PzxLoader.paintImage(GameCanvas2.popupSprite,
                                (GameCanvas2.screenWidth - GameCanvas2.popupSprite.images[9].getWidth()) / 2,
                                210, 9);
                    }
                }
                break;

            case 17: // Challenge beaten detail view
                Util.drawPlainText(new StringBuffer().append(challengeNames[listCursor + listScroll]).append(" \u5148\u751f ").toString(), 40, 90, 0x000000);
                Util.drawPlainText(new StringBuffer().append(categoryNames[challengeCategories[listCursor + listScroll]]).append(" ").append(challengePoints[listCursor + listScroll]).append("\u70b9").toString(),
                        40, 130, 0x000000);
                // Statuses 3, 2 and 9 each append their own ending after the day count; any other
                // status leaves the third line empty.
                if (challengeStatus[listCursor + listScroll] == 3) {
                    Util.drawPlainText(new StringBuffer().append(challengeDays[listCursor + listScroll]).append("\u65e5\u5185\u51fb\u7834\u4e86.").toString(), 40, 170, 0x000000);
                } else if (challengeStatus[listCursor + listScroll] == 2) {
                    Util.drawPlainText(new StringBuffer().append(challengeDays[listCursor + listScroll]).append("\u65e5\u5185\u653e\u5f03\u4e86.").toString(), 40, 170, 0x000000);
                } else if (challengeStatus[listCursor + listScroll] == 9) {
                    Util.drawPlainText(new StringBuffer().append(challengeDays[listCursor + listScroll]).append("\u65e5\u5185\u5df2\u7ecf\u81ea\u52a8\u653e\u5f03\u4e86.").toString(), 40, 170, 0x000000);
                }
                break;
        }

        // Extra charge confirmation dialog
        if (dialogShown) {
            // Drawn after the per-state content so the charge warning covers it; screen 10 shows
            // it while dialogShown is set.
            paintExtraChargeWarning();
        }
    }

    /** Blocked-number dialog. */
    public static final void paintBlockedNumberDialog() {
        // The 106 by 65 box is centred, but the text offsets are measured from the top of a
        // 130-high box. With screen height 320, the frame top is 127 and the two lines land at y
        // 145 and 165, inside the frame.
        GameCanvas.drawFrame((GameCanvas2.screenWidth - 106) / 2, (GameCanvas2.screenHeight - 65) / 2, 106, 65);
        Util.drawTextCenter("\u4e0d\u80fd\u53d1\u9001\u7684",
                GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 130) / 2 + 50, 0xffffff);
        Util.drawTextCenter("\u53f7\u7801.",
                GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 130) / 2 + 70, 0xffffff);
    }

    /**
     * Render score / info overlay screens.
     */
    public static final void paintScoreScreen() {
        // Handles the screens from 20 up that paintStateContent does not. Both are called on every
        // paint, and only the one with a case for screenState draws anything.
        switch (screenState) {
            default:
                break;

            case 0x14: // My scores
                Util.drawBoldText("\u6211\u7684\u5206\u6570", 40, 70, 0xffffff);
                Util.drawPlainText(new StringBuffer().append("\u7edd\u5999\u7684\u4fee\u7406 : ").append(scores[0]).toString(), 40, 110, 0xffffff);
                Util.drawPlainText(new StringBuffer().append("\u7edd\u5999\u7684\u8bf1\u60d1 : ").append(scores[1]).toString(), 40, 130, 0xffffff);
                Util.drawPlainText(new StringBuffer().append("\u7edd\u5999\u7684\u56de\u907f : ").append(scores[2]).toString(), 40, 150, 0xffffff);
                Util.drawPlainText(new StringBuffer().append("\u7edd\u5999\u7684\u653b\u51fb : ").append(scores[3]).toString(), 40, 170, 0xffffff);
                Util.drawPlainText(new StringBuffer().append("\u7edd\u5999\u7684\u6a2a\u8de8 : ").append(scores[4]).toString(), 40, 190, 0xffffff);
                // The total is summed from the five category scores on each paint rather than read
                // from totalScore.
                Util.drawPlainText(new StringBuffer().append("\u603b \u5206 : ").append(scores[0] + scores[1] + scores[2] + scores[3] + scores[4]).toString(), 40, 220, 0xffffff);

                if (dialogShown) {
                    // Confirm dialog for the extra call charge
                    paintExtraChargeWarning();
                }
                break;

            case 0x15: // Enter text info dialog
                Util.drawBoldText("\u8f93\u5165\u4fe1\u606f", 40, 70, 0xffffff);
                Util.drawPlainText("\u540d\u5b57 : (\u516d\u5b57\u4ee5\u5185)", 40, 110, 0xffffff);

                if (inputOpen) {
                    GameCanvas.drawFrame((GameCanvas2.screenWidth - 160) / 2, (GameCanvas2.screenHeight - 130) / 2, 160, 130);
                    Util.drawTextCenter(new StringBuffer().append(playerName).append("\u5f80").toString(),
                            GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 130) / 2 + 20, 0xffffff);
                    Util.drawTextCenter("\u5f55\u5165.",
                            GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 130) / 2 + 40, 0xffffff);
                    Util.drawTextCenter("\u60a8\u89c9\u5f97\u53ef\u4ee5\u5417?",
                            GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 130) / 2 + 60, 0xffffff);
                    Util.drawTextCenter("1.\u662f\u7684 2.\u4e0d\u53ef\u4ee5",
                            GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 130) / 2 + 100, 0xffffff);
                }

                // After the name is accepted, it is drawn under its label at y 150.
                if (inputAccepted) {
                    Util.drawPlainText(playerName, 40, 150, 0xffffff);
                }
                break;

            case 0x16: // Text lines with delivery notices
                paintNoticeText();
                // The bulletin box has priority, and gift notices appear only after it is
                // dismissed. Both cover the notice text drawn just before.
                if (bulletinShown) {
                    paintBookDelivered();
                    return;
                } else if (pendingMessageCount > 0) {
                    paintGiftReceived();
                    return;
                }
                break;

            case 0x1f: // Overall rank
                // Tab 31 reads slot 6 with totalScore. Tabs 32 to 37 pass slots 0, 5, 4, 1, 3 and
                // 2 with the summed score and then scores[0] to scores[4], so the server slot
                // order differs from the local score order.
                paintRecordList(6, 0, ServerConnection.totalRank, totalScore);
                break;

            case 0x20: // Total score rank
                paintRecordList(0, ServerConnection.slotLevels[0], ServerConnection.ownRanks[0], scores[0] + scores[1] + scores[2] + scores[3] + scores[4]);
                break;

            case 0x21: // Repair score rank
                paintRecordList(5, ServerConnection.slotLevels[5], ServerConnection.ownRanks[5], scores[0]);
                break;

            case 0x22: // Lure score rank
                paintRecordList(4, ServerConnection.slotLevels[4], ServerConnection.ownRanks[4], scores[1]);
                break;

            case 0x23: // Dodge score rank
                paintRecordList(1, ServerConnection.slotLevels[1], ServerConnection.ownRanks[1], scores[2]);
                break;

            case 0x24: // Attack score rank
                paintRecordList(3, ServerConnection.slotLevels[3], ServerConnection.ownRanks[3], scores[3]);
                break;

            case 0x25: // Crossing score rank
                paintRecordList(2, ServerConnection.slotLevels[2], ServerConnection.ownRanks[2], scores[4]);
                break;

            case 0x28: // Text lines loaded from file
                // Same layout as the help text but without a bold first line, still skipping empty
                // entries.
                for (int i = 0; i < 10; i++) {
                    if (!GameCanvas.dialogLines[i].equals("")) {
                        Util.drawPlainText(GameCanvas.dialogLines[i], 20, 60 + 20 * i, 0xffffff);
                    }
                }
                break;
        }
    }

    /**
     * Paint the loaded text lines.
     */
    public static final void paintNoticeText() {
        // Unlike the other text painters, this draws all ten lines, empty ones included, at x 40.
        for (int i = 0; i < 10; i++) {
            Util.drawPlainText(GameCanvas.dialogLines[i], 40, 60 + 20 * i, 0xffffff);
        }
    }

    /**
     * Draw a ranked records table.
     * Draws zebra-striped rows, scores, and the player's own rank and score.
     *
     * @param slot  slot index (0-6)
     * @param level not drawn
     * @param rank  player's rank
     * @param score player's score
     */
    public static final void paintRecordList(int slot, int level, int rank, int score) {
        // Draw alternating row backgrounds
        for (int i = 0; i < ServerConnection.rankCounts[slot]; i++) {
            // Stripes are 20 pixels high, start 2 pixels above each row's text y, and alternate
            // the lighter grey on even rows with the darker one on odd rows.
            if (i % 2 == 0) {
                // Even rows - lighter background
                Util.fillRect(10, 70 + 20 * i - 2, GameCanvas2.screenWidth - 20, 20, 0x999999);
            } else {
                // Odd rows - darker background
                Util.fillRect(10, 70 + 20 * i - 2, GameCanvas2.screenWidth - 20, 20, 0x555555);
            }
        }

        // Draw the ranking rows
        for (int i = 0; i < ServerConnection.rankCounts[slot]; i++) {
            // Names and phone digits alternate
            if (ServerConnection.rankNames[slot][i] == null || ServerConnection.rankNames[slot][i].equals("")) {
                // Missing or empty entries are replaced inside ServerConnection's own arrays, so
                // the defaults stay there for later paints.
                ServerConnection.rankNames[slot][i] = "player";
            }
            if (ServerConnection.rankPhones[slot][i] == null || ServerConnection.rankPhones[slot][i].equals("")) {
                ServerConnection.rankPhones[slot][i] = "1111";
            }

            String displayStr;
            // Each row switches between name and phone every 10 frames: remainders 0 to 9 of
            // frameCounter % 20 show the name, and 10 to 19 show the phone.
            if (frameCounter % 0x14 < 10) {
                displayStr = new StringBuffer().append(i + 1).append(".").append(ServerConnection.rankNames[slot][i]).toString();
            } else {
                displayStr = new StringBuffer().append(i + 1).append(".").append(ServerConnection.rankPhones[slot][i]).toString();
            }
            Util.drawPlainText(displayStr, 40, 70 + 20 * i, 0xffffff);

            // Right-aligned score
            if (ServerConnection.rankScores[slot][i] > 0x2710) {
                // Over 10000 - shows as "满分" version
                Util.drawText(new StringBuffer().append(ServerConnection.rankScores[slot][i] / 1000).append("\u6ee1\u5206").toString(),
                        GameCanvas2.screenWidth - 40, 70 + 20 * i, 0xffffff);
            } else {
                // Scores up to 10000 print in full with one suffix. Larger ones print divided by
                // 1000 with a different suffix, so 25000 prints as 25.
                Util.drawText(new StringBuffer().append(ServerConnection.rankScores[slot][i]).append("\u5206").toString(),
                        GameCanvas2.screenWidth - 40, 70 + 20 * i, 0xffffff);
            }
        }

        // My rank info
        Util.drawPlainText(new StringBuffer().append(rank).append("\u7b49").toString(), 40, 180, 0xffffff);
        // The player's own rank, name and score are drawn at the fixed y positions 180 and 200,
        // whatever the row count.
        Util.drawText(playerName, GameCanvas2.screenWidth - 40, 180, 0xffffff);
        Util.drawText(new StringBuffer().append(score).append("\u5206").toString(), GameCanvas2.screenWidth - 40, 200, 0xffffff);
    }

    /**
     * Paint menu item text strips.
     */
    public static final void paintMenuItems() {
        // Only screens 1, 3, 5 and 6 have item strips. Each case sets the selected row, the item
        // count, the first label frame and the top y; rows then follow 28 pixels apart.
        if (screenState == 1 || screenState == 3 || screenState == 5 || screenState == 6) {
            // Determine which menu to draw based on screenState
            int selectedRow = 0;
            int itemCount = 0;
            int startIcon = 0;
            int startY = 0;

            switch (screenState) {
                case 1: // Main menu
                    selectedRow = mainMenuChoice;
                    itemCount = 6;
                    startIcon = 0;
                    startY = 63;
                    break;
                case 3: // Contact menu
                    selectedRow = contactChoice;
                    itemCount = 3;
                    startIcon = 6;
                    startY = 164;
                    break;
                case 5: // Settings
                    selectedRow = settingsChoice;
                    itemCount = 2;
                    startIcon = 9;
                    startY = 110;
                    break;
                case 6: // Info submenu
                    selectedRow = infoChoice;
                    itemCount = 2;
                    startIcon = 23;
                    startY = 110;
                    break;
            }

            // Draw inactive items
            for (int i = 0; i < itemCount; i++) {
                // Unselected rows get plain frame 7 as background; the selected row's background
                // comes from drawCursorAt.
                if (i != selectedRow) {
                    PzxLoader.paintFrame(GameCanvas2.commonSprite,
                            73, startY + i * 28, 7);
                }
            }

            // Draw cursor on selected
            drawCursorAt(selectedRow, startY);

            // Draw text labels
            for (int i = 0; i < itemCount; i++) {
                // Selected labels come from menuTextSprite2 and unselected ones from
                // menuTextSprite, at the same frame index startIcon + i.
                if (i == selectedRow) {
                    // On settings, the selected row shows its current value instead of its name.
                    // soundLevel 0 to 5 gives frames 12 to 17 and speedLevel 1 to 3 gives frames
                    // 18 to 20, so the two ranges never overlap.
                    if (screenState == 5) {
                        // Selected settings row shows its current value
                        if (i == 0) {
                            // Volume level
                            PzxLoader.paintFrame(GameCanvas2.menuTextSprite2,
                                    73, startY + i * 28, 0xc + soundLevel);
                        } else if (i == 1) {
                            // Second setting
                            PzxLoader.paintFrame(GameCanvas2.menuTextSprite2,
                                    73, startY + i * 28, 0x11 + speedLevel);
                        }
                    } else if (alternateMode == 1 && i == 1) {
                        // With alternateMode 1, row 1 uses frame 0x27 when selected on any of
                        // these screens except settings, but when unselected only on the main
                        // menu.
                        PzxLoader.paintFrame(GameCanvas2.menuTextSprite2,
                                73, startY + i * 28, 0x27);
                    } else {
                        PzxLoader.paintFrame(GameCanvas2.menuTextSprite2,
                                73, startY + i * 28, startIcon + i);
                    }
                } else {
                    // Inactive item
                    if (screenState == 1 && alternateMode == 1 && i == 1) {
                        PzxLoader.paintFrame(GameCanvas2.menuTextSprite,
                                73, startY + i * 28, 0x27);
                    } else {
                        PzxLoader.paintFrame(GameCanvas2.menuTextSprite,
                                73, startY + i * 28, startIcon + i);
                    }
                }
            }
        }
    }

    /**
     * Paint header bar icon for specific screens.
     */
    public static final void paintHeaderForState() {
        // Screens 3 to 6 reuse mainMenuChoice as the header frame, so the header repeats the
        // main-menu label that led there. Screen 7 uses frame 5, and the remaining screens each
        // map to a fixed frame.
        if (screenState == 7) {
            paintHeaderIcon(5);
        } else if (screenState >= 3 && screenState <= 6) {
            paintHeaderIcon(mainMenuChoice);
        } else if (screenState >= 0x14 && screenState <= 0x15) {
            paintHeaderIcon(0x17);
        } else if (screenState == 0x16) {
            paintHeaderIcon(0x19);
        } else if (screenState == 0x1f) {
            paintHeaderIcon(0x1a);
        } else if (screenState == 0x20) {
            paintHeaderIcon(0x1b);
        } else if (screenState == 0x21) {
            paintHeaderIcon(0x1c);
        } else if (screenState == 0x22) {
            paintHeaderIcon(0x1d);
        } else if (screenState == 0x23) {
            paintHeaderIcon(0x1e);
        } else if (screenState == 0x24) {
            paintHeaderIcon(0x1f);
        } else if (screenState == 0x25) {
            paintHeaderIcon(0x20);
        } else if (screenState == 0x28) {
            paintHeaderIcon(0x18);
        }
    }

    /**
     * Draw the blinking header icon.
     */
    public static final void paintHeaderIcon(int iconIndex) {
        // Use common sprite for animation and menuTextSprite2 for static icon
        GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[0][1],
                GameCanvas2.commonSprite,
                73, 30, 1, 0x60);
        // The static label is painted over the animated blink at the same point (73, 30).
        PzxLoader.paintFrame(GameCanvas2.menuTextSprite2,
                73, 30, iconIndex);
    }

    /**
     * Confirm on the title screen once the title image is shown.
     */
    public static final void confirmTitle(int key) {
        // Keys before imageShown is set are ignored. After that, a confirm stops the music, plays
        // the confirm sound and requests screen 3 through pendingScreenState with the loading flag
        // raised.
        if (imageShown) {
            MusicPlayer.stopPlayer();
            MusicPlayer.play("menu_ok_press");
            GameCanvas2.pendingScreenState = 3;
            GameCanvas.showLoading = true;
        }
    }

    /**
     * Screen-specific key dispatch.
     * Routes key events to the appropriate handler based on screenState.
     */
    public static final void dispatchKeyPress(int key) {
        // Check if there's an active popup first
        if (popupState > 0) {
            // Popup 2 takes '1' as yes by setting inputAccepted and leaves itself open; '2' closes
            // it. Every other popup closes on any key. In all cases the key is consumed here.
            if (popupState == 2) {
                // Yes/no on the conversion prompt
                if (key == '1') {
                    // Yes selected
                    inputAccepted = true;
                } else if (key == '2') {
                    // No selected - dismiss
                    popupState = 0;
                }
            } else {
                // Any key dismisses the popup
                popupState = 0;
            }
            return;
        }

        // Main screen dispatch
        if (screenState <= 8) {
            // Bands: states up to 8 are primary, 9 to 17 secondary and 18 to 40 tertiary; keys on
            // any higher state are dropped.
            handleMainKey(key);
        } else if (screenState <= 0x11) {
            handleSecondaryKey(key);
        } else if (screenState <= 0x28) {
            handleTertiaryKey(key);
        }
    }

    /**
     * Key handler for primary screens.
     */
    public static final void handleMainKey(int key) {
        switch (screenState) {
            // A key first dismisses one pending achievement popup. Otherwise, if the logo has not
            // finished, it starts the same transition updateTitleChoice runs when it does,
            // skipping the wait.
            case 0:
                // Title screen - key press goes to menu
                if (achievementFlags[1] == 1 || achievementFlags[2] == 1
                        || achievementFlags[5] == 1 || achievementFlags[4] == 1 || achievementFlags[3] == 1 || achievementFlags[7] == 1
                        || achievementFlags[6] == 1) {
                    dismissAchievement();
                } else if (GameCanvas2.slotGrid[0][0].finished != 1) {
                    // Fade out title
                    PzxLoader.startSequence(GameCanvas2.slotGrid[0][0],
                            GameCanvas2.uiLabTitleSprite, 2, true, 0x60);
                    PzxLoader.startSequence(GameCanvas2.slotGrid[0][1],
                            GameCanvas2.commonSprite, 1, true, 0x60);
                    screenState = 1;
                    MusicPlayer.play("menu_ok_press");
                }
                break;

            case 1: // Main menu
                // Number keys select and confirm in one press by turning into the confirm key; '3'
                // gives choice 2 and opens help.
                if (key >= '1' && key <= '6') {
                    // Number key selects the menu item and confirms it
                    mainMenuChoice = key - '1';
                    key = -5;
                }

                if (key == -5) {
                    MusicPlayer.play("menu_ok_press");
                    // Items 0 to 5: start game, contact (or the conversion popup), help, settings,
                    // info (or the rank hint), exit.
                    if (mainMenuChoice == 0) {
                        // Start game
                        MenuController.menuIndex = 0;
                        MenuController.slotIndex = 0;
                        GameCanvas.score = 0;
                        // The menu indices and the score are reset before screen 4 is requested
                        // through pendingScreenState with the loading flag raised.
                        GameCanvas2.pendingScreenState = 4;
                        GameCanvas.showLoading = true;
                    } else if (mainMenuChoice == 1) {
                        // Contact info, or the conversion prompt when alternateMode is 1
                        if (alternateMode == 1) {
                            // In alternate mode this item opens popup 2 and stays on the main menu
                            // instead of entering the contact screen.
                            popupState = 2;
                        } else {
                            contactChoice = 0;
                            screenState = 3;
                        }
                    } else if (mainMenuChoice == 2) {
                        // How to Play
                        helpPage = 0;
                        // helpPage is reset before showHelpText, which builds the file name from
                        // it.
                        showHelpText();
                        screenState = 4;
                    } else if (mainMenuChoice == 3) {
                        // Settings
                        settingsChoice = 0;
                        screenState = 5;
                    } else if (mainMenuChoice == 4) {
                        // The info submenu, or the rank hint when alternateMode is 1
                        infoChoice = 0;
                        if (alternateMode == 1) {
                            // infoChoice is reset either way. In alternate mode the rank hint
                            // popup opens and the screen stays on the main menu.
                            popupState = 1;
                        } else {
                            screenState = 6;
                        }
                    } else if (mainMenuChoice == 5) {
                        // Exit
                        exitRequested = true;
                    }
                    // Resetting frameCounter makes the next tick count as frame 1, which restarts
                    // the cursor blink on screens from 3 up through updateStartPrompt.
                    frameCounter = 0;
                    return;
                }
                // Any other key moves the cursor with wrap-around over six items. The back key has
                // no effect here, because moveCursor ignores it on screen 1.
                mainMenuChoice = moveCursor(key, mainMenuChoice, 6);
                break;

            case 3: // Contact info screen
                // Its menu sends a challenge, lists the challenges received or those beaten.
                if (key == -5 || key == '5') {
                    // Choice 0 goes to score selection (10), 1 to the received list (14) and 2 to
                    // the beaten list (16).
                    if (contactChoice == 0) {
                        screenState = 0x0a;
                    } else if (contactChoice == 1) {
                        screenState = 0x0e;
                    } else {
                        screenState = 0x10;
                    }
                } else {
                    // The back key leaves to the title through moveCursor.
                    contactChoice = moveCursor(key, contactChoice, 3);
                }
                break;

            case 4: // How to Play screen
                // Confirm is passed to moveCursor as the right key, so it advances the page with
                // wrap: page 9 goes to 0. On this screen only the left and right keys turn pages,
                // and back returns to the title.
                if (key == -5 || key == '5') {
                    // Enter turns to the next page
                    helpPage = moveCursor(-4, helpPage, 10);
                } else {
                    helpPage = moveCursor(key, helpPage, 10);
                }
                // cursorMoved is true only when the page index actually changed, so the text file
                // is reloaded only then.
                if (cursorMoved) {
                    showHelpText();
                }
                break;

            case 5: // Settings screen
                if (key == -3 || key == '4') {
                    // Left
                    if (settingsChoice == 0) {
                        // Volume down
                        soundLevel--;
                        // With soundOnOffOnly set, volume cycles only through 0 and 1; otherwise it
                        // cycles through 0 to 5. soundLevel also selects sprite frame 0xc +
                        // soundLevel, so it must stay within 0 to 5.
                        if (GameCanvas2.soundOnOffOnly) {
                            // Example: with soundOnOffOnly set, 0 stepped down becomes -1 and
                            // wraps to 1; without it, it wraps to 5.
                            if (soundLevel < 0) {
                                soundLevel = 1;
                            }
                        } else if (soundLevel < 0) {
                            soundLevel = 5;
                        }
                        // The new level is applied at once through MusicPlayer.setVolume.
                        MusicPlayer.setVolume(soundLevel);
                        MusicPlayer.play("menu_move");
                    } else if (settingsChoice == 1) {
                        speedLevel--;
                        // speedLevel is kept within 1 to 3 because it selects frame 0x11 +
                        // speedLevel.
                        if (speedLevel < 1) {
                            speedLevel = 3;
                        }
                    }
                } else if (key == -4 || key == '6' || key == -5 || key == '5') {
                    // Right / Enter
                    if (settingsChoice == 0) {
                        soundLevel++;
                        if (GameCanvas2.soundOnOffOnly) {
                            if (soundLevel > 1) {
                                soundLevel = 0;
                            }
                        } else if (soundLevel > 5) {
                            soundLevel = 0;
                        }
                        MusicPlayer.setVolume(soundLevel);
                        MusicPlayer.play("menu_move");
                    } else if (settingsChoice == 1) {
                        speedLevel++;
                        if (speedLevel > 3) {
                            speedLevel = 1;
                        }
                    }
                } else {
                    // The back key saves the settings first; moveCursor then returns to the title.
                    // Up and down keys move between the two rows.
                    if (key == -8) {
                        // Save settings
                        Julta.saveSettings();
                    }
                    settingsChoice = moveCursor(key, settingsChoice, 2);
                }
                break;

            case 6: // Info submenu
                if (key == -5 || key == '5') {
                    if (infoChoice == 0) {
                        // My scores
                        screenState = 0x14;
                    } else if (infoChoice == 1) {
                        // Info text from file
                        GameCanvas2.showText("money_info.txt", 0, 1, 0x14, 0, 10);
                        // Item 1 loads the info text file into the dialog lines before switching
                        // to screen 40, whose painter draws them.
                        screenState = 0x28;
                    }
                } else {
                    infoChoice = moveCursor(key, infoChoice, 2);
                }
                break;

            case 7: // Screen 7
                // Only the back key has an effect on screen 7: moveCursor moves nothing there, and
                // its return value is not stored.
                moveCursor(key, 10, 11);
                break;

            default:
                break;
        }
    }

    /**
     * Key handler for secondary screens.
     */
    public static final void handleSecondaryKey(int key) {
        switch (screenState) {
            case 0x0a: // Score category selection
                // While the confirm dialog is open, modalOpen stays true; that hides the soft
                // keys and marks the modal state until the answer clears it.
                if (!dialogShown) {
                    // Normal navigation
                    if (key == -5 || key == '5') {
                        // Confirm selected category
                        dialogShown = true;
                        GameCanvas.modalOpen = true;
                    } else {
                        // Up and down move over the five categories. The back key returns to the
                        // contact screen through moveCursor, which also sets the choice back to 0.
                        scoreCategory = moveCursor(key, scoreCategory, 5);
                    }
                } else {
                    // Confirm dialog
                    if (key == '1') {
                        // Yes
                        dialogShown = false;
                        GameCanvas.modalOpen = false;
                        // Store category and score for later
                        ServerConnection.challengeCategory = (byte) scoreCategory;
                        ServerConnection.challengeScore = scores[scoreCategory];
                        screenState = 0x0b;
                        // textEntryPending asks for the next text field. The cancel branches on
                        // the following screens set it again without changing screenState, so the
                        // same field is requested again.
                        GameCanvas2.textEntryPending = true;
                    } else if (key == '2' || key == -8) {
                        // No
                        dialogShown = false;
                        GameCanvas.modalOpen = false;
                    }
                }
                break;

            case 0x0b: // Enter challenge text dialog
                // Keys matter only while the confirmation box is open: '1' moves on to the sender
                // name (12), and '2' or back asks for the text again.
                if (inputOpen) {
                    if (key == '1') {
                        // Yes - confirm
                        inputOpen = false;
                        GameCanvas.modalOpen = false;
                        screenState = 0x0c;
                        GameCanvas2.textEntryPending = true;
                    } else if (key == '2' || key == -8) {
                        // No - cancel
                        inputOpen = false;
                        GameCanvas.modalOpen = false;
                        GameCanvas2.textEntryPending = true;
                    }
                }
                break;

            case 0x0c: // Enter sender name dialog
                // Same pattern: '1' moves on to the recipient number (13), and '2' or back asks
                // for the name again.
                if (inputOpen) {
                    if (key == '1') {
                        // Yes - confirm
                        inputOpen = false;
                        GameCanvas.modalOpen = false;
                        screenState = 0x0d;
                        GameCanvas2.textEntryPending = true;
                    } else if (key == '2' || key == -8) {
                        // No - cancel
                        inputOpen = false;
                        GameCanvas.modalOpen = false;
                        GameCanvas2.textEntryPending = true;
                    }
                }
                break;

            case 0x0d: // Enter recipient phone number dialog
                // The no-records box takes the next key, whatever it is, and returns to the
                // contact screen.
                if (returnPending) {
                    // Dismiss the no-score notice
                    returnPending = false;
                    screenState = 3;
                    return;
                }
                if (inputOpen) {
                    // A blocked-number notice is dismissed by any key, and the number is asked for
                    // again.
                    if (sendBlocked) {
                        // Dismiss blocked warning
                        sendBlocked = false;
                        inputOpen = false;
                        GameCanvas.modalOpen = false;
                        GameCanvas2.textEntryPending = true;
                        return;
                    }
                    if (key == '1') {
                        // Yes
                        inputOpen = false;
                        GameCanvas.modalOpen = false;
                        // A zero challenge score is not sent: the no-records box is shown instead.
                        // Otherwise the first acceptance sets inputAccepted and restarts
                        // receiveTicks, and a repeated '1' restarts neither.
                        if (ServerConnection.challengeScore == 0) {
                            returnPending = true;
                        } else if (!inputAccepted) {
                            inputAccepted = true;
                            receiveTicks = 0;
                        }
                    } else if (key == '2' || key == -8) {
                        // No
                        inputOpen = false;
                        GameCanvas.modalOpen = false;
                        GameCanvas2.textEntryPending = true;
                    }
                }
                break;

            case 0x0e: // Received challenge list
                // Back resets the list position, so the list opens at the top next time.
                if (key == -8) {
                    // Back
                    listCursor = 0;
                    listScroll = 0;
                    screenState = 3;
                } else if (challengeCount > 0) {
                    if (key == -5) {
                        // Select card to manage
                        screenState = 0x0f;
                    } else if (key == -2) {
                        // Down / scroll down
                        if (listCursor < challengeCount - 1) {
                            listCursor++;
                        }
                        // The cursor is pinned at row 4 and the list scrolls instead, clamped so
                        // the last page stays full. With 7 entries, listScroll stops at 2.
                        if (listCursor > 4) {
                            listCursor = 4;
                            listScroll++;
                            if (challengeCount - listScroll - 5 < 0) {
                                listScroll = challengeCount - 5;
                            }
                        }
                    } else if (key == -1) {
                        // Up / scroll up
                        listCursor--;
                        // Moving above row 0 scrolls up instead and stops at the first entry.
                        if (listCursor < 0) {
                            listCursor = 0;
                            if (listScroll > 0) {
                                listScroll--;
                            }
                        }
                    }
                }
                break;

            case 0x0f: // Card detail: use / discard
                if (discardConfirm) {
                    // Discard confirmation
                    if (key == '1') {
                        // Yes - discard
                        discardConfirm = false;
                        GameCanvas.modalOpen = false;
                        // Queue the letter for the decline report
                        declinedCardIds[declinedCount] = cardIds[listCursor + listScroll];
                        declinedCount++;
                        GameCanvas.removeChallengeAt(listCursor + listScroll);
                        Julta.saveSettings();
                        listCursor = 0;
                        listScroll = 0;
                        screenState = 0x0e;
                    } else if (key == '2' || key == -8) {
                        // No - cancel
                        discardConfirm = false;
                        GameCanvas.modalOpen = false;
                    }
                } else if (useConfirm) {
                    // Use card confirmation
                    if (key == '1') {
                        // Yes - use
                        useConfirm = false;
                        GameCanvas.modalOpen = false;
                        // Reduce challenge value by 10%
                        cardValues[listCursor + listScroll] =
                                (cardValues[listCursor + listScroll] * 9) / 10;
                        // The value was cut by integer division, which rounds down: 55 becomes 495
                        // / 10 = 49, and 1 becomes 0, after which '*' is refused for that card.
                        // One card is spent and the result saved.
                        cardCount--;
                        Julta.saveSettings();
                        // Play card effect animation
                        PzxLoader.startSequence(GameCanvas2.slotGrid[0][4],
                                GameCanvas2.commonSprite, 0, true, 1);
                        // The paint path clears cardEffect when slot [0][4] finishes.
                        cardEffect = true;
                    } else if (key == '2' || key == -8) {
                        // No - cancel
                        useConfirm = false;
                        GameCanvas.modalOpen = false;
                    }
                } else {
                    // Normal card actions
                    if (key == -5) {
                        // Confirm -> return to list
                        screenState = 0x0e;
                    } else if (key == -8) {
                        // Back
                        screenState = 0x0e;
                    } else if (key == '#') {
                        // Discard
                        discardConfirm = true;
                        // Opening either dialog sets modalOpen, which hides the soft keys until
                        // the answer clears it.
                        GameCanvas.modalOpen = true;
                    } else if (key == '*' && cardCount > 0
                            && cardValues[listCursor + listScroll] > 0) {
                        // Use card (only if cards available and value > 0)
                        useConfirm = true;
                        GameCanvas.modalOpen = true;
                    }
                }
                break;

            case 0x10: // Beaten challenges list
                if (key == -8) {
                    // Back
                    listCursor = 0;
                    listScroll = 0;
                    screenState = 3;
                }
                // Navigation mirrors the received list, bounded by brokenChallengeCount and moving
                // the same cursor and scroll fields.
                if (brokenChallengeCount > 0) {
                    if (key == -5) {
                        // View detail
                        screenState = 0x11;
                    } else if (key == -2) {
                        // Scroll down
                        if (listCursor < brokenChallengeCount - 1) {
                            listCursor++;
                        }
                        if (listCursor > 4) {
                            listCursor = 4;
                            listScroll++;
                            if (brokenChallengeCount - listScroll - 5 < 0) {
                                listScroll = brokenChallengeCount - 5;
                            }
                        }
                    } else if (key == -1) {
                        // Scroll up
                        listCursor--;
                        if (listCursor < 0) {
                            listCursor = 0;
                            if (listScroll > 0) {
                                listScroll--;
                            }
                        }
                    }
                }
                break;

            case 0x11: // Beaten challenge detail
                // Confirm and back both return to the beaten list, keeping its cursor and scroll.
                if (key == -5) {
                    // Confirm -> back to list
                    screenState = 0x10;
                } else if (key == -8) {
                    // Back
                    screenState = 0x10;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Key handler for tertiary screens.
     */
    public static final void handleTertiaryKey(int key) {
        switch (screenState) {
            case 0x14: // My scores screen
                // Back returns to the title, restarting the logo in sequence 1 with frameCounter
                // reset; confirm opens the charge dialog.
                if (!dialogShown) {
                    if (key == -8) {
                        // Back to title
                        PzxLoader.startSequence(GameCanvas2.slotGrid[0][0],
                                GameCanvas2.uiLabTitleSprite, 1, true, 1);
                        screenState = 0;
                        frameCounter = 0;
                    } else if (key == -5 || key == '5') {
                        // Asks before the ranking sync, as the score category screen does
                        dialogShown = true;
                        GameCanvas.modalOpen = true;
                    }
                } else {
                    // Charge confirmation dialog
                    if (key == '1') {
                        // Yes - enter name
                        dialogShown = false;
                        GameCanvas.modalOpen = false;
                        // Yes opens the name entry screen (21) and requests text input; no only
                        // closes the dialog.
                        screenState = 0x15;
                        GameCanvas2.textEntryPending = true;
                    } else if (key == '2' || key == -8) {
                        // No
                        dialogShown = false;
                        GameCanvas.modalOpen = false;
                    }
                }
                break;

            case 0x15: // Enter text info dialog
                if (inputOpen) {
                    if (key == '1') {
                        // Yes - confirm
                        inputOpen = false;
                        GameCanvas.modalOpen = false;
                        // Unlike screen 13 there is no zero-score check. The first acceptance sets
                        // inputAccepted and restarts receiveTicks.
                        if (!inputAccepted) {
                            // First input accepted, prepare for send
                            inputAccepted = true;
                            receiveTicks = 0;
                        }
                    } else if (key == '2' || key == -8) {
                        // No - cancel
                        inputOpen = false;
                        GameCanvas.modalOpen = false;
                        GameCanvas2.textEntryPending = true;
                    }
                }
                break;

            case 0x16: // Text lines with delivery notices
                // Each key first dismisses one notice, the bulletin and then gifts one at a time
                // from the last. Only when none remain do confirm and back act.
                if (bulletinShown) {
                    // Dismiss bulletin
                    bulletinShown = false;
                } else if (pendingMessageCount > 0) {
                    // Dismiss one message
                    pendingMessageCount--;
                } else if (key == -5) {
                    // Show rank tables
                    screenState = 0x1f;
                } else if (key == -8) {
                    // Back to my scores
                    screenState = 0x14;
                }
                break;

            case 0x1f: // Overall rank
            case 0x20: // Total score rank
            case 0x21: // Repair score rank
            case 0x22: // Lure score rank
            case 0x23: // Dodge score rank
            case 0x24: // Attack score rank
            case 0x25: // Crossing score rank
                // Right and confirm step to the next tab and left to the previous, wrapping: 37 +
                // 1 becomes 31 and 31 - 1 becomes 37.
                if (key == -4 || key == -5) {
                    // Next tab
                    screenState++;
                    if (screenState > 0x25) {
                        screenState = 0x1f; // Wrap to start
                    }
                } else if (key == -3) {
                    // Previous tab
                    screenState--;
                    if (screenState < 0x1f) {
                        screenState = 0x25; // Wrap to end
                    }
                } else if (key == -8) {
                    // Back to my scores
                    screenState = 0x14;
                }
                break;

            case 0x28: // Text screen
                // The text screen is reached from the info submenu, yet both keys return to the
                // scores screen (20).
                if (key == -5 || key == -8) {
                    // Back to my scores
                    screenState = 0x14;
                }
                break;
        }
    }

    /**
     * Directional key handler for menu cursor navigation.
     */
    public static final int moveCursor(int value, int current, int count) {
        // Returns the new cursor value; cursorMoved tells the caller whether a move happened.
        cursorMoved = false;
        // Up keys (-1, '2') decrement with wrap on most screens; on screen 4 the left keys (-3,
        // '4') do so instead, and on screen 7 nothing does. With count 6, 0 goes to 5.
        if ((screenState == 4 || screenState == 7 || (value != -1 && value != '2'))
                && (screenState != 4 || (value != -3 && value != '4'))) {
            // Likewise, down keys (-2, '8') increment with wrap on most screens, right keys (-4,
            // '6') on screen 4, and none on screen 7. With count 6, 5 goes to 0.
            if ((screenState == 4 || screenState == 7 || (value != -2 && value != '8'))
                    && (screenState != 4 || (value != -4 && value != '6'))) {
                // Any other key is only checked for back. Back does nothing on the main menu,
                // returns from screen 10 to the contact screen after collecting beaten challenges,
                // and returns to the title everywhere else.
                if (value == -8 && screenState != 1) {
                    if (screenState == 0x0a) {
                        // Back to the contact screen
                        screenState = 3;
                        GameCanvas.collectBeatenChallenges();
                        current = 0;
                    } else {
                        // Back to title
                        PzxLoader.startSequence(GameCanvas2.slotGrid[0][0],
                                GameCanvas2.uiLabTitleSprite, 1, true, 1);
                        screenState = 0;
                        frameCounter = 0;
                    }
                }
            } else {
                // Down / right
                MusicPlayer.play("menu_move");
                current++;
                if (current > count - 1) {
                    current = 0;
                }
                cursorMoved = true;
            }
        } else {
            // Up / left
            MusicPlayer.play("menu_move");
            current--;
            if (current < 0) {
                current = count - 1;
            }
            cursorMoved = true;
        }
        return current;
    }

    /**
     * Paint soft key labels for the current screen.
     */
    public static final void paintSoftKeys() {
        // While a modal dialog is open (modalOpen), no soft-key labels are drawn.
        if (GameCanvas.modalOpen) {
            return;
        }
        // Each case passes keyInfoSprite frame indices for left, centre and right, with -1 for
        // none; the left slot is never used. Lists with no entries drop the centre label.
        switch (screenState) {
            case 1: // Main menu
                paintSoftKeyLabels(-1, 2, -1);
                break;
            case 3: // Contact screen
                paintSoftKeyLabels(-1, -1, 5);
                break;
            case 4: // Help screen
                paintSoftKeyLabels(-1, 3, 5);
                break;
            case 5: // Settings
            case 6: // Info submenu
            case 10: // Score category list
                paintSoftKeyLabels(-1, 2, 5);
                break;
            case 7: // Screen 7
                paintSoftKeyLabels(-1, -1, 5);
                break;
            case 11: // Challenge text entry
            case 12: // Sender name entry
            case 13: // Phone number entry
            case 0x15: // Enter text info dialog
                paintSoftKeyLabels(-1, 3, 7);
                break;
            case 14: // Challenge list
                if (challengeCount == 0) {
                    paintSoftKeyLabels(-1, -1, 5);
                } else {
                    paintSoftKeyLabels(-1, 2, 5);
                }
                break;
            case 15: // Card detail
            case 17: // Beaten detail
            case 40: // Text screen
                paintSoftKeyLabels(-1, -1, 5);
                break;
            case 16: // Beaten list
                if (brokenChallengeCount == 0) {
                    paintSoftKeyLabels(-1, -1, 5);
                } else {
                    paintSoftKeyLabels(-1, 2, 5);
                }
                break;
            case 20: // My scores
                paintSoftKeyLabels(-1, -1, 5);
                break;
            case 22: // Text lines with notices
            case 31: // Rank tables
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                paintSoftKeyLabels(-1, 3, 5);
                break;
        }
    }

    /**
     * Per-frame "receiving" message box.
     */
    public static final void paintReceiving() {
        // Increment tick counter
        receiveTicks++;

        // Receiving message box
        GameCanvas.drawFrame((GameCanvas2.screenWidth - 100) / 2, (GameCanvas2.screenHeight - 55) / 2, 100, 55);

        // Animated ellipsis
        if (receiveTicks % 3 == 1) {
            // receiveTicks % 3 cycles the number of dots: ticks 1, 2 and 3 show one, two and three
            // dots, and tick 4 starts again with one.
            Util.drawPlainText("\u63a5\u6536\u4e2d.", GameCanvas2.screenWidth / 2 - 25, (GameCanvas2.screenHeight - 55) / 2 + 20, 0xffffff);
        } else if (receiveTicks % 3 == 2) {
            Util.drawPlainText("\u63a5\u6536\u4e2d..", GameCanvas2.screenWidth / 2 - 25, (GameCanvas2.screenHeight - 55) / 2 + 20, 0xffffff);
        } else {
            Util.drawPlainText("\u63a5\u6536\u4e2d...", GameCanvas2.screenWidth / 2 - 25, (GameCanvas2.screenHeight - 55) / 2 + 20, 0xffffff);
        }

        // After the second tick, let the network turn start
        if (receiveTicks > 1) {
            // connecting turns on from the second tick on, after the box has been drawn at least
            // once.
            connecting = true;
        }

        // modalOpen is set on every call, so the soft keys stay hidden while the box shows.
        GameCanvas.modalOpen = true;
    }

    /**
     * Receive-failed message box.
     */
    public static final void paintReceiveFailed() {
        GameCanvas.drawFrame((GameCanvas2.screenWidth - 100) / 2, (GameCanvas2.screenHeight - 55) / 2, 100, 55);
        Util.drawTextCenter("\u63a5\u6536 \u5931\u8d25!!", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 55) / 2 + 20, 0xffffff);

        // Failure clears both flags, ending the connecting state and letting the soft keys show
        // again.
        connecting = false;
        GameCanvas.modalOpen = false;
    }

    /**
     * "没有 记录的分数." message box.
     */
    public static final void paintNoRecords() {
        // Shown on screen 13 when the confirmed challenge has a zero score.
        GameCanvas.drawFrame((GameCanvas2.screenWidth - 100) / 2, (GameCanvas2.screenHeight - 70) / 2, 100, 70);
        Util.drawTextCenter("\u6ca1\u6709", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 70) / 2 + 20, 0xffffff);
        Util.drawTextCenter("\u8bb0\u5f55\u7684\u5206\u6570.", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 70) / 2 + 40, 0xffffff);
    }

    /**
     * Extra call charge warning dialog.
     */
    public static final void paintExtraChargeWarning() {
        // Used by screens 10 and 20 while dialogShown is set. Its lines sit 20, 40 and 80 pixels
        // below the top of the centred 160 by 110 box.
        GameCanvas.drawFrame((GameCanvas2.screenWidth - 160) / 2, (GameCanvas2.screenHeight - 110) / 2, 160, 110);
        Util.drawTextCenter("\u4f1a\u9644\u52a0\u901a\u8bdd\u8d39", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 110) / 2 + 20, 0xffffff);
        Util.drawTextCenter("\u60a8\u786e\u5b9e\u8981\u4f7f\u7528\u5417?", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 110) / 2 + 40, 0xffffff);
        Util.drawTextCenter("1.\u662f\u7684 2.\u4e0d\u662f", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 110) / 2 + 80, 0xffffff);
    }

    /**
     * Discard card confirm dialog.
     */
    public static final void paintDiscardConfirm() {
        // Drawn by screen 15 while discardConfirm is set; the box geometry is the same as the use
        // dialog's.
        GameCanvas.drawFrame((GameCanvas2.screenWidth - 160) / 2, (GameCanvas2.screenHeight - 110) / 2, 160, 110);
        Util.drawTextCenter("\u60a8\u771f\u7684\u8981", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 110) / 2 + 20, 0xffffff);
        Util.drawTextCenter("\u629b\u5f03\u5417?", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 110) / 2 + 40, 0xffffff);
        Util.drawTextCenter("1.\u662f\u7684 2.\u4e0d\u662f", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 110) / 2 + 80, 0xffffff);
    }

    /**
     * Use card confirm dialog.
     */
    public static final void paintUseConfirm() {
        // Drawn by screen 15 while useConfirm is set, unless discardConfirm is also set.
        GameCanvas.drawFrame((GameCanvas2.screenWidth - 160) / 2, (GameCanvas2.screenHeight - 110) / 2, 160, 110);
        Util.drawTextCenter("\u60a8\u771f\u7684\u8981", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 110) / 2 + 20, 0xffffff);
        Util.drawTextCenter("\u60a8\u8981\u4f7f\u7528\u5417?", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 110) / 2 + 40, 0xffffff);
        Util.drawTextCenter("1.\u662f\u7684 2.\u4e0d\u662f", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 110) / 2 + 80, 0xffffff);
    }

    /**
     * Large dialog frame with border.
     */
    public static final void paintDialogFrame() {
        // Inner fill
        Util.fillRect((GameCanvas2.screenWidth - 212) / 2 + 0x11, (GameCanvas2.screenHeight - 214) / 2 + 0x11, 180, 182, 0xf7e08c);
        // Dialog background sprite frame 0
        PzxLoader.paintFrame(GameCanvas2.dobalSprite,
                (GameCanvas2.screenWidth - 212) / 2, (GameCanvas2.screenHeight - 214) / 2, 0);
    }

    /**
     * Load and show help text from file.
     */
    public static final void showHelpText() {
        // Builds the one-based file name from helpPage: page 0 loads menu_help_1.txt and page 9
        // loads menu_help_10.txt.
        String fileName = new StringBuffer().append("menu_help_").append(helpPage + 1).append(".txt").toString();
        GameCanvas2.showText(fileName, 0, 1, 20, 0, 10);
    }

    /**
     * Paint soft-key labels on the bottom bar.
     */
    public static final void paintSoftKeyLabels(int left, int center, int right) {
        // Nothing is drawn when all three are -1
        if (left != -1 || center != -1 || right != -1) {
            // Left and right images are bottom-aligned 5 pixels inside the corners, and the centre
            // image is centred horizontally. With a 240-wide screen and a 40-wide image, the right
            // label starts at x 195.
            if (left != -1) {
                if (GameCanvas2.screenState == 8) {
                    PzxLoader.paintImage(GameCanvas2.keyInfoSprite,
                            5, GameCanvas2.screenHeight - 5 - GameCanvas2.keyInfoSprite.images[left].getHeight(),
                            left);
                } else {
                    PzxLoader.paintImage(GameCanvas2.keyInfoSprite,
                            5, GameCanvas2.screenHeight - 5 - GameCanvas2.keyInfoSprite.images[left].getHeight(),
                            left);
                }
            }

            if (center != -1) {
                PzxLoader.paintImage(GameCanvas2.keyInfoSprite,
                        (GameCanvas2.screenWidth - GameCanvas2.keyInfoSprite.images[center].getWidth()) / 2,
                        GameCanvas2.screenHeight - 5 - GameCanvas2.keyInfoSprite.images[center].getHeight(),
                        center);
            }

            if (right != -1) {
                if (GameCanvas2.screenState == 8) {
                    PzxLoader.paintImage(GameCanvas2.keyInfoSprite,
                            GameCanvas2.screenWidth - 0 - 5 - GameCanvas2.keyInfoSprite.images[right].getWidth(),
                            GameCanvas2.screenHeight - 5 - GameCanvas2.keyInfoSprite.images[right].getHeight(),
                            right);
                } else {
                    PzxLoader.paintImage(GameCanvas2.keyInfoSprite,
                            GameCanvas2.screenWidth - 5 - GameCanvas2.keyInfoSprite.images[right].getWidth(),
                            GameCanvas2.screenHeight - 5 - GameCanvas2.keyInfoSprite.images[right].getHeight(),
                            right);
                }
            }
            return;
        }
    }

    /**
     * Check achievement conditions and flag their popups.
     */
    public static final void updateAchievements(int achievementId) {
        // Each case moves its flag from 0 to 1 and saves at most once; flags already at 1 or 2 are
        // left alone, so calls after unlocking change only the counters.
        switch (achievementId) {
            case 0:
            default:
                return;

            case 1: // Unlocked on first call
                if (achievementFlags[1] == 0) {
                    achievementFlags[1] = 1;
                    Julta.saveSettings();
                    return;
                }
                return;

            case 2: // Counts while pendingBonus is 1, unlocks at 10
                if (ServerConnection.pendingBonus == 1) {
                    // The counter advances only when ServerConnection.pendingBonus is 1, but the
                    // threshold is checked on every call.
                    rescueCount++;
                }
                if (rescueCount >= 10 && achievementFlags[2] == 0) {
                    achievementFlags[2] = 1;
                    Julta.saveSettings();
                    return;
                }
                return;

            case 3: // Unlocked on first call
                if (achievementFlags[3] == 0) {
                    achievementFlags[3] = 1;
                    Julta.saveSettings();
                    return;
                }
                return;

            case 4: // Unlocks after 100 game overs
                // gameOverCount is a byte and wraps to negative after 127. If the unlock is missed
                // between 100 and 127, the count falls below 100 again.
                gameOverCount++;
                if (gameOverCount >= 100 && achievementFlags[4] == 0) {
                    achievementFlags[4] = 1;
                    Julta.saveSettings();
                    return;
                }
                return;

            case 5: // Unlocks after 10 received challenges
                if (ServerConnection.entryCount > 0) {
                    // The received count is added to the byte sum with narrowing: 7 plus 4 gives
                    // 11, which unlocks at 10 or more.
                    collectedSum += ServerConnection.entryCount;
                }
                if (collectedSum >= 10 && achievementFlags[5] == 0) {
                    achievementFlags[5] = 1;
                    Julta.saveSettings();
                    return;
                }
                return;

            case 6: // Unlocks at a total score of 300
                // No counter here: the current totalScore is compared directly with 300.
                if (totalScore >= 300 && achievementFlags[6] == 0) {
                    achievementFlags[6] = 1;
                    Julta.saveSettings();
                    return;
                }
                return;

            case 7: // Unlocks after 20 capsule draws
                // Every call counts one draw, and the 20th call unlocks the achievement as long as
                // the byte counter has not wrapped.
                capsuleDrawCount++;
                if (capsuleDrawCount >= 20 && achievementFlags[7] == 0) {
                    achievementFlags[7] = 1;
                    Julta.saveSettings();
                    return;
                }
                return;
        }
    }

    /**
     * Draw "received N challenges, X broken / Y abandoned" info.
     */
    public static final void paintBookDelivered() {
        // Three pairs of lines in a centred 140 by 170 box, 20 pixels apart within a pair and 30
        // between pairs, showing entryCount, newEntryCount and abandonedCount.
        GameCanvas.drawFrame((GameCanvas2.screenWidth - 140) / 2, (GameCanvas2.screenHeight - 170) / 2, 140, 170);

        String text1 = new StringBuffer().append(ServerConnection.entryCount).append("\u6536\u5230\u4e86").toString();
        Util.drawTextCenter(text1, GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 170) / 2 + 0x14, 0xffffff);
        Util.drawTextCenter("\u5c01\u6311\u8845\u4e66.", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 170) / 2 + 0x28, 0xffffff);

        String text2 = new StringBuffer().append(ServerConnection.newEntryCount).append("\u70f9\u5c01\u7684\u6311\u8845\u4e66\u88ab").toString();
        Util.drawTextCenter(text2, GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 170) / 2 + 0x46, 0xffffff);
        Util.drawTextCenter("\u51fb\u7834\u4e86.", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 170) / 2 + 0x5a, 0xffffff);

        String text3 = new StringBuffer().append(ServerConnection.abandonedCount).append("\u5c01\u7684\u6311\u8845\u4e66").toString();
        Util.drawTextCenter(text3, GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 170) / 2 + 0x78, 0xffffff);
        Util.drawTextCenter("\u88ab\u653e\u5f03\u4e86.", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 170) / 2 + 0x8c, 0xffffff);
    }

    /**
     * Draw the notice for one received item.
     */
    public static final void paintGiftReceived() {
        GameCanvas.drawFrame((GameCanvas2.screenWidth - 118) / 2, (GameCanvas2.screenHeight - 90) / 2, 118, 90);

        // Messages are shown counting down from the last one, and pendingMessageCount must not
        // exceed the length of giftSenders.
        String text = ServerConnection.giftSenders[pendingMessageCount - 1];
        // giftItems holds, for the same message, an index into GachaController.ITEM_NAMES.
        String desc = GachaController.ITEM_NAMES[ServerConnection.giftItems[pendingMessageCount - 1]];

        Util.drawTextCenter(new StringBuffer().append(text).append("\u4ece").toString(),
                GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 90) / 2 + 0x14, 0xffffff);
        Util.drawTextCenter(new StringBuffer().append(desc).append("\u90a3\u91cc").toString(),
                GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 90) / 2 + 0x28, 0xffffff);
        Util.drawTextCenter("\u6536\u5230\u4e86.",
                GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 90) / 2 + 0x3c, 0xffffff);
    }

    /**
     * Render popup overlay depending on popupState.
     */
    public static final void paintPopupByState() {
        // State 0 and any value outside 1 to 6 draw nothing. In this class, state 1 is opened by
        // the main menu's rank hint and state 2 by its conversion prompt.
        switch (popupState) {
            default:
                return;
            case 1:
                paintRankHint();
                return;
            case 2:
                paintConvertSuccessPrompt();
                return;
            case 3:
                paintConvertFailed();
                return;
            case 4:
                paintConvertDone();
                return;
            case 5:
                paintConvertOfferNotice();
                return;
            case 6:
                paintConvertFreeNotice();
                return;
        }
    }

    /** Draw rank explanation text. */
    public static final void paintRankHint() {
        GameCanvas.drawFrame((GameCanvas2.screenWidth - 118) / 2, (GameCanvas2.screenHeight - 110) / 2, 118, 110);
        Util.drawTextCenter("\u6392\u540d\u4f5c\u7528\u662f",
                GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 110) / 2 + 0x14, 0xffffff);
        Util.drawTextCenter("\u6b63\u5f0f\u7248 \u8f6c\u6362\u540e",
                GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 110) / 2 + 0x28, 0xffffff);
        Util.drawTextCenter("\u624d\u80fd",
                GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 110) / 2 + 0x3c, 0xffffff);
        Util.drawTextCenter("\u4f7f\u7528.",
                GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 110) / 2 + 0x50, 0xffffff);
    }

    /** Prompt asking to convert to pay mode. */
    public static final void paintConvertSuccessPrompt() {
        // The amount is built as the price string followed by "00", so "25" is shown as 2500.
        String price = "25";
        GameCanvas.drawFrame((GameCanvas2.screenWidth - 170) / 2, (GameCanvas2.screenHeight - 160) / 2, 170, 160);
        Util.drawTextCenter("\u8f6c\u6362\u5230\u6b63\u5f0f\u6a21\u5f0f.", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 160) / 2 + 20, 0xffffff);
        Util.drawTextCenter("\u7edd\u5999\u7684\u770b\u4e00\u4e0b", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 160) / 2 + 40, 0xffffff);
        Util.drawTextCenter("\u66f4\u591a\u7684\u6e38\u620f\u548c\u4eba\u7269\u5427.", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 160) / 2 + 60, 0xffffff);
        Util.drawTextCenter(new StringBuffer().append("(").append(price).append("00\u5143\u7684 \u4fe1\u606f\u4f7f\u7528\u8d39\u4f1a").toString(), GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 160) / 2 + 80, 0xffffff);
        Util.drawTextCenter("\u88ab\u9644\u52a0.)", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 160) / 2 + 100, 0xffffff);
        Util.drawTextCenter("1.\u662f\u7684 2.\u4e0d\u662f", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 160) / 2 + 130, 0xffffff);
    }

    /** Conversion failure notice. */
    public static final void paintConvertFailed() {
        GameCanvas.drawFrame((GameCanvas2.screenWidth - 118) / 2, (GameCanvas2.screenHeight - 70) / 2, 118, 70);
        Util.drawTextCenter("\u6b63\u5f0f\u7248\u8f6c\u6362", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 70) / 2 + 20, 0xffffff);
        Util.drawTextCenter("\u5931\u8d25!", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 70) / 2 + 40, 0xffffff);
    }

    /** Conversion success notice. */
    public static final void paintConvertDone() {
        GameCanvas.drawFrame((GameCanvas2.screenWidth - 118) / 2, (GameCanvas2.screenHeight - 70) / 2, 118, 70);
        Util.drawTextCenter("\u5df2\u7ecf\u6210\u529f\u5730", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 70) / 2 + 20, 0xffffff);
        Util.drawTextCenter("\u8f6c\u6362.", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 70) / 2 + 40, 0xffffff);
    }

    /** Notify about convert offer with explanation. */
    public static final void paintConvertOfferNotice() {
        // Same price construction as the conversion prompt; "25" plus "00" shows 2500, here in a
        // taller 170 by 180 box.
        String price = "25";
        GameCanvas.drawFrame((GameCanvas2.screenWidth - 170) / 2, (GameCanvas2.screenHeight - 180) / 2, 170, 180);
        Util.drawTextCenter("\u8f6c\u6362\u7684\u6b63\u5f0f\u6a21\u5f0f\u4ee5\u540e", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 180) / 2 + 20, 0xffffff);
        Util.drawTextCenter("\u53ef\u4ee5\u73a9.", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 180) / 2 + 40, 0xffffff);
        Util.drawTextCenter("\u73b0\u5728\u8981\u8f6c\u6362\u5230", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 180) / 2 + 60, 0xffffff);
        Util.drawTextCenter("\u6b63\u5f0f\u6a21\u5f0f\u5417?", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 180) / 2 + 80, 0xffffff);
        Util.drawTextCenter(new StringBuffer().append("(").append(price).append("00\u5143\u7684\u4fe1\u606f\u4f7f\u7528\u8d39").toString(), GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 180) / 2 + 100, 0xffffff);
        Util.drawTextCenter("\u4f1a\u88ab\u9644\u52a0.)", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 180) / 2 + 120, 0xffffff);
        Util.drawTextCenter("1.\u662f\u7684 2.\u4e0d\u662f", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 180) / 2 + 150, 0xffffff);
    }

    /** Notify user that the convert is free. */
    public static final void paintConvertFreeNotice() {
        GameCanvas.drawFrame((GameCanvas2.screenWidth - 118) / 2, (GameCanvas2.screenHeight - 110) / 2, 118, 110);
        Util.drawTextCenter("\u56e0\u4e3a\u66fe\u7ecf", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 110) / 2 + 20, 0xffffff);
        Util.drawTextCenter("\u8f6c\u6362\u8fc7\u6b63\u5f0f\u7248", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 110) / 2 + 40, 0xffffff);
        Util.drawTextCenter("\u6240\u4ee5\u53ef\u4ee5\u514d\u8d39", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 110) / 2 + 60, 0xffffff);
        Util.drawTextCenter("\u8f6c\u6362.", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 110) / 2 + 80, 0xffffff);
    }
}
