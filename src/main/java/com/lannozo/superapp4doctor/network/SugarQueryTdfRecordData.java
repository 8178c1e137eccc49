/*
 * Builds and parses the HTTP exchange that fetches lists of records, one list per open id, for a
 * date range. onInitProperties sets the command, mode and endpoint. onRequest turns positional
 * arguments into a JSON body. onResponse turns each "d_l" entry of the reply into a
 * CTdfSugarRecordData holding its open id and a list of RecordData built from that entry's nested
 * "d_l" array. onAdaptMethod casts the first result object back to that list for the handler, and
 * an empty parse result is reported as -1 whatever the server's "r" said.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.plugins.SugarRecord.CTdfSugarRecordData;
import com.lannozo.superapp4doctor.plugins.SugarRecord.RecordData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询糖尿病视图数据 TDF 记录数据
 */
class SugarQueryTdfRecordData extends Protocols {

    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_SUGAR_QUERY_TDF_DATA);
        properties.setMode(Mode.HTTP_MODE);
        properties.setUrl("http://api.superapp.example/user00/jh.php");
    }

    @Override
    public Object onRequest(@Nullable Object... objects) {
        // Arguments are positional: a Long uin, a List<String> of open ids, then the start and end
        // date strings. A wrong type throws ClassCastException, and a null Long throws
        // NullPointerException when it is unboxed for requestQueryTdfdata.
        Long lSelfUin = (Long) objects[0];
        List<String> strOpenIdList = (List<String>) objects[1];
        String strFromDate = (String) objects[2];
        String strToDate = (String) objects[3];
        return requestQueryTdfdata(lSelfUin, strOpenIdList, strFromDate, strToDate);
    }

    @Override
    public ResultData onResponse(Object... objects) {
        String strResponse = (String) objects[0];
        return responseTdfdata(strResponse);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler,
                                 long lID,
                                 int nRet,
                                 @Nullable Object... objects) {
        if (handler != null) {
            // The first object is the list produced by responseTdfdata; with no objects the
            // handler is still called, with a null list.
            if (objects != null && objects.length > 0) {
                handler.onQueryTdfSugarDataList(lID, nRet, (List<CTdfSugarRecordData>) objects[0]);
            } else {
                handler.onQueryTdfSugarDataList(lID, nRet, null);
            }
        }
    }

    /**
     * 组装请求数据
     * @param lSelfUin              用户UIN
     * @param strOpenIdList       选择糖尿病视图的open id
     * @param strDateStart          开始时间
     * @param strDateEnd             结束时间
     * @return 返回JSON字符窜
     */
    private String requestQueryTdfdata(long lSelfUin, List<String> strOpenIdList, String strDateStart, String strDateEnd) {
        // Stays null when anything in the try throws, because the catch only logs.
        String strJSONBody = null;
        try {
            JSONObject body = new JSONObject();

            body.put("u_u", lSelfUin);

            // The open ids go out as a JSON array under "s_o_i_l", and the two dates are sent as
            // given, with no format check here.
            JSONArray openidlist = new JSONArray(strOpenIdList);
            body.put("s_o_i_l", openidlist);

            // 组装请求的日期信息
            body.put("d_b", strDateStart);
            body.put("d_e", strDateEnd);

            // The full request body is written through FileLog.logError on every call, not only on
            // errors.
            FileLog.logError("protocols requestQueryTdfdata:" + body.toString());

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
    private ResultData responseTdfdata(String strResponse) {
        int nRet;
        // The list is filled only when "r" is 0, and its size decides failure further down.
        List<CTdfSugarRecordData> tdfSugarDataList = new ArrayList<CTdfSugarRecordData>();

        FileLog.logError("protocols responseTdfdata:" + strResponse);

        try {
            JSONObject body = new JSONObject(strResponse);
            // getInt throws JSONException when "r" is missing or not numeric, so the catch sets
            // -1.
            nRet = body.getInt("r");
            if (nRet == 0) {
                if (body.has("d_l")) {
                    JSONArray dataList = body.getJSONArray("d_l");
                    for (int index = 0; (dataList != null) && (index < dataList.length()); index++) {
                        // A non-object entry makes getJSONObject throw and ends the loop; entries
                        // already added stay in the list.
                        JSONObject itemData = dataList.getJSONObject(index);
                        CTdfSugarRecordData tdfSugarRecordData = new CTdfSugarRecordData();

                        // Without "s_o_i" the entry keeps CTdfSugarRecordData's default open id,
                        // and its records copy that same value below.
                        if (itemData.has("s_o_i")) {
                            tdfSugarRecordData.setmStrOpenId(itemData.getString("s_o_i"));
                        }
                        if (itemData.has("d_l")) {
                            JSONArray tdfDataList = itemData.getJSONArray("d_l");
                            // One RecordData is created per entry and then reused for each nested
                            // item.
                            RecordData record = new RecordData();
                            for (int i = 0; (tdfDataList != null) && (i < tdfDataList.length()); i++) {
                                JSONObject tdfData = tdfDataList.getJSONObject(i);
                                if (tdfData != null) {
                                    // 恢复默认的记录数据
                                    record = (RecordData)record.clone();
                                    if(record == null) {
                                        record = new RecordData();
                                    }
                                    record.reSet();

                                    // 记录所属的 OPEN ID
                                    record.setmOpenId(tdfSugarRecordData.getmStrOpenId());

                                    // 日期
                                    if (tdfData.has("d")) {
                                        // Each key is read only when present. A present key of the
                                        // wrong type, such as text under "t_t_r", throws
                                        // JSONException and ends the whole parse with -1.
                                        record.setmDate(tdfData.getString("d"));
                                    }

                                    if (tdfData.has("t_t")) {
                                        record.setmTdfTime(tdfData.getString("t_t"));
                                    }

                                    if (tdfData.has("t_t_r")) {
                                        record.setmTdfTimeRange(tdfData.getInt("t_t_r"));
                                    }

                                    if (tdfData.has("t_r")) {
                                        record.setmTdfResult(tdfData.getInt("t_r"));
                                    }

                                    if (tdfData.has("t_l")) {
                                        record.setmTdfLevel(tdfData.getInt("t_l"));
                                    }

                                    if (tdfData.has("t_f")) {
                                        record.setmTdfFlag(tdfData.getInt("t_f"));
                                    }

                                    // 数据最后更新时间
                                    if (tdfData.has("t_u_t")) {
                                        record.setmTdfUpdateTime(tdfData.getString("t_u_t"));
                                    }

                                    // A record is added only after all of its fields are set, and
                                    // an item that comes back null adds nothing.
                                    tdfSugarRecordData.addRecord(record);
                                }
                            }
                        }
                        // The entry is added even without a "d_l" array, giving an open id with no
                        // records.
                        tdfSugarDataList.add(tdfSugarRecordData);
                    }
                }
            }
        } catch (JSONException e) {
            // Entries parsed before the exception are still passed on, but with code -1.
            nRet = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        // 解析出来的数据集合为空则解析失败
        if (tdfSugarDataList.size() <= 0) {
            nRet = -1;
        }

        // The list becomes the first result object, which onAdaptMethod reads back as objects[0].
        return formatResultData(nRet, objects(tdfSugarDataList));
    }
}
