/*
 * Checks the game rules on boards loaded from level data: which areas can be walked, whether every
 * enemy can be reached from the player by a flood fill, sight and melee reach, guard alerting,
 * patrol routes, dead actors merging into a group mask, and winning or losing a level. Positions
 * are 16.16 fixed point, so one cell is 0x10000 wide and a cell's top-left corner is its column or
 * row shifted left by 16. Time moves on only through board.update in 50 ms ticks. Each test builds
 * fresh boards, so no test changes what another one sees.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules that play rests on, on boards built from the shipped level files.
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        // An empty boot text leaves every JAD setting at its default.
        Game.boot("");
    }

    /**
     * Levels are indexed from 0, and every stage of the level is loaded in order before the board
     * is used.
     */
    static BoardView board(final int level) {
        final BoardView board = new BoardView(MenuItem.titleFont);
        board.level = level;
        for (int stage = 0; stage < board.getStageCount(); stage++) {
            board.loadStage(stage);
        }
        return board;
    }

    // Whether an actor-sized area in the cell (col, row) is free to walk for actor.
    static boolean free(final BoardView board, final int col, final int row, final Actor actor) {
        // The area starts 0x2000 (an eighth of a cell) in from the corner and spans 0xc000,
        // leaving an eighth on each side; column 2 covers x from 0x22000 to 0x2e000.
        return board.isAreaFree((col << 16) + 0x2000, (row << 16) + 0x2000, 0xc000, 0xc000, actor, true);
    }

    static void place(final Actor actor, final int col, final int row) {
        // 0x8000 is half a cell, so column 8 puts the actor at x 0x88000, the cell's centre.
        actor.setX((col << 16) + 0x8000);
        actor.setY((row << 16) + 0x8000);
    }

    static void run(final BoardView board, final int ms) {
        // A duration that is not a multiple of 50 rounds up: 1020 ms runs 21 ticks.
        for (int t = 0; t < ms; t += 50) {
            board.update(50);
        }
    }

    @Test
    public void wallsWaterBarriersActorsAndTheEdgeBlockWalking() {
        final BoardView board = board(3);
        final Actor player = board.actors[0];
        // Columns -1 and 14 check the map edges; the cell (1,1) is free for the player but blocked
        // when actor 1 is the one asking.
        assertTrue(free(board, 2, 1, player));
        assertFalse(free(board, 0, 1, player));
        assertFalse(free(board, 7, 1, player));
        assertFalse(free(board, 7, 4, player));
        assertFalse(free(board, -1, 1, player));
        assertFalse(free(board, 14, 1, player));
        assertTrue(free(board, 1, 1, player));
        assertFalse(free(board, 1, 1, board.actors[1]));
        // the walls in front of the player are looked at as far as the map's last cell
        final BoardView corner = board(0);
        place(corner.actors[0], 8, 6);
        // No assertion follows, so this test fails here only if the update throws.
        run(corner, 50);
    }

    @Test
    public void everyGuardAndSoldierCanBeReachedOnFoot() {
        for (int level = 0; level < 10; level++) {
            final BoardView board = board(level);
            final int width = board.map.getMapWidth();
            final int height = board.map.getMapHeight();
            final boolean[] seen = new boolean[width * height];
            final int[] todo = new int[width * height];
            int count = 0;
            todo[count++] = board.actors[0].cellIndex;
            seen[board.actors[0].cellIndex] = true;
            while (count > 0) {
                final int cell = todo[--count];
                final int[] next = {cell - 1, cell + 1, cell - width, cell + width};
                for (int i = 0; i < 4; i++) {
                    final int col = next[i] % width;
                    // The column check rejects left and right steps that wrap around a row: with
                    // width 10, cell 20 (column 0) minus 1 is cell 19 in column 9, a difference of
                    // 9. The range check rejects steps above or below the grid.
                    if (next[i] >= 0 && next[i] < seen.length && Math.abs(col - cell % width) <= 1 && !seen[next[i]]
                            && board.isAreaFree(col << 16, next[i] / width << 16, 0x10000, 0x10000, null, false)) {
                        seen[next[i]] = true;
                        todo[count++] = next[i];
                    }
                }
            }
            // Every actor other than actor 0 and those of kind 21 must lie on a reached cell; the
            // message counts levels from 1.
            for (int i = 1; i < board.actors.length; i++) {
                if (board.actors[i].kind != 21) {
                    assertTrue("level " + (level + 1) + ", actor " + i, seen[board.actors[i].cellIndex]);
                }
            }
        }
    }

    @Test
    public void wallsCutSightAndMeleeReachesOnlyTheNextCell() {
        final BoardView board = board(1);
        final Actor player = board.actors[0];
        final Actor guard = board.actors[1];
        place(player, 2, 1);
        place(guard, 9, 1);
        // At (9,1) the guard is 7 cells away, inside range 10, so the wall between them is what
        // blocks it; at (5,3) it is 3 columns and 2 rows off, within 10 but not within 2.
        assertFalse(board.canReach(player, guard, 10));
        place(guard, 5, 3);
        assertTrue(board.canReach(player, guard, 10));
        assertFalse(board.canReach(player, guard, 2));
        // -1 means no attack: in mode 0 the guard three cells away cannot be hit, but mode 1 or an
        // adjacent cell gives a score, and a dead guard gives -1 again.
        assertEquals(-1, board.attackScore(player, guard));
        player.setMode(1);
        assertTrue(board.attackScore(player, guard) >= 0);
        player.setMode(0);
        place(guard, 3, 1);
        assertTrue(board.attackScore(player, guard) >= 0);
        guard.damage(guard.hp);
        assertEquals(-1, board.attackScore(player, guard));
    }

    @Test
    public void guardsNoticeThePlayerCloseByOrOnceAlerted() throws Exception {
        final BoardView board = board(1);
        final Actor player = board.actors[0];
        final Actor guard = board.actors[1];
        place(player, 2, 3);
        place(guard, 9, 3);
        // Seven cells away the guard does not notice the player until flag 0x20000 is set; it then
        // targets actor 0, and notifyAlert gives actor 2 a delayTimer of 1500.
        assertFalse(board.chaseTarget(guard));
        guard.flags |= 0x20000;
        assertTrue(board.chaseTarget(guard));
        assertEquals(0, guard.targetIndex);
        final Actor other = board.actors[2];
        board.notifyAlert(guard);
        assertEquals(1500, ((Integer) Game.field(Actor.class, other, "delayTimer")).intValue());
    }

    @Test
    public void patrolsGoRoundTheirWaypoints() {
        final int[] next = board(2).findPath(board(2).actors[1], 1, 2, 0, 0);
        assertEquals(3, next[0]);
        final BoardView board = board(0);
        final Actor guard = board.actors[1];
        final int[] back = board.findPath(guard, 2, 1, 0, 0);
        assertEquals(2, back[0]);
        assertEquals(2, back[1]);
        assertEquals(7 * 65535 + 32767, back[2]);
        // with the player out of the way the guard walks from waypoint 1 to 2 and back
        board.actors[0].damage(board.actors[0].hp);
        boolean first = false;
        boolean second = false;
        // The test takes level 0 as 10 cells wide, so 33 and 37 are cells (3,3) and (7,3); the
        // loop ends once both are visited or after 400 ticks.
        for (int t = 0; t < 20000 && !(first && second); t += 50) {
            board.update(50);
            first |= guard.cellIndex == 3 * 10 + 3;
            second |= guard.cellIndex == 3 * 10 + 7;
        }
        assertTrue(first && second);
    }

    @Test
    public void theDeadFreezeIntoTheirGroupMask() {
        final BoardView board = board(0);
        final Actor guard = board.actors[1];
        guard.damage(guard.hp);
        // One second after death the guard reaches state 3 with none of its group bits in maskA;
        // after 15 more seconds flag 0x2000 is set and every bit of its groupMask is in maskA.
        run(board, 1000);
        assertEquals(3, guard.state);
        assertEquals(0, board.maskA & guard.groupMask);
        run(board, 15000);
        assertTrue((guard.flags & 0x2000) != 0);
        assertEquals(guard.groupMask, board.maskA & guard.groupMask);
    }

    @Test
    public void aLevelIsWonWithItsEnemiesDeadAndLostWithThePlayer() {
        final BoardView board = board(4);
        for (int i = 1; i < board.actors.length; i++) {
            if (board.actors[i].kind != 21) {
                board.actors[i].damage(board.actors[i].hp);
            }
        }
        // pendingActions is cleared so that only what the updates add is seen: 0x02 after one
        // tick, then 0x20 added within 1.5 s. The level counts as won (state 3) once every actor
        // except the player and kind 21 is dead, and as lost (state 2) once the player dies.
        board.pendingActions = 0;
        run(board, 50);
        assertEquals(3, board.boardState);
        assertEquals(0x02, board.pendingActions);
        run(board, 1500);
        assertEquals(0x22, board.pendingActions);
        final BoardView lost = board(0);
        lost.actors[0].damage(lost.actors[0].hp);
        run(lost, 50);
        assertEquals(2, lost.boardState);
    }
}
