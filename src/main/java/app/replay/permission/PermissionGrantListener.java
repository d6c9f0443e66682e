/*
 * Holds a permission request activity and its confirm dialog for the dialog's yes-callback. Both
 * references are fixed at construction.
 */
package app.replay.permission;

import com.lanvitor.replay_kit.internal.RequestPermissionActivity;

import tortenia.ui.ConfirmDialog;

public class PermissionGrantListener implements ConfirmDialog.YesCallback {

    public final RequestPermissionActivity activity;
    public final ConfirmDialog dialog;

    public PermissionGrantListener(RequestPermissionActivity activity, ConfirmDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
}
