// Stand-in for the WeChat SDK's BaseReq (com.tencent.mm.sdk), which no registry serves: only the
// members the app uses. See stubs/sdk/java/com/tencent/mm/sdk/openapi/WXAPIFactory.java.
package com.tencent.mm.sdk.modelbase;

/** A request to WeChat; transaction is the caller's tag, handed back in the response. */
public abstract class BaseReq {
    public String transaction;
}
