/*
 * Turns one-line text commands into actions on a Robolectric app. It launches activities, calls
 * Flutter channels as Dart would, and delivers intents, results, permissions, broadcasts and
 * device settings; it also steps the services the app started. After every action, run drains the
 * main looper, then destroys the activities that finished and the services that were stopped.
 * Messages from Java to Dart arrive through the hook set at launch and print with "<-", and
 * replies to calls print with "->". Every line goes into output, and lastOutput slices it by the
 * "$ " echo that starts each action.
 */
package com.lanvitor.video321;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.lanvitor.rtc.entity.LVSDKBridge;
import com.lanvitor.rtc.internal.receiver.LVTelephoneReceiver;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.JSONMessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.common.StandardMethodCodec;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * Plays Dart's part against the app on the Flutter stand-in, and Android's where Robolectric does
 * not act by itself. One action a line; every message the Java side sends to Flutter is printed.
 */
public class FlutterScript {
  /** Channels that carry JSON messages rather than method calls. */
  private static final List<String> JSON_CHANNELS = Arrays.asList("replay_kit_message");

  /**
   * Every printed line in order, including the "$ " echo of each action that lastOutput searches
   * for.
   */
  public final List<String> output = new ArrayList<>();
  /**
   * Controllers of every launched activity in launch order. intent always goes to the first one,
   * and foreground picks the latest one still alive.
   */
  public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
  /**
   * Services created by next-service; a service is removed once it is destroyed after a stop.
   */
  public final List<ServiceController<? extends Service>> services = new ArrayList<>();
  /**
   * Set by the latest launch of a FlutterActivity; call and view need such a launch to have
   * happened first.
   */
  private DartExecutor dart;

  /**
   * Skips blank lines and lines starting with #, so scripts can hold comments.
   */
  public void runAll(List<String> lines) throws Exception {
    for (String line : lines) {
      if (!line.isBlank() && !line.startsWith("#")) {
        run(line);
      }
    }
  }

  public void run(String line) throws Exception {
    print("$ " + line);
    // At most four words, so the last one keeps its inner spaces: "call ch m {\"a\": 1}" gives
    // words[3] = "{\"a\": 1}". rest is everything after the action word.
    String[] words = line.trim().split("\\s+", 4);
    String rest = line.trim().split("\\s+", 2).length > 1 ? line.trim().split("\\s+", 2)[1] : "";
    switch (words[0]) {
      case "launch":
        // The argument is a JSON intent description; "{}" gives a plain ACTION_MAIN intent with no
        // data or extras.
        launch(MainActivity.class, intent(new JSONObject(rest)));
        break;
      case "intent":
        activities.get(0).newIntent(intent(new JSONObject(rest)));
        break;
      case "call":
        // Optional JSON arguments become Java maps, lists and plain values, the way Dart's
        // standard codec delivers them.
        call(words[1], words[2], words.length > 3 ? new JSONTokenerValue(words[3]).value : null);
        break;
      case "view":
        // Builds the platform_views create call. The creation params are encoded with the standard
        // message codec and passed as a byte array cut to the encoded length, since the backing
        // array can be longer than the limit.
        Map<String, Object> create = new HashMap<>();
        create.put("id", Integer.parseInt(words[2]));
        create.put("viewType", words[1]);
        Object params = words.length > 3 ? new JSONTokenerValue(words[3]).value : null;
        ByteBuffer encoded = StandardMessageCodec.INSTANCE.encodeMessage(params);
        create.put("params", encoded == null ? null : Arrays.copyOf(encoded.array(), encoded.limit()));
        call("flutter/platform_views", "create", create);
        break;
      case "dispose":
        call("flutter/platform_views", "dispose", new HashMap<>(Map.of("id", Integer.parseInt(words[1]))));
        break;
      case "next-activity":
        // Prints the activity the app last started. It is launched only when it belongs to the
        // app's own package, so system screens such as settings are only reported.
        Intent next = shadowOf(application()).getNextStartedActivity();
        print(next == null ? "no activity started" : "started " + next);
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(application().getPackageName())) {
          launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        break;
      case "click":
        click(words[1]);
        break;
      case "permissions":
        // For example, "permissions 7 grant,deny" answers the latest permission request with
        // request code 7.
        permissions(Integer.parseInt(words[1]), words[2].split(","));
        break;
      case "activity-result":
        // Extras come from an optional JSON object given as the fourth word.
        Intent data = words.length > 3 ? intent(new JSONObject().put("extras", new JSONObject(words[3]))) : null;
        activityResult(Integer.parseInt(words[1]), Integer.parseInt(words[2]), data);
        break;
      case "consent": // the system's screen-capture dialog, allowed: its result holds a projection token
        Bundle token = new Bundle();
        // The binder goes under the extra key that the media projection framework reads the token
        // from.
        token.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection());
        activityResult(Integer.parseInt(words[1]), Activity.RESULT_OK, new Intent().putExtras(token));
        break;
      case "next-service": // Android starts the service the app last started, creating it first
        Intent started = shadowOf(application()).getNextStartedService();
        print(started == null ? "no service started" : "started " + started);
        // Reuses a created service of the same class, or else builds and creates one. It then
        // delivers onStartCommand with the intent, flags 0 and the current service count as start
        // id.
        ServiceController<? extends Service> service = started == null ? null : service(started.getComponent().getClassName());
        if (started != null && service == null) {
          services.add(service = Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create());
        }
        if (service != null) {
          service.withIntent(started).startCommand(0, services.size());
        }
        break;
      case "notification": // the running service's notification as shown; with an id, that button tapped
        notification(words.length > 1 ? words[1] : null);
        break;
      case "broadcast":
        // For example, "broadcast ACTION {\"state\":1}" sends ACTION with the int extra state=1.
        // The JSON must hold no spaces, because only words[2] is parsed.
        Intent broadcast = words.length > 2 ? intent(new JSONObject().put("extras", new JSONObject(words[2]))) : new Intent();
        application().sendBroadcast(broadcast.setAction(words[1]));
        break;
      case "set": // overlays|notifications true/false, or rationale PERMISSION
        set(words[1], words[2]);
        break;
      case "cameras": // the device's cameras: back "0", front "1"
        for (int i = 0; i < 2; i++) {
          CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
          shadowOf(camera).set(CameraCharacteristics.LENS_FACING, i == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
          shadowOf(camera).set(CameraCharacteristics.SENSOR_ORIENTATION, i == 0 ? 90 : 270);
          shadowOf(camera).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
          shadowOf((CameraManager) application().getSystemService(Context.CAMERA_SERVICE)).addCamera("" + i, camera);
        }
        break;
      case "wait": // in real time too, for java.util.Timer
        // The real sleep lets Timer threads run, and idleFor then advances the main looper clock
        // by the same time, running tasks that fall due in it; "wait 0" just drains.
        Thread.sleep(Long.parseLong(words[1]));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
        break;
      case "install": // an app taking shares; from then on an intent no app takes fails as on a device
        ComponentName app = new ComponentName(words[1], words[1] + ".Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(application().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(application().getPackageManager()).addIntentFilterForActivity(app, filter);
        shadowOf(application()).checkActivities(true);
        break;
      case "upload": // the SDK's public call LVSDKBridge.uploadLog(appId, uid, roomId, startTime, endTime)
        // Needs at least five space-separated fields; any beyond the fifth are ignored.
        String[] log = rest.split("\\s+");
        Pair<Integer, String> uploaded = LVSDKBridge.uploadLog(log[0], log[1], log[2], log[3], log[4]);
        print("upload " + (uploaded == null ? "null" : uploaded.first + " " + uploaded.second));
        break;
      case "phone-receiver": // a caller registers the SDK's LVTelephoneReceiver with its callback
        application().registerReceiver(new LVTelephoneReceiver(application(), state -> print("phone state " + state)),
            new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        break;
      case "call-state": // the device's call state changes, and Android broadcasts PHONE_STATE
        // The shadow state is set before the broadcast, so a receiver that reads it on delivery
        // sees the new value.
        shadowOf(application().getSystemService(TelephonyManager.class)).setCallState(Integer.parseInt(words[1]));
        application().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        break;
      default:
        throw new IllegalArgumentException("unknown action: " + words[0]);
    }
    // Runs everything posted to the main thread, then does what Android would do on its own after
    // that.
    shadowOf(Looper.getMainLooper()).idle();
    for (ActivityController<? extends Activity> controller : activities) { // Android destroys finished activities
      if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
        // Finishing activities go through pause, stop and destroy, and are skipped from then on
        // because they are destroyed.
        controller.pause().stop().destroy();
      }
    }
    // Each stop request is taken once; a stop for a service that is not in services is consumed
    // without output.
    for (Intent stopped; (stopped = shadowOf(application()).getNextStoppedService()) != null; ) { // and stopped services
      ServiceController<? extends Service> service = service(stopped.getComponent().getClassName());
      if (service != null) {
        // destroy returns the controller itself, which is then dropped from services.
        services.remove(service.destroy());
        print("destroyed " + stopped.getComponent().getClassName());
      }
    }
  }


  /** The lines printed since the last action began. */
  public String lastOutput() {
    // Walks back to the latest line starting with "$ " and returns it with all that follows. If
    // index 0 is reached first, the whole output is returned.
    int start = output.size() - 1;
    while (start > 0 && !output.get(start).startsWith("$ ")) {
      start--;
    }
    return String.join("\n", output.subList(start, output.size()));
  }

  /** Destroys every started service and launched activity, which detaches the plugins from the engine. */
  public void finish() {
    // Activities already destroyed are skipped, so a second finish after an explicit one, as
    // AppStartTest does, changes nothing.
    services.forEach(ServiceController::destroy);
    services.clear();
    for (ActivityController<? extends Activity> controller : activities) {
      if (!controller.get().isDestroyed()) {
        controller.pause().stop().destroy();
      }
    }
  }

  public Activity foreground() {
    // Newest first: the latest activity that is neither finishing nor destroyed, or null, so
    // click, permissions and result actions act on what the user would see.
    for (int i = activities.size() - 1; i >= 0; i--) {
      Activity activity = activities.get(i).get();
      if (!activity.isFinishing() && !activity.isDestroyed()) {
        return activity;
      }
    }
    return null;
  }

  private void launch(Class<? extends Activity> type, Intent intent) {
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
    activities.add(controller);
    // setup takes the activity through create, start, post-create, resume and visible before the
    // Dart side is hooked in.
    controller.setup();
    if (controller.get() instanceof FlutterActivity) {
      dart = ((FlutterActivity) controller.get()).getFlutterEngine().getDartExecutor();
      // From here every message the Java side sends toward Dart goes to onMessage.
      dart.setDartSide(this::onMessage);
    }
  }

  private void onMessage(String channel, ByteBuffer message, io.flutter.plugin.common.BinaryMessenger.BinaryReply reply) {
    // Channels in JSON_CHANNELS are decoded as plain JSON messages, and all others as standard
    // method calls. Each message is then answered with a null reply.
    if (JSON_CHANNELS.contains(channel)) {
      print("<- " + channel + " " + JSONMessageCodec.INSTANCE.decodeMessage(message));
    } else {
      MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall(message);
      print("<- " + channel + " " + call.method + " " + show(call.arguments));
    }
    reply.reply(null);
  }

  private void call(String channel, String method, Object arguments) {
    // answered turns true only if the reply comes while dispatchMessage is still running. A
    // handler that replies later leaves "none yet" now and prints its result when it does reply.
    final boolean[] answered = {false};
    ByteBuffer message = StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments));
    dart.dispatchMessage(channel, message, reply -> {
      answered[0] = true;
      StandardMethodCodec.INSTANCE.decodeEnvelope(reply, new MethodChannel.Result() {
        @Override
        public void success(Object result) {
          print("-> " + channel + " " + method + " success: " + show(result));
        }

        @Override
        public void error(String code, String errorMessage, Object details) {
          print("-> " + channel + " " + method + " error: " + code + " " + errorMessage + " " + show(details));
        }

        @Override
        public void notImplemented() {
          print("-> " + channel + " " + method + " notImplemented");
        }
      });
    });
    if (!answered[0]) {
      print("-> " + channel + " " + method + " none yet");
    }
  }

  private void activityResult(int requestCode, int resultCode, Intent data) throws Exception {
    // onActivityResult is protected, so it is reached by reflection and called on the foreground
    // activity.
    java.lang.reflect.Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
    method.setAccessible(true);
    method.invoke(foreground(), requestCode, resultCode, data);
  }

  private ServiceController<? extends Service> service(String className) {
    for (ServiceController<? extends Service> service : services) {
      if (service.get().getClass().getName().equals(className)) {
        return service;
      }
    }
    return null;
  }

  /** A projection token as the system's media projection service hands it out. */
  private Binder projection() {
    Binder token = new Binder();
    // A dynamic proxy implements IMediaProjection and is attached to the binder, so
    // queryLocalInterface on the token gives the proxy back in this process.
    IMediaProjection projection = (IMediaProjection) java.lang.reflect.Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
        new Class<?>[] {IMediaProjection.class}, (proxy, m, args) -> {
          switch (m.getName()) {
            case "asBinder": return token;
            case "start": case "stop": print("projection " + m.getName()); return null;
            case "applyVirtualDisplayFlags": return args[0];
            // Identity-based equals and hashCode keep the proxy usable as a map key or in
            // comparisons.
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            case "toString": return "projection";
            // Any other method answers true, 0 or null according to its return type.
            default: return m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? 0 : null;
          }
        });
    token.attachInterface(projection, IMediaProjection.class.getName());
    return token;
  }

  private void notification(String idName) {
    // Uses the most recently created service and inflates its last foreground notification's
    // content view under a fresh FrameLayout. A button id is looked up by name in the app's
    // package.
    Service service = services.get(services.size() - 1).get();
    View shown = shadowOf(service).getLastForegroundNotification().contentView.apply(service, new FrameLayout(service));
    List<String> texts = new ArrayList<>();
    texts(shown, texts);
    print("notification " + String.join(" | ", texts));
    if (idName != null) {
      shown.findViewById(application().getResources().getIdentifier(idName, "id", application().getPackageName())).performClick();
    }
  }

  private static void texts(View view, List<String> texts) {
    // Depth first: a TextView's text is added before the texts of any children.
    if (view instanceof TextView) {
      texts.add(((TextView) view).getText().toString());
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      texts(((ViewGroup) view).getChildAt(i), texts);
    }
  }

  private void click(String idName) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // A showing dialog takes the click; otherwise the foreground activity's window does.
    View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : foreground().getWindow().getDecorView();
    int id = 0;
    for (String pkg : new String[] {application().getPackageName(), "com.lanvitor.replay_kit", "android"}) {
      // The id name is looked up in the app's package, then in com.lanvitor.replay_kit, then in
      // android, keeping the first non-zero id.
      id = id != 0 ? id : application().getResources().getIdentifier(idName, "id", pkg);
    }
    View view = root.findViewById(id);
    if (view == null) {
      throw new IllegalArgumentException("no view " + idName);
    }
    view.performClick();
  }

  private void permissions(int requestCode, String[] results) {
    Activity activity = foreground();
    String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    int[] grants = new int[requested.length];
    for (int i = 0; i < requested.length; i++) {
      // Results map by position, and the last one repeats for the rest: with three permissions
      // asked and "grant,deny", the first is granted and the other two are denied.
      boolean granted = results[Math.min(i, results.length - 1)].startsWith("grant");
      // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED. Granted ones are
      // also granted in the shadow application, so later permission checks pass.
      grants[i] = granted ? 0 : -1;
      if (granted) {
        shadowOf(application()).grantPermissions(requested[i]);
      }
    }
    activity.onRequestPermissionsResult(requestCode, requested, grants);
  }

  private static void set(String what, String value) {
    if (what.equals("overlays")) {
      ShadowSettings.setCanDrawOverlays(Boolean.parseBoolean(value));
    } else if (what.equals("notifications")) {
      shadowOf(application().getSystemService(NotificationManager.class)).setNotificationsEnabled(Boolean.parseBoolean(value));
    } else {
      // Any word other than overlays or notifications means rationale. value is then the
      // permission whose rationale prompt should show.
      shadowOf(application().getPackageManager()).setShouldShowRequestPermissionRationale(value, true);
    }
  }

  private static Application application() {
    return RuntimeEnvironment.getApplication();
  }

  private static Intent intent(JSONObject json) throws Exception {
    // The action defaults to ACTION_MAIN, and data, when present, becomes the intent's URI.
    Intent intent = new Intent(json.optString("action", Intent.ACTION_MAIN));
    if (json.has("data")) {
      intent.setData(Uri.parse(json.getString("data")));
    }
    JSONObject extras = json.optJSONObject("extras");
    Bundle bundle = new Bundle();
    for (Iterator<String> keys = extras == null ? null : extras.keys(); keys != null && keys.hasNext(); ) {
      String key = keys.next();
      Object value = extras.get(key);
      // Int and boolean extras keep their types; every other value, such as a long, double or
      // nested object, is stored as its string form.
      if (value instanceof Integer) {
        bundle.putInt(key, (Integer) value);
      } else if (value instanceof Boolean) {
        bundle.putBoolean(key, (Boolean) value);
      } else {
        bundle.putString(key, String.valueOf(value));
      }
    }
    return intent.putExtras(bundle);
  }

  private static String show(Object value) {
    // Wraps the value in a one-element JSON array to render it as JSON, then strips the brackets:
    // a map prints as {"k":1}, a string keeps its quotes, and null prints as null.
    String json = new JSONArray().put(JSONObject.wrap(value)).toString();
    return json.substring(1, json.length() - 1);
  }

  public void print(String line) {
    output.add(line);
    System.out.println(line);
  }

  /** A JSON value as Dart would pass it: maps, lists, numbers, strings. */
  static final class JSONTokenerValue {
    final Object value;

    JSONTokenerValue(String text) throws Exception {
      // nextValue reads a single JSON value. java then turns objects into HashMaps and arrays into
      // ArrayLists, recursively, and JSON null into Java null. Numbers, strings and booleans stay
      // as parsed.
      value = java(new org.json.JSONTokener(text).nextValue());
    }

    private static Object java(Object json) throws Exception {
      if (json instanceof JSONObject) {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
          String key = keys.next();
          map.put(key, java(((JSONObject) json).get(key)));
        }
        return map;
      }
      if (json instanceof JSONArray) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < ((JSONArray) json).length(); i++) {
          list.add(java(((JSONArray) json).get(i)));
        }
        return list;
      }
      return json == JSONObject.NULL ? null : json;
    }
  }
}
