/*
 * Runs a full price update with the stub server as proxy and checks what it leaves behind: the
 * version notice, the stored version and login, the new data set and prices, a stored banner and
 * the usage counters. The counters are checked in two places. On the server they appear as they
 * were posted; in the program they are gone afterwards.
 */
package deit;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

import stub.StubServer;

public class PriceUpdateTest {

    public static class Update implements Callable {
        public Object call() throws Exception {
            String[] version = new String[1];
            Wizard overlay = Drive.startPriceUpdate(version);
            String notice = version[0];
            Drive.login("dealer", "sheet42");
            Drive.awaitWizard(overlay, "Update complete!");
            Drive.key(-7);
            Drive.await("the price list", new Callable() {
                public Object call() throws Exception {
                    // Waits until the overlay wizard has stopped working before any result is
                    // read.
                    return Boolean.valueOf(!((Wizard) Drive.field(Drive.scene(), "overlay")).working);
                }
            });
            Drive.sleep(300);
            StorageHelper.init();
            JsonMap stats = (JsonMap) Drive.field(StatReporter.getInstance(), "stats");
            PriceList prices = PriceList.getInstance();
            // The notice is cut after its closing ')'. formatTrimmed drops zero decimals, so Round
            // gives 85 and Pear 66 with no ".00".
            return notice.substring(0, notice.indexOf(')') + 1) + "|" + SettingsManager.getInstance().getLastVersion()
                    + "|" + SettingsManager.getInstance().settings.optString("rc", null)
                    + "|" + prices.getDataSet() + " " + ((TextItem) Drive.field(Drive.scene(), "dateLabel")).text
                    + "|" + FixedMath.formatTrimmed(prices.findRowByShapeAndSize("Round", "1.00-1.49").values[0][0], 2)
                    + " " + FixedMath.formatTrimmed(prices.findRowByShapeAndSize("Pear", "1.00-1.49").values[0][0], 2)
                    + "|" + StorageHelper.instance.exists("banner1.png") + " " + stats.has("sm") + " " + stats.has("plo")
                    + "|" + Drive.problems();
        }
    }

    @Test
    public void updateThroughTheStandInReloadsPricesAndSendsTheCounters() throws Exception {
        StubServer server = Stub.start();
        try {
            // "dealer:sheet42" under rc is the login used above; sm and plo read false because the
            // counters were cleared after posting.
            assertEquals("A new version of Gemtab is available (1.0.1)|1.0.1|dealer:sheet42"
                    + "|12/4/2026 12/4/2026|85 66|true false false|", Host.run(Update.class));
            // the counters as they stood when posted: one start, the price list opened once
            assertEquals("1", server.lastStats.get("sm"));
            assertEquals("1", server.lastStats.get("plo"));
            assertEquals("1.0.0", server.lastStats.get("mv"));
        } finally {
            server.stop();
        }
    }
}
