// Stand-in for the Nokia UI API (not served by any registry) for running in MicroEmulator.
package com.nokia.mid.ui;

/** Drawing beyond MIDP's Graphics: ARGB 4444 pixels with flips and rotations, ARGB triangles. */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int TYPE_USHORT_4444_ARGB = 4444;

    /** manipulation: 0, 90, 180 or 270 (degrees counter-clockwise) plus the flip bits. */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
