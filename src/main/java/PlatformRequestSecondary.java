import javax.microedition.midlet.MIDlet;

/**
 * Same as PlatformRequestPrimary, but opens Game.secondaryUrl, then exits the MIDlet.
 */
final class PlatformRequestSecondary implements Runnable
{    
    public final void run()
    {
        try
        {
            ((MIDlet) GloftRF17.midlet).platformRequest(Game.secondaryUrl);
            ((MIDlet) GloftRF17.midlet).notifyDestroyed();
        }
        catch( Exception e )
        {
            // Request failed; the MIDlet keeps running
        }
    }
}
