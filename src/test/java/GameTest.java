/*
 * Plays levels from the main menu of a game booted once with no app properties, through wins, a
 * loss, pause, level select and the last level. The methods run in name order and share that one
 * game, so each starts where the one before ended. The helpers read private state by reflection:
 * the board, the shown soft-key commands, and the gamedata record read as 4-byte integers. Board
 * changes that stand in for hits go through Game.onEventThread, so they land between frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Play from the main menu: levels won and lost, the level-complete bar, pause, level select, the end.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    @BeforeClass
    public static void start() throws Exception {
        // With empty properties there is no carrier, links or preset language; the first-run
        // language list and the sound question are answered English and Yes before the menu is
        // reached.
        Game.boot("");
        Game.skipIntro();
        Game.waitForKind(5);
        Game.choose("English");
        Game.waitForKind(3);
        Game.choose("Yes");
        Game.waitForKind(0);
    }

    /**
     * Reads the board at call time; restarting a level can replace it, so tests fetch it again
     * after each load rather than keeping one.
     */
    static BoardView board() throws Exception {
        return (BoardView) Game.field(GameScreen.class, Game.rat.game, "gameBoard");
    }

    /**
     * The shown soft-key commands keyed by id; a missing id means that soft key is hidden.
     */
    static Hashtable commands() throws Exception {
        return (Hashtable) Game.field(Platform.class, null, "commands");
    }

    /**
     * Field n is the big-endian int in bytes 4n to 4n+3; only the top byte keeps its sign, the
     * others are masked with 255. For example, bytes 0, 0, 0, 1 at offsets 8 to 11 give
     * progress(2) = 1.
     */
    static int progress(final int field) {
        final byte[] record = Platform.readRecord("gamedata");
        return record[field * 4] << 24 | (record[field * 4 + 1] & 255) << 16 | (record[field * 4 + 2] & 255) << 8 | record[field * 4 + 3] & 255;
    }

    // Kills every enemy of the board, as enough hits would.
    static void killEnemies() throws Exception {
        // Index 0, the player, and actors of kind 21 are left alone; each other actor takes damage
        // equal to its own hp.
        final BoardView board = board();
        Game.onEventThread(new Runnable() {
            public void run() {
                for (int i = 1; i < board.actors.length; i++) {
                    if (board.actors[i].kind != 21) {
                        board.actors[i].damage(board.actors[i].hp);
                    }
                }
            }
        });
    }

    @Test
    public void a_newGameLoadsAndPaintsTheFirstLevel() throws Exception {
        assertEquals("New game", Game.focused());
        Game.key(Canvas.KEY_NUM5);
        Game.waitForKind(25);
        final BoardView board = board();
        // A fresh game starts at level 0 in board state 1, which a loss turns to 2 and a retry
        // restores; actor 1 is of kind 14, and command 9 opens the pause menu.
        assertEquals(0, board.level);
        assertEquals(1, board.boardState);
        assertEquals(14, board.actors[1].kind);
        assertNotNull(commands().get(new Integer(9)));
        // More than 100 pixels of 0x30c030 show that the level was painted, not a blank frame.
        assertTrue(Game.count(Game.paint(), 0x30c030) > 100);
    }

    @Test
    public void b_thePlayerWalksUntilAWallStopsHim() throws Exception {
        // posX is fixed point with 16 fraction bits: posX >> 16 of 1 is unit 1, and 0x10000 is
        // 1.0.
        final Actor player = board().actors[0];
        final int start = player.posX;
        Game.hold(Canvas.KEY_NUM6);
        Game.run(300);
        Game.release(Canvas.KEY_NUM6);
        assertTrue(player.posX > start);
        // Holding left for 1.5 seconds runs the player into the wall, which keeps his left side,
        // posX minus half his width, at 1.0 or more.
        Game.hold(Canvas.KEY_NUM4);
        Game.run(1500);
        Game.release(Canvas.KEY_NUM4);
        assertEquals(1, player.posX >> 16);
        assertTrue(player.posX - player.boundsWidth() / 2 >= 0x10000);
    }

    @Test
    public void c_shotsKillTheGuardAndWinTheLevel() throws Exception {
        final BoardView board = board();
        // Key 0 switches the player to mode 1; fire then shoots, up to 20 times at 300 ms
        // intervals, until the hp of actor 1 reaches 0.
        Game.key(Canvas.KEY_NUM0);
        assertEquals(1, board.actors[0].mode);
        for (int i = 0; i < 20 && board.actors[1].hp > 0; i++) {
            Game.key(Canvas.KEY_NUM5);
            Game.run(300);
        }
        assertEquals(0, board.actors[1].hp);
        // Winning reaches kind 29 and saves progress field 1 as 0 and field 2 as 1, and command 15
        // is shown to go on.
        Game.waitForKind(29);
        assertEquals(0, progress(1));
        assertEquals(1, progress(2));
        assertNotNull(commands().get(new Integer(15)));
    }

    @Test
    public void d_nextGoesOnToTheNextLevel() throws Exception {
        Game.command(15);
        Game.waitForKind(25);
        assertEquals(1, board().level);
    }

    @Test
    public void e_thePauseMenuRestartsAndQuits() throws Exception {
        // The old player actor is kept so the restart can be seen: a reloaded level creates a new
        // one.
        final Actor before = board().actors[0];
        Game.command(9);
        Game.waitForKind(7);
        assertEquals("Resume", Game.focused());
        Game.choose("Restart level");
        Game.waitForKind(25);
        assertTrue(board().actors[0] != before);
        Game.command(9);
        Game.waitForKind(7);
        Game.choose("Quit to menu");
        Game.waitForKind(0);
        assertEquals("Continue", Game.focused());
    }

    @Test
    public void f_losingOffersRetryAndQuit() throws Exception {
        Game.key(Canvas.KEY_NUM5);
        Game.waitForKind(25);
        final BoardView board = board();
        assertEquals(1, board.level);
        // Killing the player between frames turns board state to 2; the pause command 9 then
        // disappears, and command 23 restarts with full hp.
        Game.onEventThread(new Runnable() {
            public void run() {
                board.actors[0].damage(board.actors[0].hp);
            }
        });
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return board.boardState == 2;
            }
        });
        Game.run(100);
        assertNull(commands().get(new Integer(9)));
        Game.command(23);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return board.boardState == 1;
            }
        });
        assertEquals(board.actors[0].maxHp, board.actors[0].hp);
        Game.onEventThread(new Runnable() {
            public void run() {
                board.actors[0].damage(board.actors[0].hp);
            }
        });
        Game.run(200);
        // After a second death, command 13 quits to the main menu.
        Game.command(13);
        Game.waitForKind(0);
    }

    @Test
    public void g_levelSelectLocksLaterLevelsAndReplays() throws Exception {
        Game.choose("Select level");
        Game.waitForKind(12);
        assertEquals("1 Cellar", Game.focused());
        // Item 1 is disabled, and fire on it keeps the flow at kind 12.
        assertEquals(1, Game.menu().itemDisabled[1]);
        Game.key(Canvas.KEY_NUM8);
        assertEquals("2 Locked", Game.focused());
        Game.key(Canvas.KEY_NUM5);
        assertEquals(12, Game.kind());
        Game.key(Canvas.KEY_NUM2);
        Game.key(Canvas.KEY_NUM5);
        Game.waitForKind(25);
        // Replaying level 0 and winning it leaves progress field 2 at 1; command 1 leads to kind
        // 18, and command 5 goes from there back to the menu.
        assertEquals(0, board().level);
        killEnemies();
        Game.waitForKind(29);
        assertEquals(1, progress(2));
        Game.command(1);
        Game.waitForKind(18);
        Game.command(5);
        Game.waitForKind(0);
    }

    @Test
    public void h_pausingTheMidletInGameOpensTheGameMenu() throws Exception {
        Game.choose("Continue");
        Game.waitForKind(25);
        // Pausing and then starting the MIDlet itself during play returns to the pause menu at
        // kind 7, not to the running board.
        Game.rat.pauseApp();
        Game.run(200);
        Game.rat.startApp();
        Game.waitForKind(7);
        Game.choose("Quit to menu");
        Game.waitForKind(0);
    }

    @Test
    public void i_theTenthLevelLeadsToTheEnd() throws Exception {
        // Setting the private currentLevel to 9 between frames makes Continue load the tenth
        // level, index 9.
        Game.onEventThread(new Runnable() {
            public void run() {
                try {
                    final java.lang.reflect.Field field = GameScreen.class.getDeclaredField("currentLevel");
                    field.setAccessible(true);
                    field.setInt(Game.rat.game, 9);
                } catch (final Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        Game.choose("Continue");
        Game.waitForKind(25);
        assertEquals(9, board().level);
        killEnemies();
        Game.waitForKind(29);
        // After the last level, next leads to kind 15 instead of another level, progress field 2
        // is reset to 0, and command 1 returns to the menu with New game focused.
        Game.command(15);
        Game.waitForKind(15);
        assertEquals(0, progress(2));
        Game.command(1);
        Game.waitForKind(0);
        assertEquals("New game", Game.focused());
    }
}
