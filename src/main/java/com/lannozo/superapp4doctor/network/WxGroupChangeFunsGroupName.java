/*
 * Builds and parses the group-rename call. onInitProperties ties the rename command to HTTP mode
 * and the shared wx.php URL. onRequest turns four positional arguments into a JSON body,
 * onResponse reduces the reply to one result code, and onAdaptMethod hands that code to the
 * response handler. No state is kept between calls.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class WxGroupChangeFunsGroupName extends Protocols {
    @Override
    public void onInitProperties(Properties props) {
        props.setCommand(Command.CMD_WX_GROUP_CHANGE_NAME);
        props.setMode(Mode.HTTP_MODE);
        props.setUrl("https://api.example/user00/wx.php");
    }

    @Override
    public Object onRequest(@Nullable Object... args) {
        // The arguments must arrive in this order as boxed values: args[0] to args[2] must be
        // Long, since an Integer there throws ClassCastException and a null throws
        // NullPointerException, and args[3] must be a String.
        return requestChangeFunsGroupName(
                (long)args[0],
                (long)args[1],
                (long)args[2],
                (String)args[3]
        );
    }

    @Override
    public ResultData onResponse(Object... args) {
        return responseChangeFunsGroupName((String)args[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler responseHandler,
                              long uin, int resultCode, @Nullable Object... objects) {
        // With a null handler the result is dropped; only uin and resultCode are forwarded.
        if (responseHandler != null) {
            responseHandler.onWxGroupChangeName(uin, resultCode);
        }
    }

    //request
    private String requestChangeFunsGroupName(long selfUin, long teamId, long groupId, String newGroupName) {
        String strRequest = null;
        // Any failure while building is logged and swallowed, so the method then returns null
        // instead of a body.
        try {
            JSONObject jHead = new JSONObject();
            jHead.put("u_u", selfUin);
            jHead.put("t_i", teamId);
            jHead.put("i", groupId);
            jHead.put("n", newGroupName);
            FileLog.logError("protocols requestChangeFunsGroupName:" + jHead.toString());
            strRequest = jHead.toString();
        }

        catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return strRequest;
    }

    //response
    private ResultData responseChangeFunsGroupName(String strResponse) {
        // Starts as failure, so a reply that cannot be parsed ends as -1.
        int nRet = -1;

        List<String> listOpenId = new ArrayList<>();

        FileLog.logError("protocols responseChangeFunsGroupName:" + strResponse);
        try {
            JSONObject jsonObject = new JSONObject(strResponse);
            if (jsonObject != null) {
                // A missing or non-numeric "r" throws JSONException and ends as -1 in the catch
                // below; a non-zero "r" is passed through unchanged, so {"r":2} yields 2.
                nRet = jsonObject.getInt("r");
                if (nRet == 0) {
                    if (jsonObject.has("r_o")) {
                        JSONObject jsonData = jsonObject.getJSONObject("r_o");
                        // Only a zero "r" can be overruled: {"r":0,"r_o":{"errcode":40001}} ends
                        // as -1, while {"r":0} with no "r_o", or with an errcode of 0, stays 0.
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

        // No payload is attached, matching onAdaptMethod, which forwards only the code.
        return formatResultData(nRet, null);
    }
}
