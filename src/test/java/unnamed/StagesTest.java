package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StagesTest {
    @Test
    public void everyStageCanBeClearedByPlay() {
        for (int n = 1; n <= 4; ++n) {
            Play play = new Play().stage(n);
            play.clearStage(1500);
            System.out.println("stage " + n + " state " + play.world.state + " x " + play.player().aimX + " pstate " + play.player().state + " countdown " + play.stage().countdown);
            assertEquals("stage " + n, 5, play.world.state);
        }
    }
}
