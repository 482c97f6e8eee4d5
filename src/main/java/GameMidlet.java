/*
 * Runs a MIDlet game loop by queuing itself with Display.callSerially, so each run call does one
 * frame and then queues the next unless the app is paused or exiting. The first call sets up frame
 * timing and the platform. Every active frame handles a pending resume, measures elapsed time,
 * averages it over the last eight frames, advances the ad countdown, then processes input, updates
 * and repaints. startApp, pauseApp and destroyApp mostly set flags that run reads. renderPending,
 * guarded by the instance lock, lets startApp queue a run only when none is outstanding.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {

    private long lastFrameTime;
    private int frameIndex;
    /**
     * Ring of the last eight raw frame durations; accumulatedTime holds the sum of those entries,
     * each capped at 500 ms.
     */
    private int[] frameTimes;
    private int accumulatedTime;
    private boolean started;
    private boolean initialized;
    protected boolean exitRequested;
    private boolean destroyed;
    private boolean paused;
    private boolean resumeRequested;
    private boolean renderPending;

    /**
     * Set by the constructor; openUrl and the ad timeout in run reach the game through it.
     */
    static GameMidlet instance;
    /**
     * When set, the next active frame's time is not added to the ad countdown; run clears it after
     * each active frame.
     */
    static boolean skipAdTime;

    protected GameMidlet() {
        instance = this;
        Platform.setMidlet(this);
    }

    public void run() {
        try {
            if (!initialized) {
                frameTimes = new int[8];
                resetTiming();
                Platform.initialize();
                setState(2);
                initialized = true;
            }
            if (resumeRequested) {
                setState(1);
                Platform.setPaintMode(1);
                paused = false;
                resumeRequested = false;
                Platform.repaintScreen();
            }
            if (!paused && !exitRequested) {
                int elapsed, average;
                long currentTime = System.currentTimeMillis();
                elapsed = (int) (currentTime - lastFrameTime);
                lastFrameTime = currentTime;
                // Removing the oldest capped entry and adding the new capped one keeps
                // accumulatedTime equal to the ring's capped sum, and the shift by 3 divides by
                // eight. After resetTiming, a 100 ms frame replacing a 40 gives 320 - 40 + 100 =
                // 380, so the average is 47.
                accumulatedTime -= Math.min(frameTimes[frameIndex], 500);
                accumulatedTime += Math.min(elapsed, 500);
                frameTimes[frameIndex] = elapsed;
                frameIndex = frameIndex + 1 & 7;
                average = accumulatedTime >> 3;
                if (!skipAdTime) {
                    final AdController controller = Platform.getAdController();

                    // frameIndex has already advanced, so the slot just written is one behind it,
                    // wrapping 0 to 7; that raw, uncapped time feeds the countdown.
                    int previousIndex = frameIndex - 1;
                    if (previousIndex < 0) {
                        previousIndex = 7;
                    }
                    if ((controller.counting) && (controller.timeout != 0)) {
                        controller.elapsedTime += frameTimes[previousIndex];
                        // Once the countdown passes the timeout it stops counting, records status
                        // 1 and switches the game to state 5.
                        if (controller.elapsedTime > controller.timeout) {
                            controller.status = 1;
                            controller.counting = false;
                            GameMidlet.instance.setState(5);
                        }
                    }

                }
                skipAdTime = false;
                Platform.processInput();
                update(average);
                Platform.setPaintMode(2);
                Platform.repaintScreen();
            }
            Thread.sleep(10);
        }
        catch (Exception ex) {}
        finally {
            // Any exception ends the frame early, but this still decides whether to queue the next
            // one; renderPending stays set while the loop keeps running and is cleared only when
            // it stops.
            if (!exitRequested && !paused) {
                Display.getDisplay(this).callSerially(this);
            }
            else {
                synchronized (this) {
                    renderPending = false;
                }
            }
        }
        // Exit is completed here only when the platform has not already destroyed the MIDlet
        // unconditionally.
        if (exitRequested && !destroyed) {
            Platform.stopAudio();
            Platform.releaseAudio();
            setState(3);
            notifyDestroyed();
        }
    }

    /**
     * With unconditional false, only exitRequested is set, so the next run call performs the state
     * change and notifyDestroyed.
     */
    protected void destroyApp(final boolean unconditional) {
        Platform.stopAudio();
        Platform.releaseAudio();
        destroyed = unconditional;
        exitRequested = true;
        if (unconditional) {
            setState(3);
        }
    }

    /**
     * The paused check makes repeated calls harmless; the loop stops queuing itself once it sees
     * paused.
     */
    protected void pauseApp() {
        if (!paused) {
            Platform.resetKeys();
            Platform.stopAudio();
            setState(0);
            Platform.setPaintMode(0);
            paused = true;
        }
    }

    /**
     * On resume, lastFrameTime is reset so the first frame does not count the paused time, and run
     * applies resumeRequested before drawing. The first start instead shows the screen and queues
     * the loop once.
     */
    protected void startApp() {
        if (started && paused) {
            Platform.resetKeys();
            Platform.stopAudio();
            lastFrameTime = System.currentTimeMillis();
            resumeRequested = true;
            synchronized (this) {
                if (paused && !renderPending) {
                    renderPending = true;
                    Display.getDisplay(this).callSerially(this);
                }
                return;
            }
        }
        if (!started) {
            Platform.setVisible(true);
            synchronized (this) {
                if (!renderPending) {
                    renderPending = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            started = true;
        }
    }

    public abstract void render(Graphics g);

    public abstract void update(int frameTime);

    public abstract void onKey(int keyCode, int type);

    public abstract void setState(int state);

    /**
     * Needs frameTimes allocated first. Eight entries of 40 summing to 320 start the average at 40
     * ms.
     */
    protected final void resetTiming() {
        lastFrameTime = System.currentTimeMillis();
        frameIndex = 0;
        for (int i = 0; i < 8; ++i) {
            frameTimes[i] = 40;
        }
        accumulatedTime = 320;
    }

    /**
     * Returns false if either call throws. On success destroyApp(false) sets exitRequested, so the
     * running loop exits on its next frame.
     */
    public static boolean openUrl(final String url) {
        boolean opened = true;
        try {
            GameMidlet.instance.platformRequest(url);
            GameMidlet.instance.destroyApp(false);
        }
        catch (Exception ex) {
            opened = false;
        }
    return opened;
    }
}
