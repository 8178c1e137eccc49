/*
 * Protocol that binds an account to a phone number. onRequest builds a JSON body of uin, phone and
 * token; onResponse extracts only the result code; and onAdaptMethod reports that code to the
 * handler's shared bind-account callback. It runs in default mode rather than HTTP mode.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import org.json.JSONException;
import org.json.JSONObject;

class BindAccountByPhone extends Protocols {

    BindAccountByPhone() {
        super();
    }

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_BIND_UIN_BY_PHONE);
        properties.setMode(Mode.DEFAULT_MODE);
        properties.setUrl("http://server.example/user00/zz.php");
    }

    @Override
    public Object onRequest(Object... object) {
        // Expects uin, phone and token in that order; a different type at any index throws
        // ClassCastException.
        return requestBindAccountByPhone((Long)object[0],(String)object[1],(String)object[2]);
    }

    @Override
    public ResultData onResponse(Object... object) {
        return responseBindAccountByPhone((String)object[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler netManagerResponseHandler, long requestID, int code, @Nullable Object... objects) {
        if (netManagerResponseHandler != null) {
            netManagerResponseHandler.onBindAccount(requestID, code);
        }
    }

    private String requestBindAccountByPhone(long uin,String phone,String token) {
        String result = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("u_u", uin);
            jsonObject.put("p", phone);
            jsonObject.put("p_t", token);

            result = jsonObject.toString();
        } catch (Exception e) {
            // A failure while building the JSON is logged and leaves the body null.
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return result;
    }

    private ResultData responseBindAccountByPhone(String response) {

        // A reply that fails to parse or lacks "r" keeps the code at -1, and the result carries no
        // payload objects.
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
