import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the game once, shows it full screen and starts its loop.
public class GloftMDPL extends MIDlet
{

    protected void startApp()
    {
        // startApp runs again after a pause, so game is made only once and its loop thread never
        // starts twice.
        if(game == null)
        {
            game = new Game();
            game.setFullScreenMode(true);
            new Thread(game).start();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp()
    {
    }

    // Clearing game ends its loop.
    protected void destroyApp(boolean unconditional)
    {
        // Game.run checks game == this, so clearing it ends the loop.
        game = null;
        notifyDestroyed();
    }

    public static Game game;

}
