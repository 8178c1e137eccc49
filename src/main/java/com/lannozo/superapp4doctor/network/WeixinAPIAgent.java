/*
 * Requests a WeChat user's profile from the sns/userinfo endpoint with an access token and openid,
 * and passes the outcome to every registered listener. Listeners sit in a map keyed by their
 * hashCode, and the key returned on registration is what removal takes. The shared AsyncHttpClient
 * sends the request, and one of the handler callbacks below reports either the profile fields or a
 * failure with FAILED_TO_CALL_API as the reason.
 */
package com.lannozo.superapp4doctor.network;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.qhcommlib.utils.FileLog;

import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeixinAPIAgent {
    private static final String TAG = WeixinAPIAgent.class.getSimpleName();
    
    public static final int FAILED_TO_CALL_API = -1;
    public static final int SUCCESS = 0;
    
    private static final String BASE_URL = "https://api.weixin.qq.com/sns/userinfo";
    private static final String REFRESH_URL = "https://api.weixin.qq.com/sns/oauth2/refresh_token";
    
    /**
     * Static, so every instance shares one client, and each constructor call resets its timeout to
     * 3000 ms for all of them.
     */
    private static AsyncHttpClient mClient = new AsyncHttpClient();
    /**
     * A TreeMap, so listeners are notified in ascending key order.
     */
    private Map<Integer, OnUserInfoReceivedListener> mOnUserInfoReceivedListeners;
    private Context mContext;

	public interface OnUserInfoReceivedListener {
		public void onReceive(int response_code, String nickname, String head_img_url, String unionid);
        public void onReceiveFailed(int reason, String errmsg, String errcode);
	}
	
    public WeixinAPIAgent(Context context) {
        mClient.setTimeout(3000);
        mContext = context;
        mOnUserInfoReceivedListeners = new TreeMap<Integer, OnUserInfoReceivedListener>();
    }

	public int addOnUserInfoReceivedListener(OnUserInfoReceivedListener listener) {
    	int nKey = 0;
    	
    	// A null listener is not stored and gets key 0.
    	if (listener == null) return 0;
    	// Listeners with equal hash codes share one key, so a later registration replaces an
    	// earlier one; registering the same listener twice keeps one entry.
    	nKey = listener.hashCode();
    	mOnUserInfoReceivedListeners.put(nKey, listener);
    	return nKey;
    }
    
    /**
     * Removing a key that is not present leaves the map unchanged.
     */
    public void removeOnUserInfoReceivedListener(int key) {
    	mOnUserInfoReceivedListeners.remove(key);
    }

    public void getUserInformation(String access_token, String openid) {
        Log.d(TAG, "getUserInformation, openID: " + openid);

        RequestParams params = new RequestParams();
        params.put("access_token", access_token);
        params.put("openid", openid);
        // Asks for the profile fields in Chinese.
        params.put("lang", "zh_CN");

        mClient.get(BASE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d(TAG, "JsonHttpResponseHandler.onSuccess, status code is: " + statusCode);
                try {
                    Log.d(TAG, "JsonHttpResponseHandler.onSuccess: " + response.toString());
                    // The API signals errors inside a successful HTTP response through an errcode
                    // field; optString returns an empty string when that field is absent.
                    String strErrCode = response.optString("errcode");
                    if (strErrCode == "") {
                        // nickname is required: if it is missing, getString throws, the exception
                        // is only logged, and no listener is called. The image URL and unionid
                        // default to empty strings.
                        String strNickname = response.getString("nickname");
                        String strImageUrl = response.optString("headimgurl", "");
                        String strUnionid = response.optString("unionid", "");
                        Log.d(TAG, "JSON return: " + strNickname);
                        Log.d(TAG, "JSON return: " + strImageUrl);
                        for (OnUserInfoReceivedListener listener : mOnUserInfoReceivedListeners.values()) {
                            listener.onReceive(SUCCESS, strNickname, strImageUrl, strUnionid);
                        }
                    } else {
                        String strErrMsg = response.optString("errmsg");
                        for (OnUserInfoReceivedListener listener : mOnUserInfoReceivedListeners.values()) {
                            listener.onReceiveFailed(FAILED_TO_CALL_API, strErrMsg, strErrCode);
                        }
                    }
                } catch (JSONException jsonException) {
                    FileLog.log("JSON exception: " + jsonException.getLocalizedMessage());
                }                
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                for (OnUserInfoReceivedListener listener : mOnUserInfoReceivedListeners.values()) {
                    if (errorResponse != null) {
                        listener.onReceiveFailed(FAILED_TO_CALL_API, errorResponse.toString(), "");
                    } else {
                        listener.onReceiveFailed(FAILED_TO_CALL_API, throwable != null ? throwable.getLocalizedMessage() : "", "");
                    }
                }
                Log.e(TAG, "JsonHttpResponseHandler.onFailure, status code is: " + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                for (OnUserInfoReceivedListener listener : mOnUserInfoReceivedListeners.values()) {
                    listener.onReceiveFailed(FAILED_TO_CALL_API, errorResponse.toString(), "");
                }
                Log.e(TAG, "JsonHttpResponseHandler.onFailure, status code is: " + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                for (OnUserInfoReceivedListener listener : mOnUserInfoReceivedListeners.values()) {
                    listener.onReceiveFailed(FAILED_TO_CALL_API, throwable.getLocalizedMessage(), "");
                }
                Log.e(TAG, "JsonHttpResponseHandler.onFailure, status code is: " + statusCode);
            }
        });
    }
}
