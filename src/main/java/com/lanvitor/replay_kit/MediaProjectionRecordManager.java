/*
 * Links Flutter screen-recording requests to MediaProjectionService and the RTC engine's recorder.
 * onReceive stores the permission broadcast and returns 0, 1 or 2 through flutterResult.
 * handleRecordRequest then launches the service with that intent, or, once the service is running,
 * posts FloatingCaptureEvent over EventBus. stopRecordService posts StopRecorderEvent and stops
 * the service. serviceIntent is shared state that marks whether the service has been launched.
 * configureRecording registers this object as the engine's record callback, and onRecordFinish
 * passes the results to VideoUploadTask on the main thread.
 */
package com.lanvitor.replay_kit;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.lanvitor.replay_kit.internal.MediaProjectionService;
import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.rtc.entity.LVThumbnailImage;
import com.lanvitor.rtc.internal.listener.LVRecordFinishCallback;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import org.greenrobot.eventbus.EventBus;
import tortenia.ui.TorteNiaPlugin;
import tortenia.ui.VideoUploadTask;
import app.replay.permission.StopRecorderEvent;
import app.replay.permission.FloatingCaptureEvent;

import io.flutter.Log;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaProjectionRecordManager extends BroadcastReceiver implements LVRecordFinishCallback {

    /**
     * This static field holds the Context in the context field, which is why the lint warning is
     * suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    public static MediaProjectionRecordManager instance;
    public Context context;
    public Intent serviceIntent;
    public MethodChannel.Result flutterResult;
    public HashMap<String, Object> callbackParams;
    public String recordFileName;
    public int videoBitrate;
    public long startTime;
    public long endTime;
    public Intent receivedIntent;
    public int orientation;
    public MediaProjection mediaProjection;
    public int maxRecordSeconds = 3602;
    public boolean isMicOpen = true;
    public boolean ignoreStopClicks = false;

    /**
     * Created lazily under the class lock, so later calls return the same object.
     */
    public static MediaProjectionRecordManager getInstance() {
        if (instance == null) {
            synchronized (MediaProjectionRecordManager.class) {
                if (instance == null) {
                    instance = new MediaProjectionRecordManager();
                }
            }
        }
        return instance;
    }

    /**
     * Uses the first non-null external movies directory, which is normally primary storage, and
     * appends a fixed subfolder. Callers must create the folder themselves.
     */
    public static File getRecordDir(Context context) {
        String requestPath = Environment.DIRECTORY_MOVIES;
        List<String> paths = new ArrayList<>();
        for (File dir : context.getExternalFilesDirs(requestPath)) {
            if (dir != null) {
                paths.add(dir.getAbsolutePath());
            }
        }
        return new File(paths.get(0), "LPScreenshots");
    }

    /**
     * Both branches put the same extras in the intent. Only the launch call differs:
     * startForegroundService from Android Q (API 29) up, startService below. serviceIntent is kept
     * so that later stops and events can target the service.
     */
    public final void startRecordService(boolean start, int resultCode, Intent data, boolean isOpenCam,
            boolean isShowCam) {
        // 启动服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            serviceIntent = new Intent(context, MediaProjectionService.class);
            serviceIntent.putExtra("isStartRecording", start);
            serviceIntent.putExtra("code", resultCode);
            serviceIntent.putExtra("data", data);
            serviceIntent.putExtra("notificationIcon", 0);
            serviceIntent.putExtra("notificationText", "");
            serviceIntent.putExtra("isOpenCam", isOpenCam);
            serviceIntent.putExtra("isShowCam", isShowCam);
            context.startForegroundService(serviceIntent);
        } else {
            serviceIntent = new Intent(context, MediaProjectionService.class);
            serviceIntent.putExtra("isStartRecording", start);
            serviceIntent.putExtra("code", resultCode);
            serviceIntent.putExtra("data", data);
            serviceIntent.putExtra("notificationIcon", 0);
            serviceIntent.putExtra("notificationText", "");
            serviceIntent.putExtra("isOpenCam", isOpenCam);
            serviceIntent.putExtra("isShowCam", isShowCam);
            context.startService(serviceIntent);
        }
    }

    /**
     * mediaProjection is kept in the manager; only errorCode is returned to Flutter. Exceptions from
     * replying, such as a second reply on the same Result, are logged and not rethrown.
     */
    public final void invokeCallback(MediaProjection mediaProjection, int errorCode) {
        try {
            this.mediaProjection = mediaProjection;
            Log.d("LinkV", "[invokeCallback], errorCode " + errorCode);
            if (flutterResult != null) {
                Log.d("LinkV", "[invokeCallback], flutter result, errorCode " + errorCode);
                flutterResult.success(errorCode);
            }
        } catch (Exception e) {
            Log.d("LinkV", "[invokeCallback], errorCode " + e.toString());
        }
    }

    @Override
    public void didReceivePictureInPictureException(int code) {
        // Every code except 2 is forwarded to Flutter as didReceivePictureCode with a map such as
        // {code: 5}.
        if (code != 2) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("code", code);
            TorteNiaPlugin.instance.invokeFlutterMethod("didReceivePictureCode", map);
        }
    }

    public void handleRecordRequest(Context context, boolean isStartRecording, boolean isShowCam) {
        this.context = context;

        // A non-null serviceIntent means the service is already up, so a start request only posts
        // event type 1 instead of launching a second service.
        if (isStartRecording) {
            // 开始录制
            if (serviceIntent != null) {
                postStatusEvent(1);
            } else {
                // receivedIntent must already be set by onReceive, because it is used both for the
                // result code (100 if the extra is absent) and as the projection data.
                // isStartRecording is passed as isOpenCam.
                this.startRecordService(false, receivedIntent.getIntExtra("resultCode", 100), receivedIntent,
                        isStartRecording, isShowCam);
            }
        } else {
            // 停止录制
            postStatusEvent(0);
        }
    }

    public void postStatusEvent(int type) {
        // Events are dropped unless the service has been launched and not yet stopped.
        if (serviceIntent != null)
            EventBus.getDefault().post(new FloatingCaptureEvent(type));
    }

    public void configureRecording(String videoSettingsUrl, String token, String streamId, Context context) {
        File recordDir = getRecordDir(context);
        recordDir.mkdirs();
        if (!videoSettingsUrl.contains("https")) {
            videoSettingsUrl = videoSettingsUrl.replace("http", "https");
        }
        Log.d("打印请求", videoSettingsUrl + "------");
        LVRTCEngine.getInstance(context).setRecordConfig(videoSettingsUrl + "v1/utils/presign",
                token, getRecordDir(context).getAbsolutePath(), streamId, this);
    }

    public void stopRecordService(Context context) {
        // The null guard makes a repeated stop do nothing. Clearing serviceIntent lets the next
        // start request launch the service again.
        if (serviceIntent != null) {
            EventBus.getDefault().post(new StopRecorderEvent());
            context.stopService(serviceIntent);
            serviceIntent = null;
            mediaProjection = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
        String action = intent.getAction();
        // Returning here keeps any earlier receivedIntent, because intents without an action are
        // ignored.
        if (action == null) {
            return;
        }
        receivedIntent = intent;
        // 根据权限申请结果回调
        switch (action) {
            // Each of the three actions maps to one code. Any other action still replaces
            // receivedIntent but sends no reply to Flutter.
            case "request_permission_result_succeeded":
                this.invokeCallback(null, 0);
                break;
            case "request_permission_result_failed_user_canceled":
                this.invokeCallback(null, 1);
                break;
            case "request_permission_result_failed_system_version_too_low":
                this.invokeCallback(null, 2);
                break;
        }
    }

    @Override
    public void onRecordFinish(int error, int duration, long size, String recordID, String recordURL,
            LVThumbnailImage[] thumbnailImages) {
        // Posting to the main looper makes the upload task run on the main thread, whatever thread
        // the engine reports from.
        new Handler(Looper.getMainLooper()).post(new VideoUploadTask(TorteNiaPlugin.instance, recordURL, duration,
                recordID, error, thumbnailImages, size));

    }

    @Override
    public void onUploadPersent(String recordId, int uploadProgress) {
        // Progress is only logged; nothing is forwarded to Flutter.
        Log.d("LinkV", "onUploadPersent task:" + recordId + " persent:" + uploadProgress);
    }

    @Override
    public void didReceivePictureInPictureMessage(String message, boolean enabled) {}

}
