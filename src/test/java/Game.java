import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Boots DCRat once per test JVM in MicroEmulator's headless host, then drives it as a player
// would: keys and soft-key commands go in through the canvas, state and pixels come out.
final class Game {

    static DCRat rat;

    interface Condition {
        boolean holds();
    }

    // Starts the game with these JAD app properties ("Name: value" lines), records in memory.
    static DCRat boot(final String properties) throws Exception {
        final File jad = File.createTempFile("dcrat", ".jad");
        jad.deleteOnExit();
        final FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: DCRat, , DCRat\nMIDlet-Name: DCRat\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n" + properties);
        out.close();
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "DCRat", "--propertiesjad", jad.getPath() });
        waitFor(new Condition() {
            public boolean holds() {
                return GameMidlet.instance != null && ((DCRat) GameMidlet.instance).flow != null;
            }
        });
        rat = (DCRat) GameMidlet.instance;
        return rat;
    }

    // Runs action between two frames, on the thread that runs the game.
    static void onEventThread(final Runnable action) throws InterruptedException {
        final boolean[] done = new boolean[1];
        Display.getDisplay(rat).callSerially(new Runnable() {
            public void run() {
                action.run();
                done[0] = true;
            }
        });
        waitFor(new Condition() {
            public boolean holds() {
                return done[0];
            }
        });
    }

    static void waitFor(final Condition condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    // Lets the game run for ms milliseconds.
    static void run(final int ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    private static Canvas canvas() {
        return (Canvas) Display.getDisplay(rat).getCurrent();
    }

    private static void call(final String name, final int keyCode) throws Exception {
        final Method method = Canvas.class.getDeclaredMethod(name, new Class[] { int.class });
        method.setAccessible(true);
        method.invoke(canvas(), new Object[] { new Integer(keyCode) });
    }

    // Presses and releases a key, and lets two frames pass.
    static void key(final int keyCode) throws Exception {
        hold(keyCode);
        release(keyCode);
    }

    static void hold(final int keyCode) throws Exception {
        call("keyPressed", keyCode);
        run(60);
    }

    static void release(final int keyCode) throws Exception {
        call("keyReleased", keyCode);
        run(60);
    }

    // Chooses the soft-key command of this id, as the host does when its soft key is pressed.
    static void command(final int id) throws Exception {
        final Command command = (Command) ((java.util.Hashtable) field(Platform.class, null, "commands")).get(new Integer(id));
        if (command == null) {
            throw new AssertionError("no command " + id);
        }
        ((CommandListener) canvas()).commandAction(command, canvas());
        run(60);
    }

    // The kind of the flow's current node once it is a menu or screen: a GameScreen template or screen.
    static int kind() {
        final int node = rat.flow.currentIndex;
        return node >= 0 && node < rat.flow.frameCount ? rat.flow.kinds[node] : -1;
    }

    static void waitForKind(final int kind) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return kind() == kind && rat.flow.currentValue == rat.flow.currentIndex;
            }
        });
        run(60);
    }

    static MenuItem menu() {
        return rat.flow.cursor;
    }

    // A private field's value.
    static Object field(final Class type, final Object owner, final String name) throws Exception {
        final java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    // The label of the focused menu item.
    static String focused() throws Exception {
        final MenuItem menu = menu();
        return ((String[][]) field(MenuItem.class, menu, "itemLines"))[menu.focusIndex][0];
    }

    // Moves the focus down to the item with this label and chooses it.
    static void choose(final String label) throws Exception {
        for (int i = 0; i < 20 && !label.equals(focused()); i++) {
            key(Canvas.KEY_NUM8);
        }
        if (!label.equals(focused())) {
            throw new AssertionError("no item " + label);
        }
        key(Canvas.KEY_NUM5);
    }

    // Skips the splash picture and the logo animation.
    static void skipIntro() throws Exception {
        waitForKind(19);
        key(Canvas.KEY_NUM5);
        waitForKind(20);
        key(Canvas.KEY_NUM5);
    }

    // Paints the current frame as the canvas would, and returns its pixels.
    static int[] paint() {
        final int w = Platform.getWidth();
        final int h = Platform.getHeight();
        final Image image = Image.createImage(w, h);
        rat.render(image.getGraphics());
        final int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    // How many painted pixels have this colour.
    static int count(final int[] rgb, final int color) {
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == color) {
                n++;
            }
        }
        return n;
    }
}
