/*
 * A sensor listener that snaps raw orientation degrees to 0, 90, 180 or 270 and ignores readings
 * in the gaps between those bands. When the snapped angle differs from the one stored on the
 * plugin, it stores the new angle and sends an orient code and a description through the plugin's
 * channel. Sharing that field with the plugin means only a change of angle is reported.
 */
package app.plugin;

import android.content.Context;
import android.view.OrientationEventListener;

import app.util.StringUtils;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class OrientationListener extends OrientationEventListener {
	public final DeviceOrientationPlugin plugin;

	/**
	 * Creates a new OrientationEventListener. The specified rate is only used as a hint, events
	 * may be received faster or slower than the specified rate.
	 *
	 * @param rateType the speed at which to listen for orientation change events
	 */
	public OrientationListener(DeviceOrientationPlugin plugin, Context context, int rateType) {
		super(context, rateType);
		this.plugin = plugin;
	}

	@Override
	public void onOrientationChanged(int orientation) {
		System.out.println("【监听旋转】" + orientation);
		if (orientation == ORIENTATION_UNKNOWN) {
			// 手机平放时，检测不到有效的角度
			return;
		}
		//可以根据不同角度检测处理，这里只检测四个角度的改变
		int screenOrientation = 0;
		// The accepted bands are above 330 or below 30 for 0, 61 to 119 for 90, 151 to 209 for 180
		// and 241 to 299 for 270. For example, 10 snaps to 0, 95 snaps to 90, and 45 or 135
		// returns without a report.
		if (orientation > 330 || orientation < 30) {
			screenOrientation = 0;
		} else if (orientation > 60 && orientation < 120) {
			screenOrientation = 90;
		} else if (orientation > 150 && orientation < 210) {
			screenOrientation = 180;
		} else if (orientation > 240 && orientation < 300) {
			screenOrientation = 270;
		} else {
			// 避免在临界角度时误触发
			return;
		}

		// A reading that stays in the same band sends nothing more, so holding the device at 90
		// produces one report.
		if (this.plugin.orientation == screenOrientation) {
			return;
		}
		// The angle is stored before the channel check, so a reading taken while detached still
		// updates the field and is not resent later.
		plugin.orientation = screenOrientation;
		String msg = "";
		int orient = 0;
		// Sensor angle 90 maps to orient 4 and 270 maps to orient 3, the reverse of the codes that
		// notifyOrientation gives for ROTATION_90 and ROTATION_270.
		switch (screenOrientation) {
			case 0:
				orient = 1;
				msg = "【FlutterAndroidDevicePlugin】" + "竖直屏幕 home键在下边";
				break;
			case 180:
				orient = 2;
				msg = "【FlutterAndroidDevicePlugin】" + "手机竖直 home键在上边";
				break;
			case 90:
				orient = 4;
				msg = "【FlutterAndroidDevicePlugin】" + "手机右转 home键在左边";
				break;
			// 这里是横屏
			default:
				// Only angle 270 reaches this branch, because the bands above produce no other
				// value.
				orient = 3;
				msg = "【FlutterAndroidDevicePlugin】" + "手机左转 home键在右边";
				break;
		}
		System.out.println(
				StringUtils.buildStringIntSuffix("【监听旋转】     旋转方向:", orient,
						"      当前旋转").append(plugin.enabled).append("             ").append(msg).append(" ").append(screenOrientation).toString());
		HashMap<String, Object> result = new HashMap<>();
		result.put("orient", orient);
		result.put("desc", msg);
		MethodChannel mChannel = plugin.channel;
		if (mChannel == null) {
			return;
		}
		try {
			// Exceptions from the channel call are swallowed, so a failed report does not stop
			// later sensor callbacks.
			mChannel.invokeMethod("onOrientChangeEvent", result);
		} catch (Exception e) {
			// ignore
		}
	}

}
