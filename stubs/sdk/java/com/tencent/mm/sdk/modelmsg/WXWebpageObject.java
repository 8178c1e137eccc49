// Stand-in for the WeChat SDK's WXWebpageObject (com.tencent.mm.sdk): only the members the app uses.
package com.tencent.mm.sdk.modelmsg;

/** A web page link to share. */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
