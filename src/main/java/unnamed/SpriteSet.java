package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Sprites of up to 8 tiles, 32 bytes each, then one width byte and one height byte per sprite, read
 * in that stream order.
 */
public class SpriteSet {
    private Tile tiles;
    public int spriteCount;
    private byte[] spriteData;
    public byte[] widths;
    public byte[] heights;

    public SpriteSet(Tile tiles) {
        this.tiles = tiles;
        DataInputStream stream = GameScreen.resourceStream;
        try {
            this.spriteCount = stream.readShort();
            this.spriteData = new byte[this.spriteCount * 32];
            this.widths = new byte[this.spriteCount];
            this.heights = new byte[this.spriteCount];
            stream.readFully(this.spriteData);
            stream.readFully(this.widths);
            stream.readFully(this.heights);
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    public void drawSprite(Graphics g, int x, int y, int mode, int index) {
        int outOfBounds = 0;
        // The horizontal flip mirrors parts within the sprite width;
        // e.g. width 32 and dx 0 put the tile at x + 16.
        if (mode == DirectGraphics.FLIP_HORIZONTAL) {
            outOfBounds = this.widths[index];
        }
        int pos = index << 5;
        // up to 8 parts of 4 bytes: tile, dx, dy, flags; a negative dx ends the list
        int countdown = 8;
        while (countdown > 0) {
            byte dx = this.spriteData[pos + 1];
            if (dx < 0) {
                return;
            }
            byte dy = this.spriteData[pos + 2];
            byte flags = this.spriteData[pos + 3];
            int px = x + dx;
            int py = y + dy;
            // The low nibble counts quarter turns; the high nibble shifted left 8 lands on the
            // flip bits, so 0x20 becomes FLIP_HORIZONTAL.
            int rot = (flags & 15) * 90 + ((flags & 240) << 8);
            if (mode == DirectGraphics.FLIP_HORIZONTAL) {
                px = outOfBounds - dx - 16 + x;
                rot ^= DirectGraphics.FLIP_HORIZONTAL;
            }
            this.tiles.drawTile(g, px, py, rot, this.spriteData[pos]);
            pos += 4;
            --countdown;
        }
    }
}
