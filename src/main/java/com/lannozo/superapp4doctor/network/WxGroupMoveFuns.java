/*
 * Moves a set of open ids into a target group. onRequest builds a body with the caller's id, the
 * team id, the target group id under "t_g" and the ids under "o_l". onResponse reduces the reply
 * to one result code, which onAdaptMethod forwards to onWxGroupMoveGroup. Nothing besides the code
 * reaches the handler.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WxGroupMoveFuns extends Protocols{
    @Override
    public void onInitProperties(Properties props) {
        props.setCommand(Command.CMD_WX_GROUP_MOVE_LIST);
        props.setMode(Mode.HTTP_MODE);
        props.setUrl("https://api.example/user00/wx.php");
    }

    @Override
    public Object onRequest(@Nullable Object... args) {
        // args[2] is cast to Integer and unboxed to int, so a null there throws
        // NullPointerException and a Long throws ClassCastException; args[0] and args[1] must be
        // Long.
        return requestMoveFunsGroup(
                (long)args[0],
                (long)args[1],
                (Integer) args[2],
                (List<String>) args[3] );
    }

    @Override
    public ResultData onResponse(Object... args) {
        return responseMoveFunsGroup((String)args[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler responseHandler,
                              long uin, int resultCode, @Nullable Object... objects) {
        if (responseHandler != null) {
            // Only uin and resultCode are forwarded; the objects argument is not read.
            responseHandler.onWxGroupMoveGroup(uin, resultCode);
        }
    }

    //request
    private String requestMoveFunsGroup(long selfUin, long teamId, int toGroupId, List<String> listFuns) {
        String strRequest = null;
        try {
            JSONObject jHead = new JSONObject();
            jHead.put("u_u", selfUin);
            jHead.put("t_i", teamId);
            jHead.put("t_g", toGroupId);
            // The ids keep the list's order in the array.
            JSONArray arrOpenIds = new JSONArray(listFuns);
            jHead.put("o_l", arrOpenIds);
            FileLog.logError("protocols requestMoveFunsGroup:" + jHead.toString());
            strRequest = jHead.toString();
        }

        catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return strRequest;
    }

    //response
    private ResultData responseMoveFunsGroup(String strResponse) {
        int nRet = -1;
        List<String> listOpenId = new ArrayList<>();

        FileLog.logError("protocols responseMoveFunsGroup:" + strResponse);
        try {
            JSONObject jsonObject = new JSONObject(strResponse);
            if (jsonObject != null) {
                // A non-zero "r" is returned as it is, and a zero "r" becomes -1 only if "r_o"
                // carries a non-zero errcode.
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

        // No payload is attached, since the handler receives only the result code.
        return formatResultData(nRet, null);
    }

}
