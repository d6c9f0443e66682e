/*
 * Bridges Flutter to the native screen-recording manager and the RTC engine. Calls arrive on the
 * "replay_kit_launcher" method channel and are dispatched by name in onMethodCall. Most branches
 * forward arguments to the shared MediaProjectionRecordManager singleton or the engine instance,
 * or post EventBus events. Native-to-Dart notices go out on the "replay_kit_message" JSON channel
 * as {method, arguments} maps. onAttachedToEngine must run first, because it sets the static
 * instance, both channels and the application context that most branches use. Some calls answer at
 * once, while others park their result in the manager's flutterResult so that a later step, such
 * as a permission dialog, can answer it.
 */
package tortenia.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.lanvitor.replay_kit.DialogActivity;
import com.lanvitor.replay_kit.MediaProjectionRecordManager;
import com.lanvitor.replay_kit.internal.RequestPermissionActivity;
import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.rtc.entity.LVAVConfig;

import tortenia.ui.size.ScreenSizeUtil;
import app.replay.permission.StartCapturingEvent;
import app.replay.view.CameraStopEvent;
import app.replay.view.CameraSwitchEvent;
import app.replay.view.PreviewViewFactory;

import androidx.core.app.NotificationManagerCompat;
import org.greenrobot.eventbus.EventBus;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.JSONMessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class TorteNiaPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    public MethodChannel channel;
    public BasicMessageChannel messageChannel;

    public static TorteNiaPlugin instance;
    public Context context;
    public WindowManager windowManager;
    /**
     * token, baseUrl and userId are filled only by setRtcToken.
     */
    public String token;
    public String baseUrl;
    public String userId;

    /**
     * Picks the Dart-side method from the event type and posts the send to the main looper, so the
     * message always leaves on the main thread. The video_id is the manager's recordFileName, or
     * an empty string when none is set. E.g. type 10 or 11 goes to android_screen_camera_status, 4
     * goes to android_screen_camera_recording, and any other type, such as 2, goes to
     * finishRecord.
     */
    public void sendRecordingEvent(int type) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("type", type);
                map.put("video_id",
                                MediaProjectionRecordManager.getInstance().recordFileName == null
                                        ? ""
                                        :
                                MediaProjectionRecordManager.getInstance().recordFileName);
                if (type == 10 || type == 11) {
                    invokeFlutterMethod("android_screen_camera_status", map);
                } else if (type == 4) {
                    invokeFlutterMethod("android_screen_camera_recording", map);
                } else {
                    invokeFlutterMethod("finishRecord", map);
                }
            }
        });
    }

    /**
     * Uses the same {method, arguments} envelope as invokeFlutterMethod, but sends on the calling
     * thread rather than through the main looper.
     */
    public void notifyMicOpenChanged(boolean isMicOpen){
        HashMap<String, Object> arguments = new HashMap();
        arguments.put("isMicOpen", isMicOpen);
        HashMap<String, Object> map = new HashMap();
        map.put("method", "mic_open_change");
        map.put("arguments", arguments);
        messageChannel.send(map);
    }

    /**
     * messageChannel is created in onAttachedToEngine, so this works only after attach.
     */
    public void invokeFlutterMethod(String method, HashMap<String, Object> arguments) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("method", method);
        map.put("arguments", arguments);
        messageChannel.send(map);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Each attach overwrites the static instance with the newest plugin.
        instance = this;
        // These channel names must match the ones used on the Dart side, or calls and messages do
        // not connect.
        channel = new MethodChannel(binding.getFlutterEngine().getDartExecutor(), "replay_kit_launcher");
        channel.setMethodCallHandler(this);
        messageChannel = new BasicMessageChannel(binding.getBinaryMessenger(), "replay_kit_message", JSONMessageCodec.INSTANCE);
        // This is the application context, not an activity, which is why every activity started
        // from this class carries FLAG_ACTIVITY_NEW_TASK.
        context = binding.getApplicationContext();
        // Dart platform views created with the view type "surface" are built by
        // PreviewViewFactory.
        binding.getPlatformViewRegistry().registerViewFactory("surface", new PreviewViewFactory(binding.getBinaryMessenger()));
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the method handler is cleared; the message channel, context and static instance
        // stay set.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, @NonNull MethodChannel.Result result) {
        if (call.method.equals("launchTorteNiaBroadcast")) {
            // If taskId, userId or bitrate is missing, the call answers -1 at once.
            if (call.argument("taskId") == null || call.argument("userId") == null || call.argument("bitrate") == null
            ) {
                result.success(-1);
            } else {
                HashMap<String, Object> params = call.argument("jsonData");
                // The jsonData map is handed to the manager as callbackParams without change.
                MediaProjectionRecordManager.getInstance().callbackParams = params;
                boolean isOpenCam = call.argument("isOpenCam");
                boolean isShowCam = call.argument("isShowCam");
                MediaProjectionRecordManager manager = MediaProjectionRecordManager.getInstance();
                ScreenSizeUtil.getScreenWidth(context);
                ScreenSizeUtil.getScreenHeight(context);
                int bitrate = call.argument("bitrate");
                String taskId = call.argument("taskId");
                manager.context = context;
                // This branch sends no reply itself. The result is kept in the manager's
                // flutterResult, along with the bitrate and the taskId, which becomes the record
                // file name that sendRecordingEvent later reports as video_id.
                manager.flutterResult = result;
                manager.videoBitrate = bitrate;
                manager.recordFileName = taskId;
                // With a projection already held, the launch is signalled by an event. Otherwise
                // recording starts from the stored receivedIntent, which must then be set; its
                // "resultCode" extra defaults to 100.
                if (manager.mediaProjection != null) {
                    EventBus.getDefault().post(new StartCapturingEvent());
                } else {
                    manager.startRecordService(true, manager.receivedIntent.getIntExtra("resultCode", 100),
                            manager.receivedIntent, isOpenCam, isShowCam);
                }
            }
        } else if (call.method.equals("finishTorteNiaBroadcast")) {
            // Both finish calls stop the record service the same way and then answer 0.
            MediaProjectionRecordManager.getInstance().stopRecordService(context);
            result.success(0);
        } else if (call.method.equals("finishStopMediaservice")) {
            MediaProjectionRecordManager.getInstance().stopRecordService(context);
            result.success(0);
        }else if (call.method.equals("setupEngine")) {
            // Without appID or appSign the call answers -1.
            if (call.argument("appID") == null || call.argument("appSign") == null) {
                result.success(-1);
            } else {
                String deviceNumber2 = call.argument("appID");
                String deviceNumber1 = call.argument("appSign");
                int bitrate = call.argument("bitrate");
                // The test-environment switch is turned off before the engine instance is fetched
                // and initialised.
                LVRTCEngine.setUseTestEnv(false);
                LVRTCEngine mEngine = LVRTCEngine.getInstance(context);
                mEngine.initSDK();
                LVRTCEngine.versionName();
                // The 720P profile is only a starting point. Encode and capture sizes are
                // overwritten below with ScreenSizeUtil's target size, and the bitrate is replaced
                // with the Dart value.
                LVAVConfig config = new LVAVConfig(LVAVConfig.PROFILE_720P);
                int t_height = ScreenSizeUtil.getTargetSize(context).get("t_height");
                int t_width = ScreenSizeUtil.getTargetSize(context).get("t_width");
                Log.d("宽高转之后","hight ====" + t_height);
                Log.d("宽高转之后","width ====" + t_width);
                int sHight = ScreenSizeUtil.getScreenHeight(context);
                int sWidth = ScreenSizeUtil.getScreenWidth(context);
                Log.d("宽高转之前","sHight ====" + sHight);
                Log.d("宽高转之前","sWidth ====" + sWidth);
                config.setVideoEncodeHeight(t_height);//录屏视频高度
                config.setVideoEncodeWidth(t_width);//录屏视频宽度
                config.setVideoCaptureHeight(t_height);//视频采集高度
                config.setVideoCaptureWidth(t_width);//视频采集宽度
                config.setVideoTargetBitrate(bitrate);//bitrate;
                // The bitrate also goes into the manager's videoBitrate field, the same field
                // launchTorteNiaBroadcast sets.
                MediaProjectionRecordManager.getInstance().videoBitrate = bitrate;
                mEngine.setAVConfig(config);
                // auth replies to Dart through SetupResultCallback, so this branch sends no reply
                // of its own.
                mEngine.auth(deviceNumber2, deviceNumber1, "", new SetupResultCallback(this, result));
                mEngine.SetBeautyParameter(true,0.75f,0.45f,0.0f);
            }
        } else if (call.method.equals("setRtcToken")) {
            this.token = call.argument("token");
            this.baseUrl = call.argument("baseUrl");
            this.userId = call.argument("userId");
            // The manager receives the values in baseUrl, token, userId order.
            MediaProjectionRecordManager.getInstance().configureRecording(this.baseUrl,this.token,this.userId,context);
        }else if (call.method.equals("switchCamare")) {
            // Position 0 turns beauty off (all values -1) and switches to the back camera.
            // Position 1 turns beauty on with the same values as setupEngine and switches to the
            // front camera. Any other value turns beauty on and leaves the camera as it is.
            int positionType = call.argument("position");
            if(positionType == 0) {
                LVRTCEngine.getInstance(context).SetBeautyParameter(false,-1.0f,-1.0f,-1.0f);
            }else {
                LVRTCEngine.getInstance(context).SetBeautyParameter(true,0.75f,0.45f,0.0f);
            }
            LVRTCEngine mEngine = LVRTCEngine.getInstance(context);
            if(positionType == 0) {
                mEngine.switchCamera(LVConstants.LVRTCCameraPosition.BACK);
            }else if(positionType == 1) {
                mEngine.switchCamera(LVConstants.LVRTCCameraPosition.FRONT);
            }
        }else if (call.method.equals("startCameraCapture")) {
            int cameraPosition = call.argument("curCameraPosition");
            // Camera start and stop are only posted as EventBus events; their subscribers do the
            // work.
            EventBus.getDefault().post(new CameraSwitchEvent(cameraPosition));
        }else if(call.method.equals("stopCameraCapture")) {
            EventBus.getDefault().post(new CameraStopEvent());
        }else if (call.method.equals("startCamareRecord")) {
            HashMap<String, Object> params = call.argument("jsonData");
            // jsonData must hold a data map with video_path_pfx, image_path_pfx, video_id, and
            // screenshot_interval as an Integer. Audio recording is started before the recorder.
            HashMap data = (HashMap) params.get("data");
            String videoPathPrefix = (String) data.get("video_path_pfx");
            String imagePathPrefix = (String) data.get("image_path_pfx");
            int screenshotInterval = (Integer) data.get("screenshot_interval");
            String videoId = (String) data.get("video_id");
            LVRTCEngine.getInstance(context).startAudioRecording();
            // The last recorder argument is true on API 29 (Android Q) and later.
            boolean isAndroidQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            LVRTCEngine.getInstance(context).startRecorder(videoId, videoPathPrefix, imagePathPrefix, screenshotInterval,
                    LVConstants.LVRecordType.AUDIO_AND_VIDEO, isAndroidQ);
        } else if (call.method.equals("stopCamareRecord")) {
            // Stops in the reverse of the start order: the recorder first, then audio.
            LVRTCEngine.getInstance(context).stopRecorder();
            LVRTCEngine.getInstance(context).stopAudioRecording();
        }else if (call.method.equals("checkPermission")) {
            String type = call.argument("type");
            // The permission type is passed through to RequestPermissionActivity, and the result
            // waits in the manager's flutterResult. The confirm dialog's buttons answer it with -1
            // for yes or 1 for no.
            MediaProjectionRecordManager.getInstance().flutterResult = result;
            Intent intent = new Intent(context, RequestPermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", type);
            context.startActivity(intent);
        }else if (call.method.equals("startFloating")) {
            String type = call.argument("type");
            // startFloating runs exactly the same steps as checkPermission.
            MediaProjectionRecordManager.getInstance().flutterResult = result;
            Intent intent = new Intent(context, RequestPermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", type);
            context.startActivity(intent);
        }else if (call.method.equals("navigateToSystemHome")){
            Intent intent= new Intent();
            // An ACTION_MAIN intent with the HOME category opens the device home screen.
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.HOME");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }else if (call.method.equals("requestNotification")){
            Context mContext = context.getApplicationContext();
            // Nothing is started when notifications are already enabled; otherwise DialogActivity
            // is opened as a new task.
            if(!NotificationManagerCompat.from(mContext).areNotificationsEnabled())
            {   Intent in= new Intent(context,DialogActivity.class);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(in);
            }
        }else if(call.method.equals("getSDKVersion")) {
            result.success(LVRTCEngine.versionName());
        }else if(call.method.equals("cancelUploadTask")) {
            String videoID = call.argument("videoID");
            LVRTCEngine engine = LVRTCEngine.getInstance(context);
            engine.removeTask(videoID);
        }else if(call.method.equals("getCamareState")) {
            // The state is answered as the string "1" or "0", not as a number or boolean.
            if(LVRTCEngine.getInstance(context).isCameraRunning()) {
                result.success("1");
            }else{
                result.success("0");
            }
        }else if(call.method.equals("getResolution")) {
            windowManager = (WindowManager)context.getSystemService(android.content.Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point outPoint = new Point();
            // getRealSize returns the full display size, including system bar areas, before it is
            // scaled to a fixed long side of 1280.
            display.getRealSize(outPoint);
            int height = outPoint.y;
            int width = outPoint.x;
            int scaleHeight = 1280;
            // The short side is scaled in proportion and then rounded down to a multiple of 8 by
            // integer division, whatever the orientation. E.g. on a 1080x2340 display,
            // 1080*1280/2340 = 590, and 590/8*8 = 584, so the answer is "584x1280".
            int scaleWidth = Math.min(width,height) * scaleHeight / Math.max(width,height) / 8 * 8;
            result.success(scaleWidth + "x" + scaleHeight);
        }else if(call.method.equals("setTorteniaOrientation")) {
            int orientationValue = call.argument("orientationValue");
            MediaProjectionRecordManager manager = MediaProjectionRecordManager.getInstance();
            // Only the values 1, 6 and 8 change the manager's orientation, to 0, 1 and 3; any
            // other value leaves it unchanged.
            if (orientationValue == 1) {
                manager.orientation = 0;
            } else if (orientationValue == 6) {
                manager.orientation = 1;
            } else if (orientationValue == 8) {
                manager.orientation = 3;
            }
        }else if (call.method.equals("setStartFloatingCapture")) {
            // The two floating-capture calls differ only in the second flag: true to start, false
            // to stop.
            MediaProjectionRecordManager.getInstance().handleRecordRequest(context,true,true);
            result.success(0);
        }else if (call.method.equals("setStopFloatingCapture")) {
            MediaProjectionRecordManager.getInstance().handleRecordRequest(context,false,true);
            result.success(0);
        }else if(call.method.equals("connectPictureServer")) {
            String serverURL = call.argument("serverURL");
            String[] urls = serverURL.split("LVRecord");
            if(urls.length==0) {
                return;
            }
            String  path = urls[urls.length-1];
            LVRTCEngine.getInstance(context).startPictureInPictureClient(path);
        }else if(call.method.equals("stopPictureClient")) {
            LVRTCEngine.getInstance(context).stopPictureInPictureClient();
        }else if(call.method.equals("setFloatingWidowsStats")) {
            int stats = call.argument("floating_stats");
            MediaProjectionRecordManager.getInstance().postStatusEvent(stats);
            result.success(0);
        }else if(call.method.equals("getClipVideo")) {
            int start = call.argument("start");
            int end = call.argument("end");
            String clipTaskId = call.argument("clipTaskId");
            LVRTCEngine.getInstance(context).getClipVideo(start,end, clipTaskId);
        }else if(call.method.equals("SET_SCREEN_DURATION_MAX_TIME")) {
            String time = call.argument("max_duration");
            // max_duration arrives as a string and two seconds are added, so "60" is stored as 62.
            // A non-numeric string makes parseInt throw NumberFormatException.
            MediaProjectionRecordManager.getInstance().maxRecordSeconds = Integer.parseInt(time) + 2;
        }else if(call.method.equals("RecorderAVConfig")) {
            int width = call.argument("short_side");
            int frameRate = call.argument("framerate");
            int bitrate = call.argument("bitrate");
            // short_side is passed as the engine's width argument, and the engine's return value
            // is sent back as the reply.
            result.success(LVRTCEngine.getInstance(context).setRecorderAVConfig(width,frameRate,bitrate));
        }else if(call.method.equals("isMicOpen")){
            // isMicOpen is true after a successful start and false after a successful stop.
            result.success(MediaProjectionRecordManager.getInstance().isMicOpen);
        }else if(call.method.equals("setMicOpen")){
            // The manager's mic flag changes only when the engine call returns 0, so a failed call
            // keeps the old state.
            boolean isMicOpen = call.argument("isMicOpen");
            int err;
            if(!isMicOpen) {
                err = LVRTCEngine.getInstance(context).stopAudioRecording();
                if(err == 0){
                    MediaProjectionRecordManager.getInstance().isMicOpen = false;
                }
            }else{
                err = LVRTCEngine.getInstance(context).startAudioRecording();
                if(err == 0){
                    MediaProjectionRecordManager.getInstance().isMicOpen = true;
                }
            }
            // On success, a broadcast with action ACTION_BUTTON and button tag 104 is sent. The
            // error code is answered in every case, with 0 meaning success.
            if(err==0){
                Intent intent = new Intent("ACTION_BUTTON");
                /* 设置按钮ID标签 */
                intent.putExtra("INTENT_BUTTONID_TAG", 104);
                context.sendBroadcast(intent);
            }
            result.success(err);
        } else {
            // Any method name not matched above answers notImplemented.
            result.notImplemented();
        }
    }
}
