/**
 * Asks the platform to open GameCanvas.supportUrl, then ends the MIDlet, ignoring failures.
 */
final class RequestUrlRunnable implements Runnable {

	@Override
	public final void run() {
		try {
			GloftRF17.instance.platformRequest(GameCanvas.supportUrl);
			GloftRF17.instance.notifyDestroyed();
		} catch (Exception e) {
		}
	}
}
