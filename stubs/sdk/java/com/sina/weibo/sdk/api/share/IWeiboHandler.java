// Stand-in for the Weibo SDK's IWeiboHandler (com.sina.weibo.sdk): only the members the app uses.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    /** Hears how a share request ended. */
    interface Response {
        void onResponse(BaseResponse response);
    }
}
