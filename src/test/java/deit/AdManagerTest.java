/*
 * Checks AdManager.update() against banner files in RMS, running inside the MIDlet's class loader
 * through Host.run. The scenario writes three banner files and sets a version 1 banner list that
 * names them. It then updates to version 2, where id 1 keeps its version, id 2 has a new one and
 * id 3 is gone. The test expects only kept.png to remain and the stored list to become the version
 * 2 list, with id 1 keeping its loc. A later version 1 list must leave that result unchanged.
 */
package deit;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

public class AdManagerTest {

    /**
     * Public, with a public no-argument constructor, because Host.run creates it by reflection in
     * the MIDlet's loader.
     */
    public static class KeepAndDelete implements Callable {
        public Object call() throws Exception {
            StorageHelper.init();
            StorageHelper.instance.write("kept.png", new byte[] { 1 });
            StorageHelper.instance.write("replaced.png", new byte[] { 2 });
            AdManager ads = AdManager.getInstance();
            ads.banner = new JsonMap("{\"ver\":1,\"content\":[{\"id\":1,\"ver\":1,\"loc\":\"rms://kept.png\"},"
                    + "{\"id\":2,\"ver\":1,\"loc\":\"rms://replaced.png\"},{\"id\":3,\"ver\":1,\"loc\":\"rms://dropped.png\"}]}");
            // dropped.png exists before the update, so its absence afterwards shows the update
            // removed it.
            StorageHelper.instance.write("dropped.png", new byte[] { 3 });
            ads.update(new JsonMap("{\"ver\":2,\"content\":[{\"id\":1,\"ver\":1},{\"id\":2,\"ver\":2}]}"));
            // Joins three booleans, so the expected "truefalsefalse" reads as kept, replaced and
            // dropped, in that order.
            String stale = "" + StorageHelper.instance.exists("kept.png") + StorageHelper.instance.exists("replaced.png")
                    + StorageHelper.instance.exists("dropped.png");
            // an older list changes nothing
            ads.update(new JsonMap("{\"ver\":1,\"content\":[]}"));
            return stale + " " + ads.banner;
        }
    }

    @Test
    public void updateKeepsUnchangedBannersAndDeletesTheOthers() throws Exception {
        assertEquals("truefalsefalse {\"ver\":2,\"content\":[{\"id\":1,\"ver\":1,\"loc\":\"rms://kept.png\"},"
                + "{\"id\":2,\"ver\":2}]}", Host.run(KeepAndDelete.class));
    }
}
