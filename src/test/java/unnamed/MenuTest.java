/*
 * Drives the game through its menus with Play and checks the result through state numbers, private
 * fields read by reflection and pixels of the emulator's frame. Most tests build a fresh Play and
 * reach the title menu with menu(). They then move the cursor and choose an entry with choose. The
 * pause test drives a Gamelet instead and must end its canvas loop before returning.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import game.Gamelet;

public class MenuTest {
    /**
     * The field is read by reflection and comes back boxed, so it is unboxed as an Integer.
     */
    static int menuIndex(Play play) {
        return (Integer) Play.get(play.world, "menuIndex");
    }

    /** Moves the title menu's cursor to entry n and chooses it. */
    static void choose(Play play, int n) {
        // Each press takes two frames, one held and one released, so reaching entry n costs 2n
        // frames.
        for (int i = 0; i < n; ++i) play.press(Play.RIGHT);
        play.press(Play.USE);
        // One more frame after the release lets the chosen state be set before the caller asserts
        // on it.
        play.frames(1);
    }

    @Test
    public void startShowsTheLogosThenTheTitleThenTheMenu() {
        Play play = new Play();
        play.frames(2);
        // State 60 is the first logo, and the pixel check shows its image has been painted.
        assertEquals(60, play.world.state);
        assertEquals(0xFF203060, Emu.pixel(10, 10));   // /logo1.png
        // Each wait fails if its state is not reached within that many frames, so the logos and
        // title must pass 60, 61, 62 and 0 in order.
        play.until(() -> play.world.state == 61, 30);
        play.until(() -> play.world.state == 62, 20);
        play.until(() -> play.world.state == 0, 30);
        play.frames(1);
        assertEquals(0xFF111122, Emu.pixel(0, 0));     // the title's tiles, /b0 entry 22
        play.press(Play.USE);
        play.until(() -> play.world.state == 1, 10);
    }

    @Test
    public void aResumeAfterAPauseKeepsTheRunningCanvas() {
        Emu.start();
        // Gamelet is driven directly here, not through Play, so that its own canvas is the one
        // checked.
        Gamelet gamelet = new Gamelet();
        gamelet.startApp();
        MainCanvas canvas = gamelet.canvas;
        gamelet.pauseApp();
        gamelet.startApp();
        // The second startApp must reuse the canvas made by the first.
        assertSame(canvas, gamelet.canvas);
        canvas.stop();
        // Waits for the loop to end, so that it paints into no later test.
        while (Thread.getAllStackTraces().values().stream().anyMatch(trace -> Arrays.stream(trace).anyMatch(
                frame -> frame.getClassName().equals("unnamed.MainCanvas") && frame.getMethodName().equals("run")))) {
            Thread.yield();
        }
    }

    @Test
    public void theTitleMenuMovesWithDigitsAndArrows() {
        Play play = new Play().menu();
        int[] keys = {Play.ARROW_RIGHT, Play.RIGHT, Play.LEFT, Play.ARROW_LEFT, Play.ARROW_LEFT, Play.ARROW_RIGHT};
        // Trace: ARROW_RIGHT 0→1, RIGHT 1→2, LEFT 2→1, ARROW_LEFT 1→0. ARROW_LEFT then wraps 0→4,
        // and ARROW_RIGHT wraps 4→0, so the menu has five entries.
        int[] expected = {1, 2, 1, 0, 4, 0};
        for (int i = 0; i < keys.length; ++i) {
            play.press(keys[i]);
            assertEquals(expected[i], menuIndex(play));
        }
    }

    @Test
    public void newGameShowsTheBriefingThenPlaysStageOne() {
        Play play = new Play().menu();
        choose(play, 0);
        // Entry 0 opens text page state 21 with text 12 before play starts.
        assertEquals(21, play.world.state);
        assertEquals(12, Play.get(play.world, "textId"));
        play.page(Play.USE);
        play.readAll();
        // State 16 is play, and it begins at stage 1.
        assertEquals(16, play.world.state);
        assertEquals(1, play.stage().stageNumber);
    }

    @Test
    public void helpPagesTurnAndTheRightSoftKeyGoesBack() {
        Play play = new Play().menu();
        choose(play, 2);
        assertEquals(4, play.world.state);
        int[] keys = {Play.RIGHT, Play.ARROW_RIGHT, Play.ARROW_LEFT, Play.LEFT, Play.LEFT};
        // Unlike the menu, the pages do not wrap: the last LEFT on page 0 leaves it at 0.
        int[] expected = {1, 2, 1, 0, 0};
        for (int i = 0; i < keys.length; ++i) {
            play.press(keys[i]);
            assertEquals(expected[i], Play.get(play.world, "pageIndex"));
        }
        // SOFT_RIGHT is key -7 and returns to the menu, state 1.
        play.press(Play.SOFT_RIGHT);
        assertEquals(1, play.world.state);
    }

    @Test
    public void aboutShowsAndTheRightSoftKeyGoesBack() {
        Play play = new Play().menu();
        choose(play, 3);
        assertEquals(3, play.world.state);
        play.press(Play.SOFT_RIGHT);
        assertEquals(1, play.world.state);
    }

    @Test
    public void exitEndsTheProgram() {
        Play play = new Play().menu();
        choose(play, 4);
        // Exit only sets the canvas's stopped flag, which is read by reflection.
        assertTrue((Boolean) Play.get(play.canvas, "stopped"));
    }
}
