/*
 * Builds and parses the create-team exchange over HTTP. onRequest turns positional arguments into
 * a JSON body and stores the team name in mTeamName. responseCreateTeam reads the reply into a
 * CTeamInfo that carries this stored name. onAdaptMethod hands that object to
 * NetManagerResponseHandler.onCreateTeam. Because the name lives on the instance, a reply must be
 * parsed by the same instance after its request was built.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.CTeamInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @details 新建组协议
 */
class CreateTeam extends Protocols {

    /**
     * Team name from the latest requestCreateTeam call; the reply carries no name, so
     * responseCreateTeam copies it from here.
     */
    private String mTeamName;

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_CREATE_TEAM);
        properties.setMode(Mode.HTTP_MODE);
        properties.setUrl("http://api.example/user00/jh.php");
    }

    @Override
    public Object onRequest(@Nullable Object... objects) {
        // Positional arguments: user id as Long, team name as String, creator id as Long, then
        // doctor ids as List<Long>.
        return requestCreateTeam((Long) objects[0], (String) objects[1],
            (Long) objects[2], (List<Long>) objects[3]);
    }

    @Override
    public ResultData onResponse(Object... objects) {
        return responseCreateTeam((String) objects[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long lID, int nRet,
                              @Nullable Object... objects) {
        if (handler != null) {
            if (objects != null && objects.length > 0) {
                handler.onCreateTeam(lID, nRet, (CTeamInfo) objects[0]);
            } else {
                handler.onCreateTeam(lID, nRet, null);
            }
        }
    }

    /**
     * 
     * @param doctorLists : 选择的医生id组
     *            *
     * @return { "u_u": 123456 "t_n": "team name", "t_c": 4567890, "d_l":
     *         [ 6413000, 6413001 ] }
     */
    private String requestCreateTeam(long lUserId, String teamName,
            long lCreatorId, List<Long> doctorLists) {
        String strRet = null;
        try {
            mTeamName = teamName;

            JSONObject jData = new JSONObject();
            jData.put("u_u", lUserId);
            jData.put("t_n", teamName);
            jData.put("t_c", lCreatorId);
            // A null list is put as a null value, which org.json treats as removing the key, so
            // the body then has no d_l field.
            jData.put("d_l", doctorLists == null ? null : new JSONArray(doctorLists));
            FileLog.logInfo("protocols requestCreateTeam : " + jData.toString());
            strRet = jData.toString();
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return strRet;
    }

    /**
     * 
     * @param doc : 请求的返回的json如：{ "r": 0, "t_i": 2457921, "g_i": 1234567 }
     *            *
     */
    private ResultData responseCreateTeam(String doc) {
        FileLog.logInfo("protocols responseCreateTeam:" + doc);
        int nRet = ErrorCode.RESULT_FAIL;
        CTeamInfo tTeamInfo = null;
        try {
            JSONObject jData = new JSONObject(doc);
            nRet = jData.getInt("r");
            // A success code without t_i leaves the payload null, and onAdaptMethod then passes
            // null to the handler.
            if (nRet == ErrorCode.RESULT_SUCCESS && jData.has("t_i")) {
                tTeamInfo = new CTeamInfo();
                tTeamInfo.setmTeamId(jData.getLong("t_i"));
                // If g_i is absent, getLong throws, the catch sets RESULT_FAIL, and the CTeamInfo
                // already created, holding only its team id, is still passed to formatResultData.
                tTeamInfo.setmGroupId(jData.getLong("g_i"));
                tTeamInfo.setmTeamName(mTeamName);
            }
        } catch (JSONException e) {
            nRet = ErrorCode.RESULT_FAIL;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return formatResultData(nRet, objects(tTeamInfo));
    }
}
