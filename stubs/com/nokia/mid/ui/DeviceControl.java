// Stand-in for the Nokia UI API (not served by any registry) for running in MicroEmulator.
package com.nokia.mid.ui;

/** The backlight is a device: the stand-in only keeps the level last asked for, per light. */
public final class DeviceControl {
    /** Last level (0..100) set for lights 0 (display) and 1 (keys). */
    public static final int[] levels = new int[2];

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
        if (num >= 0 && num < levels.length) {
            levels[num] = level;
        }
    }
}
