package com.tencent.tac.social.share;

/**
 * The shared result of QQ platform
 *
 */
public class ShareResult {

    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_ERROR = 2;
    public static final int RESULT_CANCEL = 3;

    private final int result;

    private final int errCode;

    private final String errMessage;

    /**
     * When QQShareListener builds these, errCode is -1 on cancel and 0 on success, and errMessage
     * holds the SDK response text on success.
     */
    public ShareResult(int result, int errCode, String errMessage) {
        this.result = result;
        this.errCode = errCode;
        this.errMessage = errMessage;
    }

    /**
     * The error code of the share response.
     */
    public int getErrCode() {
        return errCode;
    }

    /**
     * The execution result, one of RESULT_SUCCESS, RESULT_ERROR or RESULT_CANCEL.
     */
    public int getResult() {
        return result;
    }

    /**
     * The execution result description
     */
    public String getErrMessage() {
        return errMessage;
    }
}
