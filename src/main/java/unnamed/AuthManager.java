/*
 * Wraps the licence server's JSON endpoints and the SecureStore entries they leave behind. check
 * validates the app signature and stored key, posts to /api/check and stores the signed token.
 * requestActivation posts to /api/request-activation and saves the returned request as pending, so
 * loadPending can offer it again after a restart. Every network call goes through post, and
 * failures come back as an AuthResult from failure rather than as exceptions.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Talks to the licence API and keeps the licence and a pending activation request in SecureStore.
 */
public final class AuthManager {
    public final Context context;
    public final SecureStore storage;
    public final String apiBase;
    public final String publicKey;

    public AuthManager(Context context, String apiBase, String publicKey) {
        this.context = context;
        this.storage = new SecureStore(context);
        this.apiBase = apiBase;
        this.publicKey = publicKey;
    }

    public static AuthResult failure(String message) {
        // ok and granted are false, id and code empty and expiry 0; the message is what the
        // failure dialog shows.
        return new AuthResult(false, false, "", "", 0, message);
    }

    public static String errorMessage(JSONObject body) {
        String error = body.optString("error");
        // An absent error field, or a body that failed to parse and became empty, falls back to a
        // generic refusal.
        return error.isEmpty() ? "Máy chủ từ chối yêu cầu." : error;
    }

    public String deviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null becomes empty text so it can go into JSON and headers.
        return id == null ? "" : id;
    }

    public JSONObject baseRequest() throws Exception {
        JSONObject request = new JSONObject();
        request.put("deviceId", deviceId());
        request.put("package", context.getPackageName());
        return request;
    }

    public ApiResponse post(String path, JSONObject json) throws Exception {
        // The path is appended to apiBase as plain text.
        Request request = new Request.Builder().url(apiBase + path)
                .post(RequestBody.create(json.toString(), MediaType.get("application/json; charset=utf-8"))).build();
        // try-with-resources closes the response; execute blocks, so post has to run off the
        // Android main thread.
        try (Response response = HttpUtil.defaultClient.newCall(request).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            JSONObject body;
            // A body that is not JSON yields an empty object, so callers see ok as false and the
            // generic error.
            try {
                body = new JSONObject(text);
            } catch (Exception e) {
                body = new JSONObject();
            }
            return new ApiResponse(response.code(), body);
        }
    }

    /** The online check: signature, then the stored key, then the server's signed answer. */
    public AuthResult check() {
        if (!SignatureVerifier.isValid(context)) {
            return failure("APK hoặc chữ ký ứng dụng không hợp lệ.");
        }
        String key = storage.read("key");
        if (key.isEmpty()) {
            return failure("Thiết bị chưa được kích hoạt.");
        }
        try {
            JSONObject request = baseRequest();
            request.put("key", key);
            ApiResponse response = post("/api/check", request);
            // Any non-2xx status, or a 2xx reply without ok true, is a refusal carrying the
            // server's error text.
            if (response.status < 200 || response.status >= 300 || !response.body.optBoolean("ok")) {
                return failure(errorMessage(response.body));
            }
            if (!verifyLicense(response.body)) {
                return failure("Chữ ký quyền sử dụng không hợp lệ.");
            }
            // Reached only after the token has been verified and stored.
            return new AuthResult(true, true, "", "", 0, "");
        } catch (Exception e) {
            return failure("Không kết nối được máy chủ bản quyền.");
        }
    }

    /** Asks for a new activation; the answer's requestId and code are kept as the pending request. */
    public AuthResult requestActivation() {
        try {
            ApiResponse response = post("/api/request-activation", baseRequest());
            JSONObject body = response.body;
            if (response.status < 200 || response.status >= 300 || !body.optBoolean("ok")) {
                return failure(errorMessage(body));
            }
            String id = body.optString("requestId");
            String code = body.optString("code");
            long expiresAt = body.optLong("expiresAt");
            // Saved before returning so a later start can reuse the same code through loadPending.
            savePending(id, code, expiresAt);
            return new AuthResult(true, false, id, code, expiresAt, "");
        } catch (Exception e) {
            return failure("Không kết nối được máy chủ kích hoạt.");
        }
    }

    /** Stores the licence when its token is signed for this app's public key. */
    public boolean verifyLicense(JSONObject body) {
        String token = body.optString("token");
        // Nothing is written when the token fails, so the previous token and key stay in place.
        if (!TokenValidator.isValid(token, publicKey)) {
            return false;
        }
        storage.write("token", token);
        storage.write("key", body.optString("key"));
        return true;
    }

    public void savePending(String id, String code, long expiresAt) {
        storage.write("pending_id", id);
        storage.write("pending_code", code);
        storage.write("pending_expires", String.valueOf(expiresAt));
    }

    /** The stored pending request, or null when there is none or it has expired. */
    public AuthResult loadPending() {
        String id = storage.read("pending_id");
        long expiresAt;
        try {
            // A missing or non-numeric expiry means there is no usable pending request. With
            // expiresAt 1000 and a current time of 2000 the request has expired and null is
            // returned.
            expiresAt = Long.parseLong(storage.read("pending_expires"));
        } catch (NumberFormatException e) {
            return null;
        }
        if (id.isEmpty() || expiresAt <= System.currentTimeMillis()) {
            return null;
        }
        return new AuthResult(true, false, id, storage.read("pending_code"), expiresAt, "");
    }

    public void clearPending() {
        storage.remove("pending_id");
        storage.remove("pending_code");
        storage.remove("pending_expires");
    }
}
