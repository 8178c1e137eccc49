/*
 * Builds and parses the group-info update exchange. onRequest packs the caller's uin and a list of
 * UpdateTimeStamp entries into a JSON body of five parallel arrays. onResponse turns the reply
 * into GroupInfoUpdate objects, and onAdaptMethod passes that list to the handler's
 * onGetGroupInfoUpdate. The class keeps no state of its own, so its calls can run in any order.
 * Request arguments must arrive as a Long followed by a List<UpdateTimeStamp>.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.GroupBaseInfo;
import com.lannozo.superapp4doctor.data.GroupExtendInfo;
import com.lannozo.superapp4doctor.data.GroupInfoUpdate;
import com.lannozo.superapp4doctor.data.UpdateTimeStamp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GetGroupInfoUpdate extends Protocols {


    @Override
    public void onInitProperties(Properties property) {
        property.setCommand(Command.CMD_GET_GROUP_INFO_BY_UPDATE);
        property.setMode(Protocols.Mode.DEFAULT_MODE);
        property.setUrl("http://backend.example/user00/zz.php");
    }

    @Override
    public Object onRequest(Object... arguments) {
        // The first argument is cast to Long and unboxed to long. A null or non-Long value throws
        // here, before the try block in requestGetGroupInfoUpdate is reached.
        return requestGetGroupInfoUpdate((Long) arguments[0], (List<UpdateTimeStamp>) arguments[1]);
    }

    @Override
    public ResultData onResponse(Object... arguments) {
        return responseGetGroupInfoUpdate((String) arguments[0]);
    }


    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long taskId, int ret, @Nullable Object... objects) {
        if (handler != null) {
            // A null or empty objects array reaches the handler as a null list, not an empty one.
            if (objects != null && objects.length > 0) {
                List<GroupInfoUpdate> list = (List<GroupInfoUpdate>) objects[0];
                handler.onGetGroupInfoUpdate(taskId, ret, list);
            } else {
                handler.onGetGroupInfoUpdate(taskId, ret, null);
            }
        }
    }


    /**
     * Each group writes one value into each of the five arrays at the same index, so index i in
     * every array describes the same group; two groups give five arrays of length two. An empty
     * groupList sends five empty arrays. A null groupList throws inside the try, is logged, and
     * makes the method return null.
     */
    private String requestGetGroupInfoUpdate(long uin, List<UpdateTimeStamp> groupList) {
        String body = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("u_u", uin);
            JSONArray groupIDArray = new JSONArray();
            JSONArray timeStampArray = new JSONArray();
            JSONArray picTimeStampArray = new JSONArray();
            JSONArray baseTimeStampArray = new JSONArray();
            JSONArray extendTimeStampArray = new JSONArray();
            for (UpdateTimeStamp info : groupList) {
                groupIDArray.put(info.getUin());
                timeStampArray.put(info.getTimeStamp());
                picTimeStampArray.put(info.getPicTimeStamp());
                baseTimeStampArray.put(info.getBaseTimeStamp());
                extendTimeStampArray.put(info.getInfoTimeStamp());
            }

            jsonObject.put("g_i_l", groupIDArray);
            jsonObject.put("u_t_l", timeStampArray);
            jsonObject.put("u_t_p_l", picTimeStampArray);
            jsonObject.put("u_t_b_l", baseTimeStampArray);
            jsonObject.put("u_t_i_l", extendTimeStampArray);
            // body stays null if any put fails, so the caller then receives null.
            body = jsonObject.toString();
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return body;
    }

    private ResultData responseGetGroupInfoUpdate(String body) {
        ResultData resultData;
        List<GroupInfoUpdate> list = new ArrayList<>();
        // Starts at -1 so that a parse failure before "r" is read still reports -1.
        int result = -1;
        try {
            JSONObject jsonObject = new JSONObject(body);
            result = jsonObject.getInt("r");
            // Group entries are read only on a success code. On any other code the list stays
            // empty but is still passed on together with that code.
            if (ErrorCode.isResultSuccess(result)) {
                JSONArray companyArray = jsonObject.getJSONArray("g_d_l");
                for (int i = 0; i < companyArray.length(); i++) {
                    JSONObject tmpObj = companyArray.getJSONObject(i);
                    GroupInfoUpdate groupInfo = new GroupInfoUpdate();
                    groupInfo.setGroupID(optLong(tmpObj.get("g_i")));
                    groupInfo.setCompanyId(optLong(tmpObj.get("c_i")));
                    groupInfo.setTimeStamp(optLong(tmpObj.get("u_t")));
                    // Each flag (f_p, f_b, f_i) gates a matching sub-object (p, b, i). A flag
                    // above 0 makes that sub-object mandatory, and getJSONObject throws if it is
                    // absent. A missing flag also throws.
                    groupInfo.setPicUpdated(tmpObj.getInt("f_p") > 0);
                    //拉取头像信息
                    if (groupInfo.isPicUpdated()) {
                        JSONObject picBean = tmpObj.getJSONObject("p");
                        groupInfo.setPicUrl(picBean.getString("i_m"));
                        groupInfo.setPicTimeStamp(optLong(picBean.get("u_t")));
                    }
                    groupInfo.setBaseUpdated(tmpObj.getInt("f_b") > 0);
                    //拉取基础信息
                    if (groupInfo.isBaseUpdated()) {
                        GroupBaseInfo baseInfo = new GroupBaseInfo();
                        JSONObject baseBean = tmpObj.getJSONObject("b");
                        // Base info is attached only when "b" carries "d"; without it the base
                        // flag stays true but no base info is set. "d" holds JSON as a string, so
                        // it is parsed a second time. Only IconUrl is copied, and optString yields
                        // "" when that key is absent.
                        if (baseBean.has("d")) {
                            JSONObject jsonBean = new JSONObject(baseBean.getString("d"));
                            baseInfo.setIconUrl(jsonBean.optString("IconUrl"));
                            groupInfo.setBaseInfo(baseInfo);
                        }
                    }
                    groupInfo.setExtendUpdated(tmpObj.getInt("f_i") > 0);
                    //拉取扩展信息
                    if (groupInfo.isExtendUpdated()) {
                        GroupExtendInfo extendInfo = new GroupExtendInfo();
                        tmpObj.getJSONObject("i");
                        groupInfo.setExtendInfo(extendInfo);
                    }
                    list.add(groupInfo);
                }
            }
        } catch (JSONException e) {
            // A JSONException in any group entry resets the code to -1, but groups parsed before
            // it stay in the list that is passed on.
            result = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        resultData = formatResultData(result, objects(list));
        return resultData;
    }

}
