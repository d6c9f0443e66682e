/*
 * Holds a permission request activity and its confirm dialog for the dialog's no-callback. Both
 * references are fixed at construction.
 */
package app.replay.permission;

import com.lanvitor.replay_kit.internal.RequestPermissionActivity;

import tortenia.ui.ConfirmDialog;

public class PermissionResultListener implements ConfirmDialog.NoCallback {

    public final RequestPermissionActivity activity;
    public final ConfirmDialog dialog;

    public PermissionResultListener(RequestPermissionActivity activity, ConfirmDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
}
