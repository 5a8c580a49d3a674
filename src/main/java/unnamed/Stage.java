/*
 * Runs one stage of play. It loads the map view, level data and entities, steps them each frame,
 * draws them with a HUD strip along the bottom, and scores the result when the stage ends.
 * startStage must run before update or render, because view, levelMap and entities are built only
 * in loadStage. loadStage can run again in the middle of a stage and counts each load in
 * loadCount. A pausable millisecond clock drives both the HUD time and the final score, and the
 * static helpers treat byte arrays as bit sets.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Stage {
    /**
     * -1 means idle; while 0 or above, update raises it each frame and puts it back to -1 when it
     * reaches 96.
     */
    private int alertTimer = -1;
    private int alertLevel = 0;
    /**
     * Wraps from 0 to 31 each frame; render uses it as the x offset of the line sweeping the
     * 32-pixel meter at x 95.
     */
    private int animPhase = 0;
    public static int tileSize = 16;
    /**
     * Counted down once per render while positive; bit 1 picks which warning tile is shown, so the
     * tile swaps every two frames as it counts down.
     */
    public int warningFlags = 0;
    public MapMetrics view;
    public Tile hudIcons;
    public Tile spriteTiles;
    public Tile mapTiles;
    public int hudIcon = 0;
    /**
     * Values 0 to 2 pick a colour pair for the meter; values above 3 are counted down by update to
     * 3, which then becomes -1.
     */
    public int countdown = 0;
    public SpriteSet spriteSet;
    /**
     * Colour pairs: the even index is the sweeping line, the odd index the meter fill.
     */
    public int[] levelColors = new int[]{65280, 26112, 16776960, 16737792, 16711680, 6684672, 16711680, 6684672};
    public int loadCount;
    public int kills;
    public int elapsedMillis;
    public int timesSpotted;
    public int healthLeft;
    public int knockouts;
    public int shotsFired;
    public int score;
    public boolean newRecord = false;
    public int deathCause = -1;
    public int countdownSeconds = 0;
    private Image hintImage;
    public int difficulty = 0;
    private int moveX = 0;
    private int moveY = 0;
    private int animFrame;
    public long startTime;
    private long pauseTime;
    private boolean paused = false;
    public int stageNumber;
    public Player player;
    public BattleField entities;
    public LevelData levelMap;
    public GameScreen world;

    public static void clearBits(byte[] bytes) {
        int s = bytes.length;
        int pos = 0;
        while (pos < s) {
            bytes[pos] = 0;
            ++pos;
        }
    }

    public static void setAllBits(byte[] bytes) {
        int s = bytes.length;
        int pos = 0;
        while (pos < s) {
            int n = pos++;
            // ORing with 255 sets all eight bits of each byte.
            bytes[n] = (byte)(bytes[n] | 255);
        }
    }

    public static boolean isBitClear(byte[] bytes, int pos) {
        // Bit pos sits in byte pos >> 3 at bit pos & 7, lowest bit first; for example, pos 10 is
        // bit 2 of byte 1.
        return (bytes[pos >> 3] & 1 << (pos & 7)) == 0;
    }

    public static void clearBit(byte[] bytes, int pos) {
        int n = pos >> 3;
        bytes[n] = (byte)(bytes[n] & ~(1 << (pos & 7)));
    }

    public static void setBit(byte[] bytes, int pos) {
        int n = pos >> 3;
        bytes[n] = (byte)(bytes[n] | 1 << (pos & 7));
    }

    /**
     * The no-argument Tile constructor and SpriteSet read straight from the shared
     * GameScreen.resourceStream, so the order of these lines decides which block of that stream
     * each of them gets.
     */
    public Stage(GameScreen world) {
        this.world = world;
        this.hintImage = GameScreen.loadImage("/h.png");
        BattleField.load();
        this.spriteTiles = new Tile();
        // Passing the tile set's own transparentColor zeroes every palette entry equal to it, so
        // those pixels draw fully transparent.
        this.spriteTiles.setTransparentColor(this.spriteTiles.transparentColor);
        this.spriteSet = new SpriteSet(this.spriteTiles);
        this.player = new Player(this);
        this.mapTiles = new Tile();
        this.hudIcons = new Tile();
        this.hudIcons.setTransparentColor(this.hudIcons.transparentColor);
        MapMetrics.init();
    }

    public void finishStage() {
        this.world.trapSound.reset();
        this.elapsedMillis = (int)this.elapsedTime();
        // countdown is -1 once update has passed 3, which gives healthLeft 4.
        this.healthLeft = 3 - this.countdown;
        // E.g. 1 reload, 2 shots, 3 knockouts, spotted once, healthLeft 3 and 95000 ms: 20000 - 2000
        // - 100 - 30 - 500 + 3000 - 950 = 19420.
        this.score = 20000 - this.loadCount * 2000 - this.shotsFired * 50 - this.kills * 200 - this.knockouts * 10 - this.timesSpotted * 500 + this.healthLeft * 1000 - (this.elapsedMillis / 100);
        // The stored best for this stage is read under a fixed key; only a strictly higher score
        // replaces it, so tying the best is not a new record.
        int st = this.world.recordStore.readScore(1074069506, this.stageNumber);
        this.newRecord = false;
        if (this.score > st) {
            this.world.recordStore.writeScore(this.score, 1074069506, this.stageNumber);
            this.newRecord = true;
        }
        this.world.recordStore.flush();
        this.world.setPendingState(5);
    }

    public void startStage(int stage, int diff) {
        // stageNumber must be set before loadStage, which derives the resource indices from it.
        this.stageNumber = stage;
        this.loadStage(diff);
        this.difficulty = diff;
        // The clock is started and paused at once, so no time counts until resumeTimer is called.
        this.startTimer();
        this.pauseTimer();
        this.shotsFired = 0;
        this.knockouts = 0;
        this.healthLeft = 0;
        this.timesSpotted = 0;
        this.elapsedMillis = 0;
        this.kills = 0;
        // loadCount is zeroed after loadStage has raised it, so the first load costs nothing in
        // the score, while each later reload costs 2000.
        this.loadCount = 0;
    }

    public void loadStage(int diff) {
        this.countdownSeconds = 0;
        this.deathCause = -1;
        this.warningFlags = 0;
        this.view = null;
        this.levelMap = null;
        this.entities = null;
        // Dropping the old view, map and entities before building new ones lets them be collected
        // before the new stage takes memory.
        System.gc();
        // Each stage uses two consecutive resource indices, the map view first and the level data
        // next; for example, stage 3 uses 4 and 5.
        this.view = new MapMetrics(this.mapTiles, 0 + (this.stageNumber - 1) * 2);
        this.levelMap = new LevelData(this, 1 + (this.stageNumber - 1) * 2);
        this.entities = new BattleField(this);
        this.entities.init();
        this.countdown = 0;
        int spawn = this.levelMap.findIndex(0, diff);
        int spawnIndex = this.levelMap.indexOf(spawn);
        // startX and startY are in tiles; << 4 turns them into pixels of the 16-pixel tiles, e.g.
        // tile 7 becomes x 112.
        this.player.aimX = this.levelMap.startX[spawnIndex] << 4;
        this.player.baseY = this.levelMap.startY[spawnIndex] << 4;
        this.player.reset(diff);
        this.hudIcon = 0;
        // The view opens 4 tiles left of and 3 tiles above the spawn tile.
        this.view.setOffset(this.levelMap.startX[spawnIndex] - 4, this.levelMap.startY[spawnIndex] - 3);
        ++this.loadCount;
    }

    public void render(Graphics g) {
        this.view.draw(g);
        this.entities.draw(g);
        g.setColor(0);
        // The black strip is placed by screenHeight, but the boxes, tiles and lines below use
        // fixed y values from 96 to 128, so they meet the strip only on a screen 128 pixels high.
        g.fillRect(0, MainCanvas.screenHeight - 32, MainCanvas.screenWidth, 32);
        if ((this.alertTimer & 2) == 0) {
            g.setColor(10027008);
            g.fillRect(1, 111, 14, 16);
        }
        if ((this.warningFlags & 2) > 0) {
            g.setColor(10027008);
            g.fillRect(95, 114, 32, 13);
        }
        this.hudIcons.drawTile(g, 1, 96, 0, this.hudIcon);
        int idx = this.countdown * 2;
        // Countdown values 0, 1 and 2 pick pairs at 0, 2 and 4; 3 or more, or a negative value,
        // fall back to 4, so -1 uses line colour 4 and fill colour 5.
        if (this.countdown >= 3 || this.countdown < 0) {
            idx = 4;
        }
        g.setColor(this.levelColors[idx + 1]);
        g.fillRect(95, 97, 32, 16);
        g.setColor(this.levelColors[idx]);
        g.drawLine(95 + this.animPhase, 97, 95 + this.animPhase, 112);
        this.hudIcons.drawTile(g, 95, 97, 0, 2);
        this.hudIcons.drawTile(g, 111, 97, 0, 3);
        g.setColor(17408);
        // While alertTimer is positive, the box turns red whenever its bit of value 4 is clear, so
        // it flashes in runs of 4 frames.
        if (this.alertTimer > 0) {
            if ((this.alertTimer & 4) == 0) {
                g.setColor(0xFF0000);
            }
        }
        g.fillRect(0, 111, 16, 16);
        this.hudIcons.drawTile(g, 0, 111, 0, 4);
        if (this.warningFlags > 0) {
            this.hudIcons.drawTile(g, 103, 112, 0, 5 + 1 + (this.warningFlags >> 1 & 1));
            // The countdown happens here in render, not in update, so the warning lasts a number
            // of drawn frames.
            --this.warningFlags;
        } else {
            this.hudIcons.drawTile(g, 103, 112, 0, 5);
        }
        g.setColor(65280);
        long elapsed = this.elapsedTime();
        // with a time limit the clock counts down instead
        if (this.countdownSeconds > 0) {
            // ORing in 16 after the decrement keeps warningFlags above zero, so the warning tile
            // keeps flickering for as long as a time limit is set.
            this.warningFlags |= 16;
            elapsed = this.countdownSeconds * 1000 - elapsed;
        }
        // For example, 95000 ms gives 1, 35 and 0, shown as 1:35.0, and 65400 ms gives 1:05.4.
        long minutes = elapsed / 60000L;
        long secs = elapsed / 1000L % 60L;
        long tenths = elapsed % 1000L / 100L;
        String clock = minutes + (secs < 10L ? ":0" : ":") + secs + "." + tenths;
        g.drawString(clock, 65, 115, Graphics.TOP | Graphics.HCENTER);
        // While the view is moved by hand, a crosshair 61 pixels wide is drawn at the screen
        // centre; animFrame wraps from 0 to 7, so the colour change and the text above it blink 4
        // frames on and 4 off.
        if (this.moveX != 0 || this.moveY != 0) {
            if (this.animFrame > 3) {
                g.setColor(65280);
            } else {
                g.setColor(11206570);
            }
            g.drawArc((MainCanvas.screenWidth >> 1) - 30, (MainCanvas.screenHeight >> 1) - 30, 61, 61, 0, 360);
            g.drawLine(MainCanvas.screenWidth >> 1, (MainCanvas.screenHeight >> 1) - 40, MainCanvas.screenWidth >> 1, (MainCanvas.screenHeight >> 1) + 40);
            g.drawLine((MainCanvas.screenWidth >> 1) - 40, MainCanvas.screenHeight >> 1, (MainCanvas.screenWidth >> 1) + 40, MainCanvas.screenHeight >> 1);
            if (this.animFrame > 3) {
                g.setColor(65280);
                g.drawString("\u53f3\u8f6f\u952e\u8fd4\u56de", 65, 112, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        g.drawImage(this.hintImage, 16, 102, Graphics.TOP | Graphics.LEFT);
        g.setColor(8227261);
        g.drawLine(0, 96, 128, 96);
        g.drawLine(1, 111, 15, 111);
        g.drawLine(36, 113, 128, 113);
        g.drawLine(0, 127, 128, 127);
        g.drawLine(1, 96, 1, 128);
        g.drawLine(16, 96, 16, 128);
        g.drawLine(36, 96, 36, 128);
        g.drawLine(95, 96, 95, 128);
        g.drawLine(126, 96, 126, 128);
        g.drawRect(37, 98, 1, 1);
        g.drawRect(92, 98, 1, 1);
        g.drawRect(37, 111, 1, 1);
        g.drawRect(92, 111, 1, 1);
        g.drawRect(37, 115, 1, 1);
        g.drawRect(92, 115, 1, 1);
        g.drawRect(96, 115, 1, 1);
        g.drawRect(125, 115, 1, 1);
        g.drawRect(125, 125, 1, 1);
        g.drawRect(96, 125, 1, 1);
        g.drawRect(92, 125, 1, 1);
        g.drawRect(37, 125, 1, 1);
    }

    public void recordSpotted() {
        // A sighting counts only when no warning is showing; 252 then keeps the warning up for about
        // 252 frames.
        if (this.warningFlags <= 0) {
            ++this.timesSpotted;
        }
        this.warningFlags |= 252;
    }

    public void handleAction(int action) {
        switch (action) {
            // This ends manual view movement by clearing both offsets, so update goes back to
            // autoSteer.
            case -7: {
                this.moveY = 0;
                this.moveX = 0;
                break;
            }
            case -6: {
                // With an alert running, the message shown is 13 plus alertLevel and the alert
                // stops; otherwise message 9 is shown. Either way the clock pauses while the
                // message is up.
                if (this.alertTimer > 0) {
                    this.alertTimer = -1;
                    this.world.showText(13 + this.alertLevel);
                    this.pauseTimer();
                    break;
                }
                this.world.showText(9);
                this.pauseTimer();
                break;
            }
            // Key 0 toggles hudIcon, the palette of the HUD tile at (1, 96), except that stage 4 keeps
            // it 0.
            case Canvas.KEY_NUM0: {
                this.hudIcon = 1 - this.hudIcon;
                if (this.stageNumber != 4) break;
                this.hudIcon = 0;
            }
        }
    }

    public void handleMove(int dir) {
        // Each direction code scrolls the view 2 pixels only while the player's aim point stays on
        // screen on that side, with a 16-pixel margin at the top and bottom; moveX and moveY
        // record the manual movement so that update skips autoSteer.
        switch (dir) {
            case -4: {
                if (this.view.toScreenX(this.player.aimX) <= 0) break;
                this.view.scrollX(-2);
                this.moveX -= 2;
                break;
            }
            case -3: {
                if (this.view.toScreenX(this.player.aimX) >= MainCanvas.screenWidth) break;
                this.view.scrollX(2);
                this.moveX += 2;
                break;
            }
            case -2: {
                if (this.view.toScreenY(this.player.baseY) <= 16) break;
                this.view.scrollY(-2);
                this.moveY -= 2;
                break;
            }
            case -1: {
                if (this.view.toScreenY(this.player.baseY) >= MainCanvas.screenHeight - 16) break;
                this.view.scrollY(2);
                this.moveY += 2;
            }
        }
    }

    public void openMessage(int level, boolean collision) {
        // The help option is reset and any alert stopped before message 13 plus level is shown
        // with the clock paused.
        this.world.helpOption.reset();
        this.alertTimer = -1;
        this.world.showText(13 + level);
        this.pauseTimer();
    }

    public void update() {
        ++this.animPhase;
        this.animPhase &= 31;
        if (this.alertTimer >= 0) {
            ++this.alertTimer;
            if (this.alertTimer == 96) {
                this.alertTimer = -1;
            }
        }
        this.entities.update();
        if (this.moveX != 0 || this.moveY != 0) {
            ++this.animFrame;
            this.animFrame &= 7;
            // ORing in 1 keeps both offsets nonzero once movement has started, even if the scrolls
            // cancel out, so manual view mode lasts until action -7 clears them.
            this.moveX |= 1;
            this.moveY |= 1;
            this.world.dropHeldDigitKey();
        }
        this.player.advance(this.world.getHeldKey());
        this.player.step();
        this.entities.tick();
        if (this.moveX == 0 && this.moveY == 0) {
            // The view follows the player only when the player has not moved it by hand.
            this.autoSteer();
        }
        if (this.countdown >= 3) {
            if (this.countdown == 3) {
                this.countdown = -1;
                this.player.setAnim(17, 0);
            } else {
                --this.countdown;
            }
        }
    }

    /**
     * The view is first nudged until the player's screen position is inside x 28 to 100 and y 48
     * to 80. Then the view leads the player toward x 100 when direction is 2 and x 28 otherwise,
     * 10 pixels per frame, and snaps to the target once within 10. For example, sx 60 with
     * direction 2 calls scrollX(10), and sx 95 calls scrollX(5).
     */
    private void autoSteer() {
        int target;
        int sx = this.view.toScreenX(this.player.aimX);
        int sy = this.view.toScreenY(this.player.baseY);
        if (sx > 100) {
            this.view.scrollX(-2);
        } else if (sx < 28) {
            this.view.scrollX(2);
        }
        if (sy > 80) {
            this.view.scrollY(-4);
        } else if (sy < 48) {
            this.view.scrollY(4);
        }
        sx = this.view.toScreenX(this.player.aimX);
        target = this.player.direction == 2 ? 100 : 28;
        if (Math.abs(sx - target) < 10) {
            this.view.scrollX(target - sx);
        } else {
            if (sx > target) {
                this.view.scrollX(-10);
            }
            if (sx < target) {
                this.view.scrollX(10);
            }
        }
    }

    public void startTimer() {
        this.startTime = System.currentTimeMillis();
        this.pauseTime = this.startTime;
        this.paused = false;
    }

    public void pauseTimer() {
        // A second pause keeps the first pause time, so repeated pauses lose no time.
        if (this.paused) {
            return;
        }
        this.pauseTime = System.currentTimeMillis();
        this.paused = true;
    }

    public void resumeTimer() {
        if (this.paused) {
            // startTime is moved forward by the paused span, so elapsedTime leaves it out; for
            // example, start 1000 and pause at 6000 give a span of 5000, and resuming at 9000 sets
            // start to 4000, so elapsed reads 5000 again.
            long n = this.pauseTime - this.startTime;
            long d = System.currentTimeMillis();
            this.startTime = d - n;
            this.paused = false;
        }
    }

    public long elapsedTime() {
        if (this.paused) {
            return this.pauseTime - this.startTime;
        }
        return System.currentTimeMillis() - this.startTime;
    }

}
