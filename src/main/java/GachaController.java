/**
 * Runs a screen where the player spends 100 of GameMenu.tempScore on a random prize draw, browses
 * owned items with their stock, and goes through coin-purchase and gift dialogs. All state lives
 * in public static fields shared with MenuController, GameMenu and GameCanvas; resetState clears
 * most of it and recounts owned items from GameMenu. Each tick, updateGame advances the player and
 * doctor animations and moves the machine through machineStarting, machineRunning and
 * prizeShowing, which render then shows with dialogs drawn last so they sit on top. handleKey
 * sends each key to the first open layer, in this order: blocked-send notice, message, prize
 * result, item list, buy dialog, menu. Menu choices reach handleMenuSelect, which calls rollPrize;
 * rollPrize picks and records the prize before the reveal animation starts.
 */
public final class GachaController {
    /**
     * Indexed by priceIndex, which the buy dialog cycles from 0 to 4 and wraps. In handleKey, a
     * message 5 shown with priceIndex 2 or higher (2000 and up) is followed by message 2 instead
     * of closing.
     */
    public static final int[] PRICES = {500, 1000, 2000, 3000, 5000};
    /**
     * Holds 41 names, for ids 0 to 40: the same range that every itemStates loop scans and that
     * rollPrize uses for items. drawResult and drawItemList index it directly with a prize or slot
     * id, so it must stay aligned with the itemSprite frames.
     */
    public static final String[] ITEM_NAMES = {
            "橱柜", "电饭煲", "壁炉", "书柜", "冰箱", "棒棒音响", "宇宙窗户", "架子鼓", "跑步机",
            "爆米花机", "宇宙自动门", "猫咪阳毯子", "水族馆", "TV", "游戏机", "猫猫 玩具", "阳毯子",
            "小毯子", "玩具火车", "茶杯", "桌上游戏", "沙发", "床", "基本壁纸", "基本地板",
            "宇宙飞船壁纸", "宇宙飞船地板", "花纹壁纸", "木头地板", "操纵椅子", "蘑菇椅子",
            "咖啡壶", "花盆", "橡皮手套", "面具", "黄花", "西瓜帽子", "蜗牛头", "小熊帽子", "兔子耳朵",
            "宇宙勇士 头盔",
    };

    /**
     * Starts at 0 after resetState, so the first unpaused tick makes it 1, which updatePlayerAnim
     * tests. drawBackground uses its parity, so while paused the blinking frame stops changing.
     */
    public static int tickCount = 0;
    /**
     * Only the value 1 is tested. It forces the plain player animation, lets the menu keys in
     * handleKey act, and enables the soft-key labels. In this class only resetState writes it.
     */
    public static int menuOpen = 0;
    /**
     * 0 means no message. Values 1 to 9 pick the text in drawMessage. Any nonzero value hides the
     * preview, item list, buy dialog and gift dialog, and the next key clears it in handleKey.
     */
    public static int messageType = 0;
    /**
     * True while the one-shot player animation 0x03 plays. drawPlayer then draws that sequence
     * instead of the subPhase pose.
     */
    public static boolean oneShotPlaying = false;
    /**
     * A latch that stops both animation updaters from restarting a sequence every tick. Key
     * handlers and handleMenuSelect clear it to request a fresh start.
     */
    public static boolean animationStarted = false;
    /**
     * Set by a paid draw in handleMenuSelect. handleMachine consumes it on the next tick and moves
     * on to machineRunning.
     */
    public static boolean machineStarting = false;
    public static boolean machineRunning = false;
    /**
     * Stays true from the end of the machine animation until a key press after resultShown. While
     * it is true, handleKey ignores every other input.
     */
    public static boolean prizeShowing = false;
    public static boolean itemListOpen = false;
    /**
     * 0 means no purchase dialog, 1 the price chooser, 2 the yes/no confirmation. dialogType 2 is
     * reached only from dialogType 1 with key -5 or 53.
     */
    public static int dialogType = 0;
    /**
     * 0 highlights the first choice and 1 the second. resetState leaves it unchanged, and
     * cancelling the purchase sets it to 1, so a reopened confirmation starts on the second
     * choice.
     */
    public static int dialogCursor = 0;
    /**
     * Only the value 1 is tested. Both ways of setting it also set GameCanvas2.textEntryPending.
     */
    public static int giftDialogOpen = 0;
    /**
     * Set by rollPrize for a repeated item. It chooses the result text, sends the dialog after the
     * reveal to subPhase 5 instead of 1, and in the selling choice makes the just-drawn prize the
     * item sold.
     */
    public static boolean duplicateItem = false;
    /**
     * Set only by drawResult, so a key can close the prize only after the result has been drawn at
     * least once.
     */
    public static boolean resultShown = false;
    /**
     * Prize id: 0 to 40 items, 41 to 44, 45 to 48 and 49 to 52 the three card groups, and 52 plus
     * k for the character with achievement flag k. handleSelect also stores the chosen list item
     * here.
     */
    public static int pendingPrize = 0;
    /**
     * Counts owned eligible items plus one for each card group with a nonzero counter. The maximum
     * is 34 items plus 3 groups, which is 37, and rollPrize tests for that value.
     */
    public static int ownedCount = 0;
    public static int priceIndex = 0;

    public static String recipientNumber = "";
    /**
     * Uses 1-based values that wrap between 1 and maxChoice in handleKey. resetState sets it to 0,
     * so the first down key moves it to 1.
     */
    public static int menuCursor = 0;
    public static int firstChoiceLine = 0;
    /**
     * Visible window of up to slotCount item ids. Entry 0 is the selected one: it is drawn large
     * and highlighted, and it is what handleSelect and the selling choice act on.
     */
    public static int[] slotItems = new int[3];
    public static int slotCount = 0;

    /**
     * Does not clear dialogCursor, slotItems or slotCount. Ending with countOwnedItems rebuilds
     * ownedCount from GameMenu's saved item and card state.
     */
    public static final void resetState() {
        tickCount = 0;
        menuOpen = 0;
        messageType = 0;
        oneShotPlaying = false;
        animationStarted = false;
        machineStarting = false;
        machineRunning = false;
        prizeShowing = false;
        itemListOpen = false;
        dialogType = 0;
        giftDialogOpen = 0;
        duplicateItem = false;
        resultShown = false;
        pendingPrize = 0;
        priceIndex = 0;
        recipientNumber = "";
        menuCursor = 0;
        firstChoiceLine = 0;
        countOwnedItems();
    }

    /**
     * tickCount advances only while Julta.paused is false. updatePlayerAnim relies on it being
     * exactly 1 on the first tick.
     */
    public static final void updateGame() {
        if (!Julta.paused) tickCount++;
        // The player update runs before the doctor update, so when it sets animationStarted the
        // doctor update does nothing that tick.
        updatePlayerAnim();
        updateDoctorAnim();
        // The machine moves one step per tick. MenuController.checkDialogEnd runs last, after
        // every flag for the tick has been set.
        handleMachine();
        MenuController.checkDialogEnd();
    }

    public static final void render() {
        // Layers are drawn back to front: room, player, hint, doctor, machine, then the tutorial
        // dialog and the overlays.
        drawBackground();
        drawPlayer();
        drawHint();
        drawDoctor();
        drawMachine();
        // The tutorial dialog appears only when no overlay, purchase, gift, message or machine
        // activity is in progress.
        if (MenuController.dialogActive && !prizeShowing && !GameMenu.inputAccepted && !itemListOpen && dialogType == 0 && giftDialogOpen == 0 && messageType == 0 && !machineRunning && !machineStarting)
            GameCanvas.drawTutorialDialog();
        // The coin total is anchored 5 pixels in from the bottom-right corner.
        GameCanvas.drawTotalCoins(GameCanvas2.screenWidth - 5, GameCanvas2.screenHeight - 5);
        // Each overlay checks its own flag and returns early. Most also hide while messageType is
        // nonzero, so drawMessage near the end ends up as the only dialog shown.
        drawPreview();
        drawItemList();
        drawBuyDialog();
        drawGiftDialog();
        drawMessage();
        drawInputHints();
    }

    public static final void countOwnedItems() {
        // Example: items 0, 6 and 12 owned, with statusCode 2 and the other two counters at 0. Id
        // 6 is skipped, so ownedCount becomes 2 + 1 = 3.
        ownedCount = 0;
        // Indices 6, 10, 23, 24, 25, 26 and 29 are never counted as owned items
        for (int idx = 0; idx < 41; idx++) {
            if (GameMenu.itemStates[idx] > 0 && idx != 6 && idx != 10 && idx != 23 && idx != 24 && idx != 25 && idx != 26 && idx != 29)
                ownedCount++;
        }
        // Each card group adds 1 however many cards it holds.
        if (GameMenu.statusCode > 0) ownedCount++;
        if (GameMenu.leftoverCounter > 0) ownedCount++;
        if (GameMenu.cardCount > 0) ownedCount++;
    }

    public static final void updatePlayerAnim() {
        // No latch applies here, so the plain animation is started again on every tick while the
        // menu is open.
        if (menuOpen == 1) {
            GameCanvas.startPlayerAnimation(0, true, 0x01);
            return;
        }
        // In mode 1, the first tick starts the one-shot animation. oneShotPlaying then holds
        // until that slot reports state 1.
        if (GameMenu.earthRoomVisits == 1) {
            if (tickCount == 1) {
                GameCanvas.startPlayerAnimation(0x03, true, 0x01);
                oneShotPlaying = true;
                animationStarted = true;
            } else if (oneShotPlaying && GameCanvas2.playerSlot.state == 1) {
                // The one-shot ended (slot state 1). Clearing animationStarted lets the block
                // below start the idle animation on this same tick, and the dialog opens.
                oneShotPlaying = false;
                animationStarted = false;
                MenuController.dialogActive = true;
            }
            // animationStarted latches, so the idle animation for the current subPhase is started once
            // and not every tick.
            if (!animationStarted) {
                // Animation 26 is the same sequence as 0x1a in drawPlayer, and 25 matches 0x19.
                if (MenuController.subPhase == 1 || MenuController.subPhase == 2 || MenuController.subPhase == 4 || MenuController.subPhase == 6 || MenuController.subPhase == 7 || MenuController.subPhase == 13 || MenuController.subPhase == 16 || MenuController.subPhase == 18 || MenuController.subPhase == 21 || MenuController.subPhase == 24)
                    GameCanvas.startPlayerAnimation(26, true, 0x60);
                else if (MenuController.subPhase == 11)
                    GameCanvas.startPlayerAnimation(25, true, 0x60);
                else
                    GameCanvas.startPlayerAnimation(0, true, 0x60);
                animationStarted = true;
                return;
            }
            // Returning here keeps the mode-2 branch from running on a mode-1 tick.
            return;
        }
        // In mode 2 only subPhases 5 and 1 start anything. Other subPhases leave animationStarted
        // clear, so updateDoctorAnim can act on them in the same tick.
        if (GameMenu.earthRoomVisits == 2 && !animationStarted) {
            if (MenuController.subPhase == 5) {
                // The first tick in subPhase 5 starts the one-shot. Later ticks wait for slot
                // state 1, then switch to animation 26 and set the latch.
                if (!oneShotPlaying) {
                    GameCanvas.startPlayerAnimation(0x03, true, 0x01);
                    oneShotPlaying = true;
                    return;
                }
                if (oneShotPlaying && GameCanvas2.playerSlot.state == 1) {
                    GameCanvas.startPlayerAnimation(26, true, 0x60);
                    oneShotPlaying = false;
                    animationStarted = true;
                }
                return;
            }
            if (MenuController.subPhase == 1) {
                GameCanvas.startPlayerAnimation(0x1a, true, 0x60);
                animationStarted = true;
            }
        }
    }

    public static final void updateDoctorAnim() {
        // Runs only in mode 2 with the menu closed, and once per animationStarted reset.
        if (GameMenu.earthRoomVisits != 2 || menuOpen != 0 || animationStarted) return;
        // Sequences 0x0e and 0x0d are the same ones drawDoctor advances for the same subPhase
        // sets, so starting and drawing stay in step.
        if (MenuController.subPhase == 3 || MenuController.subPhase == 4 || MenuController.subPhase == 6)
            PzxLoader.startSequence(GameCanvas2.doctorSlot, GameCanvas2.doctorSprite, 0x0e, true, 0x60);
        else if (MenuController.subPhase == 5)
            PzxLoader.startSequence(GameCanvas2.doctorSlot, GameCanvas2.doctorSprite, 0x0d, true, 0x60);
        // animationStarted is set even when no sequence starts, which blocks retries until a key handler
        // clears it.
        animationStarted = true;
    }

    public static final void handleMachine() {
        // Step 1: play the sound, start the machine sequence on slotGrid[0][0], and mark the
        // machine running.
        if (machineStarting) {
            MusicPlayer.play("turnning_machine");
            PzxLoader.startSequence(GameCanvas2.slotGrid[0][0], GameCanvas2.earthRoomSprite, 0x00, true, 0x01);
            machineStarting = false;
            machineRunning = true;
            return;
        }
        // Step 2: when the machine sequence reports state 1, the same slot is restarted with
        // commonSprite for the reveal. drawPreview watches that slot reaching state 1 again before
        // it draws the result.
        if (machineRunning && GameCanvas2.slotGrid[0][0].state == 1) {
            machineRunning = false;
            prizeShowing = true;
            PzxLoader.startSequence(GameCanvas2.slotGrid[0][0], GameCanvas2.commonSprite, 0x00, true, 0x01);
        }
    }

    /**
     * Fills the three-slot item window with the first owned items, in index order, scanning up to
     * 40 as moveSelection does.
     */
    public static final void collectItemList() {
        // All three entries are cleared first, so entries past slotCount hold 0 rather than ids
        // from an earlier list.
        slotCount = 0;
        slotItems[0] = 0;
        slotItems[1] = 0;
        slotItems[2] = 0;
        // Example: owned ids 2, 5, 6, 9 and 12. Id 6 is excluded, so the window becomes {2, 5, 9}
        // with slotCount 3, and 12 is reached later by moveSelection.
        for (int idx = 0; idx < 41; idx++) {
            if (GameMenu.itemStates[idx] > 0 && idx != 6 && idx != 10 && idx != 23 && idx != 24 && idx != 25 && idx != 26 && idx != 29) {
                slotItems[slotCount] = idx;
                slotCount++;
                // Setting idx to 41 ends the scan once three items are found.
                if (slotCount >= 3) idx = 41;
            }
        }
        // No eligible owned item: message 4 is shown and the list closes.
        if (slotCount == 0) {
            messageType = 4;
            itemListOpen = false;
        }
    }

    // Scrolls the visible item window forward (direction 1) or backward, wrapping around
    public static final void moveSelection(int direction) {
        // Set when the first scan finds a neighbour. When it stays 0, the wrap-around scan runs
        // from the opposite end.
        int found = 0;
        if (direction == 1) {
            // The forward scan starts just after the last visible id, shifts the window left and
            // appends the new id. Example: {2, 5, 9} with 12 owned becomes {5, 9, 12}.
            for (int idx = slotItems[slotCount - 1] + 1; idx < 41; idx++) {
                if (GameMenu.itemStates[idx] > 0 && idx != 6 && idx != 10 && idx != 23 && idx != 24 && idx != 25 && idx != 26 && idx != 29) {
                    for (int shift = 0; shift < slotCount - 1; shift++)
                        slotItems[shift] = slotItems[shift + 1];
                    slotItems[slotCount - 1] = idx;
                    idx = 41;
                    found = 1;
                }
            }
            if (found == 0) {
                // Wrapping takes the lowest owned id, even one already visible. With only 2, 5 and
                // 9 owned, {2, 5, 9} becomes {5, 9, 2}, so the window rotates.
                for (int idx = 0; idx < 41; idx++) {
                    if (GameMenu.itemStates[idx] > 0 && idx != 6 && idx != 10 && idx != 23 && idx != 24 && idx != 25 && idx != 26 && idx != 29) {
                        for (int shift = 0; shift < slotCount - 1; shift++)
                            slotItems[shift] = slotItems[shift + 1];
                        slotItems[slotCount - 1] = idx;
                        idx = 41;
                    }
                }
            }
        } else {
            // The backward scan starts just before the first visible id, shifts the window right
            // and puts the new id at the front. Example: {5, 9, 12} becomes {2, 5, 9}.
            for (int idx = slotItems[0] - 1; idx > -1; idx--) {
                if (GameMenu.itemStates[idx] > 0 && idx != 6 && idx != 10 && idx != 23 && idx != 24 && idx != 25 && idx != 26 && idx != 29) {
                    for (int shift = slotCount - 1; shift > 0; shift--)
                        slotItems[shift] = slotItems[shift - 1];
                    slotItems[0] = idx;
                    idx = -1;
                    found = 1;
                }
            }
            if (found == 0) {
                // The backward wrap takes the highest owned id, scanning down from 40.
                for (int idx = 40; idx > -1; idx--) {
                    if (GameMenu.itemStates[idx] > 0 && idx != 6 && idx != 10 && idx != 23 && idx != 24 && idx != 25 && idx != 26 && idx != 29) {
                        for (int shift = slotCount - 1; shift > 0; shift--)
                            slotItems[shift] = slotItems[shift - 1];
                        slotItems[0] = idx;
                        idx = -1;
                    }
                }
            }
        }
    }

    // Prize ids: 0-40 items, 41-52 cards, above 52 unlockable characters
    public static final void rollPrize(int mode) {
        // Counts flags 1 to 7 that equal 1 or 2. These are the characters still available as
        // prizes, and each one widens the range drawn below.
        int pendingCount = 0;
        for (int idx = 1; idx < 8; idx++) {
            if (GameMenu.achievementFlags[idx] == 1 || GameMenu.achievementFlags[idx] == 2) pendingCount++;
        }
        // Mode 1, or a full collection with no characters pending, draws over every id, owned or
        // not.
        if (mode == 1 || (ownedCount == 37 && pendingCount == 0)) {
            // The seven ifs skip the excluded ids in ascending order, and each one tests the
            // already-shifted value. Example: 5 stays 5, 6 becomes 7, and 9 becomes 10 and then
            // 11. Values 0 to 33 land on the 34 eligible items, 34 to 45 on cards 41 to 52, and 46
            // or more on 53 and up.
            pendingPrize = Util.randomBelow(46 + pendingCount);
            if (pendingPrize >= 6) pendingPrize++;
            if (pendingPrize >= 10) pendingPrize++;
            if (pendingPrize >= 23) pendingPrize++;
            if (pendingPrize >= 24) pendingPrize++;
            if (pendingPrize >= 25) pendingPrize++;
            if (pendingPrize >= 26) pendingPrize++;
            if (pendingPrize >= 29) pendingPrize++;
        } else {
            int index = 0;
            // After the three adjustments below, offsetC equals unowned items + 3 per empty card
            // group + pendingCount. Example: 30 items owned, statusCode > 0, other counters 0:
            // ownedCount 31, emptySlots 3, offsetA 4, offsetB 7, offsetC 10, which is 4 unowned
            // items plus 2 × 3.
            int emptySlots = 41 - ownedCount - 7 + pendingCount;
            int offsetA;
            if (GameMenu.statusCode == 0) offsetA = (emptySlots + 4) - 1;
            else offsetA = emptySlots + 1;
            int offsetB;
            if (GameMenu.leftoverCounter == 0) offsetB = (offsetA + 4) - 1;
            else offsetB = offsetA + 1;
            int offsetC;
            if (GameMenu.cardCount == 0) offsetC = (offsetB + 4) - 1;
            else offsetC = offsetB + 1;
            pendingPrize = Util.randomBelow(offsetC);
            // Setting slot to 53 + pendingCount ends the walk once a prize is chosen. A card slot
            // always chooses one, so the character branch after them is never reached.
            for (int slot = 0; slot < 53 + pendingCount; slot++) {
                if (slot < 41) {
                    if (GameMenu.itemStates[slot] == 0 && slot != 6 && slot != 10 && slot != 23 && slot != 24 && slot != 25 && slot != 26 && slot != 29) {
                        if (index == pendingPrize) {
                            pendingPrize = slot;
                            slot = 53 + pendingCount;
                        } else {
                            index++;
                        }
                    }
                } else if (slot < 53) {
                    // At slot 41 the first group whose counter is 0 wins, in the order 41, 45, 49.
                    // If all three groups are held, 49 is chosen. In the example above, draws 4 to
                    // 9 give 45.
                    if (slot < 45 && GameMenu.statusCode == 0) {
                        pendingPrize = 41;
                        slot = 53 + pendingCount;
                    } else if (slot < 49 && GameMenu.leftoverCounter == 0) {
                        pendingPrize = 45;
                        slot = 53 + pendingCount;
                    } else {
                        pendingPrize = 49;
                        slot = 53 + pendingCount;
                    }
                } else {
                    pendingPrize = Util.randomBelow(pendingCount) + 53;
                }
            }
        }
        // Cleared here so that only the item branch below can set it for this draw.
        duplicateItem = false;
        // Each card adds to its group's counter; the group's first card also adds to ownedCount, as
        // countOwnedItems counts a group once, whatever its counter holds.
        if (pendingPrize >= 41 && pendingPrize <= 44) {
            if (GameMenu.statusCode == 0) ownedCount++;
            GameMenu.statusCode++;
        } else if (pendingPrize >= 45 && pendingPrize <= 48) {
            if (GameMenu.leftoverCounter == 0) ownedCount++;
            GameMenu.leftoverCounter++;
        } else if (pendingPrize >= 49 && pendingPrize <= 52) {
            if (GameMenu.cardCount == 0) ownedCount++;
            GameMenu.cardCount++;
        } else if (pendingPrize > 52) {
            // pendingPrize - 53 is a position among the pending flags. It is turned into 52 + k
            // for the matching flag k, which is set to 3. Example: flags 2 and 5 pending and
            // pendingPrize 54 pick the second flag, so k is 5 and the prize becomes 57.
            int pendingIndex = 0;
            for (int k = 1; k < 8; k++) {
                if (GameMenu.achievementFlags[k] == 1 || GameMenu.achievementFlags[k] == 2) {
                    if (pendingPrize - 53 == pendingIndex) {
                        GameMenu.achievementFlags[k] = 3;
                        pendingPrize = 52 + k;
                        k = 8;
                    } else {
                        pendingIndex++;
                    }
                }
            }
        } else {
            // Only a first copy marks the item owned and raises ownedCount. Duplicates still add
            // to the per-item stock in itemStock.
            if (GameMenu.itemStates[pendingPrize] == 0) {
                GameMenu.itemStates[pendingPrize] = 1;
                // The zone whose PuzzleController.ZONE_OFFSETS range holds the prize gets its reserve
                // flag. Ids at or past ZONE_OFFSETS[8] set flag 8.
                for (int zone = 0; zone < 8; zone++) {
                    if (pendingPrize >= PuzzleController.ZONE_OFFSETS[zone] && pendingPrize < PuzzleController.ZONE_OFFSETS[zone + 1])
                        GameMenu.newItemFlags[zone] = 1;
                    else if (pendingPrize >= PuzzleController.ZONE_OFFSETS[8])
                        GameMenu.newItemFlags[8] = 1;
                }
                ownedCount++;
            } else {
                duplicateItem = true;
            }
            // The stock counts every copy, the first one included, which is why selling in
            // handleSelect needs a stock above 1.
            GameMenu.itemStock[pendingPrize]++;
        }
        // The prize is recorded and saved here, before the reveal animation has shown it.
        GameMenu.updateAchievements(0x07);
        Julta.saveSettings();
    }

    public static final void drawBackground() {
        Util.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight, 0x555555);
        PzxLoader.paintFrame(GameCanvas2.earthRoomSprite, 0, 0, 0x07);
        // Frame 1 is drawn over frame 7 on even ticks only, so it blinks once every two ticks.
        if (tickCount % 2 == 0) PzxLoader.paintFrame(GameCanvas2.earthRoomSprite, 0, 0, 0x01);
    }

    public static final void drawPlayer() {
        // The draw cases follow updatePlayerAnim: the menu-open animation 0, the one-shot 0x03,
        // then a pose or sequence chosen by subPhase.
        if (menuOpen == 1) {
            GameCanvas.drawPlayerAnimation(ScreenLayout.rightX, ScreenLayout.centerY, 0, 0x60);
            return;
        }
        if (GameMenu.earthRoomVisits == 1) {
            if (oneShotPlaying) {
                GameCanvas.drawPlayerAnimation(ScreenLayout.rightX, ScreenLayout.centerY, 0x03, 0x01);
                return;
            }
            // Mode 1 draws sequence 0x1a for these subPhases and 0x19 for subPhase 11. Other
            // subPhases get a static pose instead.
            if (MenuController.subPhase == 1 || MenuController.subPhase == 6 || MenuController.subPhase == 7 || MenuController.subPhase == 16 || MenuController.subPhase == 20) {
                GameCanvas.drawPlayerAnimation(ScreenLayout.rightX, ScreenLayout.centerY, 0x1a, 0x60);
                return;
            }
            if (MenuController.subPhase == 11) {
                GameCanvas.drawPlayerAnimation(ScreenLayout.rightX, ScreenLayout.centerY, 0x19, 0x60);
                return;
            }
            if (MenuController.subPhase == 17) {
                GameCanvas.drawPlayerPose(ScreenLayout.rightX, ScreenLayout.centerY, 0x03);
                return;
            }
            GameCanvas.drawPlayerPose(ScreenLayout.rightX, ScreenLayout.centerY, 0x04);
            return;
        }
        if (GameMenu.earthRoomVisits == 2) {
            if (oneShotPlaying) {
                GameCanvas.drawPlayerAnimation(ScreenLayout.rightX, ScreenLayout.centerY, 0x03, 0x01);
                return;
            }
            if (MenuController.subPhase == 1 || MenuController.subPhase == 5) {
                GameCanvas.drawPlayerAnimation(ScreenLayout.rightX, ScreenLayout.centerY, 0x1a, 0x60);
                return;
            }
            GameCanvas.drawPlayerPose(ScreenLayout.rightX, ScreenLayout.centerY, 0x04);
            return;
        }
        GameCanvas.drawPlayerPose(ScreenLayout.rightX, ScreenLayout.centerY, 0x04);
    }

    public static final void drawHint() {
        // Hint frame 6 replaces frame 5 for these mode and subPhase pairs.
        if ((GameMenu.earthRoomVisits == 1 && (MenuController.subPhase == 8 || MenuController.subPhase == 14)) || (GameMenu.earthRoomVisits == 2 && MenuController.subPhase == 2)) {
            PzxLoader.paintFrame(GameCanvas2.earthRoomSprite, 0, 0, 0x06);
            return;
        }
        PzxLoader.paintFrame(GameCanvas2.earthRoomSprite, 0, 0, 0x05);
    }

    public static final void drawDoctor() {
        // The guard and subPhase sets match updateDoctorAnim, so the sequence is advanced only
        // when it was started.
        if (GameMenu.earthRoomVisits != 2 || menuOpen != 0) return;
        if (MenuController.subPhase == 3 || MenuController.subPhase == 4 || MenuController.subPhase == 6)
            PzxLoader.advanceSequence(GameCanvas2.doctorSlot, GameCanvas2.doctorSprite, 0x28, 0x00fa, 0x0e);
        else if (MenuController.subPhase == 5)
            PzxLoader.advanceSequence(GameCanvas2.doctorSlot, GameCanvas2.doctorSprite, 0x28, 0x00fa, 0x0d);
    }

    public static final void drawMachine() {
        // The machine sequence is shown only while running. Otherwise, including during the prize
        // reveal, the static frame 0 is drawn.
        if (machineRunning) {
            GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[0][0], GameCanvas2.earthRoomSprite, 0x00, 0, 0x00, 0x01);
        } else {
            PzxLoader.paintFrame(GameCanvas2.earthRoomSprite, 0, 0, 0x00);
        }
    }

    public static final void drawPreview() {
        if (messageType != 0 || !prizeShowing) return;
        // Draws a centred 160 × 180 box (0xa0 × 0xb4). drawResult and drawItemList place their
        // text relative to this same box.
        GameCanvas.drawFrame((GameCanvas2.screenWidth - 0xa0) / 2, (GameCanvas2.screenHeight - 0xb4) / 2, 0xa0, 0xb4);
        // State 1 on the shared slot means the commonSprite reveal has finished, so the result
        // replaces it.
        if (GameCanvas2.slotGrid[0][0].state == 1) {
            drawResult();
            return;
        }
        GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[0][0], GameCanvas2.commonSprite, (GameCanvas2.screenWidth - GameCanvas2.commonSprite.frames[0].getWidth()) / 2, (GameCanvas2.screenHeight - GameCanvas2.commonSprite.frames[0].getHeight()) / 2, 0x00, 0x01);
    }

    public static final void drawResult() {
        // The three card groups share backing frame 9 and then get their own frame and label.
        if (pendingPrize >= 41 && pendingPrize <= 52) {
            PzxLoader.paintFrame(GameCanvas2.commonSprite, 0, 0, 0x09);
            if (pendingPrize >= 41 && pendingPrize <= 44) {
                PzxLoader.paintFrame(GameCanvas2.commonSprite, 0, 0, 0x0a);
                Util.drawTextCenter("绝妙卡片", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 0xb4) / 2 + 0x96, 0xffffff);
            } else if (pendingPrize >= 45 && pendingPrize <= 48) {
                PzxLoader.paintFrame(GameCanvas2.commonSprite, 0, 0, 0x0c);
                Util.drawTextCenter("复活卡片", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 0xb4) / 2 + 0x96, 0xffffff);
            } else {
                PzxLoader.paintFrame(GameCanvas2.commonSprite, 0, 0, 0x0b);
                Util.drawTextCenter("挑衅分数 减少10% 卡片", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 0xb4) / 2 + 0x96, 0xffffff);
            }
        } else if (pendingPrize > 52) {
            // Character prizes are 52 + k, so this uses frame 9 + k and characterNames[k].
            PzxLoader.paintImage(GameCanvas2.uiLabTitleSprite, (GameCanvas2.screenWidth - GameCanvas2.uiLabTitleSprite.frames[0x09 + pendingPrize - 52].getWidth()) / 2, (GameCanvas2.screenHeight - GameCanvas2.uiLabTitleSprite.frames[0x09 + pendingPrize - 52].getHeight()) / 2 + 10, 0x09 + pendingPrize - 52);
            Util.drawTextCenter(GameMenu.characterNames[pendingPrize - 52], GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 0xb4) / 2 + 0x96, 0xffffff);
        } else {
            PzxLoader.paintImage(GameCanvas2.itemSprite, (GameCanvas2.screenWidth - GameCanvas2.itemSprite.frames[pendingPrize].getWidth()) / 2, (GameCanvas2.screenHeight - GameCanvas2.itemSprite.frames[pendingPrize].getHeight()) / 2 + 10, pendingPrize);
            Util.drawTextCenter(ITEM_NAMES[pendingPrize], GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 0xb4) / 2 + 0x96, 0xffffff);
        }
        if (pendingPrize >= 41 && pendingPrize <= 52) {
            Util.drawTextCenter("获得", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 0xb4) / 2 + 0x13, 0xffffff);
            Util.drawTextCenter("卡片了.", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 0xb4) / 2 + 0x26, 0xffffff);
        } else if (pendingPrize > 52) {
            Util.drawTextCenter("获得", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 0xb4) / 2 + 0x13, 0xffffff);
            Util.drawTextCenter("新的人物了.", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 0xb4) / 2 + 0x26, 0xffffff);
        } else if (duplicateItem) {
            Util.drawTextCenter("现已持有的", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 0xb4) / 2 + 0x13, 0xffffff);
            Util.drawTextCenter("道具.", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 0xb4) / 2 + 0x26, 0xffffff);
        } else {
            Util.drawTextCenter("获得新的", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 0xb4) / 2 + 0x13, 0xffffff);
            Util.drawTextCenter("道具了.", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 0xb4) / 2 + 0x26, 0xffffff);
        }
        // Set on every drawn result. It is what lets handleKey close the reveal.
        resultShown = true;
    }

    public static final void drawItemList() {
        if (messageType != 0 || !itemListOpen) return;
        GameCanvas.drawFrame((GameCanvas2.screenWidth - 0xa0) / 2, (GameCanvas2.screenHeight - 0xb4) / 2, 0xa0, 0xb4);
        Util.drawTextCenter("[ ITEM LIST ]", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 0xb4) / 2 + 10, 0xffffff);
        // The selected item's image is centred 30 pixels above the screen centre.
        PzxLoader.paintImage(GameCanvas2.itemSprite, (GameCanvas2.screenWidth - GameCanvas2.itemSprite.frames[slotItems[0]].getWidth()) / 2, (GameCanvas2.screenHeight - GameCanvas2.itemSprite.frames[slotItems[0]].getHeight()) / 2 - 30, slotItems[0]);
        for (int itemIndex = 0; itemIndex < slotCount; itemIndex++) {
            // An entry whose item state has dropped to 0 is skipped, but its row position is kept.
            if (GameMenu.itemStates[slotItems[itemIndex]] <= 0) continue;
            if (itemIndex == 0) {
                // Rows start 110 (0x6e) pixels below the box top and are 20 pixels apart. Entry 0
                // is drawn in white with its stock, and the others in grey.
                Util.drawBoldText(ITEM_NAMES[slotItems[itemIndex]], (GameCanvas2.screenWidth - 0xa0) / 2 + 10, (GameCanvas2.screenHeight - 0xb4) / 2 + 0x6e + itemIndex * 0x14, 0xffffff);
                Util.drawRedText(GameMenu.itemStock[slotItems[itemIndex]] + "个", ((GameCanvas2.screenWidth + 0xa0) / 2) - 10, (GameCanvas2.screenHeight - 0xb4) / 2 + 0x6e + itemIndex * 0x14, 0xffffff);
            } else {
                Util.drawPlainText(ITEM_NAMES[slotItems[itemIndex]], (GameCanvas2.screenWidth - 0xa0) / 2 + 10, (GameCanvas2.screenHeight - 0xb4) / 2 + 0x6e + itemIndex * 0x14, 0x555555);
                Util.drawText(GameMenu.itemStock[slotItems[itemIndex]] + "个", ((GameCanvas2.screenWidth + 0xa0) / 2) - 10, (GameCanvas2.screenHeight - 0xb4) / 2 + 0x6e + itemIndex * 0x14, 0x555555);
            }
        }
        // popupSprite frames 8 and 9 are drawn above and below the rows only when the window holds
        // three items.
        if (slotCount >= 3) {
            PzxLoader.paintImage(GameCanvas2.popupSprite, (GameCanvas2.screenWidth - GameCanvas2.popupSprite.frames[8].getWidth()) / 2, (GameCanvas2.screenHeight - 0xb4) / 2 + 0x64, 0x08);
            PzxLoader.paintImage(GameCanvas2.popupSprite, (GameCanvas2.screenWidth - GameCanvas2.popupSprite.frames[9].getWidth()) / 2, (GameCanvas2.screenHeight - 0xb4) / 2 + 0xa5, 0x09);
        }
    }

    public static final void drawBuyDialog() {
        // dialogType 1 is a 90-pixel-high price chooser. Any other positive value gives the
        // 120-pixel confirmation.
        if (messageType != 0 || dialogType <= 0) return;
        if (dialogType == 1) {
            GameCanvas.drawFrame((GameCanvas2.screenWidth - 0xa0) / 2, (GameCanvas2.screenHeight - 0x5a) / 2, 0xa0, 0x5a);
            Util.drawTextCenter("您要购买铜钱吗?", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 0x5a) / 2 + 10, 0xffffff);
            Util.drawTextCenter("需要现金结算.", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 0x5a) / 2 + 30, 0xffffff);
            Util.drawTextCenter(PRICES[priceIndex] + "元", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 0x5a) / 2 + 60, 0xffffff);
            PzxLoader.paintFrame(GameCanvas2.popupSprite, GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 0x5a) / 2 + 60, 0x00);
            return;
        }
        GameCanvas.drawFrame((GameCanvas2.screenWidth - 0xa0) / 2, (GameCanvas2.screenHeight - 120) / 2, 0xa0, 120);
        Util.drawTextCenter(PRICES[priceIndex] + "元购买.", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 120) / 2 + 10, 0xffffff);
        Util.drawTextCenter("购买当中", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 120) / 2 + 30, 0xffffff);
        Util.drawTextCenter("会附加信息费.", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 120) / 2 + 50, 0xffffff);
        Util.drawTextCenter("请问您确实要使用吗?", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 120) / 2 + 70, 0xffffff);
        // dialogCursor 0 highlights the first choice in white and greys the second. Any other
        // value does the reverse.
        if (dialogCursor == 0) {
            Util.drawBoldText("是的", (GameCanvas2.screenWidth - 0xa0) / 2 + 30, (GameCanvas2.screenHeight - 120) / 2 + 95, 0xffffff);
            Util.drawText("不", ((GameCanvas2.screenWidth + 0xa0) / 2) - 30, (GameCanvas2.screenHeight - 120) / 2 + 95, 0x555555);
            return;
        }
        Util.drawPlainText("是的", (GameCanvas2.screenWidth - 0xa0) / 2 + 30, (GameCanvas2.screenHeight - 120) / 2 + 95, 0x555555);
        Util.drawRedText("不", ((GameCanvas2.screenWidth + 0xa0) / 2) - 30, (GameCanvas2.screenHeight - 120) / 2 + 95, 0xffffff);
    }

    public static final void drawGiftDialog() {
        // This check comes before the messageType check, so the blocked-number dialog draws even
        // over a message. handleKey clears it before any other input.
        if (GameMenu.sendBlocked) {
            GameMenu.paintBlockedNumberDialog();
            return;
        }
        if (messageType != 0 || giftDialogOpen != 1) return;
        GameCanvas.drawFrame((GameCanvas2.screenWidth - 0xa0) / 2, (GameCanvas2.screenHeight - 120) / 2, 0xa0, 120);
        Util.drawTextCenter("送礼物的话", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 120) / 2 + 10, 0xffffff);
        Util.drawTextCenter("会附加通话费.", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 120) / 2 + 30, 0xffffff);
        Util.drawTextCenter("请输入", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 120) / 2 + 50, 0xffffff);
        Util.drawTextCenter("收件人电话号码.", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 120) / 2 + 70, 0xffffff);
    }

    public static final void drawMessage() {
        // Messages stay hidden while GameMenu.inputAccepted is set.
        if (messageType <= 0 || GameMenu.inputAccepted) return;
        String text1 = null;
        String text2 = null;
        String text3 = null;
        String text4 = null;
        int lineCount = 0;
        switch (messageType) {
            case 1:
                text1 = "无条件抽新的道具!";
                text2 = "使用卡片.";
                lineCount = 1;
                break;
            case 2:
                text1 = "无条件抽新的道具!";
                text2 = "收到卡片了.";
                text3 = "(下次抽时";
                text4 = "会直接使用.)";
                lineCount = 3;
                break;
            case 3:
                text1 = "只持一个的道具";
                if (GameCanvas2.screenState == 7) text2 = "不能卖出.";
                else if (GameCanvas2.screenState == 8) text2 = "不能赠送.";
                lineCount = 1;
                break;
            case 4:
                text1 = "没有相应的";
                text2 = "道具.";
                lineCount = 1;
                break;
            case 5:
                text1 = PRICES[priceIndex] + "获得";
                text2 = "元了";
                lineCount = 1;
                break;
            case 6:
                text1 = "购买铜钱";
                text2 = "失败.";
                lineCount = 1;
                break;
            case 7:
                text1 = "成功";
                text2 = "赠送礼物.";
                lineCount = 1;
                break;
            case 8:
                text1 = "赠送礼物.";
                text2 = "失败.";
                lineCount = 1;
                break;
            case 9:
                text1 = "超过过劲限度";
                text2 = "疑问:0000-0000";
                lineCount = 1;
                break;
        }
        // lineCount counts the lines after the first, and the box height is 45 + 20 × lineCount.
        // Example: message 2 has lineCount 3, giving a 105-pixel box with lines at +15, +35, +55
        // and +75.
        GameCanvas.drawFrame((GameCanvas2.screenWidth - 0xa5) / 2, (GameCanvas2.screenHeight - (0x2d + 20 * lineCount)) / 2, 0xa5, 0x2d + 20 * lineCount);
        Util.drawTextCenter(text1, GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - (0x2d + 20 * lineCount)) / 2 + 0x0f, 0xffffff);
        if (lineCount > 0) Util.drawTextCenter(text2, GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - (0x2d + 20 * lineCount)) / 2 + 0x0f + 20, 0xffffff);
        if (lineCount > 1) Util.drawTextCenter(text3, GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - (0x2d + 20 * lineCount)) / 2 + 0x0f + 40, 0xffffff);
        if (lineCount > 2) Util.drawTextCenter(text4, GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - (0x2d + 20 * lineCount)) / 2 + 0x0f + 60, 0xffffff);
        if (lineCount > 3) Util.drawTextCenter(null, GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - (0x2d + 20 * lineCount)) / 2 + 0x0f + 80, 0xffffff);
    }

    public static final void drawInputHints() {
        // Soft-key labels appear only with the menu open past subPhase 1. The third argument
        // becomes 0x07 while the gift dialog is open.
        if (menuOpen == 1 && MenuController.subPhase > 1) {
            if (giftDialogOpen == 1) GameMenu.paintSoftKeyLabels(-1, 0x02, 0x07);
            else GameMenu.paintSoftKeyLabels(-1, 0x02, -1);
        }
    }

    public static final void handleKey(int key) {
        int maxChoice = 0;
        // Any key first closes the blocked-send notice and asks for text entry again.
        if (GameMenu.sendBlocked) {
            GameMenu.sendBlocked = false;
            GameCanvas2.textEntryPending = true;
            return;
        }
        // Any key closes a message, sets subPhase 1 and reloads the dialog text.
        if (messageType > 0) {
            if (messageType == 5 && priceIndex >= 2) messageType = 2;
            else messageType = 0;
            MenuController.subPhase = 1;
            GameCanvas.loadDialogText();
            return;
        }
        // While the reveal plays, keys are ignored until resultShown is set.
        if (prizeShowing) {
            if (resultShown) {
                resultShown = false;
                prizeShowing = false;
                MenuController.dialogActive = true;
                // The dialog resumes at phase 20, with subPhase 5 for a duplicate item and 1
                // otherwise.
                MenuController.phase = 20;
                if (duplicateItem) MenuController.subPhase = 5;
                else MenuController.subPhase = 1;
                GameCanvas.loadDialogText();
                return;
            }
            return;
        }
        if (itemListOpen) {
            handleSelect(key);
            return;
        }
        if (dialogType > 0) {
            // Key -8 cancels either dialog. In the confirmation with cursor 1, the confirm keys
            // (-5 or 53) also cancel.
            if (key == -8 || (dialogType == 2 && dialogCursor == 1 && (key == -5 || key == 53))) {
                dialogType = 0;
                dialogCursor = 1;
                MenuController.subPhase = 1;
                animationStarted = false;
                GameCanvas.loadDialogText();
                return;
            }
            if (dialogType == 1) {
                // Keys -4 or 54 step the price up and -3 or 52 step it down, wrapping between 0
                // and 4.
                if (key == -4 || key == 54) {
                    priceIndex++;
                    if (priceIndex > 4) priceIndex = 0;
                } else if (key == -3 || key == 52) {
                    priceIndex--;
                    if (priceIndex < 0) priceIndex = 4;
                } else if (key == -5 || key == 53) dialogType = 2;
            } else if (dialogType == 2) {
                // Any of the four side keys toggles the cursor between the two choices.
                if (key == -4 || key == 54 || key == -3 || key == 52) {
                    if (dialogCursor == 0) dialogCursor = 1;
                    else dialogCursor = 0;
                } else if (key == -5 || key == 53) {
                    // Confirming with cursor 0 only sets GameMenu.inputAccepted and resets
                    // receiveTicks, and the dialog closes. Nothing else about the purchase happens
                    // in this method.
                    if (dialogCursor == 0) {
                        GameMenu.inputAccepted = true;
                        GameMenu.receiveTicks = 0;
                        dialogType = 0;
                        MenuController.subPhase = 1;
                        animationStarted = false;
                        GameCanvas.loadDialogText();
                    }
                }
            }
            return;
        }
        if (MenuController.dialogActive) {
            // When the menu is not open, any key only resets animationStarted and reloads the dialog.
            if (menuOpen != 1) {
                animationStarted = false;
                GameCanvas.loadDialogText();
                return;
            }
            // subPhase 2 has four choices, and subPhases 3, 5, 6 and 8 have two each. Other
            // subPhases keep maxChoice 0 and skip cursor movement.
            if (MenuController.subPhase == 2) maxChoice = 4;
            else if (MenuController.subPhase == 3 || MenuController.subPhase == 5 || MenuController.subPhase == 8) maxChoice = 2;
            else if (MenuController.subPhase == 6) maxChoice = 2;
            if (MenuController.subPhase == 2 || MenuController.subPhase == 3 || MenuController.subPhase == 5 || MenuController.subPhase == 6 || MenuController.subPhase == 8) {
                // The cursor wraps. Example: maxChoice 2, cursor 2, key -2 gives 3, which wraps to
                // 1.
                if (key == -2 || key == 56) {
                    menuCursor++;
                    if (menuCursor > maxChoice) menuCursor = 1;
                } else if (key == -1 || key == 50) {
                    menuCursor--;
                    if (menuCursor < 1) menuCursor = maxChoice;
                }
            }
            if (key == -5 || key == 53) {
                handleMenuSelect();
                return;
            }
            // Backing out from subPhase 1 or 2 goes to 0. Deeper subPhases return to 1.
            if (key == -8) {
                if (MenuController.subPhase <= 2) MenuController.subPhase = 0;
                else MenuController.subPhase = 1;
                animationStarted = false;
                GameCanvas.loadDialogText();
                return;
            }
        } else {
            // The first key while the dialog is inactive only activates it.
            MenuController.dialogActive = true;
        }
    }

    public static final void handleSelect(int key) {
        // Keys -2 or 56 scroll forward and -1 or 50 scroll back. moveSelection treats any value
        // other than 1 as backward.
        if (key == -2 || key == 56) {
            moveSelection(1);
        } else if (key == -1 || key == 50) {
            moveSelection(2);
        } else if (key == -5 || key == 53) {
            // Items with a stock of 1 or less cannot be used here. Message 3 uses screenState 7 or
            // 8 to choose its second line.
            if (GameMenu.itemStock[slotItems[0]] <= 1) {
                messageType = 3;
                return;
            }
            itemListOpen = false;
            // pendingPrize is reused to hold the chosen item id for the next step.
            pendingPrize = slotItems[0];
            // On screenState 7 the list hands over to subPhase 7. On screenState 8 the gift dialog
            // opens with text entry.
            if (GameCanvas2.screenState == 7) {
                MenuController.subPhase = 7;
                animationStarted = false;
                GameCanvas.loadDialogText();
                return;
            }
            if (GameCanvas2.screenState == 8) {
                giftDialogOpen = 1;
                GameCanvas2.textEntryPending = true;
            }
        } else if (key == -8) {
            // Key -8 closes the list and returns the dialog to subPhase 1.
            itemListOpen = false;
            MenuController.subPhase = 1;
            animationStarted = false;
            GameCanvas.loadDialogText();
        }
    }

    public static final void handleMenuSelect() {
        // Each case number is subPhase − 1, so case n handles subPhase n + 1. For example, case 2
        // is subPhase 3 and case 7 is subPhase 8.
        switch (MenuController.subPhase - 1) {
            case 1:
                // In subPhase 2, cursor 2 opens and fills the item list, 3 requests screen state 4
                // behind the loading screen, and 4 sets subPhase 0.
                if (menuCursor == 1) MenuController.subPhase = 2;
                else if (menuCursor == 2) {
                    itemListOpen = true;
                    collectItemList();
                } else if (menuCursor == 3) {
                    MenuController.dialogActive = false;
                    GameCanvas2.pendingScreenState = 4;
                    GameCanvas.showLoading = true;
                } else if (menuCursor == 4) MenuController.subPhase = 0;
                break;
            case 2:
                if (menuCursor == 1) {
                    // A draw costs 100; a held free-draw card is used up first
                    if (GameMenu.tempScore >= 100) {
                        machineStarting = true;
                        MenuController.dialogActive = false;
                        GameMenu.tempScore -= 100;
                        // GameMenu.slotIndex counts held free-draw cards. Using one calls
                        // rollPrize in mode 2, which prefers unowned prizes, and shows message 1.
                        if (GameMenu.slotIndex > 0) {
                            GameMenu.slotIndex--;
                            rollPrize(2);
                            messageType = 1;
                        } else {
                            rollPrize(1);
                        }
                    } else MenuController.subPhase = 4;
                } else if (menuCursor == 2) MenuController.subPhase = 3;
                break;
            case 3:
                // subPhase 4 only returns to subPhase 1, whatever the cursor is.
                MenuController.subPhase = 1;
                break;
            case 4:
                if (menuCursor == 1) {
                    MenuController.subPhase = 2;
                    // Too few coins to draw: yes opens the coin purchase.
                    dialogType = 1;
                }
                else if (menuCursor == 2) MenuController.subPhase = 1;
                break;
            case 5:
                if (menuCursor == 1) MenuController.subPhase = 7;
                else if (menuCursor == 2) MenuController.subPhase = 1;
                break;
            case 6:
                // subPhase 7 opens the gift dialog, requests text entry and returns the dialog to
                // subPhase 1.
                giftDialogOpen = 1;
                GameCanvas2.textEntryPending = true;
                MenuController.subPhase = 1;
                break;
            case 7:
                if (menuCursor == 1) {
                    // Selling one copy adds 30 coins and removes one from the stock, then saves.
                    GameMenu.tempScore += 30;
                    // After a duplicate draw, the sold item is the prize just drawn rather than
                    // the item selected in the list.
                    if (duplicateItem) slotItems[0] = pendingPrize;
                    GameMenu.itemStock[slotItems[0]]--;
                    Julta.saveSettings();
                    MenuController.subPhase = 8;
                } else if (menuCursor == 2) MenuController.subPhase = 3;
                break;
            case 8:
                MenuController.subPhase = 1;
                break;
        }
        // Every menu choice clears animationStarted so the next tick restarts the character animation.
        animationStarted = false;
        // The dialog text is reloaded for the new subPhase after every choice, including ones that
        // change nothing.
        GameCanvas.loadDialogText();
    }
}
