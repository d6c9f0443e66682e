/*
 * Holds the audio and video encoding settings for a session: encode and capture size, frame rate,
 * target and minimum video bitrate, degradation mode, audio bitrate and audio encoder mode. The
 * profile constructor fills size and video bitrates from a fixed table. Frame rate (15),
 * degradation (DISABLED), audio bitrate (56000) and encoder mode keep their field defaults. Video
 * setters return this so calls can be chained, while the two audio setters return void. equals,
 * hashCode, toString and clone each handle the same ten fields, so a new field has to be added to
 * all four.
 */
package com.lanvitor.rtc.entity;

import com.lanvitor.rtc.LVConstants;

import java.util.Objects;

/**
 * 音视频编码参数
 */
public class LVAVConfig {

    // 降级模式
    public static final int DISABLED = 0;
    /**
     * Values stored in videoDegradationPreference; they are only kept and returned here, and the
     * setter does not check that a value is one of these three.
     */
    public static final int MAINTAIN_FRAMERATE = 1;
    public static final int MAINTAIN_RESOLUTION = 2;

    // 编码参数规格
    public static final int PROFILE_180P = 0;
    /**
     * Profile values 0 to 5 that select a row in the LVAVConfig(int) constructor; any other value
     * leaves size and bitrate fields at 0.
     */
    public static final int PROFILE_270P = 1;
    public static final int PROFILE_360P = 2;
    public static final int PROFILE_480P = 3;
    public static final int PROFILE_540P = 4;
    public static final int PROFILE_720P = 5;

    // 视频编码分辨率-宽
    private int videoEncodeWidth;
    // 视频编码分辨率-高
    private int videoEncodeHeight;
    // 视频采集分辨率-宽
    private int videoCaptureWidth;
    // 视频采集分辨率-高
    private int videoCaptureHeight;
    // 视频帧率
    private int videoFrameRate = 15;
    // 视频目标码率
    private int videoTargetBitrate;
    // 视频最小码率
    private int videoMinBitrate;
    // 视频降级模式
    private int videoDegradationPreference = DISABLED;
    // 音频目标码率
    private int audioBitrate = 56 * 1000;
    // 音频编码模式
    private LVConstants.LVAudioEncoderMode audioEncoderMode = LVConstants.LVAudioEncoderMode.DEFAULT;

    /**
     * The default is the 360p row: 640x360 encode and capture, 800000 bps target and 300000 bps
     * minimum, plus 15 fps and 56000 bps audio from the field defaults.
     */
    public LVAVConfig() {
        this(PROFILE_360P);
    }

    /**
     * Gives the enum position of the audio encoder mode; with a null mode set through
     * setAudioEncoderMode this throws NullPointerException.
     */
    private int getAudioEncoderModeOrdinal() {
        return audioEncoderMode.ordinal();
    }

    @Override
    public boolean equals(Object o) {
        // The exact-class check means an instance of a subclass never equals a plain LVAVConfig.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LVAVConfig that = (LVAVConfig) o;
        // Compares all ten fields by value; the encoder mode is an enum constant, so == is
        // identity comparison.
        return videoEncodeWidth == that.videoEncodeWidth
                && videoEncodeHeight == that.videoEncodeHeight
                && videoCaptureWidth == that.videoCaptureWidth
                && videoCaptureHeight == that.videoCaptureHeight
                && videoFrameRate == that.videoFrameRate
                && videoTargetBitrate == that.videoTargetBitrate
                && videoMinBitrate == that.videoMinBitrate
                && videoDegradationPreference == that.videoDegradationPreference
                && audioBitrate == that.audioBitrate
                && audioEncoderMode == that.audioEncoderMode;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public LVConstants.LVAudioEncoderMode getAudioEncoderMode() {
        return audioEncoderMode;
    }

    public int getVideoCaptureHeight() {
        return videoCaptureHeight;
    }

    public int getVideoCaptureWidth() {
        return videoCaptureWidth;
    }

    public int getVideoDegradationPreference() {
        return videoDegradationPreference;
    }

    public int getVideoEncodeHeight() {
        return videoEncodeHeight;
    }

    public int getVideoEncodeWidth() {
        return videoEncodeWidth;
    }

    public int getVideoFrameRate() {
        return videoFrameRate;
    }

    public int getVideoMinBitrate() {
        return videoMinBitrate;
    }

    public int getVideoTargetBitrate() {
        return videoTargetBitrate;
    }

    @Override
    public int hashCode() {
        // Uses the same ten fields as equals, so configs that compare equal also hash alike.
        return Objects.hash(videoEncodeWidth, videoEncodeHeight, videoCaptureWidth, videoCaptureHeight,
                videoFrameRate, videoTargetBitrate, videoMinBitrate, videoDegradationPreference,
                audioBitrate, audioEncoderMode);
    }

    /**
     * Returns void, unlike the video setters, so it cannot sit inside a setter chain.
     */
    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public void setAudioEncoderMode(LVConstants.LVAudioEncoderMode audioEncoderMode) {
        this.audioEncoderMode = audioEncoderMode;
    }

    /**
     * Capture size is set apart from encode size; nothing here keeps the two in step.
     */
    public LVAVConfig setVideoCaptureHeight(int videoCaptureHeight) {
        this.videoCaptureHeight = videoCaptureHeight;
        return this;
    }

    public LVAVConfig setVideoCaptureWidth(int videoCaptureWidth) {
        this.videoCaptureWidth = videoCaptureWidth;
        return this;
    }

    /**
     * 设置视频降级模式
     */
    public LVAVConfig setVideoDegradationPreference(@LVAVConfig.DegradationPreference int videoDegradationPreference) {
        // The DegradationPreference marker declares no allowed values, so any int is stored as
        // given.
        this.videoDegradationPreference = videoDegradationPreference;
        return this;
    }

    public LVAVConfig setVideoEncodeHeight(int videoEncodeHeight) {
        this.videoEncodeHeight = videoEncodeHeight;
        return this;
    }

    public LVAVConfig setVideoEncodeWidth(int videoEncodeWidth) {
        this.videoEncodeWidth = videoEncodeWidth;
        return this;
    }

    /**
     * No profile row sets frame rate; it stays at 15 unless changed here.
     */
    public LVAVConfig setVideoFrameRate(int videoFrameRate) {
        this.videoFrameRate = videoFrameRate;
        return this;
    }

    /**
     * 设置视频最小码率
     */
    public LVAVConfig setVideoMinBitrate(int videoMinBitrate) {
        // Stored without any check against the target bitrate.
        this.videoMinBitrate = videoMinBitrate;
        return this;
    }

    /**
     * 设置视频目标码率
     */
    public LVAVConfig setVideoTargetBitrate(int videoTargetBitrate) {
        this.videoTargetBitrate = videoTargetBitrate;
        return this;
    }

    @Override
    public String toString() {
        return "LVAVConfig{" +
                "videoEncodeWidth=" + videoEncodeWidth +
                ", videoEncodeHeight=" + videoEncodeHeight +
                ", videoCaptureWidth=" + videoCaptureWidth +
                ", videoCaptureHeight=" + videoCaptureHeight +
                ", videoFrameRate=" + videoFrameRate +
                ", videoTargetBitrate=" + videoTargetBitrate +
                ", videoMinBitrate=" + videoMinBitrate +
                ", videoDegradationPreference=" + videoDegradationPreference +
                ", audioBitrate=" + audioBitrate +
                ", audioEncoderMode=" + audioEncoderMode +
                '}';
    }

    /**
     * Capture size always equals encode size in every row. Example: PROFILE_540P (4) gives 960x540
     * with 1200000 bps target and 400000 bps minimum, while 7 matches no case and leaves all six
     * fields at 0.
     */
    public LVAVConfig(@Profile int profile) {
        switch (profile) {
            case PROFILE_180P:
                videoEncodeWidth = 320;
                videoEncodeHeight = 180;
                videoCaptureWidth = 320;
                videoCaptureHeight = 180;
                videoTargetBitrate = 300000;
                videoMinBitrate = 100000;
                break;
            case PROFILE_270P:
                videoEncodeWidth = 480;
                videoEncodeHeight = 270;
                videoCaptureWidth = 480;
                videoCaptureHeight = 270;
                videoTargetBitrate = 500000;
                videoMinBitrate = 200000;
                break;
            case PROFILE_360P:
                videoEncodeWidth = 640;
                videoEncodeHeight = 360;
                videoCaptureWidth = 640;
                videoCaptureHeight = 360;
                videoTargetBitrate = 800000;
                videoMinBitrate = 300000;
                break;
            case PROFILE_480P:
                videoEncodeWidth = 640;
                videoEncodeHeight = 480;
                videoCaptureWidth = 640;
                videoCaptureHeight = 480;
                videoTargetBitrate = 1000000;
                videoMinBitrate = 350000;
                break;
            case PROFILE_540P:
                videoEncodeWidth = 960;
                videoEncodeHeight = 540;
                videoCaptureWidth = 960;
                videoCaptureHeight = 540;
                videoTargetBitrate = 1200000;
                videoMinBitrate = 400000;
                break;
            case PROFILE_720P:
                videoEncodeWidth = 1280;
                videoEncodeHeight = 720;
                videoCaptureWidth = 1280;
                videoCaptureHeight = 720;
                videoTargetBitrate = 1800000;
                videoMinBitrate = 600000;
                break;
        }
    }

    /**
     * Marker annotation with no members, used on the profile constructor parameter.
     */
    public @interface Profile {
    }

    /**
     * 降级选项
     */
    public @interface DegradationPreference {
    }

    @Override
    public LVAVConfig clone() {
        // Starts from the 360p default and then overwrites all ten fields, so none of the profile
        // values survive in the copy.
        LVAVConfig config = new LVAVConfig();
        config.videoEncodeWidth = this.videoEncodeWidth;
        config.videoEncodeHeight = this.videoEncodeHeight;
        config.videoCaptureWidth = this.videoCaptureWidth;
        config.videoCaptureHeight = this.videoCaptureHeight;
        config.videoFrameRate = this.videoFrameRate;
        config.videoTargetBitrate = this.videoTargetBitrate;
        config.videoMinBitrate = this.videoMinBitrate;
        config.videoDegradationPreference = this.videoDegradationPreference;
        config.audioBitrate = this.audioBitrate;
        config.audioEncoderMode = this.audioEncoderMode;
        return config;
    }
}
