package tortenia.ui.size;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import java.util.HashMap;

/** Real screen size (system bars included) and the recording target size derived from it. */
public class ScreenSizeUtil {

    private static Point realSize(Context context) {
        Point p = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(p);
        return p;
    }

    public static int getScreenWidth(Context context) {
        return realSize(context).x;
    }

    public static int getScreenHeight(Context context) {
        return realSize(context).y;
    }

    /** Height 1280; width keeps the aspect ratio, rounded down to a multiple of 8 (as getResolution). */
    public static HashMap<String, Integer> getTargetSize(Context context) {
        Point p = realSize(context);
        HashMap<String, Integer> size = new HashMap<>();
        size.put("t_width", Math.min(p.x, p.y) * 1280 / Math.max(p.x, p.y) / 8 * 8);
        size.put("t_height", 1280);
        return size;
    }
}
