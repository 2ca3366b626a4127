package unnamed;

import android.view.View;

import com.vxm.sport.MainActivity;

/**
 * Code 1 shows a schedule load error in the status text; code 2 hands a playback error to
 * handleLoadError.
 */
public final class ErrorUiTask implements Runnable {
    public final MainActivity activity;
    public final Exception error;
    public final int code;

    public ErrorUiTask(MainActivity activity, Exception error, int code) {
        this.activity = activity;
        this.error = error;
        this.code = code;
    }

    @Override
    public final void run() {
        // Code 2 also hides the loading text. Any other code is shown as a schedule error.
        if (code == 2) {
            activity.handleLoadError(error);
            return;
        }
        activity.statusText.setVisibility(View.VISIBLE);
        activity.statusText.setText("Không tải được lịch thi đấu: " + error.getMessage());
    }
}
