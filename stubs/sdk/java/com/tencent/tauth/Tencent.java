// Stand-in for the QQ SDK (com.tencent.tauth, QQ / QZone share), which no registry serves.
// Nothing here reaches QQ: each share is kept in SHARES (newest last) for tests to read, and the
// listener the app hands over then hears onComplete, on the main thread after the call returns,
// as when QQ reports a successful share. (Whether QQ is installed the app asks the
// PackageManager itself, not this class.)
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tencent {

    /** One share as it reached QQ. */
    public static class Share {
        public final String target; // "qq" or "qzone"
        public final Bundle params;

        Share(String target, Bundle params) {
            this.target = target;
            this.params = params;
        }
    }

    /** Every share asked for, oldest first. */
    public static final List<Share> SHARES = new CopyOnWriteArrayList<Share>();

    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share("qq", params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share("qzone", params, listener);
    }

    private void share(String target, Bundle params, final IUiListener listener) {
        SHARES.add(new Share(target, params == null ? new Bundle() : new Bundle(params)));
        if (listener == null) {
            return;
        }
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("appid", mAppId);
        } catch (JSONException e) {
            // cannot happen for these values
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }
}
