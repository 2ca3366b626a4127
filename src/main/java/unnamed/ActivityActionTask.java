/*
 * Runs one of several MainActivity actions chosen by an integer code, so one Runnable type can be
 * posted to an executor or to the UI thread. Codes 0 and 1 call the auth manager's check() on
 * whatever thread runs the task and post the result to the UI thread through UiStatusTask. Code 3
 * first runs a local check (app signature, stored key and token), then submits code 0 or 1 to the
 * activity's ioExecutor, so the full check always follows the local one. Other codes adjust system
 * UI, focus, the signal bar or tab widths, and any unknown code shows a long toast.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vxm.sport.MainActivity;

import java.util.concurrent.ExecutorService;

public final class ActivityActionTask implements Runnable {
    /**
     * Selects the branch in run(). Values 0 to 7 have their own branch, and anything else falls
     * through to the toast.
     */
    public final int action;
    public final MainActivity activity;

    public ActivityActionTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (action) {
            case 0: {
                AuthResult result = activity.authManager.check();
                // The trailing 0 or 1 handed to UiStatusTask is the only difference from case 1;
                // it records which path queued the check.
                activity.runOnUiThread(new UiStatusTask(activity, result, 0));
                return;
            }
            case 1: {
                AuthResult result = activity.authManager.check();
                activity.runOnUiThread(new UiStatusTask(activity, result, 1));
                return;
            }
            case 2: {
                View decor = activity.getWindow().getDecorView();
                if (decor != null) {
                    // The sticky immersive flags hide the status and navigation bars. The layout
                    // flags lay content out as if those bars were already hidden, so it does not
                    // shift when they are swiped back in.
                    decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
                return;
            }
            case 3: {
                AuthManager checker = activity.authManager;
                ExecutorService executor = activity.ioExecutor;
                // These view calls must happen on the UI thread, so this case has to be posted
                // there. The local checks below then also run on that thread.
                activity.statusText.setVisibility(View.VISIBLE);
                activity.statusText.setText("Đang kiểm tra quyền sử dụng…");
                
                SecureStore store = (SecureStore) checker.storage;
                AuthResult result;
                // The signature is checked first; when it fails, the stored key and token are
                // never read.
                if (!SignatureVerifier.isValid((Context) checker.context)) {
                    result = AuthManager.failure("APK hoặc chữ ký ứng dụng không hợp lệ.");
                } else {
                    String licenseKey = store.read("key");
                    String token = store.read("token");
                    // Access is granted only when a key is stored and the token validates against
                    // the checker's public key. An empty key fails even if the token is valid.
                    if (!licenseKey.isEmpty() && TokenValidator.isValid(token, (String) checker.publicKey)) {
                        result = new AuthResult(true, true, "", "", 0, "");
                    } else {
                        result = AuthManager.failure("Thiết bị chưa có quyền offline hợp lệ.");
                    }
                }
                
                // Either way, the full check() is queued on ioExecutor. The granted path also
                // marks the status as verified right away.
                if (result.granted) {
                    activity.showVerifyStatus(true);
                    executor.submit(new ActivityActionTask(activity, 0));
                } else {
                    executor.submit(new ActivityActionTask(activity, 1));
                }
                return;
            }
            case 4: {
                activity.focusSelectedSport();
                return;
            }
            case 5: {
                activity.focusFirstCard();
                return;
            }
            case 6: {
                activity.signalBar.setVisibility(View.GONE);
                return;
            }
            case 7: {
                // getWidth() is 0 before the strip has been laid out, so the resize is skipped
                // until a measured width exists.
                if (activity.sportTabScroll != null && activity.sportTabsLayout != null && activity.sportTabScroll.getWidth() > 0) {
                    int distributedWidth = activity.sportTabScroll.getWidth() / 4;
                    for (int i = 0; i < activity.sportTabsLayout.getChildCount(); i++) {
                        View tab = activity.sportTabsLayout.getChildAt(i);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tab.getLayoutParams();
                        // Each tab is max(150dp, width/4 − 20dp) wide, with 10dp on each side, so
                        // roughly four tabs span the strip unless that would drop below 150dp.
                        // Example: a 1600px strip at density 2 gives 400 − 40 = 360px, which is
                        // above the 300px floor.
                        params.width = Math.max(activity.dp(150), distributedWidth - activity.dp(20));
                        params.leftMargin = activity.dp(10);
                        params.rightMargin = activity.dp(10);
                        tab.setLayoutParams(params);
                    }
                }
                return;
            }
            default: {
                Toast.makeText(activity, "Bản cập nhật không hợp lệ hoặc tải chưa hoàn tất", Toast.LENGTH_LONG).show();
            }
        }
    }
}
