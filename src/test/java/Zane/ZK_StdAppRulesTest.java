/*
 * Checks, over the title menu, which keys answer each ZK_StdApp dialog type and what closeDialog
 * then returns. The answer helper shows a dialog, feeds it the keys it must ignore, then a release
 * and a press of the answering key. It checks closeDialog after each one. All of this runs while
 * holding the app's lock, so no stepped update runs in the middle.
 */
package Zane;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.Emu;
import unnamed.TitleMode;

/** closeDialog and handleEvent's keys for each dialog type, over the title menu. */
public class ZK_StdAppRulesTest {
    /**
     * closeDialog gives -1 while no answer has been made. A key sent with second argument 1 is a
     * release, which never answers, and only the press with 0 gives the result. The last check
     * confirms the dialog is gone, meaning menuMode is no longer 10.
     */
    private static void answer(ZK_StdApp app, int type, int[] ignored, int key, int result) throws Exception {
        app.showDialog("", "", "", type);
        for (int k : ignored) {
            app.handleEvent(k, 0);
            assertEquals("type " + type + " ignores " + k, -1, app.closeDialog());
        }
        app.handleEvent(key, 1);
        assertEquals("a release answers nothing", -1, app.closeDialog());
        app.handleEvent(key, 0);
        assertEquals("type " + type + " key " + key, result, app.closeDialog());
        assertEquals(false, Emu.dialog());
    }

    @Test
    public void eachDialogTypeAnswersItsOwnKeys() throws Exception {
        Emu.title();
        ZK_StdApp app = Emu.app();
        synchronized (app) {
            // Type 1 is answered only by key 20, with 0.
            answer(app, 1, new int[] {41, 40, 33}, 20, 0);
            // Type 3 gives 1 for key 41 and 0 for key 20; keys 40 and 33 leave it open.
            answer(app, 3, new int[] {40, 33}, 41, 1);
            answer(app, 3, new int[] {}, 20, 0);
            // Type 5 gives 1 for key 40 and 0 for key 41; keys 20 and 33 leave it open.
            answer(app, 5, new int[] {20, 33}, 40, 1);
            answer(app, 5, new int[] {}, 41, 0);
            app.showDialog("", "", "", 4);
            // Type 4 needs no key and answers 0 on the first closeDialog.
            assertEquals("a waiting dialog closes at once", 0, app.closeDialog());
            // Emu.title left the menu at index 0, so an unchanged index shows the dialogs kept
            // every key to themselves.
            assertEquals("no key reached the menu", 0, TitleMode.menuIndex);
        }
    }
}
