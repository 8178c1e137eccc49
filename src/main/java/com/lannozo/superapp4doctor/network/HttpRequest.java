/*
 * Sends commands as asynchronous HTTP POSTs to one fixed address and reports each reply to an
 * OnRequestListener. Each public request method asks a shared PacketHelper, set to HTTP mode, to
 * build the form parameters, then passes them to doPost. Replies arrive through
 * JsonHttpResponseHandler callbacks. Only a JSON object reply can yield a code other than
 * RET_CODE_FAILED, and its data is decoded by the same helper. One lazily created instance is
 * shared, so the key pair given to setKeyPair is held by the helper that all requests use.
 */
package com.lannozo.superapp4doctor.network;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lannozo.superapp4doctor.utils.LogFile;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {
    public static final int RET_CODE_FAILED = -1;
    public static final int RET_CODE_SUCCESS = 0;
    private static final String REQ_URL = "http://service.example/user00/zz.php?";

    private static final String TAG = HttpRequest.class.getSimpleName();

    /**
     * Called once per reply. On any failure it gets an empty command, RET_CODE_FAILED and null
     * data.
     */
    public interface OnRequestListener {
        void onResponse(String command, int retCode, JSONObject rspJson);
    }

    /**
     * The field is volatile so that the double-checked locking in getInstance never hands out a
     * partly constructed object.
     */
    private static volatile HttpRequest instance = null;
    private AsyncHttpClient mHttpClient;
    private PacketHelper mPacketHelper;

    private HttpRequest() {
        mHttpClient = new AsyncHttpClient();
        mPacketHelper = new PacketHelper();
        // The helper is put into HTTP mode here, once, before any request method can use it.
        mPacketHelper.init(PacketHelper.HTTP_MODE);
    }

    public static HttpRequest getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (HttpRequest.class) {
                if (instance == null) {
                    instance = new HttpRequest();
                }
            }
        }
        return instance;
    }

    public void setKeyPair(long selfUin, String aesKey, int aesType) {
        mPacketHelper.setKeyPair(selfUin, aesKey, aesType);
    }

    /**
     * synchronized covers only queuing the post. The client returns before the reply arrives, so
     * the callbacks run outside this lock.
     */
    private synchronized void doPost(String url, RequestParams urlParams, final OnRequestListener listener) {
        mHttpClient.post(url, urlParams, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int status, Header[] headers, JSONObject rsp) {
                String cmd = "";
                // retCode starts as failed, so a reply without "ret_code" is reported as a
                // failure.
                int retCode = RET_CODE_FAILED;
                JSONObject dataJson = null;
                try {
                    retCode = rsp.getInt("ret_code");
                    cmd = rsp.getString("c");
                    dataJson = mPacketHelper.decodeDataFromHttpResp(rsp);
                }catch(JSONException e) {
                    LogFile.e(TAG, e.getLocalizedMessage());
                    retCode = RET_CODE_FAILED;
                }
                // listener must not be null; every callback calls it without a check.
                listener.onResponse(cmd, retCode, dataJson);
            }

            @Override
            public void onSuccess(int status, Header[] headers, JSONArray rsp) {
                // JSON array and plain-text replies count as failures, the same as the transport
                // errors handled below.
                listener.onResponse("", RET_CODE_FAILED, null);
            }

            @Override
            public void onSuccess(int status, Header[] headers, String rsp) {
                listener.onResponse("", RET_CODE_FAILED, null);
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                listener.onResponse("", RET_CODE_FAILED, null);
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                listener.onResponse("", RET_CODE_FAILED, null);
            }

            @Override
            public void onFailure(int status, Header[] headers, String responseString, Throwable throwable) {
                listener.onResponse("", RET_CODE_FAILED, null);
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }
        });
    }

    /**
     * Every request method takes the same two steps: the helper builds the params, then doPost
     * sends them to REQ_URL.
     */
    public void requestContacts(long selfUin, long updateTime, OnRequestListener listener) {
        RequestParams urlParams = mPacketHelper.getContactRequestParam(selfUin, updateTime);
        doPost(REQ_URL, urlParams, listener);
    }

    public void requestUinByPhone(String phone, String phoneToken, OnRequestListener listener) {
        RequestParams urlParams = mPacketHelper.getUinByPhoneRequestParam(phone, phoneToken);
        doPost(REQ_URL, urlParams, listener);
    }

    public void requestUserName(long selfUin, JSONArray userList, OnRequestListener listener) {
        RequestParams urlParams = mPacketHelper.getUserNameRequestParam(selfUin, userList);
        doPost(REQ_URL, urlParams, listener);
    }

    public void requestUserIcon(long selfUin, JSONArray userList, OnRequestListener listener) {
        RequestParams urlParams = mPacketHelper.getUserIconRequestParam(selfUin, userList);
        doPost(REQ_URL, urlParams, listener);
    }
}
