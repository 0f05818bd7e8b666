/**
 * Where play stands: its phase (4 while loading, then the engine's nextMode), the frames spent in
 * it, the place, and the place banner that opens it (shown while active, held for 30 steps at
 * offsetY, then sliding up).
 */
public final class Session {

    int timer;
    int mode;
    int step;
    int offsetY;
    boolean active;
    int mapIndex;

    final void setPhase(int phase) {
        mode = phase;
        // A new phase restarts its frame count from zero.
        timer = 0;
    }

    /**
     * Play runs again after help or a pause.
     */
    final void resume() {
        // Only active is set; timer, step, offsetY and the place are kept.
        active = true;
    }

    final void reset() {
        timer = 0;
        mode = 0;
        step = 0;
        offsetY = 0;
        active = false;
        mapIndex = 0;
    }
}
