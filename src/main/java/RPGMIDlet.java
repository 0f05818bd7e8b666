import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;



/**
 * MIDlet whose constructor builds the game canvas, shows it and starts it; the lifecycle callbacks
 * only handle exit.
 */
public final class RPGMIDlet extends MIDlet {

    private GameCanvas gameCanvas;
    public static RPGMIDlet instance;

    public RPGMIDlet() {
        gameCanvas = new GameCanvas(this);

        Display.getDisplay(this).setCurrent(gameCanvas);
        // instance is assigned only after start returns, so code run from start still sees the
        // previous value of instance.
        gameCanvas.start();
        instance = this;

    }

    public final void startApp() {
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // Local copy, so the null check and the call use the same reference.
        GameCanvas canvas = gameCanvas;
        if(canvas != null) {
            canvas.requestExit();        
        }            
        notifyDestroyed();
    }
}
