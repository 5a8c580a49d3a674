package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The agent the user plays. aimX is the x of its centre and baseY the y of its feet, in world
 * pixels; direction is 0 facing right and 2 facing left. The held digit key drives it: 4 and 6
 * walk, 8 crouches or stands up, 2 reaches to hide, 5 uses what it overlaps or else shoots.
 * States: 0 standing, 2 walking, 5 crouching, 7 crawling, 0xd reaching to hide, 0xe/0xf shooting
 * standing/crouching, 0x10 hit, 0x11 dying, 0x18 going through a door, 0x1b holding a guard, 0x1c
 * hidden, 0x1e caught by a trap.
 */
public class Player {
    public int aimX;
    public int baseY;
    public int direction;
    public int state;
    public int phase;
    public boolean triggered;
    public int heldSlot = -1;
    public int drawOrder = -1;
    private Stage stage;
    private int ticks;
    private int prevKey;

    public Player(Stage stage) {
        this.stage = stage;
    }

    public void reset(int diff) {
        this.setState(0, 0);
        this.direction = 0;
        this.triggered = false;
        this.heldSlot = -1;
        this.drawOrder = -1;
    }

    public void setState(int s, int phase) {
        this.state = s;
        this.phase = phase;
        this.ticks = 0;
    }

    /** Starts an animation state, unless it is already running. */
    public void setAnim(int s, int phase) {
        if (this.state != s) {
            this.setState(s, phase);
        }
    }

    public void advance(int key) {
        // 8 toggles crouching once per press, though the key stays held while crouching.
        boolean pressed = key != this.prevKey;
        this.prevKey = key;
        if (this.state == 0xd || this.state == 0x1c) {
            // Holding 2 keeps reaching or hiding; only walking leaves a hiding place.
            if (key == Canvas.KEY_NUM2 || (this.state == 0x1c && key != Canvas.KEY_NUM4 && key != Canvas.KEY_NUM6)) {
                return;
            }
            this.drawOrder = -1;
            this.setState(0, 0);
        }
        if (this.state != 0 && this.state != 2 && this.state != 5 && this.state != 7) {
            return;
        }
        boolean low = this.state == 5 || this.state == 7;
        switch (key) {
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6: {
                this.direction = key == Canvas.KEY_NUM4 ? 2 : 0;
                this.state = low ? 7 : 2;
                this.walk(low ? 2 : 3);
                break;
            }
            case Canvas.KEY_NUM8: {
                if (pressed) {
                    this.setState(low ? 0 : 5, 0);
                }
                break;
            }
            case Canvas.KEY_NUM2: {
                if (!low) {
                    this.setState(0xd, 0);
                }
                break;
            }
            case Canvas.KEY_NUM5: {
                if (this.stage.entities.useOverlapped() < 0) {
                    this.setState(low ? 0xf : 0xe, 0);
                    ++this.stage.shotsFired;
                }
                break;
            }
            default: {
                this.state = low ? 5 : 0;
            }
        }
    }

    /** Moves up to speed px in the facing direction, stopping where the body meets a closed cell. */
    private void walk(int speed) {
        int dx = 1 - this.direction;
        for (int i = 0; i < speed; ++i) {
            int edge = this.aimX + dx * 7;
            if (MapMetrics.walkable[this.stage.view.tileIndex(edge >> 4, this.baseY - 1 >> 4)] != 1) {
                return;
            }
            this.aimX += dx;
        }
    }

    public void step() {
        ++this.ticks;
        switch (this.state) {
            case 0xe:
            case 0xf: {
                // Phase 0 for one frame, then phase 1, the shot that BattleField resolves.
                this.phase = this.ticks >> 1;
                if (this.ticks > 5) {
                    this.setState(this.state == 0xf ? 5 : 0, 0);
                }
                return;
            }
            case 0x10:
            case 0x1b: {
                if (this.ticks > 8) {
                    this.setState(0, 0);
                    this.heldSlot = -1;
                    this.drawOrder = -1;
                }
                return;
            }
            case 0x11: {
                if (this.ticks == 20) {
                    this.stage.world.setPendingState(19);
                }
                return;
            }
            case 0x18: {
                // onUse put it right of the door; facing left it ends on the door's left side.
                this.phase = this.ticks >> 1;
                if (this.ticks > 5) {
                    if (this.direction == 2) {
                        this.aimX -= 32;
                    }
                    this.setState(0, 0);
                }
                return;
            }
            case 0x1e: {
                return;
            }
        }
        LevelData level = this.stage.levelMap;
        for (int i = 0; i < level.entryCount; ++i) {
            int id = level.entries[i];
            if (level.startX[i] != this.aimX >> 4 || level.startY[i] != this.baseY >> 4) continue;
            if (level.types[id] == 1) {
                this.stage.finishStage();
                return;
            }
            if (level.types[id] == 2) {
                // A message point opens its page once.
                level.clearEntry(id);
                this.stage.openMessage(level.slots[id], true);
                return;
            }
        }
    }

    /** The SpriteSet index of the current look. */
    public int frameIndex() {
        switch (this.state) {
            case 2: {
                return this.ticks >> 1 & 1;
            }
            case 5:
            case 7: {
                return 2;
            }
            case 0xe: {
                return 3;
            }
            case 0xf: {
                return 4;
            }
            case 0x10:
            case 0x1e: {
                return 5;
            }
            case 0x11: {
                return 6;
            }
            case 0x1c: {
                return 7;
            }
        }
        return 0;
    }

    public void draw(Graphics g) {
        SpriteSet sprites = this.stage.spriteSet;
        int frame = this.frameIndex();
        int x = this.stage.view.toScreenX(this.aimX) - (sprites.widths[frame] >> 1);
        int y = this.stage.view.toScreenY(this.baseY) - sprites.heights[frame];
        sprites.drawSprite(g, x, y, this.direction == 0 ? 0 : DirectGraphics.FLIP_HORIZONTAL, frame);
    }
}
