/*
 * Fetches the doctors of one team. onRequest sends the user uin and the team id. onResponse parses
 * the doctor list into CTeamDoctorInfo objects and also stores the team name and an authorization
 * flag in fields. onAdaptMethod passes the list together with those two fields to
 * onGetTeamDoctorInfoList. Because the name and flag live on the instance, onAdaptMethod reports
 * whatever the latest onResponse on this instance stored.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.CTeamDoctorInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GetTeamDoctorList extends Protocols {

    /**
     * Changed only by a successful reply that carries "t_n"; otherwise it keeps its previous
     * value, starting from "".
     */
    private String mTeamName = "";

    /**
     * Read from "i_a", where any nonzero value means true: 2 gives true and 0 gives false. It
     * keeps its previous value when the key is absent.
     */
    private boolean mAuthorize = false;

    @Override
    public void onInitProperties(Properties property) {
        property.setCommand(Command.CMD_TEAM_GET_DOCTOR_LIST_BY_TEAM_ID);
        property.setMode(Mode.HTTP_MODE);
        property.setUrl("http://backend.example/user00/jh.php");
    }

    @Override
    public Object onRequest(@Nullable Object... arguments) {
        return requestTeamInfo((Long) arguments[0], (Long) arguments[1]);
    }

    @Override
    public ResultData onResponse(Object... arguments) {
        return responseTeamInfo((String) arguments[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long taskId, int ret, @Nullable Object... objects) {
        if (handler != null) {
            if (objects != null && objects.length > 0) {
                List<CTeamDoctorInfo> teamDoctorInfoList = (List<CTeamDoctorInfo>) objects[0];
                handler.onGetTeamDoctorInfoList(taskId, ret, teamDoctorInfoList, mTeamName, mAuthorize);
            } else {
                handler.onGetTeamDoctorInfoList(taskId, ret, null, mTeamName, mAuthorize);
            }
        }
    }


    private String requestTeamInfo(long selfUin, long teamId) {

        String body = null;

        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("u_u", selfUin);
            // The team id is sent under the key "t" in this request.
            jsonObject.put("t", teamId);

            FileLog.logInfo("protocols requestTeamdoclist:" + jsonObject.toString());

            body = jsonObject.toString();
        } catch (Exception e) {

            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return body;
    }

    private ResultData responseTeamInfo(String body) {

        ResultData resultData;
        List<CTeamDoctorInfo> list = new ArrayList<CTeamDoctorInfo>();
        int result = -1;

        FileLog.logInfo("protocols responsedoclist:" + body);
        try {

            JSONObject jsonObject = new JSONObject(body);

            result = jsonObject.getInt("r");

            // Only a result of exactly 0 counts as success here. Any other code leaves the list
            // empty and the two fields unchanged.
            if (0 != result) {

            } else {

                if (jsonObject.has("t_n")) {
                    mTeamName = jsonObject.getString("t_n");
                }

                if (jsonObject.has("i_a")) {
                    mAuthorize = jsonObject.getInt("i_a") == 0 ? false : true;
                }

                if (jsonObject.has("t_d_l")) {
                    JSONArray doctorArray = jsonObject.getJSONArray("t_d_l");

                    for (int i = 0; i < doctorArray.length(); i++) {
                        JSONObject doctorJsonObject = doctorArray.getJSONObject(i);

                        // Entries without "d_u" are skipped without notice. An entry that has
                        // "d_u" must also carry i_t, i_c_s, i_d and p, or the getter throws and
                        // parsing stops at that entry.
                        if (doctorJsonObject.has("d_u")) {

                            CTeamDoctorInfo doctorInfo = new CTeamDoctorInfo();

                            doctorInfo.setmDocUin(doctorJsonObject.getLong("d_u"));

                            doctorInfo.setmIdentifyType(doctorJsonObject.getInt("i_t"));

                            doctorInfo.setmIsCustomService(doctorJsonObject.getInt("i_c_s"));

                            doctorInfo.setmIsDocType(doctorJsonObject.getInt("i_d"));

                            doctorInfo.setmPhone(doctorJsonObject.getString("p"));

                            list.add(doctorInfo);
                        }
                    }
                }
            }

        } catch (JSONException e) {

            // Doctors added before the failure stay in the list passed on with -1. The team name
            // and flag may already have been updated.
            result = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        resultData = formatResultData(result, objects(list));

        return resultData;
    }
}
