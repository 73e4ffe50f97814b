/*
 * Runs one play session of the mini-games, plus the splash screen shown before the game starts.
 * The static half is a frame loop. updateFrame advances a mode state machine and hands each play
 * tick to one of five sub-game controllers, chosen by MenuController.menuIndex. renderFrame draws
 * background, sub-game, HUD and popups in that order, and handleKeyPress routes keys by popup,
 * mode and sub-game. All of these share the public static fields below, so score, combo, challenge
 * and mode values set by one routine are read by the others on the same or the next tick. The
 * instance half is a Canvas: its constructor unseals a byte block into a splash image with RC4 and
 * a SHA-1 check, paints it while run() ticks 32 frames of 64 ms, then raises initLevel and hands
 * control to the MIDlet.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Run state read by updateFrame, renderFrame and handleKeyPress. updateFrame runs updateIntro
     * for 0, updateRevive for 1, the sub-game controllers for 2, selectMenuOffset for 3,
     * updateEndState for 4, updateReviving for 5 and updateStageClear for 6. Modes 7 and 8 have no
     * tick of their own and move on through drawSuccessEffect and key presses.
     */
    public static int mode;
    public static int frameCount;//帧计数
    /**
     * Counts unpaused ticks while mode is 2, the only mode that runs the sub-game controllers.
     */
    public static int updateCount;
    /**
     * Incremented on every drawTipText call outside mode 3, and the tip box shows while it is
     * under 70. Only the static initializer sets it, so the tip shows for the first 69 such draws
     * after the class loads, not once per run.
     */
    public static int hintTimer;
    /**
     * updateStageTimer rewrites this on every play tick: 80 for sub-game 2 with slot 3 and for
     * sub-game 0 with slot 1, otherwise 60.
     */
    public static int timeLimit;//游戏限制的时间
    public static int stageTimer;//游戏进行时的时间记录
    /**
     * The revive key sets this to 1 in mode 4, and updateEndState moves to mode 5 when it sees 1.
     * updateReviving counts it to 6 and resets the stage, then updateRevive carries it on, playing
     * a sound at 9 and the revive animation from 15, and finally sets it back to 0. resetStage
     * treats a value above 5 as a revive and keeps the score.
     */
    public static int reviveTimer;//复活计时
    /**
     * Sub-game 4 flag. It hides the HUD frame drawn for that sub-game, suppresses the tip box,
     * blocks its action key and blocks the item key. resetStage clears it.
     */
    public static boolean landingActive;
    /**
     * Ticks of the current challengeMode 1 phase. drawWarningIcon starts at 35 (30 in sub-game 3)
     * and checkMiracleEnd ends the phase above 50 (45), so the warning leads the earliest end by
     * 15 ticks.
     */
    public static int phaseTimer;
    /**
     * Zeroed by resetStage and checkMiracleEnd; handleSuccess sets it to 3 in sub-game 2.
     */
    public static int matchResult;
    /**
     * 0 is normal play. 1 is the phase started by startCombo, or by the -3 key in sub-game 1: the
     * background turns black, the combo and stage timers stop, and in sub-game 1 key presses count
     * hits. checkMiracleEnd sets 2, which updateChallengeMode turns back to 0 on its next call.
     */
    public static int challengeMode;
    /**
     * Multiplier for combo points and the phase bonus, and the number shown and added per hit. It
     * starts at 1 and grows by 1 per combo, or by 2 for slot 6 and for slot 5 in sub-game 1, where
     * it jumps from 1 straight to 4. It returns to 1 when updateComboTimer times out or resetStage
     * runs.
     */
    public static int comboLevel;//连击数
    /**
     * Phase hits since the last bonus, raised by addHit. updateScore multiplies it by comboLevel
     * into bonusScore and zeroes it; resetStage also zeroes it.
     */
    public static int hitCount;
    /**
     * updateComboTimer drops the combo at 41 ticks in sub-game 0 and at 71 elsewhere, while
     * drawComboBar scales the bar to 40 and 70.
     */
    public static int comboTimer;//多久没有更新分数了 重置连击数
    /**
     * Set to 1 or 2 when a phase starts. It picks which miracle_ sound plays and is reused to
     * restart that sound when the pause menu resumes during a phase.
     */
    public static int miracleIndex;
    /**
     * Phase bonus for display: hitCount × comboLevel, computed by updateScore and drawn by
     * drawBonusScore. Example: 6 hits at combo 4 give 24.
     */
    public static int bonusScore;
    /**
     * True from the moment the phase icon in slotList[1] finishes until the dialog sequence in
     * slotList[2] finishes; drawDialogIcon draws that sequence while this is set.
     */
    public static boolean dialogOpen;
    /**
     * Set when a phase ends; the next updateScore turns hitCount × comboLevel into bonusScore and
     * clears both this flag and hitCount.
     */
    public static boolean bonusPending;
    /**
     * Points in this run. updateScore adds combo and pass points, and drawNumberPopup adds
     * comboLevel per hit. Each of these starts the coin effect when the total crosses a multiple
     * of 50, and copies the total into GameMenu.scores when it beats the stored best.
     */
    public static int score;
    /**
     * One tick counter shared by the pass, number and bonus popups. Each popup resets it to 0 when
     * it finishes, and addHit and checkMiracleEnd also zero it.
     */
    public static int effectTimer;
    /**
     * Points for the latest pass or combo step: 1, or Battle.enemyCount in sub-game 3. A pass with
     * slot 5 in sub-game 1 doubles it. drawPassScore shows this value.
     */
    public static int scoreStep;
    /**
     * Raised by startPass; the next updateScore adds scoreStep and clears it.
     */
    public static boolean passPending;
    /**
     * Raised by startCombo; the next updateScore raises comboLevel, adds scoreStep × comboLevel
     * and clears it.
     */
    public static boolean comboPending;
    /**
     * Keeps the pass points shown above the player for a few ticks; updatePassPopup advances and
     * ends it.
     */
    public static boolean passPopup;
    /**
     * Set by startCombo; cleared by startPass and checkMiracleEnd.
     */
    public static boolean comboScored;
    /**
     * Set by addHit. drawNumberPopup draws the rising combo number, adds it to score on its first
     * tick and clears this flag after three ticks.
     */
    public static boolean numberPopup;
    /**
     * Set when a phase ends; drawBonusScore shows bonusScore for a few ticks and then clears it.
     */
    public static boolean bonusPopup;
    /**
     * Set when score passes the stored best for this sub-game. GameMenu.scores is updated in the
     * same step, so the best shown in the HUD follows score from then on.
     */
    public static boolean newRecord;
    public static int earnedCoins;//本次游戏获得的硬币
    /**
     * Set by startCoinEffect and cleared by drawCoinEffect when the coin sequence in slotPool[3]
     * finishes.
     */
    public static boolean coinEffectVisible;
    public static boolean reviveUsed;
    /**
     * Set after the -3 key spends one GameMenu.statusCode item. It hides that item's icon and
     * blocks another use until the end-screen retry clears it.
     */
    public static boolean bombUsed;
    /**
     * One flag per sub-game, set by resetStage for the sub-game being reset: classroomReset for 0,
     * avoidReset for 1, skyReset for 2, flightReset for 3, landingReset for 4. handleSuccess also
     * sets flightReset, and checkPlayerDeath reads it.
     */
    public static boolean skyReset;
    public static boolean landingReset;
    public static boolean classroomReset;
    public static boolean flightReset;
    public static boolean avoidReset;
    /**
     * Number of this sub-game's challenges still at or above score, counted by
     * findNearestChallenge. It drives the HUD counter and the end-screen text.
     */
    public static int challengeCount;
    /**
     * Lowest of those challenge scores; checkChallengeDefeat fires once score exceeds it.
     */
    public static int targetScore;
    /**
     * Index into GameMenu's challenge arrays of the current target. The end screen and the send
     * prompt read GameMenu.senderNames at this index.
     */
    public static int challengeSlot;
    /**
     * True while the defeat banner in slotPool[1] plays; it holds off the next defeat until the
     * banner ends.
     */
    public static boolean challengeActive;
    /**
     * Set when a defeat banner finishes; resetStage clears it on a full reset.
     */
    public static boolean challengeBeaten;
    /**
     * Pause-menu cursor, 0..4. It is separate from MenuController.menuIndex, which picks the
     * sub-game. The up and down keys wrap it, and selectMenuOffset maps it to a highlight frame.
     */
    public static int menuIndex;
    public static int popupFrame;//当前弹窗序列帧
    /**
     * True while the help pages are open from the pause menu; drawPauseOrMenu and handleMenuKey
     * then serve help instead of the menu.
     */
    public static boolean tutorialOn;
    /**
     * Player anchor for the pass, coin and combo popups, which draw 43 px above playerY.
     */
    public static int playerX;
    public static int playerY;
    /**
     * Zeroed on each accepted action key in sub-games 1, 2 and 3.
     */
    public static int moveTimer;
    /**
     * Holds playerSlot.state across a draw in mode 3 so the frame advance made by that draw can be
     * undone.
     */
    public static int savedPlayerState;
    /**
     * Set while a lane change runs in sub-game 4. It stops checkMiracleEnd from ending the phase
     * and blocks new jumps. resetStage clears it together with stopLock and landingLock.
     */
    public static boolean lockInput;
    public static boolean stopLock;
    public static boolean landingLock;
    /**
     * Scratch copy of a slot's state, used by drawSpriteLocked to undo the advance made by a draw.
     */
    public static int savedFrame;
    public static boolean modalOpen;
    /**
     * Counts phases started in GameMenu.alternateMode 1; more than 5 sends updateChallengeMode to
     * popup state 5.
     */
    public static int miracleTimer;
    /**
     * End-screen choice: 0 selects the left option (retry in place), 1 the right one (leave
     * through the loading screen).
     */
    public static int endScreenCursor;
    /**
     * End-screen prompts set by updateEndState: this one after a new best, replyLetterPrompt after
     * beating a challenger. Either one opens drawSendPrompt and switches the end-screen keys to
     * '1' and '2'.
     */
    public static boolean recordLetterPrompt;
    public static boolean replyLetterPrompt;
    /**
     * Pause flag for sub-game 5. drawSpriteLocked freezes animation while it is set, and resuming
     * from the pause menu clears it instead of returning to mode 2.
     */
    public static boolean spacePaused;
    /**
     * Wrapped script lines. splitDialogText fills them, measureDialogBubble sizes a bubble from
     * them, and drawTextBox and drawTipText print them.
     */
    public static String[] dialogLines;
    /**
     * Requests the loading overlay. drawLoading shows it only once loadingMax is non-zero, and the
     * progress bar is loadingProgress / loadingMax of full width.
     */
    public static boolean showLoading;
    public static int loadingProgress;
    public static int loadingMax;
    /**
     * Twenty values taken from the unsealed block's header. paint runs decodeString on one entry
     * per frame, and the checkKey methods hash entries 4, 14 and 15.
     */
    private static String[] sealStrings;
    /**
     * Holds the sealed block until decodeSplash replaces it with the unsealed bytes, then set to
     * null once the image is built.
     */
    private static byte[] data;
    /**
     * Next sealStrings entry for paint to decode; it stops at 20.
     */
    private int decodeIndex = 0;
    /**
     * Target splash frame length in ms; run() sleeps off whatever a frame did not use.
     */
    private int frameMs;
    /**
     * Splash length in ms. run() adds frameMs per shown frame, so the splash lasts 2048 / 64 = 32
     * shown frames.
     */
    private long targetElapsed;
    /**
     * Static so the checkKey methods can subtract it; when run() ends it equals targetElapsed.
     */
    private static long elapsedMs;
    /**
     * Owning MIDlet. finishGame casts it to Julta, so the constructor must be given a Julta.
     */
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * Required value of the first byte of a sealed block; unseal rejects anything else.
     */
    private byte formatVersion = 2;
    /**
     * RC4 permutation, filled by initCipher. cipherI and cipherJ carry the stream position between
     * applyCipher calls.
     */
    private final byte[] cipherState = new byte[256];
    private int cipherI;
    private int cipherJ;
    /**
     * SHA-1 chaining words, set by resetDigest, updated per block by processBlock and written out
     * by finishDigest.
     */
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    /**
     * Bits already compressed, 512 per block; finishDigest adds the buffered tail to get the
     * message length.
     */
    private long bitCount;
    /**
     * Number of bytes waiting in buffer until a full 64-byte block is available.
     */
    private int bufferLength;
    private byte[] buffer;
    /**
     * 80-word message schedule reused by processBlock; finishDigest drops it together with buffer.
     */
    private int[] words;
    /**
     * Stays 0 until the splash loop ends. Before that, currentTimeMillisIfStarted returns 0 and
     * getResourceStream and getCurrentDisplayable return null.
     */
    private static int initLevel;
    /**
     * Constants for the checkKey methods; checkKey0, checkKey1 and checkKey2 compare seeds 4, 14
     * and 15 against hashes of sealStrings.
     */
    private static int checkSeed0 = -126577053;
    private static long checkSeed1 = -1592086871;
    private static int checkSeed2 = -338804503;
    private static long checkSeed3 = 1790860157;
    private static int checkSeed4 = -1312988850;
    private static long checkSeed5 = 466668252;
    private static int checkSeed6 = -579843476;
    private static long checkSeed7 = 1023768343;
    private static int checkSeed8 = 81530448;
    private static long checkSeed9 = -1700968995;
    private static int checkSeed10 = -605049450;
    private static long checkSeed11 = -606587256;
    private static int checkSeed12 = -1634563036;
    private static long checkSeed13 = -1592086871;
    private static int checkSeed14 = -2053714048;
    private static long checkSeed15 = 81530448;
    private static int checkSeed16 = 219459086;
    private static long checkSeed17 = 466469548;
    private static int checkSeed18 = -605049450;
    private static long checkSeed19 = -1592086871;

    static
    {
        // Twenty slots match the 80-byte integer header that decodeSplash reads (20 × 4 bytes) and
        // the twenty paint calls that decode them.
        sealStrings = new String[20];
        initLevel = 0;
        mode = 0;
        frameCount = 0;
        updateCount = 0;
        hintTimer = 0;
        // Default stage limit; updateStageTimer replaces it per sub-game.
        timeLimit = 60;
        stageTimer = 0;
        reviveTimer = 0;
        landingActive = false;
        phaseTimer = 0;
        matchResult = 0;
        challengeMode = 0;
        // The combo starts at 1 because it multiplies points; 0 would make every combo and bonus
        // worth nothing.
        comboLevel = 1;
        hitCount = 0;
        comboTimer = 0;
        miracleIndex = 0;
        dialogOpen = false;
        bonusPending = false;
        score = 0;
        effectTimer = 0;
        scoreStep = 0;
        bonusScore = 0;
        passPending = false;
        comboPending = false;
        passPopup = false;
        comboScored = false;
        numberPopup = false;
        bonusPopup = false;
        newRecord = false;
        earnedCoins = 0;
        coinEffectVisible = false;
        reviveUsed = false;
        bombUsed = false;
        skyReset = false;
        landingReset = false;
        classroomReset = false;
        flightReset = false;
        avoidReset = false;
        challengeCount = 0;
        targetScore = 0;
        challengeSlot = 0;
        challengeActive = false;
        challengeBeaten = false;
        menuIndex = 0;
        popupFrame = 0;
        tutorialOn = false;
        moveTimer = 0;
        savedPlayerState = 0;
        lockInput = false;
        stopLock = false;
        landingLock = false;
        savedFrame = 0;
        modalOpen = false;
        miracleTimer = 0;
        endScreenCursor = 0;
        recordLetterPrompt = false;
        replyLetterPrompt = false;
        spacePaused = false;
        // Eleven slots. splitDialogText clears 0..9 for a fresh script, and drawTextBox reads six
        // lines from 0.
        dialogLines = new String[11];
        showLoading = false;
        loadingProgress = 0;
        loadingMax = 0;
        // sealed resource block, decoded by loadSealedData()
        data = new byte[] {
            2, -34, -55, -95, -97, 57, 90, -88, -6, -33, -29, -74, 32, 77, -90, -39, -37, 95, -124, 31,
            12, -15, -73, -110, 82, 24, 40, 36, 92, -45, -33, -91, -25, 22, 106, -85, 54, -110, -127, 83,
            89, 57, -80, 38, -112, 46, -27, 97, 5, -71, 12, -84, -104, -45, 65, -48, -86, -17, 104, -126,
            6, -79, 74, -70, -12, -32, 102, -35, -58, -111, 61, 28, 49, 55, -121, -74, -48, 59, 110, -84,
            60, -56, -65, 4, 17, -48, 8, -90, -73, 110, 73, 3, -117, -71, 39, 70, 76, 99, -10, -19,
            66, -65, -108, 24, 27, 117, 112, -21, 122, 110, -83, -20, -72, 35, 67, -110, -128, 41, 43, 50,
            -64, 67, -74, -103, -97, -50, 102, -42, 32, 23, 76, 64, 126, 61, -45, -52, 16, -52, -26, 80,
            112, -12, -43, 51, 34, 114, 112, 19, 2, -98, -116, -9, 117, 121, 55, 23, 122, 57, -25, 1,
            -128, -80, -61, -74, 117, -112, 26, -84, 107, -32, -100, 105, 118, -77, 94, 118, 12, 0, -63, -35,
            52, -98, 86, -97, -124, -98, -12, 118, -103, 82, 20, 126, 5, 119, 77, -19, 107, -76, -118, -91,
            50, -86, -34, 21, -114, 111, -26, 77, 37, 108, -121, -103, -59, -16, -109, -75, -82, 60, 48, 70,
            -1, 22, -55, 82, 37, 97, -42, 72, -15, 66, 42, 33, -49, -34, -84, -91, -87, 17, -107, -62,
            -55, 113, -21, 41, 66, 113, 104, 48, -68, -16, -96, -21, 106, -18, 127, 70, 87, -58, -34, 34,
            70, 70, 43, -72, 51, 60, -22, 60, 34, 2, 117, -52, -51, -68, 28, 0, -19, 21, 17, -22,
            105, 124, 13, 53, 23, 18, -3, -43, -98, -57, 36, -71, -11, 103, 105, -47, 117, -13, 29, 38,
            -74, 76, 102, -108, -122, 66, -41, 48, -34, 68, -67, -77, -89, 110, 9, 74, -32, -21, -31, 114,
            -96, 25, -37, -113, -112, -109, 90, 70, -70, 118, 54, -116, -115, 83, -37, -34, 122, 30, -48, 117,
            -48, -108, 47, 63, -31, -61, 111, 105, -115, -28, 104, 40, 16, 74, 91, 48, 92, -5, 47, -93,
            -64, -52, 106, 73, -17, 16, 106, 37, 26, 89, 4, 34, 95, -81, -112, -68, 12, 103, -25, 65,
            78, 7, -107, 68, 114, 115, 0, 106, 94, -38, 48, -111, -85, 14, -111, 38, -65, 13, 89, 113,
            -100, 19, 125, 73, 127, 13, -42, 112, -81, 55, 91, 57, -92, 117, -70, -37, -120, -1, 56, 116,
            118, 109, -20, 36, -14, 53, -121, -99, -48, -81, 30, -127, 90, 92, -117, 57, -59, -125, -45, -128,
            118, 29, -111, 125, -13, 92, -7, -113, 67, 31, -41, 48, -65, 118, 5, -44, 15, -77, -9, 49,
            -60, 119, -24, -44, 55, -114, 100, -15, 62, -7, 121, -27, 97, -118, -93, -107, -125, -62, -121, -23,
            94, 5, -84, 67, 102, -74, -57, -63, 106, 119, -75, 46, 52, 54, -24, -126, 86, -78, -45, 75,
            -116, 93, -17, 25, -62, -39, -91, 112, 126, 10, -123, -105, -34, 82, -36, -11, -34, 99, -85, -51,
            51, 100, 107, 60, -16, 108, -87, -55, 81, -85, -40, -42, -110, 27, 117, -118, 90, 107, -77, 41,
            127, 31, 74, -7, 53, 58, 19, 51, 126, 69, 67, -42, -113, 0, 19, -96, -3, -64, -90, -46,
            57, -44, 0, 38, -103, 124, 15, 107, -37, -9, -117, 96, 44, 80, 9, 2, 120, 24, -10, -19,
            2, 23, -46, 71, 30, 100, 94, -54, -41, 24, -21, -122, 74, 85, -78, 123, -11, -118, 40, -45,
            125, -9, 116, 103, -116, 22, 108, 25, -38, 68, 37, 62, 2, -24, -7, -88, 31, 118, -84, -33,
            -96, 121, -89, -69, 8, 95, -55, -28, -2, -72, 106, 88, -44, -21, -112, 57, -5, 62, 109, 88,
            -21, 45, -92, -126, 47, -10, 38, 23, -107, 115, 70, -95, 21, 35, 26, -38, -101, 67, 72, -37,
            -36, -88, -52, 107, 102, -18, 111, 64, -32, 101, 25, 30, -64, 31, -72, -73, -45, -49, 7, 28,
            -122, 71, -120, -18, -4, -72, 3, -51, -29, 73, 70, -44, 57, 38, -87, -91, 43, 35, 57, -18,
            15, 79, 120, 79, 123, 17, -39, -58, 92, -124, -127, -20, 3, -54, 39, 94, -11, 45, -13, 89,
            105, 52, 29, -108, -97, -97, -57, -4, 122, -69, 31, -51, -53, 122, 43, -2, -47, -65, 49, -61,
            -20, 102, 90, -109, -6, -45, 72, 118, 96, -4, -126, -100, -98, -97, -111, -107, 99, -18, 13, -52,
            44, -94, 71, 107, 35, 27, 114, -58, -107, 100, -96, -93, -104, -120, -64, 97, -12, 58, 18, 68,
            -15, -68, 127, 119, 101, 30, -77, 56, 39, -87, -122, -21, 109, 59, 53, 8, 57, 0, 71, 97,
            -103, 26, 58, -84, -125, 83, -106, -25, -1, 32, -73, 71, -98, 60, 41, 126, -19, -74, 29, -81,
            -61, 12, 26, 38, -64, 35, -91, 85, 21, 49, 19, -21, -16, -116, -67, -31, 119, 35, 14, 63,
            -79, 35, 112, -30, 82, 11, -86, 1, -105, 86, -63, -80, 24, -27, -41, 62, -53, 104, 90, 92,
            -97, 100, -128, -118, -43, 13, -8, 83, -56, -15, 81, -23, 25, 119, -37, -16, 52, 103, 20, 83,
            -91, -42, 48, -89, -60, 4, 98, 36, 89, -12, -37, -60, -98, 116, -89, 81, -96, -117, -54, -119,
            -123, 72, 62, 90, -75, -83, -9, 73, -1, -29, -63, -90, -63, -102, 30, 84, -57, -65, 20, 91,
            83, 1, 64, -43, 76, 84, -49, -14, -87, 70, 103, 116, -25, -46, 53, 122, 41, -61, -56, -6,
            72, 121, 43, 88, 103, 59, 28, 43, 46, 58, -21, -34, -123, -65, -4, 49, -113, 41, 0, 35,
            -59, 49, -77, -125, 113, -80, -9, 12, 98, 41, -15, 83, 48, -55, -11, -20, 119, 97, -108, -17,
            82, 41, 18, -42, -49, 100, 100, 22, 35, 112, -29, -56, 56, 89, -120, 4, 59, 78, -62, -122,
            126, -116, -108, -54, 89, -13, -71, -78, -119, 52, -120, 127, -115, -67, 25, -89, 101, 16, -112, 33,
            102, -7, 108, -38, -112, 2, -99, -97, 34, 106, -120, 19, -90, -53, 46, 106, -17, 102, 2, 10,
            -40, 85, -26, 85, -83, -26, 103, -14, 95, -43, -100, 92, 78, -99, 120, -73, 56, -32, -116, 111,
            -52, 104, 63, -101, -13, -57, 121, -5, -101, -98, -95, -62, -120, -84, -45, -59, -74, -48, 98, 1,
            106, 43, 115, -14, -87, -10, 18, 2, -87, -27, 11, -66, 98, 85, 58, 57, -88, -73, -112, 101,
            125, 24, -3, -20, 2, -42, 104, -29, -63, -9, 83, -118, -128, -106, -22, -86, -125, 126, -48, 76,
            -82, -122, 114, -126, -120, 109, 115, 22, 111, -97, -4, -81, 78, 37, 17, 68, -120, -63, -55, -61,
            38, 33, -116, -116, 81, -101, -20, 52
        };
    }

    /**
     * Builds a canvas with no MIDlet and no splash; the static game routines do not need an
     * instance.
     */
    public GameCanvas()
    {
    }

    /**
     * Advances the run by one tick. frameCount and updateCount skip paused ticks, but the mode
     * handlers still run and check Julta.paused themselves.
     */
    public static final void updateFrame()
    {
        if(!Julta.paused)
            frameCount++;
        switch(mode)
        {
        // Intro tick. beginStage and playIdleAnimation run on every intro tick, not only once.
        // findNearestChallenge recounts targets from the current score, so the HUD target is up to
        // date when play starts.
        case 0:
            beginStage();
            playIdleAnimation();
            // Cleared first because findNearestChallenge only writes challengeSlot when it finds a
            // target; with none, it stays 0.
            challengeSlot = 0;
            recordLetterPrompt = false;
            replyLetterPrompt = false;
            findNearestChallenge();
            updateIntro();
            return;

        // Revive-flash tick: the sub-game is re-initialised each tick while updateRevive runs the
        // flash and the revive animation.
        case 1:
            beginStage();
            updateRevive();
            return;

        case 2:
            if(!Julta.paused)
                updateCount++;
            // Indices 0..4 pick the sub-game controller; any other value runs only the shared
            // checks below.
            switch(MenuController.menuIndex)
            {
            case 0:
                Wheel.advance();
                break;
            case 1:
                ObstacleController.updateStage();
                break;
            case 2:
                LevelController.updateLevel();
                break;
            case 3:
                Battle.update();
                break;
            case 4:
                LaneController.update();
                break;
            default:
                break;
            }
            // Order matters. Points land first so checkChallengeDefeat sees this tick's score,
            // then death, combo timeout, phase handling and the pass popup follow.
            updateScore();
            checkChallengeDefeat();
            checkPlayerDeath();
            updateComboTimer();
            updateChallengeMode();
            updatePassPopup();
            return;

        // The pause menu only refreshes its highlight frame; no sub-game logic runs.
        case 3:
            selectMenuOffset();
            return;

        case 4:
            updateEndState();
            return;

        case 5:
            updateReviving();
            return;

        // Result banner tick; updateStageClear waits for the banner to end.
        case 6:
            updateStageClear();
            break;

        default:
            break;
        }
    }

    /**
     * Draws back to front: background and the sub-game layer, then the HUD, then the mode
     * overlays, with GameMenu's popup last on top of everything.
     */
    public static final void renderFrame()
    {
        renderWorld();
        //画各个小关卡的背景/物体
        switch(MenuController.menuIndex)
        {
        case 0:
            Wheel.render();
            break;

        case 1:
            ObstacleController.drawStage();
            break;

        case 2:
            LevelController.drawLevel();
            break;

        case 3:
            Battle.render();
            break;

        case 4:
            LaneController.render();
            break;

        default:
            break;
        }
        if(mode == 0)
            drawWelcome();
        if(mode == 1)
            drawReviveFlash();
        // The coin effect shows in intro, play and pause, and is hidden on the dying, revive and
        // result screens.
        if(mode == 0 || mode == 2 || mode == 3)
            drawCoinEffect();
        drawMiracleIcon();
        drawWarningIcon();
        drawHud();
        drawComboBar();
        drawChallengeHud();
        drawDialogIcon();
        drawItemIcons();
        drawChallengeIcon();
        drawTipText();
        drawScorePanel();
        // Score popups only draw in play. Each of them advances effectTimer or reads it, so they
        // stay still while paused in mode 3.
        if(mode == 2)
        {
            drawPassScore();
            drawNumberPopup();
            drawBonusScore();
        }
        if(mode == 3)
            drawPauseOrMenu();
        // Modes 4 to 8 each add one overlay on top of the HUD.
        switch(mode)
        {
        case 4:
            drawDyingPlayer();
            break;

        case 5:
            drawRevivingPlayer();
            break;

        case 6:
            drawResultBanner();
            break;

        case 7:
            drawSuccessEffect();
            break;

        case 8:
            drawEndScreen();
            break;

        default:
            break;
        }
        // Drawn last so any GameMenu popup covers the game screen.
        GameMenu.paintPopupByState();
    }

    /**
     * Resets the chosen sub-game controller; updateFrame calls it on every intro and revive-flash
     * tick.
     */
    public static final void beginStage()
    {
        switch(MenuController.menuIndex)
        {
        case 0:
            Wheel.begin();
            return;

        case 1:
            ObstacleController.initStage();
            return;

        case 2:
            LevelController.initLevel();
            return;

        case 3:
            Battle.reset();
            break;

        case 4:
            LaneController.reset();
            return;

        default:
            break;
        }
    }

    /**
     * Starts the looping idle animation for the sub-game: 11 for sub-game 0, 5 for sub-game 1, 0
     * for sub-games 2 to 4. Any other index leaves the player animation unchanged.
     */
    public static final void playIdleAnimation()
    {
        switch(MenuController.menuIndex)
        {
        case 0:
            startPlayerAnimation(11, true, 96);
            return;

        case 1:
            startPlayerAnimation(5, true, 96);
            return;

        case 2:
        case 3:
        case 4:
            startPlayerAnimation(0, true, 96);
            break;

        default:
            break;
        }
    }

    /**
     * Among the challenges of the current sub-game whose score is still at or above the player's
     * score, this counts them and picks the lowest score as the next target. targetScore 0
     * marks that none has been picked yet.
     */
    public static final void findNearestChallenge()
    {
        challengeCount = 0;
        targetScore = 0;
        int i = 0;
        do
        {
            // The do/while with a break is a plain loop over 0..GameMenu.challengeCount-1.
            // Example: this sub-game holds 30, 80 and 50 and score is 40. 30 is skipped, 80 is
            // taken, then 50 replaces it, giving count 2 and target 50.
            if(i >= GameMenu.challengeCount)
                break;
            if(GameMenu.entryCategories[i] == MenuController.menuIndex && GameMenu.cardValues[i] >= score)
            {
                challengeCount++;
                // A card worth 0 looks the same as "no target yet", so any later qualifying card
                // replaces it.
                if(targetScore == 0)
                {
                    targetScore = GameMenu.cardValues[i];
                    challengeSlot = i;
                } else
                if(targetScore > GameMenu.cardValues[i])
                {
                    targetScore = GameMenu.cardValues[i];
                    challengeSlot = i;
                }
            }
            i++;
        } while(true);
    }

    /**
     * Plays the entry animation, then starts play when it reaches its last frame.
     */
    public static final void updateIntro()
    {
        // frameCount is 1 on the first unpaused tick after resetStage zeroes it, so the start
        // sound and the entry sequence fire once.
        if(frameCount == 1)
        {
            MusicPlayer.play("start");
            PzxLoader.startSequence(GameCanvas2.slotPool[0], GameCanvas2.gameCommonSprite, 2, true, 1);//主角入场动画
        } else
        if(GameCanvas2.slotPool[0].finished == 1)
        //入场动画播到最后一帧
        {
            // In GameMenu.alternateMode 1, each entry into play raises leftoverCounter. Once it
            // reaches 10, the intro stops at popup state 5 instead of starting play.
            if(GameMenu.alternateMode == 1 && GameMenu.leftoverCounter >= 10)
            {
                GameMenu.popupState = 5;
                return;
            }
            if(GameMenu.alternateMode == 1)
                GameMenu.leftoverCounter++;
            mode = 2;//开始真正的小关卡
        }
    }

    /**
     * Drives mode 1 after updateReviving: the flash runs while reviveTimer climbs, a sound plays
     * at 9, animation 24 starts at 15, and play resumes when that animation finishes.
     */
    public static final void updateRevive()
    {
        // reviveTimer arrives here at 6 from updateReviving; at 0 this tick does nothing.
        if(reviveTimer > 0)
        {
            if(!Julta.paused)
                reviveTimer++;
            if(reviveTimer == 9)
                MusicPlayer.play("relive");
            if(reviveTimer >= 15)
            {
                // The == 15 test starts the revive animation on one tick only; later ticks just
                // wait for it to finish.
                if(reviveTimer == 15)
                    startPlayerAnimation(24, true, 1);
                if(GameCanvas2.playerSlot.finished == 1)
                {
                    reviveTimer = 0;
                    mode = 2;
                    playIdleAnimation();
                }
            }
        }
    }

    /**
     * Applies at most one pending score event per call, in the order combo, pass, bonus, and
     * clears the flag of the event it handles.
     */
    public static final void updateScore()
    {
        // Points per combo step: 1, or the current Battle.enemyCount in sub-game 3.
        if(comboPending)
            switch(MenuController.menuIndex)
            {
            case 0:
                scoreStep = 1;
                break;

            case 1:
                scoreStep = 1;
                break;

            case 2:
                scoreStep = 1;
                break;

            case 3:
                scoreStep = Battle.enemyCount;
                break;

            case 4:
                scoreStep = 1;
                break;

            default:
                break;
            }
        if(comboPending)
        {
            // Slot 6 everywhere, and slot 5 in sub-game 1, raise the combo by 2 instead of 1 and
            // lift a combo of 1 to 2 first. Example: combo 1 becomes 4, then 6, 8 on the following
            // combos, where other slots would give 2, 3, 4.
            if(MenuController.slotIndex == 6 || MenuController.slotIndex == 5 && MenuController.menuIndex == 1)
            {
                if(comboLevel == 1)
                    comboLevel = 2;
                comboLevel += 2;
            } else
            {
                comboLevel++;
            }
            // Combo points are the step times the raised combo. Example: step 1 at new combo 3
            // adds 3.
            score += scoreStep * comboLevel;
            // Compares the 50-point bucket before and after the addition. Example: 48 + 3 = 51
            // moves from bucket 0 to 1, so the coin effect plays, matching the one coin per 50
            // points credited at the end.
            if(score / 50 != (score - scoreStep * comboLevel) / 50)
                startCoinEffect();
            // Writing the best straight into GameMenu.scores makes the HUD best follow the live
            // score from the moment it is beaten.
            if(score > GameMenu.scores[MenuController.menuIndex])
            {
                GameMenu.scores[MenuController.menuIndex] = score;
                newRecord = true;
            }
            // Restarts the combo bar sequence that drawComboBar draws in slotList[4].
            PzxLoader.startSequence(GameCanvas2.slotList[4], GameCanvas2.gameCommonSprite, 6, true, 96);
            // Resetting the timer gives the new combo a full 40 or 70 ticks before
            // updateComboTimer drops it.
            comboTimer = 0;
            comboPending = false;
            return;
        }
        if(passPending)
        {
            switch(MenuController.menuIndex)
            {
            case 0:
                scoreStep = 1;
                break;

            case 1:
                scoreStep = 1;
                break;

            case 2:
                scoreStep = 1;
                break;

            case 3:
                scoreStep = Battle.enemyCount;
                break;

            case 4:
                scoreStep = 1;
                break;

            default:
                break;
            }
            // Doubled for slot 5 in sub-game 1; drawPassScore shows the doubled step as two
            // halves.
            if(MenuController.slotIndex == 5 && MenuController.menuIndex == 1)
                scoreStep *= 2;
            score += scoreStep;
            if(score / 50 != (score - scoreStep) / 50)
                startCoinEffect();
            if(score > GameMenu.scores[MenuController.menuIndex])
            {
                GameMenu.scores[MenuController.menuIndex] = score;
                newRecord = true;
            }
            passPending = false;
            return;
        }
        // The bonus is only worked out into bonusScore for drawBonusScore; this method does not
        // add it to score. All five sub-games use the same formula.
        if(bonusPending)
        {
            switch(MenuController.menuIndex)
            {
            case 0:
                bonusScore = hitCount * 1 * comboLevel;
                break;

            case 1:
                bonusScore = hitCount * 1 * comboLevel;
                break;

            case 2:
                bonusScore = hitCount * 1 * comboLevel;
                break;

            case 3:
                bonusScore = hitCount * 1 * comboLevel;
                break;

            case 4:
                bonusScore = hitCount * 1 * comboLevel;
                break;

            default:
                break;
            }
            hitCount = 0;
            bonusPending = false;
        }
    }

    /**
     * When the player passes the current target, the banner plays, challengeDefeats goes up and the
     * next-nearest target is looked up at once. Several targets can therefore fall one per frame.
     */
    public static final void checkChallengeDefeat()
    {
        // challengeActive holds this branch off until the banner in slotPool[1] finishes, so each
        // defeat gets its own banner. challengeCount > 0 stops it once no target remains, since
        // targetScore is then 0.
        if(score > targetScore && !challengeActive && challengeCount > 0)
        {
            PzxLoader.startSequence(GameCanvas2.slotPool[1], GameCanvas2.gameCommonSprite, 7, true, 1);
            challengeActive = true;
            // The sound is skipped during a phase and while the pause menu is open.
            if(challengeMode != 1 && mode != 3)
                MusicPlayer.play("challenge_defeat");
            GameMenu.challengeDefeats++;
            // Recounting after the win moves targetScore to the next-lowest remaining card, or
            // leaves challengeCount at 0 when none remain.
            findNearestChallenge();
        } else
        if(GameCanvas2.slotPool[1].finished == 1 && challengeActive)
        {
            // challengeBeaten stays set until a full resetStage. updateEndState and drawEndScreen
            // use it to choose the beaten-challenger ending.
            challengeActive = false;
            challengeBeaten = true;
        }
    }

    /**
     * Moves every challenge of this sub-game whose score is now below the player's into
     * beatenCardIds. i is stepped back after each removal because the arrays shift left. This must run
     * before resetStage, which zeroes score.
     */
    public static final void collectBeatenChallenges()
    {
        for(int i = 0; i < GameMenu.challengeCount; i++)
        {
            // Uses the same category test as findNearestChallenge but with <, so the cards moved
            // out here are exactly those findNearestChallenge skips.
            if(GameMenu.entryCategories[i] == MenuController.menuIndex && GameMenu.cardValues[i] < score)
            {
                // beatenCardIds is appended at beatenCount, in the order the cards sit in the
                // arrays.
                GameMenu.beatenCardIds[GameMenu.beatenCount] = GameMenu.cardIds[i];
                GameMenu.beatenCount++;
                removeChallengeAt(i);
                i--;
            }
        }
    }

    /**
     * Removes entry i from GameMenu's six parallel challenge arrays by shifting later entries one
     * place left, then blanks the freed last slot. Example: with 4 entries, removing 1 moves
     * entries 2 and 3 to 1 and 2, clears slot 3 and leaves a count of 3. i must be below
     * challengeCount, and the count must be above 0.
     */
    public static final void removeChallengeAt(int i)
    {
        for(int j = i + 1; j < GameMenu.challengeCount; j++)
        {
            GameMenu.cardIds[j - 1] = GameMenu.cardIds[j];
            GameMenu.unusedLabels[j - 1] = GameMenu.unusedLabels[j];
            GameMenu.entryCategories[j - 1] = GameMenu.entryCategories[j];
            GameMenu.cardValues[j - 1] = GameMenu.cardValues[j];
            GameMenu.senderNames[j - 1] = GameMenu.senderNames[j];
            GameMenu.cardTexts[j - 1] = GameMenu.cardTexts[j];
        }

        // The last slot is blanked after the shift, so a later search cannot see a stale copy of
        // the entry that moved down.
        GameMenu.cardIds[GameMenu.challengeCount - 1] = 0;
        GameMenu.unusedLabels[GameMenu.challengeCount - 1] = "";
        GameMenu.entryCategories[GameMenu.challengeCount - 1] = 0;
        GameMenu.cardValues[GameMenu.challengeCount - 1] = 0;
        GameMenu.senderNames[GameMenu.challengeCount - 1] = "";
        GameMenu.cardTexts[GameMenu.challengeCount - 1] = "";
        GameMenu.challengeCount--;
    }

    /**
     * Ends the run here only in sub-games 2 and 3; the other sub-games have no death test in this
     * method.
     */
    public static final void checkPlayerDeath()
    {
        switch(MenuController.menuIndex)
        {
        case 2:
            if(LevelController.landed)
            {
                killPlayer();
                return;
            }
            break;

        case 3:
            // baseX + 23 > 213 means baseX is above 190. A set flightReset or a first unit of kind
            // 3 holds the death off.
            if(Battle.baseX + 23 > 213 && !flightReset && Battle.unitKinds[0] != 3)
                killPlayer();
            break;

        case 4:
            return;

        default:
            break;
        }
    }

    /**
     * The combo counter only runs while a combo is up, outside a phase, and in sub-game 3 only
     * once Battle.holdCounter is down to 0.
     */
    public static final void updateComboTimer()
    {
        if(comboLevel > 1 && challengeMode != 1 && (MenuController.menuIndex != 3 || Battle.holdCounter <= 0))
        {
            if(!Julta.paused)
                comboTimer++;
            // Sub-game 0 drops the combo when the timer reaches 41, the others at 71. That is one
            // tick after drawComboBar's bar reaches zero width at 40 or 70.
            if(MenuController.menuIndex == 0)
            {
                if(comboTimer >= 41)
                {
                    comboTimer = 0;
                    comboLevel = 1;
                    return;
                }
            } else
            if(comboTimer >= 71)
            {
                comboTimer = 0;
                comboLevel = 1;
            }
        }
    }

    /**
     * Runs the challengeMode 1 phase: start sequences and sound on its first tick, the end check,
     * and opening and closing the dialog panel.
     */
    public static final void updateChallengeMode()
    {
        if(challengeMode == 1)
        {
            // Counts phase starts while phaseTimer is still 0; in alternateMode 1 more than 5 of
            // them stop the phase at popup state 5.
            if(GameMenu.alternateMode == 1 && phaseTimer == 0)
                miracleTimer++;
            if(GameMenu.alternateMode == 1 && miracleTimer > 5)
            {
                GameMenu.popupState = 5;
                return;
            }
            // phaseTimer stands still while paused, so neither the warning nor the phase end moves
            // during a pause.
            if(!Julta.paused)
                phaseTimer++;
            // On the phase's first tick the icon (slotList[1]) and dialog (slotList[2]) sequences
            // start, along with the background effect for sub-games 1, 2 and 4.
            if(phaseTimer == 1)
            {
                PzxLoader.startSequence(GameCanvas2.slotList[1], GameCanvas2.gameCommonSprite, 0, true, 1);
                PzxLoader.startSequence(GameCanvas2.slotList[2], GameCanvas2.gameCommonSprite, 5, true, 1);
                // The speed effect in slotList[0] uses sequence 0 in sub-games 2 and 4 and
                // sequence 1 in sub-game 1; renderOverlay draws the matching frames.
                if(MenuController.menuIndex == 2 || MenuController.menuIndex == 4)
                    PzxLoader.startSequence(GameCanvas2.slotList[0], GameCanvas2.gameCommonSprite, 0, true, 96);
                else
                if(MenuController.menuIndex == 1)
                    PzxLoader.startSequence(GameCanvas2.slotList[0], GameCanvas2.gameCommonSprite, 1, true, 96);
                // randomBelow(2) + 1 picks the sound suffix, and the same value is reused when the
                // pause menu resumes.
                miracleIndex = Util.randomBelow(2) + 1;
                if(mode != 3)
                    MusicPlayer.play(new StringBuffer().append("miracle_").append(miracleIndex).toString());
            }
            // checkMiracleEnd may switch challengeMode to 2 here; the dialog checks below still
            // run in this call.
            checkMiracleEnd();
            // The dialog opens once the icon sequence has finished while the dialog sequence has
            // not, and closes when the dialog sequence finishes.
            if(GameCanvas2.slotList[1].finished == 1 && !dialogOpen && GameCanvas2.slotList[2].finished != 1)
            {
                dialogOpen = true;
                return;
            }
            if(GameCanvas2.slotList[2].finished == 1 && dialogOpen)
            {
                dialogOpen = false;
                return;
            }
        } else
        if(challengeMode == 2)
        {
            // challengeMode 2 lasts one call: whether or not slotList[5] has finished, it is set
            // back to 0 together with phaseTimer.
            if(GameCanvas2.slotList[5].finished == 1)
            {
                challengeMode = 0;
                phaseTimer = 0;
            }
            challengeMode = 0;
            phaseTimer = 0;
            return;
        }
    }

    /**
     * effectTimer runs from 1 here. drawPassScore draws at 2 to 5, and the popup ends once the
     * timer passes 5.
     */
    public static final void updatePassPopup()
    {
        if(passPopup)
        {
            if(!Julta.paused)
                effectTimer++;
            if(effectTimer > 5)
            {
                effectTimer = 0;
                passPopup = false;
            }
        }
    }

    /**
     * Maps the pause item to its highlight frame. Item 2 shows the volume cursor, limited to two
     * frames under soundOnOffOnly.
     */
    public static final void selectMenuOffset()
    {
        switch(menuIndex)
        {
        case 0:
            popupFrame = 26;
            return;

        case 1:
            popupFrame = 27;
            return;

        case 2:
            if(GameCanvas2.soundOnOffOnly)
            {
                if(GameMenu.soundLevel == 0)
                {
                    popupFrame = 28;
                    return;
                } else
                {
                    popupFrame = 29;
                    return;
                }
            } else
            {
                // Example: soundLevel 3 gives frame 31. The full range 0..5 uses frames 28..33,
                // between the fixed frames 27 and 34.
                popupFrame = 28 + GameMenu.soundLevel;
                return;
            }

        case 3:
            popupFrame = 34;
            return;

        case 4:
            popupFrame = 35;
            break;

        default:
            break;
        }
    }

    /**
     * Waits out the death animation, offering a revive at one of its frames, then starts the
     * result banner and chooses the end pose.
     */
    public static final void updateEndState()
    {
        // The revive key only sets reviveTimer to 1. The switch to mode 5 happens when the death
        // animation reaches state 11.
        if(reviveTimer == 1 && GameCanvas2.playerSlot.state == 11)
        {
            startPlayerAnimation(12, true, 96);//复活
            mode = 5;
        }
        if(GameCanvas2.playerSlot.state == 7)
            MusicPlayer.play("gameover");
        // A finished sequence past state 14 marks the end of the death animation.
        if(GameCanvas2.playerSlot.finished == 1 && GameCanvas2.playerSlot.state > 14)
        {
            PzxLoader.startSequence(GameCanvas2.slotPool[2], GameCanvas2.gameCommonSprite, 3, true, 1);
            mode = 6;
            GameMenu.updateAchievements(4);
            // Same priority as drawEndScreen: challengers left, then a beaten challenger, then a
            // new best, then the plain result. The two middle cases also raise the send prompts.
            if(challengeCount > 0)
            {
                startPlayerAnimation(11, true, 96);
                return;
            }
            if(challengeBeaten) { //击败别人
                startPlayerAnimation(21, true, 96);
                replyLetterPrompt = true;
                return;
            }
            if(newRecord) //破了自己纪录
            {
                startPlayerAnimation(1, true, 96);
                recordLetterPrompt = true;
                return;
            } else
            {
                startPlayerAnimation(2, true, 96);
                return;
            }
        }
    }

    /**
     * Counts reviveTimer from 1 up to 6, then resets the stage for a revive and hands over to mode
     * 1.
     */
    public static final void updateReviving()
    {
        // The sound plays on the first reviving tick only, since the timer moves on at once.
        if(reviveTimer == 1)
            MusicPlayer.play("relive_ing");
        // While paused the timer holds and the branch below is not reached.
        if(reviveTimer <= 5)
        {
            if(!Julta.paused)
            {
                reviveTimer++;
                return;
            }
        } else
        if(reviveTimer > 5)
        {
            // Spends one revive from GameMenu.leftoverCounter; drawItemIcons and the revive key
            // both need it above 0.
            GameMenu.leftoverCounter--;
            // reviveUsed blocks a second revive in the same run, and also hides the revive
            // button.
            reviveUsed = true;
            // Beaten cards are collected while score still holds their points. resetStage keeps
            // score on this path because reviveTimer is above 5.
            collectBeatenChallenges();
            Julta.saveSettings();
            // With reviveTimer at 6, resetStage takes its revive path: score, combo and best-flags
            // stay, and only per-run timers and popups clear.
            resetStage();
            mode = 1;
        }
    }

    /**
     * Once the result banner (sequence 3) ends, slotPool[2] switches to the success sequence 4 in
     * mode 7, and frameCount restarts so drawSuccessEffect can count its 10 frames.
     */
    public static final void updateStageClear()
    {
        if(GameCanvas2.slotPool[2].finished == 1)
        {
            PzxLoader.startSequence(GameCanvas2.slotPool[2], GameCanvas2.gameCommonSprite, 4, true, 96);
            mode = 7;   //小关完成画面
            frameCount = 0;
        }
    }

    /**
     * Paints the sub-game background, the phase overlay, then a foreground strip per sub-game. y
     * 31 is the top edge that all play-area drawing in this file uses.
     */
    public static final void renderWorld()
    {
        // During a phase the background is replaced by a full black screen, and renderOverlay
        // draws the speed effect on it.
        if(challengeMode != 1)
        {
            switch(MenuController.menuIndex)
            {
            case 0:
                Util.fillRect(0, 31, GameCanvas2.screenWidth, ScreenLayout.yRow1 - GameCanvas2.repairSprite.images[0].getHeight(), 7999);
                PzxLoader.paintFrame(GameCanvas2.repairSprite, 0, 31, 7);
                break;

            case 1:
                Util.fillRect(0, 31, GameCanvas2.screenWidth, GameCanvas2.screenHeight, 5474036);
                // The earth image slides down 4 px per stage and stops being drawn once stage × 4
                // reaches its height. Example: an image 120 px high is drawn up to stage 29.
                if(ObstacleController.stage * 4 < GameCanvas2.menuEarthSprite.images[0].getHeight())
                    PzxLoader.paintImage(GameCanvas2.menuEarthSprite, 0, 31 + ScreenLayout.yRow1 - GameCanvas2.menuEarthSprite.images[0].getHeight() + ObstacleController.stage * 4, 0);
                break;

            case 2:
                PzxLoader.paintImage(GameCanvas2.landSkySprite, 0, 31 + GameCanvas2.skySprite.images[23].getHeight(), 0);
                PzxLoader.paintImage(GameCanvas2.skySprite, 0, 31 + GameCanvas2.skySprite.images[23].getHeight() + 164 - GameCanvas2.skySprite.images[3].getHeight(), 3);
                PzxLoader.paintImage(GameCanvas2.landSkySprite, 0, 31 + GameCanvas2.skySprite.images[23].getHeight() + 164 - GameCanvas2.landSkySprite.images[1].getHeight(), 1);
                break;

            case 3:
                PzxLoader.paintFrame(GameCanvas2.landSkySprite, 0, 31, 0);     //天空
                Util.fillRect(0, 182, 240, ScreenLayout.yRow1 - 151, 16777215); //地面白色
                break;

            case 4:
                PzxLoader.paintFrame(GameCanvas2.landSkySprite, 0, 31, 0);
                Util.fillRect(0, 155, 240, ScreenLayout.yRow1 - 124, 0);
                if(GameCanvas2.screenWidth > 300)
                {
                    PzxLoader.paintFrame(GameCanvas2.landSprite, 0, 31, 15);
                    break;
                }
                PzxLoader.paintFrame(GameCanvas2.landSprite, 0, 31, 15);
                break;

            default:
                break;
            }
        } else
        {
            Util.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight, 0);
        }
        renderOverlay();
        // Foreground strips go over the overlay: ground for sub-game 0, sky frames for 2, and the
        // attack ground for 3.
        switch(MenuController.menuIndex)
        {
        case 0:
            PzxLoader.paintFrame(GameCanvas2.repairSprite, 0, 31 + ScreenLayout.yRow1 - GameCanvas2.repairSprite.images[0].getHeight(), 0);
            return;

        case 2:
            PzxLoader.paintFrame(GameCanvas2.skySprite, 0, 31, 0);
            PzxLoader.paintFrame(GameCanvas2.skySprite, 0, 31 + GameCanvas2.skySprite.images[23].getHeight() + 164, 1);
            return;

        case 3:
            PzxLoader.paintFrame(GameCanvas2.attackSprite, 0, 31 + ScreenLayout.yRow1 - GameCanvas2.attackSprite.images[10].getHeight(), 0);
            break;

        default:
            break;
        }
    }

    /**
     * Draws the phase speed effect through drawSpriteLocked so it advances; sub-games 0 and 3 have
     * no effect here.
     */
    public static final void renderOverlay()
    {
        if(challengeMode == 1)
        {
            if(MenuController.menuIndex == 2 || MenuController.menuIndex == 4)
            {
                drawSpriteLocked(GameCanvas2.slotList[0], GameCanvas2.speedSprite, 0, 0, 0, 96);
                return;
            }
            if(MenuController.menuIndex == 1)
                drawSpriteLocked(GameCanvas2.slotList[0], GameCanvas2.speedSprite, 0, 0, 1, 96);
        }
    }

    /**
     * Entry animation at x 120, the middle of the 240-px layout used here, half-way down the play
     * area.
     */
    public static final void drawWelcome()
    {
        drawSpriteLocked(GameCanvas2.slotPool[0], GameCanvas2.gameCommonSprite, 120, 31 + ScreenLayout.yRow1 / 2, 2, 1);
    }

    public static final void drawReviveFlash()
    {
        // Up to tick 15 the play area alternates white on even ticks and black on odd ones; after
        // that the revive animation is drawn 20 px above the player.
        if(reviveTimer > 15)
        {
            drawPlayerAnimation(playerX, playerY - 20, 24, 1);
        } else
        if(reviveTimer % 2 == 0) //闪烁动画
        {
            Util.fillRect(0, 31, 240, ScreenLayout.yRow1, 16777215);
        } else
        {
            Util.fillRect(0, 31, 240, ScreenLayout.yRow1, 0);
        }
    }

    /**
     * Coin sequence 10 is drawn 43 px above the player. With slot 7 a second copy in slotPool[0]
     * sits 20 px higher, matching that slot's double coins. The effect ends when slotPool[3]
     * finishes.
     */
    public static final void drawCoinEffect()
    {
        if(coinEffectVisible)
        {
            if(MenuController.slotIndex == 7)
            {
                drawSpriteLocked(GameCanvas2.slotPool[3], GameCanvas2.gameCommonSprite, playerX, playerY - 43, 10, 1);
                drawSpriteLocked(GameCanvas2.slotPool[0], GameCanvas2.gameCommonSprite, playerX, playerY - 20 - 43, 10, 1);
            } else
            {
                drawSpriteLocked(GameCanvas2.slotPool[3], GameCanvas2.gameCommonSprite, playerX, playerY - 43, 10, 1);
            }
            if(GameCanvas2.slotPool[3].finished == 1)
                coinEffectVisible = false;
        }
    }

    public static final void drawMiracleIcon()
    {
        // vy is used as the x position of the combo number: 81 beside the small icon, and -1 with
        // the large icon shown from combo 6.
        int vy = 81;
        if(challengeMode == 1 && GameCanvas2.slotList[1].finished != 1)
        {
            if(comboLevel < 6)
            {
                drawSpriteLocked(GameCanvas2.slotList[1], GameCanvas2.gameCommonSprite, 240, 56, 0, 1);
            } else
            {
                drawSpriteLocked(GameCanvas2.slotList[1], GameCanvas2.gameCommonSprite, 240, 56, 1, 1);
                vy = -1;
            }
            // The number waits until the icon sequence reaches state 3.
            if(GameCanvas2.slotList[1].state >= 3)
                drawNumber(vy, 91, comboLevel, 1);
        }
    }

    public static final void drawWarningIcon()
    {
        if(MenuController.menuIndex != 3 && phaseTimer >= 35 || MenuController.menuIndex == 3 && phaseTimer >= 30)
        {
            // The warning sequence restarts on the exact tick its window opens, and is only
            // advanced after that.
            if(MenuController.menuIndex != 3 && phaseTimer == 35 || MenuController.menuIndex == 3 && phaseTimer == 30)
                PzxLoader.startSequence(GameCanvas2.slotList[3], GameCanvas2.gameCommonSprite, 8, true, 1);
            drawSpriteLocked(GameCanvas2.slotList[3], GameCanvas2.gameCommonSprite, 120, 31, 8, 1);
        }
    }

    public static final void drawHud()
    {
        switch(MenuController.menuIndex)
        {
        case 4:
            if(challengeMode != 1 && !landingActive && mode == 2)
                drawSpriteLocked(GameCanvas2.slotGrid[0][1], GameCanvas2.landSprite, 7, 35, 0, 1);
            break;

        default:
            break;
        }
        // The top and bottom bars are drawn every frame. The bottom bar is lifted by image 135's
        // height so it sits on the screen edge.
        PzxLoader.paintFrame(GameCanvas2.gameCommonSprite, 0, 0, 50);
        PzxLoader.paintFrame(GameCanvas2.gameCommonSprite, 0, GameCanvas2.screenHeight - GameCanvas2.gameCommonSprite.images[135].getHeight(), 51);
    }

    public static final void drawComboBar()
    {
        if(comboLevel > 1)
        {
            // The combo bar sequence is drawn whenever a combo is up, looping with play mode 96.
            drawSpriteLocked(GameCanvas2.slotList[4], GameCanvas2.gameCommonSprite, 127, ScreenLayout.yRow3, 6, 96);
            // During a phase the timer is stopped, so the bar is drawn at full width.
            if(challengeMode == 1)
            {
                Util.drawImageClipped(GameCanvas2.gameCommonSprite.images[94], 110, ScreenLayout.yRow4, GameCanvas2.gameCommonSprite.images[94].getWidth(), GameCanvas2.gameCommonSprite.images[94].getHeight(), 0, 0);
                return;
            }
            // The bar shrinks linearly. Example: in sub-game 1 at comboTimer 35, width × (70 − 35)
            // / 70 is half the image.
            if(comboTimer < 71)//连击剩余时间条
            {
                if(MenuController.menuIndex == 0)
                {
                    Util.drawImageClipped(GameCanvas2.gameCommonSprite.images[94], 110, ScreenLayout.yRow4, GameCanvas2.gameCommonSprite.images[94].getWidth() * (40 - comboTimer) / 40, GameCanvas2.gameCommonSprite.images[94].getHeight(), 0, 0);
                    return;
                }
                Util.drawImageClipped(GameCanvas2.gameCommonSprite.images[94], 110, ScreenLayout.yRow4, GameCanvas2.gameCommonSprite.images[94].getWidth() * (70 - comboTimer) / 70, GameCanvas2.gameCommonSprite.images[94].getHeight(), 0, 0);
            }
        }
    }

    public static final void drawChallengeHud()
    {
        if(challengeCount > 0)
        {
            PzxLoader.paintImage(GameCanvas2.gameCommonSprite, 4, ScreenLayout.yRow5, 0);
            // Pads a leading zero for counts below 10: for 7, a 0 is drawn at 59 and the 7 at 64.
            // Glyph base 84 selects the HUD digit run.
            if(challengeCount < 10)
                drawNumberRight(59, ScreenLayout.yRow6, 0, 84);
            drawNumberRight(64, ScreenLayout.yRow6, challengeCount, 84);
            drawNumberRight(65, ScreenLayout.yRow7, targetScore, 12);
        }
    }

    public static final void drawDialogIcon()
    {
        // Centred on x 120 using image 40's width.
        if(dialogOpen)
            drawSpriteLocked(GameCanvas2.slotList[2], GameCanvas2.gameCommonSprite, 120 - GameCanvas2.gameCommonSprite.images[40].getWidth() / 2, 31, 5, 1);
    }

    public static final void drawTipText()
    {
        // Shown outside the pause menu and not while sub-game 4's landingActive is set.
        if(mode != 3 && (MenuController.menuIndex != 4 || !landingActive))
        {
            hintTimer++;
            if(hintTimer < 70)
            {
                drawFrame(95, ScreenLayout.yRow2, 142, 56);
                Util.drawPlainText(dialogLines[0], 105, ScreenLayout.yRow2 + 15, 16777215);
                Util.drawPlainText(dialogLines[1], 105, ScreenLayout.yRow2 + 15 + 15, 16777215);
                Util.drawPlainText(dialogLines[2], 105, ScreenLayout.yRow2 + 15 + 30, 16777215);
            }
        }
    }

    public static final void drawItemIcons()
    {
        // Hidden during the revive flash before tick 15 and during a phase. Frame 46 marks an
        // unused item and frame 47 an unused revive.
        if((mode != 1 || reviveTimer >= 15) && challengeMode != 1)  //左右两个按钮提示
        {
            if(GameMenu.statusCode > 0 && !bombUsed)
                PzxLoader.paintFrame(GameCanvas2.gameCommonSprite, 0, 0, 46);
            if(GameMenu.leftoverCounter > 0 && !reviveUsed)
                PzxLoader.paintFrame(GameCanvas2.gameCommonSprite, 0, 0, 47);
        }
    }

    public static final void drawChallengeIcon()
    {
        // While the defeat banner plays it takes the slot; once every target is beaten, static
        // frame 38 stays.
        if(challengeActive)
        {
            drawSpriteLocked(GameCanvas2.slotPool[1], GameCanvas2.gameCommonSprite, 7, ScreenLayout.yRow8, 7, 1);
            return;
        }
        if(challengeBeaten && challengeCount == 0)
            PzxLoader.paintFrame(GameCanvas2.gameCommonSprite, 7, ScreenLayout.yRow8, 38);
    }

    public static final void drawScorePanel()
    {
        // Current score right-aligned at 191 with glyph base 2, and the stored best at 189 with
        // glyph base 12.
        drawNumberRight(191, 20, score, 2);
        drawNumberRight(189, 4, GameMenu.scores[MenuController.menuIndex], 12);
    }

    public static final void drawPassScore()
    {
        // The number rises 5 px per tick. Example: at effectTimer 3 it sits 43 + 5 + 15 = 63 px
        // above playerY.
        if(passPopup && effectTimer > 1 && effectTimer <= 5)
        {
            // The doubled pass step is shown as two halves 20 px apart.
            if(MenuController.slotIndex == 5 && MenuController.menuIndex == 1)
            {
                drawNumber(playerX - 5, playerY - 43 - 5 - effectTimer * 5, scoreStep / 2, 3);
                drawNumber(playerX - 5, playerY - 43 + 15 - effectTimer * 5, scoreStep / 2, 3);
                return;
            }
            drawNumber(playerX - 5, playerY - 43 - 5 - effectTimer * 5, scoreStep, 3);
        }
    }

    public static final void drawNumberPopup()
    {
        if(numberPopup)
        {
            int k = 0;
            int popupX;
            int popupY;
            // The popup anchor follows the acting unit: the battle base in sub-game 3, the first
            // obstacle in sub-game 1, otherwise the player.
            if(MenuController.menuIndex == 3)
            {
                popupX = Battle.baseX;
                popupY = Battle.unitY[0] - 28;
            } else
            if(MenuController.menuIndex == 1)
            {
                popupX = ObstacleController.xPositions[0];
                popupY = ObstacleController.yPositions[0] - 29;
            } else
            {
                popupX = playerX;
                popupY = playerY - 43;
            }
            // k counts digits beyond the first, after clamping to 8 digits, so the number can be
            // shifted left by that many glyph widths. Example: combo 123 gives k 2.
            int i = comboLevel;
            if(i > 99999999)
                i = 99999999;
            if(i > 9999999)
                k = 7;
            else
            if(i > 999999)
                k = 6;
            else
            if(i > 99999)
                k = 5;
            else
            if(i > 9999)
                k = 4;
            else
            if(i > 999)
                k = 3;
            else
            if(i > 99)
                k = 2;
            else
            if(i > 9)
                k = 1;
            // The shift uses glyph 67's width for every digit.
            int j = popupX - GameCanvas2.gameCommonSprite.images[67].getWidth() * k;
            if(!Julta.paused)
                effectTimer++;
            // On the first hit the popup skips tick 1, and later hits draw from tick 1. In both
            // cases it rises 10 px per tick.
            if(hitCount == 1)
            {
                if(effectTimer > 1 && effectTimer <= 3)
                    drawNumber(j, popupY - effectTimer * 10, i, 2);
            } else
            if(effectTimer <= 3)
            {
                drawNumber(j, popupY - effectTimer * 10, i, 2);
            }
            // Each hit adds comboLevel once, on tick 1. The paused check stops a tick stuck at 1
            // from adding it again.
            if(effectTimer == 1 && !Julta.paused)
            {
                score += i;
                if(score / 50 != (score - i) / 50)
                    startCoinEffect();
                if(score > GameMenu.scores[MenuController.menuIndex])   //高分达成
                {
                    GameMenu.scores[MenuController.menuIndex] = score;
                    newRecord = true;
                    return;
                }
            } else
            if(effectTimer > 3)
            {
                effectTimer = 0;
                numberPopup = false;
            }
        }
    }

    public static final void drawBonusScore()
    {
        // Not drawn during a phase or while sub-game 2's LevelController.active is set; the timer
        // then also holds.
        if(bonusPopup && challengeMode != 1 && !LevelController.active)
        {
            if(!Julta.paused)
                effectTimer++;
            // Shown on ticks 3 to 5, and only after the phase icon sequence has finished.
            if(effectTimer > 2 && effectTimer <= 5 && GameCanvas2.slotList[1].finished == 1)
                drawNumber(95, 31 + ScreenLayout.yRow1 / 2 - 20, bonusScore, 4);
            if(effectTimer >= 5)
            {
                effectTimer = 0;
                bonusPopup = false;
            }
        }
    }

    public static final void drawPauseOrMenu()
    {
        // Help pages get a near full-screen frame; otherwise a 125 × 139 panel sits in the
        // bottom-left corner, with frame 25 under the highlight frame.
        if(tutorialOn)
        {
            drawFrame(10, 40, GameCanvas2.screenWidth - 20, 220);
            GameMenu.paintHelpPage();
            return;
        } else
        {
            drawFrame(6, GameCanvas2.screenHeight - 6 - 139, 125, 139);
            PzxLoader.paintFrame(GameCanvas2.gameCommonSprite, 6, GameCanvas2.screenHeight - 6, 25);
            PzxLoader.paintFrame(GameCanvas2.gameCommonSprite, 6, GameCanvas2.screenHeight - 6, popupFrame);
            return;
        }
    }

    /**
     * Counts a phase hit and restarts the number popup from tick 0.
     */
    public static final void addHit()
    {
        hitCount++;
        numberPopup = true;
        effectTimer = 0;
    }

    public static final void drawDyingPlayer()
    {
        // In sub-game 3 the player is not drawn once Battle.endingStep reaches 5.
        if(MenuController.menuIndex != 3 || Battle.endingStep != 5)
            drawPlayerAnimation(playerX, playerY, 7, 1);
    }

    public static final void drawRevivingPlayer()
    {
        drawPlayerAnimation(playerX, playerY, 12, 96);
    }

    public static final void drawResultBanner()
    {
        drawSpriteLocked(GameCanvas2.slotPool[2], GameCanvas2.gameCommonSprite, 0, 31, 3, 1);
    }

    public static final void drawSuccessEffect()
    {
        drawSpriteLocked(GameCanvas2.slotPool[2], GameCanvas2.gameCommonSprite, 0, 31, 4, 96);
        // After 10 frames the end screen opens and coins are credited. A key press in mode 7 does
        // the same; both switch to mode 8 in the same step, so coins are credited once.
        if(frameCount > 10)
        {
            mode = 8;
            if(MenuController.slotIndex == 7)
            {
                // One coin per 50 points, doubled for slot 7. Example: 275 points gives 5 coins,
                // or 10 with slot 7.
                earnedCoins = score / 50 * 2;
            } else
            {
                earnedCoins = score / 50;
            }
            GameMenu.tempScore += earnedCoins;
            Julta.saveSettings();
        }
    }

    public static final void drawEndScreen()
    {
        // Full-screen background and a panel, then the header frame at the top of the play area.
        Util.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight, 812);
        Util.fillRect(69, 53, 110, 139, 1382754);
        PzxLoader.paintFrame(GameCanvas2.gameCommonSprite, 0, 31, 45);
        // Branches in the same priority as updateEndState, so the text matches the pose chosen
        // there.
        if(challengeCount > 0)
        {
            Util.drawTextCenter(challengeCount + "\u5269\u4e86", GameCanvas2.screenWidth / 2, 15, 16777215);
            Util.drawTextCenter("\u540d\u6311\u8845\u8005.", GameCanvas2.screenWidth / 2, 35, 16777215);
            drawPlayerAnimation(125, 195, 11, 96);
        } else
        if(challengeBeaten)
        {
            Util.drawTextCenter(GameMenu.senderNames[challengeSlot] + "\u7684\u6311\u8845\u51fb\u7834!!!", GameCanvas2.screenWidth / 2, 15, 16777215);
            drawPlayerAnimation(125, 195, 21, 96);
        } else
        if(newRecord)
        {
            // The new-best line cycles red, green and blue on successive frames.
            if(frameCount % 3 == 0)
            {
                Util.drawTextCenter("\u7834\u6700\u9ad8\u7eaa\u5f55\u4e86.", GameCanvas2.screenWidth / 2, 15, 0xff0000);
            } else
            if(frameCount % 3 == 1)
            {
                Util.drawTextCenter("\u7834\u6700\u9ad8\u7eaa\u5f55\u4e86.", GameCanvas2.screenWidth / 2, 15, 65280);
            } else
            {
                Util.drawTextCenter("\u7834\u6700\u9ad8\u7eaa\u5f55\u4e86.", GameCanvas2.screenWidth / 2, 15, 255);
            }
            drawPlayerAnimation(125, 195, 1, 96);
        } else
        {
            Util.drawTextCenter("\u518d\u6765\u4e00\u6b21!!!", GameCanvas2.screenWidth / 2, 15, 16777215);
            drawPlayerAnimation(125, 195, 2, 96);
        }
        drawEarnedCoins(35, 75);
        drawNumberRight(189, 247, score, 2);
        drawNumberRight(187, 230, GameMenu.scores[MenuController.menuIndex], 12);
        // The selected option is drawn bold or red in white; the other is grey.
        if(endScreenCursor == 0)
        {
            Util.drawBoldText("\u91cd\u6765", 45, 265, 16777215);
            Util.drawText("\u53bb\u7814\u7a76\u5ba4", GameCanvas2.screenWidth - 45, 265, 0x555555);
        } else
        {
            Util.drawPlainText("\u91cd\u6765", 45, 265, 0x555555);
            Util.drawRedText("\u53bb\u7814\u7a76\u5ba4", GameCanvas2.screenWidth - 45, 265, 16777215);
        }
        // The send prompt overlays the end screen while either prompt flag is set.
        if(recordLetterPrompt || replyLetterPrompt)
            drawSendPrompt();
    }

    public static final void drawSendPrompt()
    {
        // A 120 × 80 centred box for a new best. A reply box is 20 px taller and starts 20 px
        // higher to fit the sender's name line.
        if(recordLetterPrompt)
        {
            drawFrame((GameCanvas2.screenWidth - 120) / 2, (GameCanvas2.screenHeight - 80) / 2, 120, 80);
        } else
        {
            drawFrame((GameCanvas2.screenWidth - 120) / 2, (GameCanvas2.screenHeight - 80) / 2 - 20, 120, 100);
            Util.drawTextCenter(GameMenu.senderNames[challengeSlot] + "\u7ed9", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 80) / 2 - 10, 16777215);
        }
        Util.drawTextCenter("\u53d1", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 80) / 2 + 10, 16777215);
        Util.drawTextCenter("\u6311\u8845\u4e66\u5417?", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 80) / 2 + 30, 16777215);
        Util.drawTextCenter("1.\u662f\u7684 2.\u4e0d,\u4e0d\u53d1", GameCanvas2.screenWidth / 2, (GameCanvas2.screenHeight - 80) / 2 + 55, 16777215);
    }

    /**
     * Slot 7 also restarts sequence 10 in slotPool[0], the second coin drawCoinEffect shows for
     * that slot.
     */
    public static final void startCoinEffect()
    {
        coinEffectVisible = true;
        if(MenuController.slotIndex == 7)
        {
            PzxLoader.startSequence(GameCanvas2.slotPool[3], GameCanvas2.gameCommonSprite, 10, true, 1);
            PzxLoader.startSequence(GameCanvas2.slotPool[0], GameCanvas2.gameCommonSprite, 10, true, 1);
            return;
        }
        PzxLoader.startSequence(GameCanvas2.slotPool[3], GameCanvas2.gameCommonSprite, 10, true, 1);
    }

    /**
     * Starts the death animation and moves to mode 4, then pins each sub-game's state for the
     * death.
     */
    public static final void killPlayer()
    {
        MusicPlayer.play("player_die");
        startPlayerAnimation(7, true, 1);
        mode = 4;
        switch(MenuController.menuIndex)
        {
        // Drops the player to ground level, just above the repair strip image.
        case 0:
            playerY = 31 + ScreenLayout.yRow1 - GameCanvas2.repairSprite.images[0].getHeight();
            return;

        case 1:
            // Sets the rest point two step heights below the current height and restarts the spawn
            // timer.
            ObstacleController.restY = ObstacleController.currentY + ObstacleController.stepHeight * 2;
            ObstacleController.spawnTimer = 0;
            break;

        case 2:
            // Puts the player on the landing row and clears landed, so checkPlayerDeath does not
            // call killPlayer again.
            playerY = 31 + GameCanvas2.skySprite.images[23].getHeight() + 164;
            LevelController.landed = false;
            return;

        default:
            break;
        }
    }

    /**
     * The phase ends after 50 ticks (45 in sub-game 3) unless input is locked. On the way out it
     * queues the bonus and the bonus display, counts it in LaneController's miracle count, and
     * sets up each sub-game's exit motion.
     */
    public static final void checkMiracleEnd()
    {
        if((MenuController.menuIndex != 3 && phaseTimer > 50 || MenuController.menuIndex == 3 && phaseTimer > 45) && !lockInput)
        {
            challengeMode = 2;
            phaseTimer = 0;
            matchResult = 0;
            stageTimer = 0;
            effectTimer = 0;
            numberPopup = false;
            comboScored = false;
            bonusPending = true;
            bonusPopup = true;
            LaneController.miracleCount++;
            // In sub-game 4 the view scrolls toward the player over three steps and any jump is
            // cancelled.
            if(MenuController.menuIndex == 4)
            {
                LaneController.stopCount = 1;
                LaneController.scrolling = true;
                // Integer step toward the screen centre. Example: width 240 and playerX 60 give
                // (120 − 60) / 3 = 20 px per step.
                LaneController.scrollStep = (GameCanvas2.screenWidth / 2 - playerX) / 3;
                LaneController.scrollFrames = 0;
                LaneController.isJumping = false;
            } else
            if(MenuController.menuIndex == 1)
            {
                ObstacleController.enemyAnims[0] = 4;
                PzxLoader.startSequence(GameCanvas2.slotGrid[0][0], GameCanvas2.catSprite, ObstacleController.enemyAnims[0], true, 1);
                ObstacleController.spawnState = 2;
                ObstacleController.spawnTimer = 0;
            } else
            if(MenuController.menuIndex == 3)
            {
                Battle.attacking = true;
                Battle.retreating = false;
                Battle.unitPhase[0] = 1;
                startPlayerAnimation(0, true, 96);
            }
            // slotList[5] plays the phase exit, which updateChallengeMode polls while
            // challengeMode is 2.
            PzxLoader.startSequence(GameCanvas2.slotList[5], GameCanvas2.gameCommonSprite, 0, true, 1);
            MusicPlayer.stopPlayer();
        }
    }

    public static final void updateStageTimer()//游戏倒计时
    {
        if(mode == 2 && challengeMode != 1)
        {
            // The two listed sub-game/slot pairs get 80 ticks, everything else 60.
            if(MenuController.menuIndex == 2 && MenuController.slotIndex == 3)
                timeLimit = 80;
            else
            if(MenuController.menuIndex == 0 && MenuController.slotIndex == 1)
                timeLimit = 80;
            else
                timeLimit = 60;
            if(!Julta.paused)
                stageTimer++;
            // Running out of time kills the player as a death would.
            if(stageTimer > timeLimit)
            {
                killPlayer();
                return;
            }
            // The countdown sequence starts 50 ticks before the limit, which drawTimeWarning then
            // draws. Example: with 60, it starts at tick 10 and the kill comes at tick 61.
            if(stageTimer == timeLimit - 50)
                PzxLoader.startSequence(GameCanvas2.slotList[3], GameCanvas2.gameCommonSprite, 9, true, 1);
        }
    }

    /**
     * Draws value left to right with no leading zeros. style picks the digit run and an optional
     * prefix glyph drawn before the digits.
     */
    public static final void drawNumber(int x, int y, int value, int style)
    {
        int i = 0;
        // Style 1 uses digits 47..56 with prefix 57, aligned to the digit's bottom. Styles 2 and 3
        // use 67..76 with prefix 77. Style 4 uses 47..56 with no prefix. Other styles use base 0
        // with no prefix.
        if(style == 1)
        {
            i = 47;
            PzxLoader.paintImage(GameCanvas2.gameCommonSprite, x, y + GameCanvas2.gameCommonSprite.images[47].getHeight() - GameCanvas2.gameCommonSprite.images[57].getHeight(), 57);
        } else
        if(style != 2 && style != 3)
        {
            if(style == 4)
                i = 47;
        } else
        {
            i = 67;
            PzxLoader.paintImage(GameCanvas2.gameCommonSprite, x, y + 1, 77);
        }
        // Steps past the prefix, whose image is i + 10. Style 4 has no prefix, so it starts right
        // at x.
        if(style != 4)
            x = x + GameCanvas2.gameCommonSprite.images[i + 10].getWidth() + 1;
        // Values are clamped to 8 digits.
        if(value > 99999999)
            value = 99999999;
        // Each place is drawn only when the value reaches it, and x moves by that digit's glyph
        // width plus 1. Example: 305 draws 3, 0, 5.
        if(value > 9999999)
        {
            PzxLoader.paintImage(GameCanvas2.gameCommonSprite, x, y, i + value / 10000000 % 10);
            x = x + GameCanvas2.gameCommonSprite.images[i + value / 10000000 % 10].getWidth() + 1;
        }
        if(value > 999999)
        {
            PzxLoader.paintImage(GameCanvas2.gameCommonSprite, x, y, i + value / 1000000 % 10);
            x = x + GameCanvas2.gameCommonSprite.images[i + value / 1000000 % 10].getWidth() + 1;
        }
        if(value > 99999)
        {
            PzxLoader.paintImage(GameCanvas2.gameCommonSprite, x, y, i + value / 100000 % 10);
            x = x + GameCanvas2.gameCommonSprite.images[i + value / 100000 % 10].getWidth() + 1;
        }
        if(value > 9999)
        {
            PzxLoader.paintImage(GameCanvas2.gameCommonSprite, x, y, i + value / 10000 % 10);
            x = x + GameCanvas2.gameCommonSprite.images[i + value / 10000 % 10].getWidth() + 1;
        }
        if(value > 999)
        {
            PzxLoader.paintImage(GameCanvas2.gameCommonSprite, x, y, i + value / 1000 % 10);
            x = x + GameCanvas2.gameCommonSprite.images[i + value / 1000 % 10].getWidth() + 1;
        }
        if(value > 99)
        {
            PzxLoader.paintImage(GameCanvas2.gameCommonSprite, x, y, i + value / 100 % 10);
            x = x + GameCanvas2.gameCommonSprite.images[i + value / 100 % 10].getWidth() + 1;
        }
        if(value > 9)
        {
            PzxLoader.paintImage(GameCanvas2.gameCommonSprite, x, y, i + value / 10 % 10);
            x = x + GameCanvas2.gameCommonSprite.images[i + value / 10 % 10].getWidth() + 1;
        }
        PzxLoader.paintImage(GameCanvas2.gameCommonSprite, x, y, i + value % 10);
    }

    /**
     * Right-aligned digits ending at x, with glyph index style + digit. The n-th digit from the
     * right sits n × (neighbouring glyph width + 1) left of x. Example: 42 in style 2 puts glyph 4
     * at x and glyph 6 one glyph-width-plus-1 to its left.
     */
    public static final void drawNumberRight(int x, int y, int value, int style)
    {
        PzxLoader.paintImage(GameCanvas2.gameCommonSprite, x, y, style + value % 10);
        if(value > 99999999)
            value = 99999999;
        if(value > 9)
        {
            PzxLoader.paintImage(GameCanvas2.gameCommonSprite, x - (GameCanvas2.gameCommonSprite.images[style + value % 10].getWidth() + 1), y, style + value / 10 % 10);
        }
        if(value > 99)
        {
            PzxLoader.paintImage(GameCanvas2.gameCommonSprite, x - (GameCanvas2.gameCommonSprite.images[style + value / 10 % 10].getWidth() + 1) * 2, y, style + value / 100 % 10);
        }
        if(value > 999)
        {
            PzxLoader.paintImage(GameCanvas2.gameCommonSprite, x - (GameCanvas2.gameCommonSprite.images[style + value / 100 % 10].getWidth() + 1) * 3, y, style + value / 1000 % 10);
        }
        if(value > 9999)
        {
            PzxLoader.paintImage(GameCanvas2.gameCommonSprite, x - (GameCanvas2.gameCommonSprite.images[style + value / 1000 % 10].getWidth() + 1) * 4, y, style + value / 10000 % 10);
        }
        if(value > 99999)
        {
            PzxLoader.paintImage(GameCanvas2.gameCommonSprite, x - (GameCanvas2.gameCommonSprite.images[style + value / 10000 % 10].getWidth() + 1) * 5, y, style + value / 100000 % 10);
        }
        if(value > 999999)
        {
            PzxLoader.paintImage(GameCanvas2.gameCommonSprite, x - (GameCanvas2.gameCommonSprite.images[style + value / 100000 % 10].getWidth() + 1) * 6, y, style + value / 1000000 % 10);
        }
        if(value > 9999999)
        {
            PzxLoader.paintImage(GameCanvas2.gameCommonSprite, x - (GameCanvas2.gameCommonSprite.images[style + value / 1000000 % 10].getWidth() + 1) * 7, y, style + value / 10000000 % 10);
        }
    }

    /**
     * Prepares a run. When reviveTimer is at most 5 everything resets. Above 5 it is a revive:
     * score, combo, record and beaten flags stay.
     */
    public static final void resetStage()
    {
        // On the full-reset path, sub-game levels are zeroed here before applyCharacterBonus
        // raises them again.
        if(reviveTimer <= 5)
        {
            score = 0;
            earnedCoins = 0;
            reviveTimer = 0;
            LevelController.progress = 0;
            LaneController.level = 0;
            Wheel.level = 0;
            ObstacleController.stage = 0;
            Battle.wave = 0;
            comboTimer = 0;
            comboLevel = 1;
            newRecord = false;
            challengeBeaten = false;
        } else
        if(MenuController.menuIndex == 4)
            LaneController.stopCount = 1;
        // Shared by both paths: per-run timers, popups, phase state and input locks.
        matchResult = 0;
        frameCount = 0;
        stageTimer = 0;
        LevelController.active = false;
        comboPending = false;
        passPopup = false;
        numberPopup = false;
        bonusPopup = false;
        dialogOpen = false;
        hitCount = 0;
        phaseTimer = 0;
        challengeMode = 0;
        endScreenCursor = 0;
        coinEffectVisible = false;
        lockInput = false;
        stopLock = false;
        landingLock = false;
        // Each sub-game gets its own reset flag. Sub-games 0 and 4 also stop motion and jumping
        // directly.
        switch(MenuController.menuIndex)
        {
        case 0:
            classroomReset = true;
            Wheel.moving = false;
            Wheel.moveStep = 0;
            break;

        case 1:
            avoidReset = true;
            break;

        case 2:
            skyReset = true;
            break;

        case 3:
            flightReset = true;
            break;

        case 4:
            landingReset = true;
            LaneController.isJumping = false;
            landingActive = false;
            break;

        default:
            break;
        }
        // Runs last so slot 6 starts its sub-game at level 20 instead of the 0 set above.
        applyCharacterBonus();//一些角色加的buff
    }

    /**
     * Draws the hint markers each sub-game shows outside a phase.
     */
    public static final void drawStageMarkers()
    {
        if(challengeMode != 1)
            switch(MenuController.menuIndex)
            {
            case 1:
                // Marks the pending obstacle early, while its sequence is at state 2 or less and
                // nothing is spawning.
                if(ObstacleController.stage < 4 && ObstacleController.spawned && GameCanvas2.slotGrid[0][ObstacleController.pendingIndex].state <= 2 && ObstacleController.spawnState == 0)
                    PzxLoader.paintFrame(GameCanvas2.avoidSprite, ObstacleController.xPositions[ObstacleController.pendingIndex], ObstacleController.yPositions[ObstacleController.pendingIndex] - GameCanvas2.catSprite.images[6].getHeight(), 2);
                break;

            case 2:
                for(int i = 0; i < LevelController.blockCounts[LevelController.activeIndex]; i++)
                {
                    // The test does not depend on i, so either every block of the active row is
                    // drawn or none; the last block uses frame 24.
                    if(LevelController.blockTypes[LevelController.activeIndex] != 1 || !LevelController.bonusReady)
                        continue;
                    if(i == LevelController.blockCounts[LevelController.activeIndex] - 1)
                        PzxLoader.paintFrame(GameCanvas2.skySprite, LevelController.blockPositions[LevelController.activeIndex] + LevelController.blockWidths[LevelController.activeIndex] * i, 31 + GameCanvas2.skySprite.images[23].getHeight(), 24);
                    else
                        PzxLoader.paintFrame(GameCanvas2.skySprite, LevelController.blockPositions[LevelController.activeIndex] + LevelController.blockWidths[LevelController.activeIndex] * i, 31 + GameCanvas2.skySprite.images[23].getHeight(), 23);
                }
                break;

            case 4:
                // Shows the lane marker from level 2, under six phases, once the lane start is
                // more than 10 px behind the player.
                if(LaneController.level >= 2 && LaneController.miracleCount < 6 && LaneController.laneX[LaneController.currentLane] + 10 < playerX)
                {
                    PzxLoader.paintFrame(GameCanvas2.landSprite, LaneController.laneX[LaneController.currentLane], LaneController.laneY[LaneController.currentLane], 11);
                    return;
                }
                break;

            default:
                break;
            }
    }

    /**
     * Draws the countdown while stageTimer is inside the last 50 ticks of timeLimit during play.
     */
    public static final void drawTimeWarning()
    {
        if(stageTimer > timeLimit - 50 && mode == 2)
            drawSpriteLocked(GameCanvas2.slotList[3], GameCanvas2.gameCommonSprite, 120, 31, 9, 1);//倒数
    }

    /**
     * Slot 6 starts every sub-game at level 20.
     */
    public static final void applyCharacterBonus()
    {
        if(MenuController.slotIndex == 6)
            switch(MenuController.menuIndex)
            {
            case 0:
                Wheel.level = 20;
                return;

            case 1:
                ObstacleController.stage = 20;
                return;

            case 2:
                LevelController.progress = 20;
                return;

            case 3:
                Battle.wave = 20;
                break;

            case 4:
                LaneController.level = 20;
                return;

            default:
                break;
            }
    }

    /**
     * Applies a success in the current sub-game after clearing any pending pass.
     */
    public static final void handleSuccess()
    {
        passPending = false;
        passPopup = false;
        switch(MenuController.menuIndex)
        {
        case 0:
            Wheel.tick = 0;
            Wheel.leftResult = Wheel.rightResult;
            return;

        case 1:
            // Sub-games 1 and 3 start a phase and run updateChallengeMode at once, so phaseTimer
            // reaches 1 and the phase sequences start in this same call.
            startCombo();
            updateChallengeMode();
            ObstacleController.enemyCount = 1;
            return;

        case 2:
            // Sub-game 2 only records a result of 3 for its controller.
            matchResult = 3;
            return;

        case 3:
            startCombo();
            updateChallengeMode();
            flightReset = true;
            break;

        case 4:
            // Moves focus two lanes on, wrapping over 7 lanes, and locks input. Example: lane 6
            // goes to 1.
            LaneController.fromLane = LaneController.currentLane;
            LaneController.focusLane = (LaneController.currentLane + 2) % 7;
            lockInput = true;
            stopLock = true;
            startPlayerAnimation(3, true, 1);
            LaneController.level++;
            return;

        default:
            break;
        }
    }

    /**
     * Turns a success into a combo: the next updateScore scores it, and the phase begins from tick
     * 0.
     */
    public static final void startCombo()
    {
        passPending = false;
        passPopup = false;
        comboPending = true;
        comboScored = true;
        challengeMode = 1;
        phaseTimer = 0;
    }

    /**
     * Records a plain pass for the next updateScore and shows the pass popup.
     */
    public static final void startPass()
    {
        comboPending = false;
        comboScored = false;
        passPending = true;
        passPopup = true;
        if(MenuController.menuIndex == 4 && mode != 3)
            MusicPlayer.play("land_pass");
    }

    /**
     * The head and effect layers are driven only outside play (screen 5) or when character slot 0
     * is chosen. Only effects 3, 4, 7, 9 and 17 have an effect-sheet layer.
     */
    public static final void startPlayerAnimation(int anim, boolean restart, int playMode)
    {
        PzxLoader.startSequence(GameCanvas2.playerSlot, GameCanvas2.playerSprite, anim, restart, playMode);
        if(GameCanvas2.screenState != 5 || MenuController.slotIndex == 0)
        {
            PzxLoader.startSequence(GameCanvas2.playerHeadSlot, GameCanvas2.playerHeadSprite, anim, restart, playMode);
            if(anim == 3 || anim == 4 || anim == 7 || anim == 9 || anim == 17)
                PzxLoader.startSequence(GameCanvas2.playerEffectSlot, GameCanvas2.playerEffectSprite, anim, restart, playMode);
        }
    }

    /**
     * The same freeze as drawSpriteLocked, but only in mode 3. The head layer is not restored
     * here.
     */
    public static final void advancePlayerAnimation(int x, int y, int anim)
    {
        if(mode == 3)
            savedPlayerState = GameCanvas2.playerSlot.state;
        PzxLoader.advanceSequence(GameCanvas2.playerSlot, GameCanvas2.playerSprite, x, y, anim);
        if(GameCanvas2.screenState != 5 || MenuController.slotIndex == 0)
        {
            PzxLoader.advanceSequence(GameCanvas2.playerHeadSlot, GameCanvas2.playerHeadSprite, x, y, anim);
            if(anim == 3 || anim == 4 || anim == 7 || anim == 9 || anim == 17)
                PzxLoader.advanceSequence(GameCanvas2.playerEffectSlot, GameCanvas2.playerEffectSprite, x, y, anim);
        }
        if(mode == 3)
        {
            GameCanvas2.playerSlot.state = savedPlayerState;
            if((GameCanvas2.screenState != 5 || MenuController.slotIndex == 0) && (anim == 3 || anim == 4 || anim == 7 || anim == 9 || anim == 17))
                GameCanvas2.playerEffectSlot.state = savedPlayerState;
        }
    }

    /**
     * Draws the body, the head and, for animations 3, 4, 7, 9 and 17, the effect layer at the same
     * point. In mode 3 the saved body state is written back into the body and effect slots after
     * drawing.
     */
    public static final void drawPlayerAnimation(int x, int y, int anim, int playMode)
    {
        if(mode == 3)
            savedPlayerState = GameCanvas2.playerSlot.state;
        drawSpriteLocked(GameCanvas2.playerSlot, GameCanvas2.playerSprite, x, y, anim, playMode);
        if(GameCanvas2.screenState != 5 || MenuController.slotIndex == 0)
        {
            drawSpriteLocked(GameCanvas2.playerHeadSlot, GameCanvas2.playerHeadSprite, x, y, anim, playMode);
            if(anim == 3 || anim == 4 || anim == 7 || anim == 9 || anim == 17)
                drawSpriteLocked(GameCanvas2.playerEffectSlot, GameCanvas2.playerEffectSprite, x, y, anim, playMode);
        }
        if(mode == 3)
        {
            GameCanvas2.playerSlot.state = savedPlayerState;
            if((GameCanvas2.screenState != 5 || MenuController.slotIndex == 0) && (anim == 3 || anim == 4 || anim == 7 || anim == 9 || anim == 17))
                GameCanvas2.playerEffectSlot.state = savedPlayerState;
        }
    }

    /**
     * Key codes 48 to 57 are the platform's number keys, so 49 is '1' and 53 is '5'; negative
     * codes are device keys. Handling is tried in the order popup, end modes, pause menu, play.
     */
    public static final void handleKeyPress(int key)
    {
        if(GameMenu.popupState > 0)
        {
            // Any key closes a popup other than state 5.
            if(GameMenu.popupState != 5)
            {
                GameMenu.popupState = 0;
                return;
            }
            // In popup state 5, '1' accepts and '2' leaves to screen state 4 through the loading
            // overlay.
            if(key == 49)
            {
                GameMenu.inputAccepted = true;
                return;
            }
            if(key == 50)
            {
                GameCanvas2.pendingScreenState = 4;
                showLoading = true;
                return;
            }
        } else
        if(mode >= 4)
        {
            if(mode == 8)
            {
                // Without a send prompt, -3/'4' and -4/'6' toggle the end-screen cursor and
                // confirm acts on it.
                if(!recordLetterPrompt && !replyLetterPrompt)
                {
                    if(key == -4 || key == -3 || key == 52 || key == 54)
                    {
                        if(endScreenCursor == 0)
                        {
                            endScreenCursor = 1;
                            return;
                        }
                        endScreenCursor = 0;
                        return;
                    }
                    if(key == -5 || key == 53)                                                   //确定键
                    {
                        // Retry in place: beaten cards are collected first, because resetStage's
                        // full path zeroes score. Both per-run items are restored.
                        if(endScreenCursor == 0)
                        {
                            collectBeatenChallenges();
                            resetStage();
                            bombUsed = false;
                            reviveUsed = false;
                            mode = 0;
                            return;
                        }
                        MusicPlayer.play("menu_ok_press");
                        GameCanvas2.pendingScreenState = 4;
                        showLoading = true;
                        return;
                    }
                    // -8 leaves to screen state 4 without the loading overlay.
                    if(key == -8)
                    {
                        MusicPlayer.play("menu_ok_press");
                        GameCanvas2.pendingScreenState = 4;
                        return;
                    }
                } else
                {
                    // With a send prompt up, '1' goes to screen state 3 and '2' or -8 dismisses
                    // the prompt.
                    if(key == 49)
                    {
                        GameCanvas2.pendingScreenState = 3;
                        showLoading = true;
                        return;
                    }
                    if(key == 50 || key == -8)
                    {
                        recordLetterPrompt = false;
                        replyLetterPrompt = false;
                        return;
                    }
                }
            } else
            {
                // Any key during the success effect skips to the end screen and credits coins, as
                // drawSuccessEffect would.
                if(mode == 7)
                {
                    mode = 8;
                    if(MenuController.slotIndex == 7)
                    {
                        earnedCoins = score / 50 * 2;
                    } else
                    {
                        earnedCoins = score / 50;
                    }
                    GameMenu.tempScore += earnedCoins;
                    Julta.saveSettings();
                    startPlayerAnimation(1, true, 96);
                    return;
                }
                // During the death animation, -4 asks for a revive if one is left; updateEndState
                // acts on it at death state 11.
                if(mode == 4 && key == -4 && !reviveUsed && GameMenu.leftoverCounter > 0)
                {
                    reviveTimer = 1;
                    return;
                }
            }
        } else
        {
            if(mode == 3)
            {
                handleMenuKey(key);
                return;
            }
            if(mode == 2)
            {
                // -6 opens the pause menu at its first item and stops the music.
                if(key == -6)
                {
                    menuIndex = 0;
                    MusicPlayer.stopPlayer();
                    mode = 3;
                    return;
                }
                // The action key is -5 or '5'. -3 also acts when an item is left, none used this
                // run and no phase runs, and then spends the item below.
                if(key == -5 || key == 53 || key == -3 && GameMenu.statusCode > 0 && !bombUsed && challengeMode != 1)
                {
                    switch(MenuController.menuIndex)
                    {
                    case 0:
                        if(!Wheel.passing && !Wheel.moving)
                            Wheel.moving = true;
                        break;

                    case 1:
                        // In sub-game 1 the item key enters a phase directly and clears the jump
                        // and spawn state, so the jump below always goes ahead.
                        if(key == -3)
                        {
                            challengeMode = 1;
                            startPlayerAnimation(6, true, 1);
                            ObstacleController.jumping = false;
                            ObstacleController.spawnState = 0;
                        }
                        // A jump needs no jump in progress and no spawn running. Outside a phase
                        // an obstacle must be spawned, otherwise the press kills the player.
                        if(!ObstacleController.jumping && ObstacleController.spawnState == 0)
                        {
                            if(challengeMode != 1 && ObstacleController.spawned || challengeMode == 1)
                            {
                                ObstacleController.jumping = true;
                                if(challengeMode != 1)
                                    MusicPlayer.play("avoid_jump");
                                if(challengeMode != 1)
                                    ObstacleController.stage++;
                                moveTimer = 0;
                                // stage is raised before this test, so its parity is the new
                                // stage's. Even stages accept states 1 to 2 of the pending
                                // obstacle, odd stages 1 to 3. Any other press outside a phase
                                // only scores a pass.
                                if(ObstacleController.stage % 2 == 0 && GameCanvas2.slotGrid[0][ObstacleController.pendingIndex].state >= 1 && GameCanvas2.slotGrid[0][ObstacleController.pendingIndex].state <= 2 && challengeMode != 1 && ObstacleController.spawned)
                                {
                                    handleSuccess();
                                } else
                                if(ObstacleController.stage % 2 == 1 && GameCanvas2.slotGrid[0][ObstacleController.pendingIndex].state >= 1 && GameCanvas2.slotGrid[0][ObstacleController.pendingIndex].state <= 3 && challengeMode != 1 && ObstacleController.spawned)
                                {
                                    handleSuccess();
                                } else
                                if(challengeMode == 1)
                                {
                                    addHit();
                                } else
                                {
                                    startPass();
                                }
                                startPlayerAnimation(5, true, 0);
                                PzxLoader.startSequence(GameCanvas2.slotGrid[0][0], GameCanvas2.catSprite, 2, true, 1);//跳跃
                                break;
                            }
                            // Pressing with no obstacle out is a death outside a phase.
                            if(challengeMode != 1)
                                killPlayer();
                        }
                        break;

                    case 2:
                        // Sub-game 2 starts a move on every press; only presses outside a phase
                        // play the sound and count the move.
                        LevelController.active = true;
                        moveTimer = 0;
                        LevelController.bonusReady = false;
                        if(challengeMode != 1)
                        {
                            MusicPlayer.play(new StringBuffer().append("sky_move_").append(Util.randomBelow(2) + 1).toString());
                            LevelController.moveCount++;
                        }
                        bonusPopup = false;
                        break;

                    case 3:
                        if(Battle.attacking && challengeMode != 1)
                            break;
                        // With slot 2 and the battle phase above 0, the key guards instead of
                        // attacking.
                        if(MenuController.slotIndex == 2 && Battle.phase > 0)
                        {
                            PzxLoader.startSequence(GameCanvas2.slotGrid[2][1], GameCanvas2.attackSprite, 6, true, 1);
                            Battle.guarding = true;
                            break;
                        }
                        if(Battle.enemyCount != 0 && Battle.phase == 0 && Battle.endingStep == 0)
                        {
                            // When the last unit is neither kind 1 nor 2, or has left phase 0, the
                            // press starts an ending attack. Such attacks are rate-limited to when
                            // comboTimer is 0 or above 5.
                            if(Battle.unitKinds[Battle.enemyCount - 1] != 1 && Battle.unitKinds[Battle.enemyCount - 1] != 2 || Battle.unitPhase[Battle.enemyCount - 1] != 0)
                            {
                                if(challengeMode != 1 && (comboTimer == 0 || comboTimer > 5))
                                {
                                    MusicPlayer.play(new StringBuffer().append("sky_move_").append(Util.randomBelow(2) + 1).toString());
                                    LevelController.moveCount++;
                                    Battle.attacking = true;
                                    moveTimer = 0;
                                    Battle.endingMode = true;
                                }
                                break;
                            }
                            // Otherwise an attack needs the last unit to be kind 1, and is refused
                            // while the first saved kind is 3 and slotGrid[1][0] is under state 6.
                            if(Battle.savedKind[0] == 3 && GameCanvas2.slotGrid[1][0].state < 6 || Battle.unitKinds[Battle.enemyCount - 1] != 1 && challengeMode != 1 || Battle.unitKinds[Battle.enemyCount - 1] != 1)
                                break;
                            if(challengeMode != 1)
                            {
                                MusicPlayer.play(new StringBuffer().append("sky_move_").append(Util.randomBelow(2) + 1).toString());
                                LevelController.moveCount++;
                            }
                            Battle.attacking = true;
                            Battle.attackCount++;
                            moveTimer = 0;
                        }
                        break;

                    case 4:
                        // Sub-game 4 ignores the key while landing, holding or scrolling.
                        if(!landingActive && !LaneController.pendingHold && !LaneController.scrolling)
                        {
                            // The first press starts a jump, unless input is locked.
                            if(!LaneController.isJumping && challengeMode != 1)
                            {
                                if(!lockInput && challengeMode != 1)
                                {
                                    LaneController.isJumping = true;
                                    startPlayerAnimation(1, true, 96);
                                }
                                break;
                            }
                            // The second press stops the jump and clamps the player 2 px inside
                            // the lane. Example: lane x 100, length 50 keeps playerX within 102 to
                            // 148.
                            LaneController.isJumping = false;
                            if(challengeMode != 1)
                            {
                                if(playerX > LaneController.laneX[LaneController.currentLane] + LaneController.laneLength[LaneController.currentLane] - 2)
                                    playerX = LaneController.laneX[LaneController.currentLane] + LaneController.laneLength[LaneController.currentLane] - 2;
                                else
                                if(playerX < LaneController.laneX[LaneController.currentLane] + 2)
                                    playerX = LaneController.laneX[LaneController.currentLane] + 2;
                            }
                            // During a phase the stop moves focus one lane on and locks input
                            // until the move completes.
                            if(challengeMode == 1)
                            {
                                if(!landingLock && !lockInput)
                                {
                                    LaneController.fromLane = LaneController.currentLane;
                                    LaneController.focusLane = (LaneController.currentLane + 1) % 7;
                                    LaneController.scrollSpeed = 0;
                                    lockInput = true;
                                    landingLock = true;
                                    startPlayerAnimation(10, true, 1);
                                }
                            } else
                            if(!lockInput && LaneController.stopCount < 1 && LaneController.level >= 2 && playerX >= LaneController.laneX[LaneController.currentLane] && playerX <= LaneController.laneX[LaneController.currentLane] + 10)
                            {
                                // A stop within the lane's first 10 px counts as a success from
                                // level 2, but only before any other stop. Example: lane x 100
                                // accepts 102 to 110 after clamping.
                                handleSuccess();
                            } else
                            {
                                // A missed stop holds the player and counts the stop, which also
                                // blocks a later success.
                                LaneController.pendingHold = true;
                                startPlayerAnimation(2, true, 1);
                                LaneController.stopCount++;
                            }
                            if(challengeMode != 1)
                            {
                                MusicPlayer.play(new StringBuffer().append("land_stop_").append(Util.randomBelow(2) + 1).toString());
                                LaneController.totalStops++;
                            }
                        }
                        break;

                    default:
                        break;
                    }
                    // Spends one item: handleSuccess forces a success, the count is saved at once,
                    // and bombUsed limits it to one per run until retry.
                    if(key == -3 && GameMenu.statusCode > 0 && !bombUsed && (MenuController.menuIndex != 4 || !landingActive))
                    {
                        handleSuccess();
                        GameMenu.statusCode--;
                        Julta.saveSettings();
                        bombUsed = true;
                    }
                }
            }
        }
    }

    /**
     * Handles keys in the pause menu, or in the help pages when tutorialOn is set.
     */
    public static final void handleMenuKey(int key)
    {
        if(tutorialOn)
        {
            // -8 closes help. Outside sub-game 5 it queues the one-line tip for the current
            // sub-game as dialog phase 18.
            if(key == -8)
            {
                tutorialOn = false;
                GameMenu.screenState = 1;
                GameMenu.helpPage = 0;
                if(MenuController.menuIndex != 5)
                {
                    MenuController.phase = 18;
                    MenuController.subPhase = MenuController.menuIndex;
                    loadDialogText();
                    return;
                }
            } else
            {
                // Other keys page through 10 help pages, and confirm is treated as -4.
                if(key != -5 && key != 53)
                    GameMenu.helpPage = GameMenu.moveCursor(key, GameMenu.helpPage, 10);
                else
                    GameMenu.helpPage = GameMenu.moveCursor(-4, GameMenu.helpPage, 10);
                if(GameMenu.cursorMoved)
                {
                    GameMenu.showHelpText();
                    return;
                }
            }
        } else
        {
            // Number keys '1' to '5' jump to items 0 to 4 and confirm at once.
            if(key >= 49 && key <= 53)
            {
                menuIndex = key - 49;
                key = -5;
            }
            // -2/'8' and -1/'2' move down and up, wrapping over items 0 to 4.
            if(key == -2 || key == 56)
            {
                menuIndex++;
                if(menuIndex > 4)
                    menuIndex = 0;
                MusicPlayer.play("menu_move");
                return;
            }
            if(key == -1 || key == 50)
            {
                menuIndex--;
                if(menuIndex < 0)
                    menuIndex = 4;
                MusicPlayer.play("menu_move");
                return;
            }
            // Left and right keys only change the volume on item 2.
            if(key != -4 && key != 54)
            {
                if(key != -3 && key != 52)
                {
                    if(key == -5 || key == 53)
                    {
                        switch(menuIndex)
                        {
                        // Resume returns to play and restarts the phase sound if a phase was
                        // running. In sub-game 5 it only clears spacePaused.
                        case 0:
                            if(MenuController.menuIndex == 5)
                            {
                                spacePaused = false;
                                break;
                            }
                            mode = 2;
                            if(challengeMode == 1)
                                MusicPlayer.play(new StringBuffer().append("miracle_").append(miracleIndex).toString());
                            break;

                        // Help opens on the page after the sub-game index.
                        case 1:
                            tutorialOn = true;
                            GameMenu.screenState = 4;
                            GameMenu.helpPage = MenuController.menuIndex + 1;
                            GameMenu.showHelpText();
                            break;

                        case 2:
                            // The volume cursor wraps over 0..1 when soundOnOffOnly is set, otherwise
                            // over 0..5. selectMenuOffset relies on the same ranges.
                            GameMenu.soundLevel++;
                            if(GameCanvas2.soundOnOffOnly)
                            {
                                if(GameMenu.soundLevel > 1)
                                    GameMenu.soundLevel = 0;
                            } else
                            if(GameMenu.soundLevel > 5)
                                GameMenu.soundLevel = 0;
                            MusicPlayer.setVolume(GameMenu.soundLevel);
                            MusicPlayer.play("menu_move");
                            break;

                        // Leaving goes to screen state 4 through the loading overlay.
                        case 3:
                            GameCanvas2.pendingScreenState = 4;
                            MusicPlayer.play("menu_ok_press");
                            showLoading = true;
                            break;

                        // Sets GameMenu's exit request.
                        case 4:
                            GameMenu.exitRequested = true;
                            break;

                        default:
                            break;
                        }
                        return;
                    }
                    // -8 and -6 resume play as item 0 does, with the cursor reset to the first
                    // item.
                    if(key == -8 || key == -6)
                    {
                        menuIndex = 0;
                        if(MenuController.menuIndex == 5)
                        {
                            spacePaused = false;
                            return;
                        }
                        mode = 2;
                        if(challengeMode == 1)
                            MusicPlayer.play(new StringBuffer().append("miracle_").append(miracleIndex).toString());
                    }
                } else
                if(menuIndex == 2)
                {
                    // The volume wraps downward over the same ranges as the increase.
                    GameMenu.soundLevel--;
                    if(GameCanvas2.soundOnOffOnly)
                    {
                        if(GameMenu.soundLevel < 0)
                            GameMenu.soundLevel = 1;
                    } else
                    if(GameMenu.soundLevel < 0)
                        GameMenu.soundLevel = 5;
                    MusicPlayer.setVolume(GameMenu.soundLevel);
                    MusicPlayer.play("menu_move");
                    return;
                }
            } else
            if(menuIndex == 2)
            {
                GameMenu.soundLevel++;
                if(GameCanvas2.soundOnOffOnly)
                {
                    if(GameMenu.soundLevel > 1)
                        GameMenu.soundLevel = 0;
                } else
                if(GameMenu.soundLevel > 5)
                    GameMenu.soundLevel = 0;
                MusicPlayer.setVolume(GameMenu.soundLevel);
                MusicPlayer.play("menu_move");
                return;
            }
        }
    }

    /**
     * Builds a framed box from popupSprite images: corners 0, 2, 5 and 7, top edge 1, left edge 3,
     * right edge 4, bottom edge 6, and a black fill.
     */
    public static final void drawFrame(int x, int y, int width, int height)
    {
        PzxLoader.paintImage(GameCanvas2.popupSprite, x, y, 0);
        // Tile count is (span − 2 corners) / tile + 1. Example: width 142, corner 8, tile 10 gives
        // 13 tiles. The right corner is drawn afterwards over any overhang.
        for(int i = 0; i < (width - GameCanvas2.popupSprite.images[0].getWidth() * 2) / GameCanvas2.popupSprite.images[1].getWidth() + 1; i++)
        {
            PzxLoader.paintImage(GameCanvas2.popupSprite, x + GameCanvas2.popupSprite.images[0].getWidth() + i * GameCanvas2.popupSprite.images[1].getWidth(), y, 1);
        }
        PzxLoader.paintImage(GameCanvas2.popupSprite, x + width - GameCanvas2.popupSprite.images[2].getWidth(), y, 2);
        for(int i = 0; i < (height - GameCanvas2.popupSprite.images[0].getWidth() * 2) / GameCanvas2.popupSprite.images[3].getHeight() + 1; i++)
        {
            PzxLoader.paintImage(GameCanvas2.popupSprite, x, y + GameCanvas2.popupSprite.images[0].getHeight() + i * GameCanvas2.popupSprite.images[3].getHeight(), 3);
        }
        // The black fill goes in before the right edge, so the right edge stays visible.
        Util.fillRect(x + GameCanvas2.popupSprite.images[0].getWidth(), y + GameCanvas2.popupSprite.images[0].getHeight(), width - GameCanvas2.popupSprite.images[0].getWidth() * 2, height - GameCanvas2.popupSprite.images[0].getHeight() * 2, 0);
        for(int i = 0; i < (height - GameCanvas2.popupSprite.images[0].getWidth() * 2) / GameCanvas2.popupSprite.images[4].getHeight() + 1; i++)
        {
            PzxLoader.paintImage(GameCanvas2.popupSprite, x + width - GameCanvas2.popupSprite.images[2].getWidth(), y + GameCanvas2.popupSprite.images[2].getHeight() + i * GameCanvas2.popupSprite.images[4].getHeight(), 4);
        }
        PzxLoader.paintImage(GameCanvas2.popupSprite, x, y + height - GameCanvas2.popupSprite.images[5].getHeight(), 5);
        for(int i = 0; i < (width - GameCanvas2.popupSprite.images[5].getWidth() * 2) / GameCanvas2.popupSprite.images[6].getWidth() + 1; i++)
        {
            PzxLoader.paintImage(GameCanvas2.popupSprite, x + GameCanvas2.popupSprite.images[5].getWidth() + i * GameCanvas2.popupSprite.images[6].getWidth(), y + height - GameCanvas2.popupSprite.images[5].getHeight(), 6);
        }
        PzxLoader.paintImage(GameCanvas2.popupSprite, x + width - GameCanvas2.popupSprite.images[5].getWidth(), y + height - GameCanvas2.popupSprite.images[5].getHeight(), 7);
    }

    /**
     * Paints fixed frames of the three player layers; the effect layer only has frame 2.
     */
    public static final void drawPlayerPose(int x, int y, int frame)
    {
        PzxLoader.paintFrame(GameCanvas2.playerSprite, x, y, frame);
        if(GameCanvas2.screenState != 5 || MenuController.slotIndex == 0)
        {
            PzxLoader.paintFrame(GameCanvas2.playerHeadSprite, x, y, frame);
            if(frame == 2)
                PzxLoader.paintFrame(GameCanvas2.playerEffectSprite, x, y, frame);
        }
    }

    /**
     * Saves and restores the sprite state around the draw, so the frame is shown but not advanced
     * while paused, in mode 3 or while the space stage is paused.
     */
    public static final void drawSpriteLocked(Slot sprite, SpriteSet sheet, int x, int y, int anim, int playMode)
    {
        // The play mode is written into the slot on every draw, so the latest caller's mode
        // applies.
        sprite.mode = (byte) playMode;
        // keep the animation frame still while paused or in a menu
        if(mode == 3 || MenuController.menuIndex == 5 && spacePaused || Julta.paused)
            savedFrame = sprite.state;
        PzxLoader.advanceSequence(sprite, sheet, x, y, anim);
        if(mode == 3 || MenuController.menuIndex == 5 && spacePaused || Julta.paused)
            sprite.state = savedFrame;
    }

    /**
     * Ending timeline: the ending animation starts at frame 75. At 186 the ending is marked as
     * seen, saved, and screen state 7 is requested.
     */
    public static final void updateEndingScene()//终幕
    {
        if(!Julta.paused)
        {
            frameCount++;
        }
        // Starts on the exact frame; skipEndingCaption lands on 74 so this frame is still reached.
        if(frameCount == 75)
        {
            PzxLoader.startSequence(GameCanvas2.slotGrid[0][0], GameCanvas2.endingSprite, 0, true, 1);
            return;
        }
        if(frameCount >= 186)
        {
            GameMenu.endingSeen = 1;
            Julta.saveSettings();
            GameCanvas2.pendingScreenState = 7;
            showLoading = true;
        }
    }

    /**
     * Draws captions by frame window: 0–59, 15–59, 60–140, 126–140, 141–185, 156–185 and 171–185,
     * plus the animation from 75 to 140.
     */
    public static final void drawEndingScene()
    {
        Util.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight, 0);
        if(frameCount < 60)
        {
            Util.drawTextCenter("\u4f11\u4e4c\u2026.", GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 3, 16777215);
        }
        if(frameCount >= 15 && frameCount < 60)
        {
            Util.drawTextCenter("\u6dd8\u6dd8\u6765\u5230\u4e86\u5730\u7403", GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, 16777215);
            Util.drawTextCenter("\u624d\u610f\u8bc6\u5230\u6709\u7684\u4e1c\u897f\u4ed6\u8fd8\u6ca1\u6709", GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2 + 20, 16777215);
            Util.drawTextCenter("\u8c03\u67e5\u6e05\u695a.", GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2 + 40, 16777215);
        }
        if(frameCount >= 60 && frameCount < 141)
        {
            Util.drawTextCenter("\u5730\u7403\u4eba..", GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 4, 16777215);
        }
        if(frameCount >= 75 && frameCount < 141)
        {
            PzxLoader.updateSequence(GameCanvas2.slotGrid[0][0], GameCanvas2.endingSprite, 0, GameCanvas2.screenHeight * 2 / 5, 0, 1);
        }
        if(frameCount >= 126 && frameCount < 141)
        {
            Util.drawTextCenter("\u592a\u5de8\u5927\u4e86.", GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight * 3 / 4, 16777215);
        }
        if(frameCount >= 141 && frameCount < 186)
        {
            Util.drawTextCenter("'\u5509!'", GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2 - 30, 16777215);
        }
        if(frameCount >= 156 && frameCount < 186)
        {
            Util.drawTextCenter("'\u5feb\u8d77\u6765\u5427'", GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2, 16777215);
        }
        if(frameCount >= 171 && frameCount < 186)
        {
            Util.drawTextCenter("'\u5509!!'", GameCanvas2.screenWidth / 2, GameCanvas2.screenHeight / 2 + 30, 16777215);
        }
    }

    /**
     * Each key press jumps to the start of the current caption. 74 is used rather than 75 so that
     * the next tick lands on 75 and the ending animation still starts.
     */
    public static final void skipEndingCaption(int key)
    {
        // A press in the first frames of a window does nothing. Example: at frame 20 nothing
        // changes, at 40 it jumps to 60.
        if(frameCount > 5 && frameCount < 15)
        {
            frameCount = 15;
            return;
        }
        if(frameCount > 30 && frameCount < 60)
        {
            frameCount = 60;
            return;
        }
        if(frameCount > 65 && frameCount < 75)
        {
            frameCount = 74;
            return;
        }
        if(frameCount > 131 && frameCount < 141)
        {
            frameCount = 141;
            return;
        }
        if(frameCount > 146 && frameCount < 156)
        {
            frameCount = 156;
            return;
        }
        if(frameCount > 161 && frameCount < 171)
        {
            frameCount = 171;
            return;
        }
        if(frameCount > 176 && frameCount < 186)
        {
            frameCount = 186;
        }
    }

    /**
     * Chooses bubble position and tail for the current phase and subPhase: type 1 from (100,150),
     * type 2 from (40,150), type 3 at (80,85).
     */
    public static final void drawTutorialDialog()
    {
        if(MenuController.subPhase > 0)
            switch(MenuController.phase)
            {
            case 1:
                // The listed subPhases speak through type 1; the rest use type 2.
                if(MenuController.subPhase != 1 && MenuController.subPhase != 4 && MenuController.subPhase != 5 && MenuController.subPhase != 11 && MenuController.subPhase != 17)
                {
                    drawTextBox(40, 150, 2);
                    return;
                }
                drawTextBox(100, 150, 1);
                return;

            case 2:
                if(MenuController.subPhase != 2 && MenuController.subPhase != 3 && MenuController.subPhase != 8 && MenuController.subPhase != 9 && MenuController.subPhase != 10 && MenuController.subPhase != 21)
                {
                    drawTextBox(40, 150, 2);
                    return;
                }
                drawTextBox(100, 150, 1);
                return;

            case 3:
                if(MenuController.subPhase != 2 && MenuController.subPhase != 3 && MenuController.subPhase != 6 && MenuController.subPhase != 9)
                {
                    drawTextBox(40, 150, 2);
                    return;
                }
                drawTextBox(100, 150, 1);
                return;

            case 4:
                if(MenuController.subPhase != 3 && MenuController.subPhase != 4 && MenuController.subPhase != 6 && MenuController.subPhase != 8)
                {
                    drawTextBox(40, 150, 2);
                    return;
                }
                drawTextBox(100, 150, 1);
                return;

            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                drawTextBox(40, 150, 2);
                return;

            case 10:
                if(MenuController.subPhase == 9)
                {
                    drawTextBox(100, 150, 1);
                    return;
                }
                drawTextBox(40, 150, 2);
                return;

            case 19:
                // The first earth-room visit places type 1 near the right of the screen using
                // ScreenLayout. Subphases 8 and 14 use the grey type 3.
                if(GameMenu.earthRoomVisits == 1)
                {
                    if(MenuController.subPhase != 1 && MenuController.subPhase != 2 && MenuController.subPhase != 4 && MenuController.subPhase != 6 && MenuController.subPhase != 7 && MenuController.subPhase != 11 && MenuController.subPhase != 13
                            && MenuController.subPhase != 16 && MenuController.subPhase != 18 && MenuController.subPhase != 21 && MenuController.subPhase != 24)
                    {
                        if(MenuController.subPhase != 8 && MenuController.subPhase != 14)
                        {
                            drawTextBox(80, 85, 2);
                            return;
                        }
                        drawTextBox(80, 85, 3);
                        return;
                    }
                    drawTextBox(ScreenLayout.rightX - 100, ScreenLayout.centerY - 100, 1);
                    return;
                }
                if(GameMenu.earthRoomVisits == 2)
                {
                    if(MenuController.subPhase != 1 && MenuController.subPhase != 5)
                    {
                        if(MenuController.subPhase != 2 && MenuController.subPhase != 7)
                        {
                            drawTextBox(40, 150, 2);
                            return;
                        }
                        drawTextBox(80, 85, 2);
                        return;
                    }
                    drawTextBox(ScreenLayout.rightX - 100, ScreenLayout.centerY - 100, 1);
                    return;
                }
                break;

            case 20:
                drawTextBox(80, 85, 2);
                return;

            case 21:
                // Zone 3 with choice 1 only draws during hint phase 1.
                if(PuzzleController.selectedZone == 3 && PuzzleController.choiceValue == 1)
                {
                    if(PuzzleController.hintPhase == 1)
                    {
                        drawTextBox(90, 0, 1);
                        return;
                    }
                    break;
                }
                // Zones 1, 4 and 7 put a type 2 bubble at the player's zone; other zones shift a
                // type 1 bubble 120 px left.
                if(PuzzleController.selectedZone != 1 && PuzzleController.selectedZone != 4 && PuzzleController.selectedZone != 7)
                {
                    drawTextBox(0 + ScreenLayout.xPositions[PuzzleController.playerZone - 1] - 100 - 20, ScreenLayout.yPositions[PuzzleController.playerZone - 1] - 100 + 5, 1);
                    break;
                }
                drawTextBox(0 + ScreenLayout.xPositions[PuzzleController.playerZone - 1], ScreenLayout.yPositions[PuzzleController.playerZone - 1] - 100 + 5, 2);
                return;

            default:
                break;
            }
    }

    public static final void drawTextBox(int x, int y, int type)//对话框
    {
        // idleTicks is also used as scratch by measureDialogBubble, which leaves it at 0.
        if(!Julta.paused)
            MenuController.idleTicks++;
        // Type 1 is right-anchored: x + 120 is the right edge, or +60 for narrow bubbles. Example:
        // x 100 and width 80 give x 140.
        if(type == 1)
        {
            if(MenuController.bubbleWidth < 60)
            {
                x += 60;
            } else
            {
                x += 120 - MenuController.bubbleWidth;
            }
        }
        // The bubble grows upward so its bottom stays at y + 45. Example: two lines (38 px) shift
        // y by 7.
        y += 45 - MenuController.bubbleHeight;
        drawBubble(x, y, MenuController.bubbleWidth, MenuController.bubbleHeight, type);
        // In phase 20, lines before firstChoiceLine are plain, the line under the cursor is
        // bold, and the rest are grey.
        if(MenuController.phase == 20)
        {
            for(int i = 0; i < 6; i++)
            {
                if(i < GachaController.firstChoiceLine || GachaController.firstChoiceLine == 0)
                {
                    Util.drawPlainText(dialogLines[i], x, y + 19 * i, 0);
                } else
                if(i != GachaController.firstChoiceLine + GachaController.menuCursor - 1 || GachaController.menuCursor <= 0 || MenuController.subPhase == 1 || MenuController.subPhase == 10)
                {
                    Util.drawPlainText(dialogLines[i], x, y + 19 * i, 0xaaaaaa);
                } else
                {
                    Util.drawBoldText(dialogLines[i], x, y + 19 * i, 0);
                }
            }
        } else
        {
            for(int i = 0; i < 6; i++)
                if(type == 3)
                    Util.drawPlainText(dialogLines[i], x, y + 19 * i, 0xaaaaaa);
                else
                    Util.drawPlainText(dialogLines[i], x, y + 19 * i, 0);
        }
    }

    /**
     * Sets bubbleHeight to count × 19 and bubbleWidth to the widest line, measured as the sum of
     * charWidth × Util.charWidth / 2.
     */
    public static final void measureDialogBubble(int start, int count)
    {
        int line = start;
        MenuController.bubbleWidth = 0;
        MenuController.bubbleHeight = count * 19;
        for(int i1 = start; i1 < start + count; i1++)
        {
            // Lines are read from start onward, but an empty line ends the scan early.
            if(!dialogLines[line].equals(""))
            {
                for(int j = 0; j < dialogLines[line].length(); j++)
                    MenuController.idleTicks += MenuController.charWidth(dialogLines[line].charAt(j));
                if(MenuController.bubbleWidth < MenuController.idleTicks * Util.charWidth / 2)
                    MenuController.bubbleWidth = MenuController.idleTicks * Util.charWidth / 2;
                MenuController.idleTicks = 0;
                line++;
            } else
            {
                MenuController.bubbleHeight = 19 * line;
                i1 = start + count;
            }
        }
    }

    /**
     * Fills the body and then tiles edges using glyph 5's size for every side. The tail position
     * depends on the type, and the first draw after MenuController.talkSoundPending is set plays the
     * talk sound once.
     */
    public static final void drawBubble(int x, int y, int width, int height, int type)
    {
        // Shifts one pixel up and left and widens by 5 before filling white.
        x--;
        y--;
        width += 5;
        Util.fillRect(x, y, width, height, 16777215);
        // Edge tiles are spaced by glyph 5's size, and the last top and bottom tiles are placed
        // from the right edge so the run ends flush.
        for(int i = 0; i < (width - GameCanvas2.commonSprite.images[5].getWidth()) / GameCanvas2.commonSprite.images[5].getWidth(); i++)
        {
            PzxLoader.paintImage(GameCanvas2.commonSprite, x + GameCanvas2.commonSprite.images[5].getWidth() / 2 + GameCanvas2.commonSprite.images[5].getWidth() * i, y - GameCanvas2.commonSprite.images[5].getHeight() / 2, 6);
            PzxLoader.paintImage(GameCanvas2.commonSprite, x + GameCanvas2.commonSprite.images[5].getWidth() / 2 + GameCanvas2.commonSprite.images[5].getWidth() * i, y + height - GameCanvas2.commonSprite.images[5].getHeight() / 2, 12);
        }
        PzxLoader.paintImage(GameCanvas2.commonSprite, (x + width) - GameCanvas2.commonSprite.images[5].getWidth() / 2 - GameCanvas2.commonSprite.images[5].getWidth(), y - GameCanvas2.commonSprite.images[5].getHeight() / 2, 6);
        PzxLoader.paintImage(GameCanvas2.commonSprite, (x + width) - GameCanvas2.commonSprite.images[5].getWidth() / 2 - GameCanvas2.commonSprite.images[5].getWidth(), y + height - GameCanvas2.commonSprite.images[5].getHeight() / 2, 12);
        for(int i = 0; i < (height - GameCanvas2.commonSprite.images[5].getHeight()) / GameCanvas2.commonSprite.images[5].getHeight(); i++)
        {
            PzxLoader.paintImage(GameCanvas2.commonSprite, x - GameCanvas2.commonSprite.images[5].getWidth() / 2, y + GameCanvas2.commonSprite.images[5].getHeight() / 2 + GameCanvas2.commonSprite.images[5].getHeight() * i, 8);
            PzxLoader.paintImage(GameCanvas2.commonSprite, (x + width) - GameCanvas2.commonSprite.images[5].getWidth() / 2, y + GameCanvas2.commonSprite.images[5].getHeight() / 2 + GameCanvas2.commonSprite.images[5].getHeight() * i, 10);
        }
        PzxLoader.paintImage(GameCanvas2.commonSprite, x - GameCanvas2.commonSprite.images[5].getWidth() / 2, (y + height) - GameCanvas2.commonSprite.images[5].getHeight() / 2 - GameCanvas2.commonSprite.images[5].getHeight(), 8);
        PzxLoader.paintImage(GameCanvas2.commonSprite, (x + width) - GameCanvas2.commonSprite.images[5].getWidth() / 2, (y + height) - GameCanvas2.commonSprite.images[5].getHeight() / 2 - GameCanvas2.commonSprite.images[5].getHeight(), 10);
        PzxLoader.paintImage(GameCanvas2.commonSprite, x - GameCanvas2.commonSprite.images[5].getWidth() / 2, y - GameCanvas2.commonSprite.images[5].getHeight() / 2, 5);
        PzxLoader.paintImage(GameCanvas2.commonSprite, (x + width) - GameCanvas2.commonSprite.images[7].getWidth() / 2, y - GameCanvas2.commonSprite.images[7].getHeight() / 2, 7);
        PzxLoader.paintImage(GameCanvas2.commonSprite, x - GameCanvas2.commonSprite.images[11].getWidth() / 2, (y + height) - GameCanvas2.commonSprite.images[11].getHeight() / 2, 11);
        PzxLoader.paintImage(GameCanvas2.commonSprite, (x + width) - GameCanvas2.commonSprite.images[13].getWidth() / 2, (y + height) - GameCanvas2.commonSprite.images[13].getHeight() / 2, 13);
        // Type 1 puts its tail near the right, or at the left for widths under 40, and plays the
        // player voice. Types 2 and 3 put the tail 20 px in and play the doctor voice.
        if(type == 1)
        {
            if(width < 40)
            {
                PzxLoader.paintImage(GameCanvas2.commonSprite, x, (y + height) + GameCanvas2.commonSprite.images[5].getHeight() / 2 - 1, 15);
            } else
            {
                PzxLoader.paintImage(GameCanvas2.commonSprite, ((x + width) - 40) - GameCanvas2.commonSprite.images[5].getWidth(), (y + height) + GameCanvas2.commonSprite.images[5].getHeight() / 2 - 1, 15);
            }
            if(MenuController.talkSoundPending)
            {
                if(mode != 3)
                    MusicPlayer.play("talk_player");
                MenuController.talkSoundPending = false;
                return;
            }
        } else
        if(type == 2)
        {
            PzxLoader.paintImage(GameCanvas2.commonSprite, x + 20, (y + height) + GameCanvas2.commonSprite.images[5].getHeight() / 2 - 1, 14);
            if(MenuController.talkSoundPending)
            {
                if(mode != 3)
                    MusicPlayer.play("talk_doctor");
                MenuController.talkSoundPending = false;
                return;
            }
        } else
        if(type == 3)
        {
            PzxLoader.paintImage(GameCanvas2.commonSprite, x + 20, (y + height) + GameCanvas2.commonSprite.images[5].getHeight() / 2 - 1, 16);
            if(MenuController.talkSoundPending)
            {
                if(mode != 3)
                    MusicPlayer.play("talk_doctor");
                MenuController.talkSoundPending = false;
            }
        }
    }

    /**
     * Flags talkSoundPending for the subPhases that should speak; the next drawBubble plays the
     * sound once and clears it.
     */
    public static final void checkTalkSound()
    {
        switch(MenuController.phase)
        {
        case 1:
            if(MenuController.subPhase != 1 && MenuController.subPhase != 3 && MenuController.subPhase != 4 && MenuController.subPhase != 6 && MenuController.subPhase != 10 && MenuController.subPhase != 12 && MenuController.subPhase != 17 && MenuController.subPhase != 19)
                break;
            MenuController.talkSoundPending = true;
            return;

        case 2:
            if(MenuController.subPhase != 1 && MenuController.subPhase != 2 && MenuController.subPhase != 4 && MenuController.subPhase != 8 && MenuController.subPhase != 12 && MenuController.subPhase != 21)
                break;
            MenuController.talkSoundPending = true;
            return;

        case 3:
            if(MenuController.subPhase != 1 && MenuController.subPhase != 3 && MenuController.subPhase != 4 && MenuController.subPhase != 5 && MenuController.subPhase != 6 && MenuController.subPhase != 8 && MenuController.subPhase != 9)
                break;
            MenuController.talkSoundPending = true;
            return;

        case 4:
            if(MenuController.subPhase != 1 && MenuController.subPhase != 4 && MenuController.subPhase != 5 && MenuController.subPhase != 7 && MenuController.subPhase != 8 && MenuController.subPhase != 9)
                break;
            MenuController.talkSoundPending = true;
            return;

        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
            if(MenuController.subPhase == 1)
            {
                MenuController.talkSoundPending = true;
                return;
            }
            break;

        case 10:
            if(MenuController.subPhase != 1 && MenuController.subPhase != 9)
                break;
            MenuController.talkSoundPending = true;
            return;

        case 19:
            if(GameMenu.earthRoomVisits == 1)
            {
                if(MenuController.subPhase != 1 && MenuController.subPhase != 3 && MenuController.subPhase != 4 && MenuController.subPhase != 5 && MenuController.subPhase != 6 && MenuController.subPhase != 9 && MenuController.subPhase != 11 && MenuController.subPhase != 12
                        && MenuController.subPhase != 13 && MenuController.subPhase != 15 && MenuController.subPhase != 17 && MenuController.subPhase != 18 && MenuController.subPhase != 19 && MenuController.subPhase != 21 && MenuController.subPhase != 22
                        && MenuController.subPhase != 24)
                    break;
                MenuController.talkSoundPending = true;
                return;
            }
            if(GameMenu.earthRoomVisits == 2 && (MenuController.subPhase == 1 || MenuController.subPhase == 2 || MenuController.subPhase == 3 || MenuController.subPhase == 5 || MenuController.subPhase == 6 || MenuController.subPhase == 7))
                MenuController.talkSoundPending = true;
            break;

        default:
            break;
        }
    }

    /**
     * Loads the script for the current phase with per-file line widths and line counts, then
     * always runs checkDialogEnd, even for phases with no script.
     */
    public static final void loadDialogText()
    {
        // Phases 6 to 9 map to their scripts out of numeric order. Phase 19 uses earthroom_1.txt
        // on the first visit and earthroom_2.txt for any other count.
        if(MenuController.phase == 1)
            GameCanvas2.showText("lab_1.txt", MenuController.subPhase, 1, 14, 0, 4);
        else
        if(MenuController.phase == 2)
            GameCanvas2.showText("lab_2.txt", MenuController.subPhase, 1, 14, 0, 4);
        else
        if(MenuController.phase == 3)
            GameCanvas2.showText("lab_3.txt", MenuController.subPhase, 1, 14, 0, 4);
        else
        if(MenuController.phase == 4)
            GameCanvas2.showText("lab_4.txt", MenuController.subPhase, 1, 14, 0, 4);
        else
        if(MenuController.phase == 5)
            GameCanvas2.showText("first_repair.txt", MenuController.subPhase, 1, 14, 0, 4);
        else
        if(MenuController.phase == 7)
            GameCanvas2.showText("first_sky.txt", MenuController.subPhase, 1, 14, 0, 4);
        else
        if(MenuController.phase == 9)
            GameCanvas2.showText("first_land.txt", MenuController.subPhase, 1, 14, 0, 4);
        else
        if(MenuController.phase == 6)
            GameCanvas2.showText("first_avoid.txt", MenuController.subPhase, 1, 14, 0, 4);
        else
        if(MenuController.phase == 8)
            GameCanvas2.showText("first_attack.txt", MenuController.subPhase, 1, 14, 0, 4);
        else
        if(MenuController.phase == 10)
            GameCanvas2.showText("first_earth.txt", MenuController.subPhase, 1, 14, 0, 4);
        else
        if(MenuController.phase == 11)
            GameCanvas2.showText("over_score_1.txt", MenuController.subPhase, 1, 14, 0, 4);
        else
        if(MenuController.phase == 12)
            GameCanvas2.showText("over_score_2.txt", MenuController.subPhase, 1, 14, 0, 4);
        else
        if(MenuController.phase == 13)
            GameCanvas2.showText("over_score_3.txt", MenuController.subPhase, 1, 14, 0, 4);
        else
        if(MenuController.phase == 14)
            GameCanvas2.showText("over_score_4.txt", MenuController.subPhase, 1, 14, 0, 4);
        else
        if(MenuController.phase == 15)
            GameCanvas2.showText("over_score_5.txt", MenuController.subPhase, 1, 14, 0, 4);
        else
        if(MenuController.phase == 16)
            GameCanvas2.showText("character.txt", MenuController.subPhase, 1, 24, 0, 8);
        else
        if(MenuController.phase == 17)
            GameCanvas2.showText("tutorial_tip.txt", MenuController.subPhase, 1, 14, 0, 6);
        else
        if(MenuController.phase == 18)
            GameCanvas2.showText("one_line_tip.txt", MenuController.subPhase, 1, 14, 0, 6);
        else
        if(MenuController.phase == 19)
        {
            if(GameMenu.earthRoomVisits == 1)
                GameCanvas2.showText("earthroom_1.txt", MenuController.subPhase, 1, 16, 0, 6);
            else
                GameCanvas2.showText("earthroom_2.txt", MenuController.subPhase, 1, 16, 0, 6);
        } else
        if(MenuController.phase == 20)
            GameCanvas2.showText("earthroom_item.txt", MenuController.subPhase, 1, 20, 0, 6);
        else
        if(MenuController.phase == 21)
            GameCanvas2.showText("spaceship_item.txt", MenuController.subPhase, 1, 14, 0, 6);
        MenuController.checkDialogEnd();
    }

    /**
     * Wraps GameCanvas2.currentText into dialogLines[start .. start+count-1] using
     * MenuController.charWidth, cutting at maxWidth or at '$'.
     */
    public static final void splitDialogText(int maxWidth, int start, int count)
    {
        int width = 0;
        int line = start;
        int from = 0;
        if(start == 0)
        {
            for(int i = 0; i < 10; i++)
                dialogLines[i] = "";
        } else
        {
            for(int i = start; i < start + count; i++)
                dialogLines[i] = "";
        }
        for(int pos = 0; pos < GameCanvas2.currentText.length(); pos++)
        {
            width += MenuController.charWidth(GameCanvas2.currentText.charAt(pos));
            // A '\0' ends the text; its width has already been added.
            if(GameCanvas2.currentText.charAt(pos) == '\0')
                break;
            // '$' forces a line break, otherwise wrap when the line is full
            if(GameCanvas2.currentText.charAt(pos) == '$' || width >= maxWidth)
            {
                // The line is [from, pos) trimmed. The character that overflowed starts the next
                // line, but its width is not counted there.
                dialogLines[line] = GameCanvas2.currentText.substring(from, pos);
                dialogLines[line] = dialogLines[line].trim();
                if(GameCanvas2.currentText.charAt(pos) == '$')
                    pos++;
                // Skips the '$' and one following space, so the next line does not start with
                // either.
                if(pos + 1 < GameCanvas2.currentText.length() && GameCanvas2.currentText.charAt(pos) == ' ')
                    pos++;
                from = pos;
                width = 0;
                line++;
            }
            // Once the last allowed line is reached, the remainder of the text goes into it whole.
            if(line == start + count - 1)
                break;
        }
        dialogLines[line] = GameCanvas2.currentText.substring(from);
    }

    /**
     * Left-aligned coin total: icon image 0 raised 1 px, label image 1, then digits as image 2 +
     * digit. sY is the bottom edge.
     */
    public static final void drawEarnedCoins(int sX, int sY)
    {
        int a = 0;
        int k = earnedCoins;
        sY -= GameCanvas2.coinSprite.images[2].getHeight();
        PzxLoader.paintImage(GameCanvas2.coinSprite, sX, sY - 1, 0);
        sX += GameCanvas2.coinSprite.images[0].getWidth() + 2;
        PzxLoader.paintImage(GameCanvas2.coinSprite, sX, sY, 1);
        sX += GameCanvas2.coinSprite.images[1].getWidth() + 2;
        // Digits are drawn only from the highest place present, each advancing by image 2's width
        // plus 1.
        if(k > 9999999)
        {
            a = k / 10000000 % 10;
            PzxLoader.paintImage(GameCanvas2.coinSprite, sX, sY, 2 + a);
            sX += GameCanvas2.coinSprite.images[2].getWidth() + 1;
        }
        if(k > 999999)
        {
            a = k / 1000000 % 10;
            PzxLoader.paintImage(GameCanvas2.coinSprite, sX, sY, 2 + a);
            sX += GameCanvas2.coinSprite.images[2].getWidth() + 1;
        }
        if(k > 99999)
        {
            a = k / 100000 % 10;
            PzxLoader.paintImage(GameCanvas2.coinSprite, sX, sY, 2 + a);
            sX += GameCanvas2.coinSprite.images[2].getWidth() + 1;
        }
        if(k > 9999)
        {
            a = k / 10000 % 10;
            PzxLoader.paintImage(GameCanvas2.coinSprite, sX, sY, 2 + a);
            sX += GameCanvas2.coinSprite.images[2].getWidth() + 1;
        }
        if(k > 999)
        {
            a = k / 1000 % 10;
            PzxLoader.paintImage(GameCanvas2.coinSprite, sX, sY, 2 + a);
            sX += GameCanvas2.coinSprite.images[2].getWidth() + 1;
        }
        if(k > 99)
        {
            a = k / 100 % 10;
            PzxLoader.paintImage(GameCanvas2.coinSprite, sX, sY, 2 + a);
            sX += GameCanvas2.coinSprite.images[2].getWidth() + 1;
        }
        if(k > 9)
        {
            a = k / 10 % 10;
            PzxLoader.paintImage(GameCanvas2.coinSprite, sX, sY, 2 + a);
            sX += GameCanvas2.coinSprite.images[2].getWidth() + 1;
        }
        a = k % 10;
        PzxLoader.paintImage(GameCanvas2.coinSprite, sX, sY, 2 + a);
    }

    /**
     * Right-aligns the saved coin total at (sX, sY).
     */
    public static final void drawTotalCoins(int sX, int sY)
    {
        drawCoinsRight(sX, sY, GameMenu.tempScore);
    }

    /**
     * Mirror of drawEarnedCoins: the ones digit ends at sX, higher digits go leftward, then the
     * label and icon. Example: 305 draws 5, 0, 3 right to left.
     */
    public static final void drawCoinsRight(int sX, int sY, int k)
    {
        int a = 0;
        sY -= GameCanvas2.coinSprite.images[2].getHeight();
        sX -= GameCanvas2.coinSprite.images[2].getWidth() + 1;
        PzxLoader.paintImage(GameCanvas2.coinSprite, sX, sY, 2 + k % 10);
        if(k > 9)
        {
            sX -= GameCanvas2.coinSprite.images[2].getWidth() + 1;
            a = k / 10 % 10;
            PzxLoader.paintImage(GameCanvas2.coinSprite, sX, sY, 2 + a);
        }
        if(k > 99)
        {
            sX -= GameCanvas2.coinSprite.images[2].getWidth() + 1;
            a = k / 100 % 10;
            PzxLoader.paintImage(GameCanvas2.coinSprite, sX, sY, 2 + a);
        }
        if(k > 999)
        {
            sX -= GameCanvas2.coinSprite.images[2].getWidth() + 1;
            a = k / 1000 % 10;
            PzxLoader.paintImage(GameCanvas2.coinSprite, sX, sY, 2 + a);
        }
        if(k > 9999)
        {
            sX -= GameCanvas2.coinSprite.images[2].getWidth() + 1;
            a = k / 10000 % 10;
            PzxLoader.paintImage(GameCanvas2.coinSprite, sX, sY, 2 + a);
        }
        if(k > 99999)
        {
            sX -= GameCanvas2.coinSprite.images[2].getWidth() + 1;
            a = k / 100000 % 10;
            PzxLoader.paintImage(GameCanvas2.coinSprite, sX, sY, 2 + a);
        }
        if(k > 999999)
        {
            sX -= GameCanvas2.coinSprite.images[2].getWidth() + 1;
            a = k / 1000000 % 10;
            PzxLoader.paintImage(GameCanvas2.coinSprite, sX, sY, 2 + a);
        }
        if(k > 9999999)
        {
            sX -= GameCanvas2.coinSprite.images[2].getWidth() + 1;
            a = k / 10000000 % 10;
            PzxLoader.paintImage(GameCanvas2.coinSprite, sX, sY, 2 + a);
        }
        // The label and icon are placed after the digits, so they sit left of however many digits
        // were drawn.
        sX -= GameCanvas2.coinSprite.images[1].getWidth() + 2;
        PzxLoader.paintImage(GameCanvas2.coinSprite, sX, sY, 1);
        sX -= GameCanvas2.coinSprite.images[0].getWidth() + 2;
        PzxLoader.paintImage(GameCanvas2.coinSprite, sX, sY - 1, 0);
    }

    /**
     * A centred frame 1.5 × wide and 2 × high around image 12, with image 13 clipped to
     * loadingProgress / loadingMax. The loadingMax test keeps the division off zero.
     */
    public static final void drawLoading()
    {
        if(showLoading && loadingMax != 0)
        {
            drawFrame((GameCanvas2.screenWidth - GameCanvas2.popupSprite.images[12].getWidth() * 3 / 2) / 2, (GameCanvas2.screenHeight - GameCanvas2.popupSprite.images[12].getHeight() * 2) / 2, GameCanvas2.popupSprite.images[12].getWidth() * 3 / 2, GameCanvas2.popupSprite.images[12].getHeight() * 2);
            PzxLoader.paintImage(GameCanvas2.popupSprite, (GameCanvas2.screenWidth - GameCanvas2.popupSprite.images[12].getWidth()) / 2, (GameCanvas2.screenHeight - GameCanvas2.popupSprite.images[12].getHeight()) / 2, 12);
            // Example: progress 3 of 4 shows 75% of the bar.
            Util.drawImageClipped(GameCanvas2.popupSprite.images[13], (GameCanvas2.screenWidth - GameCanvas2.popupSprite.images[13].getWidth()) / 2, (GameCanvas2.screenHeight - GameCanvas2.popupSprite.images[13].getHeight()) / 2, GameCanvas2.popupSprite.images[13].getWidth() * loadingProgress / loadingMax, GameCanvas2.popupSprite.images[13].getHeight(), 0, 0);
        }
    }

    // RC4 key schedule
    private void initCipher(byte key[])
    {
        for(int i = 0; i < 256; i++)
            cipherState[i] = (byte)i;

        int j = 0;
        for(int k = 0; k < 256; k++)
        {
            // & binds looser than +, so the whole sum is taken mod 256, which also folds negative
            // key bytes into 0..255.
            j = j + cipherState[k] + key[k % key.length] & 0xff;
            byte swap = cipherState[k];
            cipherState[k] = cipherState[j];
            cipherState[j] = swap;
        }

        cipherI = 0;
        cipherJ = 0;
    }

    /**
     * Multiply-by-147 xor hash over the platform-encoded bytes, from last to first, starting at
     * 147. Example: a single byte 65 gives 147 × 147 ^ 65 = 21609 ^ 65 = 21544.
     */
    private static final int hashString(String s)
    {
        byte bytes[] = s.getBytes();
        int hash = 147;
        try
        {
            int length = bytes.length;
            while(length > 0)
            {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        }
        catch(Exception ex)
        {
            return hash;
        }
    }

    /**
     * Returns 0 until the splash has ended.
     */
    public static long currentTimeMillisIfStarted()
    {
        return initLevel < 1 ? 0L : System.currentTimeMillis();
    }

    /**
     * Returns null until the splash has ended. With a class it resolves the path through that
     * class; otherwise a leading '/' is added and the path is looked up from the root.
     */
    public static InputStream getResourceStream(Class type, String s)
    {
        if(initLevel < 1)
            return null;
        if(type != null)
            return type.getResourceAsStream(s);
        if(!s.startsWith("/"))
            s = (new StringBuffer()).append("/").append(s).toString();
        return "".getClass().getResourceAsStream(s);
    }

    /**
     * Each character becomes (c − 1) ^ i, where i is its position starting at 0, so output depends
     * on position as well as value.
     */
    private String decodeString(String s)
    {
        char chars[] = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int mask = 0;
        for(int i = 0; i < chars.length; i++)
            chars[i] = (char)(chars[i] - 1 ^ mask++);

        return new String(chars);
    }

    // RC4 keystream applied to a byte range
    private void applyCipher(byte input[], int inOffset, byte output[], int outOffset, int length)
    {
        // Starts from the stored indices, so consecutive calls continue one keystream.
        int x = cipherI;
        int y = cipherJ;
        for(int n = 0; n < length; n++)
        {
            x = x + 1 & 0xff;
            y = y + cipherState[x] & 0xff;
            byte swap = cipherState[x];
            cipherState[x] = cipherState[y];
            cipherState[y] = swap;
            // As above, the sum of the two state bytes is masked to 0..255 before indexing.
            output[outOffset + n] = (byte)(input[inOffset + n] ^ cipherState[cipherState[x] + cipherState[y] & 0xff]);
        }

        cipherI = x;
        cipherJ = y;
    }

    /**
     * Loads the SHA-1 start values and allocates a fresh buffer and schedule. finishDigest drops
     * both, so this must run before updateDigest after every digest().
     */
    private final void resetDigest()
    {
        h0 = 0x67452301;
        h1 = 0xefcdab89;
        h2 = 0x98badcfe;
        h3 = 271733878;
        h4 = 0;
        bitCount = 0L;
        bufferLength = 0;
        h4 = 0xc3d2e1f0;
        buffer = new byte[64];
        words = new int[80];
    }

    /**
     * Writes value most-significant byte first.
     */
    private static void writeIntBE(byte out[], int offset, int value)
    {
        out[offset] = (byte)(value >>> 24);
        out[offset + 1] = (byte)(value >>> 16);
        out[offset + 2] = (byte)(value >>> 8);
        out[offset + 3] = (byte)value;
    }

    // SHA-1 compression of one 64-byte block
    private void processBlock(byte block[], int offset)
    {
        int w[] = words;
        int i = 0;
        while(i < 16)
        {
            // The top byte needs no mask: its sign bits are shifted out of the int.
            w[i] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
            i++;
            offset += 4;
        }

        // Expands 16 words to 80, each the xor of four earlier words rotated left by 1.
        for(int t = 16; t < 80; t++)
        {
            int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = x << 1 | x >>> 31;
        }

        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;
        int t;
        // Four 20-round groups, each with its own mixing function and constant.
        for(t = 0; t < 20; t++)
        {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 0x5a827999;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for(; t < 40; t++)
        {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 0x6ed9eba1;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for(; t < 60; t++)
        {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] + 0x8f1bbcdc;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for(; t < 80; t++)
        {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 0xca62c1d6;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        // bitCount counts whole blocks; finishDigest adds the bits still buffered.
        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        bitCount += 512L;
    }

    /**
     * Pads and closes the hash on the first call only; later calls rewrite the same chaining
     * words.
     */
    private final void finishDigest(byte out[], int offset)
    {
        byte buf[] = buffer;
        if(buf != null)
        {
            int n = bufferLength;
            long bits = bitCount + (long)(n << 3);
            // The 0x80 marker, stored as the byte -128, starts the padding.
            buf[n++] = -128;
            // If the marker leaves no room for the 8-byte length, an extra zero-padded block goes
            // first. Example: 60 buffered bytes need two final blocks.
            if(n > 56)
            {
                for(; n < 64; n++)
                    buf[n] = 0;

                processBlock(buf, 0);
                n = 0;
            }
            for(; n < 56; n++)
                buf[n] = 0;

            // The message length in bits goes in the last 8 bytes, big-endian.
            writeIntBE(buf, 56, (int)(bits >> 32));
            writeIntBE(buf, 60, (int)bits);
            processBlock(buf, 0);
            buffer = null;
            words = null;
        }
        writeIntBE(out, offset, h0);
        writeIntBE(out, offset + 4, h1);
        writeIntBE(out, offset + 8, h2);
        writeIntBE(out, offset + 12, h3);
        writeIntBE(out, offset + 16, h4);
    }

    /**
     * Returns the 20-byte hash.
     */
    private final byte[] digest()
    {
        byte out[] = new byte[20];
        finishDigest(out, 0);
        return out;
    }

    /**
     * Tops up a partly filled buffer first, then compresses full blocks straight from input and
     * buffers the rest. Example: 10 buffered plus 100 new compresses one block and keeps 46.
     */
    private final void updateDigest(byte input[], int offset, int length)
    {
        if(bufferLength > 0)
        {
            int room = 64 - bufferLength;
            if(length >= room)
            {
                System.arraycopy(input, offset, buffer, bufferLength, room);
                processBlock(buffer, 0);
                bufferLength = 0;
                offset += room;
                length -= room;
            }
        }
        for(; length >= 64; length -= 64)
        {
            processBlock(input, offset);
            offset += 64;
        }

        System.arraycopy(input, offset, buffer, bufferLength, length);
        bufferLength += length;
    }

    /**
     * Returns null until the splash has ended or while no Displayable is current.
     */
    public static Displayable getCurrentDisplayable()
    {
        return Display.getDisplay(midlet).getCurrent() != null ? initLevel < 1 ? null : Display.getDisplay(midlet).getCurrent() : null;
    }

    /**
     * Marks the splash as finished for the static helpers.
     */
    private void incrementInitLevel()
    {
        initLevel++;
    }

    /**
     * Reads a big-endian int; each byte is masked so sign bits do not spread.
     */
    private static int readIntBE(byte bytes[], int offset)
    {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }

    /**
     * Layout: byte 0 is the version, bytes 1 to 7 are hashed with the key to make the RC4 key, and
     * the rest is decrypted. The plaintext's last 20 bytes must equal SHA-1 of the 8 header bytes
     * plus the plaintext before them.
     */
    private byte[] unseal(byte key[], byte sealed[])
    {
        int length = sealed.length;
        // 36 is the minimum: 8 header bytes, two ints and 20 hash bytes.
        if(length >= 36 && sealed[0] == formatVersion)
        {
            resetDigest();
            updateDigest(sealed, 1, 7);
            updateDigest(key, 0, key.length);
            initCipher(digest());
            // Example: a 100-byte block decrypts to 92 bytes, 72 of them covered by the hash.
            byte plain[] = new byte[length - 8];
            applyCipher(sealed, 8, plain, 0, length - 8);
            resetDigest();
            updateDigest(sealed, 0, 8);
            updateDigest(plain, 0, length - 28);
            byte check[] = digest();
            for(int i = 0; i < 20; i++)
                if(check[i] != plain[length - 28 + i])
                    throw new IllegalArgumentException();

            // The plaintext begins with the result size and a marker that must be -1. The payload
            // is plain[8 .. length−28), which is length − 36 bytes.
            int size = readIntBE(plain, 0);
            int marker = readIntBE(plain, 4);
            byte result[] = new byte[size];
            if(marker == -1)
            {
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from two decoded 8-character halves; any failure returns null.
     */
    private byte[] loadSealedData()
    {
        try
        {
            byte key[] = new byte[16];
            String s = decodeString("f6e7233?");
            System.arraycopy(s.getBytes(), 0, key, 0, 8);
            String s1 = decodeString("e246>>33");
            System.arraycopy(s1.getBytes(), 0, key, 8, 8);
            return unseal(key, data);
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    /**
     * Unseals the block, turns its first 80 bytes into 20 decimal strings, and decodes the rest as
     * the splash image.
     */
    private void decodeSplash()
    {
        try
        {
            data = loadSealedData();
            int i = 0;
            // Each entry is one big-endian int from the header, kept as its decimal text.
            for(int j = 0; j < sealStrings.length; j++)
            {
                sealStrings[j] = (new StringBuffer()).append("").append((data[i] & 0xff) << 24 | (data[i + 1] & 0xff) << 16 | (data[i + 2] & 0xff) << 8 | data[i + 3] & 0xff).toString();
                i += 4;
            }

            // The image starts after the 80-byte header; data is dropped once the image exists.
            splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if(splashImage == null)
                midlet.notifyDestroyed();
        }
        catch(Exception ex)
        {
            // A null from loadSealedData fails at the first header read, so the catch ends the
            // MIDlet.
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Outlined text: black copies one pixel up, left, right and down, then white on top. Anchor 20
     * is TOP | LEFT.
     */
    private static final void DrawEffect(Graphics g, String s, int i, int j)
    {
        g.setColor(0);
        g.drawString(s, i, j - 1, 20);
        g.drawString(s, i - 1, j, 20);
        g.drawString(s, i + 1, j, 20);
        g.drawString(s, i, j + 1, 20);
        g.setColor(0xffffff);
        g.drawString(s, i, j, 20);
    }

    /**
     * Initialises the Julta MIDlet and shows its main screen.
     */
    public void finishGame()
        throws Exception
    {
        ((Julta)midlet).init();
        ((Julta)midlet).showMainScreen();
    }

    /**
     * Called once per splash frame before painting.
     */
    private void idleHook()
    {
    }

    /**
     * Sets 64 ms frames over 2048 ms, decodes the splash and makes this canvas current. The splash
     * loop only starts when startThread is called.
     */
    public GameCanvas(MIDlet app)
    {
        frameMs = 64;
        targetElapsed = 2048L;
        elapsedMs = 0L;
        midlet = app;
        decodeSplash();
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void run()
    {
        // Time advances only on shown frames, by frameMs each, so the splash lasts 32 shown frames
        // however long frames really take.
        while(elapsedMs < targetElapsed)
        {
            if(isShown())
            {
                long l = System.currentTimeMillis();
                idleHook();
                repaint();
                serviceRepaints();
                int i = (int)(System.currentTimeMillis() - l);
                // Sleeps off whatever is left of the 64 ms frame.
                if(i < frameMs)
                    try
                    {
                        Thread.sleep(frameMs - i);
                    }
                    catch(Exception ex) { }
                elapsedMs += frameMs;
            }
        }

        // initLevel is raised before finishGame, so the static helpers work when the game starts.
        incrementInitLevel();
        try
        {
            finishGame();
        }
        catch(Exception ex) { }
    }

    /**
     * Runs the splash loop on a new thread.
     */
    public void startThread()
    {
        (new Thread(this)).start();
    }

    /**
     * Paints only during the splash; after initLevel is raised it draws nothing.
     */
    public void paint(Graphics g)
    {
        if(initLevel < 1)
        {
            // One header entry is decoded per paint, so all 20 take twenty paints.
            if(decodeIndex < 20)
            {
                sealStrings[decodeIndex] = decodeString(sealStrings[decodeIndex]);
                decodeIndex++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            // Anchor 3 is HCENTER | VCENTER, which centres the image.
            if(splashImage != null)
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            return;
        }
    }

    /**
     * Compares a seed against the hash of a header entry minus elapsedMs, in long arithmetic;
     * returns true when they differ.
     */
    public static boolean checkKey0()
    {
        return checkSeed4 != hashString(sealStrings[4]) - elapsedMs;
    }

    public static boolean checkKey1()
    {
        return checkSeed14 != hashString(sealStrings[14]) - elapsedMs;
    }

    public static boolean checkKey2()
    {
        return checkSeed15 != hashString(sealStrings[15]) - elapsedMs;
    }
}
