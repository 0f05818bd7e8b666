import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts RPGMIDlet once per test JVM in MicroEmulator's headless mode (memory record
 * stores) and drives its canvas as a player would: keys in, the canvas's state and its paint out.
 * Test classes run with InMidlet, so this class is used from the MIDlet's class loader.
 */
final class Phone {

    static GameCanvas canvas;

    /**
     * Starts the MIDlet when nothing has yet, and returns the class loader its classes come from.
     */
    static synchronized ClassLoader midletLoader() throws Exception {
        // Headless is started only once per JVM; later calls reuse the running MIDlet.
        if (org.microemu.MIDletBridge.getCurrentMIDlet() == null) {
            // 240 by 320, the size that screen paints into.
            org.microemu.app.Headless.main(new String[] {"--quiet", "--resizableDevice", "240", "320", "RPGMIDlet"});
        }
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the MIDlet; if none is current by then, getClass below throws
        // NullPointerException.
        while (org.microemu.MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** The running canvas; called from the MIDlet's own copy of this class. */
    static synchronized GameCanvas start() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Up to 10 s; canvas is still null if no canvas has appeared by then.
        while (GameCanvas.instance == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        canvas = GameCanvas.instance;
        return canvas;
    }

    /** Presses a key, holds it while the canvas's loop runs two frames, and releases it. */
    static void key(int code) throws Exception {
        int frame = GameCanvas.frameCount;
        canvas.keyPressed(code);
        long end = System.currentTimeMillis() + 2000;
        // Waits two frames so the loop sees the key down, giving up after 2 s.
        while (GameCanvas.frameCount < frame + 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        canvas.keyReleased(code);
        // Leaves a gap after the release before the next key.
        Thread.sleep(90);
    }

    static void waitState(int state) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        // Fails after 8 s and reports the state that was reached.
        while (canvas.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + canvas.state + ", waited for " + state);
            }
            Thread.sleep(20);
        }
    }

    /** To the main menu with its entries shown; from the music prompt, music is left off. */
    static void toMenu() throws Exception {
        start();
        // States 0 and 1 come before the music prompt; any later state has already passed it, so
        // nothing is done.
        if (canvas.state <= 1) {
            waitState(1);
            // -7 leaves music off at the prompt.
            key(-7);
            waitState(60);
            short[] frame = (short[]) field(canvas, "cgFrame");
            // The canvas's array is read by reference, so its first value is seen changing; 11 is
            // where the menu shows its entries.
            while (frame[0] < 11) {
                Thread.sleep(20);
            }
            Thread.sleep(100);
        }
    }

    /** From the main menu without a save: a new game, through the loading screen into play. */
    static void toPlay() throws Exception {
        toMenu();
        key(-6);
        waitState(30);
        Thread.sleep(100);
    }

    /** Waits until the condition, checked every 20 ms, holds. */
    static void until(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for " + what);
            }
            Thread.sleep(20);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** A private field of the object, or of the class when it is given one. */
    static Object field(Object of, String name) throws Exception {
        // A Class argument reads a static field; only fields declared on that exact class are
        // found, not inherited ones.
        java.lang.reflect.Field f = (of instanceof Class ? (Class) of : of.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of instanceof Class ? null : of);
    }

    static int subState() throws Exception {
        return ((Integer) field(canvas, "subState")).intValue();
    }

    /** The canvas's next frame, painted into an image on the display's own thread. */
    static int[] screen() throws Exception {
        final Image image = Image.createImage(240, 320);
        final boolean[] done = {false};
        // paint runs on the display's thread, where callSerially queues it.
        Display.getDisplay(RPGMIDlet.instance).callSerially(new Runnable() {
            public void run() {
                canvas.paint(image.getGraphics());
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                // The wait is timed, but the loop ends only once done is set.
                done.wait(5000);
            }
        }
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    static int pixel(int[] screen, int x, int y) {
        // Row-major, 240 pixels to a row, with alpha masked off.
        return screen[y * 240 + x] & 0xffffff;
    }

    /** Another screen takes the display (hideNotify), then the canvas comes back (showNotify). */
    static void hide() throws Exception {
        // Any other displayable would do; a Form takes the display and the canvas gets hideNotify.
        Display.getDisplay(RPGMIDlet.instance).setCurrent(new Form("x"));
        // Gives the canvas time to react before the test goes on.
        Thread.sleep(300);
    }

    static void show() throws Exception {
        Display.getDisplay(RPGMIDlet.instance).setCurrent(canvas);
        Thread.sleep(300);
    }
}
