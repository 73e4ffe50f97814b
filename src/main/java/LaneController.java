/**
 * Manages the scrolling lane segments: 7 moving lane segments,
 * the player jumping between them, and fall detection.
 */
public final class LaneController
{
    /**
     * Raised by one on each successful lane switch; it picks the lane width, speed and scroll
     * tiers.
     */
    public static int level = 0;
    /**
     * Pixels added to every laneX per frame by moveLane, and to playerX while riding in
     * updatePlayerY.
     */
    public static int scrollSpeed = 0;
    /**
     * Read, together with fromLane, while input is locked, to aim the scroll and place the
     * hovering player.
     */
    public static int focusLane = 0;
    public static int fromLane = 0;
    /**
     * Cleared on every lane switch; drawLanes shows stage markers only while it is below 1.
     */
    public static int stopCount = 0;
    public static int totalStops = 0;
    public static int miracleCount = 0;

    /**
     * The seven per-lane arrays form a ring in which lane i's left neighbour is (i + 6) % 7, so
     * lane 0 follows lane 6.
     */
    public static int[] spriteType = new int[7];
    public static int[] laneLength = new int[7];
    public static int[] laneSpeed = new int[7];
    public static int[] laneX = new int[7];
    public static int[] laneY = new int[7];
    public static boolean[] movingUp = new boolean[7];

    public static int currentLane = 0;
    /**
     * Pixels the player moves left per jumping frame, set with scrollSpeed from the level tier.
     */
    public static int jumpStep = 0;
    public static boolean isJumping = false;

    public static boolean pendingHold = false;
    /**
     * While set, moveLane, updateSpeed and handleInput return at once and only updateScroll moves
     * anything.
     */
    public static boolean scrolling = false;
    public static int scrollStep = 0;
    public static int scrollFrames = 0;

    public LaneController() {}

    public static final void reset()
    {
        // Runs only when GameCanvas.landingReset is raised and clears it, so repeated calls
        // rebuild the lanes once per request.
        if (GameCanvas.landingReset)
        {
            initLanes();
            positionPlayer();
            miracleCount = 0;
            scrolling = false;
            scrollStep = 0;
            scrollFrames = 0;
            GameCanvas.landingReset = false;
        }
    }

    public static final void update()
    {
        // Scroll comes first so that a running scroll can end in this frame before speed, movement
        // and input, which skip while it runs.
        updateScroll();
        updateSpeed();
        moveLanes();
        handleInput();

        if (GameCanvas.landingActive) fallOffLane();

        // Restarts the landSprite sequence on slotGrid[0][1] whenever that slot reports finished
        // or state 1.
        if (GameCanvas2.slotGrid[0][1].finished != 0 || GameCanvas2.slotGrid[0][1].state == 1)
        {
            PzxLoader.startSequence(GameCanvas2.slotGrid[0][1], GameCanvas2.landSprite, 0, true, 1);
        }
    }

    public static final void render()
    {
        drawLanes();
        drawPlayer();
    }

    public static final void initLanes()
    {
        for (int lane = 0; lane < 7; ++lane)
        {
            movingUp[lane] = false;
            spriteType[lane] = 0;
            laneLength[lane] = 0;
            laneSpeed[lane] = 0;
            laneX[lane] = 0;
            laneY[lane] = 0;
        }

        // The anchor for the chain: lane 0 is placed left of lane 6, so at level 0 (width 75) lane
        // 0 lands at 165, lane 1 at 90, lane 2 at 15, and so on down to lane 6 at -285, which
        // replaces the anchor.
        laneX[6] = 240;

        for (int lane = 0; lane < 7; ++lane)
        {
            resetLane(lane);
            setLaneLength(lane);
            setLaneSpeed(lane);
            placeLane(lane);
        }
    }

    public static final void resetLane(int lane)
    {
        // Start height sits at the lower bounce limit that moveLane uses, raised by
        // Util.randomBelow(5) steps of 10 pixels.
        laneY[lane] = 31 + ScreenLayout.yRow1 - 50 - Util.randomBelow(5) * 10;

        // The direction is taken over from the previous lane
        movingUp[lane] = false;
        // Lane 0 copies lane 6 here, so the direction wraps around the ring.
        if (movingUp[lane] = movingUp[(lane - 1 + 7) % 7]) movingUp[lane] = true;

        // At level 0 the first three lanes sit level at two thirds of yRow1 below row 31, and
        // setLaneSpeed also stops them, giving a flat start.
        if (level < 1 && lane < 3)
        {
            laneY[lane] = 31 + ScreenLayout.yRow1 * 2 / 3;
            movingUp[lane] = false;
        }
    }

    public static final void setLaneLength(int lane)
    {
        // Up to level 10 every lane uses type 2; higher tiers draw the type from Util.randomBelow.
        if (level <= 10)
        {
            spriteType[lane] = 2;
        }
        else if (level <= 25)
        {
            spriteType[lane] = Util.randomBelow(2) + 1;
        }
        else
        {
            spriteType[lane] = Util.randomBelow(3);
        }

        // Type 0, 1, 2 gives widths of 45, 60, 75 pixels; the same type also offsets the frame
        // that drawLanes paints.
        laneLength[lane] = (3 + spriteType[lane]) * 15;
    }

    public static final void setLaneSpeed(int lane)
    {
        laneSpeed[lane] = Util.randomBelow(3) + 1;

        // With slotIndex 4 a rolled speed of 3 is cut to 2.
        if (MenuController.slotIndex == 4 && laneSpeed[lane] == 3) laneSpeed[lane] = 2;

        // Avoid the same speed as the previous lane
        if (laneSpeed[lane] == laneSpeed[(lane - 1 + 7) % 7])
        {
            // Maps 1 to 2, 2 to 3 and 3 to 1; for example, a roll of 2 after a neighbour with
            // speed 2 becomes 3.
            laneSpeed[lane] = laneSpeed[lane] % 3 + 1;
        }

        if (level < 1 && lane < 3) laneSpeed[lane] = 0;
    }

    public static final void placeLane(int lane)
    {
        // Butts the lane against its left neighbour's left edge: a neighbour at x 165 and a width
        // of 60 give x 105.
        laneX[lane] = laneX[(lane - 1 + 7) % 7] - laneLength[lane];
    }

    public static final void positionPlayer()
    {
        // The player starts centred on lane 1, 15 pixels above its top.
        currentLane = 1;
        GameCanvas.playerX = laneX[currentLane] + laneLength[currentLane] / 2;
        GameCanvas.playerY = laneY[currentLane] - 15;
    }

    public static final void updateSpeed()
    {
        // Speed is frozen during a scroll, so updateScroll alone moves the scene.
        if (scrolling) return;

        if (GameCanvas.lockInput && !GameCanvas.stopLock || GameCanvas.stopLock && GameCanvas2.playerSlot.state == 1)
        {
            // Example: playerX 120 and focusLane at x 30 with width 60 (centre 60) give (120 - 60)
            // / 3 = 20 pixels per frame.
            if (scrollSpeed == 0 || GameCanvas.stopLock)
            {
                // Speed is a third of the distance from the player to the centre of focusLane, so
                // the gap closes in about three frames; it keeps its value once nonzero unless
                // stopLock forces a refresh.
                scrollSpeed = (GameCanvas.playerX - (laneX[focusLane] + laneLength[focusLane] / 2)) / 3;
            }
        }
        else if (GameCanvas.challengeMode == 1)
        {
            scrollSpeed = 0;
        }
        else
        {
            if (level <= 6)
            {
                scrollSpeed = 3;
                jumpStep = 6;
            }
            else if (level <= 25)
            {
                scrollSpeed = 4;
                jumpStep = 8;
            }
            else
            {
                scrollSpeed = 5;
                jumpStep = 10;
            }

            // While jumping the lanes stand still and updatePlayerY moves the player by jumpStep
            // instead.
            if (isJumping) scrollSpeed = 0;
        }
    }

    public static final void moveLanes()
    {
        int lane;
        // Every lane moves before any is recycled, so the recycle check below sees this frame's
        // final positions.
        for (lane = 0; lane < 7; ++lane)
        {
            moveLane(lane);
        }

        for (lane = 0; lane < 7; ++lane)
        {
            // A lane whose left edge has passed 240 plus its own width is rebuilt and placed left
            // of its neighbour; lanes recycle in index order, so each goes behind the one just
            // moved or the current leftmost.
            if (laneX[lane] >= 240 + laneLength[lane])
            {
                resetLane(lane);
                setLaneLength(lane);
                setLaneSpeed(lane);
                placeLane(lane);
            }
        }
    }

    public static final void moveLane(int lane)
    {
        if (scrolling) return;

        laneX[lane] += scrollSpeed;

        // Lanes bounce between 31 + yRow1 - 100 and 31 + yRow1 - 50; an overshoot is clamped to
        // the limit and the direction flips, so a lane 1 pixel above the lower limit with speed 3
        // stops on the limit and turns upward.
        if (movingUp[lane])
        {
            laneY[lane] -= laneSpeed[lane];

            if (laneY[lane] < 31 + ScreenLayout.yRow1 - 100)
            {
                laneY[lane] = 31 + ScreenLayout.yRow1 - 100;
                movingUp[lane] = false;
            }
        }
        else
        {
            laneY[lane] += laneSpeed[lane];

            if (laneY[lane] > 31 + ScreenLayout.yRow1 - 50)
            {
                laneY[lane] = 31 + ScreenLayout.yRow1 - 50;
                movingUp[lane] = true;
            }
        }
    }

    public static final void updateScroll()
    {
        if (!scrolling) return;

        // Lanes and player shift by scrollStep together for up to three frames; the scroll ends at
        // once if playerX is exactly 120.
        if (GameCanvas.playerX != 120)
        {
            for (int lane = 0; lane < 7; ++lane)
            {
                laneX[lane] += scrollStep;
            }

            GameCanvas.playerX += scrollStep;
            ++scrollFrames;

            if (scrollFrames >= 3)
            {
                scrolling = false;
                scrollStep = 0;
                scrollFrames = 0;
            }
        }
        else
        {
            scrolling = false;
            scrollStep = 0;
            scrollFrames = 0;
        }
    }

    /**
     * Input waits until any scroll finishes. Once the player's animation reaches step 1, a set
     * stopLock is cleared and the miracle phase starts; otherwise lockInput is released and the
     * player moves to focusLane.
     */
    public static final void handleInput()
    {
        if (scrolling) return;

        if (GameCanvas.lockInput)
        {
            if (GameCanvas2.playerSlot.state == 1)
            {
                if (GameCanvas.stopLock)
                {
                    GameCanvas.stopLock = false;
                    GameCanvas.startPlayerAnimation(10, true, 1);
                    GameCanvas.startCombo();
                }
                else
                {
                    GameCanvas.lockInput = false;

                    // The first unlock switches challengeMode to 1; a later one, with the mode
                    // already 1, counts a hit and clears landingLock.
                    if (GameCanvas.challengeMode != 1)
                    {
                        GameCanvas.challengeMode = 1;
                    }
                    else if (GameCanvas.challengeMode == 1)
                    {
                        GameCanvas.addHit();
                        GameCanvas.landingLock = false;
                    }

                    // Unlocking moves the player onto focusLane and restarts animation 0.
                    currentLane = focusLane;
                    GameCanvas.startPlayerAnimation(0, true, 96);
                }
            }
        }
        else if (pendingHold)
        {
            if (GameCanvas2.playerSlot.state == 1)
            {
                pendingHold = false;
                GameCanvas.startPlayerAnimation(0, true, 96);
            }
        }

        // Position and fall checks run every frame that no scroll is running, locked or not.
        updatePlayerY();
        checkFall();

        if (isJumping) --GameCanvas.updateCount;
    }

    public static final void updatePlayerY()
    {
        if (!GameCanvas.lockInput || GameCanvas.stopLock || pendingHold)
        {
            if (GameCanvas.challengeMode != 1)
            {
                // stopLock and pendingHold hold the player in place on the lane instead of
                // continuing a jump.
                if (isJumping && !GameCanvas.stopLock && !pendingHold)
                {
                    // A jump moves the player left by jumpStep each frame, 6 to 10 pixels
                    // depending on level.
                    GameCanvas.playerX -= jumpStep;
                    switchLane();
                }
                else
                {
                    GameCanvas.playerX += scrollSpeed;

                    // The rider dies once carried past the screen width plus the current lane's
                    // width.
                    if (GameCanvas.playerX > GameCanvas2.screenWidth + laneLength[currentLane])
                    {
                        GameCanvas.killPlayer();
                    }
                }
            }

            // The extra 2 pixels match the 2-pixel offset drawLanes gives the current lane;
            // fallOffLane owns y once landing is active.
            if (!GameCanvas.landingActive) GameCanvas.playerY = laneY[currentLane] - 15 + 2;
            return;
        }

        if (GameCanvas.lockInput)
        {
            // While locked, the player hovers 40 pixels above the higher of focusLane and
            // fromLane, the smaller y.
            if (laneY[focusLane] < laneY[fromLane])
            {
                GameCanvas.playerY = laneY[focusLane] - 40;
            }
            else
            {
                GameCanvas.playerY = laneY[fromLane] - 40;
            }
        }
    }

    public static final void switchLane()
    {
        for (int lane = 0; lane < 7; ++lane)
        {
            // Every other lane whose horizontal span contains playerX is tested; the check is
            // skipped while locked or in challenge mode.
            if (currentLane != lane && !GameCanvas.lockInput && GameCanvas.challengeMode != 1 && GameCanvas.playerX > laneX[lane] && GameCanvas.playerX <= laneX[lane] + laneLength[lane])
            {
                // The target must lie within 12 pixels above to 6 below the current lane: from y
                // 100, a lane at 90 is reached but one at 85 makes the player fall.
                if (laneY[lane] >= laneY[currentLane] - 12 && laneY[lane] <= laneY[currentLane] + 6)
                {
                    currentLane = lane;
                    stopCount = 0;
                    GameCanvas.startPass();
                    ++level;
                }
                else
                {
                    fallOffLane();
                }
            }
        }
    }

    public static final void checkFall()
    {
        // Reaching x 21 at the left edge kills the player unless landed, locked or in challenge
        // mode.
        if (!LevelController.landed && !GameCanvas.lockInput && GameCanvas.challengeMode != 1 && GameCanvas.playerX <= 21)
        {
            isJumping = false;
            GameCanvas.killPlayer();
        }
    }

    /**
     * The first call snaps the player to the lane start and begins the landing effect; a later
     * call while landingActive places the player at one of two floor heights and ends the run.
     */
    public static final void fallOffLane()
    {
        if (!GameCanvas.landingActive)
        {
            GameCanvas.playerX = laneX[currentLane];
            GameCanvas.playerY = laneY[currentLane] - 15;
            isJumping = false;
            GameCanvas.landingActive = true;
            GameCanvas.startPlayerAnimation(29, true, 1);
        }
        else if (GameCanvas2.playerSlot.state == 1)
        {
            // At x 84 or less the player rests on the higher floor (screenHeight - 59); otherwise
            // on the lower one, and an x between 84 and 118 is pushed to 118, so x 100 ends at
            // 118.
            if (GameCanvas.playerX <= 84)
            {
                GameCanvas.playerY = GameCanvas2.screenHeight - 59;
            }
            else
            {
                GameCanvas.playerY = GameCanvas2.screenHeight - 43;

                if (GameCanvas.playerX > 84 && GameCanvas.playerX < 118)
                {
                    GameCanvas.playerX = 118;
                }
            }

            GameCanvas.killPlayer();
        }
    }

    public static final void drawLanes()
    {
        for (int lane = 0; lane < 7; ++lane)
        {
            int yOffset = 0;
            // The current lane is drawn 2 pixels lower, matching the player's offset in
            // updatePlayerY.
            if (lane == currentLane) yOffset = 2;

            // A lane at (0, 0) is skipped, which is the state initLanes clears them to.
            if (laneX[lane] != 0 || laneY[lane] != 0)
            {
                int segment;
                if (GameCanvas.challengeMode == 1)
                {
                    // In challenge mode, once phaseTimer passes 40, even ticks use frame 0 + type
                    // and odd ticks 4 + type, so the lanes blink.
                    if (GameCanvas.phaseTimer > 40 && GameCanvas.phaseTimer % 2 == 0)
                    {
                        PzxLoader.paintFrame(GameCanvas2.landSprite, laneX[lane], laneY[lane] + yOffset, 0 + spriteType[lane]);
                    }
                    else
                    {
                        PzxLoader.paintFrame(GameCanvas2.landSprite, laneX[lane], laneY[lane] + yOffset, 4 + spriteType[lane]);
                    }
                }
                else if (lane == (currentLane + 1) % 7 && laneX[currentLane] > laneX[(currentLane + 1) % 7] && (laneY[currentLane] < laneY[(currentLane + 1) % 7] - 6 || laneY[currentLane] > laneY[(currentLane + 1) % 7] + 12))
                {
                    PzxLoader.paintFrame(GameCanvas2.landSprite, laneX[lane], laneY[lane] + yOffset, 12 + spriteType[lane]);
                }
                else if (lane != (currentLane + 1) % 7 && lane != currentLane)
                {
                    PzxLoader.paintFrame(GameCanvas2.landSprite, laneX[lane], laneY[lane] + yOffset, 12 + spriteType[lane]);
                }
                else
                {
                    // The current lane, and the next lane when it can be reached, use frame 0 +
                    // type.
                    PzxLoader.paintFrame(GameCanvas2.landSprite, laneX[lane], laneY[lane] + yOffset, 0 + spriteType[lane]);
                }

                // Column pieces are stacked every 15 pixels below the lane's centre, at most yRow1
                // / 3 of them, ending with the first piece whose top is past 31 + yRow1.
                for (segment = 0; segment < ScreenLayout.yRow1 / 3; ++segment)
                {
                    if (GameCanvas.challengeMode == 1 && (GameCanvas.phaseTimer <= 40 || GameCanvas.phaseTimer % 2 != 0))
                    {
                        PzxLoader.paintFrame(GameCanvas2.landSprite, laneX[lane] + laneLength[lane] / 2, laneY[lane] + segment * 15 + yOffset, 7);
                    }
                    else
                    {
                        PzxLoader.paintFrame(GameCanvas2.landSprite, laneX[lane] + laneLength[lane] / 2, laneY[lane] + segment * 15 + yOffset, 3);
                    }

                    if (laneY[lane] + segment * 15 > 31 + ScreenLayout.yRow1)
                    {
                        break;
                    }
                }
            }
        }

        if (GameCanvas.challengeMode != 1 && stopCount < 1)
        {
            GameCanvas.drawStageMarkers();
        }
    }

    public static final void drawPlayer()
    {
        // The animation ids follow the state in the same priority handleInput and fallOffLane set
        // them: stopLock 3, locked 10, jumping 1, pendingHold 2, landing 29, otherwise 0.
        if (GameCanvas.mode < 4 && GameCanvas.mode != 1)
        {
            if (GameCanvas.lockInput)
            {
                if (GameCanvas.stopLock)
                {
                    GameCanvas.drawPlayerAnimation(GameCanvas.playerX, GameCanvas.playerY, 3, 1);
                    return;
                }

                GameCanvas.drawPlayerAnimation(GameCanvas.playerX, GameCanvas.playerY, 10, 1);
            }
            else
            {
                if (isJumping)
                {
                    GameCanvas.drawPlayerAnimation(GameCanvas.playerX, GameCanvas.playerY, 1, 96);
                    return;
                }

                if (pendingHold)
                {
                    GameCanvas.drawPlayerAnimation(GameCanvas.playerX, GameCanvas.playerY, 2, 1);
                }
                else if (GameCanvas.landingActive)
                {
                    GameCanvas.drawPlayerAnimation(GameCanvas.playerX, GameCanvas.playerY, 29, 1);
                }
                else
                {
                    GameCanvas.drawPlayerAnimation(GameCanvas.playerX, GameCanvas.playerY, 0, 96);
                }
            }
        }
    }
}
