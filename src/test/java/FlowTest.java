/*
 * Walks one booted game through the screens a first-time player meets, from the splash to exit,
 * checking flow kinds, focused labels, saved records and shown pages. The methods run in name
 * order against the single game booted in start, so each begins on the screen the one before left,
 * and renaming or reordering them breaks that chain. Keys and soft-key commands go in through
 * Game, which then waits for the flow to settle on the expected kind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The screen flow from the first start on, with two more-games links (the second without a link).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {

    @BeforeClass
    public static void start() throws Exception {
        // The carrier value demo comes back at the end of the first more-games URL checked in d,
        // together with lng=en from the English choice made in b.
        Game.boot("DCRat-Links: http://localhost/more?game=1!.!nolink\nDCRat-Carrier: demo\n");
    }

    @Test
    public void a_splashHoldsThenTheLogoIsSkippedByFire() throws Exception {
        Game.waitForKind(19);
        assertNotNull(Game.field(GameScreen.class, Game.rat.game, "backgroundImage"));
        // The splash is still at kind 19 after 1.5 seconds, yet it moves on to kind 20 later
        // without any key.
        Game.run(1500);
        assertEquals(19, Game.kind());
        Game.waitForKind(20);
        Game.key(Canvas.KEY_NUM5);
        Game.waitForKind(5);
        // Once the logo is skipped, the screen's animator field is cleared to null.
        assertNull(Game.field(GameScreen.class, Game.rat.game, "animator"));
    }

    @Test
    public void b_firstRunLanguageListPreviewsAndSaves() throws Exception {
        assertEquals("English", Game.focused());
        // Moving the focus down previews the second language: its strings load at once, before any
        // choice is made.
        Game.key(Canvas.KEY_NUM8);
        assertEquals("Neues Spiel", Platform.getString(6));
        Game.key(Canvas.KEY_NUM2);
        assertEquals("New game", Platform.getString(6));
        // Fire keeps the focused language and writes its index, 0 for English, as the first byte
        // of the settings record.
        Game.key(Canvas.KEY_NUM5);
        Game.waitForKind(3);
        assertEquals(0, Platform.readRecord("settings")[0]);
        assertTrue(!Game.rat.game.isConditionMet(33));
    }

    @Test
    public void c_soundCanBeTurnedOff() throws Exception {
        // Answering No sets the volume level to 0, at which playSound plays nothing.
        Game.choose("No");
        Game.waitForKind(0);
        assertEquals(0, Platform.getVolume());
    }

    @Test
    public void d_moreGamesBlinksUntilVisited() throws Exception {
        assertEquals(1, Game.menu().focusIndex);
        // Item 1 has blink phases as long as the more-games page has not been visited.
        assertNotNull(Game.menu().blinkPhases[1]);
        Game.key(Canvas.KEY_NUM5);
        Game.waitForKind(21);
        assertEquals("Rat Racer", Platform.getString(MenuScreen.gamesTable[1][0]));
        assertTrue(MenuScreen.urls[0].endsWith("&car=demo&lng=en"));
        // Right moves the wanted page from 0 to 1; fire then shows it, shownPage passes -2, and
        // command 1 brings it to 1.
        Game.key(Canvas.KEY_NUM6);
        assertEquals(1, MenuScreen.wantedPage);
        Game.key(Canvas.KEY_NUM5);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return MenuScreen.shownPage == -2;
            }
        });
        Game.command(1);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return MenuScreen.shownPage == 1;
            }
        });
        Game.command(5);
        Game.waitForKind(0);
        // Back at the menu, the focus sits on the More games item at index 7, and item 1 has type
        // -1.
        assertEquals(7, Game.menu().focusIndex);
        assertEquals("More games", Game.focused());
        assertEquals(-1, Game.menu().itemType[1]);
    }

    @Test
    public void e_optionsLanguageReloadsTheLabels() throws Exception {
        // The language goes to German and back, so the English labels that later tests choose by
        // are in place again; the settings byte follows each choice, 1 for Deutsch.
        Game.choose("Options");
        Game.waitForKind(2);
        Game.choose("Language");
        Game.waitForKind(6);
        Game.choose("Deutsch");
        Game.waitForKind(2);
        assertEquals("Sprache", Game.focused());
        assertEquals(1, Platform.readRecord("settings")[0]);
        Game.choose("Sprache");
        Game.waitForKind(6);
        Game.choose("English");
        Game.waitForKind(2);
        assertEquals("Language", Game.focused());
        Game.command(5);
        Game.waitForKind(0);
        assertEquals("Options", Game.focused());
    }

    @Test
    public void f_helpPageScrollsAndGoesBack() throws Exception {
        Game.choose("Help");
        Game.waitForKind(8);
        // Game.hold calls only keyPressed, never keyRepeated, so the scroll offset grows from the
        // held key alone over the 600 ms.
        Game.hold(Canvas.KEY_NUM8);
        Game.run(600);
        Game.release(Canvas.KEY_NUM8);
        assertTrue(((Integer) Game.field(MenuItem.class, Game.menu(), "scrollOffset")).intValue() > 0);
        Game.command(5);
        Game.waitForKind(0);
        assertEquals("Help", Game.focused());
    }

    @Test
    public void g_resetProgressAsksFirst() throws Exception {
        Game.choose("Options");
        Game.waitForKind(2);
        Game.choose("Reset progress");
        Game.waitForKind(11);
        // The question opens with No focused, so a stray fire resets nothing; only Yes writes the
        // gamedata record, whose byte 1 is then 2.
        assertEquals("No", Game.focused());
        Game.choose("No");
        Game.waitForKind(2);
        Game.choose("Reset progress");
        Game.waitForKind(11);
        Game.choose("Yes");
        Game.waitForKind(2);
        final byte[] record = Platform.readRecord("gamedata");
        assertEquals(2, record[1]);
        Game.command(5);
        Game.waitForKind(0);
    }

    @Test
    public void h_exitEndsTheMidlet() throws Exception {
        // Unlike choose, this loop has no bound; it relies on the menu having an Exit item below
        // the focus.
        while (!"Exit".equals(Game.focused())) {
            Game.key(Canvas.KEY_NUM8);
        }
        // Fire is held and never released; the test ends as soon as the MIDlet sets exitRequested.
        Game.hold(Canvas.KEY_NUM5);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return Game.rat.exitRequested;
            }
        });
    }
}
