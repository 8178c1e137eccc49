// Stand-in for the Weibo SDK's BaseMediaObject (com.sina.weibo.sdk): what a message's media is.
package com.sina.weibo.sdk.api;

public abstract class BaseMediaObject {
}
