/*
 * Polls the server for the status of a pending approval request while a wait dialog is open. A
 * state-0 run checks that the activity still has dialogs active and that the dialog is showing,
 * then hands a state-1 copy to the activity's ioExecutor. The state-1 run posts the request id,
 * turns the reply or a network error into an AuthResult, and passes it to a RequestStatusHandler
 * on the UI thread.
 */
package unnamed;

import android.app.AlertDialog;

import com.vxm.sport.MainActivity;

import org.json.JSONObject;

public final class RequestStatusPoller implements Runnable {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final String requestId;
    /**
     * The constructor that ran sets this value: the dialog-before-id form gives 0 and the
     * id-before-dialog form gives 1.
     */
    public final int state;

    public RequestStatusPoller(MainActivity mainActivity, AlertDialog alertDialog, String id) {
        this.activity = mainActivity;
        this.dialog = alertDialog;
        this.requestId = id;
        this.state = 0;
    }

    public RequestStatusPoller(MainActivity mainActivity, String id, AlertDialog alertDialog) {
        this.activity = mainActivity;
        this.requestId = id;
        this.dialog = alertDialog;
        this.state = 1;
    }

    @Override
    public final void run() {
        switch (this.state) {
            case 0:
                MainActivity mainActivity = this.activity;
                AlertDialog alertDialog = this.dialog;
                String id = this.requestId;
                if (mainActivity.dialogsActive && alertDialog.isShowing()) {
                    mainActivity.ioExecutor.submit(new RequestStatusPoller(mainActivity, id, alertDialog));
                    return;
                }
                return;
            default:
                MainActivity uiActivity = this.activity;
                String pendingId = this.requestId;
                AlertDialog waitDialog = this.dialog;
                AuthManager auth = uiActivity.authManager;
                // Throws NullPointerException at once if the activity has no authManager.
                auth.getClass();
                AuthResult result;
                try {
                    JSONObject request = auth.baseRequest();
                    request.put("requestId", pendingId);
                    ApiResponse response = auth.post("/api/request-status", request);
                    JSONObject body = response.body;
                    int status = response.status;
                    // 202 is tested before the 2xx range check, so a still-pending reply keeps the
                    // pending record with the stored code and the new expiresAt instead of being
                    // judged by its ok flag.
                    if (status == 202) {
                        long optLong = body.optLong("expiresAt");
                        String code = ((SecureStore) auth.storage).read("pending_code");
                        auth.savePending(pendingId, code, optLong);
                        result = new AuthResult(true, false, pendingId, code, optLong, "");
                    } else if (status < 200 || status >= 300 || !body.optBoolean("ok")) {
                        auth.clearPending();
                        result = AuthManager.failure(AuthManager.errorMessage(body));
                    } else if (!auth.verifyLicense(body)) {
                        result = AuthManager.failure("Chữ ký quyền sử dụng không hợp lệ.");
                    } else {
                        auth.clearPending();
                        result = new AuthResult(true, true, pendingId, "", 0, "");
                    }
                } catch (Exception e) {
                    // Any exception, a network failure included, falls back to the saved pending
                    // record, so the user stays in the waiting state with the old code and expiry.
                    AuthResult cached = auth.loadPending();
                    if (cached != null) {
                        result = new AuthResult(true, false, pendingId, cached.pendingCode, cached.expiresAt, "Đang chờ mạng để tiếp tục xác nhận…");
                    } else {
                        result = AuthManager.failure("Mất kết nối khi chờ phê duyệt.");
                    }
                }
                uiActivity.runOnUiThread(new RequestStatusHandler(uiActivity, result, waitDialog, pendingId));
                return;
        }
    }
}
