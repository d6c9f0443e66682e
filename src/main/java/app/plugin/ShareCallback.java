/*
 * A ResultCallback passed with a share request; it only keeps a reference to the SharePlugin that
 * created it.
 */
package app.plugin;

import app.dialog.ResultCallback;

public class ShareCallback implements ResultCallback<Object> {
      public final SharePlugin plugin;

  public  ShareCallback(SharePlugin plugin){

      this.plugin = plugin;
  }
}
