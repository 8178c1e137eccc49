/*
 * Sends an update of a doctor's profile over HTTP and reports back only a result code. onRequest
 * takes a Long user id and a RegistrationDoctorInfo. requestUpdateDoctorProfile combines the
 * account id and nick name from SupperAppDoctorUtils with the title, office, hospital, speciality,
 * experience and honor from that info object, nested under "b_i". onResponse keeps the server's
 * "r" code, and onAdaptMethod passes the request id and that code to onUpdateDoctorProfile with no
 * payload.
 */
package com.lannozo.superapp4doctor.network;

import android.support.annotation.Nullable;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.RegistrationDoctorInfo;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

import org.json.JSONException;
import org.json.JSONObject;

class UpdateDoctorProfileBaseInfo extends Protocols {
    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_UPDATE_DOCTOR_PROFILE_BASE_INFO);
        properties.setMode(Mode.HTTP_MODE);
        properties.setUrl("http://api.superapp.example/user00/jh.php");
    }

    @Override
    public Object onRequest(@Nullable Object... objects) {
        // objects[0] must be a non-null Long because it is unboxed into a long; objects[1] is cast
        // to RegistrationDoctorInfo.
        long lUserId = (Long) objects[0];
        RegistrationDoctorInfo stRegistrationDoctorInfo = (RegistrationDoctorInfo) objects[1];
        return requestUpdateDoctorProfile(lUserId, stRegistrationDoctorInfo);
    }

    @Override
    public ResultData onResponse(Object... objects) {
        String strResponse = (String) objects[0];
        return responseUpdateDoctorProfile(strResponse);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler,
                                 long lID,
                                 int nRet,
                                 @Nullable Object... objects) {
        // Both branches make the same call, so the response objects do not reach the handler; only
        // a null handler skips the callback.
        if (handler != null) {
            if (objects != null) {
                handler.onUpdateDoctorProfile(lID, nRet);
            } else {
                handler.onUpdateDoctorProfile(lID, nRet);
            }
        }
    }

    /**
     * 组装请求参数
     *
     * @param lUserId              用户UIN
     * @param stRegistrationDoctorInfo     医生资料信息
     * @return 返回JSON字符窜
     */
    private String requestUpdateDoctorProfile(long lUserId, RegistrationDoctorInfo stRegistrationDoctorInfo) {
        String strJSONBody = null;
        try {
            JSONObject body = new JSONObject();

            // "u_u" takes the account id from SupperAppDoctorUtils, while the lUserId argument
            // goes under "u_u_d".
            body.put("u_u", SupperAppDoctorUtils.getAccountId());
            body.put("u_u_d", lUserId);
            JSONObject stDoctorProfileJsonObject = new JSONObject();
            // The name comes from SupperAppDoctorUtils.getNickName, not from
            // stRegistrationDoctorInfo.
            stDoctorProfileJsonObject.put("name", SupperAppDoctorUtils.getNickName());
            stDoctorProfileJsonObject.put("title", stRegistrationDoctorInfo.getDoctorTitle());
            stDoctorProfileJsonObject.put("office", stRegistrationDoctorInfo.getDoctorOffice());
            stDoctorProfileJsonObject.put("hospital", stRegistrationDoctorInfo.getDoctorHospital());
            stDoctorProfileJsonObject.put("speciality", stRegistrationDoctorInfo.getDoctorSpeciality());
            stDoctorProfileJsonObject.put("experience", stRegistrationDoctorInfo.getDoctorExperience());
            stDoctorProfileJsonObject.put("honor", stRegistrationDoctorInfo.getDoctorHonor());
            body.put("b_i", stDoctorProfileJsonObject);
            // A null stRegistrationDoctorInfo throws inside the try, so the catch logs it and null
            // is returned instead of a body.
            strJSONBody = body.toString();
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        return strJSONBody;
    }

    /**
     * 响应数据
     *
     * @param strResponse 响应字符窜
     * @return 返回数据对象
     */
    private ResultData responseUpdateDoctorProfile(String strResponse) {
        int nRet;
        try {
            JSONObject body = new JSONObject(strResponse);
            // The code is passed on as the server sent it; only a missing or non-numeric "r", or a
            // reply that does not parse, becomes -1.
            nRet = body.getInt("r");
            if (nRet == 0) {
                nRet = 0;
            }
        } catch (JSONException e) {
            nRet = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }
        // The raw response string is wrapped as the result object, though onAdaptMethod does not
        // forward it.
        return formatResultData(nRet, objects(strResponse));
    }
}
