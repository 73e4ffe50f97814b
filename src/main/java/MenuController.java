/**
 * Runs a three-screen lab menu as a static state machine in which mode 1 is the main menu with a
 * doctor, a player character and tutorial dialogs, mode 2 is an eight-cell slot grid, and mode 3
 * is a card screen that starts a stage. Each frame, tick runs the updater for the current mode and
 * render draws the matching screen, while handleKey changes mode, menuIndex, slotIndex, phase and
 * subPhase in response to keys. All state lives in static fields shared with GameCanvas,
 * GameCanvas2, GameMenu and GachaController, and the phase and subPhase pair selects both the text
 * loaded by GameCanvas.loadDialogText and the character animations. Handlers reset stateTicks to 0
 * on each screen or selection change, so the updaters can run one-time setup and the confirm keys
 * can ignore the first ticks. startLabStage first unlocks rewards for a newly finished stage and
 * otherwise starts the next lab tutorial script.
 */
public final class MenuController {
    /**
     * Selected main menu entry, kept in 0 to 5 by wrap-around in handleKey; entry 5 needs all five
     * stages finished and leads to SpaceStage rather than the grid.
     */
    public static int menuIndex;
    /**
     * Selected grid cell, 0 to 7; cells 0 to 3 form the upper row and 4 to 7 the lower row.
     */
    public static int slotIndex;
    /**
     * Copy of slotIndex taken when the grid is entered from the menu; the back key in mode 2
     * restores it.
     */
    public static int lastSlot;
    /**
     * Current screen: 1 main menu, 2 slot grid, 3 card screen. tick, render, renderOverlay and
     * handleKey all switch on it, and any other value draws and updates nothing.
     */
    public static int mode = 1;
    /**
     * Frames since the last screen or selection change; updaters do setup when it reaches 1 or 2,
     * and confirm keys wait until it has passed those values.
     */
    public static int stateTicks;
    /**
     * Raised once each time mode 3 reaches its second tick; its parity chooses the card text when
     * a card is opened from the grid.
     */
    public static int eventCount;
    /**
     * Press highlights set by handleKey and drawn then cleared by renderMainMenu.
     */
    public static boolean arrowLeftPending;
    public static boolean arrowRightPending;
    public static boolean hintPending;
    public static boolean cancelPending;
    /**
     * Set after each grid move and cleared at the end of renderSlotGrid, so handleKey ignores mode
     * 2 keys until the new selection has been drawn.
     */
    public static boolean slotMoved;
    /**
     * True while a tutorial, intro or celebration script is showing; in mode 1 keys then only page
     * the text, and soft-key labels are hidden.
     */
    public static boolean dialogActive;
    /**
     * Animation ids recomputed every frame from phase and subPhase.
     */
    public static int playerAnim;
    public static int doctorAnim;
    public static int bubbleWidth;
    public static int bubbleHeight;
    /**
     * Read only by checkDialogEnd, where 15, 30 and 45 or above set how long the dialog waits
     * before advancing on its own.
     */
    public static int stage;
    /**
     * Number of finished stages, set by countCompleted only when a stage is newly promoted, and
     * used once by unlockCompletedStage.
     */
    public static byte completedCount;
    /**
     * Selects the script: 1 to 4 lab tutorials, 5 to 10 menu entry intros, 11 to 15 unlock
     * celebrations, 16 grid text, 17 card text, 18 stage text, and 19 to 21 are checked in the
     * gacha flow.
     */
    public static int phase = 1;
    /**
     * Position within the current script, reset to 0 when a script starts; for phases 16 and 17 it
     * carries slotIndex, menuIndex or 6 to pick the text.
     */
    public static int subPhase;
    /**
     * Compared against small limits: animations only start while it is 0 or 1, and the dialog
     * auto-advances after it passes 10, 20 or 30.
     */
    public static int idleTicks;
    public static boolean talkSoundPending;
    /**
     * Turned on by the down key once any stage is finished; while it is set, left and right are
     * ignored and confirm requests screen state 8.
     */
    public static boolean selectMode;

    /**
     * Called once per frame. stateTicks counts only while Julta.paused is false. The per-mode
     * updaters compare stateTicks with 1 or 2 to run one-time setup after a screen change resets
     * it to 0.
     */
    public static final void tick() {
        if (!Julta.paused) {
            ++MenuController.stateTicks;
        }
        // There is no default branch, so a mode outside 1 to 3 runs no updater.
        switch (MenuController.mode) {
            case 1: {
                MenuController.updateStage();
                break;
            }
            case 2: {
                MenuController.updateGridTick();
                break;
            }
            case 3: {
                MenuController.updateCardTick();
                break;
            }
        }
    }

    public static final void updateStage() {
        // First tick after entering mode 1 or changing entry: both characters go back to their
        // base ids and the preview sequence for menuIndex restarts on slotGrid[0][0]. handleKey
        // resets stateTicks on every left or right move, so each move restarts the preview here.
        if (MenuController.stateTicks == 1) {
            MenuController.playerAnim = 0;
            MenuController.doctorAnim = 13;
            GameCanvas.startPlayerAnimation(MenuController.playerAnim, true, 1);
            PzxLoader.startSequence(GameCanvas2.doctorSlot, GameCanvas2.doctorSprite, MenuController.doctorAnim, true, 1);
            PzxLoader.startSequence(GameCanvas2.slotGrid[0][0], GameCanvas2.uiLabPreviewSprite, MenuController.menuIndex, true, 96);
            // During the first tutorial the player starts in animation 25, overriding the base
            // start issued just above.
            if (MenuController.phase == 1) {
            	MenuController.playerAnim = 25;
            	GameCanvas.startPlayerAnimation(MenuController.playerAnim, true, 96);
            }
            
        }
        // The choose methods run before checkDialogEnd, so this frame's animations follow the
        // current phase before a script end can move phase on.
        MenuController.choosePlayerAnim();
        MenuController.chooseDoctorAnim();
        MenuController.checkDialogEnd();
    }

    /**
     * Maps phase and subPhase to a player animation; any pair not listed gives 0, which
     * renderMainMenu draws as a still pose. For example phase 2 with subPhase 9 gives 28, and
     * phase 3 with subPhase 5 gives 0. Phases 16 and above match no case, so playerAnim keeps its
     * previous value.
     */
    public static final void choosePlayerAnim() {
        switch (MenuController.phase) {
            case 1: {
                if (MenuController.subPhase == 1) {
                	MenuController.playerAnim = 25;
                	break;
                }
                if (MenuController.subPhase == 2) {
                    MenuController.playerAnim = 28;
                    break;
                }
                if (MenuController.subPhase == 4) {
                	MenuController.playerAnim = 2;
                    break;
                }
                if (MenuController.subPhase == 5 || MenuController.subPhase == 17) {
                	MenuController.playerAnim = 26;
                    break;
                }
                if (MenuController.subPhase == 9) {
                	MenuController.playerAnim = 5;
                    break;
                }
                if (MenuController.subPhase == 10) {
                    MenuController.playerAnim = 27;
                    break;
                }
                MenuController.playerAnim = 0;
                break;
            }
            case 2: {
                if (MenuController.subPhase == 2) {
                	MenuController.playerAnim = 3;
                    break;
                }
                if (MenuController.subPhase == 3 || MenuController.subPhase == 10) {
                	MenuController.playerAnim = 26;
                    break;
                }
                if (MenuController.subPhase == 9 || MenuController.subPhase == 21) {
                	MenuController.playerAnim = 28;
                    break;
                }
                MenuController.playerAnim = 0;
                break;
            }
            case 3: {
                if (MenuController.subPhase == 3) {
                	MenuController.playerAnim = 26;
                    break;
                }
                if (MenuController.subPhase == 6 || MenuController.subPhase == 9) {
                	MenuController.playerAnim = 27;
                    break;
                }
                MenuController.playerAnim = 0;
                break;
            }
            case 4: {
                if (MenuController.subPhase == 4 || MenuController.subPhase == 6) {
                	MenuController.playerAnim = 26;
                    break;
                }
                if (MenuController.subPhase == 8) {
                	MenuController.playerAnim = 2;
                    // When playerSlot.state is 1 the pose becomes 26 and is started at once with
                    // 96; the general start below may then start it again while idleTicks is 0 or
                    // 1.
                    if (GameCanvas2.playerSlot.state == 1) {
                    	MenuController.playerAnim = 26;
                    	GameCanvas.startPlayerAnimation(MenuController.playerAnim, true, 96);
                    }
                    break;
                }
                MenuController.playerAnim = 0;
                break;
            }
            // Phases 5 to 9 and 11 to 15 never move the player.
            case 5: 
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15: {
            	MenuController.playerAnim = 0;
            	break;
            }
            case 10: {
                if (MenuController.subPhase == 9) {
                	MenuController.playerAnim = 26;
                    break;
                }
                MenuController.playerAnim = 0;
                break;
            }
        }
        // Animations start only while idleTicks is 0 or 1, so they are not restarted every frame.
        // Animations 2 and 3 play with 1 and all others with 96.
        if (MenuController.idleTicks <= 1) {
            if (MenuController.playerAnim == 2 || MenuController.playerAnim == 3) {
                GameCanvas.startPlayerAnimation(MenuController.playerAnim, true, 1);
            } else {
                GameCanvas.startPlayerAnimation(MenuController.playerAnim, true, 96);
            }
        }
    }

    /**
     * Maps phase and subPhase to a doctor animation: 13 on the listed subPhases and 14 otherwise,
     * while the celebration phases use 16 for 11 and 14 and 15 for 12 and 13. Phases 16 and above
     * match no case and keep the previous value.
     */
    public static final void chooseDoctorAnim() {
        switch (MenuController.phase) {
            case 1: {
                if (MenuController.subPhase == 1 || MenuController.subPhase == 2 || MenuController.subPhase == 4 || MenuController.subPhase == 5 || MenuController.subPhase == 10 || MenuController.subPhase == 11 || MenuController.subPhase == 17 || MenuController.subPhase == 18) {
                	MenuController.doctorAnim = 13;
                    break;
                }
                MenuController.doctorAnim = 14;
                break;
            }
            case 2: {
                if (MenuController.subPhase == 2 || MenuController.subPhase == 3 || MenuController.subPhase == 8 || MenuController.subPhase == 9 || MenuController.subPhase == 10 || MenuController.subPhase == 11 || MenuController.subPhase == 21 || MenuController.subPhase == 22) {
                	MenuController.doctorAnim = 13;
                    break;
                }
                MenuController.doctorAnim = 14;
                break;
            }
            case 3: {
                if (MenuController.subPhase == 2 || MenuController.subPhase == 3 || MenuController.subPhase == 4 || MenuController.subPhase == 6 || MenuController.subPhase == 7 || MenuController.subPhase == 9 || MenuController.subPhase == 10) {
                	MenuController.doctorAnim = 13;
                    break;
                }
                MenuController.doctorAnim = 14;
                break;
            }
            case 4: {
                if (MenuController.subPhase == 3 || MenuController.subPhase == 4 || MenuController.subPhase == 6 || MenuController.subPhase == 8) {
                	MenuController.doctorAnim = 13;
                    break;
                }
                MenuController.doctorAnim = 14;
                break;
            }
            case 5: 
            case 6: 
            case 7: 
            case 8: 
            case 9: 
            case 15: {
                MenuController.doctorAnim = 14;
                break;
            }
            case 10: {
                if (MenuController.subPhase == 9) {
                	MenuController.doctorAnim = 13;
                    break;
                }
                MenuController.doctorAnim = 14;
                break;
            }
            case 11: 
            case 14: {
            	MenuController.doctorAnim = 16;
                break;
            }
            case 12: 
            case 13: {
            	MenuController.doctorAnim = 15;
                break;
            }
        }
        // Unlike the player, the doctor restarts only when idleTicks is exactly 0, always with 96.
        if (MenuController.idleTicks == 0) {
            PzxLoader.startSequence(GameCanvas2.doctorSlot, GameCanvas2.doctorSprite, MenuController.doctorAnim, true, 96);
        }
    }

    // Characters from U+00FF upward take two columns.
    public static final int charWidth(char c) {
        // For example 'A' (U+0041) counts 1 and a CJK ideograph such as U+4E2D counts 2; U+00FF
        // itself already counts 2.
        return c >= '\u00ff' ? 2 : 1;
    }

    /**
     * Runs every frame in mode 1. When the current script has reached its end marker it moves to
     * the next script or screen; otherwise, while GachaController.menuCursor is 0, it advances the
     * text by itself after an idle delay set by stage.
     */
    public static final void checkDialogEnd() {
        if (MenuController.dialogActive) {
            // dialogLines[0] equal to "0" marks the end of the current dialog script. Every branch
            // below clears dialogActive first, so this block runs once per script.
            if (GameCanvas.dialogLines[0].equals("0")) {
                MenuController.dialogActive = false;
                // Phases 1 to 4 are the lab tutorial scripts. Each one raises labTutorialStep by
                // one and saves it, and that value picks the next lab script in startLabStage.
                // Phase 4 still increments but does not advance, so labTutorialStep reaches 4 and
                // startLabStage stops starting lab scripts.
                if (MenuController.phase <= 4) {
                    ++GameMenu.labTutorialStep;
                    Julta.saveSettings();
                }
                // Phases 1 to 3 step phase forward and restart subPhase; dialogActive stays
                // cleared, so nothing more runs here this frame.
                if (MenuController.phase < 4) {
                    ++MenuController.phase;
                    MenuController.subPhase = 0;
                    return;
                }
                // Phases 5 to 10 equal 5 + menuIndex (set in handleKey), so they are the intro
                // scripts for menu entries 0 to 5. Setting stageProgress[menuIndex] to 1 marks
                // that entry as seen and saved, so the next confirm on it skips the intro.
                if (MenuController.phase >= 5 && MenuController.phase <= 10) {
                    MusicPlayer.play("menu_ok_press");
                    GameMenu.stageProgress[MenuController.menuIndex] = 1;
                    Julta.saveSettings();
                    // stateTicks 0 lets the target mode's updater run its one-time setup on the
                    // next tick.
                    MenuController.stateTicks = 0;
                   // Entry 5 goes to the card screen (mode 3, phase 17) and loads game_common.pzx
                   // for its images; entries 0 to 4 go to the grid (mode 2, phase 16) with the
                   // text of the current slot, the same route handleKey takes when the intro was
                   // already seen.
                   if (MenuController.menuIndex == 5) {
                	   MusicPlayer.play("menu_ok_press");
                        MenuController.mode = 3;
                        MenuController.phase = 17;
                        MenuController.subPhase = MenuController.menuIndex;
                        GameCanvas.loadDialogText();
                        GameCanvas2.gameCommonSprite = PzxLoader.loadSprite("game_common.pzx");

                    } else {
                    	MenuController.phase = 16;
                        MenuController.subPhase = MenuController.slotIndex;
                        GameCanvas.loadDialogText();
                        GameCanvas2.loadTitleSprites();
                        MenuController.mode = 2;
                    }
                    return;
                }
                // Phase 19 hands control to the gacha machine. With earthRoomVisits equal to 1 a prize
                // roll starts at once. Otherwise the dialog restarts at subPhase 0.
                if (MenuController.phase == 19) {
                	GachaController.menuOpen = 1;
                	MenuController.phase = 20;
                    if (GameMenu.earthRoomVisits == 1) {
                    	GachaController.machineStarting = true;
                    	GachaController.rollPrize(1);
                    } else {
                    	MenuController.subPhase = 0;
                        GameCanvas.loadDialogText();
                    }
                }
            } else if (GachaController.menuCursor == 0) {
                if (MenuController.stage == 15 && MenuController.idleTicks > 10 || MenuController.stage == 30 && MenuController.idleTicks > 20 || MenuController.stage >= 45 && MenuController.idleTicks > 30) {
                    // On screenState 7 the gacha animation flag is cleared, and this happens even
                    // in phase 21, which keeps its current text.
                    if (GameCanvas2.screenState == 7) {
                    	GachaController.animationStarted = false;
                    }
                    if (MenuController.phase != 21) {
                        GameCanvas.loadDialogText();
                    }
                }
            }
        }
    }

    /**
     * First counts entries of stageProgress equal to 2, then promotes at most one entry from 1 to
     * 2 and adds it. If nothing is promoted the count ends at 0, so unlockCompletedStage reacts
     * only to a stage finished since the last call.
     */
    public static final void countCompleted() {
        boolean found = false;
        MenuController.completedCount = 0;
        for (int i = 0; i < 5; ++i) {
            if (GameMenu.stageProgress[i] == 2) {
                ++MenuController.completedCount;
            }
            // Five finished stages reset the count to 0; with none left at 1, nothing can be
            // promoted and the result stays 0.
            if (MenuController.completedCount != 5) continue;
            MenuController.completedCount = 0;
        }
        // Marks the first finished stage whose score is above 555 as completed.
        for (int i = 0; i < 5; ++i) {
            if (GameMenu.stageProgress[i] != 1 || GameMenu.scores[i] <= 555) continue;
            ++MenuController.completedCount;
            GameMenu.stageProgress[i] = 2;
            found = true;
            break;
        }
        // For stageProgress {2,1,0,0,0} with scores[1] 700, the first loop gives 1 and the second
        // marks stage 1 and gives 2, so phase 12 follows; with scores[1] 500 nothing is marked and
        // the count returns to 0.
        if (!found) {
            MenuController.completedCount = 0;
        }
    }

    /**
     * Uses completedCount from countCompleted as the number of finished stages. It picks
     * celebration phase 10 + count (11 to 15), marks the matching itemStates and itemStock
     * entries, and clears the count so the unlock runs only once.
     */
    public static final void unlockCompletedStage() {
        if (MenuController.completedCount > 0) {
            MenuController.dialogActive = true;
            switch (MenuController.completedCount) {
                case 1: {
                	MenuController.phase = 11;
                    GameMenu.itemStates[10] = 2;
                    GameMenu.itemStock[10] = 1;
                    // After this, of entries 10 and 11 only entry 10 can be at 2.
                    if (GameMenu.itemStates[11] == 2) {
                        GameMenu.itemStates[11] = 1;
                    }
                    GameMenu.itemStates[23] = 2;
                    GameMenu.itemStock[23] = 1;
                    GameMenu.itemStates[24] = 2;
                    GameMenu.itemStock[24] = 1;
                    break;
                }
                case 2: {
                	MenuController.phase = 12;
                    GameMenu.itemStates[25] = 2;
                    GameMenu.itemStock[25] = 1;
                    break;
                }
                case 3: {
                	MenuController.phase = 13;
                    GameMenu.itemStates[6] = 2;
                    GameMenu.itemStock[6] = 1;
                    // Each neighbour still at 2 drops to 1, so afterwards entry 6 is the only one
                    // of entries 5 to 9 left at 2.
                    if (GameMenu.itemStates[5] == 2) {
                        GameMenu.itemStates[5] = 1;
                    }
                    if (GameMenu.itemStates[7] == 2) {
                        GameMenu.itemStates[7] = 1;
                    }
                    if (GameMenu.itemStates[8] == 2) {
                        GameMenu.itemStates[8] = 1;
                    }
                    if (GameMenu.itemStates[9] == 2) {
                        GameMenu.itemStates[9] = 1;
                    }
                    break;
                }
                case 4: {
                	MenuController.phase = 14;
                    GameMenu.itemStates[26] = 2;
                    GameMenu.itemStock[26] = 1;
                    break;
                }
                case 5: {
                	MenuController.phase = 15;
                    GameMenu.itemStates[29] = 2;
                    GameMenu.itemStock[29] = 1;
                    // Likewise entry 29 ends as the only one of entries 29 to 32 at 2.
                    if (GameMenu.itemStates[30] == 2) {
                        GameMenu.itemStates[30] = 1;
                    }
                    if (GameMenu.itemStates[31] == 2) {
                        GameMenu.itemStates[31] = 1;
                    }
                    if (GameMenu.itemStates[32] == 2) {
                        GameMenu.itemStates[32] = 1;
                    }
                    break;
                }
            }
            // The new item states are saved before the celebration script starts from subPhase 0.
            Julta.saveSettings();
            MenuController.subPhase = 0;
            GameCanvas.loadDialogText();
            // handleKey pages a dialog only once frameCounter is above 1, so resetting it holds
            // back the first page of the new script.
            GameCanvas2.frameCounter = 0;
            // Clearing the count keeps later calls from unlocking again until countCompleted
            // promotes another stage.
            MenuController.completedCount = 0;
        }
    }

    /**
     * Call order matters. A completion unlock sets dialogActive first, and that stops the lab
     * tutorial from also starting on the same entry.
     */
    public static final void startLabStage() {
        MenuController.countCompleted();
        MenuController.unlockCompletedStage();
        // labTutorialStep 0 to 3 selects lab script 1 to 4. At 4 or more no tutorial runs.
        if (GameMenu.labTutorialStep < 4 && !MenuController.dialogActive) {
            MenuController.dialogActive = true;
            MenuController.subPhase = 0;
            switch (GameMenu.labTutorialStep) {
                case 0: {
                    MenuController.phase = 1;
                    GameCanvas2.showText("lab_1.txt", MenuController.subPhase, 1, 14, 0, 4);
                    break;
                }
                case 1: {
                    MenuController.phase = 2;
                    GameCanvas2.showText("lab_2.txt", MenuController.subPhase, 1, 14, 0, 4);
                    break;
                }
                case 2: {
                    MenuController.phase = 3;
                    GameCanvas2.showText("lab_3.txt", MenuController.subPhase, 1, 14, 0, 4);
                    break;
                }
                case 3: {
                    MenuController.phase = 4;
                    GameCanvas2.showText("lab_4.txt", MenuController.subPhase, 1, 14, 0, 4);
                    break;
                }
            }
            // Resetting frameCounter holds back the first page turn of the tutorial in handleKey.
            GameCanvas2.frameCounter = 0;
        }
    }

    /**
     * On the first tick of mode 2 starts sequence 3 of the title sprite on slotGrid[0][1];
     * renderSlotGrid then advances it for the selected unlocked cell.
     */
    public static final void updateGridTick() {
        if (MenuController.stateTicks == 1) {
            PzxLoader.startSequence(GameCanvas2.slotGrid[0][1], GameCanvas2.uiLabTitleSprite, 3, true, 96);
        }
    }

    /**
     * Tick 1 loads the stage sprites behind the loading flag and tick 2 counts one visit to the
     * card screen. handleKey in mode 3 waits until stateTicks is above 2, so play cannot start
     * before both steps have run.
     */
    public static final void updateCardTick() {
        if (MenuController.stateTicks == 1) {
            GameCanvas.showLoading = true;
            GameCanvas2.loadStageSprites();
        }
        if (MenuController.stateTicks == 2) {
            ++MenuController.eventCount;
        }
    }

    /**
     * Only mode 1 paints the GameMenu popup, after the menu so it lies on top.
     */
    public static final void render() {
        switch (MenuController.mode) {
            case 1: {
                MenuController.renderMainMenu();
                GameMenu.paintPopupByState();
                break;
            }
            case 2: {
                MenuController.renderSlotGrid();
                break;
            }
            case 3: {
                MenuController.renderCardInfo();
                break;
            }
        }
    }

    /**
     * Draws back to front: preview panel, ground bands, frame sprites, score, entry label and
     * button highlight, then the two characters, then either the dialog or the soft-key labels,
     * and the coin total last.
     */
    public static final void renderMainMenu() {
        // The panel stays dark during the first tutorial and in select mode, so the preview
        // sequence is only advanced in the last branch.
        if (MenuController.phase == 1 && MenuController.dialogActive) {
        	Util.fillRect(52, 57, 134, 84, 0x453645);
        } else if ((MenuController.selectMode || MenuController.cancelPending) && !MenuController.hintPending) {
        	Util.fillRect(52, 57, 134, 84, 0x453645);
        } else {
        	Util.fillRect(52, 57, 134, 84, 0xa585b5);
            PzxLoader.updateSequence(GameCanvas2.slotGrid[0][0], GameCanvas2.uiLabPreviewSprite, 0, 0, MenuController.menuIndex, 96);
        }
        // The ground is drawn as bands starting at y 170: 34 pixels, 47 pixels, then the rest of
        // the screen height.
        Util.fillRect(0, 170, GameCanvas2.screenWidth, 0, 0x2d3651);
        Util.fillRect(0, 170, GameCanvas2.screenWidth, 34, 0x36425e);
        Util.fillRect(0, 204, GameCanvas2.screenWidth, 47, 0x444f71);
        Util.fillRect(0, 251, GameCanvas2.screenWidth, GameCanvas2.screenHeight - 251, 0x55648e);
        PzxLoader.paintFrame(GameCanvas2.uiLabPreviewSprite, 0, 0, 0);
        PzxLoader.paintFrame(GameCanvas2.uiLabSprite, 0, 0, 6);
        // Frame 0 appears only after at least one stage is finished; in select mode one of its
        // offsets alternates between 0 and 1 with stateTicks.
        if (GameMenu.stageProgress[0] == 2 || GameMenu.stageProgress[1] == 2 || GameMenu.stageProgress[2] == 2 || GameMenu.stageProgress[3] == 2 || GameMenu.stageProgress[4] == 2) {
            if (MenuController.selectMode) {
                PzxLoader.paintFrame(GameCanvas2.uiLabSprite, 0, 0 + MenuController.stateTicks % 2, 0);
            } else {
                PzxLoader.paintFrame(GameCanvas2.uiLabSprite, 0, 0, 0);
            }
        }
        // The score is hidden for entry 5, in select mode and while the first tutorial runs, and
        // scores of 10000 or more are drawn without the label.
        if ((MenuController.phase != 1 || !MenuController.dialogActive) && MenuController.menuIndex != 5 && !MenuController.selectMode) {
            if (GameMenu.scores[MenuController.menuIndex] < 10000) {
                Util.drawBoldText("最高", 80, 127, 0xffffff);
            }
            Util.drawText(new StringBuffer().append(" ").append(GameMenu.scores[MenuController.menuIndex]).toString(), 158, 127, 0xffffff);
        }
        if (!MenuController.dialogActive || MenuController.phase != 1) {
            if ((MenuController.selectMode || MenuController.cancelPending) && !MenuController.hintPending) {
                PzxLoader.paintFrame(GameCanvas2.menuTextSprite, 70, 6, 35);
                PzxLoader.paintFrame(GameCanvas2.uiLabSprite, 0, 0, 7);
            } else {
                // Entry 5 uses label frame 33 once all five stages are finished and 34 before
                // that, while entries 0 to 4 use frames 28 to 32.
                if (MenuController.menuIndex == 5) {
                    if (GameMenu.stageProgress[0] == 2 && GameMenu.stageProgress[1] == 2 && GameMenu.stageProgress[2] == 2 && GameMenu.stageProgress[3] == 2 && GameMenu.stageProgress[4] == 2) {
                        PzxLoader.paintFrame(GameCanvas2.menuTextSprite, 70, 6, 33);
                    } else {
                        PzxLoader.paintFrame(GameCanvas2.menuTextSprite, 70, 6, 34);
                    }
                } else {
                    PzxLoader.paintFrame(GameCanvas2.menuTextSprite, 70, 6, 28 + MenuController.menuIndex);
                }
                PzxLoader.paintFrame(GameCanvas2.uiLabSprite, 0, 0, 1);
                if (GameMenu.stageProgress[0] == 2 || GameMenu.stageProgress[1] == 2 || GameMenu.stageProgress[2] == 2 || GameMenu.stageProgress[3] == 2 || GameMenu.stageProgress[4] == 2) {
                    PzxLoader.paintFrame(GameCanvas2.uiLabSprite, 0, 0, 4);
                }
            }
            // Each pending flag draws its press frame for one render and is then cleared.
            // hintPending takes priority, then left, right and cancel. Only one flag is drawn per
            // frame, and the rest stay set for later frames.
            if (MenuController.hintPending) {
                PzxLoader.paintFrame(GameCanvas2.uiLabSprite, 0, 0, 5);
                MenuController.hintPending = false;
            } else if (MenuController.arrowLeftPending) {
                PzxLoader.paintFrame(GameCanvas2.uiLabSprite, 0, 0, 2);
                MenuController.arrowLeftPending = false;
            } else if (MenuController.arrowRightPending) {
                PzxLoader.paintFrame(GameCanvas2.uiLabSprite, 0, 0, 3);
                MenuController.arrowRightPending = false;
            } else if (MenuController.cancelPending) {
                PzxLoader.paintFrame(GameCanvas2.uiLabSprite, 0, 0, 8);
                MenuController.cancelPending = false;
            }
        }
        // Both characters are drawn at fixed positions, the doctor at 40, 250 and the player at
        // 200, 250.
        PzxLoader.drawSequenceAt(GameCanvas2.doctorSlot, GameCanvas2.doctorSprite, 40, 250, MenuController.doctorAnim);
        // Phase 1, subPhase 9 shows a fixed player pose in place of the player animation.
        if (MenuController.phase == 1 && MenuController.subPhase == 9) {
            GameCanvas.drawPlayerPose(200, 250, 3);
        } else if (MenuController.playerAnim == 0) {
            GameCanvas.drawPlayerPose(200, 250, 4);
        } else {
            GameCanvas.advancePlayerAnimation(200, 250, MenuController.playerAnim);
        }
        // Dialog and soft-key labels never show together: the labels appear only when no script is
        // active.
        if (MenuController.dialogActive) {
            GameCanvas.drawTutorialDialog();
        }
        if (!MenuController.dialogActive) {
            MenuController.renderOverlay();
        }
        GameCanvas.drawTotalCoins(GameCanvas2.screenWidth - 5, GameCanvas2.screenHeight - 5);
    }

    /**
     * Clears the screen, then draws the title, a text bubble with the slot's text, the eight cells
     * and the soft-key labels.
     */
    public static final void renderSlotGrid() {
        Util.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight, 0);
        PzxLoader.paintFrame(GameCanvas2.uiLabTitleSprite, 0, 0, 0);
        GameCanvas.drawBubble((GameCanvas2.screenWidth - 190) / 2, 130, 190, 130, 4);
        Util.drawRectOutline(30, 130, 90, 80, 0xc3e9ff);
        Util.fillRect(30, 216, 180, 40, 0xc3e9ff);
        Util.drawBoldText(GameCanvas.dialogLines[0], 130, 130, 0x4cace4);
        for (int i = 0; i < 3; ++i) {
            Util.drawPlainText(GameCanvas.dialogLines[i + 1], 130, 150 + i * 19, 0x4cace4);
        }
        // The bottom line shows dialogLines[4] for a locked slot and dialogLines[5] once its flag
        // is 3.
        if (GameMenu.achievementFlags[MenuController.slotIndex] != 3) {
            Util.drawPlainText(GameCanvas.dialogLines[4], 40, 226, 0);
        } else {
            Util.drawPlainText(GameCanvas.dialogLines[5], 40, 226, 0);
        }
        // Cell positions are x = 42 + (slot % 4) * 40 and y = 40 + (slot / 4) * 40, so slot 5 sits
        // at 82, 80. The selected cell gets frame 8 drawn 4 pixels up and left, and its detail
        // shows frame 1 + slotIndex when unlocked or frame 9 when locked.
        for (int slot = 0; slot < 8; ++slot) {
            if (GameMenu.achievementFlags[slot] == 3) {
                PzxLoader.paintImage(GameCanvas2.uiLabTitleSprite, 42 + slot % 4 * 40, 40 + slot / 4 * 40, 0 + slot);
            }
            if (MenuController.slotIndex != slot) continue;
            PzxLoader.paintImage(GameCanvas2.uiLabTitleSprite, 42 + slot % 4 * 40 - 4, 40 + slot / 4 * 40 - 4, 8);
            if (GameMenu.achievementFlags[slot] == 3) {
                PzxLoader.updateSequence(GameCanvas2.slotGrid[0][1], GameCanvas2.uiLabTitleSprite, 0, 0, 3, 96);
                PzxLoader.paintFrame(GameCanvas2.uiLabTitleSprite, 0, 0, 1 + MenuController.slotIndex);
                continue;
            }
            PzxLoader.paintFrame(GameCanvas2.uiLabTitleSprite, 0, 0, 9);
        }
        MenuController.renderOverlay();
        // Clearing slotMoved only after the grid is drawn makes each move visible before handleKey
        // accepts the next one.
        MenuController.slotMoved = false;
    }

    public static final void renderCardInfo() {
        Util.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight, 0);
        Util.drawTextCenter(GameCanvas.dialogLines[0], GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2 - 57, 0xffffff);
        Util.drawTextCenter(GameCanvas.dialogLines[1], GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2 - 38, 0xffffff);
        Util.drawTextCenter(GameCanvas.dialogLines[2], GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2 - 19, 0xffffff);
        if (MenuController.menuIndex != 5) {
            Util.drawTextCenter("<卡片>", GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight - 26 - 80, 0xffffff);
            PzxLoader.paintImage(GameCanvas2.gameCommonSprite, GameCanvas2.screenWidth / 2 - 70, GameCanvas2.screenHeight - 26 - 60, 131);
            Util.drawPlainText(new StringBuffer().append(GameMenu.statusCode).append("个").toString(), GameCanvas2.screenWidth / 2 - 40, GameCanvas2.screenHeight - 26 - 50, 0xffffff);
            PzxLoader.paintImage(GameCanvas2.gameCommonSprite, GameCanvas2.screenWidth / 2 + 20, GameCanvas2.screenHeight - 26 - 60, 132);
            Util.drawPlainText(new StringBuffer().append(GameMenu.leftoverCounter).append("个").toString(), GameCanvas2.screenWidth / 2 + 50, GameCanvas2.screenHeight - 26 - 50, 0xffffff);
            Util.drawTextCenter("每个游戏限使用一个", GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight - 26 - 20, 0xffffff);
        }
        if (GameCanvas2.coinSprite != null) {
            PzxLoader.paintFrame(GameCanvas2.gameCommonSprite, 0, GameCanvas2.screenHeight - 26, 42);
        }
    }

    /**
     * Mode 3 draws no soft-key labels; modes 1 and 2 differ only in the last argument.
     */
    public static final void renderOverlay() {
        switch (MenuController.mode) {
            case 1: {
                GameMenu.paintSoftKeyLabels(-1, 2, 6);
                break;
            }
            case 2: {
                GameMenu.paintSoftKeyLabels(-1, 2, 5);
                break;
            }
        }
    }

    /**
     * An open popup consumes the key first; otherwise the key is routed by mode. Most actions
     * accept two codes, a negative value or a digit code, for example -3 or 52 to move left and -5
     * or 53 to confirm, while -8 goes back or leaves the lab.
     */
    public static final void handleKey(int key) {
        block83: {
            // Popup 5 sets inputAccepted on 49 and closes on 50, ignoring other keys; any other
            // popup closes on whatever key arrives.
            if (GameMenu.popupState > 0) {
                if (GameMenu.popupState != 5) {
                    GameMenu.popupState = 0;
                    break block83;
                }
                if (key == 49) {
                    GameMenu.inputAccepted = true;
                    break block83;
                }
                if (key == 50) {
                    GameMenu.popupState = 0;
                    break block83;
                }
                break block83;
            }
            switch (MenuController.mode) {
                case 1: {
                    // While a script runs, keys only page the text, and only after frameCounter
                    // has passed 1 since the last page.
                    if (MenuController.dialogActive) {
                        if (GameCanvas2.frameCounter > 1) {
                            GameCanvas.loadDialogText();
                            GameCanvas2.frameCounter = 0;
                        }
                        break block83;
                    }
                    switch (key) {
                        // -8 leaves the lab by requesting screen state 3 behind the loading flag.
                        case -8: {
                        	GameCanvas2.pendingScreenState = 3;
                            GameCanvas.showLoading = true;
                            break;
                        }
                        case -2: 
                        case 56: {
                            // Select mode opens only when at least one stage is finished and it is
                            // not already on.
                            if (GameMenu.stageProgress[0] != 2 && GameMenu.stageProgress[1] != 2 && GameMenu.stageProgress[2] != 2 && GameMenu.stageProgress[3] != 2 && GameMenu.stageProgress[4] != 2 || MenuController.selectMode) break;
                            MusicPlayer.play("menu_move");
                            MenuController.stateTicks = 0;
                            MenuController.selectMode = true;
                            MenuController.hintPending = true;
                            break;
                        }
                        case -1: 
                        case 50: {
                            if (MenuController.selectMode) {
                                MusicPlayer.play("menu_move");
                                MenuController.stateTicks = 0;
                                MenuController.selectMode = false;
                                MenuController.cancelPending = true;
                            }
                            break;
                        }
                        case -3: 
                        case 52: {
                            if (!MenuController.selectMode) {
                                MusicPlayer.play("menu_move");
                                // Left and right wrap over six entries: left from 0 gives 5 and
                                // right from 5 gives 0. Resetting stateTicks restarts the preview
                                // in updateStage.
                                MenuController.menuIndex--;
                                if (MenuController.menuIndex < 0) {
                                    MenuController.menuIndex = 5;
                                }
                                MenuController.stateTicks = 0;
                                MenuController.arrowLeftPending = true;
                            }
                            break;
                        }
                        case -4: 
                        case 54: {
                            if (!MenuController.selectMode) {
                                MusicPlayer.play("menu_move");
                                MenuController.menuIndex++;
                                if (MenuController.menuIndex > 5) {
                                    MenuController.menuIndex = 0;
                                }
                                MenuController.stateTicks = 0;
                                MenuController.arrowRightPending = true;
                            }
                            break;
                        }
                        case -5: 
                        case 53: {
                            // With alternateMode 1, entries 2 and 4 open popup 5 and skip the rest
                            // of confirm.
                            if (GameMenu.alternateMode == 1
        							&& (MenuController.menuIndex == 4 || MenuController.menuIndex == 2)) {
        						GameMenu.popupState = 5;
        						break block83;
        					}
                        	if (!MenuController.selectMode) {
                                // Entry 5 ignores confirm until all five stages are finished; its
                                // first visit then plays intro phase 10, and later visits go
                                // straight to the card screen.
                                if (MenuController.menuIndex == 5) {
                                    if (GameMenu.stageProgress[0] == 2 && GameMenu.stageProgress[1] == 2 && GameMenu.stageProgress[2] == 2 && GameMenu.stageProgress[3] == 2 && GameMenu.stageProgress[4] == 2) {
                                        if (GameMenu.stageProgress[MenuController.menuIndex] == 0) {
                                            MenuController.dialogActive = true;
                                            MenuController.phase = 5 + MenuController.menuIndex;
                                            MenuController.subPhase = 0;
                                            GameCanvas.loadDialogText();
                                        } else {
                                            System.out.println(new StringBuffer().append("nState = ").append(MenuController.mode).toString());
                                            MenuController.stateTicks = 0;
                                            MusicPlayer.play("menu_ok_press");
                                            MenuController.mode = 3;
                                            MenuController.phase = 17;
                                            MenuController.subPhase = MenuController.menuIndex;
                                            GameCanvas.loadDialogText();
                                        }
                                    }
                                    break;
                                }
                                // Entries 0 to 4 play intro phase 5 + menuIndex while their
                                // stageProgress is 0, for example phase 7 for entry 2, and
                                // otherwise open the grid at the current slot.
                                if (GameMenu.stageProgress[MenuController.menuIndex] == 0) {
                                    MenuController.dialogActive = true;
                                    MenuController.phase = 5 + MenuController.menuIndex;
                                    MenuController.subPhase = 0;
                                    GameCanvas.loadDialogText();
                                    break;
                                }
                                MusicPlayer.play("menu_ok_press");
                                MenuController.stateTicks = 0;
                                MenuController.phase = 16;
                                MenuController.subPhase = MenuController.slotIndex;
                                GameCanvas.loadDialogText();
                                GameCanvas2.loadTitleSprites();
                                // lastSlot keeps the cell in use on entry so the back key on the
                                // grid can restore it.
                                MenuController.lastSlot = MenuController.slotIndex;
                                MenuController.mode = 2;
                                break;
                            }
                            // In select mode confirm requests screen state 8 behind the loading
                            // flag.
                            if (!MenuController.selectMode) break;
                            GameCanvas2.pendingScreenState = 8;
                            GameCanvas.showLoading = true;
                            break;
                        }
                    }
                    break block83;
                }
                case 2: {
                    // Every key is ignored until renderSlotGrid has drawn the last move.
                    if (MenuController.slotMoved) break block83;
                    switch (key) {
                        case -8: {
                            // Back restores lastSlot, dropping any moves made on the grid, and
                            // reloads the lab sprites with stateTicks 0 so updateStage runs its
                            // setup.
                            MenuController.slotIndex = MenuController.lastSlot;
                            MenuController.mode = 1;
                            GameCanvas.showLoading = true;
                            GameCanvas2.loadLabSprites();
                            MenuController.stateTicks = 0;
                            break;
                        }
                        case -2: 
                        case -1: 
                        case 50: 
                        case 56: {
                            // Switches between the upper and lower row of the grid.
                            if (MenuController.slotIndex >= 4) {
                            	// For example slot 6 becomes 2 and slot 1 becomes 5.
                            	MenuController.slotIndex -= 4;
                            } else {
                            	MenuController.slotIndex += 4;
                            }
                            break;
                        }
                        case -3: 
                        case 52: {
                        	// Left and right wrap over all eight cells: left from 0 gives 7 and
                        	// right from 7 gives 0.
                        	MenuController.slotIndex--;
                            if (MenuController.slotIndex < 0) {
                            	MenuController.slotIndex = 7;
                            }
                            break;
                        }
                        case -4: 
                        case 54: {
                        	MenuController.slotIndex++;
                            if (MenuController.slotIndex > 7) {
                            	MenuController.slotIndex = 0;
                            }
                            break;
                        }
                       case -5:
                        case 53: {
                            // Confirm opens only cells whose flag is 3, and not before stateTicks
                            // passes 1, which each move resets.
                            if (GameMenu.achievementFlags[MenuController.slotIndex] != 3 || MenuController.stateTicks <= 1) break;
                            MusicPlayer.play("menu_ok_press");
                            MenuController.stateTicks = 0;
                            MenuController.mode = 3;
                            MenuController.phase = 17;
                            // An even eventCount shows the card text for menuIndex and an odd one
                            // shows subPhase 6.
                            if (MenuController.eventCount % 2 == 0) {
                            	MenuController.subPhase = MenuController.menuIndex;
                            } else {
                            	MenuController.subPhase = 6;
                            }
                            GameCanvas.loadDialogText();
                            break;
                        }
                        default:
                            break;
                    }
                    // Each move key plays a sound, loads the phase 16 text for the new cell and
                    // sets slotMoved; back and confirm are not in this list, so they skip it.
                    if (key == -4 || key == -3 || key == -1 || key == -2 || key == 50 || key == 52 || key == 54 || key == 56) {
                        MusicPlayer.play("menu_move");
                        MenuController.stateTicks = 0;
                        MenuController.phase = 16;
                        MenuController.subPhase = MenuController.slotIndex;
                        GameCanvas.loadDialogText();
                        MenuController.slotMoved = true;
                    }
                    break block83;
                }
                case 3: {
                    // Back from the card returns to the lab for entry 5 and to the grid otherwise.
                    if (key == -8) {
                        if (MenuController.menuIndex == 5) {
                        	MenuController.mode = 1;
                            GameCanvas.showLoading = true;
                            GameCanvas2.loadLabSprites();
                        	MenuController.stateTicks = 0;
                        } else {
                        	MenuController.phase = 16;
                            MenuController.subPhase = MenuController.slotIndex;
                            GameCanvas.loadDialogText();
                            GameCanvas2.loadTitleSprites();
                        	MenuController.mode = 2;
                        }
                        break block83;
                    }
                    // Any other key starts play, but only after updateCardTick has run its two
                    // setup ticks.
                    if (MenuController.stateTicks <= 2) break block83;
                    // Entry 5 starts SpaceStage; other entries clear the bomb, revive and hint
                    // state, reset the stage and load the phase 18 text for the entry.
                    if (MenuController.menuIndex == 5) {
                        GameCanvas2.screenState = 5;
                        SpaceStage.start();
                        break block83;
                    }
                    GameCanvas.bombUsed = false;
                    GameCanvas.reviveUsed = false;
                    GameCanvas.hintTimer = 0;
                    GameCanvas2.screenState = 5;
                    GameCanvas.resetStage();
                    MenuController.phase = 18;
                    MenuController.subPhase = MenuController.menuIndex;
                    GameCanvas.loadDialogText();
                }
            }
        }
    }
}
