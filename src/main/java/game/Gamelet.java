/*
 * Entry point of the application. The first start builds a MainCanvas, shows it and runs it on a
 * new thread. A later start only shows the existing canvas again. The static instance field lets
 * the canvas thread end the MIDlet.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;
import unnamed.OptionItem;

public class Gamelet extends MIDlet {
    public static Gamelet instance;
    public MainCanvas canvas;

    public void startApp() {
        instance = this;
        // A resume after pauseApp keeps the canvas and its running thread.
        if (this.canvas != null) {
            Display.getDisplay(this).setCurrent(this.canvas);
            return;
        }
        OptionItem.value = 143;
        this.canvas = new MainCanvas();
        Display.getDisplay(this).setCurrent(this.canvas);
        new Thread(this.canvas).start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        instance = null;
    }
}
