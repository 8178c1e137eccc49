/*
 * Builds and parses the leave-discussion-group exchange in default mode. onRequest turns three
 * positional arguments into a JSON body with the group id, the operator uin and a list of uins.
 * onResponse reads only the server result code. onAdaptMethod reports that code to onExitGroup
 * with no payload. The methods keep no state between request and response.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 退出讨论组
 */
class ExitGroup extends Protocols {

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_EXIT_GROUP);
        properties.setMode(Mode.DEFAULT_MODE);
        properties.setUrl("http://api.example/user00/zz.php");
    }

    @Override
    public Object onRequest(Object... objects) {
        // Positional arguments: own uin as Long, group id as Long, member uins as List<Long>; the
        // first is written under o and the second under g_i.
        return requestExitGroup((Long) objects[0], (Long) objects[1], (List<Long>) objects[2]);
    }

    @Override
    public ResultData onResponse(Object... objects) {
        return responseExitGroup((String) objects[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long lID, int nRet,
                              @Nullable Object... objects) {
        if (null != handler) {
            handler.onExitGroup(lID, nRet);
        }
    }

    /**
     * @param lUin 自己的uin
     * @param lGroupID 讨论组id
     * @param jUinList 要删除的成员id列表
     * @return { "g_i": 123456, "o": 678090 , u_l: []}
     */

    private String requestExitGroup(long lUin, long lGroupID, List<Long> jUinList) {
        String strRet = null;
        try {
            JSONObject jData = new JSONObject();
            jData.put("g_i", lGroupID);
            jData.put("o", lUin);
            JSONArray jUserList = new JSONArray(jUinList);
            jData.put("u_l", jUserList);
            strRet = jData.toString();
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        // Null is returned if building the body throws; the exception is only logged.
        return strRet;
    }

    /**
     * 错误返回
     */
    private ResultData responseExitGroup(String doc) {
        int nRet = ErrorCode.RESULT_FAIL;
        try {
            JSONObject jData = new JSONObject(doc);
            nRet = jData.getInt("r");
            // Both outcomes are handled alike: the code is passed on unchanged with no payload,
            // and a reply that is not JSON or lacks r becomes RESULT_FAIL.
            if (ErrorCode.isResultSuccess(nRet)) {
                // do nothing;
            } else {
                // do nothing;
            }
        } catch (JSONException e) {
            nRet = ErrorCode.RESULT_FAIL;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return formatResultData(nRet, null);
    }
}
