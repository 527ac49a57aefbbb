/*
 * Checks the price update's failure paths: a rejected login with the stub server as proxy, and a
 * proxy port where nothing listens. Each scenario runs through Host.run and returns the wizard
 * texts it saw.
 */
package deit;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.Test;

import stub.StubServer;

public class PriceLoginTest {

    public static class WrongPassword implements Callable {
        public Object call() throws Exception {
            Wizard overlay = Drive.startPriceUpdate(new String[1]);
            Drive.login("dealer", "wrong");
            String error = Drive.awaitWizard(overlay, "Error:");
            Drive.key(-6);
            String again = Drive.awaitWizard(overlay, "To update the price-list");
            Drive.key(-7);
            Drive.sleep(300);
            Drive.key(-7);
            // Only the first 24 characters, "To update the price-list", are compared. The data set
            // stays 11/6/2026, so a failed login leaves the prices unchanged.
            return error + "|" + again.substring(0, 24) + "|" + PriceList.getInstance().getDataSet();
        }
    }

    public static class NoServer implements Callable {
        public Object call() throws Exception {
            Drive.openMainRow(2);
            Wizard overlay = (Wizard) Drive.field(Drive.scene(), "overlay");
            Drive.key(-6);
            String first = Drive.awaitWizard(overlay, "Connection error!");
            Drive.key(-7);
            String then = Drive.awaitWizard(overlay, "Connection error!\nTry update over WAP");
            Drive.key(-7);
            Drive.sleep(300);
            Drive.key(-7);
            // Keeps the text between the first line break and '(' and trims it, which leaves "Try
            // update over WAP".
            return first + "|" + then.substring(then.indexOf('\n') + 1, then.indexOf('(')).trim();
        }
    }

    @Test
    public void wrongPasswordShowsTheErrorAndAsksAgain() throws Exception {
        StubServer server = Stub.start();
        try {
            assertEquals("Error:\n 401 Unauthorized|To update the price-list|11/6/2026",
                    Host.run(WrongPassword.class));
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreachableServerOffersTheUpdatePage() throws Exception {
        // Binding port 0 gives a free port; closing it leaves the proxy pointing at a port with no
        // listener, so connecting fails.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        assertEquals("Connection error!|Try update over WAP", Host.run(NoServer.class));
    }
}
