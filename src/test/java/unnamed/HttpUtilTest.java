package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** fetchWithRedirects against MockWebServer on loopback. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    private final MockWebServer server = new MockWebServer();
    private final MockWebServer other = new MockWebServer();

    @Before
    public void start() throws Exception {
        server.start();
        other.start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
        other.shutdown();
    }

    private static MockResponse redirect(int code, String location) {
        return new MockResponse().setResponseCode(code).setHeader("Location", location);
    }

    private static Map<String, String> headers(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void followsRedirectsKeepingCredentialsOnlyWithinTheOrigin() throws Exception {
        server.enqueue(redirect(302, "/relative"));
        server.enqueue(redirect(301, server.url("/absolute").toString()));
        server.enqueue(redirect(307, other.url("/elsewhere").toString()));
        other.enqueue(new MockResponse().setHeader("Content-Type", "text/plain; charset=ISO-8859-1").setBody("Bóng đá"));

        HttpResponse response = HttpUtil.fetchWithRedirects(server.url("/start") + "|user-agent=UA%202&X-Token=a%3Db",
                headers("User-Agent", "UA1", "Authorization", "Bearer t", "Cookie", "c=1"));
        assertEquals(other.url("/elsewhere").toString(), response.url);
        assertEquals("Bóng đá", response.body);

        RecordedRequest first = server.takeRequest();
        assertEquals("UA 2", first.getHeader("User-Agent"));
        assertEquals(1, first.getHeaders().values("User-Agent").size());
        assertEquals("a=b", first.getHeader("X-Token"));
        assertEquals("Bearer t", server.takeRequest().getHeader("Authorization"));
        RecordedRequest sameOrigin = server.takeRequest();
        assertEquals("c=1", sameOrigin.getHeader("Cookie"));
        // The '|' headers belong to the first URL only.
        assertNull(sameOrigin.getHeader("X-Token"));
        RecordedRequest crossOrigin = other.takeRequest();
        assertNull(crossOrigin.getHeader("Authorization"));
        assertNull(crossOrigin.getHeader("Cookie"));
        assertEquals("UA1", crossOrigin.getHeader("User-Agent"));
    }

    @Test
    public void refusedRequestsGiveNull() throws Exception {
        for (int i = 0; i < 10; i++) {
            server.enqueue(redirect(302, "/loop"));
        }
        assertNull(HttpUtil.fetchWithRedirects(server.url("/loop").toString(), headers()));
        assertEquals(9, server.getRequestCount());

        assertNull(HttpUtil.fetchWithRedirects(server.url("/") + "|X-Bad=a%0D%0AInjected:%201", headers()));
        assertNull(HttpUtil.fetchWithRedirects("ftp://127.0.0.1/file", headers()));
        assertNull(HttpUtil.fetchWithRedirects("http://127.0.0.1/a b", headers()));
        assertNull(HttpUtil.fetchWithRedirects("http://user:pass@127.0.0.1:" + server.getPort() + "/", headers()));
        assertEquals(9, server.getRequestCount());
    }

    @Test
    public void failuresAfterTheRequestThrow() throws Exception {
        byte[] limit = new byte[4194304];
        Arrays.fill(limit, (byte) 'a');
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(limit)));
        assertEquals(4194304, HttpUtil.fetchWithRedirects(server.url("/").toString(), headers()).body.length());

        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(limit).writeByte('a')));
        assertFails("Nội dung vượt 4 MB");
        server.enqueue(new MockResponse().setResponseCode(500));
        assertFails("HTTP 500");
        server.enqueue(new MockResponse().setResponseCode(302));
        assertFails("Redirect thiếu URL");
    }

    private void assertFails(String message) {
        assertEquals(message, assertThrows(IOException.class, () -> HttpUtil.fetchWithRedirects(server.url("/").toString(), headers())).getMessage());
    }
}
