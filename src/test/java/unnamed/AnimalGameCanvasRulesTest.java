/*
 * Checks AnimalGameCanvas's dirty-rectangle bookkeeping and the width of a string sprite, on a
 * fresh canvas so the running app's own drawing does not add entries. place sets a sprite's
 * position and size while it is hidden. dirty reads the four parallel side arrays back through
 * reflection as one flat list. The first test builds up the sprites and empties the list with
 * flushDisplay, then marks sprites dirty with setColor and compares the list after each step.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import Zane.ZK_StdApp;

/** The dirty-rectangle list and the width of a digit string, on a canvas of its own. */
public class AnimalGameCanvasRulesTest {
    /**
     * Set anew by each test; neither test shares its canvas.
     */
    private AnimalGameCanvas canvas;

    /** Moves sprite i to x, y with size w, h; the dirty list is emptied afterwards by the caller. */
    private void place(int i, int x, int y, int w, int h) {
        canvas.setVisible(i, false);
        canvas.setPosition(i, x, y);
        canvas.setSize(i, w, h);
        canvas.setVisible(i, true);
    }

    /** The dirty list's entries as left, top, right, bottom. */
    private int[] dirty() throws Exception {
        int[][] sides = {(int[]) Emu.get(canvas, "dirtyLeft"), (int[]) Emu.get(canvas, "dirtyTop"),
            (int[]) Emu.get(canvas, "dirtyRight"), (int[]) Emu.get(canvas, "dirtyBottom")};
        int n = 0;
        // The list ends at the first entry whose left side is -99999 or lower.
        while (sides[0][n] > -99999) {
            n++;
        }
        int[] list = new int[n * 4];
        for (int i = 0; i < list.length; i++) {
            // Entries are laid out in groups of four sides; for example index 5 is side 5 % 4 = 1,
            // the top, of entry 5 / 4 = 1.
            list[i] = sides[i % 4][i / 4];
        }
        return list;
    }

    @Test
    public void dirtyListSkipsCoveredMergesCoveringAndFallsBackToFullScreen() throws Exception {
        canvas = new AnimalGameCanvas(Emu.app());
        place(1, 0, 0, 10, 10);
        place(2, 2, 2, 4, 4);
        place(3, 20, 20, 5, 5);
        place(4, 0, 0, 30, 30);
        // 61 small 5x5 sprites on a grid with 5 columns 40 apart and rows 12 apart, so no two
        // overlap.
        for (int i = 0; i < 61; i++) {
            place(10 + i, 40 * (i % 5), 12 * (i / 5), 5, 5);
        }
        // Empties the dirty list that the place calls filled, so only the setColor calls below are
        // counted.
        canvas.flushDisplay(false);
        canvas.setColor(1, 0, 0, 0);
        canvas.setColor(2, 0, 0, 0);
        // Sprite 2 spans 2..5, inside sprite 1's 0..9, so it adds no entry; right and bottom are
        // inclusive, 0 + 10 - 1 = 9.
        assertArrayEquals("covered", new int[] {0, 0, 9, 9}, dirty());
        canvas.setColor(3, 0, 0, 0);
        canvas.setColor(4, 0, 0, 0);
        // Sprite 3 at 20..24 is added first; sprite 4 at 0..29 covers both entries, which merge
        // into one.
        assertArrayEquals("covering", new int[] {0, 0, 29, 29}, dirty());
        canvas.flushDisplay(false);
        for (int i = 0; i < 61; i++) {
            canvas.setColor(10 + i, 0, 0, 0);
        }
        // Sixty-one separate rectangles are more than the list holds, so it falls back to one
        // entry spanning -9999 to 9999.
        assertArrayEquals("full", new int[] {-9999, -9999, 9999, 9999}, dirty());
    }

    @Test
    public void stringSpriteWidthHasGapsOnlyBetweenGlyphs() throws Exception {
        ZK_StdApp app = Emu.app();
        canvas = new AnimalGameCanvas(app);
        // Sprite 5 shows "1-2" in image 50's glyphs with a gap of 2.
        canvas.setStringSprite(5, 50, 2, "1-2");
        int glyph = app.getImageWidth(50);
        // Three glyphs have two gaps between them and none at the ends; with 8-wide glyphs that
        // would be 3 * 8 + 2 * 2 = 28.
        assertEquals(3 * glyph + 2 * 2, ((int[]) Emu.get(canvas, "spritePendingW"))[5]);
        assertEquals(app.getImageHeight(50), ((int[]) Emu.get(canvas, "spritePendingH"))[5]);
    }
}
