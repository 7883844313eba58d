/*
 * Starts the app's HTTP server helper before each test, collects every URL it hands to its
 * listener, and shuts it down afterwards. The single test drives the server with raw request text
 * through ChangeIndexUrlTest.send. That method retries the connection, writes each piece after a
 * pause and reads until the server closes. A URL reaches the list only after the main looper is
 * idled, so each check idles first. The last case puts a bare HttpServer on the same port, which
 * is why the helper is shut down before it.
 */
package com.britenia.sunday;

import android.os.Looper;

import com.britenia.sunday.driver.AppDriver.Host;
import com.britenia.sunday.helper.server.AppServerHelper;
import com.britenia.sunday.helper.server.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Request handling of the change-server screen's HTTP server (AppServerHelper over HttpServer) on
 * 127.0.0.1:12249, with raw requests as browsers and tools send them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServerTest {
    /**
     * Filled by the helper's listener, one entry per accepted address; cleared before each case
     * that checks it, so earlier posts don't count.
     */
    private final List<String> urls = new ArrayList<>();
    private Host host;

    @Before
    public void startServer() {
        // Built before the server starts; its app supplies the packaged page that the GET reply is
        // compared with.
        host = new Host();
        AppServerHelper.I.start();
        AppServerHelper.I.setUrlFromWebListener(urls::add);
    }

    @After
    public void stopServer() {
        // Also runs after the test has already shut the helper down itself; either way port 12249
        // must be free for the next test.
        AppServerHelper.I.shutdown();
    }

    @Test
    public void requestsAsBrowsersAndToolsSendThem() throws Exception {
        // the page, whatever the query and fragment
        String reply = ChangeIndexUrlTest.send("GET /?from=qr&x=%20#top HTTP/1.1\r\nHost: 127.0.0.1:12249\r\n\r\n");
        // Limit 2 splits only at the first blank line, so any blank lines inside the page stay in
        // parts[1].
        String[] parts = reply.split("\r\n\r\n", 2);
        List<String> head = Arrays.asList(parts[0].split("\r\n"));
        assertEquals("HTTP/1.1 200 ok", head.get(0));
        // The server writes headers with no space after the colon, so the lines are matched in
        // that form; the whole header list is the failure message.
        assertTrue(head.toString(), head.contains("Host:127.0.0.1:12249") && head.contains("Content-Type:text/html"));
        try (InputStream page = host.app.getAssets().open("changeUrl.html")) {
            // The body must equal the asset decoded as UTF-8, which shows that the query and
            // fragment did not change what is served.
            assertEquals(new String(readAll(page), StandardCharsets.UTF_8), parts[1]);
        }

        // a body longer than the read buffers, arriving in parts after the headers
        StringBuilder url = new StringBuilder("http://127.0.0.1:8099/");
        // Starts at 22 characters and adds 10 per pass, so it stops at 6002: 22 + 598 × 10.
        while (url.length() < 6000) {
            url.append("abcdefghij");
        }
        // The headers go out first, then the body in pieces of 3000 and 3002 characters with 200
        // ms pauses between them, so the server must join the body across several reads.
        reply = ChangeIndexUrlTest.send("POST /seturl HTTP/1.1\r\nHost: 127.0.0.1:12249\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\nContent-Length: " + url.length() + "\r\n\r\n",
                url.substring(0, 3000), url.substring(3000));
        assertTrue(reply, reply.startsWith("HTTP/1.1 200"));
        // The listener call is posted to the main looper; idling runs it before the list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(url.toString()), urls);

        // no length: the body ends when the client stops sending
        urls.clear();
        // HTTP/1.0 with no Content-Length: sendAndClose half-closes the socket, and the server
        // must treat end of stream as the end of the body.
        reply = ChangeIndexUrlTest.sendAndClose("POST /seturl HTTP/1.0\r\nConnection: close\r\n\r\nhttp://127.0.0.1:8099");
        assertTrue(reply, reply.startsWith("HTTP/1.0 200"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("http://127.0.0.1:8099"), urls);

        // "Expect: 100-continue" (curl): continue for a small body, hang up on one over 1 MB
        urls.clear();
        reply = ChangeIndexUrlTest.send("POST /seturl HTTP/1.1\r\nContent-Length: 21\r\nExpect: 100-continue\r\n\r\n",
                "http://127.0.0.1:8098");
        assertTrue(reply, reply.startsWith("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 200"));
        // 2000000 bytes is over the 1 MB limit, and no body is sent: the server must close without
        // writing a byte, so readAll returns "".
        reply = ChangeIndexUrlTest.send("POST /seturl HTTP/1.1\r\nContent-Length: 2000000\r\nExpect: 100-continue\r\n\r\n");
        assertEquals("", reply);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("http://127.0.0.1:8098"), urls);

        // a header line without a colon, a query with a bad percent escape: answered all the same
        reply = ChangeIndexUrlTest.send("GET / HTTP/1.1\r\nHost: 127.0.0.1:12249\r\nX-Note\r\n\r\n");
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 ok\r\n"));
        // "100%" ends in a percent sign with no hex digits after it.
        reply = ChangeIndexUrlTest.send("GET /?q=100% HTTP/1.1\r\nHost: 127.0.0.1:12249\r\n\r\n");
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 ok\r\n"));

        // an empty body reaches the screen as an empty address; the reply carries the handler's status line
        urls.clear();
        // With Content-Length 0 the listener still fires, with an empty string.
        reply = ChangeIndexUrlTest.send("POST /seturl HTTP/1.1\r\nContent-Length: 0\r\n\r\n");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(""), urls);
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 ok\r\n"));

        // once a reply is sent, its body stream is closed and its cleanup runs
        AppServerHelper.I.shutdown();
        // Two counts, one for the body stream's close and one for the cleanup callback; the await
        // fails unless both happen.
        CountDownLatch closed = new CountDownLatch(2);
        // Every connection gets a handler that answers any request with the four-byte stream
        // below.
        HttpServer server = new HttpServer("127.0.0.1", 12249) {
            @Override
            protected ServerHandler createHandler(HttpServer httpServer, SocketChannel channel) {
                return new HttpServerHandler(httpServer, channel) {
                    @Override
                    protected void handleHttpRequest(HttpServerRequest request) {
                        // close only counts down, so the latch shows whether the server closed the
                        // stream after sending it.
                        getResponse(request).writeStream(new ByteArrayInputStream("body".getBytes()) {
                            @Override
                            public void close() {
                                closed.countDown();
                            }
                        }).setCleanUp(closed::countDown).send();
                    }
                };
            }
        };
        try {
            reply = ChangeIndexUrlTest.send("GET / HTTP/1.1\r\n\r\n");
            // The body follows the blank line straight after the headers.
            assertTrue(reply, reply.endsWith("\r\n\r\nbody"));
            assertTrue(closed.await(5, TimeUnit.SECONDS));
        } finally {
            // Releases the port even when an assertion above fails.
            server.shutdown();
        }
    }

    /**
     * Reads until read returns -1 at end of stream; on a socket that means the server closed the
     * connection or the 10 s timeout threw.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            all.write(buffer, 0, n);
        }
        return all.toByteArray();
    }
}
