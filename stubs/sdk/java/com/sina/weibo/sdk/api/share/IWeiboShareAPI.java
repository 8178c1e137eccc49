// Stand-in for the Weibo SDK's IWeiboShareAPI (com.sina.weibo.sdk): only the members the app uses.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/** The app's handle on Weibo, made by WeiboShareSDK.createWeiboAPI. */
public interface IWeiboShareAPI {
    boolean isWeiboAppInstalled();

    boolean registerApp();

    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);

    /** Through the Weibo app. */
    boolean sendRequest(Activity activity, BaseRequest request);

    /** Through Weibo's web page, signing in first when token is empty. */
    boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token,
                        WeiboAuthListener authListener);
}
