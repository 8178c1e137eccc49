/*
 * Shares web pages and images to Sina Weibo through the Weibo SDK. The public send methods create
 * one shared IWeiboShareAPI on first use, hand the payload to WeiboProxyActivity through its
 * static setters, and start that activity with an action string. The matching ...FromProxy method
 * then registers the app and builds a SendMultiMessageToWeiboRequest. A request goes straight to
 * the installed Weibo app when there is one, otherwise through the SDK's web authorisation path; a
 * failed send shows a toast and finishes the activity it was given.
 */
package com.lannozo.superapp4doctor.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.LogUtil;
import com.lannozo.superapp4doctor.ui.common.WeiboProxyActivity;

public class WeiboNativeSDKWrapper {
    /**
     * Character limit for the share text; longer descriptions are cut in doSendAction.
     */
    private static final int WEIBO_MAX_LEN = 110;
    private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
    private static final String WEIBO_REDIRECT_URL = "http://redirect.example";
    private static final String WEIBO_SCOPE = 
            "invitation_write";

    /**
     * Activity from the first initialize call, used for the web-authorised send path; later
     * callers do not replace it.
     */
    private static Activity mContext;//for web share
    
    private static boolean mInitialized = false;
    private static IWeiboShareAPI mWeiboShareAPI;

    /**
     * Runs once per process; later calls, even with another activity, reuse the first API object.
     */
    public static void initialize(Activity context) {
        if (mInitialized) return ;
        
        mContext = context;
        // Create the Weibo api object
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context, WEIBO_APP_KEY);
        LogUtil.enableLog();
        
        mInitialized = true;
    }
    
    /**
     * Initialises on demand, so this can be the first call made into the class.
     */
    public static boolean isWeiboInstalled(Activity context) {
        initialize(context);
        if (mWeiboShareAPI == null)
            return false;
        return mWeiboShareAPI.isWeiboAppInstalled();
    }
    
    /**
     * The payload travels through static fields rather than intent extras, so it is set before
     * startActivity for the proxy activity to pick up.
     */
    public static void sendWebShareToSession(Activity context, String url, String title, String description, byte[] logo) {
        initialize(context);
        
        WeiboProxyActivity.setShareUrl(url);
        WeiboProxyActivity.setShareTitle(title);
        WeiboProxyActivity.setShareDescription(description);
        WeiboProxyActivity.setShareLogo(logo);
        Intent intent = new Intent(context, WeiboProxyActivity.class);
        intent.setAction("share_weibo_web");
        context.startActivity(intent);
    }

    /**
     * Needs an earlier initialize call; without one, the share is dropped and nothing is reported.
     */
    public static void sendWebShareToSessionFromProxy(Activity context, String url, String title, String description, byte[] logo) {
        if (null == mWeiboShareAPI) {
            //error
            return ;
        }

        // 注册到新浪微博
        mWeiboShareAPI.registerApp();
        // 第三方应用发送请求消息到微博，唤起微博分享界面。
        doSendAction(context, url, title, description, logo);
    }

    /**
     * Same two-step flow as the web share, with the bitmap stored on the proxy and the intent
     * tagged "share_weibo_image".
     */
    public static void sendImageShareToSession(Activity context, Bitmap image) {
        initialize(context);
        
        WeiboProxyActivity.setShareBitmap(image);
        Intent intent = new Intent(context, WeiboProxyActivity.class);
        intent.setAction("share_weibo_image");
        context.startActivity(intent);
    }
    
    public static void sendImageShareToSessionFromProxy(Activity context, Bitmap image) {
        if (null == mWeiboShareAPI) {
            //error
            return ;
        }

        // 注册到新浪微博
        mWeiboShareAPI.registerApp();
        // 第三方应用发送请求消息到微博，唤起微博分享界面。
        doSendAction(context, image);
    }

    /**
     * Used only for the web-authorised send; it logs completion and errors and ignores
     * cancellation.
     */
    private static class AuthListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            Log.e("WEIBOSDK", "onComplete: " + values.toString());
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Log.e("WEIBOSDK", "onWeiboException: " + e.getMessage());
        }

        @Override
        public void onCancel() {

        }
    }
    
    /**
     * Initialises first, so a response can be handled even when no share was started earlier in
     * this process.
     */
    public static void handleResponse(Activity context, Intent intent, IWeiboHandler.Response response) {
        initialize(context);
        mWeiboShareAPI.handleWeiboResponse(intent, response);
    }
    
    private static void doSendAction(Activity context, String url, String title, String description, byte[] logo) {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();// 初始化微博的分享消息
        // Keeps the text within WEIBO_MAX_LEN: a 150-character description becomes its first 106
        // characters plus "...", 109 characters in total.
        if (description.length() > WEIBO_MAX_LEN) {
            description = description.substring(0, WEIBO_MAX_LEN - 4);
            description += "...";
        }
        TextObject textObject = new TextObject();
        textObject.text = description;
        weiboMessage.textObject = textObject;
        
        
        // The same logo bytes serve as the attached image and, below, as the link card thumbnail;
        // with no logo, only the text and the link card are sent.
        if (logo != null) {
            ImageObject imageObject = new ImageObject();
            imageObject.imageData = logo;
            weiboMessage.imageObject = imageObject;
        }

        WebpageObject mediaObject = new WebpageObject();
        mediaObject.title = title;
        mediaObject.actionUrl = url;
        mediaObject.description = description;
        // The possibly truncated description is reused as the text, the card description and the
        // default text.
        mediaObject.defaultText = description;
        mediaObject.identify = WEIBO_REDIRECT_URL;
        if (logo != null) 
            mediaObject.thumbData = logo;
        weiboMessage.mediaObject = mediaObject;

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = "weibo_share_web";// 用transaction唯一标识一个请求
        request.multiMessage = weiboMessage;
        
        boolean result = false;
        // With the app installed, the request is sent directly using the caller's activity.
        // Otherwise the SDK authorises with the app key, redirect URL and scope, using the stored
        // first activity and the token of a newly created Oauth2AccessToken.
        if (mWeiboShareAPI.isWeiboAppInstalled()) {
            result = mWeiboShareAPI.sendRequest(context, request);
        } else {
            AuthInfo info = new AuthInfo(context, WEIBO_APP_KEY, WEIBO_REDIRECT_URL, WEIBO_SCOPE);
            result = mWeiboShareAPI.sendRequest(mContext, request, info, new Oauth2AccessToken().getToken(), new AuthListener());
        }
        
        // Finishing the passed activity closes the proxy screen when the request could not be
        // sent.
        if (!result) {
            Toast toast = Toast.makeText(context, "微博分享失败", Toast.LENGTH_SHORT);
            toast.show();
            context.finish();
        }
        
    }

    private static void doSendAction(Activity context, Bitmap image) {
        // 分享二维码到微博/收藏
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();// 初始化微博的分享消息
        // A null image still sends a message, only without an image object.
        if (image != null) {
            ImageObject imageObject = new ImageObject();
            imageObject.setImageObject(image);
            weiboMessage.imageObject = imageObject;
        }
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = "weibo_share_qrcode";// 用transaction唯一标识一个请求
        request.multiMessage = weiboMessage;
        
        boolean result = false;
        if (mWeiboShareAPI.isWeiboAppInstalled()) {
            result = mWeiboShareAPI.sendRequest(context, request);
        } else {
            AuthInfo info = new AuthInfo(context, WEIBO_APP_KEY, WEIBO_REDIRECT_URL, WEIBO_SCOPE);
            result = mWeiboShareAPI.sendRequest(mContext, request, info, new Oauth2AccessToken().getToken(), new AuthListener());
        }
        
        if (!result) {
            Toast toast = Toast.makeText(context, "微博分享失败", Toast.LENGTH_SHORT);
            toast.show();
            context.finish();
        }
    }
}
