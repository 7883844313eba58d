/*
 * Serves the files under target/server, relative to the working directory, on the loopback
 * address. Each request path is resolved under that root. An existing file answers 200 with its
 * bytes; anything else answers 404 with no body. close() stops the listener at once.
 */
package com.britenia.sunday;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Test helper: serves target/server (the stand-in operator server built from stubs/server and
 * stubs/miniapps) as static files on 127.0.0.1, like `python3 -m http.server` in README.md.
 */
public final class StandInServer implements AutoCloseable {
    private final HttpServer server;

    public StandInServer() throws Exception {
        // Port 0 lets the system pick a free port; url() and port() read back the bound one.
        this(0);
    }

    /** On a given port, e.g. that of a server that was down until now (0: any free port). */
    public StandInServer(int port) throws Exception {
        File root = new File("target/server");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // The request path is joined to the root as given.
            File file = new File(root, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 tells HttpServer there is no body, e.g. a missing /x answers 404 with
            // -1; an empty existing file also answers 200 with -1.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        // stop(0) does not wait for open exchanges to finish.
        server.stop(0);
    }
}
