/*
 * A single shared MIDlet runs for every test. app starts it once and hold stops the tick thread,
 * and from then on step and stepUntil call update while holding the app's lock. key and press feed
 * the canvas the same key events a device sends. title and game bring the app to a known screen,
 * restarting it when a dialog or an overlay screen is up. get and set reach private fields by
 * reflection, searching the superclasses as well.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import Zane.ZK_StdApp;

/**
 * Runs the MIDlet in MicroEmulator, headless and in the tests' own process, and shares it. Once
 * the title is up the tick thread is held (the canvas is paused) and the tests step the app's own
 * update themselves, so that a run does not depend on timing.
 */
public final class Emu {
    /**
     * Kept across test classes in the same JVM; app() replaces it once the MIDlet has exited.
     */
    private static ZK_StdApp app;

    private Emu() {
    }

    /** The running MIDlet, started anew when there is none (or it has exited). */
    public static ZK_StdApp app() throws Exception {
        // A MIDlet that has called notifyDestroyed is no longer current, so a new one is started.
        if (app == null || MIDletBridge.getCurrentMIDlet() != app) {
            // as in a new process: a canvas shown during play opens the pause menu
            GameMode.state = 0;
            // Runs with an in-memory record store, the system class loader and a 176 x 208 screen.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "176", "208", "Zane.ZK_StdApp"});
            // Polled in real time, because the tick thread is not held yet and runs the start-up
            // itself.
            await("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof ZK_StdApp);
            app = (ZK_StdApp) MIDletBridge.getCurrentMIDlet();
            await("the title menu", () -> screen() instanceof TitleMode && TitleMode.loadPhase == 30);
        }
        hold();
        return app;
    }

    /** Stops the tick thread's updates; step() runs them from here on. */
    public static void hold() throws Exception {
        // Already held: returns at once, without the sleep below.
        if (app.gameCanvas.paused) {
            return;
        }
        // Setting paused under the app's lock means no update that takes the same lock is partway
        // through while the flag changes.
        synchronized (app) {
            app.gameCanvas.paused = true;
        }
        // an update that had already passed the paused check runs to its end
        Thread.sleep(120);
    }

    public static void step() {
        synchronized (app) {
            app.update();
        }
    }

    /** Steps until the condition holds, checked after each step. */
    public static void stepUntil(String what, Callable<Boolean> condition) throws Exception {
        // Up to 3000 steps, with the condition checked under the app's lock after each one, then
        // the test fails with what.
        for (int i = 0; i < 3000; i++) {
            step();
            synchronized (app) {
                if (condition.call()) {
                    return;
                }
            }
            // A short pause between steps.
            Thread.sleep(2);
        }
        throw new AssertionError("never happened: " + what);
    }

    /** Waits up to 20 seconds, without stepping, for the condition. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // Only waits and never steps, so it is for changes other threads make, such as the MIDlet
        // starting or the canvas acting on a key.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key on the game canvas as the device does. */
    public static void key(int code) throws Exception {
        // Press and release together, as a device does. Tests that need a release on its own call
        // handleEvent instead.
        app.gameCanvas.keyPressed(code);
        app.gameCanvas.keyReleased(code);
    }

    /** Presses a key and runs one update, which dispatches it. */
    public static void press(int code) throws Exception {
        key(code);
        // The update after the key event dispatches it, so the key's effect is visible when press
        // returns.
        step();
    }

    public static GameScene screen() throws Exception {
        return (GameScene) get(app, "currentScreen");
    }

    /** True while ZK_StdApp shows a dialog. */
    public static boolean dialog() throws Exception {
        // menuMode 10 is the value ZK_StdApp holds while a dialog is up.
        return ((Integer) get(app, "menuMode")) == 10;
    }

    /** The strings that one paint of the app draws. */
    public static List<String> drawn() {
        final List<String> texts = new ArrayList<String>();
        synchronized (app) {
            // Records only drawString, in call order.
            app.paint(new Graphics() {
                public void drawString(String s, int x, int y, int anchor) {
                    texts.add(s);
                }
            });
        }
        return texts;
    }

    /**
     * '#' shows a dialog drawing its title, the question texts2[question..question+2] and the
     * captions of its three buttons; '#' again closes it.
     */
    public static void hashAsksThenHashResumes(int title, int question, String... captions) throws Exception {
        // 35 is the '#' key code.
        press(35);
        List<String> expected = new ArrayList<String>(java.util.Arrays.asList(app.texts2[title],
                app.texts2[question], app.texts2[question + 1], app.texts2[question + 2]));
        expected.addAll(java.util.Arrays.asList(captions));
        // The drawn strings must match exactly and in order: title, three question lines, then the
        // three captions.
        if (!drawn().equals(expected)) {
            throw new AssertionError("the dialog draws " + drawn());
        }
        press(35);
        // A further update after the closing '#' lets the dialog go before dialog() is checked.
        step();
        if (dialog()) {
            throw new AssertionError("the dialog stays");
        }
    }

    /** The title menu, loaded, on its first entry. */
    public static TitleMode title() throws Exception {
        app();
        // A dialog, or a canvas screen other than 0 such as the pause or help screen, leaves the
        // app in a state that is hard to undo, so the MIDlet is restarted.
        if (dialog() || app.gameCanvas.screen != 0) {
            app.notifyDestroyed();
            app();
        }
        if (!(screen() instanceof TitleMode)) {
            synchronized (app) {
                // Shown under the app's lock so no stepped update sees the screen change halfway.
                app.showScreen(new TitleMode());
            }
        }
        stepUntil("the title menu", () -> TitleMode.loadPhase == 30);
        // Left steps the menu back to its first entry, so each test starts at index 0.
        while (TitleMode.menuIndex > 0) {
            press(-3);
        }
        return (TitleMode) screen();
    }

    /** A game in play, entered from the title menu, with a full energy bar and no special tile due. */
    public static GameMode game() throws Exception {
        app();
        // Any other screen, any state but play (30), an open dialog or an overlay screen means a
        // fresh game is started from the title menu.
        if (!(screen() instanceof GameMode) || GameMode.state != 30 || dialog()
                || app.gameCanvas.screen != 0) {
            title();
            // Select on the first title entry starts a game.
            press(-5);
        }
        // Waits for state 30 with every tile idle, so a test's layout is not undone by tiles still
        // falling.
        stepUntil("play on a settled board", () -> GameMode.state == 30 && settled(board()));
        GameMode game = (GameMode) screen();
        set(game, "energy", 2000);
        set(game, "countdown", 100000);
        return game;
    }

    public static Board board() throws Exception {
        return (Board) get(screen(), "board");
    }

    /** Every tile idle and the board not animating. */
    public static boolean settled(Board board) throws Exception {
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                if (!board.tiles[x][y].isIdle()) {
                    return false;
                }
            }
        }
        // Idle tiles are not enough; the board's own animating flag must also be clear.
        return !((Boolean) get(board, "animating"));
    }

    /** Sets the tiles' levels from rows of digits, rows[y].charAt(x); no tile stays fixed-frame. */
    public static void layout(Board board, String... rows) {
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                Fighter tile = board.tiles[x][y];
                // Fixed frame is cleared first, so each tile keeps only the level the rows give
                // it.
                if (tile.fixedFrame) {
                    tile.setFixedFrame(false, 1);
                }
                // Each digit character becomes a level, for example '5' - '0' = 5.
                tile.setLevel(rows[y].charAt(x) - '0');
            }
        }
    }

    /** A board with no line and no move: level (x + 3y) mod 7. */
    public static final String[] NO_MOVES = {
        "01234560",
        "34560123",
        "60123456",
        "23456012",
        "56012345",
        "12345601",
        "45601234",
        "01234560"};

    public static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }

    /**
     * Looks first in the class itself, then in each superclass in turn. A name found nowhere ends
     * in an exception once the search runs past Object.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            return field(type.getSuperclass(), name);
        }
    }
}
