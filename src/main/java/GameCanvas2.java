/*
 * Runs the game on a full-screen Nokia canvas: a low-priority thread drives a loop that sends
 * queued keys, updates and paints to the controller of the active screen, numbered 1 to 8 in
 * screenState. Each pass applies a queued screen change and at most one queued key, updates,
 * paints synchronously, then prepares sprites for any change queued during that pass, and finally
 * sleeps out the rest of the frame period. Sprite sheets live in static fields. Each screen loader
 * clears them first, so the previous screen's sheets are released before the next set loads. Text
 * lines are read from CR LF separated resource files, decoded from UTF-8 and handed to the dialog
 * layout one at a time.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends FullCanvas implements Runnable {
   /**
    * Owning MIDlet, used to read descriptor properties and to end the application from the game
    * loop.
    */
   public static Julta midlet = null;
   /**
    * Set by the constructor so the static helpers tickRepaint, repaintIfEnabled and showText can
    * reach the one canvas.
    */
   public static GameCanvas2 instance;
   private static Thread gameThread;
   /**
    * Painted while screenState is 1, and released once the title screen is being prepared.
    */
   private LogoScreen introScreen;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Time at the top of the current loop pass, subtracted from a later reading to find how long
    * the frame took.
    */
   private long frameStartTime;
   private long frameSleepTime;
   /**
    * Counts update ticks while not paused. Handlers for screens 6 to 8 and the space stage reset
    * it after taking a key, so they act on a key only once it is above 1 again.
    */
   public static int frameCounter = 0;
   /**
    * Active screen: 1 logo, 2 title, 3 GameMenu, 4 lab MenuController, 5 gameplay, 6 ending, 7
    * GachaController, 8 PuzzleController. It selects the branch taken in handleKey, paint and
    * updateScreen.
    */
   public static int screenState = 0;
   /**
    * Screen queued for the next pass, or -1 for none. setScreen loads resources for it one pass
    * before run copies it into screenState.
    */
   public static int pendingScreenState = -1;
   /**
    * Key waiting for the game thread, or -9999 for none.
    */
   public static int pendingKey = -9999;
   /**
    * Key handshake between the event thread and the loop: 0 ready, 1 key stored in pendingKey, 2
    * key handled this pass. The loop turns 2 back into 0 at the start of the next pass, so a press
    * is dropped while one is pending or has just been handled.
    */
   public static int keyState = 0;
   public static String textFileName = null;
   public static SpriteSet coinSprite = null;
   public static SpriteSet commonSprite = null;
   public static SpriteSet dobalSprite = null;
   public static SpriteSet earthRoomSprite = null;
   public static SpriteSet attackSprite = null;
   public static SpriteSet avoidSprite = null;
   public static SpriteSet catSprite = null;
   public static SpriteSet endingSprite = null;
   public static SpriteSet fireSprite = null;
   public static SpriteSet itemSprite = null;
   public static SpriteSet landSprite = null;
   public static SpriteSet landSkySprite = null;
   public static SpriteSet popupSprite = null;
   public static SpriteSet repairSprite = null;
   public static SpriteSet skySprite = null;
   public static SpriteSet spaceSprite = null;
   public static SpriteSet keyInfoSprite = null;
   public static SpriteSet menuEarthSprite = null;
   public static SpriteSet uiLabTitleSprite = null;
   public static Image titleImage = null;
   public static SpriteSet gameCommonSprite = null;
   public static SpriteSet earthSprite = null;
   public static SpriteSet playerSprite = null;
   public static SpriteSet playerHeadSprite = null;
   public static SpriteSet playerEffectSprite = null;
   public static SpriteSet doctorSprite = null;
   public static SpriteSet circleSprite = null;
   public static SpriteSet circleSprite2 = null;
   public static SpriteSet circleSprite3 = null;
   public static SpriteSet circleSprite4 = null;
   public static SpriteSet circleSprite5 = null;
   public static SpriteSet monSprite = null;
   public static SpriteSet monSprite2 = null;
   public static SpriteSet monSprite3 = null;
   public static SpriteSet uiLabSprite = null;
   public static SpriteSet uiLabPreviewSprite = null;
   public static SpriteSet menuTextSprite = null;
   public static SpriteSet menuTextSprite2 = null;
   public static SpriteSet itemUiSprite = null;
   public static SpriteSet speedSprite = null;
   public static Slot playerSlot = null;
   public static Slot playerHeadSlot = null;
   public static Slot playerEffectSlot = null;
   public static Slot doctorSlot = null;
   /**
    * Every Slot is created once in the constructor. setScreen starts the lab title animation on
    * slotGrid[0][0].
    */
   public static Slot[][] slotGrid = new Slot[3][5];
   public static Slot[] slotList = new Slot[6];
   public static Slot[] slotPool = new Slot[4];
   /**
    * Set when the menu returns from a letter prompt. The next paint that draws a screen clears it
    * and opens TextEntry once.
    */
   public static boolean textEntryPending = false;
   public static byte startMode = 0;
   public static boolean soundOnOffOnly = false;
   /**
    * Parameters of the last showText call, read back by loadTextLines and updateTextPhase: file
    * name, first line number, number of lines, wrap width, vertical start and line step.
    */
   public static String textName = null;
   public static int textLine = 0;
   public static int textLineCount = 0;
   public static int textWidth = 0;
   public static int textStart = 0;
   public static int textStep = 0;
   /**
    * Line being laid out. It is set only while loadTextLines hands it to updateTextPhase, and is
    * null otherwise.
    */
   public static String currentText = null;

   public GameCanvas2(Julta disp) {
      midlet = disp;
      instance = this;
      // The player's own number, which a MIDlet can't read itself, comes from the descriptor.
      textFileName = disp.getAppProperty("Phone-Number");
      // With soundOnOffOnly set, a sound level above 1 is capped at 1 before the music volume is applied in
      // initScreenSize.
      if (soundOnOffOnly && GameMenu.soundLevel > 1) {
         GameMenu.soundLevel = 1;
      }

      // Reads the canvas size and starts music at the sound level, so the cap above has to come
      // first.
      this.initScreenSize();
      playerSlot = new Slot();
      playerHeadSlot = new Slot();
      playerEffectSlot = new Slot();
      doctorSlot = new Slot();

      for (int idx = 0; idx < 5; ++idx) {
         slotGrid[0][idx] = new Slot();
         slotGrid[1][idx] = new Slot();
         slotGrid[2][idx] = new Slot();
      }

      for (int idx = 0; idx < 6; ++idx) {
         slotList[idx] = new Slot();
      }

      for (int idx = 0; idx < 4; ++idx) {
         slotPool[idx] = new Slot();
      }

      // Marks slot 0 with 3, the value loadStageSprites requires of each other player slot before
      // loading its sheet.
      GameMenu.achievementFlags[0] = 3;
      // The popup sheet is loaded only here and clearSprites never drops it, so it stays available
      // on every screen.
      popupSprite = PzxLoader.loadSprite("game_popup.pzx");
      this.introScreen = new LogoScreen();
      // Starts on the logo screen, which introScreen draws.
      screenState = 1;
      // Start mode 1 sets all five stage progress entries to 2 and the lab tutorial step to 4.
      if (startMode == 1) {
         GameMenu.stageProgress[0] = 2;
         GameMenu.stageProgress[1] = 2;
         GameMenu.stageProgress[2] = 2;
         GameMenu.stageProgress[3] = 2;
         GameMenu.stageProgress[4] = 2;
         GameMenu.labTutorialStep = 4;
      }
   }

   private void initScreenSize() {
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      MusicPlayer.startThread();
      MusicPlayer.setVolume(GameMenu.soundLevel);
   }

   public final void startGameThread() {
      gameThread = new Thread(this);
      // At the lowest priority the loop yields to the system UI and event threads.
      gameThread.setPriority(Thread.MIN_PRIORITY);
      gameThread.start();
   }

   /**
    * Any exception in a pass is printed, and the loop carries on with the next pass.
    */
   public final void run() {
      while (true) {
         if (GameMenu.exitRequested) {
            // destroyApp is called before notifyDestroyed, the order MIDP expects when a MIDlet
            // ends itself.
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
         }

         long lag = 0L;
         this.frameStartTime = GameCanvas.currentTimeMillisIfStarted();

         // A key handled in the previous pass is released here, so keyPressed may store a new one
         // from now on.
         if (keyState == 2) {
            keyState = 0;
         }

         try {
            synchronized (this) {
               // The state swap comes before key dispatch, so a key taken in this pass goes to the
               // newly active screen.
               if (pendingScreenState != -1) {
                  screenState = pendingScreenState;
                  pendingScreenState = -1;
               }

               if (pendingKey != -9999) {
                  // Only a key in state 1 is handled, and its handler runs here on the game
                  // thread, not on the event thread.
                  if (keyState == 1) {
                     this.handleKey(pendingKey);
                     pendingKey = -9999;
                     keyState = 2;
                  }
               }
            }

            // Update comes before paint so the frame drawn reflects this pass's logic.
            // serviceRepaints makes paint finish before the loop moves on.
            this.updateScreen();
            this.repaint();
            this.serviceRepaints();

            // setScreen runs after the frame, so a screen change queued by update or paint gets
            // its resources now and takes effect at the top of the next pass.
            this.setScreen(screenState);

            // During gameplay, except in mode 3, the frame period shortens as the active
            // mini-game's level grows: 200 ms, then 190 ms above 10, then 180 ms above 20. Each
            // speedLevel step takes another 20 ms off. For example, a level of 15 with speedLevel 2
            // gives 190 - 40 = 150 ms, minus the time the frame already took.
            if (screenState == 5 && GameCanvas.mode != 3) {
               if (MenuController.menuIndex == 0 && Wheel.level > 20 || MenuController.menuIndex == 1 && ObstacleController.stage > 20
                     || MenuController.menuIndex == 2 && LevelController.progress > 20 || MenuController.menuIndex == 3 && Battle.wave > 20
                     || MenuController.menuIndex == 4 && LaneController.level > 20) {
                  long framePeriod = 180L;
                  framePeriod -= GameMenu.speedLevel * 20;

                  lag = GameCanvas.currentTimeMillisIfStarted();
                  lag -= this.frameStartTime;
                  this.frameSleepTime = framePeriod - lag;

               } else if (MenuController.menuIndex == 0 && Wheel.level > 10 || MenuController.menuIndex == 1 && ObstacleController.stage > 10
                     || MenuController.menuIndex == 2 && LevelController.progress > 10 || MenuController.menuIndex == 3 && Battle.wave > 10
                     || MenuController.menuIndex == 4 && LaneController.level > 10) {
                  long framePeriod = 190L;
                  framePeriod -= GameMenu.speedLevel * 20;

                  lag = GameCanvas.currentTimeMillisIfStarted();
                  lag -= this.frameStartTime;
                  this.frameSleepTime = framePeriod - lag;
               } else {
                  long framePeriod = 200L;
                  framePeriod -= GameMenu.speedLevel * 20;

                  lag = GameCanvas.currentTimeMillisIfStarted();
                  lag -= this.frameStartTime;
                  this.frameSleepTime = framePeriod - lag;
               }
            } else if (GameMenu.connecting) {
               this.frameSleepTime = 200L;
            } else {
               // Other screens use 200 ms, less 20 ms per speedLevel, less the elapsed time. With
               // speedLevel 0 and a frame that took 70 ms, the loop sleeps 130 ms.
               long framePeriod = 200L;
               framePeriod -= GameMenu.speedLevel * 20;

               lag = GameCanvas.currentTimeMillisIfStarted();
               lag -= this.frameStartTime;
               this.frameSleepTime = framePeriod - lag;
            }

            // A frame that used up its period does not sleep at all; it only yields.
            if (this.frameSleepTime > 0L) {
               sleepMillis(this.frameSleepTime);
            } else {
               Thread.yield();
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }
   }

   // Prepares resources for the screen that is about to become active.
   public final void setScreen(int state) {
      // Switches on the queued state, not on the argument. Nothing is loaded when the queue is -1
      // or already equals the current state. Loading one pass before run swaps the state in means
      // the new screen's first update and paint find their sprites ready.
      if (state != pendingScreenState) {
         switch (pendingScreenState) {
            case 2:
               // The logo sheet and screen object are dropped before the title set loads, so the
               // gc inside clearSprites can reclaim them.
               this.introScreen.logoSprite = null;
               this.introScreen = null;
               loadTitleResources();
               // The title counter and image flag restart, so the title screen begins from its
               // first frame.
               GameMenu.frameCounter = 0;
               GameMenu.imageShown = false;
               break;
            case 3:
               // Settings are saved before the menu sheets load.
               Julta.saveSettings();
               loadLabSelectSprites();
               GameMenu.screenState = 0;
               PzxLoader.startSequence(slotGrid[0][0], uiLabTitleSprite, 1, true, 1);
               GameMenu.mainMenuChoice = 0;
               GameMenu.frameCounter = 0;
               // When returning from either letter prompt, the menu opens straight at screen
               // 11 on the score table of the mini-game just played.
               if (GameCanvas.recordLetterPrompt || GameCanvas.replyLetterPrompt) {
                  GameCanvas.recordLetterPrompt = false;
                  GameCanvas.replyLetterPrompt = false;
                  GameMenu.mainMenuChoice = 1;
                  GameMenu.screenState = 11;
                  textEntryPending = true;
                  // The score shown and the challenge posted both come from the mini-game just
                  // left, indexed by MenuController.menuIndex.
                  GameMenu.scoreCategory = MenuController.menuIndex;
                  ServerConnection.challengeCategory = (byte)GameMenu.scoreCategory;
                  ServerConnection.challengeScore = GameMenu.scores[GameMenu.scoreCategory];
               }
               break;
            case 4:
               // Entering the lab, beaten challenges are collected and settings saved before the
               // lab sheets load. Score, combo, match and challenge state are then zeroed for a
               // fresh run.
               GameCanvas.miracleTimer = 0;
               GameMenu.popupState = 0;
               GameCanvas.collectBeatenChallenges();
               Julta.saveSettings();
               loadLabSprites();

               GameCanvas.spacePaused = false;
               MenuController.selectMode = false;
               MenuController.mode = 1;
               MenuController.stateTicks = 0;
               GameCanvas.score = 0;
               GameCanvas.comboLevel = 1;
               GameCanvas.matchResult = 0;
               GameCanvas.challengeMode = 0;
               GameCanvas.resetStage();
               GameCanvas.menuIndex = 0;
               GameCanvas.mode = 0;
               // Each mini-game gets its own reset flag or counters. Index 0 also stops the wheel.
               switch(MenuController.menuIndex) {
               case 0:
                  GameCanvas.classroomReset = true;

                  Wheel.moving = false;
                  Wheel.moveStep = 0;
                  break;
               case 1:
                  ObstacleController.stage = 0;
                  ObstacleController.shape = 0;
                  ObstacleController.enemyCount = 0;
                  ObstacleController.spawnState = 0;
                  GameCanvas.avoidReset = true;
                  break;
               case 2:
                  GameCanvas.skyReset = true;
                  break;
               case 3:
                  GameCanvas.moveTimer = 0;
                  Battle.wave = 0;
                  GameCanvas.flightReset = true;
                  Battle.attacking = false;
                  break;
               case 4:
                  GameCanvas.landingReset = true;
                  break;
                default:
                  break;
               }

               MenuController.startLabStage();
               break;
            case 5:
               // Entering gameplay clears the bomb and revive uses, then starts dialog phase 18
               // with the mini-game index as its sub-phase.
               GameCanvas.bombUsed = false;
               GameCanvas.reviveUsed = false;
               GameCanvas.hintTimer = 0;
               GameCanvas.resetStage();
               MenuController.phase = 18;
               MenuController.subPhase = MenuController.menuIndex;
               GameCanvas.loadDialogText();
               break;
            case 6:
               // The ending sheet is loaded without clearSprites, so it joins whatever set is
               // already held.
               endingSprite = PzxLoader.loadSprite("game_ending.pzx");
               GameCanvas.frameCount = 0;
               break;
            case 7:
               loadHomeSprites();
               // Gacha state is reset on every entry, before the visit count decides which dialog
               // starts.
               GachaController.resetState();
               // earthRoomVisits counts visits up to 3 and is saved on every increment. Visit 1 and
               // visit 2 show dialog 19, and from visit 3 on dialog 20 plays with the menu opened.
               if (GameMenu.earthRoomVisits < 3) {
                  GameMenu.earthRoomVisits++;
                  Julta.saveSettings();
               }

               if (GameMenu.earthRoomVisits == 1) {
                  MenuController.phase = 19;
                  MenuController.subPhase = 0;
                  GameCanvas.loadDialogText();
               } else if (GameMenu.earthRoomVisits == 2) {
                  MenuController.dialogActive = true;
                  MenuController.phase = 19;
                  MenuController.subPhase = 0;
                  GameCanvas.loadDialogText();
               } else if (GameMenu.earthRoomVisits > 2) {
                  MenuController.dialogActive = true;
                  MenuController.phase = 20;
                  MenuController.subPhase = 0;
                  GameCanvas.loadDialogText();
                  GachaController.menuOpen = 1;
               }
               break;
            case 8:
               loadItemSprites();
               PuzzleController.dialogOpen = true;
               PuzzleController.screen = 0;
               PuzzleController.firstRun = true;
               showText("spaceship_first_help.txt", 0, 1, 18, 0, 5);
         }

      }
   }

   /**
    * Nulls every sheet field except popupSprite, then requests a collection so the previous
    * screen's images can be freed before the next set loads.
    */
   public static final void clearSprites() {
      coinSprite = null;
      commonSprite = null;
      dobalSprite = null;
      earthRoomSprite = null;
      attackSprite = null;
      avoidSprite = null;
      catSprite = null;
      endingSprite = null;
      fireSprite = null;
      itemSprite = null;
      landSprite = null;
      landSkySprite = null;
      repairSprite = null;
      skySprite = null;
      spaceSprite = null;
      menuEarthSprite = null;
      uiLabTitleSprite = null;
      titleImage = null;
      gameCommonSprite = null;
      keyInfoSprite = null;
      earthSprite = null;
      playerSprite = null;
      playerHeadSprite = null;
      playerEffectSprite = null;
      doctorSprite = null;
      circleSprite = null;
      circleSprite2 = null;
      circleSprite3 = null;
      circleSprite4 = null;
      circleSprite5 = null;
      monSprite = null;
      monSprite2 = null;
      monSprite3 = null;
      uiLabSprite = null;
      uiLabPreviewSprite = null;
      menuTextSprite = null;
      menuTextSprite2 = null;
      itemUiSprite = null;
      speedSprite = null;
      System.gc();
   }

   /**
    * Loads the sheets for the mini-game chosen by MenuController.menuIndex, then the shared
    * gameplay sheets. loadingMax is set before the loads, so a paint during them shows the loading
    * view. resetInputState at the end clears it, along with any key pressed meanwhile.
    */
   public static final void loadStageSprites() {
      clearSprites();
      switch(MenuController.menuIndex) {
      case 0:
         GameCanvas.loadingMax = 11;
         circleSprite = PzxLoader.loadSprite("game_circle.pzx");
         // The same file is loaded several times with a different palette variant set before
         // each load, giving recolored copies of one sheet. Each variant applies to the next load only.
         PzxLoader.setPaletteVariant(0);
         circleSprite2 = PzxLoader.loadSprite("game_circle.pzx");
         PzxLoader.setPaletteVariant(1);
         circleSprite3 = PzxLoader.loadSprite("game_circle.pzx");
         PzxLoader.setPaletteVariant(2);
         circleSprite4 = PzxLoader.loadSprite("game_circle.pzx");
         PzxLoader.setPaletteVariant(3);
         circleSprite5 = PzxLoader.loadSprite("game_circle.pzx");
         repairSprite = PzxLoader.loadSprite("game_repair.pzx");
         break;
      case 1:
         GameCanvas.loadingMax = 8;
         catSprite = PzxLoader.loadSprite("game_cat.pzx");
         avoidSprite = PzxLoader.loadSprite("game_avoid.pzx");
         menuEarthSprite = PzxLoader.loadSprite("menu_earth.pzx");
         break;
      case 2:
         GameCanvas.loadingMax = 7;
         skySprite = PzxLoader.loadSprite("game_sky.pzx");
         landSkySprite = PzxLoader.loadSprite("game_land_sky_bg.pzx");
         break;
      case 3:
         GameCanvas.loadingMax = 10;
         monSprite = PzxLoader.loadSprite("game_mon.pzx");
         // monSprite2 takes variant 0 and monSprite3 takes variant 1.
         PzxLoader.setPaletteVariant(0);
         monSprite2 = PzxLoader.loadSprite("game_mon.pzx");
         PzxLoader.setPaletteVariant(1);
         monSprite3 = PzxLoader.loadSprite("game_mon.pzx");
         attackSprite = PzxLoader.loadSprite("game_attack.pzx");
         // The background loads with palette variant 0.
         PzxLoader.setPaletteVariant(0);
         landSkySprite = PzxLoader.loadSprite("game_land_sky_bg.pzx");
         break;
      case 4:
         GameCanvas.loadingMax = 7;
         landSprite = PzxLoader.loadSprite("game_land.pzx");
         landSkySprite = PzxLoader.loadSprite("game_land_sky_bg.pzx");
         break;
      case 5:
         GameCanvas.loadingMax = 5;
         spaceSprite = PzxLoader.loadSprite("game_space.pzx");
         earthSprite = PzxLoader.loadSprite("game_earth.pzx");
         fireSprite = PzxLoader.loadSprite("game_fire.pzx");
      }

      // Shared gameplay sheet, loaded for every mini-game index after the index-specific set.
      gameCommonSprite = PzxLoader.loadSprite("game_common.pzx");
      // Index 5 gets no player, speed or second fire load here; it loaded its own fire sheet
      // above.
      if (MenuController.menuIndex != 5) {
         // Slot 0 is the default player, with head and effect layers. Any other slot loads only
         // when its achievement flag is 3. A locked or unknown slot leaves playerSprite null after
         // clearSprites.
         if (MenuController.slotIndex == 0) {
            playerSprite = PzxLoader.loadSprite("game_player.pzx");
            loadPlayerHead();
            playerEffectSprite = PzxLoader.loadSprite("game_player_effect.pzx");
         } else if (MenuController.slotIndex == 1 && GameMenu.achievementFlags[1] == 3) {
            playerSprite = PzxLoader.loadSprite("game_doctor.pzx");
         } else if (MenuController.slotIndex == 6 && GameMenu.achievementFlags[6] == 3) {
            playerSprite = PzxLoader.loadSprite("game_player_yanggun.pzx");
         } else if (MenuController.slotIndex == 3 && GameMenu.achievementFlags[3] == 3) {
            playerSprite = PzxLoader.loadSprite("game_player_shadow.pzx");
         } else if (MenuController.slotIndex == 7 && GameMenu.achievementFlags[7] == 3) {
            playerSprite = PzxLoader.loadSprite("game_player_senior.pzx");
         } else if (MenuController.slotIndex == 2 && GameMenu.achievementFlags[2] == 3) {
            playerSprite = PzxLoader.loadSprite("game_player_mon_1.pzx");
         } else if (MenuController.slotIndex == 5 && GameMenu.achievementFlags[5] == 3) {
            playerSprite = PzxLoader.loadSprite("game_player_mon_2.pzx");
         } else if (MenuController.slotIndex == 4 && GameMenu.achievementFlags[4] == 3) {
            playerSprite = PzxLoader.loadSprite("game_player_cat.pzx");
         }

         fireSprite = PzxLoader.loadSprite("game_fire.pzx");
         speedSprite = PzxLoader.loadSprite("game_speed.pzx");
      }

      coinSprite = PzxLoader.loadSprite("coin.pzx");
      resetInputState();
   }

   /**
    * Does not clear first, so callers run it inside their own load sequence after clearSprites.
    */
   public static final void loadPlayerHead() {
      // Values of headIndex outside 0 to 8 load no head, so playerHeadSprite stays null.
      switch(GameMenu.headIndex) {
      case 0:
         playerHeadSprite = PzxLoader.loadSprite("game_player_head_0.pzx");
         break;
      case 1:
         playerHeadSprite = PzxLoader.loadSprite("game_player_head_1.pzx");
         break;
      case 2:
         playerHeadSprite = PzxLoader.loadSprite("game_player_head_2.pzx");
         break;
      case 3:
         playerHeadSprite = PzxLoader.loadSprite("game_player_head_3.pzx");
         break;
      case 4:
         playerHeadSprite = PzxLoader.loadSprite("game_player_head_4.pzx");
         break;
      case 5:
         playerHeadSprite = PzxLoader.loadSprite("game_player_head_5.pzx");
         break;
      case 6:
         playerHeadSprite = PzxLoader.loadSprite("game_player_head_6.pzx");
         break;
      case 7:
         playerHeadSprite = PzxLoader.loadSprite("game_player_head_7.pzx");
         break;
      case 8:
         playerHeadSprite = PzxLoader.loadSprite("game_player_head_8.pzx");
      }

   }

   /**
    * Sheets for the earth room screen (state 7): room, player layers, doctor, shared UI, items and
    * lab title.
    */
   public static final void loadHomeSprites() {
      clearSprites();
      GameCanvas.loadingMax = 10;
      earthRoomSprite = PzxLoader.loadSprite("earth_room.pzx");
      playerSprite = PzxLoader.loadSprite("game_player.pzx");
      loadPlayerHead();
      playerEffectSprite = PzxLoader.loadSprite("game_player_effect.pzx");
      doctorSprite = PzxLoader.loadSprite("game_doctor.pzx");
      commonSprite = PzxLoader.loadSprite("common.pzx");
      keyInfoSprite = PzxLoader.loadSprite("key_info.pzx");
      coinSprite = PzxLoader.loadSprite("coin.pzx");
      itemSprite = PzxLoader.loadSprite("game_item.pzx");
      uiLabTitleSprite = PzxLoader.loadSprite("ui_lab_title.pzx");
      resetInputState();
   }

   /**
    * Sheets for the lab screen (state 4).
    */
   public static final void loadLabSprites() {
      clearSprites();
      GameCanvas.loadingMax = 10;
      commonSprite = PzxLoader.loadSprite("common.pzx");
      coinSprite = PzxLoader.loadSprite("coin.pzx");
      keyInfoSprite = PzxLoader.loadSprite("key_info.pzx");
      playerSprite = PzxLoader.loadSprite("game_player.pzx");
      loadPlayerHead();
      playerEffectSprite = PzxLoader.loadSprite("game_player_effect.pzx");
      doctorSprite = PzxLoader.loadSprite("game_doctor.pzx");
      uiLabSprite = PzxLoader.loadSprite("ui_lab.pzx");
      uiLabPreviewSprite = PzxLoader.loadSprite("ui_lab_preview.pzx");
      menuTextSprite = PzxLoader.loadSprite("menu_text.pzx");
      resetInputState();
   }

   public static final void loadTitleSprites() {
      // Unlike the other loaders, this one turns the loading view on itself before clearing.
      GameCanvas.showLoading = true;
      clearSprites();
      GameCanvas.loadingMax = 4;
      keyInfoSprite = PzxLoader.loadSprite("key_info.pzx");
      commonSprite = PzxLoader.loadSprite("common.pzx");
      uiLabSprite = PzxLoader.loadSprite("ui_lab.pzx");
      uiLabTitleSprite = PzxLoader.loadSprite("ui_lab_title.pzx");
      resetInputState();
   }

   /**
    * Sheets and the title image for the title screen, loaded when state 2 is queued.
    */
   public static final void loadTitleResources() {
      clearSprites();
      GameCanvas.loadingMax = 4;
      uiLabTitleSprite = PzxLoader.loadSprite("ui_lab_title.pzx");

      // A missing or unreadable title.png is ignored and leaves titleImage null.
      try {
         titleImage = Image.createImage("/title.png");
      } catch (Exception ex) {
         ;
      }

      menuEarthSprite = PzxLoader.loadSprite("menu_earth.pzx");
      spaceSprite = PzxLoader.loadSprite("game_space.pzx");
      fireSprite = PzxLoader.loadSprite("game_fire.pzx");
      resetInputState();
   }

   /**
    * Sheets for the menu screen (state 3). menuTextSprite2 is a palette-variant 0 copy of
    * menuTextSprite.
    */
   public static final void loadLabSelectSprites() {
      clearSprites();
      GameCanvas.loadingMax = 8;
      uiLabTitleSprite = PzxLoader.loadSprite("ui_lab_title.pzx");
      menuEarthSprite = PzxLoader.loadSprite("menu_earth.pzx");
      spaceSprite = PzxLoader.loadSprite("game_space.pzx");
      commonSprite = PzxLoader.loadSprite("common.pzx");
      menuTextSprite = PzxLoader.loadSprite("menu_text.pzx");
      PzxLoader.setPaletteVariant(0);
      menuTextSprite2 = PzxLoader.loadSprite("menu_text.pzx");
      keyInfoSprite = PzxLoader.loadSprite("key_info.pzx");
      dobalSprite = PzxLoader.loadSprite("dobal.pzx");
      resetInputState();
   }

   /**
    * Called at the end of every loader that starts with clearSprites. It drops any key queued
    * during the load and turns the loading view off by zeroing its counters. paint turns the view
    * back on whenever loadingMax is above 0.
    */
   public static final void resetInputState() {
      pendingKey = -9999;
      keyState = 0;
      GameCanvas.showLoading = false;
      GameCanvas.loadingProgress = 0;
      GameCanvas.loadingMax = 0;
   }

   /**
    * Advances the loading counter and paints at once. serviceRepaints blocks until paint has run,
    * so progress appears even while the calling thread is busy loading.
    */
   public static final void tickRepaint() {
      if (GameCanvas.showLoading) {
         GameCanvas.loadingProgress++;
         instance.repaint();
         instance.serviceRepaints();
      }

   }

   /**
    * The same forced repaint, but only while a connection is in progress.
    */
   public static final void repaintIfEnabled() {
      if (GameMenu.connecting) {
         instance.repaint();
         instance.serviceRepaints();
      }

   }

   /**
    * Sheets for the puzzle screen (state 8).
    */
   public static final void loadItemSprites() {
      clearSprites();
      GameCanvas.loadingMax = 10;
      itemSprite = PzxLoader.loadSprite("game_item.pzx");
      itemUiSprite = PzxLoader.loadSprite("item_ui.pzx");
      commonSprite = PzxLoader.loadSprite("common.pzx");
      keyInfoSprite = PzxLoader.loadSprite("key_info.pzx");
      menuTextSprite = PzxLoader.loadSprite("menu_text.pzx");
      PzxLoader.setPaletteVariant(0);
      menuTextSprite2 = PzxLoader.loadSprite("menu_text.pzx");
      playerSprite = PzxLoader.loadSprite("game_player.pzx");
      loadPlayerHead();
      playerEffectSprite = PzxLoader.loadSprite("game_player_effect.pzx");
      doctorSprite = PzxLoader.loadSprite("game_doctor.pzx");
      resetInputState();
   }

   public static final void sleepMillis(long ms) {
      try {
         // An interrupt only ends the sleep early.
         Thread.sleep(ms);
      } catch (InterruptedException ex) {
         ;
      }

   }

   /**
    * Runs on the event thread and only queues keys; handleKey later runs them on the game thread.
    */
   public final void keyPressed(int key) {
      // While a receive failure is shown, any key only dismisses it and is not queued.
      if (GameMenu.receiveFailed) {
         GameMenu.receiveFailed = false;
      } else if (GameMenu.connecting && key == -8) {
         GameMenu.inputAccepted = false;
         GameMenu.connecting = false;
         GameMenu.receiveFailed = true;
         GameMenu.receiveTicks = 0;
         ServerConnection.disconnect();
         pendingKey = -9999;
         keyState = 0;
      } else if (key >= 48 && key <= 57 || key == -1 || key == -2 || key == -3 || key == -4 || key == -5 || key == -8 || key == -11 || key == -6 || key == -7 || key == 42 || key == 35 || key == 65540) {
         // -7 is treated as -8 and 65540 as -5, so handlers see one code for each pair.
         if (key == -7) {
            key = -8;
         }

         if (key == 65540) {
            key = -5;
         }

         // Stored only when the queue is free; see keyState.
         if (keyState == 0) {
            pendingKey = key;
            keyState = 1;
         }

      }
   }

   private void handleKey(int key) {
      // -11 stops the music even while paused. Every other key is ignored during a pause, and
      // otherwise goes to the handler of the active screen.
      if (key == -11) {
         MusicPlayer.stopPlayer();
      } else if (!Julta.paused) {
         switch(screenState) {
         case 1:
         case 2:
            GameMenu.confirmTitle(key);
            break;
         case 3:
            GameMenu.dispatchKeyPress(key);
            break;
         case 4:
            MenuController.handleKey(key);
            break;
         case 5:
            if (MenuController.menuIndex == 5) {
               // A key here needs frameCounter above 1 and then resets it. A key handled at count
               // 2 sets it to 0, so the next key waits at least two more update ticks.
               if (frameCounter > 1) {
                  SpaceStage.handleKey(key);
                  frameCounter = 0;
               }
            } else {
               GameCanvas.handleKeyPress(key);
            }
            break;
         case 6:
            if (frameCounter > 1) {
               GameCanvas.skipEndingCaption(key);
               frameCounter = 0;
            }
            break;
         case 7:
            if (frameCounter > 1) {
               GachaController.handleKey(key);
               frameCounter = 0;
            }
            break;
         case 8:
            if (frameCounter > 1) {
               PuzzleController.handleKey(key);
               frameCounter = 0;
            }
         }
      }

   }

   protected final void paint(Graphics graphics) {
      Util.setGraphics(graphics);
      // Draws either the loading view or, when fewer than 3 receive ticks have passed, the active
      // screen. Any connection overlay is drawn on top.
      if (GameCanvas.showLoading) {
         GameCanvas.drawLoading();
      } else if (GameMenu.receiveTicks < 3) {
         switch(screenState) {
         case 1:
            this.introScreen.update();
            break;
         case 2:
            GameMenu.paintTitleScreen(graphics);
            break;
         case 3:
            GameMenu.paintCurrentScreenEntry();
            break;
         case 4:
            MenuController.render();
            break;
         case 5:
            if (MenuController.menuIndex == 5) {
               SpaceStage.render();
            } else {
               GameCanvas.renderFrame();
            }
            break;
         case 6:
            GameCanvas.drawEndingScene();
            break;
         case 7:
            GachaController.render();
            break;
         case 8:
            PuzzleController.render();
         }

         // The prompt opens after the screen is drawn, and only once, because the flag is cleared
         // before TextEntry.open.
         if (textEntryPending) {
            textEntryPending = false;
            TextEntry.open();
         }
      }

      // The failure overlay takes priority over the receiving notice. While it is shown, menu
      // states from 21 up fall back to 20.
      if (GameMenu.receiveFailed) {
         GameMenu.paintReceiveFailed();
         if (GameMenu.screenState >= 21) {
            GameMenu.screenState = 20;
         }
      } else if (GameMenu.inputAccepted) {
         GameMenu.paintReceiving();
      }

      // Turns the loading view back on whenever a loader has set loadingMax and resetInputState
      // has not yet cleared it.
      if (GameCanvas.loadingMax > 0) {
         GameCanvas.showLoading = true;
      }

   }

   protected final void updateScreen() {
      if (!Julta.paused) {
         ++frameCounter;
      }

      // Screen 1 has no update step here; its logo advances through introScreen.update inside
      // paint. The space stage (menu index 5) is not updated here either.
      // ServerConnection.processTurn runs on every pass, whatever the screen.
      switch(screenState) {
      case 2:
         GameMenu.updateTitleScreen();
         break;
      case 3:
         GameMenu.updateScreenByState();
         break;
      case 4:
         MenuController.tick();
         break;
      case 5:
         if (MenuController.menuIndex != 5) {
            GameCanvas.updateFrame();
         }
         break;
      case 6:
         GameCanvas.updateEndingScene();
         break;
      case 7:
         GachaController.updateGame();
         break;
      case 8:
         PuzzleController.tick();
      }

      ServerConnection.processTurn();
   }

   public final void hideNotify() {
      // When the canvas is hidden, music stops, the game is marked paused and queued input is
      // dropped. A running connection is cut and the failure notice is raised.
      MusicPlayer.stopPlayer();
      Julta.paused = true;
      pendingKey = -9999;
      keyState = 0;
      if (screenState == 5) {
         // The space stage pauses only in phase 5 when it is not done. Other gameplay in mode 2
         // moves to mode 3, which run also leaves out of the level-based frame timing.
         if (MenuController.menuIndex == 5) {
            if (SpaceStage.phase == 5 && !SpaceStage.done) {
               GameCanvas.spacePaused = true;
            }
         } else if (GameCanvas.mode == 2) {
            GameCanvas.mode = 3;
         }
      }

      if (GameMenu.connecting) {
         GameMenu.inputAccepted = false;
         GameMenu.connecting = false;
         GameMenu.receiveFailed = true;
         GameMenu.receiveTicks = 0;
         ServerConnection.disconnect();
      }

   }

   public final void showNotify() {
      Julta.paused = false;
      // Title music restarts only on the title screen, and only when no load is under way.
      if (screenState == 2 && !GameCanvas.showLoading) {
         MusicPlayer.play("title");
      }

      pendingKey = -9999;
      keyState = 0;
      // Menu states 21 and above fall back to 20, and state 13 reopens its input.
      if (GameMenu.screenState >= 21) {
         GameMenu.screenState = 20;
      } else if (GameMenu.screenState == 13) {
         GameMenu.inputOpen = true;
      }
   }

   public final void setVisible(boolean visible) {
      // Routes a visibility change to the same handlers the platform calls on show and hide.
      if (visible) {
         this.showNotify();
      } else {
         this.hideNotify();
      }
   }

   public static final void showText(String fileName, int startPos, int numLines, int maxWidth, int start, int lineHeight) {
      // The arguments are stored in the text fields because loadTextLines and updateTextPhase read
      // them from there. A failure is printed and stops the remaining lines.
      textName = fileName;
      textLine = startPos;
      textLineCount = numLines;
      textWidth = maxWidth;
      textStart = start;
      textStep = lineHeight;

      try {
         instance.loadTextLines();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   public final void loadTextLines() {
      // For each of textLineCount lines, the whole resource is reopened and scanned from the start
      // for line number textLine, which advances by one each pass.
      for(int line = 0; line < textLineCount; ++line) {
         String lineText = null;
         int pos = 0;
         int newlineCount = 0;
         int lineStart = 0;
         // Sized to the larger of 1059 bytes and the stream's available count.
         byte[] buffer = new byte[1059];

         try {
            InputStream stream = GameCanvas.getResourceStream(this.getClass(), "/text/" + textName);
            DataInputStream reader = new DataInputStream(stream);
            int avail = reader.available();
            if (avail > buffer.length) {
               buffer = new byte[avail];
            }

            reader.read(buffer, 0, avail);

            // lines are separated by CR LF
            for(pos = 0; pos < avail - 1; ++pos) {
               // Line N is the text before the (N+1)th CR LF. For textLine 2, the start moves past
               // the first two pairs and the text ends at the third. Setting pos to avail ends the
               // scan. A last line with no trailing CR LF is never matched, so lineText stays
               // null.
               if (buffer[pos] == 13 && buffer[pos + 1] == 10) {
                  ++newlineCount;
                  if (newlineCount == textLine + 1) {
                     lineText = decodeUtf8(buffer, lineStart, pos - lineStart);
                     pos = avail;
                  } else {
                     lineStart = pos + 2;
                  }
               }
            }

            reader.close();
         } catch (Exception ex) {
            System.err.println(ex);
         }

         if (screenState == 8 && PuzzleController.screen == 3) {
            // The puzzle help screen shows only the lines whose number plus the zone offset
            // matches one of the two available slots. The second match is placed from dialog line 3 and ends
            // the loop. A -1 in the second slot ends the loop early.
            if (PuzzleController.availableSlots[PuzzleController.pageStart + 0] == textLine + PuzzleController.ZONE_OFFSETS[PuzzleController.zoneNumber - 1]) {
               currentText = lineText;
               textStart = 0;
               this.updateTextPhase();
            } else {
               if (PuzzleController.availableSlots[PuzzleController.pageStart + 1] == textLine + PuzzleController.ZONE_OFFSETS[PuzzleController.zoneNumber - 1]) {
                  currentText = lineText;
                  textStart = 3;
                  this.updateTextPhase();
                  break;
               }

               if (PuzzleController.availableSlots[PuzzleController.pageStart + 1] == -1) {
                  break;
               }
            }
         } else {
            currentText = lineText;
            this.updateTextPhase();
            // Outside the puzzle, each line is placed lineHeight further down by advancing
            // textStart.
            textStart += textStep;
         }

         ++textLine;
      }

      // Cleared after the batch so the decoded line can be collected.
      currentText = null;
      System.gc();
   }

   /**
    * Decodes by lead-byte pattern: 0xxxxxxx takes one byte, 110xxxxx two, 1110xxxx three and
    * 11110xxx four. A stray continuation byte 10xxxxxx is skipped. The output allows two chars per
    * input byte, more than any of these cases produce.
    */
   public static final String decodeUtf8(byte[] raw, int offset, int length) {
      char[] output = new char[length * 2];
      int charCount = 0;
      int pos = offset;

      while(pos < offset + length) {
         char decodedChar;
         try {
            // the first two bytes of the file are skipped
            if (pos < 2) {
               // pos indexes the whole array, so only a line starting in the first two bytes loses
               // bytes; later lines are decoded in full.
               ++pos;
               continue;
            }

            if ((raw[pos] & 128) == 0) {
               decodedChar = (char)raw[pos];
               ++pos;
            } else if ((raw[pos] & 240) == 240) {
               decodedChar = (char)(('\uffff' & (raw[pos] & 7) << 18) + ('\uffff' & (raw[pos + 1] & 63) << 12) + ('\uffff' & (raw[pos + 2] & 63) << 6) + ('\uffff' & raw[pos + 3] & 63));
               pos += 4;
            } else if ((raw[pos] & 224) == 224) {
               // Three-byte example: E3 81 82 gives (3 << 12) + (1 << 6) + 2 = 0x3042.
               decodedChar = (char)(('\uffff' & (raw[pos] & 15) << 12) + ('\uffff' & (raw[pos + 1] & 63) << 6) + ('\uffff' & raw[pos + 2] & 63));
               pos += 3;
            } else {
               if ((raw[pos] & 192) != 192) {
                  ++pos;
                  continue;
               }

               // Two-byte example: C3 A9 gives (3 << 6) + 0x29 = 0xE9.
               decodedChar = (char)(('\uffff' & (raw[pos] & 31) << 6) + ('\uffff' & raw[pos + 1] & 63));
               pos += 2;
            }

            output[charCount++] = decodedChar;
         } catch (Exception ex) {
            ;
         }
      }

      return new String(output, 0, charCount);
   }

   public final void updateTextPhase() {
      // Lays out currentText using the stored width, start and step, and resets the idle counter
      // first. The branches below then advance the dialog sub-phase.
      MenuController.idleTicks = 0;
      GameCanvas.splitDialogText(textWidth, textStart, textStep);
      // Each dialog phase sizes its bubble over its own lines. Phases 1 to 15 and 19 also check talk
      // triggers. Phase 20 sets the gacha cursor for particular lines.
      if (MenuController.phase >= 1 && MenuController.phase <= 15) {
         GameCanvas.measureDialogBubble(0, 4);
         ++MenuController.subPhase;
         GameCanvas.checkTalkSound();
      } else if (MenuController.phase == 19) {
         GameCanvas.measureDialogBubble(0, 6);
         ++MenuController.subPhase;
         GameCanvas.checkTalkSound();
      } else if (MenuController.phase == 21) {
         GameCanvas.measureDialogBubble(0, 2);
         ++MenuController.subPhase;
      } else if (MenuController.phase == 20) {
         GameCanvas.measureDialogBubble(0, 6);
         ++MenuController.subPhase;
         GachaController.firstChoiceLine = 0;
         if (MenuController.subPhase == 2 || MenuController.subPhase == 3 || MenuController.subPhase == 5 || MenuController.subPhase == 6 || MenuController.subPhase == 8) {
            GachaController.menuCursor = 1;
            if (MenuController.subPhase == 2 || MenuController.subPhase == 8) {
               GachaController.firstChoiceLine = 1;
            } else if (MenuController.subPhase == 3 || MenuController.subPhase == 6) {
               GachaController.firstChoiceLine = 3;
            } else if (MenuController.subPhase == 5) {
               GachaController.firstChoiceLine = 2;
            }
         }
      }

   }
}
