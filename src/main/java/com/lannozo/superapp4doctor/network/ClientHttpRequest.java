/*
 * Sends account-binding, profile-update and friend-list requests over HTTP and reports each
 * outcome to a listener interface passed with the call. Callers get the shared instance from
 * getInstance and call Init, which sets up the shared packetHelper. Each request method then asks
 * packetHelper for its parameters and sends them to the one endpoint in mPath with a new loopj
 * client. Its JSON handler reads the outer ret_code, has packetHelper decode the inner data
 * object, and reads that object's r field. The listener gets RESULT_SUCCESS with both codes from
 * the success path, and RESULT_FAILED with null codes from an overridden failure path.
 * updateUserIcon is the only method that uses a synchronous client; every other method returns at
 * once and reports later from its handler.
 */
package com.lannozo.superapp4doctor.network;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientHttpRequest {

    private final String TAG = ClientHttpRequest.class.getSimpleName();
    /**
     * Values of the first listener argument; the server's own outcome is in the two Integer codes
     * that follow it.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = -1;
    private long mUin;
    private String mPath = "http://api.example/user00/zz.php?";
    /**
     * The only PacketHelper here. Init configures it, and every request method uses it both to
     * build parameters and to decode the reply, so all calls share the mode and key pair set last.
     */
    private PacketHelper packetHelper = new PacketHelper();

    /**
     * Lazily creates the single instance on first call. mThis is public and not final, so code
     * elsewhere can also replace it.
     */
    public static ClientHttpRequest getInstance(){
        if(mThis == null){
            mThis = new ClientHttpRequest();
        }
        return mThis;
    }

    public static ClientHttpRequest mThis = null;

    /**
     * Sets packetHelper to HTTP mode and gives it the uin, key string and AES type as a key pair.
     * A second call overwrites the pair for every later request.
     */
    public void Init(long lUin, String strKey, int nAesType){
        Log.i(TAG, "Init, uin = " + lUin);
        mUin = lUin;
        packetHelper.init(PacketHelper.HTTP_MODE);
        packetHelper.setKeyPair(lUin, strKey, nAesType);
    }

    //绑定手机号
    public interface OnBindPhoneListener{
        void OnBindPhone(int result,Integer ret_code, Integer bindRetCode);
    }

    /**
     * GET request; the callback runs after this method has already returned.
     */
    public void bindPhone(long uin, String phone_num, String token, final OnBindPhoneListener listener){
        RequestParams params = packetHelper.getBindPhoneHttpReqParam(uin, phone_num, token);
        // A new client per call, so no connection settings or state carry over between requests.
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(mPath, params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // -1 is what the listener sees for any code that could not be read. If ret_code
                // parses but the decoded data has no r, the listener gets (RESULT_SUCCESS,
                // ret_code, -1).
                int ret_code = -1;
                int retCode = -1;
                try {
                    ret_code = response.getInt("ret_code");
                    // The payload sits inside the outer response and must go through packetHelper
                    // before its fields can be read; ret_code is read from the undecoded envelope.
                    JSONObject dataResp = packetHelper.decodeDataFromHttpResp(response);
                    retCode = dataResp.getInt("r");

                } catch (JSONException e) {

                }
                // Runs whether or not parsing threw, so RESULT_SUCCESS here only means the HTTP
                // exchange completed with a JSON object body.
                listener.OnBindPhone(RESULT_SUCCESS, ret_code, retCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // The first three failure overloads cover error bodies that parse as a JSON
                // object, a JSON array, or plain text. All three report the same null codes.
                listener.OnBindPhone(RESULT_FAILED, null, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                listener.OnBindPhone(RESULT_FAILED, null, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                listener.OnBindPhone(RESULT_FAILED, null, null);
            }
        });
    }

    //绑定Weixin Id
    public interface OnBindWeiXinListener{
        void OnBindWeiXin(int result,Integer ret_code, Integer bindRetCode);
    }

    /**
     * Same GET pattern as bindPhone but keyed by the WeChat id. It also logs the decoded data
     * object before reading r.
     */
    public void bindWeiXin(long uin, String weixin_id, final String token, final OnBindWeiXinListener listener){
        RequestParams params = packetHelper.getBindWeiXinHttpReqParam(uin, weixin_id, token);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(mPath, params, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i(TAG, "bindWeiXin Success");
                int ret_code = -1;
                int retCode = -1;
                try {
                    ret_code = response.getInt("ret_code");
                    JSONObject dataResp = packetHelper.decodeDataFromHttpResp(response);
                    Log.i(TAG, "bindWeiXin, dataResp = " + dataResp.toString());
                    retCode = dataResp.getInt("r");
                } catch (JSONException e) {

                }
                // A JSONException thrown before or during the read of r still ends here with
                // RESULT_SUCCESS and -1 for the unread codes.
                listener.OnBindWeiXin(RESULT_SUCCESS, ret_code, retCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.i(TAG, "bindWeiXin failed");
                listener.OnBindWeiXin(RESULT_FAILED, null, null);
            }
        });
    }

    //解绑手机号
    public interface OnUnbindPhoneListener{
        void OnUnbindPhone(int result,Integer ret_code, Integer bindRetCode);
    }

    /**
     * Builds an unbind request with the bind-phone parameter builder, passing empty strings for
     * phone number and token.
     */
    public void unbindPhone(long uin, final OnUnbindPhoneListener listener){
        //目前消息号与绑定手机号消息号使用同一号段
        RequestParams params = packetHelper.getBindPhoneHttpReqParam(uin, "", "");
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(mPath, params, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                int ret_code = -1;
                int retCode = -1;
                try {
                    ret_code = response.getInt("ret_code");
                    JSONObject dataResp = packetHelper.decodeDataFromHttpResp(response);
                    retCode = dataResp.getInt("r");

                } catch (JSONException e) {

                }
                listener.OnUnbindPhone(RESULT_SUCCESS, ret_code, retCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                listener.OnUnbindPhone(RESULT_FAILED, null, null);
            }
        });
    }

    //解绑Weixin Id
    public interface OnUnbindWeiXinListener{
        void OnUnbindWeiXin(int result,Integer ret_code, Integer bindRetCode);
    }

    public void unbindWeiXin(long uin, final OnUnbindWeiXinListener listener){
        //目前消息号与绑定微信号消息号使用同一号段
        RequestParams params = packetHelper.getBindWeiXinHttpReqParam(uin, "", "");

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(mPath, params, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                int ret_code = -1;
                int retCode = -1;
                try {
                    ret_code = response.getInt("ret_code");
                    JSONObject dataResp = packetHelper.decodeDataFromHttpResp(response);
                    retCode = dataResp.getInt("r");
                } catch (JSONException e) {

                }
                listener.OnUnbindWeiXin(RESULT_SUCCESS, ret_code, retCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                listener.OnUnbindWeiXin(RESULT_FAILED, null, null);
            }
        });
    }

    //查询手机号和Weixin Id是否绑定
    public interface OnBindQueryListener{
        void OnBindQuery(int result,Integer ret_code, Integer bindRetCode, String weixin_id, String phone_num);
    }

    /**
     * Asks for the bound phone number and WeChat id in one GET. Both come back through the
     * listener.
     */
    public void bindQuery(long uin, final OnBindQueryListener listener){
        RequestParams params = packetHelper.getBindQueryHttpReqParam(uin);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(mPath, params, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                int ret_code = -1;
                int retCode = -1;
                // Empty strings, not null, reach the listener for fields that were not read on the
                // success path. On the failure path both strings are null.
                String phone_num = "";
                String weixin_id = "";
                try {
                    ret_code = response.getInt("ret_code");
                    JSONObject dataResp = packetHelper.decodeDataFromHttpResp(response);
                    retCode = dataResp.getInt("r");
                    phone_num = dataResp.getString("p");
                    weixin_id = dataResp.getString("w_i");
                } catch (JSONException e) {

                }
                // Note the argument order: weixin_id comes before phone_num, the reverse of the
                // order they are read above.
                listener.OnBindQuery(RESULT_SUCCESS, ret_code, retCode, weixin_id, phone_num);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                listener.OnBindQuery(RESULT_FAILED, null, null, null, null);
            }
        });
    }

    //更新用户头像，将图片转化为base64,同时取出图片的md5值
    public interface OnUpdateUserIconListener{
        void OnUpdateUserIcon(int result,Integer ret_code, Integer bindRetCode);
    }

    /**
     * The caller supplies the image already Base64-encoded together with its MD5. Both go in the
     * POST body built by packetHelper.
     */
    public void updateUserIcon(long uin, String iconBase64, String md5, final OnUpdateUserIconListener listener){
        RequestParams params = packetHelper.getUpdateUserIconHttpReqParam(uin, iconBase64, md5);

        // SyncHttpClient runs the request on the calling thread, so the listener fires before
        // updateUserIcon returns. Calling it from the main thread blocks that thread for the whole
        // upload.
        SyncHttpClient client = new SyncHttpClient();
        client.post(mPath, params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                int ret_code = -1;
                int retCode = -1;
                try {
                    ret_code = response.getInt("ret_code");
                    JSONObject dataResp = packetHelper.decodeDataFromHttpResp(response);
                    retCode = dataResp.getInt("r");
                } catch (JSONException e) {

                }
                listener.OnUpdateUserIcon(RESULT_SUCCESS, ret_code, retCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                listener.OnUpdateUserIcon(RESULT_FAILED, null, null);
            }
        });
    }

    public interface OnUpdateUserNickNameListener{
        void OnUpdateUserNickName(int result,Integer ret_code, Integer bindRetCode);
    }

    /**
     * POST with the new nickname; the reply is handled the same way as the binding calls.
     */
    public void updateUserNickName(long uin, String nickName, final OnUpdateUserNickNameListener listener){

        RequestParams params = packetHelper.getUpdateUserNickNameHttpReqParam(uin, nickName);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(mPath, params, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                int ret_code = -1;
                int retCode = -1;
                try {
                    ret_code = response.getInt("ret_code");
                    JSONObject dataResp = packetHelper.decodeDataFromHttpResp(response);
                    retCode = dataResp.getInt("r");
                } catch (JSONException e) {

                }
                listener.OnUpdateUserNickName(RESULT_SUCCESS, ret_code, retCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                listener.OnUpdateUserNickName(RESULT_FAILED, null, null);
            }
        });

    }

    public interface OnAddFriendListener{
        void OnAddFriend(int result,Integer ret_code, Integer addRetCode);
    }

    /**
     * POST that asks the server to add uinFriend to uin's friends. addRetCode carries the decoded
     * r value.
     */
    public void addFriend(long uin, long uinFriend, final OnAddFriendListener listener){

        RequestParams params = packetHelper.getFriendAddParam(uin, uinFriend);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(mPath, params, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                int ret_code = -1;
                int retCode = -1;
                try {
                    ret_code = response.getInt("ret_code");
                    JSONObject dataResp = packetHelper.decodeDataFromHttpResp(response);
                    retCode = dataResp.getInt("r");
                } catch (JSONException e) {

                }
                listener.OnAddFriend(RESULT_SUCCESS, ret_code, retCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                listener.OnAddFriend(RESULT_FAILED, null, null);
            }
        });

    }

    public interface OnDelFriendListener{
        void OnDelFriend(int result,Integer ret_code, Integer delRetCode);
    }

    /**
     * Mirror of addFriend using the delete parameter builder.
     */
    public void delFriend(long uin, long uinFriend, final OnDelFriendListener listener){

        RequestParams params = packetHelper.getFriendDelParam(uin, uinFriend);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(mPath, params, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                int ret_code = -1;
                int retCode = -1;
                try {
                    ret_code = response.getInt("ret_code");
                    JSONObject dataResp = packetHelper.decodeDataFromHttpResp(response);
                    retCode = dataResp.getInt("r");
                } catch (JSONException e) {

                }
                listener.OnDelFriend(RESULT_SUCCESS, ret_code, retCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                listener.OnDelFriend(RESULT_FAILED, null, null);
            }
        });

    }

    public interface OnQueryFriendListener{
        void OnQueryFriend(int result,Integer ret_code, Integer queryRetCode, ArrayList<Long> friendList);
    }

    /**
     * POST with an update time that packetHelper puts in the request. The listener receives the
     * friend uins parsed from the reply.
     */
    public void queryFriend(long uin, long updateTime, final OnQueryFriendListener listener){
        RequestParams params = packetHelper.getFriendQueryParam(uin, updateTime);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(mPath, params, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                int ret_code = -1;
                int retCode = -1;
                // Starts empty, so a reply whose decoded data is null gives RESULT_SUCCESS,
                // retCode -1 and an empty list.
                ArrayList<Long> friendList = new ArrayList<>();
                try {
                    ret_code = response.getInt("ret_code");
                    JSONObject dataResp = packetHelper.decodeDataFromHttpResp(response);
                    // Only this handler checks the decoded object for null before reading from it.
                    if(dataResp != null){
                        retCode = dataResp.getInt("r");
                        // The list arrives as a string holding a JSON array and is parsed a second
                        // time. For example "[1001,1002]" yields [1001, 1002].
                        String strFriendList = dataResp.getString("u_f_l");
                        JSONArray jsonObject = new JSONArray(strFriendList);
                        for(int i=0; i<jsonObject.length(); i++){
                            friendList.add(jsonObject.getLong(i));
                        }
                    }
                } catch (JSONException e) {
                    // Unlike the other handlers, a parse error here reports RESULT_FAILED. It
                    // passes whatever codes were already read (for example the real ret_code with
                    // retCode -1) and a null list, and the early return keeps the success call
                    // below from also firing.
                    listener.OnQueryFriend(RESULT_FAILED, ret_code, retCode, null);
                    return;
                }
                listener.OnQueryFriend(RESULT_SUCCESS, ret_code, retCode, friendList);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A transport or HTTP failure gives all-null values, which a listener can tell
                // apart from the parse-error case above by ret_code being null.
                listener.OnQueryFriend(RESULT_FAILED, null, null, null);
            }
        });
    }


}
