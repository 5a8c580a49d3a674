/*
 * Runs the front end as a state machine. setPendingState queues a state number, and enterState
 * switches to it and resets animFrame and timer; update, render and handleKey then branch on state
 * each tick. initGame queues the logo states 60, 61 and 62, which lead to the press-any-key screen
 * 0 and the title menu 1. State 16 passes updates, drawing and keys to the Stage, 19 plays the
 * game-over circles, 20 is the pause menu and 21 the animated text box. Pack entries are read
 * through the static resourceStream, so openResource must read a pack's header before
 * openResourceAt seeks into it.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Front-end screen state machine: logos, title, menus, help, stats and text pages, with the
 * running Stage drawn and updated in state 16.
 */
public class GameScreen {
  /**
   * Small system font, set on the Graphics at the start of every render and passed to the page
   * wrapper so wrapped widths match what is drawn.
   */
  public javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font
      .getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN,
          javax.microedition.lcdui.Font.SIZE_SMALL);
  private Image titleImage;
  private Image footerImage;
  /**
   * Current screen state; -1 until the first enterState, and every method here switches on it.
   */
  public int state;
  /**
   * Queued next state, or -1 when none is queued; only enterState applies it, so a change
   * requested during update or a key takes effect on the next enterState call.
   */
  public int pendingState = -1;
  /**
   * Per-state counter: a blink phase in states 0 and 5, a slide step in 60 and 61, and the
   * open/idle/close phase (0 to 4) of the text box in state 21.
   */
  public int animFrame;
  /**
   * Second per-state counter: a first-frame flag in state 1, the fade-out count in state 0, and
   * the half-height or phase timer of the text box.
   */
  public int timer;
  /**
   * Selected menu entry in states 1 and 20; in state 0 it is reused as a flag so that only the
   * first frame draws the full tile grid.
   */
  private int menuIndex;
  public int initState;
  private MainCanvas host;
  private static java.util.Random random;
  public DirectGraphics directGraphics;
  public int[] pointX = new int[4];

  public int[] pointY = new int[4];

  public int[] spriteSpeedX = new int[4];

  public int[] spriteSpeedY = new int[4];
  /**
   * Character count of each of the eight about-screen lines, taken one after another from
   * aboutText; they add up to 66 characters.
   */
  private byte[] lineWidths = new byte[] {9, 1, 7, 7, 10, 1, 15, 16};

  private String aboutText =
      "\u7ea2\u8272\u8b66\u6212\u4e4b\u6f5c\u9f99\u8c0d\u5f71 \u7248\u672c\uff1aV1.0"
          + "\u4e2d\u56fd\u5927\u9646\u5730\u533a\u7531\u67d0\u67d0\u6570\u7801\u516c\u53f8"
          + "\u72ec\u5bb6\u53d1\u884c \u0028\u0043\u0029 \u0053\u0041\u004D\u0050\u004C"
          + "\u0045 \u0032\u0030\u0030\u0034\u0050\u006F\u0077\u0065\u0072 \u0062\u0079"
          + " \u0044\u0045\u0056\u0054\u0045\u0041\u004D";
  /**
   * Labels cut into 6-character slots: slot i for pause entry i (offsets 0, 6, 12, 18), plus the
   * alternate sound label at offset 24.
   */
  private String pauseMenuLabels = " \u7ee7\u7eed\u6e38\u620f" + "  \u4fdd\u5b58\u8fdb\u5ea6" + " \u97f3\u6548   \u5f00"
      + " \u9000\u51fa\u6e38\u620f" + " \u97f3\u6548   \u5173";
  /**
   * Labels in 8-character slots; drawTitleMenu shows slot menuIndex, for example chars 16 to 23
   * for entry 2.
   */
  private String titleMenuLabels = "  \u5f00\u59cb\u6e38\u620f" + "    \u7ee7\u7eed\u6e38\u620f"
      + "    \u6e38\u620f\u8bf4\u660e" + "  \u5173      \u4e8e"
      + "  \u9000\u51fa\u6e38\u620f" + "  ";
  /**
   * Row labels of the stats screen, cut into 4-character slots by drawStats (row i starts at i <<
   * 2).
   */
  private String statsLabels = "\u91cd\u8bd5\u6b21\u6570" + "\u8017\u5f39\u6570" + " \u6740\u6b7b\u6570"
      + " \u6253\u6655\u6570" + " \u88ab\u53d1\u73b0" + " \u5269\u4f59\u4f53\u529b" + "\u603b\u8017\u65f6"
      + " \u603b\u8bc4\u4ef7" + " ";
  /**
   * Packed circle centres: the high byte is x and the low byte is y, both 0 to 127 after the
   * 0x7F7F mask in enterState.
   */
  private int[] explosionX = new int[4];

  /**
   * Radius of each game-over circle; only positive radii are drawn.
   */
  private int[] explosionRadius = new int[4];
  public Stage game;
  public boolean gameStarted = true;
  private Tile tileMap;
  public OptionItem fireSound;
  public OptionItem trapSound;
  public OptionItem exitOption;
  public OptionItem resumeOption;
  public OptionItem helpOption;
  public RecordStore recordStore;
  public int savedLevel;
  public int savedDifficulty;
  private TextBlock pageViewer;
  /**
   * Filled by pageViewer.wrap for the current page; element 0 is compared with scrollPos as the
   * page's row total when a text page is advanced.
   */
  private int[] pageOffsets;
  /**
   * First visible row of the current page; stepped by 3 in the text box and reset to 0 on each
   * page change.
   */
  private int scrollPos;
  private int pageIndex;
  /**
   * Entry number of the text shown in state 21; it decides which keys work there and which state
   * follows when the box closes.
   */
  private int textId = 0;

  public GameScreen(MainCanvas canvas) {
    host = canvas;

    MainCanvas.startPulsing();

    // -1 matches no case, so nothing is drawn, updated or handled until initGame queues state 60
    // and enterState runs.
    state = -1;
    random = new java.util.Random(System.currentTimeMillis());
    random.setSeed(System.currentTimeMillis());
  }

  /**
   * Returns a value in min..max inclusive. Example: randomInt(-30, 0) takes a non-negative int
   * modulo 31 and adds -30, giving -30 to 0.
   */
  public static int randomInt(int min, int max) {
    if (min == max) return min;
    return Math.abs(random.nextInt()) % (max - min + 1) + min;
  }

  public void initGame() {
    // The saved level and difficulty are read here, before any menu needs them.
    recordStore = new RecordStore();

    loadRecords();

    titleImage = loadImage("/logo1.png");
    footerImage = loadImage("/logo2.png");
    GameUtils.setViewSize(10, 8);

    // Reads the /b1 header, then reopens /b1 positioned at entry 0. The stream stays open while
    // the option items and the Stage are built, and is closed after them.
    openResource("/b1");
    openResourceAt("/b1", 0);
    fireSound = new OptionItem();
    trapSound = new OptionItem();
    exitOption = new OptionItem();
    resumeOption = new OptionItem();
    helpOption = new OptionItem();
    game = new Stage(this);
    closeResource();

    // This leaves /b0's header in resourceOffsets and resourceCount; the later
    // openResourceAt("/b0", ...) calls in showText and enterState depend on it.
    openResource("/b0");
    pageViewer = new TextBlock();
    pageOffsets = new int[16];
    tileMap = new Tile("/b0", 22);
    tileMap.setTransparentColor(tileMap.transparentColor);
    setPendingState(60);
    initState = -100;
  }

  public static Image loadImage(String path) {
    try {
      return Image.createImage(path);
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Draws the cw by ch region at (cx, cy) of the image at (x, y) by clipping to the target
   * rectangle and shifting the image back. Example: region (16, 0, 16, 16) at (40, 20) draws the
   * image at (24, 20), clipped to x 40 to 55. The clip is restored to the full screen afterwards.
   */
  public static void drawClipped(Graphics g, Image image, int x, int y, int cx, int cy, int cw, int ch) {
    g.setClip(x, y, cw, ch);
    g.drawImage(image, x - cx, y - cy, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
  }

  private void handlePauseMenuKey(int keyCode) {
    switch (keyCode) {

      case -7:
        // Sets state directly instead of going through enterState, so timer is not reset.
        // animFrame 2 skips the box grow-in, and textId keeps the value of the text page that
        // opened this menu.
        state = 21;
        pageIndex = 1;
        scrollPos = 0;
        pageViewer.wrap(pageIndex, pageOffsets, 110, font);
        animFrame = 2;
        break;

      // -6 and 5 confirm. Every entry except sound reopens the text box on a page whose closing
      // route in updateTextBox is known: page 1 or 3 returns to the game, page 2 goes to the title
      // menu.
      case -6:
      case Canvas.KEY_NUM5:
        switch (menuIndex) {
          case 0:
            state = 21;
            pageIndex = 1;
            scrollPos = 0;
            pageViewer.wrap(pageIndex, pageOffsets, 110, font);
            animFrame = 2;
            break;
          case 1:
            // Stores the running stage and difficulty, then writes them out, before page 3 is
            // shown.
            savedLevel = game.stageNumber;
            savedDifficulty = game.difficulty;
            saveRecords();
            state = 21;
            pageIndex = 3;
            scrollPos = 0;
            pageViewer.wrap(pageIndex, pageOffsets, 110, font);
            animFrame = 2;
            break;
          case 2:
            // Toggles between 0 (sound off, read by drawPauseMenu) and 143.
            OptionItem.value = (OptionItem.value != 0) ? 0 : 143;
            break;
          case 3:
            state = 21;
            pageIndex = 2;
            scrollPos = 0;
            pageViewer.wrap(pageIndex, pageOffsets, 110, font);
            animFrame = 2;
            break;
        }
        break;

      // Unlike the title menu, this menu stops at entries 0 and 3 instead of wrapping around.
      case -2:
      case Canvas.KEY_NUM8:
        menuIndex++;
        if (menuIndex > 3) menuIndex = 3;
        break;

      case -1:
      case Canvas.KEY_NUM2:
        menuIndex--;
        if (menuIndex < 0) menuIndex = 0;
        break;
    }
  }


  private void handleTitleMenuKey(int keyCode) {
    switch (keyCode) {

      case -6:
      case Canvas.KEY_NUM5:
        switch (menuIndex) {
          case 0:
            // A new game starts at stage 1 with difficulty 0 and first shows text 12, which the
            // default route in updateTextBox ends in state 16.
            gameStarted = true;
            game.startStage(1, 0);
            showText(12);
            break;
          case 1:
            // Continue needs a saved level; drawTitleMenu greys out this entry under the same
            // condition.
            if (savedLevel > 0) {
              game.startStage(savedLevel, savedDifficulty);
              setPendingState(16);
            }
            break;
          case 2:
            setPendingState(4);
            break;
          case 3:
            setPendingState(3);
            break;
          case 4:
            host.stop();
            break;
        }
        break;
      // Left and right wrap through the five entries, so left from entry 0 gives entry 4.
      case -3:
      case Canvas.KEY_NUM4:
        menuIndex--;
        if (menuIndex < 0) menuIndex = 4;
        break;
      case -4:
      case Canvas.KEY_NUM6:
        menuIndex++;
        if (menuIndex > 4) menuIndex = 0;
        break;
    }
  }

  /**
   * Only state 16 acts on a held key; it is passed to the Stage as movement.
   */
  public void handleHeldKey(int keyCode, int heldTicks) {
    switch (state) {
      case 16:
        game.handleMove(keyCode);
        break;
    }
  }

  public void handleKeyRelease(int keyCode) {
    switch (state) {
    }
  }

  public void handleKey(int keyCode) {
    switch (state) {
      case 0:
        // 268435455 is the no-key value that dropHeldDigitKey writes into host.lastKey, so it is
        // not treated as a key press.
        if (timer == 0 && keyCode != 268435455) {

          MainCanvas.startPulsing();
          // Starts the fade-out: update adds 6 per tick, so the timer goes 12, 18, 24, 30 and
          // reaches the title menu after four ticks, while the blink frame stays frozen.
          timer = 6;
        }
        break;
      case 1:
        handleTitleMenuKey(keyCode);
        break;
      case 3:
        switch (keyCode) {
          case -7:
            setPendingState(1);
            break;
        }
        break;
      case 4:
        handleHelpKey(keyCode);
        break;
      // Stats screen. After stage 4, -6 shows text 8, which closes into the title menu, and -7
      // does nothing; otherwise -6 starts the next stage and -7 returns to the title.
      case 5:
        switch (keyCode) {
          case -6:
            if (game.stageNumber == 4) {
              showText(8);

              break;
            }
            game.startStage(game.stageNumber + 1, 0);
            setPendingState(16);
            break;
          case -7:
            if (game.stageNumber == 4)
              break;
            setPendingState(1);
            break;
        }
        break;
      case 16:
        game.handleAction(keyCode);
        break;
      case 20:
        handlePauseMenuKey(keyCode);
        break;
      case 21:
        handleTextBoxKey(keyCode);
        break;
    }
  }

  public void update() {
    switch (state) {
      // Cycles 0 to 7; drawStats blinks a new record during frames 0 to 3.
      case 5:
        animFrame++;
        animFrame &= 0x7;
        break;
      case 0:
        // While no key has been pressed, the frame cycles 0 to 7 and render shows the prompt only
        // for frames 0 to 3.
        if (timer == 0) {
          animFrame++;
          animFrame &= 0x7;
          break;
        }
        timer += 6;
        if (timer == 30) {
          setPendingState(1);
        }
        break;
      case 16:
        updateGame();
        break;
      case 19:
        updateGameOver();
        break;
      case 21:
        updateTextBox();
        break;
      // Holds the first logo for 21 ticks, since the pre-increment passes 20 on the 21st update.
      case 60:
        if (++animFrame > 20)
          setPendingState(61);
        break;
      case 61:
        // Phase one (timer 0): frames 0 to 5 slide the footer in, then timer switches to 1 and the
        // frame restarts for phase two, where the footer drifts 1 pixel left per frame before
        // state 62.
        if (timer == 0) {
          animFrame++;
          if (animFrame > 5) {
            timer = 1;
            animFrame = 0;
          }
          break;
        }
        animFrame++;
        if (animFrame > 5)
          setPendingState(62);
        break;
      case 62:
        // Holds the final logo layout for 20 ticks before the press-any-key screen.
        timer++;
        if (timer == 20) {

          setPendingState(0);
        }
        break;
    }
  }

  public void enterState() {
    // With nothing queued, the current state and its counters stay as they are.
    if (pendingState < 0) return;
    state = pendingState;
    pendingState = -1;
    // Every state starts with both counters at 0. State 1 uses timer 0 as its first-frame flag and
    // the text box uses animFrame 0 for its grow-in.
    animFrame = 0;
    timer = 0;
    switch (state) {
      case 0:
        fireSound.release();
        // Both logo images are dropped once the logo states are over; only states 60 to 62 draw
        // them.
        titleImage = null;
        footerImage = null;
        MainCanvas.startBlinking(50L);
        break;
      case 1:
        OptionItem.reset();
        menuIndex = 0;
        // Reloads the saved level so the continue entry matches what is stored.
        loadRecords();
        MainCanvas.startPulsing();
        break;
      case 2:
        menuIndex = 0;
        break;
      case 4:
        // Loads help entry 10 of /b0; each of its pages is wrapped to width 110 when shown.
        openResourceAt("/b0", 10);
        pageViewer.read(resourceStream);
        closeResource();
        scrollPos = 0;
        pageIndex = 0;
        pageViewer.wrap(pageIndex, pageOffsets, 110, font);
        break;
      case 16:
        game.resumeTimer();
        break;
      case 19:
        for (int i = 0; i < 4; i++) {
          // Radii start at -30..0, so the circles appear at staggered times; drawGameOver skips
          // radii that are not positive.
          explosionRadius[i] = randomInt(-30, 0);
          // randomInt(0, 65535) masked with 0x7F7F keeps 7 bits in each byte, so x and y both fall
          // in 0 to 127.
          explosionX[i] = randomInt(0, 65535) & 0x7F7F;
        }
        break;
      case 20:
        menuIndex = 0;
        break;
    }
  }

  public void setPendingState(int statePending) {
    pendingState = statePending;
  }

  private void drawAbout(Graphics g) {
    g.setColor(4064774);
    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    g.setColor(8129548);
    g.drawRect(1, 1, MainCanvas.screenWidth - 3, MainCanvas.screenHeight - 3);
    g.setColor(15616072);
    int y = 10;
    int pos = 0;
    for (int i = 0; i < 8; i++) {
      g.drawSubstring(aboutText, pos, lineWidths[i], 5, y, Graphics.TOP | Graphics.LEFT);
      y += 13;
      pos += lineWidths[i];
    }
    drawRightText(g, "\u8fd4\u56de", 15616072);
  }

  private void fillBackground(Graphics g, int color) {
    g.setColor(color);
    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
  }

  public void render(Graphics g) {
    // The DirectGraphics wrapper is fetched once, from the first Graphics passed in, and then
    // reused.
    if (directGraphics == null)
      directGraphics = DirectUtils.getDirectGraphics(g);
    g.setFont(font);
    int xx, yy, i, j, k;
    xx = yy = j = k = 0;
    switch (state) {
      case 0:
        // While menuIndex is 0, the full 8 by 8 grid of 16-pixel tiles (tiles 0 to 63) is drawn.
        // Later frames only redraw tiles 41 to 46 in the row at y 80, under the blinking prompt at
        // y 81.
        if (menuIndex == 0) {
          xx = 0;
          yy = 0;
          k = 0;
          for (i = 0; i < 8; i++) {
            xx = yy = 0;
            while (yy < 8) {
              tileMap.drawTile(g, xx, i * 16, 0, k++);
              xx += 16;
              yy++;
            }
          }
        } else {
          xx = 16;
          k = 41;
          yy = 80;
          for (i = 0; i < 6; i++) {
            tileMap.drawTile(g, xx, yy, 0, k++);
            xx += 16;
          }
        }
        menuIndex = 1;
        j = 81;

        if (animFrame < 4) {
          g.setColor(16777215);
          g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", MainCanvas.screenWidth >> 1, j, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(16777215);
        g.drawString("\u6e38\u620f\u7ad9", MainCanvas.screenWidth >> 1, MainCanvas.screenHeight - 14, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("www.game.example", MainCanvas.screenWidth >> 1, MainCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
        break;
      case 1:
        // Same first-frame rule as state 0, keyed on timer, which enterState reset to 0; setting
        // it to 1 below limits later frames to the tile row behind the menu.
        if (timer == 0) {
          xx = 0;
          yy = 0;
          k = 0;
          for (i = 0; i < 8; i++) {
            xx = yy = 0;
            while (yy < 8) {
              tileMap.drawTile(g, xx, i * 16, 0, k++);
              xx += 16;
              yy++;
            }
          }
        } else {
          xx = 16;
          k = 41;
          yy = 80;
          for (i = 0; i < 6; i++) {
            tileMap.drawTile(g, xx, yy, 0, k++);
            xx += 16;
          }
        }
        timer = 1;
        drawTitleMenu(g);
        break;
      case 3:
        drawAbout(g);
        break;
      case 4:
        drawHelp(g);
        break;
      case 5:
        drawStats(g);
        break;
      case 16:
        drawGame(g);
        break;
      case 19:
        drawGameOver(g);
        break;
      case 20:
        drawPauseMenu(g);
        break;
      case 21:
        drawTextBox(g);
        break;
      case 60:
        fillBackground(g, 16777215);
        g.drawImage(titleImage, 5, 5, Graphics.TOP | Graphics.LEFT);
        break;
      case 61:
        fillBackground(g, 16777215);

        g.drawImage(titleImage, 5, 5, Graphics.TOP | Graphics.LEFT);
        if (timer == 0) {

          // Slides in from the left: x runs from -width at frame 0 to 130 - width at frame 5,
          // bottom-left anchored.
          g.drawImage(footerImage,
              animFrame * 26 - footerImage.getWidth(),
              MainCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);

          break;
        }
        // Phase two: the slide-in ended at 130 - width, and each later frame moves 1 more pixel
        // left.
        g.drawImage(footerImage, 130 - footerImage.getWidth() - animFrame,
            MainCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        break;
      case 62:
        fillBackground(g, 16777215);
        g.drawImage(titleImage, 5, 5, Graphics.TOP | Graphics.LEFT);
        // Resting position 130 - width - 5, which matches the end of the drift in state 61.
        g.drawImage(footerImage, 130 - footerImage.getWidth() - 5, MainCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        break;
    }
  }

  /**
   * Bottom-left label, 6 pixels in from the edge and 13 above the bottom; drawRightText mirrors it
   * on the right.
   */
  public void drawLeftText(Graphics g, String text, int color) {
    g.setColor(color);
    g.drawString(text, 6, MainCanvas.screenHeight - 13, Graphics.TOP | Graphics.LEFT);
  }

  public void drawRightText(Graphics g, String text, int color) {
    g.setColor(color);
    g.drawString(text, MainCanvas.screenWidth - 6, MainCanvas.screenHeight - 13, Graphics.TOP | Graphics.RIGHT);
  }

  private void drawPauseMenu(Graphics g) {
    fillBackground(g, 0);
    g.setColor(4456448);
    g.fillRect(0, (MainCanvas.screenHeight >> 1) - 50, MainCanvas.screenWidth - 1, 99);
    g.setColor(16711680);
    g.drawRect(0, (MainCanvas.screenHeight >> 1) - 50, MainCanvas.screenWidth - 1, 99);
    drawLeftText(g, "\u9009\u62e9", 16711680);
    g.setColor(16777215);
    g.drawString("\u8981\u6211\u4e3a\u4f60\u505a\u70b9\u4ec0\u4e48", 6, 20, Graphics.TOP | Graphics.LEFT);
    // Four entries, 16 pixels apart from y 46, with a 70 by 16 frame around the selected one.
    int pos = 46;
    int skipChars = 0;
    for (int i = 0; i < 4; i++) {
      skipChars = i * 6;
      switch (i) {
        case 2:
          // Sound entry shows the "off" label when sound is disabled
          if (OptionItem.value == 0)
            skipChars = 24;
          break;
      }
      if (menuIndex == i) {
        g.setColor(16711680);
        g.drawRect((MainCanvas.screenWidth >> 1) - 35, pos - 2, 69, 15);
      }
      g.setColor(16777215);
      g.drawSubstring(pauseMenuLabels, skipChars, 6, MainCanvas.screenWidth >> 1, pos, Graphics.TOP | Graphics.HCENTER);
      pos += 16;
    }
  }

  private void drawTitleMenu(Graphics g) {
    int j = 81;
    g.setColor(16777215);
    // Dimmed when the continue entry is shown with no saved level, matching the check in
    // handleTitleMenuKey.
    if (menuIndex == 1 && savedLevel <= 0) {

      g.setColor(10000278);

    }
    // The label slot is menuIndex << 3 in titleMenuLabels; the arrows on each side are drawn
    // twice, 2 pixels apart, to thicken them.
    g.drawSubstring(titleMenuLabels, menuIndex << 3, 8, MainCanvas.screenWidth >> 1, j, Graphics.TOP | Graphics.HCENTER);
    j++;
    g.setColor(16777215);
    g.drawString("<", 2, j, Graphics.TOP | Graphics.LEFT);
    g.drawString("<", 4, j, Graphics.TOP | Graphics.LEFT);
    g.drawString(">", MainCanvas.screenWidth - 3, j, Graphics.TOP | Graphics.RIGHT);
    g.drawString(">", MainCanvas.screenWidth - 5, j, Graphics.TOP | Graphics.RIGHT);
  }


  private void drawHelp(Graphics g) {
    g.setColor(4064774);
    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    g.setColor(8129548);
    g.drawRect(1, 1, MainCanvas.screenWidth - 3, MainCanvas.screenHeight - 3);
    // The arrows appear only when there is a previous or a next page; lineCount serves as the page
    // count here.
    if (pageIndex > 0) {
      g.setColor(15616072);
      g.drawString("<", 2, MainCanvas.screenHeight >> 1, Graphics.BOTTOM | Graphics.LEFT);
      g.drawString("<", 4, MainCanvas.screenHeight >> 1, Graphics.BOTTOM | Graphics.LEFT);
    }
    if (pageIndex < pageViewer.lineCount - 1) {
      g.setColor(15616072);
      g.drawString(">", MainCanvas.screenWidth - 3, MainCanvas.screenHeight >> 1, Graphics.BOTTOM | Graphics.RIGHT);
      g.drawString(">", MainCanvas.screenWidth - 5, MainCanvas.screenHeight >> 1, Graphics.BOTTOM | Graphics.RIGHT);
    }
    g.setColor(15616072);
    // Up to 8 rows from scrollPos, 13 pixels apart, starting at (10, 7), followed by a 1-based
    // page indicator such as (2/5).
    pageViewer.drawLines(g, 10, 7, pageOffsets, 8, scrollPos, 13, pageIndex);
    g.drawString("(" + (pageIndex + 1) + "/" + pageViewer.lineCount + ")",
        MainCanvas.screenWidth >> 1, MainCanvas.screenHeight - 14, Graphics.TOP | Graphics.HCENTER);
    drawRightText(g, "\u8fd4\u56de", 15616072);
  }

  private void handleHelpKey(int keyCode) {
    switch (keyCode) {
      case -4:
      case Canvas.KEY_NUM6:
        // Paging clamps at the first and last page, and each move rewraps the new page at width
        // 110 and resets the scroll.
        if (pageIndex < pageViewer.lineCount - 1) {
          pageIndex++;
          scrollPos = 0;
          pageViewer.wrap(pageIndex, pageOffsets, 110, font);
        }
        break;
      case -3:
      case Canvas.KEY_NUM4:
        if (pageIndex > 0) {
          pageIndex--;
          scrollPos = 0;
          pageViewer.wrap(pageIndex, pageOffsets, 110, font);
        }
        break;
      case -7:
        setPendingState(1);
        break;
    }
  }


  private void drawStats(Graphics g) {
    fillBackground(g, 0);
    int y = 1;
    int x = 10;
    int count = 0;
    // Eight rows 14 pixels apart from y 1, with the label at x 10 and the value right-aligned 10
    // pixels from the right edge.
    for (int i = 0; i < 8; i++) {
      g.setColor(12255232);
      g.drawSubstring(statsLabels, i << 2, 4, x, y, Graphics.TOP | Graphics.LEFT);
      switch (i) {
        case 0:
          count = game.loadCount;
          break;

        case 1:
          count = game.shotsFired;
          break;

        case 2:
          count = game.kills;
          break;

        case 3:
          count = game.knockouts;
          break;

        case 4:
          count = game.timesSpotted;
          break;

        case 5:
          count = game.healthLeft;
          break;

        case 6:
          // Shown in whole seconds, for example 125400 ms becomes 125.
          count = (game.elapsedMillis / 1000);
          break;

        case 7:
          count = game.score;
          // A new record blinks between two colours using animFrame; otherwise the score keeps the
          // label colour set at the top of the loop.
          if (game.newRecord) {
            if (animFrame < 4) {
              g.setColor(16301860);
              break;
            }
            g.setColor(16777215);
          }
          break;
      }

      g.drawString(Integer.toString(count), MainCanvas.screenWidth - 10, y, Graphics.TOP | Graphics.RIGHT);
      y += 14;
    }

    if (game.stageNumber == 4) {
      drawLeftText(g, "\u7ed3\u675f", 16711680);
    } else {
      drawLeftText(g, "\u4e0b\u4e00\u5173", 16711680);
      drawRightText(g, "\u4e3b\u83dc\u5355", 16711680);
    }
  }

  private void drawGame(Graphics g) {
    game.render(g);
  }

  private void updateGame() {
    // The player state is read after game.update, so it reflects this tick's change.
    game.update();

    // In any other player state a held digit key is dropped.
    switch (game.player.state) {
      case 2:
      case 5:
      case 7:
      case 8:
      case 9:
      case 10:
      case 13:
      case 19:
      case 23:
      case 27:
      case 28:
        break;
      default:
        dropHeldDigitKey();
        break;
    }
  }

  private void drawGameOver(Graphics g) {
    g.setColor(11015702);
    for (int i = 0; i < 4; i++) {
      if (explosionRadius[i] > 0) {
        // Each circle is a full 360-degree arc centred on the unpacked (x, y), with a bounding box
        // of twice the radius.
        g.fillArc((explosionX[i] >> 8) - explosionRadius[i],
            (explosionX[i] & 0x7F) - explosionRadius[i],
            explosionRadius[i] << 1,
            explosionRadius[i] << 1, 0, 360);
      }
    }
    g.setColor(16777215);
    g.drawString("\u6e38"
        + "   "
        + "\u620f"
        + "   "
        + "\u7ed3"
        + "   "
        + "\u675f", MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
  }

  private void updateGameOver() {
    // Each tick grows every radius by 10, and the text opens only once all four reach 128. A
    // circle starting at -30 needs 16 ticks (-30 to 130), and one starting at 0 needs 13.
    int done = 1;
    for (int i = 0; i < 4; i++) {
      explosionRadius[i] += 10;
      if (explosionRadius[i] < 128) {
        done = 0;
      }
    }

    if (done != 0)
      showText(11);
  }

  public void loadRecords() {
    savedLevel = recordStore.readValue(268500992);
    savedDifficulty = recordStore.readValue(268500993);
  }

  public void saveRecords() {
    // Both values are stored as a byte, so any value above 127 wraps, for example 200 becomes -56;
    // flush then writes them out.
    recordStore.writeValue((byte) savedLevel, 268500992);
    recordStore.writeValue((byte) savedDifficulty, 268500993);
    recordStore.flush();
  }

  public int getHeldKey() {
    return host.lastKey;
  }

  public void dropHeldDigitKey() {
    // Only positive codes, such as the KEY_NUM digits, are replaced by the no-key value; negative
    // key codes are left in place.
    if (host.lastKey > 0) {

      host.lastKey = 268435455;
    }
  }

  /**
   * Loads text entry resourceId from /b0, wraps it at width 120 and shows it through state 21.
   * updateTextBox and handleTextBoxKey branch on textId.
   */
  public void showText(int resourceId) {
    textId = resourceId;
    openResourceAt("/b0", textId);
    pageViewer.read(resourceStream);
    closeResource();
    scrollPos = 0;
    pageIndex = 0;
    // The box starts on page 0 at row 0. The state change is only queued, so the caller's current
    // state keeps running until enterState.
    pageViewer.wrap(pageIndex, pageOffsets, 120, font);
    setPendingState(21);
  }

  private void drawTextLines(Graphics g) {
    g.setColor(16777215);
    // Shows 3 rows from scrollPos, 14 pixels apart, from (4, 60); handleTextBoxKey advances by the
    // same 3 rows.
    pageViewer.drawLines(g, 4, 60, pageOffsets, 3, scrollPos, 14, pageIndex);
  }

  private void drawTextBox(Graphics g) {
    fillBackground(g, 0);
    // Phases 0 and 4 draw the box with half-height timer, growing to 50 or shrinking from it.
    // Phases 1 and 3 draw the full 100-pixel box with no text, and only phase 2 draws text and
    // labels.
    switch (animFrame) {
      case 0:
      case 4:
        g.setColor(4456448);
        g.fillRect(0, (MainCanvas.screenHeight >> 1) - timer, MainCanvas.screenWidth - 1, (timer << 1) - 1);
        g.setColor(16711680);
        g.drawRect(0, (MainCanvas.screenHeight >> 1) - timer, MainCanvas.screenWidth - 1, (timer << 1) - 1);
        break;
      case 1:
      case 3:
        g.setColor(4456448);
        g.fillRect(0, (MainCanvas.screenHeight >> 1) - 50, MainCanvas.screenWidth - 1, 99);
        g.setColor(16711680);
        g.drawRect(0, (MainCanvas.screenHeight >> 1) - 50, MainCanvas.screenWidth - 1, 99);
        break;
      case 2:
        g.setColor(4456448);
        g.fillRect(0, (MainCanvas.screenHeight >> 1) - 50, MainCanvas.screenWidth - 1, 99);
        g.setColor(16711680);
        g.drawRect(0, (MainCanvas.screenHeight >> 1) - 50, MainCanvas.screenWidth - 1, 99);
        // The header string is picked by the current page's kind, 0 or not, and is drawn in the
        // red still set by drawRect.
        if (pageViewer.lineKinds[pageIndex] == 0) {

          g.drawString("\u706b\u7bad\u7b52", 10, 40, Graphics.TOP | Graphics.LEFT);
        } else {

          g.drawString("\u4f50\u83f2\u4e9a\u5c11\u5c09", 10, 40, Graphics.TOP | Graphics.LEFT);
        }

        drawTextLines(g);
        switch (textId) {
          case 9:
            if (pageIndex == 0) {
              drawLeftText(g, "\u83dc\u5355", 16711680);
              drawRightText(g, "\u8fd4\u56de\u6e38\u620f", 16711680);
            }
            break;
          case 11:
            if (pageIndex == 0) {
              drawLeftText(g, "\u518d\u8bd5\u4e00\u6b21", 16711680);
              drawRightText(g, "\u653e\u5f03", 16711680);
            }
            break;
        }
        break;
    }
  }

  private void updateTextBox() {
    // Phase 0 grows by 6 per tick until 50 or more (9 ticks), phase 1 waits 5 ticks, phase 2 idles
    // with timer cycling 0 to 31, phase 3 waits 5 ticks from 26, and phase 4 shrinks from 50.
    switch (animFrame) {
      case 0:
        timer += 6;
        if (timer >= 50) {

          animFrame = 1;
          timer = 0;
        }
        break;
      case 1:
        timer += 6;
        if (timer >= 26) {

          animFrame = 2;
          timer = 0;
        }
        break;
      case 2:
        timer++;
        timer &= 0x1F;
        break;
      case 3:
        timer -= 6;
        if (timer <= 0) {
          animFrame = 4;
          timer = 50;
        }
        break;
      case 4:
        timer -= 6;
        if (timer <= 0) {
          // The closing route depends on the text: 8 goes to the title menu, 9 from page 2 goes to
          // the title menu and from any other page returns to the game, and anything else returns
          // to state 16.
          switch (textId) {
            case 8:
              setPendingState(1);
              break;
            case 9:
              if (pageIndex == 2) {
                setPendingState(1);
                break;
              }
              setPendingState(16);
              break;
            default:
              setPendingState(16);
              break;
          }
        }
        break;
    }
  }

  private void handleTextBoxKey(int keyCode) {
    // Keys work only once the box is fully open and idle; during grow-in or close they are
    // ignored.
    if (animFrame != 2)
      return;
    switch (textId) {
      case 8:
        switch (keyCode) {
          // The ending text cannot be skipped; -7 does nothing here.
          case -7:
            break;
          case -6:
          case Canvas.KEY_NUM5:
            // Scrolls 3 rows per press, the same 3 drawTextLines passes to drawLines; past the
            // last row it turns the page, and past the last page it closes the box.
            scrollPos += 3;
            // Example with a 7-row page: presses give 3, 6, then 9; at 9 the next page is wrapped,
            // or, after the last page, the close starts at phase 3 with timer 26.
            if (scrollPos >= pageOffsets[0]) {
              if (++pageIndex >= pageViewer.lineCount) {
                animFrame = 3;
                timer = 26;
              } else {
                scrollPos = 0;
                pageViewer.wrap(pageIndex, pageOffsets, 120, font);
              }
            }
            break;
        }
        break;
      case 9:
        switch (keyCode) {
          case -7:
            // Text 9 on page 0: -7 moves to page 1, which closes back into the game, and -6 or 5
            // opens the pause menu. On any later page, either key starts the close.
            if (pageIndex == 0) {
              pageIndex = 1;
              scrollPos = 0;
              pageViewer.wrap(pageIndex, pageOffsets, 110, font);
              break;
            }
            animFrame = 3;
            timer = 26;
            break;
          case -6:
          case Canvas.KEY_NUM5:
            if (pageIndex == 0) {
              setPendingState(20);
              break;
            }
            animFrame = 3;
            timer = 26;
            break;
        }
        break;
      case 11:
        switch (keyCode) {
          case -7:
            // Game-over text on page 0: -7 goes to page 2 and -6 or 5 goes to page 1. On page 1
            // either key reloads the stage at the current difficulty and queues state 16; on page
            // 2 either key queues the title menu.
            switch (pageIndex) {
              case 0:
                scrollPos = 0;
                pageIndex = 2;
                pageViewer.wrap(pageIndex, pageOffsets, 120, font);
                break;
              case 1:
                setPendingState(16);
                game.loadStage(game.difficulty);
                break;
              case 2:
                setPendingState(1);
                break;
            }
            break;
          case -6:
          case Canvas.KEY_NUM5:
            switch (pageIndex) {
              case 0:
                scrollPos = 0;
                pageIndex = 1;
                pageViewer.wrap(pageIndex, pageOffsets, 120, font);
                break;
              case 1:
                setPendingState(16);
                game.loadStage(game.difficulty);
                break;
              case 2:
                setPendingState(1);
                break;
            }
            break;
        }
        break;
      default:
        switch (keyCode) {
          // Other texts can be closed at once with -7, or read through with -6 or 5 in steps of 3
          // rows.
          case -7:
            animFrame = 3;
            timer = 26;
            break;
          case -6:
          case Canvas.KEY_NUM5:
            scrollPos += 3;
            if (scrollPos >= pageOffsets[0]) {
              if (++pageIndex >= pageViewer.lineCount) {
                animFrame = 3;
                timer = 26;
              } else {
                scrollPos = 0;
                pageViewer.wrap(pageIndex, pageOffsets, 120, font);
              }
            }
            break;
        }
        break;
    }
  }

  /**
   * Shared stream for the pack currently open; null when closed. Readers such as pageViewer.read
   * and the constructors in initGame use it between openResourceAt and closeResource.
   */
  public static DataInputStream resourceStream;

  private static int[] resourceOffsets;

  private static int resourceCount;

  public static void closeResource() {
    if (resourceStream != null) {
      try {
        resourceStream.close();
      } catch (Exception ex) {
      }
    }
    resourceStream = null;
  }

  // Reads the pack header: an entry count followed by one int offset per entry
  public static void openResource(String path) {
    try {
      // Header: one unsigned byte with the entry count, then one int offset per entry. The stream
      // is closed again afterwards, so only the header is kept, and a failed read is ignored.
      resourceStream = new DataInputStream("".getClass().getResourceAsStream(path));
      resourceCount = resourceStream.readUnsignedByte();
      resourceOffsets = new int[resourceCount];
      for (int i = 0; i < resourceCount; i++) {
        resourceOffsets[i] = resourceStream.readInt();
      }
    } catch (Exception ex) {
    }
    closeResource();
  }

  // Opens the pack and positions the stream at the start of the given entry
  public static void openResourceAt(String path, int index) {
    closeResource();
    try {
      resourceStream = new DataInputStream("".getClass().getResourceAsStream(path));
      // Entry offsets count from the end of the header. Example: with 22 entries, entry offset 500
      // skips 1 + 88 + 500 = 589 bytes. If opening or seeking fails, the stream is left null.
      resourceStream.skip(1 + (resourceCount << 2) + resourceOffsets[index]);
    } catch (Exception ex) {
      closeResource();
    }
  }
}
