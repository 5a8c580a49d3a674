package unnamed;

import java.io.DataInputStream;

/**
 * A stage's entries. Layout of a level entry: the entry count, then per entry its type, slot and
 * tile column and row; then per entity slot (the entries of type 4) its entity type, start kind,
 * start sub-kind, patrol columns and vertical bounds in tile rows. All are bytes. Entry types: 0
 * spawn (slot is the difficulty), 1 exit, 2 message point (slot is the message), 4 entity (slot is
 * the BattleField slot).
 */
public class LevelData {
    public byte[] counts = new byte[8];
    public int entryCount;
    public short[] entries;
    public byte[] types;
    public byte[] slots;
    public byte[] startX;
    public byte[] startY;
    public byte[] typeIds;
    public byte[] startKinds;
    public byte[] startSubKinds;
    public byte[] rangeMin;
    public byte[] rangeMax;
    public byte[] minY;
    public byte[] maxY;

    public LevelData(Stage stage, int index) {
        GameScreen.openResourceAt("/b0", index);
        DataInputStream stream = GameScreen.resourceStream;
        try {
            this.entryCount = stream.readUnsignedByte();
            this.entries = new short[this.entryCount];
            this.types = new byte[this.entryCount];
            this.slots = new byte[this.entryCount];
            this.startX = new byte[this.entryCount];
            this.startY = new byte[this.entryCount];
            for (int i = 0; i < this.entryCount; ++i) {
                this.entries[i] = (short)i;
                this.types[i] = stream.readByte();
                this.slots[i] = stream.readByte();
                this.startX[i] = stream.readByte();
                this.startY[i] = stream.readByte();
                ++this.counts[this.types[i]];
            }
            int n = this.counts[4];
            this.typeIds = new byte[n];
            this.startKinds = new byte[n];
            this.startSubKinds = new byte[n];
            this.rangeMin = new byte[n];
            this.rangeMax = new byte[n];
            this.minY = new byte[n];
            this.maxY = new byte[n];
            for (int slot = 0; slot < n; ++slot) {
                this.typeIds[slot] = stream.readByte();
                this.startKinds[slot] = stream.readByte();
                this.startSubKinds[slot] = stream.readByte();
                this.rangeMin[slot] = stream.readByte();
                this.rangeMax[slot] = stream.readByte();
                this.minY[slot] = stream.readByte();
                this.maxY[slot] = stream.readByte();
            }
        } catch (Exception e) {
            // empty catch block
        }
        GameScreen.closeResource();
    }

    /** The id of the entry with this type and slot, or -1. */
    public int findIndex(int type, int slot) {
        for (int i = 0; i < this.entryCount; ++i) {
            short id = this.entries[i];
            if (this.types[id] == type && this.slots[id] == slot) {
                return id;
            }
        }
        return -1;
    }

    /** The position of the entry id in entries, which indexes startX and startY. */
    public int indexOf(int id) {
        for (int i = 0; i < this.entryCount; ++i) {
            if (this.entries[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Takes the entry out of play: no type matches it any more. */
    public void clearEntry(int id) {
        this.types[id] = -1;
    }
}
