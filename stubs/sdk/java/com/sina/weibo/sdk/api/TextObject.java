// Stand-in for the Weibo SDK's TextObject (com.sina.weibo.sdk): only the members the app uses.
package com.sina.weibo.sdk.api;

/** The text of a Weibo post. */
public class TextObject extends BaseMediaObject {
    public String text;
}
