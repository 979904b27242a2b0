/*
 * Tests HttpRequests and RemoteRepository.postComment against a local HttpServer on a free port.
 * Each request is recorded as decoded text, and every reply is held back on a latch, so a test can
 * check what happens before the answer arrives. The recorder callback asserts that it runs on the
 * main looper and records each reply, or "fail". idleUntil drives the paused main looper until a
 * condition holds. Tests open the latch when they want replies, and stopServer opens it too, so no
 * handler thread is left waiting.
 */
package com.zalmevo.tbs.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalmevo.tbs.MediaType;
import com.zalmevo.tbs.network2.RemoteRepository;
import com.zalmevo.tbs.util.PrefStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import com.zalmevo.tbs.host.HostRunner;

@RunWith(HostRunner.class)
public class HttpRequestsTest {
    private HttpServer server;
    private String base;
    /** "METHOD path query-or-body" of each request, decoded. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** The server holds every reply until this opens. */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The replies and "fail" markers, in the order the callbacks ran.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();

    private final HttpTask.HttpCallback recorder = new HttpTask.HttpCallback() {
        @Override
        public void success(String response) throws JSONException {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            // A reply starting with "[" must parse as a JSON array. The "/list" reply "[not json"
            // throws here, and errorRepliesAndRepliesThatDoNotParseFail expects that case to end
            // as "fail".
            if (response.startsWith("[")) {
                new JSONArray(response);
            }
            answers.add(response);
        }

        @Override
        public void fail() {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            answers.add("fail");
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // The latch is opened before stopping, so handler threads blocked in await can finish.
        release.countDown();
        server.stop(0);
        // Clears the host set by the comment test, so it does not reach later tests.
        System.clearProperty("tbs.comment.host");
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        // For a GET the query is used, for a POST the body; both are decoded as form text, e.g.
        // "reqId=CUB001S".
        String sent = URLDecoder.decode(body.isEmpty() && query != null ? query : body, "UTF-8");
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + sent);
        try {
            // The wait is bounded: after 5 s the reply goes out even if the test never opened the
            // latch.
            release.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String path = exchange.getRequestURI().getPath();
        // Paths ending in "list" get the unparsable "[not json". Others get "got " followed by the
        // decoded input, and paths ending in "broken" get that same text with status 500.
        byte[] reply = (path.endsWith("list") ? "[not json" : "got " + sent).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(path.endsWith("broken") ? 500 : 200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Idles the main looper every 10 ms for at most 5 s, then asserts, so a condition that
        // never holds fails the test.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void getRunsOffTheMainThreadAndAnswersOnIt() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("reqId", "CUB001S");
        // The last argument answers whether the caller is still there; true means the reply is
        // delivered.
        HttpRequests.httpGetRequest(Robolectric.setupActivity(Activity.class), base + "/app2.do", params, recorder, () -> true);

        // The server has not answered yet, and the call has already come back.
        idleUntil(() -> requests.size() == 1);
        assertEquals("GET /app2.do reqId=CUB001S", requests.get(0));
        assertTrue(answers.isEmpty());

        release.countDown();
        idleUntil(() -> answers.size() == 1);
        assertEquals("got reqId=CUB001S", answers.get(0));
    }

    @Test
    public void theCallbackOfAViewThatIsGoneIsDropped() throws Exception {
        AtomicInteger checks = new AtomicInteger();
        // The check answers false, so the reply is dropped. The counter shows the check was
        // consulted exactly once, after the reply came.
        HttpRequests.httpGetRequest(Robolectric.setupActivity(Activity.class), base + "/app2.do", new HashMap<>(), recorder, () -> {
            checks.incrementAndGet();
            return false;
        });
        release.countDown();

        idleUntil(() -> checks.get() == 1);
        assertTrue(answers.isEmpty());
    }

    @Test
    public void commentPostGoesToTheSetHostAsAFormWithTheLoadingDialog() throws Exception {
        // Sends the comment post to this server; stopServer clears the property again.
        System.setProperty("tbs.comment.host", "127.0.0.1:" + server.getAddress().getPort());
        Activity activity = Robolectric.setupActivity(Activity.class);
        PrefStore.setUserId(activity, "kim");
        // The nick contains '&' and the contents contain '=' and non-ASCII text, and each must
        // appear in the decoded form exactly as given.
        PrefStore.setUserNick(activity, "Kim & co");
        List<String> replies = new CopyOnWriteArrayList<>();

        RemoteRepository.postComment(activity, MediaType.FM_CHANNEL, "좋은 아침 a=b", "P1", replies::add, e -> replies.add("error"));
        // The loading dialog is already showing while the server still holds its reply.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        release.countDown();
        idleUntil(() -> replies.size() == 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        String request = requests.get(0);
        assertTrue(request, request.startsWith("POST /CUD001I.jsp "));
        // FM_CHANNEL must go out as channel=CH_A, next to the user and comment fields.
        for (String field : new String[]{"reqId=CUD001I", "channel=CH_A", "userId=kim", "userNick=Kim & co", "contents=좋은 아침 a=b", "programId=P1"}) {
            assertTrue(request, request.contains(field));
        }
        // The reply is the server's echo of the decoded body, passed to the success callback
        // unchanged.
        assertEquals("got " + request.substring("POST /CUD001I.jsp ".length()), replies.get(0));
    }

    @Test
    public void errorRepliesAndRepliesThatDoNotParseFail() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        release.countDown();
        // The latch is opened first, so replies come at once. Each call is awaited before the next
        // one, which keeps answers in order. With false as the last argument, the final assertion
        // checks that no dialog appeared.
        HttpRequests.httpGetRequest(activity, base + "/broken", recorder, false);
        idleUntil(() -> answers.size() == 1);
        HttpRequests.httpGetRequest(activity, base + "/list", recorder, false);
        idleUntil(() -> answers.size() == 2);

        assertEquals("fail", answers.get(0));
        assertEquals("fail", answers.get(1));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
