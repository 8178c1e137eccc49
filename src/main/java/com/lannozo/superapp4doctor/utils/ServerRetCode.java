/*
 * Holds the shared return-code constants: 0 for success and -1 for failure.
 */
package com.lannozo.superapp4doctor.utils;

public class ServerRetCode {

    /**
     * 正确返回值
     */
    public static final int RET_CODE_SUCCESS = 0;

    /**
     * 失败返回值
     */
    public static final int RET_CODE_FAILED = -1;
}
