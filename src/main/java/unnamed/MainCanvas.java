/*
 * Runs the game on a full-screen canvas. Each frame, run repaints and blocks in serviceRepaints,
 * then yields until frameDelay milliseconds have passed, so paint does both the game step and the
 * drawing on the event thread. Key callbacks only record codes in pendingKey, lastKey and
 * releasedKey, which processInput hands to GameScreen once per frame. Static light state lets any
 * caller start a blinking or pulsing backlight, and updateLights advances it every frame.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import game.Gamelet;

import javax.microedition.lcdui.Graphics;

public class MainCanvas
extends FullCanvas
implements Runnable {
    private long frameDelay = 70L;
    public static int screenWidth;
    public static int screenHeight;
    public int pendingKey;
    public int lastKey;
    public int releasedKey;
    public int idleTicks;
    private GameScreen world = new GameScreen(this);
    private boolean stopped;
    private static long lightStart;
    private static long lightEnd;
    private static boolean lightOn = false;
    private static int lightMode = 0;
    public static boolean enabled = true;

    public MainCanvas() {
        MainCanvas.screenWidth = this.getWidth();
        MainCanvas.screenHeight = this.getHeight();
        // 268435455 marks "no key"
        this.pendingKey = 268435455;
        this.lastKey = 268435455;
        this.releasedKey = 268435455;
        this.idleTicks = 0;
        this.stopped = false;
    }

    public void stop() {
        this.stopped = true;
    }

    public void run() {
        try {
            while (!this.stopped) {
                MainCanvas.updateLights();
                // The deadline is taken before painting, so the 70 ms frame includes paint time; a
                // paint that takes 90 ms leaves no wait at all.
                long deadline = System.currentTimeMillis() + this.frameDelay;
                this.repaint();
                this.serviceRepaints();
                while (deadline > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        } catch (Exception exception) {
            // empty catch block
        }
        // Reached when stop is called or an exception leaves the loop; either way the MIDlet ends
        // itself.
        Gamelet.instance.notifyDestroyed();
    }

    private void updateFrame() {
        // While initState is not negative, initGame runs instead of the game step, and render
        // is skipped.
        if (this.world.initState < 0) {
            this.world.enterState();
            this.processInput();
            this.world.update();
        } else {
            this.world.initGame();
        }
        System.gc();
    }

    private void processInput() {
        // pendingKey is used once: after handleKey it goes back to the no-key value, so one press
        // reaches handleKey in one frame only.
        this.world.handleKey(this.pendingKey);
        this.pendingKey = 268435455;
        ++this.idleTicks;
        // lastKey stays set until release, so handleHeldKey gets the held key every frame along
        // with the frames since the press, which is 1 on the first frame after keyPressed.
        this.world.handleHeldKey(this.lastKey, this.idleTicks);
        // A release clears lastKey too, so held-key handling stops from the next frame.
        if (this.releasedKey != 268435455) {
            this.world.handleKeyRelease(this.releasedKey);
            this.lastKey = 268435455;
            this.releasedKey = 268435455;
        }
    }

    public void paint(Graphics g) {
        if (this.world == null) {
            return;
        }
        // The frame step runs here, before drawing, so render always shows the state just
        // computed.
        this.updateFrame();
        if (this.world.initState < 0) {
            this.world.render(g);
        }
    }

    public void keyPressed(int keyCode) {
        this.pendingKey = keyCode;
        this.lastKey = keyCode;
        this.idleTicks = 0;
    }

    public void keyReleased(int keyCode) {
        this.releasedKey = keyCode;
    }

    /**
     * Both setters record a start and an end so that updateLights can repeat the same interval;
     * light 0 is set to level 100 here and to 0 in dimLights.
     */
    public static void flashLightsOn(long duration) {
        lightStart = System.currentTimeMillis();
        lightEnd = lightStart + duration;
        lightOn = true;
        DeviceControl.setLights(0, 100);
    }

    public static void dimLights(long duration) {
        lightStart = System.currentTimeMillis();
        lightEnd = lightStart + duration;
        lightOn = false;
        DeviceControl.setLights(0, 0);
    }

    /**
     * Mode 0 leaves the lights alone. Mode 1 swaps on and off each time the interval ends and
     * keeps its length. Mode 2 switches them on for another second each time a second ends, so it
     * never dims them.
     */
    public static void updateLights() {
        switch (lightMode) {
            case 0: {
                break;
            }
            case 1: {
                if (lightEnd > System.currentTimeMillis()) break;
                if (lightOn) {
                    MainCanvas.dimLights(lightEnd - lightStart);
                    break;
                }
                MainCanvas.flashLightsOn(lightEnd - lightStart);
                break;
            }
            case 2: {
                if (lightEnd > System.currentTimeMillis()) break;
                MainCanvas.flashLightsOn(1000L);
                break;
            }
        }
    }

    public static void startBlinking(long duration) {
        lightMode = 1;
        MainCanvas.flashLightsOn(duration);
    }

    public static void startPulsing() {
        lightMode = 2;
        MainCanvas.flashLightsOn(1000L);
    }
}
