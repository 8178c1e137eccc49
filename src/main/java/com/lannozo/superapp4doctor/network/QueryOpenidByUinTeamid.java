/*
 * Defines the HTTP protocol for CMD_QUERY_OPENID_BY_UIN_TEAMID. The request sends a self uin, a
 * team id and an object uin as JSON. The reply's "d" object yields an open id and a group id.
 * onAdaptMethod passes these to the handler as a String and a long, in the order the parser packs
 * them.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import org.json.JSONException;
import org.json.JSONObject;

class QueryOpenidByUinTeamid extends Protocols {

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_QUERY_OPENID_BY_UIN_TEAMID);
        properties.setMode(Protocols.Mode.HTTP_MODE);
        properties.setUrl("https://api.example/user00/jh.php");
    }

    @Override
    public Object onRequest(@Nullable Object... objects) {
        // objects[0] to objects[2] must all be Long values; they are unboxed into the three long
        // parameters.
        return requestQueryOpenidByUinTeamid((long) objects[0], (long) objects[1],
                (long) objects[2]);
    }

    @Override
    public ResultData onResponse(Object... objects) {
        return responseQueryOpenidByUinTeamid((String) objects[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long lID,
                                 int nRet, @Nullable Object... objects) {
        if (handler != null) {
            // With no result objects the handler gets an empty open id and group id 0.
            if (objects != null) {
                handler.onQueryOpenidByUinTeamid(lID, nRet, (String) objects[0], (long) objects[1]);
            } else {
                handler.onQueryOpenidByUinTeamid(lID, nRet, "", 0L);
            }
        }
    }

    private String requestQueryOpenidByUinTeamid(long selfUin, long teamId, long objectUin) {
        String strPostData = null;

        try {
            JSONObject obj = new JSONObject();
            obj.put("u_u", selfUin);
            obj.put("t_i", teamId);
            obj.put("o_u_u", objectUin);
            strPostData = obj.toString();
        } catch (JSONException e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return strPostData;
    }

    private ResultData responseQueryOpenidByUinTeamid(String strResponse) {
        int nRet = -1;
        long lGroupID = 0;
        // Defaults: code -1, empty open id and group id 0, used whenever the matching field is not
        // reached.
        String strOpenID = "";
        try {
            JSONObject jsonData = new JSONObject(strResponse);
            nRet = jsonData.getInt("r");

            if (jsonData.has("d")) {
                JSONObject dataObject = jsonData.getJSONObject("d");
                // getString throws when "o" is missing, and the catch turns the code into -1 with
                // the open id still empty.
                strOpenID = dataObject.getString("o");
                lGroupID = optLong(dataObject.get("g_i"));
            }

        } catch (JSONException e) {
            nRet = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        // Open id first, group id second, matching the casts in onAdaptMethod.
        return formatResultData(nRet, objects(strOpenID, lGroupID));
    }
}
