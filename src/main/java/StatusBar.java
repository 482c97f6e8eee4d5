import javax.microedition.lcdui.Graphics;

public final class StatusBar {

    // String IDs for localized labels
    private static final int[] stringIds = new int[] {
        25
    };

    private static OutlinedFont font;
    private static String[] labels;

    // Pending key state (consumed by consumePendingKey)
    private static boolean leftPending = false;
    private static boolean fireKeyPending = false;
    private static boolean softRightPending = false;

    // Button mode: 0 registers commands 15 and 13, any other mode registers 1 and 13
    private static int mode;

    // Consume pending key event (returns 0 if none)
    public static final int consumePendingKey() {
        if (fireKeyPending) {
            fireKeyPending = false;
            return 3;
        }
        if (leftPending) {
            leftPending = false;
            return 1;
        }
        if (softRightPending) {
            softRightPending = false;
            return 2;
        }
        return 0;
    }

    // Draw the status bar
    public static final void draw(final Graphics g) {
        final int sw = Platform.getWidth();
        final int sh = Platform.getHeight();
        final int height = font.getHeight();
        final int baseY = height - 2;

        // Clear the whole screen
        g.setColor(0);
        g.fillRect(0, 0, sw, sh);

        // Bar behind the label
        g.setColor(10815);
        g.fillRect(0, baseY - (height >> 1), sw, height);

        // Draw the first label centered
        final int centerX = sw >> 1;
        font.drawString(g, labels[0], centerX, baseY - (height >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    // Initialize bar with the given font and button mode
    public static final void init(final OutlinedFont font, final int mode) {
        StatusBar.font = font;
        StatusBar.mode = mode;
        Platform.clearCommands();
        if (mode == 0) {
            Platform.addCommand(15, 0);
            Platform.addCommand(13, 0);
        } else {
            Platform.addCommand(1, 0);
            Platform.addCommand(13, 0);
        }
    }

    // Key event handler
    public static final void onKey(final int keyCode, final int type) {
        final int keySymbol = Platform.toKeypadKey(keyCode);
        if (type == 3) {
            if (keyCode == 15) {
                leftPending = true;
            } else if (keyCode == 13) {
                fireKeyPending = true;
            } else if (keyCode == 1) {
                softRightPending = true;
            }
        } else if (type == 0 && keySymbol == 53) {
            if (mode == 0) {
                leftPending = true;
            } else {
                softRightPending = true;
            }
        }
    }

    // Load labels for the given loading stage (stage 1 reads them from the string table)
    public static final void loadLabels(final int stage) {
        switch (stage) {
            case 0:
                return;

            case 1:
                labels = new String[stringIds.length];
                for (int i = 0; i < stringIds.length; i++) {
                    labels[i] = Platform.getString(stringIds[i]);
                }
                return;

            default:
                return;
        }
    }

    // Release loaded label strings
    public static final void releaseLabels() {
        labels = null;
    }
}
