/*
 * Builds the menu pages for a list of links. layoutItems turns parallel arrays of resource ids
 * into one MenuItem per non-null link, stored in menuItems with its link at the same index in
 * urls, and also builds two one-line message pages. All state is static and shared, so layoutItems
 * must run before these fields are read, and run opens whatever url holds when it is called.
 */
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Runnable {
    static MenuItem menuItem;
    static MenuItem[] menuItems;
    static String url;
    static int shownPage;
    static int wantedPage;
    static int returnPage;
    public static int clock;
    static String[] urls;
    static MenuItem openFailedPage;
    static MenuItem noLinkPage;
    static Image leftIcon;
    static Image rightIcon;
    static int openCommandId;
    static int[][] gamesTable;
    static int itemCount;

    public final void run() {
        // A false result from openUrl sets wantedPage to -1; on success wantedPage is left
        // unchanged.
        if (!GameMidlet.openUrl(url)) {
            wantedPage = -1;
        }
    }

    public static void layoutItems(int[] titleIds, int[] leftIconIds, int[] descIds, int[] rightIconIds, String[] links, int openId, int backId) {

        // Each id array is read at every link position, so it must be at least as long as links.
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

        urls = links;

        // Only non-null entries become menu items
        itemCount = 0;
        for (int i = 0; i < links.length; i++) {
            if (links[i] != null) itemCount++;
        }

        openCommandId = 34;

        // Width reserved for the two arrow icons, which are loaded only when more than one item is
        // kept. For example, icons 16 and 12 pixels wide give 38, so each page is laid out 38
        // pixels narrower than the screen. With one item or none, icon stays 0 and leftIcon and
        // rightIcon keep their earlier values.
        int icon = 0;
        if (itemCount > 1) {
            leftIcon = Platform.getImage(327681);
            rightIcon = Platform.getImage(327682);
            icon = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }

        urls = new String[itemCount];
        menuItems = new MenuItem[itemCount];

        // k counts only kept items, so menuItems[k] and urls[k] stay paired when null links are
        // skipped.
        int k = 0;
        for (int i = 0; i < links.length; i++) {
            if (links[i] != null) {
                urls[k] = links[i];
                String t = null;
                if (titles[i] != null) t = titles[i];
                String x = null;
                // Symbol 2 is appended to the description; a null description leaves the item text
                // null.
                if (desc[i] != null) x = desc[i] + Platform.getSymbol(2);

                MenuItem mi = new MenuItem();
                mi.initMenu(1, 2, 0);
                mi.setHeader(t, null, 1);
                mi.setItem(0, 1, x, null, 0);

                mi.keyCodes[MenuItem.MENUITEM_KEY_SELECT] = openCommandId;
                mi.keyCodes[MenuItem.MENUITEM_KEY_EXIT] = 5;

                mi.layout(Platform.getWidth() - icon, Platform.getHeight(), false);
                menuItems[k] = mi;
                k++;
            }
        }

        // Both message pages share this header and differ only in body text; select on either
        // sends 1.
        String ok = Platform.getString(3);

        noLinkPage = new MenuItem();
        noLinkPage.initMenu(1, 1, 0);
        noLinkPage.setHeader(ok, null, 1);
        noLinkPage.setItem(0, 1, Platform.getString(75), null, 0);
        noLinkPage.keyCodes[MenuItem.MENUITEM_KEY_SELECT] = 1;
        noLinkPage.layout(Platform.getWidth(), Platform.getHeight(), false);

        openFailedPage = new MenuItem();
        openFailedPage.initMenu(1, 1, 0);
        openFailedPage.setHeader(ok, null, 1);
        openFailedPage.setItem(0, 1, Platform.getString(76), null, 0);
        openFailedPage.keyCodes[MenuItem.MENUITEM_KEY_SELECT] = 1;
        openFailedPage.layout(Platform.getWidth(), Platform.getHeight(), false);
    }
}
