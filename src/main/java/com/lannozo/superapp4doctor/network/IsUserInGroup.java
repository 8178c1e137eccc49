/*
 * Asks whether a user belongs to a group and turns the reply into one Boolean. onRequest casts
 * three Long arguments; the body carries "g_i" from the third and "u_u" from the second.
 * onResponse reads "r" and, on success, "i_i". onAdaptMethod passes the Boolean to
 * handler.onIsUserInGroup, or false when no params are given.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测用户是否在群组中的命令处理类
 *
 */
class IsUserInGroup extends Protocols
{
    @Override
    public void onInitProperties(Properties properties)
    {
        properties.setCommand(Command.CMD_IS_USER_IN_GROUP);
        properties.setMode(Mode.DEFAULT_MODE);
        properties.setUrl("http://service.example/user00/zz.php");
    }

    @Override
    public Object onRequest(Object... parameter)
    {
        // Unboxing throws NullPointerException if any of the three arguments is null.
        return requestIsUserInGroup(
                (Long)parameter[0],
                (Long)parameter[1],
                (Long)parameter[2]);
    }

    @Override
    public ResultData onResponse(Object... parameter)
    {
        return responseIsUserInGroup((String)parameter[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long mid, int errorCode, @Nullable Object... params)
    {
        if( null == handler )
        {
            return;
        }

        if( null != params )
        {
            // params[0] is the Boolean stored by objects(isInGroup) in responseIsUserInGroup.
            handler.onIsUserInGroup(mid, errorCode, (Boolean)params[0]);
        }
        else
        {
            handler.onIsUserInGroup(mid, errorCode, false);
        }
    }

    private String requestIsUserInGroup(long selfUin, long dstUin, long groupId)
    {
        String result = null;
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("g_i", groupId);
            obj.put("u_u", dstUin);

            result = obj.toString();
        }
        catch( Exception e )
        {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return result;
    }

    private ResultData responseIsUserInGroup(String response)
    {
        int result = -1;
        boolean isInGroup = false;

        try
        {
            JSONObject json = new JSONObject(response);
            result = json.getInt("r");
            if( ErrorCode.isResultSuccess(result) )
            {
                // A success reply without "i_i" throws here, so result becomes -1 and isInGroup
                // stays false.
                int iInGroup = json.getInt("i_i");

                // Any positive value counts as membership: 1 or 5 gives true, while 0 or -3 gives
                // false.
                isInGroup = (iInGroup > 0) ? true : false;
            }
        }
        catch( JSONException e )
        {
            result = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return formatResultData(result, objects(isInGroup));
    }
}
