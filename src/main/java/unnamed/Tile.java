/*
 * Holds a set of 16x16 tiles stored as 4-bit pixel indices, 128 bytes per tile, with 16-colour
 * palettes of 16-bit 4444 ARGB values. Each palette record also names the pixel block it colours,
 * so a single palette number picks both the shape and its colours. drawTile expands that pair into
 * the 256-entry paletteBuffer and draws it with Nokia DirectGraphics. Pixels are read before
 * palettes, in the stream's order.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Tile {
    public short transparentColor = -78;
    public int blockCount;
    public int paletteCount;
    private byte[] pixelData;
    private short[] palettes;
    private short[] paletteIndex;
    private int currentPalette = -1;
    public short[] paletteBuffer = new short[256];

    public Tile() {
        this.readPixels(GameScreen.resourceStream);
        this.readPalettes(GameScreen.resourceStream);
    }

    public Tile(String resourcePath, int index) {
        GameScreen.openResourceAt(resourcePath, index);
        this.readPixels(GameScreen.resourceStream);
        this.readPalettes(GameScreen.resourceStream);
        GameScreen.closeResource();
    }

    public void setTransparentColor(short c) {
        // Entries equal to c become 0, which has zero alpha in 4444 ARGB; a later call with
        // another colour cannot bring back entries already cleared.
        this.transparentColor = c;
        int n = this.palettes.length;
        for (int i = 0; i < n; ++i) {
            if (this.palettes[i] == c) {
                this.palettes[i] = 0;
            }
        }
    }

    private void readPalettes(DataInputStream stream) {
        try {
            // Each palette record is one short naming its pixel block, followed by 16 colour
            // shorts; if a read fails, the arrays stay partly filled.
            this.paletteCount = stream.readUnsignedShort();
            this.palettes = new short[this.paletteCount * 16];
            this.paletteIndex = new short[this.paletteCount];
            int idx = 0;
            int letterCount = this.paletteCount;
            for (int p = 0; p < letterCount; ++p) {
                this.paletteIndex[p] = stream.readShort();
                int letterIndex = 0;
                while (letterIndex < 16) {
                    this.palettes[idx] = stream.readShort();
                    ++letterIndex;
                    ++idx;
                }
            }
        } catch (Exception e) {
            // empty catch block
        }
    }

    private void readPixels(DataInputStream stream) {
        try {
            this.blockCount = stream.readUnsignedShort();
            // 128 bytes per block: 256 pixels at 4 bits each.
            this.pixelData = new byte[this.blockCount * 128];
            stream.readFully(this.pixelData);
        } catch (Exception e) {
            // empty catch block
        }
    }

    public void loadPalette(int d, short[] buffer) {
        int dst;
        int letterCount;
        int i;
        byte packed;
        if (this.currentPalette == d) {
            return;
        }
        // An index out of range, or a buffer that is not 256 long, leaves the buffer as it was, so
        // drawTile draws the previous tile again.
        if (d < 0) {
            return;
        }
        if (d >= this.paletteCount) {
            return;
        }
        if (buffer == null) {
            return;
        }
        if (buffer.length != 256) {
            return;
        }
        // << 7 turns the block number into a byte offset, and d << 4 turns the palette number into
        // its first colour; for example, palette 3 naming block 5 starts at byte 640 and colour
        // 48.
        int offset = this.paletteIndex[d] << 7;
        d <<= 4;
        int idx = 0;
        int letterIndex = 0;
        while (letterIndex < 16) {
            // Each row of 16 pixels takes 8 bytes.
            int pixel = offset + (letterIndex << 3);
            i = 0;
            // every byte holds two 4-bit palette indices, high nibble first
            while (i < 16) {
                dst = pixel + (i >> 1);
                letterCount = this.pixelData[dst] >>> 4 & 15;
                buffer[idx] = this.palettes[d + letterCount];
                ++idx;
                packed = this.pixelData[dst];
                int n = packed & 15;
                buffer[idx] = this.palettes[d + n];
                ++idx;
                i += 2;
            }
            ++letterIndex;
        }
    }

    public void selectPalette(int d) {
        this.loadPalette(d, this.paletteBuffer);
    }

    public void drawTile(Graphics g, int x, int y, int rotate, int palette) {
        this.selectPalette(palette);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The true flag makes the alpha bits count, and rotate carries both the rotation angle and
        // the flip bits from the caller.
        dg.drawPixels(this.paletteBuffer, true, 0, 16, x, y, 16, 16, rotate, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
}
