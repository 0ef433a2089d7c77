/*
 * Runs a MIDlet game and leaves screens, setup and per-tick logic to subclasses through
 * showScreen, initGame, update and render. startApp builds a font table by pixel height, creates
 * the canvas and calls initGame. startLoop starts a thread that calls update under the lock on
 * this and repaints when asked; paint lends the Graphics to render only for that call. Keys are
 * mapped by mapKey, stored by queueEvent in a small ring buffer and passed one at a time to
 * handleEvent by dispatchEvent. Image slots are requested with setItem and loaded by
 * loadPendingItems, which updates the counters that getProgress reads.
 */
package Zane;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScene;
import unnamed.GameMode;
import unnamed.AnimalGameCanvas;

public abstract class PWrapApp extends MIDlet implements Runnable {
    public AnimalGameCanvas gameCanvas;
    public int screenWidth;
    public int screenHeight;
    /**
     * offsetX and offsetY are added to every x and y that the drawing helpers pass to Graphics.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Starts at -1. startApp sets it to 12 before any paint, and paint reapplies fonts[fontIndex]
     * on every call.
     */
    private int fontIndex = -1;
    public boolean active = true;
    public boolean ready = true;
    /**
     * A ring of 10 key and action pairs between queueTail, where queueEvent writes, and queueHead,
     * where dispatchEvent reads. Both are guarded by the array's own lock, not by this.
     */
    private int[][] eventQueue = new int[10][2];
    private int queueHead = 0;
    private int queueTail = 0;
    private boolean repaintPending = false;
    private boolean fullRepaint = false;
    public int nextScreen;
    public int screenId;
    /**
     * One row per image slot: the wanted image number and the loaded one. A value of -1 means no
     * image, and startApp sets both columns to -1.
     */
    private int[][] itemStates = new int[150][2];
    private int itemTotal;
    private int itemDone;
    public Graphics graphics;
    /**
     * Indexed by font pixel height from 0 to 32, so a caller can ask for a height and get the
     * largest font that fits.
     */
    public Font[] fonts = new Font[33];
    public Image[] images = new Image[150];
    /**
     * -1 means the loop thread has not been started. startLoop uses this to start the thread only
     * once.
     */
    private int tickPeriod = -1;
    private long lastTickTime;
    private Random random = new Random();
    private Display display = null;
    private Command[] commands = new Command[3];
    public String[] texts;
    public String title;
    public String[] lines = new String[5];
    public Image backgroundImage;

    public abstract void showScreen(GameScene scene);
    public abstract void initGame();
    public abstract void update();
    public abstract void render(boolean full);

    /**
     * Does nothing by default. dispatchEvent calls it while holding the queue lock.
     */
    public void handleEvent(int key, int action) {
    }

    public int getLayout(int which) {
        return 0;
    }

    /**
     * screenId is -1 until the canvas sets it, which lets getScreenId callers wait for the switch.
     * With synced true the canvas's run executes on the caller's thread and returns when it
     * finishes.
     */
    public final void setScreen(int newScreen, boolean synced) {
        nextScreen = newScreen;
        screenId = -1;
        if (!synced) {
            Thread thread = new Thread(gameCanvas);
            thread.start();
        } else {
            gameCanvas.run();
        }
    }

    public final int getScreenId() {
        synchronized (this) {
            return screenId;
        }
    }

    /**
     * Column 0 is the wanted image and column 1 the loaded one. Only a real change is counted, and
     * only once while it waits; once every earlier request is done the counters restart from zero.
     */
    public final void setItem(int index, int value) {
        if (itemTotal == itemDone) {
            itemTotal = 0;
            itemDone = 0;
        }
        if (itemStates[index][1] != value && itemStates[index][0] != value) {
            itemStates[index][0] = value;
            itemTotal++;
        }
    }

    /**
     * -1 and -2 are the screen values that setScreen passes on for a refresh and a reset. refresh
     * keeps itemTotal, so pending requests still count toward progress.
     */
    public final void refresh(boolean synced) {
        itemDone = 0;
        setScreen(-1, synced);
    }

    public final void reset() {
        itemDone = 0;
        itemTotal = 0;
        setScreen(-2, false);
    }

    /**
     * Returns 0 when nothing is counted. Otherwise it returns a percentage, so 3 done of 4 gives
     * 75.
     */
    public final int getProgress() {
        synchronized (this) {
            if (itemTotal <= 0) {
                return itemTotal;
            }
            return itemDone * 100 / itemTotal;
        }
    }

    /**
     * Works through slots 0 to 149 in order. Each slot whose wanted number differs from its loaded
     * one is loaded, then marked as loaded. For example, after setItem(5, 12) on an empty slot,
     * this loads "/12.png" into slot 5 and progress goes from 0 to 100. Only the counter is
     * changed under the lock, so getProgress on another thread sees whole values.
     */
    public final int loadPendingItems() {
        for (int i = 0; i < 150; i++) {
            if (itemStates[i][0] != itemStates[i][1]) {
                loadImage(i, itemStates[i][0]);
                itemStates[i][1] = itemStates[i][0];
                synchronized (this) {
                    itemDone++;
                }
            }
        }
        System.gc();
        return 0;
    }

    /**
     * Setting done and total to 1 makes getProgress report 100. The next setItem then sees total
     * equal to done and restarts both counters.
     */
    public final int startLoading() {
        synchronized (this) {
            itemDone = 1;
            itemTotal = 1;
        }
        return 0;
    }

    /**
     * Fills array from offset n until n2 bytes are read or the stream ends, and returns the count.
     * A short count means end of stream, and n2 of 0 returns 0 at once.
     */
    public static final int readFully(final InputStream inputStream, final byte[] array, final int n, final int n2) throws IOException {
        int i = 0;
        while (i != n2) {
            final int read = inputStream.read(array, n + i, n2 - i);
            if (read == -1) {
                return i;
            }
            i += read;
        }
        return i;
    }

    public static final String readText(final InputStream inputStream) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] array = new byte[10];
        int n;
        // A short count of 0 means end of stream. The chunks of up to 10 bytes are joined first and
        // decoded once, with the platform default encoding, so no character is split.
        while ((n = readFully(inputStream, array, 0, array.length)) != 0) {
            bytes.write(array, 0, n);
        }
        return new String(bytes.toByteArray());
    }

    /**
     * Result lies in 0..bound-1, because the remainder's magnitude is below bound. For example,
     * nextInt -7 with bound 5 gives -2, which becomes 2. A bound of 0 throws ArithmeticException.
     */
    public final int randomInt(final int bound) {
        int nextInt;
        if ((nextInt = random.nextInt() % bound) < 0) {
            nextInt = -nextInt;
        }
        return nextInt;
    }

    /**
     * Takes the run of digits at the start of s one character at a time and stops at the first
     * non-digit. "0042ab" gives "0042", which is trimmed to "42" and returns 42. Zeros are
     * stripped only while more than 2 characters remain, so "007" becomes "07" and returns 7. No
     * leading digit returns 0, and a run too long for int makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static final int parseLeadingInt(final String s) {
        String substring = s;
        String string = "";
        while (substring.length() > 0) {
            final String substring2 = substring.substring(0, 1);
            if (substring.length() == 1) {
                substring = "";
            }
            else {
                substring = substring.substring(1, substring.length());
            }
            if (substring2.charAt(0) < '0' || substring2.charAt(0) > '9') {
                break;
            }
            string += substring2;
        }
        if (string.length() == 0) {
            return 0;
        }
        while (string.length() > 2 && string.charAt(0) == '0') {
            string = string.substring(1, string.length());
        }
        return Integer.parseInt(string);
    }

    /**
     * Fills lines from the start of the array. It returns the number of lines written if the text
     * runs out first, and 0 if the whole array was filled. "a\r\nb" into 5 slots returns 2, while
     * the same text into 2 slots returns 0.
     */
    public final int splitLines(String substring, final String[] lines) {
        for (int i = 0; i < lines.length; i++) {
            if (substring.length() == 0) {
                return i;
            }
            final int index;
            // CRLF is searched for anywhere in the rest of the text before a lone CR or LF, so
            // "a\nb\r\nc" yields "a\nb" as the first line.
            if ((index = substring.indexOf("\r\n")) >= 0) {
                lines[i] = substring.substring(0, index);
                substring = substring.substring(index + 2, substring.length());
            }
            else {
                int index2;
                if ((index2 = substring.indexOf("\r")) < 0 && (index2 = substring.indexOf("\n")) < 0) {
                    lines[i] = substring;
                    substring = "";
                }
                else {
                    lines[i] = substring.substring(0, index2);
                    substring = substring.substring(index2 + 1, substring.length());
                    // Only lines ended by a lone CR or LF are also copied into the field lines at
                    // the same index.
                    this.lines[i] = lines[i];
                }
            }
        }
        return 0;
    }

    /**
     * An interruption or any other exception ends the pause early without being reported.
     */
    public final void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (Exception ex) {}
    }

    public final String getConfigValue(final int n) {
        return getConfigString(n);
    }

    /**
     * Each index from 0 to 5 has a fixed string, and any other index gives "0".
     */
    public final String getConfigString(final int n) {
        switch (n) {
            case 0: {
                return "123456794";
            }
            case 1: {
                return "1";
            }
            case 2: {
                return "0";
            }
            case 3: {
                return "120";
            }
            case 4: {
                return "2004";
            }
            case 5: {
                return "2099";
            }
        }
        return "0";
    }

    /**
     * The canvas is paused first so the loop stops calling update before the exit scene is shown
     * and the MIDlet is destroyed.
     */
    public final void exitApp() {
        gameCanvas.paused = true;
        showScreen(new GameMode());
        notifyDestroyed();
    }

    /**
     * Uses Calendar fields YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and SECOND. MONTH is
     * zero-based, so 1 is added and the result is {year, 1..12, day, 0..23, minute, second}.
     */
    public static final int[] getCurrentTime() {
        final int[] array = new int[6];
        final Calendar instance = Calendar.getInstance();
        array[0] = instance.get(1);
        array[1] = instance.get(2) + 1;
        array[2] = instance.get(5);
        array[3] = instance.get(11);
        array[4] = instance.get(12);
        array[5] = instance.get(13);
        return array;
    }

    /**
     * Only the first call starts the loop thread, and later calls only change the period. The lock
     * keeps two callers from both seeing -1 and starting two threads.
     */
    public final void startLoop(final int tickPeriod) {
        synchronized (this) {
            if (this.tickPeriod < 0) {
                this.tickPeriod = tickPeriod;
                new Thread(this).start();
            }
            else {
                this.tickPeriod = tickPeriod;
            }
        }
    }

    public final void resetTickTime() {
        synchronized (this) {
            lastTickTime = System.currentTimeMillis();
        }
    }

    /**
     * Moving the head onto the tail drops every pending event.
     */
    public final void clearEvents() {
        synchronized (eventQueue) {
            queueHead = queueTail;
        }
    }

    /**
     * Handles at most one event per call and returns true if it did, so callers loop until it
     * returns false.
     */
    public final boolean dispatchEvent() {
        synchronized (eventQueue) {
            if (queueHead == queueTail) {
                return false;
            }
            handleEvent(eventQueue[queueHead][0], eventQueue[queueHead][1]);
            queueHead = (queueHead + 1) % 10;
            return true;
        }
    }

    /**
     * Adds name=value pairs to the query until a pair has a null or empty name, then removes the
     * last character. That character is the trailing "&", or the "?" when no pair was added, so
     * {{"a","1"},{"b","2"}} gives s?a=1&b=2. Values are not encoded. On a 200 response the body is
     * split into array2 and true is returned. Any other status or any exception gives false.
     */
    public final boolean httpGet(final String s, final String[][] array, final String[] array2) {
        String s2 = s;
        if (array != null) {
            String string = s + "?";
            for (int i = 0; i < array.length; ++i) {
                if (array[i][0] == null) {
                    break;
                }
                if (array[i][0].length() < 1) {
                    break;
                }
                string = string + array[i][0] + "=" + array[i][1] + "&";
            }
            s2 = string.substring(0, string.length() - 1);
        }
        try {
            final HttpConnection httpConnection = (HttpConnection)Connector.open(s2);
            httpConnection.setRequestMethod("GET");
            if (httpConnection.getResponseCode() != 200) {
                return false;
            }
            final String text = readText(((InputConnection)httpConnection).openInputStream());
            httpConnection.close();
            splitLines(text, array2);
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }

    public final int preload(final int n) {
        return 0;
    }

    /**
     * Returns -1 on failure, or otherwise the splitLines result on the whole decoded text. Text
     * entries are filled into texts from index n upward.
     */
    public final int loadText(int n, final String[] array) {
        InputStream resourceAsStream = null;
        String s;
        try {
            // Text resource names are offset by 400, so n 3 reads "/403.gif". At most 5000 bytes
            // are read, and only the bytes read are decoded.
            final String string = "/" + (400 + n) + ".gif";
            resourceAsStream = this.getClass().getResourceAsStream(string);
            final DataInputStream inputStream = new DataInputStream(resourceAsStream);
            final byte[] b = new byte[5000];
            int length = 0;
            try {
                length = readFully(inputStream, b, 0, b.length);
            }
            catch (Exception ex2) {
                System.out.println("2 " + ex2);
            }
            s = new String(b, 0, length, "UTF-8");
            resourceAsStream.close();
            try {
                texts[n] = "";
                // '~' starts the next text entry, "|||" ends the data
                for (int i = 1; i < s.length() && (s.charAt(i) != '|' || s.charAt(i + 1) != '|' || s.charAt(i + 2) != '|'); ++i) {
                    if (s.charAt(i) == '~') {
                        texts[++n] = "";
                    }
                    else {
                        texts[n] += s.charAt(i);
                    }
                }
            }
            catch (Exception ex3) {}
        }
        catch (Exception ex) {
            return -1;
        }
        return splitLines(s, array);
    }

    /**
     * The shared background "/0.png" is loaded only on the first call. The slot is cleared first,
     * so a negative number or a failed load leaves it null. For example, loadImage(3, 17) puts
     * "/17.png" in slot 3.
     */
    public final void loadImage(final int slot, final int number) {
        try {
            if (backgroundImage == null) {
                try {
                    backgroundImage = Image.createImage("/0.png");
                }
                catch (IOException ex) {}
            }
            if (images[slot] != null) {
                images[slot] = null;
            }
            if (number >= 0) {
                images[slot] = Image.createImage("/" + number + ".png");
            }
        }
        catch (Exception ex2) {
            images[slot] = null;
        }
    }

    /**
     * The slot must hold an image, or the call throws NullPointerException.
     */
    public final int getImageWidth(final int slot) {
        return images[slot].getWidth();
    }

    public final int getImageHeight(final int slot) {
        return images[slot].getHeight();
    }

    /**
     * A full request stays set until the next paint, even if later calls pass false. paint clears
     * both flags.
     */
    public final void requestRepaint(final boolean full) {
        synchronized (this) {
            repaintPending = true;
            if (full) {
                fullRepaint = true;
            }
        }
    }

    public final void setColor(final int red, final int green, final int blue) {
        graphics.setColor(red, green, blue);
    }

    public final void setFontIndex(final int fontIndex) {
        if (this.fontIndex == fontIndex) {
            return;
        }
        this.fontIndex = fontIndex;
        if (graphics != null) {
            graphics.setFont(fonts[this.fontIndex]);
        }
    }

    public final void drawAlignedString(final String text, int x, int y, final int boxWidth, final int boxHeight, final int align) {
        final int stringWidth = fonts[fontIndex].stringWidth(text);
        final int height = fonts[fontIndex].getHeight();
        // Text is laid out in a 176 by 130 box. Align 1 is left, 2 is right, and anything else
        // centres it, so a 76 px wide string is centred at x + 50. Strings that do not fit are not
        // drawn at all.
        if (176 < stringWidth || 130 < height) {
            return;
        }
        int left;
        if (align == 1) {
            left = x;
        }
        else if (align == 2) {
            left = x + (176 - stringWidth);
        }
        else {
            left = x + (176 - stringWidth) / 2;
        }
        // The text is also centred vertically in the 130 px box, so a 16 px high font moves y down
        // by 57.
        y += (130 - height) / 2;
        graphics.drawString(text, left + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawImage(final int slot, int x, int y) {
        // At level 7 and above, image 9 is drawn at x 0, and both x and offsetX are ignored.
        if (slot == 9) {
            if (GameMode.level >= 7) {
                graphics.drawImage(images[slot], 0, y + this.offsetY, Graphics.TOP | Graphics.LEFT);
            }
            else {
                graphics.drawImage(images[slot], x + this.offsetX, y + this.offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
        else {
            graphics.drawImage(images[slot], x + this.offsetX, y + this.offsetY, Graphics.TOP | Graphics.LEFT);
        }
        // Drawing any slot other than 1 sets the canvas's splashStage to 6.
        if (slot != 1) {
            this.gameCanvas.splashStage = 6;
        }
    }

    /**
     * Zero or negative sizes draw nothing. The same holds for drawRect.
     */
    public final void fillRect(final int x, final int y, final int width, final int height) {
        if (width < 1) {
            return;
        }
        if (height < 1) {
            return;
        }
        graphics.fillRect(x + offsetX, y + offsetY, width, height);
    }

    public final void drawRect(final int x, final int y, final int width, final int height) {
        if (width < 1) {
            return;
        }
        if (height < 1) {
            return;
        }
        graphics.drawRect(x + offsetX, y + offsetY, width, height);
    }

    /**
     * Replaces the canvas command in a slot and uses the slot as its priority. Only slots 0 to 2
     * exist, and negative slots are ignored.
     */
    public final void setCommand(final int slot, final String label) {
        if (slot < 0) {
            return;
        }
        if (commands[slot] != null) {
            gameCanvas.removeCommand(commands[slot]);
        }
        commands[slot] = new Command(label, Command.SCREEN, slot);
        gameCanvas.addCommand(commands[slot]);
    }

    public final void destroyApp(final boolean unconditional) {
    }

    /**
     * The empty synchronized block makes the caller wait for any update, paint or initGame that
     * holds the lock.
     */
    public final void pauseApp() {
        synchronized (this) {
        }
    }

    /**
     * Each pass calls update unless the canvas is paused, then paints if a repaint was asked for.
     * serviceRepaints blocks until paint has run. The pause is a fixed 40 ms, and tickPeriod only
     * moves lastTickTime forward.
     */
    public final void run() {
        System.out.println("ZZZZ---- run");
        lastTickTime = System.currentTimeMillis();
        while (true) {
            System.out.println("ZZZZ---- run");
            if (!gameCanvas.paused) {
                synchronized (this) {
                    update();
                }
            }
            if (repaintPending) {
                gameCanvas.repaint();
                gameCanvas.serviceRepaints();
            }
            lastTickTime += tickPeriod;
            sleep(40L);
        }
    }

    /**
     * In this class graphics is non-null only while render runs, so the drawing helpers work only
     * when called from render. Holding the lock keeps update from running during a paint.
     */
    public final void paint(final Graphics graphics) {
        synchronized (this) {
            this.graphics = graphics;
            this.graphics.setFont(fonts[fontIndex]);
            render(fullRepaint);
            this.graphics = null;
            fullRepaint = false;
            repaintPending = false;
        }
    }

    public final void startApp() {
        // A second call, when the MIDlet resumes, only resets the tick time.
        if (display != null) {
            resetTickTime();
            synchronized (this) {
            }
            return;
        }
        // Fills fonts from height 32 downward: the large font for heights at or above its own,
        // then the medium font likewise, then the small font for the rest. With large at 22 px and
        // medium at 16 px, slots 32..22 hold large, 21..16 medium and 15..0 small.
        int height = 32;
        Font font;
        if ((font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE)) != null) {
            while (height >= font.getHeight()) {
                fonts[height--] = font;
            }
        }
        if ((font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)) != null) {
            while (height >= font.getHeight()) {
                fonts[height--] = font;
            }
        }
        if ((font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL)) != null) {
            while (height >= 0) {
                fonts[height--] = font;
            }
        }
        setFontIndex(12);
        display = Display.getDisplay(this);
        gameCanvas = new AnimalGameCanvas(this);
        display.setCurrent(gameCanvas);
        for (int i = 0; i < 150; ++i) {
            itemStates[i][0] = -1;
            itemStates[i][1] = -1;
        }
        itemTotal = 0;
        itemDone = 0;
        screenWidth = gameCanvas.getWidth();
        screenHeight = gameCanvas.getHeight();
        synchronized (this) {
            initGame();
        }
    }

    // Maps device key codes to game key codes: 20 select, 30 up, 31 down, 32 left, 33 right, 40 '*', 41 '#'
    public final int mapKey(final int n) {
        if (n == Canvas.KEY_NUM2) {
            return 30;
        }
        if (n == Canvas.KEY_NUM4) {
            return 32;
        }
        if ((n == Canvas.KEY_NUM5 || n == -6) && GameMode.state != 30) {
            System.out.println("ZZZZ---- 222222222222222222222");
            return 20;
        }
        // In state 30, -6 maps to 100 only when displayMode is 8. Otherwise it falls through to
        // the game action checks.
        if (n == -6 && GameMode.state == 30 && gameCanvas.displayMode == 8) {
            // Besides returning 100, this sets the canvas screen to 500, pauses it and sends it a
            // key press of -3.
            gameCanvas.screen = 500;
            System.out.println("ZZZZ---- 111111111111111");
            gameCanvas.paused = true;
            gameCanvas.keyPressed(-3);
            return 100;
        }
        if (n == Canvas.KEY_NUM6) {
            return 33;
        }
        if (n == Canvas.KEY_NUM8) {
            return 31;
        }
        if (n == Canvas.KEY_POUND) {
            return 41;
        }
        if (n == Canvas.KEY_STAR) {
            return 40;
        }
        final int gameAction;
        if ((gameAction = gameCanvas.getGameAction(n)) == Canvas.FIRE) {
            return 20;
        }
        if (gameAction == Canvas.UP) {
            return 30;
        }
        if (gameAction == Canvas.DOWN) {
            return 31;
        }
        if (gameAction == Canvas.LEFT) {
            return 32;
        }
        if (gameAction == Canvas.RIGHT) {
            return 33;
        }
        return -1;
    }

    /**
     * Negative keys are dropped. When the ring is full, the head moves past the oldest event, so
     * at most 8 events wait. For example, after 9 adds from empty, head is 1 and tail is 9.
     */
    public final void queueEvent(final int key, final int action) {
        if (key < 0) {
            return;
        }
        synchronized (eventQueue) {
            eventQueue[queueTail][0] = key;
            eventQueue[queueTail][1] = action;
            queueTail = (queueTail + 1) % 10;
            if (queueHead == (queueTail + 1) % 10) {
                queueHead = (queueHead + 1) % 10;
            }
        }
    }

}
