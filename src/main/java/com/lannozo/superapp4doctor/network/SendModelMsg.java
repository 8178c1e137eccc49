/*
 * Sends a model message from a sender to a receiver, carrying key and value strings, and reads
 * back only the result code. The request holds the uin, model ID, sender and receiver, with the
 * two string lists as JSON arrays. The properties select TCP_MODE. The handler's onSendModelMsg
 * receives just the code.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SendModelMsg extends Protocols {
    @Override
    public void onInitProperties(Properties p) {
        p.setCommand(Command.CMD_SEND_MODEL_MSG);
        p.setMode(Mode.TCP_MODE);
        p.setUrl("http://server.example/user00/zz.php");
    }

    @Override
    public Object onRequest(@Nullable Object... data) {
        // Expects four boxed Long values (uin, model ID, sender, receiver), followed by the key
        // list and then the value list.
        return requestSendModelMsg((long)data[0], (long)data[1], (long)data[2], (long)data[3], (List<String>)data[4], (List<String>)data[5]);
    }

    @Override
    public ResultData onResponse(Object... data) {
        return responseSendModelMsg((String)data[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler h, long id, int result, @Nullable Object... data) {
        if (h != null) {
            h.onSendModelMsg(id, result);
        }
    }

    private String requestSendModelMsg(long selfUin, long lModelId, long lSender, long lReceiver, List<String> lstKey, List<String> lstValue) {
        String request = null;
        JSONObject jRequest = new JSONObject();
        try {
            jRequest.put("u_u", selfUin);
            jRequest.put("m_i", lModelId);
            jRequest.put("m_s", lSender);
            jRequest.put("m_r", lReceiver);
            // Keys and values are copied in list order into separate arrays, and their lengths are
            // not compared.
            JSONArray jKeyList = new JSONArray();
            // A null or empty list still sends an empty array under its name, so both m_k_l and
            // m_v_l appear in every request built.
            if(lstKey != null && !lstKey.isEmpty()) {
                for(String strKey :  lstKey) {
                    jKeyList.put(strKey);
                }
            }
            jRequest.put("m_k_l", jKeyList);
            JSONArray jValueList = new JSONArray();
            if(lstValue != null && !lstValue.isEmpty()) {
                for(String strValue :lstValue) {
                    jValueList.put(strValue);
                }
            }
            jRequest.put("m_v_l", jValueList);
            request = jRequest.toString();
        } catch (JSONException e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return request;
    }

    private ResultData responseSendModelMsg(String strResponse) {
        int result = -1;
        try {
            JSONObject jResponse = new JSONObject(strResponse);
            result = jResponse.getInt("r");
        } catch (JSONException e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        // Any reply is reduced to its code, and an unparseable reply gives -1.
        return formatResultData(result, null);
    }
}
