/**
 * Lab entry 5, the flight through space to the Earth. A count-down from 5 runs first, then every
 * fire press thrusts the ship on. After GOAL presses the ship lands, the doctor is unlocked and the
 * story (screen 6) follows, which opens the earth room. The flight cannot be failed; it is left
 * early only through the pause menu.
 */
public final class SpaceStage
{
    /**
     * Phases 0 to 4 show the count-down 5 to 1, phase 5 is the flight. hideNotify blocks the menu
     * only in phase 5 while done is false.
     */
    public static int phase = 0;
    /** Set when the Earth is reached; the landing animation plays, then the story starts. */
    public static boolean done = false;
    /**
     * Ticks within the current count-down phase. Each new phase resets them.
     */
    public static int ticks = 0;
    /**
     * Thrusts so far, from 0 up to GOAL.
     */
    public static int distance = 0;
    public static int streakX = 0;

    /** Fire presses needed to reach the Earth. */
    public static final int GOAL = 20;

    /**
     * Called by MenuController after it set screenState 5. The sheets were already loaded by the
     * card screen (loadStageSprites).
     */
    public static final void start()
    {
        phase = 0;
        done = false;
        ticks = 0;
        distance = 0;
        streakX = 0;
        // Animation 0 with mode 96 loops, since every mode but 1 loops.
        PzxLoader.startSequence(GameCanvas2.slotGrid[0][0], GameCanvas2.earthSprite, 0, true, 96);
        // A finished streak is not drawn, so none shows before the first thrust.
        GameCanvas2.slotGrid[0][1].finished = 1;
    }

    /**
     * While the pause menu is open it takes every key, and its resume item clears spacePaused.
     * Otherwise keys count only during the flight: the left soft key pauses, fire thrusts.
     */
    public static final void handleKey(int key)
    {
        if (GameCanvas.spacePaused)
        {
            GameCanvas.handleMenuKey(key);
            return;
        }
        // Nothing thrusts during the count-down or after the landing, so distance stops at GOAL.
        if (phase != 5 || done) return;

        // -6 is the left soft key. Below, -5 is fire and 53 is the '5' key.
        if (key == -6)
        {
            GameCanvas.menuIndex = 0;
            MusicPlayer.stopPlayer();
            GameCanvas.spacePaused = true;
        }
        else if (key == -5 || key == 53)
        {
            thrust();
        }
    }

    /**
     * One step nearer the Earth. The last step grants achievement 1 (the doctor) and starts the
     * landing in place of the cruising ship.
     */
    public static final void thrust()
    {
        distance++;
        // The GOAL-th press, the 20th, lands the ship.
        if (distance >= GOAL)
        {
            done = true;
            GameMenu.updateAchievements(1);
            MusicPlayer.play("land_pass");
            PzxLoader.startSequence(GameCanvas2.slotGrid[0][0], GameCanvas2.earthSprite, 1, true, 1);
        }
        else
        {
            MusicPlayer.play(new StringBuffer().append("sky_move_").append(Util.randomBelow(2) + 1).toString());
            // The same streak and offsets as on the title screen.
            streakX = (Util.randomBelow(9) - 4) * 5;
            // Mode 1 plays the streak once. Its finished flag then hides it in render.
            PzxLoader.startSequence(GameCanvas2.slotGrid[0][1], GameCanvas2.fireSprite, 0, true, 1);
        }
    }

    /**
     * The logic tick. updateScreen runs none for this entry, so render calls it. It stops while
     * the game is hidden or paused.
     */
    public static final void advance()
    {
        // Ticks stop while paused, so the count-down holds where it was.
        if (Julta.paused || GameCanvas.spacePaused) return;
        ticks++;

        if (phase < 5)
        {
            // ticks == 1 plays the start sound once, on the first tick.
            if (phase == 0 && ticks == 1) MusicPlayer.play("start");
            // Each count shows for 5 ticks, about one second.
            if (ticks >= 5)
            {
                // The flight begins after 5 phases of 5 ticks, 25 ticks in all.
                phase++;
                ticks = 0;
            }
        }
        else if (done && GameCanvas2.slotGrid[0][0].finished == 1)
        {
            // The landing has ended. No loading bar: setScreen case 6 never clears it.
            GameCanvas2.pendingScreenState = 6;
        }
    }

    /**
     * Stars, the Earth (one of four frames, nearer as the distance grows), the thrust streak and
     * the ship, then the count-down or the pause menu on top.
     */
    public static final void render()
    {
        advance();

        Util.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight, 0);
        // The star frames alternate 0 and 1. The Earth frame below is distance * 3 / GOAL: 0 for
        // 0..6, 1 for 7..13, 2 for 14..19, 3 for 20.
        PzxLoader.paintFrame(GameCanvas2.spaceSprite, 0, 0, 0 + (GameCanvas2.frameCounter % 2));
        // Frame 3 shows only once the Earth is reached.
        PzxLoader.paintFrame(GameCanvas2.earthSprite, 0, 0, distance * 3 / GOAL);

        if (GameCanvas2.slotGrid[0][1].finished == 0)
            GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[0][1], GameCanvas2.fireSprite, streakX, 21, 0, 1);

        // After the landing, animation 1 plays once and holds. Before it, animation 0 loops.
        if (done)
            GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[0][0], GameCanvas2.earthSprite, 0, 0, 1, 1);
        else
            GameCanvas.drawSpriteLocked(GameCanvas2.slotGrid[0][0], GameCanvas2.earthSprite, 0, 0, 0, 96);

        if (phase < 5)
        {
            // count runs 5 down to 1. It is centred by the width of image 47 + count, so image 52
            // for 5 and image 48 for 1.
            int count = 5 - phase;
            GameCanvas.drawNumber((GameCanvas2.screenWidth - GameCanvas2.gameCommonSprite.images[47 + count].getWidth()) / 2, GameCanvas2.screenHeight / 2, count, 4);
        }

        // updateFrame is not run for this entry, so the pause item frame is picked here.
        if (GameCanvas.spacePaused)
        {
            GameCanvas.selectMenuOffset();
            GameCanvas.drawPauseOrMenu();
        }
    }
}
