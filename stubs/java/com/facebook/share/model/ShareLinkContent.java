// Stand-in for Facebook's ShareLinkContent under its shrunk names: the builder b (a = link,
// g = quote) and the (b, Object) constructor that SharePlugin calls.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
  public final Uri contentUrl;
  public final String quote;

  public ShareLinkContent(b builder, Object unused) {
    contentUrl = builder.a;
    quote = builder.g;
  }

  public static final class b {
    public Uri a;
    public String g;
  }
}
