/*
 * Plays a new game through all four stages with clearStage, checking that each stage ends in state
 * 5. After the last stage, text 8 (the ending) opens and play returns to state 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StagesTest {
    @Test
    public void everyStageIsClearedByPlayFromANewGameToTheEndingAndTheTitle() {
        Play play = new Play().menu();
        MenuTest.choose(play, 0);
        play.readAll();
        for (int n = 1; n <= 4; ++n) {
            assertEquals(n, play.stage().stageNumber);
            play.clearStage(1500);
            assertEquals("stage " + n, 5, play.world.state);
            play.press(Play.SOFT_LEFT);
        }
        assertEquals(8, Play.get(play.world, "textId"));
        play.readAll();
        play.until(() -> play.world.state == 1, 20);
    }
}
