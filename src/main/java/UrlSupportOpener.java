/**
 * Opens the URL held in the URL-SUPPORT application property, then ends the MIDlet, ignoring any
 * exception.
 */
final class UrlSupportOpener
implements Runnable {
    public final void run() {
        try {
            GloftRF17.instance.platformRequest(GloftRF17.instance.getAppProperty("URL-SUPPORT"));
            GloftRF17.instance.notifyDestroyed();
        } catch (Exception exception) {
        }
    }

}
