/*
 * Listener interface through which the RTC engine delivers its events to one object. It covers
 * room lifecycle and errors, audio volumes, and publish and play quality and state. It also covers
 * audio mixing progress and mixed data, first remote audio and video frames, and remote users
 * joining and leaving. Two methods, onDrawFrame and onMediaSideInfoInPublishVideoFrame, return
 * values to the caller, while the rest are plain notifications.
 */
package com.lanvitor.rtc.callback;

import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.entity.LVAudioVolume;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public interface LVRTCCallback {
    // 退房完成回调
    void onExitRoomComplete();
    // 房间断开
    void onRoomDisconnected(int errorCode);
    // 房间重连成功
    void onRoomReconnected();
    // 被踢出房间
    void onKickOff(int reason, String msg);
    // 发生错误，参考 {@link com.lanvitor.rtc.LVErrorCode}
    void onError(int errorCode);

    // 音量大小回调
    void onAudioVolumeUpdate(final ArrayList<LVAudioVolume> volumes);
    // 本地视频质量变化
    void onPublishQualityUpdate(LVVideoStatistic statistic);
    // 本地音视频状态变化
    void onPublishStateUpdate(int state);
    // 远端视频质量变化
    void onPlayQualityUpdate(LVVideoStatistic statistic, String userId);
    // 远端视频状态变化
    void onPlayStateUpdate(int state, String userId);

    // 混流成功回调
    void onMixComplete(boolean success);
    // 音乐混音进度
    void onAudioMixerPlayerProgress(int ms);
    // 音乐混音完成
    void onAudioMixerPlayerFinish();
    //混音后的数据回调
    void onAudioMixStream( ByteBuffer mixBuffer,int length,int sampleRate,int channels,int msec,LVConstants.AudioRecordType recordType);

    // 收到远端流的第一帧画面
    void onReceivedFirstVideoFrame(String userId, String streamId);
    // 收到远端流的第一帧音频
    void onReceivedFirstAudioFrame(String userId, String streamId);

    // 远端用户进房
    void onAddRemoter(LVUser user);
    // 远端用户离房
    void onDeleteRemoter(String userId);

    //渲染回调
    long onDrawFrame(ByteBuffer buffer, int frameType, int size, int width, String tag, String userId);
    /**
     * Unlike the notifications above, this method returns a String to its caller.
     */
    String onMediaSideInfoInPublishVideoFrame();
}
