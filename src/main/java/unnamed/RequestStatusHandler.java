/*
 * Runs on the UI thread with one activation or check result and branches on it. Granted closes any
 * wait dialog, hides the status text and submits MainActivityTask code 1 to ioExecutor. Pending
 * shows or updates the code dialog and schedules RequestStatusPoller 5 s later with that same
 * dialog. Anything else replaces the dialog with retry and exit choices.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

import com.vxm.sport.MainActivity;

/**
 * Shows an activation step on the UI thread: granted closes the wait dialog and loads the schedule,
 * pending shows the code and polls again, a failure offers retry or exit.
 */
public final class RequestStatusHandler implements Runnable {
    public final MainActivity activity;
    public final AuthResult result;
    public final AlertDialog waitDialog;
    public final String requestId;

    public RequestStatusHandler(MainActivity activity, AuthResult result, AlertDialog waitDialog, String requestId) {
        this.activity = activity;
        this.result = result;
        this.waitDialog = waitDialog;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // The result can arrive after the activity has started finishing; nothing is shown then.
        if (activity.isFinishing()) {
            return;
        }
        if (result.granted) {
            if (waitDialog != null) {
                waitDialog.dismiss();
            }
            activity.dialogsActive = false;
            activity.statusText.setVisibility(View.GONE);
            activity.ioExecutor.submit(new MainActivityTask(activity, 0, 1));
            return;
        }
        if (result.ok) {
            String message = "Mã kích hoạt: " + result.pendingCode + "\nNhập mã này trên trang quản lý để cấp quyền cho thiết bị."
                    + (result.message.isEmpty() ? "" : "\n" + result.message);
            AlertDialog dialog = waitDialog;
            // The first pending result creates the dialog; later polls pass it back and only its
            // message changes, so one dialog stays on screen.
            if (dialog == null) {
                dialog = new AlertDialog.Builder(activity)
                        .setTitle("Chờ phê duyệt")
                        .setMessage(message)
                        .setCancelable(false)
                        .setNegativeButton("Đóng", new DialogClickListener(activity, 1))
                        .create();
                dialog.show();
            } else {
                dialog.setMessage(message);
            }
            // The delay runs on statusText's queue, and the poller gets the same dialog and
            // request id so the next result updates this dialog.
            activity.statusText.postDelayed(new RequestStatusPoller(activity, dialog, requestId), 5000L);
            return;
        }
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
        new AlertDialog.Builder(activity)
                .setTitle("Không thể kích hoạt")
                .setMessage(result.message)
                .setCancelable(false)
                .setPositiveButton("Thử lại", new DialogClickListener(activity, 2))
                .setNegativeButton("Thoát", new DialogClickListener(activity, 0))
                .show();
    }
}
