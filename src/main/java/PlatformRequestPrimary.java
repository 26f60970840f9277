import javax.microedition.midlet.MIDlet;

final class PlatformRequestPrimary implements Runnable
{    
    public final void run()
    {
        // The MIDlet exits only after platformRequest returns; any exception skips
        // notifyDestroyed.
        try
        {           
            ((MIDlet) GloftRF17.instance).platformRequest(GameCanvas.message);
            ((MIDlet) GloftRF17.instance).notifyDestroyed();
        }
        catch( Exception e )
        {
            // Request failed; the MIDlet keeps running
        }
    }
}
