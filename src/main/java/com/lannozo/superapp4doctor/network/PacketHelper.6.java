package com.lannozo.superapp4doctor.network;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.RegistrationInfo;
import com.lannozo.superapp4doctor.data.UserAddress;
import com.lannozo.superapp4doctor.data.UserCompany;
import com.lannozo.superapp4doctor.data.UserInfo;
import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PacketHelper {
    private int mMode;

    private long mUin;

    class PacketInfo {
        private String mParams; //tcp

        private RequestParams mRequestParams; //http

        public RequestParams getRequestParams() {
            return mRequestParams;
        }

        public void setRequestParams(RequestParams requestParams) {
            mRequestParams = requestParams;
        }

        public String getParams() {
            return mParams;
        }

        public void setParams(String strParams) {
            mParams = strParams;
        }
    }

    /**
     * Exactly one PacketInfo field gets filled: the RequestParams when mMode is 1, the TCP string
     * for any other mode value, including 0. The unused field stays null. Any exception is caught
     * and logged, and the PacketInfo then comes back with both fields null, so callers must check
     * before sending.
     */
    public PacketInfo requestSetUserPatient(long lID, long lGroupID, List<Long> listUin) {
        PacketInfo packetInfo = new PacketInfo();

        RequestParams params = new RequestParams();
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("o", mUin);
            jsonObject.put("g_i", lGroupID);

            JSONArray arrUser = new JSONArray();
            // A null listUin throws here. The catch swallows it and the caller gets an empty
            // PacketInfo. An empty list is still sent, as "u_l":[].
            for (Long uin : listUin) {
                arrUser.put(uin);
            }
            jsonObject.put("u_l", arrUser);

            if (mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lID, "g_o_i_0", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lID, "g_o_i_0", jsonObject.toString()));
            }

            FileLog.logDebug("requestSetUserPatient: data=" + jsonObject.toString());
            FileLog.logDebug("requestSetUserPatient: param=" + params.toString());

        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return packetInfo;
    }

    /**
     * Builds the same body as requestSetUserPatient and requestSetUserAdmin. Only the command
     * string passed to the fill methods differs, so a change to the body has to be made in all
     * three.
     */
    public PacketInfo requestSetUserDoctor(long lID, long lGroupID, List<Long> listUin) {
        PacketInfo packetInfo = new PacketInfo();

        RequestParams params = new RequestParams();
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("o", mUin);
            jsonObject.put("g_i", lGroupID);

            JSONArray arrUser = new JSONArray();
            for (Long uin : listUin) {
                arrUser.put(uin);
            }
            jsonObject.put("u_l", arrUser);

            if (mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lID, "g_o_i_1", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lID, "g_o_i_1", jsonObject.toString()));
            }

            FileLog.logDebug("requestSetUserDoctor: data=" + jsonObject.toString());
            FileLog.logDebug("requestSetUserDoctor: param=" + params.toString());

        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return packetInfo;
    }

    public PacketInfo requestSetUserAdmin(long lID, long lGroupID, List<Long> listUin) {
        PacketInfo packetInfo = new PacketInfo();

        RequestParams params = new RequestParams();
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("o", mUin);
            jsonObject.put("g_i", lGroupID);

            JSONArray arrUser = new JSONArray();
            for (Long uin : listUin) {
                arrUser.put(uin);
            }
            jsonObject.put("u_l", arrUser);

            if (mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lID, "g_o_i_2", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lID, "g_o_i_2", jsonObject.toString()));
            }

            FileLog.logDebug("requestSetUserAdmin: data=" + jsonObject.toString());
            FileLog.logDebug("requestSetUserAdmin: param=" + params.toString());

        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return packetInfo;
    }

    public PacketInfo requestUpdateGroupName(long lID, long lGroupID, String strGroupName) {
        PacketInfo packetInfo = new PacketInfo();

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("u_u", mUin);
            jsonObject.put("g_i", lGroupID);
            jsonObject.put("g_n", strGroupName);

            if (mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lID, "c_g_n", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lID, "c_g_n", jsonObject.toString()));
            }

        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return packetInfo;
    }

    public PacketInfo requestIsUserInGroup(long lID, long lUin, long lGroupID) {
        PacketInfo packetInfo = new PacketInfo();

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("g_i", lGroupID);
            jsonObject.put("u_u", mUin);

            if (mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lID, "i_u_i_g", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lID, "i_u_i_g", jsonObject.toString()));
            }

        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return packetInfo;
    }

    public PacketInfo requestCreateGroup(long lID, String strGroupName, List<Long> listUsers) {
        PacketInfo packetInfo = new PacketInfo();

        RequestParams params = new RequestParams();
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("c", mUin);

            jsonObject.put("n", strGroupName);

            JSONArray arrUser = new JSONArray();
            for (Long uin : listUsers) {
                arrUser.put(uin);
            }
            jsonObject.put("u_l", arrUser);

            if (mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lID, "c_g", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lID, "c_g", jsonObject.toString()));
            }

            FileLog.logDebug("createGroup: data=" + jsonObject.toString());
            FileLog.logDebug("createGroup: param=" + params.toString());

        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return packetInfo;
    }

    public PacketInfo requestJoinGroup(long lID, long lGroupID, List<Long> listUsers) {
        PacketInfo packetInfo = new PacketInfo();

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("g_i", lGroupID);
            jsonObject.put("o", mUin);

            JSONArray arrUser = new JSONArray();
            for (Long uin : listUsers) {
                arrUser.put(uin);
            }
            jsonObject.put("u_l", arrUser);

            if (mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lID, "g_o_j", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lID, "g_o_j", jsonObject.toString()));
            }

        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return packetInfo;
    }

    public PacketInfo requestExitGroup(long lID, long lGroupID, List<Long> listUsers) {
        PacketInfo packetInfo = new PacketInfo();

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("g_i", lGroupID);
            jsonObject.put("o", mUin);

            JSONArray arrUser = new JSONArray();
            for (Long uin : listUsers) {
                arrUser.put(uin);
            }
            jsonObject.put("u_l", arrUser);

            if (mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lID, "g_o_e", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lID, "g_o_e", jsonObject.toString()));
            }

        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return packetInfo;
    }

    /**
     * Always writes "c_l" as an array holding exactly one entry object. An unsupported payload
     * type only logs, and the entry is still appended as {}. If anything throws, such as a null
     * entry, "c_l" is not written at all and the caller sees an object without it.
     */
    private void formatInfoDataObject(JSONObject jsonDataObject, ChatEntry entry) {
        try {
            JSONArray jsonArrContentList = new JSONArray();
            JSONObject jsonEntryObject = new JSONObject();

            if (entry.getPayloadType() == ChatEntry.PayloadType.TEXT) {
                jsonEntryObject.put("t", "txt");
                // org.json drops a key whose value is null. A null text therefore leaves "c" out
                // rather than sending an empty string.
                jsonEntryObject.put("c", entry.getText());
                jsonEntryObject.put("f_r_m", "");
                jsonEntryObject.put("f_c_m", "");

                // "o" is always attached for text, even with no attachment. In that case it is an
                // empty object.
                JSONObject jsonTxtObject = new JSONObject();
                formatTxtObject(jsonTxtObject, entry.getAttachment());
                jsonEntryObject.put("o", jsonTxtObject);

            } else if (entry.getPayloadType() == ChatEntry.PayloadType.IMAGE) {

                jsonEntryObject.put("t", "jpg");
                jsonEntryObject.put("c", "");
                jsonEntryObject.put("f_r_m", entry.getMd5());
                jsonEntryObject.put("f_c_m", "");
                jsonEntryObject.put("f_u", entry.getUrl(ChatEntry.UrlType.ORIGINAL));

                // Size, width and height are sent only when image info exists. The server must
                // accept an image entry without them.
                ChatEntry.ImagePayloadInfo ipi =  entry.getImagePayloadInfo();
                if (ipi != null) {
                    jsonEntryObject.put("f_s", ipi.getSize());
                    jsonEntryObject.put("f_w", ipi.getWidth());
                    jsonEntryObject.put("f_h", ipi.getHeight());

                }

                // A missing or empty name falls back to the last path segment of getText(). For
                // example, "/sdcard/pic/a.jpg" gives "a.jpg".
                String strName = entry.getName();
                if (strName == null || strName.equals("")) {
                    strName = getFileName(entry.getText());
                }

                jsonEntryObject.put("f_n", strName);
            } else if (entry.getPayloadType() == ChatEntry.PayloadType.AUDIO) {
                Log.d("packetdebug", "audio info is packeted");
                jsonEntryObject.put("t", "audio");
                jsonEntryObject.put("c", "");
                jsonEntryObject.put("f_r_m", entry.getMd5());
                jsonEntryObject.put("f_c_m", "");
                jsonEntryObject.put("f_u", entry.getUrl(ChatEntry.UrlType.ORIGINAL));

            } else if (entry.getPayloadType() == ChatEntry.PayloadType.SHARE) {

                JSONObject jsonShareObject = new JSONObject();
                // formatShareObject tolerates a null share object, but the getThumbMd5() call
                // below does not. A null share object ends in the catch with no "c_l" written. The
                // same holds for the notice object in the next branch.
                formatShareObject(jsonShareObject, entry.getShareObject());

                jsonEntryObject.put("t", "share");
                jsonEntryObject.put("c", entry.getText());
                jsonEntryObject.put("f_r_m", entry.getShareObject().getThumbMd5());
                jsonEntryObject.put("f_c_m", "");
                jsonEntryObject.put("o", jsonShareObject);

            } else if (entry.getPayloadType() == ChatEntry.PayloadType.KNOWLEDGE_NOTICE) {

                JSONObject jsonNoticeObject = new JSONObject();
                formatKnowledgeNoticeObject(jsonNoticeObject, entry.getNoticeObject());

                jsonEntryObject.put("t", "knowledge");
                jsonEntryObject.put("c", entry.getText());
                jsonEntryObject.put("f_r_m", entry.getNoticeObject().getThumbMd5());
                jsonEntryObject.put("f_c_m", "");
                jsonEntryObject.put("o", jsonNoticeObject);

            } else {
                FileLog.logError("unsupport file type :" + entry.getPayloadType());
            }

            jsonArrContentList.put(jsonEntryObject);
            jsonDataObject.put("c_l", jsonArrContentList);
        } catch (Exception e) {
            FileLog.logError("format info Data Exception!!");
            FileLog.logError(e.getLocalizedMessage());
        }
    }

    private void formatKnowledgeNoticeObject(JSONObject jsonObject, ChatEntry.NoticeObject so) {
        if (so != null) {
            try {
                jsonObject.put("link", so.getLink());
                jsonObject.put("brief", so.getBrief());
                jsonObject.put("thumbnail", so.getThumbMd5());
                jsonObject.put("title", so.getTitle());
                jsonObject.put("author", so.getAuthor());
                jsonObject.put("f_u", so.getFileUrl());
            } catch (Exception e) {
                FileLog.logError("format Noticeobject Exception!!");
                FileLog.logError(e.getLocalizedMessage());
            }
        }
    }

    /**
     * atAttachment must be the text of a JSON array, for example "[1001,1002]", which becomes
     * {"at":{"i":[1001,1002]}}. If parsing fails, the error is logged and "at" is left out, so the
     * text is still sent. A null attachment adds nothing.
     */
    private void formatTxtObject(JSONObject jsonObject, String atAttachment) {
        if (atAttachment != null) {
            try {
                JSONObject jsonAt = new JSONObject();
                jsonAt.put("i", new JSONArray(atAttachment));
                jsonObject.put("at", jsonAt);
            } catch (JSONException e) {
                FileLog.logError("format TxtObject Exception!!");
                FileLog.logError(e.getLocalizedMessage());
            }
        }
    }

    private void formatShareObject(JSONObject jsonObject, ChatEntry.ShareObject so) {
        if (so != null) {
            try {
                jsonObject.put("link", so.getLink());
                jsonObject.put("brief", so.getBrief());
                jsonObject.put("title", so.getTitle());
                jsonObject.put("thumbnail", so.getThumbMd5());
                jsonObject.put("f_u", so.getFileUrl());
            } catch (Exception e) {
                FileLog.logError("format shareobject Exception!!");
                FileLog.logError(e.getLocalizedMessage());
            }
        }
    }

    /**
     * The tags, images and pic_urls keys are always present. Each is written as [] when its source
     * list is null. A null regInfo leaves jsonObject untouched.
     */
    private void formatRegistrationObject(JSONObject jsonObject, RegistrationInfo regInfo) {
        if (regInfo != null) {
            try {
                jsonObject.put("purpose", regInfo.getPurpose());
                jsonObject.put("description", regInfo.getDescription());
                jsonObject.put("remark", regInfo.getRemark());
                jsonObject.put("disease", regInfo.getDisease());
                jsonObject.put("diseaseid", regInfo.getDiseaseID());
                jsonObject.put("date", regInfo.getDate());
                jsonObject.put("date_type", regInfo.getDateType());

                JSONArray arrTags = new JSONArray();
                if (regInfo.getTags() != null) {
                    for (String strTags : regInfo.getTags()) {
                        arrTags.put(strTags);
                    }
                }
                jsonObject.put("tags", arrTags);

                JSONArray arrImage = new JSONArray();
                if (regInfo.getImageMd5s() != null) {
                    for (String strImage : regInfo.getImageMd5s()) {
                        arrImage.put(strImage);
                    }
                }
                jsonObject.put("images", arrImage);

                JSONArray arrUrl = new JSONArray();
                if (regInfo.getPicUrlList() != null) {
                    for (String strUrl : regInfo.getPicUrlList()) {
                        arrUrl.put(strUrl);
                    }
                }
                jsonObject.put("pic_urls", arrUrl);

            } catch (Exception e) {
                FileLog.logError("format Exception!!");
                FileLog.logError(e.getLocalizedMessage());
            }
        }
    }

    /**
     * If a put throws, for example because userInfo is null, the keys written before the failure
     * stay in jsonObject. The same applies to the other format methods.
     */
    private void formatUserCompanyObject(UserCompany userInfo, JSONObject jsonObject) {
        try {
            jsonObject.put("DoctorTitle", userInfo.getDoctorTitle());
            jsonObject.put("DoctorType", userInfo.getDoctorType());
            jsonObject.put("DoctorOffice", userInfo.getDoctorOffice());
            jsonObject.put("DoctorHospital", userInfo.getDoctorHospital());
            jsonObject.put("PatientDisease", userInfo.getPatientDisease());
            jsonObject.put("PatientType", userInfo.getPatientType());
        } catch (Exception e) {
            FileLog.logError("format info Exception!!");
            FileLog.logError(e.getLocalizedMessage());
        }
    }

    private void formatUserAddressObject(UserAddress userInfo, JSONObject jsonObject) {
        try {
            jsonObject.put("u_u", mUin);
        } catch (Exception e) {
            FileLog.logError("format info Exception!!");
            FileLog.logError(e.getLocalizedMessage());
        }
    }

    private void formatUserInfoObject(UserInfo userInfo, JSONObject jsonObject) {
        try {
            jsonObject.put("u_u", mUin);
        } catch (Exception e) {
            FileLog.logError("format info Exception!!");
            FileLog.logError(e.getLocalizedMessage());
        }
    }

    /**
     * Failures inside formatInfoDataObject are caught there, so "d" is still attached here,
     * possibly without "c_l".
     */
    private void formatNoticeInfoObject(long lGroupID, long lPubTime, long lLifeSpan, JSONObject jsonObject, ChatEntry entry) {
        try {
            jsonObject.put("u_u", mUin);
            jsonObject.put("g_i", lGroupID);

            jsonObject.put("p_s_l", lPubTime);
            jsonObject.put("p_s_a", lLifeSpan);
            JSONObject jsonDataObject = new JSONObject();
            formatInfoDataObject(jsonDataObject, entry);
            jsonObject.put("d", jsonDataObject);
        } catch (Exception e) {
            FileLog.logError("format info Exception!!");
            FileLog.logError(e.getLocalizedMessage());
        }
    }

    private void formatInfoObject(long lGroupID, JSONObject jsonObject, ChatEntry entry) {
        try {
            jsonObject.put("u_u", mUin);
            jsonObject.put("g_i", lGroupID);
            JSONObject jsonDataObject = new JSONObject();
            formatInfoDataObject(jsonDataObject, entry);
            jsonObject.put("d", jsonDataObject);
        } catch (Exception e) {
            FileLog.logError("format info Exception!!");
            FileLog.logError(e.getLocalizedMessage());
        }
    }

    private void formatInfoObject(long lSrcUin, long lDstUin, JSONObject jsonObject, ChatEntry entry) {
        try {
            jsonObject.put("u_u", mUin);
            // A source of 0 means the message is sent as the current user, mUin.
            if (lSrcUin == 0) {
                jsonObject.put("u_f", mUin);
            } else {
                jsonObject.put("u_f", lSrcUin);
            }
            jsonObject.put("u_t", lDstUin);
            JSONObject jsonDataObject = new JSONObject();
            formatInfoDataObject(jsonDataObject, entry);
            jsonObject.put("d", jsonDataObject);
        } catch (Exception e) {
            FileLog.logError("format info Exception!!");
            FileLog.logError(e.getLocalizedMessage());
        }
    }

    /**
     * Writes "f_l" only when there is a file to send. Text and audio payloads, and share or notice
     * entries whose object is null, leave jsonObject without "f_l". When present, it always holds
     * exactly one element.
     */
    private void formatFileObject(JSONObject jsonObject, ChatEntry entry) {
        try {
            JSONArray jsonArrFileList = new JSONArray();
            JSONObject jsonEntryObject = new JSONObject();

            if (entry.getPayloadType() != ChatEntry.PayloadType.TEXT) {
                if (entry.getPayloadType() == ChatEntry.PayloadType.IMAGE) {

                    jsonEntryObject.put("m", entry.getMd5());
                    jsonEntryObject.put("t", "jpg");
                    jsonEntryObject.put("n", getFileName(entry.getText()));
                    // The image path comes from getText(), which is the same string used for the
                    // file name.
                    jsonEntryObject.put("f", getFileBase64(entry.getText()));

                    jsonArrFileList.put(jsonEntryObject);
                    jsonObject.put("f_l", jsonArrFileList);

                } else if (entry.getPayloadType() == ChatEntry.PayloadType.SHARE) {

                    ChatEntry.ShareObject so = entry.getShareObject();
                    if (so != null) {
                        jsonEntryObject.put("m", so.getThumbMd5());
                        jsonEntryObject.put("t", "jpg");
                        jsonEntryObject.put("n", getFileName(so.getThumbnail()));
                        jsonEntryObject.put("f", getFileBase64(so.getThumbnail()));

                        jsonArrFileList.put(jsonEntryObject);
                        jsonObject.put("f_l", jsonArrFileList);
                    }
                } else if (entry.getPayloadType() == ChatEntry.PayloadType.KNOWLEDGE_NOTICE) {

                    ChatEntry.NoticeObject so = entry.getNoticeObject();
                    if (so != null) {
                        jsonEntryObject.put("m", so.getThumbMd5());
                        jsonEntryObject.put("t", "jpg");
                        jsonEntryObject.put("n", getFileName(so.getThumbnail()));
                        jsonEntryObject.put("f", getFileBase64(so.getThumbnail()));

                        jsonArrFileList.put(jsonEntryObject);
                        jsonObject.put("f_l", jsonArrFileList);
                    }

                }
            }

        } catch (Exception e) {
            FileLog.logError("format file Exception!!");
            FileLog.logError(e.getLocalizedMessage());
        }
    }

    /**
     * Returns the text after the last File.separator, or the whole string if there is none. For
     * example, "dir/x.png" gives "x.png" and "x.png" gives "x.png". Null and "" both return "", so
     * the result is never null.
     */
    private String getFileName(String strPath) {
        if (strPath != null && !strPath.equals("")) {
            int separatorIndex = strPath.lastIndexOf(File.separator);
            if (separatorIndex >= 0) {
                strPath = strPath.substring(separatorIndex + 1, strPath.length());
            }
        } else {
            strPath = "";
        }
        return strPath;
    }

}
