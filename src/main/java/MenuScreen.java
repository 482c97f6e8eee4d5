import javax.microedition.lcdui.Image;

public final class MenuScreen implements Runnable {
    static MenuItem menuItem;
    static MenuItem[] menuItems;
    static String path;
    static int scrollIndex;
    static int selectedIndex;
    static int scrollOffset;
    public static int maxItems;
    static String[] labels;
    static MenuItem cancelCommand;
    static MenuItem okCommand;
    static Image leftIcon;
    static Image rightIcon;
    static int itemHeight;
    static int[][] gridValues;
    static int itemCount;

    public final void run() {
        if (!GameMidlet.openUrl(path)) {
            selectedIndex = -1;
        }
    }

    public static void layoutItems(int[] titleIds, int[] leftIconIds, int[] descIds, int[] rightIconIds, String[] disabledFlags, int startX, int startY) {

        int totalItems = titleIds.length;

        String[] titles = new String[totalItems];
        Image[] left = new Image[totalItems];
        String[] desc = new String[totalItems];
        Image[] right = new Image[totalItems];

        for (int i = 0; i < totalItems; i++) {
            titles[i] = Platform.getString(titleIds[i]);
            left[i] = Platform.getImage(leftIconIds[i]);
            desc[i] = Platform.getString(descIds[i]);
            right[i] = Platform.getImage(rightIconIds[i]);
        }

        String[] items = disabledFlags;
        String[] txt = desc;
        String[] ttl = titles;

        labels = items;

        // Only non-null entries become menu items
        itemCount = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) itemCount++;
        }

        itemHeight = 34;

        int icon = 0;
        if (itemCount > 1) {
            leftIcon = Platform.getImage(327681);
            rightIcon = Platform.getImage(327682);
            icon = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }

        labels = new String[itemCount];
        menuItems = new MenuItem[itemCount];

        int k = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                labels[k] = items[i];
                String t = null;
                if (ttl[i] != null) t = ttl[i];
                String x = null;
                if (txt[i] != null) x = txt[i] + Platform.getSymbol(2);

                MenuItem mi = new MenuItem();
                mi.initMenu(1, 2, 0);
                mi.setHeader(t, null, 1);
                mi.setItem(0, 1, x, null, 0);

                mi.keyCodes[0] = 34;
                mi.keyCodes[1] = 5;

                mi.layout(Platform.getWidth() - icon, Platform.getHeight(), false);
                menuItems[k] = mi;
                k++;
            }
        }

        String ok = Platform.getString(3);

        okCommand = new MenuItem();
        okCommand.initMenu(1, 1, 0);
        okCommand.setHeader(ok, null, 1);
        okCommand.setItem(0, 1, Platform.getString(75), null, 0);
        okCommand.keyCodes[0] = 1;
        okCommand.layout(Platform.getWidth(), Platform.getHeight(), false);

        cancelCommand = new MenuItem();
        cancelCommand.initMenu(1, 1, 0);
        cancelCommand.setHeader(ok, null, 1);
        cancelCommand.setItem(0, 1, Platform.getString(76), null, 0);
        cancelCommand.keyCodes[0] = 1;
        cancelCommand.layout(Platform.getWidth(), Platform.getHeight(), false);
    }
}
