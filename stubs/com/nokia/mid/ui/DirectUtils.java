// Stand-in for the Nokia UI API (not served by any registry) for running in MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gives the DirectGraphics of a Graphics. MicroEmulator hands paint() a new Graphics each repaint,
 * and a caller may keep the DirectGraphics it got in an earlier frame: so the one implementation
 * always draws through the Graphics most recently passed to getDirectGraphics.
 */
public final class DirectUtils {
    private static final Impl IMPL = new Impl();

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        IMPL.g = g;
        return IMPL;
    }

    private static final class Impl implements DirectGraphics {
        Graphics g;

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                               int x, int y, int width, int height, int manipulation, int format) {
            boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
            int rotation = ((manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) % 360 + 360) % 360;
            boolean turned = rotation == 90 || rotation == 270;
            int outW = turned ? height : width;
            int outH = turned ? width : height;
            int[] argb = new int[width * height];
            for (int sy = 0; sy < height; sy++) {
                for (int sx = 0; sx < width; sx++) {
                    int p = pixels[offset + sy * scanlength + sx];
                    int a = transparency ? (p >> 12) & 15 : 15;
                    int c = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
                    int fx = flipH ? width - 1 - sx : sx;   // flips first,
                    int fy = flipV ? height - 1 - sy : sy;
                    int dx, dy;                             // then the counter-clockwise rotation
                    switch (rotation) {
                        case 90:  dx = fy;              dy = width - 1 - fx;  break;
                        case 180: dx = width - 1 - fx;  dy = height - 1 - fy; break;
                        case 270: dx = height - 1 - fy; dy = fx;              break;
                        default:  dx = fx;              dy = fy;
                    }
                    argb[dy * outW + dx] = c;
                }
            }
            // Not g.drawRGB: MicroEmulator 2.0.4's writes the pixels straight into the image (alpha
            // dropped, no blending, no translate, no clip). drawImage blends and clips through AWT.
            g.drawImage(Image.createRGBImage(argb, outW, outH, true), x, y, Graphics.TOP | Graphics.LEFT);
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
            int old = g.getColor();
            g.setColor(argbColor & 0xFFFFFF);
            g.fillTriangle(x1, y1, x2, y2, x3, y3);
            g.setColor(old);
        }
    }
}
