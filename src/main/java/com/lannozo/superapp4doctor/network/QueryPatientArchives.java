/*
 * Fetches one patient archive by object id over HTTP. The request pairs the caller's uin with the
 * object id. The reply's "o" object becomes the PatientArchives body. Its summary fields (team,
 * open id, doctor and patient uin, status, timestamps and object id) are filled from top-level
 * keys of the reply. The handler then receives that one archive, or null.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.PatientArchives;

import org.json.JSONException;
import org.json.JSONObject;

class QueryPatientArchives extends Protocols {

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_QUERY_PATIENT_ARCHIVES);
        properties.setMode(Protocols.Mode.HTTP_MODE);
        properties.setUrl("https://api.example/user00/jh.php");
    }

    @Override
    public Object onRequest(Object... objects) {
        // objects[1] is cast to Long and unboxed into a long parameter, so a null there throws
        // NullPointerException.
        return requestQueryPatientArchives((long) objects[0],
                (Long) objects[1]);
    }

    @Override
    public ResultData onResponse(Object... objects) {
        return responseQueryPatientArchives((String) objects[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long lID,
                                 int nRet, @Nullable Object... object) {
        if (handler != null) {
            // A null result array reaches the handler as a null archive.
            if (object != null) {
                handler.onQueryPatientArchives(lID, nRet, (PatientArchives)object[0]);
            } else {
                handler.onQueryPatientArchives(lID, nRet, null);
            }
        }
    }

    private String requestQueryPatientArchives(long lSelfUin, long lObjectID) {
        String strPostData = null;

        try {
            JSONObject obj = new JSONObject();
            obj.put("u_u", lSelfUin);
            obj.put("o_i", lObjectID);
            FileLog.logError("requestQueryPatientArchives!!" + obj.toString());
            strPostData = obj.toString();
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return strPostData;
    }

    private ResultData responseQueryPatientArchives(String strResponse) {
        int nRet = -1;
        PatientArchives patientArchives = null;
        FileLog.logError("responseQueryPatientArchives!!"+strResponse);
        try {
            JSONObject jsonObject = new JSONObject(strResponse);
            nRet = jsonObject.getInt("r");

            // The archive is built only for a success code; otherwise null is returned along with
            // the server's code.
            if (ErrorCode.isResultSuccess(nRet)) {
                JSONObject object = jsonObject.optJSONObject("o");
                // optJSONObject gives null when "o" is absent or not an object; an empty
                // PatientArchives is then used and still gets the summary fields below.
                if (object != null) {
                    patientArchives = new PatientArchives(object.toString());
                } else {
                    patientArchives = new PatientArchives();
                }

                // These keys are read from the top level of the reply, not from "o". get() throws
                // for a missing t_i, u_u_d, u_u_p, o_s_t, o_i or o_t, turning the code into -1
                // while the partly filled archive is still returned. s_o_i, s and o_s_o fall back
                // to "", 0 and null.
                patientArchives.getAbstract().setTeamID(optLong(jsonObject.get("t_i")));
                patientArchives.getAbstract().setOpenID(jsonObject.optString("s_o_i"));
                patientArchives.getAbstract().setDoctorUin(optLong((jsonObject.get("u_u_d"))));
                patientArchives.getAbstract().setPatientUin(optLong(jsonObject.get("u_u_p")));
                patientArchives.getAbstract().setStatus(jsonObject.optInt("s"));
                patientArchives.getAbstract().setStatusTimeStamp(optLong(jsonObject.get("o_s_t")));
                patientArchives.getAbstract().setStatusObject(jsonObject.optJSONObject("o_s_o"));
                patientArchives.getAbstract().setObjectID(optLong(jsonObject.get("o_i")));
                patientArchives.getAbstract().setObjectTimeStamp(optLong(jsonObject.get("o_t")));
            }
        } catch (JSONException e) {
            nRet = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return formatResultData(nRet, objects(patientArchives));
    }
}
