/*
 * Defines the HTTP protocol for CMD_QUERY_GROUPID_BY_TEAMID_OPENID. onRequest turns a self uin, a
 * team id and an open id into a JSON body. onResponse parses the reply into a result code plus a
 * user uin and a group id. onAdaptMethod reads those two longs from objects[0] and objects[1], the
 * same order the parser packs them.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import org.json.JSONException;
import org.json.JSONObject;

class QueryGroupidByTeamidOpenid extends Protocols {

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_QUERY_GROUPID_BY_TEAMID_OPENID);
        properties.setMode(Protocols.Mode.HTTP_MODE);
        properties.setUrl("https://api.example/user00/jh.php");
    }

    @Override
    public Object onRequest(@Nullable Object... objects) {
        // Expects objects[0] and objects[1] to be Long and objects[2] a String; a wrong type or a
        // shorter array throws here.
        return requestQueryGroupidByTeamidOpenid((long) objects[0], (long) objects[1],
                (String) objects[2]);
    }

    @Override
    public ResultData onResponse(Object... objects) {
        return responseQueryGroupidByTeamidOpenid((String)objects[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long lID,
                                 int nRet, @Nullable Object... objects) {
        if (handler != null) {
            // Without result objects the handler is still called, with 0 for both ids.
            if (objects != null) {
                handler.onQueryGroupidByTeamidOpenid(lID, nRet, (long) objects[0], (long) objects[1]);
            } else {
                handler.onQueryGroupidByTeamidOpenid(lID, nRet, 0L, 0L);
            }
        }
    }

    /**
     * Returns null after logging if building the JSON fails.
     */
    private String requestQueryGroupidByTeamidOpenid(long lSelfUin, long lTeamId, String strOpenId) {
        String strPostData = null;

        try {
            JSONObject obj = new JSONObject();
            obj.put("u_u", lSelfUin);
            obj.put("t_i", lTeamId);
            obj.put("o", strOpenId);
            strPostData = obj.toString();
        } catch (JSONException e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return strPostData;
    }

    private ResultData responseQueryGroupidByTeamidOpenid(String strResponse) {
        // Defaults returned when parsing fails: code -1 and both ids 0.
        int nRet = -1;
        long lGroupID = 0;
        long lUserUin = 0;
        try {
            JSONObject jsonData = new JSONObject(strResponse);
            nRet = jsonData.getInt("r");
            // A reply without "d" keeps the code from "r" and leaves both ids at 0.
            if (jsonData.has("d")) {
                JSONObject dataObject = jsonData.getJSONObject("d");
                lUserUin = optLong(dataObject.get("u_u"));
                lGroupID = optLong(dataObject.get("g_i"));
            }
        } catch (JSONException e) {
            // A missing r, u_u or g_i ends as -1, keeping any id already read; if u_u parsed but
            // g_i is missing, the uin is still returned.
            nRet = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        // Uin first, group id second, matching the casts in onAdaptMethod.
        return formatResultData(nRet, objects(lUserUin, lGroupID));
    }
}
