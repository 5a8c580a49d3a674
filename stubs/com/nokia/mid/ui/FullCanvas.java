// Stand-in for the Nokia UI API (not served by any registry) for running in MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that always covers the whole screen. */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
