/*
 * Sends an update of a group's extend info and returns the server's update time. onRequest takes a
 * Long uin, a Long group id and a GroupExtendInfo, and the request puts them under "u_u", "g_i"
 * and "d". onResponse reads "r" and, when ErrorCode.isResultSuccess accepts it, reads "u_t"
 * through optLong. onAdaptMethod forwards that long to onUpdateGroupExtendInfo, and the command
 * uses DEFAULT_MODE and the zz.php endpoint.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.GroupExtendInfo;

import org.json.JSONException;
import org.json.JSONObject;

class UpdateGroupExtendInfo extends Protocols{
    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_UPDATE_GROUP_EXTEND_INFO);
        properties.setMode(Mode.DEFAULT_MODE);
        properties.setUrl("http://api.superapp.example/user00/zz.php");
    }

    @Override
    public Object onRequest(Object... objects) {
        // Arguments are positional, and a null Long in either of the first two slots throws
        // NullPointerException when it is unboxed.
        long lUin = (Long) objects[0];
        long lGroupID = (Long) objects[1];
        GroupExtendInfo stExtendInfo = (GroupExtendInfo) objects[2];
        return requestUpdateGroupExtendInfo(lUin, lGroupID, stExtendInfo);
    }

    @Override
    public ResultData onResponse(Object... objects) {
        String strResponse = (String) objects[0];
        return responseUpdateGroupExtendInfo(strResponse);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long lID, int nRet, @Nullable Object... object) {
        if(handler != null) {
            if(object == null) {
                // With no objects the handler gets 0 as the timestamp; otherwise objects[0] is
                // cast to Long.
                handler.onUpdateGroupExtendInfo(lID, nRet, 0L);
            } else {
                handler.onUpdateGroupExtendInfo(lID, nRet, (Long)object[0]);
            }
        }
    }

    /**
     * 组装请求数据
     * @param lUin      用户UIN
     * @param lGroupID  群组ID
     * @param stExtendInfo  更新数据
     * @return 返回JSON字符窜
     */
    private String requestUpdateGroupExtendInfo(long lUin, long lGroupID, GroupExtendInfo stExtendInfo) {
        String strJSONBody = null;
        try {
            JSONObject body = new JSONObject();

            body.put("u_u", lUin);
            body.put("g_i", lGroupID);
            // "d" carries the extend info as a JSON string. If stExtendInfo or its toJSONObject
            // result is null, the exception is logged and the method returns null.
            body.put("d", stExtendInfo.toJSONObject().toString());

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
    private ResultData responseUpdateGroupExtendInfo(String strResponse) {
        int nRet;
        long lTimeStamp=0;
        try {
            JSONObject body = new JSONObject(strResponse);
            nRet = body.getInt("r");
            if (ErrorCode.isResultSuccess(nRet) ) {
                // get throws when "u_t" is missing, so a success reply without it is reported as
                // -1 with timestamp 0.
                Object oUpdateTime = body.get("u_t");
                lTimeStamp = optLong(oUpdateTime);
            }
        } catch (JSONException e) {
            nRet = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        // Failure codes leave lTimeStamp at 0, and that 0 is what the handler receives.
        return formatResultData(nRet, objects(lTimeStamp));
    }
}
