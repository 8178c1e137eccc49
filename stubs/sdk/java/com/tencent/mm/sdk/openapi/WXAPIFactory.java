// Stand-in for the WeChat SDK (com.tencent.mm.sdk, WeChat's share API), which no registry serves.
// Nothing here reaches WeChat: the handle says WeChat is installed, accepts every request and keeps
// it in REQUESTS (newest last) for tests to read. WeChat's answer comes back only by WeChat
// starting WXEntryActivity, which needs WeChat itself, so no callback is made.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WXAPIFactory {
    private static final String TAG = "WXAPIFactory";

    /** Every request sent through any handle, oldest first. */
    public static final List<BaseReq> REQUESTS = new CopyOnWriteArrayList<BaseReq>();

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String mRegisteredAppId;

            @Override
            public boolean registerApp(String id) {
                mRegisteredAppId = id;
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (req == null) {
                    return false;
                }
                Log.d(TAG, "sendReq " + req.getClass().getSimpleName() + " transaction=" + req.transaction
                        + " app=" + (mRegisteredAppId != null ? mRegisteredAppId : appId));
                REQUESTS.add(req);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                // Only an intent from WeChat carries a response; none can come here.
                return false;
            }
        };
    }
}
