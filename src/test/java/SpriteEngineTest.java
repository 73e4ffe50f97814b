/*
 * Loads the placeholder sheets through PzxLoader and checks their counts and shared arrays. Each
 * of palette variants 0 to 3 must change the colour of one pixel and lasts for a single load only.
 * The tests also step animations on a Slot to check play-once, looping and a frozen draw.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * PzxLoader: the placeholder sheets load with their images, frames and animations in each palette
 * variant, and animations step through a Slot as the game's callers expect.
 */
public class SpriteEngineTest {

	@Before
	public void boot() {
		Host.start();
		Util.setGraphics(Image.createImage(240, 320).getGraphics());
	}

	/**
	 * Reads the ARGB value at (5,5) of the first image, the probe that tells the palette variants
	 * apart.
	 */
	private static int pixel(SpriteSet set) {
		int[] argb = new int[1];
		set.images[0].getRGB(argb, 0, 1, 5, 5, 1, 1);
		return argb[0];
	}

	@Test
	public void aSheetLoadsItsContentsInEachPaletteVariantForOneLoadOnly() {
		SpriteSet base = PzxLoader.loadSprite("game_circle.pzx");
		assertEquals(1, base.images.length);
		assertSame(base.images, base.frames);
		assertEquals(72, base.partImages.length);
		assertEquals(12, base.images[0].getWidth());

		int[] colours = new int[5];
		// Slot 0 holds the default colour, and slots 1 to 4 hold variants 0 to 3. Each new colour
		// must differ from every earlier one.
		colours[0] = pixel(base);
		for (int v = 0; v < 4; v++) {
			PzxLoader.setPaletteVariant(v);
			colours[v + 1] = pixel(PzxLoader.loadSprite("game_circle.pzx"));
			for (int w = 0; w <= v; w++) {
				assertNotEquals(colours[w], colours[v + 1]);
			}
		}
		// No variant is set before this load, so it must give the default colour again after
		// variant 3 was used.
		assertEquals(colours[0], pixel(PzxLoader.loadSprite("game_circle.pzx")));

		SpriteSet player = PzxLoader.loadSprite("game_player.pzx");
		assertEquals(30, player.sprites.length);
		assertEquals(16, player.sprites[7].stepCount);
		assertSame(player.sprites[7].frameIndex, player.sprites[7].imageCount);
	}

	@Test
	public void modeOnePlaysOnceAndHoldsModeSixtyLoopsAndAPausedCallerFreezesIt() {
		SpriteSet sheet = PzxLoader.loadSprite("game_player.pzx");
		int steps = sheet.sprites[0].stepCount;
		Slot slot = new Slot();

		// In mode 1, each advance moves state up by one with finished still 0. Two advances past
		// the end leave state at steps - 1 and set finished to 1.
		PzxLoader.startSequence(slot, sheet, 0, true, 1);
		for (int i = 1; i < steps; i++) {
			PzxLoader.advanceSequence(slot, sheet, 0, 0, 0);
			assertEquals(i, slot.state);
			assertEquals(0, slot.finished);
		}
		PzxLoader.advanceSequence(slot, sheet, 0, 0, 0);
		PzxLoader.advanceSequence(slot, sheet, 0, 0, 0);
		assertEquals(steps - 1, slot.state);
		assertEquals(1, slot.finished);

		// In mode 0x60, steps advances wrap state back to 0 and also set finished.
		PzxLoader.startSequence(slot, sheet, 0, true, 0x60);
		for (int i = 0; i < steps; i++) {
			PzxLoader.advanceSequence(slot, sheet, 0, 0, 0);
		}
		assertEquals(0, slot.state);
		assertEquals(1, slot.finished);

		int mode = GameCanvas.mode;
		// With mode 3, the direct advance still moves state from 0 to 1, but drawSpriteLocked must
		// leave it at 1.
		GameCanvas.mode = 3;
		PzxLoader.advanceSequence(slot, sheet, 0, 0, 0);
		GameCanvas.drawSpriteLocked(slot, sheet, 0, 0, 0, 0x60);
		GameCanvas.mode = mode;
		assertEquals(1, slot.state);
	}
}
