/*
 * Sends a patient status change over HTTP mode to the jh.php address and reports only the result
 * code. onRequest casts two Longs, an Integer and a JSONObject, and writes them under "u_u",
 * "o_i", "o_s" and "o_s_o". onResponse reads "r" alone. onAdaptMethod calls
 * handler.onModifyPatientArchivesStatus with mid and errorCode and ignores params.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新患者档案状态信息命令处理类
 *
 */
class ModifyPatientArchivesStatus extends Protocols
{
    @Override
    public void onInitProperties(Properties properties)
    {
        properties.setCommand(Command.CMD_MODIFY_PATIENT_ARCHIVES_STATUS);
        properties.setMode(Mode.HTTP_MODE);
        properties.setUrl("http://service.example/user00/jh.php");
    }

    @Override
    public Object onRequest(Object... parameter)
    {
        // Unboxing throws NullPointerException if any of the first three arguments is null; the
        // JSONObject may be null.
        return requestModifyPatientArchivesStatus(
                (Long)parameter[0],
                (Long)parameter[1],
                (Integer)parameter[2],
                (JSONObject)parameter[3]);
    }

    @Override
    public ResultData onResponse(Object... parameter)
    {
        return responseModifyPatientArchivesStatus((String)parameter[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long mid, int errorCode, @Nullable Object... params)
    {
        if( null == handler )
        {
            return;
        }

        handler.onModifyPatientArchivesStatus(mid, errorCode);
    }

    private String requestModifyPatientArchivesStatus(long selfUin,
                                                      long patientId,
                                                      int patientStatus,
                                                      JSONObject statusObj)
    {
        String result = null;
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("u_u", selfUin);
            obj.put("o_i", patientId);
            obj.put("o_s", patientStatus);
            // statusObj is nested as a child object. JSONObject.put with a null value removes the
            // name, so a null statusObj leaves "o_s_o" out.
            obj.put("o_s_o", statusObj);

            result = obj.toString();
        }
        catch( Exception e )
        {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        // Any exception is only logged and leaves result null, so onRequest can return null.
        return result;
    }

    private ResultData responseModifyPatientArchivesStatus(String response)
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
