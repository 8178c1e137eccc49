/*
 * Looks up details for a list of open ids. onRequest sends the caller's id, the team id and the
 * ids as a JSON array. onResponse turns each entry of user_info_list into a CFunsUser, and
 * onAdaptMethod hands the resulting list to onWxGetFunsUserInfo. The list travels from onResponse
 * to onAdaptMethod as the first and only payload element.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.plugins.FunsManager.CFunsUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WxGroupGetFunsUserInfo extends Protocols {
    @Override
    public void onInitProperties(Properties props) {
        props.setCommand(Command.CMD_WX_GROUP_OPENID_INFO);
        props.setMode(Mode.HTTP_MODE);
        props.setUrl("https://api.example/user00/wx.php");
    }

    @Override
    public Object onRequest(@Nullable Object... args) {
        // args[2] is cast unchecked to List<String>, so its elements are not type-checked here;
        // args[0] and args[1] must be boxed Long values.
        return requestGetFunsUserInfo(
                (long)args[0],
                (long)args[1],
                (List<String>)args[2]
        );
    }

    @Override
    public ResultData onResponse(Object... args) {
        return responseGetFunsUserInfo((String)args[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler responseHandler,
                              long uin, int resultCode, @Nullable Object... objects) {
        if (responseHandler != null) {
            // With no payload the handler is still called, with a null list.
            if (objects != null && objects.length >= 1) {
                responseHandler.onWxGetFunsUserInfo(uin, resultCode,
                        (List<CFunsUser>)objects[0]);
            } else {
                responseHandler.onWxGetFunsUserInfo(uin, resultCode, null);
            }
        }
    }

    //request
    private String requestGetFunsUserInfo(long selfUin, long teamId, List<String> listOpenId) {
        String strRequest = null;
        try {
            JSONObject jHead = new JSONObject();
            jHead.put("u_u", selfUin);
            jHead.put("t_i", teamId);
            // Each list element becomes one array element under "o_l", in list order.
            JSONArray arrOpenIds = new JSONArray(listOpenId);
            jHead.put("o_l", arrOpenIds);
            FileLog.logError("protocols requestGetFunsUserInfo:" + jHead.toString());
            strRequest = jHead.toString();
        }

        catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return strRequest;
    }

    //response
    private ResultData responseGetFunsUserInfo(String strResponse) {
        int nRet = -1;
        // Stays empty but not null when "r" is non-zero or the reply has no user_info_list.
        List<CFunsUser> userInfoList = new ArrayList<>();
        FileLog.logError("protocols responseGetFunsUserInfo:" + strResponse);
        try {
            JSONObject jsonObject = new JSONObject(strResponse);
            if (jsonObject != null) {
                nRet = jsonObject.getInt("r");
                if (nRet == 0) {
                    if (jsonObject.has("r_o")) {
                        JSONObject jsonData = jsonObject.getJSONObject("r_o");

                        // A non-zero errcode sets -1, but user_info_list is still parsed and
                        // returned with it.
                        if (jsonData.has("errcode")){
                            int errCode = jsonData.getInt("errcode");
                            if (errCode != 0) {
                                nRet = -1;
                            }
                        }

                        if (jsonData.has("user_info_list")) {
                            JSONArray JarrOpId = jsonData.getJSONArray("user_info_list");
                            for (int i = 0; JarrOpId != null && i < JarrOpId.length(); i++) {
                                // getJSONObject throws for an element that is not an object; that
                                // ends the loop and returns -1 with the users parsed so far.
                                JSONObject userInfoObj = JarrOpId.getJSONObject(i);
                                // Fields missing from the entry are not set, so the CFunsUser
                                // keeps whatever its own defaults are for them.
                                CFunsUser userInfo = new CFunsUser();
                                if (userInfoObj.has("openid")) {
                                    userInfo.setmOpenId(userInfoObj.getString("openid"));
                                }

                                if (userInfoObj.has("groupid")) {
                                    // groupid is read as an int; a non-numeric value throws and
                                    // fails the whole reply.
                                    userInfo.setmGroupId(userInfoObj.getInt("groupid"));
                                }

                                if (userInfoObj.has("headimgurl")) {
                                    userInfo.setmHeadUrl(userInfoObj.getString("headimgurl"));
                                }

                                if (userInfoObj.has("nickname")) {
                                    userInfo.setmNickName(userInfoObj.getString("nickname"));
                                }

                                if (userInfoObj.has("remark")) {
                                    userInfo.setmRemark(userInfoObj.getString("remark"));
                                }

                                if (userInfoObj.has("unionid")) {
                                    userInfo.setmUnionId(userInfoObj.getString("unionid"));
                                }

                                // The whole entry is kept as text, so fields not mapped above can
                                // still be reached from it.
                                userInfo.setmWxJsonData(userInfoObj.toString());
                                userInfoList.add(userInfo);
                            }
                        }
                    }
                }
            }

        }

        catch (JSONException e) {
            nRet = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return formatResultData(nRet, objects(userInfoList));
    }

}
