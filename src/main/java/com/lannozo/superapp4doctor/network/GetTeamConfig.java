/*
 * Asks for one team's configuration and returns the raw reply text. onRequest builds a body from
 * the user uin and the team ID. onResponse reads only the result code "r" and passes the whole
 * reply string on, and onAdaptMethod hands that string to the handler's onGetTeamConfig. No fields
 * are kept between calls.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import org.json.JSONException;
import org.json.JSONObject;

class GetTeamConfig extends Protocols {


    @Override
    public void onInitProperties(Properties property) {
        property.setCommand(Command.CMD_TEAM_GET_TEAM_CONFIG);
        property.setMode(Mode.HTTP_MODE);
        property.setUrl("http://backend.example/user00/jh.php");
    }

    @Override
    public Object onRequest(@Nullable Object... arguments) {
        // Both arguments must be boxed Longs, in the order user uin, then team ID.
        return requestGetTeamConfig((Long) arguments[0], (Long) arguments[1]);
    }

    @Override
    public ResultData onResponse(Object... arguments) {
        return responseGetTeamConfig((String) arguments[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long taskId, int ret, @Nullable Object... objects) {
        if (handler != null) {
            if (objects != null && objects.length > 0) {
                handler.onGetTeamConfig(taskId, ret, (String) objects[0]);
            } else {
                // A null or empty objects array gives the handler a null config string.
                handler.onGetTeamConfig(taskId, ret, null);
            }
        }
    }


    private String requestGetTeamConfig(long selfUin, long teamID) {

        String body = null;

        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("u_u", selfUin);
            jsonObject.put("t_i", teamID);

            FileLog.logInfo("protocols requestGetTeamConfig : " + jsonObject.toString());

            body = jsonObject.toString();
        } catch (Exception e) {

            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return body;
    }

    private ResultData responseGetTeamConfig(String body) {

        ResultData resultData;
        int result = -1;

        // The full reply is logged before any parsing, so it is recorded even when parsing fails.
        FileLog.logInfo("protocols responseGetTeamConfig:" + body);
        try {

            JSONObject jsonObject = new JSONObject(body);
            result = jsonObject.getInt("r");
        } catch (JSONException e) {

            result = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        // The body is forwarded whatever happened during parsing, so the handler can receive the
        // text together with a -1 code. Reading the config fields is left to the handler.
        resultData = formatResultData(result, objects(body));

        return resultData;
    }
}
