/*
 * Protocol that adds a patient archive entry over HTTP. onRequest casts six positional arguments
 * and builds a JSON body from them. onResponse parses the server reply into a result code plus a
 * new object id and timestamp. onAdaptMethod forwards those two values to the response handler's
 * archive callback. The argument order in onRequest must match what callers pass.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.PatientArchives;

import org.json.JSONException;
import org.json.JSONObject;

class AddPatientArchivesObject extends Protocols {
    AddPatientArchivesObject() {
        super();
    }

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_ADD_PATIENT_ARCHIVES_OBJECT);
        properties.setMode(Mode.HTTP_MODE);
        properties.setUrl("http://server.example/user00/jh.php");
    }

    @Override
    public Object onRequest(Object... object) {
        // Expects exactly this order: self uin, team id, open id, doctor uin, patient uin,
        // archive. A wrong type at any index throws ClassCastException, and a null Long throws
        // NullPointerException on unboxing.
        return requestAddPatientArchivesObject((Long)object[0],(Long)object[1],(String)object[2],(Long)object[3],(Long)object[4],(PatientArchives)object[5]);
    }

    @Override
    public ResultData onResponse(Object... object) {
        return responseAddPatientArchivesObject((String)object[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler netManagerResponseHandler, long requestID, int code, @Nullable Object... objects) {
        if (netManagerResponseHandler != null) {
            // TODO: 长度检查
            if (objects != null) {
                // objects holds the object id and then the timestamp produced by the response
                // parser; when there are no objects, both are reported as 0.
                netManagerResponseHandler.onAddPatientArchives(requestID, code, (Long) objects[0], (Long) objects[1]);
            }else{
                netManagerResponseHandler.onAddPatientArchives(requestID, code,   0L,  0L);
            }
        }
    }

    private String requestAddPatientArchivesObject(long selfUin,long teamID,String openID,long doctorUin,long patientUin,PatientArchives objectItem) {
        String result = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("u_u", selfUin);
            jsonObject.put("t_i", teamID);
            jsonObject.put("s_o_i", openID);
            jsonObject.put("u_u_d", doctorUin);
            jsonObject.put("u_u_p", patientUin);
            jsonObject.put("o", objectItem.getJSONObject());

            result = jsonObject.toString();
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return result;
    }

    private ResultData responseAddPatientArchivesObject(String response) {

        // Starts at -1 so an unparsable reply counts as failure; the id and timestamp stay 0
        // unless the code is a success.
        int result = -1;
        long objectID = 0;
        long timestamp = 0;
        try {
            JSONObject jsonObject = new JSONObject(response);
            result = jsonObject.getInt("r");
            if(ErrorCode.isResultSuccess(result)){
                objectID = optLong(jsonObject.get("o_i"));
                timestamp = optLong(jsonObject.get("t"));
            }
        } catch (JSONException e) {
            result = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return formatResultData(result, objects(objectID,timestamp));
    }
}
