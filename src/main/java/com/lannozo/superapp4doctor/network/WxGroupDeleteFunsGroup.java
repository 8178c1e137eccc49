/*
 * Sends a request to delete a group and reports only whether it worked. onRequest packs the
 * caller's id, team id and group id, onResponse reduces the JSON reply to one code, and
 * onAdaptMethod passes that code to onWxGroupDelete. The properties set in onInitProperties give
 * this class its own command while it shares the wx.php URL with the other group calls.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class WxGroupDeleteFunsGroup extends Protocols {
    @Override
    public void onInitProperties(Properties props) {
        props.setCommand(Command.CMD_WX_GROUP_DELETE);
        props.setMode(Mode.HTTP_MODE);
        props.setUrl("https://api.example/user00/wx.php");
    }

    @Override
    public Object onRequest(@Nullable Object... args) {
        // All three arguments must be boxed Long values in this order; casting a null throws
        // NullPointerException and an Integer throws ClassCastException.
        return requestDeleteFunsGroup(
                (long)args[0],
                (long)args[1],
                (long)args[2]
        );
    }

    @Override
    public ResultData onResponse(Object... args) {
        return responseDeleteFunsGroup((String)args[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler responseHandler,
                              long uin, int resultCode, @Nullable Object... objects) {
        // A null handler means no callback is made at all.
        if (responseHandler != null) {
            responseHandler.onWxGroupDelete(uin, resultCode);
        }
    }

    //request
    private String requestDeleteFunsGroup(long selfUin, long teamId, long groupId) {
        String strRequest = null;
        try {
            JSONObject jHead = new JSONObject();
            jHead.put("u_u", selfUin);
            jHead.put("t_i", teamId);
            // The group to delete is sent under "i", the same key the rename body uses.
            jHead.put("i", groupId);
            FileLog.logError("protocols requestDeleteFunsGroup:" + jHead.toString());
            strRequest = jHead.toString();
        }

        catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return strRequest;
    }

    //response
    private ResultData responseDeleteFunsGroup(String strResponse) {
        // Starts at -1 so that a JSONException anywhere below leaves failure as the result.
        int nRet = -1;
        List<String> listOpenId = new ArrayList<>();
        String lossOpenId = "";
        int listLen = 0;
        FileLog.logError("protocols responseDeleteFunsGroup:" + strResponse);
        try {
            JSONObject jsonObject = new JSONObject(strResponse);
            if (jsonObject != null) {
                nRet = jsonObject.getInt("r");
                // The errcode check runs only when "r" is 0, so a non-zero "r" such as 3 is
                // returned as 3 whatever "r_o" holds.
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

        // The payload is fixed at an empty list, 0 and an empty string, and onAdaptMethod does not
        // read it.
        return formatResultData(nRet, objects(listOpenId, listLen, lossOpenId));
    }

}
