/*
 * Builds the JSON request that creates or fetches an account from a serial and its token, and
 * turns the reply into a ResultData of eight account values. onRequest writes its two String
 * arguments under "s" and "s_t". onResponse reads the account from "s" and stores the constant 3
 * in the second slot. onAdaptMethod casts those eight slots, in the same order, into
 * handler.onCreateAccount. Reordering objects(...) without also changing the casts breaks them
 * with ClassCastException.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过SN创建帐号命令处理类
 *
 */
class GetUinBySN extends Protocols
{
    @Override
    public void onInitProperties(Properties properties)
    {
        properties.setCommand(Command.CMD_GET_UIN_BY_SN);
        properties.setMode(Mode.DEFAULT_MODE);
        properties.setUrl("http://service.example/user00/zz.php");
    }

    @Override
    public Object onRequest(Object... parameter)
    {
        return requestGetUinBySN((String)parameter[0], (String)parameter[1]);
    }

    @Override
    public ResultData onResponse(Object... parameter)
    {
        return responseGetUinBySN((String)parameter[0]);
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
            // The casts follow the order from responseGetUinBySN: account, the constant 3, uin,
            // akey, aesType, webToken, webTokenTime, webMonToken.
            handler.onCreateAccount(mid, errorCode, (String) params[0], (Integer) params[1], (Long) params[2],
                    (String) params[3], (Integer) params[4], (String) params[5],
                    (Integer) params[6], (String) params[7]);
        }
        else
        {
            // With no params the handler gets 1 in the second slot, and zeros or nulls in the
            // others.
            handler.onCreateAccount(mid, errorCode, null, 1, 0L, null,
                    0, null, 0, null);
        }
    }

    private String requestGetUinBySN(String serial, String serialToken)
    {
        String result = null;
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("s", serial);
            obj.put("s_t", serialToken);

            // Any exception is only logged and leaves result null, so onRequest can return null.
            result = obj.toString();
        }
        catch( Exception e )
        {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return result;
    }

    private ResultData responseGetUinBySN(String response)
    {
        int result = -1;
        long uin = 0;
        int aesType = 0;
        String akey = "";
        String account = "";
        String webToken = "";
        String webMonToken = "";
        // 3600*1 is 3600. It stays in place when the code is not a success or the reply lacks a
        // usable "w_t_s", because it is also the fallback given to optInt.
        int webTokenTime = 3600*1;

        try
        {
            JSONObject json = new JSONObject(response);
            result = json.getInt("r");

            if( ErrorCode.isResultSuccess(result) )
            {
                akey = json.getString("a_k");
                aesType = json.getInt("a_t");
                // If "u_u" is absent, get throws after akey and aesType are set, so result becomes
                // -1 but those two keep their parsed values.
                uin = optLong(json.get("u_u"));
                account = json.getString("s");
                webToken = json.getString("w_t");
                webMonToken = json.getString("w_m_t");
                // For example, "w_t_s":7200 gives 7200, while a missing or non-numeric value keeps
                // 3600.
                webTokenTime = json.optInt("w_t_s", webTokenTime);
            }
        }
        catch( JSONException e )
        {
            result = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return formatResultData(
                result,
                objects(account, 3, uin, akey, aesType, webToken, webTokenTime, webMonToken));
    }
}
