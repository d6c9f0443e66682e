/*
 * Builds a share intent for a link and starts it for a result under requestCode, so the outcome
 * returns through the activity's onActivityResult. NATIVE, or AUTOMATIC with the app installed,
 * sends ACTION_SEND text to the app's package; otherwise the web share page opens in a viewer.
 */
package app.dialog.share.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.facebook.share.model.ShareLinkContent;

/** Shares a link through the Facebook app, or in AUTOMATIC mode without it on the web share page. */
public class ShareDialog {
    public enum Mode { NATIVE, AUTOMATIC }

    static final String FACEBOOK = "com.facebook.katana";
    /**
     * The code the share result comes back under in onActivityResult.
     */
    public final int requestCode = 64207;
    public final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(ShareLinkContent content, Mode mode) {
        String link = String.valueOf(content.contentUrl);
        Intent intent;
        // NATIVE skips the install check; AUTOMATIC tries the app first.
        if (mode == Mode.NATIVE || installed()) {
            intent = new Intent(Intent.ACTION_SEND).setPackage(FACEBOOK).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, link).putExtra("QUOTE", content.quote);
        } else {
            Uri.Builder page = Uri.parse("https://www.facebook.com/sharer/sharer.php").buildUpon()
                    .appendQueryParameter("u", link);
            // The quote parameter is left off entirely when there is no quote.
            if (content.quote != null) {
                page.appendQueryParameter("quote", content.quote);
            }
            intent = new Intent(Intent.ACTION_VIEW, page.build());
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package the system cannot find, which
     * counts as not installed.
     */
    private boolean installed() {
        try {
            activity.getPackageManager().getPackageInfo(FACEBOOK, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
