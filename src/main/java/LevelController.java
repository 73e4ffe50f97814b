/**
 * Runs a side-scrolling stage of three stacks of tiled blocks that are recycled in a ring.
 * initLevel lays the stacks out from right to left. While a move is active, updateLevel shifts
 * every stack right by jumpDistance each frame, and drawLevel paints the ground strip, the blocks
 * and the player. Each frame the active stack is tested for a landing (checkLanding) and for an
 * all-blocks match (checkMatch, checkBonus); the result left in GameCanvas.matchResult decides in
 * checkFinish whether challenge mode starts. When a stack reaches x 240, checkFinish rebuilds it,
 * passes control to the next stack and re-places the rest leftward. initLevel only does work while
 * GameCanvas.skyReset is set, and it clears that flag.
 */
public final class LevelController
{
  // Tile tables per block count: row is the block in the stack, column is the roll.
  public static final byte[][] patternOne = new byte[][] {
      {
          44, 43, 44, 43, 44, 43, 44, 43, 44, 43
      }
  };
  public static final byte[][] patternTwo = new byte[][] {
      {
          6, 11, 6, 12, 26, 29, 14, 34, 3, 23
      },
      {
          11, 6, 26, 7, 6, 4, 34, 14, 23, 3
      }
  };
  public static final byte[][] patternThree = new byte[][] {
      {
          8, 13, 20, 21, 21, 16, 6, 30, 24, 14
      },
      {
          13, 20, 13, 16, 19, 19, 35, 25, 9, 30
      },
      {
          20, 8, 8, 12, 16, 21, 18, 14, 4, 14
      }
  };
  public static final byte[][] patternFour = new byte[][] {
      {
          22, 13, 33, 33, 32, 3, 38, 14, 4, 35
      },
      {
          20, 17, 8, 8, 36, 3, 26, 10, 24, 15
      },
      {
          17, 20, 33, 8, 39, 23, 15, 34, 9, 26
      },
      {
          13, 22, 8, 33, 7, 23, 35, 25, 29, 38
      }
  };
  /**
   * Every table has ten columns, so the roll taken from patternOne's row length is a valid column
   * in whichever table fillTiles picks; each table has as many rows as its block count.
   */
  public static final byte[][] patternFive = new byte[][] {
      {
          4, 8, 13, 19, 18, 10, 4, 9, 9, 18
      },
      {
          29, 22, 17, 39, 38, 25, 4, 24, 29, 38
      },
      {
          9, 20, 20, 27, 15, 14, 24, 4, 4, 15
      },
      {
          29, 17, 22, 39, 38, 25, 24, 24, 29, 38
      },
      {
          4, 13, 8, 19, 18, 5, 9, 4, 9, 18
      }
  };
  /**
   * Counts stacks finished outside challenge mode; chooseType and chooseCount compare it with 1,
   * 6, 10 and 25 to build harder stacks.
   */
  public static int progress = 0;
  /**
   * Frames since the current move began; initLevel and checkFinish reset it, and frame 1 is when
   * updateLevel runs the single-block probe and checkBonus.
   */
  public static int moveFrames = 0;
  /**
   * Per-frame shift: half of the active stack's span plus its 50-pixel gap, plus one. checkLanding
   * also uses it as the width of the landing window ahead of playerX.
   */
  public static int jumpDistance = 0;
  public static int nextType = 0;
  public static int activeIndex = 0;
  public static int roll = 0;
  public static int moveCount = 0;
  public static int scrollOffset = 0;
  public static int[] blockTypes = new int[3];
  public static int[] blockCounts = new int[3];
  public static int[] blockPositions = new int[3];
  public static int[] blockWidths = new int[3];
  /**
   * For type 1 stacks, each block's sprite sequence, which is the pattern value plus 1; one row
   * per stack, up to five blocks.
   */
  public static int[][] blockTiles = new int[3][5];
  public static boolean bonusReady = false;
  public static boolean landed = false;
  public static boolean active = false;

  public static final void initLevel()
  {
    if (GameCanvas.skyReset)
    {
      // Stack 2 is parked at 240 so that placeBlock(0), which measures from stack 2, has an edge
      // to start from; placeBlock(2) later overwrites it.
      blockPositions[2] = 240;
      for (int stack = 0; stack < 3; stack++)
      {
        chooseType(stack);
        chooseCount(stack);
        fillTiles(stack);
        placeBlock(stack);
      }
      nextType = blockTypes[0];
      activeIndex = 0;
      // Example: width 20 and count 2 give stack 0 at 240 - 50 - 40 = 150 and jumpDistance (40 +
      // 50) / 2 + 1 = 46.
      jumpDistance = (blockWidths[0] * blockCounts[0] + 50) / 2 + 1;
      bonusReady = false;
      positionPlayer();
      GameCanvas.stageTimer = 0;
      GameCanvas.skyReset = false;
      moveFrames = 0;
    }
  }

  public static final void updateLevel()
  {
    GameCanvas.updateStageTimer();
    checkMatch();
    // Stacks move only while a move is running and before a landing; the player animation below
    // updates in every case.
    if ((active) && (!landed))
    {
      // Frame counters only advance while Julta.paused is false, so they hold still in that
      // state.
      if (!Julta.paused) {
        moveFrames += 1;
      }
      for (int stack = 0; stack < 3; stack++) {
        blockPositions[stack] += jumpDistance;
      }
      checkLanding();
      // A single-block stack gets one extra probe on the first frame: the stack is pushed a second
      // jumpDistance and tested, then pulled back unless it landed.
      if ((moveFrames == 1) && (blockCounts[activeIndex] == 1))
      {
        blockPositions[activeIndex] += jumpDistance;
        checkLanding();
        if (!landed) {
          blockPositions[activeIndex] -= jumpDistance;
        }
      }
      if (moveFrames == 1) {
        checkBonus();
      }
      checkFinish();
      scrollBackground();
    }
    updatePlayerAnim();
  }

  public static final void drawLevel()
  {
    drawBackground();
    drawBlocks();
    drawPlayer();
    GameCanvas.drawTimeWarning();
  }

  /**
   * Below progress 6 every stack is type 1. After that, type 2 comes when Util.randomBelow(100) is
   * at least 90 (up to progress 24) or at least 80. All blocks in a stack share the width of image
   * 26 (type 1) or image 25 (type 2).
   */
  public static final void chooseType(int stack)
  {
    if (progress < 6) {
      blockTypes[stack] = 1;
    } else if (progress < 25)
    {
      if (Util.randomBelow(100) < 90) {
        blockTypes[stack] = 1;
      } else {
        blockTypes[stack] = 2;
      }
    }
    else if (Util.randomBelow(100) < 80) {
      blockTypes[stack] = 1;
    } else {
      blockTypes[stack] = 2;
    }
    if (blockTypes[stack] == 1) {
      blockWidths[stack] = GameCanvas2.skySprite.images[26].getWidth();
    } else {
      blockWidths[stack] = GameCanvas2.skySprite.images[25].getWidth();
    }
  }

  /**
   * At progress 0, stacks 0 and 1 get one block and stack 2 gets two; up to progress 5 the count
   * is 2; from 6 to 9 type 1 takes 2 plus Util.randomBelow(2) and type 2 takes 2; from 10 to 24
   * type 1 takes 2 plus Util.randomBelow(3) and type 2 takes 3; from 25 type 1 takes 3 plus
   * Util.randomBelow(3) and type 2 takes 4.
   */
  public static final void chooseCount(int stack)
  {
    if ((progress < 1) && (stack < 2))
    {
      blockCounts[stack] = 1;
      return;
    }
    if (progress < 6)
    {
      blockCounts[stack] = 2;
      return;
    }
    if (progress < 10)
    {
      if (blockTypes[stack] == 1) {
        blockCounts[stack] = (Util.randomBelow(2) + 2);
      } else {
        blockCounts[stack] = 2;
      }
    }
    else
    {
      if (progress < 25)
      {
        if (blockTypes[stack] == 1) {
          blockCounts[stack] = (Util.randomBelow(3) + 2);
        } else {
          blockCounts[stack] = 3;
        }
        return;
      }
      if (blockTypes[stack] == 1) {
        blockCounts[stack] = (Util.randomBelow(3) + 3);
      } else {
        blockCounts[stack] = 4;
      }
    }
  }

  /**
   * A type 1 stack takes one roll for all its blocks, so they read the same column of the table
   * for their count. Type 2 blocks use sequences 0, 1, 2 and so on by position. Each block's slot
   * is restarted on its sequence.
   */
  public static final void fillTiles(int stack) {
    if (blockTypes[stack] == 1) {
      roll = Util.randomBelow(patternOne[0].length);
      for (int block = 0; block < blockCounts[stack]; block++)
      {
        if (blockCounts[stack] == 1) {
          blockTiles[stack][block] = (patternOne[block][roll] + 1);
        }
        else if (blockCounts[stack] == 2) {
          blockTiles[stack][block] = (patternTwo[block][roll] + 1);
        }
        else if (blockCounts[stack] == 3) {
          blockTiles[stack][block] = (patternThree[block][roll] + 1);
        }
        else if (blockCounts[stack] == 4) {
          blockTiles[stack][block] = (patternFour[block][roll] + 1);
        }
        else
          blockTiles[stack][block] = (patternFive[block][roll] + 1);
        PzxLoader.startSequence(GameCanvas2.slotGrid[stack][block], GameCanvas2.skySprite, blockTiles[stack][block], true, 96);
      }
    }
    else {
      for (int block = 0; block < blockCounts[stack]; block++) {
        PzxLoader.startSequence(GameCanvas2.slotGrid[stack][block], GameCanvas2.skySprite, 0 + block, true, 96);
      }
    }
  }

  /**
   * Sets a stack's right edge 50 pixels left of the left edge of the stack before it in ring
   * order. Callers pass up to activeIndex + 2, so the modulo wraps: with activeIndex 2,
   * placeBlock(3) sets stack 0 from stack 2, then placeBlock(4) sets stack 1 from stack 0. That is
   * why the calls come in that order.
   */
  public static final void placeBlock(int stack)
  {
    blockPositions[(stack % 3)] = 
      (blockPositions[((stack - 1 + 3) % 3)] - 50 - blockCounts[(stack % 3)] * 
      blockWidths[(stack % 3)]);
  }

  public static final void positionPlayer() {
    GameCanvas.playerX = 215;
    // The ground line is 31 plus the height of image 23 plus 164; checkLanding and drawBackground
    // use the same sum.
    GameCanvas.playerY = (31 + GameCanvas2.skySprite.images[23].getHeight() + 164);
    GameCanvas.playIdleAnimation();
  }

  /**
   * bonusReady is true only when no move is running, challenge mode is off, and the active stack
   * is type 1 with two or more blocks, each showing a frame value (imageCount of its sequence at
   * the slot's state) of 10 or 11. The first block outside that range breaks the loop.
   */
  public static final void checkMatch() {
    int match = 0;
    if ((GameCanvas.challengeMode == 1) || (active) || 
      (blockTypes[activeIndex] != 1) || (blockCounts[activeIndex] <= 1)) {
      bonusReady = false;
      return;
    }
    for (int block = 0; block < blockCounts[activeIndex]; block++)
      if ((GameCanvas2.skySprite.sprites[blockTiles[activeIndex][block]].imageCount[GameCanvas2.slotGrid[activeIndex][block].state] >= 10) && 
        (GameCanvas2.skySprite.sprites[blockTiles[activeIndex][block]].imageCount[GameCanvas2.slotGrid[activeIndex][block].state] <= 11)) { match = 1;
      }
      else {
        match = 2; break;
      }
    bonusReady = false;
    if (match == 1)
      bonusReady = true;
  }

  public static final void checkLanding()
  {
    // In challenge mode, or while matchResult is 3, no landing is detected.
    if ((GameCanvas.challengeMode == 1) || (GameCanvas.matchResult == 3)) {
      return;
    }
    // Blocks are tried from the last back to the first. A block counts when it overlaps
    // playerX..playerX + jumpDistance and shows a landable value: 13 to 16 for type 1, 7 or 8 for
    // type 2. The stack is then snapped so that block's right edge sits on playerX; for example,
    // block 1 of width 20 with playerX 215 puts the stack at 175.
    for (int block = blockCounts[activeIndex] - 1; block > -1; block--)
      if ((blockPositions[activeIndex] + (block + 1) * blockWidths[activeIndex] >= 
        GameCanvas.playerX) && 
        (blockPositions[activeIndex] + block * blockWidths[activeIndex] <= 
        GameCanvas.playerX + jumpDistance) && (
        ((blockTypes[activeIndex] == 1) && (GameCanvas2.skySprite.sprites[blockTiles[activeIndex][block]].imageCount[GameCanvas2.slotGrid[activeIndex][block].state] >= 13) && (GameCanvas2.skySprite.sprites[blockTiles[activeIndex][block]].imageCount[GameCanvas2.slotGrid[activeIndex][block].state] <= 16)) || 
        ((blockTypes[activeIndex] == 2) && ((GameCanvas2.skySprite.sprites[(0 + block)].imageCount[GameCanvas2.slotGrid[activeIndex][block].state] == 7) || (GameCanvas2.skySprite.sprites[(0 + block)].imageCount[GameCanvas2.slotGrid[activeIndex][block].state] == 8)))))
      {
        landed = true;
        GameCanvas.playerY = (31 + GameCanvas2.skySprite.images[23].getHeight() + 164);
        blockPositions[activeIndex] = (GameCanvas.playerX - (block + 1) * blockWidths[activeIndex]);
        placeBlock(activeIndex + 1);
        placeBlock(activeIndex + 2);
        return;
      }
  }

  /**
   * Runs only on frame 1 of a move, for a type 1 active stack of two or more blocks, outside
   * challenge mode and while matchResult is not 3.
   */
  public static final void checkBonus()
  {
    if ((GameCanvas.challengeMode == 1) || (GameCanvas.matchResult == 3) || 
      (blockTypes[activeIndex] != 1) || (blockCounts[activeIndex] <= 1)) {
      return;
    }
    // Any block outside frames 10..11 sets matchResult to 2, and once it is 2 it stays 2. So matchResult
    // ends at 1 only if every block matches.
    for (int block = 0; block < blockCounts[activeIndex]; block++)
    {
      if ((GameCanvas2.skySprite.sprites[blockTiles[activeIndex][block]].imageCount[GameCanvas2.slotGrid[activeIndex][block].state] < 10) || 
        (GameCanvas2.skySprite.sprites[blockTiles[activeIndex][block]].imageCount[GameCanvas2.slotGrid[activeIndex][block].state] > 11) || 
        (GameCanvas.matchResult == 2)) {
        GameCanvas.matchResult = 2; continue;
      }
      GameCanvas.matchResult = 1;
    }
  }

  /**
   * Only the first stack at x 240 or beyond is handled per call, because the branch returns.
   * Example: stack 0 passes, so stack 1 becomes active with its right edge at 240 - 50 = 190.
   * placeBlock(2) then puts stack 2 behind it, and placeBlock(3) puts the rebuilt stack 0 furthest
   * left.
   */
  public static final void checkFinish()
  {
    for (int stack = 0; stack < 3; stack++) {
      if (blockPositions[stack] >= 240)
      {
        if (stack == 2) {
          nextType = blockTypes[0];
          activeIndex = 0;
        }
        else {
          nextType = blockTypes[(stack + 1)];
          activeIndex = (stack + 1);
        }
        if (GameCanvas.challengeMode != 1) {
          progress += 1;
        }
        chooseType(stack);
        chooseCount(stack);
        fillTiles(stack);
        // The span of the new active stack, as in the initLevel formula.
        jumpDistance = ((blockCounts[activeIndex] * blockWidths[activeIndex] + 50) / 2 + 
          1);
        blockPositions[activeIndex] = 
          (240 - (blockCounts[activeIndex] * blockWidths[activeIndex] + 50));
        placeBlock(activeIndex + 1);
        placeBlock(activeIndex + 2);

        active = false;
        GameCanvas.moveTimer = 0;
        moveFrames = 0;
        GameCanvas.frameCount = 0;

        // A matchResult of 1 or 3 at finish switches into challenge mode and sets up the score event.
        if (((GameCanvas.matchResult == 1) || (GameCanvas.matchResult == 3))
          && (GameCanvas.challengeMode != 1))
        {
          GameCanvas.passPending = false;
          GameCanvas.passPopup = false;
          GameCanvas.comboPending = true;
          GameCanvas.comboScored = true;
          GameCanvas.challengeMode = 1;
          GameCanvas.phaseTimer = 0;
        } else if (GameCanvas.challengeMode != 1)
        {
          // Outside challenge mode, any other result marks a pass instead; in challenge mode
          // neither branch changes these flags.
          GameCanvas.comboPending = false;
          GameCanvas.comboScored = false;
          GameCanvas.passPending = true;
          GameCanvas.passPopup = true;
        }
        // Cleared after being read, so each stack starts with no result.
        GameCanvas.matchResult = 0;

        // The finish that has just switched into challenge mode also reaches addHit.
        if (GameCanvas.challengeMode == 1) {
          GameCanvas.addHit();
        }
        GameCanvas.playIdleAnimation();
        GameCanvas.stageTimer = 0;
        return;
      }
    }
  }

  /**
   * Each frame the strip moves by jumpDistance % w - w, with w the width of image 2. Once it falls
   * below -w, Java's sign-keeping remainder folds it back. Example: w 30 and jumpDistance 46 give
   * 16 - 30 = -14 per frame, and -44 folds to -14.
   */
  public static final void scrollBackground() {
    scrollOffset += jumpDistance % GameCanvas2.skySprite.images[2].getWidth() - 
      GameCanvas2.skySprite.images[2].getWidth();
    if (scrollOffset < -GameCanvas2.skySprite.images[2].getWidth())
      scrollOffset %= GameCanvas2.skySprite.images[2].getWidth();
  }

  /**
   * checkFinish resets moveTimer to 0, so tick 1 starts an animation once per move or rest:
   * sequence 10 after a scored combo or 21 otherwise while active, and the idle loop 0 with 96
   * when not.
   */
  public static final void updatePlayerAnim()
  {
    if (!Julta.paused)
      GameCanvas.moveTimer += 1;
    if (GameCanvas.moveTimer == 1) {
      if (active) {
        if (GameCanvas.comboScored)
          GameCanvas.startPlayerAnimation(10, true, 1);
        else
          GameCanvas.startPlayerAnimation(21, true, 1);
      }
      else {
        GameCanvas.startPlayerAnimation(0, true, 96);
      }
    }
    // While active, the player is drawn 43 pixels above 31 plus yRow1, or 86 when the active stack
    // is type 2 outside challenge mode.
    if (active)
      if ((nextType == 2) && (GameCanvas.challengeMode != 1))
        GameCanvas.playerY = (31 + ScreenLayout.yRow1 - 86);
      else
        GameCanvas.playerY = (31 + ScreenLayout.yRow1 - 43);
  }

  public static final void drawBackground()
  {
    if (GameCanvas.challengeMode == 1) {
      return;
    }
    // Draws 240 / w + 2 copies of image 2 from scrollOffset, bottom-aligned to the ground line;
    // the two extra copies fill the gap a negative offset leaves.
    for (int tile = 0; tile < 240 / GameCanvas2.skySprite.images[2].getWidth() + 
      2; tile++)
      PzxLoader.paintImage(GameCanvas2.skySprite, 0 + scrollOffset + tile * 
        GameCanvas2.skySprite.images[2].getWidth(), 31 + GameCanvas2.skySprite.images[23].getHeight() + 164 - GameCanvas2.skySprite.images[2].getHeight(), 2);
  }

  public static final void drawBlocks()
  {
    for (int stack = 0; stack < 3; stack++) {
      for (int block = 0; block < blockCounts[stack]; block++) {
        // In challenge mode blocks show fixed frames instead of their sequences, switching to the
        // other frame on even ticks once phaseTimer passes 40.
        if (GameCanvas.challengeMode == 1) {
          if (blockTypes[stack] == 1)
            if ((GameCanvas.phaseTimer > 40) && (GameCanvas.phaseTimer % 2 == 0))
              PzxLoader.paintFrame(GameCanvas2.skySprite, 
                blockPositions[stack] + blockWidths[stack] * block, 31 + GameCanvas2.skySprite.images[23].getHeight(), 22);
            else
              PzxLoader.paintFrame(GameCanvas2.skySprite, 
                blockPositions[stack] + blockWidths[stack] * block, 31 + GameCanvas2.skySprite.images[23].getHeight(), 20);
          else if ((GameCanvas.phaseTimer > 40) && (GameCanvas.phaseTimer % 2 == 0))
            PzxLoader.paintFrame(GameCanvas2.skySprite, 
              blockPositions[stack] + blockWidths[stack] * block, 31, 2);
          else
            PzxLoader.paintFrame(GameCanvas2.skySprite, 
              blockPositions[stack] + blockWidths[stack] * block, 31, 21);
        }
        else {
          if (blockTypes[stack] == 1) {
            GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[stack][block], GameCanvas2.skySprite, 
              blockPositions[stack] + blockWidths[stack] * block, 
              31 + GameCanvas2.skySprite.images[23].getHeight(), blockTiles[stack][block], 96);
            // The crash sound plays while an active type 1 block shows value 14, only in mode 2
            // and outside challenge mode.
            if ((stack == activeIndex) && 
              (GameCanvas2.skySprite.sprites[blockTiles[stack][block]].imageCount[GameCanvas2.slotGrid[stack][block].state] == 14) && 
              (GameCanvas.challengeMode != 1) && (GameCanvas.mode == 2))
              MusicPlayer.play("block_crash");
          }
          else {
            GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[stack][block], GameCanvas2.skySprite, 
              blockPositions[stack] + blockWidths[stack] * block, 31, 
              0 + block, 96);
            if ((stack == activeIndex) && (GameCanvas2.slotGrid[stack][block].state == 3) && 
              (GameCanvas.challengeMode != 1) && (GameCanvas.mode == 2)) {
              MusicPlayer.play("block_long");
            }
          }
        }
      }
      // Runs once per stack, after that stack's blocks.
      GameCanvas.drawStageMarkers();
    }
  }

  public static final void drawPlayer() {
    // Nothing is drawn in mode 1 or in modes 4 and above. Otherwise the sequence choice matches
    // updatePlayerAnim.
    if ((GameCanvas.mode >= 4) || (GameCanvas.mode == 1)) {
      return;
    }
    if (active) {
      if (GameCanvas.comboScored)
        GameCanvas.drawPlayerAnimation(GameCanvas.playerX, GameCanvas.playerY, 10, 1);
      else
        GameCanvas.drawPlayerAnimation(GameCanvas.playerX, GameCanvas.playerY, 21, 1);
    }
    else
      GameCanvas.drawPlayerAnimation(GameCanvas.playerX, GameCanvas.playerY, 0, 96);
  }
}
