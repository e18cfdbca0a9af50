/*
 * Checks the engine's HTTP calls and its GS requests against a local HttpServer bound to a free
 * port. The server's handler records each request as "METHOD path body" and answers with "got
 * METHOD body", a 404 for /missing, or a bodiless HEAD reply with Content-Length 1234. Each test
 * calls AMTRoot and compares the callback line the engine records, so reply lengths show up in the
 * expected strings. The GS test checks that answers reach only their own listeners and that
 * cancelled, repeated and unknown ids are dropped.
 */
package com.mivadex.TrenchAssault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evriren.AMTRoot;
import com.evriren.GSProtocolRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** HTTP download, size request, send, and GS requests routed back by id. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private HttpServer mServer;
    private String mBase;
    /**
     * The handler runs on server threads while tests read this, hence a thread-safe list.
     */
    private final List<String> mRequests = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String method = exchange.getRequestMethod();
            // A GET has an empty body, so its entry ends in a space, as in "HEAD /size " below.
            mRequests.add(method + " " + exchange.getRequestURI().getPath() + " " + body);
            // For an empty GET body the reply is "got GET ", 8 bytes; for a=1&b=2 it is "got POST
            // a=1&b=2", 16 bytes.
            byte[] reply = ("got " + method + " " + body).getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().equals("/missing")) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (method.equals("HEAD")) {
                // The Content-Length header is set by hand because -1 sends no body; the size
                // request reads 1234 from it.
                exchange.getResponseHeaders().set("Content-Length", "1234");
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
            }
            exchange.close();
        });
        mServer.start();
        // Built from the port actually bound, since 0 was asked for.
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        Engine.start();
        Engine.clear();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        // Clears the per-URL properties that failedDownloadsCompleteWithoutData sets, so they
        // cannot carry into other tests.
        System.clearProperty("onDownloadProgress");
        System.clearProperty("onDownloadStreaming");
    }

    @Test
    public void downloadsGetAndPostWithProgressAndStream() {
        String url = mBase + "/get";
        // Ids 11, 12 and 13 tag the complete, progress and streaming callbacks; empty post data
        // makes a GET.
        AMTRoot.loadDataFromURLAsync(url, 11, 12, 13, "");
        // The body "got GET " ends in a space, hence the double space before its length 8.
        assertEquals("onDownloadComplete " + url + " 11 got GET  8", Engine.await("onDownloadComplete"));
        // Both numbers equal the 8-byte reply length.
        assertEquals("onDownloadProgress " + url + " 12 8 8", Engine.await("onDownloadProgress"));
        assertEquals("onDownloadStreaming " + url + " 13 got GET  8", Engine.await("onDownloadStreaming"));

        Engine.clear();
        url = mBase + "/post";
        // Progress and streaming ids of 0 produce no such lines, as the asserts below check;
        // non-empty data makes a POST.
        AMTRoot.loadDataFromURLAsync(url, 21, 0, 0, "a=1&b=2");
        assertEquals("onDownloadComplete " + url + " 21 got POST a=1&b=2 16", Engine.await("onDownloadComplete"));
        assertTrue(mRequests.contains("POST /post a=1&b=2"));
        assertTrue(Engine.lines("onDownloadProgress").isEmpty());
        assertTrue(Engine.lines("onDownloadStreaming").isEmpty());
    }

    @Test
    public void failedDownloadsCompleteWithoutData() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket yields a port that is most likely unused, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A 404, a refused connection, and two URLs for which one download property is set to
        // false.
        String[] urls = { mBase + "/missing", "http://127.0.0.1:" + closedPort + "/x", mBase + "/progress",
                mBase + "/stream" };
        for (String url : urls) {
            // Each property is "false" only for the URL that ends in its own name, and "true" for
            // the others.
            System.setProperty("onDownloadProgress", String.valueOf(!url.endsWith("/progress")));
            System.setProperty("onDownloadStreaming", String.valueOf(!url.endsWith("/stream")));
            Engine.clear();
            AMTRoot.loadDataFromURLAsync(url, 31, 32, 33, null);
            // Every failure completes with null data and length 0 under the request's id.
            assertEquals("onDownloadComplete " + url + " 31 null 0", Engine.await("onDownloadComplete"));
        }
    }

    @Test
    public void requestsSizeAndSendsData() {
        String url = mBase + "/size";
        AMTRoot.requestDataSizeFromURLAsync(url, 41);
        assertEquals("onRequestDataSizeComplete " + url + " 1234 41", Engine.await("onRequestDataSizeComplete"));
        assertTrue(mRequests.contains("HEAD /size "));

        AMTRoot.sendDataAsync(mBase + "/send", "payload".getBytes(StandardCharsets.UTF_8), 42);
        // The reply "got POST payload" is 16 bytes, given before the request id 42.
        assertEquals("onSendComplete got POST payload 16 42", Engine.await("onSendComplete"));
        assertTrue(mRequests.contains("POST /send payload"));
    }

    @Test
    public void gsAnswersReachTheirListenersByIdUnlessCancelled() {
        // The listeners may run on another thread than the test.
        final Map<String, String> answers = new ConcurrentHashMap<String, String>();
        final int[] ids = new int[3];
        // All three are sent on the game thread, and the third is cancelled right after it is
        // sent.
        Engine.onGameThread(() -> {
            ids[0] = GSProtocolRequest.send(mBase + "/gs", "<a/>", (ok, xml) -> answers.put("a", ok + " " + xml));
            ids[1] = GSProtocolRequest.send(mBase + "/gs", "<b/>", (ok, xml) -> answers.put("b", ok + " " + xml));
            ids[2] = GSProtocolRequest.send(mBase + "/gs", "<c/>", (ok, xml) -> answers.put("c", ok + " " + xml));
            GSProtocolRequest.cancel(ids[2]);
        });
        // The awaited line names the URL and the XML, and ends with the id that send returned.
        assertEquals("makeGSRequest " + mBase + "/gs <b/> -> " + ids[1], Engine.await("makeGSRequest " + mBase + "/gs <b/>"));
        assertEquals("cancelGSRequest " + ids[2], Engine.await("cancelGSRequest"));
        Engine.until("both answers", () -> answers.size() >= 2);
        assertEquals("true <a/>", answers.get("a"));
        assertEquals("true <b/>", answers.get("b"));

        // A late answer for the cancelled id, a second answer for a, and an unknown id must all
        // reach no listener.
        AMTRoot.onGSRequestFinished(ids[2], true, "<late/>");
        AMTRoot.onGSRequestFinished(ids[0], true, "<again/>");
        AMTRoot.onGSRequestFinished(-5, false, "<unknown/>");
        Engine.run(150);
        // The answer for a must be unchanged by the repeated id.
        assertFalse(answers.containsKey("c"));
        assertEquals("true <a/>", answers.get("a"));
    }
}
