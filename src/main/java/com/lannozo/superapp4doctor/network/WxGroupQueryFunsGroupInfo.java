/*
 * Sends one HTTP request asking for the group id linked to an open id within a team, then reads
 * the reply. onRequest casts its three arguments and serializes them into a JSON body under the
 * keys u_u, t_i and o. onResponse reduces the JSON reply to a result code and a single group id,
 * packed through objects(groupID). onAdaptMethod reads that group id back as an int from the first
 * extra argument and passes it to the handler's onWxGroupQueryGroup.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公众号关联群信息请求
 */
class WxGroupQueryFunsGroupInfo extends Protocols {

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_WX_GROUP_QUERY_GROUP);
        properties.setMode(Mode.HTTP_MODE);
        properties.setUrl("http://service.example/user00/wx.php");
    }

    @Override
    public Object onRequest(@Nullable Object... objects) {
        // Argument order is fixed: objects[0] is the self uin, objects[1] the team id and
        // objects[2] the open id. Casting an Object to long needs a boxed Long, so passing an
        // Integer here throws ClassCastException.
        return requestQueryFunsGroup((long) objects[0],(long) objects[1],(String) objects[2]);
    }

    @Override
    public ResultData onResponse(Object... objects) {
        return responseQueryFunsGroup((String)objects[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler managerResponseHandler, long lTransID,
                                 int nResult, @Nullable Object... objects) {
        if (managerResponseHandler != null) {
            // With no extra argument the handler is still called, with group id 0, so the caller
            // always receives the result code.
            if (objects == null || objects.length < 1) {
                managerResponseHandler.onWxGroupQueryGroup(lTransID, nResult, 0);
            } else {
                managerResponseHandler.onWxGroupQueryGroup(lTransID, nResult, (int) objects[0]);
            }
        }
    }

    /**
     * Returns null instead of a body if building the JSON throws. The request is also written to
     * the error log on every call.
     */
    private String requestQueryFunsGroup(long lSelfUin,long lTeamId,String openId) {
        String sJsonString = null;
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("u_u",lSelfUin);
            jsonRequest.put("t_i", lTeamId);
            jsonRequest.put("o",openId);
            FileLog.logError("protocols requestQueryFunsGroup:" + jsonRequest.toString());

            sJsonString = jsonRequest.toString();
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return sJsonString;
    }

    private ResultData responseQueryFunsGroup(String strResponse) {

        int ret = 0;
        int groupID=0;

        FileLog.logError("protocols responseQueryFunsGroup:" + strResponse);

        try {
            JSONObject jsonRsp = new JSONObject(strResponse);
            ret = jsonRsp.getInt("r");

            // Only a zero r that comes with an r_o object is inspected further. A nonzero r passes
            // through unchanged with group id 0.
            if( 0 == ret && jsonRsp.has("r_o")) {
                JSONObject rsp2 = jsonRsp.getJSONObject("r_o");
                int errCode=0;
                if(rsp2.has("errcode")) {
                    errCode = rsp2.getInt("errcode");
                    // A nonzero errcode turns the result into -1, but groupid is still read below.
                    if( 0 != errCode ) {
                        ret = -1;
                    }
                }

                if( rsp2.has("groupid")) {
                    groupID = rsp2.getInt("groupid");
                }

            }
        } catch (JSONException e) {
            // Malformed JSON or a missing r yields -1. groupID stays 0 here because its assignment
            // is the last step that can throw.
            ret = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return formatResultData(ret, objects(groupID));
    }

}
