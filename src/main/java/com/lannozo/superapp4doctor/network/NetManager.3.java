package com.lannozo.superapp4doctor.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.GroupMember;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetManager
    implements HttpAgent.OnHttpAgentListener,
        TcpAgent.OnTcpAgentListener,
        BaseAgent.OnAgentListener,
        NetStateReceiver.OnNetStateListener {

  private final String TAG = this.getClass().getSimpleName();

  private NetManagerNotifyHandler mNotifyListener;
  private NetManagerResponseHandler mResponseListener;

  // 2: requests go over HTTP, otherwise over TCP
  private int mMode;
  /**
   * Starts false, so the first request always polls ConnectivityManager.
   */
  private boolean mNetworkOK;
  private TcpAgent mTcpAgent = null;
  private HttpAgent mHttpAgent = null;
  private Context mContext = null;

  /**
   * The result is -2 when there is no network, otherwise the ID from the chosen agent. mMode == 2
   * sends the request over HTTP, and any other value sends it over TCP.
   */
  public long getMessageList(
      long srcID,
      long dstID,
      int nMaxRows,
      boolean bAfter,
      long seqBegin,
      long seqEnd) {
    long lID = 0;
    // checkEnvironment() leaves lID at 0 on success. If the agent for the current mode is null,
    // the returned ID stays 0 and is still recorded and reported below.
    if ((lID = checkEnvironment()) == 0) {
      if (mMode == 2) {
        if (mHttpAgent != null) {
          lID = mHttpAgent.getMessageList(srcID, dstID, nMaxRows, bAfter, seqBegin, seqEnd);
        }
      } else {
        if (mTcpAgent != null) {
          lID = mTcpAgent.getMessageList(srcID, dstID, nMaxRows, bAfter, seqBegin, seqEnd);
        }
      }
      // The values stored here come back from getRequestParam() when the response arrives.
      // Response handlers read them by position, so changing their order or types changes what the
      // handlers see.
      addRequestMap(
          lID,
          16,
          0,
          srcID,
          dstID,
          seqBegin,
          seqEnd,
          nMaxRows,
          bAfter);
      DataReport.requestStart(lID, 16, "g_o_m_i_l");
    }
    return lID;
  }

  public long getMessages(
      long groupID,
      List<Long> seqenceList,
      List<Long> timeList,
      Map<Long, Long> reSendMap) {
    long lID = 0;
    if ((lID = checkEnvironment()) == 0) {
      if (mMode == 2) {
        if (mHttpAgent != null) {
          lID = mHttpAgent.getMessages(groupID, seqenceList, timeList);
        }
      } else {
        if (mTcpAgent != null) {
          lID = mTcpAgent.getMessages(groupID, seqenceList, timeList);
        }
      }
      addRequestMap(lID, 5, 0, groupID, seqenceList, timeList, reSendMap);
      DataReport.requestStart(lID, 5, "g_g_m_r_l");
    }

    return lID;
  }

  public long getMessages(
      long srcUin,
      long dstUin,
      List<Long> sequenceList,
      List<Long> timeList,
      Map<Long, Long> reSendMap) {
    long lID = 0;
    if ((lID = checkEnvironment()) == 0) {
      if (mMode == 2) {
        if (mHttpAgent != null) {
          lID = mHttpAgent.getMessages(srcUin, dstUin, sequenceList, timeList);
        }
      } else {
        if (mTcpAgent != null) {
          lID = mTcpAgent.getMessages(srcUin, dstUin, sequenceList, timeList);
        }
      }

      addRequestMap(lID, 4, 0, srcUin, dstUin, sequenceList, timeList, reSendMap);
      DataReport.requestStart(lID, 4, "g_o_m_r_l");
    }

    return lID;
  }


  /**
   * File requests always go through the HTTP agent, whatever mMode is.
   */
  public long getFiles(long groupID, String md5) {
    long id = 0;
    if ((id = checkEnvironment()) == 0) {
      if (mHttpAgent != null) {
        id = mHttpAgent.getFiles(groupID, md5);
      }
      addRequestMap(id, 17, 2, groupID, md5);
      DataReport.requestStart(id, 17, "g_g_f_r_l");
    }

    return id;
  }

  public long getFiles(long uin, long senderUin, String md5s) {
    long id = 0;
    if ((id = checkEnvironment()) == 0) {
      if (mHttpAgent != null) {
        id = mHttpAgent.getFiles(uin, senderUin, md5s);
      }
      addRequestMap(id, 35, 2, uin, senderUin, md5s);
      DataReport.requestStart(id, 35, "g_o_f_r_l");
    }
    return id;
  }

  public long getUserGroupsList(boolean bIncludeExit) {
    long lID = 0;
    if ((lID = checkEnvironment()) == 0) {
      if (mMode == 2) {
        if (mHttpAgent != null) {
          lID = mHttpAgent.getUserGroupsList(bIncludeExit);
        }
      } else {
        if (mTcpAgent != null) {
          lID = mTcpAgent.getUserGroupsList(bIncludeExit);
        }
      }

      addRequestMap(lID, 12, 0, bIncludeExit);
      DataReport.requestStart(lID, 12, "g_u_g_l");
    }

    return lID;
  }

  public long getGroupMembers(long groupID, long timeStamp, boolean bIncludeExit) {
    long lID = 0;
    if ((lID = checkEnvironment()) == 0) {
      if (mMode == 2) {
        if (mHttpAgent != null) {
          lID = mHttpAgent.getGroupMembers(groupID, timeStamp, bIncludeExit);
        }
      } else {
        if (mTcpAgent != null) {
          lID = mTcpAgent.getGroupMembers(groupID, timeStamp, bIncludeExit);
        }
      }

      addRequestMap(lID, 9, 0, groupID, timeStamp, bIncludeExit);
      DataReport.requestStart(lID, 9, "g_g_u_l");
    }

    return lID;
  }

  public long getUserName(List<Long> uinList) {
    long lID = 0;
    if ((lID = checkEnvironment()) == 0) {
      if (mMode == 2) {
        if (mHttpAgent != null) {
          lID = mHttpAgent.getUserName(uinList);
        }
      } else {
        if (mTcpAgent != null) {
          lID = mTcpAgent.getUserName(uinList);
        }
      }
      addRequestMap(lID, 21, 0, uinList);
      DataReport.requestStart(lID, 21, "g_u_n");
    }

    return lID;
  }

  /**
   * Icon requests always go through the HTTP agent, whatever mMode is.
   */
  public long getUserIcon(long uin) {
    long lID = 0;
    if ((lID = checkEnvironment()) == 0) {
      if (mHttpAgent != null) {
        lID = mHttpAgent.getUserIcon(uin);
      }

      addRequestMap(lID, 22, 2, uin);
      DataReport.requestStart(lID, 22, "g_u_i");
    }
    return lID;
  }


  public void setOnChangeNotifyListener(NetManagerNotifyHandler listener) {
    synchronized (this) {
      mNotifyListener = listener;
    }
  }

  public void setOnNetResponseListener(NetManagerResponseHandler listener) {
    synchronized (this) {
      mResponseListener = listener;
    }
  }

  /**
   * Returns false when there is no Context, no ConnectivityManager, or no connected interface. The
   * debug log is reached only when nothing is connected.
   */
  private boolean isNetworkOK() {
    boolean netWorkOK = false;
    if (mContext == null) {
      Log.e(TAG, "isNetworkOK: mContext is null");
    } else {
      ConnectivityManager connectivityManager =
          (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivityManager == null) {
        Log.e(TAG, "isNetworkOK: connectivityManager is null");
      } else {
        NetworkInfo netInfo[] = connectivityManager.getAllNetworkInfo();
        if (netInfo != null) {
          if (netInfo.length > 0) {
            for (int i = 0; i < netInfo.length; i++) {
              // Any single interface in the CONNECTED state counts as a working network, and the
              // loop stops at the first one.
              if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                netWorkOK = true;
                return netWorkOK;
              }
            }
          }
        }
        Log.d(TAG, "isNetworkOK: "+ netWorkOK);
      }
    }
    return netWorkOK;
  }

  // Returns 0 when the network is available, -2 otherwise.
  private long checkEnvironment() {
    // A nonzero result is returned to the caller as the request ID, so -2 must stay distinct from
    // any ID an agent can return. When it is -2, nothing is sent, recorded or reported.
    long lID = 0;

    // mNetworkOK is polled again only while it is false. Once a request sees a connected network,
    // later requests skip the poll until something else clears the flag.
    if (!mNetworkOK) {
      mNetworkOK = isNetworkOK();
      // The change is reported only on a false-to-true flip seen here. A poll that still finds no
      // connection reports nothing.
      if (mNetworkOK) {
        onNetworkChanged(true);
      }
    }

    if (!mNetworkOK) {
      FileLog.log("checkEnvironment: network error");
      lID = -2;
    }

    return lID;
  }

  @Override
  public void onHttpProgress(long lID, int nProgress) {
    // The listener is read under the same lock its setter uses.
    synchronized (NetManager.this) {
      if (mResponseListener != null) {
        mResponseListener.onRequestProgress(lID, nProgress);
      }
    }
  }

  @Override
  public void onInvoke(long lID, int nResult, Command cmd, Object... data) {
    DataReport.requestEnd(lID, nResult);
    // The ID is looked up before checkRetry() runs. If checkRetry() returns true, the response is
    // consumed as a retry and the listener is not told.
    long reqID = getRequestID(lID);
    if (checkRetry(lID, nResult, cmd)) return;
    if (mResponseListener != null) {
      mResponseListener.onInvoke(reqID, nResult, cmd, data);
    }
  }

  @Override
  public void onProgress(long lID, int nProgress) {
    if (mResponseListener != null) {
      mResponseListener.onRequestProgress(lID, nProgress);
    }
  }

  @Override
  public void onHttpResult(long lID, int nResult, final int nCode, JSONObject jsonBody) {
    Log.d(TAG, "Receive a Response packet: lID=" + lID + ";Result=" + nResult + ";nCode=" + nCode);
    // nCode selects the parser for the response body. Code 2 is accepted and ignored. Codes not
    // listed fall through to the warning in default.
    switch (nCode) {
      case 2:
        break;
      case 3:
        onCmdSendMsg(lID, nResult, jsonBody);
        break;
      case 4:
        onCmdReceiveP2pMessages(lID, nResult, jsonBody);
        break;
      case 5:
        onCmdReceiveGroupMessages(lID, nResult, jsonBody);
        break;
      case 7:
        onCmdMsgList(lID, nResult, jsonBody);
        break;
      case 9:
        onCmdGetGroupMembers(lID, nResult, jsonBody);
        break;
      case 12:
        onCmdGetGroupUserIn(lID, nResult, jsonBody);
        break;
      case 14:
        onCmdExitGroup(lID, nResult, jsonBody);
        break;
      case 15:
        onCmdP2pSendMsg(lID, nResult, jsonBody);
        break;
      case 16:
        onCmdP2pMsgList(lID, nResult, jsonBody);
        break;
      case 17:
        onCmdGetFile(lID, nResult, jsonBody);
        break;
      case 19:
        onCmdUpdateUserName(lID, nResult, jsonBody);
        break;
      case 20:
        onCmdUpdateUserIcon(lID, nResult, jsonBody);
        break;
      case 21:
        onCmdGetUserName(lID, nResult, jsonBody);
        break;
      case 22:
        onCmdGetUserIcon(lID, nResult, jsonBody);
        break;
      case 23:
        onCmdGroupMsgPush(lID, nResult, jsonBody);
        break;
      case 24:
        onCmdGetGroupsName(lID, nResult, jsonBody);
        break;
      case 31:
        onCmdGetUserMessageUpdate(lID, nResult, jsonBody);
        break;
      case 32:
        onCmdUpdateGroupName(lID, nResult, jsonBody);
        break;
      case 34:
        onCmdP2pMsgPush(lID, nResult, jsonBody);
        break;
      case 35:
        onCmdGetP2pFile(lID, nResult, jsonBody);
        break;
      case 36:
        onCmdSetUserMessageUpdate(lID, nResult, jsonBody);
        break;
      case 37:
        onCmdPublishGroupNotice(lID, nResult, jsonBody);
        break;
      case 38:
        onCmdGetGroupNoticeList(lID, nResult, jsonBody);
        break;
      case 39:
        onCmdGetGroupNotices(lID, nResult, jsonBody);
        break;
      case 40:
        onCmdChangeUserInfo(lID, nResult, jsonBody);
        break;
      case 41:
        onCmdChangeUserCompany(lID, nResult, jsonBody);
        break;
      case 42:
        onCmdChangeUserAddress(lID, nResult, jsonBody);
        break;
      case 43:
        onCmdGetUserInfoUpdate(lID, nResult, jsonBody);
        break;
      case 44:
        onCmdUploadRegistrationFile(lID, nResult, jsonBody);
        break;
      case 45:
        onCmdSubmitRegistration(lID, nResult, jsonBody);
        break;
      case 46:
        onCmdQueryDoctorRegistration(lID, nResult, jsonBody);
        break;
      case 47:
        onCmdDownloadRegistrationFile(lID, nResult, jsonBody);
        break;
      case 51:
        onCmdQueryPatientRegistration(lID, nResult, jsonBody);
        break;
      case 52:
        onCmdQueryRegistrationPatientInfo(lID, nResult, jsonBody);
        break;
      case 53:
        onCmdQueryRegistrationDoctorInfo(lID, nResult, jsonBody);
        break;
      case 54:
        onCmdQueryRegistrationDiseaseInfo(lID, nResult, jsonBody);
        break;
      case 55:
        onCmdUpdateRegistrationPatientBaseInfo(lID, nResult, jsonBody);
        break;
      case 56:
        onCmdUpdateRegistrationPatientDiseaseInfo(lID, nResult, jsonBody);
        break;
      case 57:
        onCmdSubmitRegistrationComment(lID, nResult, jsonBody);
        break;
      case 58:
        onCmdAddComment(lID, nResult, jsonBody);
        break;
      case 59:
        onCmdUpdateComment(lID, nResult, jsonBody);
        break;
      case 60:
        onCmdQueryCommentByObject(lID, nResult, jsonBody);
        break;
      case 61:
        onCmdQueryCommentByPublisherUnique(lID, nResult, jsonBody);
        break;
      case 62:
        onCmdQueryCommentByPublisherType(lID, nResult, jsonBody);
        break;
      case 63:
        onCmdQueryCommentByPublisherObject(lID, nResult, jsonBody);
        break;
      case 64:
        onCmdAddFriend(lID, nResult, jsonBody);
        break;
      case 65:
        onCmdAgreeFriend(lID, nResult, jsonBody);
        break;
      case 66:
        onCmdDeleteFriend(lID, nResult, jsonBody);
        break;
      case 67:
        onCmdQueryFriend(lID, nResult, jsonBody);
        break;
      case 68:
        onCmdAddConfigure(lID, nResult, jsonBody);
        break;
      case 69:
        onCmdUpdateConfigure(lID, nResult, jsonBody);
        break;
      case 70:
        onCmdQueryConfigure(lID, nResult, jsonBody);
        break;
      case 74:
        onCmdQueryFeelingByDoctor(lID, nResult, jsonBody);
        break;
      case 75:
        onCmdIsUserInGroup(lID, nResult, jsonBody);
        break;
      case 76:
        onCmdSearchUser(lID, nResult, jsonBody);
        break;
      case 77:
        onCmdJoinGroupVerify(lID, nResult, jsonBody);
        break;
      case 78:
        onCmdQueryRegistrationConfigure(lID, nResult, jsonBody);
        break;

      case 79:
        onCmdSubmitJoinGroupVerify(lID, nResult, jsonBody);
        break;

      case 80:
        onCmdDisposeJoinGroupRequest(lID, nResult, jsonBody);
        break;

      case 81:
        onCmdQueryJoinGroupRequest(lID, nResult, jsonBody);
        break;

      case 82:
        onCmdQueryConfigureByVersion(lID, nResult, jsonBody);
        break;

      case 83:
        onCmdUpdateUserGroupName(lID, nResult, jsonBody);
        break;

      case 84:
        onCmdCheckGroupMemberInfoUpdate(lID, nResult, jsonBody);
        break;

      case 85:
        onCmdGetGroupMemberInfo(lID, nResult, jsonBody);
        break;

      case 86:
        onCmdChangeRegistrationStatus(lID, nResult, jsonBody);
        break;
      // An unlisted code is only logged. No listener is told, and the request gets no requestEnd
      // report.
      default:
        FileLog.logWarn("Recive unknown response: nCode=" + nCode);
        break;
    }
  }

  /**
   * Handles code 84. It reports member IDs with their timestamps, paired by index, and the group
   * ID taken from the stored request parameters.
   */
  private void onCmdCheckGroupMemberInfoUpdate(long lID, int nResult, JSONObject jsonBody) {
    int nRet = nResult;
    List<Long> groupMemberUin = new ArrayList<>();
    List<Long> groupMemberTime = new ArrayList<>();
    long groupID = 0;
    if(nResult == 0) {
      try {
        // The server's "r" code replaces the transport result, so a delivered packet can still
        // report failure. Request parameters are read even when "r" is nonzero.
        nRet = jsonBody.getInt("r");
        if (nRet == 0) {
          JSONArray gmu = jsonBody.getJSONArray("g_u_u_l");
          JSONArray itl = jsonBody.getJSONArray("i_t_l");
          // The two arrays are paired by index. If i_t_l is shorter than g_u_u_l, get() throws and
          // the result becomes -1. Entries added before the throw are still delivered.
          for (int i = 0; i < gmu.length(); i++) {
            groupMemberUin.add(optLong(gmu.get(i)));
            groupMemberTime.add(optLong(itl.get(i)));
          }
        }
        // data[0] is read as this request's group ID and must be a boxed Long. Any other type
        // throws inside the try, and the result becomes -1. When no parameters are stored, groupID
        // stays 0.
        Object[] data = getRequestParam(lID);
        if(data != null)
          groupID = (Long)data[0];
      } catch (Exception e) {
        e.printStackTrace();
        FileLog.logError("Exception!!!"+e.getLocalizedMessage());
        nRet = -1;
      } finally {
        // Every path ends here once, after logging. The request ID is taken before checkRetry(),
        // and when a retry is taken the listener is not called.
        DataReport.requestEnd(lID, nRet);
        long rid = getRequestID(lID);
        if(checkRetry(lID, nRet, 84))return;
        if (mResponseListener != null) {
          mResponseListener.onCheckGroupMemberInfoUpdate(rid, nRet, groupID, groupMemberUin, groupMemberTime);
        }
      }
    } else {
      // A failed transport result skips parsing. The listener gets empty lists and groupID 0.
      DataReport.requestEnd(lID, nRet);
      long rid = getRequestID(lID);
      if(checkRetry(lID, nRet, 84))return;
      if (mResponseListener != null) {
        mResponseListener.onCheckGroupMemberInfoUpdate(rid, nRet, groupID, groupMemberUin, groupMemberTime);
      }
    }
  }

  /**
   * Handles code 85. It builds one GroupMember per entry of g_u_u_l, taking the timestamp and
   * nickname at the same index.
   */
  private void onCmdGetGroupMemberInfo(long lID, int nResult, JSONObject jsonBody) {
    int nRet = nResult;
    List<GroupMember> infos = new ArrayList<>();
    long groupID = 0;
    if(nResult == 0) {
      try {
        nRet = jsonBody.getInt("r");
        if (nRet == 0) {
          JSONArray gmu = jsonBody.getJSONArray("g_u_u_l");
          JSONArray gmn = jsonBody.getJSONArray("g_u_n_l");
          JSONArray itl = jsonBody.getJSONArray("i_t_l");
          // only required to be present; its content is not read
          jsonBody.getJSONArray("i_l");
          // The loop length comes from g_u_u_l only. The other arrays must be at least as long for
          // the timestamps, and an exception part way through leaves a partial list.
          for (int i = 0; i < gmu.length(); i++) {
            GroupMember info = new GroupMember();
            info.setUin(optLong(gmu.get(i)));
            info.setTimeStamp(optLong(itl.get(i)));
            // optString() does not throw when the names array is shorter. A short i_t_l still
            // throws through get().
            info.setNickName(gmn.optString(i));
            infos.add(info);
          }
        }
        Object[] data = getRequestParam(lID);
        if(data != null)
          groupID = (Long)data[0];
      } catch (Exception e) {
        e.printStackTrace();
        FileLog.logError("Exception!!!"+e.getLocalizedMessage());
        nRet = -1;
      } finally {
        DataReport.requestEnd(lID, nRet);
        long recID = getRequestID(lID);
        if(checkRetry(lID, nRet, 85))return;
        if (mResponseListener != null) {
          mResponseListener.onGetGroupMemberInfo(recID, nRet, groupID, infos);
        }
      }
    } else {
      DataReport.requestEnd(lID, nRet);
      long recID = getRequestID(lID);
      if(checkRetry(lID, nRet, 85))return;
      if (mResponseListener != null) {
        mResponseListener.onGetGroupMemberInfo(recID, nRet, groupID, infos);
      }
    }
  }


}
