/*
 * Keeps an app Context, set through setContext, and uses it to send a log upload request through
 * LVUploadManager. uploadLog first logs its arguments and returns (-10, "") without uploading when
 * no context is set. Otherwise it builds a parameter map, replaces empty app, user or room ids
 * with fixed fallback values, and returns the upload manager's result.
 */
package com.lanvitor.rtc.entity;

import android.content.Context;
import android.util.Pair;

import com.lanvitor.rtc.internal.network.LVUploadManager;
import com.lanvitor.rtc.internal.src.Logging;

import java.util.HashMap;

/**
 * SDK和外部交互容器
 */
public class LVSDKBridge {
    /**
     * Static, so one Context is shared by all callers; setContext must run before uploadLog or
     * every upload returns -10.
     */
    private static Context mContext;

    public static void setContext(Context context) {
        mContext = context;
    }

    /**
     * 上传日志
     * @param appId 应用id
     * @param uid 用户的身份标识
     * @param roomId 房间id
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return 日志上传结果
     */
    public static Pair<Integer, String> uploadLog(String appId, String uid, String roomId, String startTime, String endTime) {
        StringBuilder sb = new StringBuilder()
                .append("uploadLog appId:").append(appId)
                .append(", uid:").append(uid)
                .append(", roomId:").append(roomId)
                .append(", startTime:").append(startTime)
                .append(", endTime:").append(endTime);
        Logging.d("LVUploadManager", sb.toString());
        if (mContext == null) {
            return new Pair<>(-10, "");
        }
        HashMap<String, String> params = new HashMap<>();
        // A null id throws NullPointerException from length(); an empty one falls back to a fixed
        // value, while start and end times pass through even when empty.
        params.put("app_id", appId.length() == 0 ? "APP_ID_PLACEHOLDER" : appId);
        params.put("user_id", uid.length() == 0 ? "uid" : uid);
        params.put("room_id", roomId.length() == 0 ? "roomId" : roomId);
        params.put("start_time", startTime);
        params.put("end_time", endTime);
        return LVUploadManager.getInstance().startUploadLog(mContext, params);
    }
}
