import javax.microedition.lcdui.Image;

/**
 * One sprite sheet loaded from a .pzx file by PzxLoader: images, composite frames built from them,
 * and animations that step through the frames.
 */
public final class SpriteSet {
	/**
	 * One image for each image in the file, in file order. partImages holds indices into it.
	 */
	public Image[] images;
	/** The same array as images. */
	public Image[] frames;
	/** Frame f is drawn as images partImages[f][k] at offsets (partX[f][k], partY[f][k]). */
	public int[][] partImages;
	/**
	 * Signed offsets, added to the frame's draw position.
	 */
	public int[][] partX;
	public int[][] partY;
	/** The animations, indexed by animation id. */
	public Sequence[] sprites;

	/**
	 * An animation: one step a tick, each step a frame drawn at an offset.
	 */
	public static final class Sequence {
		/** The number of steps. */
		public int stepCount;
		/**
		 * The frame drawn at each step, as an index into partImages.
		 */
		public int[] frameIndex;
		/** The same array as frameIndex. */
		public int[] imageCount;
		/**
		 * Step offsets, added before the frame's part offsets.
		 */
		public int[] posX;
		public int[] posY;
	}
}
