// Stand-in for the Weibo SDK's WeiboAuthListener (com.sina.weibo.sdk): only the members the app uses.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

/** How a Weibo sign-in ends. */
public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
