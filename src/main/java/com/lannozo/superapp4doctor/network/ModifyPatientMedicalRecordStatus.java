/*
 * Sends a status change for one medical record over HTTP mode to the jh.php address and reports
 * only the result code. onRequest casts two Longs, an Integer and a JSONObject into
 * requestUpdatePatientMedicalRecordObject, which writes them under "u_u", "o_i", "o_s" and
 * "o_s_o". onResponse reads "r". onAdaptMethod passes mid and errorCode to
 * handler.onModifyPatientMedicalRecordStatus.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新病历状态信息命令处理类
 *
 */
class ModifyPatientMedicalRecordStatus extends Protocols
{
    @Override
    public void onInitProperties(Properties properties)
    {
        properties.setCommand(Command.CMD_MODIFY_PATIENT_MEDICAL_RECORD_STATUS);
        properties.setMode(Mode.HTTP_MODE);
        properties.setUrl("http://service.example/user00/jh.php");
    }

    @Override
    public Object onRequest(Object... parameter)
    {
        // Unboxing throws NullPointerException if any of the first three arguments is null; the
        // JSONObject may be null.
        return requestUpdatePatientMedicalRecordObject(
                (Long)parameter[0],
                (Long)parameter[1],
                (Integer)parameter[2],
                (JSONObject)parameter[3]);
    }

    @Override
    public ResultData onResponse(Object... parameter)
    {
        return responseUpdatePatientMedicalRecordObject((String)parameter[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long mid, int errorCode, @Nullable Object... params)
    {
        if( null == handler )
        {
            return;
        }

        // Both branches make the same call, so the handler gets only mid and errorCode whether
        // params is null or not.
        if( null != params )
        {
            handler.onModifyPatientMedicalRecordStatus(mid, errorCode);
        }
        else
        {
            handler.onModifyPatientMedicalRecordStatus(mid, errorCode);
        }
    }

    private String requestUpdatePatientMedicalRecordObject(long selfUin,
                                                           long objectId,
                                                           int objectStatus,
                                                           JSONObject objectStatusObj)
    {
        String result = null;
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("u_u", selfUin);
            obj.put("o_i", objectId);
            obj.put("o_s", objectStatus);
            // The status object is nested as a child. JSONObject.put with a null value removes the
            // name, so a null object leaves "o_s_o" out.
            obj.put("o_s_o", objectStatusObj);

            result = obj.toString();
        }
        catch( Exception e )
        {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        // Any exception is only logged and leaves result null, so onRequest can return null.
        return result;
    }

    private ResultData responseUpdatePatientMedicalRecordObject(String response)
    {
        int result = -1;

        try
        {
            JSONObject json = new JSONObject(response);
            // Only "r" is read. Its absence, a non-integer value or unparseable text gives -1.
            result = json.getInt("r");
        }
        catch( JSONException e )
        {
            result = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return formatResultData(result, null);
    }
}
