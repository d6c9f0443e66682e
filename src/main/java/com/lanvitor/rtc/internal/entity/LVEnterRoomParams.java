/*
 * Mutable holder for the options of a room join: user and room ids, host and audio-only switches,
 * encoder and decoder flags, signalling and media timeouts, and an external audio config. Setters
 * store values without checks, so unset ints stay 0, booleans false and references null.
 */
package com.lanvitor.rtc.internal.entity;

import com.lanvitor.rtc.entity.LVExternalAudioConfig;

public class LVEnterRoomParams {
    private String userId;
    private String roomId;
    private boolean isHost;
    private boolean isAudioOnly;
    /**
     * These two flags are free ints; toString labels them softwareEncoder and softwareDecoder but
     * prints the raw number.
     */
    private int encoderFlag;
    private int decoderFlag;
    /**
     * No range is applied to either timeout, so 0 or a negative value passes through unchanged to
     * whoever reads it.
     */
    private int signalTimeoutSec;
    private int mediaTimeoutSec;
    private LVExternalAudioConfig externalAudioConfig;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public boolean isHost() {
        return isHost;
    }

    public void setHost(boolean host) {
        isHost = host;
    }

    public boolean isAudioOnly() {
        return isAudioOnly;
    }

    public void setAudioOnly(boolean audioOnly) {
        isAudioOnly = audioOnly;
    }

    public int getEncoderFlag() {
        return encoderFlag;
    }

    public void setEncoderFlag(int encoderFlag) {
        this.encoderFlag = encoderFlag;
    }

    public int getDecoderFlag() {
        return decoderFlag;
    }

    public void setDecoderFlag(int decoderFlag) {
        this.decoderFlag = decoderFlag;
    }

    public int getSignalTimeoutSec() {
        return signalTimeoutSec;
    }

    public void setSignalTimeoutSec(int signalTimeoutSec) {
        this.signalTimeoutSec = signalTimeoutSec;
    }

    public int getMediaTimeoutSec() {
        return mediaTimeoutSec;
    }

    public void setMediaTimeoutSec(int mediaTimeoutSec) {
        this.mediaTimeoutSec = mediaTimeoutSec;
    }

    public LVExternalAudioConfig getExternalAudioConfig() {
        return externalAudioConfig;
    }

    /**
     * Stores the config by reference, so later changes to that object show through
     * getExternalAudioConfig.
     */
    public void setExternalAudioConfig(LVExternalAudioConfig externalAudioConfig) {
        this.externalAudioConfig = externalAudioConfig;
    }

    @Override
    public String toString() {
        // One-line dump for logs; ids are quoted, so a missing id prints as 'null', and the audio
        // config is printed with its own toString.
        return "LVEnterRoomParams{" +
                "userId='" + userId + '\'' +
                ", roomId='" + roomId + '\'' +
                ", isHost=" + isHost +
                ", isAudioOnly=" + isAudioOnly +
                ", softwareEncoder=" + encoderFlag +
                ", softwareDecoder=" + decoderFlag +
                ", signalTimeoutSec=" + signalTimeoutSec +
                ", mediaTimeoutSec=" + mediaTimeoutSec +
                ", externalAudioConfig=" + externalAudioConfig +
                '}';
    }
}
