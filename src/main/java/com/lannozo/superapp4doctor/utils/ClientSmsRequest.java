/*
 * Sends pre-login phone account requests, each built the same way. A public method fills a JSON
 * body, and post wraps it with a new PacketHelper and sends it with a new AsyncHttpClient. When a
 * JSON object reply arrives, readResponse pulls out the code, flag and token, and the listener
 * gets RESULT_SUCCESS. On either failure path, the listener gets RESULT_FAILED and nulls. The only
 * shared state is constants, so requests are independent and can overlap.
 */
package com.lannozo.superapp4doctor.utils;

import android.util.Log;

import com.lannozo.superapp4doctor.network.PacketHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone account requests made before login: password login, SMS code, account creation, phone
 * token by SMS code and password reset. Each one posts the same packet form as ClientHttpRequest
 * (PacketHelper.fillHttpParams: |z, |s, |a_t, |u_u = 0, |w_t, |c, |d) to the service host and reads
 * the reply's ret_code and, from the decoded data, r, c_f (1 when the password, code or token was
 * right) and p_t (the phone token that g_d_u_b_p takes).
 * Passwords are passed in already MD5-hashed by the callers (CommEncrypt.getMD5).
 */
public class ClientSmsRequest {

    private static final String TAG = ClientSmsRequest.class.getSimpleName();
    /**
     * RESULT_SUCCESS only means that a JSON object reply arrived. Whether the server accepted the
     * request is in retCode and checkFlag, which callers must check.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = -1;

    private static final String mPath = "http://service.example/user00/zz.php";

    private static final String CMD_LOGIN = "g_p_t_b_p";            // phone token by password
    private static final String CMD_SMS = "s_s_c";                  // send SMS code
    private static final String CMD_CREATE_ACCOUNT = "c_p_a_b_s";   // create phone account by SMS code
    private static final String CMD_TOKEN_BY_SMS = "g_p_t_b_s";     // phone token by SMS code
    private static final String CMD_SET_PASSWORD = "c_p_a_b_t";     // (create account and) set password by token

    private static final String KEY_PHONE = "p";
    private static final String KEY_PASSWORD = "p_w";
    private static final String KEY_SMS_CODE = "s_c";
    private static final String KEY_PHONE_TOKEN = "p_t";
    private static final String KEY_CHECK_FLAG = "c_f";

    //手机号密码登录
    public interface onRequestLoginListener{
        /**
         * On RESULT_FAILED, retCode, checkFlag and phoneToken are all null. That is why they are
         * boxed types.
         */
        void onRequestAccountToken(int result, Integer retCode, Integer checkFlag, String phoneToken);
    }

    //请求短信验证码
    public interface onRequestSmsListener{
        /**
         * Only the code is reported, because any flag or token in the reply is ignored for this
         * request.
         */
        void onRequestSms(int result, Integer retCode);
    }

    //注册帐号
    public interface onRequestCreateAccountListener{
        /**
         * Shared by requestCreateAccount and requestCreateAccountBySmsToken. Both use
         * createAccountHandler, so the results look the same.
         */
        void onRequestAccountToken(int result, Integer retCode, Integer checkFlag, String phoneToken);
    }

    //验证码换取token
    public interface onRequestTokenListener{
        /**
         * On RESULT_FAILED all three values are null. On RESULT_SUCCESS, token is "" when the
         * reply has no p_t.
         */
        void onRequestToken(int result, Integer retCode, Integer checkFlag, String token);
    }

    // The reply's fields, read the way ClientHttpRequest reads them. retCode is ret_code when the
    // packet itself failed, else the data's r; checkFlag and token stay 0 and "" when absent.
    private static class SmsResponse {
        /**
         * These defaults survive whenever readResponse cannot parse the reply. A bad reply
         * therefore reads as retCode -1, checkFlag 0 and token "".
         */
        int retCode = -1;
        int checkFlag = 0;
        String token = "";
    }

    public static void requestLogin(String phone, String passwordMd5, final onRequestLoginListener listener){
        JSONObject jsonObject = new JSONObject();
        // The keys are constants, so put does not fail here. A null argument simply leaves its key
        // out of the body.
        try {
            jsonObject.put(KEY_PHONE, phone);
            jsonObject.put(KEY_PASSWORD, passwordMd5);
        } catch (JSONException e) {
            Log.e(TAG, "requestLogin: " + e.getLocalizedMessage());
        }
        post(CMD_LOGIN, jsonObject, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                SmsResponse rsp = readResponse(response);
                // Even a non-zero retCode is reported as RESULT_SUCCESS, because the exchange
                // itself worked.
                listener.onRequestAccountToken(RESULT_SUCCESS, rsp.retCode, rsp.checkFlag, rsp.token);
            }

            // This overload runs when the error body parsed as JSON. The next one runs when it did
            // not. Both report the same failure, so the listener is called once either way.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                listener.onRequestAccountToken(RESULT_FAILED, null, null, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                listener.onRequestAccountToken(RESULT_FAILED, null, null, null);
            }
        });
    }

    public static void requestSms(String phone, final onRequestSmsListener listener){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_PHONE, phone);
        } catch (JSONException e) {
            Log.e(TAG, "requestSms: " + e.getLocalizedMessage());
        }
        post(CMD_SMS, jsonObject, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                SmsResponse rsp = readResponse(response);
                listener.onRequestSms(RESULT_SUCCESS, rsp.retCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                listener.onRequestSms(RESULT_FAILED, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                listener.onRequestSms(RESULT_FAILED, null);
            }
        });
    }

    /**
     * Unlike requestCreateAccountBySmsToken, this sends the SMS code itself instead of a phone
     * token.
     */
    public static void requestCreateAccount(String phone, String smsCode, String passwordMd5,
                                            final onRequestCreateAccountListener listener){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_PHONE, phone);
            jsonObject.put(KEY_SMS_CODE, smsCode);
            jsonObject.put(KEY_PASSWORD, passwordMd5);
        } catch (JSONException e) {
            Log.e(TAG, "requestCreateAccount: " + e.getLocalizedMessage());
        }
        post(CMD_CREATE_ACCOUNT, jsonObject, createAccountHandler(listener));
    }

    /**
     * The token is sent under p_t, the key that requestTokenBySms and requestLogin read their
     * token back from.
     */
    public static void requestCreateAccountBySmsToken(String phone, String token, String passwordMd5,
                                                      final onRequestCreateAccountListener listener){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_PHONE, phone);
            jsonObject.put(KEY_PHONE_TOKEN, token);
            jsonObject.put(KEY_PASSWORD, passwordMd5);
        } catch (JSONException e) {
            Log.e(TAG, "requestCreateAccountBySmsToken: " + e.getLocalizedMessage());
        }
        post(CMD_SET_PASSWORD, jsonObject, createAccountHandler(listener));
    }

    public static void requestTokenBySms(String phone, String smsCode, final onRequestTokenListener listener){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_PHONE, phone);
            jsonObject.put(KEY_SMS_CODE, smsCode);
        } catch (JSONException e) {
            Log.e(TAG, "requestTokenBySms: " + e.getLocalizedMessage());
        }
        post(CMD_TOKEN_BY_SMS, jsonObject, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                SmsResponse rsp = readResponse(response);
                listener.onRequestToken(RESULT_SUCCESS, rsp.retCode, rsp.checkFlag, rsp.token);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                listener.onRequestToken(RESULT_FAILED, null, null, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                listener.onRequestToken(RESULT_FAILED, null, null, null);
            }
        });
    }

    /**
     * Only the create-account requests use this handler, so changing it affects both.
     */
    private static JsonHttpResponseHandler createAccountHandler(final onRequestCreateAccountListener listener){
        return new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                SmsResponse rsp = readResponse(response);
                listener.onRequestAccountToken(RESULT_SUCCESS, rsp.retCode, rsp.checkFlag, rsp.token);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                listener.onRequestAccountToken(RESULT_FAILED, null, null, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                listener.onRequestAccountToken(RESULT_FAILED, null, null, null);
            }
        };
    }

    // A fresh PacketHelper in HTTP mode: uin 0 and the built-in key, as before login.
    private static PacketHelper newPacketHelper(){
        PacketHelper packetHelper = new PacketHelper();
        // HTTP mode is set before any fill or decode. A new helper is made on each use, so no
        // packet state carries between requests.
        packetHelper.init(PacketHelper.HTTP_MODE);
        return packetHelper;
    }

    private static void post(String strCmd, JSONObject jsonObject, JsonHttpResponseHandler handler){
        // The uin is 0 because no user is logged in yet.
        RequestParams params = newPacketHelper().fillHttpParams(0, strCmd, jsonObject.toString());
        // Each request gets its own client, so no cookies or connection settings are shared
        // between requests.
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(mPath, params, handler);
    }

    /**
     * Takes the code from the outer packet and the flag and token from the decoded data. For
     * example, ret_code 0 with data {"r":2,"c_f":0} gives retCode 2, checkFlag 0 and token "". A
     * ret_code of 5 gives retCode 5 and r is not read.
     */
    private static SmsResponse readResponse(JSONObject response){
        SmsResponse rsp = new SmsResponse();
        try {
            // A missing ret_code throws, which leaves every field at its default.
            int ret_code = response.getInt("ret_code");
            JSONObject dataResp = newPacketHelper().decodeDataFromHttpResp(response);
            // The data is decoded before the choice is made. A decode failure therefore leaves
            // retCode at -1 even when ret_code was non-zero.
            rsp.retCode = (ret_code != 0) ? ret_code : dataResp.getInt("r");
            // optInt and optString never throw, so a missing c_f or p_t simply keeps 0 or "".
            rsp.checkFlag = dataResp.optInt(KEY_CHECK_FLAG, 0);
            rsp.token = dataResp.optString(KEY_PHONE_TOKEN, "");
        } catch (JSONException e) {
            Log.e(TAG, "readResponse: " + e.getLocalizedMessage());
        }
        return rsp;
    }
}
