/*
 * Builds and parses the HTTP exchange that fetches one summary per open id. onRequest sends the
 * uin and the open-id list as JSON, and onResponse turns each "d_l" entry into a
 * CTdfSugarTotalInfo. Each summary holds integer counts read from the keys "n_0" to "n_5", plus
 * begin and end time strings, all taken from a nested "d" object. onAdaptMethod passes the parsed
 * list to the handler's onQueryTdfSugarTotalInfo, and an empty list is reported as -1 whatever the
 * server sent.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.plugins.SugarRecord.CTdfSugarTotalInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询糖尿病视图后台总数据 TDF 统计数据
 */
class SugarQueryTdfTotalInfo extends Protocols {

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_SUGAR_QUERY_TDF_TOTAL_INFO);
        properties.setMode(Mode.HTTP_MODE);
        properties.setUrl("http://api.superapp.example/user00/jh.php");
    }

    @Override
    public Object onRequest(@Nullable Object... objects) {
        // Positional arguments are a Long uin and then a List<String> of open ids; unlike the
        // record query, no date range is sent.
        Long lSelfUin = (Long) objects[0];
        List<String> strOpenIdList = (List<String>) objects[1];
        return requestQueryTdfTotalInfo(lSelfUin, strOpenIdList);
    }

    @Override
    public ResultData onResponse(Object... objects) {
        String strResponse = (String) objects[0];
        return responseTdfTotalInfo(strResponse);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler,
                                 long lID,
                                 int nRet,
                                 @Nullable Object... objects) {
        if (handler != null) {
            if (objects != null && objects.length > 0) {
                // With no objects the handler is still called, with a null list.
                handler.onQueryTdfSugarTotalInfo(lID, nRet, (List<CTdfSugarTotalInfo>) objects[0]);
            } else {
                handler.onQueryTdfSugarTotalInfo(lID, nRet, null);
            }
        }
    }

    /**
     * 组装请求数据
     * @param lSelfUin              用户UIN
     * @param strOpenIdList       选择糖尿病视图的open id
     * @return 返回JSON字符窜
     */
    private String requestQueryTdfTotalInfo(long lSelfUin, List<String> strOpenIdList) {
        // Stays null if building the body throws, because the catch only logs.
        String strJSONBody = null;
        try {
            JSONObject body = new JSONObject();
            body.put("u_u", lSelfUin);

            JSONArray openidlist = new JSONArray(strOpenIdList);
            body.put("s_o_i_l", openidlist);

            // The request body is logged through FileLog.logError on every call.
            FileLog.logError("protocols requestQueryTdfTotalInfo:" + body.toString());

            strJSONBody = body.toString();
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return strJSONBody;
    }

    /**
     * 响应数据
     * @param strResponse      响应字符窜
     * @return
     */
    private ResultData responseTdfTotalInfo(String strResponse) {
        int nRet;
        List<CTdfSugarTotalInfo> tdfSugarDataList = new ArrayList<CTdfSugarTotalInfo>();

        FileLog.logError("protocols responseTdfTotalInfo:" + strResponse);

        try {
            JSONObject body = new JSONObject(strResponse);
            // A missing or non-numeric "r" throws JSONException, and the catch turns it into -1.
            nRet = body.getInt("r");
            if (nRet == 0) {
                if (body.has("d_l")) {
                    JSONArray dataList = body.getJSONArray("d_l");
                    for (int index = 0; (dataList != null) && (index < dataList.length()); index++) {
                        // One CTdfSugarTotalInfo is created per array entry, in the server's
                        // order. A non-object entry throws and stops the loop, and the entries
                        // already added are kept.
                        JSONObject itemData = dataList.getJSONObject(index);
                        CTdfSugarTotalInfo tdfSugarTotalInfo = new CTdfSugarTotalInfo();

                        if (itemData.has("s_o_i")) {
                            tdfSugarTotalInfo.setmStrOpenId(itemData.getString("s_o_i"));
                        }
                        // getJSONObject throws if "d" is present but is not an object, so the
                        // whole response then fails with -1.
                        if (itemData.has("d")) {
                            JSONObject tdfData = itemData.getJSONObject("d");
                            if (tdfData != null) {
                                // Each count is set only when its key is present, so absent counts
                                // keep the CTdfSugarTotalInfo default; a non-integer value throws
                                // JSONException.
                                if (tdfData.has("n_0")) {
                                    tdfSugarTotalInfo.setmDataNumber0Data(tdfData.getInt("n_0"));
                                }
                                if (tdfData.has("n_1")) {
                                    tdfSugarTotalInfo.setmDataNumber1Data(tdfData.getInt("n_1"));
                                }
                                if (tdfData.has("n_2")) {
                                    tdfSugarTotalInfo.setmDataNumber2Data(tdfData.getInt("n_2"));
                                }
                                if (tdfData.has("n_3")) {
                                    tdfSugarTotalInfo.setmDataNumber3Data(tdfData.getInt("n_3"));
                                }
                                if (tdfData.has("n_4")) {
                                    tdfSugarTotalInfo.setmDataNumber4Data(tdfData.getInt("n_4"));
                                }
                                if (tdfData.has("n_5")) {
                                    tdfSugarTotalInfo.setmDataNumber5Data(tdfData.getInt("n_5"));
                                }
                                // TDF数据开始时间
                                if (tdfData.has("t_d_b")) {
                                    tdfSugarTotalInfo.setmDataTdfBeginTime(tdfData.getString("t_d_b"));
                                }
                                // TDF数据结束时间
                                if (tdfData.has("t_d_e")) {
                                    tdfSugarTotalInfo.setmDataTdfEndTime(tdfData.getString("t_d_e"));
                                }
                            }
                        }

                        // The entry is added even without a "d" object, in which case it carries
                        // only its open id.
                        tdfSugarDataList.add(tdfSugarTotalInfo);
                    }
                }
            }
        } catch (JSONException e) {
            // Entries parsed before the failure stay in the list and are still passed on, with
            // code -1.
            nRet = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        // 解析出来的数据集合为空则解析失败
        if (tdfSugarDataList.size() <= 0) {
            nRet = -1;
        }

        // The list goes out as the first result object, which onAdaptMethod casts back to
        // List<CTdfSugarTotalInfo>.
        return formatResultData(nRet, objects(tdfSugarDataList));
    }
}
