/**
 * Asks the platform to open GameCanvas.operatorUrl, then ends the MIDlet, ignoring failures.
 */
final class RequestBackupUrlRunnable implements Runnable {

	@Override
	public final void run() {
		try {
			GloftRF17.instance.platformRequest(GameCanvas.operatorUrl);
			GloftRF17.instance.notifyDestroyed();
		} catch (Exception e) {
		}
	}
}
