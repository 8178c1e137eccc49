// Stand-in for the Weibo SDK's WebpageObject (com.sina.weibo.sdk): only the members the app uses.
package com.sina.weibo.sdk.api;

/** A web page card in a Weibo post. */
public class WebpageObject extends BaseMediaObject {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public String defaultText;
    public byte[] thumbData;
}
