/*
 * Sends a user basic-info update in DEFAULT_MODE to zz.php and returns the server's update time.
 * The request puts the sender uin under "u_u" and the info's JSON, as a string, under "d". A
 * success code in "r" lets "u_t" be read. onAdaptMethod forwards that time to the handler, or 0
 * when no params are given.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

// 更新用户基本信息的封装
class UpdateUserInfo extends Protocols {

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_UPDATE_USER_INFO);
        properties.setMode(Mode.DEFAULT_MODE);
        properties.setUrl("http://server.example/user00/zz.php");
    }

    @Override
    public Object onRequest(Object... values) {
        // Arguments are positional: sender uin, target uin, then the UserInfo.
        return requestUpdateUserInfo((long)values[0], (long)values[1], (UserInfo)values[2]);
    }

    @Override
    public ResultData onResponse(Object... values) {
        return responseUpdateUserInfo((String)values[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long uiMessageID, int resultCode, @Nullable Object... param) {
        if(handler != null){
            if (param != null) {
                // param[0] must be a boxed Long, since an Integer fails the cast.
                handler.onUpdateUserInfo(uiMessageID, resultCode, (long)param[0]);
            } else {
                handler.onUpdateUserInfo(uiMessageID, resultCode, 0L);
            }
        }
    }

    // 打包数据为Json
    private String requestUpdateUserInfo(long seduin,long duin,UserInfo data){
        String strJson = null;
        try {
            JSONObject json = new JSONObject();

            json.put("u_u", seduin);
            // The info JSON is sent as a string value, so the server sees escaped text rather than
            // a nested object.
            json.put("d", data.getJSONObject().toString());

            strJson = json.toString();
        } catch(Exception e) {
            // Any failure, such as a null UserInfo, is logged and makes the request string null.
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return strJson;
    }

    // 解析数据为ResultData
    private ResultData responseUpdateUserInfo(String strJson){
        int result = -1;
        long updateTime = 0L;
        try {
            JSONObject json = new JSONObject(strJson);
            result = json.getInt("r");
            if (ErrorCode.isResultSuccess(result)) {
                // A missing "u_t" throws from get, so updateTime stays 0 while result keeps the
                // success code.
                updateTime = optLong(json.get("u_t"));
            }
        } catch (JSONException e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return formatResultData(result, objects(updateTime));
    }
}
