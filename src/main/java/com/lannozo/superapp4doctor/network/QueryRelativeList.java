/*
 * Fetches the current user's relatives updated since a given time and parses the reply into a list
 * of RelativeInfo. The reply holds three parallel arrays of uins, update times and flags, which
 * are combined by index. Unlike the record and search queries, this parser reads the arrays
 * whatever the result code is. The list goes to onQueryRelativeList.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.RelativeInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class QueryRelativeList extends Protocols {

    @Override
    public void onInitProperties(Properties p) {
        p.setCommand(Command.CMD_QUERY_RELATIVE_LIST);
        p.setMode(Mode.DEFAULT_MODE);
        p.setUrl("http://server.example/user00/zz.php");
    }

    @Override
    public Object onRequest(@Nullable Object... data) {
        // data[0] is the user's uin and data[1] the begin time; both must be boxed Long.
        return requestQueryRelativeList((long) data[0], (long) data[1]);
    }

    @Override
    public ResultData onResponse(Object... data) {
        return responseQueryRelativeList((String)data[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler h, long id, int result, @Nullable Object... data) {
        if (h == null) {
            return;
        }
        if (data != null) {
            h.onQueryRelativeList(id, result, (List<RelativeInfo>) data[0]);
        } else {
            h.onQueryRelativeList(id, result, null);
        }
    }

    private String requestQueryRelativeList(long selfUin, long lUpdateTimeBegin) {
        String request = null;
        JSONObject jRequest = new JSONObject();
        try {
            jRequest.put("u_u", selfUin);
            jRequest.put("u_t_b", lUpdateTimeBegin);

            request = jRequest.toString();
        } catch (JSONException e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return request;
    }

    private ResultData responseQueryRelativeList(String strResponse) {
        int result = -1;
        List<RelativeInfo> lstRelative = new ArrayList<>();
        try {
            JSONObject jResponse = new JSONObject(strResponse);
            result = jResponse.getInt("r");
            // All three arrays are required even when "r" reports failure. If one is missing, the
            // JSONException replaces the server's code with -1.
            JSONArray arrUin = jResponse.getJSONArray("u_r_l");
            JSONArray arrUpdateTime = jResponse.getJSONArray("u_t_l");
            JSONArray arrOptFlag = jResponse.getJSONArray("o_f_l");

            // The loop runs for the smallest of the three array lengths, so extra trailing entries
            // are dropped: lengths 5, 4 and 6 give 4 relatives.
            int len = arrUin.length() <= arrUpdateTime.length() ? arrUin.length() : arrUpdateTime.length();
            len = len <= arrOptFlag.length() ? len : arrOptFlag.length();

            for(int i = 0; i < len; i++) {
                RelativeInfo relative = new RelativeInfo();
                relative.setRelativeUin(optLong(arrUin.get(i)));
                relative.setUpdateTime(optLong(arrUpdateTime.get(i)));
                // The flag must be an int. A non-numeric value throws JSONException and ends
                // parsing with result -1.
                relative.setOptFlag(arrOptFlag.getInt(i));
                lstRelative.add(relative);
            }
        } catch (JSONException e) {
            result = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return formatResultData(result, objects(lstRelative));
    }
}
