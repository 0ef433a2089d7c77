/*
 * Plays the game as a player would, through Emu.press and Emu.key on boards the tests lay out. It
 * covers swaps that clear or go back, special tiles, level and game ends, the no-move bonus, the
 * pause menu and the '#' dialogs. Steps run one update at a time, and each wait is a stepUntil on
 * the state or the board, so results do not depend on timing. Boards are changed only while
 * holding the app's lock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import Zane.ZK_StdApp;

/** The jobs of play, keyed as a player keys them, on boards the tests lay out. */
public class PlayJobsTest {
    /** NO_MOVES with one swap, (2,3) down, that lines up three 0s in row 3, and a spare move. */
    static final String[] ONE_SWAP = {
        "01234560",
        "34560123",
        "60123456",
        "00456012",
        "56012345",
        "12345601",
        "45601232",
        "01234220"};

    /**
     * The score is a private field, read through reflection.
     */
    private static int score(GameMode game) throws Exception {
        return (Integer) Emu.get(game, "score");
    }

    /**
     * A copy, since slotCounts is changed in place and the test compares before with after.
     */
    private static int[] counts(GameMode game) throws Exception {
        return ((int[]) Emu.get(game, "slotCounts")).clone();
    }

    /** Selects the tile at (x, y) and swaps it with the one below. */
    private static void swapDown(Board board, int x, int y) throws Exception {
        // The cursor moves under the lock, so no stepped update reads it halfway.
        synchronized (Emu.app()) {
            board.moveCursor(x, y);
        }
        // -5 selects the tile and -2 swaps it with the one below.
        Emu.press(-5);
        Emu.press(-2);
    }

    private static void energyOut(GameMode game) throws Exception {
        // With 1 energy left, the next update drains it to 0; play then ends in state 80 and moves
        // on to the result screen, state 100.
        Emu.set(game, "energy", 1);
        Emu.stepUntil("the result screen", () -> GameMode.state == 100);
    }

    @Test
    public void swapLiningUpThreeClearsThemAndOtherSwapsGoBack() throws Exception {
        GameMode game = Emu.game();
        Board board = Emu.board();
        synchronized (Emu.app()) {
            Emu.layout(board, ONE_SWAP);
            assertEquals(0, board.markMatches());
        }
        int score = score(game);
        int[] counts = counts(game);
        // (6,0) holds 6 and (6,1) holds 2, and swapping them makes no line.
        swapDown(board, 6, 0);
        // First wait for the swap itself, shown by the 2 at (6,0), then for it to undo.
        Emu.stepUntil("swapped", () -> board.tiles[6][0].level == 2);
        Emu.stepUntil("swapped back", () -> Emu.settled(board));
        assertEquals(6, board.tiles[6][0].level);
        assertEquals(2, board.tiles[6][1].level);
        assertEquals(score, score(game));

        // Moving the 0 at (2,4) up to (2,3) gives 0, 0, 0 at x 0..2 in row 3.
        swapDown(board, 2, 3);
        Emu.stepUntil("cleared and refilled", () -> Emu.settled(board));
        assertTrue(score(game) > score);
        assertEquals(counts[0] + 3, counts(game)[0]);
        for (int x = 0; x < 3; x++) {
            for (int y = 1; y <= 3; y++) {
                // Each tile above the cleared row falls one place, so y takes the level from
                // ONE_SWAP row y - 1.
                assertEquals("fallen", ONE_SWAP[y - 1].charAt(x) - '0', board.tiles[x][y].level);
            }
            // The top row's three empty cells are refilled.
            assertTrue("new", board.tiles[x][0].level >= 0);
        }
    }

    @Test
    public void selectedSpecialTileClearsEveryTileOfOneType() throws Exception {
        GameMode game = Emu.game();
        Board board = Emu.board();
        synchronized (Emu.app()) {
            Emu.layout(board, ONE_SWAP);
            // A special tile at (3,3) with the cursor on it, so select uses it instead of starting
            // a swap.
            board.tiles[3][3].setFixedFrame(true, 1);
            board.moveCursor(3, 3);
        }
        int[] counts = counts(game);
        Emu.press(-5);
        // One more update after the select's own lets the special tile take its type and hold the
        // others.
        Emu.step();
        Fighter special = board.tiles[3][3];
        assertFalse(special.fixedFrame);
        int held = 0;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                Fighter tile = board.tiles[x][y];
                // Exactly the tiles whose level matches the special tile's new level are held.
                assertEquals(tile.level == special.level, tile.isHeld());
                held += tile.isHeld() ? 1 : 0;
            }
        }
        assertTrue(held > 3);
        int type = special.level;
        Emu.stepUntil("cleared", () -> !board.tiles[3][3].isHeld());
        // Every held tile is counted for its type once the clear finishes.
        assertEquals(counts[type] + held, counts(game)[type]);
    }

    @Test
    public void cascadeWithEveryTypeAtTargetClearsTheLevel() throws Exception {
        GameMode game = Emu.game();
        Board board = Emu.board();
        int level = GameMode.level;
        synchronized (Emu.app()) {
            // the 6 at (0,2) falls onto the 6s at (0,4) and (0,5) once row 3 is cleared
            String[] rows = ONE_SWAP.clone();
            rows[4] = "66012345";
            rows[5] = "62345601";
            Emu.layout(board, rows);
            assertEquals(0, board.markMatches());
            int target = (Integer) Emu.get(game, "target");
            // Every slot already at the target, so the cascade that follows clears the level.
            java.util.Arrays.fill((int[]) Emu.get(game, "slotCounts"), target);
        }
        swapDown(board, 2, 3);
        // State 60 is the cascade, 70 the cleared level, and 30 play on the next level.
        Emu.stepUntil("the cascade", () -> GameMode.state == 60);
        Emu.stepUntil("the level is cleared", () -> GameMode.state == 70);
        Emu.stepUntil("the next level", () -> GameMode.state == 30);
        assertEquals(level + 1, GameMode.level);
        // The next level's target is the old level plus three.
        assertEquals(level + 3, Emu.get(game, "target"));
    }

    @Test
    public void clearingLevelTwelveWinsAndSelectOpensTheMenu() throws Exception {
        GameMode game = Emu.game();
        String[] texts = (String[]) Emu.get(Emu.app().gameCanvas, "spriteText");
        synchronized (Emu.app()) {
            // Level 12 in state 70 with phaseTick 0 puts the game at the end of the last level.
            GameMode.level = 12;
            GameMode.state = 70;
            Emu.set(game, "phaseTick", 0);
        }
        Emu.stepUntil("the win screen", () -> GameMode.state == 100);
        // On the win screen, sprite 20 shows GameMode.lines[0].
        assertEquals(GameMode.lines[0], texts[20]);
        // Select moves the result screen to its menu, state 110, and a second select starts a new
        // game.
        Emu.press(-5);
        assertEquals(110, GameMode.state);
        Emu.press(-5);
        Emu.stepUntil("a new game", () -> GameMode.state == 30);
        energyOut(game);
        // After a loss, sprite 20 no longer shows the win line.
        assertFalse("the next run's loss is no win", GameMode.lines[0].equals(texts[20]));
    }

    @Test
    public void noMoveLeftGivesBonusAndNewBoard() throws Exception {
        GameMode game = Emu.game();
        Board board = Emu.board();
        synchronized (Emu.app()) {
            Emu.layout(board, ONE_SWAP);
        }
        swapDown(board, 2, 3);
        // Wait until the swap's fall has begun in state 21, then lay NO_MOVES, so the board has no
        // move once it settles.
        Emu.stepUntil("falling", () -> board.tiles[0][3].state == 21);
        synchronized (Emu.app()) {
            Emu.layout(board, Emu.NO_MOVES);
        }
        int score = score(game);
        Emu.stepUntil("the bonus", () -> GameMode.state == 40);
        // The no-move bonus is level * 1000, given in state 40.
        assertEquals(score + GameMode.level * 1000, score(game));
        Emu.stepUntil("a new board", () -> GameMode.state == 30 && Emu.settled(board));
        boolean same = true;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                same &= board.tiles[x][y].level == Emu.NO_MOVES[y].charAt(x) - '0';
            }
        }
        // The board was dealt anew: it differs from NO_MOVES and has no line yet.
        assertFalse(same);
        assertEquals(0, board.markMatches());
    }

    @Test
    public void energyOutEndsTheGameThenRetryOrBack() throws Exception {
        ZK_StdApp app = Emu.app();
        GameMode game = Emu.game();
        energyOut(game);
        // On the result screen, image 0 is 176 wide.
        assertEquals("the result screen's art", app.images[0].getWidth(), 176);
        Emu.press(-5);
        assertEquals(110, GameMode.state);
        // Sprite 20 carries the caption of the menu's first entry.
        assertEquals("重试  >>", ((String[]) Emu.get(app.gameCanvas, "spriteText"))[20]);
        // Right from entry 0 goes straight to 2.
        Emu.press(-4);
        assertEquals("the middle entry is skipped", 2, GameMode.menuIndex);
        // Left back to 0, then select replays on the same GameMode object with the score reset to
        // 0.
        Emu.press(-3);
        Emu.press(-5);
        Emu.stepUntil("a new game", () -> GameMode.state == 30);
        assertSame(game, Emu.screen());
        assertEquals(0, Emu.get(game, "score"));

        // A second loss, then right to entry 2 and select, goes back to the title.
        energyOut(game);
        Emu.press(-5);
        Emu.press(-4);
        Emu.press(-5);
        Emu.stepUntil("the title", () -> TitleMode.loadPhase == 30);
        // On the title only sprite 10, the menu caption, has type 1; every other sprite from 1 up
        // has type -1.
        int[] types = (int[]) Emu.get(app.gameCanvas, "spriteType");
        for (int i = 1; i < types.length; i++) {
            assertEquals("sprite " + i, i == 10 ? 1 : -1, types[i]);
        }
    }

    @Test
    public void leftSoftKeyOpensThePauseMenu() throws Exception {
        ZK_StdApp app = Emu.app();
        AnimalGameCanvas canvas = app.gameCanvas;
        Emu.game();
        // Emu.game left the canvas paused, so it is unpaused for -6 to take effect.
        canvas.paused = false;
        // The left soft key opens screen 500, pausing play; -7 closes it and unpauses.
        Emu.key(-6);
        assertEquals(500, canvas.screen);
        assertTrue(canvas.paused);
        Emu.key(-7);
        assertTrue(canvas.screen == 0 && !canvas.paused);
        // Held again, because -7 unpaused the tick thread.
        Emu.hold();
        assertEquals(30, GameMode.state);

        Emu.key(-6);
        // Entry 0 of the pause menu opens help, screen 400. The change comes from the tick thread,
        // so it is awaited instead of stepped.
        canvas.menuIndex = 0;
        Emu.key(-5);
        Emu.await("help", () -> canvas.screen == 400);
        Emu.key(-7);
        assertTrue(canvas.screen == 0 && !canvas.paused);
        Emu.hold();

        Emu.key(-6);
        canvas.menuIndex = 0;
        // Down once to entry 1 goes back to the title.
        Emu.key(-2);
        Emu.key(-5);
        Emu.await("the title", () -> Emu.screen() instanceof TitleMode && canvas.screen == 0);
        Emu.hold();

        // Down twice to entry 2 exits the MIDlet, so the next app() starts a new one.
        Emu.game();
        canvas.paused = false;
        Emu.key(-6);
        canvas.menuIndex = 0;
        Emu.key(-2);
        Emu.key(-2);
        Emu.key(-5);
        Emu.await("exit", () -> MIDletBridge.getCurrentMIDlet() != app);
    }

    @Test
    public void hashInPlayAsksToGoBackToTheTitle() throws Exception {
        Emu.game();
        ZK_StdApp app = Emu.app();
        // In play the '#' dialog shows title texts2[24], question texts2[19..21] and buttons
        // texts2[7], blank and texts2[6]; a second '#' keeps play going.
        Emu.hashAsksThenHashResumes(24, 19, app.texts2[7], "", app.texts2[6]);
        assertEquals(30, GameMode.state);
        Emu.step();
        assertTrue(Emu.screen() instanceof GameMode);
        // '#' then '*' (key 42) leaves play for the title.
        Emu.press(35);
        Emu.press(42);
        Emu.step();
        assertTrue(Emu.screen() instanceof TitleMode);
    }

    @Test
    public void hashAfterGameOverAsksToRestart() throws Exception {
        energyOut(Emu.game());
        ZK_StdApp app = Emu.app();
        // After game over the '#' dialog uses texts2[11] and texts2[37..39]; '#' then select goes
        // to the title.
        Emu.hashAsksThenHashResumes(11, 37, "", app.texts2[12], app.texts2[13]);
        assertEquals(100, GameMode.state);
        Emu.press(35);
        Emu.press(-5);
        Emu.step();
        assertTrue(Emu.screen() instanceof TitleMode);
    }
}
