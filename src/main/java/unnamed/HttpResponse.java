package unnamed;

import java.util.Map;

/**
 * A fetched body with the final URL after redirects and the request headers that were sent.
 */
public final class HttpResponse {
    public final String url;
    public final String body;
    public final Map<String, String> headers;

    /**
     * Keeps the given map itself; it is not copied.
     */
    public HttpResponse(String url, String body, Map<String, String> headers) {
        this.url = url;
        this.body = body;
        this.headers = headers;
    }
}
