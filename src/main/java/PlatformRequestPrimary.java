/**
 * Asks the platform to open GameCanvas.supportUrl through the shared GloftRF17 instance, then ends
 * the MIDlet.
 */
final class PlatformRequestPrimary implements Runnable
{    
    public final void run()
    {
        try
        {           
            GloftRF17.instance.platformRequest(GameCanvas.supportUrl);
            // Runs only when platformRequest returns normally, so the MIDlet exits after the
            // request is accepted.
            GloftRF17.instance.notifyDestroyed();
        }
        catch( Exception e )
        {
            // Request failed; the MIDlet keeps running
        }
    }
}
