import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the advertising SDK that ExtendTorpedoMidlet shows before the game; the SDK itself
 * can't be had and ad services are not rebuilt. It shows one blank advert screen per run: any key
 * hands back to the game, the right soft key (or clear) exits.
 */
public class AdvertTorpedoLi extends Canvas {
	private static AdvertTorpedoLi instance;
	private final MIDlet midlet;
	private boolean shown;

	private AdvertTorpedoLi(MIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	public static AdvertTorpedoLi Instance(MIDlet midlet) {
		if (instance == null) {
			instance = new AdvertTorpedoLi(midlet);
		}
		return instance;
	}

	/** True until the advert has been shown once. */
	public boolean isStartScreen() {
		return !shown;
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.drawString("ADVERT", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
	}

	protected void showNotify() {
		shown = true;
	}

	protected void keyPressed(int key) {
		if (key == -7 || key == -8) {
			((ExtendTorpedoMidlet) midlet).destroyOriginApp();
			midlet.notifyDestroyed();
		} else {
			// Handed back off the event thread: startOriginApp waits for the game's canvas to
			// become current, which needs this thread free.
			new Thread() {
				public void run() {
					((ExtendTorpedoMidlet) midlet).startOriginApp();
				}
			}.start();
		}
	}
}
