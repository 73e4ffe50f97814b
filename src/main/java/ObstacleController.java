/**
 * Runs an avoidance stage in which clouds drift left and a striped backdrop drops in jumps with a
 * small bounce. Up to three enemies in GameCanvas2.slotGrid row 0 play catSprite sequences, and
 * these can kill the player. Each frame, updateStage runs clouds and scroll first, then wave
 * start, enemy updates, the spawn timer and the hazard, and the player animation last. spawnState
 * links these steps: it is 0 while a wave waits or runs, 1 once spawnHazard has cut the wave to
 * one enemy, and 2 when that enemy's sequence ends, after which startWave starts a new wave.
 * initStage only runs while GameCanvas.avoidReset is set, and it clears that flag.
 */
public final class ObstacleController
{
  /**
   * Difficulty level read by updateScroll, startWave, chooseSpawnType, updateEnemies and
   * spawnEnemies.
   */
  public static int stage = 0;
  public static int[] xPositions = new int[3];
  public static int[] yPositions = new int[3];
  public static int enemyCount = 0;
  /**
   * Set once a slot's first sequence finishes; only later finishes can clear the roll or kill the
   * player.
   */
  public static boolean[] activated = new boolean[3];
  /**
   * Per-slot roll; 0 means updateEnemies draws a new one on its next pass.
   */
  public static int[] rolls = new int[3];
  public static int[] phases = new int[3];
  public static boolean spawned = false;
  public static int pendingIndex = 0;
  public static int spawnDelay = 0;
  public static int spawnTimer = 0;
  public static int spawnState = 0;
  public static int[] enemyAnims = new int[3];
  public static boolean jumping = false;
  /**
   * Pixels dropped so far in the current jump, in steps of 40 up to stepHeight.
   */
  public static int baseY = 0;
  public static int currentY = 0;
  public static int offsetY = 0;
  /**
   * Player Y: two steps below offsetY, plus the bounce offset.
   */
  public static int restY = 0;
  public static int stepHeight = 0;
  public static int shape = 0;
  public static int jumpPhase = 0;
  public static int[] cloudTypes = new int[5];
  public static int[] cloudX = new int[5];
  public static int[] cloudY = new int[5];
  public static int[] cloudSpeed = new int[5];
  public static boolean falling = false;

  public static final void initStage() {
    if (GameCanvas.avoidReset) {
      randomizeClouds();
      jumpPhase = 0;
      jumping = false;
      baseY = 0;
      shape = 0;
      updateScroll();
      for (int index = 0; index < 3; index++) {
        // Enemies start three steps below the backdrop offset that updateScroll has just chosen.
        yPositions[index] = (31 + offsetY + stepHeight * 3);
        activated[index] = false;
        rolls[index] = 0;
        phases[index] = 0;
      }
      // chooseSpawnType below replaces this count according to stage.
      enemyCount = 1;
      spawnState = 0;
      xPositions[0] = 120;
      xPositions[1] = 80;
      xPositions[2] = 160;
      activated[0] = true;
      spawned = false;
      pendingIndex = 0;
      spawnTimer = 0;
      chooseSpawnType();
      resetPlayer();

      GameCanvas.avoidReset = false;
    }
  }

  public static final void updateStage()
  {
    moveClouds();
    updateScroll();
    startWave();
    updateEnemies();
    tickSpawn();
    spawnHazard();
    updatePlayerAnim();
  }

  public static final void drawStage() {
    drawBackdrop();
    drawEnemies();
    drawPlayer();
    GameCanvas.drawStageMarkers();
  }

  public static final void randomizeClouds() {
    for (int index = 0; index < 5; index++) {
      // Starting clouds take heights from Util.randomBelow(100), while moveClouds gives recycled
      // ones Util.randomBelow(140).
      cloudTypes[index] = (Util.randomBelow(2) + 2);
      cloudX[index] = Util.randomBelow(240);
      cloudY[index] = Util.randomBelow(100);
      cloudSpeed[index] = (Util.randomBelow(3) + 1);
    }
  }

  public static final void resetPlayer() {
    GameCanvas.startPlayerAnimation(5, true, 96);
    falling = false;
    GameCanvas.moveTimer = 0;
    GameCanvas.playerX = (GameCanvas2.screenWidth / 2);
    GameCanvas.playerY = restY;
  }

  public static final void moveClouds() {
    for (int index = 0; index < 5; index++) {
      // Clouds are recycled only once fully off the left edge, using the width of avoidSprite
      // image 2. They respawn at x 240 with fresh values.
      if (cloudX[index] + GameCanvas2.avoidSprite.images[2].getWidth() < 0) {
        cloudTypes[index] = (Util.randomBelow(2) + 2);
        cloudX[index] = 240;
        cloudY[index] = Util.randomBelow(140);
        cloudSpeed[index] = (Util.randomBelow(3) + 1);
      }
      cloudX[index] -= cloudSpeed[index];
    }
  }

  public static final void updateScroll()
  {
    // shape is 0 only after initStage, so the layout is chosen once per stage. Below stage 4 it is
    // offset -250 with step 150; from 4 to 24 it is a random pick of -190/130 or -130/110; later
    // it is -130/110.
    if (shape == 0) {
      if (stage < 4)
      {
        offsetY = -250;
        stepHeight = 150;
        shape = 1;
      }
      else if (stage < 25)
      {
        if (Util.randomBelow(2) == 0)
        {
          offsetY = -130;
          stepHeight = 110;
          shape = 3;
        }
        else {
          offsetY = -190;
          stepHeight = 130;
          shape = 2;
        }
      }
      else {
        offsetY = -130;
        stepHeight = 110;
        shape = 3;
      }
    }

    // With step 110 the drop goes 40, 80, then 120, which is clamped to 110, so the jump ends on
    // the third call and jumpPhase becomes 1.
    if (jumping) {
      baseY += 40;
      currentY = (31 + offsetY + baseY);
      if (baseY >= stepHeight) {
        currentY = (31 + offsetY + stepHeight);
        jumping = false;
        baseY = 0;
        jumpPhase = 1;
      }
    }
    else {
      // After a jump, jumpPhase 2, 3 and 4 push the backdrop down 4, 8 and 4 pixels; at 5 it
      // returns to 0 and the bounce ends.
      if (jumpPhase > 0) {
        jumpPhase += 1;
      }
      if ((jumpPhase == 2) || (jumpPhase == 4)) {
        currentY = (31 + offsetY + 4);
      }
      else if (jumpPhase == 3)
        currentY = (31 + offsetY + 8);
      else {
        currentY = (31 + offsetY);
      }
      if (jumpPhase == 5) {
        jumpPhase = 0;
      }
    }

    // restY follows the same bounce, so the player, who is put on it every frame, moves with the
    // backdrop.
    if ((jumpPhase == 2) || (jumpPhase == 4)) {
      restY = (31 + offsetY + stepHeight * 2 + 4);
    }
    else if (jumpPhase == 3)
      restY = (31 + offsetY + stepHeight * 2 + 8);
    else
      restY = (31 + offsetY + stepHeight * 2);
  }

  public static final void startWave()
  {
    // A new wave starts when the last one has ended (spawnState 2), or when no enemies are set
    // while at state 0.
    if ((spawnState == 2) || 
      (spawnState == 0) && (enemyCount == 0))
    {
      if (spawnState == 2) {
        spawnState = 0;
        enemyCount = 0;
      }

      chooseSpawnType();
      pendingIndex = Util.randomBelow(enemyCount);
      // The delay is (Util.randomBelow(10) + 1) * 2 frames. From stage 9 to 24 it drops to 0 when
      // Util.randomBelow(10) is below 3, and from stage 25 when it is below 5; below stage 9 it
      // never drops.
      spawnDelay = ((Util.randomBelow(10) + 1) * 2);
      if ((stage < 9) || (stage >= 25)) {
        if ((stage >= 25) && 
          (Util.randomBelow(10) < 5))
          spawnDelay = 0;
      }
      else if (Util.randomBelow(10) < 3) {
        spawnDelay = 0;
      }
      spawned = false;
    }
  }

  public static final void chooseSpawnType()
  {
    // Stage 0 and challenge mode force one enemy; stages 1, 2 and 3 use 2, 3 and 1; then
    // Util.randomBelow(2) + 1 up to stage 7 and Util.randomBelow(3) + 1 after. Slots 0, 1 and 2
    // take base sequences 2, 5 and 10, and only slots in use are restarted.
    if ((stage < 1) || (GameCanvas.challengeMode == 1))
      enemyCount = 1;
    else if (stage < 2)
      enemyCount = 2;
    else if (stage < 3)
      enemyCount = 3;
    else if (stage < 4)
      enemyCount = 1;
    else if (stage < 8)
      enemyCount = (Util.randomBelow(2) + 1);
    else {
      enemyCount = (Util.randomBelow(3) + 1);
    }
    if (enemyCount >= 1) {
      enemyAnims[0] = 2;
    }
    if (enemyCount >= 2) {
      enemyAnims[1] = 5;
    }
    if (enemyCount == 3) {
      enemyAnims[2] = 10;
    }
    for (int index = 0; index < enemyCount; index++)
      PzxLoader.startSequence(GameCanvas2.slotGrid[0][index], GameCanvas2.catSprite, enemyAnims[index], 
        true, 1);
  }

  public static final void updateEnemies()
  {
    for (int index = 0; index < enemyCount; index++) {
      if ((GameCanvas2.slotGrid[0][index].finished == 1) && (spawnState == 0)) {
        if (!activated[index]) {
          activated[index] = true;
        } else {
          // A slot whose sequence finishes again is fatal only if its roll is already 0, a spawn
          // has happened, and challenge mode is off.
          if (rolls[index] != 0)
          {
            rolls[index] = 0;
          }
          else if ((spawned) && (GameCanvas.challengeMode != 1))
            GameCanvas.killPlayer();
        }
      }
      // Unactivated slots, and the pending slot once spawned, keep their current sequence. For
      // them the only step is slot 0 switching to sequence 4 and spawnState 2 when its hazard
      // sequence ends in spawnState 1.
      if ((!activated[index]) || 
        ((index == pendingIndex) && (spawned)))
      {
        if ((GameCanvas2.slotGrid[0][index].finished != 1) || (index != 0) || 
          (spawnState != 1))
          continue;
        enemyAnims[0] = 4;
        PzxLoader.startSequence(GameCanvas2.slotGrid[0][0], GameCanvas2.catSprite, enemyAnims[0], 
          true, 1);
        spawnState = 2; continue;
      }

      if (rolls[index] != 0)
        continue;
      // The roll of 1..10 is capped at 3, and stages below 3 never use 2. The sequence is the slot
      // base plus the roll.
      rolls[index] = (Util.randomBelow(10) + 1);
      if ((stage < 3) && (rolls[index] == 2)) {
        rolls[index] = 3;
      }
      if ((rolls[index] > 3) || (GameCanvas.challengeMode == 1)) {
        rolls[index] = 3;
      }
      // Slots 0, 1 and 2 add the roll to -1, 5 and 10; for example, slot 1 with roll 3 plays
      // sequence 8.
      if (index == 0)
        enemyAnims[index] = (-1 + rolls[index]);
      else if (index == 1)
        enemyAnims[index] = (5 + rolls[index]);
      else {
        enemyAnims[index] = (10 + rolls[index]);
      }
      PzxLoader.startSequence(GameCanvas2.slotGrid[0][index], GameCanvas2.catSprite, enemyAnims[index], 
        true, 1);
    }
  }

  /**
   * Counts frames up to spawnDelay and then spawns once per wave: spawnEnemies picks the pending
   * slot's sequence, and the slot is restarted on it. In challenge mode the counter still runs but
   * no spawn happens. A delay of 0 spawns on the first call.
   */
  public static final void tickSpawn()
  {
    if (spawned) {
      return;
    }
    if (!Julta.paused)
      spawnTimer += 1;
    if ((spawnTimer < spawnDelay) || (GameCanvas.challengeMode == 1)) {
      return;
    }
    spawned = true;
    spawnEnemies();
    PzxLoader.startSequence(GameCanvas2.slotGrid[0][pendingIndex], GameCanvas2.catSprite, enemyAnims[pendingIndex], 
      true, 1);
    spawnTimer = 0;
  }

  public static final void spawnEnemies()
  {
    // The spawn sequences of the slots lie 8 apart, so the base chosen from stage and shape is
    // offset by 8 times pendingIndex; for example, stage 2 with pendingIndex 2 gives 22 + 16 = 38.
    if (stage < 4)
    {
      enemyAnims[pendingIndex] = (22 + 8 * pendingIndex);
      return;
    }
    if (stage < 8)
    {
      if (shape == 2)
      {
        if (Util.randomBelow(100) < 50)
          enemyAnims[pendingIndex] = (18 + 8 * pendingIndex);
        else
          enemyAnims[pendingIndex] = (17 + 8 * pendingIndex);
      }
      else {
        enemyAnims[pendingIndex] = (16 + 8 * pendingIndex);
      }
    }
    else if (stage < 25)
    {
      if (shape == 2)
      {
        enemyAnims[pendingIndex] = (17 + 8 * pendingIndex);
      }
      else if (Util.randomBelow(100) < 70)
      {
        enemyAnims[pendingIndex] = (16 + 8 * pendingIndex);
      }
      else {
        enemyAnims[pendingIndex] = (15 + 8 * pendingIndex);
      }
    }
    else enemyAnims[pendingIndex] = (15 + 8 * pendingIndex);
  }

  public static final void spawnHazard()
  {
    // Fires when a jump begins after a normal wave has spawned, outside challenge mode. The wave
    // shrinks to slot 0, which plays 3, 9 or 14 according to which slot was pending and drops one
    // step below restY. yPositions is indexed after pendingIndex has been set to 0.
    if ((!jumping) || (!spawned) || (spawnState != 0) || 
      (GameCanvas.challengeMode == 1)) {
      return;
    }
    if (pendingIndex == 0)
      enemyAnims[0] = 3;
    else if (pendingIndex == 1)
      enemyAnims[0] = 9;
    else {
      enemyAnims[0] = 14;
    }
    spawnState = 1;
    enemyCount = 1;
    pendingIndex = 0;
    PzxLoader.startSequence(GameCanvas2.slotGrid[0][0], GameCanvas2.catSprite, enemyAnims[0], 
      true, 1);
    yPositions[pendingIndex] = (restY + stepHeight);
  }

  public static final void updatePlayerAnim() {
    // The player always stands at restY. While jumping, tick 1 of moveTimer starts the jump
    // sequence once: 22 normally, or 6 after a scored combo or in challenge mode.
    GameCanvas.playerY = restY;
    if (jumping) {
      if (!Julta.paused) {
        GameCanvas.moveTimer += 1;
      }
      if (GameCanvas.moveTimer == 1) {
        if ((!GameCanvas.comboScored) && (GameCanvas.challengeMode != 1))
          GameCanvas.startPlayerAnimation(22, true, 1);
        else {
          GameCanvas.startPlayerAnimation(6, true, 1);
        }
        falling = true;
      }
    }
    else if (GameCanvas2.playerSlot.finished == 1) {
      GameCanvas.startPlayerAnimation(5, true, 96);
      falling = false;
      GameCanvas.moveTimer = 0;
    }
  }

  public static final void drawBackdrop() {
    // Frame 0 sits at the top, then four copies of frame 1 are drawn stepHeight apart from
    // currentY, so the stripes follow the jump and the bounce.
    PzxLoader.paintFrame(GameCanvas2.avoidSprite, 0, 31, 0);
    for (int index = 0; index < 4; index++)
      PzxLoader.paintFrame(GameCanvas2.avoidSprite, 0, currentY + stepHeight * index, 1);
  }

  public static final void drawEnemies()
  {
    int yOffset = 0;
    // Repeats the bounce offsets of updateScroll so enemies move with the backdrop.
    if ((jumpPhase == 2) || (jumpPhase == 4)) {
      yOffset = 4;
    }
    else if (jumpPhase == 3)
      yOffset = 8;
    else {
      yOffset = 0;
    }
    // Challenge mode draws only slot 0, with fixed frames that switch on even ticks once
    // phaseTimer passes 40.
    if (GameCanvas.challengeMode == 1)
    {
      if (jumping)
      {
        if ((GameCanvas.phaseTimer > 40) && (GameCanvas.phaseTimer % 2 == 0))
          PzxLoader.paintFrame(GameCanvas2.catSprite, xPositions[0], 
            yPositions[0] + yOffset, 8);
        else
          PzxLoader.paintFrame(GameCanvas2.catSprite, xPositions[0], 
            yPositions[0] + yOffset, 33);
      }
      else {
        if ((GameCanvas.phaseTimer > 40) && (GameCanvas.phaseTimer % 2 == 0))
          PzxLoader.paintFrame(GameCanvas2.catSprite, xPositions[0], 
            yPositions[0] + yOffset, 9);
        else
          PzxLoader.paintFrame(GameCanvas2.catSprite, xPositions[0], 
            yPositions[0] + yOffset, 32);
      }
      return;
    }
    // Nudges the three slots' offsetY each frame in mode 3 while the game is not paused.
    if ((GameCanvas.mode == 3) && (!Julta.paused)) {
      GameCanvas2.slotGrid[0][0].offsetY += 1;
      GameCanvas2.slotGrid[0][1].offsetY += 1;
      GameCanvas2.slotGrid[0][2].offsetY += 1;
    }
    // Slot 0 is drawn after slot 1 and before slot 2, so it covers slot 1 and slot 2 covers both.
    if (enemyCount == 1)
      GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[0][0], GameCanvas2.catSprite, xPositions[0], 
        yPositions[0] + yOffset, enemyAnims[0], 1);
    else if (enemyCount == 2) {
      GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[0][1], GameCanvas2.catSprite, xPositions[1], 
        yPositions[1] + yOffset, enemyAnims[1], 1);
      GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[0][0], GameCanvas2.catSprite, xPositions[0], 
        yPositions[0] + yOffset, enemyAnims[0], 1);
    }
    else if (enemyCount == 3) {
      GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[0][1], GameCanvas2.catSprite, xPositions[1], 
        yPositions[1] + yOffset, enemyAnims[1], 1);
      GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[0][0], GameCanvas2.catSprite, xPositions[0], 
        yPositions[0] + yOffset, enemyAnims[0], 1);
      GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[0][2], GameCanvas2.catSprite, xPositions[2], 
        yPositions[2] + yOffset, enemyAnims[2], 1);
    }
  }

  public static final void drawPlayer() {
    // falling shows the jump sequence chosen in updatePlayerAnim; otherwise the idle loop 5 is
    // drawn.
    if ((GameCanvas.mode >= 4) || (GameCanvas.mode == 1)) {
      return;
    }
    if (falling) {
      if ((!GameCanvas.comboScored) && (GameCanvas.challengeMode != 1))
        GameCanvas.drawPlayerAnimation(GameCanvas.playerX, GameCanvas.playerY, 22, 1);
      else
        GameCanvas.drawPlayerAnimation(GameCanvas.playerX, GameCanvas.playerY, 6, 1);
    }
    else
      GameCanvas.drawPlayerAnimation(GameCanvas.playerX, GameCanvas.playerY, 5, 96);
  }
}
