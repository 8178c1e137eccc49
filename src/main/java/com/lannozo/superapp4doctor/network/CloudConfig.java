/*
 * Implements the cloud-configuration protocol. onInitProperties registers the command, HTTP mode
 * and URL. onRequest turns a uin into a JSON request string, and onResponse turns the JSON reply
 * into a result code and an optional CloudData. onAdaptMethod passes that pair to the handler's
 * onCloudConfig. Each hook gets untyped varargs and casts by position, so onRequest needs a Long
 * first and onResponse a String first.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.Config.CloudData;
import com.tencent.qhcommlib.utils.FileLog;

import org.json.JSONException;
import org.json.JSONObject;

class CloudConfig extends Protocols{
    @Override
    public void onInitProperties(Properties properties)
    {
        properties.setCommand(Command.CMD_CLOUD_CONFIG);
        properties.setMode(Mode.HTTP_MODE);
        properties.setUrl("http://api.example/user00/jh.php");
    }

    @Override
    public Object onRequest(@Nullable Object... params)
    {
        return requestCloudConfig((Long)params[0]);
    }

    @Override
    public ResultData onResponse(Object... params)
    {
        return responseCloudConfig((String)params[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long lID, int nRet, @Nullable Object... objects)
    {
        // A null handler makes this a no-op. With no objects, the handler gets a null CloudData.
        if(handler == null)
            return;
        if(objects != null && objects.length > 0)
            handler.onCloudConfig(lID, nRet, (CloudData)objects[0]);
        else
            handler.onCloudConfig(lID, nRet, null);
    }

    // {"u_u":<uin>,"o_v":"android","o_u_u":<uin>,"o_t":0}
    private String requestCloudConfig(long lSelfUin)
    {
        // Stays null if building the JSON throws, so onRequest can return null.
        String strUrl = null;
        try {
            JSONObject json = new JSONObject();
            json.put("u_u", lSelfUin);
            json.put("o_u_u", lSelfUin);
            json.put("o_v", "android");
            json.put("o_t", 0);
            strUrl = json.toString();
        }catch (Exception e){
            FileLog.logError("Exception!!"+e.getLocalizedMessage());
        }
        return strUrl;
    }

    private ResultData responseCloudConfig(String strResponse)
    {
        int nRet = -1;
        CloudData cloudData = null;
        try {
            JSONObject jsonObject = new JSONObject(strResponse);
            nRet = jsonObject.getInt("r");
            // CloudData is built only when r is 0 and o_c is present. Any other r, or a missing
            // o_c, returns that code with a null CloudData.
            if(nRet == 0 && jsonObject.has("o_c")) {
                String contentData = jsonObject.getString("o_c");
                cloudData = CloudData.createCloudData(contentData);
            }
        } catch (JSONException e) {
            // A reply that is not JSON or lacks r yields -1, even if r had already been read.
            nRet = -1;
            FileLog.logError("Exception!!"+e.getLocalizedMessage());
        }
        return formatResultData(nRet, objects(cloudData));
    }
}
