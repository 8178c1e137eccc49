/*
 * Builds the JSON body of a keep-alive command in TCP mode and reads back only its result code.
 * onRequest unboxes two Long arguments into "u_u" and "s_i". onResponse returns a ResultData
 * holding the "r" code and no payload. onAdaptMethod is empty, so no handler method is called for
 * this command.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import org.json.JSONException;
import org.json.JSONObject;

class HeartBeat extends Protocols {

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_TCP_HEART_BEAT);
        properties.setMode(Mode.TCP_MODE);
        properties.setUrl("http://service.example/user00/zz.php");
    }

    @Override
    public Object onRequest(Object... parameter) {
        // Unboxing throws NullPointerException if either argument is null, before requestHeartBeat
        // runs.
        return requestHeartBeat((Long)parameter[0], (Long)parameter[1]);
    }

    @Override
    public ResultData onResponse(Object... parameter) {
        return responseHeartBeat((String)parameter[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long mid, int errorCode, @Nullable Object... params) {
    }

    private String requestHeartBeat(long uin, long heartId) {
        String result = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("u_u", uin);
            obj.put("s_i", heartId);

            result = obj.toString();
        }
        catch( Exception e ) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return result;
    }

    private ResultData responseHeartBeat(String response) {
        int result = -1;

        try {
            JSONObject json = new JSONObject(response);
            result = json.getInt("r");

            ErrorCode.isResultSuccess(result);
        }
        catch( JSONException e ) {
            result = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        // The code is -1 when the text does not parse or "r" is missing or not an integer.
        return formatResultData(result, null);
    }
}
