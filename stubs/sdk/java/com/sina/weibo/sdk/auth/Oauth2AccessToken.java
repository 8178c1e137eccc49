// Stand-in for the Weibo SDK's Oauth2AccessToken (com.sina.weibo.sdk): only the members the app uses.
package com.sina.weibo.sdk.auth;

/** A Weibo sign-in token; a new one is empty. */
public class Oauth2AccessToken {
    private String mToken = "";

    public Oauth2AccessToken() {
    }

    public String getToken() {
        return mToken;
    }
}
