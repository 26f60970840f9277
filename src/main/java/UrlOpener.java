final class UrlOpener
implements Runnable {
    /**
     * Opens GameCanvas.portalUrl through the platform, then ends the MIDlet; any exception is swallowed and
     * the MIDlet keeps running.
     */
    public final void run() {
        try {
        	GloftRF17.instance.platformRequest(GameCanvas.portalUrl);
        	GloftRF17.instance.notifyDestroyed();
        } catch (Exception exception) {
        }
    }

}
