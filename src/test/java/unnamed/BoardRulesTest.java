/*
 * Checks Board's line marking, deadlock test and gravity on the board of a game in play. Each test
 * starts from Emu.NO_MOVES and uses levels to set chosen tiles, by x, y pairs, to one level. The
 * calls run while holding the app's lock, so no stepped update moves tiles in between. The gravity
 * test also reads GameMode's slot counts and score, which applyGravity updates.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules Board's jobs rest on, on the board of a running game. */
public class BoardRulesTest {
    private static Board board() throws Exception {
        // Ensures a game is in play on a settled board before its board is returned.
        Emu.game();
        return Emu.board();
    }

    /**
     * xy holds x, y pairs; tiles are indexed [x][y].
     */
    private static void levels(Board board, int level, int... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            board.tiles[xy[i]][xy[i + 1]].setLevel(level);
        }
    }

    @Test
    public void markMatchesFindsRowsAndColumnsButNotThroughBusyUnsetOrFixedTiles() throws Exception {
        Board board = board();
        synchronized (Emu.app()) {
            Emu.layout(board, Emu.NO_MOVES);
            assertEquals(0, board.markMatches());
            // Three 6s across row 0 at x 0..2 make a line; (3,0) is a 3, so the run stops there.
            levels(board, 6, 0, 0, 1, 0, 2, 0);
            assertEquals(3, board.markMatches());
            assertTrue(board.tiles[0][0].flagged && board.tiles[2][0].flagged);
            // A second run of three down column 7 at y 5..7; the count covers every run found, so
            // it reads 6.
            levels(board, 6, 7, 5, 7, 6, 7, 7);
            assertEquals(6, board.markMatches());

            Fighter middle = board.tiles[1][0];
            // With the middle tile of the row in state 21 the row is broken, and only the column's
            // three are counted.
            middle.setState(21);
            assertEquals(3, board.markMatches());
            middle.setState(20);
            // A fixed-frame tile breaks the row too.
            middle.setFixedFrame(true, 1);
            assertEquals(3, board.markMatches());
            middle.setFixedFrame(false, 1);
            // So does an unset level; the row's old flag on (0,0) is cleared, because each call
            // marks afresh.
            middle.setLevel(-1);
            assertEquals(3, board.markMatches());
            assertFalse(board.tiles[0][0].flagged);
        }
    }

    @Test
    public void isDeadlockedFindsEachPatternThatLeavesAMove() throws Exception {
        // Each entry is three x, y pairs to set to 7: a pair, or two tiles with a gap, plus a
        // third one swap from completing them. For example {3,3,4,3,1,3} pairs (3,3) and (4,3),
        // and swapping (1,3) right into (2,3) lines up three.
        int[][] moves = {
            {2, 3, 4, 3, 3, 2}, {2, 3, 4, 3, 3, 4},
            {3, 3, 4, 3, 1, 3}, {3, 3, 4, 3, 2, 2}, {3, 3, 4, 3, 2, 4},
            {3, 3, 4, 3, 6, 3}, {3, 3, 4, 3, 5, 2}, {3, 3, 4, 3, 5, 4},
            {3, 2, 3, 4, 2, 3}, {3, 2, 3, 4, 4, 3},
            {3, 3, 3, 4, 3, 1}, {3, 3, 3, 4, 2, 2}, {3, 3, 3, 4, 4, 2},
            {3, 3, 3, 4, 3, 6}, {3, 3, 3, 4, 2, 5}, {3, 3, 3, 4, 4, 5}};
        Board board = board();
        synchronized (Emu.app()) {
            Emu.layout(board, Emu.NO_MOVES);
            assertTrue(board.isDeadlocked());
            for (int[] move : moves) {
                Emu.layout(board, Emu.NO_MOVES);
                levels(board, 7, move);
                // The laid pattern must not itself be a line, or the test would pass for the wrong
                // reason.
                assertEquals(0, board.markMatches());
                assertFalse(java.util.Arrays.toString(move), board.isDeadlocked());
            }
            Emu.layout(board, Emu.NO_MOVES);
            // On a board with no move, a single fixed-frame tile is still enough to avoid a
            // deadlock.
            board.tiles[5][5].setFixedFrame(true, 1);
            assertFalse("a special tile is a move", board.isDeadlocked());
        }
    }

    @Test
    public void applyGravityReportsClearedTilesAndDropsTheColumn() throws Exception {
        Board board = board();
        GameMode game = (GameMode) Emu.screen();
        synchronized (Emu.app()) {
            Emu.layout(board, Emu.NO_MOVES);
            // A copy, because applyGravity changes the field's own array, which is read again
            // below.
            int[] counts = ((int[]) Emu.get(game, "slotCounts")).clone();
            int score = (Integer) Emu.get(game, "score");
            // A spawnCount of 0 makes this the first clear of a chain, worth level * 30 for a run
            // of three.
            Emu.set(game, "spawnCount", 0);
            levels(board, 7, 4, 3, 4, 4, 4, 5);
            for (int y = 3; y <= 5; y++) {
                // Marks the three tiles in column 4, y 3..5, as cleared and held.
                board.tiles[4][y].startHold();
            }
            board.applyGravity();
            // The three cleared tiles were level 7, so slot 7 gains 3.
            counts[7] += 3;
            assertArrayEquals(counts, (int[]) Emu.get(game, "slotCounts"));
            assertEquals("one run of three", score + GameMode.level * 30, Emu.get(game, "score"));
            for (int y = 0; y < 8; y++) {
                Fighter tile = board.tiles[4][y];
                if (y >= 3 && y <= 5) {
                    // Column 4 of NO_MOVES held 4, 0 and 2 at y 0..2; they drop three rows to y
                    // 3..5.
                    assertEquals("fallen three", Emu.NO_MOVES[y - 3].charAt(4) - '0', tile.level);
                }
                // Every tile at y 0..5 moved and is left in state 22 with swingY -36; tiles below
                // y 5 stay in state 20 with swingY 0.
                assertEquals(y <= 5 ? 22 : 20, tile.state);
                assertEquals(y <= 5 ? -36 : 0, tile.swingY);
                // The three emptied top cells were refilled, so no tile has a negative level or is
                // still held.
                assertTrue(tile.level >= 0 && !tile.isHeld());
            }
        }
    }
}
