/*
 * Sends one medical record to the server as an update and reports back only the server's result
 * code. onInitProperties binds the command to HTTP mode and the jh.php endpoint. onRequest
 * serializes the sender uin, the patient uin and the MedicalRecord to JSON. onResponse reads the
 * reply's "r" code into a ResultData, and onAdaptMethod passes just the message id and that code
 * to the handler, so no record data returns to the caller.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.MedicalRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 更新病历的封装
class UpdatePatientMedicalRecord extends Protocols {

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_UPDATE_MEDICAL_RECORD_OBJECT);
        properties.setMode(Mode.HTTP_MODE);
        properties.setUrl("http://server.example/user00/jh.php");
    }

    @Override
    public Object onRequest(Object... values) {
        // Arguments are positional: values[0] is the sender uin, values[1] the patient uin,
        // values[2] the MedicalRecord; a boxed Integer in a long slot fails the cast with
        // ClassCastException.
        return requestModifyMedicalRecordObject((long)values[0],(long)values[1],(MedicalRecord)values[2]);
    }

    @Override
    public ResultData onResponse(Object... values) {
        return responseModifyMedicalRecordObject((String)values[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long uiMessageID, int resultCode, @Nullable Object... param) {
        if(handler != null){
            handler.onUpdatePatientMedicalRecord(uiMessageID,resultCode);
        }
    }

    // 打包数据为Json
    private String requestModifyMedicalRecordObject(long uin,long patientuin,MedicalRecord medicalrecord){
        String strJson = null;
        try {
            JSONObject json = new JSONObject();

            // The two uins sit at the top level and the record is nested under "o" as a real JSON
            // object, e.g. {"u_u":1,"o_i":2,"o":{"name":...,"photolist":[...]}}.
            json.put("u_u", uin);
            json.put("o_i",patientuin);
            JSONObject medicalrecordJson = new JSONObject();
            formatRecordObject(medicalrecordJson,medicalrecord);
            json.put("o",medicalrecordJson);
            strJson = json.toString();
        } catch(Exception e) {
            // Any exception in building the JSON, including one thrown from formatRecordObject,
            // leaves strJson null, and null is what gets returned.
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return strJson;
    }
    private void formatRecordObject(JSONObject json,MedicalRecord medicalrecord){
        try {
            json.put("name", medicalrecord.getName());
            json.put("type", medicalrecord.getDiagnosesType());
            json.put("text", medicalrecord.getDiagnosesText());
            json.put("abstract", medicalrecord.getAbstractText());
            json.put("date",medicalrecord.getTime());
            json.put("publisher",medicalrecord.getPublisherUin());
            json.put("creator",medicalrecord.getCreatorUin());
            JSONArray jsonArray = new JSONArray();
            // Photos keep their list order in "photolist", and an empty list still sends an empty
            // array.
            for(String photo : medicalrecord.getDiagnosesPhotos()){
                jsonArray.put(photo);
            }
            json.put("photolist",jsonArray);
        } catch (JSONException e) {}
    }
    // 解析数据为ResultData
    private ResultData responseModifyMedicalRecordObject(String strJson){
        int result = -1;
        try {
            JSONObject json = new JSONObject(strJson);
            // An unparsable body or a missing "r" leaves result at -1, which is then reported as
            // the result code.
            result = json.getInt("r");
        } catch (JSONException e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return formatResultData(result,null);
    }
}
