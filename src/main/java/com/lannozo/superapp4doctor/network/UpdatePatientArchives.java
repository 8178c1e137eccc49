/*
 * Uploads one patient archives object over HTTP and reports only the server's result code.
 * onRequest takes a Long uin and a PatientArchives. The request copies the open id, patient uin
 * and object id from that object's getAbstract() result into "s_o_i", "u_u_p" and "o_i", and puts
 * its getJSONObject() result under "o". onResponse keeps only the "r" code, and onAdaptMethod
 * passes the request id and that code to onUpdatePatientArchives.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.PatientArchives;

import org.json.JSONException;
import org.json.JSONObject;

class UpdatePatientArchives extends Protocols {
    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_UPDATE_PATIENT_ARCHIVES_OBJECT);
        properties.setMode(Mode.HTTP_MODE);
        properties.setUrl("http://api.superapp.example/user00/jh.php");
    }

    @Override
    public Object onRequest(Object... objects) {
        // objects[0] must be a non-null Long; objects[1] is cast to PatientArchives.
        long selfUin = (Long)objects[0];
        PatientArchives timelineObject = (PatientArchives)objects[1];
        return requestUpdatePatientArchivesObject(selfUin, timelineObject);
    }

    @Override
    public ResultData onResponse(Object... objects) {
        String strReponse = (String)objects[0];

        return responseUpdatePatientArchivesObject(strReponse);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long lID, int nRet, @Nullable Object... object) {
        if(handler != null) {
            // Both branches make the same call, so no result objects are forwarded.
            if(object != null) {
                handler.onUpdatePatientArchives(lID, nRet);
            } else {
                handler.onUpdatePatientArchives(lID, nRet);
            }
        }
    }

    private String requestUpdatePatientArchivesObject(long selfUin, PatientArchives timelineObject) {
        String strJSONBody = null;
        try {
            JSONObject body = new JSONObject();
            body.put("u_u", selfUin);
            // A null timelineObject, or a null getAbstract() result, throws inside the try; the
            // catch logs it and the method returns null.
            body.put("s_o_i", timelineObject.getAbstract().getOpenID());
            body.put("u_u_p", timelineObject.getAbstract().getPatientUin());
            body.put("o_i", timelineObject.getAbstract().getObjectID());
            // Unlike the group updates, the object is put exactly as getJSONObject returns it,
            // without first converting it to a string.
            body.put("o", timelineObject.getJSONObject());
            strJSONBody = body.toString();
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return strJSONBody;
    }

    /**
     * 响应数据
     *
     * @param strResponse      响应字符窜
     * @return
     */
    private ResultData responseUpdatePatientArchivesObject(String strResponse) {
        int ret;
        try {
            JSONObject body = new JSONObject(strResponse);
            // The server's code passes through unchanged; a missing or non-numeric "r", or text
            // that does not parse, becomes -1.
            ret = body.getInt("r");
        } catch (JSONException e) {
            ret = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        // No payload is produced, so the result carries only the code.
        return formatResultData(ret, null);
    }
}
