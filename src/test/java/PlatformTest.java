/*
 * Drives the booted game through its device layer: a JAD text that presets German, key codes and
 * soft commands moving through the menus, the mapping of game actions to keypad keys, the volume
 * slider, language switching, and record storage read back by a newly built game screen. The tests
 * run in name order because they share one booted game and its current screen. Each test that
 * opens screen kind 2 returns to kind 0 before it ends, and d_ starts from the "Optionen" focus
 * that b_ leaves behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The device layer, with German preset by the JAD and no more-games links.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformTest {

    @BeforeClass
    public static void start() throws Exception {
        // The boot text is read as JAD attribute lines, so the language is already set when the
        // menus first appear.
        Game.boot("DCRat-Language: de\nDCRat-Carrier: demo\n");
        Game.skipIntro();
        Game.waitForKind(0);
    }

    @Test
    public void a_presetLanguageSkipsTheFirstRunList() throws Exception {
        // Index 1 is German here, matching e_, where "de" gives 1 and "en" gives 0.
        assertEquals(1, Platform.getLanguage());
        assertEquals("Neues Spiel", Game.focused());
    }

    @Test
    public void b_keysAndCommandsReachTheMenus() throws Exception {
        // getKeyCode turns the DOWN game action into this device's own key code instead of a fixed
        // number.
        final Canvas canvas = (Canvas) javax.microedition.lcdui.Display.getDisplay(Game.rat).getCurrent();
        Game.key(canvas.getKeyCode(Canvas.DOWN));
        assertEquals("Optionen", Game.focused());
        Game.key(Canvas.KEY_NUM2);
        assertEquals("Neues Spiel", Game.focused());
        // KEY_NUM8 moves back down to "Optionen", command 0 opens it as screen kind 2, and command
        // 5 returns to kind 0 with the focus kept.
        Game.key(Canvas.KEY_NUM8);
        Game.command(0);
        Game.waitForKind(2);
        Game.command(5);
        Game.waitForKind(0);
        assertEquals("Optionen", Game.focused());
    }

    @Test
    public void c_keyMapping() throws Exception {
        final Canvas canvas = (Canvas) javax.microedition.lcdui.Display.getDisplay(Game.rat).getCurrent();
        // Each pair holds a game action and the key code expected back; 50 to 56 are the MIDP
        // codes of KEY_NUM2, KEY_NUM4, KEY_NUM5, KEY_NUM6 and KEY_NUM8.
        final int[][] keys = { { Canvas.UP, 50 }, { Canvas.LEFT, 52 }, { Canvas.FIRE, 53 }, { Canvas.RIGHT, 54 },
                { Canvas.DOWN, 56 } };
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i][1], Platform.toKeypadKey(canvas.getKeyCode(keys[i][0])));
        }
        // Digit keys pass through unchanged, while pound has no keypad meaning and maps to 0.
        assertEquals(Canvas.KEY_NUM7, Platform.toKeypadKey(Canvas.KEY_NUM7));
        assertEquals(0, Platform.toKeypadKey(Canvas.KEY_POUND));
    }

    @Test
    public void d_volumeSliderSetsAndSavesTheLevel() throws Exception {
        // The focus is still on "Optionen" from b_, so KEY_NUM5 opens that screen, where the
        // volume row comes first.
        Game.key(Canvas.KEY_NUM5);
        Game.waitForKind(2);
        assertEquals("Lautstärke", Game.focused());
        final int level = Platform.getVolume();
        Game.key(Canvas.KEY_NUM4);
        assertEquals(level - 1, Platform.getVolume());
        // The new level is stored at once as byte 1 of the "settings" record, so a level of 5
        // leaves 4 in both places.
        assertEquals(level - 1, Platform.readRecord("settings")[1]);
        Game.command(5);
        Game.waitForKind(0);
    }

    @Test
    public void e_languageSwitchChangesTheStrings() throws Exception {
        Platform.loadLanguage("en");
        assertEquals("New game", Platform.getString(6));
        assertEquals(0, Platform.getLanguage());
        // Switching back to "de" keeps later tests, which expect German labels, valid.
        Platform.loadLanguage("de");
        assertEquals("Neues Spiel", Platform.getString(6));
        assertEquals(1, Platform.getLanguage());
    }

    @Test
    public void f_recordsOutliveARestartOfTheGame() throws Exception {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buffer);
        // The three big-endian ints 0, 2 and 3 make a twelve-byte record, written after a one-byte
        // one under the same name and offset.
        out.writeInt(0);
        out.writeInt(2);
        out.writeInt(3);
        Platform.writeRecord("gamedata", new byte[] { 1 }, 0);
        Platform.writeRecord("gamedata", buffer.toByteArray(), 0);
        final GameScreen[] restarted = new GameScreen[1];
        // The one-element array carries the screen out of the anonymous Runnable, which can only
        // capture final locals; one font fills all four font slots.
        Game.onEventThread(new Runnable() {
            public void run() {
                final OutlinedFont font = MenuItem.titleFont;
                restarted[0] = new GameScreen(Game.rat, font, font, font, font);
            }
        });
        // These labels depend on the saved "gamedata" content, and the language read back is still
        // German; a record never written reads as null.
        assertEquals("Weiter", restarted[0].labelFor(0, 6, 3));
        assertEquals("3 Serverhalle", restarted[0].labelFor(12, 38, 2));
        assertEquals("4 Gesperrt", restarted[0].labelFor(12, 39, 3));
        assertEquals(1, Platform.getLanguage());
        assertNull(Platform.readRecord("nothing"));
    }
}
