/*
 * Title screen scene driven by the static loadPhase. onEnter clears the screen, optionally shows a
 * splash image, starts loading images and sets phase 10; update polls load progress and, once it
 * is complete, builds the menu and moves to phase 30, where onKey navigates and selects. Choosing
 * index 3 moves to phase 40, which waits for a screen id and shows a result dialog (phase 50),
 * then returns to 30 when the dialog closes. menuIndex and loadPhase are static, so they are
 * shared by every instance.
 */
package unnamed;

public final class TitleMode extends GameScene {
    private int loadStep;
    public static int menuIndex;
    public static int loadPhase;

    public TitleMode() {
        loadPhase = 0;
    }

    private final void drawMenu() {
        // Menu labels are stored at text index 49 plus the menu index.
        String label = app.texts2[49 + menuIndex];
        view.setTextSprite(10, label, 0);
        view.setLayer(10, 15);
        view.setPosition(10, 5, 60);
        view.setSize(10, 110, 15);
        view.setColor(10, 0, 0, 0);
        view.setBordered(10, true);
        view.setOutlineColor(10, 255, 255, 255);
        view.setVisible(10, true);
    }

    public final void onEnter() {
        app.setSlot(0, 0);
        app.setSlot(1, 0);
        app.flushScreen();
        view.setBlankSprite(0);
        view.setPosition(0, 0, 0);
        view.setSize(0, 176, 208);
        view.setColor(0, 0, 0, 0);
        if (app.showSplash) {
            app.setItem(1, 1);
            app.refresh(true);
            view.setImageSprite(10, 1);
            view.centerSprite(10, 0, 0, 176, 208);
        }
        app.loadImages(2, false);
        loadPhase = 10;
        loadStep = 0;
    }

    public final void update() {
        if (loadPhase == 10) {
            int resPct = app.getProgress();
            app.drawProgress(resPct);
            loadStep++;
            if (resPct >= 100) {
                // loadStep counts update calls since onEnter, so a splash stays up until loading
                // is complete and more than 30 calls have passed.
                if (!app.showSplash || loadStep > 30) {
                    app.showSplash = false;
                    app.setSlot(0, 2);
                    app.setSlot(1, 1);
                    app.flushScreen();
                    view.setImageSprite(0, 0);
                    view.setPosition(0, 0, 0);
                    menuIndex = 0;
                    loadPhase = 30;
                    // Sprite 20 is a second bordered box 15 pixels under the menu box, styled the
                    // same.
                    view.setLayer(20, 15);
                    view.setPosition(20, 5, 75);
                    view.setSize(20, 110, 15);
                    view.setColor(20, 0, 0, 0);
                    view.setBordered(20, true);
                    view.setOutlineColor(20, 255, 255, 255);
                    view.setVisible(20, true);
                    drawMenu();
                }
            }
        } else if (loadPhase == 40) {
            int netResult;
            // Ids of 100 or more put their offset from 100 into the message; 0 to 99 show the
            // other dialog; negative ids keep waiting.
            if ((netResult = app.getScreenId()) >= 100) {
                app.closeDialog();
                app.showDialog(app.texts2[30], app.texts2[31] + (netResult - 100) + app.texts2[32],
                        app.texts2[33], 0);
                loadPhase = 50;
            } else if (netResult >= 0) {
                app.closeDialog();
                app.showDialog(app.texts2[34], app.texts2[35], app.texts2[36], 1);
                loadPhase = 50;
            }
        } else if (loadPhase == 50 && app.closeDialog() >= 0) {
            loadPhase = 30;
        }
    }

    public final void onKey(int keyCode) {
        System.out.println("ZZZZ---- ZKTitleMode.onKeyDown::i==" + keyCode
                + ";iMenu==" + menuIndex);
        if (loadPhase == 30) {
            if (keyCode == 32) {
                // Stepping back remaps 3 and 2 to 1 and 1 to 0; with the step forward, navigation
                // visits only 0, 1, 4 and 5.
                if (menuIndex > 0) {
                    menuIndex--;
                    if (menuIndex == 3) {
                        menuIndex = 1;
                    } else if (menuIndex == 2) {
                        menuIndex = 1;
                    } else if (menuIndex == 1) {
                        menuIndex = 0;
                    }
                    drawMenu();
                }
            } else if (keyCode == 33) {
                // Stepping forward from 1 lands on 4 and from 4 on 5, skipping 2 and 3.
                if (menuIndex < 5) {
                    menuIndex++;
                    if (menuIndex == 2) {
                        menuIndex = 4;
                    } else if (menuIndex == 3) {
                        menuIndex = 4;
                    } else if (menuIndex == 4) {
                        menuIndex = 5;
                    }
                    drawMenu();
                }
            } else if (keyCode == 20) {
                // Index 0 starts a GameMode, 5 exits, and 1 and 4 set the view's screen to 400 and
                // 300.
                if (menuIndex == 0) {
                    app.showScreen(new GameMode());
                } else if (menuIndex == 3) {
                    app.setScreen(1, false);
                    app.showDialog(app.texts2[27], app.texts2[28], app.texts2[29], 4);
                    loadPhase = 40;
                } else if (menuIndex == 5) {
                    app.exitApp();
                } else if (menuIndex == 2) {
                } else if (menuIndex == 1) {
                    view.screen = 400;
                } else if (menuIndex == 4) {
                    view.screen = 300;
                }
            }
        }
    }
}
