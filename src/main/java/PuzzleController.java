/**
 * Runs a nine-zone collection board whose whole state is kept in static fields shared with
 * GameMenu, GameCanvas, GameCanvas2, MenuController and GachaController. GameMenu.itemStates holds
 * every entry, addressed as ZONE_OFFSETS[zone - 1] plus a 0-based position. A value above 0 counts
 * as collected, and the value 2 marks an entry that is painted on the board and can be drawn in a
 * turn. tick advances per-frame logic, render paints the frame and handleKey turns key codes into
 * state changes. On screen 0 a key starts turn phase 1, and processTurn then steps through phases
 * 2 to 5, one finished animation at a time. Screens 1 to 3 are a menu, a zone picker and a
 * two-entries-per-page detail view, and a pick confirmed on screen 3 is written back to itemStates
 * on the next tick.
 */
public final class PuzzleController {

	// === 常量 ===

	// 每区格子数
	public static final byte[] ZONE_SIZES = {5, 5, 2, 4, 5, 2, 6, 4, 8};

	// GameMenu.itemStates 中每区的起始下标
	public static final byte[] ZONE_OFFSETS = {0, 5, 10, 12, 16, 21, 23, 29, 33};

	// 动画帧计数器
	public static int animFrame = 0;

	// 信息弹窗可见
	public static boolean dialogOpen = false;

	// 主菜单选中项 (0-2)
	public static int menuIndex = 1;

	// 游戏界面 0-拼图、1-道具菜单、2-请选择区域、3-详情显示
	public static int screen = 0;

	// 可用插槽索引
	public static int[] availableSlots = new int[9];

	// 可用插槽数
	public static int slotCount = 0;

	// 当前区域
	public static int zoneNumber = 0;

	// 2槽布局 0-区内序号 1-选中标记 2-全局下标
	public static int[][] pageSlots = new int[2][3];

	// 起始索引
	public static int pageStart = 0;

	// 下一页
	public static boolean pageNextPending = false;
	// 上一页
	public static boolean pagePrevPending = false;
	// 当前插槽
	public static int pageSide = 0;
	// 待应用的选择
	public static boolean pendingPick = false;

	// 首次进入
	public static boolean firstRun = true;

	// 当前动画ID
	public static int sceneId = 0;
	// 循环播放当前动画
	public static boolean loopScene = false;

	// === 游戏状态 ===

	// 玩家所在区域
	public static int playerZone = 3;

	// 选中区域
	public static int selectedZone = 3;

	// 回合阶段 0-等待输入 1-收集选项 2-4 播放动画 5-完成
	public static int turnPhase = 0;

	// 有效选择池
	public static int[] validChoices = new int[5];

	// 选择数
	public static int choiceCount = 0;

	// 随机结果
	public static int choiceValue = 0;

	// 目标位置
	public static int targetPos = 0;

	// 效果动画模式
	public static int effectMode = 0;

	// 提示动画阶段 0-等待 1-播放中 2-完成
	public static int hintPhase = 0;

	// 页码
	public static int pageNumber = 1;

	/**
	 * 每帧逻辑更新。
	 */
	public static final void tick() {
		// 首次进入
		if (firstRun) {
			// This block runs once, on the first tick, because firstRun is cleared at its end. It
			// resets the menu cursor to 0 and starts scene 0 looping, so the player is animated
			// before any turn is taken.
			animFrame = 0;
			menuIndex = 0;
			sceneId = 0;
			loopScene = true;
			GameCanvas.startPlayerAnimation(sceneId, true, 1);
			firstRun = false;
		}

		// 数据未就绪前递增动画帧
		if (!Julta.paused) {
			// animFrame counts ticks only while Julta.paused is false. drawTopBar uses its parity
			// to alternate images 11 and 12 for zones that carry a new-item flag.
			animFrame++;
		}

		// 主循环调度
		switch (screen) {
			// 游戏主界面 | 处理回合逻辑
			case 0:
				// Only screens 0 and 2 have per-tick logic. Screens 1 and 3 change only through
				// handleKey.
				processTurn();
				MenuController.checkDialogEnd();
				break;
			// 区域选择 | 应用待处理的选择
			case 2:
				// A pick confirmed on screen 3 sets pendingPick and switches to screen 2, so the
				// pick is applied here on the next tick.
				applyPendingMove();
				break;
			default:
				break;
		}
	}

	/**
	 * 绘制当前帧。
	 */
	public static final void render() {
		// The board and slot layers are painted first on every screen, so each screen's own layer
		// is drawn over them.
		drawBoard();
		drawSlots();
		switch (screen) {
			case 0:
				drawEffects();
				drawPlayer();
				// 弹窗
				drawPopup();
				if (MenuController.dialogActive) {
					GameCanvas.drawTutorialDialog();
				}
				break;
			// 道具菜单
			case 1:
				drawMenu();
				GachaController.drawItemList();
				GachaController.drawGiftDialog();
				break;
			// 请选择区域
			case 2:
				drawTopBar();
				break;
			// 详情显示
			case 3:
				drawTopBar();
				drawPageView();
				// 消息浮层
				GachaController.drawMessage();
				break;
			default:
				break;
		}
		// 消息浮层
		GachaController.drawMessage();
		// 导航提示
		updateInputHints();
	}

	/**
	 * 执行按键触发的游戏回合。
	 * <p>
	 * 回合阶段：0 等待输入, 1 收集选项, 2-4 播放动画, 5 完成。
	 */
	public static final void processTurn() {
		// 第一阶段
		if (turnPhase == 1) {

			// 收集有效结果
			collectChoices();
			// Each phase from 2 to 4 advances only once GameCanvas2.playerSlot.finished is 1 after the
			// previous startPlayerAnimation call. The phases therefore play one after another, one per
			// tick.
			sceneId = 23;
			// Scene 23 plays once while playerZone is still the old zone. The move to selectedZone
			// only happens in phase 2, after this scene finishes.
			loopScene = false;
			GameCanvas.startPlayerAnimation(sceneId, true, 1);
			// 第二阶段
			turnPhase = 2;
		}
		// 第二阶段
		else if (turnPhase == 2 && GameCanvas2.playerSlot.finished == 1) {
			// playerZone changes only here, so drawPlayer keeps the player at the old zone's
			// coordinates until scene 23 ends. From here on playerZone equals the selectedZone
			// that collectChoices drew from.
			playerZone = selectedZone;
			sceneId = 24;
			loopScene = false;
			GameCanvas.startPlayerAnimation(sceneId, true, 1);
			// 第三阶段
			turnPhase = 3;
		}
		// 第三阶段
		else if (turnPhase == 3 && GameCanvas2.playerSlot.finished == 1) {
			loopScene = false;

			// 选择数为0
			if (choiceCount == 0) {
				sceneId = 0;
				// With no candidate in zone 9, the entry recorded in headIndex (1-based) is set
				// back to 2, and headIndex is cleared before saving.
				if (playerZone == 9 && GameMenu.headIndex > 0) {
					GameMenu.itemStates[ZONE_OFFSETS[8] + GameMenu.headIndex - 1] = 2;
					GameMenu.headIndex = 0;
					Julta.saveSettings();
					GameCanvas2.loadPlayerHead();
				}
				// With no candidates, phase 4 is skipped and the turn jumps straight to 5 with
				// scene 0.
				GameCanvas.startPlayerAnimation(sceneId, true, 1);
				// 第五阶段
				turnPhase = 5;
			}
			// 选择数不为0
			else {
				// 根据当前关卡和随机结果选择动画
				switch (playerZone) {

					// Zone 1 has 5 positions, so choiceValue is 1 to 5. A value of 5 gives scene
					// 13, and any other value gives scene 15.
					case 1:
						if (choiceValue == 5) {
							sceneId = 13;
						}
						else {
							sceneId = 15;
						}
						break;
					case 2:
						sceneId = 15;
						break;
					case 3:
						if (choiceValue == 1) {
							sceneId = 19;
						}
						else {
							sceneId = 15;
						}
						break;
					case 4:
						sceneId = 13;
						break;
					case 5:
						if (choiceValue == 3) {
							sceneId = 14;
						}
						else {
							sceneId = 13;
						}
						break;
					case 6:
						sceneId = 14;
						break;
					case 7:
						sceneId = 19;
						break;
					case 8:
						sceneId = 14;
						break;
					case 9:
						sceneId = 14;

						// The previously recorded zone-9 entry goes back to 2. The newly drawn one
						// is set to 1, and its 1-based position becomes the new headIndex.
						if (GameMenu.headIndex > 0) {
							GameMenu.itemStates[ZONE_OFFSETS[8] + GameMenu.headIndex - 1] = 2;
						}
						// Zone 9 starts at index 33, so a choiceValue of 3 sets itemStates[35] to
						// 1 and stores 3 in headIndex. choiceValue fits in a byte because zone 9
						// has 8 positions.
						GameMenu.itemStates[ZONE_OFFSETS[8] + choiceValue - 1] = 1;
						GameMenu.headIndex = (byte) choiceValue;
						GameCanvas2.loadPlayerHead();
						break;
					default:
						break;
				}

				GameCanvas.startPlayerAnimation(sceneId, true, 1);
				// 第四阶段
				turnPhase = 4;
			}

			// 确定子阶段，若已设置则打开弹窗
			MenuController.subPhase = -1;
			// chooseStage sets subPhase only for mapped zone/value pairs, or to 19 when there are
			// no candidates. Resetting subPhase to -1 first lets the check below tell whether a
			// dialog should open.
			chooseStage();
			if (MenuController.subPhase != -1) {
				MenuController.dialogActive = true;
				MenuController.phase = 21;
				// 加载弹窗数据
				GameCanvas.loadDialogText();
			}
		}

		// 第四阶段
		else if (turnPhase == 4 && GameCanvas2.playerSlot.finished == 1) {
			// Resetting the marker fields here means any zone or value left unlisted below shows
			// no marker.
			loopScene = false;
			targetPos = 0;
			effectMode = 0;

			switch (playerZone) {

				case 1:
					if (choiceValue == 1) {
						// Marker mode 1 at position 0 is started by the effectMode check further
						// down. drawSlots still paints entry 0 in phase 5, because a targetPos of
						// 0 never hides an entry.
						sceneId = 11;
						targetPos = 0;
						effectMode = 1;
					} else if (choiceValue == 2) {
						sceneId = 13;
						loopScene = true;
					} else {
						sceneId = 19;
						if (choiceValue == 3) {
							targetPos = 2;
							effectMode = 60;
						}
					}
					break;

				case 2:
					if (choiceValue == 1) {
						sceneId = 8;
						// targetPos is an itemStates index. Index 5 is the first entry of zone 2
						// (ZONE_OFFSETS[1] is 5), and drawSlots leaves that entry unpainted during
						// phase 5 while the marker plays there.
						targetPos = 5;
						effectMode = 60;
					} else if (choiceValue == 2) {
						sceneId = 11;
					}
					else if (choiceValue == 3) {
						sceneId = 15;
						loopScene = true;
						targetPos = 7;
						effectMode = 60;
					}
					else if (choiceValue == 4) {
						sceneId = 1;
						loopScene = true;
						targetPos = 8;
						effectMode = 60;
					} else {
						sceneId = 19;
					}
					break;

				case 3:

					if (choiceValue == 1) {
						// A targetPos of 10 with hintPhase 0 is the only combination the hint
						// check at the end of this method waits for before it starts the
						// doctorSlot animation.
						sceneId = 0;
						targetPos = 10;
						effectMode = 1;
						hintPhase = 0;
					}
					else {
						sceneId = 8;
						targetPos = 11;
						effectMode = 1;
					}
					break;

				case 4:

					if (choiceValue == 1 || choiceValue == 4) {
						sceneId = 19;
						if (choiceValue == 1) {
							targetPos = 12;
							effectMode = 60;
						}
					}

					else {
						sceneId = 0;
						if (choiceValue == 2) {
							targetPos = 13;
							effectMode = 60;
						}
					}
					break;

				case 5:

					if (choiceValue == 1 || choiceValue == 2 || choiceValue == 5) {
						sceneId = 8;
					} else {
						sceneId = 19;
						if (choiceValue == 3) {
							targetPos = 18;
							effectMode = 60;
						}
					}
					break;

				case 6:
					sceneId = 17;
					loopScene = true;
					break;

				case 8:

					if (choiceValue == 1 || choiceValue == 2) {
						sceneId = 18;
						loopScene = true;
					} else {
						sceneId = 19;
					}
					break;

				case 9:
					sceneId = 19;
					break;

				// Zone 7 and any other unlisted zone fall through here. They keep the sceneId
				// chosen in phase 3, which for zone 7 is 19.
				default:
					break;

			}

			// An effectMode of 0 means no marker is shown. A mode of 60 may start the animation a
			// second time in the same tick when slotGrid[0][0].finished is already 1.
			if (effectMode != 0) {
				PzxLoader.startAnimation(GameCanvas2.slotGrid[0][0], GameCanvas2.itemSprite, targetPos, true, effectMode);
				if (effectMode == 60 && GameCanvas2.slotGrid[0][0].finished == 1) {
					PzxLoader.startAnimation(GameCanvas2.slotGrid[0][0], GameCanvas2.itemSprite, targetPos, true, effectMode);
				}
			}

			// Phase 5 ends the chain. handleKey accepts new zone keys only in phase 0 or 5.
			GameCanvas.startPlayerAnimation(sceneId, true, 1);
			// 第五阶段 完成
			turnPhase = 5;

		}

		// This replays the current scene each time playerSlot finishes while loopScene is true, which
		// keeps the scene looping.
		if (loopScene && GameCanvas2.playerSlot.finished == 1) {
			GameCanvas.startPlayerAnimation(sceneId, true, 1);
		}

		// 医生出现
		if (hintPhase == 0) {
			// 医生动画
			if (GameCanvas2.playerSlot.finished == 1 && targetPos == 10) {
				// The doctor animation starts only once the player's final scene has finished.
				// While hintPhase is 1, drawEffects draws frame 8 of doctorSprite at (190, 100).
				PzxLoader.startAnimation(GameCanvas2.doctorSlot, GameCanvas2.doctorSprite, 8, true, 1);
				hintPhase = 1;
			}
		} else {
			// Once hintPhase reaches 2 it stays there until zone 3 with choiceValue 1 sets it back
			// to 0.
			if (GameCanvas2.doctorSlot.finished == 1 && hintPhase == 1) {
				hintPhase = 2;
			}
		}
	}

	/**
	 * 收集当前选区的有效区域并随机选择。
	 * <p>
	 * FLAG==2表示待选区域。
	 */
	public static final void collectChoices() {
		choiceCount = 0;
		choiceValue = 0;
		// Candidates are stored as 1-based positions. For example, in zone 2 (offset 5, size 5)
		// with itemStates[6] and itemStates[9] at 2, validChoices becomes {2, 5} and choiceCount
		// becomes 2.
		for (int i = 0; i < ZONE_SIZES[selectedZone - 1]; i++) {
			if (GameMenu.itemStates[ZONE_OFFSETS[selectedZone - 1] + i] == 2) {
				validChoices[choiceCount] = i + 1;
				choiceCount++;
			}
		}
		if (choiceCount > 0) {
			// The drawn value is the candidate at the index returned by
			// Util.randomBelow(choiceCount). With no candidates choiceValue stays 0, and
			// processTurn branches on choiceCount instead.
			choiceValue = validChoices[Util.randomBelow(choiceCount)];
		}
	}

	/**
	 * 应用待移动的区域选择。
	 */
	public static final void applyPendingMove() {
		if (pendingPick) {
			// Picking an entry that is already at 2 lowers it to 1, so confirming the same entry
			// twice toggles it.
			if (GameMenu.itemStates[pageSlots[pageSide][2]] == 2) {
				GameMenu.itemStates[pageSlots[pageSide][2]] = 1;
			} else if (zoneNumber != 9 || pageSlots[pageSide][2] - 32 != GameMenu.headIndex) {
				if (zoneNumber == 4) {
					// Zone 4 covers indices 12 to 15. Picking position 1 or 2 clears only indices
					// 12 and 15, so 13 and 14 can both be at 2. Picking position 0 or 3 clears the
					// whole zone first.
					if (pageSlots[pageSide][0] == 1 || pageSlots[pageSide][0] == 2) {
						if (GameMenu.itemStates[12] == 2) {
							GameMenu.itemStates[12] = 1;
						}
						if (GameMenu.itemStates[15] == 2) {
							GameMenu.itemStates[15] = 1;
						}
					} else {
						for (int i = 0; i < ZONE_SIZES[zoneNumber - 1]; i++) {
							if (GameMenu.itemStates[ZONE_OFFSETS[zoneNumber - 1] + i] == 2) {
								GameMenu.itemStates[ZONE_OFFSETS[zoneNumber - 1] + i] = 1;
							}
						}
					}
				} else if (zoneNumber != 5) {
					for (int i = 0; i < ZONE_SIZES[zoneNumber - 1]; i++) {
						if (zoneNumber == 7) {
							// Zone 7 covers indices 23 to 28 and is cleared by parity. Picking
							// position 3 (index 26) clears indices 24, 26 and 28 and leaves 23, 25
							// and 27 alone. drawBoard paints the two parities as separate layers.
							if (pageSlots[pageSide][0] % 2 == 0) {
								if (i % 2 == 0) {
									if (GameMenu.itemStates[ZONE_OFFSETS[zoneNumber - 1] + i] == 2) {
										GameMenu.itemStates[ZONE_OFFSETS[zoneNumber - 1] + i] = 1;
									}
								}
							} else if (i % 2 == 1) {
								if (GameMenu.itemStates[ZONE_OFFSETS[zoneNumber - 1] + i] == 2) {
									GameMenu.itemStates[ZONE_OFFSETS[zoneNumber - 1] + i] = 1;
								}
							}
						} else {
							// For the remaining zones every entry at 2 is cleared, so the pick
							// becomes the only entry at 2 in its zone.
							if (GameMenu.itemStates[ZONE_OFFSETS[zoneNumber - 1] + i] == 2) {
								GameMenu.itemStates[ZONE_OFFSETS[zoneNumber - 1] + i] = 1;
							}
						}
					}
				}
				GameMenu.itemStates[pageSlots[pageSide][2]] = 2;
			}
			// Settings are saved whenever a pick is pending, even when no entry changed.
			Julta.saveSettings();
			pendingPick = false;
		}
	}

	/**
	 * 构建详情页面的光标布局 (pageSlots)。
	 *
	 * @param zones   各区域格子数组
	 * @param offsets 每区域的起始偏移
	 */
	public static final void computeCursorLayout(byte[] zones, byte[] offsets) {
		int cursor = 0;
		// Both rows are zeroed first, so a side with no entry on this page keeps 0 in every
		// column.
		pageSlots[0][0] = 0;
		pageSlots[0][1] = 0;
		pageSlots[0][2] = 0;
		pageSlots[1][0] = 0;
		pageSlots[1][1] = 0;
		pageSlots[1][2] = 0;

		if (pageNextPending) {
			// Moving forward adds 2 and wraps to 0. For example, with slotCount 5, pageStart goes
			// 0, 2, 4, then 0 again.
			pageStart = pageStart + 2;
			if (pageStart >= slotCount) {
				pageStart = 0;
			}
			pageSide = 0;
			loadZoneFile();
			pageNextPending = false;
		} else if (pagePrevPending) {
			// Moving back from the first page wraps to the start of the last page. With slotCount
			// 5 that is 4, and with slotCount 4 it is 2.
			pageStart = pageStart - 2;
			if (pageStart < 0) {
				if (slotCount % 2 == 0) {
					pageStart = slotCount - 2;
				} else {
					pageStart = slotCount - 1;
				}
			}
			pageSide = 0;
			// loadZoneFile reads availableSlots at the new pageStart, so it must run after
			// pageStart changes and before the rows are filled.
			loadZoneFile();
			pagePrevPending = false;
		}

		// Column 1 holds the highlight flag that drawPageView passes to drawPageSlot as its state.
		if (pageSide == 0) {
			pageSlots[0][1] = 1;
		} else {
			pageSlots[1][1] = 1;
		}

		// Entries above 0 are counted in position order, the same order collectSlots uses, so the
		// row matched at cursor pageStart has the same global index as availableSlots[pageStart].
		// For example, in zone 2 with positions 0, 2 and 3 held and pageStart 2, row 0 gets
		// position 3, which is global index 8.
		for (int i = 0; i < ZONE_SIZES[zoneNumber - 1]; i++) {
			if (GameMenu.itemStates[ZONE_OFFSETS[zoneNumber - 1] + i] > 0) {
				if (cursor == pageStart) {
					pageSlots[0][0] = i;
					pageSlots[0][2] = ZONE_OFFSETS[zoneNumber - 1] + i;
				} else if (cursor == pageStart + 1) {
					pageSlots[1][0] = i;
					pageSlots[1][2] = ZONE_OFFSETS[zoneNumber - 1] + i;
				}
				cursor++;
			}
		}
	}

	/**
	 * 绘制拼图棋盘背景和复合瓦片边界。
	 */

	public static final void drawBoard() {
		// After these two checks, zone 7 (indices 23 to 28) has at least one entry at 2 in each
		// parity. Index 23 is forced to 2 when neither 25 nor 27 is at 2, and 24 likewise when
		// neither 26 nor 28 is.
		if (GameMenu.itemStates[25] != 2 && GameMenu.itemStates[27] != 2) {
			GameMenu.itemStates[23] = 2;
		}
		if (GameMenu.itemStates[26] != 2 && GameMenu.itemStates[28] != 2) {
			GameMenu.itemStates[24] = 2;
		}

		// Odd-position zone-7 entries tile image 23 + t from y 80 downward. One extra column and
		// row cover partial tiles at the edges. For example, a 240-wide screen with 48-wide tiles
		// gets 240 / 48 + 1 = 6 columns.
		for (int t = 0; t < 6; t++) {
			if (GameMenu.itemStates[ZONE_OFFSETS[6] + t] == 2 && t % 2 == 1) {
				for (int i = 0; i < (GameCanvas2.screenWidth - 0) / GameCanvas2.itemSprite.images[23 + t].getWidth() + 1; i++) {
					for (int j = 0; j < (GameCanvas2.screenHeight - 80) / GameCanvas2.itemSprite.images[23 + t].getHeight() + 1; j++) {
						PzxLoader.paintImage(GameCanvas2.itemSprite, 0 + i * GameCanvas2.itemSprite.images[23 + t].getWidth(), 80 + j * GameCanvas2.itemSprite.images[23 + t].getHeight(), 23 + t);
					}
				}
			}
		}
		// Even-position entries are painted second, over the odd ones. They tile upward so the
		// last row ends at y 80, then images 41 + t and 42 + t are placed at the left and right
		// edges at y 80. For example, t = 0 uses images 41 and 42.
		for (int t = 0; t < 6; t++) {
			if (GameMenu.itemStates[ZONE_OFFSETS[6] + t] == 2 && t % 2 == 0) {
				for (int i = 0; i < (GameCanvas2.screenWidth - 0) / GameCanvas2.itemSprite.images[23 + t].getWidth() + 1; i++) {
					for (int j = 0; j < GameCanvas2.screenHeight / GameCanvas2.itemSprite.images[23 + t].getHeight(); j++) {
						PzxLoader.paintImage(GameCanvas2.itemSprite, 0 + i * GameCanvas2.itemSprite.images[23 + t].getWidth(), 80 - (j + 1) * GameCanvas2.itemSprite.images[23 + t].getHeight(), 23 + t);
					}
				}
				PzxLoader.paintImage(GameCanvas2.itemSprite, 0, 80, 41 + t);
				PzxLoader.paintImage(GameCanvas2.itemSprite, GameCanvas2.screenWidth - 0 - GameCanvas2.itemSprite.images[41 + t + 1].getWidth(), 80, 41 + t + 1);
			}
		}
	}

	/**
	 * Paints each itemStates entry at 2 using its frame in itemSprite.sprites. Loop index i is the
	 * sprite index and n is the itemStates index: n equals i below 23 and i + 6 from 23 on. This
	 * skips indices 23 to 28, which drawBoard paints as background. For example, i = 27 gives n =
	 * 33.
	 */
	public static final void drawSlots() {
		int j = 0;

		for (int i = 0; i < 35; i++) {
			// Index 13 is left out of the loop and painted after it, so it lies above every other
			// slot.
			if (i != 13) {
				int n;
				if (i >= 23) {
					n = i + 6;
				}
				// 0-22的格子直接对应
				else {
					n = i;
				}
				if (GameMenu.itemStates[n] == 2) {

					// Zone 9 entries (n from 33) use sprite i + 1. For example, n = 33 uses
					// sprites[28], which leaves sprites[27] to the headIndex frame drawn at the
					// end.
					if (n >= 33) {
						PzxLoader.paintFrame(GameCanvas2.itemSprite, 0 + GameCanvas2.itemSprite.sprites[i + 1].posX[0], GameCanvas2.itemSprite.sprites[i + 1].posY[0], GameCanvas2.itemSprite.sprites[i + 1].frameIndex[0]);
					}

					else if (turnPhase >= 5) {
						// In phase 5 the entry whose index equals targetPos is left out while
						// drawEffects draws the marker at that position. A targetPos of 0 hides
						// nothing.
						if (n != targetPos || targetPos == 0) {
							PzxLoader.paintFrame(GameCanvas2.itemSprite, 0 + GameCanvas2.itemSprite.sprites[i].posX[0], GameCanvas2.itemSprite.sprites[i].posY[0], GameCanvas2.itemSprite.sprites[i].frameIndex[0]);
						}
					}

					else {
						PzxLoader.paintFrame(GameCanvas2.itemSprite, 0 + GameCanvas2.itemSprite.sprites[i].posX[0], GameCanvas2.itemSprite.sprites[i].posY[0], GameCanvas2.itemSprite.sprites[i].frameIndex[0]);
					}

				}
			}
		}
		if (GameMenu.itemStates[13] == 2) {
			if (turnPhase >= 5) {
				// Index 13 is hidden under the same rule as the loop, since targetPos 13 is set
				// for zone 4 with choiceValue 2.
				if (targetPos != 13 || targetPos == 0) {
					PzxLoader.paintFrame(GameCanvas2.itemSprite, 0 + GameCanvas2.itemSprite.sprites[13].posX[0], GameCanvas2.itemSprite.sprites[13].posY[0], GameCanvas2.itemSprite.sprites[13].frameIndex[0]);
				}
			} else {
				PzxLoader.paintFrame(GameCanvas2.itemSprite, 0 + GameCanvas2.itemSprite.sprites[13].posX[0], GameCanvas2.itemSprite.sprites[13].posY[0], GameCanvas2.itemSprite.sprites[13].frameIndex[0]);
			}

		}

		// Sprite 27 is shown only while headIndex is set and no zone-9 entry is at 2.
		if (GameMenu.headIndex > 0 && GameMenu.itemStates[ZONE_OFFSETS[8] + 0] < 2 && GameMenu.itemStates[ZONE_OFFSETS[8] + 1] < 2 && GameMenu.itemStates[ZONE_OFFSETS[8] + 2] < 2 && GameMenu.itemStates[ZONE_OFFSETS[8] + 3] < 2 && GameMenu.itemStates[ZONE_OFFSETS[8] + 4] < 2 && GameMenu.itemStates[ZONE_OFFSETS[8] + 5] < 2 && GameMenu.itemStates[ZONE_OFFSETS[8] + 6] < 2 && GameMenu.itemStates[ZONE_OFFSETS[8] + 7] < 2) {
			PzxLoader.paintFrame(GameCanvas2.itemSprite, 0 + GameCanvas2.itemSprite.sprites[27].posX[0], GameCanvas2.itemSprite.sprites[27].posY[0], GameCanvas2.itemSprite.sprites[27].frameIndex[0]);
		}
	}

	/**
	 * Draws frame targetPos of itemSprite in mode effectMode through slotGrid[0][0], matching the
	 * animation started in phase 4. It also draws the doctor while hintPhase is 1.
	 */
	public static final void drawEffects() {
		// 位置标记
		if (effectMode != 0) {
			GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[0][0], GameCanvas2.itemSprite, 0, 0, targetPos, effectMode);
		}

		if (hintPhase == 1) {
			GameCanvas.drawSpriteLocked(GameCanvas2.doctorSlot, GameCanvas2.doctorSprite, 190, 100, 8, 1);
		}
	}

	/**
	 * The player is drawn at the coordinates ScreenLayout lists for playerZone (1-based, so
	 * playerZone - 1 is the index). It is hidden while the info popup is open.
	 */
	public static final void drawPlayer() {
		if (!dialogOpen) {
			GameCanvas.drawPlayerAnimation(0 + ScreenLayout.xPositions[playerZone - 1], ScreenLayout.yPositions[playerZone - 1], sceneId, 1);
		}
	}

	/**
	 * 绘制信息弹窗。
	 */
	public static final void drawPopup() {
		if (dialogOpen) {
			// 绘制边框
			GameCanvas.drawFrame((GameCanvas2.screenWidth - 170) / 2, 100, 170, 95);

			// Five dialog lines are centred 20 px apart from y 110, inside the 170 by 95 frame
			// centred across the screen.
			for (int i = 0; i < 5; i++) {
				Util.drawTextCenter(GameCanvas.dialogLines[i], GameCanvas2.screenWidth / 2, 110 + i * 20, 16777215);
			}
		}
	}

	/**
	 * 绘制游戏菜单画面。
	 * 绘制边框 + 3个菜单项 + 底部按键提示。
	 */
	public static final void drawMenu() {
		// cardX places the menu cards 10 px inside the 120-wide frame.
		int cardX = (GameCanvas2.screenWidth - 120) / 2 + 10;

		// The menu is hidden while a message or the gift dialog is showing.
		if (GachaController.messageType == 0 && GachaController.giftDialogOpen == 0) {
			GameCanvas.drawFrame((GameCanvas2.screenWidth - 120) / 2, (GameCanvas2.screenHeight - 140) / 2, 120, 140);
			// Three rows sit 28 px apart and use text frames 36, 37 and 38. The selected row uses
			// card frame 8 with menuTextSprite2, and the others use frame 7 with menuTextSprite.
			if (menuIndex == 0) {
				PzxLoader.paintFrame(GameCanvas2.commonSprite, cardX, (GameCanvas2.screenHeight - 140) / 2 + 14, 8);
				PzxLoader.paintFrame(GameCanvas2.menuTextSprite2, cardX, (GameCanvas2.screenHeight - 140) / 2 + 14, 36);
			} else {
				PzxLoader.paintFrame(GameCanvas2.commonSprite, cardX, (GameCanvas2.screenHeight - 140) / 2 + 14, 7);
				PzxLoader.paintFrame(GameCanvas2.menuTextSprite, cardX, (GameCanvas2.screenHeight - 140) / 2 + 14, 36);
			}
			if (menuIndex == 1) {
				PzxLoader.paintFrame(GameCanvas2.commonSprite, cardX, (GameCanvas2.screenHeight - 140) / 2 + 14 + 28, 8);
				PzxLoader.paintFrame(GameCanvas2.menuTextSprite2, cardX, (GameCanvas2.screenHeight - 140) / 2 + 14 + 28, 37);
			} else {
				PzxLoader.paintFrame(GameCanvas2.commonSprite, cardX, (GameCanvas2.screenHeight - 140) / 2 + 14 + 28, 7);
				PzxLoader.paintFrame(GameCanvas2.menuTextSprite, cardX, (GameCanvas2.screenHeight - 140) / 2 + 14 + 28, 37);
			}
			if (menuIndex == 2) {
				PzxLoader.paintFrame(GameCanvas2.commonSprite, cardX, (GameCanvas2.screenHeight - 140) / 2 + 14 + 56, 8);
				PzxLoader.paintFrame(GameCanvas2.menuTextSprite2, cardX, (GameCanvas2.screenHeight - 140) / 2 + 14 + 56, 38);
			} else {
				PzxLoader.paintFrame(GameCanvas2.commonSprite, cardX, (GameCanvas2.screenHeight - 140) / 2 + 14 + 56, 7);
				PzxLoader.paintFrame(GameCanvas2.menuTextSprite, cardX, (GameCanvas2.screenHeight - 140) / 2 + 14 + 56, 38);
			}

			// Key-hint image 2 is centred horizontally below the third card.
			PzxLoader.paintImage(GameCanvas2.keyInfoSprite, (GameCanvas2.screenWidth - GameCanvas2.keyInfoSprite.images[2].getWidth()) / 2, ((GameCanvas2.screenHeight - 140) / 2) + 28 + 84, 2);

		}
	}

	/**
	 * 绘制区域选择界面。
	 */
	public static final void drawTopBar() {
		// Seven bands from ScreenLayout.centerX mirror around a 108-wide middle band: 17, 14 and
		// 10 wide on each side, with a 2 px gap on each side of the middle band.
		Util.fillRect(0, 0, GameCanvas2.screenWidth, 30, 0);
		Util.fillRect(0 + ScreenLayout.centerX, 3, 17, 24, 4395804);
		Util.fillRect(0 + ScreenLayout.centerX + 17, 3, 14, 24, 7020590);
		Util.fillRect(0 + ScreenLayout.centerX + 17 + 14, 3, 10, 24, 9380151);
		Util.fillRect(0 + ScreenLayout.centerX + 17 + 14 + 10 + 2, 3, 108, 24, 11873130);
		Util.fillRect(0 + ScreenLayout.centerX + 17 + 14 + 10 + 4 + 108, 3, 10, 24, 9380151);
		Util.fillRect(0 + ScreenLayout.centerX + 17 + 14 + 20 + 4 + 108, 3, 14, 24, 7020590);
		Util.fillRect(0 + ScreenLayout.centerX + 17 + 28 + 20 + 4 + 108, 3, 17, 24, 4395804);
		Util.drawVLine(0, 30, 236, 0);
		Util.drawVLine(GameCanvas2.screenWidth - 1 - 0, 30, 236, 0);
		PzxLoader.paintFrame(GameCanvas2.itemUiSprite, 1, 0, 0);

		// 底部黑色区域
		Util.fillRect(0, 266, GameCanvas2.screenWidth, GameCanvas2.screenHeight - 266, 0);

		// Zones are laid out in a 3 by 3 grid of 80 by 79 cells, and t * 3 + j is the 0-based
		// zone. A zone whose entries are all above 0 gets image 13. For example, zone 3 (size 2)
		// gets it once both of its entries are held.
		for (int t = 0; t < 3; t++) {
			for (int j = 0; j < 3; j++) {
				// 区域编号
				Util.drawPlainText((t * 3 + j + 1) + "", 16 + j * 80, 36 + t * 79, 0);
				int hitCount = 0;
				for (int i = 0; i < ZONE_SIZES[t * 3 + j]; i++) {
					if (GameMenu.itemStates[ZONE_OFFSETS[t * 3 + j] + i] > 0) {
						hitCount++;
					}
				}

				// 收集完成标记
				if (ZONE_SIZES[t * 3 + j] == hitCount) {
					PzxLoader.paintImage(GameCanvas2.itemUiSprite, 10 + j * 80, 64 + t * 79, 13);
				}
				if (GameMenu.newItemFlags[t * 3 + j] == 1) {
					// Zones with a new-item flag alternate images 11 and 12 by the parity of
					// animFrame. The flag is cleared when the zone is opened on screen 2.
					PzxLoader.paintImage(GameCanvas2.itemUiSprite, 52 + j * 80, 37 + t * 79, 11 + animFrame % 2);
				}
			}
		}
	}

	/**
	 * 绘制道具详情页面。
	 */
	public static final void drawPageView() {
		drawPageItem(0, pageSlots[0][1]);
		// pageStart + 1 equal to slotCount means this page has a single entry. For example,
		// slotCount 3 on page 2 gives pageStart 2, so the lower box is filled instead of drawn.
		if (pageStart + 1 == slotCount) {
			Util.fillRect(28, 158, 72, 72, 16631664);
		} else {
			drawPageItem(1, pageSlots[1][1]);
		}

		// 填充边框区域
		Util.fillRect(20, 44, 8, 210, 16631664);
		Util.fillRect(100, 44, 119, 210, 16631664);
		Util.fillRect(28, 44, 72, 27, 16631664);
		Util.fillRect(28, 143, 72, 15, 16631664);
		Util.fillRect(28, 230, 72, 24, 16631664);
		PzxLoader.paintFrame(GameCanvas2.itemUiSprite, 0, 0, 1);
		drawPageSlot(0, pageSlots[0][1]);
		if (pageStart + 1 != slotCount) {
			drawPageSlot(1, pageSlots[1][1]);
		}

		// 多于两项时绘制翻页箭头和页码
		if (slotCount > 2) {
			PzxLoader.paintFrame(GameCanvas2.itemUiSprite, 0, 0, 2);
			PzxLoader.paintFrame(GameCanvas2.itemUiSprite, 0, 0, 3);
			// The page count rounds up, so 5 entries give 3 pages.
			Util.drawTextCenter(pageNumber + " / " + ((slotCount + 1) / 2), GameCanvas2.screenWidth / 2, 240, 0);
		}
	}

	public static final void drawPageSlot(int side, int state) {
		if (state == 1) {
			Util.fillRect(25, 68 + side * 87, 3, 78, 16774076);
			Util.fillRect(28, 68 + side * 87, 72, 3, 16774076);
			Util.fillRect(28, 143 + side * 87, 72, 3, 16774076);
			Util.fillRect(100, 68 + side * 87, 115, 78, 16774076);
			Util.fillRect(109, 71 + side * 87, GachaController.ITEM_NAMES[pageSlots[side][2]].length() * Util.charWidth, 19, 16777215);
			for (int i = 0; i < 4; i++) {
				Util.drawHLine(109, 91 + i * 22 + side * 87, 101, 16631664);
				if (i > 0) {
					Util.drawPlainText(GameCanvas.dialogLines[(i - 1) + side * 3], 109, 94 + (i - 1) * 22 + side * 87, 0);
				}
			}
			if (!GameCanvas.dialogLines[side * 3].equals("")) {
				Util.drawPlainText(GachaController.ITEM_NAMES[pageSlots[side][2]], 109, 71 + side * 87, 0);
			}
		} else {
			Util.fillRect(109, 71 + side * 87, GachaController.ITEM_NAMES[pageSlots[side][2]].length() * Util.charWidth, 19, 11873130);

			for (int i = 1; i < 4; i++) {
				Util.drawHLine(109, 91 + (i - 1) * 22 + side * 87, 101, 16777215);
				Util.drawPlainText(GameCanvas.dialogLines[(i - 1) + side * 3], 109, 94 + (i - 1) * 22 + side * 87, 0);
			}
			if (!GameCanvas.dialogLines[side * 3].equals("")) {
				Util.drawPlainText(GachaController.ITEM_NAMES[pageSlots[side][2]], 109, 71 + side * 87, 16777215);
			}
		}
	}

	/**
	 * Nothing is drawn when availableSlots holds -1 past slotCount. Otherwise the image for the
	 * global index is centred in the 72 px box and the stock count is drawn at its lower right.
	 */
	public static final void drawPageItem(int side, int state) {
		Util.fillRect(28, 71 + side * 87, 72, 72, 11873130);

		if (availableSlots[pageStart + side] != -1) {
			PzxLoader.paintImage(GameCanvas2.itemSprite, 28 + (72 - GameCanvas2.itemSprite.images[pageSlots[side][2]].getWidth()) / 2, 71 + (72 - GameCanvas2.itemSprite.images[pageSlots[side][2]].getHeight()) / 2 + side * 87, pageSlots[side][2]);
			Util.drawText(GameMenu.itemStock[pageSlots[side][2]] + "个", 95, 128 + side * 87, 16777215);
		}
	}

	/**
	 * 处理游戏拼图屏幕的按键事件。
	 * <p>
	 * 弹窗关闭、区域选择、菜单操作和选择确认。
	 *
	 * @param keyCode 按下的键码
	 */
	public static final void handleKey(int keyCode) {
		// 消息弹窗优先处理
		if (GachaController.messageType > 0) {
			// While a message is open, any key only closes it.
			GachaController.messageType = 0;
		} else {

			switch (screen) {

				// 游戏主界面 - 选择区域
				case 0:
					// 消退对话框
					if (dialogOpen) {
						dialogOpen = false;
					}
					// 选择区域
					else if (turnPhase == 0 || turnPhase == 5) {

						// 确认键 打开菜单
						if (keyCode == -5) {
							// The key code -5 clears the marker and the turn phase before the menu
							// screen opens.
							turnPhase = 0;
							effectMode = 0;
							targetPos = 0;
							screen = 1;
						}

						else if (keyCode == -8) {
							// The key code -8 here does the same as menu item 2.
							GameCanvas2.pendingScreenState = 4;
							MenuController.dialogActive = false;
							GameCanvas.showLoading = true;
						}
						else {
							if (keyCode >= '1' && keyCode <= '9') {
								// 选择区域
								selectedZone = keyCode - '0';
							} else if (keyCode == -3) {
								// The key code -3 moves left within the row and wraps. For
								// example, zone 1 is column 0, and (0 + 2) % 3 + 1 gives zone 3.
								// Zone 4 goes to zone 6 in the same way.
								int localZone = selectedZone - 1;
								int baseRow = (selectedZone - 1) / 3;
								int col = localZone % 3;
								selectedZone = (col + 2) % 3 + 1 + baseRow * 3;
							} else if (keyCode == -4) {
								int localZone = selectedZone - 1;
								int baseRow = (selectedZone - 1) / 3;
								int col = localZone % 3;
								// The key code -4 moves right and wraps, so zone 3 goes to zone 1.
								selectedZone = (col + 1) % 3 + 1 + baseRow * 3;
							} else if (keyCode == -1) {
								// This equals (selectedZone + 5) % 9 + 1, which moves up a row and
								// wraps: zone 4 goes to 1, and zone 1 goes to 7.
								selectedZone = (7 + selectedZone - 2) % 9 + 1;
							} else if (keyCode == -2) {
								// This equals (selectedZone + 2) % 9 + 1, which moves down a row
								// and wraps: zone 1 goes to 4, and zone 7 goes to 1.
								selectedZone = (8 + selectedZone + 3) % 9 + 1;
							}

							// Every key in this branch reaches this line, including keys that
							// changed nothing, so any such key starts a turn on the current
							// selectedZone.
							turnPhase = 1;
							effectMode = 0;
							targetPos = 0;
							MenuController.dialogActive = false;
						}
					}
					break;

				case 1:
					if (GameMenu.sendBlocked) {
						GameMenu.sendBlocked = false;
						GameCanvas2.textEntryPending = true;
					} else if (GachaController.itemListOpen) {
						GachaController.handleSelect(keyCode);
					} else {

						// The menu cursor runs from 0 to 2 and wraps in both directions.
						if (keyCode == -2 || keyCode == '8') {
							menuIndex = menuIndex + 1;
							if (menuIndex > 2) {
								menuIndex = 0;
							}
						} else if (keyCode == -1 || keyCode == '2') {
							menuIndex = menuIndex - 1;
							if (menuIndex < 0) {
								menuIndex = 2;
							}
						} else if (keyCode == -5 || keyCode == '5') {
							switch (menuIndex) {
								case 0:
									screen = 2;
									break;
								case 1:
									// Opening the item list resets menuIndex to 0, so the menu
									// reopens on its first row.
									GachaController.itemListOpen = true;
									GachaController.collectItemList();
									menuIndex = 0;
									break;
								case 2:
									GameCanvas2.pendingScreenState = 4;
									MenuController.dialogActive = false;
									GameCanvas.showLoading = true;
									break;
							}
						} else if (keyCode == -8) {
							// Leaving the menu with the key code -8 also sets turnPhase to 1, so a
							// turn starts on selectedZone at the next tick.
							menuIndex = 0;
							turnPhase = 1;
							effectMode = 0;
							targetPos = 0;
							screen = 0;
							MenuController.dialogActive = false;
						}
					}
					break;

				case 2:
					if (keyCode >= '1' && keyCode <= '9') {
						// 选择区域
						zoneNumber = keyCode - '0';
						// Opening a zone always starts at page 1 with side 0 selected.
						pageStart = 0;
						pageSide = 0;
						pageNumber = 1;
						collectSlots(zoneNumber - 1);
						// An empty zone only shows message type 4 and stays on the zone picker.
						if (slotCount == 0) {
							GachaController.messageType = 4;
						} else {
							loadZoneFile();
							screen = 3;
							// Neither page flag is set here, so this call only fills the rows for
							// pageStart 0.
							computeCursorLayout(ZONE_SIZES, SlotTable.slotOffsets);
							if (GameMenu.newItemFlags[zoneNumber - 1] == 1) {
								GameMenu.newItemFlags[zoneNumber - 1] = 0;
							}
						}
					} else if (keyCode == -8) {
						// Going back restarts scene 0 without touching turnPhase.
						sceneId = 0;
						GameCanvas.startPlayerAnimation(sceneId, true, 1);
						screen = 0;
						MenuController.dialogActive = false;
					}
					break;
				case 3:
					if (slotCount == 0) {
						screen = 2;
					} else if (keyCode == -4 && slotCount > 2) {
						// pageNumber is wrapped here while computeCursorLayout wraps pageStart by
						// 2, which keeps the two in step.
						pageNumber += 1;
						if (pageNumber > (slotCount + 1) / 2) {
							pageNumber = 1;
						}
						pageSide = 0;
						pageNextPending = true;
						computeCursorLayout(ZONE_SIZES, SlotTable.slotOffsets);
					} else if (keyCode == -3 && slotCount > 2) {
						pageNumber = pageNumber - 1;
						if (pageNumber < 1) {
							pageNumber = (slotCount + 1) / 2;
						}
						pageSide = 0;
						pagePrevPending = true;
						computeCursorLayout(ZONE_SIZES, SlotTable.slotOffsets);
					} else if (keyCode == -2) {

						// Side 1 is reachable only when the page has a second entry. Otherwise,
						// with more than 2 entries, the key turns to the next page.
						if (pageSide == 0 && pageStart != slotCount - 1) {
							pageSide = 1;
							pageSlots[0][1] = 0;
							pageSlots[1][1] = 1;
						} else if (slotCount > 2) {

							pageNumber += 1;
							if (pageNumber > (slotCount + 1) / 2) {
								pageNumber = 1;
							}
							pageSide = 0;
							pageNextPending = true;
							computeCursorLayout(ZONE_SIZES, SlotTable.slotOffsets);
						}
					} else if (keyCode == -1) {

						if (pageSide == 1) {
							pageSide = 0;
							pageSlots[0][1] = 1;
							pageSlots[1][1] = 0;
						} else if (slotCount > 2) {
							// Going back from side 0 lands on side 1 of the previous page, except
							// on a last page with an odd count, which holds only side 0. For
							// example, with slotCount 5 from page 1, pageNumber wraps to 3, which
							// equals (5 + 1) / 2, so side 0 is kept.
							pagePrevPending = true;
							computeCursorLayout(ZONE_SIZES, SlotTable.slotOffsets);

							pageNumber = pageNumber - 1;
							if (pageNumber < 1) {
								pageNumber = (slotCount + 1) / 2;
							}

							if (pageNumber == (slotCount + 1) / 2 && slotCount % 2 == 1) {
								pageSide = 0;
							} else {
								pageSide = 1;
								pageSlots[0][1] = 0;
								pageSlots[1][1] = 1;
							}
						}
					} else if (keyCode == -5 || keyCode == '5') {
						// 选择
						pendingPick = true;
						screen = 2;
						MenuController.dialogActive = false;
					} else if (keyCode == -8) {
						pageSide = 0;
						screen = 2;
						MenuController.dialogActive = false;
					}
					break;
			}
		}
	}

	/**
	 * loadMode counts the entries on the current page: 2 when both sides have one, 1 for one, and
	 * 0 for none. The zone's text file is then shown from the first entry's position.
	 */
	public static final void loadZoneFile() {
		// textLine is reset before the new page's text is shown.
		GameCanvas2.textLine = 0;

		int loadMode = 0;

		if (availableSlots[pageStart] != -1 && availableSlots[pageStart + 1] != -1) {
			loadMode = 2;
		} else if (availableSlots[pageStart] == -1 && availableSlots[pageStart + 1] == -1) {
			loadMode = 0;
		} else {
			loadMode = 1;
		}
		if (zoneNumber == 1) {
			// The second argument is the position inside the zone. For example,
			// global 12 in zone 4 gives 12 − 12 = 0.
			GameCanvas2.showText("item_zone_1.txt", availableSlots[pageStart] - ZONE_OFFSETS[0], loadMode, 14, 0, 3);
		} else if (zoneNumber == 2) {
			GameCanvas2.showText("item_zone_2.txt", availableSlots[pageStart] - ZONE_OFFSETS[1], loadMode, 14, 0, 3);
		} else if (zoneNumber == 3) {
			GameCanvas2.showText("item_zone_3.txt", availableSlots[pageStart] - ZONE_OFFSETS[2], loadMode, 14, 0, 3);
		} else if (zoneNumber == 4) {
			GameCanvas2.showText("item_zone_4.txt", availableSlots[pageStart] - ZONE_OFFSETS[3], loadMode, 14, 0, 3);
		} else if (zoneNumber == 5) {
			GameCanvas2.showText("item_zone_5.txt", availableSlots[pageStart] - ZONE_OFFSETS[4], loadMode, 14, 0, 3);
		} else if (zoneNumber == 6) {
			GameCanvas2.showText("item_zone_6.txt", availableSlots[pageStart] - ZONE_OFFSETS[5], loadMode, 14, 0, 3);
		} else if (zoneNumber == 7) {
			GameCanvas2.showText("item_zone_7.txt", availableSlots[pageStart] - ZONE_OFFSETS[6], loadMode, 14, 0, 3);
		} else if (zoneNumber == 8) {
			GameCanvas2.showText("item_zone_8.txt", availableSlots[pageStart] - ZONE_OFFSETS[7], loadMode, 14, 0, 3);
		} else if (zoneNumber == 9) {
			GameCanvas2.showText("item_zone_9.txt", availableSlots[pageStart] - ZONE_OFFSETS[8], loadMode, 14, 0, 3);
		}
	}

	/**
	 * 根据选中区域和随机结果确定子阶段。
	 */
	public static final void chooseStage() {
		// Subphase 19 makes processTurn open the dialog even when the zone had no candidates.
		if (choiceCount == 0) {
			MenuController.subPhase = 19;
			return;
		}

		// Zones 6 and 9, and any value not listed, leave subPhase at -1, so no dialog opens.
		switch (selectedZone) {
			case 1:
				if (choiceValue == 2) {
					MenuController.subPhase = 0;
				} else if (choiceValue == 3) {
					MenuController.subPhase = 1;
				} else if (choiceValue == 4) {
					MenuController.subPhase = 2;
				} else if (choiceValue == 5) {
					MenuController.subPhase = 3;
				}
				break;
			case 2:
				if (choiceValue == 2) {
					MenuController.subPhase = 4;
				} else if (choiceValue == 4) {
					MenuController.subPhase = 5;
				} else if (choiceValue == 5) {
					MenuController.subPhase = 6;
				}
				break;
			case 3:
				if (choiceValue == 1) {
					MenuController.subPhase = 18;
				}
				break;
			case 4:
				if (choiceValue == 1) {
					MenuController.subPhase = 7;
				} else if (choiceValue == 2) {
					MenuController.subPhase = 8;
				} else if (choiceValue == 3) {
					MenuController.subPhase = 9;
				}
				break;
			case 5:
				if (choiceValue == 1) {
					MenuController.subPhase = 10;
				} else if (choiceValue == 3) {
					MenuController.subPhase = 11;
				} else if (choiceValue == 4) {
					MenuController.subPhase = 12;
				} else if (choiceValue == 5) {
					MenuController.subPhase = 13;
				}
				break;
			case 7:
				// In zone 7 every drawn value leads to subphase 17.
				MenuController.subPhase = 17;
				break;
			case 8:
				if (choiceValue == 1) {
					MenuController.subPhase = 14;
				} else if (choiceValue == 3) {
					MenuController.subPhase = 15;
				} else if (choiceValue == 4) {
					MenuController.subPhase = 16;
				}
				break;
		}
	}

	/**
	 * 收集指定区域的插槽索引。
	 *
	 * @param zone 区域下标
	 */
	public static final void collectSlots(int zone) {
		// The zone argument is 0-based. For example, zone index 1 with positions 0 and 3 held
		// gives availableSlots {5, 8, -1, ...} and slotCount 2.
		for (int i = 0; i < 8; i++) {
			// Slots not filled below keep -1, which drawPageItem and loadZoneFile read as an empty
			// side.
			availableSlots[i] = -1;
		}
		slotCount = 0;
		for (int i = 0; i < ZONE_SIZES[zone]; i++) {

			if (GameMenu.itemStates[ZONE_OFFSETS[zone] + i] > 0) {
				availableSlots[slotCount] = ZONE_OFFSETS[zone] + i;
				slotCount++;
			}
		}
	}

	/**
	 * 更新导航提示标签。
	 */
	public static final void updateInputHints() {
		switch (screen) {
			// 拼图界面
			case 0:
				// On the board, labels are painted only while a key is awaited (phase 0 or 5) and
				// no popup is open.
				if (!dialogOpen) {
					// 选择时
					if (turnPhase == 0 || turnPhase == 5) {
						GameMenu.paintSoftKeyLabels(-1, 0, 5);
					}
				}
				break;
			case 1:
				// 道具界面
				if (GachaController.itemListOpen) {
					// The gift dialog shows a middle label only while sending is not blocked.
					GameMenu.paintSoftKeyLabels(-1, 2, 5);
				} else if (GachaController.messageType == 0 && GachaController.giftDialogOpen == 1) {
					if (!GameMenu.sendBlocked) {
						GameMenu.paintSoftKeyLabels(-1, 2, 7);
					} else {
						GameMenu.paintSoftKeyLabels(-1, -1, 7);
					}
				} else {
					GameMenu.paintSoftKeyLabels(-1, -1, 7);
				}
				break;
			// 详情页面
			case 3:
				GameMenu.paintSoftKeyLabels(-1, 2, 7);
				break;
			// 区域选择
			case 2:
				GameMenu.paintSoftKeyLabels(-1, -1, 7);
				break;
		}
	}

}
