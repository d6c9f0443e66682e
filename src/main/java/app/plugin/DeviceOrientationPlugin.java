/*
 * A Flutter plugin that reports device orientation to Dart as "onOrientChangeEvent" calls that
 * carry an orient code. A "change_screen_orientation" call registers the plugin on EventBus,
 * replaces any earlier OrientationListener, reports the current display rotation once, and enables
 * the listener when the sensor can detect orientation. From then on the listener reports changes
 * itself, through this plugin's channel, enabled flag and orientation field. An OrientationEvent
 * on the bus updates the enabled flag and reports again. Detaching from the engine clears the
 * channel, unregisters from the bus and disables the listener.
 */
package app.plugin;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import app.util.StringUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceOrientationPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
	/**
	 * Null before attach and after detach; both report paths check for null and skip the report
	 * when it is null.
	 */
	public MethodChannel channel;
	public Context context;
	/**
	 * Set from OrientationEvent, true only for value 1, and read here and in OrientationListener
	 * only for log output.
	 */
	public Boolean enabled = true;
	/** Kept so that a detach, or the next request, can disable it. */
	private OrientationEventListener orientationEventListener;
	/**
	 * Maps the display's current rotation to the orient code sent to Dart: ROTATION_0 gives 1,
	 * ROTATION_90 gives 3, ROTATION_180 gives 2 and ROTATION_270 gives 4. Unlike the listener,
	 * this path sends an empty desc.
	 */
	public final void notifyOrientation(Context context) {
		HashMap<String, Object> result = new HashMap<>();
		WindowManager windowManager =
				(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int rotation = windowManager.getDefaultDisplay().getRotation();
		String msg ="";
		int orient = 0;
		switch (rotation) {
			case Surface.ROTATION_0:
				orient = 1;
				msg = "【FlutterAndroidDevicePlugin】" + "竖直屏幕 home键在下边";
				break;
			case Surface.ROTATION_90:
				orient= 3;
				msg = "【FlutterAndroidDevicePlugin】" + "手机左转 home键在右边";
				break;
			case Surface.ROTATION_180:
				orient = 2;
				msg = "【FlutterAndroidDevicePlugin】" + "手机竖直 home键在上边";
				break;
			case Surface.ROTATION_270:
				orient = 4;
				msg = "【FlutterAndroidDevicePlugin】" + "手机右转 home键在左边";
				break;
			default:
				// 未知的旋转值原样上报
				orient = rotation;
				break;
		}
		System.out.println(
				StringUtils.buildStringIntSuffix("【监听旋转】 回调旋转     旋转方向:", orient,
						"      当前旋转").append(enabled).append("             ").append(msg).toString());
		result.put("orient", orient);
		result.put("desc", "");
		MethodChannel mChannel = channel;
		if (mChannel == null) {
			return;
		}
		try {
			// Exceptions from the channel call are swallowed, so a failed report does not
			// propagate to onMethodCall or to the EventBus handler.
			mChannel.invokeMethod("onOrientChangeEvent", result);
		} catch (Exception e) {
			// ignore
		}
	}

	@Override
	public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
		final Context applicationContext = binding.getApplicationContext();
		final BinaryMessenger messenger = binding.getBinaryMessenger();
		channel = new MethodChannel(messenger, "io.flutter.plugins.flutter_orientation_device");
		channel.setMethodCallHandler(this);
		// The application context is kept for building the listener and for reading the window
		// service on each report.
		this.context = applicationContext;
	}
	@Override
	public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
		// Requires onAttachedToEngine to have run first, because channel is dereferenced here
		// without a null check.
		channel.setMethodCallHandler(null);
		channel = null;
		EventBus.getDefault().unregister(this);
		if (orientationEventListener != null) {
			orientationEventListener.disable();
			orientationEventListener = null;
		}
	}
	@Override
	public void onMethodCall(MethodCall call, MethodChannel.Result result) {
		String method = call.method;
		if (method.equals("change_screen_orientation")) {
			// EventBus throws if this subscriber is already registered, so a repeated call registers
			// once, and its listener replaces the earlier one.
			if (!EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().register(this);
			}
			if (orientationEventListener != null) {
				orientationEventListener.disable();
			}
			// The listener shares this plugin instance, so it reads and updates the orientation
			// field and sends through the same channel.
			orientationEventListener = new OrientationListener(this,context,SensorManager.SENSOR_DELAY_NORMAL);
			//在主动触发回调一次
			notifyOrientation(context);
			// When the sensor cannot detect orientation, the listener stays disabled, but the
			// one-off report above has already gone out.
			if (orientationEventListener.canDetectOrientation()) {
				Log.v("【监听旋转】", "Can detect orientation");
				orientationEventListener.enable();
			} else {
				Log.v("【监听旋转】", "Cannot detect orientation");
				orientationEventListener.disable();
			}
			// Replies as soon as setup finishes; later orientation changes arrive as separate
			// channel calls, not as this result.
			result.success(null);
		} else {
			result.notImplemented();
		}
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onOrientationEvent(OrientationEvent event) {
		// Any value other than 1 sets enabled to false; a report follows in either case.
		enabled = event.value == 1;
		//value 为 1 表示开启
		notifyOrientation(context);
	}
	/**
	 * Holds the last snapped angle (0, 90, 180 or 270) that the listener reported. It starts at
	 * -1, which matches no angle, so the first valid reading is always reported. It is not reset
	 * when a new listener replaces the old one.
	 */
	public int orientation = -1;
}
