/*
 * Checks the update notice across restarts. A stored version newer than 1.0.0 makes the next start
 * open mode 3, whose text names that version and ends with the stored notes. After No and storing
 * 1.0.0, the following start opens mode 0.
 */
package deit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class UpdateNoticeTest {

    /** Accepts the terms and stores a newer version with its notes, as the price update does. */
    public static class StoreNewerVersion implements Callable {
        public Object call() throws Exception {
            Drive.acceptTerms();
            // The notice appends these notes after "Update now? ".
            SettingsManager.getInstance().setLastVersion("1.0.1");
            SettingsManager.getInstance().setLastVersionCode("\nChanges:\n faster");
            Drive.key(-7);
            return null;
        }
    }

    /** Sees the notice, answers No and stores a version that is not newer. */
    public static class NoticeThenNo implements Callable {
        public Object call() throws Exception {
            int mode = Drive.settledMainMode();
            String text = ((ScrollPanel) Drive.field(Drive.scene(), "textBox")).text;
            Drive.key(-7);
            Drive.awaitMainMode(0);
            // 1.0.0 equals the current version, so the next start must show no notice.
            SettingsManager.getInstance().setLastVersion("1.0.0");
            Drive.key(-7);
            return mode + "|" + text;
        }
    }

    @Test
    public void noticeIsShownOnlyForANewerStoredVersion() throws Exception {
        Host.run(StoreNewerVersion.class);
        Host.restart();
        String seen = (String) Host.run(NoticeThenNo.class);
        assertTrue(seen, seen.startsWith("3|A new version (1.0.1) "));
        assertTrue(seen, seen.endsWith("current version is 1.0.0. Update now? \nChanges:\n faster"));
        Host.restart();
        assertEquals(new Integer(0), Host.run(Drive.FirstMode.class));
    }
}
