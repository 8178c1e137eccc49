// Stand-in for the Weibo SDK (com.sina.weibo.sdk, Weibo share), which no registry serves.
// Nothing here reaches Weibo: the handle says the Weibo app is installed and keeps every request in
// REQUESTS (newest last) for tests to read. Then, on the main thread after the call returns, it
// answers as a successful share would: the sending Activity, when it is an IWeiboHandler.Response
// (the app's WeiboProxyActivity), hears onResponse with errCode 0; by the web path the
// WeiboAuthListener hears onComplete. A response Weibo itself would start the app with cannot
// come, so handleWeiboResponse finds none.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeiboShareSDK {
    private static final String TAG = "WeiboShareSDK";

    /** Every request sent through any handle, oldest first. */
    public static final List<BaseRequest> REQUESTS = new CopyOnWriteArrayList<BaseRequest>();

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, final String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean isWeiboAppInstalled() {
                return true;
            }

            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                return false;
            }

            @Override
            public boolean sendRequest(Activity activity, BaseRequest request) {
                if (request == null) {
                    return false;
                }
                record(request);
                if (activity instanceof IWeiboHandler.Response) {
                    final IWeiboHandler.Response handler = (IWeiboHandler.Response) activity;
                    final BaseResponse response = new BaseResponse();
                    response.errCode = 0;
                    response.transaction = request.transaction;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onResponse(response);
                        }
                    });
                }
                return true;
            }

            @Override
            public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token,
                                       final WeiboAuthListener authListener) {
                if (request == null) {
                    return false;
                }
                record(request);
                if (authListener != null) {
                    final Bundle values = new Bundle();
                    values.putString("access_token", token != null && token.length() > 0 ? token : "stand-in-token");
                    values.putString("app_key", appKey);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            authListener.onComplete(values);
                        }
                    });
                }
                return true;
            }
        };
    }

    private static void record(BaseRequest request) {
        Log.d(TAG, "sendRequest " + request.getClass().getSimpleName() + " transaction=" + request.transaction);
        REQUESTS.add(request);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
