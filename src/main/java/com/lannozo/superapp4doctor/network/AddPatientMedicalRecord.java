/*
 * Protocol that adds a medical record to a patient archive over HTTP, using the same URL as the
 * archive call. onRequest takes self uin, the archive record id and the MedicalRecord, and the
 * JSON body carries the id under "d_o_i" and the record under "o". onResponse returns the result
 * code with the new object id and timestamp, which onAdaptMethod passes to the medical-record
 * callback.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.MedicalRecord;

import org.json.JSONException;
import org.json.JSONObject;

class AddPatientMedicalRecord extends Protocols {
    AddPatientMedicalRecord() {
        super();
    }

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_ADD_PATIENT_MEDICAL_RECORD_OBJECT);
        properties.setMode(Mode.HTTP_MODE);
        properties.setUrl("http://server.example/user00/jh.php");
    }

    @Override
    public Object onRequest(Object... object) {
        // Argument order is fixed: self uin, record id, record. Each cast fails if a caller passes
        // another type.
        return requestAddPatientMedicalRecordObject((Long)object[0],(Long)object[1],(MedicalRecord)object[2]);
    }

    @Override
    public ResultData onResponse(Object... object) {
        return responseAddPatientMedicalRecordObject((String)object[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler netManagerResponseHandler, long requestID, int code, @Nullable Object... objects) {
        if (netManagerResponseHandler != null) {
            // TODO: 长度检查
            if (objects != null) {
                // Index 0 is the new object id and index 1 the timestamp, as packed by the
                // response parser; without objects, both are 0.
                netManagerResponseHandler.onAddPatientMedicalRecord(requestID, code, (Long) objects[0], (Long) objects[1]);
            }else{
                netManagerResponseHandler.onAddPatientMedicalRecord(requestID, code,   0L,  0L);
            }
        }
    }

    private String requestAddPatientMedicalRecordObject(long selfUin,long patineRecordID,MedicalRecord objectItem) {
        String result = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("u_u", selfUin);
            jsonObject.put("d_o_i", patineRecordID);
            jsonObject.put("o", objectItem.getJSONObject());

            result = jsonObject.toString();
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return result;
    }

    private ResultData responseAddPatientMedicalRecordObject(String response) {

        // A reply that is not JSON or lacks "r" leaves the code at -1. A non-success code keeps
        // the id and timestamp at 0 but still returns them.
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
