/*
 * Fetches one page of open ids for a team. onRequest sends the caller's id, the team id and the
 * open id to continue from. onResponse extracts the total count, the next open id and the page of
 * ids. onAdaptMethod unpacks those three values for onWxGroupGetFunsList. The order list, count,
 * next id given to objects() in onResponse is the order onAdaptMethod reads back, so the two must
 * change together.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.tencent.qhcommlib.utils.FileLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WxGroupGetFunsList extends Protocols {
    @Override
    public void onInitProperties(Properties props) {
        props.setCommand(Command.CMD_WX_GROUP_GET_LIST);
        props.setMode(Mode.HTTP_MODE);
        props.setUrl("https://api.example/user00/wx.php");
    }

    @Override
    public Object onRequest(@Nullable Object... args) {
        // args[2] is the paging cursor sent as "n_o"; args[0] and args[1] must be boxed Long
        // values.
        return requestGetGroupList(
                (long)args[0],
                (long)args[1],
                (String)args[2]
        );
    }

    @Override
    public ResultData onResponse(Object... args) {
        return responseGetGroupList((String)args[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler responseHandler,
                              long uin, int resultCode, @Nullable Object... objects) {
        if (responseHandler != null) {
            // With no payload or fewer than three entries, the handler is still called, with null,
            // 0 and an empty string.
            if (objects != null && objects.length >= 3) {
                // These casts must match the list, int, String order built in
                // responseGetGroupList.
                responseHandler.onWxGroupGetFunsList(uin, resultCode,
                        (List<String>)objects[0],
                        (int)objects[1],
                        (String)objects[2]);
            } else {
                responseHandler.onWxGroupGetFunsList(uin, resultCode, null, 0, "");
            }
        }
    }

    //request
    private String requestGetGroupList(long selfUin, long teamId, String nextOpenid) {
        String strRequest = null;
        try {
            JSONObject jHead = new JSONObject();
            jHead.put("u_u", selfUin);
            jHead.put("t_i", teamId);
            jHead.put("n_o", nextOpenid);

            FileLog.logError("protocols requestGetFunsList:" + jHead.toString());
            strRequest = jHead.toString();
        }

        catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return strRequest;
    }

    //response
    private ResultData responseGetGroupList(String strResponse) {
        int nRet = -1;
        List<String> listOpenId = new ArrayList<>();
        String lossOpenId = "";
        int listLen = 0;
        FileLog.logError("protocols responseGetFunsList:" + strResponse);
        try {
            JSONObject jsonObject = new JSONObject(strResponse);
            if (jsonObject != null) {
                nRet = jsonObject.getInt("r");
                if (nRet == 0) {
                    if (jsonObject.has("r_o")) {
                        JSONObject jsonData = jsonObject.getJSONObject("r_o");

                        // A non-zero errcode marks failure but does not stop parsing: total,
                        // next_openid and the ids below are still read and returned alongside -1.
                        if (jsonData.has("errcode")){
                            int errCode = jsonData.getInt("errcode");
                            if (errCode != 0) {
                                nRet = -1;
                            }
                        }

                        //总人数
                        if (jsonData.has("total")) {
                            // listLen takes the server's total, not the size of this page: a total
                            // of 120 with three ids returned gives listLen 120 and a list of
                            // three.
                            listLen = jsonData.getInt("total");
                        }

                        if (jsonData.has("next_openid")) {
                            // Stays an empty string when the reply has no next_openid.
                            lossOpenId = jsonData.getString("next_openid");
                        }

                        if (jsonData.has("data")) {
                            JSONObject wxdata = jsonData.getJSONObject("data");
                            if (wxdata.has("openid")) {
                                JSONArray JarrOpId = wxdata.getJSONArray("openid");
                                for (int i = 0; JarrOpId != null && i < JarrOpId.length(); i++) {
                                    String sOpenId = JarrOpId.getString(i);
                                    // Empty ids are skipped, so ["a","","b"] yields a list of a
                                    // and b.
                                    if (!TextUtils.isEmpty(sOpenId)) {
                                        listOpenId.add(sOpenId);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }

        catch (JSONException e) {
            // Values already read stay set, so a failure midway returns -1 with a partial page and
            // whatever total and next id were read.
            nRet = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return formatResultData(nRet, objects(listOpenId, listLen, lossOpenId));
    }

}
