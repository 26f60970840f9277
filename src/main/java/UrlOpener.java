final class UrlOpener
implements Runnable {
    /**
     * Opens GameCanvas.messageText through the platform, then ends the MIDlet; any exception is swallowed and
     * the MIDlet keeps running.
     */
    public final void run() {
        try {
        	GloftRF17.instance.platformRequest(GameCanvas.messageText);
        	GloftRF17.instance.notifyDestroyed();
        } catch (Exception exception) {
        }
    }

}
