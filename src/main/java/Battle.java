/**
 * Runs one wave of up to two enemy units per frame through static state shared with GameCanvas,
 * GameCanvas2 and their animation slots. update must be called each frame and keeps a fixed order:
 * reset, spawn, move, state changes, the attack steps, then the falling particles. render draws
 * units only in modes 2 and 3 and always draws the player overlay. Its drawUnits also advances
 * phase, which runAttackSequence reads on the next frame. A wave ends when advanceStates raises
 * GameCanvas.flightReset, and the next update's reset consumes it before spawnWave builds a new
 * wave.
 */
public final class Battle {
	// State for wave progression, movement, and attack timing.
	public static int wave;
	/**
	 * 1 or 2 after spawnWave; 0 means a new wave must be spawned.
	 */
	public static int enemyCount;
	public static int specialCount;
	/**
	 * Pixels baseX moves per advance; chooseAdvance always sets 4, 8 or 12.
	 */
	public static int advanceStep;
	public static int markerY;
	/**
	 * 1-based index of the special unit; 0 means none, so readers subtract 1.
	 */
	public static int specialSlot;
	public static int holdLimit;
	public static int chargeLimit;
	public static int holdCounter;
	public static int totalAdvance;
	public static int endingStep;
	/**
	 * 0 when idle. It is set to 1 when an attack hits a holding special, then rises once per
	 * unpaused draw frame until 4 or more triggers the kill-or-guard check.
	 */
	public static int phase;

	public static int[] unitKinds = new int[2];
	public static int[] savedKind = new int[2];
	/**
	 * Shared x of both units; unit 1 differs from unit 0 only in y.
	 */
	public static int baseX;
	public static int[] unitY = new int[2];
	public static int[] savedX = new int[2];
	public static int[] savedY = new int[2];
	public static int[] unitState = new int[2];
	public static int[] unitPhase = new int[2];
	public static boolean specialActive;
	public static boolean retreating;
	public static boolean endingMode;
	public static boolean attacking;
	public static int attackCount;
	public static boolean guarding;
	public static boolean unitDowngraded;

	/**
	 * Ten falling particles; a starY of 0 marks one not yet placed.
	 */
	private static int[] starKind = new int[10];
	private static int[] starX = new int[10];
	private static int[] starY = new int[10];

	/**
	 * Runs only while GameCanvas.flightReset is set and clears it at the end, so a wave's state is wiped
	 * once per request. Modes 0 and 1 also drop saved attack data; other modes keep it across the
	 * reset.
	 */
	public static final void reset() {
		if (GameCanvas.flightReset) {
			enemyCount = 0;
			advanceStep = 0;
			holdLimit = 0;
			holdCounter = 0;
			specialCount = 0;
			phase = 0;
			baseX = 0;
			for (int i = 0; i < 2; i++) {
				unitY[i] = 0;
				unitPhase[i] = 0;
				// Saved knockout positions and kinds and the slot-1 animation state survive the reset in modes
				// 2 and 3.
				if (GameCanvas.mode == 0 || GameCanvas.mode == 1) {
					savedKind[i] = 0;
					savedX[i] = 0;
					savedY[i] = 0;
					GameCanvas2.slotGrid[1][i].state = 0;
				}
				unitState[i] = 0;
				PzxLoader.startSequence(GameCanvas2.slotGrid[0][i], GameCanvas2.monSprite2, 1, true, 96);
			}
			PzxLoader.startSequence(GameCanvas2.slotGrid[2][1], GameCanvas2.attackSprite, 0, true, 1);
			PzxLoader.startSequence(GameCanvas2.slotGrid[2][2], GameCanvas2.attackSprite, 2, true, 1);
			PzxLoader.startSequence(GameCanvas2.slotGrid[2][3], GameCanvas2.attackSprite, 3, true, 1);
			PzxLoader.startSequence(GameCanvas2.slotGrid[2][4], GameCanvas2.attackSprite, 4, true, 1);
			PzxLoader.startSequence(GameCanvas2.slotList[0], GameCanvas2.attackSprite, 8, true, 96);
			totalAdvance = 0;
			specialSlot = 0;
			specialActive = false;
			markerY = 0;
			endingMode = false;
			endingStep = 0;
			attacking = false;
			attackCount = 0;
			chargeLimit = 0;
			unitDowngraded = false;
			positionPlayer();
			// Clearing the flag last keeps positionPlayer and every field above inside the same
			// one-shot reset.
			GameCanvas.flightReset = false;
		}
	}

	/**
	 * Order matters: reset must come first so that a flightReset raised by advanceStates last
	 * frame zeroes enemyCount before spawnWave checks it.
	 */
	public static final void update() {
		reset();
		spawnWave();
		moveUnits();
		advanceStates();
		runAttackSequence();
		updateStars();
	}

	public static final void render() {
		if (GameCanvas.mode == 2 || GameCanvas.mode == 3) {
			drawUnits();
		}
		drawOverlay();
	}

	/**
	 * yRow1 + 31 minus the height of attack image 10 is the ground row used throughout this class;
	 * the player stands on it at x 213.
	 */
	public static final void positionPlayer() {
		GameCanvas.playerX = 213;
		GameCanvas.playerY = ScreenLayout.yRow1 + 31 - GameCanvas2.attackSprite.images[10].getHeight();
		GameCanvas.playIdleAnimation();
	}

	/**
	 * Acts only while enemyCount is 0, which reset guarantees after each wave. Challenge mode and
	 * waves below 4 get one unit, and later waves get two.
	 */
	public static final void spawnWave() {
		if (enemyCount == 0) {
			if (GameCanvas.challengeMode == 1) {
				enemyCount = 1;
			} else if (wave < 4) {
				enemyCount = 1;
			} else {
				enemyCount = 2;
			}

			// A special appears 60% of the time outside challenge mode. chargeLimit (5 to 14) is
			// set only for one-unit waves. holdLimit is 5 or 10, since randomBelow(2) gives 0 or
			// 1.
			if (Util.randomBelow(100) < 60 && GameCanvas.challengeMode != 1) {
				specialActive = true;
				if (enemyCount == 1) {
					chargeLimit = Util.randomBelow(10) + 5;
				}
				holdLimit = Util.randomBelow(2) * 5 + 5;
			}

			// Waves 2 and 3 make every unit kind 2. From wave 8 on, kind 2 is a random upgrade
			// capped at one per wave by specialCount, which reset zeroes. Challenge mode uses kind
			// 3 only.
			for (int i = 0; i < enemyCount; i++) {
				if (GameCanvas.challengeMode != 1) {
					if (wave < 2) {
						unitKinds[i] = 1;
					} else if (wave < 4) {
						unitKinds[i] = 2;
					} else if (wave < 8) {
						unitKinds[i] = 1;
					} else if (wave < 12) {
						if (Util.randomBelow(100) < 20 && specialCount < 1) {
							unitKinds[i] = 2;
							specialCount++;
						} else {
							unitKinds[i] = 1;
						}
					} else if (wave < 20) {
						if (Util.randomBelow(100) < 40 && specialCount < 1) {
							unitKinds[i] = 2;
							specialCount++;
						} else {
							unitKinds[i] = 1;
						}
					} else if (Util.randomBelow(100) < 60 && specialCount < 1) {
						unitKinds[i] = 2;
						specialCount++;
					} else {
						unitKinds[i] = 1;
					}
				} else {
					unitKinds[i] = 3;
				}

				// Unit 0 starts at x 39 on the ground row; unit 1 is stacked 28 pixels above it.
				if (i == 0) {
					baseX = 39;
					unitY[i] = ScreenLayout.yRow1 + 31 - GameCanvas2.attackSprite.images[10].getHeight();
				} else {
					unitY[i] = unitY[i - 1] - 28;
				}
			}
			chooseAdvance();
			if (specialActive) {
				// randomBelow(enemyCount) + 1 yields 1 or 2 for two units and always 1 for one
				// unit.
				specialSlot = Util.randomBelow(enemyCount) + 1;
			}
		}
	}

	/**
	 * Picks the step by wave band, and two-unit waves 4 to 7 get the slower 4 or 8. Example: wave
	 * 10 gives 8 with a 40% chance, else 12; from wave 20 on it is always 12.
	 */
	public static final void chooseAdvance() {
		if (GameCanvas.challengeMode == 1) {
			advanceStep = 4;
			return;
		}
		if (wave < 2) {
			advanceStep = 4;
			return;
		}
		if (wave < 4) {
			advanceStep = 8;
			return;
		}
		if (wave < 8) {
			if (enemyCount <= 1) {
				if (Util.randomBelow(100) < 50) {
					advanceStep = 8;
				} else {
					advanceStep = 12;
				}
			} else if (Util.randomBelow(100) < 50) {
				advanceStep = 4;
			} else {
				advanceStep = 8;
			}
			return;
		}
		if (wave < 12) {
			if (Util.randomBelow(100) < 40) {
				advanceStep = 8;
			} else {
				advanceStep = 12;
			}
			return;
		}
		if (wave < 20) {
			if (enemyCount <= 1) {
				if (Util.randomBelow(100) < 40) {
					advanceStep = 8;
				} else {
					advanceStep = 12;
				}
			} else if (Util.randomBelow(100) < 50) {
				advanceStep = 8;
			} else {
				advanceStep = 12;
			}
			return;
		}
		advanceStep = 12;
	}

	/**
	 * Only units in states 1 and 2 act. While holdCounter is 0, at most one branch of the chain
	 * below runs per unit per frame, and earlier branches take priority.
	 */
	public static final void moveUnits() {
		for (int i = 0; i < enemyCount; i++) {
			switch (unitState[i]) {
			case 1:
			case 2:
				if (holdCounter == 0) {
					// A unit in phase 1 has been hit. Its spot and kind are saved so
					// drawUnitSprites can draw the knockout where it happened.
					if (unitPhase[i] == 1) {
						savedX[i] = baseX;
						savedKind[i] = unitKinds[i];
						savedY[i] = unitY[i];
					} else if (specialActive && markerY == 0 && specialSlot == 1
							&& chargeLimit * enemyCount <= totalAdvance && chargeLimit != 0) {
						// Reached once totalAdvance hits chargeLimit times enemyCount, for example
						// after 7 advance units when chargeLimit is 7 in a one-unit wave; a
						// chargeLimit of 0 disables it.
						markerY = unitY[0];
					} else if (GameCanvas2.slotGrid[1][i].state == 1) {
						// While the knocked-out slot sits at state 1, each unit behind it drops 28
						// pixels per frame, and the marker follows the special unit.
						for (int k = i + 1; k < enemyCount; k++) {
							unitY[k] += 28;
							if (specialActive && k == specialSlot - 1) {
								markerY = unitY[k];
							}
						}
					} else if (GameCanvas2.slotGrid[1][i].state + 1 == GameCanvas2.monSprite.sprites[0].stepCount
							&& (savedX[i] != 0 || savedY[i] != 0)) {
						// The knockout animation is on its last step, so the saved data is cleared
						// and drawUnitSprites stops drawing it.
						savedKind[i] = 0;
						savedX[i] = 0;
						savedY[i] = 0;
					} else if (GameCanvas2.slotGrid[2][1].finished == 1 && i == 0) {
						// Only unit 0 moves the pair. baseX holds still during a special hit, but
						// totalAdvance still grows by advanceStep / 4, so a step of 12 adds 3.
						if (phase == 0) {
							baseX += advanceStep;
						}
						totalAdvance += advanceStep / 4;
					}
				}
				// The hold counts up only while the special unit's marker sits on the ground row.
				// It stops while the game is paused or during an attack. Reaching holdLimit ends the special.
				if (specialActive && i == specialSlot - 1 && markerY == ScreenLayout.yRow1 + 31 - GameCanvas2.attackSprite.images[10].getHeight()) {
					if (holdCounter >= holdLimit) {
						specialActive = false;
						holdCounter = 0;
					} else if (!Julta.paused && !attacking) {
						holdCounter++;
					}
				}
				break;
			}
		}
	}

	/**
	 * A unit leaves state 0 once the attack slot reaches state 2. In state 1 it plays its
	 * knockout, and for the last unit this ends the wave.
	 */
	public static final void advanceStates() {
		for (int i = 0; i < enemyCount; i++) {
			switch (unitState[i]) {
			case 0:
				if (GameCanvas2.slotGrid[2][1].state == 2) {
					unitState[i] = 1;
				}
				break;
			case 1:
				// Fires while holdCounter is 1, which starts the special's slot at the start of
				// the hold.
				if (holdCounter == 1 && i == specialSlot - 1 && phase == 0 && GameCanvas.challengeMode != 1) {
					PzxLoader.startSequence(GameCanvas2.slotGrid[2][0], GameCanvas2.monSprite, 1, true, 96);
				}
				if (unitPhase[i] == 1) {
					// Phase 1 starts the knockout sequence on the unit's row-1 slot once, and
					// phase 2 records that it has started.
					PzxLoader.startSequence(GameCanvas2.slotGrid[1][i], GameCanvas2.monSprite, 0, true, 1);
					unitPhase[i] = 2;
				} else if (unitPhase[i] == 2 && i == enemyCount - 1 && !endingMode) {
					// Only the last unit's knockout ends the wave, and endingMode blocks it.
					// wave++ shifts the bands used by the next spawn.
					wave++;
					if (GameCanvas.challengeMode == 1 || savedKind[i] == 3 || retreating) {
						// A miracle unit knocked out after the phase scores as in it; only the
						// retreat starts a new phase.
						if (GameCanvas.challengeMode == 1 || savedKind[i] == 3) {
							GameCanvas.passPending = false;
							GameCanvas.passPopup = false;
							GameCanvas.comboPending = true;
							GameCanvas.comboScored = true;
						} else {
							GameCanvas.startCombo();
						}
						GameCanvas.phaseTimer = 0;
					} else {
						GameCanvas.comboPending = false;
						GameCanvas.comboScored = false;
						GameCanvas.passPending = true;
						GameCanvas.passPopup = true;
					}
					// Consumed by reset on the next update.
					GameCanvas.flightReset = true;
				}
				break;
			}
		}
	}

	/**
	 * Fires only when baseX is between 83 and 91 inclusive and attackCount is 1. It turns any unit
	 * still above ground into kind 1 in phase 1.
	 */
	public static final void triggerRetreat() {
		if (91 >= baseX && 83 <= baseX && GameCanvas.challengeMode != 1 && attackCount == 1) {
			retreating = true;
			for (int i = 0; i < enemyCount; i++) {
				if (unitPhase[i] != 1 && unitY[i] < ScreenLayout.yRow1 + 31 - GameCanvas2.attackSprite.images[10].getHeight()) {
					unitPhase[i] = 1;
					unitKinds[i] = 1;
				}
			}
			// Unit 0 becomes kind 1 even when it is on the ground, and the special is dropped.
			unitKinds[0] = 1;
			specialActive = false;
		}
	}

	public static final void runAttackSequence() {
		// GameCanvas.moveTimer drives a three-step attack: 1 resolves the hit, 2 starts the attack
		// sound, 3 ends it. The counter freezes while the game is paused, and step 1 runs only on the
		// frame that reaches it.
		if (attacking && endingStep == 0) {
			if (!Julta.paused) {
				GameCanvas.moveTimer++;
			}
			if (GameCanvas.moveTimer == 1 && !Julta.paused) {
				triggerRetreat();
				GameCanvas.startPlayerAnimation(9, true, 1);
				// Handles only the first unit still in phase 0, then breaks.
				for (int i = 0; i < 2; i++) {
					if (unitPhase[i] == 0) {
						// A hit during the hold targets the special. phase 1 starts its count in
						// drawUnits, and moveTimer jumps to 2 so the next frame reaches 3,
						// skipping the sound step.
						if (specialActive && holdCounter > 0) {
							PzxLoader.startSequence(GameCanvas2.slotGrid[2][0], GameCanvas2.attackSprite, 5, true, 1);
							phase = 1;
							GameCanvas.moveTimer = 2;
							break;
						}
						// Kind 1 is knocked out. Kind 2 drops to kind 1 and recoils in state 2,
						// which also hides the shadow. Kind 3 recoils and scores a hit.
						if (unitKinds[i] == 1) {
							unitPhase[i] = 1;
						} else if (unitKinds[i] == 2) {
							unitKinds[i] = 1;
							unitState[i] = 2;
							unitDowngraded = true;
						} else if (unitKinds[i] == 3) {
							unitState[i] = 2;
							GameCanvas.addHit();
						}
						break;
					}
				}
			} else if (GameCanvas.moveTimer == 2) {
				// Each recoiling unit returns to state 1; the sound is muted in challenge mode and
				// mode 3.
				for (int i = 0; i < 2; i++) {
					if (unitState[i] == 2) {
						unitState[i] = 1;
						if (GameCanvas.challengeMode != 1 && GameCanvas.mode != 3) {
							MusicPlayer.play("mon_attack");
						}
					}
				}
			} else if (GameCanvas.moveTimer == 3) {
				GameCanvas.moveTimer = 0;
				attacking = false;
				if (retreating) {
					retreating = false;
					GameCanvas.playIdleAnimation();
				}
			}
		} else if (phase >= 4) {
			if (!guarding) {
				GameCanvas.killPlayer();
			} else if (GameCanvas2.slotGrid[2][1].finished == 1) {
				phase = 0;
				specialActive = false;
				holdCounter = 0;
				guarding = false;
			}
		}
	}

	/**
	 * The respawn bound L is yRow1 minus the heights of images 10 and 2. A particle is placed when
	 * it is unplaced or past L, with kinds 0, 1 and 2 at 20%, 40% and 40%. The kind plus 2 gives a
	 * fall speed of 2, 3 or 4 per frame.
	 */
	public static final void updateStars() {
		for (int i = 0; i < 10; i++) {
			if (starY[i] == 0 || starY[i] >= ScreenLayout.yRow1 - GameCanvas2.attackSprite.images[10].getHeight() - GameCanvas2.attackSprite.images[2].getHeight()) {
				if (Util.randomBelow(100) < 20) {
					starKind[i] = 0;
				} else if (Util.randomBelow(100) < 50) {
					starKind[i] = 1;
				} else {
					starKind[i] = 2;
				}
				starX[i] = Util.randomBelow(GameCanvas2.screenWidth - GameCanvas2.attackSprite.images[2].getWidth());
				// First placement scatters a particle above the top with randomBelow(L / 2) - L /
				// 2, so an L of 100 gives -50 to -1; an L below 2 makes randomBelow divide by
				// zero. Later respawns start at 0 and fall from the top.
				if (starY[i] == 0) {
					starY[i] = Util.randomBelow((ScreenLayout.yRow1 - GameCanvas2.attackSprite.images[10].getHeight() - GameCanvas2.attackSprite.images[2].getHeight()) / 2)
							- (ScreenLayout.yRow1 - GameCanvas2.attackSprite.images[10].getHeight() - GameCanvas2.attackSprite.images[2].getHeight()) / 2;
				} else {
					starY[i] = 0;
				}
			}
			// Horizontal drift of -1, 0 or +1 per frame.
			starX[i] += Util.randomBelow(3) - 1;
			starY[i] += starKind[i] + 2;
		}
	}

	/**
	 * The attack slots follow baseX at the player's y until slot 1 of row 2 finishes; each of
	 * slots 2 to 4 is skipped once it has finished.
	 */
	public static final void drawUnits() {
		SpriteSet sprite = null;

		if (GameCanvas.mode == 2) {
			drawShadow();
		}
		if (GameCanvas2.slotGrid[2][1].finished != 1) {
			GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[2][1], GameCanvas2.attackSprite, baseX, GameCanvas.playerY, 0, 1);
			for (int i = 0; i < 3; i++) {
				if (GameCanvas2.slotGrid[2][i + 2].finished != 1) {
					GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[2][i + 2], GameCanvas2.attackSprite, baseX, GameCanvas.playerY, 2 + i, 1);
				}
			}
		}

		if (!endingMode) {
			drawUnitSprites(sprite);
			// Kind picks the sprite set: kinds 2 and 3 have their own, and any other kind uses
			// monSprite.
			for (int i = 0; i < enemyCount; i++) {
				if (unitKinds[i] == 2) {
					sprite = GameCanvas2.monSprite2;
				} else if (unitKinds[i] == 3) {
					sprite = GameCanvas2.monSprite3;
				} else {
					sprite = GameCanvas2.monSprite;
				}
				switch (unitState[i]) {
				case 1:
					// A unit hit into phase 2 is not drawn here, because drawUnitSprites draws it
					// from the saved data. 1 + i % 3 gives sequence 1 or 2.
					if (unitPhase[i] <= 1) {
						GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[0][i], sprite, baseX, unitY[i], 1 + (i % 3), 96);
					}
					break;
				case 2:
					PzxLoader.paintFrame(sprite, baseX, unitY[i], 2);
					// Kind 3 also paints frame 13 halfway to the player: baseX 39 gives (39 + 213)
					// / 2 = 126.
					if (unitKinds[i] == 3) {
						PzxLoader.paintFrame(sprite, (baseX + 213) / 2, ScreenLayout.yRow1 + 31 - GameCanvas2.attackSprite.images[10].getHeight(), 13);
					}
					break;
				}
			}

			// The special overlay sits 28 pixels above unit 0 and bobs one pixel by frame parity.
			// phase rises only here, so it counts drawn frames, not updates.
			if (specialSlot > 0 && unitState[specialSlot - 1] == 1 && (holdCounter >= 1 || phase > 0)) {
				if (phase > 0) {
					GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[2][0], GameCanvas2.attackSprite, baseX, unitY[0] - 28 - GameCanvas.frameCount % 2, 5, 1);
					if (!Julta.paused) {
						phase++;
					}
					if (phase == 4) {
						PzxLoader.paintFrame(GameCanvas2.monSprite, (213 + baseX) / 2, ScreenLayout.yRow1 + 31 - GameCanvas2.attackSprite.images[10].getHeight(), 13);
					}
				} else {
					GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[2][0], GameCanvas2.attackSprite, baseX, unitY[0] - 28 - GameCanvas.frameCount % 2, 1, 96);
				}
			}
		}

		// While retreating, frames 1 and 2 of the attack sprite follow moveTimer steps 1 and 2.
		if (retreating) {
			if (GameCanvas.moveTimer == 1) {
				PzxLoader.paintFrame(GameCanvas2.attackSprite, baseX, GameCanvas.playerY, 1);
			} else if (GameCanvas.moveTimer == 2) {
				PzxLoader.paintFrame(GameCanvas2.attackSprite, baseX, GameCanvas.playerY, 2);
			}
		}
	}

	public static final void drawShadow() {
		int shadowY = ScreenLayout.yRow1 + 31 - GameCanvas2.attackSprite.images[10].getHeight() - GameCanvas2.attackSprite.images[11].getHeight();
		// The shadow shows only up to baseX 91, the top of the retreat window. It is hidden after
		// a downgrade or while two units share a y. frameCount % 4 / 2 bobs it by 0, 0, 1, 1.
		if (!retreating && GameCanvas.challengeMode != 1 && 91 >= baseX && (enemyCount != 2 || unitY[1] != unitY[0]) && !unitDowngraded) {
			PzxLoader.updateSequence(GameCanvas2.slotList[0], GameCanvas2.attackSprite, 68, shadowY - GameCanvas.frameCount % 4 / 2, 7, 96);
		}
	}

	/**
	 * endingStep also advances while drawing. On frame 5 the player dies and three slots are moved 4
	 * states on; drawOverlay stops drawing the player from then on.
	 */
	public static final void drawEnding() {
		if (!Julta.paused) {
			endingStep++;
		}
		// Steps 1 to 4 each paint frame 13 at a different ground x, one step per frame.
		if (endingStep == 1) {
			PzxLoader.paintFrame(GameCanvas2.monSprite, 142, ScreenLayout.yRow1 + 31 - GameCanvas2.attackSprite.images[10].getHeight(), 13);
		} else if (endingStep == 2) {
			PzxLoader.paintFrame(GameCanvas2.monSprite, 71, ScreenLayout.yRow1 + 31 - GameCanvas2.attackSprite.images[10].getHeight(), 13);
		} else if (endingStep == 3) {
			PzxLoader.paintFrame(GameCanvas2.monSprite, GameCanvas2.monSprite.images[17].getWidth(), ScreenLayout.yRow1 + 31 - GameCanvas2.attackSprite.images[10].getHeight(), 13);
		} else if (endingStep == 4) {
			PzxLoader.paintFrame(GameCanvas2.monSprite, 240, ScreenLayout.yRow1 + 31 - GameCanvas2.attackSprite.images[10].getHeight(), 13);
		} else if (endingStep == 5) {
			GameCanvas.drawPlayerPose(GameCanvas.playerX, GameCanvas.playerY, 2);
			GameCanvas.killPlayer();
			GameCanvas2.playerSlot.state += 4;
			GameCanvas2.playerHeadSlot.state += 4;
			GameCanvas2.playerEffectSlot.state += 4;
		}
	}

	public static final void drawOverlay() {
		// drawEnding runs before the check below, so the kill at step 5 also hides the player on
		// that same frame.
		if (endingMode) {
			drawEnding();
		}
		if (endingStep != 5) {
			// The player is drawn in modes 0, 2 and 3: pose 9 during an attack and idle pose 0
			// otherwise, with the guard effect on top.
			if (GameCanvas.mode < 4 && GameCanvas.mode != 1) {
				if (attacking) {
					GameCanvas.drawPlayerAnimation(GameCanvas.playerX, GameCanvas.playerY, 9, 1);
				} else {
					GameCanvas.drawPlayerAnimation(GameCanvas.playerX, GameCanvas.playerY, 0, 96);
				}
				if (guarding) {
					GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[2][1], GameCanvas2.attackSprite, GameCanvas.playerX, GameCanvas.playerY, 6, 1);
				}
			}
		}
	}

	/**
	 * The sprite parameter is always overwritten per slot. A slot is drawn only when it has a
	 * saved position or a saved kind of 3.
	 */
	public static final void drawUnitSprites(SpriteSet sprite) {
		for (int i = 0; i < 2; i++) {
			if (savedKind[i] == 2) {
				sprite = GameCanvas2.monSprite2;
			} else if (savedKind[i] == 3) {
				sprite = GameCanvas2.monSprite3;
			} else {
				sprite = GameCanvas2.monSprite;
			}
			if (savedX[i] != 0 || savedY[i] != 0 || savedKind[i] == 3) {
				// Frame 13 marks the spot halfway between the saved x and the player, but only
				// while the knockout slot is still at state 0 and the ending is not running.
				if (GameCanvas2.slotGrid[1][i].state == 0 && !endingMode) {
					PzxLoader.paintFrame(sprite, (savedX[i] + 213) / 2, ScreenLayout.yRow1 + 31 - GameCanvas2.attackSprite.images[10].getHeight(), 13);
				}
				GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[1][i], sprite, savedX[i], savedY[i], 0, 1);
			}
			// Checked on every draw, so the sound is requested on each frame the row-1 slot is at
			// state 2.
			if (GameCanvas2.slotGrid[1][i].state == 2 && GameCanvas.challengeMode != 1 && GameCanvas.mode != 3) {
				MusicPlayer.play("mon_attack");
			}
		}
	}
}
