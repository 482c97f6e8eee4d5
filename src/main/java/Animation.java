import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {

    // Milliseconds each frame is shown.
    static final int FRAME_TIME = 100;

    private Image[] frames;
    private boolean loop;
    private int frame;
    private int time;
    // -1 plays the frames by time; a state n >= 0 holds frame n for `loops` frame times
    // (-1 for ever).
    private int state = -1;
    private int loops;
    // The drawing point's distance from a frame's top-left corner: its centre unless set.
    int offsetX;
    int offsetY;

    public Animation(final Image[] frames, final boolean loop) {
        this.frames = frames;
        this.loop = loop;
        offsetX = getWidth() >> 1;
        offsetY = getHeight() >> 1;
    }

    // Draws the current frame with its drawing point at (x, y).
    public final void draw(final Graphics g, final int x, final int y) {
        final Image image = frames[frame];
        if (image != null) {
            g.drawImage(image, x - getOffsetX(), y - getOffsetY(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void setFrame(final int frame) {
        this.frame = frame;
    }

    public final void setTime(final int time) {
        this.time = time;
        this.frame = time / FRAME_TIME % frames.length;
    }

    public final int frameCount() {
        return frames.length;
    }

    // Milliseconds one play of all frames takes.
    public final int length() {
        return frames.length * FRAME_TIME;
    }

    public final void update(final int dt) {
        time += dt;
        if (state < 0) {
            final int n = time / FRAME_TIME;
            frame = loop ? n % frames.length : Math.min(n, frames.length - 1);
        }
    }

    public final int getState() {
        return state;
    }

    public final void setState(final int state, final int loops, final boolean restart) {
        this.state = state;
        this.loops = loops;
        this.frame = state % frames.length;
        if (restart) {
            time = 0;
        }
    }

    public final int getStateCount() {
        return frames.length;
    }

    public final boolean isFinished() {
        if (state < 0) {
            return !loop && time >= length();
        }
        return loops >= 0 && time >= loops * FRAME_TIME;
    }

    public final int getWidth() {
        return frames[frame] == null ? 0 : frames[frame].getWidth();
    }

    public final int getHeight() {
        return frames[frame] == null ? 0 : frames[frame].getHeight();
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }

    public final void dispose() {
        for (int i = 0; i < frames.length; i++) {
            frames[i] = null;
        }
    }
}
