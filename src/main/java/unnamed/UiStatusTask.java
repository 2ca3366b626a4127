package unnamed;

import android.view.View;

import com.vxm.sport.MainActivity;

/**
 * Shows the outcome of a licence check on the UI thread: granted loads the schedule, anything else
 * shows the message and moves on to activation. Code 0 also ends the verify status.
 */
public final class UiStatusTask implements Runnable {
    public final MainActivity activity;
    public final AuthResult result;
    public final int code;

    public UiStatusTask(MainActivity activity, AuthResult result, int code) {
        this.activity = activity;
        this.result = result;
        this.code = code;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // Only code 0 ends the verify status. Other codes leave it as it is.
        if (code == 0) {
            activity.showVerifyStatus(false);
        }
        if (result.granted) {
            activity.statusText.setVisibility(View.GONE);
            // Loading the schedule goes to ioExecutor, off the UI thread.
            activity.ioExecutor.submit(new MainActivityTask(activity, 0, 1));
        } else {
            activity.statusText.setVisibility(View.VISIBLE);
            // The message stays visible while activation starts.
            activity.statusText.setText(result.message);
            activity.startActivation(true);
        }
    }
}
