/*
 * Builds and parses the create-discussion-group exchange in default mode. onInitProperties sets
 * the command, mode and URL. onRequest unpacks four positional arguments into a JSON body.
 * onResponse reads the server reply into a result code plus a group id. onAdaptMethod forwards
 * that id to NetManagerResponseHandler.onCreateGroup. The methods keep no state between request
 * and response.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @details 创建讨论组协议
 */
class CreateGroup extends Protocols {

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_CREATE_GROUP);
        properties.setMode(Mode.DEFAULT_MODE);
        properties.setUrl("http://api.example/user00/zz.php");
    }

    @Override
    public Object onRequest(Object... objects) {
        // Arguments are positional: creator uin as Long, group name as String, user type as
        // Integer, then member uins as List<Long>; any other order or boxed type fails the cast
        // with ClassCastException.
        return requestCreateGroup((Long) objects[0], (String) objects[1],
                (Integer) objects[2], (List<Long>) objects[3]);
    }

    @Override
    public ResultData onResponse(Object... objects) {
        return responseCreateGroup((String) objects[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long lID, int nRet,
                              @Nullable Object... object) {
        if (handler != null) {
            if (object != null) {
                // A present payload is expected to hold the group id from responseCreateGroup as a
                // Long; with no payload the handler receives group id 0.
                handler.onCreateGroup(lID, nRet, (Long) object[0]);
            } else {
                handler.onCreateGroup(lID, nRet, 0L);
            }
        }
    }

    /**
     * @param strGroupName : 讨论组名字，非空
     * @param lCreatorUin : 创建者的uin
     * @param listRequestUins : 讨论组成员的uin，不包含创建者
     * @return: json as:
     * { "c":1234567, "n":"sddsd", "t":0, "u_l": [1234561, 1234562, 123453] }
     */
    private String requestCreateGroup(long lCreatorUin, String strGroupName,
                                      int nUserType, List<Long> listRequestUins) {
        String strRet = null;
        try {
            JSONObject jData = new JSONObject();
            jData.put("c", lCreatorUin);
            jData.put("n", strGroupName);
            jData.put("t", nUserType);

            JSONArray jUserList = new JSONArray(listRequestUins);
            jData.put("u_l", jUserList);
            strRet = jData.toString();
        } catch (JSONException e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        // Null is returned when building the body throws, so the caller gets no request text
        // rather than a partial one.
        return strRet;
    }

    /**
     * @param doc : 请求的返回的json如：{ "r": 0, "g_i": 1234567 }
     *            *
     */
    private ResultData responseCreateGroup(String doc) {
        int nRet = ErrorCode.RESULT_FAIL;
        long lGroupId = 0L;
        try {
            JSONObject jData = new JSONObject(doc);
            nRet = jData.getInt("r");
            if (nRet == ErrorCode.RESULT_SUCCESS) {
                // Example: {"r":0,"g_i":1234567} gives result 0 and group id 1234567, while
                // {"r":3} gives result 3 and group id 0 because g_i is read only on success.
                lGroupId = optLong(jData.get("g_i"));
            }
        } catch (Exception e) {
            FileLog.logError("exception!!" + e.getLocalizedMessage());
            // Any exception, including a reply that is not JSON or lacks r, turns the result into
            // RESULT_FAIL.
            nRet = ErrorCode.RESULT_FAIL;
        }

        return formatResultData(nRet, objects(lGroupId));
    }
}
