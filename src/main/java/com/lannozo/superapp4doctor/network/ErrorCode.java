/*
 * Defines two code families: long RET_ values returned by calls, where anything above 0 means
 * success, and int RESULT_ status codes, where only 0 means success.
 */
package com.lannozo.superapp4doctor.network;

/**
 * Description: 错误码
 */
public class ErrorCode {

    /* 返回值 */
    public static final long RET_FAIL = -1;
    public static final long RET_NETWORK_DISCONNECT = -2;
    public static final long RET_INVALID_KEY = -3;
    public static final long RET_NONE = 0;

    /* 状态码 */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL = -1;
    public static final int RESULT_TIMEOUT = -2;
    public static final int RESULT_NETWORK_FAILED = -3;
    public static final int RESULT_PACKET_ERROR = -4;
    public static final int RESULT_INVALID_TOKEN = -5; /* 非法口令 */

    public static boolean isResultSuccess(int nResult) {
        return nResult == RESULT_SUCCESS;
    }

    public static boolean isResultFailed(int nResult) {
        return nResult != RESULT_SUCCESS;
    }

    public static boolean isReturnSuccess(long lRet) {
        // Example: 7 is success, while 0 (RET_NONE) and every negative RET_ value count as
        // failure.
        return lRet > RET_NONE;
    }

    public static boolean isReturnFailed(long lRet) {
        return lRet <= RET_NONE;
    }

    public static boolean isTokenInvalid(long lRetCode) {
        // Compares against the status code -5, so RET_INVALID_KEY (-3) gives false.
        return lRetCode == RESULT_INVALID_TOKEN;
    }
}
