import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// The device layer: the canvas and its input queue, texts, resources, records, settings and sound.
public final class Platform {

    // Languages shipped, as {name, code}; the string table of code is /lang/<code>.
    private static final String[][] languages = { { "English", "en" }, { "Deutsch", "de" } };

    // Symbols shared by every language: 2 is the paragraph break of MenuItem.wrapText.
    private static final String[] symbols = { " ", ":", "\\n" };

    // App properties read by getSetting, by setting number: 2 the carrier, 5 the more-games
    // links, 7 a preset language code.
    private static final String[] settingNames = { null, null, "DCRat-Carrier", null, null, "DCRat-Links", null,
            "DCRat-Language" };

    private static GameMidlet midlet;
    private static Screen canvas;
    private static int paintMode;

    // Queued input: key code (command id for type 3) and type, 0 pressed, 1 released, 2 repeated,
    // 3 command.
    private static final Vector events = new Vector();
    private static final Hashtable commands = new Hashtable();
    private static final Hashtable commandIds = new Hashtable();
    private static final Hashtable commandModes = new Hashtable();

    private static String[] strings;
    private static int language;

    private static Player player;
    private static int volume = 3;

    private static AdController adController;

    public static void setMidlet(final GameMidlet midlet) {
        Platform.midlet = midlet;
        canvas = new Screen();
        canvas.setCommandListener(canvas);
    }

    public static void initialize() {
        final String preset = getSetting((byte) 7);
        for (int i = 0; i < languages.length; i++) {
            if (languages[i][1].equals(preset)) {
                language = i;
            }
        }
        loadLanguage(languages[language][1]);
    }

    public static void setVisible(final boolean visible) {
        Display.getDisplay(midlet).setCurrent(visible ? canvas : null);
    }

    // 0 paused (nothing is painted), 1 resumed, 2 a frame.
    public static void setPaintMode(final int mode) {
        paintMode = mode;
    }

    public static void repaintScreen() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    // The canvas: paints through the MIDlet and queues its keys and commands.
    private static final class Screen extends Canvas implements CommandListener {

        protected void paint(final Graphics g) {
            if (paintMode != 0) {
                GameMidlet.instance.render(g);
            }
        }

        protected void keyPressed(final int keyCode) {
            queue(keyCode, 0);
        }

        protected void keyReleased(final int keyCode) {
            queue(keyCode, 1);
        }

        protected void keyRepeated(final int keyCode) {
            queue(keyCode, 2);
        }

        public void commandAction(final Command c, final Displayable d) {
            final Integer id = (Integer) commandIds.get(c);
            if (id != null) {
                queue(id.intValue(), 3);
            }
        }
    }

    private static void queue(final int keyCode, final int type) {
        events.addElement(new int[] { keyCode, type });
    }

    // Hands the queued input to the MIDlet, once a frame.
    public static void processInput() {
        while (!events.isEmpty()) {
            final int[] event = (int[]) events.elementAt(0);
            events.removeElementAt(0);
            GameMidlet.instance.onKey(event[0], event[1]);
        }
    }

    public static void resetKeys() {
        events.removeAllElements();
    }

    // The keypad digit a key stands for: 50 up, 52 left, 53 fire, 54 right, 56 down; digit keys as
    // themselves; 0 for any other key.
    public static int toKeypadKey(final int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return keyCode;
        }
        int action = 0;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (final Exception e) {
        }
        switch (action) {
        case Canvas.UP:
            return Canvas.KEY_NUM2;
        case Canvas.LEFT:
            return Canvas.KEY_NUM4;
        case Canvas.FIRE:
            return Canvas.KEY_NUM5;
        case Canvas.RIGHT:
            return Canvas.KEY_NUM6;
        case Canvas.DOWN:
            return Canvas.KEY_NUM8;
        }
        return 0;
    }

    // Shows soft-key command id, labelled getString(id); mode 0 confirms, any other goes back.
    public static void addCommand(final int id, final int mode) {
        final Integer key = new Integer(id);
        Command command = (Command) commands.get(key);
        if (command != null) {
            canvas.removeCommand(command);
        }
        command = new Command(getString(id), mode == 0 ? Command.OK : Command.BACK, id);
        commands.put(key, command);
        commandIds.put(command, key);
        commandModes.put(key, new Integer(mode));
        canvas.addCommand(command);
    }

    public static int getKeyMode(final int id) {
        final Integer mode = (Integer) commandModes.get(new Integer(id));
        return mode == null ? -1 : mode.intValue();
    }

    public static void clearCommands() {
        final java.util.Enumeration all = commands.elements();
        while (all.hasMoreElements()) {
            canvas.removeCommand((Command) all.nextElement());
        }
        commands.clear();
        commandIds.clear();
        commandModes.clear();
    }

    // The soft keys of the more-games page.
    public static void setSoftKeys(final int confirmId, final int backId, final String title, final int mode) {
        clearCommands();
        addCommand(confirmId, mode);
        addCommand(backId, 1);
    }

    public static int getWidth() {
        return canvas.getWidth();
    }

    public static int getHeight() {
        return canvas.getHeight();
    }

    // The part of the canvas covered by soft-key labels: none, they are shown beside it.
    public static int getSoftkeyHeight() {
        return 0;
    }

    public static String getString(final int id) {
        return strings[id];
    }

    public static String getSymbol(final int n) {
        return symbols[n];
    }

    public static String[][] getLanguages() {
        return languages;
    }

    // Loads the string table of language code: one "id=text" line a string, in UTF-8.
    public static void loadLanguage(final String code) {
        final String[] table = new String[128];
        try {
            final InputStream in = Platform.class.getResourceAsStream("/lang/" + code);
            final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            final StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                if (c == '\n' || c == -1) {
                    final String text = line.toString();
                    final int split = text.indexOf('=');
                    if (split > 0) {
                        table[Integer.parseInt(text.substring(0, split))] = text.substring(split + 1);
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (final Exception e) {
            return;
        }
        for (int i = 0; i < languages.length; i++) {
            if (languages[i][1].equals(code)) {
                language = i;
            }
        }
        strings = table;
    }

    public static int getLanguage() {
        return language;
    }

    // Resource id (type << 16) | index is the file /res/<id in hex>.
    private static InputStream openResource(final int id) {
        return Platform.class.getResourceAsStream("/res/" + Integer.toHexString(id));
    }

    // The image of id, or a blank placeholder where no art ships.
    public static Image getImage(final int id) {
        try {
            return Image.createImage(openResource(id));
        } catch (final Exception e) {
            return Image.createImage(16, 16);
        }
    }

    public static byte[] loadData(final int id) {
        try {
            final DataInputStream in = new DataInputStream(openResource(id));
            final byte[] data = new byte[in.available()];
            in.readFully(data);
            in.close();
            return data;
        } catch (final Exception e) {
            return null;
        }
    }

    public static byte[] readRecord(final String name) {
        try {
            final RecordStore store = RecordStore.openRecordStore(name, false);
            final byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (final Exception e) {
            return null;
        }
    }

    // Writes data as the one record of the store name; the record is always written whole,
    // whatever flags.
    public static void writeRecord(final String name, final byte[] data, final int flags) {
        try {
            final RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (final Exception e) {
        }
    }

    public static String getSetting(final byte n) {
        return settingNames[n] == null ? null : midlet.getAppProperty(settingNames[n]);
    }

    // Plays sound id (loops -1 for ever) at the volume level; level 0 plays nothing.
    public static void playSound(final int id, final int loops) {
        closeSound();
        if (volume == 0) {
            return;
        }
        try {
            player = Manager.createPlayer(openResource(id), "audio/x-wav");
            player.realize();
            player.setLoopCount(loops);
            applyVolume();
            player.start();
        } catch (final Exception e) {
            player = null;
        }
    }

    public static void closeSound() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    // The volume level, 0 (off) to 5, applied to what plays.
    public static void setVolume(final int level) {
        volume = level;
        if (volume == 0) {
            closeSound();
        }
        applyVolume();
    }

    public static int getVolume() {
        return volume;
    }

    private static void applyVolume() {
        if (player != null) {
            final VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * 20);
            }
        }
    }

    public static void stopAudio() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (final Exception e) {
        }
    }

    public static void releaseAudio() {
        closeSound();
    }

    public static AdController createAdController() {
        adController = new AdController();
        return adController;
    }

    public static AdController getAdController() {
        return adController;
    }
}
