/*
 * Sets a team member's identity value over HTTP mode at jh.php. The request names the acting uin,
 * the team id, the target member's uin and the int identity. The reply yields only the "r" code,
 * which onAdaptMethod forwards with the message id. Request and response are both logged.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import org.json.JSONException;
import org.json.JSONObject;

// 设置团队成员身份的封装
class UpdateUserTeamIdentify extends Protocols {

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_TEAM_SET_USER_TEAM_IDENTIFY);
        properties.setMode(Mode.HTTP_MODE);
        properties.setUrl("http://server.example/user00/jh.php");
    }

    @Override
    public Object onRequest(@Nullable Object... values) {
        // Arguments are positional: acting uin, team id, target uin, identity; three boxed Longs,
        // then a boxed Integer.
        return requestUpdateUserTeamIdentify((long)values[0], (long)values[1], (long)values[2],(int)values[3]);
    }

    @Override
    public ResultData onResponse(Object... values) {
        return responseUpdateUserIdentify((String)values[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long uiMessageID, int resultCode, @Nullable Object... param) {
        if(handler != null){
            handler.onUpdateUserTeamIdentify(uiMessageID, resultCode);
        }
    }

    private String requestUpdateUserTeamIdentify(long selfUin,long teamId,long uin,int identify) {
        String strJson = null;
        JSONObject json = new JSONObject();
        try {
            json.put("u_u", selfUin);
            json.put("t_i", teamId);
            // The identity goes under "i_t" and the target member under "s_u_u"; key order in a
            // JSON object does not matter.
            json.put("i_t", identify);
            json.put("s_u_u", uin);
            FileLog.logInfo("protocols requestUpdateUserTeamIdentify : " + json.toString());
            strJson = json.toString();
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return strJson;
    }

    private ResultData responseUpdateUserIdentify(String strJson) {
        // The raw response is logged before parsing.
        FileLog.logInfo("protocols responseUpdateUserIdentify:" + strJson);
        int result = -1;
        try {
            JSONObject json = new JSONObject(strJson);
            // Parse failure or a missing "r" leaves -1 as the result code.
            result = json.getInt("r");
        } catch (JSONException e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return formatResultData(result, null);
    }
}
