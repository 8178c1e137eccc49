/*
 * Sends a request to add a list of users to a group and reports only the result code. onRequest
 * casts a group id, an operator id and a List<Long>, and writes them under "g_i", "o" and "u_l".
 * onResponse reads "r" alone. onAdaptMethod ignores params and calls handler.onJoinGroup with mid
 * and errorCode.
 */
package com.lannozo.superapp4doctor.network;

import com.tencent.qhcommlib.utils.FileLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加入群的命令处理类
 *
 */
class JoinGroup extends Protocols
{
    @Override
    public void onInitProperties(Properties properties)
    {
        properties.setCommand(Command.CMD_JOIN_GROUP);
        properties.setMode(Mode.DEFAULT_MODE);
        properties.setUrl("http://service.example/user00/zz.php");
    }

    @Override
    public Object onRequest(Object... parameter)
    {
        // The List cast is unchecked, so element types are not verified here.
        return requestJoinGroup(
                (Long)parameter[0],
                (Long)parameter[1],
                (List<Long>)parameter[2]);
    }

    @Override
    public ResultData onResponse(Object... parameter)
    {
        return responseJoinGroup((String)parameter[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long mid, int errorCode, Object... params)
    {
        if( null == handler )
        {
            return;
        }

        handler.onJoinGroup(mid, errorCode);
    }

    private String requestJoinGroup(long groupId,
                                    long operId,
                                    List<Long> joinUins)
    {
        String result = null;
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("g_i", groupId);
            obj.put("o", operId);

            // JSONArray copies the list in order, so a list of 10 and 20 becomes "u_l":[10,20].
            JSONArray arrUser = new JSONArray(joinUins);
            obj.put("u_l", arrUser);

            result = obj.toString();
        }
        catch( Exception e )
        {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return result;
    }

    private ResultData responseJoinGroup(String response)
    {
        int result = -1;

        try
        {
            JSONObject json = new JSONObject(response);
            result = json.getInt("r");
        }
        catch( JSONException e )
        {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            result = -1;
        }

        // There is no payload. The code is -1 when the text does not parse or "r" is missing or
        // not an integer.
        return formatResultData(result, null);
    }
}
