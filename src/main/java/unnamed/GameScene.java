/*
 * Base for a game screen that a Board drives through its hooks. attach binds it to an app and that
 * app's game canvas, then calls onEnter; detach drops both references. Subclasses implement update
 * and override only the hooks they need.
 */
package unnamed;

import Zane.ZK_StdApp;

public abstract class GameScene {
   
   public ZK_StdApp app;
   public AnimalGameCanvas view;

   
   // attaching and detaching
   
   public final void attach(ZK_StdApp app) {
      this.app = app;
      this.view = app.gameCanvas;
      
      onEnter();
   }
   
   public final void detach() {
      view = null;
      app = null;
   }

   // abstract actions
   public abstract void update();
   
   // default input event responses
   public void onKey(int key) {}
   /**
    * By default returns 0, which Board treats as a plain tile type.
    */
   public int pickTile(boolean plainOnly) { return 0; }
   public void onMatch() {}
   public void onCascade() {}
   public void onIdle() {}
   
   public void onLineMatch(int x,int y,int length,int tileType) {}
   public void onTileCleared(int x,int y) {}
   public void onScore(int slot,int amount) {}
   
   public void onEnter() {}
   public void onTileSelected(Fighter tile) {}
   public void onNoMoreMoves() {}

}
