/*
 * Checks GameMode's scoring, energy drain and special-tile countdown in a game in play. The tests
 * set private fields through Emu.set and change the static level, putting it back at the end. The
 * line-match and countdown tests run while holding the app's lock, while the energy test steps one
 * update at a time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules GameMode's jobs rest on, in a running game. */
public class GameModeRulesTest {
    /**
     * The score is a private field, read through reflection.
     */
    private static int score(GameMode game) throws Exception {
        return (Integer) Emu.get(game, "score");
    }

    @Test
    public void lineMatchPointsGrowWithChainAndRunAndDoubleForTheBonusType() throws Exception {
        GameMode game = Emu.game();
        int level = GameMode.level;
        synchronized (Emu.app()) {
            // Level 2, bonus type 5 and spawnCount 0, the first clear of a chain, fix the points
            // below.
            GameMode.level = 2;
            Emu.set(game, "bonusSlot", 5);
            Emu.set(game, "spawnCount", 0);
            int score = score(game);
            // A run of four of type 1 scores level * 30 * 2 = 2 * 30 * 2 = 120.
            game.onLineMatch(0, 0, 4, 1);
            assertEquals("run of four", score += 2 * 30 * 2, score(game));
            // The same run of type 5, the bonus type, scores twice that, 240.
            game.onLineMatch(0, 0, 4, 5);
            assertEquals("bonus type", score += 2 * 30 * 2 * 2, score(game));
            // spawnCount 1 makes the next match the second of a chain; a run of three then scores
            // 2 * 30 * 2 = 120, the same as a first run of four.
            Emu.set(game, "spawnCount", 1);
            game.onLineMatch(0, 0, 3, 1);
            assertEquals("second of a chain", score += 2 * 30 * 2, score(game));
            GameMode.level = level;
        }
    }

    @Test
    public void energyDrainsFasterAboveTwoHundredAndRunningOutEndsPlay() throws Exception {
        GameMode game = Emu.game();
        int level = GameMode.level;
        GameMode.level = 1;
        // At level 1 one update takes 300 down to 292, a drain of 8 above 200.
        Emu.set(game, "energy", 300);
        Emu.step();
        assertEquals(292, Emu.get(game, "energy"));
        // At 150 the drain is 4 per update, and play continues in state 30.
        Emu.set(game, "energy", 150);
        Emu.step();
        assertEquals(146, Emu.get(game, "energy"));
        assertEquals(30, GameMode.state);
        // A drain of 4 from 3 stops at 0, not -1, and the state becomes 80.
        Emu.set(game, "energy", 3);
        Emu.step();
        assertEquals(0, Emu.get(game, "energy"));
        assertEquals(80, GameMode.state);
        GameMode.level = level;
    }

    @Test
    public void countdownGivesASpecialTileAndStartsAgain() throws Exception {
        GameMode game = Emu.game();
        Board board = Emu.board();
        synchronized (Emu.app()) {
            // A countdown of 2 means the next pick is due for a special tile.
            Emu.set(game, "countdown", 2);
            assertTrue(game.pickTile(false) >= 0);
            Fighter tile = board.tiles[0][0];
            // The tile that is handed out is fixed-frame at level 0, and the countdown restarts
            // somewhere in 60..79.
            board.assignNewType(tile, false);
            assertTrue(tile.fixedFrame && tile.level == 0);
            int countdown = (Integer) Emu.get(game, "countdown");
            assertTrue(countdown >= 60 && countdown < 80);
        }
    }
}
