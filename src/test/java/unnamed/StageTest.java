/*
 * Checks stage data and view behaviour: spawn, exit and placed entities of each stage, every text
 * page in pack /b0, and pack entries read through short reads. It also checks arrow scrolling, a
 * guard's line of sight and the HUD icon key. Stages are loaded directly with startStage, and
 * private fields are read through Play.get. Entry numbers used here (8 to 21 for texts, 22 for the
 * title tiles) follow the order in which PackMaker writes /b0.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class StageTest {
    @Test
    public void eachStageLoadsWithItsSpawnExitAndEntitiesInPlace() {
        Play play = new Play().menu();
        Set<Integer> types = new HashSet<>();
        for (int n = 1; n <= 4; ++n) {
            // Loads stage n directly, without the menu and briefing.
            play.stage().startStage(n, 0);
            LevelData level = play.stage().levelMap;
            // Entry type 0 is the spawn; startX and startY are cells, so shifting by 4 gives the
            // player's pixel position.
            int spawn = level.indexOf(level.findIndex(0, 0));
            assertEquals(level.startX[spawn] << 4, play.player().aimX);
            assertEquals(level.startY[spawn] << 4, play.player().baseY);
            int exit = level.indexOf(level.findIndex(1, 0));
            // The cell one row above the exit entry must be walkable; PackMaker's walkable table
            // gives 1 for the exit tile.
            assertEquals(1, MapMetrics.walkable[play.stage().view.tileIndex(level.startX[exit], level.startY[exit] - 1)]);
            for (int i = 0; i < level.entryCount; ++i) {
                // Only type-4 entries place entities; slots[i] gives each one's BattleField slot.
                if (level.types[i] != 4) continue;
                int slot = level.slots[i];
                assertEquals(level.startX[i] << 4, play.stage().entities.posX[slot]);
                assertEquals(level.startY[i] << 4, play.stage().entities.posY[slot]);
                types.add((int) level.typeIds[slot]);
            }
        }
        // The four stages together must place exactly these types; PackMaker never places types 2
        // and 8.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 3, 4, 5, 6, 7, 9)), types);
    }

    @Test
    public void everyTextPageTheGameOpensExists() {
        Play play = new Play().menu();
        // ending, pause (4 pages), help, after game over (3 pages), briefing, messages
        int[] pages = {1, 4, 2, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        for (int i = 0; i < pages.length; ++i) {
            TextBlock text = new TextBlock();
            GameScreen.openResourceAt("/b0", 8 + i);
            text.read(GameScreen.resourceStream);
            GameScreen.closeResource();
            assertTrue("text " + (8 + i), text.lineCount >= pages[i]);
            for (int p = 0; p < text.lineCount; ++p) {
                int[] lines = new int[16];
                // Wrapped at 110 px, every page must give at least one line.
                text.wrap(p, lines, 110, play.world.font);
                assertTrue("text " + (8 + i) + " page " + p, lines[0] > 0);
                // at the page's own full width, only its last char goes onto a second line
                int start = text.lineOffsets[p] >>> 16, end = start + (text.lineOffsets[p] & 0xffff);
                text.wrap(p, lines, play.world.font.substringWidth((String) Play.get(text, "text"), start, end - start), play.world.font);
                // lines[0] holds the line count and lines[2] the end of the second line, which
                // must be the page's end.
                assertEquals("text " + (8 + i) + " page " + p, 2, lines[0]);
                assertEquals(end, lines[2]);
            }
        }
    }

    /** Entry index of /b0, its stream handing over at most 7 bytes a read, as a jar's stream may. */
    private static DataInputStream inChunks(int index) {
        // Every read is capped at 7 bytes, so the loader gets a whole entry only if it keeps
        // reading until its buffer is full.
        GameScreen.openResourceAt("/b0", index);
        return new DataInputStream(new FilterInputStream(GameScreen.resourceStream) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 7));
            }
        });
    }

    @Test
    public void aPackEntryHandedOverInSmallReadsLoadsWhole() {
        new Play().menu();
        TextBlock whole = new TextBlock(), chunked = new TextBlock();
        GameScreen.openResourceAt("/b0", 10);
        whole.read(GameScreen.resourceStream);
        chunked.read(inChunks(10));
        // The text read in 7-byte chunks must equal the one read whole.
        assertEquals(Play.get(whole, "text"), Play.get(chunked, "text"));
        Tile wholeTiles = new Tile("/b0", 22);
        // The no-argument Tile takes its data from GameScreen.resourceStream, so the chunked
        // stream is set there before the Tile is built.
        GameScreen.resourceStream = inChunks(22);
        Tile chunkedTiles = new Tile();
        GameScreen.closeResource();
        assertArrayEquals((byte[]) Play.get(wholeTiles, "pixelData"), (byte[]) Play.get(chunkedTiles, "pixelData"));
        assertArrayEquals((short[]) Play.get(wholeTiles, "palettes"), (short[]) Play.get(chunkedTiles, "palettes"));
    }

    @Test
    public void theArrowsScrollTheViewAndTheRightSoftKeyFollowsThePlayerAgain() {
        Play play = new Play().stage(1);
        // At x 400 the view follows the player, and the offset after three frames is the one
        // following returns to.
        play.put(400, 0);
        play.frames(3);
        int follow = play.stage().view.scrollX(0);
        play.hold(Play.ARROW_RIGHT, 3);
        play.hold(Play.DOWN, 3);
        int look = play.stage().view.scrollX(0);
        // Looking with the arrows moves scrollX below the following offset.
        assertTrue(look < follow);
        play.frames(5);
        // The view stays where the arrows left it instead of drifting back to the player.
        assertEquals(look, play.stage().view.scrollX(0));
        play.press(Play.SOFT_RIGHT);
        play.frames(2);
        assertEquals(follow, play.stage().view.scrollX(0));
    }

    /** Whether the guard in slot, at guardX facing dir, sees the player at playerX. */
    static boolean sees(Play play, int slot, int guardX, int dir, int playerX) {
        BattleField e = play.stage().entities;
        // The guard is reset to kind 1, sub-kind 0 and placed. The view starts one column left of
        // the leftmost of the two, so both are on screen. The guard's flag bit is cleared and one
        // update runs; a set bit afterwards means the guard saw the player.
        e.setState(slot, 1, 0);
        e.posX[slot] = guardX;
        e.direction[slot] = (byte) dir;
        play.put(playerX, 0);
        play.stage().view.setOffset((Math.min(guardX, playerX) >> 4) - 1, 0);
        Stage.clearBit(e.flagBits, slot);
        e.update();
        return !Stage.isBitClear(e.flagBits, slot);
    }

    @Test
    public void aGuardSeesUpTo64PixelsAheadAndNotThroughAWall() {
        Play play = new Play().stage(3);
        int guard = play.slot(1, 30);
        // Direction 0 faces right: the player 40 px ahead is seen and 100 px ahead is not.
        // Direction 2 faces left the same way, and a player behind is never seen.
        assertTrue(sees(play, guard, 600, 0, 640));
        assertFalse(sees(play, guard, 600, 0, 700));
        assertTrue(sees(play, guard, 600, 2, 560));
        assertFalse(sees(play, guard, 600, 2, 500));
        assertFalse(sees(play, guard, 600, 2, 640));
        // the wall of column 31 stands between them
        assertFalse(sees(play, guard, 528, 2, 488));
    }

    @Test
    public void keyZeroSwitchesTheHudIconExceptOnStageFour() {
        Play play = new Play().stage(1);
        // Key 0 toggles hudIcon between 0 and 1, but on stage 4 it stays at 0.
        play.press(Play.ZERO);
        assertEquals(1, play.stage().hudIcon);
        play.press(Play.ZERO);
        assertEquals(0, play.stage().hudIcon);
        play.stage().startStage(4, 0);
        play.press(Play.ZERO);
        assertEquals(0, play.stage().hudIcon);
    }
}
