/*
 * Runs the game as a flow of nodes read from a resource. setState(2) builds the fonts, the
 * GameScreen and the SpriteSheet that holds the flow, and it must come before update, render or
 * onKey, which all read flow. Each frame, update first enters every node the flow has moved to
 * until it settles. It then feeds the current node one frame: a loading step through load, a menu
 * (kind below 19) through its MenuItem cursor, and any other kind through GameScreen.update.
 * render and onKey send the same three cases to GameScreen's painters, and to the cursor and
 * dispatchEvent.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The MIDlet: makes the fonts, the game screen and the screen flow, and drives the flow's
// current node (a menu, a screen, a loading step or a pair condition) frame by frame.
public final class DCRat extends GameMidlet {

    // The screen flow resource; tools/flow.py writes it and documents its format.
    static final int FLOW_ID = 0x60001;

    GameScreen game;
    /**
     * The flow: for each node its kind, body offset, paths and built menu, plus the cursor and
     * progress that enter, build and load share.
     */
    SpriteSheet flow;
    // A screen has no menu; this empty one stands as the flow's cursor there.
    private final MenuItem noMenu = new MenuItem();
    // The kind of the last menu or screen entered.
    private int lastKind = -1;
    // The loading step in progress: the place in its path and the stage of that group.
    private int loadIndex;
    private int loadStage;
    // Bit g is set while resource group g is loaded.
    private int loadedGroups;

    /**
     * 0 pauses and 1 resumes the game, and 2 creates the fonts, menu styling, game screen and
     * flow. 5 takes exit -2 when the last kind entered was 22 to 27 but not 25, and only while a
     * base node is current, so a loading step is left to finish.
     */
    public void setState(final int state) {
        switch (state) {
        case 0:
            game.setPaused(true);
            break;

        case 1:
            game.setPaused(false);
            game.onResume();
            break;

        case 2:
            final OutlinedFont small = new OutlinedFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffffff, 0);
            final OutlinedFont plain = new OutlinedFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0xffffff, 0);
            final OutlinedFont bold = new OutlinedFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xffffff, 0);
            final OutlinedFont large = new OutlinedFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0xffff00, 0);
            // These MenuItem settings are static, so they hold for every menu built afterwards.
            MenuItem.normalFont = large;
            MenuItem.smallFont = small;
            MenuItem.titleFont = plain;
            MenuItem.boldFont = bold;
            // blank placeholder arrows
            MenuItem.scrollUpArrow = new Animation(new Image[] { Image.createImage(9, 5) }, false);
            MenuItem.scrollDownArrow = new Animation(new Image[] { Image.createImage(9, 5) }, false);
            MenuItem.gapBefore = 9;
            MenuItem.gapAfter = 9;
            game = new GameScreen(this, small, bold, plain, large);
            flow = new SpriteSheet(FLOW_ID, game);
            break;

        case 5:
            if (lastKind >= 22 && lastKind <= 27 && lastKind != 25 && flow.isBaseIndex(flow.currentIndex)) {
                flow.advance(-2);
            }
            break;
        }
    }

    public void update(final int frameTime) {
        // Entering can advance again, as when a pair picks its branch or a refused kind exits with
        // -2. Nodes are therefore entered until entering one no longer moves currentValue away
        // from currentIndex.
        while (flow.currentValue != flow.currentIndex) {
            enter(flow.currentValue);
        }
        final int node = flow.currentIndex;
        final int kind = flow.kinds[node];
        if (!flow.isBaseIndex(node)) {
            load(kind, frameTime);
        } else if (kind < 19) {
            // A menu's update returns null until something fires; {1, exit} takes that exit and
            // any other result takes -2.
            final int[] result = flow.cursor.update(frameTime);
            if (result != null) {
                flow.advance(result[0] == 1 ? result[1] : -2);
            }
        } else {
            // For a screen, the value GameScreen.update returns is the exit to take.
            flow.advance(game.update(kind, frameTime));
        }
    }

    public void render(final Graphics g) {
        final int node = flow.currentIndex;
        // A negative index means no node has been entered yet.
        if (node < 0) {
            return;
        }
        final int kind = flow.kinds[node];
        if (!flow.isBaseIndex(node)) {
            game.paintOverlay(g, flow.getProgress());
        } else if (kind < 19) {
            game.paintMenu(g, flow.cursor);
        } else {
            game.paintScreen(kind, g);
        }
    }

    public void onKey(final int keyCode, final int type) {
        final int node = flow.currentIndex;
        if (node < 0 || !flow.isBaseIndex(node)) {
            return;
        }
        final int kind = flow.kinds[node];
        // Type 2 events reach only kinds that allow them; a menu's cursor sees them as type 0,
        // while dispatchEvent still gets type 2.
        if (type == 2 && !GameScreen.allowsRepeat(kind)) {
            return;
        }
        if (kind < 19) {
            flow.cursor.handleKey(keyCode, type == 2 ? 0 : type);
        }
        game.dispatchEvent(kind, keyCode, type);
    }

    // Loads language index and drops the built menus, so that their labels are read again.
    final void selectLanguage(final int index) {
        Platform.loadLanguage(Platform.getLanguages()[index][1]);
        if (flow != null) {
            for (int i = 0; i < flow.frameCount; i++) {
                flow.release(i);
            }
        }
    }

    // The loading screen's bar, percent full.
    static void paintOverlay(final Graphics g, final int percent) {
        if (percent < 0) {
            return;
        }
        final int w = Platform.getWidth() * 3 / 4;
        // Subtraction binds before the shift, so the bar is centred: on a 240-pixel screen w is
        // 180 and x is 30.
        final int x = Platform.getWidth() - w >> 1;
        final int y = Platform.getHeight() >> 1;
        g.setColor(0xffffff);
        g.drawRect(x, y, w, 8);
        // The fill sits 2 pixels inside the 8-pixel frame; at 50 percent of a 180-wide bar it is
        // 177 * 50 / 100 = 88 pixels.
        g.fillRect(x + 2, y + 2, (w - 3) * percent / 100, 5);
    }

    // Makes node current: a pair applies the action its condition picks, a loading step starts,
    // a menu is built and a screen loads its resources.
    private void enter(final int node) {
        final int old = flow.currentIndex;
        if (old >= 0 && flow.isBaseIndex(old) && flow.kinds[old] < 19) {
            // Only a menu being left is released; screens and loading steps are not.
            flow.release(old);
        }
        flow.currentIndex = node;
        flow.pending = null;
        flow.recording = false;
        final int kind = flow.kinds[node];
        // Nodes from totalCount on are pairs: the condition of their kind chooses pair[0] or
        // pair[1], and update's loop then enters that branch.
        if (node >= flow.totalCount) {
            final short[] pair = flow.pairs[node - flow.totalCount];
            flow.advance(game.isConditionMet(kind) ? pair[0] : pair[1]);
            return;
        }
        // A loading node reads no body here; clearing running makes load start its path afresh.
        if (!flow.isBaseIndex(node)) {
            flow.running = false;
            return;
        }
        final byte[] data = flow.data;
        int offset = flow.offsets[node];
        // A body starts with an exit count and then one signed byte per exit; these become the
        // node's paths and its pending actions.
        final short[] exits = new short[data[offset++]];
        for (int i = 0; i < exits.length; i++) {
            exits[i] = data[offset++];
        }
        flow.pathsA[node] = exits;
        flow.pending = exits;
        // A kind the game refuses is left at once through exit -2, before any menu is built or any
        // resource is loaded.
        if (!game.isActionAllowed(kind)) {
            flow.advance(-2);
            return;
        }
        MenuItem menu = noMenu;
        if (kind < 19) {
            menu = build(node, kind, data, offset);
            flow.nodes[node] = menu;
            flow.recording = true;
        } else {
            Platform.clearCommands();
            if (kind == 25) {
                flow.historySize = 0;
            }
        }
        // changeState sees both the kind being left and the new one, along with the menu (or
        // noMenu) that becomes the cursor.
        game.changeState(lastKind, kind, menu);
        lastKind = kind;
        flow.cursor = menu;
        if (kind < 19) {
            menu.reset();
        } else {
            game.loadResources(kind, 1);
        }
    }

    // Builds the menu of node from its body, as tools/flow.py writes it.
    private MenuItem build(final int node, final int kind, final byte[] data, int offset) {
        final MenuItem menu = new MenuItem();
        final int layout = data[offset++];
        final int count = data[offset++];
        game.addItem(kind, menu, layout, count, data[offset++]);
        menu.setMode(data[offset++]);
        final int headerAlign = data[offset++];
        // The high byte keeps its sign and the low one is masked, so bytes 1 and 44 give 300,
        // while a high byte of 128 or more gives a negative header and no title.
        final int header = data[offset++] << 8 | data[offset++] & 255;
        final Image[][] images = new Image[1][];
        final Animation[] anim = new Animation[1];
        // The byte at offset is passed as the art count, reading starts after it, and the returned
        // offset lies past what was read.
        offset = SpriteSheet.loadImages(data, offset + 1, data[offset], images, anim);
        final String title = header < 0 ? null : game.labelFor(kind, header, -1);
        if (images[0] != null) {
            GameScreen.setImageLabel(menu, title, images[0][0], headerAlign);
        } else {
            game.setLabel(menu, title, anim[0], headerAlign);
        }
        // The two bytes after the header art are the menu's select and exit soft keys.
        game.setSoftKey(menu, data[offset++], MenuItem.MENUITEM_KEY_SELECT);
        game.setSoftKey(menu, data[offset++], MenuItem.MENUITEM_KEY_EXIT);
        for (int i = 0; i < count; i++) {
            final int type = data[offset++];
            final String label = game.labelFor(kind, data[offset++] << 8 | data[offset++] & 255, i);
            // The action is read unsigned, from 0 to 255.
            final int action = data[offset++] & 255;
            offset = SpriteSheet.loadImages(data, offset + 1, data[offset], images, anim);
            // Type 4 is a slider with two more bytes, type 5 a choice with a count and that many
            // 16-bit string ids, and every other type is a plain item with art.
            if (type == 4) {
                game.addSliderItem(kind, menu, i, label, anim[0], images[0], data[offset++], data[offset++], action);
            } else if (type == 5) {
                final String[] choices = new String[data[offset++]];
                for (int c = 0; c < choices.length; c++) {
                    choices[c] = Platform.getString(data[offset++] << 8 | data[offset++] & 255);
                }
                game.addItemWithSub(kind, menu, i, label, anim[0], images[0], choices, null, null, action);
            } else {
                game.addItemWithImages(kind, menu, i, type, label, anim[0], images[0], action);
            }
        }
        // For kinds 1 and 11 the saved position is restored only when it is a valid slot; for
        // every other kind it always is.
        if ((kind != 1 && kind != 11) || GameScreen.isValidSlot(flow.visited[node], kind)) {
            GameScreen.setScrollTo(menu, flow.visited[node]);
        }
        game.adjustItem(kind, menu, 2);
        game.layoutMenu(kind, menu);
        return menu;
    }

    // One step of the current loading node a frame: first its releases, then one stage of a
    // group, then the wait of its kind; when done, the action its path names.
    private void load(final int kind, final int dt) {
        // pathsB is indexed from baseCount. Its entry 0 is the action taken when loading ends;
        // later entries of 16 or more release group g - 16, and smaller ones load group g.
        final short[] path = flow.pathsB[flow.currentIndex - flow.baseCount];
        if (!flow.running) {
            int stages = 0;
            // The first call releases and sums the stages. For a path {a, 17, 2, 3}, where group 2
            // has two stages and group 3 one, it releases group 1 if loaded and sets total to 3.
            for (int i = 1; i < path.length; i++) {
                final int group = path[i];
                if (group >= 16) {
                    if ((loadedGroups & 1 << group - 16) != 0) {
                        game.releaseAssets(group - 16);
                    }
                    loadedGroups &= ~(1 << group - 16);
                } else {
                    stages += game.getStageCount(group);
                }
            }
            flow.total = Math.max(1, stages);
            flow.progress = 0;
            flow.reverse = false;
            flow.waitPercent = GameScreen.getWaitPercent(kind);
            flow.running = true;
            loadIndex = 1;
            loadStage = 0;
        } else if (!flow.reverse) {
            // Later calls skip release entries and finished groups and run one stage per call, so
            // the example above takes three frames.
            while (loadIndex < path.length && (path[loadIndex] >= 16 || loadStage >= game.getStageCount(path[loadIndex]))) {
                loadIndex++;
                loadStage = 0;
            }
            if (loadIndex < path.length) {
                game.loadStage(path[loadIndex], loadStage++);
                // A group's bit is set as soon as any of its stages has run.
                loadedGroups |= 1 << path[loadIndex];
                flow.progress++;
            } else {
                flow.reverse = true;
                flow.progress = 0;
                // After the last stage the bar restarts as a wait of the kind's maximum time,
                // counted in frameTime units and at least 1.
                flow.total = Math.max(1, GameScreen.getMaxTime(kind));
            }
        } else {
            flow.progress = Math.min(flow.total, flow.progress + dt);
            if (flow.progress == flow.total) {
                flow.running = false;
                game.skipNextFrame();
                // Only when the wait is full does the node take path[0], after the game is told to
                // skip its next frame.
                flow.advance(path[0]);
            }
        }
    }
}
