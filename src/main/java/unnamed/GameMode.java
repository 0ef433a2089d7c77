/*
 * Runs one match-tile game session as a tick-driven state machine held in the static state field:
 * update loads images, sets up the board, plays each level, shows the level-clear or out-of-energy
 * panel, then a result screen and a retry/ranking/back menu. During play, public callbacks such as
 * onMatch, onLineMatch and onScore feed results into score, per-type counts and energy. Energy
 * drains every play tick, and reaching zero ends the run. A level is cleared when every active
 * tile type's count reaches target, and clearing level 12 sets won. onKey routes input by the same
 * state value.
 */
package unnamed;

public final class GameMode extends GameScene {
	/**
	 * Phase code read by update and onKey: 0 load, 10 init, 20 level intro, 30 play, 40 and 50
	 * idle reshuffle, 60 cascade, 70 level clear, 80 out of energy, 90 result load, 100 result
	 * screen, 110 menu, 120 and 130 ranking dialog.
	 */
	public static int state;
	/**
	 * Shown in pairs on the win screen at textIndex and textIndex+1, so textIndex must stay at
	 * most 4.
	 */
	public static final String[] lines = { 
		"从今天开始你就是",
		"这里的圆长了。",
		"年轻人，你的事迹",
		"将在这里成为传奇",
		"从今天开始你就是",
		"这里的圆长了"
	};
	public int textIndex;

	private Board board;
	private int score;
	/**
	 * Per-state tick counter; most states reset it to 0 on entry and treat 0 as their first tick.
	 */
	private int phaseTick;
	public static int level;
	/**
	 * Count each tile type must reach to clear the level; set to level+2.
	 */
	private int target;
	/**
	 * Per-type counts added by onScore; index 7 is only active from level 7.
	 */
	private int[] slotCounts;
	/**
	 * Tile type whose line matches score double.
	 */
	private int bonusSlot;
	/**
	 * Number of pickTile(false) calls left before it returns -1.
	 */
	private int countdown;
	/**
	 * Ticks spent in states 30 and 60; drawHud treats 10 ticks as one second.
	 */
	private int elapsedTicks;
	/**
	 * Kept within 0..2000.
	 */
	private int energy;
	private int animFrame;
	/**
	 * Chain length within the current cascade, used as a bonus term in onLineMatch.
	 */
	private int spawnCount;
	/**
	 * Pool of 20 effect slots: 0 free, 1 floating score number, 2 cleared-tile flash.
	 */
	private int[] slotState;
	/**
	 * Per slot: phase, x (reused as a tick counter after the first tick), y, value.
	 */
	private int[][] slotData;
	private int confirmPressed;
	/**
	 * Ensures the one-type-left hint appears at most once per level.
	 */
	private boolean bonusShown;

	public GameMode() {
		state = 0;
		slotCounts = new int[8];
		slotState = new int[20];
		slotData = new int[20][4];
	}

	/**
	 * Level 1 starts at full energy; later levels add 666, capped, so 1500 becomes 2166 and then
	 * 2000. Both callers overwrite the state 10 set here with 20 right after.
	 */
	private final void startLevel() {
		app.loadImages(0, true);
		// With true, pickTile leaves countdown untouched.
		bonusSlot = pickTile(true);
		countdown = 60 + app.randomInt(20);
		board.setLocked(false);
		board.resolveMatches();
		if (level == 1) {
			energy = 2000;
		} else {
			energy += 666;
			if (energy > 2000) {
				energy = 2000;
			}
		}
		for (int idx = 0; idx < 8; idx++) {
			slotCounts[idx] = 0;
		}
		target = level + 2;
		elapsedTicks = 0;
		bonusShown = false;
		drawHud(-1);
		state = 10;
		phaseTick = 0;
	}

	/**
	 * Label texts 55..57 are picked by menuIndex, so it must stay in 0..2.
	 */
	private final void showMenu() {
		view.pendingBackground = true;
		app.texts2[55] = "重试  >>";
		app.texts2[56] = "<<  排名  >>";
		app.texts2[57] = "<<  返回";
		view.setTextSprite(20, app.texts2[55 + menuIndex], 0);
		view.setLayer(20, 15);
		view.setPosition(20, 0, -30);
		view.setSize(20, 120, 15);
		view.setColor(20, 0, 0, 0);
		view.setBordered(20, true);
		view.setOutlineColor(20, 255, 255, 255);
		view.setVisible(20, true);
	}

	/**
	 * Mode 0 draws score and level, 1 target and type counts, 2 time and energy bar; a negative
	 * mode draws all three.
	 */
	private final void drawHud(int mode) {
		if (mode == 0 || mode < 0) {
			view.setStringSprite(154, 110, 1, AnimalGameCanvas.padNumber(score, 7, "0"));
			view.setPosition(154, 4, 2);
			view.setStringSprite(155, 70, -1, "" + level);
			view.setPosition(155, 155, 5);
		}
		if (mode == 1 || mode < 0) {
			view.setStringSprite(153, 50, -1, AnimalGameCanvas.padNumber(target, 2, "0"));
			view.setPosition(153, 159, 25);
			int count;
			if (level >= 7) {
				count = 8;
			} else {
				count = 7;
			}
			for (int idx = 0; idx < 8; idx++) {
				if (idx < count) {
					view.setStringSprite(180 + idx, 50, -1, AnimalGameCanvas.padNumber(slotCounts[idx], 2, "0"));
					view.setPosition(180 + idx, 162, 47 + 18 * idx);
					view.setVisible(180 + idx, true);
					// The type icon switches to the next image id once its count meets target:
					// image 90+2*idx while short, 91+2*idx when met.
					if (slotCounts[idx] >= target) {
						view.setImageSprite(145 + idx, 91 + idx * 2);
					} else {
						view.setImageSprite(145 + idx, 90 + idx * 2);
					}
				} else {
					// Before level 7 the eighth type is blanked with image 3 and its counter
					// hidden.
					view.setImageSprite(145 + idx, 3);
					view.setVisible(180 + idx, false);
				}
				view.setPosition(145 + idx, 151, 43 + 18 * idx);
				view.setVisible(145 + idx, true);
			}
		}
		if (mode == 2 || mode < 0) {
			// For example, elapsedTicks 1234 gives mins 2 and secs 123%60 = 3, shown as 02-03.
			int secs = elapsedTicks / 10 % 60;
			int mins = elapsedTicks / 600;
			view.setStringSprite(156, 50, -1, AnimalGameCanvas.padNumber(mins, 2, "0") + "-" + AnimalGameCanvas.padNumber(secs, 2, "0"));
			view.setPosition(156, 140, 192);
			// Below 200 the bar is hidden on ticks where frameToggle is set, so it blinks.
			if (energy < 200 && app.frameToggle) {
				view.setVisible(157, false);
				return;
			}
			view.setBlankSprite(157);
			view.setPosition(157, 3, 191);
			view.setColor(157, 255, 255, 0);
			// Bar width scales energy to 0..90 px; energy 1000 gives 45.
			view.setSize(157, 90 * energy / 2000, 11);
			view.setVisible(157, true);
		}
	}

	public final void update() {
		System.out.println("ZZZZ---- ZKGameMode.onTimer::iMode==" + state);
		// Effects advance in every state, so floating numbers finish even after play stops.
		for (int idx = 0; idx < 20; idx++) {
			updateEffect(idx);
		}
		if (state >= 20 && state <= 80) {
			board.update();
		}
		if (state == 30 || state == 60) {
			elapsedTicks++;
			// Integer drain: level 1 gives (2+0)*2 = 4, level 8 gives (2+3)*2 = 10, doubled while
			// energy is above 200.
			int step = (2 + level * 3 / 8) * 2;
			if (energy > 200) {
				step *= 2;
			}
			energy -= step;
			if (energy <= 0) {
				energy = 0;
			}
			drawHud(2);
			// The thresholds stack, so below 66 all three spawn calls run on the same tick.
			if (energy < 200) {
				board.spawnSpecialTiles(1);
			}
			if (energy < 100) {
				board.spawnSpecialTiles(10);
			}
			if (energy < 66) {
				board.spawnSpecialTiles(50);
			}
		}
		if (state == 0) {
			// First load tick: blanks the screen and starts loading image set 0; later ticks poll
			// progress until it reaches 100, then build the board.
			if (phaseTick == 0) {
				app.setSlot(0, 0);
				app.setSlot(1, 0);
				app.flushScreen();
				view.setBlankSprite(0);
				view.setPosition(0, 0, 0);
				view.setSize(0, 176, 208);
				view.setColor(0, 0, 0, 0);
				app.loadImages(0, false);
				phaseTick = 1;
				return;
			}
			if (phaseTick == 1) {
				int progress = app.getProgress();
				app.drawProgress(progress);
				if (progress >= 100) {
					app.setSlot(0, 2);
					app.setSlot(1, 5);
					app.flushScreen();
					board = new Board();
					board.offsetX = 0;
					board.offsetY = 22;
					board.attachScene(this);
					state = 10;
					return;
				}
			}
		} else {
			// Draws the fixed frame and header images, resets score and level, and starts level 1
			// with its intro panel.
			if (state == 10) {
				view.setImageSprite(140, 1);
				view.setPosition(140, 0, 0);
				view.setImageSprite(141, 2);
				view.setPosition(141, 0, 187);
				view.setBlankSprite(6);
				view.setPosition(6, 3, 10);
				view.setSize(6, 96, 2);
				view.setColor(6, 248, 248, 184);
				view.setBlankSprite(7);
				view.setPosition(7, 3, 108);
				view.setSize(7, 96, 3);
				view.setColor(7, 248, 248, 184);
				view.setBlankSprite(8);
				view.setPosition(8, 0, 10);
				view.setSize(8, 3, 100);
				view.setColor(8, 248, 248, 184);
				view.setBlankSprite(9);
				view.setPosition(9, 99, 10);
				view.setSize(9, 2, 100);
				view.setColor(9, 248, 248, 184);
				view.setImageSprite(144, 0);
				view.setPosition(144, 151, 22);
				score = 0;
				level = 1;
				won = false;
				startLevel();
				setupPanel(1);
				state = 20;
				phaseTick = 0;
				return;
			}
			// The level intro panel stays for 20 ticks before play begins.
			if (state == 20) {
				phaseTick++;
				if (phaseTick == 20) {
					board.startTileAnimation();
					setupPanel(0);
					board.setCursorVisible(true);
					state = 30;
					return;
				}
			} else if (state == 30) {
				// Running out of energy is only acted on in state 30; during a cascade energy can
				// sit at 0 until onNoMoreMoves returns to 30.
				if (energy == 0) {
					state = 80;
					phaseTick = 0;
					return;
				}
			} else if (state == 40) {
				if (phaseTick == 0) {
					board.stopTileAnimation();
					setupPanel(4);
					board.setCursorVisible(false);
				}
				phaseTick++;
				if (phaseTick >= 20) {
					state = 50;
					phaseTick = 0;
					return;
				}
			} else if (state == 50) {
				if (phaseTick == 0) {
					board.resolveMatches();
					board.startTileAnimation();
				}
				phaseTick++;
				if (phaseTick >= 20) {
					setupPanel(0);
					board.setCursorVisible(true);
					state = 30;
					return;
				}
			} else if (state == 70) {
				if (phaseTick == 0) {
					board.stopTileAnimation();
					setupPanel(2);
					board.setCursorVisible(false);
				}
				phaseTick++;
				if (phaseTick >= 30) {
					level++;
					if (level > 12) {
						app.flushScreen();
						view.setBlankSprite(0);
						view.setPosition(0, 0, 0);
						view.setSize(0, 176, 208);
						view.setColor(0, 0, 0, 0);
						app.loadImages(1, false);
						app.setSlot(0, 0);
						app.setSlot(1, 0);
						state = 90;
						won = true;
						return;
					}
					startLevel();
					setupPanel(1);
					state = 20;
					phaseTick = 0;
					return;
				}
			} else if (state == 80) {
				if (phaseTick == 0) {
					board.refreshTiles();
					setupPanel(3);
					board.setCursorVisible(false);
				}
				phaseTick++;
				if (phaseTick >= 50) {
					app.flushScreen();
					view.setBlankSprite(0);
					view.setPosition(0, 0, 0);
					view.setSize(0, 176, 208);
					view.setColor(0, 0, 0, 0);
					app.loadImages(1, false);
					app.setSlot(0, 0);
					app.setSlot(1, 0);
					state = 90;
					return;
				}
			} else if (state == 90) {
				int progress = app.getProgress();
				app.drawProgress(progress);
				if (progress >= 100) {
					app.drawProgress(0);
					app.setSlot(0, 2);
					app.setSlot(1, 4);
					String[][] ss = { { "你这家伙究竟在干", "什么？" }, { "赶紧收拾好东西，", "从我面前消失吧！" },
							{ "你的表现太让我失", "望了！" }, { "算了，我看你还是", "放弃吧。" }, { "再给你一次机会，", "好好表现一下！" },
							{ "别灰心，坚持下去", "你一定能成功！" }, { "再加把劲儿，下次", "你会做得更好！" }, { "真可惜，就差那么", "一点了。" } };
					view.setImageSprite(10, 0);
					view.setPosition(10, 0, 0);
					// A random pair from the eight messages, used only when the run was lost.
					String[] ss1 = ss[app.randomInt(8)];
					if (!won) {
						view.setTextSprite(20, ss1[0], 0);
					} else {
						view.setTextSprite(20, lines[textIndex], 0);
					}
					view.setLayer(20, 15);
					view.setPosition(20, 0, -30);
					view.setSize(20, 176, 50);
					view.setColor(20, 0, 0, 0);
					view.setBordered(20, false);
					view.setVisible(20, true);
					if (!won) {
						view.setTextSprite(21, ss1[1], 0);
					} else {
						view.setTextSprite(21, lines[textIndex + 1], 0);
					}
					view.setLayer(21, 15);
					view.setPosition(21, 0, 0);
					view.setSize(21, 176, 50);
					view.setColor(21, 0, 0, 0);
					view.setBordered(21, false);
					view.setVisible(21, true);
					phaseTick = 0;
					animFrame = 0;
					confirmPressed = 0;
					// The retry menu is reached after a loss and after a win.
					state = 100;
					return;
				}
			} else if (state == 100) {
				phaseTick++;
				if (phaseTick % 1 == 0) {
					animFrame = (animFrame + 1) % 4;
				}
				if (animFrame == 0) {
					view.setImageSprite(40, 2);
					view.setPosition(40, 58, 148);
				} else if (animFrame == 1 || animFrame == 3) {
					view.setImageSprite(40, 3);
					view.setPosition(40, 75, 97);
				} else if (animFrame == 2) {
					view.setImageSprite(40, 1);
					view.setPosition(40, 120, 58);
				}
				// Confirm opens the menu with the first entry selected.
				if (confirmPressed != 0) {
					menuIndex = 0;
					state = 110;
					view.setLayer(21, 15);
					view.setPosition(21, 0, 0);
					view.setSize(21, 120, 15);
					view.setColor(21, 0, 0, 0);
					view.setBordered(21, true);
					view.setOutlineColor(21, 255, 255, 255);
					view.setVisible(21, true);
					showMenu();
					return;
				}
			} else if (state == 120) {
				int screenId;
				if ((screenId = app.getScreenId()) >= 100) {
					app.closeDialog();
					app.showDialog(app.texts2[30], app.texts2[31] + (screenId - 100) + app.texts2[32], app.texts2[33], 0);
					state = 130;
					return;
				}
				if (screenId >= 0) {
					app.closeDialog();
					app.showDialog(app.texts2[34], app.texts2[35], app.texts2[36], 1);
					state = 130;
					return;
				}
			} else if (state == 130 && app.closeDialog() >= 0) {
				state = 110;
			}
		}
	}

	/**
	 * Panel 0 clears sprites 190..193; 1 is the level intro; 2, 3 and 4 show one message item
	 * (222, 224, 223) for clear, out of energy and idle bonus.
	 */
	private final void setupPanel(int panel) {
		if (panel == 0) {
			view.resetSprite(190);
			view.resetSprite(191);
			view.resetSprite(192);
			view.resetSprite(193);
			return;
		}
		if (panel == 1) {
			// Level 1 sets item 7 to 210.
			app.setItem(7, 209 + level);
			// A bonusSlot of 3 gives 136.
			app.setItem(8, 106 + bonusSlot * 10);
			if (level >= 7) {
				app.setItem(9, 15);
			} else {
				app.setItem(9, 14);
			}
			app.refresh(true);
			view.setVisible(191, true);
			view.setImageSprite(190, 9);
			view.centerSprite(190, 3, 100, 150, 0);
			view.setVisible(190, true);
			view.setImageSprite(191, 7);
			view.centerSprite(191, 3, 58, 150, 0);
			view.setImageSprite(192, 8);
			view.setPosition(192, 101, 118);
			view.setVisible(192, true);
			view.setStringSprite(193, 70, 0, "-" + target);
			view.centerSprite(193, 3, 95, 153, 0);
			view.setVisible(193, true);
			return;
		}
		if (panel == 2) {
			app.setItem(7, 222);
			app.refresh(true);
			view.setImageSprite(190, 7);
			view.centerSprite(190, 3, 50, 150, 96);
			view.setVisible(190, true);
			return;
		}
		if (panel == 3) {
			app.setItem(7, 224);
			app.refresh(true);
			view.setImageSprite(190, 7);
			view.centerSprite(190, 3, 50, 150, 96);
			view.setVisible(190, true);
			return;
		}
		if (panel == 4) {
			app.setItem(7, 223);
			app.refresh(true);
			view.setImageSprite(190, 7);
			view.centerSprite(190, 3, 12, 96, 96);
			view.setVisible(190, true);
		}
	}

	/**
	 * Re-entering always restarts from image loading.
	 */
	public final void onEnter() {
		state = 0;
		phaseTick = 0;
	}

	/**
	 * Takes the first free slot; when all 20 are busy the effect is dropped.
	 */
	private final void addEffect(int type, int x, int y, int value) {
		for (int idx = 0; idx < 20; idx++) {
			if (slotState[idx] == 0) {
				slotState[idx] = type;
				slotData[idx][0] = 0;
				slotData[idx][1] = x;
				slotData[idx][2] = y;
				slotData[idx][3] = value;
				return;
			}
		}
	}

	/**
	 * Sprite ids 160..179 stay below the counter sprites at 180. Grid cells map to pixels as
	 * 12*x+3 and 12*y+12, so cell (2,4) maps to (27,60). Both effect types are removed after 5
	 * counting ticks; type 2 swaps image 41 for 42 at count 2.
	 */
	private final void updateEffect(int idx) {
		int viewId = idx + 160;
		if (slotState[idx] == 0) {
			return;
		}
		if (slotState[idx] == 1) {
			if (slotData[idx][0] == 0) {
				view.setStringSprite(viewId, 140, 0, "" + slotData[idx][3]);
				view.centerSprite(viewId, 12 * slotData[idx][1] + 3, 12 * slotData[idx][2] + 12, 12, 12);
				slotData[idx][0] = 1;
				slotData[idx][1] = 0;
				return;
			}
			if (slotData[idx][0] == 1) {
				slotData[idx][1]++;
				if (slotData[idx][1] >= 5) {
					view.resetSprite(viewId);
					slotState[idx] = 0;
					return;
				}
			}
		} else if (slotState[idx] == 2) {
			if (slotData[idx][0] == 0) {
				view.setImageSprite(viewId, 41);
				view.centerSprite(viewId, 12 * slotData[idx][1] + 3, 12 * slotData[idx][2] + 12, 12, 12);
				view.setVisible(viewId, true);
				slotData[idx][0] = 1;
				slotData[idx][1] = 0;
				return;
			}
			if (slotData[idx][0] == 1) {
				slotData[idx][1]++;
				if (slotData[idx][1] == 2) {
					view.setImageSprite(viewId, 42);
					return;
				}
				if (slotData[idx][1] >= 5) {
					view.resetSprite(viewId);
					slotState[idx] = 0;
				}
			}
		}
	}

	public final void onKey(int i) {
		System.out.println("ZZZZ---- ZKGameMode.onKeyDown::i==" + i);
		// Board input is accepted only during play and cascades.
		if (state == 30 || state == 60) {
			board.handleKey(i);
			return;
		}
		if (state == 100) {
			if (i == 20) {
				confirmPressed = 1;
				return;
			}
		} else if (state == 110) {
			// the middle menu entry is always skipped
			if (i == 32) {
				if (menuIndex > 0) {
					menuIndex--;
					if (menuIndex == 1) {
						menuIndex = 0;
					}
					showMenu();
					return;
				}
			} else {
				if (i == 33) {
					if (menuIndex < 2) {
						menuIndex++;
						if (menuIndex == 1) {
							menuIndex = 2;
						}
						showMenu();
						return;
					}
					return;
				}
				if (i == 20) {
					if (menuIndex == 0) {
						// Retry restarts the whole load sequence with the view's intro replay
						// flags set.
						state = 0;
						view.introPlaying = true;
						view.introFrames = 0;
						phaseTick = 0;
						return;
					}
					if (menuIndex == 1) {
						// Ranking switches the app screen and waits in state 120 for its answer.
						app.setScreen(1, false);
						app.showDialog(app.texts2[27], app.texts2[28], app.texts2[29], 4);
						state = 120;
						return;
					}
					if (menuIndex == 2) {
						app.showScreen(new TitleMode());
						return;
					}
				}
			}
		}
	}

	/**
	 * With plainOnly false this counts down and returns -1 once countdown reaches 0, then rearms
	 * it to 60..79. With plainOnly true it always returns a tile in 0..range-1, where range is 8
	 * from level 7 on and 7 before that.
	 */
	public final int pickTile(boolean plainOnly) {
		if (!plainOnly) {
			countdown--;
			if (countdown <= 0) {
				countdown = 60 + app.randomInt(20);
				return -1;
			}
		}
		int range = 7;
		if (level >= 7) {
			range++;
		}
		return app.randomInt(range);
	}

	/**
	 * Starts a cascade: the chain count resets and play moves to state 60.
	 */
	public final void onCascade() {
		spawnCount = 0;
		state = 60;
		phaseTick = 0;
	}

	/**
	 * Counts chain steps only during a cascade; in other states the count is left unchanged.
	 */
	public final void onMatch() {
		if (state == 60) {
			spawnCount++;
		}
	}

	/**
	 * Ends a cascade. If every active type met target, the level is cleared. If exactly one type
	 * is short, its hint item is shown the first time only. For example, with only index 4 short,
	 * item 18 is set to 143.
	 */
	public final void onNoMoreMoves() {
		if (state == 60) {
			int count = 0;
			int lastIdx = 0;
			int range = 7;
			if (level >= 7) {
				range++;
			}
			// Eight types are checked from level 7 on, seven before that.
			for (int idx = 0; idx < range; idx++) {
				if (slotCounts[idx] < target) {
					count++;
					lastIdx = idx;
				}
			}
			if (count == 0) {
				state = 70;
				phaseTick = 0;
				return;
			}
			if (count == 1 && !bonusShown) {
				bonusShown = true;
				app.setItem(10 + lastIdx * 2, 103 + lastIdx * 10);
				app.refresh(true);
				app.requestRepaint(true);
			}
			state = 30;
			phaseTick = 0;
		}
	}

	public boolean won = false;
	
	public final void onLineMatch(int x, int y, int length, int tileType) {
		// The points are level*30*(chain + 1 + (length-3)^2). At level 2, with no chain and length
		// 5, that is 2*30*(0+1+4) = 300. It doubles when tileType equals bonusSlot.
		int points = level * 30 * (spawnCount + 1 + (length - 3) * (length - 3));
		if (bonusSlot == tileType) {
			points *= 2;
		}
		score += points;
		drawHud(0);
		// The floating number shows the points at the match cell.
		addEffect(1, x, y, points);
	}

	public final void onTileCleared(int x, int y) {
		addEffect(2, x, y, 0);
	}

	/**
	 * Types 8 and above are ignored; each accepted call also restores 100 energy, capped at 2000.
	 */
	public final void onScore(int slot, int amount) {
		if (slot < 8) {
			slotCounts[slot] += amount;
			drawHud(1);
			energy += 100;
			if (energy > 2000) {
				energy = 2000;
			}
		}
	}

	public final void onTileSelected(Fighter fighter) {
		// Only frameIndex 1 triggers a special clear; other frames do nothing.
		switch (fighter.frameIndex) {
		case 1:
			board.applySpecialClear(fighter);
			break;
		default:
			break;
		}
	}

	/**
	 * The idle bonus is level*1000, so level 4 adds 4000, then the reshuffle sequence in states 40
	 * and 50 starts.
	 */
	public final void onIdle() {
		score += level * 1000;
		drawHud(0);
		state = 40;
		phaseTick = 0;
	}

	/**
	 * Static, so the menu selection is shared across instances.
	 */
	public static int menuIndex;
}
