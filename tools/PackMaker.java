/*
 * Builds the game's data under src/main/resources: pack files b1 and b0, and three PNG images.
 * Every entry is written big-endian with DataOutputStream into a byte array by bytes(Writer), and
 * pack then puts the entries behind a table of offsets. b1 holds one entry: five length-prefixed
 * MIDI clips, the entity tables, then sprites, map tiles, HUD icons and the walkable table. b0
 * holds each stage's map and level entries (0 to 7), fourteen texts (8 to 21) and the title tile
 * set (22). The frames and actions lists are static and are filled by Type.kind and Type.on, so
 * entityTables is meant to run once per run for its 69 and 16 limits to hold.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Makes the game's data packs and images in src/main/resources from the readable definitions below.
 * Run from the project's root: java tools/PackMaker.java
 * Art and sound are plain placeholders: flat-coloured 16x16 blocks and one short MIDI note per clip.
 */
public class PackMaker {
    /**
     * Relative path, so main has to run with the project root as its working directory.
     */
    static final String OUT = "src/main/resources/";

    // ---- 16x16 blocks, 4 bits a pixel: '.' is colour 0 (transparent in every palette), 1..5 others.
    static final String[] FULL = rows("1111111111111111", 16);
    /**
     * Each block is 16 strings of 16 characters, one character per pixel, read by TileSet.write.
     */
    static final String[] BRICK = {
        "2222222222222222", "1111111211111111", "1111111211111111", "1111111211111111",
        "2222222222222222", "1112111111121111", "1112111111121111", "1112111111121111",
        "2222222222222222", "1111111211111111", "1111111211111111", "1111111211111111",
        "2222222222222222", "1112111111121111", "1112111111121111", "1112111111121111"};
    static final String[] TOP = {
        "......3333......", ".....322223.....", ".....222222.....", ".....222222.....",
        "......2222......", ".......22.......", "....11111111....", "...1111111111...",
        "...1111111111...", "...1111111111...", "...11.1111.11...", "...11.1111.11...",
        "...22.1111.22...", "......1111......", "......1111......", "......1111......"};
    static final String[] LEGS = {
        "......1111......", ".....111111.....", ".....11..11.....", ".....11..11.....",
        ".....11..11.....", ".....11..11.....", ".....11..11.....", ".....11..11.....",
        ".....11..11.....", ".....11..11.....", ".....11..11.....", ".....11..11.....",
        ".....11..11.....", ".....11..11.....", "....333..333....", "....333..333...."};
    static final String[] STRIDE = {
        "......1111......", ".....111111.....", ".....11..11.....", "....11....11....",
        "....11....11....", "...11......11...", "...11......11...", "..11........11..",
        "..11........11..", "..11........11..", ".11..........11.", ".11..........11.",
        ".11..........11.", ".11..........11.", "333..........333", "333..........333"};
    static final String[] CROUCH = {
        "......3333......", ".....322223.....", ".....222222.....", "......2222......",
        "....11111111....", "...1111111111...", "...1111111111...", "...22111111.....",
        "......111111....", ".....11111111...", "....111...111...", "....11....11....",
        "....11....11....", "....11....11....", "...333...333....", "...333...333...."};
    static final String[] GUN = {
        "................", "................", "................", "................",
        "................", "................", "................", "................",
        "44444444455.....", "4444444445555...", "4.........55....", "................",
        "................", "................", "................", "................"};
    static final String[] LYING = {
        "................", "................", "................", "................",
        "................", "................", "................", "................",
        "................", "................", "333.............", "3221111111111...",
        "2221111111111333", "3221111111111333", "................", "................"};
    static final String[] EYES = {
        "................", "................", "................", ".....2....2.....",
        ".....2....2.....", "................", "................", "................",
        "................", "................", "................", "................",
        "................", "................", "................", "................"};
    static final String[] PANEL = {
        "2222222222222222", "2111111111111112", "2111111111111112", "2111111111111112",
        "2111111111111112", "2111111111111112", "2111111111111112", "2111111111133112",
        "2111111111133112", "2111111111111112", "2111111111111112", "2111111111111112",
        "2111111111111112", "2111111111111112", "2111111111111112", "2222222222222222"};
    static final String[] FRAME = {
        "2222222222222222", "2..............2", "2..............2", "2..............2",
        "2..............2", "2..............2", "2..............2", "2..............2",
        "2..............2", "2..............2", "2..............2", "2..............2",
        "2..............2", "2..............2", "2..............2", "2222222222222222"};
    static final String[] SMALL = {
        "................", "................", "................", "................",
        "......1111......", ".....111111.....", "....11222211....", "....12222221....",
        "....12222221....", "....11222211....", ".....111111.....", "......1111......",
        "................", "................", "................", "................"};
    static final String[] MINE = {
        "................", "................", "................", "................",
        "................", "................", "................", "................",
        "................", "................", ".......22.......", ".....111111.....",
        "....11111111....", "...1111111111...", "..111111111111..", "3333333333333333"};
    static final String[] CAMERA = {
        ".......33.......", ".......33.......", "....11111111....", "...1111111111...",
        "...1111111222...", "...1111111222...", "...1111111111...", "....11111111....",
        "................", "................", "................", "................",
        "................", "................", "................", "................"};

    /**
     * Returns an array that repeats the same row n times.
     */
    static String[] rows(String row, int n) {
        String[] r = new String[n];
        for (int i = 0; i < n; ++i) r[i] = row;
        return r;
    }

    // ---- a Tile set: blocks and palettes; palette number p is the picture "block with colours"
    static class TileSet {
        /**
         * blocks holds distinct pictures. paletteBlock and paletteColours run in parallel, one
         * element per palette number.
         */
        List<String[]> blocks = new ArrayList<>();
        List<Integer> paletteBlock = new ArrayList<>();
        List<int[]> paletteColours = new ArrayList<>();

        /** Adds a picture; colours are ARGB 4444 for indices 1, 2, ... Returns its number. */
        int add(String[] block, int... colours) {
            // List.indexOf compares arrays by identity, so a block is shared only when the same
            // constant is passed again. Passing TOP for the player and then for the guard stores
            // one block with two palettes.
            int b = blocks.indexOf(block);
            if (b < 0) {
                blocks.add(block);
                b = blocks.size() - 1;
            }
            int[] c = new int[16];
            // Slot 0 stays 0, the given colours fill slots 1 onward, and the rest stay 0. More
            // than 15 colours would overrun the 16 slots and throw.
            System.arraycopy(colours, 0, c, 1, colours.length);
            paletteBlock.add(b);
            paletteColours.add(c);
            // Returns the palette number, not the block number; in spritesAndTiles, hud's third
            // add (STRIDE) returns 2 although it stores the third block too.
            return paletteBlock.size() - 1;
        }

        void write(DataOutputStream out) throws IOException {
            // Layout: block count, then 128 bytes per block, with two characters packed into each
            // byte and the left one in the high nibble. Next come the palette count and, for each
            // palette, its block number and 16 colour shorts.
            out.writeShort(blocks.size());
            for (String[] block : blocks) {
                for (String row : block) {
                    for (int x = 0; x < 16; x += 2) {
                        out.writeByte(Character.digit(row.charAt(x), 16) << 4 | Character.digit(row.charAt(x + 1), 16));
                    }
                }
            }
            out.writeShort(paletteBlock.size());
            for (int p = 0; p < paletteBlock.size(); ++p) {
                out.writeShort(paletteBlock.get(p));
                for (int c : paletteColours.get(p)) out.writeShort(c);
            }
        }
    }

    static byte[] bytes(Writer w) throws IOException {
        // Runs a writer against an in-memory buffer and returns what it wrote.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        w.write(new DataOutputStream(buffer));
        return buffer.toByteArray();
    }

    interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    /** A pack: an entry count byte, an int offset per entry (from the header's end), the entries. */
    static void pack(String name, List<byte[]> entries) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + name))) {
            // The count is a single byte, so it holds up to 255 entries; b0 has 23.
            out.writeByte(entries.size());
            int offset = 0;
            for (byte[] e : entries) {
                // Offsets count from the end of the header: for entries of 10 and 4 bytes the
                // table holds 0 and 10.
                out.writeInt(offset);
                offset += e.length;
            }
            for (byte[] e : entries) out.write(e);
        }
    }

    // ---- /b1: sounds, entity tables, sprites, map tiles, HUD icons, walkable table
    static byte[] midi(int note, int program) throws IOException {
        // Builds a format-0 MIDI file with one track at 96 ticks per quarter note. The track sets
        // the program on channel 0, plays the note at velocity 100, stops it 48 ticks later and
        // ends. Each event is preceded by its delta time.
        return bytes(out -> {
            byte[] track = {0, (byte) 0xC0, (byte) program, 0, (byte) 0x90, (byte) note, 100,
                48, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0};
            out.writeBytes("MThd");
            out.writeInt(6);
            out.writeShort(0);
            out.writeShort(1);
            out.writeShort(96);
            out.writeBytes("MTrk");
            out.writeInt(track.length);
            out.write(track);
        });
    }

    // Sprite numbers, also used by Player.frameIndex (0..7).
    static final int STAND = 0, WALK = 1, CROUCHED = 2, SHOOT = 3, CROUCH_SHOOT = 4, HIT = 5, DEAD = 6, HIDDEN = 7,
        DOOR = 8, DOOR_OPEN = 9, GUARD = 10, GUARD_WALK = 11, GUARD_AIM = 12, GUARD_FIRE = 13, GUARD_AIM_LOW = 14,
        GUARD_FIRE_LOW = 15, GUARD_DOWN = 16, GUARD_ALERT = 17, LOCKER = 18, EMITTER = 19, CAM = 20, MINE_ARMED = 21,
        MINE_BLOWN = 22, PICKUP = 23, NOTHING = 24, WALL_HEAD = 25;

    /** Entity frames: sprite, duration, next kind, sub-kind rule, x speed, y speed, facing rule, attack (-1 off). */
    static final List<int[]> frames = new ArrayList<>();
    /**
     * Action records, each holding action, kind, sub-kind, then the applied frame row's next kind
     * through attack.
     */
    static final List<int[]> actions = new ArrayList<>();
    /**
     * KEEP, REVERSE and FACE_PLAYER go in the facing column; SET, ADD1 and SAME go in the sub-kind
     * column.
     */
    static final int KEEP = 1, REVERSE = 4, FACE_PLAYER = 7, SET = 0x00, ADD1 = 0x21, SAME = 0x60;

    static class Type {
        /**
         * For each kind 0 to 7: the first frame's index in frames and the number of frames. flags
         * has bit a set for each action a the type answers, and actionStart and actionCount locate
         * its records in actions.
         */
        int[] frameStart = new int[8], frameCount = new int[8];
        int flags, actionStart, actionCount;

        /** Kind k's animation: one frame per row. */
        Type kind(int k, int[]... rows) {
            // Frames are appended to the shared list, so a type's frameStart depends on every type
            // defined before it.
            frameStart[k] = frames.size();
            frameCount[k] = rows.length;
            for (int[] r : rows) frames.add(r);
            return this;
        }

        /** Action record: on action a while in kind `kind` (any sub-kind), the frame row r applies. */
        Type on(int a, int kind, int[] r) {
            // Only the first call records actionStart, so a type's on calls must come in one run
            // with no other type's in between.
            if (actionCount++ == 0) actionStart = actions.size();
            // Only columns 2 to 7 of the row are kept; its sprite and duration are dropped, and
            // the sub-kind is stored as -1.
            actions.add(new int[] {a, kind, -1, r[2], r[3], r[4], r[5], r[6], r[7]});
            flags |= 1 << a;
            return this;
        }
    }

    /**
     * Packs one frame row in the column order that entityTables writes.
     */
    static int[] f(int sprite, int duration, int next, int sub, int speedX, int speedY, int facing, int attack) {
        return new int[] {sprite, duration, next, sub, speedX, speedY, facing, attack};
    }

    static byte[] entityTables() throws IOException {
        // Ten types, numbered as a level entity's type. Types 2 and 8 get no frames or actions, so
        // all their counts stay 0.
        Type[] t = new Type[10];
        for (int i = 0; i < 10; ++i) t[i] = new Type();
        // 0 door: 5 opens it; it closes again.
        t[0].kind(0, f(DOOR, 127, 0, SAME, 0, 0, KEEP, -1))
            .kind(1, f(DOOR_OPEN, 10, 0, SET, 0, 0, KEEP, -1))
            .on(0, 0, f(0, 0, 1, SET, 0, 0, KEEP, -1))
            .on(0, 1, f(0, 0, 1, SET, 0, 0, KEEP, -1));
        // 1 guard: patrols (1), is alerted on sight (7), fires (4, odd sub-kinds hit; 6..11 aim low), goes down (6).
        int[][] fire = new int[12][];
        for (int s = 0; s < 12; ++s) {
            // Sub-kinds 0 to 11 alternate aim and shot. For example, s = 7 is low and a shot:
            // GUARD_FIRE_LOW, duration 2, attack 0. By contrast, s = 6 is a low aim: duration 8,
            // attack -1. Every row stays in kind 4 and adds 1 to the sub-kind.
            boolean low = s >= 6, shot = (s & 1) == 1;
            fire[s] = f(shot ? (low ? GUARD_FIRE_LOW : GUARD_FIRE) : (low ? GUARD_AIM_LOW : GUARD_AIM),
                shot ? 2 : 8, 4, ADD1, 0, 0, FACE_PLAYER, shot ? 0 : -1);
        }
        // One row, reused for all three frames of kind 6.
        int[] down = f(GUARD_DOWN, 127, 6, SAME, 0, 0, KEEP, -1);
        t[1].kind(1, f(GUARD, 4, 1, ADD1, 1, 0, KEEP, -1), f(GUARD_WALK, 4, 1, ADD1, 1, 0, KEEP, -1))
            .kind(4, fire)
            .kind(6, down, down, down)
            .kind(7, f(GUARD_ALERT, 6, 4, SET, 0, 0, FACE_PLAYER, -1))
            .on(0, 1, f(0, 0, 6, SET, 0, 0, KEEP, -1))
            .on(4, 1, f(0, 0, 7, SET, 0, 0, FACE_PLAYER, -1))
            .on(5, 1, f(0, 0, 1, SAME, 0, 0, REVERSE, -1))
            .on(7, 4, f(0, 0, 1, SET, 0, 0, KEEP, -1))
            .on(7, 7, f(0, 0, 1, SET, 0, 0, KEEP, -1));
        // 3 hiding place
        t[3].kind(0, f(LOCKER, 127, 0, SAME, 0, 0, KEEP, -1));
        // 4 laser: 0 vertical, blinking; 1 horizontal to the right; 2 horizontal to the left
        t[4].kind(0, f(EMITTER, 30, 0, ADD1, 0, 0, KEEP, 0), f(EMITTER, 20, 0, ADD1, 0, 0, KEEP, -1))
            .kind(1, f(EMITTER, 127, 1, SAME, 0, 0, KEEP, 0))
            .kind(2, f(EMITTER, 127, 2, SAME, 0, 0, KEEP, 0));
        // 5 camera: BattleField sweeps it through sub-kinds 1..3 of kind 1
        int[] cam = f(CAM, 127, 1, SAME, 0, 0, KEEP, 0);
        // Four identical rows give kind 1 frames for sub-kinds 0 to 3.
        t[5].kind(1, cam, cam, cam, cam);
        // 6 mine: 0 armed, 1 blown
        t[6].kind(0, f(MINE_ARMED, 127, 0, SAME, 0, 0, KEEP, -1)).kind(1, f(MINE_BLOWN, 127, 1, SAME, 0, 0, KEEP, -1));
        // 7 pickup: 1 lying there, 2 taken
        t[7].kind(1, f(PICKUP, 127, 1, SAME, 0, 0, KEEP, -1)).kind(2, f(NOTHING, 127, 2, SAME, 0, 0, KEEP, -1));
        // Kind 0 of the pickup shares kind 1's frame start, while its frameCount[0] stays 0.
        t[7].frameStart[0] = t[7].frameStart[1];
        // 9 laser wall: moves right until its last column, then stays
        t[9].kind(0, f(WALL_HEAD, 127, 0, SAME, 1, 0, KEEP, 0)).kind(1, f(WALL_HEAD, 127, 1, SAME, 0, 0, KEEP, 0))
            .on(5, 0, f(0, 0, 1, SET, 0, 0, KEEP, 0));
        // The written tables have fixed room for 69 frames and 16 actions, and shorter lists are
        // padded with zeros.
        if (frames.size() > 69 || actions.size() > 16) throw new IllegalStateException("tables too big");
        return bytes(out -> {
            for (Type type : t) {
                out.writeByte(8);   // offsetX: an entity's x is its cell's left edge, the sprite is centred in the cell
                out.writeByte(0);   // offsetY: its y is its feet
                // Two more zero bytes complete each type's four-byte header.
                out.writeByte(0);
                out.writeByte(0);
                // Each type record takes 33 bytes: 4 header bytes, 8 frame counts, 8 frame starts
                // as shorts, the action count, flags and action start.
                for (int k = 0; k < 8; ++k) out.writeByte(type.frameCount[k]);
                for (int k = 0; k < 8; ++k) out.writeShort(type.frameStart[k]);
                out.writeByte(type.actionCount);
                out.writeShort(type.flags);
                out.writeShort(type.actionStart);
            }
            for (int column : new int[] {1, 0}) {   // durations, then sprites
                // The tables are stored column by column, 69 bytes each, so the eight frame
                // columns take 552 bytes.
                for (int i = 0; i < 69; ++i) out.writeByte(i < frames.size() ? frames.get(i)[column] : 0);
            }
            for (int column = 2; column < 8; ++column) {
                // Next kind, sub-kind rule, speeds, facing and attack are each written as one
                // byte, so -1 becomes 0xFF.
                for (int i = 0; i < 69; ++i) out.writeByte(i < frames.size() ? frames.get(i)[column] : 0);
            }
            for (int column = 0; column < 3; ++column) {   // action, kind, sub-kind (-1 any)
                for (int i = 0; i < 16; ++i) out.writeByte(i < actions.size() ? actions.get(i)[column] : 0);
            }
            for (int column = 3; column < 9; ++column) {
                // After the three key columns come the six row columns, so the actions take 9 × 16
                // = 144 bytes.
                for (int i = 0; i < 16; ++i) out.writeByte(i < actions.size() ? actions.get(i)[column] : 0);
            }
        });
    }

    /**
     * A zero colour, the same as every palette's unused slots.
     */
    static final int CLEAR = 0;

    /**
     * Adds full alpha to a 12-bit colour: 0xFCA becomes 0xFFCA.
     */
    static int argb(int rgb) {
        return 0xF000 | rgb;
    }

    static byte[] spritesAndTiles() throws IOException {
        // One tile set holds every sprite part; each add returns the palette number that the
        // sprite parts below refer to.
        TileSet hud = new TileSet();
        int sk = argb(0xFCA), blk = argb(0x111), gun = argb(0x777), flash = argb(0xFF0);
        int[] player = {argb(0x363), sk, blk, gun, CLEAR}, guard = {argb(0x448), sk, blk, gun, CLEAR};
        int pTop = hud.add(TOP, player), pLegs = hud.add(LEGS, player), pStride = hud.add(STRIDE, player);
        // Unlike the plain player colours, which end in CLEAR, pGun gives colour 5 the flash
        // colour.
        int pCrouch = hud.add(CROUCH, player), pGun = hud.add(GUN, player[0], sk, blk, gun, flash);
        int hTop = hud.add(TOP, argb(0xC33), argb(0xF88), blk), hLegs = hud.add(LEGS, argb(0xC33), sk, blk);
        int pLying = hud.add(LYING, player), pEyes = hud.add(EYES, player);
        int gTop = hud.add(TOP, guard), gLegs = hud.add(LEGS, guard), gStride = hud.add(STRIDE, guard);
        // gGun leaves colour 5 as CLEAR and gFire sets it to flash, so the two guard gun pictures
        // differ only in the muzzle colour.
        int gGun = hud.add(GUN, guard), gFire = hud.add(GUN, guard[0], sk, blk, gun, flash);
        int gAlert = hud.add(TOP, argb(0x84C), sk, argb(0xF00)), gLying = hud.add(LYING, guard);
        // FRAME has no colour-1 pixels, so colour 1 is given as 0 and only the border colour
        // matters.
        int door = hud.add(PANEL, argb(0x853), argb(0x421), argb(0xDD0)), doorOpen = hud.add(FRAME, 0, argb(0x421));
        int locker = hud.add(PANEL, argb(0x599), argb(0x244), argb(0x9CC));
        int emitter = hud.add(SMALL, argb(0x555), argb(0xF00)), camera = hud.add(CAMERA, argb(0xAAA), argb(0xF00), blk);
        int mine = hud.add(MINE, argb(0x443), argb(0xF00), argb(0x222)), blown = hud.add(SMALL, argb(0xF80), argb(0xFF0));
        int pickup = hud.add(SMALL, argb(0xDA0), argb(0xFF8)), wallHead = hud.add(FULL, argb(0xF00));
        // Each sprite lists parts {palette, x, y}, and its position in the array is its sprite
        // number. DOOR, number 8, stacks four door parts 16 px apart, which matches its height of
        // 64.
        int[][][] sprites = {
            {{pTop, 0, 0}, {pLegs, 0, 16}}, {{pTop, 0, 0}, {pStride, 0, 16}}, {{pCrouch, 0, 0}},
            {{pTop, 0, 0}, {pLegs, 0, 16}, {pGun, 16, 0}}, {{pCrouch, 0, 0}, {pGun, 16, -2}},
            {{hTop, 0, 0}, {hLegs, 0, 16}}, {{pLying, 0, 0}}, {{pEyes, 0, 0}},
            {{door, 0, 0}, {door, 0, 16}, {door, 0, 32}, {door, 0, 48}},
            {{doorOpen, 0, 0}, {doorOpen, 0, 16}, {doorOpen, 0, 32}, {doorOpen, 0, 48}},
            {{gTop, 0, 0}, {gLegs, 0, 16}}, {{gTop, 0, 0}, {gStride, 0, 16}},
            {{gTop, 0, 0}, {gLegs, 0, 16}, {gGun, 16, 0}}, {{gTop, 0, 0}, {gLegs, 0, 16}, {gFire, 16, 0}},
            {{gTop, 0, 0}, {gLegs, 0, 16}, {gGun, 16, 8}}, {{gTop, 0, 0}, {gLegs, 0, 16}, {gFire, 16, 8}},
            {{gLying, 0, 16}}, {{gAlert, 0, 0}, {gLegs, 0, 16}}, {{locker, 0, 0}, {locker, 0, 16}},
            {{emitter, 0, 0}}, {{camera, 0, 0}}, {{mine, 0, 0}}, {{blown, 0, 0}}, {{pickup, 0, 0}}, {}, {{wallHead, 0, 0}}};
        // One height per sprite in sprite order, 26 values for the 26 sprites.
        int[] heights = {32, 32, 16, 32, 16, 32, 16, 32, 64, 64, 32, 32, 32, 32, 32, 32, 32, 32, 32, 16, 16, 16, 16, 16, 16, 16};

        TileSet map = new TileSet();
        // Map palette numbers equal the index of each cell's character in "#.=ED?" as written by
        // stage.
        map.add(BRICK, argb(0x666), argb(0x444));   // 0 wall
        map.add(FULL, argb(0x223));                 // 1 open
        map.add(BRICK, argb(0x742), argb(0x421));   // 2 floor
        map.add(FULL, argb(0x363));                 // 3 exit
        map.add(FULL, argb(0x421));                 // 4 door frame
        map.add(FULL, argb(0x335));                 // 5 message point
        // walkable[i] belongs to map palette i: 1 for open, exit and message-point tiles, 0 for
        // wall, floor and door frame.
        byte[] walkable = {0, 1, 0, 1, 0, 1};

        TileSet icons = new TileSet();
        icons.add(GUN, argb(0xAAA), 0, 0, argb(0xAAA), argb(0xFF0));   // 0, 1: the two HUD icons key 0 switches
        icons.add(SMALL, argb(0xAAA), argb(0x0AF));
        icons.add(FRAME, 0, argb(0xFFF));                              // 2, 3: the health bar's frame
        icons.add(FRAME, 0, argb(0xFFF));
        icons.add(EYES, 0, argb(0xFFF));                               // 4: the alert box
        icons.add(SMALL, argb(0x444), argb(0x888));                    // 5: warning off, 6 and 7 blinking
        icons.add(SMALL, argb(0xF00), argb(0xF88));
        icons.add(SMALL, argb(0xFF0), argb(0xF00));

        return bytes(out -> {
            hud.write(out);
            // After the hud tile set come the sprite count and eight 4-byte part slots per sprite,
            // with each unused slot written as {0, -1, 0}.
            out.writeShort(sprites.length);
            for (int[][] parts : sprites) {
                for (int p = 0; p < 8; ++p) {
                    int[] part = p < parts.length ? parts[p] : new int[] {0, -1, 0};
                    out.writeByte(part[0]);
                    out.writeByte(part[1]);
                    out.writeByte(part[2]);
                    out.writeByte(0);
                }
            }
            // Next come a width of 16 for each sprite, the heights, the map and icon tile sets,
            // and the walkable table with a short length first.
            for (int i = 0; i < sprites.length; ++i) out.writeByte(16);
            for (int h : heights) out.writeByte(h);
            map.write(out);
            icons.write(out);
            out.writeShort(walkable.length);
            out.write(walkable);
        });
    }

    // ---- /b0: stages, texts, title
    /**
     * A stage: map rows ('#' wall, '.' open, '=' floor, 'E' exit, 'D' door frame, '?' message point)
     * and its entries. Entities: {entity type, column, row, start kind, patrol from, patrol to}.
     */
    static byte[][] stage(String[] rows, int spawn, int exit, int[][] messages, int[][] entities) throws IOException {
        // Map entry: width and height bytes, then one byte per cell giving the cell's index in
        // "#.=ED?"; a character outside that string would write -1.
        byte[] map = bytes(out -> {
            out.writeByte(rows[0].length());
            out.writeByte(rows.length);
            for (String row : rows) {
                for (char c : row.toCharArray()) out.writeByte("#.=ED?".indexOf(c));
            }
        });
        // Spawn, exit and message entries all take the last row, the floor row map() adds, as
        // their y.
        int floor = rows.length - 1;
        byte[] level = bytes(out -> {
            // The count covers spawn, exit, messages and entities; stage 1 gives 2 + 3 + 4 = 9.
            out.writeByte(2 + messages.length + entities.length);
            out.write(new byte[] {0, 0, (byte) spawn, (byte) floor});
            out.write(new byte[] {1, 0, (byte) exit, (byte) floor});
            // Message records are {2, text number, column, row}; the pair given as {column, text}
            // is swapped here.
            for (int[] m : messages) out.write(new byte[] {2, (byte) m[1], (byte) m[0], (byte) floor});
            for (int s = 0; s < entities.length; ++s) {
                // Entity placements have type 4, with the entity's position in the list as its
                // slot.
                out.write(new byte[] {4, (byte) s, (byte) entities[s][1], (byte) entities[s][2]});
            }
            for (int[] e : entities) {
                // After the placement records comes one 7-byte record per entity in the same
                // order: type, start kind, sub-kind, patrol from, patrol to and two zeros. Cameras
                // start at sub-kind 2, all others at 0.
                int sub = e[0] == 5 ? 2 : 0;
                out.write(new byte[] {(byte) e[0], (byte) e[3], (byte) sub, (byte) e[4], (byte) e[5], 0, 0});
            }
        });
        return new byte[][] {map, level};
    }

    /**
     * Rows in the layout the stage doc describes; a guard patrols from its start column, and
     * laserWall keeps its last column in the patrol-to field.
     */
    static int[] door(int col) { return new int[] {0, col, 5, 0, 0, 0}; }
    static int[] guard(int from, int to) { return new int[] {1, from, 5, 1, from, to}; }
    static int[] locker(int col) { return new int[] {3, col, 5, 0, 0, 0}; }
    static int[] blinkingLaser(int col) { return new int[] {4, col, 3, 0, 0, 0}; }
    static int[] lowLaser(int col) { return new int[] {4, col, 4, 1, 0, 0}; }
    static int[] camera(int col) { return new int[] {5, col, 2, 1, 0, 0}; }
    static int[] mine(int col) { return new int[] {6, col, 5, 0, 0, 0}; }
    static int[] pickup(int col) { return new int[] {7, col, 5, 1, 0, 0}; }
    static int[] laserWall(int col, int last) { return new int[] {9, col, 5, 0, 0, last}; }

    static String[] map(String... inner) {
        // Wraps four inner rows in a wall row on top and a floor row below, giving six rows as
        // wide as the first inner row.
        String[] rows = new String[6];
        int w = inner[0].length();
        rows[0] = "#".repeat(w);
        for (int r = 1; r <= 4; ++r) rows[r] = inner[r - 1];
        rows[5] = "=".repeat(w);
        return rows;
    }

    /** A text: pages of {speaker (0 or 1), text}. */
    static byte[] text(Object... pages) throws IOException {
        StringBuilder all = new StringBuilder();
        // Arguments alternate speaker and text, so n is half their number.
        int n = pages.length / 2;
        int[] packed = new int[n];
        for (int i = 0; i < n; ++i) {
            String page = (String) pages[2 * i + 1];
            // Each page's start and length in chars are packed as start << 16 | length: pages of 5
            // and 8 chars give 5 and (5 << 16) | 8.
            packed[i] = all.length() << 16 | page.length();
            all.append(page);
        }
        byte[] utf8 = all.toString().getBytes(StandardCharsets.UTF_8);
        return bytes(out -> {
            // Layout: page count, seven zero bytes, the UTF-8 byte length, then a speaker byte and
            // a packed int per page, then the UTF-8 text.
            out.writeByte(n);
            out.write(new byte[7]);
            out.writeInt(utf8.length);
            for (int i = 0; i < n; ++i) {
                out.writeByte((Integer) pages[2 * i]);
                out.writeInt(packed[i]);
            }
            out.write(utf8);
        });
    }

    /**
     * Speaker numbers written before each page.
     */
    static final int BAZOOKA = 0, SOFIA = 1;

    static byte[] title() throws IOException {
        TileSet title = new TileSet();
        // One colour per row of the 8 × 8 title grid; the tile set gets 64 palettes, one per cell.
        int[] rowColours = {0x112, 0x113, 0x800, 0xA00, 0x224, 0x113, 0x112, 0x001};
        for (int r = 0; r < 8; ++r) {
            for (int c = 0; c < 8; ++c) {
                // Rows 2 and 3 use BRICK and the others FULL, so only two blocks are stored
                // however many cells there are.
                if (r == 2 || r == 3) title.add(BRICK, argb(rowColours[r]), argb(0x400));
                else title.add(FULL, argb(rowColours[r]));
            }
        }
        return bytes(title::write);
    }

    public static void main(String[] args) throws IOException {
        List<byte[]> b1 = new ArrayList<>();
        byte[] b1entry = bytes(out -> {
            // Five clips given as {note, program}, each written after its byte length.
            int[][] clips = {{72, 0}, {40, 127}, {60, 0}, {67, 0}, {76, 9}};
            for (int[] c : clips) {
                byte[] m = midi(c[0], c[1]);
                out.writeInt(m.length);
                out.write(m);
            }
            out.write(entityTables());
            out.write(spritesAndTiles());
        });
        // b1 holds a single entry with every table back to back, so the reader has to know each
        // part's size or count.
        b1.add(b1entry);
        pack("b1", b1);

        List<byte[]> b0 = new ArrayList<>();
        // Each stage gives its map, spawn column, exit column, messages as {column, text number}
        // and entities.
        byte[][][] stages = {
            stage(map(
                    "#.....................................................#",
                    "#.....................................................#",
                    "#.....................................................#",
                    "#....?....?......................?..................EE#"),
                2, 53, new int[][] {{5, 0}, {10, 1}, {33, 2}},
                new int[][] {guard(12, 24), locker(16), camera(36), pickup(46)}),
            stage(map(
                    "#.........D...........................................#",
                    "#.........D...........................................#",
                    "#.........D...........................................#",
                    "#....?....D...........?.............................EE#"),
                2, 53, new int[][] {{5, 3}, {22, 4}},
                new int[][] {door(10), blinkingLaser(18), lowLaser(25), locker(34), guard(37, 47)}),
            stage(map(
                    "#..............................#......................#",
                    "#..............................#......................#",
                    "#..............................#......................#",
                    "#..........?...................D....................EE#"),
                12, 53, new int[][] {{11, 5}},
                new int[][] {mine(4), pickup(16), camera(18), locker(22), guard(25, 29), door(31), guard(38, 48)}),
            stage(map(
                    "#...........................#.........................#",
                    "#...........................#.........................#",
                    "#...........................#.........................#",
                    "#.....?.....................D.......................EE#"),
                6, 53, new int[][] {{6, 6}},
                new int[][] {laserWall(1, 50), lowLaser(14), door(28), locker(33), guard(36, 45), blinkingLaser(48)}),
        };
        // Map and level entries alternate, so stage n's map is entry 2(n - 1) and its level entry
        // is the one after.
        for (byte[][] s : stages) {
            b0.add(s[0]);
            b0.add(s[1]);
        }
        // Texts start at entry 8; their order fixes the entry numbers that StageTest's page counts
        // are checked against.
        b0.add(text(SOFIA, "干得好，火箭筒。资料已经安全送出，任务完成了。", BAZOOKA, "收到，我这就撤离。"));
        b0.add(text(SOFIA, "任务暂停。左软键打开菜单，右软键继续。", SOFIA, "继续任务。", SOFIA, "任务中止，返回主菜单。",
            SOFIA, "进度已经保存。"));
        b0.add(text(SOFIA, "4、6 左右移动。8 蹲下或站起，蹲下时 4、6 匍匐前进。", SOFIA, "2 躲进柜子。5 开门或从背后打晕守卫，否则开枪。",
            SOFIA, "方向键查看四周，右软键恢复跟随。0 切换图标。", SOFIA, "左软键暂停。被击中三次或触发陷阱，任务就失败了。"));
        b0.add(text(SOFIA, "任务失败。左软键再试一次，右软键放弃。", SOFIA, "再试一次。", SOFIA, "放弃任务，返回主菜单。"));
        b0.add(text(SOFIA, "火箭筒，敌人的基地就在前面。", BAZOOKA, "明白。目标是什么？", SOFIA, "穿过四个区域，到达每个区域右边的出口。",
            SOFIA, "小心守卫、摄像头和激光。祝你好运。"));
        String[] messages = {
            "用 4 和 6 移动，走到右边的出口就能过关。",
            "前面有守卫。按 2 躲进柜子，等他走过，再从背后按 5 打晕他。",
            "摄像头扫到你会被发现。蹲下 8 就能躲过。",
            "按 5 打开门。闪烁的激光要等它熄灭再过。",
            "低处的激光：按 8 蹲下，再用 6 匍匐通过。",
            "左边埋了地雷，别过去。",
            "后面有激光墙追来了！快跑！",
            "保持安静，继续前进。", "保持安静，继续前进。"};
        // One single-page text per message, taking entries 13 to 21.
        for (String m : messages) b0.add(text(SOFIA, m));
        // The title tile set lands at entry 22, after all texts.
        b0.add(title());
        pack("b0", b0);

        // Each image is a flat rectangle with a brighter one-pixel border.
        image("logo1.png", 118, 70, new Color(0x203060));
        image("logo2.png", 60, 30, new Color(0x802020));
        image("h.png", 19, 24, new Color(0x305030));
    }

    static void image(String name, int w, int h, Color colour) throws IOException {
        // Draws the fill, then a border inset by one so it stays inside the w × h image, then
        // writes the PNG.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, w, h);
        g.setColor(colour.brighter());
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        ImageIO.write(image, "png", new File(OUT + name));
    }
}
