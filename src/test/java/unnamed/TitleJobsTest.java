/*
 * Drives the splash, the title menu and its entries (help, about, exit and the '#' dialog) as a
 * player keys them. Each test starts from Emu.title, which leaves the menu at index 0. It checks
 * TitleMode.menuIndex, the canvas's screen field and the caption in sprite 10. Overlay screens are
 * closed with -7 and a step before the menu takes keys again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

import Zane.ZK_StdApp;

/** The jobs of the start and the title menu, keyed as a player keys them. */
public class TitleJobsTest {
    private static String menuText() throws Exception {
        // Sprite 10 shows the caption of the selected menu entry.
        return ((String[]) Emu.get(Emu.app().gameCanvas, "spriteText"))[10];
    }

    @Test
    public void startShowsSplashThenTitleMenu() throws Exception {
        ZK_StdApp app = Emu.app();
        Emu.title();
        // splashStage 6 means both splash images were shown before the menu.
        assertEquals("past both splash images", 6, app.gameCanvas.splashStage);
        // texts2[49] is the caption of the first entry, and sprite 10 shows that same caption.
        assertEquals("开始游戏", app.texts2[49]);
        assertNotNull("the title's background", app.images[0]);
        assertEquals("开始游戏", menuText());
        // The text table holds 55 lines, and the return counts no empty padding slots out of the
        // 100 offered.
        assertEquals("the text table's lines, and no padding", 55, app.loadText(0, new String[100]));
        List<String> softKeys = new ArrayList<String>();
        // The soft-key labels are read from the canvas's UI commands, in order.
        for (Object command : ((DisplayableUI) Emu.get(app.gameCanvas, "ui")).getCommandsUI()) {
            softKeys.add(((CommandUI) command).getCommand().getLabel());
        }
        assertEquals(Arrays.asList(app.texts2[1], app.texts2[0], ""), softKeys);
    }

    @Test
    public void rightAndLeftStepThroughTheMenu() throws Exception {
        ZK_StdApp app = Emu.app();
        Emu.title();
        // Right steps 0 to 1, then skips 2 and 3 to 4, then stops at 5. The caption is always
        // texts2[49 + index].
        int[] right = {1, 4, 5, 5};
        for (int i = 0; i < right.length; i++) {
            Emu.press(-4);
            assertEquals(right[i], TitleMode.menuIndex);
            assertEquals(app.texts2[49 + right[i]], menuText());
        }
        // Left retraces 4, 1, 0 and stays at 0.
        int[] left = {4, 1, 0, 0};
        for (int i = 0; i < left.length; i++) {
            Emu.press(-3);
            assertEquals(left[i], TitleMode.menuIndex);
        }
        assertEquals("开始游戏", menuText());
    }

    @Test
    public void helpPagesCycleAndRightSoftKeyReturns() throws Exception {
        ZK_StdApp app = Emu.app();
        Emu.title();
        Emu.press(-4);
        // Select on entry 1 opens help, screen 400.
        Emu.press(-5);
        assertEquals(400, app.gameCanvas.screen);
        // Down steps the help pages 1, 2, 0, wrapping past the last page.
        int[] pages = {1, 2, 0};
        for (int i = 0; i < pages.length; i++) {
            Emu.key(-2);
            assertEquals(pages[i], Emu.get(app.gameCanvas, "helpPage"));
        }
        // Up from page 0 wraps back to page 2.
        Emu.key(-1);
        assertEquals(2, Emu.get(app.gameCanvas, "helpPage"));
        Emu.key(-7);
        // The step after -7 lets the canvas return to screen 0.
        Emu.step();
        assertEquals(0, app.gameCanvas.screen);
        assertEquals("游戏帮助", menuText());
        Emu.press(-4);
        // Right from entry 1 goes to 4, so the menu gets keys again after help.
        assertEquals("keys reach the menu again", 4, TitleMode.menuIndex);
    }

    @Test
    public void aboutOpensAndReturns() throws Exception {
        ZK_StdApp app = Emu.app();
        Emu.title();
        Emu.press(-4);
        // Two rights go from 0 to 4, and select opens screen 300.
        Emu.press(-4);
        Emu.press(-5);
        assertEquals(300, app.gameCanvas.screen);
        Emu.key(-7);
        Emu.step();
        assertEquals(0, app.gameCanvas.screen);
        assertEquals("关于", menuText());
    }

    @Test
    public void exitFromTheMenu() throws Exception {
        ZK_StdApp app = Emu.app();
        Emu.title();
        // Three rights go 0 to 1 to 4 to 5, the last entry, and select exits the MIDlet.
        for (int i = 0; i < 3; i++) {
            Emu.press(-4);
        }
        assertEquals("退出游戏", menuText());
        Emu.press(-5);
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void hashAsksToExitHashResumesSelectExits() throws Exception {
        ZK_StdApp app = Emu.app();
        Emu.title();
        // On the title the '#' dialog uses texts2[11] and texts2[16..18], and a second '#'
        // resumes.
        Emu.hashAsksThenHashResumes(11, 16, "", app.texts2[12], app.texts2[13]);
        // After the dialog, ZK_StdApp.state is 20.
        assertEquals(20, ZK_StdApp.state);
        Emu.press(-4);
        assertEquals("the menu has the keys again", 1, TitleMode.menuIndex);
        // '#' then select exits the MIDlet.
        Emu.press(35);
        Emu.press(-5);
        Emu.step();
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }
}
