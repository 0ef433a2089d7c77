/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no package registry serves. It is not
 * Nokia's code: it is a plain MIDP 2.0 Canvas that takes the whole screen, which is all that its
 * one caller, AnimalGameCanvas, asks of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Full-screen Canvas via setFullScreenMode; unlike Nokia's FullCanvas, it defines no soft-key
 * constants.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
