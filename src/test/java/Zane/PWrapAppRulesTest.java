/*
 * Checks the rules under PWrapApp's helpers and ZK_StdApp's key and item handling, all on the one
 * shared MIDlet that Emu starts. It covers leading-digit parsing, line splitting, the bounded key
 * queue, key-code mapping and the progress count of pending item loads. Tests that touch the app's
 * queue or items lock on the app, the same lock Emu.step takes around update, so no stepped update
 * runs in between.
 */
package Zane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import unnamed.Emu;
import unnamed.GameMode;

/** The rules PWrapApp's jobs rest on, in the running MIDlet. */
public class PWrapAppRulesTest {
    @Test
    public void parseLeadingIntReadsTheLeadingDigits() {
        // Leading zeros add nothing and parsing stops at the first non-digit, so "0042x" reads as
        // 42.
        assertEquals(42, PWrapApp.parseLeadingInt("0042x"));
        assertEquals(7, PWrapApp.parseLeadingInt("007"));
        assertEquals(12, PWrapApp.parseLeadingInt("12ab3"));
        // A string that does not begin with a digit, or an empty string, gives 0.
        assertEquals(0, PWrapApp.parseLeadingInt("x1"));
        assertEquals(0, PWrapApp.parseLeadingInt(""));
    }

    @Test
    public void splitLinesTakesCrLfFirstThenCrThenLf() throws Exception {
        ZK_StdApp app = Emu.app();
        String[] lines = new String[5];
        // Four lines fill four of the five slots, and the unused fifth slot stays null.
        assertEquals(4, app.splitLines("a\r\nb\rc\nd", lines));
        assertArrayEquals(new String[] {"a", "b", "c", "d", null}, lines);
        lines = new String[5];
        // The CRLF separator is tried over the whole string first, so "x\ny\r\nz" splits only at
        // the CRLF and the LF stays inside the first line.
        assertEquals("a CRLF further on wins over a LF", 2, app.splitLines("x\ny\r\nz", lines));
        assertEquals("x\ny", lines[0]);
        // Three lines into a two-slot array give 0 rather than 2.
        assertEquals("every slot filled", 0, app.splitLines("1\r\n2\r\n3", new String[2]));
    }

    @Test
    public void theKeyQueueKeepsTheNewestEight() throws Exception {
        ZK_StdApp app = Emu.app();
        synchronized (app) {
            // Starts from an empty queue, so the counts below see only this test's events.
            app.clearEvents();
            // Code -1 is not queued, so the next dispatch has nothing to handle and returns false.
            app.queueEvent(-1, 0);
            assertFalse("an unmapped key is not queued", app.dispatchEvent());
            // Ten events, carrying 0 to 9 as their second value, go into a queue that keeps eight.
            for (int i = 0; i < 10; i++) {
                app.queueEvent(99, i);
            }
            int[][] queue = (int[][]) Emu.get(app, "eventQueue");
            // The head slot holds the oldest event kept; 0 and 1 were dropped, so its second value
            // is 2.
            assertEquals("the oldest two dropped", 2, queue[(Integer) Emu.get(app, "queueHead")][1]);
            int handled = 0;
            // dispatchEvent returns true once for each event it handles, so the loop counts the
            // queue down to empty.
            while (app.dispatchEvent()) {
                handled++;
            }
            assertEquals(8, handled);
        }
    }

    @Test
    public void mapKeyGivesGameKeys() throws Exception {
        ZK_StdApp app = Emu.app();
        // Each pair is a device key code and the game key it should map to: digit keys 2, 8, 4, 6
        // and 5 and the arrow and select codes share the same game keys, '#' and '*' get their
        // own, and digit key 1 is unmapped.
        int[][] map = {{50, 30}, {56, 31}, {52, 32}, {54, 33}, {53, 20}, {35, 41}, {42, 40},
            {-1, 30}, {-2, 31}, {-3, 32}, {-4, 33}, {-5, 20}, {-6, 20}, {49, -1}};
        for (int[] m : map) {
            assertEquals("key " + m[0], m[1], app.mapKey(m[0]));
        }
        // GameMode.state is static and shared with every other test, so it is saved here and put
        // back afterwards.
        int state = GameMode.state;
        GameMode.state = 30;
        app.gameCanvas.displayMode = 0;
        // In play (state 30) with displayMode 0, the left soft key maps to -1 instead of 20.
        assertEquals("left soft key in play, off the game screen", -1, app.mapKey(-6));
        GameMode.state = state;
    }

    @Test
    public void progressCountsOnlyRealChanges() throws Exception {
        ZK_StdApp app = Emu.app();
        synchronized (app) {
            // Setting an item to -1 here adds nothing to the progress count.
            app.setItem(130, -1);
            assertEquals("nothing counted", 0, app.getProgress());
            for (int i = 130; i < 134; i++) {
                app.setItem(i, 230);
            }
            // Slot 130 is asked for 230 a second time; progress stays 0 until the pending items
            // are loaded.
            app.setItem(130, 230);
            assertEquals(0, app.getProgress());
            app.loadPendingItems();
            // Four distinct slots were requested and the repeat for 130 adds nothing, so the load
            // reports 100.
            assertEquals("a request made twice counts once", 100, app.getProgress());
            // The four slots go back to -1 and that change is loaded too.
            for (int i = 130; i < 134; i++) {
                app.setItem(i, -1);
            }
            app.loadPendingItems();
        }
    }
}
