package deit;

import java.io.File;

import stub.StubServer;

/** The stand-in server of stubs/ on a free port of this machine, set as the HTTP proxy. */
final class Stub {

    static StubServer start() throws Exception {
        StubServer server = new StubServer(new File("stubs/stub.properties"));
        int port = server.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        return server;
    }
}
