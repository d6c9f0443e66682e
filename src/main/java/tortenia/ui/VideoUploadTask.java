/*
 * Reports the outcome of a video upload to Dart when run. With a non-empty url and a positive
 * duration, it builds a full report, saves it as JSON in shared preferences and sends it as
 * upload_video. Otherwise it sends only the code and video_id. Start and end times come from the
 * manager singleton, not from the constructor arguments.
 */
package tortenia.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvitor.replay_kit.MediaProjectionRecordManager;
import com.lanvitor.rtc.entity.LVThumbnailImage;

import io.flutter.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class VideoUploadTask implements Runnable {

        public final String url;
        public final int duration;
        public final String videoId;
        public final int code;
        public final LVThumbnailImage[] images;
        public final long size;

        public final TorteNiaPlugin plugin;

        public VideoUploadTask(TorteNiaPlugin plugin, String url, int duration, String videoId, int code, LVThumbnailImage[] images, long size) {
            this.plugin = plugin;
            this.url = url;
            this.duration = duration;
            this.videoId = videoId;
            this.code = code;
            this.images = images;
            this.size = size;
        }

        @Override
        public void run() {
            // E.g. an empty url, or a duration of 0, takes the short branch.
            if (url != null && url.length() != 0 && duration > 0) {
                HashMap<String, Object> outputMap = new HashMap<>();
                outputMap.put("start_time", MediaProjectionRecordManager.getInstance().startTime);
                // end_time comes from the manager's endTime, not from start_time plus
                // duration.
                outputMap.put("end_time", MediaProjectionRecordManager.getInstance().endTime);
                outputMap.put("duration", duration);
                outputMap.put("file_url", url);
                outputMap.put("video_id", videoId);
                outputMap.put("code", code);
                // The raw image array is sent as well as the screenshot.imgs list built below, in
                // which each image becomes {name: its url, point: its time}.
                outputMap.put("lvThumbnailImages", images);
                HashMap<String, Object> screenshot = new HashMap<>();
                ArrayList<HashMap<String, Object>> imgs = new ArrayList<>();
                for (int i = 0; i < images.length; i++) {
                    HashMap<String, Object> item = new HashMap<>();
                    LVThumbnailImage image = images[i];
                    item.put("name", image.url);
                    item.put("point", image.time);
                    imgs.add(item);
                }
                screenshot.put("imgs", imgs);
                outputMap.put("screenshot", screenshot);
                outputMap.put("size", size);
                // The file name FlutterSharedPreferences and the "flutter." key prefix are what
                // the Flutter shared_preferences plugin reads on Android, so Dart can read the
                // report under upload_video_json. commit writes synchronously, so the log line
                // reads back the value just stored.
                SharedPreferences spp = plugin.context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = spp.edit();
                final String kUploadVideoJson = "upload_video_json";
                final String prefix = "flutter.";
                editor.putString(prefix + kUploadVideoJson , new JSONObject(outputMap).toString());
                editor.commit();
                Log.d("【dev】setSPMap json=====" , spp.getString( prefix + kUploadVideoJson,""));
                plugin.invokeFlutterMethod("upload_video", outputMap);
            } else {
                HashMap<String, Object> outputMap = new HashMap<>();
                outputMap.put("code", code);
                outputMap.put("video_id", videoId);
                plugin.invokeFlutterMethod("upload_video", outputMap);
            }
        }
    }
