/*
 * Exception that carries a numeric error code beside an optional message and folds the code into
 * getMessage.
 */
package com.lanvitor.rtc.internal.network;

/**
 * 错误码异常
 *
 */
public class LVRespErrCodeException extends LVHttpException {
    private static final long serialVersionUID = 5534878268376282140L;
    private int mErrCode;

    public LVRespErrCodeException(int errCode, String msg) {
        super(msg);
        mErrCode = errCode;

    }

    public int getErrCode() {
        return mErrCode;
    }

    /**
     * For message "timeout" and code 7 this gives "timeout   mErrCode = 7". With no message it
     * gives "mErrCode = 7".
     */
    @Override
    public String getMessage() {
        if (super.getMessage() != null) {
            return super.getMessage() + "   mErrCode = " + mErrCode;
        } else {
            return "mErrCode = " + getErrCode();
        }

    }

}
