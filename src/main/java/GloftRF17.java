/*
 * Runs the MIDlet lifecycle: startApp builds the GameCanvas once, makes it current, sets
 * GameCanvas.glBrand from the GL-BRAND property and starts the canvas thread; destroyApp clears
 * the display and drops the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftRF17 extends MIDlet {

	private static long seed = 1161981756646125696L;
	static GloftRF17 instance;
	private static GameCanvas canvas;

	public GloftRF17() {
		instance = this;
		seed += 1L;
	}

	@Override
	public void destroyApp(boolean alreadyUnconditional) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		canvas = null;
	}

	@Override
	public void pauseApp() {
		notifyPaused();
	}

	@Override
	public void startApp() {
		// The null check lets a resume after pauseApp reuse the existing canvas rather than start
		// a second thread.
		if (canvas == null) {
			canvas = new GameCanvas();

			Display display = Display.getDisplay(this);
			display.setCurrent(canvas);
			try {
				GameCanvas.glBrand = instance.getAppProperty("GL-BRAND").trim().equals("1");
			} catch (Exception e) {
				// missing or unreadable brand property: fall back to the default portal URL
				if (GameCanvas.portalUrl == "")
					GameCanvas.portalUrl = "http://portal.example/p/";

			}
			new Thread(canvas).start();
		}
	}
}
