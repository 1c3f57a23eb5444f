/*
 * Brings up a MicroEmulator device without a window, at most once per JVM, so tests can use the
 * MIDP classes. init builds an emulator context from the J2SE display, font and input parts and
 * the no-UI display component. It then hands that context to Common with a record store kept in
 * memory. The started flag, read and set under the class lock, guards the whole setup.
 */
package testsupport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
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

/** Test harness: a headless MicroEmulator device with an in-memory RecordStore. */
public final class Emu {
    private static boolean started;

    private Emu() {
    }

    /** Brings the device up once; later calls do nothing. */
    public static synchronized void init() {
        if (started) {
            return;
        }
        // Set before any display or font object below is made, since AWT reads the headless
        // setting when it first starts.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Names without a leading slash resolve relative to the testsupport package, as
            // Class.getResourceAsStream does.
            public InputStream getResourceAsStream(String name) {
                return Emu.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        new Common(context).initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Set only after initParams returns, so if setup throws, a later call tries again.
        started = true;
    }
}
