/*
 * Reports the client's operating system and app details to the server for the current user. The
 * request nests those five fields under "c_i", next to the uin. The reply yields only a result
 * code, and the handler's onReportClientInfo gets that code with no payload.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.activities.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

class ReportClientInfo extends Protocols {

    @Override
    public void onInitProperties(Properties p) {
        p.setCommand(Command.CMD_REPORT_CLIENT_INFO);
        p.setMode(Mode.HTTP_MODE);
        p.setUrl("http://server.example/user00/jh.php");
    }

    @Override
    public Object onRequest(@Nullable Object... data) {
        // data[1] must be a non-null MainActivity.SystemInfo, because its fields are read directly
        // and only JSONException is caught.
        return requestReportClientInfo((long) data[0], (MainActivity.SystemInfo) data[1]);
    }

    @Override
    public ResultData onResponse(Object... data) {
        return responseReportClientInfo((String) data[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler h, long id, int result, @Nullable Object... data) {
        if (h != null) {
            h.onReportClientInfo(id, result);
        }
    }

    private String requestReportClientInfo(long selfUin, MainActivity.SystemInfo systemInfo) {
        String request = null;
        JSONObject jRequest = new JSONObject();
        try {
            jRequest.put("u_u", selfUin);
            JSONObject jClientInfo = new JSONObject();
            // c_i is attached before it is filled. JSONObject keeps the reference, so the fields
            // put afterwards still appear in the serialized request.
            jRequest.put("c_i", jClientInfo);
            jClientInfo.put("o_t", systemInfo.os_type);
            jClientInfo.put("o_n", systemInfo.os_name);
            jClientInfo.put("o_v", systemInfo.os_version);
            jClientInfo.put("c_t", systemInfo.client_type);
            jClientInfo.put("c_v", systemInfo.client_version);
            request = jRequest.toString();
        } catch (JSONException e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return request;
    }

    private ResultData responseReportClientInfo(String strResponse) {
        int result = -1;
        try {
            JSONObject jResponse = new JSONObject(strResponse);
            result = jResponse.getInt("r");
        } catch (JSONException e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        // No payload is parsed, so the objects passed on are null.
        return formatResultData(result, null);
    }
}
