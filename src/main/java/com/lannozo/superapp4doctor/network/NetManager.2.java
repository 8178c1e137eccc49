package com.lannozo.superapp4doctor.network;

import android.util.Log;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.FileItem;
import com.lannozo.superapp4doctor.data.LastSequenceInfo;
import com.lannozo.superapp4doctor.data.RegistrationComment;
import com.lannozo.superapp4doctor.data.RegistrationInfo;
import com.lannozo.superapp4doctor.data.RegistrationPatientInfo;
import com.lannozo.superapp4doctor.data.UpdateTimeStamp;
import com.lannozo.superapp4doctor.data.UserAddress;
import com.lannozo.superapp4doctor.data.UserCompany;
import com.lannozo.superapp4doctor.data.UserInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends each request through the HTTP or TCP agent and returns a request ID. Every send method has
 * the same shape. checkEnvironment() must return 0; any other value is handed back unchanged, and
 * nothing is then sent, registered or reported. After a passing check, the agent's ID is stored
 * with addRequestMap and passed to DataReport.requestStart under the same numeric request type.
 */
public class NetManager implements
        HttpAgent.OnHttpAgentListener,
        TcpAgent.OnTcpAgentListener,
        BaseAgent.OnAgentListener,
        NetStateReceiver.OnNetStateListener {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Either agent may be null. Each call checks for null first, so with no agent lID stays 0, and
     * that 0 is still registered, reported and returned.
     */
    private TcpAgent mTcpAgent = null;
    private HttpAgent mHttpAgent = null;
    // 网络请求方式，2 为 Http，其他走 Tcp
    private int mMode;
    /**
     * Starts at 0. exitGroup(long) sends this value as the only member to remove.
     */
    private long mUin = 0;

    //查询评论
    public long queryComment(long lPublisher, int nType, int nBegin, int nMaxNum, int nSortType, List<Integer> listStatus) {
        long lID = checkEnvironment();
        if(lID == 0) {
            if(mHttpAgent != null) {
                lID = mHttpAgent.queryComment(lPublisher, nType, nBegin, nMaxNum, nSortType, listStatus);
            }
            // The recorded arguments put nSortType ahead of nType, which is not the order in the
            // call.
            addRequestMap(lID, 62, 2, lPublisher, nSortType, nType, nBegin, nMaxNum, listStatus);

            DataReport.requestStart(lID, 62, "b_c_c_g_b_p_t");
        }

        return lID;
    }
    //根据对象列表查询评论
    public long queryComment(List<String> listObjects, long lPublisher, String strKey, int nBegin, int nMaxNum, int nSortType, List<Integer> listStatus) {
        long lID = checkEnvironment();
        if(lID == 0) {
            if(mHttpAgent != null) {
                lID = mHttpAgent.queryComment(listObjects, lPublisher, strKey, nBegin, nMaxNum, nSortType, listStatus);
            }
            // Uses the same request type 62 and report key as the other overload. Only the
            // recorded argument list differs, in both length and order.
            addRequestMap(lID, 62, 2, lPublisher, nSortType, strKey, nBegin, nMaxNum, listObjects, listStatus);

            DataReport.requestStart(lID, 62, "b_c_c_g_b_p_t");
        }

        return lID;
    }
    // 修改用户工作信息
    public long changeUserCompany(long lUin, UserCompany info) {
        long lID = checkEnvironment();
        // A failed check is logged as a warning and returned early here. The result is the same as
        // in the other methods, which return without logging.
        if(lID != 0) {
            FileLog.logWarn("checkEnvironment error:" + lID);
            return lID;
        }
        //获取用户流水ID，调用Http或Tcp接口
        if (mMode == 2) {
            if (mHttpAgent != null) {
                lID = mHttpAgent.changeUserCompany(lUin, info);
            }
        } else {
            if (mTcpAgent != null) {
                lID = mTcpAgent.changeUserCompany(lUin, info);
            }
        }
        // Flag 0 is recorded whichever agent sent the request, as in every method routed by mMode.
        // The HTTP-only methods pass 2 instead.
        addRequestMap(lID, 41, 0, lUin, info);

        DataReport.requestStart(lID, 41, "c_u_i_c");

        return lID;
    }

    /*医师报到*/
    public long uploadRegistrationFile(FileItem fileItem) {
        // HTTP only: this is sent over HTTP whatever mMode is, and recorded with flag 2.
        long lID = checkEnvironment();
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mHttpAgent != null) {
                lID = mHttpAgent.uploadRegistrationFile(fileItem);
            }

            addRequestMap(lID, 44, 2, fileItem);

            DataReport.requestStart(lID, 44, "b_j_f_u");
        }

        return lID;
    }
    //下载文件
    public long downloadRegistrationFile(long lUin, String strMd5) {
        long lID = checkEnvironment();
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mHttpAgent != null) {
                lID = mHttpAgent.downloadRegistrationFile(lUin, strMd5);
            }

            addRequestMap(lID, 47, 2, lUin, strMd5);

            DataReport.requestStart(lID, 47, "b_j_f_d");
        }

        return lID;
    }
    //上传评价消息
    public long submitRegistrationComment(long lRegisterID, RegistrationComment comment) {
        long lID = checkEnvironment();
        if (lID == 0) {
            if (mHttpAgent != null) {
                lID = mHttpAgent.submitRegistrationComment(lRegisterID, comment);
            }

            addRequestMap(lID, 57, 2, lRegisterID, comment);

            DataReport.requestStart(lID, 57, "b_j_o_o_c");
        }

        return lID;
    }
    //修改挂号状态
    public long changeRegistrationStatus(RegistrationInfo registrationInfo) {
        long lID = checkEnvironment();
        if (lID == 0) {
            if (mHttpAgent != null) {
                lID = mHttpAgent.changeRegistrationStatus(registrationInfo);
            }

            addRequestMap(lID, 86, 2, registrationInfo);

            DataReport.requestStart(lID, 86, "b_j_o_o");
        }

        return lID;
    }
    //根据医生UIN查询挂号
    public long queryDoctorRegistration(long nDoctorUin) {
        long lID = checkEnvironment();
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mHttpAgent != null) {
                lID = mHttpAgent.queryDoctorRegistration(nDoctorUin);
            }

            addRequestMap(lID, 46, 2, nDoctorUin);

            DataReport.requestStart(lID, 46, "b_j_r_q");
        }

        return lID;
    }

    //根据病人UIN查询挂号信息
    public long queryPatientRegistration(long nPatientUin) {
        long lID = checkEnvironment();
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mHttpAgent != null) {
                lID = mHttpAgent.queryPatientRegistration(nPatientUin);
            }

            addRequestMap(lID, 51, 2, nPatientUin);

            DataReport.requestStart(lID, 51, "b_j_r_q_b_p");
        }

        return lID;
    }

    //根据挂号信息查询病历
    public long queryRegistrationPatientInfo(long lPatientUin) {
        long lID = checkEnvironment();
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mHttpAgent != null) {
                lID = mHttpAgent.queryRegistrationPatientInfo(lPatientUin);
            }

            addRequestMap(lID, 52, 2, lPatientUin);

            DataReport.requestStart(lID, 52, "b_j_p_i_q");
        }

        return lID;
    }
    //根据挂号信息查询医生
    public long queryRegistrationDoctorInfo(long nDoctorUin) {
        long lID = checkEnvironment();
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mHttpAgent != null) {
                lID = mHttpAgent.queryRegistrationDoctorInfo(nDoctorUin);
            }

            addRequestMap(lID, 53, 2, nDoctorUin);

            DataReport.requestStart(lID, 53, "b_j_d_i_q");
        }

        return lID;
    }
    //根据挂号信息查询疾病
    public long queryRegistrationDiseaseInfo(long nDiseaseID) {
        long lID = checkEnvironment();
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mHttpAgent != null) {
                lID = mHttpAgent.queryRegistrationDiseaseInfo(nDiseaseID);
            }

            addRequestMap(lID, 54, 2, nDiseaseID);

            DataReport.requestStart(lID, 54, "b_j_i_i_q");
        }

        return lID;
    }

    /*病历修改*/
    //修改病人病历基础信息
    public long updateRegistrationPatientBaseInfo(long lPatientUin, RegistrationPatientInfo patientInfo) {
        long lID = checkEnvironment();
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mHttpAgent != null) {
                lID = mHttpAgent.updateRegistrationPatientBaseInfo(lPatientUin, patientInfo);
            }

            addRequestMap(lID, 55, 2, lPatientUin, patientInfo);

            DataReport.requestStart(lID, 55, "b_j_p_i_u_b_i");
        }
        return lID;
    }
    //修改病人病历疾病列表信息
    public long updateRegistrationPatientDiseaseInfo(long lPatientUin, RegistrationPatientInfo patientInfo) {
        long lID = checkEnvironment();
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mHttpAgent != null) {
                lID = mHttpAgent.updateRegistrationPatientDiseaseInfo(lPatientUin, patientInfo);
            }

            addRequestMap(lID, 56, 2, lPatientUin, patientInfo);

            DataReport.requestStart(lID, 56, "b_j_p_i_u_i_l");
        }
        return lID;
    }
    // 修改用户联系信息
    public long changeUserAddress(long nUin, UserAddress info) {
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == 2) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.changeUserAddress(nUin, info);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.changeUserAddress(nUin, info);
                }
            }
            addRequestMap(lID, 42, 0, nUin, info);

            DataReport.requestStart(lID, 42, "c_u_i_a");
        }

        return lID;
    }

    // 修改用户基础信息
    public long changeUserInfo(long nUin, UserInfo info) {
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == 2) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.changeUserInfo(nUin, info);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.changeUserInfo(nUin, info);
                }
            }
            addRequestMap(lID, 40, 0, nUin, info);

            DataReport.requestStart(lID, 40, "c_u_i_i");
        }

        return lID;
    }

    /**
     * Group notice publish, routed by mMode, request type 37. All four arguments are recorded in
     * call order.
     */
    public long publishNotice(long lGroupID, long lPubTime, long lLifeSpan, ChatEntry entry) {
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == 2) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.publishNotice(lGroupID, lPubTime, lLifeSpan, entry);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.publishNotice(lGroupID, lPubTime, lLifeSpan, entry);
                }
            }
            addRequestMap(lID, 37, 0, lGroupID, lPubTime, lLifeSpan, entry);

            DataReport.requestStart(lID, 37, "p_g_n");
        }

        return lID;
    }

    /**
     * Lists the notices of a group from lPubTimeBegin onward, at most nMaxRows, under request type
     * 38.
     */
    public long getNoticeList(long lGroupID, long lPubTimeBegin, int nMaxRows) {
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == 2) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.getNoticeList(lGroupID, lPubTimeBegin, nMaxRows);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.getNoticeList(lGroupID, lPubTimeBegin, nMaxRows);
                }
            }
            addRequestMap(lID, 38, 0, lGroupID, lPubTimeBegin, nMaxRows);

            DataReport.requestStart(lID, 38, "g_g_n_i_l");
        }

        return lID;
    }

    /**
     * Fetches the notices given by record ID for one group, under request type 39. The list is
     * passed and recorded as given.
     */
    public long getNotices(long lGroupID, List<Long> listRecIDs) {
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == 2) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.getNotices(lGroupID, listRecIDs);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.getNotices(lGroupID, listRecIDs);
                }
            }
            addRequestMap(lID, 39, 0, lGroupID, listRecIDs);

            DataReport.requestStart(lID, 39, "g_g_n_r_l");
        }

        return lID;
    }

    // 获取跟本用户相关的还有哪些用户信息有更新
    public long getUserMessageUpdate() {
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == 2) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.getUserMessageUpdate();
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.getUserMessageUpdate();
                }
            }

            addRequestMap(lID, 31, 0);

            DataReport.requestStart(lID, 31, "g_u_l_i");
        }

        return lID;
    }

    // 获取与某个用户相关的用户信息有无更新并返回相关内容
    public long getUserInfoUpdate(List<UpdateTimeStamp> listTimeStamp) {
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == 2) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.getUserInfoUpdate(listTimeStamp);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.getUserInfoUpdate(listTimeStamp);
                }
            }

            addRequestMap(lID, 43, 0, listTimeStamp);

            DataReport.requestStart(lID, 43, "g_u_i_b_u");
        }

        return lID;
    }

    // 设置本用户跟群、好友的消息更新记录
    public long setUserMessageUpdate(List<LastSequenceInfo> listGroup, List<LastSequenceInfo> listUser) {

        // Logging runs before checkEnvironment, so the entries are logged even when the request is
        // then refused. Only listGroup is logged, and a null list is skipped.
        if (listGroup != null) {
            for (LastSequenceInfo info : listGroup) {
                Log.d(TAG, "setUserMessageUpdate, id=" + info.getID() + " LastSequence=" + info.getLastSequence() + " ReadSequence=" + info.getReadSequence());
            }
        }

        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == 2) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.setUserMessageUpdate(listGroup, listUser);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.setUserMessageUpdate(listGroup, listUser);
                }
            }

            addRequestMap(lID, 36, 0, listGroup, listUser);

            DataReport.requestStart(lID, 36, "s_u_l_i");
        }

        return lID;
    }

    // 群改名
    public long updateGroupName(long lGroupID, String strGroupName) {
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == 2) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.updateGroupName(lGroupID, strGroupName);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.updateGroupName(lGroupID, strGroupName);
                }
            }
            addRequestMap(lID, 32, 0, lGroupID, strGroupName);

            DataReport.requestStart(lID, 32, "c_g_n");
        }

        return lID;
    }

    //获取群名称
    public long getGroupsName(List<Long> listGroups) {
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == 2) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.getGroupsName(listGroups);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.getGroupsName(listGroups);
                }
            }

            addRequestMap(lID, 24, 0, listGroups);

            DataReport.requestStart(lID, 24, "g_g_n");
        }

        return lID;
    }

    // 某人是否在群中
    public long isUserInGroup(long lUin, long lGroupID) {
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == 2) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.isUserInGroup(lUin, lGroupID);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.isUserInGroup(lUin, lGroupID);
                }
            }
            addRequestMap(lID, 75, 0, lUin, lGroupID);

            DataReport.requestStart(lID, 75, "i_u_i_g");
        }

        return lID;
    }

    // 从群退出信息
    public long exitGroup(long lGroupID) {
        // Builds a one-element list from mUin, so this form only ever removes the current user.
        List<Long> listUins = new ArrayList<Long>();
        listUins.add(mUin);
        return exitGroup(lGroupID, listUins);
    }

    // 从群退出信息
    public long exitGroup(long lGroupID, List<Long> listUins) {
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == 2) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.exitGroup(lGroupID, listUins);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.exitGroup(lGroupID, listUins);
                }
            }
            addRequestMap(lID, 14, 0, lGroupID, listUins);

            DataReport.requestStart(lID, 14, "g_o_e");
        }

        return lID;
    }

    // 修改用户信息
    public long updateUserName(long lUin, String strUserName, int nAge, int nSex) {
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == 2) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.updateUserName(lUin, strUserName, nAge, nSex);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.updateUserName(lUin, strUserName, nAge, nSex);
                }
            }
            addRequestMap(lID, 19, 0, lUin, strUserName, nAge, nSex);

            DataReport.requestStart(lID, 19, "c_u_n");
        }

        return lID;
    }

    /**
     * The icon file always goes over HTTP, even when mMode selects TCP, and is recorded with flag
     * 2.
     */
    public long updateUserIcon(long lUin, String strFile) {
        long lID = checkEnvironment();
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mHttpAgent != null) {
                lID = mHttpAgent.updateUserIcon(lUin, strFile);
            }
            addRequestMap(lID, 20, 2, lUin, strFile);

            DataReport.requestStart(lID, 20, "c_u_i");
        }

        return lID;
    }

    // 发送群消息
    public long sendMessage(long lGroupID, ChatEntry entry) {
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == 2) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.sendMessage(lGroupID, entry);
                }
            } else {
                //调用Tcp接口，并返回流水ID
                if (mTcpAgent != null) {
                    lID = mTcpAgent.sendMessage(lGroupID, entry);
                }
                //发送的消息发送失败，调用Http接口
                if (lID == -1L) {
                    if (mHttpAgent != null) {
                        lID = mHttpAgent.sendMessage(lGroupID, entry);
                    }
                }
            }
            addRequestMap(lID, 3, 0, lGroupID, entry);

            DataReport.requestStart(lID, 3, "p_g_m");
        }

        return lID;
    }

    // 点对点收发信息
    public long sendMessage(long lSrcUin, long lDstUin, ChatEntry entry) {
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == 2) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.sendMessage(lSrcUin, lDstUin, entry);
                }
            } else {
                // Unlike the group send, a TCP failure here is not retried over HTTP; the TCP
                // agent's result is returned as is.
                if (mTcpAgent != null) {
                    lID = mTcpAgent.sendMessage(lSrcUin, lDstUin, entry);
                }
            }
            addRequestMap(lID, 15, 0, lSrcUin, lDstUin, entry);

            DataReport.requestStart(lID, 15, "p_o_m");
        }

        return lID;
    }

    // 收取群消息
    public long getMessageList(long lGroupID, int nMaxRows, boolean bAfter,
                               boolean bReal, long lSeqBegin, long lSeqEnd) {
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == 2) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.getMessageList(lGroupID, nMaxRows, bAfter, bReal, lSeqBegin, lSeqEnd);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.getMessageList(lGroupID, nMaxRows, bAfter, bReal, lSeqBegin, lSeqEnd);
                }
            }
            addRequestMap(lID, 7, 0, lGroupID, nMaxRows, bAfter, bReal, lSeqBegin, lSeqEnd);

            DataReport.requestStart(lID, 7, "g_g_m_i_l");
        }

        return lID;
    }
}
