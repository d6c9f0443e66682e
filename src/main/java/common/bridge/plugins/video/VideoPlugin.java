/*
 * While attached to a Flutter engine, opens the video_plugin method channel and listens for local
 * broadcasts of the video action. Each broadcast's videoId string is sent to Dart as an onVideoId
 * call. onReceive and detach rely on the channel and context set on attach.
 */
package common.bridge.plugins.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

/**
 * Forwards the video id of a deep link, broadcast locally by MainActivity, to Flutter.
 */
public class VideoPlugin extends BroadcastReceiver implements FlutterPlugin {
    public static final String videoAction = "common.bridge.plugins.video.VIDEO_ID";
    public static final String videoIdExtra = "videoId";

    public MethodChannel channel;
    public Context context;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "video_plugin");
        // Registration goes through LocalBroadcastManager, so only in-process local broadcasts
        // with this action reach the receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(videoAction));
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra sends null as the argument, and no result callback is
        // passed, so any reply from Dart is dropped.
        channel.invokeMethod("onVideoId", intent.getStringExtra(videoIdExtra));
    }
}
