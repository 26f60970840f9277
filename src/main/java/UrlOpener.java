final class UrlOpener
implements Runnable {
    /**
     * Opens GameCanvas.messageText through the platform, then ends the MIDlet; any exception is swallowed and
     * the MIDlet keeps running.
     */
    public final void run() {
        try {
        	String url = GameCanvas.messageText;
        	new StringBuffer().append("==================================================== url").append(url).toString();
        	GloftRF17.instance.platformRequest(url);
        	GloftRF17.instance.notifyDestroyed();
        } catch (Exception exception) {
        }
    }

}
