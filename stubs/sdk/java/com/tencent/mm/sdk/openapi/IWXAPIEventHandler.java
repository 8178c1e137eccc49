// Stand-in for the WeChat SDK's IWXAPIEventHandler (com.tencent.mm.sdk): only the members the app uses.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/** What WeChat calls back with when it returns into the app (WXEntryActivity). */
public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
