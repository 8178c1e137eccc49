/*
 * Sends a user-address update to zz.php in DEFAULT_MODE and returns the server's update time. The
 * request carries the sender uin under "u_u" and a nested JSON object under "d". The reply's "r"
 * code decides whether "u_t" is read. onAdaptMethod passes that time to the handler as a long, or
 * 0 when no params are given.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.UserAddress;

import org.json.JSONException;
import org.json.JSONObject;

// 更新用户地址的封装
class UpdateUserAddress extends Protocols {

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_UPDATE_USER_ADDRESS);
        properties.setMode(Mode.DEFAULT_MODE);
        properties.setUrl("http://server.example/user00/zz.php");
    }

    @Override
    public Object onRequest(Object... values) {
        // Arguments are positional: sender uin, target uin, then the UserAddress.
        return requestUpdateUserAddress((long)values[0], (long)values[1], (UserAddress)values[2]);
    }

    @Override
    public ResultData onResponse(Object... values) {
        return responseUpdateUserAddress((String)values[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long uiMessageID, int resultCode, @Nullable Object... param) {
        if(handler != null){
            if (param != null) {
                // param[0] must be a boxed Long, since an Integer fails this cast.
                handler.onUpdateUserAddress(uiMessageID, resultCode, (long)param[0]);
            } else {
                handler.onUpdateUserAddress(uiMessageID, resultCode, 0L);
            }
        }
    }

    private void formatDataObject(UserAddress address, JSONObject json) {

    }
    // 打包数据为Json
    private String requestUpdateUserAddress(long selfUin,long uin,UserAddress data){
        String strJson = null;
        try {
            JSONObject json = new JSONObject();
            JSONObject data_ = new JSONObject();
            formatDataObject(data,data_);

            json.put("u_u", selfUin);
            // Here "d" is a JSON object, whereas UpdateUserCompany and UpdateUserInfo send "d" as
            // a JSON-encoded string.
            json.put("d", data_);

            strJson = json.toString();
        } catch(Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return strJson;
    }

    // 解析数据为ResultData
    private ResultData responseUpdateUserAddress(String strJson){
        int result = -1;
        long updateTime = 0L;
        try {
            JSONObject json = new JSONObject(strJson);
            result = json.getInt("r");

            if (ErrorCode.isResultSuccess(result)) {
                // "u_t" is read only after a success code. A missing key makes get throw, so
                // updateTime stays 0 while result keeps the success code.
                updateTime = optLong(json.get("u_t"));
            }
        } catch (JSONException e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        // The update time is the only payload value, at index 0.
        return formatResultData(result, objects(updateTime));
    }
}
