package com.lannozo.superapp4doctor.network;

import android.util.Log;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.NoticeDigest;
import com.lannozo.superapp4doctor.data.UserInfoUpdate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each handler parses one command reply, reports the request end, asks checkRetry whether to
 * resend, and only when no retry is pending passes the result to mResponseListener under the
 * original request ID.
 */
public class NetManager implements HttpAgent.OnHttpAgentListener, TcpAgent.OnTcpAgentListener,
        BaseAgent.OnAgentListener, NetStateReceiver.OnNetStateListener {

    /**
     * Compared with each notice's sender to tell messages sent by this user from received ones.
     */
    private long mUin = 0L;
    private NetManagerResponseHandler mResponseListener;

    /**
     * The result is collapsed to 0 or 1, so neither the transport code nor the server's r value
     * reaches the listener. Unlike the other handlers, this one does not call DataReport.
     */
    private void onCmdChangeRegistrationStatus(long lID, int nResult, JSONObject jObject) {
        int errorCode = 0;
        try {
            if (nResult == 0) {
                int r = jObject.getInt("r");
                if (r != 0) {
                    errorCode = 1;
                }
            } else {
                errorCode = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLog.logError("Exception!!!" + e.getLocalizedMessage());
            errorCode = 1;
        } finally {
            long lOriginID = getRequestID(lID);
            boolean bNeedRetry = checkRetry(lID, errorCode, 86);
            // a retry is pending: the result is dropped, including any pending exception
            if (bNeedRetry) {
                return;
            }
            if (mResponseListener != null) {
                mResponseListener.onChangeRegistrationStatus(lOriginID, errorCode);
            }
        }
    }

    private void onCmdGetUserInfoUpdate(long lID, int nResult, JSONObject jObject) {
        // errorCode keeps the transport result when it is nonzero, becomes the server's r when the
        // transport succeeded, and becomes -1 if parsing throws.
        int errorCode = nResult;
        List<UserInfoUpdate> listUserinfoUpdate = new ArrayList<UserInfoUpdate>();
        if (jObject != null) {
            FileLog.logError("GetUserInfoUpdate jason:" + jObject.toString());
        }
        try {
            if (nResult == 0) {
                int r = jObject.getInt("r");
                errorCode = r;
                if (r == 0) {
                    JSONArray uilList = jObject.getJSONArray("u_i_l");
                    for (int i = 0; i < uilList.length(); i++) {
                        UserInfoUpdate nui = new UserInfoUpdate();
                        JSONObject jObjectUserInfo = uilList.getJSONObject(i);
                        nui.setUin(optLong(jObjectUserInfo.get("u_u")));
                        nui.setTimeStamp(optLong((jObjectUserInfo.get("u_t")))); //time
                        nui.setPicUpdated(0 != jObjectUserInfo.getInt("f_p")); //is pic updated
                        if (nui.isPicUpdated()) {
                            JSONObject pObject = jObjectUserInfo.getJSONObject("p");
                            nui.setPicMD5(pObject.getString("i_m"));
                            nui.setPicTimeStamp(optLong(pObject.get("u_t")));
                        }
                        nui.setBaseUpdated(0 != jObjectUserInfo.getInt("f_b")); //is base info updated
                        if (nui.isBaseUpdated()) {
                            JSONObject bObject = jObjectUserInfo.getJSONObject("b");
                            nui.setBaseTimeStamp(optLong(bObject.get("u_t")));
                            nui.setName(bObject.getString("n")); //name
                            nui.setAge(bObject.getInt("a")); //age
                            nui.setSex(bObject.getInt("s")); //sex
                        }
                        nui.setInfoUpdated(0 != jObjectUserInfo.getInt("f_i"));
                        if (nui.isInfoUpdated()) {
                            // "i" and "a" hold JSON encoded as a string and are parsed again,
                            // while "p", "b" and "c" arrive as nested objects.
                            JSONObject iObject = new JSONObject(jObjectUserInfo.getString("i"));
                            // Inside i, a and c, both u_t and d are optional; the f_ flags and d_f
                            // and c_f are required, and a missing one fails the whole batch.
                            if (iObject.has("u_t")) {
                                nui.setInfoTimeStamp(optLong((iObject.get("u_t"))));
                            }
                            if (iObject.has("d")) {
                                nui.setInfoData(iObject.getString("d"));
                            }
                        }
                        nui.setAddressUpdated(0 != jObjectUserInfo.getInt("f_a"));
                        if (nui.isAddressUpdated()) {
                            JSONObject aObject = new JSONObject(jObjectUserInfo.getString("a"));
                            if (aObject.has("u_t")) {
                                nui.setAddressTimeStamp(optLong((aObject.get("u_t"))));
                            }
                            if (aObject.has("d")) {
                                nui.setAddressData(aObject.getString("d"));
                            }
                        }
                        nui.setCompanyUpdated(0 != jObjectUserInfo.getInt("f_c"));
                        if (nui.isCompanyUpdated()) {
                            JSONObject cObject = jObjectUserInfo.getJSONObject("c");
                            if (cObject.has("u_t")) {
                                nui.setCompanyTimeStamp(optLong((cObject.get("u_t"))));
                            }
                            if (cObject.has("d")) {
                                nui.setCompanyData(cObject.getString("d"));
                            }
                        }
                        nui.setUserType(jObjectUserInfo.getInt("d_f"));
                        nui.setCheckType(jObjectUserInfo.getInt("c_f"));
                        // An entry is added only once it parses fully, but earlier entries stay,
                        // so a failure at entry 3 delivers entries 1 and 2 with errorCode -1.
                        listUserinfoUpdate.add(nui);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLog.logError("Exception!!!" + e.getLocalizedMessage());
            errorCode = -1;
        } finally {
            // The request end is reported before the retry check, so attempts that are retried are
            // reported too.
            DataReport.requestEnd(lID, errorCode);
            long lOriginID = getRequestID(lID);
            boolean bNeedRetry = checkRetry(lID, errorCode, 43);
            // Returning from finally skips the listener for this attempt and drops any exception
            // still pending.
            if (bNeedRetry) {
                return;
            }
            if (mResponseListener != null) {
                mResponseListener.onGetUserInfoUpdate(lOriginID, errorCode, listUserinfoUpdate);
            }
        }
    }

    private void onCmdChangeUserInfo(long lID, int nResult, JSONObject jObject) {
        int errorCode = nResult;
        // Stays 0 unless the server returned r == 0 with a u_t value.
        long lLastUpdateTime = 0;
        try {
            if (nResult == 0) {
                int r = jObject.getInt("r");
                errorCode = r;
                if (r == 0) {
                    lLastUpdateTime = optLong(jObject.get("u_t"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLog.logError("Exception!!!" + e.getLocalizedMessage());
            errorCode = -1;
        } finally {
            DataReport.requestEnd(lID, errorCode);
            long lOriginID = getRequestID(lID);
            boolean bNeedRetry = checkRetry(lID, errorCode, 40);
            if (bNeedRetry) {
                return;
            }
            if (mResponseListener != null) {
                mResponseListener.onUpdateUserInfo(lOriginID, errorCode, lLastUpdateTime);
            }
        }
    }

    private void onCmdChangeUserAddress(long lID, int nResult, JSONObject jObject) {
        int errorCode = nResult;
        // Stays 0 unless the server returned r == 0 with a u_t value.
        long lLastUpdateTime = 0;
        try {
            if (nResult == 0) {
                int r = jObject.getInt("r");
                errorCode = r;
                if (r == 0) {
                    lLastUpdateTime = optLong(jObject.get("u_t"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLog.logError("Exception!!!" + e.getLocalizedMessage());
            errorCode = -1;
        } finally {
            DataReport.requestEnd(lID, errorCode);
            long lOriginID = getRequestID(lID);
            boolean bNeedRetry = checkRetry(lID, errorCode, 42);
            if (bNeedRetry) {
                return;
            }
            if (mResponseListener != null) {
                mResponseListener.onUpdateUserAddress(lOriginID, errorCode, lLastUpdateTime);
            }
        }
    }

    private void onCmdChangeUserCompany(long lID, int nResult, JSONObject jObject) {
        int errorCode = nResult;
        // Stays 0 unless the server returned r == 0 with a u_t value.
        long lLastUpdateTime = 0;
        try {
            if (nResult == 0) {
                int r = jObject.getInt("r");
                errorCode = r;
                if (r == 0) {
                    lLastUpdateTime = optLong(jObject.get("u_t"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLog.logError("Exception!!!" + e.getLocalizedMessage());
            errorCode = -1;
        } finally {
            DataReport.requestEnd(lID, errorCode);
            long lOriginID = getRequestID(lID);
            boolean bNeedRetry = checkRetry(lID, errorCode, 41);
            if (bNeedRetry) {
                return;
            }
            if (mResponseListener != null) {
                mResponseListener.onUpdateUserCompany(lOriginID, errorCode, lLastUpdateTime);
            }
        }
    }

    private void onCmdGetGroupNotices(long lID, int nResult, JSONObject jObject) {
        try {
            int errorCode = nResult;
            long lGroupID = 0;
            ArrayList<ChatEntry> listReturn = new ArrayList<ChatEntry>();
            try {
                if (nResult == 0) {
                    int r = jObject.getInt("r");
                    errorCode = r;
                    // The group ID is read before r is checked, so a failing reply that lacks g_i
                    // has its server code replaced by -1.
                    lGroupID = optLong(jObject.get("g_i"));
                    if (r == 0) {
                        JSONArray jsonNoticeIDS = jObject.getJSONArray("r_i_l");
                        JSONArray jsonNotices = jObject.getJSONArray("r_d_l");
                        int arLen = jsonNotices.length();
                        for (int ii = 0; ii < arLen; ii++) {
                            ChatEntry element = new ChatEntry();
                            // Each element is turned back into text and parsed again, so an entry
                            // sent either as a nested object or as a string holding JSON yields
                            // the same object.
                            JSONObject jObjectInfoData = new JSONObject(jsonNotices.get(ii).toString());
                            element.setUin(optLong(jObjectInfoData.get("u_u")));
                            // IDs come from a second array matched by index; if r_i_l is shorter
                            // than r_d_l, this throws and the whole reply is reported as -1.
                            element.setId(optLong(jsonNoticeIDS.get(ii)));
                            // Entries whose sender matches mUin are marked as sent by this user;
                            // all others are marked as received.
                            if (element.getUin() == mUin) {
                                element.setMessageType(ChatEntry.MessageType.SEND);
                            } else {
                                element.setMessageType(ChatEntry.MessageType.RECV);
                            }
                            // Notices carry no sequence or time data of their own, so these fields
                            // are set to zero.
                            element.setPreviousSeqId(0L);
                            element.setGroupId(lGroupID);
                            element.setTimestamp(0L);
                            element.setSequenceId(0L);
                            JSONObject jsonMsgObject = new JSONObject(jObjectInfoData.getString("d"));
                            JSONArray jsonContentListArray = jsonMsgObject.getJSONArray("c_l");
                            // Every content item overwrites the text and payload type, so a
                            // message with several items keeps only the last one's values.
                            for (int j = 0; j < jsonContentListArray.length(); j++) {
                                // A content item that is not an object throws ClassCastException
                                // here, which the catch below turns into -1.
                                JSONObject jsonMsgOne = (JSONObject) jsonContentListArray.get(j);
                                element.setText(jsonMsgOne.optString("c"));
                                if (jsonMsgOne.getString("t").equals("txt")) {
                                    element.setPayloadType(ChatEntry.PayloadType.TEXT);
                                    dealAt(jsonMsgOne, element);
                                } else if (jsonMsgOne.getString("t").equals("jpg")) {
                                    element.setPayloadType(ChatEntry.PayloadType.IMAGE);
                                    element.setMd5(jsonMsgOne.getString("f_r_m"));
                                } else if (jsonMsgOne.getString("t").equals("share")) {
                                    JSONObject jsonShareObject =
                                            new JSONObject(jsonMsgOne.getString("o"));
                                    element.setPayloadType(ChatEntry.PayloadType.SHARE);
                                    element.setShareObject(
                                            jsonShareObject.optString("title"),
                                            jsonShareObject.optString("brief"),
                                            jsonShareObject.optString("link"),
                                            "",
                                            jsonShareObject.optString("thumbnail"),
                                            jsonShareObject.optString("f_u"));
                                } else if (jsonMsgOne.getString("t").equals("knowledge")) {
                                    JSONObject jsonShareObject =
                                            new JSONObject(jsonMsgOne.getString("o"));
                                    element.setPayloadType(ChatEntry.PayloadType.KNOWLEDGE_NOTICE);
                                    element.setNoticeObject(
                                            jsonShareObject.optString("title"),
                                            jsonShareObject.optString("brief"),
                                            jsonShareObject.optString("link"),
                                            "",
                                            jsonShareObject.optString("thumbnail"),
                                            jsonShareObject.optString("author"),
                                            jsonShareObject.optString("f_u"));
                                } else {
                                    element.setPayloadType(ChatEntry.PayloadType.UNKNOWN);
                                }
                            }
                            listReturn.add(element);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
                errorCode = -1;
            } finally {
                DataReport.requestEnd(lID, errorCode);
                long lOriginID = getRequestID(lID);
                boolean bNeedRetry = checkRetry(lID, errorCode, 39);
                // Returning from finally skips the listener for this attempt and drops any
                // exception still pending.
                if (bNeedRetry) {
                    return;
                }
                if (mResponseListener != null) {
                    mResponseListener.onGetNotices(lOriginID, errorCode, lGroupID, listReturn);
                }
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private void onCmdGetGroupNoticeList(long lID, int nResult, JSONObject jObject) {
        int errorCode = nResult;
        ArrayList<NoticeDigest> listNoticeList = new ArrayList<NoticeDigest>();
        long lGroup = 0;
        try {
            if (nResult == 0) {
                int r = jObject.getInt("r");
                errorCode = r;
                if (r == 0) {
                    // Here g_i is optional and stays 0 when absent, unlike the notice fetch, where
                    // it is required.
                    if (jObject.has("g_i")) {
                        lGroup = optLong(jObject.get("g_i"));
                    }
                    JSONArray jsonNoticeList = jObject.getJSONArray("r_i_l");
                    JSONArray jsonTimeList = jObject.getJSONArray("r_i_t_l");
                    JSONArray jsonBeginTimeList = jObject.getJSONArray("r_b_t_l");
                    JSONArray jsonEndTimeList = jObject.getJSONArray("r_e_t_l");
                    if (jsonNoticeList != null) {
                        Log.d("SA", "GetNoticeList size:" + jsonNoticeList.length());
                    } else {
                        Log.d("SA", "GetNoticeList size is 0!!!");
                    }
                    // The four arrays are matched by index, with the length taken from r_i_l. Any
                    // shorter array throws and ends with -1, and the entries parsed so far are
                    // still delivered.
                    for (int i = 0; i < jsonNoticeList.length(); i++) {
                        NoticeDigest nd = new NoticeDigest();
                        nd.setRecID(optLong(jsonNoticeList.get(i)));
                        nd.setPublishTime(optLong(jsonTimeList.get(i)));
                        nd.setBeginTime(optLong(jsonBeginTimeList.get(i)));
                        nd.setEndTime(optLong(jsonEndTimeList.get(i)));
                        listNoticeList.add(nd);
                    }
                }
            }
        } catch (JSONException e) {
            FileLog.logError("onHttpResult Key exception: " + e.getLocalizedMessage());
            errorCode = -1;
        } finally {
            DataReport.requestEnd(lID, errorCode);
            long lOriginID = getRequestID(lID);
            boolean bNeedRetry = checkRetry(lID, errorCode, 38);
            if (bNeedRetry) {
                return;
            }
            if (mResponseListener != null) {
                mResponseListener.onGetNoticeList(lOriginID, errorCode, lGroup, listNoticeList);
            }
        }
    }

    private void onCmdPublishGroupNotice(long lID, int nResult, JSONObject jObject) {
        int errorCode = nResult;
        // All four values stay 0 unless the server returned r == 0.
        long lRecID = 0;
        long lPublishTime = 0;
        long lBeginTime = 0;
        long lEndTime = 0;
        try {
            if (nResult == 0) {
                int r = jObject.getInt("r");
                errorCode = r;
                if (r == 0) {
                    lRecID = optLong(jObject.get("r_i"));
                    lPublishTime = optLong(jObject.get("i_t"));
                    lBeginTime = optLong(jObject.get("b_t"));
                    lEndTime = optLong(jObject.get("e_t"));
                }
            }
        } catch (JSONException e) {
            errorCode = -1;
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        } finally {
            DataReport.requestEnd(lID, errorCode);
            long lOriginID = getRequestID(lID);
            boolean bNeedRetry = checkRetry(lID, errorCode, 37);
            if (bNeedRetry) {
                return;
            }
            if (mResponseListener != null) {
                mResponseListener.onPublishNotice(lOriginID, errorCode, lRecID,
                        lPublishTime, lBeginTime, lEndTime);
            }
        }
    }
}
