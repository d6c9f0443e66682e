package tortenia.ui;

import android.view.View;

import com.lanvitor.replay_kit.MediaProjectionRecordManager;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import app.replay.permission.PermissionResultListener;

/**
 * Cancel-button handler. noCallback must be a PermissionResultListener or the cast fails.
 */
public class NoClickListener implements View.OnClickListener {
    public final ConfirmDialog dialog;

    public NoClickListener(ConfirmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        if (dialog.noCallback != null) {
            PermissionResultListener listener = (PermissionResultListener) dialog.noCallback;
            // Answers the pending result with 1, the user-cancelled code, so the caller tells it
            // from the confirm path's -1, then closes the dialog and its activity.
            MediaProjectionRecordManager.getInstance().flutterResult.success(1);
            listener.dialog.dismiss();
            listener.activity.finish();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }
}
