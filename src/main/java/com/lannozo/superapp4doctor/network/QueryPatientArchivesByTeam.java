/*
 * Lists the patient archives of a team within a time range. The request carries a self uin, a team
 * id and begin and end times. The reply holds parallel arrays, one value per archive at the same
 * index. The parser zips these into a List of PatientArchives summaries, adding an l_v_t string
 * from the optional o_s_o_l array, and onAdaptMethod passes the list to
 * onQueryPatientArchivesByTeam.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.PatientArchives;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class QueryPatientArchivesByTeam extends Protocols {

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_QUERY_PATIENT_ARCHIVES_BY_TEAM);
        properties.setMode(Protocols.Mode.HTTP_MODE);
        properties.setUrl("https://api.example/user00/jh.php");
    }

    @Override
    public Object onRequest(Object... objects) {
        // objects[0] to objects[3] must all be non-null Long values; objects[2] is cast to Long
        // and the rest to long, and all four are unboxed.
        return requestQueryPatientArchives((long) objects[0], (long) objects[1], (Long) objects[2], (long) objects[3]);
    }

    @Override
    public ResultData onResponse(Object... objects) {
        return responseQueryPatientArchives((String) objects[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long lID,
                                 int nRet, @Nullable Object... object) {
        if (handler != null) {
            // The length check means an empty result array gives the handler null instead of
            // throwing on index 0.
            if (object != null && object.length > 0) {
                handler.onQueryPatientArchivesByTeam(lID, nRet, (List) object[0]);
            } else {
                handler.onQueryPatientArchivesByTeam(lID, nRet, null);
            }
        }
    }

    private String requestQueryPatientArchives(long lSelfUin, long lTeamID, long lTimeBegin, long lTimeEnd) {
        String strPostData = null;

        try {
            JSONObject obj = new JSONObject();
            obj.put("u_u", lSelfUin);
            obj.put("t_i", lTeamID);
            obj.put("t_b", lTimeBegin);
            obj.put("t_e", lTimeEnd);
            strPostData = obj.toString();
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return strPostData;
    }

    private ResultData responseQueryPatientArchives(String strResponse) {
        int nRet = -1;
        // Starts empty, so a failure code or a parse error before the loop gives the handler an
        // empty list, not null.
        List<PatientArchives> arrPatientArchivesList = new ArrayList<>();
        FileLog.logError("responseQueryPatientArchives:"+strResponse);
        try {
            JSONObject jsonObject = new JSONObject(strResponse);
            nRet = jsonObject.getInt("r");

            if (ErrorCode.isResultSuccess(nRet)) {
                // All eight arrays are required; a missing one throws, the catch sets -1, and the
                // list stays empty.
                JSONArray arrPatientUinList = jsonObject.getJSONArray("u_u_p_l");
                JSONArray arrDoctorUinList = jsonObject.getJSONArray("u_u_d_l");
                JSONArray arrStatusList = jsonObject.getJSONArray("o_s_l");
                JSONArray arrStatusTimeList = jsonObject.getJSONArray("o_s_t_l");
                JSONArray arrObjectIDList = jsonObject.getJSONArray("o_i_l");
                JSONArray arrObjectTimeList = jsonObject.getJSONArray("o_t_l");
                JSONArray arrTeamIDList = jsonObject.getJSONArray("t_i_l");
                JSONArray arrOpenIDList = jsonObject.getJSONArray("s_o_i_l");
                JSONArray arrObjectAdditionList = null;
                // o_s_o_l is optional; without it no archive gets an l_v_t value.
                if (jsonObject.has("o_s_o_l")) {
                    arrObjectAdditionList = jsonObject.getJSONArray("o_s_o_l");
                }
                if (arrObjectIDList != null) {
                    // o_i_l sets the count. With 2 object ids, indexes 0 and 1 are read from every
                    // other array. A shorter array throws JSONException at its first missing
                    // index, giving -1, and the archives added before that index stay in the list.
                    for (int i = 0; i < arrObjectIDList.length(); i++) {
                        PatientArchives patientArchives = new PatientArchives();
                        patientArchives.getAbstract().setPatientUin(optLong(arrPatientUinList.get(i)));
                        patientArchives.getAbstract().setDoctorUin(optLong(arrDoctorUinList.get(i)));
                        patientArchives.getAbstract().setStatus(arrStatusList.getInt(i));
                        patientArchives.getAbstract().setStatusTimeStamp(optLong(arrStatusTimeList.get(i)));
                        patientArchives.getAbstract().setObjectID(optLong(arrObjectIDList.get(i)));
                        patientArchives.getAbstract().setObjectTimeStamp(optLong(arrObjectTimeList.get(i)));
                        patientArchives.getAbstract().setTeamID(optLong(arrTeamIDList.get(i)));
                        // optString gives "" when the array has no entry at i.
                        patientArchives.getAbstract().setOpenID(arrOpenIDList.optString(i));
                        if (arrObjectAdditionList != null) {
                            // getJSONObject throws if entry i is missing or not an object, so
                            // o_s_o_l, when present, needs an object at each index; l_v_t is
                            // copied only where it exists.
                            JSONObject objectJson = arrObjectAdditionList.getJSONObject(i);
                            if (objectJson != null && objectJson.has("l_v_t")) {
                                patientArchives.getAbstract().setmLastVTime(objectJson.getString("l_v_t"));
                            }
                        }
                        arrPatientArchivesList.add(patientArchives);
                    }
                }
            }
        } catch (JSONException e) {
            nRet = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        // The list is the single result object, read as object[0] by onAdaptMethod.
        return formatResultData(nRet, objects(arrPatientArchivesList));
    }
}
