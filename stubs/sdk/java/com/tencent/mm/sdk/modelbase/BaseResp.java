// Stand-in for the WeChat SDK's BaseResp (com.tencent.mm.sdk): only the members the app uses.
package com.tencent.mm.sdk.modelbase;

/** WeChat's answer to a BaseReq, carrying the request's transaction tag back. */
public abstract class BaseResp {
    public String transaction;
}
