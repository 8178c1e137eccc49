/*
 * Fetches a WeChat user's profile by issuing an asynchronous GET to the sns/userinfo endpoint. The
 * access_token and openid query parameters are built from the KEY constants. The JSON reply, or
 * failure, goes to the caller's handler.
 */
package com.lannozo.superapp4doctor.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class WXRequestUtil {

    public static final String KEY_NICK_NAME = "nickname";
    public static final String KEY_OPEN_ID = "openid";
    public static final String KEY_UNION_ID = "unionid";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_FRESH_TOKEN = "refresh_token";
    public static final String KEY_EXPIRES_IN = "expires_in";

    private static final String URL_USER_INFO = "https://api.weixin.qq.com/sns/userinfo?";

    private static void requestUrl(String url, RequestParams requestParams, JsonHttpResponseHandler handler) {
        // A new client is created for each request, so no connection settings are shared between
        // calls.
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, requestParams, handler);
    }

    /**
     * Both values are sent as query parameters under the endpoint's expected names.
     */
    private static RequestParams getUserInfoParams(String open_id, String access_token) {
        RequestParams requestParams = new RequestParams();
        requestParams.put(KEY_ACCESS_TOKEN, access_token);
        requestParams.put(KEY_OPEN_ID, open_id);
        return requestParams;
    }

    public static void getUserInfo(String open_id, String access_token,	JsonHttpResponseHandler handler) {
        requestUrl(URL_USER_INFO, getUserInfoParams(open_id, access_token), handler);
    }

}
