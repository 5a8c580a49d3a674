package unnamed;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Drives the game as the emulator does: MainCanvas paints one frame a call, keys come between. */
final class Play {
    static final int LEFT = 52, RIGHT = 54, CROUCH = 56, HIDE = 50, USE = 53, ZERO = 48, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int UP = -1, DOWN = -2, ARROW_LEFT = -3, ARROW_RIGHT = -4;
    final MainCanvas canvas;
    final GameScreen world;
    private int held;

    Play() {
        Emu.start();
        canvas = new MainCanvas();
        world = (GameScreen) get(canvas, "world");
        OptionItem.value = 143;   // as Gamelet.startApp sets it
    }

    static Object get(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    Stage stage() {
        return world.game;
    }

    Player player() {
        return world.game.player;
    }

    /** The slot of the first entity of this type at or right of column col. */
    int slot(int type, int col) {
        BattleField e = stage().entities;
        for (int i = 0; i < e.count; ++i) {
            if (stage().levelMap.typeIds[i] == type && e.posX[i] >= col << 4) return i;
        }
        throw new AssertionError("no entity of type " + type);
    }

    /** Places the player at x facing dir (0 right, 2 left), with the view following it there. */
    void put(int x, int dir) {
        player().aimX = x;
        player().direction = dir;
        stage().view.setOffset((x >> 4) - 2, 0);
    }

    void frames(int n) {
        for (int i = 0; i < n; ++i) {
            canvas.paint(Emu.graphics());
        }
    }

    /** Runs frames until the condition holds; fails after max frames. */
    void until(BooleanSupplier done, int max) {
        for (int i = 0; !done.getAsBoolean(); ++i) {
            if (i == max) {
                throw new AssertionError("not reached in " + max + " frames");
            }
            frames(1);
        }
    }

    void press(int key) {
        hold(key, 1);
    }

    void hold(int key, int n) {
        release();
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        frames(1);
    }

    /** Keeps key down from now on, pressing it again where the game dropped it. */
    void keep(int key) {
        if (canvas.lastKey != key) {
            release();
            canvas.keyPressed(key);
            held = key;
        }
    }

    void release() {
        if (held != 0) {
            canvas.keyReleased(held);
            frames(1);
            held = 0;
        }
    }

    /** From the start through the logos and the title to the title menu. */
    Play menu() {
        until(() -> world.state == 0, 100);
        press(USE);
        until(() -> world.state == 1, 20);
        return this;
    }

    /** Runs stage n from the title menu, as Continue does for a saved stage. */
    Play stage(int n) {
        menu();
        stage().startStage(n, 0);
        world.setPendingState(16);
        frames(1);
        return this;
    }

    /** Waits for a text page to take keys, then presses key. */
    void page(int key) {
        until(() -> world.state == 21 && world.animFrame == 2, 40);
        press(key);
    }

    /** Closes text pages with the left soft key until play or another state goes on. */
    void readAll() {
        until(() -> world.state == 21, 2);
        while (world.state == 21) {
            if (world.animFrame == 2) {
                press(SOFT_LEFT);
            } else {
                frames(1);
            }
        }
    }

    /**
     * Plays the running stage to the right as a person would: shoots the guards ahead, opens doors,
     * waits for blinking lasers, crawls under low ones and reads the messages.
     */
    void clearStage(int max) {
        for (int f = 0; f < max && world.state != 5; ++f) {
            if (world.state == 21) {
                release();
                readAll();
                continue;
            }
            BattleField e = stage().entities;
            Player p = player();
            int key = RIGHT;
            boolean low = false;
            for (int i = 0; i < e.count; ++i) {
                int type = stage().levelMap.typeIds[i];
                int ahead = e.posX[i] + 8 - p.aimX;
                if (type == 1 && e.kind[i] != 6 && ahead > 0 && ahead < 100 && !Stage.isBitClear(e.visibleBits, i)) key = USE;
                if (type == 0 && ahead > 0 && ahead < 16) key = USE;
                if (type == 4 && e.kind[i] == 0 && ahead > -16 && ahead < 24 && !Stage.isBitClear(e.attackBits, i)) key = 0;
                if (type == 4 && e.kind[i] == 1 && ahead > -64 && ahead < 24) low = true;
            }
            boolean crouched = p.state == 5 || p.state == 7;
            if (low != crouched && (p.state == 0 || p.state == 2 || p.state == 5 || p.state == 7)) key = CROUCH;
            if (key == RIGHT) {
                keep(RIGHT);
                frames(1);
            } else if (key == 0) {
                release();
                frames(1);
            } else {
                press(key);
            }
        }
        release();
    }
}
