/*
 * Protocol that binds an account to a serial number, with the same request and reply shape as the
 * phone and WeChat bindings. The JSON body holds uin, serial and token under "u_u", "s" and "s_t",
 * and the reply is reduced to its result code. The result goes through the shared onBindAccount
 * callback, so the handler cannot tell the binding types apart by callback alone.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import org.json.JSONException;
import org.json.JSONObject;

class BindAccountBySN extends Protocols {
    BindAccountBySN() {
        super();
    }

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_BIND_UIN_BY_SN);
        properties.setMode(Mode.DEFAULT_MODE);
        properties.setUrl("http://server.example/user00/zz.php");
    }

    @Override
    public Object onRequest(Object... object) {
        // Arguments must arrive as uin, serial number, token.
        return requestBindAccountBySN((Long)object[0],(String)object[1],(String)object[2]);
    }

    @Override
    public ResultData onResponse(Object... object) {
        return responseBindAccountBySN((String)object[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler netManagerResponseHandler, long requestID, int code, @Nullable Object... objects) {
        if (netManagerResponseHandler != null) {
            netManagerResponseHandler.onBindAccount(requestID, code);
        }
    }

    private String requestBindAccountBySN(long uin,String sn,String token) {
        String result = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("u_u", uin);
            jsonObject.put("s", sn);
            jsonObject.put("s_t", token);

            result = jsonObject.toString();
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return result;
    }

    private ResultData responseBindAccountBySN(String response) {

        // Stays -1 when the reply is not JSON or has no "r"; the parse error is logged and no
        // payload is attached.
        int result = -1;
        try {
            JSONObject jsonObject = new JSONObject(response);
            result = jsonObject.getInt("r");
        } catch (JSONException e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return formatResultData(result, null);
    }
}
