/*
 * Routes push-notification and deep-link data that reach this Flutter host activity into
 * in-process local broadcasts, and registers the native bridge plugins. Intents from both onCreate
 * and onNewIntent go through handleAlertIntent. Extras that carry "alert" are re-broadcast as a
 * bundle under the messaging service's action. A "s_videoid=" value in the data URI is broadcast
 * under the video plugin's action. On a cold launch the alert broadcast is delayed by a timer and
 * then posted to the UI thread; a new intent broadcasts at once.
 */
package com.lanvitor.video321

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.annotation.NonNull
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lanvitor.video321.firebase.MyFirebaseMessagingService
import common.bridge.plugins.NativeBridgePlugin
import common.bridge.plugins.video.VideoPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

class MainActivity : FlutterActivity() {

    /**
     * Runs on the Timer's background thread, so run only hops to the UI thread; the inner runnable
     * sends the broadcast there and then cancels this task.
     */
    private class DelayedTask(private val activity: MainActivity, private val bundle: Bundle) :
        TimerTask() {
        override fun run() {
            val runnable = UiDispatchRunnable(this)
            activity.runOnUiThread(runnable)
        }

        private class UiDispatchRunnable(private val task: DelayedTask) : Runnable {
            override fun run() {
                val activity = task.activity
                val bundle = task.bundle
                activity.broadcastBundle(bundle)
                task.cancel()
            }

        }
    }

    /**
     * The whole extras bundle goes under one extra, so receivers get every field of the
     * notification, not only "alert".
     */
    fun broadcastBundle(bundle: Bundle) {
        val intent = Intent(MyFirebaseMessagingService.signAction)
        intent.putExtra(MyFirebaseMessagingService.messageReceivedName, bundle)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Null extras skip the alert branch, but the video-id check still runs for every intent.
     */
    fun handleAlertIntent(intent: Intent, fromColdLaunch: Boolean) {
        if (intent.hasExtra("alert")) {
            val bundle = intent.extras
            bundle?.let { validBundle ->
                if (fromColdLaunch) {
                    // A new Timer is created on each cold-launch call, and the broadcast fires
                    // 2500 ms later.
                    Timer().schedule(DelayedTask(this, validBundle), 2500L)
                } else {
                    broadcastBundle(validBundle)
                }
            }
        }
        broadcastVideoId(intent)
    }

    fun warmUpJson() {
        try {
            JSONObject()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        handleAlertIntent(getIntent(), true)

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }

        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            warmUpJson()
        } else {
            warmUpJson()
        }
    }

    fun broadcastVideoId(intent: Intent) {
        if (intent.dataString != null) {
            val splits = intent.dataString!!.split("s_videoid=")
            if (splits.size >= 2) {
                // the id ends where the next query parameter begins
                val videoId = splits[1].substringBefore('&')
                val intent = Intent(VideoPlugin.videoAction)
                intent.putExtra(VideoPlugin.videoIdExtra, videoId)
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
            }
        }
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleAlertIntent(intent, false)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        run {
            // Because run is inline, this return leaves the whole method, so only request code 100
            // reaches warmUpJson.
            if (requestCode != 100) {
                return
            }
        }
        warmUpJson()
    }


    //主动注册插件
    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Both plugins are added after super has done its own engine setup.
        flutterEngine.getPlugins().add(NativeBridgePlugin())
        flutterEngine.getPlugins().add(VideoPlugin())
    }
}
