/*
 * Stand-in for the ad service's client. The real service is not part of this project and
 * can't be reached from here, so this one always answers "no ads": nothing is enabled, no
 * label is offered, and an ad screen is done at once.
 */
public final class AdController {
    boolean enabled;
    boolean busy;
    MenuItem overlay;
    boolean counting;
    int timeout;
    int elapsedTime;
    int status;

    // The label of the main menu's ad link, or null when there is none.
    public final String getLabel() {
        return null;
    }

    // 0 while the ad is still showing, 4 when it left a link to follow, else done.
    public final int handleKey(final int elapsed) {
        return 1;
    }

    public final boolean isEnabled(final int placement) {
        return false;
    }

    public final void show() {
    }
}
