package deit;

import java.io.File;

import stub.StubServer;

/** The stand-in server of stubs/ on free ports of this machine, set as the HTTP and HTTPS proxy. */
final class Stub {

    static StubServer start() throws Exception {
        StubServer server = new StubServer(new File("stubs/stub.properties"));
        // Port 0 picks a free port. HTTPS goes through a separate tunnel port, and the trust store
        // lets its certificate pass.
        int port = server.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(server.tunnelPort()));
        System.setProperty("javax.net.ssl.trustStore", StubServer.KEY_STORE);
        System.setProperty("javax.net.ssl.trustStorePassword", StubServer.KEY_STORE_PASSWORD);
        return server;
    }
}
