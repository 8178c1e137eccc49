/*
 * Builds the JSON request and parses the JSON reply for the CMD_SET_USER_DOCTOR command, sent in
 * DEFAULT_MODE. onRequest takes an operator id, a group id and a list of user ids and serializes
 * them under "o", "g_i" and "u_l". onResponse turns the reply's integer "r" into a ResultData
 * through formatResultData. onAdaptMethod then reports the task id and result code through the
 * handler's onSetUserDoctor.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SetUserDoctor extends Protocols {
    //region constructor & interaction

    @Override
    public void onInitProperties(Properties rProperties) {
        rProperties.setCommand(Command.CMD_SET_USER_DOCTOR);
        rProperties.setMode(Mode.DEFAULT_MODE);

        rProperties.setUrl("http://backend.example/user00/zz.php");
    }

    @Override
    public Object onRequest(Object... params) {
        // The casts require a Long, a Long and a List<Long> at positions 0 to 2; a boxed Integer
        // or a null entry throws here, before any JSON is built.
        long operator = (long) params[0];
        long groupId = (long) params[1];
        List<Long> users = (List<Long>) params[2];

        return requestSetUserDoctor(operator,groupId, users);
    }

    @Override
    public ResultData onResponse(Object... params) {
        String rsp = (String) params[0];
        return responseSetUserDoctor(rsp);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long taskId, int resultCode, @Nullable Object... retValues) {
        // Only the task id and result code are passed on; retValues is not read, and nothing
        // happens when handler is null.
        if (handler != null) {
            handler.onSetUserDoctor(taskId, resultCode);
        }
    }

    //endregion

    /***************
     * request & response
     *****************/

    private String requestSetUserDoctor(long operator, long groupId, List<Long> users) {
        // Remains null when the JSON cannot be built, and that null is what onRequest returns.
        String strReq = null;

        try {
            JSONObject req = new JSONObject();
            req.put("o", operator);
            req.put("g_i", groupId);
            // Each id in the list becomes one element of the "u_l" array, in list order.
            JSONArray user_l = new JSONArray(users);
            req.put("u_l", user_l);
            strReq = req.toString();
        } catch (Exception ex) {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return strReq;

    }

    private ResultData responseSetUserDoctor(String strRsp) {

        // -1 survives when the reply cannot be parsed or lacks an integer "r", and that value goes
        // to formatResultData.
        int nRet = -1;
        try {
            JSONObject object = new JSONObject(strRsp);
            nRet = object.getInt("r");

        } catch (final JSONException e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return formatResultData(nRet, null);
    }
}
