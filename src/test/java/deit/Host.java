package deit;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts target/deit.jar in the host in-process, as org.microemu.app.Headless does (memory RMS),
 * and runs a scenario class inside the MIDlet's class loader, so that the scenario reaches the
 * program's classes as Main joined them.
 */
final class Host {

    private static MIDletClassLoader loader;

    static synchronized void start() throws Exception {
        if (loader != null) {
            return;
        }
        Headless.main(new String[] { "target/deit.jar" });
        MIDlet midlet = null;
        for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
            Thread.sleep(50);
        }
        if (midlet == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
        loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
        loader.addURL(new File("target/test-classes").toURI().toURL());
    }

    /** Runs a Callable scenario, a public class with a public no-argument constructor. */
    static Object run(Class scenario) throws Exception {
        start();
        Class inHost = loader.loadClass(scenario.getName());
        if (inHost.getClassLoader() != loader) {
            throw new IllegalStateException(scenario + " was not loaded by the MIDlet's loader");
        }
        return ((Callable) inHost.newInstance()).call();
    }
}
