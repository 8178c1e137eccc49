/*
 * Refreshes the user's tokens. The request sends the uin and the current "w_m_t" token in
 * DEFAULT_MODE to zz.php. A successful reply yields new "w_t" and "w_m_t" tokens and a "w_t_s"
 * value, and onResponse packs these into the ResultData. onAdaptMethod forwards two strings and an
 * Integer to the handler, or nulls and 0 when no params are given.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import org.json.JSONException;
import org.json.JSONObject;

// 更新令牌的封装
class UpdateToken extends Protocols {

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_UPDATE_TOKEN);
        properties.setMode(Mode.DEFAULT_MODE);
        properties.setUrl("http://server.example/user00/zz.php");
    }

    @Override
    public Object onRequest(Object... values) {
        return requestUpdateToken((long)values[0], (String)values[1]);
    }

    @Override
    public ResultData onResponse(Object... values) {
        return responseUpdateToken((String)values[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long uiMessageID, int resultCode, @Nullable Object... param) {
        if(handler != null){
            if (param != null) {
                // Params are cast by position: two strings, then an Integer.
                handler.onUpdateToken(uiMessageID, resultCode,(String)param[0],(String)param[1],(Integer) param[2]);
            } else {
                handler.onUpdateToken(uiMessageID, resultCode,null,null,0);
            }
        }
    }

    // 打包数据为Json
    private String requestUpdateToken(long uin,String monToken){
        String strJson = null;
        try {
            JSONObject json = new JSONObject();

            json.put("u_u", uin);
            json.put("w_m_t", monToken);

            strJson = json.toString();
        } catch(Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return strJson;
    }

    // 解析数据为ResultData
    private ResultData responseUpdateToken(String strJson){
        int result = -1;
        // These defaults survive any failure: empty strings for both tokens, 0 for the time, and
        // -1 for the result.
        String token = "";
        String monToken = "";
        int tokenTime = 0;
        try {
            JSONObject json = new JSONObject(strJson);
            result = json.getInt("r");

            // Token fields are read only on success. getString throws on a missing key and stops
            // the reads at that point, while a missing "w_t_s" just gives 0 through optInt.
            if (ErrorCode.isResultSuccess(result)) {
                token = json.getString("w_t");
                monToken = json.getString("w_m_t");
                tokenTime = json.optInt("w_t_s");
            }
        } catch (JSONException e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        // The payload order is monToken at index 0, token at index 1, tokenTime at index 2.
        return formatResultData(result, objects(monToken,token,tokenTime));
    }
}
