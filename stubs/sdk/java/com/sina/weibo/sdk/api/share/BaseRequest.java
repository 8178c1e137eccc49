// Stand-in for the Weibo SDK's BaseRequest (com.sina.weibo.sdk): only the members the app uses.
package com.sina.weibo.sdk.api.share;

/** A request to Weibo; transaction is the caller's tag, handed back in the response. */
public abstract class BaseRequest {
    public String transaction;
}
