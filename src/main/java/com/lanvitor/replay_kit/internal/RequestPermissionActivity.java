/*
 * Runs the permission flow for screen recording and reports the outcome to the Flutter side. On
 * create it registers the recorder manager singleton as a receiver for three result actions and
 * reads the "type" extra. It then requests storage, audio and camera permissions, showing a
 * confirm dialog first when any rationale is due. Once all are granted, type "2" goes on to the
 * overlay settings (request 11) when needed and then to screen-capture consent (request 10). Other
 * types report 0 through flutterResult. Later outcomes are sent as broadcasts or as flutterResult
 * codes, and the receiver is removed in onDestroy.
 */
package com.lanvitor.replay_kit.internal;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.lanvitor.replay_kit.MediaProjectionRecordManager;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import tortenia.ui.ConfirmDialog;
import app.replay.permission.PermissionGrantListener;
import app.replay.permission.PermissionResultListener;

public class RequestPermissionActivity extends Activity {

    /**
     * Taken from the "type" extra. Only "2" leads on to overlay and screen-capture consent, and
     * any other value reports success once permissions are granted. It stays null when there is no
     * intent.
     */
    public String requestType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        // These action strings match the ones broadcast in onActivityResult. The
        // "system_version_too_low" action is registered here but is not sent anywhere in this
        // class.
        IntentFilter filter = new IntentFilter();
        filter.addAction("request_permission_result_succeeded");
        filter.addAction("request_permission_result_failed_user_canceled");
        filter.addAction("request_permission_result_failed_system_version_too_low");

        // The manager singleton receives the three result actions sent below. This must stay
        // paired with the unregister in onDestroy, or the receiver leaks.
        // Not exported, so other apps cannot send a forged result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(MediaProjectionRecordManager.getInstance(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(MediaProjectionRecordManager.getInstance(), filter);
        }

        Intent intent = getIntent();
        if (intent != null) {
            requestType = intent.getStringExtra("type");
        }

        //如果小于android 6，不需申请权限，直接通知 host
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            MediaProjectionRecordManager.getInstance().flutterResult.success(0);

            finish();
        } else {
            final String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA};

            // The OR over all four permissions means a single permission whose rationale should be
            // shown is enough to take the dialog branch instead of the direct request.
            boolean showRationale = false;

            for (String permission : permissions) {
                showRationale |= shouldShowRequestPermissionRationale(permission);
            }

            if (!showRationale) {
                // Request code 2 is the one handled in onRequestPermissionsResult.
                requestPermissions(permissions, 2);
            } else {
                ConfirmDialog confirmDialog = new ConfirmDialog(RequestPermissionActivity.this);
                // Both dialog callbacks are given this activity and the dialog, so either button
                // can act on them.
                PermissionGrantListener permissionGrantListener =
                        new PermissionGrantListener(RequestPermissionActivity.this, confirmDialog);
                confirmDialog.message = "Confirm";
                confirmDialog.yesCallback = permissionGrantListener;
                confirmDialog.noCallback = new PermissionResultListener(RequestPermissionActivity.this, confirmDialog);
                confirmDialog.show();
            }
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // After the default handling, the new intent is forwarded to the analytics SDK's push
        // tracking helper.
        PushAutoTrackHelper.onNewIntent(this, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 10 is the screen-capture consent result. On success the returned data is forwarded
        // as a broadcast to this app alone, with resultCode added. It is sent before finish(), so
        // the receiver is still registered when it goes out.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                // The consent intent returned by the system is reused as the broadcast, so the
                // receiver gets the projection data and resultCode in one intent. setPackage keeps
                // delivery inside this app.
                data.putExtra("resultCode", resultCode);
                data.setAction("request_permission_result_succeeded");
                sendBroadcast(data.setPackage(getPackageName()));
            } else {
                //权限被拒绝
                Intent intent = new Intent("request_permission_result_failed_user_canceled");
                intent.putExtra("resultCode", resultCode);
                sendBroadcast(intent.setPackage(getPackageName()));

            }
            finish();

        } else if (requestCode == 11) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {//此版本 还是 不同意  无法打开弹框 权限
                    //权限被拒绝
                    Intent intent = new Intent("request_permission_result_failed_user_canceled");
                    intent.putExtra("resultCode", resultCode);
                    sendBroadcast(intent.setPackage(getPackageName()));
                    finish();
                } else {

                    MediaProjectionManager mediaProjectionManager =
                            (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    // With overlay allowed, it chains into the consent request, whose result comes
                    // back as request 10 above. The full path is therefore 2, then 11, then 10.
                    startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 10);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This balances the registration in onCreate, which happens on every path, including the
        // early finish below Android 6.
        unregisterReceiver(MediaProjectionRecordManager.getInstance());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 2) {
            try {
                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the OR is 0 only when
                // every result is a grant. For example, {0,-1,0,0} gives -1. An empty grantResults
                // array also leaves sum at 0.
                int sum = 0;
                for (int res : grantResults) {
                    sum |= res;
                }
                if (sum == 0) {

                    // A null requestType throws here, and the catch below then finishes without
                    // reporting to flutterResult.
                    if (requestType.equals("2")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.canDrawOverlays(this)) {//如果用户  未在主界面 -手动 开启 权限
                                // This opens the overlay-permission page for this package, and the
                                // result returns as request 11.
                                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName())), 11);
                            } else {
                                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                                startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 10);
                            }
                        }
                    } else {
                        MediaProjectionRecordManager.getInstance().flutterResult.success(0);
                        finish();
                    }
                } else {
                    Log.d("wll===", "权限被拒绝");
                    // A -1 result tells the Flutter side that at least one permission was denied.
                    MediaProjectionRecordManager.getInstance().flutterResult.success(-1);
                    finish();
                }
            } catch (Exception e) {
                Log.d("wll===", "重复交互" + e.toString());
                finish();
            }
        }
    }
}
