// Stand-in for the Weibo SDK's BaseResponse (com.sina.weibo.sdk): only the members the app uses.
package com.sina.weibo.sdk.api.share;

/** Weibo's answer to a request: errCode 0 = shared, 1 = cancelled, 2 = failed. */
public class BaseResponse {
    public int errCode;
    public String errMsg;
    public String transaction;
}
