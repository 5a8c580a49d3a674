/*
 * Checks the sound option and two device effects. The in-game menu flips OptionItem.value between
 * 143 and 0. A guard's shot creates fireSound.player only while sound is on. MainCanvas blinks the
 * display light, which the test reads back from DeviceControl.levels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.nokia.mid.ui.DeviceControl;

import org.junit.Test;

public class SoundTest {
    @Test
    public void theInGameMenuSwitchesSoundOffAndOn() {
        Play play = new Play().stage(1);
        RecordsTest.pauseMenu(play);
        // The third menu item is the sound switch; each USE flips it.
        play.press(Play.DOWN);
        play.press(Play.DOWN);
        play.press(Play.USE);
        assertEquals(0, OptionItem.value);
        play.press(Play.USE);
        assertEquals(143, OptionItem.value);
    }

    /** Stands 50 px in front of stage 1's guard until it fires. */
    static Play underFire(int sound) {
        Play play = new Play().stage(1);
        // Sound is set directly, before the guard acts, instead of through the menu.
        OptionItem.value = sound;
        BattleField e = play.stage().entities;
        int guard = play.slot(1, 0);
        // The player stands 50 px right of the guard taken from slot(1, 0), and the game waits up
        // to 40 for kind 4 with an odd sub-kind, which PackMaker's guard table makes the shot
        // frames.
        play.put(e.posX[guard] + 50, 2);
        play.until(() -> e.kind[guard] == 4 && (e.subKind[guard] & 1) == 1, 40);
        // One more frame lets the shot's sound start.
        play.frames(1);
        return play;
    }

    @Test
    public void aGuardsFirePlaysOnlyWhileSoundIsOn() {
        Play play = underFire(143);
        assertNotNull(play.world.fireSound.player);
        assertEquals(play.world.fireSound.player, OptionItem.playing);
        play = underFire(0);
        assertNull(play.world.fireSound.player);
        assertNull(OptionItem.playing);
    }

    @Test
    public void theBacklightBlinksAsMainCanvasAsks() throws Exception {
        // startBlinking(30) sets the light to 100 at once. Each 40 ms sleep outlasts the 30
        // period, so each updateLights call flips the level.
        MainCanvas.startBlinking(30);
        assertEquals(100, DeviceControl.levels[0]);
        Thread.sleep(40);
        MainCanvas.updateLights();
        assertEquals(0, DeviceControl.levels[0]);
        Thread.sleep(40);
        MainCanvas.updateLights();
        assertEquals(100, DeviceControl.levels[0]);
    }
}
