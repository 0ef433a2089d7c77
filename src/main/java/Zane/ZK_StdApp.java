/*
 * Runs the game's startup checks, screen switching and confirm dialogs as one state machine driven
 * by the timer loop. Each `update` tick first drains queued events, then advances the static
 * `state`: stored-data checks (0), date range (1), splash decision and wait (2–3), progress setup
 * and loading (4, 10), normal play handed to the current `GameScene` (20), and confirm dialogs for
 * exit, home and reset (30, 40, 50). `showDialog` fills `dialogTexts` and parks a negative pending
 * code in `dialogResult`. `handleEvent` turns key presses into a reply in `dialogResult`, and the
 * dialog states poll it through `closeDialog`. `render` draws either the sprite canvas or the
 * dialog, depending on `menuMode`.
 */
package Zane;

import unnamed.GameMode;
import unnamed.GameScene;
import unnamed.TitleMode;

public final class ZK_StdApp extends PWrapApp {
  /** 請求 已完成 */
  private static final int REQ_DONE = 0;
  /** 請求 無法連線 */
  private static final int REQ_ERROR = 1;
  /** 請求 被伺服器拒絕 */
  private static final int REQ_REJECTED = 2;
  /** 上傳分數成功時 回傳值的基底 */
  private static final int REQ_RESULT_BASE = 100;
  
  /** 上緣黑色矩形的圖層編號 */
  private static final int LAYER_BORDER_TOP = 195;
  /** 下緣黑色矩形的圖層編號 */
  private static final int LAYER_BORDER_BOTTOM = 196;
  /** 右緣黑色矩形的圖層編號 */
  private static final int LAYER_BORDER_RIGHT = 197;
  /** 左緣黑色矩形的圖層編號 */
  private static final int LAYER_BORDER_LEFT = 198;
  /** 進度列的編號 */
  private static final int LAYER_PROGRESS = 199;
  /** 計時後移除的圖層編號 */
  private static final int LAYER_LOGO = 201;
  /** 目前的遊戲場景 */
  private GameScene currentScreen;
  /** 介面文字 */
  public String[] texts2 = new String[100];
  /** 需要繪圖否 */
  private boolean needsRedraw = false;
  /** 繪圖中否 */
  private boolean redrawing = false;
  /** 每次繪圖時切換 */
  public boolean frameToggle = false;
  public boolean active2 = true;
  /** 三個自動鍵盤按鍵的狀態 */
  private int[] slotStates;
  /** 為 10 時開始計時 */
  private int stage = 0;
  /** 計時次數 */
  private int timeoutCount = 0;
  /** 目前對話窗模式 */
  private int menuMode = 0;  // 0: 遊戲, 10: dialog對話窗
  /** 有錯誤否 */
  private boolean hasError;
  /** 目前執行的狀態 */
  public static int state;
  /** 對話窗文字內容 */
  private String[] dialogTexts;
  /** 對話窗結果 */
  private int dialogResult;
  /** 要上傳的分數 */
  public int lastScore;
  /** 顯示啟動畫面否 (標題畫面讀取後清除) */
  public boolean showSplash = false;

  /** 建構子 */
  public ZK_StdApp() {
    // One entry per soft-key item 40–42. The value picks the action and label: 0 empty, 1 exit, 2
    // label refresh, 3 passed through, 4 reset, 5 home.
    slotStates = new int[3];
    // `state` is static, so every instance and any other class reading it share one value.
    state = 0;
    hasError = false;
    // Index 0 holds the title, 1–3 the message lines, and 4–6 the left, middle and right button
    // captions.
    dialogTexts = new String[7];
    lastScore = 0;
  }
  
  /**
   * 開始執行遊戲
   */
  public void initGame() {
    // Starts the loop that calls `update`; the argument is passed through unchanged.
    startLoop(10);
  }

  /**
   * 定時器時間到
   */
  public void update() {
    // 將累積的 event 都處理完再往下走
    boolean action = true;
    // Drains every queued event before the state step, so changes made by key handling take effect
    // in this same tick.
    while (action) {
      action = dispatchEvent();
    }
    System.out.println("ZZZZ---- ZK_StdApp.onTimer::iMode==" + state);
    // 處理遊戲狀態用的 timer
    if( state == 0 ){       // iState=0, 進行初始預載動作
      // Layout
      super.offsetX = (super.screenWidth - 176) / 2;
      // Centres the 176x208 play area; for example, a 240x320 screen gives offsetX 32 and offsetY
      // 56.
      super.offsetY = (super.screenHeight - 208) / 2;
      // Must follow the offset assignment, because the border rectangles are sized from `offsetX`
      // and `offsetY`.
      drawFrame();
      
      // 背景圖層
      super.gameCanvas.setBlankSprite(0);
      // Layer 0 becomes a black 176x208 blank sprite at the origin, the backdrop of the play area.
      super.gameCanvas.setColor(0, 0, 0, 0);
      super.gameCanvas.setPosition(0, 0, 0);
      super.gameCanvas.setSize(0, 176, 208);
      refreshLabels();

      // 先檢查記錄與設定檔是否一致
      if (preload(0) != PWrapApp.parseLeadingInt(getConfigValue(0))) {
        // 錯誤, 記錄與設定檔不同
        hasError = true;
      } else {
        // 讀取兩個旗標
        boolean keyZero, keyStar;
        // Reached only when preload(0) equals the leading integer of config entry 0. A mismatch
        // sets `hasError` instead, which later sends startup through `reset()` and the progress
        // bar. A preload value of 0 clears the matching flag; any other value keeps it true.
        keyZero = true;
        keyStar = true;
        if (preload(1) == 0) {
          keyZero = false;
        }
        if (preload(2) == 0) {
          keyStar = false;
        }
        // 更新按鍵文字直到狀態符合旗標 (最多 10 次)
        int retryCount = 0;
        // Refreshes labels at most 10 times, stopping as soon as `super.active` and `super.ready`
        // match the two flags.
        while (retryCount < 10 && (super.active != keyZero || super.ready != keyStar)) {
          retryCount++;
          refreshLabels();
        }
        // The stored score, later sent as parameter r1 by getLayout(1).
        lastScore = preload(6);
      }

      // 檢查是否超過設定的上限
      if (PWrapApp.parseLeadingInt(getConfigValue(2)) > 0 && preload(5) >= PWrapApp.parseLeadingInt(getConfigValue(2))) {
        // A config entry 2 of 0 or less disables the cap. Otherwise, a preload(5) value at or
        // above it goes straight to the exit state.
        state = 30;
      }
      else
        state = 1;
    } else if (state == 1) {  // iState=1, 檢查日期是否在範圍內
      // Passes only if the year lies between config entries 4 and 5 inclusive, with month 1–12 and
      // day 1–31; anything else ends in state 30.
      int[] now = PWrapApp.getCurrentTime();
      if (now[0] >= PWrapApp.parseLeadingInt(getConfigValue(4)) && now[1] >= 1 && now[2] >= 1
            && now[0] <= PWrapApp.parseLeadingInt(getConfigValue(5)) && now[1] <= 12 && now[2] <= 31) {
        state = 2;
      } else {
        state = 30;
      }
    }
    // 檢查啟動畫面，若需要則顯示啟動畫面
    else if (state == 2) {  // iState=2
      // The splash shows only when config entry 1 parses to 0 and the stored year or month
      // (preload 3 and 4) differs from the current date.
      showSplash = false;
      int[] now = PWrapApp.getCurrentTime();
      if (PWrapApp.parseLeadingInt(getConfigValue(1)) == 0) {
        // 檢查記錄的年月是否與現在不同
        if (preload(3) != now[0] || preload(4) != now[1])
          showSplash = true;
        else
          showSplash = false;
      }

      // 啟動畫面
      if (showSplash) {
        // 設定文字圖層
        int userInput = 0;
        // `userInput` is 0, so this configures text layer 1 as a 120x14 white line at y 56.
        super.gameCanvas.setLayer(1+userInput, 14);
        super.gameCanvas.setBordered(1+userInput, false);
        super.gameCanvas.setColor(1+userInput, 255, 255, 255);
        super.gameCanvas.setPosition(1+userInput, 0, 56);
        super.gameCanvas.setSize(1+userInput, 120, 14);
        
        // State 3 then polls `getScreenId` each tick until the splash screen reports a result.
        setScreen(0, false);

        state = 3;
      } else {
        state = 4;
      }
    }
    // 檢查啟動畫面按鍵，有按鍵即進入下一步
    else if (state == 3) {  //iState=3
      // 0 continues loading, 1 or more goes to the exit state, and a negative value leaves the
      // state at 3, so the next tick asks again.
      int screenStatus = getScreenId();
      if (screenStatus == 0) {
        PWrapApp.getCurrentTime();
        state = 4;
      } 
      else if (screenStatus == 1) {
        state = 30;
      } 
      else if (screenStatus >= 2) {
        state = 30;
      }
    }
    // 顯示進度列
    else if (state == 4) {
      // With `hasError` set, the canvas is reset and six white 120x14 text layers, 1 through 6,
      // are stacked down the screen.
      if (hasError) {
        reset();
        // 設定文字圖層
        int userInput = 0;
        for (int i = 0; i < 6; i++) {
          super.gameCanvas.setLayer(1+i+userInput, 14);
          super.gameCanvas.setBordered(1+i+userInput, false);
          super.gameCanvas.setColor(1+i+userInput, 255, 255, 255);
          // Each line is 14 px below the last: layer 1 at y 14, layer 6 at y 84.
          super.gameCanvas.setPosition(1+i+userInput, 0, 14+14*i+14*userInput);
          super.gameCanvas.setSize(1+i+userInput, 120, 14);
        }
      }
      state = 10;
    }
    // 等待進度完成後 載入 texts2 並進入標題畫面
    else if (state == 10) {
      // Without `hasError` the progress counts as already complete, so loading finishes in one
      // tick with no bar drawn.
      int currShowProgress = 100;
      if (hasError) {
        currShowProgress = getProgress();
        drawProgress(currShowProgress);
      }
      if (currShowProgress >= 100) {
        PWrapApp.parseLeadingInt(getConfigValue(0));
        // Texts must be loaded before `refreshLabels` and `TitleMode`, because both read `texts2`.
        loadText(0, texts2);
        refreshLabels();
        showScreen(new TitleMode());
        state = 20;
      }
      // Task失敗, 結束
      if (currShowProgress < 0)
        state = 30;
    }
    // 正常遊戲狀態
    else if (state == 20) {
      // In normal play, each tick is forwarded to the current scene.
      if (currentScreen != null)
        currentScreen.update();
    }
    // 確定要結束遊戲
    else if (state == 30) {
      // Reply 0 quits the app, reply 1 resumes play, and -1 keeps waiting. Before any dialog is
      // shown, `dialogResult` is still its default 0, so reaching this state from startup exits on
      // the next tick.
      int result = closeDialog();
      if (result == 0) {
        exitApp();
      } 
      else if (result == 1) {
        // 跳回正常遊戲
        state = 20;
      }
    }
    // 確定要回首頁
    else if (state == 40) {
      // The home dialog (type 5) answers 1 for item 40, which returns to the title, and 0 for item
      // 41, which resumes play.
      int result = closeDialog();
      if (result == 0) {
        // 跳回正常遊戲
        state = 20;
      } 
      else if (result == 1) {
        showScreen(new TitleMode());
        state = 20;
      }
    }
    // 確定要重設遊戲進度
    else if (state == 50) {
      // The reset dialog (type 3) answers 0 for items 20 and 42, which restarts at the title, and
      // 1 for item 41, which resumes play.
      int result = closeDialog();
      if (result == 0) {
        showScreen(new TitleMode());
        state = 20;
      } 
      else if (result == 1) {
        // 跳回正常遊戲
        state = 20;
      }
    }

    // 檢查 timeout
    if (stage == 10) {
      // Counts ticks while `stage` is 10. On the 21st tick the logo layer is removed and counting
      // stops.
      timeoutCount++;
      if (timeoutCount > 20) {
        super.gameCanvas.resetSprite(LAYER_LOGO);
        stage = 0;
      }
    }

    // 檢查是否需要畫面更新
    // 若有需要則先跳過這次的重繪要求，待下一次 game loop 再處理。
    if (needsRedraw && redrawing == false) {
      // A pending redraw skips this tick's repaint once; `redrawing` stops a second skip, so the
      // next tick repaints.
      needsRedraw = false;
      redrawing = true;
      return;
    }

    // 要求畫面
    requestRepaint(false);
    // After the repaint request, the deferral guard is cleared so a later `needsRedraw` can skip a
    // tick again.
    redrawing = false;

    // 這畫面畫完
    if (needsRedraw) {
      finishFrame();
    }
  }

  /**
   * 畫出主畫面或對話窗
   * @param flush 傳給畫布的繪圖參數
   */
  public void render(boolean flush) {
    // Flips on every render call, so readers can alternate between two frames.
    frameToggle = !frameToggle;
    // 判斷要畫主畫面還是畫對話窗
    if (menuMode == 0) {
      super.gameCanvas.flushDisplay(flush);
    } 
    else if (menuMode == 10) {
      // Dialog drawing uses fixed coordinates inside the 176x208 area, with no offset.
      int xx = 0;
      int yy = 0;
      // 清背景
      setColor(0xaa, 0xaa, 0xaa);
      // Grey fills the whole area, then a blue title bar and three blue 35x20 buttons are drawn at
      // x 0, 70 and 140 along y 180.
      fillRect(xx, yy, 176, 208);
      // 清上方文字區
      setColor(0x00, 0x00, 0xaa);
      fillRect(xx, yy, 176, 20);
      // 清左下角按鈕
      fillRect(xx, yy + 180, 35, 20);
      // 清中下角按鈕
      fillRect(xx + 70, yy + 180, 35, 20);
      // 清右下角按鈕
      fillRect(xx + 140, yy + 180, 35, 20);
      // 設定字型
      setFontIndex(22);
      // 設定上方文字顏色
      setColor(0xff, 0xff, 0xff);
      int hSpace = 20;
      drawAlignedString(dialogTexts[0], xx + 0, yy - hSpace, 120, hSpace, 0);
      setColor(0x00, 0x00, 0x00);
      // 畫對話窗
      for (int i = 0; i < 3; i++) {
        // The three message lines of showDialog, 20 px apart, skipping null entries.
        if (dialogTexts[i + 1] != null)
        drawAlignedString(dialogTexts[i + 1], xx + 20, yy + hSpace * (i + 1), 120, hSpace, 0);
      }
      // 畫按鈕文字: drawAlignedString centres in a 176x130 box, so each caption is moved back by
      // half the difference to land centred on its 35x20 button.
      setColor(0xff, 0xff, 0xff);
      // Example: (176-35)/2 is 70, so the captions start at x -70, 0 and 70. The box centring adds
      // 70, placing them on the buttons at 0, 70 and 140. In the same way, y 180-55 is shifted
      // back to 180.
      for (int i = 0; i < 3; i++) {
        if (dialogTexts[i + 4] != null)
        drawAlignedString(dialogTexts[i + 4], xx + 70 * i - (176 - 35) / 2, yy + 180 - (130 - hSpace) / 2, 35, hSpace, 0);
      }
    }
  }

  /**
   * 按鍵事件
   *
   * @param itemIndex 按鍵 ID
   * @param actionId 事件種類, 只處理 0
   */
  public void handleEvent(int itemIndex, int actionId) {
    // Only action 0 is handled; any other action id is ignored.
    if (actionId == 0) {
      // 有對話窗時, 對話窗都要吃進按鍵
      // 有對話窗時, 不把事件丟下去給主遊戲
      if (menuMode == 10) {
        // 確認繼續對話窗
        if (dialogResult == -2) {
          // A type -2 dialog accepts items 20 and 42 as its single reply, 0.
          if (itemIndex == 20 || itemIndex == 42) {
            dialogResult = 0;
          }
        }
        else if (dialogResult == -3) {
          // A type -3 confirm dialog answers 0 for items 20 and 42 and 1 for item 41. Other keys
          // leave it pending.
          if (itemIndex == 20 || itemIndex == 42) {
            dialogResult = 0;
          }
          else if (itemIndex == 41) {
            dialogResult = 1;
          }
        }
        else if (dialogResult == -5) {
          // A type -5 dialog answers 1 for item 40 and 0 for item 41.
          if (itemIndex == 40) {
            dialogResult = 1;
          }
          else if (itemIndex == 41) {
            dialogResult = 0;
          }
        }
      }
      // 沒對話窗時, 要主程式吃按鍵
      else {
        // 自動鍵盤 事件先處理
        int actionState;
        // Items 40–42 map to slots 0–2; for example, item 41 reads `slotStates[1]`.
        if (itemIndex >= 40 && itemIndex <= 42) {
          actionState = slotStates[itemIndex - 40];
          if (actionState != 0) {
            // 壓 exit 需要詢問
            if (actionState == 1) {
              showDialog(texts2[16], texts2[17],
                          texts2[18], 3);
              
              state = 30;
              return;
            }
            // 只更新按鍵文字
            if (actionState == 2) {
              // Action 2 does not return, so the key still reaches the scene below, as do actions
              // 0 and 3.
              refreshLabels();
            }
            // 壓 reset 需要詢問
            if (actionState == 4) {
              showDialog(texts2[37], texts2[38],
                  texts2[39], 3);
              state = 50;
              return;
            }
            // 壓 回首頁 需要詢問
            if (actionState == 5) {
              showDialog(texts2[19], texts2[20],
                  texts2[21], 5);
              state = 40;
              return;
            }
          }
        }
        // 跳到遊戲主程式
        if (state == 20 && currentScreen != null) {
          // Keys reach the scene only in state 20. During startup or a pending confirm state they
          // are dropped.
          currentScreen.onKey(itemIndex);
        }
      }
    }
  }

  /**
   * 上傳資料到分數伺服器
   * @param type 
   *    0 上傳帳號資料
   *    1 上傳分數
   * @return 0 成功, 1 無法連線或失敗, 2 被拒絕, 100 以上為伺服器回傳的數值加 100
   */
  public int getLayout(int type) {
    // Type 0 returns 0 (REQ_DONE) if the response contains "OK" anywhere, 2 (REQ_REJECTED) for any
    // other reply, and 1 (REQ_ERROR) when the request fails or the response is null.
    if (type == 0) {
      // 資料
      String[] response = new String[1];
      String[][] parameters = new String[2][2];
      parameters[0][0] = "uid";
      parameters[0][1] = super.title;
      parameters[1][0] = "a";
      parameters[1][1] = "" + getConfigValue(3);
      // 執行上傳
      if (httpGet("http://scores.example/game/hiscore.jsp", parameters,
                           response) && response[0] != null) {
        // 回應成功
        if (response[0].indexOf("OK") >= 0) {
          // 程式成功
          return REQ_DONE;
        } else {
          // 程式失敗
          return REQ_REJECTED;
        }
      } else {
        // 無法連線回應
        return REQ_ERROR;
      }
    }

    // 上傳 比賽資料
    if (type == 1) {
      // 資料
      String[] response = new String[5];
      // Type 1 sends the stored score as r1, with r2 and r3 fixed at "0".
      String[][] parameters = new String[5][2];
      parameters[0][0] = "uid";
      parameters[0][1] = super.title;
      parameters[1][0] = "a";
      parameters[1][1] = "" + getConfigValue(3);
      parameters[2][0] = "r1";
      parameters[2][1] = "" + lastScore;
      parameters[3][0] = "r2";
      parameters[3][1] = "0";
      parameters[4][0] = "r3";
      parameters[4][1] = "0";
      // 執行上傳
      if (httpGet("http://scores.example/game/hiscore.jsp", parameters,
                           response) && response[0] != null) {
        // 回應成功
        if (response[0].indexOf("NG") >= 0) {
          // 程式失敗
          return REQ_ERROR;
        } else if (response[0].length() < 6 || PWrapApp.parseLeadingInt(response[0].substring(0, 6)) == 0) {
          // 程式失敗
          return REQ_ERROR;
        } else {
          // The first six characters must parse to a nonzero value; for example, a prefix parsing
          // to 42 returns 142. A response containing "NG", shorter than six characters, or parsing
          // to 0 returns 1.
          return REQ_RESULT_BASE + PWrapApp.parseLeadingInt(response[0].substring(0, 6));
        }
      } else {
        // 無法連線回應
        return REQ_ERROR;
      }
    }

    // Any type other than 0 or 1 sends nothing and reports success.
    return REQ_DONE;
  }

  /**
   * 載入畫面所需的圖片
   * @param screen_id 螢幕 ID
   * @param b_restore 傳給 refresh 的參數
   */
  public void loadImages(int screen_id, boolean b_restore) {
    // Maps canvas item slots to image ids for each screen; only screen 0 also fills the soft-key
    // items 41 and 42.
    if (screen_id == 0) {
      setItem(0, 10);
      setItem(1, 11);
      setItem(2, 12);
      setItem(3, 13);
      setItem(5, 50);
      setItem(6, 51);
      // For each i, four slots take images spaced by 10. For example, i=0 maps items 10, 11, 90
      // and 91 to 100, 102, 104 and 105, and i=8 maps items 26, 27, 106 and 107 to 180, 182, 184
      // and 185.
      for (int i = 0; i < 9; i++) {
        setItem(10 + 2 * i, 100 + 10 * i);
        setItem(11 + 2 * i, 102 + 10 * i);
        setItem(90 + 2 * i, 104 + 10 * i);
        setItem(91 + 2 * i, 105 + 10 * i);
      }
      // 自動鍵盤
      setItem(41, 201);
      setItem(42, 202);
    } 
    else if (screen_id == 1) {
      setItem(0, 20);
      setItem(1, 21);
      setItem(2, 22);
      setItem(3, 23);
    } 
    else if (screen_id == 2) {
      setItem(0, 0);
    }

    // 0-10
    for (int t = 0; t <= 10; t++) {
      // Three digit sets, items 50–60, 70–80 and 110–120, all share images 230–240. Items 140–149
      // reuse 230–239, whatever the screen id.
      setItem(50 + t, 230 + t);
      setItem(70 + t, 230 + t);
      setItem(110 + t, 230 + t);
    }
    // 0-9
    for (int t = 0; t <= 9; t++) {
      setItem(140 + t, 230 + t);
    }

    // Applies all the assignments at once, after every `setItem` call.
    refresh( b_restore );
  }

  /**
   * 換遊戲中的顯示畫面, 舊的畫面會先被釋放
   * @param nextScreen 下一個顯示畫面物件
   */
  public void showScreen(GameScene nextScreen) {
      // Title screens use display mode 0 and game screens mode 8; any other scene keeps the
      // current mode.
      if (nextScreen instanceof TitleMode)
          super.gameCanvas.displayMode = 0;
      else if(nextScreen instanceof GameMode)
          super.gameCanvas.displayMode = 8;
      if (currentScreen != null) {
          currentScreen.detach();
      }
    currentScreen = nextScreen;
    // Runs between detaching the old scene and attaching the new one, so the old scene's objects
    // can be reclaimed before the new one loads.
    System.gc();
    currentScreen.attach(this);
  }

  /**
   * 顯示對話窗(由 Screen 呼叫)
   * @param msg1 第1行文字訊息
   * @param msg2 第2行文字訊息
   * @param msg3 第3行文字訊息
   * @param msgType 顯示模式
   */
  public void showDialog(String msg1, String msg2, String msg3, int msgType) {
    // The defaults leave the left and right captions blank and put `texts2[8]` in the middle; the
    // type-specific branches below override them.
    dialogTexts[1] = msg1;
    dialogTexts[2] = msg2;
    dialogTexts[3] = msg3;
    dialogTexts[4] = "";
    dialogTexts[5] = texts2[8];
    dialogTexts[6] = "";

    // 建立狀態
    dialogResult = -2;
    // `dialogResult` holds a negative pending code for the dialog type, which `handleEvent`
    // replaces with a reply and `closeDialog` checks for.
    if (msgType == 1) {
      dialogTexts[0] = texts2[9];
    } else if (msgType == 2) {
      dialogTexts[0] = texts2[10];
    } else if (msgType == 3) {
      // 確認對話窗
      dialogTexts[0] = texts2[11];
      dialogTexts[5] = texts2[12];
      dialogTexts[6] = texts2[13];
      dialogResult = -3;
    } else if (msgType == 4) {
      dialogTexts[0] = texts2[14];
      dialogTexts[5] = "";
      // Type -4 is not treated as pending by `closeDialog`, so the next poll closes it at once
      // with reply 0.
      dialogResult = -4;
    } else if (msgType == 5) {
      // 確定退回首頁
      dialogTexts[0] = texts2[24];
      dialogTexts[4] = texts2[7];
      dialogTexts[5] = "";
      dialogTexts[6] = texts2[6];
      dialogResult = -5;
    }
    else {
      dialogTexts[0] = texts2[15];               
    }
    // Switching to mode 10 routes all keys to the dialog and makes `render` draw it, and
    // `refreshLabels` blanks the three soft keys.
    menuMode = 10;
      
    // 更新按鍵文字
    refreshLabels();
  }

  /**
   * 有回應時關閉對話視窗
   *
   * @return int 對話窗結果, 還沒回應時為 -1
   */
  public int closeDialog() {
    // 關閉目前的對話窗
    int dialogReply;
    // Codes -2, -3 and -5 mean no reply yet. Any other value closes the dialog: -4 becomes 0 and a
    // reply is returned unchanged.
    if (dialogResult != -2 && dialogResult != -3 && dialogResult != -5) {
      if (dialogResult != -4) {
        dialogReply = dialogResult;
      } else {
        dialogReply = 0;
      }
      menuMode = 0;
      // 更新按鍵文字
      refreshLabels();
      // Forces a repaint so the game canvas replaces the dialog image.
      requestRepaint(true);
      return dialogReply;
    }
    // 還沒回應
    return -1;
  }

  /**
   * 清除畫布上所有的圖層 (包含進度列)
   */
  public void flushScreen() {
    super.gameCanvas.resetSpriteRange(0, 0);
  }

  /**
   * 秀出進度列
   * @param p 目前執行到幾 % 了
   */
  public void drawProgress(int p) {
    // Zero or a negative value removes the bar layer instead of drawing an empty bar.
    if (p <= 0) {
      super.gameCanvas.resetSprite(LAYER_PROGRESS);
      return;
    }
    else{
      super.gameCanvas.setBlankSprite(LAYER_PROGRESS);
      super.gameCanvas.setPosition(LAYER_PROGRESS, 3, 170);
      // The bar scales to a full width of 170 px; for example, p=50 gives 170*50/100 = 85 px.
      super.gameCanvas.setSize(LAYER_PROGRESS, 170 * p / 100, 10);
      super.gameCanvas.setColor(LAYER_PROGRESS, 255, 255, 255);
    }
  }

  /**
   * 畫上畫面背景
   */
  public void drawFrame() {
    // Four black layers mask the screen outside the centred area. Negative positions reach back to
    // the physical screen edge, using the offsets computed in state 0.
    super.gameCanvas.resetSpriteRange(0, 0);

    // 畫上緣黑色的矩形
    super.gameCanvas.setBlankSprite(LAYER_BORDER_TOP);
    super.gameCanvas.setColor(LAYER_BORDER_TOP, 0, 0, 0);
    super.gameCanvas.setPosition(LAYER_BORDER_TOP, -super.offsetX, -super.offsetY);
    super.gameCanvas.setSize(LAYER_BORDER_TOP, super.screenWidth, super.offsetY);

    // 畫下緣黑色的矩形
    super.gameCanvas.setBlankSprite(LAYER_BORDER_BOTTOM);
    super.gameCanvas.setColor(LAYER_BORDER_BOTTOM, 0, 0, 0);
    super.gameCanvas.setPosition(LAYER_BORDER_BOTTOM, -super.offsetX, 120);
    super.gameCanvas.setSize(LAYER_BORDER_BOTTOM, super.screenWidth, super.offsetY);

    // 畫螢幕右緣黑色的矩形
    super.gameCanvas.setBlankSprite(LAYER_BORDER_RIGHT);
    super.gameCanvas.setColor(LAYER_BORDER_RIGHT, 0, 0, 0);
    super.gameCanvas.setPosition(LAYER_BORDER_RIGHT, 120, 0);
    super.gameCanvas.setSize(LAYER_BORDER_RIGHT, super.offsetX, 120);

    // 畫螢幕左緣黑色的矩形
    super.gameCanvas.setBlankSprite(LAYER_BORDER_LEFT);
    super.gameCanvas.setColor(LAYER_BORDER_LEFT, 0, 0, 0);
    super.gameCanvas.setPosition(LAYER_BORDER_LEFT, -super.offsetX, 0);
    super.gameCanvas.setSize(LAYER_BORDER_LEFT, super.offsetX, 120);
  }

  /**
   * 動畫顯示完成
   */
  public void finishFrame() {
    // 這畫面畫完
    needsRedraw = false;

    // 重設計時器
    resetTickTime();

    // 清除按鍵
    clearEvents();
  }

  /**
   * 設定自動鍵盤內容
   * @param slot 鍵盤編號
   * @param state 鍵盤內容
   */
  public void setSlot(int slot, int state) {
    // `slot` must be 0–2, or the array access throws. Labels are refreshed at once so the new
    // action shows immediately.
    this.slotStates[slot] = state;
    refreshLabels();
  }
  
  /**
   * 依目前模式設定三個按鍵的文字
   */
  private final void refreshLabels() {
    // Main Screen
    switch (menuMode) {
      case 0:
        for (int i = 0; i < 3; i++) {
          // Labels come from `texts2` indices 0–5 by slot state; state 2 switches label by the
          // canvas flags.
          switch (slotStates[i]) {
            case 0:
              setCommand(i, "");
              break;
            case 1:  //  exit
              setCommand(i, texts2[0]);
              break;
            case 2:
              // `texts2[2]` is shown only when both `super.active` and `super.ready` are false;
              // otherwise `texts2[1]` is used.
              if( !super.active  && !super.ready )
                setCommand(i, texts2[2]);
              else
                setCommand(i, texts2[1]);
              break;
            case 3:
              setCommand(i, texts2[3]);
              break;
            case 4:  //  重設
              setCommand(i, texts2[4]);
              break;
            case 5:  //  回首頁
              setCommand(i, texts2[5]);
              break;
          }
        }
        break;
      // While a dialog is open, all three soft-key labels are blank, since the dialog draws its
      // own buttons.
      case 10:
        // 對話窗
        for (int i = 0; i < 3; i++) {
          setCommand(i, "");
        }
        break;
    }
  }
}
