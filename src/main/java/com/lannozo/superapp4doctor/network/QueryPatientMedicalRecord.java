/*
 * Builds the query for one patient medical record and turns the server reply into a MedicalRecord
 * for the handler. The request puts the caller's uin and the record's object ID into a JSON
 * string. On a success code "r", the parser builds the record from "o" and then copies the
 * top-level reply fields into the record's abstract. onAdaptMethod passes the parsed record to the
 * handler's onQueryPatientMedicalRecord.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.MedicalRecord;

import org.json.JSONException;
import org.json.JSONObject;

class QueryPatientMedicalRecord extends Protocols {

    @Override
    public void onInitProperties(Properties p) {
        p.setCommand(Command.CMD_QUERY_PATIENT_MEDICAL_RECORD_OBJECT);
        p.setMode(Mode.HTTP_MODE);
        p.setUrl("http://server.example/user00/jh.php");
    }

    @Override
    public Object onRequest(Object... data) {
        // Both arguments must be boxed Long values: the cast to long unboxes a Long, and an
        // Integer here throws ClassCastException.
        return requestQueryPatientMedicalRecord((long) data[0], (long) data[1]);
    }

    @Override
    public ResultData onResponse(Object... data) {
        return responseQueryPatientMedicalRecord((String) data[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler h, long id, int result, @Nullable Object... data) {
        if (h == null) {
            return;
        }
        // A null data array still reaches the handler with a null record, so the callback fires on
        // failures too.
        if (data != null) {
            h.onQueryPatientMedicalRecord(id, result, (MedicalRecord) data[0]);
        } else {
            h.onQueryPatientMedicalRecord(id, result, null);
        }
    }

    private String requestQueryPatientMedicalRecord(long selfUin, long objectID) {
        String request = null;
        try {
            JSONObject jRequest = new JSONObject();

            jRequest.put("u_u", selfUin);
            jRequest.put("o_i", objectID);

            request = jRequest.toString();
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return request;
    }

    private ResultData responseQueryPatientMedicalRecord(String strResponse) {
        int result = -1;
        MedicalRecord medicalRecord = null;
        try {
            JSONObject jResponse = new JSONObject(strResponse);
            // A reply without an integer "r" throws JSONException, and the catch block leaves the
            // result at -1.
            result = jResponse.getInt("r");
            if (ErrorCode.isResultSuccess(result)) {
                medicalRecord = new MedicalRecord(jResponse.getJSONObject("o"));
                MedicalRecord.Abstract abs = medicalRecord.getAbstract();
                abs.setArchivesID(optLong(jResponse.get("d_o_i")));
                abs.setStatus(jResponse.getInt("o_s"));
                abs.setStatusTime(optLong(jResponse.get("o_s_t")));
                // Only o_s_o is optional, and it is stored as its JSON text. Every other field
                // read here is required, and a missing one sends the parse to the catch block.
                if (jResponse.has("o_s_o")) {
                    abs.setStatusObject(jResponse.getJSONObject("o_s_o").toString());
                }
                abs.setObjectID(optLong(jResponse.get("o_i")));
                abs.setObjectTime(optLong(jResponse.get("o_t")));
            }
        } catch (JSONException e) {
            result = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return formatResultData(result, objects(medicalRecord));
    }
}
