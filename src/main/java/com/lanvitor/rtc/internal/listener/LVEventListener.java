package com.lanvitor.rtc.internal.listener;

import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.entity.LVAudioVolume;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 连麦回调接口
 */
public interface LVEventListener {
    /**
     * 进房回调
     *
     * @param errorCode      错误码 错误码都是负数，成功回调为0，建议提示一般错误信息即可
     * @param listOnlineUser 当前房内在线用户
     */
    void onEnterRoomComplete(int errorCode, ArrayList<LVUser> listOnlineUser);


    /**
     * 出房回调
     */
    void onExitRoomComplete();

    /**
     * 有用户进房
     *
     * @param user user info
     */
    void onAddMember(LVUser user);

    /**
     * 房内有用户退出（主动退出或断开连接、被踢等）
     *
     * @param userId 离线用户 ID
     */
    void onRemoveMember(String userId);

    /**
     * 房内有用户断开连接（主动退出或断开连接、被踢等），当前sdk不会监听自己断开连接以及进房中断网业务提示
     *
     * @param action 断开连接的原因
     */
    void onRoomDisconnect(int action);

    /**
     * 房内有用户断开连接（主动退出或断开连接、被踢等）
     *
     * @param action 断开连接的原因
     * @param uid    源端uid
     */
    void onKickOff(int action, String uid);


    /**
     * 网络连接重连成功
     */
    void onRoomReconnected();


    /**
     * sdk 内部错误
     *
     * @param errorCode 错误码
     */
    void onError(int errorCode);



    void onPlayStateUpdate(String streamId, String userId, int errorCode);


    void onPlayQualityUpdate(LVVideoStatistic statistic, String userId);


    void onPublishStateUpdate(String streamId, int state);


    void onPublishQualityUpdate(LVVideoStatistic statistic);

    /* 音频相关回调 */

    /**
     * 用户首次收到语音回调
     */
    void onReceivedFirstAudioFrame(String userId);

    /**
     * 音量变化回调：包括本端与每个流的音量大小
     *
     * @param volumes 音量信息列表，包括音量大小和流id或用户名
     */
    void onAudioVolume(ArrayList<LVAudioVolume> volumes);

    /**
     * 音频输出声音变化回调，包括蓝牙，听筒，扬声器，耳机插拔事件。
     *
     * @param isSpeaker 当前声音是否从扬声器播出
     */
    void onAudioModeChange(int isSpeaker);

    /**
     * 订阅流的原始数据回调
     */
    void onAudioRecordFrame(ByteBuffer byteBuffer, int length, int sampleRates, int channels, int bitPerSample, LVConstants.AudioRecordType audioRecordType);


    /**
     * 显示帧
     */
    long onDisplayFrame(ByteBuffer rgbaBuffer, int length, int width, int height, String toUserId, String channelName);

}
