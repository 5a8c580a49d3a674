/*
 * Plays stages 1 to 4 from Play.stage, placing the player with put and driving it with held keys.
 * Each test then checks Player states and counters on Stage and BattleField. Entities are found by
 * type through Play.slot: 0 door, 1 guard, 3 hiding place, 4 laser, 5 camera and 7 pickup, as the
 * tests use them. Where a test needs an untouched stage, it builds a second Play, because entity
 * slots match between loads of the same stage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerTest {
    /** Holds key, reading any page that opens, until done or max frames. */
    static void walk(Play play, int key, java.util.function.BooleanSupplier done, int max) {
        // keep presses the key again if the game dropped it, for example after a text page was
        // closed.
        for (int f = 0; f < max && !done.getAsBoolean(); ++f) {
            if (play.world.state == 21) {
                play.release();
                play.readAll();
            }
            play.keep(key);
            play.frames(1);
        }
        // This is read before release, because release runs one more frame that could change the
        // state.
        boolean reached = done.getAsBoolean();
        play.release();
        assertTrue(reached);
    }

    @Test
    public void hidingKeepsAPassingGuardFromSeeingThePlayer() {
        Play play = new Play().stage(1);
        BattleField e = play.stage().entities;
        int guard = play.slot(1, 0);
        // The player stands 8 px right of the hiding place's x, facing right.
        play.put(e.posX[play.slot(3, 0)] + 8, 0);
        // The first held frame starts reach state 0xd. Releasing 2 does not leave hiding, because
        // in state 0x1c only 4 or 6 lead out.
        play.hold(Play.HIDE, 2);
        assertEquals(0x1c, play.player().state);
        // The guard is put 80 px to the right, facing left, so it walks past the player.
        e.posX[guard] = play.player().aimX + 80;
        e.direction[guard] = 2;
        for (int f = 0; f < 120; ++f) {
            play.frames(1);
            // The guard's kind must stay 1 on each of the 120 frames.
            assertEquals(1, e.kind[guard]);
        }
        // The guard ends more than 16 px left of the player, so it has passed.
        assertTrue(e.posX[guard] < play.player().aimX - 16);
        assertEquals(0x1c, play.player().state);
        // Per Player.advance, only walking leaves state 0x1c, which gives state 2 within 2 frames.
        walk(play, Play.RIGHT, () -> play.player().state == 2, 2);
    }

    @Test
    public void aShotDownsTheGuardInLineAndUsingOneFromBehindKnocksItOut() {
        Play play = new Play().stage(1);
        BattleField e = play.stage().entities;
        int guard = play.slot(1, 0);
        // With nothing overlapped, USE fires a shot. Phase 1, the shot, comes two frames in, so
        // two more frames are run before checking that the guard is down as kind 6.
        play.put(e.posX[guard] - 100, 0);
        play.press(Play.USE);
        play.frames(2);
        assertEquals(6, e.kind[guard]);
        assertEquals(1, play.stage().kills);
        assertEquals(1, play.stage().shotsFired);

        // A fresh stage is used because the first guard is already down. The same slot index names
        // the same guard.
        play = new Play().stage(1);
        BattleField e2 = play.stage().entities;
        // At 4 px left the player overlaps the guard, so useOverlapped takes it and no shot is
        // counted.
        play.put(e2.posX[guard] - 4, 0);
        play.press(Play.USE);
        assertEquals(6, e2.kind[guard]);
        assertEquals(1, play.stage().knockouts);
        assertEquals(0, play.stage().shotsFired);
    }

    @Test
    public void aDoorTakesThePlayerThroughBothWays() {
        Play play = new Play().stage(2);
        int door = play.stage().entities.posX[play.slot(0, 0)];
        play.put(door - 12, 0);
        // From door − 12 at 3 px a frame: −9, then −8 and −7. The next step is refused because the
        // front edge, aimX + 7, would reach the door's cell.
        walk(play, Play.RIGHT, () -> play.player().aimX == door - 7, 5);
        play.press(Play.USE);
        play.frames(8);
        // State 0x18 runs 6 ticks, which fits within the 8 frames, and leaves the player at door +
        // 16.
        assertEquals(door + 16, play.player().aimX);
        // LEFT is only needed to turn the player to face left.
        walk(play, Play.LEFT, () -> play.player().direction == 2, 2);
        play.press(Play.USE);
        play.frames(8);
        // Facing left, state 0x18 ends with aimX − 32, so the player ends at door + 16 − 32 = door
        // − 16.
        assertTrue(play.player().aimX < door);
    }

    @Test
    public void aMessagePointOpensItsPageOnce() {
        Play play = new Play().stage(1);
        // Column 4 is pixel 64, left of the message point.
        play.put(4 << 4, 0);
        walk(play, Play.RIGHT, () -> play.world.state == 21, 20);
        assertEquals(13, Play.get(play.world, "textId"));
        play.readAll();
        walk(play, Play.LEFT, () -> play.player().aimX < 4 << 4, 20);
        // clearEntry set the point's type to −1, so walking over it again opens no page and play
        // stays in state 16.
        walk(play, Play.RIGHT, () -> play.player().aimX > 7 << 4, 20);
        assertEquals(16, play.world.state);
    }

    @Test
    public void threeHitsBringGameOverWhereRetryReloadsTheStageAndGiveUpEndsIt() {
        Play play = SoundTest.underFire(143);
        play.until(() -> play.world.state == 19, 300);
        // Countdown −1 marks the game over state 19.
        assertEquals(-1, play.stage().countdown);
        play.page(Play.USE);
        play.page(Play.USE);
        play.until(() -> play.world.state == 16, 20);
        // Choosing retry reloads once: loadCount becomes 1 and countdown and player state are
        // reset.
        assertEquals(1, play.stage().loadCount);
        assertEquals(0, play.stage().countdown);
        assertEquals(0, play.player().state);

        // The player is put 50 px right of the guard, facing it, to bring the next game over.
        play.put(play.stage().entities.posX[play.slot(1, 0)] + 50, 2);
        play.until(() -> play.world.state == 19, 300);
        // SOFT_RIGHT picks the other choice, which ends on the menu, state 1.
        play.page(Play.SOFT_RIGHT);
        play.page(Play.USE);
        play.until(() -> play.world.state == 1, 5);
    }

    @Test
    public void aMineTheLaserWallAndALaserKill() {
        Play play = new Play().stage(3);
        walk(play, Play.LEFT, () -> play.player().state == 0x1e, 200);
        // OptionItem.play makes a player only when value is nonzero, and Play sets 143, so a
        // non-null player shows the trap sound played.
        assertNotNull(play.world.trapSound.player);
        play.until(() -> play.world.state == 19, 60);

        Play chased = new Play().stage(4);
        chased.readAll();
        // No key is held in stage 4, so being caught in state 0x1e follows without input.
        chased.until(() -> chased.player().state == 0x1e, 200);
        chased.until(() -> chased.world.state == 19, 60);

        Play lasered = new Play().stage(2);
        // The laser is the first one at or right of column 20, and the player is put 20 px right
        // of its x.
        lasered.put(lasered.stage().entities.posX[lasered.slot(4, 20)] + 20, 0);
        lasered.until(() -> lasered.player().state == 0x11, 3);
    }

    @Test
    public void crawlingPassesUnderALowLaser() {
        Play play = new Play().stage(2);
        int laser = play.stage().entities.posX[play.slot(4, 20)];
        play.put(laser - 20, 0);
        play.press(Play.CROUCH);
        // Crawling moves 2 px a frame, so the 76 px past the laser takes 38 of the 60 frames.
        walk(play, Play.RIGHT, () -> play.player().aimX > laser + 56, 60);
        // After release, a crouched player with no key returns to state 5, so the player stayed
        // low throughout.
        assertEquals(5, play.player().state);
        assertEquals(0, play.stage().countdown);
    }

    @Test
    public void theCameraSpotsAStandingPlayerButNotACrouchingOne() {
        for (int crouch = 0; crouch < 2; ++crouch) {
            Play play = new Play().stage(1);
            play.put(play.stage().entities.posX[play.slot(5, 0)] + 4, 0);
            if (crouch == 1) play.press(Play.CROUCH);
            play.frames(40);
            // Over 40 frames beside the camera, standing is spotted once and crouching never.
            assertEquals(1 - crouch, play.stage().timesSpotted);
        }
    }

    @Test
    public void aPickupIsTaken() {
        Play play = new Play().stage(1);
        int pickup = play.slot(7, 0);
        play.put(play.stage().entities.posX[pickup] - 10, 0);
        // The pickup counts as taken when its kind becomes 2 within 10 frames of walking right
        // from 10 px left of it.
        walk(play, Play.RIGHT, () -> play.stage().entities.kind[pickup] == 2, 10);
    }
}
