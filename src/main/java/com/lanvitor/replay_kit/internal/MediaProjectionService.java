package com.lanvitor.replay_kit.internal;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.lanvitor.replay_kit.MediaProjectionRecordManager;
import com.lanvitor.replay_kit.R;
import com.lanvitor.replay_kit.ScreenRecorder;
import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.rtc.entity.LVAVConfig;
import com.lanvitor.rtc.render.LVDisplayView;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import androidx.core.app.NotificationCompat;

import tortenia.ui.TorteNiaPlugin;
import app.replay.permission.StartCapturingEvent;
import app.replay.permission.StopRecorderEvent;
import app.replay.permission.FloatingCaptureEvent;

import io.flutter.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaProjectionService extends Service {
    /**
     * Sending a broadcast with this action while recording reaches mStopActionReceiver, which
     * calls stopRecorder; that receiver is registered only inside startCapturing.
     */
    public static final String ACTION_STOP = "BuildConfig.APPLICATION_ID.action.STOP";
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private FrameLayout frameLayout;
    /**
     * True while a recording runs. It decides whether button 103 stops or starts, and which record
     * icon and label the notification shows.
     */
    private boolean isRecordOpen = false;
    /**
     * Decides whether button 102 closes or opens the floating preview; startFloatingCapture and
     * stopFloatingCapture set it once they succeed.
     */
    private boolean isCamOpen = false;
    /**
     * When false, createNotificationChannel hides both the mic and camera toggles in the
     * notification.
     */
    private boolean isShowCam = true;
    /**
     * These two flags follow the wired-headset and Bluetooth-headset broadcasts handled by
     * ButtonBroadcastReceiver.
     */
    private boolean isHeadsetOn = false;
    private boolean isBluetoothOn = false;
    //旋转角度
    public int mRotate = 0;
    /**
     * -1 means unset. initScreenRecorder fills it from the manager's orientation or from the current
     * rotation, and stopRecorder resets it to -1.
     */
    public int mFirstRotate = -1;
    //当前屏幕的宽度
    private int oldScreanWidth = 0;
    //当前屏幕的高度
    private int oldScreanHeight = 0;
    //当前屏幕的状态
    private int oldScreanOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Passed to switchCamera each time the preview opens.
     */
    private LVConstants.LVRTCCameraPosition cameraPosition = LVConstants.LVRTCCameraPosition.FRONT;
    /**
     * Inflated once in initWindowsManager and reused for every preview. A null getWindowToken()
     * means it is not currently attached to the window manager.
     */
    private View displayView;
    /**
     * The notification's seconds counter; startTimer assigns both fields and stopTimer cancels
     * them.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Non-null exactly while a recording session exists. initScreenRecorder creates it and
     * stopRecorder nulls it, and onDestroy and onConfigurationChanged branch on it.
     */
    private ScreenRecorder mScreenRecorder;
    private LVDisplayView localPreview;
    public LVRTCEngine mRtcEngine;
    public LVAVConfig mAVConfig;
    /**
     * remoteViews is the notification's content view. Calls such as setInt only record a change,
     * which appears on screen once updataView reposts notification, so every edit here is followed
     * by updataView.
     */
    Notification notification;
    RemoteViews remoteViews;
    /**
     * The one registered ButtonBroadcastReceiver, kept so that it can be unregistered before it is
     * replaced and again in onDestroy.
     */
    private ButtonBroadcastReceiver receiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId);
        // A null intent makes the first getBooleanExtra throw a NullPointerException, which is
        // caught below. In that case no notification or receiver is created.
        try {
            isRecordOpen = intent.getBooleanExtra("isStartRecording", false);
            int code = intent.getIntExtra("code", -1);
            Intent data = intent.getParcelableExtra("data");
            isCamOpen = intent.getBooleanExtra("isOpenCam", false);
            isShowCam = intent.getBooleanExtra("isShowCam", true);
            // Runs before startCapturing because startTimer returns early while remoteViews is
            // null, and updataView needs a built notification for startForeground.
            createNotificationChannel();

            if (isRecordOpen) {
                startCapturing(code, data);
            }
            if (isCamOpen) {
                startFloatingCapture();
            }
        } catch (Exception e) {
            android.util.Log.e("svc", "on start service" + e);
            e.printStackTrace();
        }
        // Returns the default Service result; the service keeps no extra restart policy of its
        // own.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started, never bound, so binding clients get no interface.
        return null;
    }

    /**
     * Registered on the MediaProjection in startCapturing; its onStop only prints and leaves all
     * service state as it is.
     */
    private final MediaProjection.Callback mProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            System.out.println("\u76d1\u542c\u7ed3\u675f");
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any start command, so layoutParams and displayView exist when
        // startFloatingCapture reads them. EventBus.getDefault().register(this) is undone by
        // EventBus.getDefault().unregister(this) in onDestroy.
        mRtcEngine = LVRTCEngine.getInstance(this);
        EventBus.getDefault().register(this);
        initWindowsManager();
    }

    // Handles the notification buttons and headset / Bluetooth headset state changes
    public class ButtonBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // Intermediate states such as connecting or disconnecting match neither branch, so
                // isBluetoothOn keeps its last value.
                int connectionStatus = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                if (BluetoothHeadset.STATE_CONNECTED == connectionStatus) {
                    isBluetoothOn = true;
                } else if (connectionStatus == BluetoothHeadset.STATE_DISCONNECTED) {
                    isBluetoothOn = false;
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                int headsetState = intent.getIntExtra("state", 0); // 0: unplugged, 1: plugged in
                if (headsetState == 1) {
                    isHeadsetOn = true;

                } else if (headsetState == 0) {
                    isHeadsetOn = false;
                }
            } else if (action.equals("ACTION_BUTTON")) {
                // A missing id reads as 0, which falls through to the default branch and only
                // logs.
                int buttonId = intent.getIntExtra("INTENT_BUTTONID_TAG", 0);
                switch (buttonId) {
                    case 100:
                        deleteVideoClick();
                        break;
                    case 101:
                        // The mic toggle reads the manager's shared isMicOpen rather than a field
                        // of the service, so a change made on the Flutter side is seen here.
                        if (MediaProjectionRecordManager.getInstance().isMicOpen) {
                            stopMicClick();
                        } else {
                            startMicClick();
                        }
                        break;
                    case 102:
                        if (isCamOpen) {
                            stopFloatingCapture();
                        } else {
                            startFloatingCapture();
                        }
                        break;
                    case 103:
                        // Starting only sends a request through startRecordingClick; capture
                        // actually begins when a StartCapturingEvent arrives.
                        if (isRecordOpen) {
                            stopRecordingClick();
                        } else {
                            startRecordingClick();
                        }
                        break;
                    case 104:
                        // Id 104 only syncs the mic icon with the manager's current flag and
                        // reposts the notification; no mic state changes here.
                        if (MediaProjectionRecordManager.getInstance().isMicOpen) {
                            if (remoteViews != null) {
                                remoteViews.setInt(R.id.img_mic_icon, "setBackgroundResource", R.mipmap.miccamera);
                            }
                        } else {
                            if (remoteViews != null) {
                                remoteViews.setInt(R.id.img_mic_icon, "setBackgroundResource", R.mipmap.nomiccamera);
                            }
                        }
                        updataView();
                        break;
                    default:
                        android.util.Log.d("REC====", "default");
                        break;
                }
            }
        }
    }

    /**
     * Builds the notification, registers the button and headset receiver, creates the O+ channel
     * and posts the notification through updataView. Each call replaces the receiver that an
     * earlier call registered.
     */
    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        remoteViews = new RemoteViews(getPackageName(), R.layout.layout_nitification);
        // Unregistering first stops repeated start commands from stacking receivers, which would
        // otherwise handle each click several times.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        receiver = new ButtonBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_BUTTON");
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        registerAppReceiver(receiver, filter);
        // Delete button
        Intent delete = new Intent("ACTION_BUTTON");
        delete.putExtra("INTENT_BUTTONID_TAG", 100);
        // Each button uses its own request code (100 to 103) because PendingIntent matching
        // ignores extras. With a shared code the four intents would collapse into one
        // PendingIntent carrying a single button id.
        PendingIntent btn_clear;
        // PendingIntent.FLAG_IMMUTABLE exists from API 23. Older versions fall back to
        // FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PushAutoTrackHelper.hookIntentGetBroadcast(this, 100, delete, PendingIntent.FLAG_IMMUTABLE);
            btn_clear = PendingIntent.getBroadcast(this, 100, delete, PendingIntent.FLAG_IMMUTABLE);
            PushAutoTrackHelper.hookPendingIntentGetBroadcast(btn_clear, this, 100, delete, PendingIntent.FLAG_IMMUTABLE);
        } else {
            PushAutoTrackHelper.hookIntentGetBroadcast(this, 100, delete, PendingIntent.FLAG_UPDATE_CURRENT);
            btn_clear = PendingIntent.getBroadcast(this, 100, delete, PendingIntent.FLAG_UPDATE_CURRENT);
            PushAutoTrackHelper.hookPendingIntentGetBroadcast(btn_clear, this, 100, delete, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        remoteViews.setOnClickPendingIntent(R.id.img_delete, btn_clear);

        // Microphone toggle
        Intent audio = new Intent("ACTION_BUTTON");
        audio.putExtra("INTENT_BUTTONID_TAG", 101);
        PendingIntent btn_audio;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PushAutoTrackHelper.hookIntentGetBroadcast(this, 101, audio, PendingIntent.FLAG_IMMUTABLE);
            btn_audio = PendingIntent.getBroadcast(this, 101, audio, PendingIntent.FLAG_IMMUTABLE);
            PushAutoTrackHelper.hookPendingIntentGetBroadcast(btn_audio, this, 101, audio, PendingIntent.FLAG_IMMUTABLE);
        } else {
            PushAutoTrackHelper.hookIntentGetBroadcast(this, 101, audio, PendingIntent.FLAG_UPDATE_CURRENT);
            btn_audio = PendingIntent.getBroadcast(this, 101, audio, PendingIntent.FLAG_UPDATE_CURRENT);
            PushAutoTrackHelper.hookPendingIntentGetBroadcast(btn_audio, this, 101, audio, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        remoteViews.setOnClickPendingIntent(R.id.ll_mic_off_on, btn_audio);
        if (MediaProjectionRecordManager.getInstance().isMicOpen) {
            remoteViews.setInt(R.id.img_mic_icon, "setBackgroundResource", R.mipmap.miccamera);
        } else {
            remoteViews.setInt(R.id.img_mic_icon, "setBackgroundResource", R.mipmap.nomiccamera);
        }
        if (isShowCam) {
            remoteViews.setInt(R.id.ll_mic_off_on, "setVisibility", View.VISIBLE);
        } else {
            remoteViews.setInt(R.id.ll_mic_off_on, "setVisibility", View.GONE);
        }

        // Camera toggle
        Intent video = new Intent("ACTION_BUTTON");
        video.putExtra("INTENT_BUTTONID_TAG", 102);
        PendingIntent btn_video;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PushAutoTrackHelper.hookIntentGetBroadcast(this, 102, video, PendingIntent.FLAG_IMMUTABLE);
            btn_video = PendingIntent.getBroadcast(this, 102, video, PendingIntent.FLAG_IMMUTABLE);
            PushAutoTrackHelper.hookPendingIntentGetBroadcast(btn_video, this, 102, video, PendingIntent.FLAG_IMMUTABLE);
        } else {
            PushAutoTrackHelper.hookIntentGetBroadcast(this, 102, video, PendingIntent.FLAG_UPDATE_CURRENT);
            btn_video = PendingIntent.getBroadcast(this, 102, video, PendingIntent.FLAG_UPDATE_CURRENT);
            PushAutoTrackHelper.hookPendingIntentGetBroadcast(btn_video, this, 102, video, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        remoteViews.setOnClickPendingIntent(R.id.ll_cam_off_on, btn_video);
        if (isCamOpen) {
            remoteViews.setInt(R.id.img_cam_icon, "setBackgroundResource", R.mipmap.opencamera);
        } else {
            remoteViews.setInt(R.id.img_cam_icon, "setBackgroundResource", R.mipmap.closecamera);
        }
        if (isShowCam) {
            remoteViews.setInt(R.id.ll_cam_off_on, "setVisibility", View.VISIBLE);
        } else {
            remoteViews.setInt(R.id.ll_cam_off_on, "setVisibility", View.GONE);
        }

        // Start / stop recording
        Intent start = new Intent("ACTION_BUTTON");
        start.putExtra("INTENT_BUTTONID_TAG", 103);
        PendingIntent btn_start;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PushAutoTrackHelper.hookIntentGetBroadcast(this, 103, start, PendingIntent.FLAG_IMMUTABLE);
            btn_start = PendingIntent.getBroadcast(this, 103, start, PendingIntent.FLAG_IMMUTABLE);
            PushAutoTrackHelper.hookPendingIntentGetBroadcast(btn_start, this, 103, start, PendingIntent.FLAG_IMMUTABLE);
        } else {
            PushAutoTrackHelper.hookIntentGetBroadcast(this, 103, start, PendingIntent.FLAG_UPDATE_CURRENT);
            btn_start = PendingIntent.getBroadcast(this, 103, start, PendingIntent.FLAG_UPDATE_CURRENT);
            PushAutoTrackHelper.hookPendingIntentGetBroadcast(btn_start, this, 103, start, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        remoteViews.setOnClickPendingIntent(R.id.ll_stop, btn_start);
        if (isRecordOpen) {
            remoteViews.setInt(R.id.img_record_icon, "setBackgroundResource", R.mipmap.paste);
            remoteViews.setTextViewText(R.id.img_record_text, getResources().getText(R.string.recording_stop));
        } else {
            remoteViews.setInt(R.id.img_record_icon, "setBackgroundResource", R.mipmap.start);
            remoteViews.setTextViewText(R.id.img_record_text, getResources().getText(R.string.recording_start));
        }
        // The builder starts without a channel id; one is set only on API 26 and above, where
        // channels exist.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), null);
        builder.setContent(remoteViews);
        builder.setSmallIcon(R.mipmap.logo);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);
        builder.setLargeIcon(bitmap);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("MediaProjectionCreatorChannel");
            NotificationChannel notificationChannel = new NotificationChannel(
                    "MediaProjectionCreatorChannel", "MediaProjectionCreatorChannelName", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Creating a channel that already exists is allowed on every call; the system keeps
            // the existing channel's user-visible settings.
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The defaults start as DEFAULT_SOUND, and TimerUpdateRunnable overwrites them after the
        // second tick. FLAG_ONGOING_EVENT keeps the notification from being swiped away.
        notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // The first updataView call moves the service into the foreground with this notification.
        updataView();
    }

    private void registerAppReceiver(BroadcastReceiver broadcastReceiver, IntentFilter filter) {
        // Context.RECEIVER_NOT_EXPORTED exists from API 33, so older versions use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }
    }

    /**
     * Sends event 0 only; no recording, camera or notification state changes here.
     */
    private void deleteVideoClick() {
        TorteNiaPlugin.instance.sendRecordingEvent(0);
    }

    private void startMicClick() {
        try {
            if (remoteViews != null) {
                remoteViews.setInt(R.id.img_mic_icon, "setBackgroundResource", R.mipmap.miccamera);
            }
            MediaProjectionRecordManager.getInstance().isMicOpen = true;
            // The engine's audio is toggled only during a recording. Otherwise only the manager
            // flag changes, and startCapturing reads that flag when the next recording begins.
            if (isRecordOpen) {
                mRtcEngine.startAudioRecording();
            }
            updataView();
            // Any exception in this block is swallowed, so the steps that ran before it stay
            // applied.
            TorteNiaPlugin.instance.notifyMicOpenChanged(MediaProjectionRecordManager.getInstance().isMicOpen);
        } catch (Exception e) {

        }
    }

    private void stopMicClick() {
        try {
            if (remoteViews != null) {
                remoteViews.setInt(R.id.img_mic_icon, "setBackgroundResource", R.mipmap.nomiccamera);
            }
            MediaProjectionRecordManager.getInstance().isMicOpen = false;
            if (isRecordOpen) {
                mRtcEngine.stopAudioRecording();
            }
            updataView();
            TorteNiaPlugin.instance.notifyMicOpenChanged(MediaProjectionRecordManager.getInstance().isMicOpen);
        } catch (Exception e) {

        }
    }

    private void startFloatingCapture() {
        try {
            // Each open resets the window to the top right even after an earlier drag; for
            // example, a screen 1080 pixels wide puts it at x 980, y 100.
            layoutParams.x = getResources().getDisplayMetrics().widthPixels - 100;
            layoutParams.y = 100;
            mRtcEngine.switchCamera(cameraPosition);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            frameLayout.setLayoutParams(params);

            // A new preview view is built on every open, drawn as a circle inside frameLayout and
            // placed on top of other media surfaces.
            localPreview = new LVDisplayView()
                    .setUid("userId")
                    .isLocalPreviewView(true)
                    .drawCircle(true)
                    .setLayoutContainer(frameLayout).isZOrderMediaOverlay(true);
            mRtcEngine.addDisplayView(this, localPreview);
            mRtcEngine.startCapture(false);
            // Show the floating preview window only once
            if (displayView.getWindowToken() == null) {
                // Without overlay permission on API 23 and above, the window is not added, but the
                // camera still starts and isCamOpen still becomes true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(this)) {
                        windowManager.addView(displayView, layoutParams);
                    }
                } else {
                    windowManager.addView(displayView, layoutParams);
                }
            }
            if (remoteViews != null) {
                remoteViews.setInt(R.id.img_cam_icon, "setBackgroundResource", R.mipmap.opencamera);
            }

            // These updates are reached only when nothing above threw; an exception leaves
            // isCamOpen and the icon unchanged.
            isCamOpen = true;
            TorteNiaPlugin.instance.sendRecordingEvent(10);
            updataView();
        } catch (Exception e) {
            android.util.Log.d("\u3010rec\u3011", "\u6253\u5f00\u60ac\u6d6e\u7a97" + e.toString());
        }
    }

    /**
     * Clears the stop-click guard so that a stop can follow right away, then sends event 4.
     * isRecordOpen is set later, by the StartCapturingEvent handler.
     */
    private void startRecordingClick() {
        try {
            MediaProjectionRecordManager.getInstance().ignoreStopClicks = false;
            TorteNiaPlugin.instance.sendRecordingEvent(4);
        } catch (Exception e) {
            android.util.Log.d("\u3010rec\u3011", "\u5f00\u59cb\u5f55\u5236\u63a8\u6d41" + e.toString());
        }
    }

    private void stopFloatingCapture() {
        // Called from stopRecorder and onDestroy as well as the button. The token check lets it
        // run when the window is already detached.
        try {
            if (mRtcEngine != null) {
                mRtcEngine.stopCapture();
                mRtcEngine.removeDisplayView(localPreview);
            }

            if (windowManager != null) {
                if (displayView.getWindowToken() != null) {
                    windowManager.removeView(displayView);
                }
            }
            if (remoteViews != null) {
                remoteViews.setInt(R.id.img_cam_icon, "setBackgroundResource", R.mipmap.closecamera);
            }
            isCamOpen = false;
            TorteNiaPlugin.instance.sendRecordingEvent(11);
            updataView();
        } catch (Exception e) {
            android.util.Log.d("\u3010rec\u3011", "\u5173\u95ed\u60ac\u6d6e\u7a97" + e.toString());
        }
    }

    /**
     * ignoreStopClicks stays true for three seconds after a stop click, so repeated clicks return
     * early. The recorder itself is not stopped here; only event 1 is sent
     * and the camera window is closed.
     */
    private void stopRecordingClick() {
        try {
            if (MediaProjectionRecordManager.getInstance().ignoreStopClicks) {
                android.util.Log.d("REC====", "\u70b9\u51fb\u4e86\u591a\u6b21");
                return;
            } else {
                android.util.Log.d("REC====", "\u505c\u6b62");
                MediaProjectionRecordManager.getInstance().ignoreStopClicks = true;
                TorteNiaPlugin.instance.sendRecordingEvent(1);
                if (mRtcEngine != null) {
                    mRtcEngine.stopCapture();
                }
                if (windowManager != null) {
                    if (displayView.getWindowToken() != null) {
                        windowManager.removeView(displayView);
                    }
                }
                if (remoteViews != null) {
                    remoteViews.setInt(R.id.img_record_icon, "setBackgroundResource", R.mipmap.start);
                    remoteViews.setTextViewText(R.id.img_record_text, getResources().getText(R.string.recording_start));
                }
                isRecordOpen = false;
                stopTimer();
                updataView();
                // This local Timer is separate from the timer field, so stopTimer does not cancel
                // it; the task cancels its own timer after it runs once.
                Timer timer = new Timer();
                // Ignore repeated stop clicks for three seconds
                final TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        MediaProjectionRecordManager.getInstance().ignoreStopClicks = false;
                        android.util.Log.d("REC====", "\u8ba1\u65f6\u4efb\u52a1");
                        timer.cancel();
                    }
                };
                timer.schedule(timerTask, 3000L);
            }

        } catch (Exception e) {
            android.util.Log.d("\u3010rec\u3011", "\u505c\u6b62\u5f55\u5236\u63a8\u6d41" + e.toString());
            // A failure clears the guard so that the next stop click is not ignored.
            MediaProjectionRecordManager.getInstance().ignoreStopClicks = false;
        }
    }

    private void initWindowsManager() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // API 26 and above require TYPE_APPLICATION_OVERLAY for app overlay windows; older
        // versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // The window takes no key focus, and touches outside it pass to the windows behind.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // The window is a square 40% of the shorter screen side; for example, 1080 by 2400 gives
        // 432 by 432.
        layoutParams.width = (int) (Math.min(this.getResources().getDisplayMetrics().widthPixels, this.getResources().getDisplayMetrics().heightPixels) * 0.4);
        layoutParams.height = layoutParams.width;
        layoutParams.x = getResources().getDisplayMetrics().widthPixels - 100;
        layoutParams.y = 100;
        // Inflated with a null parent because the window manager, not a view tree, becomes its
        // parent.
        displayView = LayoutInflater.from(this).inflate(R.layout.video_display, null);
        displayView.setOnTouchListener(new FloatingTouchListener());
        frameLayout = displayView.findViewById(R.id.video_frameLayout);
    }

    private boolean startCapturing(int code, Intent data) {
        android.util.Log.e("svc", "startCapturing");
        final File dir = getSavingDir(this);
        // If the folder is missing and cannot be created, nothing starts: no stop receiver,
        // recorder or timer.
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        registerAppReceiver(mStopActionReceiver, new IntentFilter(ACTION_STOP));
        // Must precede startRecord because it creates mScreenRecorder and pushes the encode sizes
        // to the engine.
        initScreenRecorder(this);
        // Seconds since the epoch. stopRecorder stores the stop moment in endTime the same
        // way.
        MediaProjectionRecordManager.getInstance().startTime = System.currentTimeMillis() / 1000;
        mScreenRecorder.startRecord(this, code, data);
        // new Handler() binds to the calling thread's looper. Both callers here, onStartCommand
        // and the MAIN-mode event handler, run on the main thread.
        mScreenRecorder.mMediaProjection.registerCallback(mProjectionCallback, new Handler());

        MediaProjectionRecordManager.getInstance().invokeCallback(mScreenRecorder.mMediaProjection, 0);
        getSavingDir(this).mkdirs();

        // The manager's callbackParams must hold a "data" map with both path prefixes and an
        // Integer screenshot_interval. A missing interval throws a NullPointerException on
        // unboxing.
        final HashMap<String, Object> data2 = (HashMap<String, Object>) MediaProjectionRecordManager.getInstance().callbackParams.get("data");
        String videoPathPrefix = (String) data2.get("video_path_pfx");
        String imagePathPrefix = (String) data2.get("image_path_pfx");
        int screenshotInterval = (Integer) data2.get("screenshot_interval");

        // Uses the mic flag as it stands at start; later toggles go through startMicClick and
        // stopMicClick.
        if (MediaProjectionRecordManager.getInstance().isMicOpen) {
            mRtcEngine.startAudioRecording();
        }
        boolean isAndroidQ = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;
        mRtcEngine.startRecorder(MediaProjectionRecordManager.getInstance().recordFileName, videoPathPrefix, imagePathPrefix, screenshotInterval, LVConstants.LVRecordType.AUDIO_AND_VIDEO, isAndroidQ);
        // The counter starts only after the engine recorder, so the notification time tracks the
        // recording.
        startTimer();
        return true;
    }

    private final BroadcastReceiver mStopActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            if (ACTION_STOP.equals(intent.getAction())) {
                stopRecorder();
            }
        }
    };

    public void stopRecorder() {
        // Unregistering a receiver that is not registered throws, which happens when stopRecorder
        // runs twice or without a started capture; the catch only logs it.
        try {
            unregisterReceiver(mStopActionReceiver);
        } catch (Exception e) {
            android.util.Log.d("\u3010rec\u3011\u9519\u8bef\uff1a", e.toString());
        }
        // endTime and the engine stop apply only when a session exists, so a repeated call leaves
        // the earlier endTime in place.
        if (mScreenRecorder != null) {
            MediaProjectionRecordManager.getInstance().endTime = System.currentTimeMillis() / 1000;
            mRtcEngine.stopRecorder();
            if (MediaProjectionRecordManager.getInstance().isMicOpen) {
                mRtcEngine.stopAudioRecording();
            }
        }
        if (mScreenRecorder != null) {
            mScreenRecorder.stopRecord();
            mScreenRecorder = null;
        }
        // The count stops and the notification offers to start again, as after a stop click.
        isRecordOpen = false;
        stopTimer();
        if (remoteViews != null) {
            remoteViews.setInt(R.id.img_record_icon, "setBackgroundResource", R.mipmap.start);
            remoteViews.setTextViewText(R.id.img_record_text, getResources().getText(R.string.recording_start));
        }
        // Closing the preview here is why onDestroy does not call stopFloatingCapture again after
        // stopRecorder.
        stopFloatingCapture();
        // Clears the rotation so the next initScreenRecorder takes it again from the manager or
        // the display.
        mFirstRotate = -1;
        // Passes the plugin's baseUrl, token and userId back to the manager so that it is set up
        // for the next recording.
        MediaProjectionRecordManager.getInstance().configureRecording(TorteNiaPlugin.instance.baseUrl, TorteNiaPlugin.instance.token, TorteNiaPlugin.instance.userId, this);
    }

    private static File getSavingDir(Context context) {
        // Uses the first app-specific Movies directory; if every entry is unavailable the list is
        // empty and get(0) throws an IndexOutOfBoundsException.
        final String documentsDirectory =
                getPathProviderExternalStorageDirectories(context, Environment.DIRECTORY_MOVIES).get(0);
        return new File(documentsDirectory, "LPScreenshots");
    }

    private static List<String> getPathProviderExternalStorageDirectories(Context context, String type) {
        final List<File> files = new ArrayList<>();
        // getExternalFilesDirs can return null entries for storage that is not mounted, so the
        // loop below drops them.
        files.addAll(Arrays.asList(context.getExternalFilesDirs(type)));
        final List<String> results = new ArrayList<>();
        for (File file : files) {
            if (file != null) {
                results.add(file.getAbsolutePath());
            }
        }
        return results;
    }

    private void initScreenRecorder(Context mContext) {
        mRtcEngine = LVRTCEngine.getInstance(this);
        // The 720P profile is only a base; the encode and capture sizes below replace its
        // dimensions.
        mAVConfig = new LVAVConfig(LVAVConfig.PROFILE_720P);
        Display display = windowManager.getDefaultDisplay();

        Point point = new Point();
        display.getRealSize(point);

        int nowHight = point.y;
        int nowWidth = point.x;

        int minSide = Math.min(nowWidth, nowHight);
        // The longer side is 1280, the shorter side is scaled and rounded down to a multiple of 8
        int fixOutputHight = 1280;
        int scaledSide = minSide * 1280 / Math.max(nowWidth, nowHight) / 8;
        int fixOutputWidth;
        // The longer side becomes 1280 and the shorter side is scaled, then rounded down to a
        // multiple of 8. A 1080 by 2400 portrait screen gives 1080 * 1280 / 2400 = 576, then 576 /
        // 8 * 8 = 576, so 576 wide by 1280 high; a landscape 2400 by 1080 screen gives 1280 by
        // 576.
        if (nowWidth > nowHight) {
            fixOutputHight = 8 * (Math.min(nowWidth, nowHight) * 1280 / Math.max(nowWidth, nowHight) / 8);
            fixOutputWidth = 1280;
        } else {
            fixOutputWidth = 8 * (Math.min(nowWidth, nowHight) * 1280 / Math.max(nowWidth, nowHight) / 8);
        }

        Log.d("\u5bbd\u9ad8\u8f6c\u4e4b\u540e", "hight ====" + fixOutputHight);
        Log.d("\u5bbd\u9ad8\u8f6c\u4e4b\u540e", "width ====" + fixOutputWidth);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int sHight = dm.heightPixels;
        int sWidth = dm.widthPixels;
        Log.d("\u5bbd\u9ad8\u8f6c\u4e4b\u524d", "sHight ====" + sHight);
        Log.d("\u5bbd\u9ad8\u8f6c\u4e4b\u524d", "sWidth ====" + sWidth);

        // Encode and capture sizes are set to the same values, so the engine does no scaling
        // between them.
        mAVConfig.setVideoEncodeHeight(fixOutputHight);
        mAVConfig.setVideoEncodeWidth(fixOutputWidth);

        mAVConfig.setVideoCaptureHeight(fixOutputHight);
        mAVConfig.setVideoCaptureWidth(fixOutputWidth);

        // The bitrate comes from the manager instead of the 720P profile.
        mAVConfig.setVideoTargetBitrate(MediaProjectionRecordManager.getInstance().videoBitrate);

        mRtcEngine.setAVConfig(mAVConfig);

        // getRotation returns 0 to 3. A manager orientation of -1 means the first rotation follows the
        // display's current one.
        mRotate = display.getRotation();
        mFirstRotate = MediaProjectionRecordManager.getInstance().orientation;
        if (mFirstRotate == -1) {
            mFirstRotate = mRotate;
        }

        android.util.Log.e("svc", "on create recording");
        // The recorder gets the computed width and height, and its callback overrides nothing.
        mScreenRecorder = new ScreenRecorder(fixOutputWidth, fixOutputHight);
        mScreenRecorder.setScreenRecorderCallback(new ScreenRecorder.Callback() {
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        int rotate = windowManager.getDefaultDisplay().getRotation();
        // Returns early when size and orientation are unchanged and either the rotation is the
        // same or mRotate - rotate leaves 1 when taken mod 2. Java's % keeps the sign: from 1 to 0
        // gives 1 and returns, but from 0 to 1 gives -1 and falls through.
        if (width == oldScreanWidth && height == oldScreanHeight
                && oldScreanOrientation == newConfig.orientation) {
            if (mRotate == rotate || (mRotate - rotate) % 2 == 1) {
                return;
            }
        }
        oldScreanWidth = width;
        oldScreanHeight = height;
        oldScreanOrientation = newConfig.orientation;
        if (mScreenRecorder != null) {

            // The recorder gets the raw display pixels, not the 1280-based encode size from
            // initScreenRecorder.
            mScreenRecorder.onSizeChanged(width, height);
        }
        mRotate = rotate;
        android.util.Log.d("MediaProjectionService", "onConfigurationChanged " + newConfig.orientation + " w:" + width + " h:" + height + " rotate:" + mRotate);
    }

    // Lets the floating preview window be dragged around
    public class FloatingTouchListener implements View.OnTouchListener {
        /**
         * Raw screen coordinates of the last touch, so each move adds only the finger's travel
         * since the previous event.
         */
        public int lastRawX;
        public int lastRawY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastRawX = (int) event.getRawX();
                    lastRawY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int rawX = (int) event.getRawX();
                    int rawY = (int) event.getRawY();
                    int deltaX = rawX - lastRawX;
                    int deltaY = rawY - lastRawY;
                    lastRawX = rawX;
                    lastRawY = rawY;
                    // For example, a down at (500, 800) followed by a move to (520, 790) shifts
                    // the window by 20 right and 10 up.
                    layoutParams.x += deltaX;
                    layoutParams.y += deltaY;
                    windowManager.updateViewLayout(v, layoutParams);
                    break;
                default:
                    break;
            }
            // Returning true consumes every event, which keeps the move events coming after the
            // down.
            return true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A recording still running is released with the service; stopRecorder closes the camera
        // too.
        if (mScreenRecorder != null) {
            stopRecorder();
        } else {
            stopFloatingCapture();
        }
        // Passing true also removes the foreground notification.
        stopForeground(true);
        // A start with no intent never created the receiver.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // Matches the register call in onCreate; a later post would otherwise reach a destroyed
        // service.
        EventBus.getDefault().unregister(this);
        stopTimer();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app's task away stops the service, which then runs onDestroy and its
        // cleanup.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    final String getStringTime(int cnt) {
        // Splits a count of seconds into hours, minutes and seconds; for example, 3725 gives
        // 01:02:05.
        int hour = cnt / 3600;
        int min = cnt % 3600 / 60;
        int second = cnt % 3600 % 60;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", hour, min, second);
    }

    /**
     * Without remoteViews there is nothing to update, so no timer starts. Each call makes a new
     * TimerTickTask, so the count restarts at 0; the first tick runs at once and later ones follow
     * every second.
     */
    public void startTimer() {
        if (remoteViews == null) {
            return;
        }
        timer = new Timer();
        timerTask = new TimerTickTask(this);
        timer.schedule(timerTask, 0, 1000);
    }

    public void stopTimer() {
        // The null check covers a stop before any start. The fields are not cleared, so a second
        // call only cancels again.
        if (timerTask != null) {
            timerTask.cancel();
            timer.cancel();
        }
    }

    final void updataView() {
        // Notification id 1 is reused on every call, so each call replaces the same notification.
        // API 29 and above also declare the media projection service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);

        } else {
            startForeground(1, notification);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBusMessage(StartCapturingEvent event) {
        startCapturing(MediaProjectionRecordManager.getInstance().receivedIntent.getIntExtra("resultCode", 100), MediaProjectionRecordManager.getInstance().receivedIntent);
        try {
            if (remoteViews != null) {
                remoteViews.setInt(R.id.img_record_icon, "setBackgroundResource", R.mipmap.paste);
                remoteViews.setTextViewText(R.id.img_record_text, getResources().getText(R.string.recording_stop));
            }

            isRecordOpen = true;
            updataView();
        } catch (Exception e) {

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBusMessage(StopRecorderEvent e) {
        stopRecorder();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBusMessage(FloatingCaptureEvent e) {
        if (e.code == 0) {
            stopFloatingCapture();
        } else {
            startFloatingCapture();
        }
    }
}
