// Stand-in for the Weibo SDK's WeiboMultiMessage (com.sina.weibo.sdk): only the members the app uses.
package com.sina.weibo.sdk.api;

/** One Weibo post: text, image and a media card, each optional. */
public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public BaseMediaObject mediaObject;
}
