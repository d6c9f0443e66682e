/*
 * While attached to a Flutter engine, listens for local broadcasts of the push-message action.
 * Each broadcast's bundle extra is posted on the default EventBus as a MessageEvent. Detach relies
 * on the context saved on attach, so attach must come first.
 */
package common.bridge.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.plugin.MessageEvent;

import com.lanvitor.video321.firebase.MyFirebaseMessagingService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts the push alert bundle that MainActivity broadcasts locally as a MessageEvent, which
 * SharePlugin forwards to Flutter.
 */
public class NativeBridgePlugin extends BroadcastReceiver implements FlutterPlugin {
    public Context context;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(this, new IntentFilter(MyFirebaseMessagingService.signAction));
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Unregisters from the LocalBroadcastManager of the same application context used to
        // register.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getBundleExtra returns null when the extra is missing, so the posted MessageEvent may
        // carry null.
        EventBus.getDefault().post(
                new MessageEvent(intent.getBundleExtra(MyFirebaseMessagingService.messageReceivedName)));
    }
}
