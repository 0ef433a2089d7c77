/*
 * Runs an 8x8 match-three board. It fills a grid of Fighter tiles with types from the attached
 * GameScene, moves a wrapping cursor and swaps neighbours on arrow input. It then flags runs of
 * three, clears and refills them, and highlights possible moves. attachScene must be called before
 * any method that touches the scene or the cursor sprite. Input and tile callbacks only set
 * pending flags (requestMatchCheck, requestRefresh, queueRemoval); update() acts on them once per
 * tick, after advancing every tile, so the pending tile, matching and gravity are handled in that
 * order.
 */
package unnamed;

public final class Board {
   
   public GameScene scene = null;
   /**
    * Set by requestMatchCheck; update() then calls markMatches and processMatches once and clears
    * it.
    */
   private boolean checkPending = false;
   /**
    * Set by requestRefresh; update() runs applyGravity once and clears it.
    */
   private boolean cascadePending = false;
   /**
    * Together with pendingTile, holds a fixed-frame tile chosen with the select key until the next
    * update() reports it to the scene.
    */
   private boolean hasPendingTile = false;
   private Fighter pendingTile;

   /**
    * The first index is the horizontal position (x, cursorX) and the second the vertical one (y,
    * cursorY).
    */
   public Fighter[][] tiles = new Fighter[8][8];
   
   /**
    * True from the first staged match until the board has settled; while it is true, newly staged
    * matches are reported as cascades instead of new matches.
    */
   private boolean animating;
   /**
    * Counts down from 2 while all 64 tiles are in state 20, so the board must stay settled for two
    * consecutive ticks before the animation ends.
    */
   private int animationTicks;
   /**
    * Origin added to the cursor sprite position; the tile offsets set in attachScene do not
    * include it.
    */
   public int offsetX = 0;
   public int offsetY = 0;
   public boolean locked;
   
   /**
    * Whether the tile under the cursor is selected, so that the next arrow key swaps instead of
    * only moving.
    */
   private boolean tileSelected = false;
   private int cursorX = 0;
   private int cursorY = 0;
   
   // board lifecycle
   public Board() {
      // Each tile gets two constructor values that advance by 1 per column and 8 per row, so every
      // cell receives a distinct pair.
      for(int x = 0; x < 8; ++x) {
         for(int y = 0; y < 8; ++y) {
            tiles[x][y] = new Fighter(75 + x + y * 8,10 + x + y * 8);
         }
      }
   }
   
   /**
    * Lays tiles out on a 19 by 20 pixel pitch, e.g. tile (2,3) at offset (38,60), and draws them.
    * Sprite 158, the cursor, is set to image 5 and hidden before it is placed at (0,0).
    */
   public final void attachScene(GameScene scene) {
      this.scene = scene;
      locked = false;
      
      final int tileW = 19;
      final int tileH = 20;
      
      for(int x = 0;x < 8;++x) {
         for(int y = 0; y < 8;++y) {
            Fighter tile = tiles[x][y];
            tile.offsetX = x * tileW;
            tile.offsetY = y * tileH;
            tile.draw(this);
         }
      }
      
      scene.view.setImageSprite(158,5);
      scene.view.setVisible(158,false);
      moveCursor(0,0);
   }
   
   // cursor and selection
   public final void moveCursor(int newX,int newY) {
      // Any move drops the selection. Each coordinate wraps to the opposite edge, so -1 becomes 7
      // and 8 becomes 0; only single steps off the board are handled. The sprite sits one pixel up
      // and left of its cell, e.g. cell (2,1) with zero offsets gives (37,19).
      toggleSelection(false);
      
      if(newX < 0) {
         newX = 7;
      }
      
      if(newY < 0) {
         newY = 7;
      }
      
      if(newX >= 8) {
         newX = 0;
      }
      
      if(newY >= 8) {
         newY = 0;
      }
      
      cursorX = newX;
      cursorY = newY;
      
      scene.view.setPosition(158,offsetX + newX * 19 - 1,offsetY + newY * 20 - 1);
   }
   
   /**
    * Selecting works only when the cursor tile is idle, and it switches the cursor to image 6.
    * Otherwise it falls through to the deselect branch, which restores image 5.
    */
   public final void toggleSelection(boolean select) {
      if(select) {
         // only an idle tile under the cursor can be selected
         if(cursorX >= 0 && cursorY >= 0 && cursorX < 8 && cursorY < 8) {
            if(tiles[cursorX][cursorY].isIdle()) {
               scene.view.setImageSprite(158,6);
               tileSelected = true;
            } else {
               toggleSelection(false);
            }
         }
      } else {
         scene.view.setImageSprite(158,5);
         tileSelected = false;
      }
   }
   
   public final void setCursorVisible(boolean visible) {
      scene.view.setVisible(158,visible);
   }
   
   // tile creation
   
   public final void assignNewType(Fighter tile,boolean plainOnly) {
      // A non-negative pick becomes the tile's level as a plain tile. A negative pick makes a
      // fixed-frame tile at level 0 whose frame is the negated value, e.g. -3 gives frame 3. With
      // plainOnly true the scene is asked for a plain type.
      int type = scene.pickTile(plainOnly);
      
      if(type >= 0) {
         tile.setLevel(type);
         tile.setFixedFrame(false,0);
      } else {
      // tile is fixed frame
         tile.setLevel(0);
         tile.setFixedFrame(true,-type);
      }
   }
   
   /**
    * Builds a starting board with no ready-made runs. All tiles are first set to level -1, which
    * markMatches skips. As the board fills column by column, any run that appears must include the
    * newest tile. Each tile is re-rolled until markMatches finds nothing, and after the first
    * failed roll matchFound makes pickTile return plain types only. Finally tiles go to state 0,
    * and isDeadlocked is called only to set the move-hint visibility.
    */
   public final void resolveMatches() {
      // reset every tile's state and level
      for(int x = 0; x < 8; ++x) {
         for(int y = 0; y < 8; ++y) {
            tiles[x][y].setState(20);
            tiles[x][y].setLevel(-1);
         }
      }
      
      for(int x = 0; x < 8; ++x) {
         int y = 0;
         
         while(y < 8) {
            Fighter tile = tiles[x][y];
            boolean matchFound = false;
            
            // re-roll the tile until it forms no match
            while(true) {
               // The first roll may give a fixed-frame tile; later rolls ask for a plain one.
               assignNewType(tile,matchFound);
               
               int matches = markMatches();
               
               if(matches == 0) {
                  break;
               }
               
               matchFound = true;
            }
            
            ++y;
         }
      }
      
      for(int x = 0; x < 8; ++x) {
         for(int y = 0; y < 8; ++y) {
            tiles[x][y].setState(0);
         }
      }
      
      isDeadlocked(); // unused result
   }
   
   // tile animation
   
   public final void startTileAnimation() {
      for(int x = 0; x < 8; ++x) {
         for(int y = 0; y < 8; ++y) {
            tiles[x][y].startEntry();
         }
      }
   }
   
   public final void stopTileAnimation() {
      for(int x = 0; x < 8; ++x) {
         for(int y = 0; y < 8; ++y) {
            tiles[x][y].startCharge();
         }
      }
   }
   
   public final void refreshTiles() {
      for(int x = 0; x < 8; ++x) {
         for(int y = 0; y < 8; ++y) {
            tiles[x][y].pickDirection();
         }
      }
   }
   
   public final void spawnSpecialTiles(int count) {
      for(int k = 0; k < count; ++k) {
         int tx = scene.app.randomInt(8);
         int ty = scene.app.randomInt(8);
         tiles[tx][ty].chooseOffsets();
      }
   }
   
   // match detection
   public final int markMatches() {
      // Flags every tile lying in a horizontal or vertical run of at least three idle, non-fixed
      // tiles of the same non-negative level, and returns how many tiles were flagged. Each
      // direction counts the tile itself plus neighbours on both sides, stopping once the count
      // reaches 3, which is enough to decide. Example: equal levels at x=2,3,4 in one row flag all
      // three and return 3.
      int matchCount = 0;
      
      for(int x = 0;x < 8;++x) {
         for(int y = 0;y < 8;++y) {
            Fighter tile = tiles[x][y];
            
            // Cleared before the skip test, so stale flags do not survive on tiles that can no
            // longer match.
            tile.flagged = false;
            
            if(tile.level < 0 || !tile.isIdle() || tile.fixedFrame) {
               continue;
            }
            
            int runSize = 1;
            int scan = x - 1;
            
            while(scan >= 0 && tiles[scan][y].level == tile.level && tiles[scan][y].isIdle() && !tiles[scan][y].fixedFrame) {
               ++runSize;
               
               if(runSize >= 3) {
                  break;
               }
               
               --scan;
            }
            
            scan = x + 1;
            
            while(scan < 8 && tiles[scan][y].level == tile.level && tiles[scan][y].isIdle() && !tiles[scan][y].fixedFrame) {
               ++runSize;
               
               if(runSize >= 3) {
                  break;
               }
               
               ++scan;
            }
            
            // A horizontal run is enough; the vertical check is skipped so the tile is counted
            // once.
            if(runSize >= 3) {
               tile.flagged = true;
               ++matchCount;
               continue;
            }
            
            runSize = 1;
            scan = y - 1;
            
            while(scan >= 0 && tiles[x][scan].level == tile.level && tiles[x][scan].isIdle() && !tiles[x][scan].fixedFrame) {
               ++runSize;
               
               if(runSize >= 3) {
                  break;
               }
               
               --scan;
            }
            
            scan = y + 1;
            
            while(scan < 8 && tiles[x][scan].level == tile.level && tiles[x][scan].isIdle() && !tiles[x][scan].fixedFrame) {
               ++runSize;
               
               if(runSize >= 3) {
                  break;
               }
               
               ++scan;
            }
            
            if(runSize >= 3) {
               tile.flagged = true;
               ++matchCount;
            }
         }
      }
      
      return matchCount;
   }
   
   // special tile – full type clear
   
   public final void applySpecialClear(Fighter special) {
      // Turns a fixed-frame tile into a plain type picked by the scene and flags every idle,
      // non-fixed tile of that type. The special tile is still fixed-frame during the scan, so it
      // is skipped there. It is flagged separately after its fixed frame is cleared, and
      // processMatches then stages them all together.
      int type = scene.pickTile(true);
      special.setLevel(type);
      
      for(int x = 0; x < 8; ++x) {
         for(int y = 0; y < 8; ++y) {
            Fighter tile = tiles[x][y];
            tile.flagged = false;
            if(tile.isIdle() && !tile.fixedFrame && tile.level == special.level) {
               tile.flagged = true;
            }
         }
      }
      
      special.setFixedFrame(false,0);
      special.flagged = true;
      processMatches();
   }
   
   // deadlock detection
   
   public final boolean isDeadlocked() {
      // Hides every tile, then re-shows each pair that one swap could complete into a run of
      // three. Returns true only when no such pair, and no fixed-frame tile in an adjacent pair,
      // is found. Neighbours come from typeAt, so off-board and fixed-frame cells never equal a
      // level of 0 or more.
      boolean noMoves = true;
      
      for(int x = 0; x < 8; ++x) {
         for(int y = 0; y < 8; ++y) {
            tiles[x][y].visible = false;
            tiles[x][y].refresh();
         }
      }
      
      // Gap pattern: two equal tiles two columns apart, with a matching tile just above or below
      // the middle cell that can be swapped into the gap.
      for(int y = 0; y < 8; ++y) {
         for(int x = 0; x < 6; ++x) {
            Fighter tile = tiles[x][y];
            Fighter next = tiles[x + 2][y];
            
            if(tile.level == next.level) {
               int above = typeAt(x + 1,y - 1);
               int below = typeAt(x + 1,y + 1);
               
               if(above == tile.level || below == tile.level) {
                  tile.visible = true;
                  tile.refresh();
                  next.visible = true;
                  next.refresh();
                  noMoves = false;
               }
            }
         }
         
         // Adjacent pattern: a matching tile one step beyond either end, or diagonally next to
         // either end, completes a run when moved in. Example: equal tiles at (0,0) and (1,0) with
         // the same level at (2,1) count as a move. A fixed-frame tile in a pair counts as a move,
         // since the select key can activate it.
         for(int x = 0; x < 7; ++x) {
            Fighter tile = tiles[x][y];
            Fighter next = tiles[x + 1][y];
            
            if(tile.fixedFrame) {
               noMoves = false;
               continue;
            }
            
            if(next.fixedFrame) {
               noMoves = false;
               continue;
            }
            
            if(tile.level == next.level) {
               int far = typeAt(x - 2,y);
               int above = typeAt(x - 1,y - 1);
               int below = typeAt(x - 1,y + 1);
               int farRight = typeAt(x + 3,y);
               int right0 = typeAt(x + 2,y - 1);
               int right1 = typeAt(x + 2,y + 1);
               
               if(far == tile.level || above == tile.level || below == tile.level ||
                  farRight == tile.level || right0 == tile.level || right1 == tile.level) {
                  tile.visible = true;
                  tile.refresh();
                  next.visible = true;
                  next.refresh();
                  noMoves = false;
               }
            }
         }
      }
      
      // The same two checks, along the second index.
      for(int x = 0; x < 8; ++x) {
         for(int y = 0; y < 6; ++y) {
            Fighter tile = tiles[x][y];
            Fighter next = tiles[x][y + 2];
            
            if(tile.level == next.level) {
               int left = typeAt(x - 1,y + 1);
               int right = typeAt(x + 1,y + 1);
               
               if(left == tile.level || right == tile.level) {
                  tile.visible = true;
                  tile.refresh();
                  next.visible = true;
                  next.refresh();
                  noMoves = false;
               }
            }
         }
         
         for(int y = 0; y < 7; ++y) {
            Fighter tile = tiles[x][y];
            Fighter next = tiles[x][y + 1];
            
            if(tile.fixedFrame) {
               noMoves = false;
               continue;
            }
            
            if(next.fixedFrame) {
               noMoves = false;
               continue;
            }
            
            if(tile.level == next.level) {
               int far = typeAt(x,y - 2);
               int left0 = typeAt(x - 1,y - 1);
               int right0 = typeAt(x + 1,y - 1);
               int farDown = typeAt(x,y + 3);
               int left1 = typeAt(x - 1,y + 2);
               int right1 = typeAt(x + 1,y + 2);
               
               if(far == tile.level || left0 == tile.level || right0 == tile.level ||
                  farDown == tile.level || left1 == tile.level || right1 == tile.level) {
                  tile.visible = true;
                  tile.refresh();
                  next.visible = true;
                  next.refresh();
                  noMoves = false;
               }
            }
         }
      }
      
      return noMoves;
   }
   
   /**
    * Returns -1 for cells off the board or with a fixed frame, so these never equal a real level
    * in the deadlock checks.
    */
   private final int typeAt(int x,int y) {
      if(x < 0 || x >= 8 || y < 0 || y >= 8) {
         return -1;
      }
      
      if(tiles[x][y].fixedFrame) {
         return -1;
      }
      
      return tiles[x][y].level;
   }
   
   // match processing: start clearing flagged tiles
   
   public final void processMatches() {
      // Starts the hold on every flagged tile; stagedCount acts only as a yes/no flag. The first
      // batch reports onMatch and starts the settle countdown. Batches staged while the board is
      // still animating report onCascade instead.
      int stagedCount = 0;
      
      for(int x = 0; x < 8; ++x) {
         for(int y = 7; y >= 0; --y) {
            if(tiles[x][y].flagged) {
               tiles[x][y].startHold();
               stagedCount = 1;
            }
         }
      }
      
      if(stagedCount != 0) {
         if(!animating) {
            scene.onMatch();
            animating = true;
            animationTicks = 2;
         } else {
            scene.onCascade();
         }
      }
   }
   
   // gravity – tile dropping
   public final void applyGravity() {
      // Removes held (cleared) tiles. It reports each held cell and its score, then reports lines
      // of three or more held tiles of one level. Finally it drops tiles down each column and
      // refills from the top.
      int dropped;
      
      // notify the scene of cleared tiles
      for(int y = 0; y < 8; ++y) {
         for(int x = 0; x < 8; ++x) {
            if(tiles[x][y].isHeld()) {
               scene.onTileCleared(x,y);
               scene.onScore(tiles[x][y].level,1);
            }
         }
      }
      
      // report runs of 3 or more cleared tiles along the second index
      for(int x = 0; x < 8; ++x) {
         int length;
         
         // The scan steps past a reported run, since y advances by length-1 plus one. Example:
         // held tiles of one level at y=2..5 give length 4 and onLineMatch at y=2+4/2=4, and the
         // next start is y=6, which ends the loop. Starts at 6 and 7 are skipped because fewer
         // than three cells remain.
         for(int y = 0; y < 6; y += length - 1, ++y) {
            length = 1;
            
            for(int nxt = y + 1; nxt < 8 && tiles[x][y].isHeld() && tiles[x][y].level == tiles[x][nxt].level && tiles[x][nxt].isHeld(); ++nxt) {
               ++length;
            }
            
            if(length > 2) {
               scene.onLineMatch(x,y + length / 2,length,tiles[x][y].level);
            }
         }
      }
      
      // same scan along the first index
      for(int y = 0; y < 8; ++y) {
         int length;
         
         // The same scan along the first index; the middle of the run is reported at x + length/2.
         for(int x = 0; x < 6; x += length - 1, ++x) {
            length = 1;
            
            for(int nxt = x + 1; nxt < 8 && tiles[x][y].isHeld() && tiles[x][y].level == tiles[nxt][y].level && tiles[nxt][y].isHeld(); ++nxt) {
               ++length;
            }
            
            if(length > 2) {
               scene.onLineMatch(x + length / 2,y,length,tiles[x][y].level);
            }
         }
      }
      
      // actual gravity 
      for(int x = 0; x < 8; ++x) {
         // Counts the cleared tiles found so far in this column, from the bottom up.
         dropped = 0;
         
         for(int y = 7; y >= 0; --y) {
           
            // Swapping down from y to 1 moves the held tile to row 0 while every tile above y
            // shifts down one. The held tile is then reused as the new top tile with a fresh type.
            // The loop repeats while the tile now at y is also held. Example: held tiles at y=6
            // and 7 run it twice at y=7, so dropped becomes 2.
            while(tiles[x][y].isHeld()) {
               
               // shift tiles down
               for(int r = y; r > 0; --r) {
                  tiles[x][r].swapWith(tiles[x][r - 1]);
               }
               
               // spawn new tiles at row[0]
               Fighter spawned = tiles[x][0];
               assignNewType(spawned,false);
               spawned.flagged = false;
               spawned.setState(20);
               ++dropped;
            }
            
            // refill empty spaces 
            if(dropped > 0) {
               // Each tile at or above the lowest cleared cell is told how far it fell, and tiles
               // below it stay put. Example: after clearing y=6 and 7, rows 7 down to 0 all get
               // swing(2).
               tiles[x][y].swing(dropped);
            }
         }
      }
   }
   
   // tile swapping
   public final void swapTiles(int x,int y,int direction) {
      // Direction 0 is up (y-1), 1 down, 2 left (x-1) and 3 right. The two tiles engage each other
      // with opposite directions. The neighbour must be on the board; handleKey checks this before
      // calling.
      Fighter current = tiles[x][y];
      
      switch(direction) {
      case 0:
         Fighter above = tiles[x][y - 1];
         current.engage(0,0,above);
         above.engage(1,0,current);
         break;
      case 1:
         Fighter below = tiles[x][y + 1];
         current.engage(1,0,below);
         below.engage(0,0,current);
         break;
      case 2:
         Fighter left = tiles[x - 1][y];
         current.engage(2,0,left);
         left.engage(3,0,current);
         break;
      case 3:
         Fighter right = tiles[x + 1][y];
         current.engage(3,0,right);
         right.engage(2,0,current);
      }
   }
   
   /**
    * Runs once both tiles of a swap have moved, returning early until the partner is finished. The
    * levels are exchanged. If the new layout makes no run, both tiles engage again in mode 1 with
    * the directions disengage returned; otherwise matching is deferred to the next update().
    */
   public final void trySwap(Fighter a) {
      Fighter b;
      
      if(!(b = a.partner).finished) {
         return;
      }
      
      a.swapLevelWith(b);
      int dirA = a.disengage();
      int dirB = b.disengage();
      
      if(markMatches() == 0) {
         a.engage(dirA,1,b);
         b.engage(dirB,1,a);
      } else {
         requestMatchCheck();
      }
   }
   
   public final void requestMatchCheck() {
      checkPending = true;
   }
   
   public final void requestRefresh() {
      cascadePending = true;
   }
   
   /**
    * Only records the tile; update() reports it to the scene if it is still fixed-frame by then.
    */
   public final void queueRemoval(Fighter target) {
      pendingTile = target;
      hasPendingTile = true;
   }
   
   /**
    * Completes a swap that made no run: once the partner is finished, the levels are exchanged
    * back and both tiles are released.
    */
   public final void swapBack(Fighter a) {
      Fighter b;
      if(!(b = a.partner).finished) {
         return;
      }
      
      a.swapLevelWith(b);
      a.disengage();
      b.disengage();
   }
   
   // input handling 
   
   public final void handleKey(int key) {
      // Arrow keys 30 to 33 swap the cursor tile with its neighbour when it is selected and both
      // tiles are idle. They always move the cursor, which wraps at the edges and drops the
      // selection. Key 20 on a fixed-frame tile queues it for the scene. On any other tile it
      // selects an idle, unselected tile and otherwise deselects.
      int x = cursorX;
      int y = cursorY;
      Fighter tile = tiles[x][y];
      
      if(key == 30) { // up
         if(tile != null && tile.isIdle() && tileSelected && y > 0 && tiles[x][y - 1].isIdle()) {
            swapTiles(x,y,0);
         }
         moveCursor(x,y - 1);
         return;
      }
      
      if(key == 31) { // down
         if(tile != null && tile.isIdle() && tileSelected && y < 7 && tiles[x][y + 1].isIdle()) {
            swapTiles(x,y,1);
         }
         moveCursor(x,y + 1);
         return;
      }
      
      if(key == 32) { // left
         if(tile != null && tile.isIdle() && tileSelected && x > 0 && tiles[x - 1][y].isIdle()) {
            swapTiles(x,y,2);
         }
         moveCursor(x - 1,y);
         return;
      }
      
      if(key == 33) { // right
         if(tile != null && tile.isIdle() && tileSelected && x < 7 && tiles[x + 1][y].isIdle()) {
            swapTiles(x,y,3);
         }
         moveCursor(x + 1,y);
         return;
      }
      
      if(key == 20) { // select
         if(tile != null && tile.fixedFrame) {
            queueRemoval(tile);
            return;
         }
         
         if(tile != null && tile.isIdle() && !tileSelected) {
            toggleSelection(true);
         } else {
            toggleSelection(false);
         }
      }
   }
   
   // board locking
   
   public final void setLocked(boolean lock) {
      // Refreshes all tiles only when the value actually changes.
      if(locked == lock) {
         return;
      }
      
      locked = lock;
      
      for(int x = 0; x < 8; ++x) {
         for(int y = 0; y < 8; ++y) {
            tiles[x][y].refresh();
         }
      }
   }
   
   // main update
   
   public final void update() {
      // deselect if the tile under the cursor is no longer idle
      if(cursorX >= 0 && cursorY >= 0 && cursorX < 8 && cursorY < 8) {
         // A selected tile that stops being idle loses its selection.
         if(!tiles[cursorX][cursorY].isIdle()) {
            toggleSelection(false);
         }
      }
      
      // Counts the tiles that are in state 20 after their update this tick.
      int idleCount = 0;
      
      for(int x = 0; x < 8; ++x) {
         for(int y = 0; y < 8; ++y) {
            tiles[x][y].update();
            
            if(tiles[x][y].state == 20) {
               ++idleCount;
            }
         }
      }
      
      // The board counts as settled only after two consecutive ticks with all 64 tiles in state
      // 20; any other tick restarts the countdown. On settling the scene gets onNoMoreMoves. It
      // also gets onIdle when isDeadlocked finds no move, and that call refreshes the move hints
      // too.
      if(animating) {
         if(idleCount == 64) {
            --animationTicks;
            
            if(animationTicks == 0) {
               animating = false;
               scene.onNoMoreMoves();
               if(isDeadlocked()) {
                  scene.onIdle();
               }
            }
         } else {
            animationTicks = 2;
         }
      }
      
      // deferred selection of a fixed tile
      if(hasPendingTile) {
         // The tile is reported only if it is still fixed-frame at this point.
         if(pendingTile != null && pendingTile.fixedFrame) {
            scene.onTileSelected(pendingTile);
         }
         pendingTile = null;
         hasPendingTile = false;
      }
      
      if(checkPending) {
         // Flags are recomputed from the current board before staging, rather than reusing those
         // set in trySwap.
         markMatches();
         processMatches();
         checkPending = false;
      }
      
      if(cascadePending) {
         applyGravity();
         cascadePending = false;
      }
   }
   
}
