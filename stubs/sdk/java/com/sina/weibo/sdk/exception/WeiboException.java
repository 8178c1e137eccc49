// Stand-in for the Weibo SDK's WeiboException (com.sina.weibo.sdk): only the members the app uses.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
