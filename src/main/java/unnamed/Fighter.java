/*
 * A grid piece that animates one tile image sprite over a backing bar sprite through a numeric
 * state machine: 10 drops in, 11 falls out, 12 flies off diagonally, 20 idles, 21 and 22 rebound
 * after a swing, 23 is held, and 30 to 33 slide toward a partner. The Board calls draw first and
 * then update once per tick; every setter calls refresh, which recomputes the image and position
 * from the fields. Exchange states report back through notifyEnd to the board's trySwap or
 * swapBack with the partner. Every setter dereferences board, so draw must run before any of them.
 */
package unnamed;

public final class Fighter {
    public Board board = null;
    public int spriteSlot, barSlot, offsetX = 0, offsetY = 0;
    /**
     * A negative level marks an empty cell; refresh hides the sprite while it stays negative.
     */
    public int swingX = 0, swingY = 0, level = -1;
    public boolean fixedFrame = false;
    public int frameIndex = 1;
    public int state = 0;
    public boolean finished = false;
    public int endAction = 0;
    public Fighter partner = null;
    public int stepX = 0, velocity = 0;
    public boolean flagged = false, visible = false;
    public int counter = 0, bonus = 0;

    public Fighter(int sprite, int bar) {
        spriteSlot = sprite;
        barSlot = bar;
    }

    public final void draw(Board brd) {
        board = brd;
        // Level is still -1 here, so this refresh and the one in setLevel keep the sprite hidden;
        // only the bar is shown.
        setState(20);
        board.scene.view.setBlankSprite(barSlot);
        board.scene.view.setColor(barSlot, 248, 248, 184);
        board.scene.view.setPosition(barSlot, board.offsetX + offsetX, board.offsetY + offsetY);
        board.scene.view.setSize(barSlot, 20, 29);
        setLevel(-1);
    }

    public final void setState(int s) {
        state = s;
        refresh();
    }

    public final void setFixedFrame(boolean flag, int f) {
        fixedFrame = flag;
        frameIndex = f;
        refresh();
    }

    public final void setLevel(int lvl) {
        level = lvl;
        refresh();
    }

    public final void refresh() {
        // State 0 also hides the sprite and drops the bar border, which is how the fall-out and
        // fly-off states remove a piece.
        if (level < 0 || state == 0) {
            board.scene.view.setVisible(spriteSlot, false);
            board.scene.view.setBordered(barSlot, false);
            return;
        }
        if (fixedFrame) {
            switch (frameIndex) {
            case 1:
                // The image is picked again on every refresh, and update refreshes fixed frame 1
                // each tick, so this picture can change each frame. Other frameIndex values set no
                // image but still show the sprite.
                int type = board.scene.pickTile(true);
                board.scene.view.setImageSprite(spriteSlot, 10 + type * 2);
                break;
            }
        } else {
            // Two images per level, the second for falling, flying or held states; for example
            // level 3 idle gives 16 and level 3 in state 11 gives 17.
            int offset = state == 11 || state == 12 || state == 23 ? 1 : 0;
            board.scene.view.setImageSprite(spriteSlot, 10 + level * 2 + offset);
        }
        board.scene.view.setVisible(spriteSlot, true);
        // The extra 1 insets the sprite inside the bar at its base position.
        int x = board.offsetX + offsetX + swingX + 1;
        int y = board.offsetY + offsetY + swingY + 1;
        board.scene.view.setPosition(spriteSlot, x, y);
        // The border shows only while the board is locked and this piece is marked visible.
        board.scene.view.setBordered(barSlot, board.locked && visible);
    }

    /**
     * Starts 96 above the cell; update's state 10 then moves it down 12 per tick, landing after 8
     * ticks.
     */
    public final void startEntry() {
        setState(10);
        velocity = 12;
        setSwingX(0);
        setSwingY(-96);
    }

    public final void setSwingX(int x) {
        swingX = x;
        refresh();
    }

    public final void setSwingY(int y) {
        swingY = y;
        refresh();
    }

    /**
     * Actions 0 to 3 become states 30 to 33 (slide up, down, left, right); endAct chooses the
     * callback in notifyEnd.
     */
    public final void engage(int action, int endAct, Fighter other) {
        setState(30 + action);
        endAction = endAct;
        finished = false;
        counter = 0;
        partner = other;
    }

    /**
     * Returns the action only while in a 30 to 33 state; from any other state the result is not in
     * 0 to 3.
     */
    public final int disengage() {
        int action = state - 30;
        setState(20);
        setSwingX(0);
        setSwingY(0);
        partner = null;
        return action;
    }

    /**
     * Jitter of -2 to 2 on each axis, applied only while idle; state 20 eases it back by 1 per
     * tick.
     */
    public final void chooseOffsets() {
        if (state == 20) {
            setSwingX(board.scene.app.randomInt(5) - 2);
            setSwingY(board.scene.app.randomInt(5) - 2);
        }
    }

    public final void startHold() {
        setState(23);
        counter = 0;
    }

    /**
     * The first swing with dir 1 lifts to -12 and pauses 2 ticks in state 22 before state 21 drops
     * back; further swings during 21 or 22 add another 12, so a second call gives -24.
     */
    public final void swing(int dir) {
        if (state != 21 && state != 22) {
            setState(22);
            setSwingX(0);
            setSwingY(-12 * dir);
            velocity = 0;
            counter = 2;
        } else {
            setSwingY(swingY - 12 * dir);
        }
    }

    public final void startCharge() {
        setState(11);
        velocity = 0;
    }

    /**
     * Picks one of four diagonals moving 4 per tick on each axis; state 12 ends when either axis
     * leaves -96 to 95.
     */
    public final void pickDirection() {
        setState(12);
        switch (board.scene.app.randomInt(4)) {
        case 0:
            stepX = 4;
            velocity = 4;
            break;
        case 1:
            stepX = -4;
            velocity = 4;
            break;
        case 2:
            stepX = 4;
            velocity = -4;
            break;
        case 3:
            stepX = -4;
            velocity = -4;
            break;
        }
    }

    public final boolean isIdle() {
        return state == 20;
    }

    public final boolean isHeld() {
        return state == 23;
    }

    // Swaps all animation state with the other fighter.
    public final void swapWith(Fighter other) {
        // Own values are captured first because the setters below overwrite them before the other
        // fighter receives them.
        int tempSwingX = swingX, tempSwingY = swingY, tempLevel = level;
        boolean tempFixed = fixedFrame;
        int tempFrameIdx = frameIndex;
        int tempState = state;
        boolean tempFinished = finished;
        int tempEndAction = endAction;
        Fighter tempPartner = partner;
        int tempStepX = stepX, tempVelocity = velocity;
        boolean tempFlagged = flagged, tempVisible = visible;
        int tempCounter = counter, tempBonus = bonus;
        setSwingX(other.swingX);
        setSwingY(other.swingY);
        setFixedFrame(other.fixedFrame, other.frameIndex);
        setState(other.state);
        setLevel(other.level);
        finished = other.finished;
        endAction = other.endAction;
        partner = other.partner;
        stepX = other.stepX;
        velocity = other.velocity;
        flagged = other.flagged;
        // visible is assigned after the last refresh, so the bar border reflects it only at the
        // next refresh.
        visible = other.visible;
        counter = other.counter;
        bonus = other.bonus;
        other.setSwingX(tempSwingX);
        other.setSwingY(tempSwingY);
        other.setFixedFrame(tempFixed, tempFrameIdx);
        other.setState(tempState);
        other.setLevel(tempLevel);
        other.finished = tempFinished;
        other.endAction = tempEndAction;
        other.partner = tempPartner;
        other.stepX = tempStepX;
        other.velocity = tempVelocity;
        other.flagged = tempFlagged;
        other.visible = tempVisible;
        other.counter = tempCounter;
        other.bonus = tempBonus;
    }

    /**
     * Only the level moves; state, offsets and partner stay with each fighter.
     */
    public final void swapLevelWith(Fighter other) {
        int tempLevel = level;
        setLevel(other.level);
        other.setLevel(tempLevel);
    }

    /**
     * An endAction other than 0 or 1 only marks the exchange finished.
     */
    public final void notifyEnd() {
        finished = true;
        switch (endAction) {
        case 0:
            board.trySwap(partner);
            break;
        case 1:
            board.swapBack(partner);
            break;
        }
    }

    public final void update() {
        // Fixed frame 1 is refreshed every tick so its image is picked again.
        if (fixedFrame) {
            switch (frameIndex) {
            case 1:
                refresh();
            }
        }
        switch (state) {
        case 0:
            return;
        case 10: {
            // Gravity adds 3 per tick, capped at 12, so the drop speed never exceeds 12 per tick.
            velocity += 3;
            if (velocity > 12) {
                velocity = 12;
            }
            int y = swingY + velocity;
            if (y >= 0) {
                y = 0;
                setState(20);
            }
            setSwingY(y);
            return;
        }
        case 11: {
            velocity += 3;
            if (velocity > 12) {
                velocity = 12;
            }
            int y = swingY + velocity;
            // Below 96 the piece goes to state 0 and is hidden; the offset is still stored.
            if (y >= 96) {
                setState(0);
            }
            setSwingY(y);
            return;
        }
        case 12:
            int nx = swingX + stepX;
            int ny = swingY + velocity;
            if (ny >= 96 || nx >= 96 || ny < -96 || nx < -96) {
                setState(0);
            }
            setSwingX(nx);
            setSwingY(ny);
            return;
        case 20:
            // Each axis moves 1 toward zero per tick, so a jitter of 2 settles in 2 ticks.
            if (swingX < 0) {
                setSwingX(swingX + 1);
            } else if (swingX > 0) {
                setSwingX(swingX - 1);
            }
            if (swingY < 0) {
                setSwingY(swingY + 1);
            } else if (swingY > 0) {
                setSwingY(swingY - 1);
            }
            return;
        case 21: {
            velocity += 3;
            if (velocity > 12) {
                velocity = 12;
            }
            int y = swingY + velocity;
            if (y >= 0) {
                y = 0;
                setState(20);
                // Landing after a swing asks the board to look for matches.
                board.requestMatchCheck();
            }
            setSwingY(y);
            return;
        }
        case 22:
            counter--;
            if (counter == 0) {
                setState(21);
            }
            return;
        case 23:
            // From the second held tick on, a board refresh is requested every tick until the
            // state changes.
            counter++;
            if (counter >= 2) {
                board.requestRefresh();
            }
            return;
        case 30:
            // Counter goes 6, 12, then 18 on the third tick, which clamps to 12 and calls
            // notifyEnd; the slide therefore peaks at 12. notifyEnd repeats each tick while the
            // state stays unchanged.
            counter += 6;
            if (counter > 12) {
                counter = 12;
                notifyEnd();
            } else {
                setSwingY(-counter);
            }
            return;
        case 31:
            counter += 6;
            if (counter > 12) {
                counter = 12;
                notifyEnd();
            } else {
                setSwingY(counter);
            }
            return;
        case 32:
            counter += 6;
            if (counter > 12) {
                counter = 12;
                notifyEnd();
            } else {
                setSwingX(-counter);
            }
            return;
        case 33:
            counter += 6;
            if (counter > 12) {
                counter = 12;
                notifyEnd();
            } else {
                setSwingX(counter);
            }
            return;
        }
    }
}
