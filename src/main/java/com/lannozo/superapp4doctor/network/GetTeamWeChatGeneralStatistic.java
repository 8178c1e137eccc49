/*
 * Fetches a summary of a team's WeChat account. onRequest sends the user uin and the team id,
 * onResponse fills one WeChatGeneralStatistic from the "b_i" object, and onAdaptMethod passes it
 * to onGetWeChatGeneralStatistic. A statistic object is created and passed on even when the reply
 * fails, with its fields left as constructed.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;
import android.util.Log;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.WeChatGeneralStatistic;

import org.json.JSONException;
import org.json.JSONObject;

class GetTeamWeChatGeneralStatistic extends Protocols {
    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long taskId, int ret, @Nullable Object... objects) {
        if (handler != null) {
            if (objects != null) {
                WeChatGeneralStatistic statistic = (WeChatGeneralStatistic) objects[0];
                handler.onGetWeChatGeneralStatistic(taskId, ret, statistic);
            } else {
                // A null objects array gives the handler a null statistic.
                handler.onGetWeChatGeneralStatistic(taskId, ret, null);
            }
        }
    }

    @Override
    public void onInitProperties(Properties property) {
        property.setCommand(Command.CMD_TEAM_WECHAT_GENERAL_STAT);
        property.setMode(Mode.HTTP_MODE);
        property.setUrl("http://backend.example/user00/jh.php");
    }

    @Override
    public Object onRequest(@Nullable Object... arguments) {
        String strBody = null;
        JSONObject jsonObject = new JSONObject();
        try {
            // Both arguments must be boxed Longs, in the order user uin, then team id.
            jsonObject.put("u_u", ((Long) arguments[0]).longValue());
            jsonObject.put("t_i", ((Long) arguments[1]).longValue());
            strBody = jsonObject.toString();
        } catch (JSONException e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return strBody;
    }

    @Override
    public ResultData onResponse(Object... arguments) {
        // Created before parsing, so formatResultData receives a non-null statistic on every path;
        // on failure its fields stay unset.
        WeChatGeneralStatistic statistic = new WeChatGeneralStatistic();
        int result = -1;
        try {
            JSONObject jsonObject = new JSONObject((String) arguments[0]);
            result = jsonObject.getInt("r");
            if (ErrorCode.isResultSuccess(result)) {
                // getJSONObject throws instead of returning null when "b_i" is missing, so that
                // case ends in the catch with -1.
                JSONObject baseObject = jsonObject.getJSONObject("b_i");
                if (null != baseObject) {
                    // Logs the whole base object at error level for every successful reply.
                    Log.e("PROTOCOL", baseObject.toString());
                    // Text fields default to "" and counts to 0 when their keys are absent, so a
                    // partial object still counts as success.
                    statistic.setLogoUrl(baseObject.optString("t_u"));
                    statistic.setName(baseObject.optString("t_n"));
                    statistic.setWeChatId(baseObject.optString("t_w"));
                    statistic.setFollowerCount(baseObject.optLong("n_g_z", 0));
                    statistic.setVisitorCount(baseObject.optLong("n_f_w", 0));
                    statistic.setConsultingCount(baseObject.optLong("n_z_x", 0));
                } else {
                    result = -1;
                }
            }
        } catch (JSONException e) {
            result = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return formatResultData(result, objects(statistic));
    }
}
