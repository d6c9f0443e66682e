/*
 * Turns the integer code from an engine callback into the reply of a pending Flutter call: 0
 * answers true, and any other code answers itself.
 */
package tortenia.ui;

import com.lanvitor.rtc.callback.LVResultCallback;

import io.flutter.plugin.common.MethodChannel;

public class SetupResultCallback implements LVResultCallback {
    public final MethodChannel.Result result;

    public SetupResultCallback(TorteNiaPlugin plugin, MethodChannel.Result r) {
        this.result = r;
    }

    @Override
    public void onResult(Object obj) {
        Integer code = (Integer)obj;
        if (code == 0) {
            result.success(Boolean.TRUE);
        } else {
            result.success(code);
        }
    }
}
