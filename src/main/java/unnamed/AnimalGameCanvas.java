/*
 * Keeps a fixed table of 205 sprite slots in parallel arrays and redraws only the screen areas
 * that changed, and it also runs the splash sequence, the help, about and menu overlays, and key
 * routing. Setters change a slot directly when it is hidden. When it is visible, colour and style
 * changes mark its bounds dirty, while moves and resizes are staged in the pending arrays.
 * flushDisplay then commits the staged changes, spreads the redraw to every visible sprite that
 * overlaps a dirty area, and draws through app. paint steps through the splash stages, then lets
 * app draw and puts the current overlay screen on top. run loads on whichever thread runs it and
 * writes screenId inside a block synchronized on app.
 */
package unnamed;

import Zane.PWrapApp;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * "渲染引擎"类.
 *
 */
public final class AnimalGameCanvas extends FullCanvas implements Runnable {
    /* 闪屏界面,复用上方时间区域 */
    static final byte SPLASH_ZJU = 1;

    /**
     * Slot kind: -1 is an empty slot, 0 an image, 1 aligned text, 2 a filled rectangle and 3 a
     * string built from glyph images; flushDisplay skips negative kinds.
     */
    private int spriteType[];

    private int[] colorRed;
    private int[] colorGreen;
    private int[] colorBlue;

    private boolean spriteVisible[];

    /**
     * Meaning depends on kind: border thickness for kinds 0 and 2, font index for kind 1, and gap
     * between glyphs for kind 3.
     */
    private int[] spriteSpacing;

    /**
     * Base image index for kinds 0 and 3; for kind 1 it is passed as the last argument of
     * drawAlignedString.
     */
    private int[] imgNum;

    private String[] spriteText;

    private boolean[] spriteBordered;
    private int[] outlineRed;
    private int[] outlineGreen;
    private int[] outlineBlue;

    /**
     * Dirty rectangles with inclusive edges; the list ends at the first entry whose left edge is
     * -99999 or lower. There are 61 entries, so the terminator written after the 60th usable entry
     * still fits.
     */
    private int dirtyLeft[];
    private int dirtyTop[];
    private int dirtyRight[];
    private int dirtyBottom[];

    private PWrapApp app;

    /**
     * Help page shown, cycled within 0..2 by the up and down codes.
     */
    private int helpPage;
    /**
     * Counts frames in which a 176-wide rectangle is forced to white while clearScreenPending is
     * set; at 67 the forcing stops.
     */
    public int clearScreenFrames;
    public boolean clearScreenPending;
    /* 主菜单光标位置(0-帮助|1-菜单|2-退出) */
    public int menuIndex=0;
    /**
     * 0 sends keys to app; 300, 400 and 500 select the about, help and menu overlays drawn by
     * drawCurrentScreen.
     */
    public int screen = 0;
    public boolean menuConfirmed;
    public boolean paused;

    /**
     * Counts draws of the rectangle that is held back while introPlaying; reaching 67 clears
     * introPlaying.
     */
    public int introFrames;
    public int displayMode;
    /**
     * Steps 1 to 5 through paint: logo, wait, second image, wait, loading bar.
     */
    public int splashStage;
    public boolean introPlaying;
    public boolean pendingBackground;
    public boolean showingLoading;

    /**
     * {@inheritDoc}
     *
     * 系统加载处理
     */
    public final void run() {
        // A non-negative nextScreen picks a layout load, while -1 and -2 pick the two other
        // loaders; any other negative value leaves the result at 0.
        int i = 0;
        if (app.nextScreen >= 0) {
            i = app.getLayout(app.nextScreen);
        } else if (app.nextScreen == -1) {
            i = app.loadPendingItems();
        } else if (app.nextScreen == -2) {
            i = app.startLoading();
        }

        synchronized (app) {
            app.screenId = i;
        }
    }

    public AnimalGameCanvas(PWrapApp app) {
        paused = false;
        splashStage = SPLASH_ZJU;
        spriteType = new int[205];
        spriteMoved = new boolean[205];
        spriteResized = new boolean[205];
        spriteX = new int[205];
        spriteY = new int[205];
        spritePendingX = new int[205];
        spritePendingY = new int[205];
        spriteWidth = new int[205];
        spriteHeight = new int[205];
        spritePendingW = new int[205];
        spritePendingH = new int[205];
        colorRed = new int[205];
        colorGreen = new int[205];
        colorBlue = new int[205];
        spriteVisible = new boolean[205];
        spriteSpacing = new int[205];
        imgNum = new int[205];
        spriteText = new String[205];
        spriteBordered = new boolean[205];
        outlineRed = new int[205];
        outlineGreen = new int[205];
        outlineBlue = new int[205];
        dirtyLeft = new int[61];
        dirtyTop = new int[61];
        dirtyRight = new int[61];
        dirtyBottom = new int[61];
        this.app = app;
        // Since k <= j, this resets all slots 0..204. spriteVisible is still all false, so no
        // dirty rectangles are added yet.
        resetSpriteRange(0, 0);
        // An empty list, plus a terminator in the last entry so that shifting loops that read
        // index l+1 stop there.
        dirtyLeft[0] = -99999;
        dirtyLeft[60] = -99999;
        helpPage = 0;
        clearScreenPending = true;
        clearScreenFrames = 0;
    }

    /**
     * Visible sprites keep their committed bounds here until flushDisplay copies the pending
     * values over, so the old area can still be marked dirty.
     */
    private boolean spriteMoved[];
    private boolean spriteResized[];
    private int spriteX[];
    private int spriteY[];
    private int spritePendingX[];
    private int spritePendingY[];
    private int spriteWidth[];
    private int spriteHeight[];
    private int spritePendingW[];
    private int spritePendingH[];
    
    /**
     * Adds the sprite's committed bounds as an inclusive rectangle. Position 10,20 with size 30x5
     * gives x 10..39 and y 20..24. The walk stops at the first match: the terminator is
     * overwritten by appending; a rectangle already covered is dropped; a rectangle that covers an
     * entry replaces it and removes later entries it also covers.
     */
    private final void addDirtyRect(int i) {
        int x1 = spriteX[i];
        int y1 = spriteY[i];
        int x2 = x1 + spriteWidth[i] - 1;
        int y2 = y1 + spriteHeight[i] - 1;
        // Zero or negative width or height makes x2 < x1 or y2 < y1, so nothing is added.
        if (x2 < x1 || y2 < y1) {
            return;
        }
        for (int j = 0; j < 60; j++) {
            if (dirtyLeft[j] <= -99999) {
                dirtyLeft[j] = x1;
                dirtyTop[j] = y1;
                dirtyRight[j] = x2;
                dirtyBottom[j] = y2;
                // j is at most 59, so the new terminator lands at most at index 60.
                dirtyLeft[j + 1] = -99999;//清除后继链
                return;
            }
            if (dirtyLeft[j] <= x1 && dirtyTop[j] <= y1
                    && dirtyRight[j] >= x2 && dirtyBottom[j] >= y2) {
                return;
            }
            if (dirtyLeft[j] >= x1 && dirtyTop[j] >= y1
                    && dirtyRight[j] <= x2 && dirtyBottom[j] <= y2) {
                dirtyLeft[j] = x1;
                dirtyTop[j] = y1;
                dirtyRight[j] = x2;
                dirtyBottom[j] = y2;
                for (int k = j + 1; k < 60 && dirtyLeft[k] > -99999; k++) {
                    if (dirtyLeft[k] >= x1 && dirtyTop[k] >= y1
                            && dirtyRight[k] <= x2 && dirtyBottom[k] <= y2) {
                        // Shifts the tail down one place. The loop stops once the terminator has
                        // been copied, so the copy does not run past it.
                        for (int l = k; l < 60; l++) {
                            dirtyLeft[l] = dirtyLeft[l + 1];
                            dirtyTop[l] = dirtyTop[l + 1];
                            dirtyRight[l] = dirtyRight[l + 1];
                            dirtyBottom[l] = dirtyBottom[l + 1];
                            if (dirtyLeft[l] <= -99999) {
                                break;
                            }
                        }

                    }
                }

                return;
            }
        }

        // 脏矩形表已满,改为整屏重绘
        dirtyLeft[0] = -9999;
        dirtyTop[0] = -9999;
        dirtyRight[0] = 9999;
        dirtyBottom[0] = 9999;
        dirtyLeft[1] = -99999;
    }

    /**
     * Only the spacing value changes; the area is marked dirty so the sprite is drawn again with
     * it.
     */
    public final void setLayer(int i, int j) {
        spriteSpacing[i] = j;
        if (spriteVisible[i]) {
            addDirtyRect(i);
        }
    }

    /**
     * Marks the old area dirty only if the slot was visible and in use, then restores the
     * defaults: an empty 10x10 slot at 0,0, visible, white, spacing 14, with no text and no
     * border.
     */
    public final void resetSprite(int i) {
        if (spriteVisible[i] && spriteType[i] >= 0) {
            addDirtyRect(i);
        }
        spriteType[i] = -1;
        // Every reset sets introPlaying again, but introFrames is not reset here.
        introPlaying = true;
        spriteMoved[i] = false;
        spriteResized[i] = false;
        spriteX[i] = 0;
        spriteY[i] = 0;
        spriteWidth[i] = 10;
        spriteHeight[i] = 10;
        spriteVisible[i] = true;
        colorRed[i] = 255;
        colorGreen[i] = 255;
        colorBlue[i] = 255;
        spriteSpacing[i] = 14;
        imgNum[i] = 0;
        spriteText[i] = null;
        spriteBordered[i] = false;
        outlineRed[i] = 0;
        outlineGreen[i] = 0;
        outlineBlue[i] = 0;
    }

    /**
     * Inclusive range; a k that is not above j means "through slot 204".
     */
    public final void resetSpriteRange(int j, int k) {
        if (k <= j) {
            k = 204;
        }
        for (int l = j; l <= k; l++) {
            resetSprite(l);
        }
    }

    /**
     * A change of kind resets the slot and sets a border thickness of 2. The size comes from the
     * image and goes through setSize, so it is staged if the slot is visible.
     */
    public final void setImageSprite(int i, int j) {
        if (spriteType[i] != 0) {
            resetSprite(i);
            spriteSpacing[i] = 2;
        }
        spriteType[i] = 0;
        imgNum[i] = j;
        setSize(i, app.getImageWidth(j), app.getImageHeight(j));
    }

    /**
     * The size is left as it was. The text is aligned within the current box, and j becomes the
     * alignment argument.
     */
    public final void setTextSprite(int i, String s, int j) {
        if (spriteType[i] != 1) {
            resetSprite(i);
        }
        spriteType[i] = 1;
        spriteText[i] = s;
        imgNum[i] = j;
        if (spriteVisible[i]) {
            addDirtyRect(i);
        }
    }

    public final void setBlankSprite(int i) {
        if (spriteType[i] != 2) {
            resetSprite(i);
            spriteSpacing[i] = 2;
        }
        spriteType[i] = 2;
        if (spriteVisible[i]) {
            addDirtyRect(i);
        }
    }

    /**
     * The width is the sum of glyph widths plus one gap per glyph, minus the last gap; the height
     * is the tallest glyph. For "12" with gap 1 and widths 5 and 6, l is 13 and the width is 12.
     * An empty s gives height 0, which addDirtyRect ignores.
     */
    public final void setStringSprite(int i, int j, int k, String s) {
        if (spriteType[i] != 3) {
            resetSprite(i);
        }
        spriteType[i] = 3;
        imgNum[i] = j;
        spriteSpacing[i] = k;
        spriteText[i] = s;
        int l = 0;
        int i1 = 0;
        for (int j1 = 0; j1 < s.length(); j1++) {
            l += k + app.getImageWidth(j + glyphIndex(s, j1));
            if (i1 < app.getImageHeight(j + glyphIndex(s, j1))) {
                i1 = app.getImageHeight(j + glyphIndex(s, j1));
            }
        }

        setSize(i, l - k, i1);
    }

    /**
     * Digits map to 0..9; '-', 'x', ' ' and '*' map to 10..13. Any other character falls back to
     * 0, the same glyph as '0'.
     */
    private static final int glyphIndex(String s, int i) {
        char c;
        if ((c = s.charAt(i)) >= '0' && c <= '9') {
            return c - '0';
        }
        switch (c) {
        case '-':
            return 10;

        case 'x':
            return 11;

        case ' ':
            return 12;

        case '*':
            return 13;
        }
        return 0;
    }

    /**
     * Left-pads the decimal form of i with s until it is at least j long, so 7, 3, "0" gives
     * "007". A minus sign stays inside the padding, so -5 gives "0-5". s must be non-empty
     * whenever padding is needed, because the loop only ends when the length grows.
     */
    public static final String padNumber(int i, int j, String s) {
        String s1 = "" + i;
        while (s1.length() < j) {
            s1 = s + s1;
        }
        return s1;
    }

    /**
     * The committed bounds are marked dirty before the flag flips. Showing a sprite repaints its
     * new area; hiding it repaints what lay beneath.
     */
    public final void setVisible(int i, boolean visible) {
        if (spriteVisible[i] != visible) {
            addDirtyRect(i);
            spriteVisible[i] = visible;
        }
    }

    /**
     * A hidden sprite moves at once with no dirty area, because nothing of it is on screen.
     */
    public final void setPosition(int i, int x, int y) {
        if (spriteVisible[i]) {
            spritePendingX[i] = x;
            spritePendingY[i] = y;
            spriteMoved[i] = true;
        } else {
            spriteX[i] = x;
            spriteY[i] = y;
        }
    }

    /**
     * Uses the staged size when a resize is pending, so the sprite is centred for the size it will
     * have after flushDisplay. A box at x 0 with width 176 and a sprite 50 wide gives x = 63.
     */
    public final void centerSprite(int i, int x, int y, int width, int height) {
        if (spriteResized[i]) {
            setPosition(i, x + (width - spritePendingW[i]) / 2, y + (height - spritePendingH[i]) / 2);
        } else {
            setPosition(i, x + (width - spriteWidth[i]) / 2, y + (height - spriteHeight[i]) / 2);
        }
    }

    public final void setSize(int i, int width, int height) {
        if (spriteVisible[i]) {
            spritePendingW[i] = width;
            spritePendingH[i] = height;
            spriteResized[i] = true;
        } else {
            spriteWidth[i] = width;
            spriteHeight[i] = height;
        }
    }

    public final void setColor(int i, int red, int green, int blue) {
        colorRed[i] = red;
        colorGreen[i] = green;
        colorBlue[i] = blue;
        if (spriteVisible[i]) {
            addDirtyRect(i);
        }
    }

    /**
     * Marks dirty only on a real change, because drawing a border twice changes nothing.
     */
    public final void setBordered(int i, boolean bordered) {
        if (spriteBordered[i] != bordered) {
            spriteBordered[i] = bordered;
            if (spriteVisible[i]) {
                addDirtyRect(i);
            }
        }
    }

    public final void setOutlineColor(int i, int red, int green, int blue) {
        outlineRed[i] = red;
        outlineGreen[i] = green;
        outlineBlue[i] = blue;
        if (spriteVisible[i]) {
            addDirtyRect(i);
        }
    }

    /**
     * A true flag starts from a full-screen rectangle. Staged changes are committed next, with
     * both the old and the new bounds marked dirty. The overlap pass then reuses spriteMoved to
     * mean "needs redraw". Slots are drawn in ascending order, so a higher index paints over a
     * lower one.
     */
    public final void flushDisplay(boolean flag) {
        if (flag) {
            dirtyLeft[0] = -9999;
            dirtyTop[0] = -9999;
            dirtyRight[0] = 9999;
            dirtyBottom[0] = 9999;
            dirtyLeft[1] = -99999;
        }
        for (int i = 0; i < 205; i++) {
            if (spriteMoved[i] || spriteResized[i]) {
                addDirtyRect(i);
                if (spriteMoved[i]) {
                    spriteMoved[i] = false;
                    spriteX[i] = spritePendingX[i];
                    spriteY[i] = spritePendingY[i];
                }
                if (spriteResized[i]) {
                    spriteResized[i] = false;
                    spriteWidth[i] = spritePendingW[i];
                    spriteHeight[i] = spritePendingH[i];
                }
                addDirtyRect(i);
            }
        }

        // Repeats until a pass marks nothing new, because each added rectangle can overlap more
        // sprites. This ends because a sprite that is already marked is skipped.
        boolean flag1 = true;
        while (flag1) {
            flag1 = false;
            for (int j = 0; j < 205; j++) {
                if (!spriteMoved[j] && spriteType[j] >= 0 && spriteVisible[j]) {
                    for (int k = 0; k < 60 && dirtyLeft[k] > -99999; k++) {
                        // An inclusive edge overlap test between the sprite bounds and dirty entry
                        // k.
                        if (spriteX[j] <= dirtyRight[k] && spriteX[j] + spriteWidth[j] - 1 >= dirtyLeft[k] && spriteY[j] <= dirtyBottom[k] && spriteY[j] + spriteHeight[j] - 1 >= dirtyTop[k]) {
                            addDirtyRect(j);
                            spriteMoved[j] = true;
                            flag1 = true;
                            break;
                        }
                    }

                }
            }

        }
        for (int i1 = 0; i1 < 205; i1++) {
            if (spriteType[i1] < 0 || !spriteVisible[i1] || !spriteMoved[i1]) {
                continue;
            }
            spriteMoved[i1] = false;
            if (spriteType[i1] == 0) {
                // An image whose y is -3 or less is not drawn, but its border still is.
                if (spriteY[i1] > -3) {
                    app.drawImage(imgNum[i1], spriteX[i1], spriteY[i1]);
                }
                if (spriteBordered[i1]) {
                    app.setColor(outlineRed[i1], outlineGreen[i1], outlineBlue[i1]);
                    // Draws spacing nested rectangles, each inset by one pixel, so the border is
                    // spacing pixels thick.
                    for (int l1 = 0; l1 < spriteSpacing[i1]; l1++) {
                        app.drawRect(spriteX[i1] + l1, spriteY[i1] + l1, spriteWidth[i1] - l1 * 2 - 1, spriteHeight[i1] - l1 * 2 - 1);
                    }

                }
                continue;
            }
            if (spriteType[i1] == 1) {
                app.setFontIndex(spriteSpacing[i1]);
                // The outline comes from drawing the text shifted by one pixel right, down, left
                // and up in the outline colour. The main colour is then drawn on top.
                if (spriteBordered[i1]) {
                    app.setColor(outlineRed[i1], outlineGreen[i1], outlineBlue[i1]);
                    app.drawAlignedString(spriteText[i1], spriteX[i1] + 1, spriteY[i1], spriteWidth[i1], spriteHeight[i1], imgNum[i1]);
                    app.drawAlignedString(spriteText[i1], spriteX[i1], spriteY[i1] + 1, spriteWidth[i1], spriteHeight[i1], imgNum[i1]);
                    app.drawAlignedString(spriteText[i1], spriteX[i1] - 1, spriteY[i1], spriteWidth[i1], spriteHeight[i1], imgNum[i1]);
                    app.drawAlignedString(spriteText[i1], spriteX[i1], spriteY[i1] - 1, spriteWidth[i1], spriteHeight[i1], imgNum[i1]);
                }
                app.setColor(colorRed[i1], colorGreen[i1], colorBlue[i1]);
                app.drawAlignedString(spriteText[i1], spriteX[i1], spriteY[i1], spriteWidth[i1], spriteHeight[i1], imgNum[i1]);
                continue;
            }
            if (spriteType[i1] == 2) {
                // While introPlaying, a rectangle whose blue component is 184 is not drawn, and
                // each frame advances introFrames toward 67.
                if (introPlaying && colorBlue[i1] == 184) {
                	introFrames++;
                	if (introFrames >= 67)
                	{
                		introPlaying =false;
                	}
                }else{
                	app.setColor(colorRed[i1], colorGreen[i1], colorBlue[i1]);
                    // Only rectangles 176 wide advance the counter, but every rectangle drawn
                    // while the counter is below 67 is filled white. The first rectangle drawn
                    // once the counter reaches 67 clears the flag and uses its own colour.
                    if (clearScreenPending){
                    	if (spriteWidth[i1] == 176){
                    	
                    		clearScreenFrames++;
                    	}
                    	if (clearScreenFrames < 67){
                    		app.setColor(255, 255, 255);
                        }
                    	else{
                    		clearScreenPending = false;
                    	}
                    }
                	
                    app.fillRect(spriteX[i1], spriteY[i1], spriteWidth[i1], spriteHeight[i1]);

                    if (spriteBordered[i1]) {
                        app.setColor(outlineRed[i1], outlineGreen[i1], outlineBlue[i1]);
                        for (int i2 = 0; i2 < spriteSpacing[i1]; i2++) {
                            app.drawRect(spriteX[i1] + i2, spriteY[i1] + i2, spriteWidth[i1] - i2 * 2 - 1, spriteHeight[i1] - i2 * 2 - 1);
                        }
                    }
                }
                continue;
            }
            if (spriteType[i1] != 3) {
                continue;
            }
            // The cursor advances by the gap before each glyph after the first and by each glyph's
            // width after it, which matches the width setStringSprite computed.
            int j1 = spriteX[i1];
            for (int j2 = 0; j2 < spriteText[i1].length(); j2++) {
                if (j2 > 0) {
                    j1 += spriteSpacing[i1];
                }
                int k2 = imgNum[i1] + glyphIndex(spriteText[i1], j2);
                if (spriteY[i1] > -3) {
                    app.drawImage(k2, j1, spriteY[i1]);
                }
                j1 += app.getImageWidth(k2);
            }

        }

        // Empties the dirty list for the next frame.
        dirtyLeft[0] = -99999;
    }

    public final void paint(Graphics g)
    {
    	if (this.splashStage == SPLASH_ZJU)
        {
        	try {
				// A load failure is ignored; the stage still advances, so the splash never stalls.
				g.drawImage(Image.createImage("/logo.png"), 88, 104, Graphics.VCENTER | Graphics.HCENTER);
			} catch (IOException e) {
			}
        	this.splashStage = 2;
        	return ;
        }
    			
    	if (this.splashStage == 2)
    	{
    		try {
				// Blocks the thread that called paint for two seconds. Execution then falls
				// through to normal painting in the same call.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
    		this.splashStage=3;
    	}
    	else if (this.splashStage ==3)
    	{

    		try {
    			g.setColor(0xffffff);
    			g.fillRect(0, 0, 176, 208);
				// Stage 3 returns right after this image, so app content is not drawn in this
				// frame.
				g.drawImage(Image.createImage("/1.png"), 88, 104, Graphics.VCENTER | Graphics.HCENTER);
			} catch (IOException e) {
			}
			this.splashStage=4;
    		return ;
    	
    	} 
    	else if (this.splashStage ==4)
    	{
    		
    		try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			this.splashStage=5;
			this.showingLoading = true;
    	}
    	
        // A one-shot fill of a fixed box, cleared before it is drawn.
        if (this.pendingBackground) {
            this.pendingBackground = false;
            g.setColor(0xf0f8e0);
            g.fillRect(40, 20, 100, 30);
        }
        // app draws first so that the overlay screen ends up on top.
        app.paint(g);
        drawCurrentScreen(g);

        //如果还在加载则绘制进度条

        if (this.splashStage == 5) {
            // While the stage is 5, the loading screen covers everything drawn above on every
            // paint.
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setClip(0, 0, 176, 208);

            g.setColor(0xff0000);
            g.drawString("请稍等...", 88, 104, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xFFFFFF);
            int i = app.getProgress();
            // The first paint at 100% skips the bar and clears showingLoading; later paints at
            // 100% draw the full 170-pixel bar. At 50% the bar is 85 pixels wide.
            if (showingLoading && i==100) // 防止进度条到100后再次显示
            {
            	showingLoading=false;
                return;
			}
            g.fillRect(3, 170, 170 * i / 100, 10);
        }
    }
    
    /* 绘制帮助界面 */
    public final void drawHelpScreen(Graphics g)
    {
    	  
    	// 绘制背景图片,只加载一次
    	if (app.backgroundImage == null)
    	{
    		
    		// The background is cached on app and shared with the about screen. After a failed
    		// load it stays null, and the load is tried again on the next draw.
    		try {
    			app.backgroundImage = Image.createImage("/0.png");
			} catch (IOException e) {
				System.out.println("ZZZZ---- ioe=="+e);
			}
    	}
    	
    	g.drawImage(app.backgroundImage, 0,0, 0);
    	
    	// 绘制框内背景
    	g.setColor(12, 186, 252);
    	// Covers the top 130 rows of the background with the panel colour.
    	g.fillRect(0, 0,  176, 130);
    	
    	g.setColor(1, 92, 126);
      	// Titles are centred by hand at x 88 using half the default font's width.
      	switch(this.helpPage)
    	{
    		case 1:
    			g.drawString("游戏规则", 88 - Font.getDefaultFont().stringWidth("游戏规则")/2, 5, Graphics.TOP | Graphics.LEFT);
    			g.drawString("三个及以上的动物排成一排或", 6, 25, Graphics.TOP | Graphics.LEFT);
    			g.drawString("列，即可消除。方向键移动，", 6, 45, Graphics.TOP | Graphics.LEFT);
    			g.drawString("中心键选定。", 6, 65, Graphics.TOP | Graphics.LEFT);
    			break;
    		case 0:
    			g.drawString("游戏描述", 88 - Font.getDefaultFont().stringWidth("游戏描述")/2, 5, Graphics.TOP | Graphics.LEFT);
    			g.drawString("动物管理员是一款益智游戏速", 6, 25, Graphics.TOP | Graphics.LEFT);
    			g.drawString("度节奏感强，画面精巧。使你", 6, 45, Graphics.TOP | Graphics.LEFT);
    			g.drawString("置身于可爱动物奇趣空间里。", 6, 65, Graphics.TOP | Graphics.LEFT);
    			break;

    		case 2:


            g.drawString("操作说明", 88 - Font.getDefaultFont().stringWidth("操作说明")/2, 5, Graphics.TOP | Graphics.LEFT);
            g.drawString("左软键：子菜单/确定", 20, 25, Graphics.TOP | Graphics.LEFT);
            g.drawString("右软键：返回/退出", 20, 45, Graphics.TOP | Graphics.LEFT);
            g.drawString("中心键：确定", 20, 65, Graphics.TOP | Graphics.LEFT);
            g.drawString("左/右键：左/右移动", 20, 85, Graphics.TOP | Graphics.LEFT);
            g.drawString("上/下键：上/下移动", 20, 105, Graphics.TOP | Graphics.LEFT);
    	}    	
    }
    
    
    /* 绘制关于信息 
     */
    public final void drawAboutScreen(Graphics g)
    {  
    	// 绘制背景图片,只加载一次
    	if (app.backgroundImage == null)
    	{
    		
    		try {
    			app.backgroundImage = Image.createImage("/0.png");
			} catch (IOException e) {
				System.out.println("ZZZZ---- ioe=="+e);
			}
    	}
    	g.drawImage(app.backgroundImage, 0,0, 0);
    	
    	// 绘制框内背景
    	g.setColor(12, 186, 252);
    	g.fillRect(0, 0,  176, 130);
    	
    	g.setColor(0, 67, 93);
    	// The title is drawn twice, one pixel apart, to look bold.
    	g.drawString("关于", 88, 3, Graphics.TOP | Graphics.HCENTER);
    	g.drawString("关于", 88+1, 3, Graphics.TOP | Graphics.HCENTER);


    	g.setColor(1, 92, 126);
    	g.drawString("示例游戏工作室", 88, 30, Graphics.TOP | Graphics.HCENTER);
    	g.drawString("版本：V1.2.0", 88, 50, Graphics.TOP | Graphics.HCENTER);
    	g.drawString("客服电话：01000000000", 88, 70, Graphics.TOP | Graphics.HCENTER);
    	g.drawString("客服邮箱:", 88, 90, Graphics.TOP | Graphics.HCENTER);
    	g.drawString("service@support.example", 88, 110, Graphics.TOP | Graphics.HCENTER);
    }
    
    
    /**
     * Any screen value other than 300, 400 or 500 draws no overlay. Once the menu is confirmed,
     * item 0 switches to help, item 1 hands a new TitleMode to app and sends code -7, and item 2
     * pauses and ends the MIDlet.
     */
    public final void drawCurrentScreen(Graphics g) {
        switch (screen) {
			case 300:
				System.out.println("ZZZZ---- STATE_ABOUT");
				drawAboutScreen(g);
				break;
			case 400:
				System.out.println("ZZZZ---- STATE_HELP");
				// 绘制游戏帮助信息
				drawHelpScreen(g);
				break;
			case 500:
				System.out.println("ZZZZ---- STATE_GAMEMENU");
				if (!this.menuConfirmed)
				{
					this.drawMainMenu(g);
					return;
				}
	        	else
				{
					
					// 响应所选菜单项
					switch(menuIndex)
					{
						case 0:
							// 绘制游戏帮助信息
							drawHelpScreen(g);
							// menuConfirmed stays true, which the back handler for screen 400
							// checks in order to unpause.
							screen = 400;
							break;
						case 1:
			        		app.showScreen(new TitleMode());
			        		// With screen still 500, this code sets screen to 0, unpauses and
			        		// clears menuConfirmed.
			        		this.keyPressed(-7);
			        		break;
						case 2:
							// 退出游戏
			        		paused = true;
			                app.notifyDestroyed();
			                break;
					}
				}
        }
    }   
    
    /* 绘制主菜单 */
    public final void drawMainMenu(Graphics g)
    {

    	// 绘制菜单栏
    	g.setColor(12, 186, 252);
    	// A menu panel at the lower left; the selected item gets the highlight colour.
    	g.fillRect(0, 145,  50, 60);
    	
    	g.setColor(0, 67, 93);

    	if (menuIndex == 0)
    		g.setColor(160, 19, 45);
    	else
    		g.setColor(0, 67, 93);
    	g.drawString("  帮  助", 0, 145, 0);
    	

    	if (menuIndex == 1)
    		g.setColor(160, 19, 45);
    	else
    		g.setColor(0, 67, 93);
    	g.drawString("  菜  单", 0, 165, 0);  


    	if (menuIndex == 2)
    		g.setColor(160, 19, 45);
    	else
    		g.setColor(0, 67, 93);
    	g.drawString("  退  出", 0, 185, 0);    	
    }

    public final void hideNotify() {
        // Only the flag changes; nothing here stops app.
        paused = true;
    }

    public final void showNotify() {
        // If GameMode.state is 30, the paused menu is reopened. With screen 500, code -3 matches
        // no branch in keyPressed, so that call only leads to repaint().
        app.requestRepaint(true);
        this.paused = false;
        // 从中断中恢复时回到游戏菜单
        if(GameMode.state == 30)
        {
        	screen = 500;
        	paused = true;
        	this.keyPressed(-3);
        }
    }

    public final void keyPressed(int i) {
    	System.out.println("ZZZZ---- i=="+i);
	    // On screen 0 every code goes to app as a press event, kind 0; keyReleased sends kind 1.
	    if(this.screen ==0)
    	{
	    	
	        app.queueEvent(app.mapKey(i), 0);
	        return;
    	}
        // Back code: on any overlay it returns to screen 0, then sends -3 and -4. Those are
        // forwarded to app because screen is already 0.
        if (i == -7) {
    		
    		switch (screen) {
    			case 300:
	            	
	            	screen = 0;
	            	keyPressed(-3);
	            	this.keyPressed(-4);
	            	break;
    			case 400:
	            	if (menuConfirmed == true) {
	            		paused = false;
	            		screen = 0;
	            		this.helpPage = 0;
	            	} else {
	            		screen = 0;
	            		this.helpPage = 0;
	            	}
	            	keyPressed(-3);
	            	this.keyPressed(-4);
	            	break;
    			case 500:
					screen = 0;
					paused = false;
					break;
    		}

    		// Cleared only after the recursive calls above, so every back press leaves the menu
    		// unconfirmed.
    		this.menuConfirmed = false;
        } else if (i == -5 || i == -6) {
        	
        	switch (screen) {
    			case 500:
	            	menuConfirmed = true;
	            	repaint();
	            	break;
        	}
        } else if (i == -1) {

        	switch (screen) {
	            case 400:
	            	// Both help pages and menu items wrap within 0..2, so going up from 0 gives 2.
	            	helpPage--;
	            	if (helpPage < 0) {
	            		helpPage = 2;
	            	}
	            	break;
	            case 500:
	            	if (menuIndex > 0)
	            	{
	            		menuIndex--;
	            	}
	            	else
	            	{
	            		menuIndex  = 2;
	            	}
	            	break;
	        }
        } else if (i == -2) {

        	switch (screen) {
	            case 400:
	            	helpPage++;
	            	if (helpPage > 2) {
	            		helpPage = 0;
	            	}
	            	break;
	            case 500:
	            	if (menuIndex < 2)
	            	{
	            		menuIndex++;
	            	}
	            	else
	            	{
	            		menuIndex = 0;
	            	}
	            	break;
        	}        	
        }

        // Any overlay screen is redrawn after any key, handled or not.
        repaint();
}

    public final void keyReleased(int i) {
        // Releases go to app whatever screen is showing.
        app.queueEvent(app.mapKey(i), 1);
    }
}
