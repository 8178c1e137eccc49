/*
 * Wraps the create-group call. The command, HTTP mode and URL set in onInitProperties select the
 * endpoint. onRequest serialises the caller's id, team id and new name into a JSON body, and
 * onResponse turns the reply into a result code that onAdaptMethod forwards to onWxGroupCreate.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class WxGroupCreateFunsGroup extends Protocols {
    @Override
    public void onInitProperties(Properties props) {
        props.setCommand(Command.CMD_WX_GROUP_CREATE);
        props.setMode(Mode.HTTP_MODE);
        props.setUrl("https://api.example/user00/wx.php");
    }

    @Override
    public Object onRequest(@Nullable Object... args) {
        // args[0] and args[1] must be boxed Long values and args[2] a String; any other boxed type
        // throws ClassCastException before JSON is built.
        return requestCreateFunsGroup((long)args[0], (long)args[1], (String)args[2]);
    }

    @Override
    public ResultData onResponse(Object... args) {
        return responseCreateFunsGroup((String)args[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler responseHandler,
                              long uin, int resultCode, @Nullable Object... objects) {
        if (responseHandler != null) {
            // Only the code reaches the handler; the payload built in onResponse is not passed on.
            responseHandler.onWxGroupCreate(uin,resultCode);
        }
    }

    //request
    private String requestCreateFunsGroup(long selfUin, long teamId, String groupName) {
        String strRequest = null;
        try {
            JSONObject jHead = new JSONObject();
            jHead.put("u_u", selfUin);
            jHead.put("t_i", teamId);
            // The name goes under "g_n", unlike the rename body, which uses "n" and also names the
            // target group by "i".
            jHead.put("g_n", groupName);
            FileLog.logError("protocols requestCreateFunsGroup:" + jHead.toString());
            strRequest = jHead.toString();
        }

        catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        // This is null when building failed, since the catch above only logs.
        return strRequest;
    }

    //response
    private ResultData responseCreateFunsGroup(String strResponse) {
        int nRet = -1;
        List<String> listOpenId = new ArrayList<>();
        String lossOpenId = "";
        int listLen = 0;
        FileLog.logError("protocols responseCreateFunsGroup:" + strResponse);
        try {
            JSONObject jsonObject = new JSONObject(strResponse);
            if (jsonObject != null) {
                // {"r":0} gives 0, {"r":0,"r_o":{"errcode":5}} gives -1, and any non-zero "r" is
                // kept as it is; a reply without "r" throws and becomes -1.
                nRet = jsonObject.getInt("r");
                if (nRet == 0) {
                    if (jsonObject.has("r_o")) {
                        JSONObject jsonData = jsonObject.getJSONObject("r_o");

                        if (jsonData.has("errcode")){
                            int errCode = jsonData.getInt("errcode");
                            if (errCode != 0) {
                                nRet = -1;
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

        // Nothing above fills these three values, so the payload is always an empty list, 0 and an
        // empty string.
        return formatResultData(nRet, objects(listOpenId, listLen, lossOpenId));
    }

}
