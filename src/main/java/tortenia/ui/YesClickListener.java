/*
 * Handles ConfirmDialog's confirm button. It answers the pending Flutter result with -1, closes
 * the dialog, opens the app's system details settings page from the listener's activity, and then
 * finishes that activity.
 */
package tortenia.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lanvitor.replay_kit.MediaProjectionRecordManager;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import app.replay.permission.PermissionGrantListener;

public class YesClickListener implements View.OnClickListener {
    public final ConfirmDialog dialog;

    public YesClickListener(ConfirmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        if (dialog.yesCallback != null) {
            // yesCallback must be a PermissionGrantListener, or this cast throws
            // ClassCastException; with no callback set, only the click is tracked.
            PermissionGrantListener listener = (PermissionGrantListener) dialog.yesCallback;
            MediaProjectionRecordManager.getInstance().flutterResult.success(-1);
            listener.dialog.dismiss();
            // Open the app's system settings page
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + listener.activity.getPackageName()));
            listener.activity.startActivity(intent);
            listener.activity.finish();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }
}
