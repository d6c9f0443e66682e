/*
 * Flutter plugin that answers device queries over the report_msg_plugin method channel. It reports
 * the network type code, mobile country and network codes, a whole-hour time zone offset, the
 * language, the notification status and the screen size, and it can open the app's notification
 * settings. On attach it registers a connectivity broadcast receiver that holds the
 * replay_kit_message JSON message channel, and it unregisters that receiver on detach. The
 * application context is stored both per instance and in the static appContext, which several
 * method-call branches read. getNetworkType resolves the active connection into one integer code
 * through mapNetworkType.
 */
package app.report.network;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.TelephonyManager;

import com.lanvitor.report.msg.plugin.report_msg_plugin.NetWorkStateReceiver;

import androidx.core.app.NotificationManagerCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.JSONMessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Locale;
import java.util.TimeZone;

public class FlutterNetworkPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

  public MethodChannel methodChannel;
  public BasicMessageChannel messageChannel;
  public Context context;
  public static Context appContext;
  public NetWorkStateReceiver networkReceiver;
  /**
   * Maps a telephony subtype to the plugin's code: 4 for LTE, 3 for UMTS, HSDPA or EVDO_0, 2 for
   * GPRS, EDGE or CDMA, 12 for NR, and 13 for anything else. LTE, EVDO_0 and CDMA count only when
   * not roaming, so LTE while roaming falls through to 13.
   */
  public final int mapNetworkType(Context context, int netType) {
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    int netWorkState = 13;
    if (netType == TelephonyManager.NETWORK_TYPE_LTE && !tm.isNetworkRoaming())
    {
      netWorkState = 4; //4g
    }
    else if (netType == TelephonyManager.NETWORK_TYPE_UMTS || netType == TelephonyManager.NETWORK_TYPE_HSDPA || (netType == TelephonyManager.NETWORK_TYPE_EVDO_0 && !tm.isNetworkRoaming()))
    {
      netWorkState = 3; //3g
    }
    else if (netType == TelephonyManager.NETWORK_TYPE_GPRS || netType == TelephonyManager.NETWORK_TYPE_EDGE || (netType == TelephonyManager.NETWORK_TYPE_CDMA && !tm.isNetworkRoaming()))
    {
      netWorkState = 2; //2g
    }
    else if(netType == TelephonyManager.NETWORK_TYPE_NR)
    {
      netWorkState = 12; //5g
    }

    return netWorkState;
  }

  //获取当前网络状态
  public int getNetworkType() {

    Context context = this.context;
    // Stays -1 when connected through a transport that is neither cellular nor Wi-Fi.
    int netWorkState = -1;

    // Get connect mangaer
    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    // get network info
    NetworkInfo info = connMgr.getActiveNetworkInfo();
    if (info != null && info.isConnected())
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Every network is checked, and later matches overwrite earlier ones. Wi-Fi is tested
        // after cellular, so a network with both transports yields the Wi-Fi code. The cellular
        // code always uses the active network's subtype, not the looped network's.
        Network netArray[] = connMgr.getAllNetworks();
          for (Network net : netArray)
          {
            NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(net);
            // A network whose capabilities come back null throws inside the try and is skipped.
            try
            {
              if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
              {
                netWorkState = mapNetworkType(context, info.getSubtype());
              }
              if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
              {
                netWorkState = ConnectivityManager.TYPE_WIFI;
              }
            }
            catch (Exception e)
            {
            }
          }

      }
      else {
        // current is mobile network
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
          netWorkState = mapNetworkType(context, info.getSubtype());
        }
        // current is wifi network
        else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
          netWorkState = ConnectivityManager.TYPE_WIFI;
        }
      }
    }
    else{
    //no network
      netWorkState = 11;
    }

    return netWorkState;
  }

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "report_msg_plugin");
    methodChannel.setMethodCallHandler(this);
    context = flutterPluginBinding.getApplicationContext();
    messageChannel = new BasicMessageChannel(flutterPluginBinding.getBinaryMessenger(),"replay_kit_message", JSONMessageCodec.INSTANCE);

    // Static copy read by the getMCC, getMNC, notification and settings branches.
    appContext = context;

    // The receiver is created once and kept across re-attaches. It is registered on every attach
    // and unregistered on detach.
    if (networkReceiver == null) {
      networkReceiver = new NetWorkStateReceiver();
      networkReceiver.messageChannel = messageChannel;
    }

    // Filters for CONNECTIVITY_ACTION broadcasts so the receiver sees connection changes.
    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    context.registerReceiver(networkReceiver, filter);
  }


  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    methodChannel.setMethodCallHandler(null);
    // unregisterReceiver throws unless onAttachedToEngine registered the receiver; the channel
    // fields stay assigned.
    context.unregisterReceiver(networkReceiver);
  }
  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getNetStatus")) {

      getNetworkType();
      result.success(getNetworkType());
    }else if(call.method.equals("getMCC")){
      Configuration startConfiguration = appContext.getResources().getConfiguration();
      result.success(startConfiguration.mcc);
    }else if(call.method.equals("getMNC")){
      Configuration startConfiguration = appContext.getResources().getConfiguration();
      result.success(startConfiguration.mnc);
    }else if(call.method.equals("getTmzone")){
      // The raw offset ignores daylight saving, and integer division truncates toward zero: +5:30
      // is 19800000 ms, sent as "5", while -3:30 is sent as "-3".
      result.success(String.valueOf(TimeZone.getDefault().getRawOffset()/3600000));
    }else if(call.method.equals("getLanguage")){
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // On API 24 and above, the first entry of the default locale list is used.
        result.success(LocaleList.getDefault().get(0).getLanguage());
      } else {
        result.success(Locale.getDefault().getLanguage());
      }
    }else if (call.method.equals("getSystemPushStatus")) {
      NotificationManagerCompat notify = NotificationManagerCompat.from(appContext);
      // Sent as 1 or 0 rather than a boolean.
      result.success(notify.areNotificationsEnabled()?1:0);
    }else if(call.method.equals("openSystemPushSwitch")){
      Context context = appContext;
      try {
              // Opens the per-app notification settings, passing package and uid under several
              // extra keys; FLAG_ACTIVITY_NEW_TASK is required because the start comes from an
              // application context.
              Intent applicationIntent = new Intent();
              applicationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              applicationIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
              applicationIntent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
              applicationIntent.putExtra("android.intent.extra.CHANNEL_ID", context.getApplicationInfo().uid);
              applicationIntent.putExtra("app_package", context.getPackageName());
              applicationIntent.putExtra("app_uid", context.getApplicationInfo().uid);
              context.startActivity(applicationIntent);
      } catch (Exception e) {
          e.printStackTrace();
          // 出现异常则跳转到应用设置界面
          try {
              Intent applicationIntent = new Intent();
              applicationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

              applicationIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");

              applicationIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
              context.startActivity(applicationIntent);
          } catch (Exception e1) {
              e1.printStackTrace();
          }

      }
      // Replies null whether or not a settings screen opened, since exceptions from both attempts
      // are caught.
      result.success(null);
    }else if(call.method.equals("getDeviceIsIpad")){
      boolean isiPad = false;
      // True for large and xlarge screen layouts, because the size bits are compared as at least
      // SCREENLAYOUT_SIZE_LARGE.
      if ((this.context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
        isiPad = true;
      }
      if(isiPad){
        result.success(true);
      }else{
        result.success(false);
      }
    }
    else {
      result.notImplemented();
    }
  }
}
