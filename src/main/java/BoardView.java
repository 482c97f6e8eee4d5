import javax.microedition.lcdui.Graphics;

public final class BoardView {

    static byte[] tileTable = new byte[0];
    static byte[] overlayTable = new byte[0];
    static int[] blockingKinds = new int[0];

    int level;
    int boardState;
    int pendingActions;
    Actor[] actors;
    IsoMap map;
    Animation[] anims;
    int[] modeEnabled = new int[6];
    int[][] spawnTable;
    int maskA;
    int maskB;

    public BoardView(final OutlinedFont font) {
    }

    static int addMask(final int groupMask, final int mask) {
        return mask | groupMask;
    }

    static int removeMask(final int groupMask, final int mask) {
        return mask & ~groupMask;
    }

    static int[] frameBounds(final Animation anim, final int frame) {
        return new int[4];
    }

    final void init() {
    }

    final void reset() {
    }

    final int getMaxLevel() {
        return 1;
    }

    final void setDifficulty(final int stage) {
    }

    final void update(final int dt) {
    }

    final void paint(final Graphics g) {
    }

    final void onKey(final int keyCode, final int type) {
    }

    final boolean chaseTarget(final Actor actor) {
        return false;
    }

    final int[] findPath(final Actor actor, final int prev, final int waypoint, final int faction, final int dir) {
        return null;
    }

    final int attackScore(final Actor a, final Actor b) {
        return -1;
    }

    final boolean canReach(final Actor a, final Actor b, final int tiles) {
        return false;
    }

    final boolean blockedArea(final int x, final int y, final int w, final int h, final Actor actor, final boolean flag) {
        return true;
    }

    final void placeSprite(final int x, final int y, final Actor actor, final int size, final boolean a, final boolean b) {
    }

    final void notifyAlert(final Actor actor) {
    }
}
