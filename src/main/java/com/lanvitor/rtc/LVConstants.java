/*
 * Integer codes and enums shared across the RTC code. Log levels and raw video frame formats are
 * contiguous int ranges, each with its own range check. The enums carry audio mixing bit flags,
 * rotation degrees, audio record codes and camera position codes.
 */
package com.lanvitor.rtc;

public class LVConstants {

    public static final class LogLevel {
        public static final int LS_VERBOSE = 0;
        public static final int LS_INFO = 1;
        public static final int LS_WARNING = 2;
        public static final int LS_ERROR = 3;
        public static final int LS_NONE = 4;

        public static boolean isRightLevel(int logLevel) {
            // Valid levels are 0 through 4 inclusive, so LS_NONE counts as valid and 5 does not.
            return logLevel >= LS_VERBOSE && logLevel <= LS_NONE;
        }
    }

    public static final class VideoFrameType {
        public static final int VF_I420 = 0;
        public static final int VF_NV21 = 1;
        public static final int VF_NV12 = 2;
        public static final int VF_RGBA = 3;

        public static boolean isRightFrameType(int frameType) {
            // Only 0 through 3 pass, with VF_RGBA as the upper bound, so a new format above it
            // would fail this check.
            return frameType >= VF_I420 && frameType <= VF_RGBA;
        }
    }

    /**
     * The values are bit flags: SEND_ONLY is 2, PLAYOUT_ONLY 4, SEND_AND_PLAYOUT 6, REPLACE_MIC 7
     * and REPLACE_MIC_AND_SEND_ONLY 3. Bit 0 (value 1) appears only in the two REPLACE_MIC
     * constants.
     */
    public enum LVAudioMixingMode {
        SEND_ONLY(1 << 1),
        PLAYOUT_ONLY(1 << 2),
        /**
         * SEND_ONLY and PLAYOUT_ONLY are declared, and therefore constructed, before this point,
         * so their values are already set when these expressions run.
         */
        SEND_AND_PLAYOUT(SEND_ONLY.value | PLAYOUT_ONLY.value),
        REPLACE_MIC(1 | (PLAYOUT_ONLY.value | SEND_ONLY.value)),
        REPLACE_MIC_AND_SEND_ONLY(1 | SEND_ONLY.value);

        private int value;

        LVAudioMixingMode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public enum LVAudioEncoderMode {
        DEFAULT,
        VOIP,
        MUSIC
    }

    public enum LVRecordType {
        AUDIO,
        VIDEO,
        AUDIO_AND_VIDEO,
        External
    }

    public enum Audio3AMode {
        DISABLE,
        HARDWARE,
        SOFTWARE
    }

    public enum LVVideoRotation {
        /**
         * Each constant stores its rotation in degrees.
         */
        ROTATION_0(0),
        ROTATION_90(90),
        ROTATION_180(180),
        ROTATION_270(270);

        private int rotation;
        LVVideoRotation(int rotation) {
            this.rotation = rotation;
        }

        public int rotation() {
            return this.rotation;
        }
    }

    public enum AudioRecordType {
        NONE(0),
        PLAYBACK(1),
        MICPHONE(1 << 1),
        MIX(1 << 2);
        private int code;
        AudioRecordType(int code) {
            this.code = code;
        }

        /**
         * Only the exact codes 0, 1, 2 and 4 map to a constant. Any other value, including a
         * combination such as 3, returns null.
         */
        public static AudioRecordType from(int code) {
            if (code == AudioRecordType.NONE.code) {
                return AudioRecordType.NONE;
            } else if (code == AudioRecordType.PLAYBACK.code) {
                return AudioRecordType.PLAYBACK;
            } else if (code == AudioRecordType.MICPHONE.code) {
                return AudioRecordType.MICPHONE;
            } else if (code == AudioRecordType.MIX.code) {
                return AudioRecordType.MIX;
            }

            return null;
        }

        public int getCode() {
            return code;
        }
    }

    public enum LVRTCCameraPosition {
        //后置
        BACK(0),
        //前置
        FRONT(1),
        //外部摄像头
        EXTERNAL(2);

        private int value;

        LVRTCCameraPosition(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

}
