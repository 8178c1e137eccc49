/*
 * Queries patient archives by type, team, patient and time range, and hands one archive summary to
 * the handler. The request maps seven positional arguments to JSON keys. The reply uses parallel
 * arrays, one value per archive at the same index. These are read index by index into a
 * PatientArchives summary, and the parsed Abstract, or null, is the single result object.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.PatientArchives;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class QueryPatientArchivesList extends Protocols {

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_QUERY_PATIENT_ARCHIVES_LIST);
        properties.setMode(Protocols.Mode.HTTP_MODE);
        properties.setUrl("https://api.example/user00/jh.php");
    }

    @Override
    public Object onRequest(Object... objects) {
        // Argument order differs from the JSON order: self uin, team id, patient uin, open id,
        // type, begin time, end time. objects[4] to objects[6] are cast to boxed types and
        // unboxed, so a null in any of them throws.
        return requestQueryPatientArchives((long) objects[0], (long)objects[1],
                 (long) objects[2], (String) objects[3], (Integer)objects[4],
                (Long)objects[5], (Long)objects[6]);
    }

    @Override
    public ResultData onResponse(Object... objects) {
        return responseQueryPatientArchives((String) objects[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long lID,
                                 int nRet, @Nullable Object... object) {
        if (handler != null) {
            // Null result objects reach the handler as a null Abstract.
            if (object != null) {
                handler.onQueryPatientArchivesList(lID, nRet, (PatientArchives.Abstract)object[0]);
            } else {
                handler.onQueryPatientArchivesList(lID, nRet, null);
            }
        }
    }

    private String requestQueryPatientArchives(long lSelfUin, long lTeamID, long lPatientUin, String strOpenID,
                                               int nType, long lTimeBegin, long lTimeEnd) {
        String strPostData = null;

        try {
            JSONObject obj = new JSONObject();
            obj.put("q_t", nType);
            obj.put("u_u", lSelfUin);
            obj.put("t_i", lTeamID);
            // A null open id removes the s_o_i key rather than sending a null value, since
            // org.json put drops the mapping for null.
            obj.put("s_o_i", strOpenID);
            obj.put("u_u_p", lPatientUin);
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
        // Stays null unless the success branch reads at least one index.
        PatientArchives patientArchives = null;

        try {
            JSONObject jsonObject = new JSONObject(strResponse);
            nRet = jsonObject.getInt("r");

            if (ErrorCode.isResultSuccess(nRet)) {
                // A missing array throws before the loop runs; the catch sets -1 and null is
                // returned.
                JSONArray arrPatientUinList = jsonObject.getJSONArray("u_u_p_l");
                JSONArray arrDoctorUinList = jsonObject.getJSONArray("u_u_d_l");
                JSONArray arrStatusList = jsonObject.getJSONArray("o_s_l");
                JSONArray arrStatusTimeList = jsonObject.getJSONArray("o_s_t_l");
                JSONArray arrObjectIDList = jsonObject.getJSONArray("o_i_l");
                JSONArray arrObjectTimeList = jsonObject.getJSONArray("o_t_l");
                JSONArray arrTeamIDList = jsonObject.getJSONArray("t_i_l");
                JSONArray arrOpenIDList = jsonObject.getJSONArray("s_o_i_l");

                // Every array is read at the same index i, so each must be at least as long as
                // o_i_l; otherwise get(i) or getInt(i) throws and the code becomes -1.
                for (int i = 0; i < arrObjectIDList.length(); i++) {
                    patientArchives = new PatientArchives();

                    patientArchives.getAbstract().setPatientUin(optLong(arrPatientUinList.get(i)));
                    patientArchives.getAbstract().setDoctorUin(optLong(arrDoctorUinList.get(i)));
                    patientArchives.getAbstract().setStatus(arrStatusList.getInt(i));
                    patientArchives.getAbstract().setStatusTimeStamp(optLong(arrStatusTimeList.get(i)));
                    patientArchives.getAbstract().setObjectID(optLong(arrObjectIDList.get(i)));
                    patientArchives.getAbstract().setObjectTimeStamp(optLong(arrObjectTimeList.get(i)));
                    patientArchives.getAbstract().setTeamID(optLong(arrTeamIDList.get(i)));
                    // optString gives "" when the open id array has no entry at i.
                    patientArchives.getAbstract().setOpenID(arrOpenIDList.optString(i));
                }
            }
        } catch (JSONException e) {
            nRet = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        // A failure code, or an empty o_i_l array, leaves patientArchives null, so the handler
        // receives a null Abstract together with the code.
        return (patientArchives != null) ? formatResultData(nRet, objects(patientArchives.getAbstract()))
                : formatResultData(nRet, objects((PatientArchives.Abstract) null));
    }
}
