import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads .pzx sprite sheets and draws their images, frames and animations.
 *
 * A .pzx file is little-endian:
 *   u8 variants V, u8 palette size P, then V + 1 palettes of P ARGB ints (the base palette first,
 *      then one for each recoloured variant);
 *   u16 image count, then per image: u16 width, u16 height, and runs of (u8 length, u8 colour
 *      index) until width * height pixels are filled;
 *   u16 frame count, then per frame: u8 part count, and per part: u16 image, s16 dx, s16 dy;
 *   u16 animation count, then per animation: u8 step count, and per step: u16 frame, s16 dx,
 *      s16 dy. Each step lasts one tick.
 */
public final class PzxLoader {
	/** The palette variant for the next load; -1 takes the base palette. */
	private static int variant = -1;
	/**
	 * The read offset of the load in progress. loadSprite and the two short readers all advance
	 * it, so two loads at once would share it.
	 */
	private static int pos;

	/**
	 * Picks palette variant index for the next loadSprite only. A file without that variant
	 * loads with its base palette.
	 */
	public static final void setPaletteVariant(int index) {
		variant = index;
	}

	public static final SpriteSet loadSprite(String name) {
		ByteReader in = new ByteReader(Util.loadResource(name));
		SpriteSet set = new SpriteSet();
		int variants = in.readByte(0) & 255;
		int colours = in.readByte(1) & 255;
		int[] palette = new int[colours];
		// Variant v's palette follows the base one, so with P = 16, variant 1 starts at 2 + 2 * 16
		// * 4 = 130. A negative variant, or one not below V, reads the base palette at 2.
		int base = 2 + (variant >= 0 && variant < variants ? (variant + 1) * colours * 4 : 0);
		// Reset at once, so the choice holds for this load only.
		variant = -1;
		for (int i = 0; i < colours; i++) {
			palette[i] = in.readInt(base + i * 4);
		}
		// Skips all V + 1 palettes, whichever one was read. With V = 2 and P = 16 the images start
		// at 2 + 3 * 64 = 194.
		pos = 2 + (variants + 1) * colours * 4;

		set.images = new Image[readUnsignedShort(in)];
		set.frames = set.images;
		for (int i = 0; i < set.images.length; i++) {
			int width = readUnsignedShort(in);
			int height = readUnsignedShort(in);
			int[] argb = new int[width * height];
			// Each run is two bytes. p moves on by the run length, so a run of 0 adds nothing. The
			// runs must end exactly at width * height, or the last one writes past argb and
			// throws.
			for (int p = 0; p < argb.length; pos += 2) {
				int run = in.readByte(pos) & 255;
				// The colour index must be below P, or the palette lookup throws.
				int colour = palette[in.readByte(pos + 1) & 255];
				while (run-- > 0) {
					argb[p++] = colour;
				}
			}
			// true keeps each palette entry's alpha.
			set.images[i] = Image.createRGBImage(argb, width, height, true);
		}

		int count = readUnsignedShort(in);
		set.partImages = new int[count][];
		set.partX = new int[count][];
		set.partY = new int[count][];
		for (int f = 0; f < count; f++) {
			// The part count is one byte, so a frame has at most 255 parts.
			int parts = in.readByte(pos++) & 255;
			set.partImages[f] = new int[parts];
			set.partX[f] = new int[parts];
			set.partY[f] = new int[parts];
			for (int k = 0; k < parts; k++) {
				set.partImages[f][k] = readUnsignedShort(in);
				set.partX[f][k] = readSignedShort(in);
				set.partY[f][k] = readSignedShort(in);
			}
		}

		set.sprites = new SpriteSet.Sequence[readUnsignedShort(in)];
		for (int a = 0; a < set.sprites.length; a++) {
			SpriteSet.Sequence seq = new SpriteSet.Sequence();
			seq.stepCount = in.readByte(pos++) & 255;
			seq.frameIndex = new int[seq.stepCount];
			seq.imageCount = seq.frameIndex;
			seq.posX = new int[seq.stepCount];
			seq.posY = new int[seq.stepCount];
			for (int s = 0; s < seq.stepCount; s++) {
				seq.frameIndex[s] = readUnsignedShort(in);
				seq.posX[s] = readSignedShort(in);
				seq.posY[s] = readSignedShort(in);
			}
			set.sprites[a] = seq;
		}
		// Each load moves the loading bar on by one.
		GameCanvas2.tickRepaint();
		return set;
	}

	/**
	 * The mask keeps the low 16 bits, so a read of -1 gives 65535. readSignedShort keeps the sign,
	 * for offsets of -32768..32767.
	 */
	private static int readUnsignedShort(ByteReader in) {
		pos += 2;
		return in.readShort(pos - 2) & 0xffff;
	}

	private static int readSignedShort(ByteReader in) {
		pos += 2;
		return in.readShort(pos - 2);
	}

	public static final void drawImage(Image image, int x, int y) {
		Util.graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static final void paintImage(SpriteSet set, int x, int y, int image) {
		drawImage(set.images[image], x, y);
	}

	/**
	 * Parts are drawn in file order, so later parts cover earlier ones.
	 */
	public static final void paintFrame(SpriteSet set, int x, int y, int frame) {
		int[] parts = set.partImages[frame];
		for (int k = 0; k < parts.length; k++) {
			drawImage(set.images[parts[k]], x + set.partX[frame][k], y + set.partY[frame][k]);
		}
	}

	/**
	 * Restarts the slot at the first step of an animation. Mode 1 plays it once and holds the
	 * last step; any other mode loops.
	 */
	public static final void startSequence(Slot slot, SpriteSet set, int anim, boolean restart, int mode) {
		slot.state = 0;
		slot.finished = 0;
		slot.mode = (byte) mode;
	}

	public static final void startAnimation(Slot slot, SpriteSet set, int anim, boolean restart, int mode) {
		startSequence(slot, set, anim, restart, mode);
	}

	/**
	 * Draws the slot's current step of the animation, then moves to the next step. The last step
	 * sets finished and then holds (mode 1) or wraps to the first.
	 */
	public static final void advanceSequence(Slot slot, SpriteSet set, int x, int y, int anim) {
		SpriteSet.Sequence seq = set.sprites[anim];
		int last = seq.stepCount - 1;
		// The state can run past the end, for example after a shorter animation is drawn on the
		// same slot. With 4 steps and state 7, mode 1 shows step 3 and other modes show step 0.
		if (slot.state > last) {
			slot.state = slot.mode == 1 ? last : 0;
		}
		int step = slot.state;
		paintFrame(set, x + seq.posX[step], y + seq.posY[step], seq.frameIndex[step]);
		// With 3 steps and a looping mode, the steps drawn are 0, 1, 2, 0, ... finished turns 1 at
		// the first step 2 and stays 1, because only startSequence clears it.
		if (step < last) {
			slot.state++;
		} else {
			slot.finished = 1;
			if (slot.mode != 1) {
				slot.state = 0;
			}
		}
	}

	public static final void drawSequenceAt(Slot slot, SpriteSet set, int x, int y, int anim) {
		advanceSequence(slot, set, x, y, anim);
	}

	public static final void updateSequence(Slot slot, SpriteSet set, int x, int y, int anim, int mode) {
		// Only the mode changes: the step and finished carry on.
		slot.mode = (byte) mode;
		advanceSequence(slot, set, x, y, anim);
	}
}
