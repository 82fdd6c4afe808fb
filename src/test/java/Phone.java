/*
 * Builds a MicroEmulator environment with no visible display from its default device description.
 * Application properties come from a Hashtable, each platformRequest URL is kept in requests, and
 * notifyDestroyed sets destroyed, so tests can both drive and inspect what the game asks of the
 * phone. The MIDlet and GameState are made once and cached, and startApp is never called, so no
 * game thread runs and the tests call tick themselves.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// The phone for the tests: MicroEmulator's default device, and the emulator's side of the MIDlet
// (application properties, platformRequest, notifyDestroyed) kept here to be looked at. The game
// itself, GloftDIRU and GameState, is made once as the MIDlet makes it.
final class Phone {

    /**
     * Read by getAppProperty, so tests can add or remove properties between calls.
     */
    static final Hashtable properties = new Hashtable();
    /**
     * URLs in the order platformRequest received them.
     */
    static final Vector requests = new Vector();
    static boolean destroyed;
    static GameState game;

    /**
     * Returns the same game to every test; synchronized so the game is made only once.
     */
    static synchronized GameState game() throws Exception {
        if(game != null) return game;
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return null; }
            public boolean platformRequest(String url) { return false; }
        };
        // The emulator's default device, loaded through the test class loader.
        DeviceFactory.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(), "org/microemu/device/default/device.xml", J2SEDevice.class));
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return null; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return (String)properties.get(key); }
            public InputStream getResourceAsStream(String name) { return null; }
            public void notifyDestroyed(MIDletContext midletContext) { destroyed = true; }
            public void destroyMIDletContext(MIDletContext midletContext) { }
            public int checkPermission(String permission) { return 1; }
            // Returning false tells the MIDlet, as MIDP defines it, that it need not exit before
            // the request is handled.
            public boolean platformRequest(String url) { requests.addElement(url); return false; }
        });
        // The link that select's More games item reads.
        properties.put("More-Games-URL", "http://localhost:8080/games");
        // Set before GameState is made, as startApp does, since run and select call through it.
        GameState.midlet = new GloftDIRU();
        game = new GameState();
        return game;
    }
}
