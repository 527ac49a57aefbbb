package deit;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts target/deit.jar in the host in-process, as org.microemu.app.Headless does (memory RMS),
 * and runs a scenario class inside the MIDlet's class loader, so that the scenario reaches the
 * program's classes as Main joined them.
 */
final class Host {

    /**
     * Set once by attach(). After that, start() does nothing.
     */
    private static MIDletClassLoader loader;

    static synchronized void start() throws Exception {
        if (loader != null) {
            return;
        }
        Headless.main(new String[] { "target/deit.jar" });
        attach(null);
    }

    /**
     * Starts the jar again in a new host, as Headless does, handing it the record stores of the
     * last one; the user has ended the running MIDlet before.
     */
    static synchronized void restart() throws Exception {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        // Waits up to about 10 s for the ended MIDlet to leave the bridge.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == old; i++) {
            Thread.sleep(50);
        }
        // The record stores of the last host are reused, so the restarted MIDlet finds the same
        // saved data.
        RecordStoreManager records = MIDletBridge.getRecordStoreManager();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        // The emulator is a static field of Headless, read here through reflection.
        Common emulator = (Common) field.get(new Headless());
        List args = new ArrayList();
        args.add("target/deit.jar");
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.setRecordStoreManager(records);
        emulator.initMIDlet(true);
        attach(old);
    }

    private static void attach(MIDlet old) throws Exception {
        MIDlet midlet = null;
        for (int i = 0; i < 200; i++) {
            midlet = MIDletBridge.getCurrentMIDlet();
            // Only a new deit.Main counts. The old instance or some other MIDlet is skipped.
            if (midlet != null && midlet != old && midlet.getClass().getName().equals("deit.Main")) {
                break;
            }
            Thread.sleep(50);
        }
        // After the timeout, the old instance or another class means the start failed.
        if (midlet == old || !midlet.getClass().getName().equals("deit.Main")) {
            midlet = null;
        }
        if (midlet == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
        loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
        // Lets the MIDlet's loader find the scenario classes as well.
        loader.addURL(new File("target/test-classes").toURI().toURL());
    }

    /** Runs a Callable scenario, a public class with a public no-argument constructor. */
    static Object run(Class scenario) throws Exception {
        start();
        Class inHost = loader.loadClass(scenario.getName());
        // A class found through a parent loader would see other copies of the program classes, so
        // it is refused.
        if (inHost.getClassLoader() != loader) {
            throw new IllegalStateException(scenario + " was not loaded by the MIDlet's loader");
        }
        return ((Callable) inHost.newInstance()).call();
    }
}
