/*
 * Runs a frame-counted splash screen: update is called once per frame, loads four images on its
 * first call, clears the screen and picks one of three draw stages from the frame counter. The
 * slogan stage reveals its image through a widening clip, and the wipe stage draws the logo
 * through ten growing horizontal bands. The sprite stage paints the sprite loaded by the
 * constructor, starts music once and, 15 frames later, asks GameCanvas2 for screen state 2. The
 * PNG images are released when the sprite stage begins.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class LogoScreen
{
    public SpriteSet logoSprite = null;

    /**
     * Counts update calls since the start, but only while Julta.paused is clear.
     */
    private int frame = 0;

    /**
     * Makes the logo music start only once, on the first sprite frame.
     */
    private boolean musicStarted = false;

    Image slogan;
    Image monternet;
    Image logo;
    Image background;

    public LogoScreen()
    {
        this.logoSprite = PzxLoader.loadSprite("gamevil_logo.pzx");
    }

    /**
     * Frames 0 to 23 show the slogan, 24 to 33 the logo wipe, and from 34 the sprite logo; the
     * frame count does not advance while Julta.paused is set.
     */
    public final void update()
    {
        if (frame == 0)
        {
            loadImages();
        }

        if (!Julta.paused)
        {
            ++frame;
        }

        // The full screen is filled on every frame, so each stage draws onto a fresh background.
        Util.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight, 16777215);

        if (frame < 24)
        {
            drawSlogan(frame);
        }
        else if (frame < 34)
        {
            // Passes steps 1 to 10 for frames 24 to 33.
            drawLogoWipe(frame - 23);
        }
        else
        {
            if (frame == 34)
            {
                // The images are only needed for the first two stages and are dropped on the first
                // sprite frame, which no wipe frame can follow, to free memory.
                releaseImages();
            }

            drawLogo(frame - 34);
        }
    }

    private void loadImages()
    {
        try
        {
            this.slogan = Image.createImage("/logo/slogan.png");
            this.monternet = Image.createImage("/logo/monternet.png");
            this.logo = Image.createImage("/logo/logo.png");
            this.background = Image.createImage("/logo/bbox50.png");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void releaseImages()
    {
        this.slogan = null;
        this.monternet = null;
        this.logo = null;
        this.background = null;
        System.gc();
    }

    private void drawSlogan(int step)
    {
        PzxLoader.drawImage(this.monternet,
                (GameCanvas2.screenWidth - 120) / 2,
                (GameCanvas2.screenHeight - 72 - 20 - 20) / 2);

        // The clip is step * 5 pixels wide, so the slogan grows from the left: at step 23 it shows
        // 115 pixels.
        Util.drawImageClipped(this.slogan,
                (GameCanvas2.screenWidth - 120) / 2,
                (GameCanvas2.screenHeight - 72 - 20 - 20) / 2 + 72 + 20,
                step * 5, 20, 0, 0);
    }

    private void drawLogoWipe(int step)
    {
        PzxLoader.drawImage(this.background, 0, 0);

        for (int band = 0; band < 10; ++band)
        {
            // Each band starts 10 pixels below the previous one and is step rows tall, so by step
            // 10 the ten bands meet and the full logo area is visible.
            Util.graphics.setClip(0,
                    (GameCanvas2.screenHeight - this.logo.getHeight()) / 2 + 10 * band,
                    GameCanvas2.screenWidth, step);

            PzxLoader.drawImage(this.logo,
                    (GameCanvas2.screenWidth - this.logo.getWidth()) / 2,
                    (GameCanvas2.screenHeight - this.logo.getHeight()) / 2);

            // The clip is reset after each band so that later drawing is not cut.
            Util.graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        }
    }

    private void drawLogo(int step)
    {
        PzxLoader.paintImage(this.logoSprite,
                (GameCanvas2.screenWidth - this.logoSprite.images[2].getWidth()) / 2,
                (GameCanvas2.screenHeight - this.logoSprite.images[2].getHeight()) / 2, 2);

        if (!this.musicStarted)
        {
            this.musicStarted = true;
            MusicPlayer.play("logo");
        }
        else if (step >= 15)
        {
            // From step 15 onward the screen change is requested again on every frame.
            GameCanvas2.pendingScreenState = 2;
            GameCanvas.showLoading = true;
        }
    }
}
