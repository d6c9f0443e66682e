package app.dialog.share.callback;

/** The share feature, as CrashGuard names it. */
public final class ShareFeature {
}
