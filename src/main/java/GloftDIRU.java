import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//GloftDIRU — the game's MIDlet: starts GameState and its loop; on the way out (state 3) it
//requests the URL that UrlLauncher kept, if any, before it is destroyed.
public final class GloftDIRU extends MIDlet {

    public static String pendingUrl = null;
    private GameState game;

    public GloftDIRU() {
    }

    protected final void startApp() {
        // startApp can run again after pauseApp; the game and its thread are made only once.
        if(game == null) {
            GameState.midlet = this;
            game = new GameState();
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public final void exit() {
        try {
            // A failed request is swallowed so notifyDestroyed still runs.
            if(pendingUrl != null) platformRequest(pendingUrl);
        } catch(Exception _ex) {
        }
        notifyDestroyed();
    }

}
