/*
 * Relays Weibo sharing through an activity. Callers store the share content in static fields
 * through the setters, then start this activity with an action that names the kind of share.
 * onCreate sends a web share for "share_weibo_web" and an image share for "share_weibo_image"; for
 * any other action it passes its intent to WeiboNativeSDKWrapper.handleResponse. When a response
 * reaches onResponse, the activity shows a toast for error code 2, recycles the stored bitmap if
 * there is one, and finishes.
 */
package com.lannozo.superapp4doctor.ui.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.utils.WeiboNativeSDKWrapper;

/**
 * activity代理类，用来处理微博分享以及分享结果的回调
 */
public class WeiboProxyActivity extends BaseActivity implements IWeiboHandler.Response {

	/**
	 * These static fields carry the pending share from the setter calls to onCreate. Nothing here
	 * clears them, so a value stays until it is set again.
	 */
	private static String shareDescription = null;
	private static byte[] shareLogo = null;
	private static String shareTitle = null;
	private static String shareUrl = null;
	private static Bitmap shareBitmap = null;
	
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 从当前应用唤起分享时，不会回调onNewIntent，因此应在onCreate方法中调用handleResponse(...)。
        WeiboNativeSDKWrapper.handleResponse(this, intent, this);
    }

 
	/**
	 * 接收微博客户端请求的数据
	 * @see {@link IWeiboHandler.Response#onResponse}
	 */
	@Override
	public void onResponse(BaseResponse baseResp) {
	    // Only errCode 2 produces a message; any other code finishes without one.
	    switch (baseResp.errCode) {
	        case 2:{
	            Toast toast = Toast.makeText(this, "微博分享失败", Toast.LENGTH_SHORT);
	            toast.show();
	            break;
	        }
	    }
	    
	    // The bitmap is recycled after any response, so a caller must not use it again after
	    // passing it to setShareBitmap.
	    if(shareBitmap != null){
	    	shareBitmap.recycle();
	    }
	    finish();
	}
	
	@Override
    public String getActiveShortName() {
        return "weibo_proxy_act";
    }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The launching intent is expected to carry an action, because equals is called on it
		// directly.
		if(getIntent().getAction().equals("share_weibo_web")){
			WeiboNativeSDKWrapper.sendWebShareToSessionFromProxy(WeiboProxyActivity.this, shareUrl, shareTitle, shareDescription, shareLogo);
		}else if(getIntent().getAction().equals("share_weibo_image")){
			WeiboNativeSDKWrapper.sendImageShareToSessionFromProxy(WeiboProxyActivity.this, shareBitmap);
		}else{
			// Any other action is treated as a callback from the Weibo client.
			WeiboNativeSDKWrapper.handleResponse(this, getIntent(), this);
		}
	}
	
	public static String getShareDescription() {
		return shareDescription;
	}

	public static void setShareDescription(String shareDescription) {
		WeiboProxyActivity.shareDescription = shareDescription;
	}

	public static byte[] getShareLogo() {
		return shareLogo;
	}

	public static void setShareLogo(byte[] shareLogo) {
		WeiboProxyActivity.shareLogo = shareLogo;
	}

	public static String getShareTitle() {
		return shareTitle;
	}

	public static void setShareTitle(String shareTitle) {
		WeiboProxyActivity.shareTitle = shareTitle;
	}

	public static String getShareUrl() {
		return shareUrl;
	}

	public static void setShareUrl(String shareUrl) {
		WeiboProxyActivity.shareUrl = shareUrl;
	}

	public static Bitmap getShareBitmap() {
		return shareBitmap;
	}

	public static void setShareBitmap(Bitmap shareBitmap) {
		WeiboProxyActivity.shareBitmap = shareBitmap;
	}
}
