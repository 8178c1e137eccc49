/*
 * Routes the app's network calls to a file, TCP or HTTP transport, keeps every call on record
 * until its reply settles, and turns JSON replies and server pushes into data objects for a
 * response listener. init starts one worker thread whose Handler all three agents share, and the
 * agents call back into this object through the listener interfaces it implements. A send records
 * its arguments in mRequestMap under the ID the agent returned. Replies enter through onHttpResult
 * or onTcpResult and are dispatched by command code to an onCmd parser. The parser resolves the
 * first ID and asks checkRetry whether a resend is pending. retryRequest rebuilds a call from the
 * recorded arguments, so each sender's recorded order must match its casts.
 */
package com.lannozo.superapp4doctor.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.lannozo.superapp4doctor.data.Comment;
import java.util.List;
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
import android.net.NetworkInfo;
import com.lannozo.superapp4doctor.data.GroupMember;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import com.lannozo.superapp4doctor.data.FeelingInfo;
import com.lannozo.superapp4doctor.data.JoinGroupInfo;
import com.lannozo.superapp4doctor.data.RegistrationConfig;
import com.lannozo.superapp4doctor.data.SearchInfo;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.data.FriendInfo;
import com.lannozo.superapp4doctor.data.RegistrationDiseaseInfo;
import com.lannozo.superapp4doctor.data.RegistrationDoctorInfo;
import com.lannozo.superapp4doctor.data.NoticeDigest;
import com.lannozo.superapp4doctor.data.UserInfoUpdate;
import org.json.JSONException;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.Group;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.util.Base64;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.User;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import com.lannozo.superapp4doctor.data.MessageItem;
import java.util.HashMap;

/**
 * 网络通讯管理类
 * 根据工作模式决定使用TcpAgent或HttpAgent收发，文件相关协议使用FileAgent
 *
 * Sends each request through the HTTP or TCP agent and returns a request ID. Every send method has
 * the same shape. checkEnvironment() must return 0; any other value is handed back unchanged, and
 * nothing is then sent, registered or reported. After a passing check, the agent's ID is stored
 * with addRequestMap and passed to DataReport.requestStart under the same numeric request type.
 *
 * Parses server replies for the doctor-side commands and hands each result to mResponseListener.
 * Every handler follows the same shape: a non-zero transport result skips parsing, the server's
 * "r" field replaces a zero result, and any parse exception turns the result into -1.
 *
 * Turns agent responses into data objects and hands them, with a result code and the request ID
 * from getRequestID, to mResponseListener if one is set.
 *
 * Each handler parses one command reply, reports the request end, asks checkRetry whether to
 * resend, and only when no retry is pending passes the result to mResponseListener under the
 * original request ID.
 *
 * Turns server command results and pushes into data objects and listener callbacks. Every handler
 * reports the request to DataReport, even when parsing fails.
 *
 * Parses command responses, hands the results to the response listener and pushes change notices
 * to the notify listener.
 *
 * Implements the listener interfaces for both transports and for network state, so results from
 * TCP and HTTP requests all come back to this one object.
 */
public class NetManager implements HttpAgent.OnHttpAgentListener, TcpAgent.OnTcpAgentListener,
        BaseAgent.OnAgentListener, NetStateReceiver.OnNetStateListener {
    //
    //--------------------------------------------------------------------------
    // TAG defines
    //--------------------------------------------------------------------------
    private final String TAG = getClass().getSimpleName();

    /**
     * Returned by invoke when no agent supports the command. The resend code in checkRetry
     * compares resend IDs with the literal -1L rather than with this constant.
     */
    public static final long RET_FAIL = -1;

    /**
     * Values stored in mMode by setWorkMode. The send methods test only for HTTP_MODE, so TCP_MODE
     * and DEFAULT_MODE both route to the TCP agent. The same numbers are also recorded per request
     * by addRequestMap, and checkRetry reads them there to choose the transport for a resend.
     */
    public static final int HTTP_MODE = 2;		// START USE HTTPAGENT
    public static final int TCP_MODE = 1;		// START USE TCPAGENT
    public static final int DEFAULT_MODE = 0;
    
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL = 1;
    public static final int RESULT_NETWORK_DISCONNECT = 2;    // 网络未连接
    public static final int RESULT_INVALID_KEY = 3;

    // 帐号类型
    public static final int ACCOUNT_TYPE_NONE			= 0;	// 空帐号类型
    public static final int ACCOUNT_TYPE_WEIXIN			= 1;	// 微信
    public static final int ACCOUNT_TYPE_PHONE			= 2;	// 手机号
    public static final int ACCOUNT_TYPE_SN			= 3;	// 设备SN号

    /**
     * Set only when the HTTP, TCP and file agents all initialized. init returns at once while it
     * is true, and unInit clears it.
     */
    private boolean mInit;

    /**
     * Created by init. After unInit these stay non-null, because unInit only calls uninit on them.
     * Many methods null-check them, but invoke, checkRetry and retryRequest call them directly, so
     * those need init to have run.
     */
    private TcpAgent mTcpAgent = null;
    private HttpAgent mHttpAgent = null;
    private Context mContext = null;
    /**
     * Receives every parsed result. Handlers read it on whatever thread delivers the reply.
     * setOnNetResponseListener writes it under the object lock, and unInit clears it.
     */
    private NetManagerResponseHandler mResponseListener;
    /**
     * Gets the change notices taken from message items of type notice. unInit leaves it set.
     */
    private NetManagerNotifyHandler mNotifyListener;
    // 网络请求方式，2 为 Http，其他走 Tcp
    private int mMode;
    /**
     * Starts at 0. exitGroup(long) sends this value as the only member to remove.
     * Compared with each notice's sender to tell messages sent by this user from received ones.
     * This is our own uin. Pushes compare sender uins against it to choose SEND or RECV and to
     * find the peer, so it must be set before pushes arrive.
     * Own user ID; parsed entries whose sender equals it are marked SEND, all others RECV. While
     * it is still 0, entries from sender 0 count as SEND.
     */
    private long mUin = 0;
    private String mKey = null;
    private int mAesType = 0;

	/**
	 * Asked first by invoke and by the Command form of checkRetry. A command it supports is never
	 * sent through the TCP or HTTP agent.
	 */
	private FileAgent mFileAgent = null;
    /**
     * Runs the looper behind mHandler. All three agents are initialized with that Handler, and
     * postTask and the tasks posted by init run on it too.
     */
    private HandlerThread mWorkThread;
    /**
     * Holds the requests still in flight, keyed by the first ID an agent returned. Each entry
     * keeps the call's arguments for resending and the set of pending IDs that its resends
     * produced.
     */
    private RequestMap<RequestData> mRequestMap = null;
    private Handler mHandler;
    private NetStateReceiver mNetStateReceiver;
    /**
     * Makes registNetStateReceiver register only once. unInit resets it.
     */
    private boolean mInitNetState = false;
    /**
     * Cached connectivity state. checkEnvironment polls again only while this is false. Once it is
     * true, only onNetworkChanged(false) from the receiver turns it off again.
     */
    private boolean mNetworkOK;

	/** 初始化工作线程 */
	public boolean init(final Context context, final int nMode) {
		// The whole setup runs under the object lock. A second caller waits, then sees mInit and
		// returns true if the first call succeeded.
		synchronized (this) {
			if (mInit) {
				return true;
			}
			
			// Protocol tables and the upload helper are set up before any agent exists. The
			// Command form of checkRetry looks up protocol properties through ProtocolSet for each
			// command.
			ProtocolSet.instance().init();
            UploadPacketHelper.instance().init();

			// Init variable.
			mRequestMap = new RequestMap<RequestData>();
			mContext = context;
			mWorkThread = new HandlerThread("NetManager");
            mWorkThread.start();
            
            // Checks the thread up to 21 times, 50 ms apart, which is about one second. After that
            // init gives up and returns false before any agent is created. An interrupt is only
            // logged, and setup goes on to build the Handler.
            int i = 0;
            try {
                while (!mWorkThread.isAlive()) {
                    Thread.sleep(50);
                    if (++i > 20) {
                        Log.e(TAG, "WorkThread not started");
                        return false;
                    }
                    Log.d(TAG, "wait WorkThread start...");
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "wait WorkThread Exception");
            }

            // One Handler on the worker looper is shared by all three agents and by postTask.
            mHandler = new Handler(mWorkThread.getLooper());
			// Each init call sits in front of the &&, so all three agents are always created even
			// when an earlier one failed. mInit ends true only if all three succeed.
			mInit = initHttpAgent(mHandler);
			mInit = initTcpAgent(mHandler, mContext) && mInit;
            mInit = initFileAgent(mHandler) && mInit;
            // Registers for CONNECTIVITY_ACTION broadcasts so that onNetworkChanged keeps
            // mNetworkOK current.
            registNetStateReceiver(mContext);

            // Seeds the cache that checkEnvironment reads. A false value here makes every send
            // fail until a later poll or a broadcast sees a connection.
            mNetworkOK = isNetworkOK();
            // setWorkMode is posted rather than called. Until the worker thread runs it, mMode
            // keeps its old value, which is 0 on a new object and routes sends to TCP. Its
            // onStateReady(0) also arrives on that thread.
            mHandler.post(new Runnable() {
					@Override
					public void run() {
						setWorkMode(nMode);
					}
				});
            // With no connection the listener is told -3 on the worker thread. This task calls
            // mResponseListener without a null check, so setOnNetResponseListener has to be called
            // before init.
            if (!mNetworkOK) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mResponseListener.onStateReady(-3);
                    }
                });
            }

			// A partial failure tears everything down again, including the thread and the receiver
			// just started.
			if (!mInit) {
				unInit();
			}
		}
		return mInit;
	}
	
	public void unInit() {
		// The thread stops before the agents do. HandlerThread.quit discards queued messages, so a
		// posted setWorkMode or onStateReady that has not yet run is lost.
		synchronized (this) {
			mInit = false;
			// The response listener is cleared but the notify listener is kept. A caller that
			// calls init again must set the response listener again.
			mResponseListener = null;
            if (mWorkThread != null) {
                mWorkThread.quit();
                mWorkThread = null;
            }
			mHandler = null;
			
			if (mTcpAgent != null) {
				mTcpAgent.uninit();
			}
			
			if (mHttpAgent != null) {
				mHttpAgent.uninit();
            }

			if (mFileAgent != null) {
				mFileAgent.uninit();
			}

			if (mRequestMap != null) {
				// Drops every tracked request. A reply that arrives afterwards finds no entry, so
				// getRequestID hands back its own ID unchanged.
				mRequestMap.clearRequest();
			}

			if (mContext != null) {
				unregistNetStateReceiver(mContext);
			}
			// Reset so that the next init registers a new receiver.
			mInitNetState = false;
		}
	}
	
	public void setWorkMode(int nMode) {
		// HTTP_MODE reports ready at once. TCP_MODE reports ready only if the TCP agent already
		// is; otherwise readiness reaches the listener later through onTcpResult with
		// CODE_STATE_READY. Any other value is only stored.
		mMode = nMode;
		if (mMode == HTTP_MODE) {
			if (mResponseListener != null) {
				mResponseListener.onStateReady(0);
			}
		} else if (mMode == TCP_MODE) {
			if (mTcpAgent != null) {
				if (mTcpAgent.isStateReady() && mResponseListener != null) {
					mResponseListener.onStateReady(0);
				}
				
				// The TCP agent is given the connectivity state polled here, not the cached
				// mNetworkOK.
				if (!isNetworkOK()) {
					mTcpAgent.networkChanged(false);
				} else {
					mTcpAgent.networkChanged(true);
				}
			}
		}
    }

    public boolean isInitialized() {
        return mInit;
    }
	
	public boolean isAccountReady(long lUin) {
		// True only for the uin last passed to setKeyPair, and only once the TCP agent reports
		// ready. Example: after setKeyPair(42, ...), isAccountReady(42) follows TCP readiness and
		// isAccountReady(7) is false. mTcpAgent must exist, so call this after init.
		return lUin == mUin && mTcpAgent.isStateReady();
	}

	public boolean cancelRequest(long lID) {
		// Only the HTTP agent can cancel. IDs from TCP or file requests give false, and the
		// request map entry stays in place either way.
		boolean bRet = false;
		if (mHttpAgent != null) {
			bRet = mHttpAgent.cancelRequest(lID);
		}
		return bRet;
	}

	/** 设置key */
    public void setKeyPair(long lUin, String strKey, int nAesType, String strToken) {
        // Stores the uin that the message parsers compare senders against. The same credentials
        // then go to every agent and to the upload helper. An agent not yet created is skipped, so
        // call this after init to reach all of them.
        mUin = lUin;
        mKey = strKey;
        mAesType = nAesType;

		if (mTcpAgent != null) {
            mTcpAgent.setKeyPair(lUin, strKey, nAesType, strToken);
        }

		if (mHttpAgent != null) {
            mHttpAgent.setKeyPair(lUin, strKey, nAesType, strToken);
		}

        if (mFileAgent != null) {
            mFileAgent.setKeyPair(lUin, strKey, nAesType, strToken);
        }

        UploadPacketHelper.instance().setKeyPair(lUin, strKey, nAesType);
    }

    /**
     * 初始化HttpAgent
     */
    private boolean initHttpAgent(Handler handler) {
        // Uninits any earlier instance first, so a repeated init does not leave two HTTP agents on
        // the same Handler. This object is registered as both the HTTP listener and the generic
        // agent listener, so replies come back through onHttpResult and progress and invoke
        // results through the generic callbacks.
        if (mHttpAgent != null) {
            mHttpAgent.uninit();
            mHttpAgent = null;
        }
        mHttpAgent = new HttpAgent();
        mHttpAgent.setHttpAgentListener(this);
        mHttpAgent.setAgentListener(this);
        return mHttpAgent.init(handler);
    }

    /**
     * 初始化TcpAgent
     */
    private boolean initTcpAgent(Handler handler, Context context) {
        // Same pattern as initHttpAgent. The TCP agent also needs the Context, and its packets
        // come back through onTcpResult.
        if (mTcpAgent != null) {
            mTcpAgent.uninit();
            mTcpAgent = null;
        }
        mTcpAgent = new TcpAgent();
        mTcpAgent.setTcpAgentListener(this);
        mTcpAgent.setAgentListener(this);
        return mTcpAgent.init(handler, context);
    }

    /**
     * 初始化FileAgent
     */
    private boolean initFileAgent(Handler handler) {
        // Only the generic agent listener is set, so file commands report back through onInvoke
        // and onProgress and never through onHttpResult.
        if (mFileAgent != null) {
            mFileAgent.uninit();
            mFileAgent = null;
        }
        mFileAgent = new FileAgent();
        mFileAgent.setAgentListener(this);
        return mFileAgent.init(handler);
    }

    private void registNetStateReceiver(Context context) {
        // The receiver calls back onNetworkChanged. The flag stops a second registration when init
        // runs again after a failed attempt.
        if (!mInitNetState) {
            mNetStateReceiver = new NetStateReceiver();
            mNetStateReceiver.setNetStateListener(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(mNetStateReceiver, filter);
            mInitNetState = true;
        }
    }

    private void unregistNetStateReceiver(Context context) {
        // Skips when nothing is registered. unregisterReceiver throws IllegalArgumentException for
        // a receiver that is not registered, and the reference is cleared after the first call.
        if (mNetStateReceiver != null) {
            context.unregisterReceiver(mNetStateReceiver);
            mNetStateReceiver = null;
        }
    }

    public Looper getDefaultLooper() {
        // Requires init: mHandler is null before init and after unInit.
        return mHandler.getLooper();
    }

    public boolean postTask(Runnable r) {
        // Returns false rather than throwing when there is no worker thread.
        return mHandler != null ? mHandler.post(r) : false;
    }

    public RequestHandle httpGet(String strUrl, RequestParams params,
            ResponseHandlerInterface handler) {
        // Passes straight to the HTTP agent. There is no network check, no request record and no
        // DataReport timer, so these calls are never retried and never dispatched through
        // onHttpResult. Returns null when the agent is missing.
        return mHttpAgent != null ? mHttpAgent.getRequest(mContext, strUrl, params, handler) : null;
    }

	public RequestHandle httpPost(String strUrl, RequestParams params,
            ResponseHandlerInterface handler) {
        // Unlike httpGet, no Context is passed to the agent.
        return mHttpAgent != null ? mHttpAgent.postRequest(strUrl, params, handler) : null;
    }

    public long invoke(Command cmd, Object...objects) {
        // Generic path for Command objects. After the network check, the file, TCP and HTTP agents
        // are asked in that order, and the first that supports the command sends it. mFileAgent is
        // used without a null check, so init must have run.
        long nRet = checkEnvironment();
        if (nRet == 0L) {
            if (mFileAgent.isSupported(cmd)) {
                nRet = mFileAgent.invoke(cmd, objects);
                if (ErrorCode.isReturnSuccess(nRet)) {
                    // Only successful IDs are recorded, through the Command form of addRequestMap,
                    // and no DataReport timer is started here. The reply comes back through
                    // onInvoke.
                    addRequestMap(nRet, cmd, objects);
                }
            } else if (mTcpAgent != null && mTcpAgent.isSupported(cmd)) {
                nRet = mTcpAgent.invoke(cmd, objects);
                if (ErrorCode.isReturnSuccess(nRet)) {
                    addRequestMap(nRet, cmd, objects);
                }
            } else if (mHttpAgent != null && mHttpAgent.isSupported(cmd)) {
                nRet = mHttpAgent.invoke(cmd, objects);
                if (ErrorCode.isReturnSuccess(nRet)) {
                    addRequestMap(nRet, cmd, objects);
                }
            } else {
                Log.e(TAG, "Unsuported protocol:" + cmd);
                // An unsupported command fails with RET_FAIL and leaves no record.
                nRet = RET_FAIL;
            }
        }
        return nRet;
    }

    /**
     * 检查群成员信息更新
     */
	public long checkGroupMemberInfoUpdate(long lGroupID, long lTimeStamp) {
        // Typical routed send. When mMode is HTTP_MODE the HTTP agent is used; any other mode uses
        // TCP. If the chosen agent is null, the result stays the 0 from the check. DEFAULT_MODE is
        // recorded, so checkRetry tries TCP first when resending and then HTTP. The arguments are
        // stored in call order because retryRequest casts them by position and
        // onCmdCheckGroupMemberInfoUpdate reads element 0 as the group ID.
        long nResult = checkEnvironment();
        if (nResult == 0L) {
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    nResult = mHttpAgent.checkGroupMemberInfoUpdate(lGroupID, lTimeStamp);
                }
            } else {
                if (mTcpAgent != null) {
                    nResult = mTcpAgent.checkGroupMemberInfoUpdate(lGroupID, lTimeStamp);
                }
            }
            addRequestMap(nResult, PacketHelper.CODE_CHECK_GROUP_MEMBER_INFO_UPDATE, DEFAULT_MODE,
                    lGroupID, lTimeStamp);
            // requestStart runs even when the agent returned a failure ID. addRequestMap, by
            // contrast, returns without recording such an ID.
            DataReport.requestStart(nResult, PacketHelper.CODE_CHECK_GROUP_MEMBER_INFO_UPDATE, "g_s_g_c");
        }
        return nResult;
	}
	
	
	public long getGroupMemberInfo(long lGroupID, List<Long> listUins) {
        // Recorded as (group ID, uin list). retryRequest casts element 0 to Long and element 1 to
        // List, and onCmdGetGroupMemberInfo reads element 0 back as the group ID.
        long nResult = checkEnvironment();
        if (nResult == 0L) {
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    nResult = mHttpAgent.getGroupMemberInfo(lGroupID, listUins);
                }
            } else {
                if (mTcpAgent != null) {
                    nResult = mTcpAgent.getGroupMemberInfo(lGroupID, listUins);
                }
            }
            addRequestMap(nResult, PacketHelper.CODE_GET_GROUP_MEMBER_INFO, DEFAULT_MODE,
                    lGroupID, listUins);
            DataReport.requestStart(nResult, PacketHelper.CODE_GET_GROUP_MEMBER_INFO, "g_s_g_i");
        }
        return nResult;
	}
	
	public long queryRegistrationConfigure(long lDoctorUin) {
		// HTTP-only request: it goes over HTTP whatever mMode holds, and HTTP_MODE is recorded, so
		// checkRetry keeps every resend on HTTP. retryRequest also sends this command only over
		// HTTP.
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mHttpAgent != null) {
				nResult = mHttpAgent.queryRegistrationConfigure(lDoctorUin);
			}
			addRequestMap(nResult, PacketHelper.CODE_QUERY_REGISTRATION_CONFIGURE, HTTP_MODE, lDoctorUin);
			DataReport.requestStart(nResult, PacketHelper.CODE_QUERY_REGISTRATION_CONFIGURE, "b_j_c_q");
		}
		return nResult;
	}
	
	public long updateUserGroupName(long lGroupID, long lUin, String strName) {
        // Recorded as (group, uin, name). retryRequest casts these to Long, Long and String, and
        // the autoboxed long arguments satisfy the Long casts.
        long nResult = checkEnvironment();
        if (nResult == 0L) {
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    nResult = mHttpAgent.updateUserGroupName(lGroupID, lUin, strName);
                }
            } else {
                if (mTcpAgent != null) {
                    nResult = mTcpAgent.updateUserGroupName(lGroupID, lUin, strName);
                }
            }
            addRequestMap(nResult, PacketHelper.CODE_UPDATE_USER_GROUP_NAME, DEFAULT_MODE,
                    lGroupID, lUin, strName);
            DataReport.requestStart(nResult, PacketHelper.CODE_UPDATE_USER_GROUP_NAME, "g_s_c_n");
        }
        return nResult;
	}
	
	public long queryJoinGroupRequest(List<Long> listObjectID) {
        // The object ID list is recorded as the only argument and is resent unchanged on a retry.
        long nResult = checkEnvironment();
        if (nResult == 0L) {
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    nResult = mHttpAgent.queryJoinGroupRequest(listObjectID);
                }
            } else {
                if (mTcpAgent != null) {
                    nResult = mTcpAgent.queryJoinGroupRequest(listObjectID);
                }
            }
            addRequestMap(nResult, PacketHelper.CODE_QUERY_JOIN_GROUP_REQUEST, DEFAULT_MODE, listObjectID);
            DataReport.requestStart(nResult, PacketHelper.CODE_QUERY_JOIN_GROUP_REQUEST, "b_g_o_q");
        }
        return nResult;
	}
	
	public long joinGroupVerify(long lGroupID, long lObjectID) {
        // The reply goes to onCmdJoinGroupVerify, which passes on only the server's r code.
        long nResult = checkEnvironment();
        if (nResult == 0L) {
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    nResult = mHttpAgent.joinGroupVerify(lGroupID, lObjectID);
                }
            } else {
                if (mTcpAgent != null) {
                    nResult = mTcpAgent.joinGroupVerify(lGroupID, lObjectID);
                }
            }
            addRequestMap(nResult, PacketHelper.CODE_JOIN_GROUP_VERIFY, DEFAULT_MODE,
                    lGroupID, lObjectID);
            DataReport.requestStart(nResult, PacketHelper.CODE_JOIN_GROUP_VERIFY, "g_o_j_r");
        }
        return nResult;
	}
	
	public long submitJoinGroupVerify(long lGroupID, long lUin, String strText) {
		// Recorded as (group, uin, text), the order retryRequest casts. The reply carries a new
		// object ID and a time, which reach the listener in that order.
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mMode == HTTP_MODE) {
				if (mHttpAgent != null) {
					nResult = mHttpAgent.submitJoinGroupVerify(lGroupID, lUin, strText);
				}
			} else {
				if (mTcpAgent != null) {
					nResult = mTcpAgent.submitJoinGroupVerify(lGroupID, lUin, strText);
				}
			}
			addRequestMap(nResult, PacketHelper.CODE_SUBMIT_JOIN_GROUP_VERIFY, DEFAULT_MODE, lGroupID, lUin, strText);
			DataReport.requestStart(nResult, PacketHelper.CODE_SUBMIT_JOIN_GROUP_VERIFY, "b_g_r_s");
		}
		return nResult;
	}

	public long disposeJoinGroupRequest(long lObjectID, int nStatus, String strText) {
		// nStatus is autoboxed to Integer in the record, which is the type retryRequest casts
		// element 1 to.
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mMode == HTTP_MODE) {
				if (mHttpAgent != null) {
					nResult = mHttpAgent.disposeJoinGroupRequest(lObjectID, nStatus, strText);
				}
			} else {
				if (mTcpAgent != null) {
					nResult = mTcpAgent.disposeJoinGroupRequest(lObjectID, nStatus, strText);
				}
			}
			addRequestMap(nResult, PacketHelper.CODE_DISPOSE_JOIN_GROUP_REQUEST, DEFAULT_MODE,
					lObjectID, nStatus, strText);
			DataReport.requestStart(nResult, PacketHelper.CODE_DISPOSE_JOIN_GROUP_REQUEST, "b_g_o_o");
		}
		return nResult;
	}
	
	public long queryFeeling(long lDoctorUin, long lBeginTime, long lEndTime) {
		// HTTP only. onCmdQueryFeelingByDoctor flattens the reply into one FeelingInfo per
		// recorded feeling, with the begin and end times used only in the request.
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mHttpAgent != null) {
				nResult = mHttpAgent.queryFeeling(lDoctorUin, lBeginTime, lEndTime);
			}
			addRequestMap(nResult, PacketHelper.CODE_QUERY_FEELING_BY_DOCTOR, HTTP_MODE, lDoctorUin, lBeginTime, lEndTime);
			DataReport.requestStart(nResult, PacketHelper.CODE_QUERY_FEELING_BY_DOCTOR, "b_j_f_d_u");
		}
		return nResult;
	}

	public long addConfigure(final String strKey, final String strData) {
		// HTTP at send time, with HTTP_MODE recorded. retryRequest has a TCP branch for this
		// command, but checkRetry only picks TCP for requests that were not recorded as HTTP, so
		// resends stay on HTTP.
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mHttpAgent != null) {
				nResult = mHttpAgent.addConfigure(strKey, strData);
			}
			addRequestMap(nResult, PacketHelper.CODE_ADD_CONFIGURE, HTTP_MODE, strKey, strData);
			DataReport.requestStart(nResult, PacketHelper.CODE_ADD_CONFIGURE, "b_c_y_a");
		}
		return nResult;
	}

	/** 查询配置 */
	public long queryConfigure(final String strKey) {
		// Only the key is recorded, and a retry resends it through the one-argument
		// queryConfigure.
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mHttpAgent != null) {
				nResult = mHttpAgent.queryConfigure(strKey);
			}
			addRequestMap(nResult, PacketHelper.CODE_QUERY_CONFIGURE, HTTP_MODE, strKey);
			DataReport.requestStart(nResult, PacketHelper.CODE_QUERY_CONFIGURE, "b_c_y_g");
		}
		return nResult;
	}

	/** 查询指定版本的配置 */
	public long queryConfigure(final String strKey, final long lVersion) {
		// Recorded under its own command code so the reply reaches onCmdQueryConfigureByVersion.
		// lVersion is boxed to Long, and retryRequest unboxes it back with a long cast.
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mHttpAgent != null) {
				nResult = mHttpAgent.queryConfigure(strKey, lVersion);
			}
			addRequestMap(nResult, PacketHelper.CODE_QUERY_CONFIGURE_BY_VERSION, HTTP_MODE, strKey, lVersion);
			DataReport.requestStart(nResult, PacketHelper.CODE_QUERY_CONFIGURE_BY_VERSION, "b_c_y_g_h");
		}
		return nResult;
	}

	public long updateConfigure(final String strKey, final String strData, final long lVersion) {
		// Recorded as (key, data, version). The reply returns insert time, update time and
		// version, but no description.
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mHttpAgent != null) {
				nResult = mHttpAgent.updateConfigure(strKey, strData, lVersion);
			}
			addRequestMap(nResult, PacketHelper.CODE_UPDATE_CONFIGURE, HTTP_MODE,
					strKey, strData, lVersion);
			DataReport.requestStart(nResult, PacketHelper.CODE_UPDATE_CONFIGURE, "b_c_y_s");
		}
		return nResult;
	}

	/** 请求添加好友 */
	public long addFriend(long lFriendUin, String strText) {
        // The reply is only the server's r code, which is handed to onAddFriend.
        long nResult = checkEnvironment();
        if (nResult == 0L) {
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    nResult = mHttpAgent.addFriend(lFriendUin, strText);
                }
            } else {
                if (mTcpAgent != null) {
                    nResult = mTcpAgent.addFriend(lFriendUin, strText);
                }
            }
            addRequestMap(nResult, PacketHelper.CODE_ADD_FRIEND, DEFAULT_MODE, lFriendUin, strText);
            DataReport.requestStart(nResult, PacketHelper.CODE_ADD_FRIEND, "f_o_a_r");
        }
        return nResult;
	}

	/** 同意添加好友 */
	public long agreeFriend(long lFriendUin, String strToken) {
        // The token is recorded with the uin, so a resend carries the same token.
        long nResult = checkEnvironment();
        if (nResult == 0L) {
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    nResult = mHttpAgent.agreeFriend(lFriendUin, strToken);
                }
            } else {
                if (mTcpAgent != null) {
                    nResult = mTcpAgent.agreeFriend(lFriendUin, strToken);
                }
            }
            addRequestMap(nResult, PacketHelper.CODE_AGREE_FRIEND, DEFAULT_MODE, lFriendUin, strToken);
            DataReport.requestStart(nResult, PacketHelper.CODE_AGREE_FRIEND, "f_o_a");
        }
        return nResult;
	}

	/** 删除好友 */
	public long deleteFriend(long lFriendUin) {
		// Only the friend uin is recorded, and retryRequest casts it back to Long.
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mMode == HTTP_MODE) {
				if (mHttpAgent != null) {
					nResult = mHttpAgent.deleteFriend(lFriendUin);
				}
			} else {
				if (mTcpAgent != null) {
					nResult = mTcpAgent.deleteFriend(lFriendUin);
				}
			}
			addRequestMap(nResult, PacketHelper.CODE_DELETE_FRIEND, DEFAULT_MODE, lFriendUin);
			DataReport.requestStart(nResult, PacketHelper.CODE_DELETE_FRIEND, "f_o_d");
		}
		return nResult;
	}

	/** 查询好友 */
	public long queryFriend(long lFriendUin, long lTimeStamp) {
		// lTimeStamp goes to the agent as given. The reply lists friends, each with its own
		// timestamp and flag.
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mMode == HTTP_MODE) {
				if (mHttpAgent != null) {
					nResult = mHttpAgent.queryFriend(lFriendUin, lTimeStamp);
				}
			} else {
				if (mTcpAgent != null) {
					nResult = mTcpAgent.queryFriend(lFriendUin, lTimeStamp);
				}
			}
			addRequestMap(nResult, PacketHelper.CODE_QUERY_FRIEND, DEFAULT_MODE, lFriendUin, lTimeStamp);
			DataReport.requestStart(nResult, PacketHelper.CODE_QUERY_FRIEND, "f_o_q");
		}
		return nResult;
	}

	public long addComment(Comment comment) {
		// HTTP only, with the Comment object itself recorded. retryRequest has no case for this
		// code and returns -1, so both resend attempts in checkRetry are refused and the failure
		// reaches the listener.
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mHttpAgent != null) {
				nResult = mHttpAgent.addComment(comment);
			}
			
			addRequestMap(nResult, PacketHelper.CODE_ADD_COMMENT, HTTP_MODE, comment);
			DataReport.requestStart(nResult, PacketHelper.CODE_ADD_COMMENT, "b_c_c_a");
		}
		return nResult;
	}

	public long updateComment(Comment comment) {
		// Like addComment, this code has no case in retryRequest, so a failed reply is reported
		// rather than resent.
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mHttpAgent != null) {
				nResult = mHttpAgent.updateComment(comment);
			}
			
			addRequestMap(nResult, PacketHelper.CODE_UPDATE_COMMENT, HTTP_MODE, comment);
			DataReport.requestStart(nResult, PacketHelper.CODE_UPDATE_COMMENT, "b_c_c_c");
		}
		return nResult;
	}

	public long queryComment(List<String> listObjects, long lPublisher, int nBegin,
							 int nMaxNum, int nSortType, List<Integer> listStatus) {
		// The queryComment overloads share one shape but record under four different command
		// codes. Each code selects its own cast list in retryRequest and its own parser in
		// onHttpResult.
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mHttpAgent != null) {
				nResult = mHttpAgent.queryComment(listObjects, lPublisher, nBegin, nMaxNum, nSortType, listStatus);
			}

			// Arguments are recorded in the order the agent call takes them; keep this
			// order in step with whatever reads the entry.
			addRequestMap(nResult, PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_OBJECT, HTTP_MODE,
					listObjects, lPublisher, nBegin, nMaxNum, nSortType, listStatus);
			DataReport.requestStart(nResult, PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_OBJECT, "b_c_c_g_b_p_o");
		}
		return nResult;
	}

	/**
	 * Recorded as five values, which matches the five-argument cast list for
	 * CODE_QUERY_COMMENT_BY_OBJECT in retryRequest.
	 */
	public long queryComment(List<String> listObjects, int nBegin, int nMaxNum, int nSortType, List<Integer> listStatus) {
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mHttpAgent != null) {
				nResult = mHttpAgent.queryComment(listObjects, nBegin, nMaxNum, nSortType, listStatus);
			}

			// Recorded in the order the agent call takes them.
			addRequestMap(nResult, PacketHelper.CODE_QUERY_COMMENT_BY_OBJECT, HTTP_MODE,
					listObjects, nBegin, nMaxNum, nSortType, listStatus);
			DataReport.requestStart(nResult, PacketHelper.CODE_QUERY_COMMENT_BY_OBJECT, "b_c_c_g_b_o");
		}
		return nResult;
	}

    //查询评论
    public long queryComment(long lPublisher, int nType, int nBegin, int nMaxNum, int nSortType, List<Integer> listStatus) {
        // Here lID plays the part that nResult plays in the methods above: the check result first,
        // then the agent's ID.
        long lID = checkEnvironment();
        if(lID == 0) {
            if(mHttpAgent != null) {
                lID = mHttpAgent.queryComment(lPublisher, nType, nBegin, nMaxNum, nSortType, listStatus);
            }
            // The recorded arguments follow the order in the call.
            addRequestMap(lID, PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_TYPE, HTTP_MODE, lPublisher, nType, nBegin, nMaxNum, nSortType, listStatus);

            DataReport.requestStart(lID, PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_TYPE, "b_c_c_g_b_p_t");
        }

        return lID;
    }
    //根据对象列表查询评论
    public long queryComment(List<String> listObjects, long lPublisher, String strKey, int nBegin, int nMaxNum, int nSortType, List<Integer> listStatus) {
        // Seven values are recorded. retryRequest reads the key string back as element 2.
        long lID = checkEnvironment();
        if(lID == 0) {
            if(mHttpAgent != null) {
                lID = mHttpAgent.queryComment(listObjects, lPublisher, strKey, nBegin, nMaxNum, nSortType, listStatus);
            }
            // Recorded under request type 61 in call order; the report key is shared with the
            // other overload.
            addRequestMap(lID, PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_UNIQUE, HTTP_MODE, listObjects, lPublisher, strKey, nBegin, nMaxNum, nSortType, listStatus);

            DataReport.requestStart(lID, PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_UNIQUE, "b_c_c_g_b_p_t");
        }

        return lID;
    }
    // 修改用户工作信息
    public long changeUserCompany(long lUin, UserCompany info) {
        // Returns the failure code at once and also logs it to FileLog, an early-return form of
        // the check used by the other senders.
        long lID = checkEnvironment();
        if(lID != 0) {
            FileLog.logWarn("checkEnvironment error:" + lID);
            return lID;
        }
        //获取用户流水ID，调用Http或Tcp接口
        if (mMode == HTTP_MODE) {
            if (mHttpAgent != null) {
                lID = mHttpAgent.changeUserCompany(lUin, info);
            }
        } else {
            if (mTcpAgent != null) {
                lID = mTcpAgent.changeUserCompany(lUin, info);
            }
        }
        // Recorded as (uin, UserCompany). retryRequest has no case for this code, so a failure is
        // reported without a resend.
        addRequestMap(lID, PacketHelper.CODE_CHANGE_USER_COMPANY, DEFAULT_MODE, lUin, info);

        DataReport.requestStart(lID, PacketHelper.CODE_CHANGE_USER_COMPANY, "c_u_i_c");

        return lID;
    }

    /*医师报到*/
    public long uploadRegistrationFile(FileItem fileItem) {
        // HTTP only, with the FileItem recorded. The reply handler passes on only the r code.
        long lID = checkEnvironment();
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mHttpAgent != null) {
                lID = mHttpAgent.uploadRegistrationFile(fileItem);
            }

            addRequestMap(lID, PacketHelper.CODE_UPLOAD_REGISTRATION_FILE, HTTP_MODE, fileItem);

            DataReport.requestStart(lID, PacketHelper.CODE_UPLOAD_REGISTRATION_FILE, "b_j_f_u");
        }

        return lID;
    }
    //下载文件
    public long downloadRegistrationFile(long lUin, String strMd5) {
        // The reply carries the file as Base64 text, which onCmdDownloadRegistrationFile decodes
        // and saves under its MD5.
        long lID = checkEnvironment();
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mHttpAgent != null) {
                lID = mHttpAgent.downloadRegistrationFile(lUin, strMd5);
            }

            addRequestMap(lID, PacketHelper.CODE_DOWNLOAD_REGISTRATION_FILE, HTTP_MODE, lUin, strMd5);

            DataReport.requestStart(lID, PacketHelper.CODE_DOWNLOAD_REGISTRATION_FILE, "b_j_f_d");
        }

        return lID;
    }
    //上传评价消息
    public long submitRegistrationComment(long lRegisterID, RegistrationComment comment) {
        // The registration ID is recorded with the comment object. There is no resend case for
        // this code in retryRequest.
        long lID = checkEnvironment();
        if (lID == 0) {
            if (mHttpAgent != null) {
                lID = mHttpAgent.submitRegistrationComment(lRegisterID, comment);
            }

            addRequestMap(lID, PacketHelper.CODE_SUBMIT_REGISTRATION_COMMENT, HTTP_MODE, lRegisterID, comment);

            DataReport.requestStart(lID, PacketHelper.CODE_SUBMIT_REGISTRATION_COMMENT, "b_j_o_o_c");
        }

        return lID;
    }
    //修改挂号状态
    public long changeRegistrationStatus(RegistrationInfo registrationInfo) {
        // The reply is reduced to 0 or 1 by onCmdChangeRegistrationStatus.
        long lID = checkEnvironment();
        if (lID == 0) {
            if (mHttpAgent != null) {
                lID = mHttpAgent.changeRegistrationStatus(registrationInfo);
            }

            addRequestMap(lID, PacketHelper.CODE_CHANGE_REGISTRATION_STATUS, HTTP_MODE, registrationInfo);

            DataReport.requestStart(lID, PacketHelper.CODE_CHANGE_REGISTRATION_STATUS, "b_j_o_o");
        }

        return lID;
    }
    //根据医生UIN查询挂号
    public long queryDoctorRegistration(long nDoctorUin) {
        // The reply is parsed by onCmdQueryDoctorRegistration, which accepts replies without its
        // five optional arrays.
        long lID = checkEnvironment();
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mHttpAgent != null) {
                lID = mHttpAgent.queryDoctorRegistration(nDoctorUin);
            }

            addRequestMap(lID, PacketHelper.CODE_QUERY_REGISTRATION, HTTP_MODE, nDoctorUin);

            DataReport.requestStart(lID, PacketHelper.CODE_QUERY_REGISTRATION, "b_j_r_q");
        }

        return lID;
    }

    //根据病人UIN查询挂号信息
    public long queryPatientRegistration(long nPatientUin) {
        // The reply parser for this code, unlike the doctor one, requires every array in the
        // reply.
        long lID = checkEnvironment();
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mHttpAgent != null) {
                lID = mHttpAgent.queryPatientRegistration(nPatientUin);
            }

            addRequestMap(lID, PacketHelper.CODE_QUERY_PATIENT_REGISTRATION, HTTP_MODE, nPatientUin);

            DataReport.requestStart(lID, PacketHelper.CODE_QUERY_PATIENT_REGISTRATION, "b_j_r_q_b_p");
        }

        return lID;
    }

    //根据挂号信息查询病历
    public long queryRegistrationPatientInfo(long lPatientUin) {
        // The reply fills one RegistrationPatientInfo with base fields and a disease list. There
        // is no resend case for this code.
        long lID = checkEnvironment();
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mHttpAgent != null) {
                lID = mHttpAgent.queryRegistrationPatientInfo(lPatientUin);
            }

            addRequestMap(lID, PacketHelper.CODE_QUERY_REGISTRATION_PATIENT_INFO, HTTP_MODE, lPatientUin);

            DataReport.requestStart(lID, PacketHelper.CODE_QUERY_REGISTRATION_PATIENT_INFO, "b_j_p_i_q");
        }

        return lID;
    }
    //根据挂号信息查询医生
    public long queryRegistrationDoctorInfo(long nDoctorUin) {
        // The reply gives doctor profile fields and illness IDs, parsed by
        // onCmdQueryRegistrationDoctorInfo.
        long lID = checkEnvironment();
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mHttpAgent != null) {
                lID = mHttpAgent.queryRegistrationDoctorInfo(nDoctorUin);
            }

            addRequestMap(lID, PacketHelper.CODE_QUERY_REGISTRATION_DOCTOR_INFO, HTTP_MODE, nDoctorUin);

            DataReport.requestStart(lID, PacketHelper.CODE_QUERY_REGISTRATION_DOCTOR_INFO, "b_j_d_i_q");
        }

        return lID;
    }
    //根据挂号信息查询疾病
    public long queryRegistrationDiseaseInfo(long nDiseaseID) {
        // The reply gives the disease name and two label trees, parsed by
        // onCmdQueryRegistrationDiseaseInfo.
        long lID = checkEnvironment();
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mHttpAgent != null) {
                lID = mHttpAgent.queryRegistrationDiseaseInfo(nDiseaseID);
            }

            addRequestMap(lID, PacketHelper.CODE_QUERY_REGISTRATION_DISEASE_INFO, HTTP_MODE, nDiseaseID);

            DataReport.requestStart(lID, PacketHelper.CODE_QUERY_REGISTRATION_DISEASE_INFO, "b_j_i_i_q");
        }

        return lID;
    }

    /*病历修改*/
    //修改病人病历基础信息
    public long updateRegistrationPatientBaseInfo(long lPatientUin, RegistrationPatientInfo patientInfo) {
        // Recorded as (uin, patient info). The reply carries only r.
        long lID = checkEnvironment();
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mHttpAgent != null) {
                lID = mHttpAgent.updateRegistrationPatientBaseInfo(lPatientUin, patientInfo);
            }

            addRequestMap(lID, PacketHelper.CODE_UPDATE_REGISTRATION_PATIENT_BASE_INFO, HTTP_MODE, lPatientUin, patientInfo);

            DataReport.requestStart(lID, PacketHelper.CODE_UPDATE_REGISTRATION_PATIENT_BASE_INFO, "b_j_p_i_u_b_i");
        }
        return lID;
    }
    //修改病人病历疾病列表信息
    public long updateRegistrationPatientDiseaseInfo(long lPatientUin, RegistrationPatientInfo patientInfo) {
        // Same as the base-info update, under its own command code and report key.
        long lID = checkEnvironment();
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mHttpAgent != null) {
                lID = mHttpAgent.updateRegistrationPatientDiseaseInfo(lPatientUin, patientInfo);
            }

            addRequestMap(lID, PacketHelper.CODE_UPDATE_REGISTRATION_PATIENT_DISEASE_INFO, HTTP_MODE, lPatientUin, patientInfo);

            DataReport.requestStart(lID, PacketHelper.CODE_UPDATE_REGISTRATION_PATIENT_DISEASE_INFO, "b_j_p_i_u_i_l");
        }
        return lID;
    }
    // 修改用户联系信息
    public long changeUserAddress(long nUin, UserAddress info) {
        // Routed by mMode like the group senders. The reply returns the server's update time, u_t.
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.changeUserAddress(nUin, info);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.changeUserAddress(nUin, info);
                }
            }
            addRequestMap(lID, PacketHelper.CODE_CHANGE_USER_ADDRESS, DEFAULT_MODE, nUin, info);

            DataReport.requestStart(lID, PacketHelper.CODE_CHANGE_USER_ADDRESS, "c_u_i_a");
        }

        return lID;
    }

    // 修改用户基础信息
    public long changeUserInfo(long nUin, UserInfo info) {
        // Same routing as changeUserAddress. The reply's u_t reaches onUpdateUserInfo.
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.changeUserInfo(nUin, info);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.changeUserInfo(nUin, info);
                }
            }
            addRequestMap(lID, PacketHelper.CODE_CHANGE_USER_INFO, DEFAULT_MODE, nUin, info);

            DataReport.requestStart(lID, PacketHelper.CODE_CHANGE_USER_INFO, "c_u_i_i");
        }

        return lID;
    }

    public long publishNotice(long lGroupID, long lPubTime, long lLifeSpan, ChatEntry entry) {
        // All four arguments are recorded. There is no case for this code in retryRequest, so a
        // failure reaches onPublishNotice directly.
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.publishNotice(lGroupID, lPubTime, lLifeSpan, entry);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.publishNotice(lGroupID, lPubTime, lLifeSpan, entry);
                }
            }
            addRequestMap(lID, PacketHelper.CODE_PUBLISH_GROUP_NOTICE, DEFAULT_MODE, lGroupID, lPubTime, lLifeSpan, entry);

            DataReport.requestStart(lID, PacketHelper.CODE_PUBLISH_GROUP_NOTICE, "p_g_n");
        }

        return lID;
    }

    public long getNoticeList(long lGroupID, long lPubTimeBegin, int nMaxRows) {
        // The reply is a digest list of record IDs and times, parsed by onCmdGetGroupNoticeList.
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.getNoticeList(lGroupID, lPubTimeBegin, nMaxRows);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.getNoticeList(lGroupID, lPubTimeBegin, nMaxRows);
                }
            }
            addRequestMap(lID, PacketHelper.CODE_GET_GROUP_NOTICE_LIST, DEFAULT_MODE, lGroupID, lPubTimeBegin, nMaxRows);

            DataReport.requestStart(lID, PacketHelper.CODE_GET_GROUP_NOTICE_LIST, "g_g_n_i_l");
        }

        return lID;
    }

    public long getNotices(long lGroupID, List<Long> listRecIDs) {
        // Fetches full notices by record ID. The reply parser marks each notice SEND or RECV
        // against mUin.
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.getNotices(lGroupID, listRecIDs);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.getNotices(lGroupID, listRecIDs);
                }
            }
            addRequestMap(lID, PacketHelper.CODE_GET_GROUP_NOTICES, DEFAULT_MODE, lGroupID, listRecIDs);

            DataReport.requestStart(lID, PacketHelper.CODE_GET_GROUP_NOTICES, "g_g_n_r_l");
        }

        return lID;
    }

    // 获取跟本用户相关的还有哪些用户信息有更新
    public long getUserMessageUpdate() {
        // Nothing is recorded beyond the command, and retryRequest resends it with no arguments.
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.getUserMessageUpdate();
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.getUserMessageUpdate();
                }
            }

            addRequestMap(lID, PacketHelper.CODE_GET_USER_MESSAGE_UPDATE, DEFAULT_MODE);

            DataReport.requestStart(lID, PacketHelper.CODE_GET_USER_MESSAGE_UPDATE, "g_u_l_i");
        }

        return lID;
    }

    // 获取与某个用户相关的用户信息有无更新并返回相关内容
    public long getUserInfoUpdate(List<UpdateTimeStamp> listTimeStamp) {
        // The reply carries per-user change flags, which onCmdGetUserInfoUpdate follows to read
        // only the sections that changed.
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.getUserInfoUpdate(listTimeStamp);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.getUserInfoUpdate(listTimeStamp);
                }
            }

            addRequestMap(lID, PacketHelper.CODE_GET_USER_INFO_UPDATE, DEFAULT_MODE, listTimeStamp);

            DataReport.requestStart(lID, PacketHelper.CODE_GET_USER_INFO_UPDATE, "g_u_i_b_u");
        }

        return lID;
    }

    // 设置本用户跟群、好友的消息更新记录
    public long setUserMessageUpdate(List<LastSequenceInfo> listGroup, List<LastSequenceInfo> listUser) {

        // Group entries are logged before the network check, so they are logged even when nothing
        // is sent. User entries are not logged.
        if (listGroup != null) {
            for (LastSequenceInfo info : listGroup) {
                Log.d(TAG, "setUserMessageUpdate, id=" + info.getID() + " LastSequence=" + info.getLastSequence() + " ReadSequence=" + info.getReadSequence());
            }
        }

        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.setUserMessageUpdate(listGroup, listUser);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.setUserMessageUpdate(listGroup, listUser);
                }
            }

            // The reply handler for this code never calls the listener; only DataReport and the
            // retry logic see the result.
            addRequestMap(lID, PacketHelper.CODE_SET_USER_MESSAGE_UPDATE, DEFAULT_MODE, listGroup, listUser);

            DataReport.requestStart(lID, PacketHelper.CODE_SET_USER_MESSAGE_UPDATE, "s_u_l_i");
        }

        return lID;
    }

    // 群改名
    public long updateGroupName(long lGroupID, String strGroupName) {
        // Recorded as (group, name), matching the Long and String casts in retryRequest.
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.updateGroupName(lGroupID, strGroupName);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.updateGroupName(lGroupID, strGroupName);
                }
            }
            addRequestMap(lID, PacketHelper.CODE_UPDATE_GROUP_NAME, DEFAULT_MODE, lGroupID, strGroupName);

            DataReport.requestStart(lID, PacketHelper.CODE_UPDATE_GROUP_NAME, "c_g_n");
        }

        return lID;
    }

    //获取群名称
    public long getGroupsName(List<Long> listGroups) {
        // The reply updates cached Group objects in place, through onCmdGetGroupsName.
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.getGroupsName(listGroups);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.getGroupsName(listGroups);
                }
            }

            addRequestMap(lID, PacketHelper.CODE_GET_GROUP_NAME, DEFAULT_MODE, listGroups);

            DataReport.requestStart(lID, PacketHelper.CODE_GET_GROUP_NAME, "g_g_n");
        }

        return lID;
    }

    // 某人是否在群中
    public long isUserInGroup(long lUin, long lGroupID) {
        // The reply is a single flag, which onCmdIsUserInGroup turns into a boolean.
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.isUserInGroup(lUin, lGroupID);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.isUserInGroup(lUin, lGroupID);
                }
            }
            addRequestMap(lID, PacketHelper.CODE_IS_USER_IN_GROUP, DEFAULT_MODE, lUin, lGroupID);

            DataReport.requestStart(lID, PacketHelper.CODE_IS_USER_IN_GROUP, "i_u_i_g");
        }

        return lID;
    }

    // 从群退出信息
    public long exitGroup(long lGroupID) {
        // Builds a one-element list and delegates, so both overloads share the same request code,
        // record format and report key.
        List<Long> listUins = new ArrayList<Long>();
        listUins.add(mUin);
        return exitGroup(lGroupID, listUins);
    }

    // 从群退出信息
    public long exitGroup(long lGroupID, List<Long> listUins) {
        // Recorded as (group, uin list). The reply carries only r.
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.exitGroup(lGroupID, listUins);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.exitGroup(lGroupID, listUins);
                }
            }
            addRequestMap(lID, PacketHelper.CODE_EXIT_GROUP, DEFAULT_MODE, lGroupID, listUins);

            DataReport.requestStart(lID, PacketHelper.CODE_EXIT_GROUP, "g_o_e");
        }

        return lID;
    }

    // 修改用户信息
    public long updateUserName(long lUin, String strUserName, int nAge, int nSex) {
        // nAge and nSex are boxed to Integer in the record, matching the casts in retryRequest.
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.updateUserName(lUin, strUserName, nAge, nSex);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.updateUserName(lUin, strUserName, nAge, nSex);
                }
            }
            addRequestMap(lID, PacketHelper.CODE_UPDATE_USER_NAME, DEFAULT_MODE, lUin, strUserName, nAge, nSex);

            DataReport.requestStart(lID, PacketHelper.CODE_UPDATE_USER_NAME, "c_u_n");
        }

        return lID;
    }

    public long updateUserIcon(long lUin, String strFile) {
        // HTTP at send time, although retryRequest has a TCP branch. HTTP_MODE is recorded, so
        // resends stay on HTTP.
        long lID = checkEnvironment();
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mHttpAgent != null) {
                lID = mHttpAgent.updateUserIcon(lUin, strFile);
            }
            addRequestMap(lID, PacketHelper.CODE_UPDATE_USER_ICON, HTTP_MODE, lUin, strFile);

            DataReport.requestStart(lID, PacketHelper.CODE_UPDATE_USER_ICON, "c_u_i");
        }

        return lID;
    }

    // 发送群消息
    public long sendMessage(long lGroupID, ChatEntry entry) {
        // Group send. The reply is handled by onCmdSendMsg, which reports through
        // DataReport.waitNotify and does not consult checkRetry.
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == HTTP_MODE) {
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
            addRequestMap(lID, PacketHelper.CODE_MSG_SEND, DEFAULT_MODE, lGroupID, entry);

            DataReport.requestStart(lID, PacketHelper.CODE_MSG_SEND, "p_g_m");
        }

        return lID;
    }

    // 点对点收发信息
    public long sendMessage(long lSrcUin, long lDstUin, ChatEntry entry) {
        // Routed by mMode with no HTTP fallback. The reply is handled by onCmdP2pSendMsg.
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.sendMessage(lSrcUin, lDstUin, entry);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.sendMessage(lSrcUin, lDstUin, entry);
                }
            }
            addRequestMap(lID, PacketHelper.CODE_P2P_MSG_SEND, DEFAULT_MODE, lSrcUin, lDstUin, entry);

            DataReport.requestStart(lID, PacketHelper.CODE_P2P_MSG_SEND, "p_o_m");
        }

        return lID;
    }

    // 收取群消息
    public long getMessageList(long lGroupID, int nMaxRows, boolean bAfter,
                               boolean bReal, long lSeqBegin, long lSeqEnd) {
        // Six values are recorded in call order. retryRequest casts them as long, int, boolean,
        // boolean, long and long, so this order must not change.
        long lID = checkEnvironment();
        //检查通过，调用Tcp接口
        if (lID == 0) {
            //获取用户流水ID，调用Http接口
            if (mMode == HTTP_MODE) {
                if (mHttpAgent != null) {
                    lID = mHttpAgent.getMessageList(lGroupID, nMaxRows, bAfter, bReal, lSeqBegin, lSeqEnd);
                }
            } else {
                if (mTcpAgent != null) {
                    lID = mTcpAgent.getMessageList(lGroupID, nMaxRows, bAfter, bReal, lSeqBegin, lSeqEnd);
                }
            }
            addRequestMap(lID, PacketHelper.CODE_MSG_LIST, DEFAULT_MODE, lGroupID, nMaxRows, bAfter, bReal, lSeqBegin, lSeqEnd);

            DataReport.requestStart(lID, PacketHelper.CODE_MSG_LIST, "g_g_m_i_l");
        }

        return lID;
    }

  public long getMessageList(
      long srcID,
      long dstID,
      int nMaxRows,
      boolean bAfter,
      long seqBegin,
      long seqEnd) {
    // Assigns and tests the check result in one expression. The recorded order (src, dst, rows,
    // after, begin, end) matches the P2P list cast in retryRequest.
    long lID = 0;
    if ((lID = checkEnvironment()) == 0) {
      if (mMode == HTTP_MODE) {
        if (mHttpAgent != null) {
          lID = mHttpAgent.getMessageList(srcID, dstID, nMaxRows, bAfter, seqBegin, seqEnd);
        }
      } else {
        if (mTcpAgent != null) {
          lID = mTcpAgent.getMessageList(srcID, dstID, nMaxRows, bAfter, seqBegin, seqEnd);
        }
      }
      addRequestMap(
          lID,
          PacketHelper.CODE_P2P_MSG_LIST,
          DEFAULT_MODE,
          srcID,
          dstID,
          nMaxRows,
          bAfter,
          seqBegin,
          seqEnd);
      DataReport.requestStart(lID, PacketHelper.CODE_P2P_MSG_LIST, "g_o_m_i_l");
    }
    return lID;
  }

  public long getMessages(
      long groupID,
      List<Long> seqenceList,
      List<Long> timeList,
      Map<Long, Long> reSendMap) {
    // reSendMap is not sent. It is recorded as element 3 so that onCmdReceiveGroupMessages can
    // look up a sequence ID by record ID for change notices.
    long lID = 0;
    if ((lID = checkEnvironment()) == 0) {
      if (mMode == HTTP_MODE) {
        if (mHttpAgent != null) {
          lID = mHttpAgent.getMessages(groupID, seqenceList, timeList);
        }
      } else {
        if (mTcpAgent != null) {
          lID = mTcpAgent.getMessages(groupID, seqenceList, timeList);
        }
      }
      addRequestMap(lID, PacketHelper.CODE_MSG_MULTI_RECV, DEFAULT_MODE, groupID, seqenceList, timeList, reSendMap);
      DataReport.requestStart(lID, PacketHelper.CODE_MSG_MULTI_RECV, "g_g_m_r_l");
    }

    return lID;
  }

  public long getMessages(
      long srcUin,
      long dstUin,
      List<Long> sequenceList,
      List<Long> timeList,
      Map<Long, Long> reSendMap) {
    // Same as the group form, but reSendMap is element 4, after the two uins and the two lists.
    long lID = 0;
    if ((lID = checkEnvironment()) == 0) {
      if (mMode == HTTP_MODE) {
        if (mHttpAgent != null) {
          lID = mHttpAgent.getMessages(srcUin, dstUin, sequenceList, timeList);
        }
      } else {
        if (mTcpAgent != null) {
          lID = mTcpAgent.getMessages(srcUin, dstUin, sequenceList, timeList);
        }
      }

      addRequestMap(lID, PacketHelper.CODE_P2P_MSG_RECV, DEFAULT_MODE, srcUin, dstUin, sequenceList, timeList, reSendMap);
      DataReport.requestStart(lID, PacketHelper.CODE_P2P_MSG_RECV, "g_o_m_r_l");
    }

    return lID;
  }


  public long getFiles(long groupID, String md5) {
    // HTTP only, with a single MD5 string. The reply can still carry several files, and
    // onCmdGetFile saves each one.
    long id = 0;
    if ((id = checkEnvironment()) == 0) {
      if (mHttpAgent != null) {
        id = mHttpAgent.getFiles(groupID, md5);
      }
      addRequestMap(id, PacketHelper.CODE_GET_FILE, HTTP_MODE, groupID, md5);
      DataReport.requestStart(id, PacketHelper.CODE_GET_FILE, "g_g_f_r_l");
    }

    return id;
  }

  public long getFiles(long uin, long senderUin, String md5s) {
    // HTTP only. Besides the files, the reply returns the two uins, which reach the listener.
    long id = 0;
    if ((id = checkEnvironment()) == 0) {
      if (mHttpAgent != null) {
        id = mHttpAgent.getFiles(uin, senderUin, md5s);
      }
      addRequestMap(id, PacketHelper.CODE_GET_P2P_FILE, HTTP_MODE, uin, senderUin, md5s);
      DataReport.requestStart(id, PacketHelper.CODE_GET_P2P_FILE, "g_o_f_r_l");
    }
    return id;
  }

  public long getUserGroupsList(boolean bIncludeExit) {
    // bIncludeExit is recorded boxed as Boolean, the type retryRequest casts it to.
    long lID = 0;
    if ((lID = checkEnvironment()) == 0) {
      if (mMode == HTTP_MODE) {
        if (mHttpAgent != null) {
          lID = mHttpAgent.getUserGroupsList(bIncludeExit);
        }
      } else {
        if (mTcpAgent != null) {
          lID = mTcpAgent.getUserGroupsList(bIncludeExit);
        }
      }

      addRequestMap(lID, PacketHelper.CODE_GET_USER_GROUP_LIST, DEFAULT_MODE, bIncludeExit);
      DataReport.requestStart(lID, PacketHelper.CODE_GET_USER_GROUP_LIST, "g_u_g_l");
    }

    return lID;
  }

  public long getGroupMembers(long groupID, long timeStamp, boolean bIncludeExit) {
    // Recorded as (group, timestamp, include-exit). retryRequest casts them to Long, Long and
    // Boolean.
    long lID = 0;
    if ((lID = checkEnvironment()) == 0) {
      if (mMode == HTTP_MODE) {
        if (mHttpAgent != null) {
          lID = mHttpAgent.getGroupMembers(groupID, timeStamp, bIncludeExit);
        }
      } else {
        if (mTcpAgent != null) {
          lID = mTcpAgent.getGroupMembers(groupID, timeStamp, bIncludeExit);
        }
      }

      addRequestMap(lID, PacketHelper.CODE_GET_GROUP_MEMBERS, DEFAULT_MODE, groupID, timeStamp, bIncludeExit);
      DataReport.requestStart(lID, PacketHelper.CODE_GET_GROUP_MEMBERS, "g_g_u_l");
    }

    return lID;
  }

  public long getUserName(List<Long> uinList) {
    // The uin list is recorded and resent as is. The reply gives each uin a nickname.
    long lID = 0;
    if ((lID = checkEnvironment()) == 0) {
      if (mMode == HTTP_MODE) {
        if (mHttpAgent != null) {
          lID = mHttpAgent.getUserName(uinList);
        }
      } else {
        if (mTcpAgent != null) {
          lID = mTcpAgent.getUserName(uinList);
        }
      }
      addRequestMap(lID, PacketHelper.CODE_GET_USER_NAME, DEFAULT_MODE, uinList);
      DataReport.requestStart(lID, PacketHelper.CODE_GET_USER_NAME, "g_u_n");
    }

    return lID;
  }

  public long getUserIcon(long uin) {
    // HTTP only. onCmdGetUserIcon reports its result without calling checkRetry, so this request
    // is never resent.
    long lID = 0;
    if ((lID = checkEnvironment()) == 0) {
      if (mHttpAgent != null) {
        lID = mHttpAgent.getUserIcon(uin);
      }

      addRequestMap(lID, PacketHelper.CODE_GET_USER_ICON, HTTP_MODE, uin);
      DataReport.requestStart(lID, PacketHelper.CODE_GET_USER_ICON, "g_u_i");
    }
    return lID;
  }


  public void setOnChangeNotifyListener(NetManagerNotifyHandler listener) {
    // Set under the object lock. The push and receive parsers read it without that lock.
    synchronized (this) {
      mNotifyListener = listener;
    }
  }

  public void setOnNetResponseListener(NetManagerResponseHandler listener) {
    // Set under the object lock. onHttpProgress reads it under the same lock; the other callbacks
    // read it unlocked.
    synchronized (this) {
      mResponseListener = listener;
    }
  }

  private boolean isNetworkOK() {
    // Scans every network the ConnectivityManager reports and returns true for the first one in
    // CONNECTED state. With no context, no manager or no networks the result is false. Example:
    // Wi-Fi DISCONNECTED and mobile CONNECTED gives true. The debug log is reached only on the
    // false path, because a hit returns early.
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
    // A true cache is trusted without polling. When a poll finds the network back,
    // onNetworkChanged(true) also tells the TCP agent, so it can reconnect before the send that
    // follows.
    long lID = 0;

    if (!mNetworkOK) {
      mNetworkOK = isNetworkOK();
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
    // Progress from the HTTP agent goes to the listener with the agent's ID, not the ID resolved
    // through the request map.
    synchronized (NetManager.this) {
      if (mResponseListener != null) {
        mResponseListener.onRequestProgress(lID, nProgress);
      }
    }
  }

  @Override
  public void onInvoke(long lID, int nResult, Command cmd, Object... data) {
    // Result path for invoke. The timer is ended first, then the original ID is resolved, and then
    // the Command form of checkRetry decides whether a resend is pending. The listener is called
    // only when none is.
    DataReport.requestEnd(lID, nResult);
    // Resolved before checkRetry because a success removes the entry; a later lookup would fall
    // back to returning lID itself.
    long reqID = getRequestID(lID);
    if (checkRetry(lID, nResult, cmd)) return;
    if (mResponseListener != null) {
      mResponseListener.onInvoke(reqID, nResult, cmd, data);
    }
  }

  @Override
  public void onProgress(long lID, int nProgress) {
    // Unlike onHttpProgress, this reads the listener without the object lock.
    if (mResponseListener != null) {
      mResponseListener.onRequestProgress(lID, nProgress);
    }
  }

  @Override
  public void onHttpResult(long lID, int nResult, final int nCode, JSONObject jsonBody) {
    // Single dispatch point for replies and pushes from both transports, keyed by command code.
    // CODE_TOKEN replies are ignored, and codes with no case are only logged to FileLog.
    Log.d(TAG, "Receive a Response packet: lID=" + lID + ";Result=" + nResult + ";nCode=" + nCode);
    switch (nCode) {
      case PacketHelper.CODE_TOKEN:
        break;
      case PacketHelper.CODE_MSG_SEND:
        onCmdSendMsg(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_P2P_MSG_RECV:
        onCmdReceiveP2pMessages(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_MSG_MULTI_RECV:
        onCmdReceiveGroupMessages(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_MSG_LIST:
        onCmdMsgList(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_GET_GROUP_MEMBERS:
        onCmdGetGroupMembers(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_GET_USER_GROUP_LIST:
        onCmdGetGroupUserIn(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_EXIT_GROUP:
        onCmdExitGroup(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_P2P_MSG_SEND:
        onCmdP2pSendMsg(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_P2P_MSG_LIST:
        onCmdP2pMsgList(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_GET_FILE:
        onCmdGetFile(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_UPDATE_USER_NAME:
        onCmdUpdateUserName(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_UPDATE_USER_ICON:
        onCmdUpdateUserIcon(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_GET_USER_NAME:
        onCmdGetUserName(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_GET_USER_ICON:
        onCmdGetUserIcon(lID, nResult, jsonBody);
        break;
      // Push codes reach the same switch. Their handlers do not use the request map, because no
      // request was recorded for a push.
      case PacketHelper.CODE_GROUP_MSG_PUSH:
        onCmdGroupMsgPush(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_GET_GROUP_NAME:
        onCmdGetGroupsName(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_GET_USER_MESSAGE_UPDATE:
        onCmdGetUserMessageUpdate(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_UPDATE_GROUP_NAME:
        onCmdUpdateGroupName(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_P2P_MSG_PUSH:
        onCmdP2pMsgPush(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_GET_P2P_FILE:
        onCmdGetP2pFile(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_SET_USER_MESSAGE_UPDATE:
        onCmdSetUserMessageUpdate(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_PUBLISH_GROUP_NOTICE:
        onCmdPublishGroupNotice(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_GET_GROUP_NOTICE_LIST:
        onCmdGetGroupNoticeList(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_GET_GROUP_NOTICES:
        onCmdGetGroupNotices(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_CHANGE_USER_INFO:
        onCmdChangeUserInfo(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_CHANGE_USER_COMPANY:
        onCmdChangeUserCompany(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_CHANGE_USER_ADDRESS:
        onCmdChangeUserAddress(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_GET_USER_INFO_UPDATE:
        onCmdGetUserInfoUpdate(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_UPLOAD_REGISTRATION_FILE:
        onCmdUploadRegistrationFile(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_SUBMIT_REGISTRATION:
        onCmdSubmitRegistration(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_QUERY_REGISTRATION:
        onCmdQueryDoctorRegistration(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_DOWNLOAD_REGISTRATION_FILE:
        onCmdDownloadRegistrationFile(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_QUERY_PATIENT_REGISTRATION:
        onCmdQueryPatientRegistration(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_QUERY_REGISTRATION_PATIENT_INFO:
        onCmdQueryRegistrationPatientInfo(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_QUERY_REGISTRATION_DOCTOR_INFO:
        onCmdQueryRegistrationDoctorInfo(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_QUERY_REGISTRATION_DISEASE_INFO:
        onCmdQueryRegistrationDiseaseInfo(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_UPDATE_REGISTRATION_PATIENT_BASE_INFO:
        onCmdUpdateRegistrationPatientBaseInfo(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_UPDATE_REGISTRATION_PATIENT_DISEASE_INFO:
        onCmdUpdateRegistrationPatientDiseaseInfo(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_SUBMIT_REGISTRATION_COMMENT:
        onCmdSubmitRegistrationComment(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_ADD_COMMENT:
        onCmdAddComment(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_UPDATE_COMMENT:
        onCmdUpdateComment(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_QUERY_COMMENT_BY_OBJECT:
        onCmdQueryCommentByObject(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_UNIQUE:
        onCmdQueryCommentByPublisherUnique(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_TYPE:
        onCmdQueryCommentByPublisherType(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_OBJECT:
        onCmdQueryCommentByPublisherObject(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_ADD_FRIEND:
        onCmdAddFriend(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_AGREE_FRIEND:
        onCmdAgreeFriend(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_DELETE_FRIEND:
        onCmdDeleteFriend(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_QUERY_FRIEND:
        onCmdQueryFriend(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_ADD_CONFIGURE:
        onCmdAddConfigure(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_UPDATE_CONFIGURE:
        onCmdUpdateConfigure(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_QUERY_CONFIGURE:
        onCmdQueryConfigure(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_QUERY_FEELING_BY_DOCTOR:
        onCmdQueryFeelingByDoctor(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_IS_USER_IN_GROUP:
        onCmdIsUserInGroup(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_SEARCH_USER:
        onCmdSearchUser(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_JOIN_GROUP_VERIFY:
        onCmdJoinGroupVerify(lID, nResult, jsonBody);
        break;
      case PacketHelper.CODE_QUERY_REGISTRATION_CONFIGURE:
        onCmdQueryRegistrationConfigure(lID, nResult, jsonBody);
        break;

      case PacketHelper.CODE_SUBMIT_JOIN_GROUP_VERIFY:
        onCmdSubmitJoinGroupVerify(lID, nResult, jsonBody);
        break;

      case PacketHelper.CODE_DISPOSE_JOIN_GROUP_REQUEST:
        onCmdDisposeJoinGroupRequest(lID, nResult, jsonBody);
        break;

      case PacketHelper.CODE_QUERY_JOIN_GROUP_REQUEST:
        onCmdQueryJoinGroupRequest(lID, nResult, jsonBody);
        break;

      case PacketHelper.CODE_QUERY_CONFIGURE_BY_VERSION:
        onCmdQueryConfigureByVersion(lID, nResult, jsonBody);
        break;

      case PacketHelper.CODE_UPDATE_USER_GROUP_NAME:
        onCmdUpdateUserGroupName(lID, nResult, jsonBody);
        break;

      case PacketHelper.CODE_CHECK_GROUP_MEMBER_INFO_UPDATE:
        onCmdCheckGroupMemberInfoUpdate(lID, nResult, jsonBody);
        break;

      case PacketHelper.CODE_GET_GROUP_MEMBER_INFO:
        onCmdGetGroupMemberInfo(lID, nResult, jsonBody);
        break;

      case PacketHelper.CODE_CHANGE_REGISTRATION_STATUS:
        onCmdChangeRegistrationStatus(lID, nResult, jsonBody);
        break;
      default:
        FileLog.logWarn("Recive unknown response: nCode=" + nCode);
        break;
    }
  }

  private void onCmdCheckGroupMemberInfoUpdate(long lID, int nResult, JSONObject jsonBody) {
    // g_u_u_l gives member uins and i_t_l the matching times at the same index. i_t_l must be at
    // least as long, or get throws and the result becomes -1. Example: g_u_u_l [5,6] with i_t_l
    // [100,200] gives uins [5,6] and times [100,200].
    int nRet = nResult;
    List<Long> groupMemberUin = new ArrayList<>();
    List<Long> groupMemberTime = new ArrayList<>();
    long groupID = 0;
    if(nResult == 0) {
      try {
        nRet = jsonBody.getInt("r");
        if (nRet == 0) {
          JSONArray gmu = jsonBody.getJSONArray("g_u_u_l");
          JSONArray itl = jsonBody.getJSONArray("i_t_l");
          for (int i = 0; i < gmu.length(); i++) {
            groupMemberUin.add(optLong(gmu.get(i)));
            groupMemberTime.add(optLong(itl.get(i)));
          }
        }
        // Read before checkRetry in the finally block, which removes the entry on success. Element
        // 0 is the group ID recorded by checkGroupMemberInfoUpdate. It is read even when r is
        // non-zero, and stays 0 when the entry is gone.
        Object[] data = getRequestParam(lID);
        if(data != null)
          groupID = (Long)data[0];
      } catch (Exception e) {
        e.printStackTrace();
        FileLog.logError("Exception!!!"+e.getLocalizedMessage());
        nRet = -1;
      } finally {
        DataReport.requestEnd(lID, nRet);
        long rid = getRequestID(lID);
        // rid is taken before this call for the same reason: success removes the entry.
        if(checkRetry(lID, nRet, PacketHelper.CODE_CHECK_GROUP_MEMBER_INFO_UPDATE))return;
        if (mResponseListener != null) {
          mResponseListener.onCheckGroupMemberInfoUpdate(rid, nRet, groupID, groupMemberUin, groupMemberTime);
        }
      }
    } else {
      // Transport failure: empty lists and group ID 0 are reported, unless a resend is pending.
      DataReport.requestEnd(lID, nRet);
      long rid = getRequestID(lID);
      if(checkRetry(lID, nRet, PacketHelper.CODE_CHECK_GROUP_MEMBER_INFO_UPDATE))return;
      if (mResponseListener != null) {
        mResponseListener.onCheckGroupMemberInfoUpdate(rid, nRet, groupID, groupMemberUin, groupMemberTime);
      }
    }
  }

  private void onCmdGetGroupMemberInfo(long lID, int nResult, JSONObject jsonBody) {
    // Builds one GroupMember per entry of g_u_u_l, taking the time from i_t_l and the nickname
    // from g_u_n_l at the same index. A missing nickname gives an empty string through optString,
    // while a short i_t_l fails the whole parse.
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
          for (int i = 0; i < gmu.length(); i++) {
            GroupMember info = new GroupMember();
            info.setUin(optLong(gmu.get(i)));
            info.setTimeStamp(optLong(itl.get(i)));
            info.setNickName(gmn.optString(i));
            infos.add(info);
          }
        }
        // Element 0 of the recorded arguments is the group ID passed to getGroupMemberInfo.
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
        if(checkRetry(lID, nRet, PacketHelper.CODE_GET_GROUP_MEMBER_INFO))return;
        if (mResponseListener != null) {
          mResponseListener.onGetGroupMemberInfo(recID, nRet, groupID, infos);
        }
      }
    } else {
      DataReport.requestEnd(lID, nRet);
      long recID = getRequestID(lID);
      if(checkRetry(lID, nRet, PacketHelper.CODE_GET_GROUP_MEMBER_INFO))return;
      if (mResponseListener != null) {
        mResponseListener.onGetGroupMemberInfo(recID, nRet, groupID, infos);
      }
    }
  }

    private void onCmdUpdateUserGroupName(long lID, final int nResult, final JSONObject content) {
        // Only the server's r code is read. On a transport failure the same report, ID and
        // checkRetry steps run without any parsing.
        int nRet = nResult; // 无服务器应答错误码
        long lOriginID = 0;

        List<JoinGroupInfo> listInfo = new ArrayList<JoinGroupInfo>();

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

                // a retried request ends here without reporting to the listener
                if (checkRetry(lID, nRet, PacketHelper.CODE_UPDATE_USER_GROUP_NAME)) {
                    return;
                }

                if (mResponseListener != null) {
                    mResponseListener.onUpdateUserGroupName(lOriginID, nRet);
                }
            }
        } else {
            DataReport.requestEnd(lID, nRet);
            lOriginID = getRequestID(lID);

            // Both branches report the original ID, and both skip the listener while a resend is
            // pending.
            if (!checkRetry(lID, nRet, PacketHelper.CODE_UPDATE_USER_GROUP_NAME) && mResponseListener != null) {
                mResponseListener.onUpdateUserGroupName(lOriginID, nRet);
            }
        }
    }

    private void onCmdQueryJoinGroupRequest(long lID, final int nResult, final JSONObject content) {
        // Nine parallel arrays. The loop length comes from g_i_l and every other array is read at
        // the same index, so any shorter array fails the parse with -1. On such a failure the
        // listener still gets the entries built before it.
        int nRet = nResult; // 无服务器应答错误码
        long lOriginID = 0;

        List<JoinGroupInfo> listInfo = new ArrayList<JoinGroupInfo>();

        if (nRet == 0) {
            try {

                nRet = content.getInt("r");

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
                        // r_o_l and o_s_o_l hold objects whose c field is the request text and the
                        // handling text. A missing c gives an empty string.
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

                if (checkRetry(lID, nRet, PacketHelper.CODE_QUERY_JOIN_GROUP_REQUEST)) {
                    return;
                }

                if (mResponseListener != null) {
                    mResponseListener.onQueryJoinGroupRequest(lOriginID, nRet, listInfo);
                }
            }
        } else {
            DataReport.requestEnd(lID, nRet);
            lOriginID = getRequestID(lID);

            if (!checkRetry(lID, nRet, PacketHelper.CODE_QUERY_JOIN_GROUP_REQUEST) && mResponseListener != null) {
                mResponseListener.onQueryJoinGroupRequest(lOriginID, nRet, listInfo);
            }
        }
    }

    private void onCmdQueryRegistrationConfigure(long lID, final int nResult, final JSONObject content) {
        // Each c_l element must carry every field read below. A missing int such as r_m throws,
        // and the listener then gets -1 along with the entries parsed before the failure.
        int nRet = nResult; // 无服务器应答错误码
        long lOriginID = 0;

        List<RegistrationConfig> listInfo = new ArrayList<RegistrationConfig>();

        if (nRet == 0) {
            try {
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
                        // The three time bounds go through optLong, so they may arrive as JSON
                        // numbers or as numeric strings.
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

                if (checkRetry(lID, nRet, PacketHelper.CODE_QUERY_REGISTRATION_CONFIGURE)) {
                    return;
                }

                if (mResponseListener != null) {
                    mResponseListener.onQueryRegistrationConfigure(lOriginID, nRet, listInfo);
                }
            }
        } else {
            DataReport.requestEnd(lID, nRet);
            lOriginID = getRequestID(lID);

            if (!checkRetry(lID, nRet, PacketHelper.CODE_QUERY_REGISTRATION_CONFIGURE) && mResponseListener != null) {
                mResponseListener.onQueryRegistrationConfigure(lOriginID, nRet, listInfo);
            }
        }
    }

    private void onCmdJoinGroupVerify(long lID, final int nResult, final JSONObject content) {
        // Passes on only the r code. A JSON failure becomes -1 before the report.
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

                if (checkRetry(lID, nRet, PacketHelper.CODE_JOIN_GROUP_VERIFY)) {
                    return;
                }

                if (mResponseListener != null) {
                    mResponseListener.onJoinGroupVerify(lOriginID, nRet);
                }
            }
        } else {
            DataReport.requestEnd(lID, nRet);
            lOriginID = getRequestID(lID);

            if (!checkRetry(lID, nRet, PacketHelper.CODE_JOIN_GROUP_VERIFY) && mResponseListener != null) {
                mResponseListener.onJoinGroupVerify(lOriginID, nRet);
            }
        }
    }

    private void onCmdSubmitJoinGroupVerify(long lID, final int nResult, final JSONObject content) {
        // t and o_i are read only on success and stay 0 otherwise. The listener receives o_i
        // before t.
        int nRet = nResult; // 无服务器应答错误码
        long lOriginID = 0;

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

                if (checkRetry(lID, nRet, PacketHelper.CODE_SUBMIT_JOIN_GROUP_VERIFY)) {
                    return;
                }

                if (mResponseListener != null) {
                    mResponseListener.onSubmitJoinGroupVerify(lOriginID, nRet,o_i,t);
                }
            }
        } else {
            DataReport.requestEnd(lID, nRet);
            lOriginID = getRequestID(lID);

            if (!checkRetry(lID, nRet, PacketHelper.CODE_SUBMIT_JOIN_GROUP_VERIFY) && mResponseListener != null) {
                mResponseListener.onSubmitJoinGroupVerify(lOriginID, nRet,o_i,t);
            }
        }
    }

    private void onCmdDisposeJoinGroupRequest(long lID, final int nResult, final JSONObject content) {
        // Only r is read. Like the other single-code handlers, it reports the original ID unless a
        // resend is pending.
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

                if (checkRetry(lID, nRet, PacketHelper.CODE_DISPOSE_JOIN_GROUP_REQUEST)) {
                    return;
                }

                if (mResponseListener != null) {
                    mResponseListener.onDisposeJoinGroupRequest(lOriginID, nRet);
                }
            }
        } else {
            DataReport.requestEnd(lID, nRet);
            lOriginID = getRequestID(lID);

            if (!checkRetry(lID, nRet, PacketHelper.CODE_DISPOSE_JOIN_GROUP_REQUEST) && mResponseListener != null) {
                mResponseListener.onDisposeJoinGroupRequest(lOriginID, nRet);
            }
        }
    }

    private void onCmdSearchUser(long lID, final int nResult, final JSONObject content) {
        // d is optional, so a success reply without it gives an empty list. Each entry needs u_u
        // and the two ints t and f, or the whole reply fails with -1.
        int nRet = nResult; // 无服务器应答错误码
        long lOriginID = 0;

        List<SearchInfo> listSearchInfo = new ArrayList<SearchInfo>();


        if (nRet == 0) {
            try {
                nRet = content.getInt("r");

                if (nRet == 0) {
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

                if (checkRetry(lID, nRet, PacketHelper.CODE_SEARCH_USER)) {
                    return;
                }

                if (mResponseListener != null) {
                    mResponseListener.onSearchUser(lOriginID, nRet, listSearchInfo);
                }
            }
        } else {
            DataReport.requestEnd(lID, nRet);
            lOriginID = getRequestID(lID);

            if (!checkRetry(lID, nRet, PacketHelper.CODE_SEARCH_USER) && mResponseListener != null) {
                mResponseListener.onSearchUser(lOriginID, nRet, listSearchInfo);
            }
        }
    }

    private void onCmdIsUserInGroup(long lID, final int nResult, final JSONObject content) {
        // i_i is read as an int, and any value above zero counts as being in the group. For
        // example 1 or 3 give true; 0 or -1 give false. Without a successful reply the flag stays
        // false.
        int nRet = nResult; // 无服务器应答错误码
        long lOriginID = 0;
        boolean bInGroup = false;

        if (nRet == 0) {
            try {
                nRet = content.getInt("r");
                if(nRet==0){
                    bInGroup=content.getInt("i_i")>0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
                nRet = -1;
            } finally {
                DataReport.requestEnd(lID, nRet);
                lOriginID = getRequestID(lID);

                if (checkRetry(lID, nRet, PacketHelper.CODE_IS_USER_IN_GROUP)) {
                    return;
                }

                if (mResponseListener != null) {
                    mResponseListener.onIsUserInGroup(lOriginID, nRet, bInGroup);
                }
            }
        } else {
            DataReport.requestEnd(lID, nRet);
            lOriginID = getRequestID(lID);

            if (!checkRetry(lID, nRet, PacketHelper.CODE_IS_USER_IN_GROUP) && mResponseListener != null) {
                mResponseListener.onIsUserInGroup(lOriginID, nRet, bInGroup);
            }
        }
    }

    private void onCmdQueryFeelingByDoctor(long lID, final int nResult, final JSONObject content) {
        // u_u_l lists patients, and f_l, d_l and t_l hold one inner array per patient. Example:
        // u_u_l [A,B] and f_l [[1,2],[3]] give three entries: (A,1), (A,2) and (B,3), each with
        // the doctor and time at the same inner index. The inner length comes from f_l, so d_l and
        // t_l must match it.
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

                    for(int i=0;i<u_u_l.length();i++) {
                        JSONArray jf_i=f_l.getJSONArray(i);

                        for(int j=0;j<jf_i.length();j++) {
                            FeelingInfo info=new FeelingInfo();
                            info.setUin(optLong(u_u_l.get(i)));
                            info.setFeeling(f_l.getJSONArray(i).getInt(j));
                            info.setDoctorUin(optLong(d_l.getJSONArray(i).get(j)));
                            info.setTime(optLong(t_l.getJSONArray(i).get(j)));
                            // Day and month values come from the same time through CommonMethod
                            // helpers, both called with false.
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

                if (checkRetry(lID, nRet, PacketHelper.CODE_QUERY_FEELING_BY_DOCTOR)) {
                    return;
                }

                if (mResponseListener != null) {
                    mResponseListener.onQueryFeeling(lOriginID, nRet,list);
                }
            }
        } else {
            DataReport.requestEnd(lID, nRet);
            lOriginID = getRequestID(lID);

            if (!checkRetry(lID, nRet, PacketHelper.CODE_QUERY_FEELING_BY_DOCTOR) && mResponseListener != null) {
                mResponseListener.onQueryFeeling(lOriginID, nRet,list);
            }
        }
    }

    private void onCmdAddConfigure(long lID, final int nResult, final JSONObject content) {
        // Reads v, i_t and u_t on success. The listener gets them in the order i_t, u_t, v.
        int nRet = nResult; // 无服务器应答错误码
        long lOriginID = 0;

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

                if (checkRetry(lID, nRet, PacketHelper.CODE_ADD_CONFIGURE)) {
                    return;
                }

                if (mResponseListener != null) {
                    mResponseListener.onAddConfigure(lOriginID, nRet,i_t,u_t,v);
                }
            }
        } else {
            DataReport.requestEnd(lID, nRet);
            lOriginID = getRequestID(lID);

            if (!checkRetry(lID, nRet, PacketHelper.CODE_ADD_CONFIGURE) && mResponseListener != null) {
                mResponseListener.onAddConfigure(lOriginID, nRet,i_t,u_t,v);
            }
        }
    }

	private void onCmdQueryConfigure(long lID, int nCmd, JSONObject jsonRsp) {
		// nCmd here is the transport result, not a command code; zero means there is a reply body
		// to parse. d is read with getString, so a success reply without d becomes -1.
		int nRet = nCmd;
		long lInsertTime = 0, lUpdateTime = 0, lVersion = 0;
		String strDesc = "";
		if (0 == nCmd) {
			try {
				nRet = jsonRsp.getInt("r");
				if (0 == nRet) {
					lVersion = optLong(jsonRsp.get("v"));
					lInsertTime = optLong(jsonRsp.get("i_t"));
					lUpdateTime = optLong(jsonRsp.get("u_t"));
					strDesc = jsonRsp.getString("d");
				}
			} catch (Exception e) {
				e.printStackTrace();
				FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				// parse failure is reported as -1
				nRet = -1;
			} finally {
				DataReport.requestEnd(lID, nRet);
				long OriginID = getRequestID(lID);
				// Both branches pass the same value, 70, to checkRetry; keep them in step.
				if(!checkRetry(lID, nRet, PacketHelper.CODE_QUERY_CONFIGURE)) {
					if (null != mResponseListener) {
						mResponseListener.onQueryConfigure(OriginID, nRet, lInsertTime, lUpdateTime, lVersion, strDesc);
					}
				}

			}
		} else {
			DataReport.requestEnd(lID, nRet);
			long OriginID = getRequestID(lID);
			if(!checkRetry(lID, nRet, PacketHelper.CODE_QUERY_CONFIGURE)) {
				if (null != mResponseListener) {
					mResponseListener.onQueryConfigure(OriginID, nRet, lInsertTime, lUpdateTime, lVersion, strDesc);
				}
			}

		}
	}

	private void onCmdQueryConfigureByVersion(long lID, int nCmd, JSONObject jsonRsp) {
		// Same parse as onCmdQueryConfigure; only the retry code and the listener method differ.
		// Keep both parses in step if the reply format changes.
		int nRet = nCmd;
		long lInsertTime = 0, lUpdateTime = 0, lVersion = 0;
		String strDesc = "";
		if (0 == nCmd) {
			try {
				nRet = jsonRsp.getInt("r");
				if (0 == nRet) {
					lVersion = optLong(jsonRsp.get("v"));
					lInsertTime = optLong(jsonRsp.get("i_t"));
					lUpdateTime = optLong(jsonRsp.get("u_t"));
					strDesc = jsonRsp.getString("d");
				}
			} catch (Exception e) {
				e.printStackTrace();
				FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			} finally {
				DataReport.requestEnd(lID, nRet);
				long OriginID = getRequestID(lID);
				if(!checkRetry(lID, nRet, PacketHelper.CODE_QUERY_CONFIGURE_BY_VERSION)) {
					if (null != mResponseListener) {
						mResponseListener.onQueryConfigureByVersion(OriginID, nRet, lInsertTime, lUpdateTime, lVersion, strDesc);
					}
				}

			}
		} else {
			DataReport.requestEnd(lID, nRet);
			long OriginID = getRequestID(lID);
			if(!checkRetry(lID, nRet, PacketHelper.CODE_QUERY_CONFIGURE_BY_VERSION)) {
				if (null != mResponseListener) {
					mResponseListener.onQueryConfigureByVersion(OriginID, nRet, lInsertTime, lUpdateTime, lVersion, strDesc);
				}
			}

		}
	}

	private void onCmdUpdateConfigure(long lID, int nCmd, JSONObject jsonRsp) {
		// Same fields as the configuration query except d, which the update reply does not carry.
		int nRet = nCmd;
		long lInsertTime = 0, lUpdateTime = 0, lVersion = 0;
		if (0 == nCmd) {
			try {
				nRet = jsonRsp.getInt("r");
				if (0 == nRet) {
					lVersion = optLong(jsonRsp.get("v"));
					lInsertTime = optLong(jsonRsp.get("i_t"));
					lUpdateTime = optLong(jsonRsp.get("u_t"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			} finally {
				DataReport.requestEnd(lID, nRet);
				long OriginID = getRequestID(lID);
				if(!checkRetry(lID, nRet, PacketHelper.CODE_UPDATE_CONFIGURE)) {
					if (null != mResponseListener) {
						mResponseListener.onUpdateConfigure(OriginID, nRet, lInsertTime, lUpdateTime, lVersion);
					}
				}

			}
		} else {
			DataReport.requestEnd(lID, nRet);
			long OriginID = getRequestID(lID);
			if(!checkRetry(lID, nRet, PacketHelper.CODE_UPDATE_CONFIGURE)) {
				if (null != mResponseListener) {
					mResponseListener.onUpdateConfigure(OriginID, nRet, lInsertTime, lUpdateTime, lVersion);
				}
			}

		}
	}


	private void onCmdAddFriend(long lID, int nCmd, JSONObject jsonRsp){
		// Passes on only r. A transport failure skips parsing but still goes through checkRetry.
		int nRet = nCmd;
		if(0 == nRet){
			try{
				nRet = jsonRsp.getInt("r");
			}catch(Exception e){
				e.printStackTrace();
				FileLog.logError("Exception!!!"+e.getLocalizedMessage());
				nRet = -1;
			}finally{
				DataReport.requestEnd(lID, nRet);
				long OriginID = getRequestID(lID);
				if(!checkRetry(lID,nRet, PacketHelper.CODE_ADD_FRIEND)) {
					if(null != mResponseListener){
						mResponseListener.onAddFriend(OriginID, nRet);
					}
				}
			}
		}else{
			DataReport.requestEnd(lID, nRet);
			long OriginID = getRequestID(lID);
			if(!checkRetry(lID,nRet, PacketHelper.CODE_ADD_FRIEND)) {
				if(null != mResponseListener){
					mResponseListener.onAddFriend(OriginID, nRet);
				}
			}
		}
	}

	private void onCmdAgreeFriend(long lID, int nCmd, JSONObject jsonRsp){
		// Same flow as onCmdAddFriend, ending in onAgreeFriend.
		int nRet = nCmd;
		if(0 == nCmd){
			try{
				nRet = jsonRsp.getInt("r");
			}catch(Exception e){
				e.printStackTrace();
				FileLog.logError("Exception!!!"+e.getLocalizedMessage());
				nRet = -1;
			}finally{
				DataReport.requestEnd(lID, nRet);
				long OriginID = getRequestID(lID);
				if(!checkRetry(lID, nRet, PacketHelper.CODE_AGREE_FRIEND)) {
					if(null != mResponseListener){
						mResponseListener.onAgreeFriend(OriginID,nRet);
					}
				}
			}
		}else{
			DataReport.requestEnd(lID, nRet);
			long OriginID = getRequestID(lID);
			if(!checkRetry(lID, nRet, PacketHelper.CODE_AGREE_FRIEND)) {
				if(null != mResponseListener){
					mResponseListener.onAgreeFriend(OriginID,nRet);
				}
			}


		}
	}

	private void onCmdDeleteFriend(long lID, int nCmd, JSONObject jsonRsp){
		// Same flow as onCmdAddFriend, ending in onDeleteFriend.
		int nRet = nCmd;
		if(0 == nCmd){
			try{
				nRet = jsonRsp.getInt("r");
			}catch(Exception e){
				e.printStackTrace();
				FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			}finally{
				DataReport.requestEnd(lID, nRet);
				long OriginID = getRequestID(lID);
				if(!checkRetry(lID, nRet, PacketHelper.CODE_DELETE_FRIEND)) {
					if(null != mResponseListener){
						mResponseListener.onDeleteFriend(OriginID,nRet);
					}
				}
			}
		}else{
			DataReport.requestEnd(lID, nRet);
			long OriginID = getRequestID(lID);
			if(!checkRetry(lID, nRet, PacketHelper.CODE_DELETE_FRIEND)) {
				if(null != mResponseListener){
					mResponseListener.onDeleteFriend(OriginID,nRet);
				}
			}


		}
	}

	private void onCmdQueryFriend(long lID, int nCmd, JSONObject jsonRsp){
		// u_f_l, u_t_l and o_f_l are parallel by index, and u_f_l sets the count. o_f_l entries
		// must be ints, or the parse fails with -1.
		int nRet = nCmd;
		List<FriendInfo> listFriend = new ArrayList<FriendInfo>();
		if(0 == nCmd){
			try{
				nRet = jsonRsp.getInt("r");
				if(0 == nRet){
					JSONArray friendUinList = jsonRsp.getJSONArray("u_f_l");
					JSONArray timestampList = jsonRsp.getJSONArray("u_t_l");
					JSONArray flagList =  jsonRsp.getJSONArray("o_f_l");
					for(int i = 0; i < friendUinList.length(); ++i){
						FriendInfo friendInfo = new FriendInfo();
						friendInfo.setUin(optLong(friendUinList.get(i)));
						friendInfo.setTimeStamp(optLong(timestampList.get(i)));
						friendInfo.setFlag(flagList.getInt(i));
						listFriend.add(friendInfo);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				FileLog.logError("Exception!!!"+e.getLocalizedMessage());
				nRet = -1;
			}finally{
				DataReport.requestEnd(lID, nRet);
				long OriginID = getRequestID(lID);
				if(!checkRetry(lID, nRet, PacketHelper.CODE_QUERY_FRIEND)) {
					if(null != mResponseListener){
						mResponseListener.onQueryFriend(OriginID,nRet, listFriend);
					}
				}
			}
		}else{
			DataReport.requestEnd(lID, nRet);
			long OriginID = getRequestID(lID);
			if(!checkRetry(lID, nRet, PacketHelper.CODE_QUERY_FRIEND)) {
				if(null != mResponseListener){
					mResponseListener.onQueryFriend(OriginID,nRet, listFriend);
				}
			}
		}
	}

	private void onCmdQueryCommentByPublisherUnique(long lID, int nCmd, JSONObject jsonRsp){
		// b_p and t_n must parse as integers even though their values are dropped. c_t and c_s are
		// read as strings and then parsed, so a non-numeric value fails the whole reply with -1,
		// and the listener gets the comments parsed before it.
		int nRet = nCmd;
		List<Comment> listComment = new ArrayList<Comment>();
		if(0 == nCmd){
			try{
				nRet = jsonRsp.getInt("r");
				if(0 == nRet){
					// parsed only to validate the response
					Integer.valueOf(jsonRsp.getString("b_p")).intValue();
					Integer.valueOf(jsonRsp.getString("t_n")).intValue();
					JSONArray objList  = jsonRsp.getJSONArray("o_l");
					for(int i = 0; i < objList.length(); ++i){
						JSONObject obj = objList.getJSONObject(i);
						Comment comment = new Comment();
						comment.setID(optLong(obj.get("c_i")));
						comment.setRealID(optLong(obj.get("r_c_i")));
						comment.setType(Integer.valueOf(obj.getString("c_t")).intValue());
						comment.setStatus(Integer.valueOf(obj.getString("c_s")));
						comment.setPublisher(optLong(obj.get("c_p")));
						comment.setUniqueKey(obj.getString("c_u_k"));
						comment.setObject(obj.getString("c_o"));
						comment.setLevel(obj.getInt("c_l"));
						comment.setUpdateTime(optLong(obj.get("c_u_t")));
						// c_h and c_c are kept both as their JSON text and as a single field taken
						// from each: user_type, which is 0 when absent, and body, which is empty
						// when absent.
						JSONObject contentHead = obj.getJSONObject("c_h");
						comment.setHeadStorage(contentHead.toString());
						comment.setHeadUserType(contentHead.optInt("user_type"));
						JSONObject content = obj.getJSONObject("c_c");
						comment.setContent(content.optString("body"));
						comment.setContentStorage(content.toString());
						listComment.add(comment);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			}finally{
				DataReport.requestEnd(lID, nRet);
				long OriginID = getRequestID(lID);
				if(!checkRetry(lID, nRet, PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_UNIQUE)) {
					if (null != mResponseListener) {
						mResponseListener.onQueryComment(OriginID, nRet, listComment);
					}
				}

			}
		}else{
			DataReport.requestEnd(lID, nRet);
			long OriginID = getRequestID(lID);
			if(!checkRetry(lID, nRet, PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_UNIQUE)) {
				if(null != mResponseListener){
					mResponseListener.onQueryComment(OriginID,nRet, listComment);
				}
			}


		}
	}

	private void onCmdQueryCommentByPublisherType(long lID, int nCmd, JSONObject jsonRsp){
		// Same parse as the unique-key handler. What differs is the code passed to checkRetry,
		// which picks the cast list retryRequest uses on a resend.
		int nRet = nCmd;
		List<Comment> listComment = new ArrayList<Comment>();
		if(0 == nCmd){
			try{
				nRet = jsonRsp.getInt("r");
				if(0 == nRet){
					// parsed only to validate the response
					Integer.valueOf(jsonRsp.getString("b_p")).intValue();
					Integer.valueOf(jsonRsp.getString("t_n")).intValue();
					JSONArray objList  = jsonRsp.getJSONArray("o_l");
					for(int i = 0; i < objList.length(); ++i){
						JSONObject obj = objList.getJSONObject(i);
						Comment comment = new Comment();
						comment.setID(optLong(obj.get("c_i")));
						comment.setRealID(optLong(obj.get("r_c_i")));
						comment.setType(Integer.valueOf(obj.getString("c_t")).intValue());
						comment.setStatus(Integer.valueOf(obj.getString("c_s")));
						comment.setPublisher(optLong(obj.get("c_p")));
						comment.setUniqueKey(obj.getString("c_u_k"));
						comment.setObject(obj.getString("c_o"));
						comment.setLevel(obj.getInt("c_l"));
						comment.setUpdateTime(optLong(obj.get("c_u_t")));
						JSONObject contentHead = obj.getJSONObject("c_h");
						comment.setHeadStorage(contentHead.toString());
						comment.setHeadUserType(contentHead.optInt("user_type"));
						JSONObject content = obj.getJSONObject("c_c");
						comment.setContent(content.optString("body"));
						comment.setContentStorage(content.toString());
						listComment.add(comment);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			}finally{
				DataReport.requestEnd(lID, nRet);
				long OriginID = getRequestID(lID);
				if(!checkRetry(lID, nRet, PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_TYPE)) {
					if(null != mResponseListener){
						mResponseListener.onQueryComment(OriginID,nRet, listComment);
					}
				}
			}
		}else{
			DataReport.requestEnd(lID, nRet);
			long OriginID = getRequestID(lID);
			if(!checkRetry(lID, nRet, PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_TYPE)) {
				if(null != mResponseListener){
					mResponseListener.onQueryComment(OriginID,nRet, listComment);
				}
			}
		}
	}

	private void onCmdQueryCommentByPublisherObject(long lID, int nCmd, JSONObject jsonRsp){
		// Same parse again, under CODE_QUERY_COMMENT_BY_PUBLISHER_OBJECT. retryRequest resends
		// this code over HTTP only.
		int nRet = nCmd;
		List<Comment> listComment = new ArrayList<Comment>();
		if(0 == nCmd){
			try{
				nRet = jsonRsp.getInt("r");
				if(0 == nRet){
					// parsed only to validate the response
					Integer.valueOf(jsonRsp.getString("b_p")).intValue();
					Integer.valueOf(jsonRsp.getString("t_n")).intValue();
					JSONArray objList  = jsonRsp.getJSONArray("o_l");
					for(int i = 0; i < objList.length(); ++i){
						JSONObject obj = objList.getJSONObject(i);
						Comment comment = new Comment();
						comment.setID(optLong(obj.get("c_i")));
						comment.setRealID(optLong(obj.get("r_c_i")));
						comment.setType(Integer.valueOf(obj.getString("c_t")).intValue());
						comment.setStatus(Integer.valueOf(obj.getString("c_s")));
						comment.setPublisher(optLong(obj.get("c_p")));
						comment.setUniqueKey(obj.getString("c_u_k"));
						comment.setObject(obj.getString("c_o"));
						comment.setLevel(obj.getInt("c_l"));
						comment.setUpdateTime(optLong(obj.get("c_u_t")));
						JSONObject contentHead = obj.getJSONObject("c_h");
						comment.setHeadStorage(contentHead.toString());
						comment.setHeadUserType(contentHead.optInt("user_type"));
						JSONObject content = obj.getJSONObject("c_c");
						comment.setContent(content.optString("body"));
						comment.setContentStorage(content.toString());
						listComment.add(comment);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			}finally{
				DataReport.requestEnd(lID, nRet);
				long OriginID = getRequestID(lID);
				if(!checkRetry(lID, nRet, PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_OBJECT)) {
					if(null != mResponseListener){
						mResponseListener.onQueryComment(OriginID,nRet, listComment);
					}
				}
			}
		}else{
			DataReport.requestEnd(lID, nRet);
			long OriginID = getRequestID(lID);
			if(!checkRetry(lID, nRet, PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_OBJECT)) {
				if(null != mResponseListener){
					mResponseListener.onQueryComment(OriginID,nRet, listComment);
				}
			}
		}
	}

	private void onCmdQueryCommentByObject(long lID, int nResult, JSONObject jsonObject) {
		// One try covers both the transport check and the parse, and nResult is overwritten in
		// place. Any exception, including a non-numeric b_p, turns it into -1 for the finally
		// report.
		List<Comment> listComment = new ArrayList<Comment>();

		try {
			if (nResult == 0) {
				nResult = jsonObject.getInt("r");
				if (nResult == 0) {

					// 分页信息只做解析，未使用
					Integer.valueOf(jsonObject.getString("b_p")).intValue();
					Integer.valueOf(jsonObject.getString("t_n")).intValue();

					JSONArray jsonArray = jsonObject.getJSONArray("o_l");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject2 = jsonArray.getJSONObject(i);
						Comment comment = new Comment();
						comment.setID(optLong(jsonObject2.get("c_i")));
						comment.setRealID(optLong(jsonObject2.get("r_c_i")));
						comment.setType(Integer.valueOf(
								jsonObject2.getString("c_t")).intValue());
						comment.setStatus(Integer.valueOf(jsonObject2
								.getString("c_s")));
						comment.setPublisher(optLong(jsonObject2.get("c_p")));
						comment.setUniqueKey(jsonObject2.getString("c_u_k"));
						comment.setObject(jsonObject2.getString("c_o"));
						comment.setLevel(jsonObject2.getInt("c_l"));
						comment.setUpdateTime(optLong(jsonObject2.get("c_u_t")));

						JSONObject jsonObjectHead = jsonObject2.getJSONObject("c_h");
						comment.setHeadStorage(jsonObjectHead.toString());
						comment.setHeadUserType(jsonObjectHead.optInt("user_type"));

						JSONObject jsonObjectContent = jsonObject2.getJSONObject("c_c");
						comment.setContent(jsonObjectContent.optString("body"));
						comment.setContentStorage(jsonObjectContent.toString());

						listComment.add(comment);
					}
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			FileLog.logError("Exception!!!" + exception.getLocalizedMessage());
			nResult = -1;
		} finally {
			DataReport.requestEnd(lID, nResult);

			long lOriginID = getRequestID(lID);
			if (!checkRetry(lID, nResult, PacketHelper.CODE_QUERY_COMMENT_BY_OBJECT)) {
				if (mResponseListener != null) {
					mResponseListener.onQueryComment(lOriginID, nResult,
							listComment);
				}
			}
		}
	}

	private void onCmdUpdateComment(long lID, int nResult, JSONObject jsonObject) {
		// Both IDs are read from the single field c_i, so the listener receives the same value
		// twice.
		long lNewCommentID = 0;
		long lRealNewCommentID = 0;

		try {
			if (nResult == 0) {
				nResult = jsonObject.getInt("r");
				if (nResult == 0) {
					lNewCommentID = optLong(jsonObject.get("c_i"));
					lRealNewCommentID = optLong(jsonObject.get("c_i"));
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			FileLog.logError("Exception!!!" + exception.getLocalizedMessage());
			nResult = -1;
		} finally {
			DataReport.requestEnd(lID, nResult);

			long lOriginID = getRequestID(lID);
			if (!checkRetry(lID, nResult, PacketHelper.CODE_UPDATE_COMMENT)) {
				if (mResponseListener != null) {
					mResponseListener.onUpdateComment(lOriginID, nResult,
							lNewCommentID, lRealNewCommentID);
				}
			}
		}
	}

	private void onCmdAddComment(long lID, int nResult, JSONObject jsonObject) {
		// Same parse as onCmdUpdateComment, with both IDs from c_i, reported through onAddComment.
		long lNewCommentID = 0;
		long lRealNewCommentID = 0;

		try {
			if (nResult == 0) {
				nResult = jsonObject.getInt("r");
				if (nResult == 0) {
					lNewCommentID = optLong(jsonObject.get("c_i"));
					lRealNewCommentID = optLong(jsonObject.get("c_i"));
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			FileLog.logError("Exception!!!" + exception.getLocalizedMessage());
			nResult = -1;
		} finally {
			DataReport.requestEnd(lID, nResult);

			long lOriginID = getRequestID(lID);
			if (!checkRetry(lID, nResult, PacketHelper.CODE_ADD_COMMENT)) {
				if (mResponseListener != null) {
					mResponseListener.onAddComment(lOriginID, nResult, lNewCommentID,
							lRealNewCommentID);
				}
			}
		}
	}

	private void onCmdDownloadRegistrationFile(long lID, int nResult, JSONObject jsonObject) {
		// f_d is Base64 file data. The MD5 of the decoded bytes names the saved file, MD5 plus
		// .jpg in the temp folder, and only that name is stored on the FileItem. An empty f_d
		// gives an MD5 of "" and a file name of "". Invalid Base64 throws
		// IllegalArgumentException, and the result becomes -1.
		FileItem fileItem = new FileItem();
		try {
			if (nResult == 0) {
				nResult = jsonObject.getInt("r");
				if (nResult == 0) {
					fileItem.setMd5(getBase64RawDataMd5(jsonObject.getString("f_d")));
					fileItem.setFile(saveToFile(jsonObject.getString("f_d"), fileItem.getMd5() + ".jpg"));
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			FileLog.logError("Exception!!!" + exception.getLocalizedMessage());
			nResult = -1;
		} finally {
			DataReport.requestEnd(lID, nResult);

			long lOriginID = getRequestID(lID);
			if (!checkRetry(lID, nResult, PacketHelper.CODE_DOWNLOAD_REGISTRATION_FILE)) {
				if (mResponseListener != null) {
					mResponseListener.onDownloadRegistrationFile(lOriginID, nResult,
							fileItem);
				}
			}
		}
	}

	private void onCmdUploadRegistrationFile(long lID, int nResult, JSONObject jsonObject) {
		// Only r is read. The uploaded item is not echoed back.
		try {
			if (nResult == 0) {
				nResult = jsonObject.getInt("r");
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			FileLog.logError("Exception!!!" + exception.getLocalizedMessage());
			nResult = -1;
		} finally {
			DataReport.requestEnd(lID, nResult);

			long lOriginID = getRequestID(lID);
			if (!checkRetry(lID, nResult, PacketHelper.CODE_UPLOAD_REGISTRATION_FILE)) {
				if (mResponseListener != null) {
					mResponseListener.onUploadRegistrationFile(lOriginID, nResult);
				}
			}
		}
	}

	private void onCmdSubmitRegistration(long lID, int nResult, JSONObject jsonObject) {
		// o_i and t are read only when r is 0; otherwise both stay 0.
		long lRegistrationID = 0;
		long lTime = 0;

		try {
			if (nResult == 0) {
				nResult = jsonObject.getInt("r");
				if (nResult == 0) {
					lRegistrationID = optLong(jsonObject.get("o_i"));
					lTime = optLong(jsonObject.get("t"));
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			FileLog.logError("Exception!!!" + exception.getLocalizedMessage());
			nResult = -1;
		} finally {
			DataReport.requestEnd(lID, nResult);

			long lOriginID = getRequestID(lID);
			if (!checkRetry(lID, nResult, PacketHelper.CODE_SUBMIT_REGISTRATION)) {
				if (mResponseListener != null) {
					mResponseListener.onSubmitRegistration(lOriginID, nResult,
							lRegistrationID, lTime);
				}
			}
		}
	}

	private void onCmdQueryDoctorRegistration(long lID, int nResult, JSONObject jsonObject) {
		// The whole reply is written to FileLog at error level before parsing, whenever a body
		// exists.
		List<RegistrationInfo> listRegistrationInfo = new ArrayList<RegistrationInfo>();
		if (jsonObject != null) {
			FileLog.logError("registration-org_data:" + jsonObject.toString());
		}
		try {
			if (nResult == 0) {
				nResult = jsonObject.getInt("r");
				if (nResult == 0) {
					// Five required arrays, indexed by position. The loop count comes from
					// u_u_r_l, so every other array needs at least that many elements.
					JSONArray jsonUinArray = jsonObject.getJSONArray("u_u_r_l");
					JSONArray jsonStatusArray = jsonObject.getJSONArray("o_s_l");
					JSONArray jsonArray = jsonObject.getJSONArray("o_l");

					JSONArray jsonIDArray = jsonObject.getJSONArray("o_i_l");
					JSONArray jsonRequestArray = jsonObject.getJSONArray("o_t_l");

					// The next five arrays are optional. Each stays null when absent, and the
					// matching field keeps its default.
					JSONArray tokenTimeinfoArray = null;//token 和 时间
					if (jsonObject.has("o_s_o_l")) {
						tokenTimeinfoArray = jsonObject.getJSONArray("o_s_o_l");
					}

					JSONArray timeArray = null;//操作时间//
					if (jsonObject.has("o_s_t_l")) {
						timeArray = jsonObject.getJSONArray("o_s_t_l");
					}

					JSONArray commentLevelArray = null;//评论等级//
					if (jsonObject.has("o_c_l_l")) {
						commentLevelArray = jsonObject.getJSONArray("o_c_l_l");
					}

					JSONArray commentDetailArray = null;//评论//
					if (jsonObject.has("o_c_d_l")) {
						commentDetailArray = jsonObject.getJSONArray("o_c_d_l");
					}

					JSONArray commentTimeArray = null;//评论时间//
					if (jsonObject.has("o_c_t_l")) {
						commentTimeArray = jsonObject.getJSONArray("o_c_t_l");
					}

					for (int i = 0; i < jsonUinArray.length(); i++) {
						long lUin = optLong(jsonUinArray.get(i));

						RegistrationInfo registrationInfo = new RegistrationInfo();
						registrationInfo.setID(optLong(jsonIDArray.get(i)));
						registrationInfo.setStatus(jsonStatusArray.getInt(i));
						if (timeArray != null) {
							registrationInfo.setOperateTime(optLong(timeArray.get(i)));
						}

						registrationInfo.setPatientUin(lUin);

						if (tokenTimeinfoArray != null) {
							JSONObject jsonObject2 = tokenTimeinfoArray.getJSONObject(i);
							if (jsonObject2 != null) {
								registrationInfo.setToken(jsonObject2.optString("token"));

								// time is JSON text inside the object and is parsed again to get
								// start and end.
								if (jsonObject2.has("time")) {
									JSONObject jsonObject3 = new JSONObject(jsonObject2.getString("time"));

									// 时间若为科学计数法，则改用 Double 解析
									try {
										// optLong throws NumberFormatException when start or end
										// is a string such as "1.5E9". The catch then parses both
										// as double and truncates, so "1.5E9" gives 1500000000. A
										// numeric JSON value never reaches the catch, because
										// optLong converts any Number.
										registrationInfo.setStartTime(optLong(jsonObject3.get("start")));
										registrationInfo.setEndTime(optLong(jsonObject3.get("end")));
									} catch (NumberFormatException e) {
										double d = Double.valueOf(jsonObject3.getString("start"));
										long lStart = (long) d;
										registrationInfo.setStartTime(lStart);
										d = Double.valueOf(jsonObject3.getString("end"));
										long lEnd = (long) d;
										registrationInfo.setEndTime(lEnd);
									}
								}
							}
						}

						registrationInfo.setRequestTime(optLong(jsonRequestArray.get(i)));

						// Each o_l entry is JSON text for the registration details. date_type
						// defaults to 0 and the text fields to empty strings.
						JSONObject jsonOld = new JSONObject(jsonArray.getString(i));
							if (jsonOld != null) {
								registrationInfo.setPurpose(jsonOld.optString("purpose"));
								registrationInfo.setDescription(jsonOld.optString("description"));
								registrationInfo.setRemark(jsonOld.optString("remark"));
								registrationInfo.setDisease(jsonOld.optString("disease"));
								registrationInfo.setDate(jsonOld.optString("date"));
								registrationInfo.setDateType(jsonOld.optInt("date_type"));

								// 疾病ID
								if (jsonOld.has("diseaseid")) {
									registrationInfo.setDiseaseID(optLong(jsonOld.get("diseaseid")));
								}

								if (jsonOld.has("tags")) {
									JSONArray jsonArray2 = jsonOld.getJSONArray("tags");
									List<String> listTag = new ArrayList<String>();
									for (int j = 0; j < jsonArray2.length(); j++) {
										listTag.add(jsonArray2.getString(j));
									}
									registrationInfo.setTags(listTag);
								}
								if (jsonOld.has("images")) {
									JSONArray jsonArray2 = jsonOld.getJSONArray("images");
									List<String> listImageMd5 = new ArrayList<String>();
									for (int j = 0; j < jsonArray2.length(); j++) {
										listImageMd5.add(jsonArray2.getString(j));
									}
									registrationInfo.setImageMd5s(listImageMd5);
								}
								if (jsonOld.has("pic_urls"))
								{
									JSONArray jsonArray2 = jsonOld.getJSONArray("pic_urls");
									List<String> listPicUrl = new ArrayList<String>();
									for (int j = 0; j < jsonArray2.length(); j++) {
										listPicUrl.add(jsonArray2.getString(j));
									}
									registrationInfo.setPicUrlList(listPicUrl);
								}
							}

						// 评论
						int nLevel = 0;
						// Comment fields default to level 0, empty text and time 0 when their
						// arrays are absent. o_c_d_l entries are JSON text whose c field holds the
						// comment.
						long time = 0;
						String description = "";
						if (commentLevelArray != null) {
							nLevel = commentLevelArray.optInt(i);
						}

						if (commentDetailArray != null) {
							JSONObject commentJsonObject = new JSONObject(commentDetailArray.getString(i));
							if (commentJsonObject != null) {
								description = commentJsonObject.optString("c");
							}
						}

						if (commentTimeArray != null) {
							time = optLong(commentTimeArray.get(i));
						}

						registrationInfo.setComment(nLevel, description, time);

						listRegistrationInfo.add(registrationInfo);
					}
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			FileLog.logError("Exception!!!" + exception.getLocalizedMessage());
			nResult = -1;
		} finally {
			DataReport.requestEnd(lID, nResult);

			long lOriginID = getRequestID(lID);
			if (!checkRetry(lID, nResult, PacketHelper.CODE_QUERY_REGISTRATION)) {
				if (mResponseListener != null) {
					mResponseListener.onQueryDoctorRegistration(lOriginID, nResult,
							listRegistrationInfo);
				}
			}
		}
	}

	private void onCmdQueryPatientRegistration(long lID, int nResult, JSONObject jsonObject) {
        // Same record shape as the doctor query, but every array, including o_s_o_l and the three
        // comment arrays, is read with getJSONArray and so is required. A reply missing one fails
        // with -1. date and date_type are not read here.
        int nRet = nResult;
		List<RegistrationInfo> listInfos = new ArrayList<RegistrationInfo>();
		if (nResult == 0) {
			try {
				nRet = jsonObject.getInt("r");
				if (nRet == 0) {
					JSONArray arrUins = jsonObject.getJSONArray("u_u_d_l");
					JSONArray arrStatus = jsonObject.getJSONArray("o_s_l");
					JSONArray arrObject = jsonObject.getJSONArray("o_l");
					JSONArray arrObjectID = jsonObject.getJSONArray("o_i_l");
					JSONArray arrObjectTime = jsonObject.getJSONArray("o_t_l");
					JSONArray arrAddition = jsonObject.getJSONArray("o_s_o_l");
					JSONArray arrOperateTime = jsonObject.getJSONArray("o_s_t_l");
					JSONArray arrCommentLevel = jsonObject.getJSONArray("o_c_l_l");
					JSONArray arrCommentDetail = jsonObject.getJSONArray("o_c_d_l");
					JSONArray arrCommentTime = jsonObject.getJSONArray("o_c_t_l");
					
					for (int i = 0; i < arrUins.length(); ++i) {
						RegistrationInfo regInfo = new RegistrationInfo();
						regInfo.setID(optLong(arrObjectID.get(i)));
						regInfo.setStatus(arrStatus.getInt(i));
						regInfo.setRequestTime(optLong(arrObjectTime.get(i)));
						regInfo.setPatientUin(optLong(arrUins.get(i)));
						regInfo.setOperateTime(optLong(arrOperateTime.get(i)));
						
						// o_s_o_l entries are objects. The time inside is JSON text with start and
						// end, read with the same double fallback for string values such as
						// "1.5E9".
						JSONObject jsonAddition = arrAddition.getJSONObject(i);
						if (jsonAddition != null && jsonAddition.has("time")) {
							JSONObject jsonTime = new JSONObject(jsonAddition.getString("time"));
							try {
								regInfo.setStartTime(optLong(jsonTime.get("start")));
								regInfo.setEndTime(optLong(jsonTime.get("end")));
							} catch (NumberFormatException e) {
								double d = Double.valueOf(jsonTime.getString("start"));
								regInfo.setStartTime((long)d);
								d = Double.valueOf(jsonTime.getString("end"));
								regInfo.setEndTime((long)d);
							}
						}

						JSONObject jsonRegistration = new JSONObject(arrObject.getString(i));
						if (jsonRegistration != null) {
							regInfo.setPurpose(jsonRegistration.optString("purpose"));
							regInfo.setDescription(jsonRegistration.optString("description"));
							regInfo.setRemark(jsonRegistration.optString("remark"));
							regInfo.setDisease(jsonRegistration.optString("disease"));
							if(jsonRegistration.has("diseaseid"))
								regInfo.setDiseaseID(optLong(jsonRegistration.get("diseaseid")));
							if (jsonRegistration.has("tags")) {
								JSONArray arrTags = jsonRegistration.getJSONArray("tags");
								List<String> listTags = new ArrayList<String>();
								for (int j = 0; j < arrTags.length(); ++j) {
									listTags.add(arrTags.getString(j));
								}
								regInfo.setTags(listTags);
							}

							if (jsonRegistration.has("images")) {
								JSONArray arrImages = jsonRegistration.getJSONArray("images");
								List<String> listImages = new ArrayList<String>();
								for (int j = 0; j < arrImages.length(); ++j) {
									listImages.add(arrImages.getString(j));
								}
								regInfo.setImageMd5s(listImages);
							}

							if (jsonRegistration.has("pic_urls")) {
								JSONArray arrUrl = jsonRegistration.getJSONArray("pic_urls");
								List<String> listUrl = new ArrayList<String>();
								for (int j = 0; j < arrUrl.length(); ++j) {
									listUrl.add(arrUrl.getString(j));
								}
								regInfo.setPicUrlList(listUrl);
							}

						}

						int nCommentLevel = 0;
						String strCommentDetail = "";
						long lCommentTime = 0;
						if (arrCommentLevel != null)
							nCommentLevel = arrCommentLevel.optInt(i);
						if (arrCommentDetail != null) {
							JSONObject jsonComment = new JSONObject(arrCommentDetail.getString(i));
							if (jsonComment != null) {
								strCommentDetail = jsonComment.optString("c");
							}
						}
						if (arrCommentTime != null) {
							lCommentTime = optLong(arrCommentTime.get(i));
						}
						regInfo.setComment(nCommentLevel, strCommentDetail, lCommentTime);
						listInfos.add(regInfo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			} finally {
                DataReport.requestEnd(lID, nRet);
                long lOriginID = getRequestID(lID);
                // A pending resend returns from inside finally before the listener is reached.
                if (checkRetry(lID, nRet, PacketHelper.CODE_QUERY_PATIENT_REGISTRATION)) {
                    return;
                }
				if (mResponseListener != null) {
					mResponseListener.onQueryPatientRegistration(lOriginID, nRet, listInfos);
				}
			}
		} else {
            DataReport.requestEnd(lID, nRet);
            long lOriginID = getRequestID(lID);
            if (checkRetry(lID, nRet, PacketHelper.CODE_QUERY_PATIENT_REGISTRATION)) {
                return;
            }
			if (mResponseListener != null) {
				mResponseListener.onQueryPatientRegistration(lOriginID, nRet, listInfos);
			}
		}
	}

	private void onCmdQueryRegistrationPatientInfo(long lID, int nResult, JSONObject jsonObject) {
        // b_i is an object with short keys. r_m equal to 1 marks a relative member, and any other
        // value, including a missing one, gives false.
        int nRet = nResult;
		RegistrationPatientInfo info = new RegistrationPatientInfo();
		if (nResult == 0) {
			try {
				nRet = jsonObject.getInt("r");
				if (nRet == 0) {
					info.setBaseTimeStamp(optLong(jsonObject.get("b_t")));
					info.setDiseaseTimeStamp(optLong(jsonObject.get("i_t")));
					JSONObject jsonBase = jsonObject.getJSONObject("b_i");
					info.setPhone(jsonBase.optString("p"));
					info.setName(jsonBase.optString("n"));
					info.setNationID(jsonBase.optString("n_i"));
					info.setSex(jsonBase.optInt("s"));
					info.setArea(jsonBase.optString("a"));
					info.setBirthday(jsonBase.optString("b"));
					info.setRelativeMember(jsonBase.optInt("r_m") == 1);
					info.setRelativeName(jsonBase.optString("r_n"));
					info.setRelativeSex(jsonBase.optInt("r_s"));

					// i_l is an object that may hold an i_l array. Each disease item needs f_l,
					// whose entries give radiograph values from m, and may have p_u_l entries with
					// f_u URLs.
					JSONObject jsonIllnessList = jsonObject.getJSONObject("i_l");
					if (jsonIllnessList.has("i_l")) {
						JSONArray arrIllness = jsonIllnessList.getJSONArray("i_l");
						for (int i = 0; i < arrIllness.length(); ++i) {
							JSONObject jsonItem = arrIllness.getJSONObject(i);
							RegistrationPatientInfo.DiseaseInfo diseaseInfo = info.addDiseaseInfo();
							diseaseInfo.setID(optLong(jsonItem.get("i_i")));
							diseaseInfo.setDescribe(jsonItem.optString("i_i_d"));
							diseaseInfo.setDiagnosis(jsonItem.optString("d_d"));
							JSONArray arrFile = jsonItem.getJSONArray("f_l");
							for (int j = 0; j < arrFile.length(); ++j) {
								JSONObject jsonFile = arrFile.getJSONObject(j);
								diseaseInfo.addRadioGraphs(jsonFile.getString("m"));
							}

							if (jsonItem.has("p_u_l")) {
								List<String> urlList = new ArrayList<String>();
								JSONArray jsonArrayUrl = jsonItem.getJSONArray("p_u_l");
								for (int j = 0; j < jsonArrayUrl.length(); ++j) {
									JSONObject jsonUrl = jsonArrayUrl.getJSONObject(j);
									urlList.add(jsonUrl.getString("f_u"));
								}
								diseaseInfo.setPicUrlList(urlList);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			} finally {
                DataReport.requestEnd(lID, nRet);
                long lOriginID = getRequestID(lID);
                if (checkRetry(lID, nRet, PacketHelper.CODE_QUERY_REGISTRATION_PATIENT_INFO)) {
                    return;
                }
				if (mResponseListener != null) {
					mResponseListener.onQueryRegistrationPatientInfo(lOriginID, nRet, info);
				}
			}
		} else {
            DataReport.requestEnd(lID, nRet);
            long lOriginID = getRequestID(lID);
            if (checkRetry(lID, nRet, PacketHelper.CODE_QUERY_REGISTRATION_PATIENT_INFO)) {
                return;
            }
			if (mResponseListener != null) {
				mResponseListener.onQueryRegistrationPatientInfo(lOriginID, nRet, info);
			}
		}
	}

	private void onCmdQueryRegistrationDoctorInfo(long lID, int nResult, JSONObject jsonObject) {
        // Here i_l and b_i are JSON text, and each is parsed again. Only illness IDs are taken
        // from i_l, and the doctor fields default to empty strings.
        int nRet = nResult;
        RegistrationDoctorInfo info = new RegistrationDoctorInfo();
		if (nResult == 0) {
			try {
				nRet = jsonObject.getInt("r");
				if (nRet == 0) {
					info.setBaseTimeStamp(optLong(jsonObject.get("b_t")));
					info.setIllnessTimeStamp(optLong(jsonObject.get("i_t")));
					JSONObject jsonIllnessList = new JSONObject(jsonObject.getString("i_l"));
					if (jsonIllnessList.has("i_l")) {
						JSONArray arrIllness = jsonIllnessList.getJSONArray("i_l");
						for (int i = 0; i < arrIllness.length(); ++i) {
							RegistrationDoctorInfo.DiseaseInfo diseaseInfo = info.addDiseaseInfo();
							JSONObject object = arrIllness.getJSONObject(i);
							diseaseInfo.setID(optLong(object.get("i_i")));
						}
					}

					JSONObject jsonBaseInfo = new JSONObject(jsonObject.getString("b_i"));
					if (jsonBaseInfo != null) {
						info.setDoctorOffice(jsonBaseInfo.optString("office"));
						info.setDoctorHospital(jsonBaseInfo.optString("hospital"));
						info.setDoctorHonor(jsonBaseInfo.optString("honor"));
						info.setDoctorExperience(jsonBaseInfo.optString("experience"));
						info.setDoctorSpeciality(jsonBaseInfo.optString("speciality"));
						info.setDoctorTitle(jsonBaseInfo.optString("title"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			} finally {
                DataReport.requestEnd(lID, nRet);
                long lOriginID = getRequestID(lID);
                if (checkRetry(lID, nRet, PacketHelper.CODE_QUERY_REGISTRATION_DOCTOR_INFO)) {
                    return;
                }
				if (mResponseListener != null) {
					mResponseListener.onQueryRegistrationDoctorInfo(lOriginID, nRet, info);
				}
			}
		} else {
            DataReport.requestEnd(lID, nRet);
            long lOriginID = getRequestID(lID);
            if (checkRetry(lID, nRet, PacketHelper.CODE_QUERY_REGISTRATION_DOCTOR_INFO)) {
                return;
            }
			if (mResponseListener != null) {
				mResponseListener.onQueryRegistrationDoctorInfo(lOriginID, nRet, info);
			}
		}
	}

	private void onCmdQueryRegistrationDiseaseInfo(long lID, int nResult, JSONObject jsonObject) {
        // i_j_d and i_i_d are JSON text, each holding a t_l label array. A registration label
        // carries p_f, a multi-select flag that is true when m_f is above zero, a name and items
        // from n_l. A disease label carries only a name and items.
        int nRet = nResult;
		RegistrationDiseaseInfo info = new RegistrationDiseaseInfo();
		if (nResult == 0) {
			try {
				nRet = jsonObject.getInt("r");
				if (nRet == 0) {
					info.setName(jsonObject.getString("i_n"));
					info.setRegistrationTimeStamp(optLong(jsonObject.get("j_t")));
					info.setLabelTimeStamp(optLong(jsonObject.get("i_t")));
					JSONObject jsonRegistInfo = new JSONObject(jsonObject.getString("i_j_d"));
					JSONArray arrRegLabel = jsonRegistInfo.getJSONArray("t_l");
					for (int i = 0; i < arrRegLabel.length(); ++i) {
						RegistrationDiseaseInfo.RegistrationLabel label = info.addRegistrationLabel();
						JSONObject jsonRegLabel = arrRegLabel.getJSONObject(i);
						label.setPurposeFlag(jsonRegLabel.getInt("p_f"));
						label.setMultiSelect(jsonRegLabel.getInt("m_f") > 0);
						label.setName(jsonRegLabel.getString("t_n"));
						JSONArray arrayItem = jsonRegLabel.getJSONArray("n_l");
						for (int j = 0; j < arrayItem.length(); ++j) {
							label.addItem(arrayItem.getString(j));
						}
					}

					JSONObject jsonInfo = new JSONObject(jsonObject.getString("i_i_d"));
					JSONArray arrLabel = jsonInfo.getJSONArray("t_l");
					for (int i = 0; i < arrLabel.length(); ++i) {
						RegistrationDiseaseInfo.DiseaseLabel label = info.addDiseaseLabel();
						JSONObject jsonLabel = arrLabel.getJSONObject(i);
						label.setName(jsonLabel.getString("t_n"));
						JSONArray arrayItem = jsonLabel.getJSONArray("n_l");
						for (int j = 0; j < arrayItem.length(); ++j) {
							label.addItem(arrayItem.getString(j));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			} finally {
                DataReport.requestEnd(lID, nRet);
                long lOriginID = getRequestID(lID);
                if (checkRetry(lID, nRet, PacketHelper.CODE_QUERY_REGISTRATION_DISEASE_INFO)) {
                    return;
                }
				if (mResponseListener != null) {
					mResponseListener.onQueryRegistrationDiseaseInfo(lOriginID, nRet, info);
				}
			}
		} else {
            DataReport.requestEnd(lID, nRet);
            long lOriginID = getRequestID(lID);
            if (checkRetry(lID, nRet, PacketHelper.CODE_QUERY_REGISTRATION_DISEASE_INFO)) {
                return;
            }
			if (mResponseListener != null) {
				mResponseListener.onQueryRegistrationDiseaseInfo(lOriginID, nRet, info);
			}
		}
	}

	private void onCmdUpdateRegistrationPatientBaseInfo(long lID, int nResult, JSONObject jsonObject) {
        // Only r is read, and the original ID is reported once no resend is pending.
        int nRet = nResult;
		if (nResult == 0) {
			try {
				nRet = jsonObject.getInt("r");
			} catch (Exception e) {
				e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			} finally {
                DataReport.requestEnd(lID, nRet);
                long lOriginID = getRequestID(lID);
                if (checkRetry(lID, nRet, PacketHelper.CODE_UPDATE_REGISTRATION_PATIENT_BASE_INFO)) {
                    return;
                }
				if (mResponseListener != null) {
					mResponseListener.onUpdateRegistrationPatientBaseInfo(lOriginID, nRet);
				}
			}
		} else {
            DataReport.requestEnd(lID, nRet);
            long lOriginID = getRequestID(lID);
            if (checkRetry(lID, nRet, PacketHelper.CODE_UPDATE_REGISTRATION_PATIENT_BASE_INFO)) {
                return;
            }
			if (mResponseListener != null) {
				mResponseListener.onUpdateRegistrationPatientBaseInfo(lOriginID, nRet);
			}
		}
	}

	private void onCmdUpdateRegistrationPatientDiseaseInfo(long lID, int nResult, JSONObject jsonObject) {
        // Same flow as the base-info update, reported through
        // onUpdateRegistrationPatientDiseaseInfo.
        int nRet = nResult;
		if (nResult == 0) {
			try {
				nRet = jsonObject.getInt("r");
			} catch (Exception e) {
				e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			} finally {
                DataReport.requestEnd(lID, nRet);
                long lOriginID = getRequestID(lID);
                if (checkRetry(lID, nRet, PacketHelper.CODE_UPDATE_REGISTRATION_PATIENT_DISEASE_INFO)) {
                    return;
                }
				if (mResponseListener != null) {
					mResponseListener.onUpdateRegistrationPatientDiseaseInfo(lOriginID, nRet);
				}
			}
		} else {
            DataReport.requestEnd(lID, nRet);
            long lOriginID = getRequestID(lID);
            if (checkRetry(lID, nRet, PacketHelper.CODE_UPDATE_REGISTRATION_PATIENT_DISEASE_INFO)) {
                return;
            }
			if (mResponseListener != null) {
				mResponseListener.onUpdateRegistrationPatientDiseaseInfo(lOriginID, nRet);
			}
		}
	}

	private void onCmdSubmitRegistrationComment(long lID, int nResult, JSONObject jsonObject) {
        // Only r is read. There is no resend case for this code, so checkRetry's attempts are
        // refused and a failure is reported.
        int nRet = nResult;
		if (nResult == 0) {
			try {
				nRet = jsonObject.getInt("r");
			} catch (Exception e) {
				e.printStackTrace();
                FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			} finally {
                DataReport.requestEnd(lID, nRet);
                long lOriginID = getRequestID(lID);
                if (checkRetry(lID, nRet, PacketHelper.CODE_SUBMIT_REGISTRATION_COMMENT)) {
                    return;
                }
				if (mResponseListener != null) {
					mResponseListener.onSubmitRegistrationComment(lOriginID, nRet);
				}
			}
		} else {
            DataReport.requestEnd(lID, nRet);
            long lOriginID = getRequestID(lID);
            if (checkRetry(lID, nRet, PacketHelper.CODE_SUBMIT_REGISTRATION_COMMENT)) {
                return;
            }
			if (mResponseListener != null) {
				mResponseListener.onSubmitRegistrationComment(lOriginID, nRet);
			}
		}
	}

    private void onCmdChangeRegistrationStatus(long lID, int nResult, JSONObject jObject) {
        // The result is collapsed to 0 or 1: a transport failure, a non-zero r or any parse
        // exception gives 1. Example: r = 5 reaches the listener as 1. No DataReport end is
        // recorded in this handler.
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
            // checkRetry sees the collapsed code, so 1 counts as a failure that may lead to a
            // resend.
            boolean bNeedRetry = checkRetry(lID, errorCode, PacketHelper.CODE_CHANGE_REGISTRATION_STATUS);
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
        // The full reply is logged first. Each u_i_l entry carries five update flags, f_p, f_b,
        // f_i, f_a and f_c, and a non-zero flag means the matching section is read. p, b and c are
        // objects, while i and a are JSON text parsed again; inside i, a and c the u_t and d
        // fields are optional.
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
                            JSONObject iObject = new JSONObject(jObjectUserInfo.getString("i"));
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
                        // d_f and c_f are required in every entry. A missing one fails the whole
                        // reply with -1.
                        nui.setUserType(jObjectUserInfo.getInt("d_f"));
                        nui.setCheckType(jObjectUserInfo.getInt("c_f"));
                        listUserinfoUpdate.add(nui);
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
            boolean bNeedRetry = checkRetry(lID, errorCode, PacketHelper.CODE_GET_USER_INFO_UPDATE);
            if (bNeedRetry) {
                return;
            }
            if (mResponseListener != null) {
                mResponseListener.onGetUserInfoUpdate(lOriginID, errorCode, listUserinfoUpdate);
            }
        }
    }

    private void onCmdChangeUserInfo(long lID, int nResult, JSONObject jObject) {
        // Returns the server's update time u_t on success and 0 otherwise. The same shape serves
        // the address and company updates below.
        int errorCode = nResult;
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
            boolean bNeedRetry = checkRetry(lID, errorCode, PacketHelper.CODE_CHANGE_USER_INFO);
            if (bNeedRetry) {
                return;
            }
            if (mResponseListener != null) {
                mResponseListener.onUpdateUserInfo(lOriginID, errorCode, lLastUpdateTime);
            }
        }
    }

    private void onCmdChangeUserAddress(long lID, int nResult, JSONObject jObject) {
        // Same parse as onCmdChangeUserInfo, reported through onUpdateUserAddress.
        int errorCode = nResult;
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
            boolean bNeedRetry = checkRetry(lID, errorCode, PacketHelper.CODE_CHANGE_USER_ADDRESS);
            if (bNeedRetry) {
                return;
            }
            if (mResponseListener != null) {
                mResponseListener.onUpdateUserAddress(lOriginID, errorCode, lLastUpdateTime);
            }
        }
    }

    private void onCmdChangeUserCompany(long lID, int nResult, JSONObject jObject) {
        // Same parse as onCmdChangeUserInfo, reported through onUpdateUserCompany.
        int errorCode = nResult;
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
            boolean bNeedRetry = checkRetry(lID, errorCode, PacketHelper.CODE_CHANGE_USER_COMPANY);
            if (bNeedRetry) {
                return;
            }
            if (mResponseListener != null) {
                mResponseListener.onUpdateUserCompany(lOriginID, errorCode, lLastUpdateTime);
            }
        }
    }

    private void onCmdGetGroupNotices(long lID, int nResult, JSONObject jObject) {
        // The outer try only rethrows what it catches, so the flow is that of the inner try.
        try {
            int errorCode = nResult;
            long lGroupID = 0;
            ArrayList<ChatEntry> listReturn = new ArrayList<ChatEntry>();
            try {
                if (nResult == 0) {
                    int r = jObject.getInt("r");
                    errorCode = r;
                    // g_i is read right after r and before r is tested, so the group ID is passed
                    // on even when the server reports an error. A missing g_i fails the parse.
                    lGroupID = optLong(jObject.get("g_i"));
                    if (r == 0) {
                        JSONArray jsonNoticeIDS = jObject.getJSONArray("r_i_l");
                        JSONArray jsonNotices = jObject.getJSONArray("r_d_l");
                        // r_d_l sets the count, and r_i_l supplies the matching record IDs. Each
                        // r_d_l entry is turned into text and parsed, and its d field is JSON text
                        // once more.
                        int arLen = jsonNotices.length();
                        for (int ii = 0; ii < arLen; ii++) {
                            ChatEntry element = new ChatEntry();
                            JSONObject jObjectInfoData = new JSONObject(jsonNotices.get(ii).toString());
                            element.setUin(optLong(jObjectInfoData.get("u_u")));
                            element.setId(optLong(jsonNoticeIDS.get(ii)));
                            if (element.getUin() == mUin) {
                                element.setMessageType(ChatEntry.MessageType.SEND);
                            } else {
                                element.setMessageType(ChatEntry.MessageType.RECV);
                            }
                            // Previous sequence, timestamp and sequence are all set to 0, because
                            // the notice reply carries no such values.
                            element.setPreviousSeqId(0L);
                            element.setGroupId(lGroupID);
                            element.setTimestamp(0L);
                            element.setSequenceId(0L);
                            JSONObject jsonMsgObject = new JSONObject(jObjectInfoData.getString("d"));
                            JSONArray jsonContentListArray = jsonMsgObject.getJSONArray("c_l");
                            // Every content item overwrites the text and the payload type, so for
                            // a multi-item notice the last item decides both. An unrecognized t
                            // leaves the type UNKNOWN.
                            for (int j = 0; j < jsonContentListArray.length(); j++) {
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
                boolean bNeedRetry = checkRetry(lID, errorCode, PacketHelper.CODE_GET_GROUP_NOTICES);
                if (bNeedRetry) {
                    return;
                }
                if (mResponseListener != null) {
                    mResponseListener.onGetNotices(lOriginID, errorCode, lGroupID, listReturn);
                }
            }
        } catch (Throwable undeclared$) {
            throw undeclared$;
        }
    }

    private void onCmdGetGroupNoticeList(long lID, int nResult, JSONObject jObject) {
        // Four parallel arrays give record ID, publish time, begin time and end time per notice,
        // with r_i_l setting the count. g_i is optional and is read only on success. Only
        // JSONException is caught here.
        int errorCode = nResult;
        ArrayList<NoticeDigest> listNoticeList = new ArrayList<NoticeDigest>();
        long lGroup = 0;
        try {
            if (nResult == 0) {
                int r = jObject.getInt("r");
                errorCode = r;
                if (r == 0) {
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
            boolean bNeedRetry = checkRetry(lID, errorCode, PacketHelper.CODE_GET_GROUP_NOTICE_LIST);
            if (bNeedRetry) {
                return;
            }
            if (mResponseListener != null) {
                mResponseListener.onGetNoticeList(lOriginID, errorCode, lGroup, listNoticeList);
            }
        }
    }

    private void onCmdPublishGroupNotice(long lID, int nResult, JSONObject jObject) {
        // r_i, i_t, b_t and e_t are all required on success. A missing one gives -1 and zeros for
        // every field.
        int errorCode = nResult;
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
            boolean bNeedRetry = checkRetry(lID, errorCode, PacketHelper.CODE_PUBLISH_GROUP_NOTICE);
            if (bNeedRetry) {
                return;
            }
            if (mResponseListener != null) {
                mResponseListener.onPublishNotice(lOriginID, errorCode, lRecID,
                        lPublishTime, lBeginTime, lEndTime);
            }
        }
    }

	// set user message ack
	private void onCmdSetUserMessageUpdate(long lPendingID, int nResult, JSONObject data) {
		// This reply has no listener callback. The result only ends the DataReport timer and
		// drives checkRetry.
		int nRet = nResult;
		if (nResult == 0) {
			try {
				nRet = data.getInt("r");
			} catch (JSONException e) {
				nRet = -1;
				FileLog.logError("Exception!!" + e.getLocalizedMessage());
			} finally {
				DataReport.requestEnd(lPendingID, nRet);
				if (checkRetry(lPendingID, nRet, PacketHelper.CODE_SET_USER_MESSAGE_UPDATE)) {
					return;
				}
			}
		} else {
			DataReport.requestEnd(lPendingID, nRet);
			if (checkRetry(lPendingID, nRet, PacketHelper.CODE_SET_USER_MESSAGE_UPDATE)) {
				return;
			}
		}

		return;
	}

	// user message push
	private void onCmdGetUserMessageUpdate(long lPendingID, int nResult, JSONObject data) {
		// Builds type 0 entries from g_l, one per group with its last and read sequence, and type
		// 1 entries from o_l for one-to-one chats.
		int nRet = nResult;
		List<LastSequenceInfo> groupInfos = new ArrayList<LastSequenceInfo>();
		List<LastSequenceInfo> userInfos = new ArrayList<LastSequenceInfo>();

		if (nResult == 0) {
			try {
				nRet = data.getInt("r");
				if (nRet == 0) {
					JSONArray groupInfoArray = data.getJSONArray("g_l");
					for (int i = 0; i < groupInfoArray.length(); i++) {
						JSONObject group = (JSONObject) groupInfoArray.get(i);

						LastSequenceInfo groupInfo = new LastSequenceInfo();
						groupInfo.setType(0);

						groupInfo.setID(optLong(group.get("g_i")));

						groupInfo.setLastSequence(optLong(group.get("l_s_i")));
						groupInfo.setReadSequence(optLong(group.get("s_s_i")));
						groupInfos.add(groupInfo);
					}

					JSONArray userInfoArray = data.getJSONArray("o_l");
					for (int i = 0; i < userInfoArray.length(); i++) {
						JSONObject user = (JSONObject) userInfoArray.get(i);

						LastSequenceInfo userInfo = new LastSequenceInfo();
						userInfo.setType(1);
						// Example: with mUin 100, u_s 100 and u_b 200 the entry's ID is 200; with
						// u_s 300 and u_b 100 it is 300.
						long suin = optLong(user.get("u_s"));
						long duin = optLong(user.get("u_b"));

						// the peer is whichever of the two uins is not ours
						if (suin == mUin) {
							userInfo.setID(duin);
						} else {
							userInfo.setID(suin);
						}
						userInfo.setLastSequence(optLong(user.get("l_s_i")));
						userInfo.setReadSequence(optLong(user.get("s_s_i")));
						userInfos.add(userInfo);
					}
				}
			} catch (JSONException e) {
				nRet = -1;
				FileLog.logError("Exception!!" + e.getLocalizedMessage());
			} finally {
				DataReport.requestEnd(lPendingID, nRet);
				long lOriginID = getRequestID(lPendingID);
				if (checkRetry(lPendingID, nRet, PacketHelper.CODE_GET_USER_MESSAGE_UPDATE)) {
					return;
				}
				if (mResponseListener != null)
					mResponseListener.onGetUserMessageUpdate(lOriginID, nRet, groupInfos, userInfos);
			}
		} else {
			DataReport.requestEnd(lPendingID, nRet);
			long lOriginID = getRequestID(lPendingID);
			if (checkRetry(lPendingID, nRet, PacketHelper.CODE_GET_USER_MESSAGE_UPDATE)) {
				return;
			}
			if (mResponseListener != null)
				mResponseListener.onGetUserMessageUpdate(lOriginID, nRet, groupInfos, userInfos);
		}

		return;
	}

	// update group name
	private void onCmdUpdateGroupName(long lPendingID, int nResult, JSONObject data) {
		int nRet = nResult;
		if (nResult == 0) {
			try {
				nRet =  data.getInt("r");
			} catch (JSONException e) {
				nRet = -1;
				FileLog.logError("Exception!!" + e.getLocalizedMessage());
			} finally {
				DataReport.requestEnd(lPendingID, nRet);
				long lOriginID = getRequestID(lPendingID);
				if (checkRetry(lPendingID, nRet, PacketHelper.CODE_UPDATE_GROUP_NAME)) {
					return;
				}
				if (mResponseListener != null)
					mResponseListener.onUpdateGroupName(lOriginID, nRet);
			}
		} else {
			DataReport.requestEnd(lPendingID, nRet);
			long lOriginID = getRequestID(lPendingID);
			if (checkRetry(lPendingID, nRet, PacketHelper.CODE_UPDATE_GROUP_NAME)) {
				return;
			}
			if (mResponseListener != null)
				mResponseListener.onUpdateGroupName(lOriginID, nRet);
		}

		return;
	}

	// get group name  -- get group info
	private void onCmdGetGroupsName(long lPendingID, int nResult, JSONObject data) {
		// Each i_l entry updates the Group already cached in ChatStorage when there is one, so the
		// cached instance changes in place before the listener sees it. Otherwise a new Group is
		// filled.
		int nRet = nResult;
		ArrayList<Group> groupInfos = new ArrayList<Group>();
		if (nResult == 0) {
			try {
				nRet = data.getInt("r");

				if (nRet == 0) {
					JSONArray groupInfoArray = data.getJSONArray("i_l");
					for (int i = 0; i < groupInfoArray.length(); i++) {
						JSONObject groupTmp = (JSONObject) groupInfoArray.get(i);

						long groupXciId = optLong(groupTmp.get("g_i"));
						Group groupInf = ChatStorage.instance().getGroupInCache(groupXciId);
						if (groupInf == null) {
							groupInf = new Group();
						}
						groupInf.setId(optLong(groupTmp.get("g_i")));
						groupInf.setName(groupTmp.getString("g_n"));
						groupInf.setGroupType(groupTmp.getInt("t"));
						groupInf.setCreateTime(optLong(groupTmp.get("g_t")));
						groupInf.setCreator(optLong(groupTmp.get("g_c")));
						groupInf.setLatestMessageSequence(optLong(groupTmp.get("l_s_i")));
						groupInfos.add(groupInf);
					}
				}
			} catch (JSONException e) {
				nRet = -1;
				FileLog.logError("Exception!!" + e.getLocalizedMessage());
			} finally {
				DataReport.requestEnd(lPendingID, nRet);
				long lOriginID = getRequestID(lPendingID);
				if (checkRetry(lPendingID, nRet, PacketHelper.CODE_GET_GROUP_NAME)) {
					return;
				}
				if (mResponseListener != null)
					mResponseListener.onGetGroupsName(lOriginID, nRet, groupInfos);
			}
		} else {
			DataReport.requestEnd(lPendingID, nRet);
			long lOriginID = getRequestID(lPendingID);
			if (checkRetry(lPendingID, nRet, PacketHelper.CODE_GET_GROUP_NAME)) {
				return;
			}
			if (mResponseListener != null)
				mResponseListener.onGetGroupsName(lOriginID, nRet, groupInfos);
		}

		return;
	}

	// 群消息
	private void onCmdGroupMsgPush(long lPendingID, int nResult, JSONObject data) {
		// Handles a server push, not a reply. No request was recorded, so there is no getRequestID
		// or checkRetry here. The listener is called in finally even if parsing threw, with
		// whatever fields were set by then.
		ChatEntry pushEntry = new ChatEntry();
		if (nResult == 0) {
			try {
				pushEntry.setGroupId(optLong(data.get("m_g_i")));

				pushEntry.setPreviousSeqId(optLong(data.get("m_l_s_i")));
				pushEntry.setId(optLong(data.get("m_r_i")));
				pushEntry.setSequenceId(optLong(data.get("m_s_i")));
				pushEntry.setTimestamp(optLong(data.get("m_t")));

				// m_m_n is optional, and the auto ID keeps its default when it is absent.
				if (data.has("m_m_n"))
					pushEntry.setAutoID(optLong(data.get("m_m_n")));

				// m_t is in seconds and is multiplied by 1000 for Date, then formatted in the
				// device's default time zone. Example: m_t 60 is one minute after the epoch, shown
				// in local time.
				SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date date = new Date(pushEntry.getTimestamp() * 1000L);
				String timeStr = sdf.format(date);
				pushEntry.setDate(timeStr);

				pushEntry.setUin(optLong(data.get("m_u_u")));
				if(pushEntry.getUin() == mUin){
					pushEntry.setMessageType(ChatEntry.MessageType.SEND);
				}else{
					pushEntry.setMessageType(ChatEntry.MessageType.RECV);
				}

				// A missing m_b makes getString throw, which is caught, so the entry reaches the
				// listener without a payload type set here. An empty m_b gives EMPTY_BODY.
				if (data.getString("m_b") == null || data.getString("m_b").equals("")) {
					Log.d("SA", "push null to service");
					pushEntry.setPayloadType(ChatEntry.PayloadType.EMPTY_BODY);
				} else {
					// Preset to UNKNOWN, so a content type not matched below stays UNKNOWN. Only
					// the first element of c_l is used.
					pushEntry.setPayloadType(ChatEntry.PayloadType.UNKNOWN);
					JSONObject msg = new JSONObject(data.getString("m_b"));
					JSONObject content = new JSONObject(msg.getString("d"));
					JSONObject text = (JSONObject) content.getJSONArray("c_l").get(0);
					pushEntry.setText(text.optString("c"));
					if (text.getString("t").equals("txt")) {
						pushEntry.setPayloadType(ChatEntry.PayloadType.TEXT);
						//assemble group at
						dealAt(text, pushEntry);
					} else if (text.getString("t").equals("jpg")) {
						pushEntry.setPayloadType(ChatEntry.PayloadType.IMAGE);
						pushEntry.setMd5(text.getString("f_r_m"));
						pushEntry.setUrl(text.optString("f_u"));
						pushEntry.setFileName(text.optString("f_n"));

						if (text.has("f_s")) {
							ChatEntry.ImagePayloadInfo ipi = new ChatEntry.ImagePayloadInfo(text.optInt("f_w"),
									text.optInt("f_h"),
									text.optInt("f_s"));
							pushEntry.setImagePayloadInfo(ipi);
						}

					} else if (text.getString("t").equals("audio")) {
						Log.d(TAG, "onCmdGroupMsgPush audio");
						pushEntry.setPayloadType(ChatEntry.PayloadType.AUDIO);
						pushEntry.setUrl(text.optString("f_u"));
						pushEntry.setMd5(text.getString("f_r_m"));

					} else if (text.getString("t").equals("share")) {
						// Group share pushes require f_r_m, and title, brief, link and thumbnail
						// in o. A missing one stops the rest of the parse, but the entry is still
						// delivered.
						JSONObject shareObj = new JSONObject(text.getString("o"));
						pushEntry.setPayloadType(ChatEntry.PayloadType.SHARE);
						pushEntry.setMd5(text.getString("f_r_m"));
						pushEntry.setShareObject(shareObj.getString("title"), shareObj.getString("brief"),
								shareObj.getString("link"), "",
								shareObj.getString("thumbnail"), shareObj.optString("f_u"));

					}
					else if (text.getString("t").equals("notice")) {
						// Change notices also go straight to mNotifyListener. The notify object is
						// keyed by this push's sequence ID, and when o is absent no notify object
						// is set before getNotifyObject is read.
						pushEntry.setPayloadType(ChatEntry.PayloadType.CHANGE_NOTIFY);
						pushEntry.setShowType(text.optInt("s"));

						if(text.has("o")){
							JSONObject detail = new JSONObject(text.getString("o"));
							if(detail.has("cmd")){
								pushEntry.setNotifyObject(pushEntry.getSequenceId(), detail.getString("cmd"), text.getString("o"));
							}
							else{
								pushEntry.setNotifyObject(pushEntry.getSequenceId(), "", "");
							}
						}
						if (mNotifyListener != null) {
							mNotifyListener.onChangeNotify(pushEntry.getNotifyObject());
						}
					}
				}
			} catch (Exception e) {

				e.printStackTrace();
				FileLog.logError("Exception!!!" + e.getLocalizedMessage());
			} finally {
				// The one-argument requestEnd is used, since a push has no result code to report.
				DataReport.requestEnd(lPendingID);
				if (mResponseListener != null) {
					Log.d("SA", "push notify to service");
					mResponseListener.onNotifyMessage(pushEntry.getGroupId(), pushEntry);
				}
			}
		} else {
			DataReport.requestEnd(lPendingID);
			// local callback
			if (mResponseListener != null) {
				Log.d("SA", "push notify to service");
				mResponseListener.onNotifyMessage(pushEntry.getGroupId(), pushEntry);
			}
		}

		return;
	}

	private void onCmdP2pMsgPush(long lPendingID, int nResult, JSONObject data) {
		// Like the group push, but with no DataReport call at all. suin and duin stay 0 unless
		// parsing gets that far, and they are passed to the listener either way.
		ChatEntry pushEntry = new ChatEntry();
		long suin = 0;
		long duin = 0;
		if (nResult == 0) {
			try {
				suin = optLong(data.get("m_u_f"));
				duin = optLong(data.get("m_u_t"));

				pushEntry.setUin(optLong(data.get("m_u_u")));

				// A negative previous sequence is clamped, so m_l_s_i -1 becomes 0.
				long lPreviousSeqId = optLong(data.get("m_l_s_i"));
				if (lPreviousSeqId < 0) {
					lPreviousSeqId = 0;
				}
				pushEntry.setPreviousSeqId(lPreviousSeqId);
				pushEntry.setId(optLong(data.get("m_r_i")));
				pushEntry.setSequenceId(optLong(data.get("m_s_i")));
				pushEntry.setTimestamp(optLong(data.get("m_t")));

				if (data.has("m_m_n"))
					pushEntry.setAutoID(optLong(data.get("m_m_n")));

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date date = new Date(pushEntry.getTimestamp() * 1000L);
				String timeStr = sdf.format(date);
				pushEntry.setDate(timeStr);

				// The group ID field holds the peer: the recipient when we sent the message, the
				// sender otherwise. Example: mUin 100, m_u_f 100 and m_u_t 200 give SEND with peer
				// 200.
				if(suin == mUin){
					pushEntry.setMessageType(ChatEntry.MessageType.SEND);
					pushEntry.setGroupId(duin);
				}else{
					pushEntry.setMessageType(ChatEntry.MessageType.RECV);
					pushEntry.setGroupId(suin);
				}

				if (data.getString("m_b") == null || data.getString("m_b").equals("")) {
					Log.d("SA", "push null to service");
					pushEntry.setPayloadType(ChatEntry.PayloadType.EMPTY_BODY);
				} else {
					pushEntry.setPayloadType(ChatEntry.PayloadType.UNKNOWN);
					JSONObject msg = new JSONObject(data.getString("m_b"));
					JSONObject content = new JSONObject(msg.getString("d"));
					JSONObject text = (JSONObject) content.getJSONArray("c_l").get(0);
					pushEntry.setText(text.optString("c"));
					if (text.getString("t").equals("txt")) {
						pushEntry.setPayloadType(ChatEntry.PayloadType.TEXT);
						dealAt(text, pushEntry);
					} else if (text.getString("t").equals("jpg")) {
						pushEntry.setPayloadType(ChatEntry.PayloadType.IMAGE);
						String md5 = text.getString("f_r_m");
						pushEntry.setMd5(md5);
						pushEntry.setUrl(text.optString("f_u"));
						pushEntry.setFileName(text.optString("f_n"));

						if (text.has("f_s")) {
							ChatEntry.ImagePayloadInfo ipi = new ChatEntry.ImagePayloadInfo(text.optInt("f_w"),
									text.optInt("f_h"),
									text.optInt("f_s"));
							pushEntry.setImagePayloadInfo(ipi);
						}
					} else if (text.getString("t").equals("audio")) {
						pushEntry.setPayloadType(ChatEntry.PayloadType.AUDIO);
						String audioMd5 = text.getString("f_r_m");
						pushEntry.setUrl(text.optString("f_u"));
						pushEntry.setMd5(audioMd5);

					} else if (text.getString("t").equals("share")) {
						// P2P share pushes also copy f_u and f_n from the content item onto the
						// entry, and need no f_r_m.
						JSONObject shareObj = new JSONObject(text.getString("o"));
						pushEntry.setPayloadType(ChatEntry.PayloadType.SHARE);
						pushEntry.setShareObject(shareObj.getString("title"), shareObj.getString("brief"),
								shareObj.getString("link"), "",
								shareObj.getString("thumbnail"), shareObj.optString("f_u"));
						pushEntry.setUrl(text.optString("f_u"));
						pushEntry.setFileName(text.optString("f_n"));

					} else if (text.getString("t").equals("notice")) {
						pushEntry.setPayloadType(ChatEntry.PayloadType.CHANGE_NOTIFY);
						pushEntry.setShowType(text.optInt("s"));

						if(text.has("o")){
							JSONObject detail = new JSONObject(text.getString("o"));
							if(detail.has("cmd")){
								pushEntry.setNotifyObject(pushEntry.getSequenceId(), detail.getString("cmd"), text.getString("o"));
							}
							else{
								pushEntry.setNotifyObject(pushEntry.getSequenceId(), "", "");
							}
						}
						if (mNotifyListener != null) {
							mNotifyListener.onChangeNotify(pushEntry.getNotifyObject());
						}
					}
				}
			} catch (Exception e) {

				e.printStackTrace();
				FileLog.logError("Exception!!!" + e.getLocalizedMessage());
			} finally {
				if (mResponseListener != null) {
					Log.d("SA", "push notify to service");
					mResponseListener.onNotifyMessage(suin, duin, pushEntry);
				}
			}
		} else {
			// local callback
			if (mResponseListener != null) {
				Log.d("SA", "push notify to service");
				mResponseListener.onNotifyMessage(suin, duin, pushEntry);
			}
		}

		return;
	}

    private void onCmdGetFile(long lID, int nResult, JSONObject response){
        // For each MD5 in f_m_l, the Base64 data at the same index in f_d_l is saved in the temp
        // folder. strJson starts from the optional File field and ends as the result of the last
        // item. The source uin passed on is 0, and the type is always 0.
        Log.d("SA","onCmdGetFile" + lID + "=" + nResult);
        String strJson = "";
        int ntype = 0;
        try {
            if(nResult == 0){
                nResult = response.getInt("r");
                if(nResult == 0){
                    if(response.has("File")){
                        strJson = response.getString("File");
                    }
                    JSONArray jsMd5 = response.getJSONArray("f_m_l");
                    JSONArray jsData = response.getJSONArray("f_d_l");

                    for(int i = 0; i < jsMd5.length(); ++i){
                        // getTempStoragePath throws IOException for an MD5 that resolves outside
                        // the temp folder, which fails the reply with -1.
                        String newpath = getTempStoragePath(jsMd5.getString(i));
                        String filepath = saveToFile(jsData.getString(i), newpath);

                        // saveToFile returns the bare file name on success. It returns "" when
                        // that item's data is empty or the write failed.
                        if(filepath != null && !filepath.equals("")) {
                            strJson = filepath;
                        } else {
                            // When nothing new was saved, a file already named by strJson is moved
                            // to the MD5 path, and strJson becomes the MD5 itself.
                            if(strJson != null && !strJson.equals("")) {
                                File oldFile = new File(strJson);
                                File newFile = new File(newpath);
                                oldFile.renameTo(newFile);
                                oldFile.delete();
                                strJson = jsMd5.getString(i);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            FileLog.logError("Exception !!" + e.getLocalizedMessage());
            e.printStackTrace();
            nResult = -1;
            FileLog.log("finish catch");
        }finally {
            DataReport.requestEnd(lID, nResult);
            long lOriginID = getRequestID(lID);
            if(checkRetry(lID, nResult, PacketHelper.CODE_GET_FILE)){
                return;
            }
            if( mResponseListener != null) mResponseListener.onGetFiles(lOriginID, nResult, 0L, strJson, ntype);
        }
    }

    private void onCmdGetP2pFile(long lID, int nResult, JSONObject response){
        // Same flow as onCmdGetFile, plus the u_s and u_b uins, which go to the listener. Here
        // saveToFile is given the bare MD5, so it writes under TEMP_STORAGE_PATH through its own
        // prefixing, and the checked path serves only as a rename target.
        Log.d("SA","onCmdGetP2pFile" + lID + "=" + nResult);
        String strJson = "";
        long usrs = 0;
        long usrb = 0;
        int ntype = 0;
        try {
            if(nResult == 0){
                nResult = response.getInt("r");
                if(nResult == 0){
                    if(response.has("File")){
                        strJson = response.getString("File");
                    }
                    usrs = optLong(response.get("u_s"));
                    usrb = optLong(response.get("u_b"));
                    JSONArray jsMd5 = response.getJSONArray("f_m_l");
                    JSONArray jsData = response.getJSONArray("f_d_l");

                    for(int i = 0; i < jsMd5.length(); ++i){
                        String newpath = getTempStoragePath(jsMd5.getString(i));
                        String filepath = saveToFile(jsData.getString(i), jsMd5.getString(i));

                        if(filepath != null && !filepath.equals("")) {
                            strJson = filepath;
                        } else {
                            if(strJson != null && !strJson.equals("")) {
                                File oldFile = new File(strJson);
                                File newFile = new File(newpath);
                                oldFile.renameTo(newFile);
                                oldFile.delete();
                                strJson = jsMd5.getString(i);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            FileLog.logError("Exception !!" + e.getLocalizedMessage());
            e.printStackTrace();
            nResult = -1;
            FileLog.log("finish catch");
        }finally {
            DataReport.requestEnd(lID, nResult);
            long lOriginID = getRequestID(lID);
            if(checkRetry(lID, nResult, PacketHelper.CODE_GET_P2P_FILE)){
                return;
            }
            if( mResponseListener != null) mResponseListener.onGetFiles(lOriginID, nResult, usrs,usrb,strJson,ntype);
        }
    }
    private void onCmdExitGroup(long lID, int nResult, JSONObject response)
    {
        // Only r is read. A JSONException gives -1.
        try {
            if(nResult == 0){
                nResult = response.getInt("r");
            }
        } catch (JSONException e) {
            FileLog.logError("Exception!!" +  e.getLocalizedMessage());
            nResult=-1;
        }finally {
            DataReport.requestEnd(lID, nResult);
            long lOriginID = getRequestID(lID);
            if(checkRetry(lID, nResult, PacketHelper.CODE_EXIT_GROUP)){
                return;
            }
            if( mResponseListener != null) mResponseListener.onExitGroup(lOriginID, nResult);
        }
    }
    private void onCmdGetGroupUserIn(long lID, int nResult, JSONObject response) {
        // g_l entries need g_i and u_j_t. u_e_t is optional and sets the exit time only when
        // present. Any exception, not only a JSON one, gives -1.
        List<Group> groupList = new ArrayList<>();
        try {
            if(nResult == 0) {
                nResult = response.getInt("r");
                if(nResult == 0) {
                    JSONArray jsonArray = response.getJSONArray("g_l");
                    int len = jsonArray.length();
                    for(int i = 0; i < len; ++i) {
                        Group group = new Group();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        group.setId(optLong(jsonObject.get("g_i")));
                        group.setJoinTime(optLong(jsonObject.get("u_j_t")));
                        if(jsonObject.has("u_e_t"))
                            group.setExitTime(optLong(jsonObject.get("u_e_t")));
                        groupList.add(group);
                    }
                }
            }
        } catch (Exception e) {
            FileLog.logError("exception!!" + e.getLocalizedMessage());
            nResult=-1;
        }
        finally {
            DataReport.requestEnd(lID, nResult);
            long lOriginID = getRequestID(lID);
            if(checkRetry(lID, nResult, PacketHelper.CODE_GET_USER_GROUP_LIST)){
                return;
            }
            if( mResponseListener != null ) mResponseListener.onGetGroupUserIn(lOriginID, nResult, groupList);
        }

    }

    private String getTempStoragePath(String name) throws IOException
    {
        // Rejects names that leave the temp folder by comparing canonical paths. The base gets a
        // trailing separator so that a sibling folder sharing the same prefix does not pass.
        // Example: "../x" resolves outside and throws IOException, while "abc" returns
        // TEMP_STORAGE_PATH + "abc".
        String path = Constant.TEMP_STORAGE_PATH + name;
        String basePath = new File(Constant.TEMP_STORAGE_PATH).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!new File(path).getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return path;
    }

    private byte[] getByteArrayFromFile(String strFileUrl)
    {
        // Reads a whole readable regular file into memory in 1 KB chunks. Returns null when the
        // file is missing or unreadable, or when an exception occurs.
        File temp = null;
        FileInputStream fis=null;
        ByteArrayOutputStream baos=null;
        byte[] data=null;
        try {
            temp = new File(strFileUrl);
            if (temp.exists() && temp.isFile() && temp.canRead()) {
                fis = new FileInputStream(temp);
                baos=new ByteArrayOutputStream();

                byte[] bArr=new byte[1024];
                int len=0;
                while ((len=fis.read(bArr))>0)
                    baos.write(bArr,0,len);

                data=baos.toByteArray();
                fis.close();

                baos.flush();
                baos.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return data;
    }

    private void onCmdGetUserName(long lID, int nResult, JSONObject response) {
        // The reply is logged in full first. u_l must be present, but only i_l is read; each entry
        // gives a uin from u_u and a nickname from u_n.
        String strNickName = "";
        if(response != null ) {
            FileLog.logError("getusername jason:" + response.toString());
        }
        ArrayList<User> users = new ArrayList<>();
        try {
            if(nResult == 0) {
                nResult = response.getInt("r");
                if(nResult == 0) {
                    response.getJSONArray("u_l");
                    JSONArray uiArray = response.getJSONArray("i_l");
                    int len = uiArray.length();
                    for(int i = 0; i < len; ++i) {

                        User user = new User();
                        JSONObject jsonObject = uiArray.getJSONObject(i);
                        user.setId(optLong(jsonObject.get("u_u")));
                        strNickName = jsonObject.getString("u_n");
                        if(strNickName == null)
                            strNickName = "";
                        // the system assistant account gets a localized name
                        if(user.getId() == Constant.SUPERAPP_ASSIST_UIN)
                        {
                            strNickName = mContext.getString(R.string.assistant_name);
                        }
                        user.setNickname(strNickName);
                        users.add(user);
                    }
                }
            }
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            nResult = -1;
        }
        finally {
            DataReport.requestEnd(lID, nResult);
            long lOriginID = getRequestID(lID);
            if(checkRetry(lID, nResult, PacketHelper.CODE_GET_USER_NAME)){
                return;
            }
            if( mResponseListener != null ) mResponseListener.onGetUserName(lOriginID, nResult, users);
        }

    }
    private void onCmdGetUserIcon(long lID, int nResult, JSONObject response) {
        // i_l entries each carry a uin and a Base64 icon in i. A non-empty icon is written to
        // User.getLogoPath, replacing any file already there. With an empty icon, the file named
        // by strJson, taken from the optional File field, is moved to that path. The listener gets
        // the uin and path of the last entry, and this handler never calls checkRetry.
        String strJson = "";
        long ui = 0;

        try {
            if(nResult == 0) {
                nResult = response.getInt("r");
                if(nResult == 0) {

                    if(response.has("File")){
                        strJson = response.getString("File");
                    }
                    response.getJSONArray("u_l");
                    JSONArray uiArray = response.getJSONArray("i_l");
                    int len = uiArray.length();
                    Log.d(TAG, "DownIcon userlen:" + len);
                    for(int i = 0; i < len; ++i) {
                        JSONObject jsonObject = uiArray.getJSONObject(i);
                        ui = optLong(jsonObject.get("u_u"));
                        Log.d(TAG, "DownIcon useruin:" + ui);
                        String strIcon = jsonObject.getString("i");
                        if(strIcon.length()!=0) {
                            byte[] data = Base64.decode(strIcon, Base64.DEFAULT);
                            strJson = User.getLogoPath(ui);
                            File saveFile = new File(strJson);
                            Log.d(TAG, "DownIcon:" + strJson);
                            if (saveFile.exists()){
                                Log.d(TAG, "file esist:" + strJson);
                                saveFile.delete();
                            }
                            OutputStream out = new FileOutputStream(saveFile);
                            try {
                                out.write(data);
                            } finally {
                                out.close();
                            }
                        }
                        else if(strJson != null) {
                            String newpath = User.getLogoPath(ui);
                            File oldFile = new File(strJson);
                            File newFile = new File(newpath);
                            oldFile.renameTo(newFile);
                            oldFile.delete();
                            strJson = newpath;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "DownIcon exception!");
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            nResult = -1;
        }
        finally {
            DataReport.requestEnd(lID, nResult);
            long lOriginID = getRequestID(lID);
            if( mResponseListener != null ) mResponseListener.onGetUserIcon(lOriginID, nResult, ui, strJson);
        }

    }
    private void onCmdGetGroupMembers(long lID, int nResult, JSONObject response) {
        // g_i is optional and is read before r, so the group ID is reported even on a server
        // error. i is read as a string and parsed; a non-numeric value throws
        // NumberFormatException, which is not caught here. The finally block still reports with
        // the current result, and the exception then propagates to the caller.
        long lGroupID = 0;
        List<GroupMember> groupon = new ArrayList<GroupMember>();
        try{
            if(nResult == 0) {
                if(response.has("g_i")) {
                    lGroupID = optLong(response.get("g_i"));
                }
                nResult = response.getInt("r");
                if( nResult == 0) {
                    JSONArray arrUserList = response.getJSONArray("u_l");
                    for( int idx = 0; idx < arrUserList.length(); idx++ ) {
                        GroupMember groupMember = new GroupMember();
                        JSONObject objUser = (JSONObject) arrUserList.get(idx);
                        groupMember.setUin(optLong(objUser.get("u_u")));
                        groupMember.setNickName(objUser.getString("u_n"));
                        groupMember.setIdentity(Integer.valueOf(objUser.getString("i")));
                        groupMember.setJoinTime(optLong((objUser.get("u_j_t"))));
                        if(objUser.has("u_e_t"))
                            groupMember.setExitTime(optLong(objUser.get("u_e_t")));
                        groupon.add(groupMember);
                    }
                }
            }
        } catch(JSONException e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            nResult = -1;
        }
        finally {
            DataReport.requestEnd(lID, nResult);
            long lOriginID = getRequestID(lID);
            if(checkRetry(lID, nResult, PacketHelper.CODE_GET_GROUP_MEMBERS)){
                return;
            }
            if( mResponseListener != null ) mResponseListener.onGetGroupMembers(lOriginID, nResult, lGroupID, groupon);
        }

    }
    private void onCmdUpdateUserName(long lID, int nResult, JSONObject response) {
        // Passes on the modify time u_t on success, or 0.
        long lModifyTime = 0;
        try {
            if( nResult == 0) {
                nResult = response.getInt("r");
                if( nResult == 0) {
                    lModifyTime = optLong((response.get("u_t")));
                }
            }
        } catch (JSONException e) {
            FileLog.logError("Exception!!!: " + e.getLocalizedMessage());
            nResult= -1;
        }
        finally {
            DataReport.requestEnd(lID, nResult);
            long lOriginID = getRequestID(lID);
            if(checkRetry(lID, nResult, PacketHelper.CODE_UPDATE_USER_NAME)){
                return;
            }
            if( mResponseListener != null ) mResponseListener.onUpdateUserName(lOriginID, nResult, lModifyTime);
        }

    }
    private void onCmdUpdateUserIcon(long lID, int nResult, JSONObject response) {
        // The modify time comes from u_t, and the listener is given an empty path for the icon.
        long lModifyTime = 0;
        try {
            if( nResult == 0) {
                nResult = response.getInt("r");
                if( nResult == 0) {
                    lModifyTime = optLong(response.get("u_t"));
                }
            }
        } catch (JSONException e) {
            FileLog.logError("Exception!!!: " + e.getLocalizedMessage());
            nResult = -1;
        }
        finally {
            DataReport.requestEnd(lID, nResult);
            long lOriginID = getRequestID(lID);
            if(checkRetry(lID, nResult, PacketHelper.CODE_UPDATE_USER_ICON)){
                return;
            }
            if( mResponseListener != null ) mResponseListener.onUpdateUserIcon(lOriginID, nResult, lModifyTime, "");
        }

    }

    private void dealAt(JSONObject jsonMsgOne,ChatEntry element) {
        // Pulls the mention list. o is JSON text, its at field is JSON text again, and the i array
        // inside is stored as the entry's attachment string. A failure is only logged, so a
        // malformed mention never fails the message it belongs to.
        try {
            if(jsonMsgOne.has("o")) {
                String strObject = jsonMsgOne.getString("o");
                JSONObject objMsg = new JSONObject(strObject);
                if(objMsg.has("at")) {
                    String strAt = objMsg.getString("at");
                    JSONObject objInAt = new JSONObject(strAt);
                    if(objInAt.has("i")) {
                        JSONArray jsonArrayAt = objInAt.getJSONArray("i");
                        element.setAttachment(jsonArrayAt.toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLog.logError("Exception!!!" + e.getLocalizedMessage());
        }
    }

	private void onCmdReceiveGroupMessages(long lID, int nResult, JSONObject jsonObject) {

		// r and g_i are both read before r is tested, so a missing g_i fails the parse even on a
		// server error. d is read here as a nested object, whereas the notice and P2P parsers read
		// it as JSON text.
		int nRet = nResult;
		long lGroupID = 0;
		ArrayList<ChatEntry> listReturn = new ArrayList<>();

		try {
			if (0 == nResult) {
				nRet = jsonObject.getInt("r");
				lGroupID = optLong(jsonObject.get("g_i"));
				if (0 == nRet) {
					JSONArray arrId = jsonObject.getJSONArray("r_i_l");
					JSONArray arrData = jsonObject.getJSONArray("r_d_l");
					int nArrLen = arrData.length();
					for (int i = 0; i < nArrLen; i++) {
						ChatEntry element = new ChatEntry();
						JSONObject jsonInfoData = new JSONObject(arrData.getString(i));
						element.setUin(optLong(jsonInfoData.get("u_u")));
						element.setId(optLong(arrId.get(i)));
						if (element.getUin() == this.mUin) {
							element.setMessageType(ChatEntry.MessageType.SEND);
						} else {
							element.setMessageType(ChatEntry.MessageType.RECV);
						}
						element.setPreviousSeqId(0);
						element.setGroupId(lGroupID);
						element.setTimestamp(0L);
						element.setSequenceId(0L);
						JSONObject jsonMsgObject = jsonInfoData.getJSONObject("d");
						JSONArray jsonContentListArray = jsonMsgObject.getJSONArray("c_l");
						// As with notices, each content item overwrites the text and payload type,
						// so the last item wins.
						for (int j = 0; j < jsonContentListArray.length(); j++) {
							JSONObject jsonMsgOne = (JSONObject) jsonContentListArray.get(j);
							element.setText(jsonMsgOne.optString("c"));
							if (jsonMsgOne.getString("t").equals("txt")) {
								element.setPayloadType(ChatEntry.PayloadType.TEXT);
								dealAt(jsonMsgOne, element);
							} else if (jsonMsgOne.getString("t").equals("jpg")) {
								element.setPayloadType(ChatEntry.PayloadType.IMAGE);
								element.setMd5(jsonMsgOne.getString("f_r_m"));
								element.setUrl(jsonMsgOne.optString("f_u"));
								element.setFileName(jsonMsgOne.optString("f_n"));
								if(jsonMsgOne.has("f_s")){
									ChatEntry.ImagePayloadInfo ipi = new ChatEntry.ImagePayloadInfo(jsonMsgOne.optInt("f_w"),
										jsonMsgOne.optInt("f_h"),jsonMsgOne.optInt("f_s"));
									element.setImagePayloadInfo(ipi);
								}
							} else if (jsonMsgOne.getString("t").equals("audio")) {
								Log.d(TAG, "onCmdReceviceGroupMessages audio");
								element.setPayloadType(ChatEntry.PayloadType.AUDIO);
								element.setMd5(jsonMsgOne.getString("f_r_m"));
								element.setUrl(jsonMsgOne.optString("f_u"));
							} else if (jsonMsgOne.getString("t").equals("share")) {
								JSONObject jsonShareObject = new JSONObject(jsonMsgOne.getString("o"));
								element.setPayloadType(ChatEntry.PayloadType.SHARE);
								element.setShareObject(jsonShareObject.optString("title"),
										jsonShareObject.optString("brief"),
										jsonShareObject.optString("link"), "",
										jsonShareObject.optString("thumbnail"),
										jsonShareObject.optString("f_u") );
							} else if (jsonMsgOne.getString("t").equals("notice")) {
								element.setPayloadType(ChatEntry.PayloadType.CHANGE_NOTIFY);
								element.setShowType(jsonMsgOne.optInt("s"));

								// The sequence ID for a change notice comes from reSendMap,
								// element 3 of the recorded arguments, looked up by this entry's
								// record ID. It stays 0 when the entry, the map or the key is
								// missing.
								long lCNSeqID = 0;
								Object[] objects = getRequestParam(lID);
								if(objects != null){
									Map<Long, Long> mapRecID2SeqID = (Map<Long, Long>)objects[3];
									if( mapRecID2SeqID != null ){
										Long lSID = mapRecID2SeqID.get(element.getId());
										if( lSID != null ){
											lCNSeqID = lSID;
										}
									}
								}

								if(jsonMsgOne.has("o")){
									JSONObject jsonChangeNotifyObject = new JSONObject(jsonMsgOne.getString("o"));
									if(jsonChangeNotifyObject.has("cmd")){
										element.setNotifyObject(lCNSeqID,
												jsonChangeNotifyObject.getString("cmd"),
												jsonMsgOne.getString("o"));
									} else {
										element.setNotifyObject(lCNSeqID, "", "");
									}
								}

								if(null != mNotifyListener){
									mNotifyListener.onChangeNotify(element.getNotifyObject());
								}
							} else {
								element.setPayloadType(ChatEntry.PayloadType.UNKNOWN);
							}
						}

						listReturn.add(element);
					}

				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			FileLog.logError("Exception!!!" + e.getLocalizedMessage());
			nRet = -1;
		}finally {
			DataReport.requestEnd(lID, nRet);

			long lOriginID = getRequestID(lID);
			if (!checkRetry(lID, nRet, PacketHelper.CODE_MSG_MULTI_RECV)) {
				if (null != mResponseListener){
					mResponseListener.onReceiveMessages(lOriginID, nRet, lGroupID, listReturn);
				}
			} else {
				// the request is being retried: nothing is reported or rethrown
				return;
			}
		}
	}

	private void onCmdReceiveP2pMessages(long lID, int nResult, JSONObject jsonObject) {

		// u_s and u_b are assigned so that the source is the other party. Example: mUin 100, u_s
		// 100 and u_b 200 give source 200 and destination 100.
		int nRet = nResult;
		long lSrcUin = 0;
		long lDstUin = 0;

		ArrayList<ChatEntry> listReturn = new ArrayList<>();

		try {
			if (0 == nResult) {
				nRet = jsonObject.getInt("r");
				if (0 == nRet) {
					long lUinS = optLong(jsonObject.get("u_s"));
					long lUinB = optLong(jsonObject.get("u_b"));
					if( lUinS == mUin) {
						lSrcUin = lUinB;
						lDstUin = lUinS;
					}else{
						lSrcUin = lUinS;
						lDstUin = lUinB;
					}

					JSONArray arrId = jsonObject.getJSONArray("r_i_l");
					JSONArray arrData = jsonObject.getJSONArray("r_d_l");
					int nArrLen = arrData.length();
					for (int i = 0; i < nArrLen; i++) {
						ChatEntry element = new ChatEntry();
						JSONObject jsonInfoData = new JSONObject(arrData.getString(i));
						// The sender here is u_f, and the group ID is fixed at 0.
						element.setUin(optLong(jsonInfoData.get("u_f")));
						element.setId(optLong(arrId.get(i)));
						if (element.getUin() == this.mUin) {
							element.setMessageType(ChatEntry.MessageType.SEND);
						} else {
							element.setMessageType(ChatEntry.MessageType.RECV);
						}
						element.setPreviousSeqId(0);
						element.setGroupId(0);
						element.setTimestamp(0L);
						element.setSequenceId(0L);

						JSONObject jsonMsgObject = new JSONObject(jsonInfoData.getString("d"));
						JSONArray jsonContentListArray = jsonMsgObject.getJSONArray("c_l");
						for (int j = 0; j < jsonContentListArray.length(); j++) {
							JSONObject jsonMsgOne = (JSONObject) jsonContentListArray.get(j);
							element.setText(jsonMsgOne.optString("c"));
							if (jsonMsgOne.getString("t").equals("txt")) {
								element.setPayloadType(ChatEntry.PayloadType.TEXT);
								dealAt(jsonMsgOne, element);
							} else if (jsonMsgOne.getString("t").equals("jpg")) {
								element.setPayloadType(ChatEntry.PayloadType.IMAGE);
								element.setMd5(jsonMsgOne.getString("f_r_m"));
								element.setUrl(jsonMsgOne.optString("f_u"));
								element.setFileName(jsonMsgOne.optString("f_n"));
								if(jsonMsgOne.has("f_s")){
									ChatEntry.ImagePayloadInfo ipi = new ChatEntry.ImagePayloadInfo(jsonMsgOne.optInt("f_w"),
										jsonMsgOne.optInt("f_h"),jsonMsgOne.optInt("f_s"));
									element.setImagePayloadInfo(ipi);
								}
							} else if (jsonMsgOne.getString("t").equals("audio")) {
								Log.d(TAG, "onCmdReceiveP2pMessages audio");
								element.setPayloadType(ChatEntry.PayloadType.AUDIO);
								element.setMd5(jsonMsgOne.getString("f_r_m"));
								element.setUrl(jsonMsgOne.optString("f_u"));
							} else if (jsonMsgOne.getString("t").equals("share")) {
								// P2P share items use getString, so a missing title, brief, link
								// or thumbnail fails the reply. The group receive parser uses
								// optString for these fields.
								JSONObject jsonShareObject = new JSONObject(jsonMsgOne.getString("o"));
								element.setPayloadType(ChatEntry.PayloadType.SHARE);
								element.setShareObject(jsonShareObject.getString("title"),
										jsonShareObject.getString("brief"),
										jsonShareObject.getString("link"), "",
										jsonShareObject.getString("thumbnail"),
										jsonShareObject.optString("f_u") );
							} else if (jsonMsgOne.getString("t").equals("notice")) {
								element.setPayloadType(ChatEntry.PayloadType.CHANGE_NOTIFY);
								element.setShowType(jsonMsgOne.optInt("s"));

								if(jsonMsgOne.has("o")){
									long lCNSeqID = 0;
									Object[] objects = getRequestParam(lID);
									if(objects != null){
										// reSendMap is element 4 here, after the two uins and the
										// sequence and time lists.
										Map<Long, Long> mapRecID2SeqID = (Map<Long, Long>)objects[4];
										if( mapRecID2SeqID != null ){
											Long lSID = mapRecID2SeqID.get(element.getId());
											if( lSID != null ){
												lCNSeqID = lSID;
											}
										}
									}

									JSONObject jsonChangeNotifyObject = jsonMsgOne.getJSONObject("o");
									if(jsonChangeNotifyObject.has("cmd")) {
										element.setNotifyObject(lCNSeqID, jsonChangeNotifyObject.getString("cmd"),
												jsonMsgOne.getString("o"));
									}else{
										element.setNotifyObject(lCNSeqID, "", "");
									}
								}
								if(null != mNotifyListener){
									mNotifyListener.onChangeNotify(element.getNotifyObject());
								}
							} else {
								element.setPayloadType(ChatEntry.PayloadType.UNKNOWN);
							}
						}

						listReturn.add(element);
					}

				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			FileLog.logError("Exception!!!" + e.getLocalizedMessage());
			nRet = -1;
		}finally {
			DataReport.requestEnd(lID, nRet);

			long lOriginID = getRequestID(lID);
			if (!checkRetry(lID, nRet, PacketHelper.CODE_P2P_MSG_RECV)) {
				if (null != mResponseListener){
					mResponseListener.onReceiveMessages(lOriginID, nRet, lSrcUin, lDstUin, listReturn);
				}
			} else {
				// the request is being retried: nothing is reported or rethrown
				return;
			}
		}
	}

	private void onCmdMsgList(long lID, int nResult, JSONObject jsonObject) {

		// Returns two digest lists: the r_ arrays describe the main range and the m_ arrays the
		// extra one. r_i_l, r_s_l, r_m_n_l, m_i_l, m_s_l and m_m_n_l are required, while r_t_l and
		// m_t_l are optional and leave the time unset when absent.
		int nRet = nResult;
		ArrayList<MessageItem> listMsgs = new ArrayList<>();
		ArrayList<MessageItem> listMsgsMore = new ArrayList<>();
		long lGroupID = 0;

		if (0 == nResult) {
			try {
				nRet = jsonObject.getInt("r");
				if (0 == nRet) {
					if (jsonObject.has("g_i")) {
						lGroupID = optLong(jsonObject.get("g_i"));
					}

					JSONArray arrID = jsonObject.getJSONArray("r_i_l");
					JSONArray arrSeq = jsonObject.getJSONArray("r_s_l");
					JSONArray arrAutoID = jsonObject.getJSONArray("r_m_n_l");
					if( arrID != null )
						Log.d("SA", "GetMsgList size:"+arrID.length());
					else
						Log.d("SA", "GetMsgList size is 0!!!");
					JSONArray arrTime = null;
					if (jsonObject.has("r_t_l")) {
						arrTime = jsonObject.getJSONArray("r_t_l");
					}
					JSONArray arrMoreID = jsonObject.getJSONArray("m_i_l");
					JSONArray arrMoreTime = null;
					if (jsonObject.has("m_t_l")) {
						arrMoreTime = jsonObject.getJSONArray("m_t_l");
					}
					JSONArray arrMoreSeq = jsonObject.getJSONArray("m_s_l");
					JSONArray arrMoreAutoID = jsonObject.getJSONArray("m_m_n_l");

					for (int i = 0; i < arrID.length(); i++) {
						MessageItem digest = new MessageItem();

						digest.setRecID(optLong(arrID.get(i)));
						digest.setSeqID(optLong(arrSeq.get(i)));
						if (arrAutoID != null) {
							digest.setAutoID(optLong(arrAutoID.get(i)));
						}
						if (arrTime != null) {
							digest.setTime(optLong(arrTime.get(i)));
						}

						listMsgs.add(digest);
					}

					for (int i = 0; i < arrMoreID.length(); i++) {
						MessageItem digest = new MessageItem();

						digest.setRecID(optLong(arrMoreID.get(i)));
						digest.setSeqID(optLong(arrMoreSeq.get(i)));
						if (arrMoreAutoID != null) {
							digest.setAutoID(optLong(arrMoreAutoID.get(i)));
						}
						if (arrMoreTime != null) {
							digest.setTime(optLong(arrMoreTime.get(i)));
						}

						listMsgsMore.add(digest);
					}
				}
			} catch (JSONException e) {
				FileLog.logError("onHttpResult Key exception: " + e.getLocalizedMessage());
				nRet = -1;
			} finally {
				DataReport.requestEnd(lID, nRet);

				long lOriginID = getRequestID(lID);
				if (!checkRetry(lID, nRet, PacketHelper.CODE_MSG_LIST)) {
					if (null != mResponseListener) {
						mResponseListener.onGetMessageList(lOriginID, nRet, lGroupID, listMsgs, listMsgsMore);
					}
				} else {
					// the request is being retried: nothing is reported or rethrown
					return;
				}
			}
		} else {
			DataReport.requestEnd(lID, nRet);

			long lOriginID = getRequestID(lID);
			if (!checkRetry(lID, nRet, PacketHelper.CODE_MSG_LIST)) {
				if (null != mResponseListener) {
					mResponseListener.onGetMessageList(lOriginID, nRet, lGroupID, listMsgs, listMsgsMore);
				}
			}
		}
	}

	private void onCmdP2pMsgList(long lID, int nResult, JSONObject response){
		
		// Same two-list shape as onCmdMsgList, but here the auto ID arrays r_m_n_l and m_m_n_l are
		// optional too, and u_s and u_b each default to 0 when absent.
		int nRet = nResult;
		long lSmallUin = 0;
		long lBigUin = 0;
		ArrayList<MessageItem> listMsgs = new ArrayList<MessageItem>();
		ArrayList<MessageItem> listMsgsMore = new ArrayList<MessageItem>();		
		
		try{
			if(nResult == 0){
				nRet = response.getInt("r");
				if(nRet == 0){
					
					if(response.has("u_s"))
						lSmallUin = optLong(response.get("u_s"));
					if(response.has("u_b"))
						lBigUin = optLong(response.get("u_b"));					
												
					JSONArray array_id = response.getJSONArray("r_i_l");
					JSONArray array_seq = response.getJSONArray("r_s_l");
					JSONArray array_time = null;
					JSONArray array_mn = null;
					
					if(response.has("r_m_n_l"))
						array_mn = response.getJSONArray("r_m_n_l");
					
					if(response.has("r_t_l")){
						array_time = response.getJSONArray("r_t_l");	
					}
					
					JSONArray array_id_more = response.getJSONArray("m_i_l");
					JSONArray array_seq_more = null;
					JSONArray array_time_more = null;
					
					if(response.has("m_t_l")){
						array_time_more = response.getJSONArray("m_t_l");					
					}
						
					array_seq_more = response.getJSONArray("m_s_l");	
					JSONArray array_mn_more = null;
										
					if(response.has("m_m_n_l"))
						array_mn_more = response.getJSONArray("m_m_n_l");
					
					for(int i = 0; i < array_id.length(); i++){
						MessageItem item = new MessageItem();
						item.setRecID(optLong(array_id.get(i)));
						item.setSeqID(optLong(array_seq.get(i)));
						if (array_time != null) {
							item.setTime(optLong(array_time.get(i)));
						}						
						if (array_mn != null) {
							item.setAutoID(optLong(array_mn.get(i)));
						}						
						listMsgs.add(item);
					}		
					
					for(int i = 0; i < array_id_more.length(); i++){
						MessageItem item = new MessageItem();
						item.setRecID(optLong(array_id_more.get(i)));
						item.setSeqID(optLong(array_seq_more.get(i)));
						if (array_time_more != null) {
							item.setTime(optLong(array_time_more.get(i)));
						}
						if (array_mn_more != null) {
							item.setAutoID(optLong(array_mn_more.get(i)));
						}						
						listMsgsMore.add(item);
					}
				}
			}
		}catch(JSONException e){
			FileLog.logError("onHttpResult Key exception: " + e.getLocalizedMessage());
			nRet = -1;
		}finally{
			DataReport.requestEnd(lID, nRet);
			long lOriginID = getRequestID(lID);
			boolean bNeedRetry = checkRetry(lID, nRet, PacketHelper.CODE_P2P_MSG_LIST);
			if(!bNeedRetry){
				if(mResponseListener != null)
					mResponseListener.onGetMessageList(lOriginID, nRet, lSmallUin, lBigUin, listMsgs, listMsgsMore);
			}		
		}
	}
	
	private void onCmdSendMsg(long lID, int nResult, JSONObject response){
		
		// Reply to a group send: reads record ID, sequence, last sequence, time and auto ID. It
		// reports through DataReport.waitNotify with the record ID and never calls checkRetry.
		int nRet = nResult;
		long lRecID = 0;
		long lSeqID = 0;
		long lLastSeqID = 0;
		long lAutoID = 0;
		long lTime = 0;
		
		try{
			if(nResult == 0){
				nRet = response.getInt("r");
				if(nRet == 0){
					lRecID = optLong(response.get("r_i"));
					lSeqID = optLong(response.get("s_i"));
					lLastSeqID = optLong(response.get("l_s_i"));
					lTime = optLong(response.get("r_t"));
					lAutoID = optLong(response.get("m_n"));
				}
			}
		}catch(JSONException e){
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
			nRet = -1;
		}finally{
			// The resolved ID is discarded. The listener gets lID, the ID the agent returned to
			// sendMessage.
			getRequestID(lID);
			DataReport.waitNotify(lID, nRet, lRecID);
			if (mResponseListener != null) {
				Log.d("SA", "onSendMessage:" + lID);
				mResponseListener.onSendMessage(lID, nRet, lRecID, lSeqID, lLastSeqID, lAutoID, lTime);
			}
		}
	}
	
	private void onCmdP2pSendMsg(long lID, int nResult, JSONObject response){
		
		// P2P send reply with the same fields as the group form. It ends the DataReport timer
		// rather than waiting, and the listener also gets the agent's ID.
		int nRet = nResult;
		long lRecID = 0;
		long lSeqID = 0;
		long lLastSeqID = 0;
		long lTime = 0;
		long lAutoID = 0;
			
		try{
			if(nResult == 0){
				nRet = response.getInt("r");
				if(nRet == 0){
					lRecID = optLong(response.get("r_i"));
					lSeqID = optLong(response.get("s_i"));
					lLastSeqID = optLong(response.get("l_s_i"));
					lTime = optLong(response.get("r_t"));
					lAutoID = optLong(response.get("m_n"));
				}
			}
		}catch(JSONException e){
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
			nRet = -1;
		}finally{
			DataReport.requestEnd(lID, nRet);
			getRequestID(lID);
			if (mResponseListener != null) {
				Log.d("SA", "onP2pSendMessage:" + lID);
				mResponseListener.onP2pSendMessage(lID, nRet, lRecID, lSeqID, lLastSeqID, lAutoID, lTime);
			}
		}
	}
	
	private long optLong(Object o) {
		// Converts a JSON value to long. A Long is used as is and other numbers are truncated, so
		// 12.9 gives 12. Strings go through Long.valueOf, which throws NumberFormatException for
		// "1.5E9" or "abc". Null and any other type, such as JSONObject.NULL or a Boolean, give 0.
		long lResult = 0;
		if (o != null) {
			if (o instanceof Long) {
				lResult = (Long)o;
			} else if (o instanceof Number) {
				lResult = ((Number)o).longValue();
			} else if (o instanceof String) {
				Log.d("SA", "optLong String:" + o.toString());
				lResult = Long.valueOf((String)o);
			}
		}
		return lResult;
	}
	
	@Override
	public void onTcpResult(long lID, int nResult, int nCmd, JSONObject response) {
		// Only the readiness signal is handled here. Every other TCP packet goes through
		// onHttpResult, so both transports share one set of parsers.
		switch(nCmd){
		case PacketHelper.CODE_STATE_READY:
			if(mResponseListener != null)
				mResponseListener.onStateReady(nResult);
			break;
		default:
			onHttpResult(lID, nResult, nCmd, response);
		}
	}

	public long getUin() {
		return mUin;
	}
	
	@Override
	public void onNetworkChanged(boolean bOpen){
		// Called by the receiver and by checkEnvironment. It keeps the cache and the TCP agent's
		// view of the network in step.
		mNetworkOK = bOpen;
		if(mTcpAgent !=null)
			mTcpAgent.networkChanged(bOpen);
	}
	
	private void addRequestMap(long lID, Command cmd, Object... params){
		// Failed IDs are never recorded, so their replies find no entry.
		if(ErrorCode.isReturnFailed(lID))
			return;
		// Locks the map itself. getRequestID and checkRetry read the map without this lock.
		synchronized(mRequestMap){
			RequestData data = mRequestMap.findRequest(lID);
			if(data != null){
				// A duplicate ID keeps the first entry and is only logged.
				Log.e("SA", "request exist!!" + lID + "-" + cmd.getValue());
			}else{
				Log.d("SA", "addrequest:" + lID + "-" + cmd.getValue());
				RequestData newRequest = new RequestData();
				newRequest.setRequestID(lID);
				newRequest.setParamData(params);
				newRequest.setCommand(cmd);
				// The first ID is also the first pending ID, and this form stores its mode as 0.
				newRequest.addPendingRequest(lID);
				newRequest.setFinished(false);
				newRequest.setStartTime(System.currentTimeMillis()); 
				mRequestMap.addRequest(lID, newRequest);
			}			
		}				
	}
	
	private void addRequestMap(long lID, int cmd, int nMode, Object... params){
		// Same as the Command form, but keyed by an int code. The sender's mode is stored both on
		// the pending ID and on the entry, and checkRetry(int) reads it to choose a transport for
		// resends.
		if(ErrorCode.isReturnFailed(lID))
			return;
		synchronized(mRequestMap){
			RequestData data = mRequestMap.findRequest(lID);
			if(data != null){
				Log.e("SA", "request exist!!" + lID + "-" + cmd);
			}else{
				Log.d("SA", "addrequest:" + lID + "-" + cmd);
				RequestData newRequest = new RequestData();
				newRequest.setRequestID(lID);
				newRequest.setParamData(params);
				newRequest.setCmd(cmd);
				newRequest.addPendingRequest(lID, nMode);
				newRequest.setFinished(false);
				newRequest.setStartTime(System.currentTimeMillis()); 
				newRequest.setMode(nMode);
				mRequestMap.addRequest(lID, newRequest);
			}			
		}				
	}
	
	private long getRequestID(long lPendingID){
		
		// Maps a reply's ID back to the first ID of its request. A direct hit on the map key comes
		// first; otherwise findRequestByKey is tried, which lets a reply to a resend carry a new
		// pending ID. With no match, the given ID is returned unchanged.
		long lRequestID = lPendingID;
		
		Log.d("SA", "getRequestID for:" + lPendingID);
		
		RequestData data = mRequestMap.findRequest(lPendingID);
		if(data == null){			
			data = mRequestMap.findRequestByKey(lPendingID);			
			if(data == null){
				Log.e("SA", "getRequestID request not exist!!:" + lPendingID 
						+ "size:" + mRequestMap.size() + "cmd:" + lPendingID);
			}else{
				Log.d("SA", "getRequestID by key:" + data.getRequestID());
				lRequestID = data.getRequestID();
			}
		}else{
			Log.d("SA", "getRequestID directly:" + data.getRequestID());
			lRequestID = data.getRequestID();
		}
		return lRequestID;
	}
	
	private Object []getRequestParam(long lID){
		// Returns the recorded arguments through the same two lookups, or null when the entry is
		// gone. Callers then keep their defaults.
		Object [] param = null; 
		RequestData data = mRequestMap.findRequest(lID);
		if(data == null){			
			data = mRequestMap.findRequestByKey(lID);			
			if(data == null){
				Log.e("SA", "getRequestParam request not exist!!:" + lID);
			}else{
				param = data.getParamData();
			}
		}else{
			param = data.getParamData();
		}
		return param;
	}
	
	private boolean checkRetry(long lID, int nResult, Command cmd){
		// Used by onInvoke. A command whose protocol properties turn retry off returns false at
		// once and leaves its entry in the map. A missing entry returns true, which makes onInvoke
		// skip the listener.
		Properties properties = ProtocolSet.instance().getProtocol(cmd).getProperties();
		if(properties != null){
			if (properties.getRetry() == false) {
				return false;
			}
		}		
		
		Log.d("SA", "checkretry:" + lID + " result:" + nResult + " cmd:" + cmd.getValue());
		
		RequestData data = mRequestMap.findRequest(lID);
		if(data == null){
			data = mRequestMap.findRequestByKey(lID);
			if(data == null){
				Log.e("SA", "checkretry request not exist!!:" + lID 
						+ "size:" + mRequestMap.size() + "cmd:" + cmd.getValue());
				return true;
			}
		}
		
		boolean ret = false;
		// Success removes the whole entry and sweeps for one stale entry.
		if(nResult == 0){
			mRequestMap.removeRequest(data.getRequestID());
			removeDeadRequest();
		}else{
			// After two resends the entry is dropped, and false lets the failure reach the
			// listener.
			if(data.getRetryTimes() >= 2){
				mRequestMap.removeRequest(data.getRequestID());
				Log.d("SA", "request times >= 2 ,remove requestdata:" + cmd.getValue());
			}else{	
				data.addRetryTimes();
				long lPendID = 0;
				// File commands are resent through the FileAgent. A refused resend returns false
				// with the count already raised.
				if(mFileAgent.isSupported(cmd)){
					lPendID = mFileAgent.invoke(cmd, data.getParamData());
					if(!ErrorCode.isReturnSuccess(lPendID)){
						return false;
					}else{
						data.addPendingRequest(lPendID, 0);
						ret = true;
					}
				}else{
					Protocols.Mode mode = properties.getMode();
					long nRetryTimes = data.getRetryTimes();
					// The first resend follows the protocol's mode. DEFAULT_MODE tries TCP and, if
					// TCP refuses, counts a second try and uses HTTP at once; HTTP_MODE and
					// TCP_MODE keep their transport. Example: a DEFAULT_MODE command whose TCP
					// resend is refused reaches count 2 on HTTP, so its next failure is reported.
					if(nRetryTimes == 1){
						if(mode == Protocols.Mode.DEFAULT_MODE){
							lPendID = mTcpAgent.invoke(cmd, data.getParamData());
							if(ErrorCode.isReturnSuccess(lPendID)){
								data.addPendingRequest(lPendID, 0);
								return true;
							}
							data.addRetryTimes();
							lPendID = mHttpAgent.invoke(cmd, data.getParamData());
							if(ErrorCode.isReturnSuccess(lPendID)){
								data.addPendingRequest(lPendID, 0);
								return true;
							}
							mRequestMap.removeRequest(data.getRequestID());
							return false;
						}
						if(mode == Protocols.Mode.HTTP_MODE){
							lPendID = mHttpAgent.invoke(cmd, data.getParamData());
							if(ErrorCode.isReturnSuccess(lPendID)){
								data.addPendingRequest(lPendID, 0);
								return true;
							}
							mRequestMap.removeRequest(data.getRequestID());
							return false;
						}
						if(mode == Protocols.Mode.TCP_MODE){
							lPendID = mTcpAgent.invoke(cmd, data.getParamData());
							if(ErrorCode.isReturnSuccess(lPendID)){
								data.addPendingRequest(lPendID, 0);
								return true;
							}
							mRequestMap.removeRequest(data.getRequestID());
							return false;
						}
					}else if (nRetryTimes == 2) {
						if(mode == Protocols.Mode.DEFAULT_MODE){
							lPendID = mHttpAgent.invoke(cmd, data.getParamData());
							if(ErrorCode.isReturnSuccess(lPendID)){
								data.addPendingRequest(lPendID, 0);
								return true;
							}
							mRequestMap.removeRequest(data.getRequestID());
							return false;
						}
						if(mode == Protocols.Mode.HTTP_MODE){
							lPendID = mHttpAgent.invoke(cmd, data.getParamData());
							if(ErrorCode.isReturnSuccess(lPendID)){
								data.addPendingRequest(lPendID, 0);
								return true;
							}
							mRequestMap.removeRequest(data.getRequestID());
							return false;
						}
						if(mode == Protocols.Mode.TCP_MODE){
							lPendID = mTcpAgent.invoke(cmd, data.getParamData());
							if(ErrorCode.isReturnSuccess(lPendID)){
								data.addPendingRequest(lPendID, 0);
								return true;
							}
							mRequestMap.removeRequest(data.getRequestID());
							return false;
						}
					}
					// Reached when the mode matches none of the three. Nothing is resent, and
					// false reports the failure.
					Log.e("SA", "Need retry, delay notify service:" + cmd.getValue() + "-" + mRequestMap.size());
					ret = false;
				}
			}
		}
		return ret;
	}	
	
	private boolean checkRetry(long lID, int nResult, int cmd){
		// Used by the per-command handlers. Returns true when the listener must not be called now:
		// either a resend is in flight, or a success was already reported for this request. A
		// missing entry returns false, so the reply is reported.
		Log.d("SA", "checkretry:" + lID + " result:" + nResult + " cmd:" + cmd);
		
		RequestData data = mRequestMap.findRequest(lID);
		if(data == null){	
			data = mRequestMap.findRequestByKey(lID);
			if(data == null){
				Log.e("SA", "checkretry request not exist!!:" + lID 
						+ "size:" + mRequestMap.size() + "cmd:" + cmd);
				return false;
			}
		}
		
		boolean ret = false;
		// After a first success, later replies from other pending copies are swallowed. A success
		// removes its own pending ID, and the entry goes once none are left.
		if(data.isFinished()){
			if(nResult == 0)
				data.removePendingRequest(lID);
			int nSize = data.pendingSize();
			if(nSize == 0){
				mRequestMap.removeRequest(data.getRequestID());
				Log.e("SA", "all retry finished,remove request for:" + data.getRequestID() 
						+ "size:" + mRequestMap.size());
			}else{
				Log.e("SA", "has pending, wait:" + data.getRequestID() + " size:" + mRequestMap.size());
			}
			ret = true;
		}
		else
		{
			// First success: the entry is marked finished so that duplicates are suppressed, its
			// pending ID is removed, and the entry is dropped if that was the only one. false lets
			// the listener run.
			if(nResult == 0){
				data.setFinished(true);
				data.removePendingRequest(lID);
				int nSize = data.pendingSize();
				if (nSize == 0) {
					mRequestMap.removeRequest(data.getRequestID());
					Log.d("SA", "request succ ,remove requestdata for:" + data.getRequestID() + " size:" + mRequestMap.size());
				} else {
					Log.d("SA", "has pending, wait:" + data.getRequestID() + " size:" + mRequestMap.size());
				}
				removeDeadRequest();
			}else{
				Object param [] = data.getParamData();
				long lPendID = 0;
				boolean bNeedtcp = true;
				// Two resends have been made, so the failure is reported.
				if(data.getRetryTimes() >= 2){
					Log.d("SA", "request times >= 2 ,remove requestdata:" + mRequestMap.size());
					ret = false;
				}else{
					// First failure: try TCP unless the request was recorded with HTTP_MODE. If
					// retryRequest gives -1, count another try and fall back to HTTP unless the
					// mode is TCP_MODE. Example: in DEFAULT_MODE, TCP is refused, so HTTP is used
					// and the count becomes 2; if HTTP is refused too, false reports the failure.
					if( data.getRetryTimes() == 0){
						data.addRetryTimes();
						if(data.getMode() == HTTP_MODE)
							bNeedtcp = false;				
						lPendID = retryRequest(cmd, bNeedtcp, param);
						
						if(lPendID != -1L){
							// The new pending ID is stored with the transport actually used.
							data.addPendingRequest(lPendID, bNeedtcp ? TCP_MODE : HTTP_MODE);
							Log.e("SA", "first retry start..:" + lPendID + " - " + bNeedtcp);
						}else{
							data.addRetryTimes();
							
							bNeedtcp = false;
							if(data.getMode() == TCP_MODE)
								bNeedtcp = true;
							lPendID = retryRequest(cmd, bNeedtcp, param);
							if (lPendID != -1L) {
								data.addPendingRequest(lPendID, bNeedtcp ? TCP_MODE : HTTP_MODE);
								Log.e("SA", "http retry start:" + lPendID);
							} else {
								FileLog.logError("SA-retry 2 times failed, remove requestdata:" + mRequestMap.size());
								ret = false;
								return ret;
							}
						}
					}else{
						// Second failure: resend over HTTP, or over TCP for TCP_MODE requests. If
						// that is refused, the entry is removed and the failure reported.
						data.addRetryTimes();			
						
						bNeedtcp = false;
						if(data.getMode() == TCP_MODE)
							bNeedtcp = true;
	
						lPendID = retryRequest(cmd, bNeedtcp, param);
						if (lPendID != -1L) {
							data.addPendingRequest(lPendID, bNeedtcp ? TCP_MODE : HTTP_MODE);
							Log.e("SA", "retry http start at 1");
						} else {
							mRequestMap.removeRequest(data.getRequestID());
							Log.e("SA", "retry failed at 1, remove requestdata:" + mRequestMap.size());
							ret = false;
							return ret;
						}
					}
					// A resend is in flight, so the caller holds back its result.
					Log.e("SA", "Need retry, delay notify service:" + cmd + "-" + mRequestMap.size());
					ret = true;
				}
			}
		}
		return ret;
	}
	
	// drops at most one request older than 10 minutes per call
	private void removeDeadRequest(){
		// 600000 ms is 10 minutes, counted from the start time set in addRequestMap; resends do
		// not reset it.
		for(RequestData d : mRequestMap.values()){
			if(System.currentTimeMillis() - d.getStartTime() > 600000){
				mRequestMap.removeRequest(d.getRequestID());
				Log.e("SA", "force remove unresponse request:" + d.getRequestID() + "-" + d.getCmd());
				break;
			}
		}
	}

    // Re-sends a request by its command number, over TCP or HTTP
    private long retryRequest(int nCmd, boolean bTcp, Object ...objects) {
        // Rebuilds a send from the recorded arguments by position and type. A cast mismatch throws
        // ClassCastException, so the order each sender records must match these casts. Commands
        // with no case, and CODE_TOKEN, give -1, which checkRetry treats as a refused resend.
        long lRet = -1;
        switch (nCmd) {
            case PacketHelper.CODE_TOKEN:
                break;
            case PacketHelper.CODE_MSG_SEND:
                if(bTcp) {
                    // A long cast on an Object unboxes the recorded Long. The group send records
                    // (group ID, entry).
                    lRet = mTcpAgent.sendMessage((long) objects[0]
                            , (ChatEntry) objects[1]);
                }else{
                    lRet = mHttpAgent.sendMessage((long) objects[0]
                            , (ChatEntry) objects[1]);
                }
                break;
            case PacketHelper.CODE_P2P_MSG_RECV:
                // The order recorded by the P2P getMessages is src, dst, sequence list, time list.
                // reSendMap at element 4 is not resent.
                if(bTcp){
                    lRet = mTcpAgent.getMessages((long) objects[0]
                            , (long) objects[1], (List) objects[2]
                            , (List) objects[3]);
                }else{
                    lRet = mHttpAgent.getMessages((long) objects[0]
                            , (long) objects[1], (List) objects[2]
                            , (List) objects[3]);
                }
                break;
            case PacketHelper.CODE_MSG_MULTI_RECV:
                // The group getMessages records (group, sequences, times, reSendMap), and only the
                // first three are resent.
                if(bTcp) {
                    lRet = mTcpAgent.getMessages((long) objects[0]
                            , (List) objects[1]
                            , (List) objects[2]);
                }else{
                    lRet = mHttpAgent.getMessages((long) objects[0]
                            , (List) objects[1]
                            , (List) objects[2]);
                }
                break;
            case PacketHelper.CODE_MSG_LIST:
                if(bTcp) {
                    lRet = mTcpAgent.getMessageList((long) objects[0], (int) objects[1]
                            , (boolean) objects[2], (boolean) objects[3],(long) objects[4],(long) objects[5]);
                }else{
                    lRet = mHttpAgent.getMessageList((long) objects[0], (int) objects[1]
                            , (boolean) objects[2], (boolean) objects[3],(long) objects[4],(long) objects[5]);
                }
                break;
            case PacketHelper.CODE_GET_GROUP_MEMBERS:
                if(bTcp) {
                    lRet = mTcpAgent.getGroupMembers((Long)objects[0],(Long)objects[1],(Boolean)objects[2]);
                }else{
                    lRet = mHttpAgent.getGroupMembers((Long)objects[0],(Long)objects[1],(Boolean)objects[2]);
                }
                break;
            case PacketHelper.CODE_GET_USER_GROUP_LIST:
                if(bTcp) {
                    lRet = mTcpAgent.getUserGroupsList((Boolean) objects[0]);
                }else{
                    lRet = mHttpAgent.getUserGroupsList((Boolean) objects[0]);
                }
                break;
            case PacketHelper.CODE_P2P_MSG_SEND:
                if(bTcp) {
                    lRet = mTcpAgent.sendMessage((long) objects[0]
                            , (long) objects[1], (ChatEntry) objects[2]);
                }else{
                    lRet = mHttpAgent.sendMessage((long) objects[0]
                            , (long) objects[1], (ChatEntry) objects[2]);
                }
                break;
            case PacketHelper.CODE_P2P_MSG_LIST:
                if(bTcp) {
                    lRet = mTcpAgent.getMessageList((long) objects[0], (long) objects[1]
                            , (int) objects[2], (boolean) objects[3],(long) objects[4],(long) objects[5]);
                }else{
                    lRet = mHttpAgent.getMessageList((long) objects[0], (long) objects[1]
                            , (int) objects[2], (boolean) objects[3],(long) objects[4],(long) objects[5]);
                }
                break;
            case PacketHelper.CODE_GET_FILE:
                if(bTcp) {
                    lRet = mTcpAgent.getFiles((long) objects[0], (String) objects[1]);
                }else{
                    lRet = mHttpAgent.getFiles((long) objects[0], (String) objects[1]);
                }
                break;
            case PacketHelper.CODE_UPDATE_USER_NAME:
                if(bTcp) {
                    lRet = mTcpAgent.updateUserName((Long) objects[0], (String) objects[1]
                            ,(Integer) objects[2],(Integer) objects[3]);
                }else{
                    lRet = mHttpAgent.updateUserName((Long) objects[0], (String) objects[1]
                            ,(Integer) objects[2],(Integer) objects[3]);
                }
                break;
            case PacketHelper.CODE_UPDATE_USER_ICON:
                if(bTcp) {
                    lRet = mTcpAgent.updateUserIcon((Long) objects[0], (String) objects[1]);
                }else{
                    lRet = mHttpAgent.updateUserIcon((Long) objects[0], (String) objects[1]);
                }
                break;
            case PacketHelper.CODE_GET_USER_NAME:
                if(bTcp) {
                    lRet = mTcpAgent.getUserName((List) objects[0]);
                }else{
                    lRet = mHttpAgent.getUserName((List) objects[0]);
                }
                break;
            case PacketHelper.CODE_GET_USER_ICON:
                if(bTcp) {
                    lRet = mTcpAgent.getUserIcon((Long) objects[0]);
                }else{
                    lRet = mHttpAgent.getUserIcon((Long) objects[0]);
                }
                break;
            case PacketHelper.CODE_GET_GROUP_NAME:
                if(bTcp) {
                    lRet = mTcpAgent.getGroupsName((List) objects[0]);
                }else{
                    lRet = mHttpAgent.getGroupsName((List) objects[0]);
                }
                break;
            case PacketHelper.CODE_GET_USER_MESSAGE_UPDATE:
                if(bTcp) {
                    lRet = mTcpAgent.getUserMessageUpdate();
                }else{
                    lRet = mHttpAgent.getUserMessageUpdate();
                }
                break;
            case PacketHelper.CODE_UPDATE_GROUP_NAME:
                if(bTcp) {
                    lRet = mTcpAgent.updateGroupName((Long)objects[0], (String) objects[1]);
                }else{
                    lRet = mHttpAgent.updateGroupName((Long)objects[0], (String) objects[1]);
                }
                break;
            case PacketHelper.CODE_GET_P2P_FILE:
                if(bTcp) {
                    lRet = mTcpAgent.getFiles((long) objects[0], (long) objects[1], (String) objects[2]);
                }else{
                    lRet = mHttpAgent.getFiles((long) objects[0], (long) objects[1], (String) objects[2]);
                }
                break;
            case PacketHelper.CODE_SET_USER_MESSAGE_UPDATE:
                if(bTcp) {
                    lRet = mTcpAgent.setUserMessageUpdate((List) objects[0],(List)objects[1]);
                }else{
                    lRet = mHttpAgent.setUserMessageUpdate((List)objects[0],(List)objects[1]);
                }
                break;
            case PacketHelper.CODE_QUERY_COMMENT_BY_OBJECT:
                if(bTcp) {
                    lRet = mTcpAgent.queryComment((List) objects[0], (int) objects[1], (int) objects[2], (int) objects[3]
                            , (List) objects[4]);
                }else{
                    lRet = mHttpAgent.queryComment((List) objects[0], (int) objects[1], (int) objects[2], (int) objects[3]
                            , (List) objects[4]);
                }
                break;
            case PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_UNIQUE:
                if(bTcp) {
                    lRet = mTcpAgent.queryComment((List) objects[0], (long) objects[1], (String) objects[2], (int) objects[3]
                            , (int) objects[4], (int) objects[5], (List) objects[6]);
                }else{
                    lRet = mHttpAgent.queryComment((List) objects[0], (long) objects[1], (String) objects[2], (int) objects[3]
                            , (int) objects[4], (int) objects[5], (List) objects[6]);
                }
                break;
            case PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_TYPE:
                if(bTcp) {
                    lRet = mTcpAgent.queryComment((long) objects[0], (int) objects[1], (int) objects[2], (int) objects[3]
                            , (int) objects[4], (List) objects[5]);
                }else{
                    lRet = mHttpAgent.queryComment((long) objects[0], (int) objects[1], (int) objects[2], (int) objects[3]
                            , (int) objects[4], (List) objects[5]);
                }
                break;
            case PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_OBJECT:
                // Sent over HTTP whatever bTcp says. The feeling, user search, registration
                // configure and configure-by-version cases below do the same.
                lRet = mHttpAgent.queryComment((List) objects[0], (long) objects[1], (int) objects[2], (int) objects[3]
                        , (int) objects[4], (List) objects[5]);
                break;
			case PacketHelper.CODE_ADD_FRIEND:
				if(bTcp) {
					lRet = mTcpAgent.addFriend((Long)objects[0], (String)objects[1]);
				}else{
					lRet = mHttpAgent.addFriend((Long)objects[0], (String)objects[1]);
				}
				break;
			case PacketHelper.CODE_AGREE_FRIEND:
				if(bTcp) {
					lRet = mTcpAgent.agreeFriend((Long)objects[0], (String)objects[1]);
				}else{
					lRet = mHttpAgent.agreeFriend((Long)objects[0], (String)objects[1]);
				}
				break;
			case PacketHelper.CODE_DELETE_FRIEND:
				if(bTcp) {
					lRet = mTcpAgent.deleteFriend((Long)objects[0]);
				}else{
					lRet = mHttpAgent.deleteFriend((Long)objects[0]);
				}
				break;
			case PacketHelper.CODE_QUERY_FRIEND:
				if(bTcp) {
					lRet = mTcpAgent.queryFriend((Long) objects[0], (Long) objects[1]);
				}else{
					lRet = mHttpAgent.queryFriend((Long) objects[0], (Long) objects[1]);
				}
				break;
			case PacketHelper.CODE_ADD_CONFIGURE:
				if(bTcp) {
					lRet = mTcpAgent.addConfigure((String) objects[0], (String) objects[1]);
				}else{
					lRet = mHttpAgent.addConfigure((String) objects[0], (String) objects[1]);
				}
				break;
			case PacketHelper.CODE_UPDATE_CONFIGURE:
				if(bTcp) {
					lRet = mTcpAgent.updateConfigure((String) objects[0], (String) objects[1], (Long)objects[2]);
				}else{
					lRet = mHttpAgent.updateConfigure((String) objects[0], (String) objects[1], (Long)objects[2]);
				}
				break;
			case PacketHelper.CODE_QUERY_CONFIGURE:
				if(bTcp) {
					lRet = mTcpAgent.queryConfigure((String) objects[0]);
				}else{
					lRet = mHttpAgent.queryConfigure((String) objects[0]);
				}
				break;
			case PacketHelper.CODE_QUERY_FEELING_BY_DOCTOR:
				lRet = mHttpAgent.queryFeeling((Long) objects[0], (Long) objects[1], (Long)objects[2]);
				break;
			case PacketHelper.CODE_SEARCH_USER:
				lRet = mHttpAgent.searchUser((String) objects[0], (Integer) objects[1]);
				break;
            case PacketHelper.CODE_JOIN_GROUP_VERIFY:
                if(bTcp) {
                    lRet = mTcpAgent.joinGroupVerify((Long) objects[0], (Long) objects[1]);
                }else{
                    lRet = mHttpAgent.joinGroupVerify((Long) objects[0], (Long) objects[1]);
                }
                break;
            case PacketHelper.CODE_QUERY_REGISTRATION_CONFIGURE:
                lRet = mHttpAgent.queryRegistrationConfigure((Long)objects[0]);
                break;
            case PacketHelper.CODE_SUBMIT_JOIN_GROUP_VERIFY:
                if(bTcp) {
                    lRet = mTcpAgent.submitJoinGroupVerify((Long) objects[0], (Long) objects[1], (String) objects[2]);
                }else{
                    lRet = mHttpAgent.submitJoinGroupVerify((Long) objects[0], (Long) objects[1], (String) objects[2]);
                }
                break;
            case PacketHelper.CODE_DISPOSE_JOIN_GROUP_REQUEST:
                if(bTcp) {
                    lRet = mTcpAgent.disposeJoinGroupRequest((Long) objects[0], (Integer) objects[1], (String) objects[2]);
                }else{
                    lRet = mHttpAgent.disposeJoinGroupRequest((Long) objects[0], (Integer) objects[1], (String) objects[2]);
                }
                break;
            case PacketHelper.CODE_QUERY_JOIN_GROUP_REQUEST:
                if(bTcp) {
                    lRet = mTcpAgent.queryJoinGroupRequest((List) objects[0]);
                }else{
                    lRet = mHttpAgent.queryJoinGroupRequest((List) objects[0]);
                }
                break;
            case PacketHelper.CODE_QUERY_CONFIGURE_BY_VERSION:
                lRet = mHttpAgent.queryConfigure((String) objects[0],(long)objects[1]);
                break;
            case PacketHelper.CODE_UPDATE_USER_GROUP_NAME:
                if(bTcp) {
                    lRet = mTcpAgent.updateUserGroupName((Long) objects[0], (Long) objects[1], (String) objects[2]);
                }else{
                    lRet = mHttpAgent.updateUserGroupName((Long) objects[0], (Long) objects[1], (String) objects[2]);
                }
                break;
			case PacketHelper.CODE_CHECK_GROUP_MEMBER_INFO_UPDATE:
				if(bTcp) {
					lRet = mTcpAgent.checkGroupMemberInfoUpdate((Long) objects[0], (Long) objects[1]);
				}else{
					lRet = mHttpAgent.checkGroupMemberInfoUpdate((Long) objects[0], (Long) objects[1]);
				}
				break;
			case PacketHelper.CODE_GET_GROUP_MEMBER_INFO:
				if(bTcp) {
					lRet = mTcpAgent.getGroupMemberInfo((Long) objects[0], (List) objects[1]);
				}else{
					lRet = mHttpAgent.getGroupMemberInfo((Long) objects[0], (List) objects[1]);
				}
				break;
            default:
                lRet = -1;
                break;
        }
        return lRet;
    }
	//
	//--------------------------------------------------------------------------
	// General operations
	//--------------------------------------------------------------------------
	private String getBase64RawDataMd5(String strBase64) {
		// Returns the MD5 of the decoded bytes through CommonMethod.getMD5, or "" for null or
		// empty input. Invalid Base64 throws IllegalArgumentException to the caller.
		byte[] byRawData;
		String strMd5 = "";

		if(strBase64 != null && !strBase64.equals("")) {
			byRawData = Base64.decode(strBase64, Base64.DEFAULT);
			strMd5 = CommonMethod.getMD5(byRawData);
		}

		return strMd5;
	}
	private String saveToFile(String strBase64, String strFileName) {
		// Decodes Base64 and writes it to a file, returning only the file's name. A bare name is
		// placed in TEMP_STORAGE_PATH; a name with a separator is used as given. Example: "ab.jpg"
		// writes TEMP_STORAGE_PATH + "ab.jpg" and returns "ab.jpg"; "/x/ab.jpg" writes there and
		// returns "ab.jpg".
		byte[] byRawData;
		String strRealFileName = "";

		if(strBase64 != null && !strBase64.equals("")) {
			byRawData = Base64.decode(strBase64, Base64.DEFAULT);

			int nRet = -1;
			nRet = strFileName.lastIndexOf(File.separator);
			if (nRet < 0) {
				strRealFileName = strFileName;
				strFileName = Constant.TEMP_STORAGE_PATH + strFileName;
			} else {
				strRealFileName = strFileName.substring(nRet + 1, strFileName.length());
			}

			// The temp folder is created in every case, even when the target path lies elsewhere.
			File fileDir = new File(Constant.TEMP_STORAGE_PATH);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}

			File file = new File(strFileName);
			// An existing file is left as it is, and its name is still returned, so fetching the
			// same MD5 again does not rewrite it.
			if (!file.exists()) {
				try {
					OutputStream ops = new FileOutputStream(file);
					try {
						ops.write(byRawData);
					} finally {
						ops.close();
					}
				} catch (Exception e) {
					Log.e(TAG, "saveTofile exception!!");
					// A failed write returns "", which onCmdGetFile treats as no new file.
					strRealFileName = "";
				}
			}
		}

		return strRealFileName;
	}

	//--------------------------------------------------------------------------
	// Inner class (Request data)
	//--------------------------------------------------------------------------
	public class RequestData extends RequestDataBase {
		/**
		 * Maps every ID the request is waiting on, the first one and each resend's, to the
		 * transport mode it was sent with. Every access locks the map.
		 */
		private Map< Long , Integer > mMapPending = new HashMap< Long , Integer >();
		private int mRequestCmd;
		private int mRequestMode;
		private long mRequestID;
		private Object[] mParamObject;
		private long mStartTime;
		/**
		 * Counts resends. Both checkRetry forms stop resending once it reaches two.
		 */
		private long mRetryTimes = 0;
		/**
		 * Set on the first successful reply, so that later replies to the same request are
		 * swallowed.
		 */
		private boolean mFinished = false;
        /**
         * Set only by the Command form of addRequestMap; the int form sets mRequestCmd instead.
         */
        private Command mCommand;
		@Override
		public int compareTo(RequestDataBase obj) {
			if(obj instanceof RequestData) {
				RequestData data = (RequestData) obj;
				long lRet = 0;
				if(lRet > 0){
					return 1;
				}else if(lRet == 0) {
					return 0;
				}else{
					return -1;
				}
			}
			return 0;
		}

		@Override
		public boolean isExist(long lKey){
			// True when lKey is one of the pending IDs, whether the first or a resend's.
			Integer iMode;
			synchronized (mMapPending) {
				iMode = mMapPending.get(lKey);
			}
			return iMode != null ? true : false;
		}

		public void addPendingRequest(long lID, int nMode) {
			// Adding an ID that is already pending overwrites its mode.
			synchronized (mMapPending) {
				mMapPending.put(lID, nMode);
			}
		}

		public void addPendingRequest(long lID) {
			synchronized (mMapPending) {
				mMapPending.put(lID, 0);
			}
		}

		public void removePendingRequest(long lID) {
			synchronized (mMapPending) {
				mMapPending.remove(lID);
			}
		}

		public int pendingSize() {
			// checkRetry(int) drops the entry when this reaches zero after a success.
			synchronized (mMapPending) {
				return mMapPending.size();
			}
		}

		public void setFinished(boolean bFinish){
			mFinished = bFinish;
		}

		public boolean isFinished() {
			return mFinished;
		}

		public void setStartTime(long lStart){
			mStartTime = lStart;
		}

		public long getStartTime(){
			return mStartTime;
		}

		/**
		 * Incremented once per resend attempt, including attempts the agent refused.
		 */
		public void addRetryTimes(){
			mRetryTimes++;
		}

		public long getRetryTimes(){
			return mRetryTimes;
		}

		public void setRequestID(long lID){
			mRequestID = lID;
		}

		public long getRequestID(){
			return mRequestID;
		}

		public void setParamData(Object... objects){
			mParamObject = objects;
		}

		public Object[] getParamData(){
			return mParamObject;
		}

		public void setCmd(int nCmd){
			mRequestCmd = nCmd;
		}

        public void setCommand(Command cmd){mCommand = cmd;}

        public Command getCommand(){return mCommand;}

		public int getCmd(){
			return mRequestCmd;
		}

		public void setMode(int nMode){
			mRequestMode = nMode;
		}

		public int getMode(){
			return mRequestMode;
		}
	}

}
