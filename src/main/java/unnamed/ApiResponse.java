/*
 * Pairs an HTTP status code with the parsed JSON body of a licence API reply.
 */
package unnamed;

import org.json.JSONObject;

public final class ApiResponse {
    public final int status;
    public final JSONObject body;

    public ApiResponse(int status, JSONObject body) {
        this.status = status;
        this.body = body;
    }
}
