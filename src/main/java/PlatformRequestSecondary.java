/**
 * Same as PlatformRequestPrimary, but opens GameCanvas.operatorUrl, then exits the MIDlet.
 */
final class PlatformRequestSecondary implements Runnable
{    
    public final void run()
    {
        try
        {
            GloftRF17.instance.platformRequest(GameCanvas.operatorUrl);
            GloftRF17.instance.notifyDestroyed();
        }
        catch( Exception e )
        {
            // Request failed; the MIDlet keeps running
        }
    }
}
