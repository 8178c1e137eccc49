/*
 * Resolves the teams linked to a user. onRequest sends two uins and an int value. onResponse
 * combines the team ID list "t_i_l" with the optional cloud-data list "t_c_l" into CTeamInfo
 * entries, and onAdaptMethod forwards them to onGetTeamInfoList. A cloud-based entry takes
 * priority; a bare team ID is used only when no cloud entry could be built, so a successful reply
 * yields at most one entry.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.Config.CloudData;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.CTeamInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GetTeamIdByUin extends Protocols {

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long taskId, int ret, @Nullable Object... objects) {
        if (null != handler) {
            // A null objects array still gives the handler a new, empty, non-null list.
            if (null != objects) {
                final List<CTeamInfo> list = (List<CTeamInfo>) objects[0];
                handler.onGetTeamInfoList(taskId, ret, list);
            } else {
                final List<CTeamInfo> list = new ArrayList<CTeamInfo>();
                handler.onGetTeamInfoList(taskId, ret, list);
            }
        }
    }

    /**
     * onInitProperties 接口
     *
     * @param property 协议指定的属性
     * @correspond(协议接口)requestTeamInfo
     */
    @Override
    public void onInitProperties(Properties property) {
        property.setCommand(Command.CMD_GET_TEAM_ID_BY_UIN);
        property.setMode(Mode.HTTP_MODE);
        property.setUrl("http://backend.example/user00/jh.php");
    }

    /******************************************************************** For Request. ********************************************************************/

    /**
     * onRequest接口
     *
     * @param arguments 协议入参
     * @correspond(协议接口)requestTeamInfo
     * @return String 协议正文
     */
    @Override
    public Object onRequest(@Nullable Object... arguments) {
        String strBody = null;
        JSONObject jsonObject = new JSONObject();
        try {
            // Arguments are cast and unboxed directly, so they must be a Long, a Long and an
            // Integer in that order. A null or differently boxed value throws ClassCastException
            // or NullPointerException, which the JSONException catch does not handle.
            jsonObject.put("u_u", (long) arguments[0]);
            jsonObject.put("u_u_f_s", (long) arguments[1]);
            jsonObject.put("i_d", (int) arguments[2]);
            FileLog.logInfo("protocols requestTeamInfo : " + jsonObject.toString());
            strBody = jsonObject.toString();
        } catch (JSONException e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return strBody;
    }


    /******************************************************************* For Response. ********************************************************************/

    /**
     * onResponse接口
     *
     * @param arguments 协议出参
     * @return ResultData 协议带回的信息
     * @correspond(协议接口)respondTeamInfo
     */
    @Override
    public ResultData onResponse(Object... arguments) {
        List<CTeamInfo> list = new ArrayList<CTeamInfo>();
        int result = -1;
        try {
            JSONObject jsonObject = new JSONObject((String) arguments[0]);
            FileLog.logInfo("protocols respondTeamInfo : " + jsonObject.toString());
            result = jsonObject.getInt("r");
            // Holds every team ID in reply order. It serves as the fallback below and as the
            // source for filling zero IDs.
            List<Long> longList = new ArrayList<Long>();
            // 判断返回标识
            if (ErrorCode.isResultSuccess(result)) {
                // On success "t_i_l" is mandatory; if it is missing, getJSONArray throws and the
                // result becomes -1.
                JSONArray idArray = jsonObject.getJSONArray("t_i_l");
                for (int i = 0; i < idArray.length(); i++) {
                    longList.add(optLong(idArray.get(i)));
                }
                if(jsonObject.has("t_c_l")) {
                    JSONArray clouArray = jsonObject.getJSONArray("t_c_l");
                    {
                        if (null != clouArray && clouArray.length() > 0) {
                            // Only the last element of "t_c_l" is used and earlier ones are
                            // ignored, so at most one cloud-based entry is built. Its raw JSON
                            // text is kept alongside the parsed CloudData.
                            String cloudJsonData = clouArray.getString(clouArray.length() - 1);
                            if (null != cloudJsonData) {
                                CloudData data = CloudData.createCloudData(cloudJsonData);
                                // When createCloudData returns null, no cloud entry is added and
                                // the fallback below applies.
                                if (null != data) {
                                    CTeamInfo info = new CTeamInfo();
                                    info.setmTeamId(data.getmTeamID());
                                    info.setmGroupId(data.getMainGroupID());
                                    info.setCloudData(data);
                                    info.setCloudJsonData(cloudJsonData);
                                    list.add(info);
                                }
                            }
                        }
                    }
                }
                // Fallback for when no cloud entry exists: the last team ID becomes the only
                // entry. For example, t_i_l [11, 42] gives one CTeamInfo with ID 42.
                if (list.isEmpty() && !longList.isEmpty()) {
                    CTeamInfo info = new CTeamInfo();
                    info.setmTeamId(longList.get(longList.size() - 1));
                    list.add(info);
                }
                // Fills a zero team ID by position, but only when the counts match. One cloud
                // entry with ID 0 and t_i_l [42] gets ID 42. With t_i_l [11, 42] the counts differ
                // (1 vs 2), so the 0 stays.
                if (list.size() == longList.size()) {
                    for (int i = 0; i < list.size(); i++) {
                        CTeamInfo info = list.get(i);
                        if (info.getmTeamId() == 0) {
                            info.setmTeamId(longList.get(i));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Entries already built stay in the list that is passed on with -1.
            result = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return formatResultData(result, objects(list));
    }
}
