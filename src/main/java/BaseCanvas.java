import javax.microedition.lcdui.Canvas;

/**
 * The canvas GameCanvas draws on. It runs in full-screen mode, so the whole 240x320 display is
 * painted and the soft keys reach keyPressed.
 */
public abstract class BaseCanvas extends Canvas {

    protected BaseCanvas() {
        setFullScreenMode(true);
    }
}
