/*
 * A Flutter plugin that shares a link and message to Facebook, Twitter or Gmail over
 * "flutter_third_share_plugin", and reports whether those apps or Outlook are installed. It also
 * forwards MessageEvent payloads from EventBus to Dart on "apns_notification_plugin". A Facebook
 * share registers a ShareCallbackImpl with the static CallbackManagerImpl under the dialog's
 * request code, and onActivityResult hands each activity result to that manager. Engine attach
 * must come first, because it creates the manager and the channels and registers on the bus;
 * activity attach supplies the activity that the share calls start from.
 */
package app.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import app.dialog.CallbackManager;
import app.dialog.DialogException;
import app.dialog.core.CallbackManagerImpl;
import app.dialog.core.support.guard.CrashGuard;
import app.dialog.share.callback.ShareCallbackImpl;
import app.dialog.share.callback.ShareFeature;
import app.dialog.share.ui.ShareDialog;

import com.facebook.share.model.ShareLinkContent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.List;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SharePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
	/**
	 * Static, so every instance shares it, and each engine attach replaces it; onActivityResult
	 * and facebook_share need it to be set.
	 */
	public static CallbackManager callbackManager;
	public MethodChannel channel;
	public MethodChannel apnsChannel;
	public Activity activity;
	public ActivityPluginBinding activityBinding;
	/**
	 * Overwritten on every call, so it always refers to the latest call's result.
	 */
	public MethodChannel.Result pendingResult;
	public Context appContext;

	/**
	 * A linear scan over installed packages that compares names exactly; a null packageName gives
	 * false. On Android 11 and later, the list covers only packages visible to this app.
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			if (packageInfo.packageName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false, so the result is reported as not handled by this listener after the
		// manager has seen it.
		SharePlugin.callbackManager.onActivityResult(requestCode, resultCode, data);

		return false;
	}

	@Override
	public void onAttachedToActivity(ActivityPluginBinding binding) {
		// Also reused on reattachment after a configuration change.
		activity = binding.getActivity();
		activityBinding = binding;
		binding.addActivityResultListener(this);
	}

	@Override
	public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
		final Context applicationContext = binding.getApplicationContext();
		final BinaryMessenger messenger = binding.getBinaryMessenger();
		appContext = applicationContext;
		// A new manager per attach drops any callbacks registered under the previous one.
		SharePlugin.callbackManager = new CallbackManagerImpl();
		channel = new MethodChannel(messenger, "flutter_third_share_plugin");
		apnsChannel = new MethodChannel(messenger, "apns_notification_plugin");
		channel.setMethodCallHandler(this);
		// EventBus throws if this instance is already registered, so each instance must be
		// detached before it is attached again.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDetachedFromActivity() {
		// Only the listener and the binding are dropped here; activity keeps its value until
		// engine detach or the next attach.
		activityBinding.removeActivityResultListener(this);
		activityBinding = null;
	}

	@Override
	public void onDetachedFromActivityForConfigChanges() {
		onDetachedFromActivity();
	}

	@Override
	public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
		channel.setMethodCallHandler(null);
		channel = null;
		activity = null;
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onMethodCall(MethodCall call, MethodChannel.Result result) {
		this.pendingResult = result;
		if (call.method.equals("facebook_share")) {
			String url = call.argument("url");
			String msg = call.argument("msg");

			ShareLinkContent.b lBuilder = new ShareLinkContent.b();
			//分享的链接
			lBuilder.a = Uri.parse(url);
			//分享的主题
			if (msg != null && !msg.isEmpty()) {

				// Set only for a non-empty msg; otherwise this field keeps its default.
				lBuilder.g = msg;
			}
			// The dialog is built on the current activity, so activity attach must have happened
			// first.
			ShareDialog shareDialog = new ShareDialog(activity);
			CallbackManager cbManager = SharePlugin.callbackManager;
			final ShareCallback callback = new ShareCallback(this);
			// Throws for any other CallbackManager type; a null manager also fails this check and
			// throws.
			if (!(cbManager instanceof CallbackManagerImpl)) {
				throw new DialogException("Unexpected CallbackManager, " +
						"please use the provided Factory.");
			}
			CallbackManagerImpl callbackManagerImpl = (CallbackManagerImpl) cbManager;
			int requestCode = shareDialog.requestCode;
			// Registration is skipped when CrashGuard has disabled ShareFeature. Any throwable
			// during registration goes to CrashGuard instead of the caller, and the dialog is
			// still shown.
			if (!CrashGuard.isDisabled(ShareFeature.class)) {
				try {
					if (!(callbackManagerImpl instanceof CallbackManagerImpl)) {
						throw new DialogException("Unexpected CallbackManager, " +
								"please use the provided Factory.");
					}
					ShareCallbackImpl shareCallback = new ShareCallbackImpl(requestCode, callback);
					Objects.requireNonNull(callbackManagerImpl);
					Intrinsics.checkNotNullParameter(shareCallback, "callback");
					// Keyed by the dialog's request code so that onActivityResult can route that
					// result to this callback; a later share with the same code replaces it.
					callbackManagerImpl.callbacks.put(requestCode, shareCallback);
				} catch (Throwable th) {
					CrashGuard.handleThrowable(th, ShareFeature.class);
				}
			}

			// Uses NATIVE mode when the Facebook app is installed, otherwise AUTOMATIC. The call
			// then replies success as soon as the dialog is shown, before the share outcome is
			// known.
			if (isAppInstalled(appContext, "com.facebook.katana")) {
				shareDialog.show(new ShareLinkContent(lBuilder, null), ShareDialog.Mode.NATIVE);
			} else {
				shareDialog.show(new ShareLinkContent(lBuilder, null), ShareDialog.Mode.AUTOMATIC);
			}
			//回调
			pendingResult.success("success");
		} else if (call.method.equals("twitter_share")) {
			String url = call.argument("url");
			String msg = call.argument("msg");
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			// Restricting the intent to this package makes startActivity throw
			// ActivityNotFoundException when the app is absent, which the catch below turns into
			// an error reply.
			intent.setPackage("com.twitter.android");
			intent.putExtra(Intent.EXTRA_TITLE, msg);
			// msg and url are joined with nothing between them, and a null msg is written as the
			// word null.
			intent.putExtra(Intent.EXTRA_TEXT, msg + url);
			intent.setType("text/plain");
			try {
				activity.startActivity(intent);
				//回调
				pendingResult.success("success");
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				// The error code string is the same in every share branch.
				pendingResult.error("FacebookException", e.getMessage(), null);
			}
		} else if (call.method.equals("email_share")) {
			String url = call.argument("url");
			String msg = call.argument("msg");
			// Puts msg and url on separate lines; for example, "Hi" and url "u" give "Hi\nu". msg
			// also becomes the subject.
			String text = msg + "\n" + url;
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setPackage("com.google.android.gm");
			intent.putExtra(Intent.EXTRA_SUBJECT, msg);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent.setType("text/plain");
			try {
				activity.startActivity(intent);
				//回调
				pendingResult.success("success");
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				pendingResult.error("FacebookException", e.getMessage(), null);
			}
		} else if (call.method.equals("is_facebook_installed")) {
			boolean fbExists = isAppInstalled(appContext, "com.facebook.katana");
			// Install checks reply directly and do not depend on an attached activity.
			result.success(fbExists);
		} else if (call.method.equals("is_twitter_installed")) {
			boolean twitterExists = isAppInstalled(appContext, "com.twitter.android");
			result.success(twitterExists);
		} else if (call.method.equals("is_gmail_installed")) {
			boolean gmailExists = isAppInstalled(appContext, "com.google.android.gm");
			result.success(gmailExists);
		} else if (call.method.equals("is_outlook_installed")) {
			boolean exists = isAppInstalled(appContext, "com.microsoft.office.outlook");
			result.success(exists);
		} else {
			// Any other method name is answered as not implemented.
			result.notImplemented();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event) {
		// Runs on the main thread, as platform channel calls require. A missing custom_content key
		// sends null to Dart.
		final Object customContent = event.data.get("custom_content");
		this.apnsChannel.invokeMethod("onMessage", customContent);
		System.out.println("后台推送");
	}

	@Override
	public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
		onAttachedToActivity(binding);
	}
}
