/*
 * Handles a MainActivity dialog button by an integer code. Code 0 finishes and removes the task, 1
 * clears dialogsActive and then finishes, 2 calls startActivation(false), and any other code just
 * finishes. The pressed button index is ignored, so one listener acts the same for every button.
 */
package unnamed;

import android.content.DialogInterface;

import com.vxm.sport.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public DialogClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        switch (action) {
            case 0: {
                activity.finishAndRemoveTask();
                return;
            }
            case 1: {
                activity.dialogsActive = false;
                activity.finish();
                return;
            }
            case 2: {
                activity.startActivation(false);
                return;
            }
            default: {
                activity.finish();
            }
        }
    }
}
