/*
 * On a click, starts the system's per-app notification settings screen for the activity's package,
 * finishes the dialog activity, and then reports the click to the analytics helper.
 */
package tortenia.ui;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.lanvitor.replay_kit.DialogActivity;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * Confirm-button handler: opens this app's notification settings, then finishes the activity.
 */
public class ConfirmClickListener implements View.OnClickListener {
    public final DialogActivity activity;

    public ConfirmClickListener(DialogActivity activity) {
        this.activity = activity;
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
        // Finishing after startActivity means the settings screen stays on top once the dialog
        // closes.
        activity.finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }
}
