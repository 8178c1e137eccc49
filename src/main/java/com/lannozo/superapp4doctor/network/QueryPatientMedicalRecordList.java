/*
 * Requests the medical-record abstracts of one archive within a time range and parses the reply
 * into a list of MedicalRecord.Abstract. The request sends the uin, archive ID, begin time and end
 * time as JSON. The reply carries five parallel arrays, one per abstract field, and the parser
 * joins them by index into abstracts. The list, which may be empty, is packed with the result code
 * and later handed to onQueryPatientMedicalRecordList.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.MedicalRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class QueryPatientMedicalRecordList extends Protocols {

    @Override
    public void onInitProperties(Properties p) {
        p.setCommand(Command.CMD_QUERY_PATIENT_MEDICAL_RECORD_LIST);
        p.setMode(Mode.HTTP_MODE);
        p.setUrl("http://server.example/user00/jh.php");
    }

    @Override
    public Object onRequest(Object... data) {
        // Expects four boxed Long arguments in this order: uin, archive ID, begin time, end time.
        return requestQueryPatientMedicalRecordList((long) data[0], (long) data[1], (long) data[2], (long) data[3]);
    }

    @Override
    public ResultData onResponse(Object... data) {
        return responseQueryPatientMedicalRecordList((String) data[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler h, long id, int result, @Nullable Object... data) {
        if (h == null) {
            return;
        }
        if (data != null) {
            h.onQueryPatientMedicalRecordList(id, result, (List<MedicalRecord.Abstract>) data[0]);
        } else {
            h.onQueryPatientMedicalRecordList(id, result, null);
        }
    }

    private String requestQueryPatientMedicalRecordList(long selfUin, long archiveID, long timeBegin, long timeEnd) {
        String request = null;
        try {
            JSONObject jRequest = new JSONObject();

            jRequest.put("u_u", selfUin);
            jRequest.put("d_o_i", archiveID);
            jRequest.put("t_b", timeBegin);
            jRequest.put("t_e", timeEnd);

            request = jRequest.toString();
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return request;
    }

    private ResultData responseQueryPatientMedicalRecordList(String strResponse) {
        int result = -1;
        // The list is created before parsing, so a failure or a non-success code still yields a
        // list object rather than null.
        List<MedicalRecord.Abstract> lstMedicalRecordAbstract = new ArrayList<>();
        try {
            JSONObject jResponse = new JSONObject(strResponse);
            result = jResponse.getInt("r");
            if (ErrorCode.isResultSuccess(result)) {
                JSONArray arrArchiveIDList = jResponse.getJSONArray("d_o_i_l");
                JSONArray arrStatusList = jResponse.getJSONArray("o_s_l");
                JSONArray arrStatusTimeList = jResponse.getJSONArray("o_s_t_l");
                JSONArray arrObjectIDList = jResponse.getJSONArray("o_i_l");
                JSONArray arrObjectTimeList = jResponse.getJSONArray("o_t_l");

                // The object-ID array sets the count, and each other array must have at least as
                // many entries. For example, with three object IDs and two statuses, i = 2 throws
                // JSONException, the result becomes -1 and the two abstracts already added stay in
                // the list.
                for (int i = 0; i < arrObjectIDList.length(); i++) {
                    // A new MedicalRecord is made for each entry, and only its abstract is kept.
                    MedicalRecord.Abstract abs = new MedicalRecord().getAbstract();
                    abs.setArchivesID(optLong(arrArchiveIDList.get(i)));
                    abs.setStatus(arrStatusList.getInt(i));
                    abs.setStatusTime(optLong(arrStatusTimeList.get(i)));
                    abs.setObjectID(optLong(arrObjectIDList.get(i)));
                    abs.setObjectTime(optLong(arrObjectTimeList.get(i)));

                    lstMedicalRecordAbstract.add(abs);
                }
            }
        } catch (JSONException e) {
            result = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return formatResultData(result, objects(lstMedicalRecordAbstract));
    }
}
