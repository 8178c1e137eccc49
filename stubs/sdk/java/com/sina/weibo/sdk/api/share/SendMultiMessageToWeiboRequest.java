// Stand-in for the Weibo SDK's SendMultiMessageToWeiboRequest (com.sina.weibo.sdk): only the
// members the app uses.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

/** Posting one message to Weibo. */
public class SendMultiMessageToWeiboRequest extends BaseRequest {
    public WeiboMultiMessage multiMessage;
}
