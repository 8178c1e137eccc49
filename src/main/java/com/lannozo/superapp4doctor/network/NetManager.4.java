package com.lannozo.superapp4doctor.network;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.FeelingInfo;
import com.lannozo.superapp4doctor.data.JoinGroupInfo;
import com.lannozo.superapp4doctor.data.RegistrationConfig;
import com.lannozo.superapp4doctor.data.SearchInfo;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses server replies for the doctor-side commands and hands each result to mResponseListener.
 * Every handler follows the same shape: a non-zero transport result skips parsing, the server's
 * "r" field replaces a zero result, and any parse exception turns the result into -1.
 */
public class NetManager implements HttpAgent.OnHttpAgentListener,
        TcpAgent.OnTcpAgentListener, BaseAgent.OnAgentListener, NetStateReceiver.OnNetStateListener {
    /**
     * May be null. Every handler checks it before calling back.
     */
    private NetManagerResponseHandler mResponseListener;

    private void onCmdUpdateUserGroupName(long lID, final int nResult, final JSONObject content) {
        // After this point nRet is the transport result until "r" is read. A non-zero value here
        // means the server reply was never parsed.
        int nRet = nResult; // 无服务器应答错误码
        long lOriginID = 0;

        List<JoinGroupInfo> listInfo = new ArrayList<JoinGroupInfo>();

        // Skipping parsing on a transport error is required, because content may hold no usable
        // reply in that case.
        if (nRet == 0) {
            try {
                nRet = content.getInt("r");
            } catch (Exception e) {
                e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
                nRet = -1;
            } finally {
                DataReport.requestEnd(lID, nRet);
                // The listener receives the ID returned by getRequestID, not lID itself, so
                // callers match replies against that value.
                lOriginID = getRequestID(lID);

                // a retried request ends here without reporting to the listener
                if (checkRetry(lID, nRet, 83)) {
                    return;
                }

                // When no listener is set, the reply is reported and then dropped.
                if (mResponseListener != null) {
                    mResponseListener.onUpdateUserGroupName(lOriginID, nRet);
                }
            }
        } else {
            DataReport.requestEnd(lID, nRet);
            lOriginID = getRequestID(lID);

            // This branch must pass the same command number to checkRetry as the finally block
            // above. Otherwise the transport-error path and the parse path would retry
            // differently.
            if (!checkRetry(lID, nRet, 83) && mResponseListener != null) {
                mResponseListener.onUpdateUserGroupName(lOriginID, nRet);
            }
        }
    }

    private void onCmdQueryJoinGroupRequest(long lID, final int nResult, final JSONObject content) {
        int nRet = nResult; // 无服务器应答错误码
        long lOriginID = 0;

        List<JoinGroupInfo> listInfo = new ArrayList<JoinGroupInfo>();

        // listInfo is created before the branch, so an error reply still passes a non-null empty
        // list to the listener.
        if (nRet == 0) {
            try {

                nRet = content.getInt("r");

                // These are parallel arrays matched by position, and the loop length comes from
                // g_i_l alone. If any other array is shorter, get(i) throws, and the result
                // becomes -1 with the entries built so far.
                if (nRet == 0) {
                    JSONArray u_u_l = content.getJSONArray("u_u_l");
                    JSONArray g_i_l = content.getJSONArray("g_i_l");
                    JSONArray o_i_l = content.getJSONArray("o_i_l");
                    JSONArray o_s_l = content.getJSONArray("o_s_l");
                    JSONArray o_l = content.getJSONArray("o_l");
                    JSONArray o_s_t_l = content.getJSONArray("o_s_t_l");
                    JSONArray o_s_o_l = content.getJSONArray("o_s_o_l");
                    JSONArray r_o_l = content.getJSONArray("r_o_l");
                    JSONArray t_l = content.getJSONArray("t_l");

                    for(int i=0;i<g_i_l.length();i++){
                        JoinGroupInfo joinGroupInfo=new JoinGroupInfo();
                        joinGroupInfo.setUin(optLong(u_u_l.get(i)));
                        joinGroupInfo.setGroupID(optLong(g_i_l.get(i)));
                        joinGroupInfo.setObjectID(optLong(o_i_l.get(i)));
                        joinGroupInfo.setStatus(o_s_l.getInt(i));
                        joinGroupInfo.setRequestTime(optLong(t_l.get(i)));
                        JSONObject jsonObject=r_o_l.getJSONObject(i);
                        if(jsonObject!=null) {
                            joinGroupInfo.setRequestText(jsonObject.optString("c"));
                        }
                        JSONObject jsonObject1=o_s_o_l.getJSONObject(i);
                        if(jsonObject1!=null){
                            joinGroupInfo.setDisposeText(jsonObject1.optString("c"));
                        }
                        joinGroupInfo.setRequestTime(optLong(t_l.get(i)));
                        joinGroupInfo.setOperator(optLong(o_l.get(i)));
                        joinGroupInfo.setDisposeTime(optLong(o_s_t_l.get(i)));
                        listInfo.add(joinGroupInfo);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
                nRet = -1;
            } finally {
                DataReport.requestEnd(lID, nRet);
                lOriginID = getRequestID(lID);

                // Entries parsed before an exception stay in listInfo. With no retry, the listener
                // then gets -1 together with a partial list rather than an empty one.
                if (checkRetry(lID, nRet, 81)) {
                    return;
                }

                if (mResponseListener != null) {
                    mResponseListener.onQueryJoinGroupRequest(lOriginID, nRet, listInfo);
                }
            }
        } else {
            DataReport.requestEnd(lID, nRet);
            lOriginID = getRequestID(lID);

            if (!checkRetry(lID, nRet, 81) && mResponseListener != null) {
                mResponseListener.onQueryJoinGroupRequest(lOriginID, nRet, listInfo);
            }
        }
    }

    private void onCmdQueryRegistrationConfigure(long lID, final int nResult, final JSONObject content) {
        int nRet = nResult; // 无服务器应答错误码
        long lOriginID = 0;

        List<RegistrationConfig> listInfo = new ArrayList<RegistrationConfig>();

        if (nRet == 0) {
            try {
                // Each config entry needs d, t, j_n, r_m and r_n. A missing key throws and turns
                // the whole reply into -1.
                nRet = content.getInt("r");

                if (nRet == 0) {
                    JSONArray c_l = content.getJSONArray("c_l");
                    for (int i = 0; i < c_l.length(); ++i) {
                        RegistrationConfig info=new RegistrationConfig();
                        JSONObject c=c_l.getJSONObject(i);
                        info.setDate(c.getString("d"));
                        info.setDateType(c.getInt("t"));
                        info.setJHNum(c.getInt("j_n"));
                        info.setRequestMax(c.getInt("r_m"));
                        info.setRequestNum(c.getInt("r_n"));
                        info.setRequestBegin((optLong(c.get("rq_b"))));
                        info.setRequestEnd(optLong(c.get("rq_e")));
                        info.setResponseEnd(optLong(c.get("rp_e")));
                        listInfo.add(info);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
                nRet = -1;
            } finally {
                DataReport.requestEnd(lID, nRet);
                lOriginID = getRequestID(lID);

                if (checkRetry(lID, nRet, 78)) {
                    return;
                }

                if (mResponseListener != null) {
                    mResponseListener.onQueryRegistrationConfigure(lOriginID, nRet, listInfo);
                }
            }
        } else {
            DataReport.requestEnd(lID, nRet);
            lOriginID = getRequestID(lID);

            if (!checkRetry(lID, nRet, 78) && mResponseListener != null) {
                mResponseListener.onQueryRegistrationConfigure(lOriginID, nRet, listInfo);
            }
        }
    }

    private void onCmdJoinGroupVerify(long lID, final int nResult, final JSONObject content) {
        int nRet = nResult; // 无服务器应答错误码
        long lOriginID = 0;

        if (nRet == 0) {
            try {
                // Only "r" is read. A reply missing it counts as a parse failure with result -1.
                nRet = content.getInt("r");
            } catch (Exception e) {
                e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
                nRet = -1;
            } finally {
                DataReport.requestEnd(lID, nRet);
                lOriginID = getRequestID(lID);

                if (checkRetry(lID, nRet, 77)) {
                    return;
                }

                if (mResponseListener != null) {
                    mResponseListener.onJoinGroupVerify(lOriginID, nRet);
                }
            }
        } else {
            DataReport.requestEnd(lID, nRet);
            lOriginID = getRequestID(lID);

            if (!checkRetry(lID, nRet, 77) && mResponseListener != null) {
                mResponseListener.onJoinGroupVerify(lOriginID, nRet);
            }
        }
    }

    private void onCmdSubmitJoinGroupVerify(long lID, final int nResult, final JSONObject content) {
        int nRet = nResult; // 无服务器应答错误码
        long lOriginID = 0;

        // Both values stay 0 unless the server returned r == 0 and both fields parsed. The
        // listener therefore gets zeros on every failure.
        long t=0;
        long o_i=0;

        if (nRet == 0) {
            try {
                nRet = content.getInt("r");
                if(nRet==0) {
                    t = optLong(content.get("t"));
                    o_i = optLong(content.get("o_i"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
                nRet = -1;
            } finally {
                DataReport.requestEnd(lID, nRet);
                lOriginID = getRequestID(lID);

                if (checkRetry(lID, nRet, 79)) {
                    return;
                }

                if (mResponseListener != null) {
                    // The arguments are passed as o_i then t, the reverse of the order they are
                    // read in.
                    mResponseListener.onSubmitJoinGroupVerify(lOriginID, nRet,o_i,t);
                }
            }
        } else {
            DataReport.requestEnd(lID, nRet);
            lOriginID = getRequestID(lID);

            if (!checkRetry(lID, nRet, 79) && mResponseListener != null) {
                mResponseListener.onSubmitJoinGroupVerify(lOriginID, nRet,o_i,t);
            }
        }
    }

    private void onCmdDisposeJoinGroupRequest(long lID, final int nResult, final JSONObject content) {
        int nRet = nResult; // 无服务器应答错误码
        long lOriginID = 0;

        if (nRet == 0) {
            try {
                nRet = content.getInt("r");
            } catch (Exception e) {
                e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
                nRet = -1;
            } finally {
                DataReport.requestEnd(lID, nRet);
                lOriginID = getRequestID(lID);

                if (checkRetry(lID, nRet, 80)) {
                    return;
                }

                if (mResponseListener != null) {
                    mResponseListener.onDisposeJoinGroupRequest(lOriginID, nRet);
                }
            }
        } else {
            DataReport.requestEnd(lID, nRet);
            lOriginID = getRequestID(lID);

            if (!checkRetry(lID, nRet, 80) && mResponseListener != null) {
                mResponseListener.onDisposeJoinGroupRequest(lOriginID, nRet);
            }
        }
    }

    private void onCmdSearchUser(long lID, final int nResult, final JSONObject content) {
        int nRet = nResult; // 无服务器应答错误码
        long lOriginID = 0;

        List<SearchInfo> listSearchInfo = new ArrayList<SearchInfo>();


        if (nRet == 0) {
            try {
                nRet = content.getInt("r");

                if (nRet == 0) {
                    // A successful reply without "d" is valid and delivers an empty list with
                    // result 0.
                    if (content.has("d")) {
                        JSONArray datas = content.getJSONArray("d");
                        for (int i = 0; i < datas.length(); ++i) {
                            JSONObject data = datas.getJSONObject(i);
                            SearchInfo info = new SearchInfo();
                            info.setUin(optLong(data.get("u_u")));
                            info.setSearchType(data.getInt("t"));
                            info.setUserType(data.getInt("f"));
                            listSearchInfo.add(info);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
                nRet = -1;
            } finally {
                DataReport.requestEnd(lID, nRet);
                lOriginID = getRequestID(lID);

                if (checkRetry(lID, nRet, 76)) {
                    return;
                }

                if (mResponseListener != null) {
                    mResponseListener.onSearchUser(lOriginID, nRet, listSearchInfo);
                }
            }
        } else {
            DataReport.requestEnd(lID, nRet);
            lOriginID = getRequestID(lID);

            if (!checkRetry(lID, nRet, 76) && mResponseListener != null) {
                mResponseListener.onSearchUser(lOriginID, nRet, listSearchInfo);
            }
        }
    }

    private void onCmdIsUserInGroup(long lID, final int nResult, final JSONObject content) {
        int nRet = nResult; // 无服务器应答错误码
        long lOriginID = 0;
        boolean bInGroup = false;

        if (nRet == 0) {
            try {
                nRet = content.getInt("r");
                if(nRet==0){
                    // Only a positive i_i counts as membership, so zero or negative means not in
                    // the group. On any failure bInGroup stays false.
                    bInGroup=content.getInt("i_i")>0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
                nRet = -1;
            } finally {
                DataReport.requestEnd(lID, nRet);
                lOriginID = getRequestID(lID);

                if (checkRetry(lID, nRet, 75)) {
                    return;
                }

                if (mResponseListener != null) {
                    mResponseListener.onIsUserInGroup(lOriginID, nRet, bInGroup);
                }
            }
        } else {
            DataReport.requestEnd(lID, nRet);
            lOriginID = getRequestID(lID);

            if (!checkRetry(lID, nRet, 75) && mResponseListener != null) {
                mResponseListener.onIsUserInGroup(lOriginID, nRet, bInGroup);
            }
        }
    }

    private void onCmdQueryFeelingByDoctor(long lID, final int nResult, final JSONObject content) {
        int nRet = nResult; // 无服务器应答错误码
        long lOriginID = 0;

        List<FeelingInfo> list=new ArrayList<FeelingInfo>();

        if (nRet == 0) {
            try {
                nRet = content.getInt("r");

                if (nRet == 0) {
                    JSONArray u_u_l=content.getJSONArray("u_u_l");
                    JSONArray f_l=content.getJSONArray("f_l");
                    JSONArray d_l=content.getJSONArray("d_l");
                    JSONArray t_l=content.getJSONArray("t_l");

                    // u_u_l holds one user per index, while f_l, d_l and t_l hold one inner array
                    // per user. For example, u_u_l of length 2 with f_l [[3,1],[2]] yields three
                    // FeelingInfo entries, two for the first user.
                    for(int i=0;i<u_u_l.length();i++) {
                        JSONArray jf_i=f_l.getJSONArray(i);

                        // The inner count comes from f_l only. d_l[i] and t_l[i] must be at least
                        // as long, or the lookup throws and the whole reply reports -1.
                        for(int j=0;j<jf_i.length();j++) {
                            FeelingInfo info=new FeelingInfo();
                            info.setUin(optLong(u_u_l.get(i)));
                            info.setFeeling(f_l.getJSONArray(i).getInt(j));
                            info.setDoctorUin(optLong(d_l.getJSONArray(i).get(j)));
                            info.setTime(optLong(t_l.getJSONArray(i).get(j)));
                            info.setmNormalDayTime(CommonMethod.nomalyDayTime(info.getTime(),false));
                            info.setmNormalMonthTime(CommonMethod.nomalyMonthTime(info.getTime(),false));
                            list.add(info);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
                nRet = -1;
            } finally {
                DataReport.requestEnd(lID, nRet);
                lOriginID = getRequestID(lID);

                // As with the other list replies, a failure partway through the loops still
                // delivers the entries added before it, together with -1.
                if (checkRetry(lID, nRet, 74)) {
                    return;
                }

                if (mResponseListener != null) {
                    mResponseListener.onQueryFeeling(lOriginID, nRet,list);
                }
            }
        } else {
            DataReport.requestEnd(lID, nRet);
            lOriginID = getRequestID(lID);

            if (!checkRetry(lID, nRet, 74) && mResponseListener != null) {
                mResponseListener.onQueryFeeling(lOriginID, nRet,list);
            }
        }
    }

    private void onCmdAddConfigure(long lID, final int nResult, final JSONObject content) {
        int nRet = nResult; // 无服务器应答错误码
        long lOriginID = 0;

        // All three stay 0 on failure or a non-zero "r".
        long v=0;
        long i_t=0;
        long u_t=0;

        if (nRet == 0) {
            try {
                nRet = content.getInt("r");
                if(nRet == 0) {
                    v = optLong(content.get("v"));
                    i_t = optLong(content.get("i_t"));
                    u_t = optLong(content.get("u_t"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
                nRet = -1;
            } finally {
                DataReport.requestEnd(lID, nRet);
                lOriginID = getRequestID(lID);

                if (checkRetry(lID, nRet, 68)) {
                    return;
                }

                if (mResponseListener != null) {
                    // The argument order is i_t, u_t, v, which differs from the order the fields
                    // are read in.
                    mResponseListener.onAddConfigure(lOriginID, nRet,i_t,u_t,v);
                }
            }
        } else {
            DataReport.requestEnd(lID, nRet);
            lOriginID = getRequestID(lID);

            if (!checkRetry(lID, nRet, 68) && mResponseListener != null) {
                mResponseListener.onAddConfigure(lOriginID, nRet,i_t,u_t,v);
            }
        }
    }
}
