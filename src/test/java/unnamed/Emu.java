package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * A window-less MicroEmulator for JUnit: a 128x128 device, record stores in memory, a current
 * MIDlet so that Image.createImage and the other resource look-ups find the game's resources.
 * Call {@link #start()} first (e.g. in a @BeforeClass); then construct and drive game code.
 */
public final class Emu {
    public static final int SIZE = 128;

    private static MIDlet midlet;
    private static Image frame;

    private Emu() {
    }

    /** A MIDlet that does nothing: the emulator wants one to be current. */
    public static final class Host extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /** Sets the emulator up once; later calls do nothing. */
    public static synchronized void start() {
        if (midlet != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public boolean platformRequest(String url) { return false; }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
        };
        Common common = new Common(context);
        common.initParams(new ArrayList<String>(Arrays.asList(
                "--resizableDevice", "" + SIZE, "" + SIZE, "--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        midlet = new Host();
        MIDletBridge.setCurrentMIDlet(midlet);
    }

    /** A 128x128 mutable image that frames are painted into; see {@link #graphics()}. */
    public static Image frame() {
        start();
        if (frame == null) {
            frame = Image.createImage(SIZE, SIZE);
        }
        return frame;
    }

    /** A fresh Graphics on {@link #frame()}, as the emulator hands one to each paint. */
    public static Graphics graphics() {
        return frame().getGraphics();
    }

    /** The frame's pixel at (x, y) as 0xAARRGGBB. */
    public static int pixel(int x, int y) {
        int[] argb = new int[1];
        frame().getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }
}
