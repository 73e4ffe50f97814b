/**
 * Fixed layout positions: row heights counted up from the bottom edge, a right margin, a lowered
 * centre point, and two nine-entry lists of x and y coordinates. The final values are computed
 * once, when the class is first initialised, from GameCanvas2's screen size, so they use zero
 * sizes if that happens before initScreenSize runs.
 */
public final class ScreenLayout {
   public static final int yRow1 = GameCanvas2.screenHeight - 74;
   public static final int yRow2 = GameCanvas2.screenHeight - 60;
   public static final int yRow3 = GameCanvas2.screenHeight - 37;
   public static final int yRow4 = GameCanvas2.screenHeight - 25;
   public static final int yRow5 = GameCanvas2.screenHeight - 51;
   public static final int yRow6 = GameCanvas2.screenHeight - 51;
   public static final int yRow7 = GameCanvas2.screenHeight - 37;
   public static final int yRow8 = GameCanvas2.screenHeight - 68;
   public static int lineGap = 10;
   public static final int rightX = GameCanvas2.screenWidth - 30;
   public static final int centerY = GameCanvas2.screenHeight / 2 + 80;
   public static final int centerX = (GameCanvas2.screenWidth - 0 - 108 - 86) / 2;
   public static int[] xPositions = new int[]{60, 120, 220, 70, 140, 200, 40, 120, 180};
   public static int[] yPositions = new int[]{110, 110, 130, 190, 160, 170, 260, 245, 255};
}
