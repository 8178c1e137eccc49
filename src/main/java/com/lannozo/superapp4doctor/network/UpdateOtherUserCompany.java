/*
 * Sends an update of another user's company and returns the server's update time. onRequest takes
 * the caller's uin, the other user's uin and a UserCompany. The request body puts them under
 * "u_u", "o_u_u" and, only when the company is non-null, "d". onResponse reads "r" and, on a
 * success code, converts "u_t" with optLong; onAdaptMethod forwards that value, or 0 when there
 * are no objects, to onUpdateOtherUserCompany.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.UserCompany;

import org.json.JSONException;
import org.json.JSONObject;

class UpdateOtherUserCompany extends Protocols {
    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_UPDATE_OTHER_USER_COMPANY);
        properties.setMode(Mode.DEFAULT_MODE);
        properties.setUrl("http://api.superapp.example/user00/zz.php");
    }

    @Override
    public Object onRequest(Object... objects) {
        // Both uins are unboxed from Long, so neither slot may be null; objects[2] may be null.
        long selfUin = (Long)objects[0];
        long userUin = (Long)objects[1];
        UserCompany userCompany = (UserCompany)objects[2];
        return requestUpdateUserCompany(selfUin, userUin, userCompany);
    }

    @Override
    public ResultData onResponse(Object... objects) {
        String strReponse = (String)objects[0];
        return responseUpdateUserCompany(strReponse);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long lID, int nRet, @Nullable Object... object) {
        if(handler != null) {
            if(object != null) {
                handler.onUpdateOtherUserCompany(lID, nRet, (Long)object[0]);
            } else {
                handler.onUpdateOtherUserCompany(lID, nRet, 0L);
            }
        }
    }

    private String requestUpdateUserCompany(long selfUin, long userUin, UserCompany userCompany) {
        String strJSONBody = null;
        try {
            JSONObject body = new JSONObject();
            body.put("u_u", selfUin);
            body.put("o_u_u", userUin);
            // A null company leaves "d" out of the body instead of failing, so the request still
            // carries the two uins.
            if(userCompany != null) {
                // The company is sent as a JSON string, not as a nested object.
                body.put("d", userCompany.getJSONObject().toString());
            }
            strJSONBody = body.toString();
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return strJSONBody;
    }

    /**
     * 响应数据
     *
     * @param strResponse      响应字符窜
     * @return
     */
    private ResultData responseUpdateUserCompany(String strResponse) {
        int ret;
        long lTimeStamp = 0L;
        try {
            JSONObject body = new JSONObject(strResponse);
            ret = body.getInt("r");
            if (ErrorCode.isResultSuccess(ret) ) {
                // A success reply that lacks "u_t" makes get throw, and the catch turns that into
                // -1.
                Object oUpdateTime = body.get("u_t");
                lTimeStamp = optLong(oUpdateTime);
            }
        } catch (JSONException e) {
            ret = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        // The timestamp is 0 unless the success path read "u_t", and onAdaptMethod casts
        // objects[0] back to Long.
        return formatResultData(ret, objects(lTimeStamp));
    }
}
