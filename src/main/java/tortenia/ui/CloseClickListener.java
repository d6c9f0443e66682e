/*
 * Finishes the DialogActivity it was built with when its view is clicked, then passes the click to
 * the analytics auto-track helper.
 */
package tortenia.ui;

import android.view.View;

import com.lanvitor.replay_kit.DialogActivity;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class CloseClickListener implements View.OnClickListener {
    public final DialogActivity activity;

    public CloseClickListener(DialogActivity activity) {
        this.activity = activity;
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        activity.finish();
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }
}
