/*
 * Checks the retry interceptor against a MockWebServer that can drop connections: a failing GET is
 * tried up to three times, a POST once, and each failed try leaves one network-error line in the
 * Analytics log. setUp turns off OkHttp's own connection retry, so every extra request the server
 * counts comes from the interceptor. The last test nests one call inside another to check that
 * each call keeps its own try count.
 */
package com.elnovik.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AutoRetryInterceptorTest {
    private final MockWebServer server = new MockWebServer();
    private final OkHttpClient client = new OkHttpClient();

    @Before
    public void setUp() throws IOException {
        server.start();
        // With OkHttp's own retry on, the library could repeat a dropped request itself and the
        // request counts below would no longer measure the interceptor.
        client.setRetryOnConnectionFailure(false);
        client.interceptors().add(new AutoRetryInterceptor());
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * The server reads the request and then closes the socket without answering, so the client's
     * try fails with an IOException.
     */
    private static MockResponse drop() {
        return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
    }

    /**
     * Under Robolectric, ShadowLog keeps every Log call; the "java.io." prefix matches an error
     * line for any exception class in that package.
     */
    private static long networkErrors() {
        return ShadowLog.getLogsForTag("Analytics").stream()
                .filter(l -> l.msg.startsWith("Network error, Exception: java.io.")).count();
    }

    private Response call(Request.Builder request) throws IOException {
        return client.newCall(request.url(server.url("/items")).build()).execute();
    }

    @Test
    public void getThatFailsOnceReturnsTheSecondResponse() throws IOException {
        server.enqueue(drop());
        server.enqueue(new MockResponse().setBody("ok"));

        assertEquals("ok", call(new Request.Builder()).body().string());
        assertEquals(2, server.getRequestCount());
        // One drop and one success give two requests but only one error line.
        assertEquals(1, networkErrors());
    }

    @Test
    public void getThatAlwaysFailsStopsAfterThreeTries() {
        // Four drops are queued although the test expects only three to be used, so a fourth try
        // would also fail rather than find an empty queue.
        for (int i = 0; i < 4; i++) {
            server.enqueue(drop());
        }
        try {
            call(new Request.Builder());
            fail();
        } catch (IOException e) {
            assertEquals("Error from AutoRetryIntercept", e.getMessage());
        }
        assertEquals(3, server.getRequestCount());
        assertEquals(3, networkErrors());
    }

    @Test
    public void postIsTriedOnce() {
        server.enqueue(drop());
        server.enqueue(new MockResponse().setBody("ok"));
        try {
            // The success queued after the drop is never served, since a POST is expected to get
            // no second try.
            call(new Request.Builder().post(RequestBody.create(MediaType.parse("text/plain"), "x")));
            fail();
        } catch (IOException e) {
            assertEquals("Error from AutoRetryIntercept", e.getMessage());
        }
        assertEquals(1, server.getRequestCount());
        assertEquals(1, networkErrors());
    }

    @Test
    public void requestsSharingTheInterceptorKeepTheirOwnCount() throws IOException {
        server.enqueue(new MockResponse().setBody("inner"));
        server.enqueue(drop());
        server.enqueue(drop());
        server.enqueue(new MockResponse().setBody("ok"));
        boolean[] nested = {false};
        client.interceptors().add(chain -> {
            if (!nested[0]) {
                nested[0] = true;
                call(new Request.Builder()).body().close();
            }
            return chain.proceed(chain.request());
        });

        assertEquals("ok", call(new Request.Builder()).body().string());
    }
}
