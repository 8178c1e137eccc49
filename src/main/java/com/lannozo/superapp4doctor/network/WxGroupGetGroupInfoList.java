/*
 * Fetches the group list for a team. onRequest sends only the caller's id and team id. onResponse
 * maps each element of the "groups" array to a CFunsGroup holding its count, id and name.
 * onAdaptMethod passes that list to onWxGroupGetGroupInfoList as the single payload element both
 * sides agree on.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.plugins.FunsManager.CFunsGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WxGroupGetGroupInfoList extends Protocols {
    @Override
    public void onInitProperties(Properties props) {
        props.setCommand(Command.CMD_WX_GROUP_GET_INFO);
        props.setMode(Mode.HTTP_MODE);
        props.setUrl("https://api.example/user00/wx.php");
    }

    @Override
    public Object onRequest(@Nullable Object... args) {
        // Both arguments must be boxed Long values; any further arguments are ignored.
        return requestGetGroupInfo((long)args[0], (long)args[1]);
    }

    @Override
    public ResultData onResponse(Object... args) {
        return responseGetGroupInfo((String)args[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler responseHandler,
                              long uin, int resultCode, @Nullable Object... objects) {
        if (responseHandler != null) {
            // Only a null payload is tested here; otherwise the first element is cast to
            // List<CFunsGroup> and passed on.
            if (objects != null) {
                responseHandler.onWxGroupGetGroupInfoList(uin, resultCode,
                        (List<CFunsGroup>)objects[0]);
            } else {
                responseHandler.onWxGroupGetGroupInfoList(uin, resultCode, null);
            }
        }
    }

    //request
    private String requestGetGroupInfo(long selfUin, long teamId) {
        String strRequest = null;
        try {
            JSONObject jHead = new JSONObject();
            jHead.put("u_u", selfUin);
            jHead.put("t_i", teamId);

            FileLog.logError("protocols requestGetGroupInfo:" + jHead.toString());
            strRequest = jHead.toString();
        }

        catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return strRequest;
    }

    //response
    private ResultData responseGetGroupInfo(String strResponse) {
        int nRet = -1;
        // Returned even on failure, so a caller can receive an empty or partly filled list
        // together with -1.
        List<CFunsGroup> groupInfoList = new ArrayList<>();
        FileLog.logError("protocols responseGetGroupInfo:" + strResponse);
        try {
            JSONObject jsonObject = new JSONObject(strResponse);
            if (jsonObject != null) {
                nRet = jsonObject.getInt("r");
                if (nRet == 0) {
                    if (jsonObject.has("r_o")) {
                        JSONObject jsonData = jsonObject.getJSONObject("r_o");

                        // A non-zero errcode sets -1 but does not skip the "groups" parsing below.
                        if (jsonData.has("errcode")){
                            int errCode = jsonData.getInt("errcode");
                            if (errCode != 0) {
                                nRet = -1;
                            }
                        }

                        if (jsonData.has("groups")) {
                            JSONArray JarrOpId = jsonData.getJSONArray("groups");
                            // Elements are mapped in array order: [{"id":2,"name":"A","count":7}]
                            // gives one group with id 2, name A and count 7.
                            for (int i = 0; JarrOpId != null && i < JarrOpId.length(); i++) {
                                JSONObject userInfoObj = JarrOpId.getJSONObject(i);
                                CFunsGroup userInfo = new CFunsGroup();
                                if (userInfoObj.has("count")) {
                                    // count is read as a long while id is read as an int, so an id
                                    // beyond int range throws and fails the reply.
                                    userInfo.setmFunsCount(userInfoObj.getLong("count"));
                                }

                                if (userInfoObj.has("id")) {
                                    userInfo.setmGroupId(userInfoObj.getInt("id"));
                                }

                                if (userInfoObj.has("name")) {
                                    userInfo.setmGroupName(userInfoObj.getString("name"));
                                }

                                groupInfoList.add(userInfo);
                            }
                        }
                    }
                }
            }

        }

        catch (JSONException e) {
            // Groups parsed before the failure stay in the list that is returned.
            nRet = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return formatResultData(nRet, objects(groupInfoList));
    }

}
