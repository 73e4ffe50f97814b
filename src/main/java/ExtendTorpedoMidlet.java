import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * This class extends the Julta class, adding the logic to torpedo the advert.
 */
public class ExtendTorpedoMidlet extends Julta {

	AdvertTorpedoLi advSlip;
	Displayable originCanvas;

	public ExtendTorpedoMidlet() {
		// fetch the advert instance and remember the canvas that is current now.
		advSlip = AdvertTorpedoLi.Instance(this);
		originCanvas = Display.getDisplay(this).getCurrent();
	}

	public void destroyApp(boolean unconditional) {
		super.destroyApp(unconditional);
		return;
	}

	public void pauseApp() {
		super.pauseApp();
		return;
	}
	
	public void startApp() {

		Displayable disCanvas = Display.getDisplay(this).getCurrent();

		// Once the advert itself is saved as the origin canvas, every startApp passes straight to
		// Julta.
		if (originCanvas == advSlip) {
			// already running, there is no need to advert.
			super.startApp();
			return;
		} 

		if (disCanvas!= null) {
			// Only the first non-null canvas is kept, so later resumes never overwrite it.
			if (originCanvas == null) {
				// start of running advert, save reference to original canvas.
				originCanvas = disCanvas;
			}
		}

		if (advSlip.isStartScreen()) {
			// if advert session has not already ran, set it to be the loading canvas.
			Display.getDisplay(this).setCurrent(advSlip);
		} else { 
			// advert session has ran, we can jump directly to the program.
			super.startApp();
        	return;
		}

	}

	/**
	 * Leaves the advert. If no origin canvas was saved, the program is started first and its
	 * current canvas is taken.
	 */
	public void startOriginApp() {

		if (originCanvas == null) {
			// startApp has not saved the original canvas yet, so start the program here.
			super.startApp();
			originCanvas = Display.getDisplay(this).getCurrent();

			while (originCanvas == advSlip) {
				// the instance has still not started, so wait a few cycles until it is set.
				originCanvas = Display.getDisplay(this).getCurrent();
			} 
		} 

		Display.getDisplay(this).setCurrent(originCanvas);

		// If the canvas is still hidden after setCurrent, startApp runs again to bring the program
		// up.
		if (!originCanvas.isShown()) {
			// the canvas is not shown after setCurrent, so start the program again.
			super.startApp();
		}

	}

	public void destroyOriginApp() {

		destroyApp(true);
	
	}
}
