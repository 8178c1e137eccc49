/*
 * Fetches per-day WeChat statistics for a team. onRequest sends the user uin, the team id, a query
 * type, and begin and end values. onResponse pairs the date strings in "d_l" with the counts in
 * "n_l" by index, producing WeChatDetailStatistic items, and onAdaptMethod hands that list to
 * onGetWeChatDetailStatistic. No state is kept between calls.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.WeChatDetailStatistic;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GetTeamWeChatDetailStatistic extends Protocols {
    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long taskId, int ret, @Nullable Object... objects) {
        if (handler != null) {
            // A null objects array gives the handler a null list.
            if (objects != null) {
                List<WeChatDetailStatistic> list = (List<WeChatDetailStatistic>) objects[0];
                handler.onGetWeChatDetailStatistic(taskId, ret, list);
            } else {
                handler.onGetWeChatDetailStatistic(taskId, ret, null);
            }
        }
    }

    @Override
    public void onInitProperties(Properties property) {
        property.setCommand(Command.CMD_TEAM_WECHAT_DETAIL_STAT);
        property.setMode(Mode.HTTP_MODE);
        property.setUrl("http://backend.example/user00/jh.php");
    }

    @Override
    public Object onRequest(@Nullable Object... arguments) {
        String strBody = null;
        JSONObject jsonObject = new JSONObject();
        try {
            // Arguments must be boxed as Long, Long, Integer, Long, Long; that order maps them to
            // the keys u_u, t_i, q_t, t_b, t_e.
            jsonObject.put("u_u", ((Long) arguments[0]).longValue());
            jsonObject.put("t_i", ((Long) arguments[1]).longValue());
            jsonObject.put("q_t", ((Integer) arguments[2]).intValue());
            jsonObject.put("t_b", ((Long) arguments[3]).longValue());
            jsonObject.put("t_e", ((Long) arguments[4]).longValue());
            strBody = jsonObject.toString();
        } catch (JSONException e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return strBody;
    }

    @Override
    public ResultData onResponse(Object... arguments) {
        List<WeChatDetailStatistic> list = new ArrayList<WeChatDetailStatistic>();
        int result = -1;
        try {
            JSONObject jsonObject = new JSONObject((String) arguments[0]);
            result = jsonObject.getInt("r");
            if (ErrorCode.isResultSuccess(result)) {
                JSONArray dataArray = jsonObject.getJSONArray("d_l");
                JSONArray numberArray = jsonObject.getJSONArray("n_l");
                // One calendar is shared by every loop pass, so its time carries from one entry to
                // the next. It starts at the current time.
                Calendar current = Calendar.getInstance();
                // The calendar is given to the formatter inside the loop, so each yyyy-MM-dd
                // string is parsed as midnight in this GMT zone, not in the device zone.
                current.setTimeZone(TimeZone.getTimeZone("gmt"));
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // Items are built only when both arrays have the same length. A length mismatch
                // still returns the success code, with an empty list.
                if (null != dataArray && null != numberArray && dataArray.length() == numberArray.length()) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        WeChatDetailStatistic statistic = new WeChatDetailStatistic();
                        // getLong throws if a count is missing or not numeric. That ends parsing
                        // with -1, but the items built before it are kept.
                        statistic.setNumber(numberArray.getLong(i));
                        try {
                            dateFormat.setCalendar(current);
                            Date date = dateFormat.parse(dataArray.getString(i));
                            // When a date fails to parse, the calendar keeps its previous time.
                            // The item then repeats the previous entry's date, or the current time
                            // for the first entry.
                            current.setTime(date);
                        } catch (ParseException e) {
                            // nothing
                        }
                        // The date is stored in seconds: milliseconds divided by 1000, so 86400000
                        // ms gives 86400.
                        statistic.setDate(current.getTimeInMillis() / 1000);
                        list.add(statistic);
                    }
                }
            }
        } catch (JSONException e) {
            result = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return formatResultData(result, objects(list));
    }
}
