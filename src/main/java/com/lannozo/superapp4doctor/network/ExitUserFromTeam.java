/*
 * Builds and parses the remove-member-from-team exchange over HTTP. onRequest maps three
 * positional Long arguments to u_u, t_i and e_u. responseExitUserFromTeam keeps only the result
 * code r. onAdaptMethod passes that code to onExitTeam without any payload. Both the outgoing body
 * and the raw reply are written to FileLog.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 退出组
 */
class ExitUserFromTeam extends Protocols {

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_TEAM_EXIT_TEAM);
        properties.setMode(Mode.HTTP_MODE);
        properties.setUrl("http://api.example/user00/jh.php");
    }

    @Override
    public Object onRequest(@Nullable Object... objects) {
        // Order matters: own uin, team id, then the uin that leaves; all three must be boxed Long
        // or the cast fails.
        return requestExitUserFromTeam((Long) objects[0], (Long) objects[1], (Long) objects[2]);
    }

    @Override
    public ResultData onResponse(Object... objects) {
        return responseExitUserFromTeam((String) objects[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long lID, int nRet,
                              @Nullable Object... objects) {
        if (null != handler) {
            handler.onExitTeam(lID, nRet);
        }
    }

    /**
     * @param lSelfUin 自己的Uin
     * @param lTeamId 组id
     * @param lExitUin 退出的成员id
     * @return { "u_u": 123456, "t_i": 2457921, "e_u": 4567890 }
     */
    private String requestExitUserFromTeam(long lSelfUin, long lTeamId, long lExitUin) {
        String strRet = null;
        try {
            JSONObject jData = new JSONObject();
            jData.put("u_u", lSelfUin);
            jData.put("t_i", lTeamId);
            jData.put("e_u", lExitUin);
            FileLog.logInfo("protocols requestExitUserFromTeam : " + jData.toString());
            strRet = jData.toString();
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        // Null is returned if building the JSON throws; the exception is only logged.
        return strRet;
    }

    /**
     * 错误返回
     */
    private ResultData responseExitUserFromTeam(String doc) {
        FileLog.logInfo("protocols responseExitUserFromTeam:" + doc);
        int nRet = ErrorCode.RESULT_FAIL;
        try {
            JSONObject jData = new JSONObject(doc);
            // Example: {"r":0} yields 0 and {"r":-5} yields -5, RESULT_INVALID_TOKEN; a reply
            // without r or not in JSON becomes RESULT_FAIL.
            nRet = jData.getInt("r");
        } catch (JSONException e) {
            nRet = ErrorCode.RESULT_FAIL;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return formatResultData(nRet, null);
    }
}
