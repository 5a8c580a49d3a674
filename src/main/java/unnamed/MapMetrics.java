package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A stage's map of 16x16 cells and the view onto it. Layout of a map entry: the column count and
 * the row count as unsigned bytes, then one tile id per cell, row by row. The view's offset turns
 * world pixels into screen pixels and keeps the view inside the map.
 */
public class MapMetrics {
    /** Per tile id: 1 is open, seen through and walked through. */
    public static byte[] walkable;
    public static int width;
    public static int height;
    public int left;
    public int top;
    private Tile tiles;
    private int columns;
    private int rows;
    private byte[] cells;
    private int offsetX;
    private int offsetY;

    public MapMetrics(Tile tiles, int index) {
        this.tiles = tiles;
        GameScreen.openResourceAt("/b0", index);
        DataInputStream stream = GameScreen.resourceStream;
        try {
            this.columns = stream.readUnsignedByte();
            this.rows = stream.readUnsignedByte();
            this.cells = new byte[this.columns * this.rows];
            stream.readFully(this.cells);
        } catch (Exception e) {
            // empty catch block
        }
        GameScreen.closeResource();
    }

    /**
     * Reads the walkable table, a count then one byte per tile id, from the open /b1 stream.
     */
    public static void init() {
        DataInputStream stream = GameScreen.resourceStream;
        try {
            walkable = new byte[stream.readUnsignedShort()];
            stream.readFully(walkable);
        } catch (Exception e) {
            // empty catch block
        }
    }

    public void draw(Graphics g) {
        int viewHeight = MainCanvas.screenHeight - 32;
        for (int row = this.top; row < this.rows && (row << 4) + this.offsetY < viewHeight; ++row) {
            for (int col = this.left; col < this.columns && (col << 4) + this.offsetX < MainCanvas.screenWidth; ++col) {
                this.tiles.drawTile(g, (col << 4) + this.offsetX, (row << 4) + this.offsetY, 0, this.tileIndex(col, row));
            }
        }
    }

    public void setOffset(int col, int row) {
        this.offsetX = 0;
        this.offsetY = 0;
        this.scrollX(-(col << 4));
        this.scrollY(-(row << 4));
    }

    /** Moves the view by dx screen pixels and returns the world-to-screen offset. */
    public int scrollX(int dx) {
        this.offsetX = Math.max(Math.min(this.offsetX + dx, 0), MainCanvas.screenWidth - (this.columns << 4));
        this.left = -this.offsetX >> 4;
        return this.offsetX;
    }

    public int scrollY(int dy) {
        this.offsetY = Math.max(Math.min(this.offsetY + dy, 0), MainCanvas.screenHeight - 32 - (this.rows << 4));
        this.top = -this.offsetY >> 4;
        return this.offsetY;
    }

    public int toScreenX(int x) {
        return x + this.offsetX;
    }

    public int toScreenY(int y) {
        return y + this.offsetY;
    }

    public int columnAt(int x) {
        return x >> 4;
    }

    public int rowAt(int y) {
        return y >> 4;
    }

    public int tileIndex(int col, int row) {
        return this.cells[row * this.columns + col];
    }
}
