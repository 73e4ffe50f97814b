public final class GachaController {
    public static final int[] PRICES = {500, 1000, 2000, 3000, 5000};
    public static final String[] ITEM_NAMES = {
            "橱柜", "电饭煲", "壁炉", "书柜", "冰箱", "棒棒音响", "宇宙窗户", "架子鼓", "跑步机",
            "爆米花机", "宇宙自动门", "猫咪阳毯子", "水族馆", "TV", "游戏机", "猫猫 玩具", "阳毯子",
            "小毯子", "玩具火车", "茶杯", "桌上游戏", "沙发", "床", "基本壁纸", "基本地板",
            "宇宙飞船壁纸", "宇宙飞船地板", "花纹壁纸", "木头地板", "操纵椅子", "蘑菇椅子",
            "咖啡壶", "花盆", "橡皮手套", "面具", "黄花", "西瓜帽子", "蜗牛头", "小熊帽子", "兔子耳朵",
            "宇宙勇士 头盔",
    };

    public static int tickCount = 0;
    public static int menuOpen = 0;
    public static int messageType = 0;
    public static boolean pendingPurchase = false;
    public static boolean actionBusy = false;
    public static boolean machineStarting = false;
    public static boolean machineRunning = false;
    public static boolean prizeShowing = false;
    public static boolean itemListOpen = false;
    public static int dialogType = 0;
    public static int dialogCursor = 0;
    public static int giftDialogOpen = 0;
    public static boolean duplicateItem = false;
    public static boolean resultShown = false;
    public static int pendingPrize = 0;
    public static int ownedCount = 0;
    public static int priceIndex = 0;

    public static String lastMessage = "";
    public static int menuCursor = 0;
    public static int selectedSlot = 0;
    public static int[] slotItems = new int[3];
    public static int slotCount = 0;

    public static final void resetState() {
        tickCount = 0;
        menuOpen = 0;
        messageType = 0;
        pendingPurchase = false;
        actionBusy = false;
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
        lastMessage = "";
        menuCursor = 0;
        selectedSlot = 0;
        countOwnedItems();
    }

    /**
     * tickCount advances only while Julta.dataLoaded is false. handleCapsule relies on it being
     * exactly 1 on the first tick.
     */
    public static final void updateGame() {
        if (!Julta.dataLoaded) tickCount++;
        handleCapsule();
        handleBuyPrompt();
        handleMachine();
        DialogState.handleConfirm();
    }

    public static final void render() {
        drawBackground();
        drawButtons();
        drawHint();
        drawPurchaseButtons();
        drawCursor();
        // The menu is drawn only when no overlay, dialog, message or machine animation is active.
        if (DialogState.levelActive && !prizeShowing && !GameData.inputAccepted && !itemListOpen && dialogType == 0 && giftDialogOpen == 0 && messageType == 0 && !machineRunning && !machineStarting)
            Painter.drawMenu();
        Painter.drawCornerMark(Screen.screenWidth - 5, Screen.screenHeight - 5);
        drawPreview();
        drawItemList();
        drawBuyDialog();
        drawGiftDialog();
        drawMessage();
        drawMachineHint();
    }

    /**
     * The owned count covers drawable items only, skipping the same seven excluded indices that
     * rollPrize skips. Each card group adds at most one, whatever its count.
     */
    public static final void countOwnedItems() {
        ownedCount = 0;
        // Indices 6, 10, 23, 24, 25, 26 and 29 are never counted as owned items
        for (int i1 = 0; i1 < 41; i1++) {
            if (GameData.itemOwned[i1] > 0 && i1 != 6 && i1 != 10 && i1 != 23 && i1 != 24 && i1 != 25 && i1 != 26 && i1 != 29)
                ownedCount++;
        }
        // Card groups count once each, so a full collection is 34 items + 3 = 37, the value
        // rollPrize checks.
        if (GameData.statusCode > 0) ownedCount++;
        if (GameData.leftoverCounter > 0) ownedCount++;
        if (GameData.cardCount > 0) ownedCount++;
    }

    public static final void handleCapsule() {
        if (menuOpen == 1) {
            Painter.setCharacterAnimation(0, true, 0x01);
            return;
        }
        // In mode 1, the first tick starts the one-shot animation. pendingPurchase then holds
        // until that slot reports state 1.
        if (GameData.spareFlagA == 1) {
            if (tickCount == 1) {
                Painter.setCharacterAnimation(0x03, true, 0x01);
                pendingPurchase = true;
                actionBusy = true;
            } else if (pendingPurchase && Screen.slotA.state == 1) {
                pendingPurchase = false;
                actionBusy = false;
                DialogState.levelActive = true;
            }
            // actionBusy latches, so the idle animation for the current subPhase is started once
            // and not every tick.
            if (!actionBusy) {
                if (DialogState.subPhase == 1 || DialogState.subPhase == 2 || DialogState.subPhase == 4 || DialogState.subPhase == 6 || DialogState.subPhase == 7 || DialogState.subPhase == 11 || DialogState.subPhase == 13 || DialogState.subPhase == 16 || DialogState.subPhase == 18 || DialogState.subPhase == 21 || DialogState.subPhase == 24)
                    Painter.setCharacterAnimation(26, true, 0x60);
                else if (DialogState.subPhase == 11)
                    Painter.setCharacterAnimation(25, true, 0x60);
                else
                    Painter.setCharacterAnimation(0, true, 0x60);
                actionBusy = true;
                return;
            }
            return;
        }
        // Mode 2 plays the one-shot animation at subPhase 5 and switches to the looping one when
        // it finishes.
        if (GameData.spareFlagA == 2 && !actionBusy) {
            if (DialogState.subPhase == 5) {
                if (!pendingPurchase) {
                    Painter.setCharacterAnimation(0x03, true, 0x01);
                    pendingPurchase = true;
                    return;
                }
                if (pendingPurchase && Screen.slotA.state == 1) {
                    Painter.setCharacterAnimation(26, true, 0x60);
                    pendingPurchase = false;
                    actionBusy = true;
                }
                return;
            }
            if (DialogState.subPhase == 1) {
                Painter.setCharacterAnimation(0x1a, true, 0x60);
                actionBusy = true;
            }
        }
    }

    public static final void handleBuyPrompt() {
        // Runs only in mode 2 with the menu closed, and once per actionBusy reset.
        if (GameData.spareFlagA != 2 || menuOpen != 0 || actionBusy) return;
        if (DialogState.subPhase == 3 || DialogState.subPhase == 4 || DialogState.subPhase == 6)
            SpriteDraw.startSequence(Screen.slotD, Screen.doctorSprite, 0x0e, true, 0x60);
        else if (DialogState.subPhase == 5)
            SpriteDraw.startSequence(Screen.slotD, Screen.doctorSprite, 0x0d, true, 0x60);
        // actionBusy is set even when no sequence starts, which blocks retries until a key handler
        // clears it.
        actionBusy = true;
    }

    /**
     * Starting moves to running in a single tick. Running lasts until the machine slot reports
     * state 1, and then the prize reveal begins on the same slot.
     */
    public static final void handleMachine() {
        if (machineStarting) {
            Sound.play("turnning_machine");
            SpriteDraw.startSequence(Screen.slotGrid[0][0], Screen.earthRoomSprite, 0x00, true, 0x01);
            machineStarting = false;
            machineRunning = true;
            return;
        }
        if (machineRunning && Screen.slotGrid[0][0].state == 1) {
            machineRunning = false;
            prizeShowing = true;
            SpriteDraw.startSequence(Screen.slotGrid[0][0], Screen.commonSprite, 0x00, true, 0x01);
        }
    }

    /**
     * Fills the three-slot item window with the first owned items, in index order. Only indices
     * below 37 are scanned here, while moveSelection scans up to 40.
     */
    public static final void collectItemList() {
        slotCount = 0;
        slotItems[0] = 0;
        slotItems[1] = 0;
        slotItems[2] = 0;
        for (int i1 = 0; i1 < 37; i1++) {
            if (GameData.itemOwned[i1] > 0 && i1 != 6 && i1 != 10 && i1 != 23 && i1 != 24 && i1 != 25 && i1 != 26 && i1 != 29) {
                slotItems[slotCount] = i1;
                slotCount++;
                // Setting i1 to 37 ends the scan once three items are found.
                if (slotCount >= 3) i1 = 37;
            }
        }
        // With nothing to list, message 4 is shown and the list stays closed, so moveSelection is
        // never reached with slotCount 0.
        if (slotCount == 0) {
            messageType = 4;
            itemListOpen = false;
        }
    }

    // Scrolls the visible item window forward (direction 1) or backward, wrapping around
    public static final void moveSelection(int direction) {
        // Precondition: slotCount is at least 1, because the window's last entry is read as
        // slotItems[slotCount - 1].
        int found = 0;
        if (direction == 1) {
            // Going forward, the search starts just after the window's last item. A match shifts
            // the window left by one and appends the item.
            for (int idx = slotItems[slotCount - 1] + 1; idx < 41; idx++) {
                if (GameData.itemOwned[idx] > 0 && idx != 6 && idx != 10 && idx != 23 && idx != 24 && idx != 25 && idx != 26 && idx != 29) {
                    for (int shift = 0; shift < slotCount - 1; shift++)
                        slotItems[shift] = slotItems[shift + 1];
                    slotItems[slotCount - 1] = idx;
                    // Setting idx to the loop bound stops the search at the first match.
                    idx = 41;
                    found = 1;
                }
            }
            // If nothing follows, the search wraps to the lowest owned item. When only one item is
            // owned, the window simply shows it again.
            if (found == 0) {
                for (int idx = 0; idx < 41; idx++) {
                    if (GameData.itemOwned[idx] > 0 && idx != 6 && idx != 10 && idx != 23 && idx != 24 && idx != 25 && idx != 26 && idx != 29) {
                        for (int shift = 0; shift < slotCount - 1; shift++)
                            slotItems[shift] = slotItems[shift + 1];
                        slotItems[slotCount - 1] = idx;
                        idx = 41;
                    }
                }
            }
        } else {
            // Going backward, the search starts just before the first item. A match shifts the
            // window right and puts the item in front.
            for (int idx = slotItems[0] - 1; idx > -1; idx--) {
                if (GameData.itemOwned[idx] > 0 && idx != 6 && idx != 10 && idx != 23 && idx != 24 && idx != 25 && idx != 26 && idx != 29) {
                    for (int shift = slotCount - 1; shift > 0; shift--)
                        slotItems[shift] = slotItems[shift - 1];
                    slotItems[0] = idx;
                    idx = -1;
                    found = 1;
                }
            }
            // If nothing precedes, the search wraps to the highest owned item.
            if (found == 0) {
                for (int idx = 40; idx > -1; idx--) {
                    if (GameData.itemOwned[idx] > 0 && idx != 6 && idx != 10 && idx != 23 && idx != 24 && idx != 25 && idx != 26 && idx != 29) {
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
        // pendingCount is the number of achievement flags 1-7 still at 1 or 2; each adds one
        // character prize to the pool.
        int pendingCount = 0;
        for (int idx = 1; idx < 8; idx++) {
            if (GameData.achievementFlags[idx] == 1 || GameData.achievementFlags[idx] == 2) pendingCount++;
        }
        // Mode 1, or a finished collection with no pending characters, draws uniformly from the
        // full pool instead of only unowned prizes.
        if (mode == 1 || (ownedCount == 37 && pendingCount == 0)) {
            // The raw range of 46 + pendingCount is the 34 drawable items plus 12 cards plus the
            // characters. The shifts below then skip the seven excluded item indices.
            pendingPrize = GameUtil.randomBelow(46 + pendingCount);
            // The shifts must stay in ascending order, because one bump can carry the value past
            // the next threshold. For example, raw 21 becomes 22, 23, 24, 25, 26 and then 27,
            // which lands past the run 23-26.
            if (pendingPrize >= 6) pendingPrize++;
            if (pendingPrize >= 10) pendingPrize++;
            if (pendingPrize >= 23) pendingPrize++;
            if (pendingPrize >= 24) pendingPrize++;
            if (pendingPrize >= 25) pendingPrize++;
            if (pendingPrize >= 26) pendingPrize++;
            if (pendingPrize >= 29) pendingPrize++;
        } else {
            int index = 0;
            // This counts the unowned, non-excluded items. It also adds the pending characters,
            // which are appended after the card slots in the walk below.
            int emptySlots = 41 - ownedCount - 7 + pendingCount;
            int offsetA;
            // Each card group whose counter is still zero adds 3 to the range. A group that has
            // already been drawn adds 1. For example, with all three groups at zero, the range is
            // emptySlots + 9.
            if (GameData.statusCode == 0) offsetA = (emptySlots + 4) - 1;
            else offsetA = emptySlots + 1;
            int offsetB;
            if (GameData.leftoverCounter == 0) offsetB = (offsetA + 4) - 1;
            else offsetB = offsetA + 1;
            int offsetC;
            if (GameData.cardCount == 0) offsetC = (offsetB + 4) - 1;
            else offsetC = offsetB + 1;
            // The random index is matched against the ordinal of each unowned item in the walk
            // below. A value past the last one falls through to the card or character branches.
            pendingPrize = GameUtil.randomBelow(offsetC);
            // Setting slot to 53 ends the walk early once a prize is chosen. When pendingCount is
            // 0, the loop stops at 52, so the character branch is never reached.
            for (int slot = 0; slot < 53 + pendingCount; slot++) {
                if (slot < 41) {
                    if (GameData.itemOwned[slot] == 0 && slot != 6 && slot != 10 && slot != 23 && slot != 24 && slot != 25 && slot != 26 && slot != 29) {
                        if (index == pendingPrize) {
                            pendingPrize = slot;
                            slot = 53;
                        } else {
                            index++;
                        }
                    }
                } else if (slot < 53) {
                    // Cards are taken from the first group whose counter is still zero. If none is
                    // zero, the third group (49) is used.
                    if (slot < 45 && GameData.statusCode == 0) {
                        pendingPrize = 41;
                        slot = 53;
                    } else if (slot < 49 && GameData.leftoverCounter == 0) {
                        pendingPrize = 45;
                        slot = 53;
                    } else {
                        pendingPrize = 49;
                        slot = 53;
                    }
                } else {
                    // This branch runs only when no item or card matched, and it picks uniformly
                    // among the pending characters.
                    pendingPrize = GameUtil.randomBelow(pendingCount) + 53;
                }
            }
        }
        // duplicateItem is cleared on every roll and set again only when an already-owned item is
        // drawn.
        duplicateItem = false;
        // Each card group adds to ownedCount and its own counter. countOwnedItems counts a group
        // once, whatever its counter holds.
        if (pendingPrize >= 41 && pendingPrize <= 44) {
            ownedCount++;
            GameData.statusCode++;
        } else if (pendingPrize >= 45 && pendingPrize <= 48) {
            ownedCount++;
            GameData.leftoverCounter++;
        } else if (pendingPrize >= 49 && pendingPrize <= 52) {
            ownedCount++;
            GameData.cardCount++;
        } else if (pendingPrize > 52) {
            // The ordinal pendingPrize - 53 is mapped back to the k-th pending flag. That flag is
            // set to 3 so it leaves the pool, and the prize id becomes 52 + k, which is the form
            // drawResult uses.
            int zone = 0;
            for (int k = 1; k < 8; k++) {
                if (GameData.achievementFlags[k] == 1 || GameData.achievementFlags[k] == 2) {
                    if (pendingPrize - 53 == zone) {
                        GameData.achievementFlags[k] = 3;
                        pendingPrize = 52 + k;
                        // Setting k to 8 stops the search after the first match.
                        k = 8;
                    } else {
                        zone++;
                    }
                }
            }
        } else {
            // Only a first copy marks the item owned and raises ownedCount. Duplicates still add
            // to the per-item stock in spareBuffer.
            if (GameData.itemOwned[pendingPrize] == 0) {
                GameData.itemOwned[pendingPrize] = 1;
                // The zone whose ItemCatalog.ZONE_OFFSETS range holds the prize gets its reserve
                // flag. Ids at or past ZONE_OFFSETS[8] set flag 8.
                for (int zone = 0; zone < 8; zone++) {
                    if (pendingPrize >= ItemCatalog.ZONE_OFFSETS[zone] && pendingPrize < ItemCatalog.ZONE_OFFSETS[zone + 1])
                        GameData.reserveFlags[zone] = 1;
                    else if (pendingPrize >= ItemCatalog.ZONE_OFFSETS[8])
                        GameData.reserveFlags[8] = 1;
                }
                ownedCount++;
            } else {
                duplicateItem = true;
            }
            GameData.spareBuffer[pendingPrize]++;
        }
        // Achievements are updated and settings saved after every roll, so the prize persists
        // before the machine animation plays.
        GameData.updateAchievements(0x07);
        Julta.saveSettings();
    }

    public static final void drawBackground() {
        GameUtil.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight, 0x555555);
        SpriteDraw.paintFrame(Screen.earthRoomSprite, 0, 0, 0x07);
        if (tickCount % 2 == 0) SpriteDraw.paintFrame(Screen.earthRoomSprite, 0, 0, 0x01);
    }

    public static final void drawButtons() {
        if (menuOpen == 1) {
            Painter.drawCharacterAnimated(CharacterPos.x, CharacterPos.y, 0, 0x60);
            return;
        }
        if (GameData.spareFlagA == 1) {
            if (pendingPurchase) {
                Painter.drawCharacterAnimated(CharacterPos.x, CharacterPos.y, 0x03, 0x01);
                return;
            }
            if (DialogState.subPhase == 1 || DialogState.subPhase == 6 || DialogState.subPhase == 7 || DialogState.subPhase == 16 || DialogState.subPhase == 20) {
                Painter.drawCharacterAnimated(CharacterPos.x, CharacterPos.y, 0x1a, 0x60);
                return;
            }
            if (DialogState.subPhase == 11) {
                Painter.drawCharacterAnimated(CharacterPos.x, CharacterPos.y, 0x19, 0x60);
                return;
            }
            if (DialogState.subPhase == 17) {
                Painter.drawCharacterPose(CharacterPos.x, CharacterPos.y, 0x03);
                return;
            }
            Painter.drawCharacterPose(CharacterPos.x, CharacterPos.y, 0x04);
            return;
        }
        if (GameData.spareFlagA == 2) {
            if (pendingPurchase) {
                Painter.drawCharacterAnimated(CharacterPos.x, CharacterPos.y, 0x03, 0x01);
                return;
            }
            if (DialogState.subPhase == 1 || DialogState.subPhase == 5) {
                Painter.drawCharacterAnimated(CharacterPos.x, CharacterPos.y, 0x1a, 0x60);
                return;
            }
            Painter.drawCharacterPose(CharacterPos.x, CharacterPos.y, 0x04);
            return;
        }
        Painter.drawCharacterPose(CharacterPos.x, CharacterPos.y, 0x04);
    }

    public static final void drawHint() {
        if ((GameData.spareFlagA == 1 && (DialogState.subPhase == 8 || DialogState.subPhase == 14)) || (GameData.spareFlagA == 2 && DialogState.subPhase == 2)) {
            SpriteDraw.paintFrame(Screen.earthRoomSprite, 0, 0, 0x06);
            return;
        }
        SpriteDraw.paintFrame(Screen.earthRoomSprite, 0, 0, 0x05);
    }

    public static final void drawPurchaseButtons() {
        if (GameData.spareFlagA != 2 || menuOpen != 0) return;
        if (DialogState.subPhase == 3 || DialogState.subPhase == 4 || DialogState.subPhase == 6)
            SpriteDraw.advanceSequence(Screen.slotD, Screen.doctorSprite, 0x28, 0x00fa, 0x0e);
        else if (DialogState.subPhase == 5)
            SpriteDraw.advanceSequence(Screen.slotD, Screen.doctorSprite, 0x28, 0x00fa, 0x0d);
    }

    public static final void drawCursor() {
        if (machineRunning) {
            Painter.drawAnimation(Screen.slotGrid[0][0], Screen.earthRoomSprite, 0x00, 0, 0x00, 0x01);
        } else {
            SpriteDraw.paintFrame(Screen.earthRoomSprite, 0, 0, 0x00);
        }
    }

    public static final void drawPreview() {
        if (messageType != 0 || !prizeShowing) return;
        Painter.drawFrame((Screen.screenWidth - 0xa0) / 2, (Screen.screenHeight - 0xb4) / 2, 0xa0, 0xb4);
        // The result is drawn only after the reveal animation ends.
        if (Screen.slotGrid[0][0].state == 1) {
            drawResult();
            return;
        }
        Painter.drawAnimation(Screen.slotGrid[0][0], Screen.commonSprite, (Screen.screenWidth - Screen.commonSprite.frames[0].getWidth()) / 2, (Screen.screenHeight - Screen.commonSprite.frames[0].getHeight()) / 2, 0x00, 0x01);
    }

    public static final void drawResult() {
        if (pendingPrize >= 41 && pendingPrize <= 52) {
            SpriteDraw.paintFrame(Screen.commonSprite, 0, 0, 0x09);
            if (pendingPrize >= 41 && pendingPrize <= 46) {
                SpriteDraw.paintFrame(Screen.commonSprite, 0, 0, 0x0a);
                GameUtil.drawTextCenter("绝妙卡片", Screen.screenWidth / 2, (Screen.screenHeight - 0xb4) / 2 + 0x96, 0xffffff);
            } else if (pendingPrize >= 47 && pendingPrize <= 52) {
                SpriteDraw.paintFrame(Screen.commonSprite, 0, 0, 0x0c);
                GameUtil.drawTextCenter("复活卡片", Screen.screenWidth / 2, (Screen.screenHeight - 0xb4) / 2 + 0x96, 0xffffff);
            } else {
                SpriteDraw.paintFrame(Screen.commonSprite, 0, 0, 0x0b);
                GameUtil.drawTextCenter("挑衅分数 减少10% 卡片", Screen.screenWidth / 2, (Screen.screenHeight - 0xb4) / 2 + 0x96, 0xffffff);
            }
        } else if (pendingPrize > 52) {
            SpriteDraw.paintImage(Screen.uiLabTitleSprite, (Screen.screenWidth - Screen.uiLabTitleSprite.frames[0x09 + pendingPrize - 52].getWidth()) / 2, (Screen.screenHeight - Screen.uiLabTitleSprite.frames[0x09 + pendingPrize - 52].getHeight()) / 2 + 10, 0x09 + pendingPrize - 52);
            GameUtil.drawTextCenter(GameData.characterNames[pendingPrize - 52], Screen.screenWidth / 2, (Screen.screenHeight - 0xb4) / 2 + 0x96, 0xffffff);
        } else {
            SpriteDraw.paintImage(Screen.itemSprite, (Screen.screenWidth - Screen.itemSprite.frames[pendingPrize].getWidth()) / 2, (Screen.screenHeight - Screen.itemSprite.frames[pendingPrize].getHeight()) / 2 + 10, pendingPrize);
            GameUtil.drawTextCenter(ITEM_NAMES[pendingPrize], Screen.screenWidth / 2, (Screen.screenHeight - 0xb4) / 2 + 0x96, 0xffffff);
        }
        if (pendingPrize >= 41 && pendingPrize <= 52) {
            GameUtil.drawTextCenter("获得", Screen.screenWidth / 2, (Screen.screenHeight - 0xb4) / 2 + 0x13, 0xffffff);
            GameUtil.drawTextCenter("卡片了.", Screen.screenWidth / 2, (Screen.screenHeight - 0xb4) / 2 + 0x26, 0xffffff);
        } else if (pendingPrize > 52) {
            GameUtil.drawTextCenter("获得", Screen.screenWidth / 2, (Screen.screenHeight - 0xb4) / 2 + 0x13, 0xffffff);
            GameUtil.drawTextCenter("新的人物了.", Screen.screenWidth / 2, (Screen.screenHeight - 0xb4) / 2 + 0x26, 0xffffff);
        } else if (duplicateItem) {
            GameUtil.drawTextCenter("现已持有的", Screen.screenWidth / 2, (Screen.screenHeight - 0xb4) / 2 + 0x13, 0xffffff);
            GameUtil.drawTextCenter("道具.", Screen.screenWidth / 2, (Screen.screenHeight - 0xb4) / 2 + 0x26, 0xffffff);
        } else {
            GameUtil.drawTextCenter("获得新的", Screen.screenWidth / 2, (Screen.screenHeight - 0xb4) / 2 + 0x13, 0xffffff);
            GameUtil.drawTextCenter("道具了.", Screen.screenWidth / 2, (Screen.screenHeight - 0xb4) / 2 + 0x26, 0xffffff);
        }
        // resultShown gates dismissal in handleKey, so the prize has to be drawn at least once
        // before a key can close it.
        resultShown = true;
    }

    public static final void drawItemList() {
        if (messageType != 0 || !itemListOpen) return;
        Painter.drawFrame((Screen.screenWidth - 0xa0) / 2, (Screen.screenHeight - 0xb4) / 2, 0xa0, 0xb4);
        GameUtil.drawTextCenter("[ ITEM LIST ]", Screen.screenWidth / 2, (Screen.screenHeight - 0xb4) / 2 + 10, 0xffffff);
        SpriteDraw.paintImage(Screen.itemSprite, (Screen.screenWidth - Screen.itemSprite.frames[slotItems[0]].getWidth()) / 2, (Screen.screenHeight - Screen.itemSprite.frames[slotItems[0]].getHeight()) / 2 - 30, slotItems[0]);
        for (int itemIndex = 0; itemIndex < slotCount; itemIndex++) {
            if (GameData.itemOwned[slotItems[itemIndex]] <= 0) continue;
            if (itemIndex == 0) {
                GameUtil.drawBoldText(ITEM_NAMES[slotItems[itemIndex]], (Screen.screenWidth - 0xa0) / 2 + 10, (Screen.screenHeight - 0xb4) / 2 + 0x6e + itemIndex * 0x14, 0xffffff);
                GameUtil.drawRedText(GameData.spareBuffer[slotItems[itemIndex]] + "个", ((Screen.screenWidth + 0xa0) / 2) - 10, (Screen.screenHeight - 0xb4) / 2 + 0x6e + itemIndex * 0x14, 0xffffff);
            } else {
                GameUtil.drawPlainText(ITEM_NAMES[slotItems[itemIndex]], (Screen.screenWidth - 0xa0) / 2 + 10, (Screen.screenHeight - 0xb4) / 2 + 0x6e + itemIndex * 0x14, 0x555555);
                GameUtil.drawText(GameData.spareBuffer[slotItems[itemIndex]] + "个", ((Screen.screenWidth + 0xa0) / 2) - 10, (Screen.screenHeight - 0xb4) / 2 + 0x6e + itemIndex * 0x14, 0x555555);
            }
        }
        // The scroll arrows appear only when the window is full.
        if (slotCount >= 3) {
            SpriteDraw.paintImage(Screen.popupSprite, (Screen.screenWidth - Screen.popupSprite.frames[8].getWidth()) / 2, (Screen.screenHeight - 0xb4) / 2 + 0x64, 0x08);
            SpriteDraw.paintImage(Screen.popupSprite, (Screen.screenWidth - Screen.popupSprite.frames[9].getWidth()) / 2, (Screen.screenHeight - 0xb4) / 2 + 0xa5, 0x09);
        }
    }

    public static final void drawBuyDialog() {
        if (messageType != 0 || dialogType <= 0) return;
        if (dialogType == 1) {
            Painter.drawFrame((Screen.screenWidth - 0xa0) / 2, (Screen.screenHeight - 0x5a) / 2, 0xa0, 0x5a);
            GameUtil.drawTextCenter("您要购买铜钱吗?", Screen.screenWidth / 2, (Screen.screenHeight - 0x5a) / 2 + 10, 0xffffff);
            GameUtil.drawTextCenter("需要现金结算.", Screen.screenWidth / 2, (Screen.screenHeight - 0x5a) / 2 + 30, 0xffffff);
            GameUtil.drawTextCenter(PRICES[priceIndex] + "元", Screen.screenWidth / 2, (Screen.screenHeight - 0x5a) / 2 + 60, 0xffffff);
            SpriteDraw.paintFrame(Screen.popupSprite, Screen.screenWidth / 2, (Screen.screenHeight - 0x5a) / 2 + 60, 0x00);
            return;
        }
        Painter.drawFrame((Screen.screenWidth - 0xa0) / 2, (Screen.screenHeight - 120) / 2, 0xa0, 120);
        GameUtil.drawTextCenter(PRICES[priceIndex] + "元购买.", Screen.screenWidth / 2, (Screen.screenHeight - 120) / 2 + 10, 0xffffff);
        GameUtil.drawTextCenter("购买当中", Screen.screenWidth / 2, (Screen.screenHeight - 120) / 2 + 30, 0xffffff);
        GameUtil.drawTextCenter("会附加信息费.", Screen.screenWidth / 2, (Screen.screenHeight - 120) / 2 + 50, 0xffffff);
        GameUtil.drawTextCenter("请问您确实要使用吗?", Screen.screenWidth / 2, (Screen.screenHeight - 120) / 2 + 70, 0xffffff);
        if (dialogCursor == 0) {
            GameUtil.drawBoldText("是的", (Screen.screenWidth - 0xa0) / 2 + 30, (Screen.screenHeight - 120) / 2 + 95, 0xffffff);
            GameUtil.drawText("不", ((Screen.screenWidth + 0xa0) / 2) - 30, (Screen.screenHeight - 120) / 2 + 95, 0x555555);
            return;
        }
        GameUtil.drawPlainText("是的", (Screen.screenWidth - 0xa0) / 2 + 30, (Screen.screenHeight - 120) / 2 + 95, 0x555555);
        GameUtil.drawRedText("不", ((Screen.screenWidth + 0xa0) / 2) - 30, (Screen.screenHeight - 120) / 2 + 95, 0xffffff);
    }

    public static final void drawGiftDialog() {
        if (GameData.sendBlocked) {
            GameData.paintBlockedNumberDialog();
            return;
        }
        if (messageType != 0 || giftDialogOpen != 1) return;
        Painter.drawFrame((Screen.screenWidth - 0xa0) / 2, (Screen.screenHeight - 120) / 2, 0xa0, 120);
        GameUtil.drawTextCenter("送礼物的话", Screen.screenWidth / 2, (Screen.screenHeight - 120) / 2 + 10, 0xffffff);
        GameUtil.drawTextCenter("会附加通话费.", Screen.screenWidth / 2, (Screen.screenHeight - 120) / 2 + 30, 0xffffff);
        GameUtil.drawTextCenter("请输入", Screen.screenWidth / 2, (Screen.screenHeight - 120) / 2 + 50, 0xffffff);
        GameUtil.drawTextCenter("收件人电话号码.", Screen.screenWidth / 2, (Screen.screenHeight - 120) / 2 + 70, 0xffffff);
    }

    public static final void drawMessage() {
        if (messageType <= 0 || GameData.inputAccepted) return;
        String text1 = null;
        String text2 = null;
        String text3 = null;
        String text4 = null;
        Object unusedObject = null;
        int unused1 = 0;
        int unused2 = 0;
        int unused3 = 0;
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
                if (Screen.screenState == 7) text2 = "不能卖出.";
                else if (Screen.screenState == 8) text2 = "不能赠送.";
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
        // The frame grows by 20 pixels per extra line. For example, lineCount 1 gives a height of
        // 0x2d + 20 = 65.
        Painter.drawFrame((Screen.screenWidth - 0xa5) / 2, (Screen.screenHeight - (0x2d + 20 * lineCount)) / 2, 0xa5, 0x2d + 20 * lineCount);
        GameUtil.drawTextCenter(text1, Screen.screenWidth / 2, (Screen.screenHeight - (0x2d + 20 * lineCount)) / 2 + 0x0f, 0xffffff);
        if (lineCount > 0) GameUtil.drawTextCenter(text2, Screen.screenWidth / 2, (Screen.screenHeight - (0x2d + 20 * lineCount)) / 2 + 0x0f + 20, 0xffffff);
        if (lineCount > 1) GameUtil.drawTextCenter(text3, Screen.screenWidth / 2, (Screen.screenHeight - (0x2d + 20 * lineCount)) / 2 + 0x0f + 40, 0xffffff);
        if (lineCount > 2) GameUtil.drawTextCenter(text4, Screen.screenWidth / 2, (Screen.screenHeight - (0x2d + 20 * lineCount)) / 2 + 0x0f + 60, 0xffffff);
        if (lineCount > 3) GameUtil.drawTextCenter(null, Screen.screenWidth / 2, (Screen.screenHeight - (0x2d + 20 * lineCount)) / 2 + 0x0f + 80, 0xffffff);
    }

    public static final void drawMachineHint() {
        if (menuOpen == 1 && DialogState.subPhase > 1) {
            if (giftDialogOpen == 1) GameData.paintSoftKeyLabels(-1, 0x02, 0x07);
            else GameData.paintSoftKeyLabels(-1, 0x02, -1);
        }
    }

    /**
     * Priority order: a blocked-send notice, then a message, the prize, the item list, the buy
     * dialogs and finally the menu. Each handled case returns, so one key acts on only one layer.
     */
    public static final void handleKey(int key) {
        int maxChoice = 0;
        if (GameData.sendBlocked) {
            GameData.sendBlocked = false;
            Screen.repaintFlag = true;
            return;
        }
        if (messageType > 0) {
            // Message 5 with price index 2 or higher is followed by message 2 instead of closing.
            if (messageType == 5 && priceIndex >= 2) messageType = 2;
            else messageType = 0;
            DialogState.subPhase = 1;
            Painter.loadDialogFile();
            return;
        }
        if (prizeShowing) {
            if (resultShown) {
                resultShown = false;
                prizeShowing = false;
                DialogState.levelActive = true;
                DialogState.phase = 20;
                // A duplicate prize leads to subPhase 5 and a new prize to subPhase 1.
                if (duplicateItem) DialogState.subPhase = 5;
                else DialogState.subPhase = 1;
                Painter.loadDialogFile();
                return;
            }
            return;
        }
        if (itemListOpen) {
            handleSelect(key);
            return;
        }
        if (dialogType > 0) {
            // Key -8 always closes. In the confirm dialog, pressing select on "no" also closes.
            if (key == -8 || (dialogType == 2 && dialogCursor == 1 && (key == -5 || key == 53))) {
                dialogType = 0;
                dialogCursor = 1;
                DialogState.subPhase = 1;
                actionBusy = false;
                Painter.loadDialogFile();
                return;
            }
            if (dialogType == 1) {
                if (key == -4 || key == 54) {
                    priceIndex++;
                    // priceIndex wraps within 0-4, the range of PRICES.
                    if (priceIndex > 4) priceIndex = 0;
                } else if (key == -3 || key == 52) {
                    priceIndex--;
                    if (priceIndex < 0) priceIndex = 4;
                } else if (key == -5 || key == 53) dialogType = 2;
            } else if (dialogType == 2) {
                if (key == -4 || key == 54 || key == -3 || key == 52) {
                    if (dialogCursor == 0) dialogCursor = 1;
                    else dialogCursor = 0;
                } else if (key == -5 || key == 53) {
                    if (dialogCursor == 0) {
                        // Only "yes" in the confirm dialog hands off to the input flow.
                        GameData.inputAccepted = true;
                        GameData.receiveTicks = 0;
                        dialogType = 0;
                        DialogState.subPhase = 1;
                        actionBusy = false;
                        Painter.loadDialogFile();
                    }
                }
            }
            return;
        }
        if (DialogState.levelActive) {
            // When the menu is not open, any key only resets actionBusy and reloads the dialog.
            if (menuOpen != 1) {
                actionBusy = false;
                Painter.loadDialogFile();
                return;
            }
            // The cursor wraps within 1 to maxChoice. Other subPhases leave it unmoved.
            if (DialogState.subPhase == 2) maxChoice = 4;
            else if (DialogState.subPhase == 3 || DialogState.subPhase == 5 || DialogState.subPhase == 8) maxChoice = 2;
            else if (DialogState.subPhase == 6) maxChoice = 2;
            if (DialogState.subPhase == 2 || DialogState.subPhase == 3 || DialogState.subPhase == 5 || DialogState.subPhase == 6 || DialogState.subPhase == 8) {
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
            if (key == -8) {
                // Back from subPhase 1 or 2 goes to 0, and from deeper subPhases it returns to 1.
                if (DialogState.subPhase <= 2) DialogState.subPhase = 0;
                else DialogState.subPhase = 1;
                actionBusy = false;
                Painter.loadDialogFile();
                return;
            }
        } else {
            DialogState.levelActive = true;
        }
    }

    public static final void handleSelect(int key) {
        if (key == -2 || key == 56) {
            moveSelection(1);
        } else if (key == -1 || key == 50) {
            moveSelection(2);
        } else if (key == -5 || key == 53) {
            // Items with a stock of 1 or less can't be sold or given, which is message 3.
            if (GameData.spareBuffer[slotItems[0]] <= 1) {
                messageType = 3;
                return;
            }
            itemListOpen = false;
            pendingPrize = slotItems[0];
            if (Screen.screenState == 7) {
                DialogState.subPhase = 7;
                actionBusy = false;
                Painter.loadDialogFile();
                return;
            }
            if (Screen.screenState == 8) {
                giftDialogOpen = 1;
                Screen.repaintFlag = true;
            }
        } else if (key == -8) {
            itemListOpen = false;
            DialogState.subPhase = 1;
            actionBusy = false;
            Painter.loadDialogFile();
        }
    }

    public static final void handleMenuSelect() {
        // The cases are subPhase minus 1, so case 2 handles subPhase 3.
        switch (DialogState.subPhase - 1) {
            case 1:
                if (menuCursor == 1) DialogState.subPhase = 2;
                else if (menuCursor == 2) {
                    itemListOpen = true;
                    collectItemList();
                } else if (menuCursor == 3) {
                    DialogState.levelActive = false;
                    Screen.pendingScreenState = 4;
                    Painter.needsRedraw = true;
                } else if (menuCursor == 4) DialogState.subPhase = 0;
                break;
            case 2:
                if (menuCursor == 1) {
                    // A draw costs 100; a held free-draw card is used up first
                    if (GameData.tempScore >= 100) {
                        machineStarting = true;
                        DialogState.levelActive = false;
                        GameData.tempScore -= 100;
                        // A held free-draw card is spent first, and that draw uses mode 2.
                        if (GameData.slotIndex > 0) {
                            GameData.slotIndex--;
                            rollPrize(2);
                            messageType = 1;
                        } else {
                            rollPrize(1);
                        }
                    } else DialogState.subPhase = 4;
                } else if (menuCursor == 2) DialogState.subPhase = 3;
                break;
            case 3:
                DialogState.subPhase = 1;
                break;
            case 4:
                if (menuCursor == 1) DialogState.subPhase = 2;
                else if (menuCursor == 2) DialogState.subPhase = 1;
                break;
            case 5:
                if (menuCursor == 1) DialogState.subPhase = 7;
                else if (menuCursor == 2) DialogState.subPhase = 1;
                break;
            case 6:
                giftDialogOpen = 1;
                Screen.repaintFlag = true;
                DialogState.subPhase = 1;
                break;
            case 7:
                if (menuCursor == 1) {
                    GameData.tempScore += 30;
                    // After a duplicate draw, the sold item is the one just drawn rather than the
                    // window's first item.
                    if (duplicateItem) slotItems[0] = pendingPrize;
                    GameData.spareBuffer[slotItems[0]]--;
                    Julta.saveSettings();
                    DialogState.subPhase = 8;
                } else if (menuCursor == 2) DialogState.subPhase = 3;
                break;
            case 8:
                DialogState.subPhase = 1;
                break;
        }
        // Every menu choice clears actionBusy so the next tick restarts the character animation.
        actionBusy = false;
        Painter.loadDialogFile();
    }
}
