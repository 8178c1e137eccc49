/*
 * Searches users by keyword and type and returns the matches as a list of SearchInfo. The request
 * carries the uin, keyword and search type. The reply's array "d" holds one object per match with
 * its uin, search type and user type. The list is passed to onSearchUser.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.SearchInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SearchUser extends Protocols {
    @Override
    public void onInitProperties(Properties p) {
        p.setCommand(Command.CMD_SEARCH_USER);
        p.setMode(Mode.HTTP_MODE);
        p.setUrl("http://server.example/user00/search.php");
    }

    @Override
    public Object onRequest(@Nullable Object... data) {
        // Arguments are a boxed Long uin, a String keyword and a boxed Integer search type.
        return requestSearchUser((long)data[0], (String)data[1], (int)data[2]);
    }

    @Override
    public ResultData onResponse(Object... data) {
        return responseSearchUser((String) data[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler h, long id, int result, @Nullable Object... data) {
        if (h != null) {
            // Also checks for an empty array, so the handler receives null instead of hitting an
            // index error.
            if (data != null && data.length > 0) {
                h.onSearchUser(id, result, (List<SearchInfo>)data[0]);
            } else {
                h.onSearchUser(id, result, null);
            }
        }
    }

    private String requestSearchUser(long lUin, String strKeyWord, int nSearchType) {
        String request = null;
        try {
            JSONObject jRequest = new JSONObject();
            jRequest.put("u_u", lUin);
            jRequest.put("k", strKeyWord);
            jRequest.put("t", nSearchType);
            request = jRequest.toString();
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return request;
    }

    private ResultData responseSearchUser(String strResponse) {
        int result = -1;
        List<SearchInfo> listSearchInfo = new ArrayList<>();
        try {
            JSONObject jResponse = new JSONObject(strResponse);
            result = jResponse.getInt("r");
            // Success here means a code of exactly 0, not ErrorCode.isResultSuccess. A success
            // reply without "d" keeps its code and yields an empty list.
            if(result == 0 && jResponse.has("d")) {
                JSONArray jSearchInfoList = jResponse.getJSONArray("d");
                for(int i = 0; i < jSearchInfoList.length(); i++) {
                    // Every entry must be an object holding u_u, t and f. A missing field sets the
                    // result to -1 and stops parsing, keeping the matches already added.
                    JSONObject obj = jSearchInfoList.getJSONObject(i);
                    SearchInfo info = new SearchInfo();
                    info.setUin(optLong(obj.get("u_u")));
                    info.setSearchType(obj.getInt("t"));
                    info.setUserType(obj.getInt("f"));
                    listSearchInfo.add(info);
                }
            }
        } catch (JSONException e) {
            result = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return formatResultData(result, objects(listSearchInfo));
    }
}
