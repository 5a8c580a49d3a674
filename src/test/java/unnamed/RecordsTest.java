/*
 * Drives the pause menu, saving, continuing and the per-stage best score through the Play harness,
 * pressing simulated keys and checking world.state and stage fields. The @Before step deletes the
 * MIDP record store "save" when it exists, so every test begins with nothing saved. That is what
 * lets a continue do nothing and a first clear count as a new record. The static helpers pauseMenu
 * and clear are shared with other tests, such as SoundTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RecordsTest {
    /**
     * Key passed to RecordStore.readScore, together with a stage number, to read that stage's kept
     * best score.
     */
    static final int BEST_SCORES = 0x40050002;

    @Before
    public void nothingSaved() throws Exception {
        Emu.start();
        try {
            // When no store exists the call throws RecordStoreNotFoundException, which is caught,
            // so a first run and later runs start alike.
            javax.microedition.rms.RecordStore.deleteRecordStore("save");
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            // nothing saved yet
        }
    }

    /** Opens the in-game menu (state 20) through the pause pages. */
    static void pauseMenu(Play play) {
        play.press(Play.SOFT_LEFT);
        // The first press pauses and page(SOFT_LEFT) leaves the pause text by the left soft key;
        // the game then waits, with a limit of 5, until state 20.
        play.page(Play.SOFT_LEFT);
        play.until(() -> play.world.state == 20, 5);
    }

    @Test
    public void thePauseGoesBackToPlayOrQuitsToTheTitle() {
        Play play = new Play().stage(1);
        play.press(Play.SOFT_LEFT);
        // Taking the right soft key on the pause page returns straight to state 16 without going
        // through the menu.
        play.page(Play.SOFT_RIGHT);
        play.readAll();
        assertEquals(16, play.world.state);
        pauseMenu(play);
        // USE on the first menu item resumes play.
        play.press(Play.USE);
        play.readAll();
        assertEquals(16, play.world.state);
        pauseMenu(play);
        // Three DOWNs reach the fourth menu item, which quits to state 1.
        for (int i = 0; i < 3; ++i) play.press(Play.DOWN);
        play.press(Play.USE);
        play.readAll();
        assertEquals(1, play.world.state);
    }

    @Test
    public void continueWithNothingSavedDoesNothing() {
        Play play = new Play().menu();
        // Item 1 is continue; two frames later the state is still 1 because the store is empty.
        MenuTest.choose(play, 1);
        play.frames(2);
        assertEquals(1, play.world.state);
    }

    @Test
    public void savedProgressIsContinuedAfterTheProgramStartsAgain() {
        Play play = new Play().stage(3);
        pauseMenu(play);
        // The second menu item saves, and the game goes back to state 16.
        play.press(Play.DOWN);
        play.press(Play.USE);
        play.readAll();
        assertEquals(16, play.world.state);

        // A fresh Play stands for a new program start, so stage 3 here can only come from what the
        // save wrote.
        Play again = new Play().menu();
        MenuTest.choose(again, 1);
        again.until(() -> again.world.state == 16, 5);
        assertEquals(3, again.stage().stageNumber);
    }

    /** Walks the player onto the stage's exit; returns the score the stats show. */
    static int clear(Play play) {
        LevelData level = play.stage().levelMap;
        // startX is in 16-px cells and the shift gives pixels: exit column 53 becomes x 848 (53 <<
        // 4). Entry type 1 is the exit.
        play.put(level.startX[level.indexOf(level.findIndex(1, 0))] << 4, 0);
        play.until(() -> play.world.state == 5, 3);
        return play.stage().score;
    }

    @Test
    public void aBetterScoreIsKeptAsTheStageRecordAndAWorseOneIsNot() {
        Play play = new Play().stage(1);
        int first = clear(play);
        assertTrue(play.stage().newRecord);
        // The right soft key leaves the stats for state 1, and choosing item 0 then starts stage 1
        // again.
        play.press(Play.SOFT_RIGHT);
        assertEquals(1, play.world.state);

        MenuTest.choose(play, 0);
        play.readAll();
        play.stage().shotsFired = 20;   // 20 shots cost 1000 points
        assertTrue(clear(play) < first);
        assertFalse(play.stage().newRecord);
        // The stored record is still the first, higher score.
        assertEquals(first, new RecordStore().readScore(BEST_SCORES, 1));
    }
}
