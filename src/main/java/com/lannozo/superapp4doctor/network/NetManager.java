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

/**
 * 网络通讯管理类
 * 根据工作模式决定使用TcpAgent或HttpAgent收发，文件相关协议使用FileAgent
 */
public class NetManager implements HttpAgent.OnHttpAgentListener, TcpAgent.OnTcpAgentListener,
        BaseAgent.OnAgentListener, NetStateReceiver.OnNetStateListener {
    /**
     * Tag follows the runtime class name, so subclasses log under their own name.
     */
    private final String TAG = getClass().getSimpleName();

    public static final long RET_FAIL = -1;

    /**
     * Any mode other than HTTP_MODE, DEFAULT_MODE included, sends the group and friend requests
     * through TcpAgent.
     */
    public static final int HTTP_MODE = 2;		// START USE HTTPAGENT
    public static final int TCP_MODE = 1;		// START USE TCPAGENT
    /**
     * Stored as is by setWorkMode, which then reports no ready state for it.
     */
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
     * Set only by init and cleared by unInit; guarded by the instance lock in both.
     */
    private boolean mInit;

    private TcpAgent mTcpAgent = null;
    private HttpAgent mHttpAgent = null;
    private Context mContext = null;
    private NetManagerResponseHandler mResponseListener;
    private NetManagerNotifyHandler mNotifyListener;
    private int mMode;
    private long mUin = 0;
    private String mKey = null;
    private int mAesType = 0;

	private FileAgent mFileAgent = null;
    private HandlerThread mWorkThread;
    private RequestMap<RequestData> mRequestMap = null;
    private Handler mHandler;
    private NetStateReceiver mNetStateReceiver;
    /**
     * Keeps the connectivity receiver registered at most once, even across repeated init calls.
     */
    private boolean mInitNetState = false;
    private boolean mNetworkOK;

	/** 初始化工作线程 */
	public boolean init(final Context context, final int nMode) {
		synchronized (this) {
			if (mInit) {
				return true;
			}
			
			ProtocolSet.instance().init();
            PacketHelper2.instance().init();

			// Init variable.
			mRequestMap = new RequestMap<RequestData>();
			mContext = context;
			mWorkThread = new HandlerThread("NetManager");
            mWorkThread.start();
            
            // Polls isAlive every 50 ms and gives up after about 20 tries (roughly one second). An
            // interrupt only logs and falls through to creating the handler.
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

            // All agents share this one handler, so their callbacks and the posted tasks below run
            // in order on the "NetManager" thread.
            mHandler = new Handler(mWorkThread.getLooper());
			mInit = initHttpAgent(mHandler);
			// Each agent's init is called before the && so that a failure in an earlier agent
			// still lets the later ones initialize.
			mInit = initTcpAgent(mHandler, mContext) && mInit;
            mInit = initFileAgent(mHandler) && mInit;
            registNetStateReceiver(mContext);

            // Snapshot of connectivity at init time; later changes arrive through the registered
            // receiver.
            mNetworkOK = isNetworkOK();
            // The mode is applied on the work thread, so requests issued right after init may
            // still see the previous mMode.
            mHandler.post(new Runnable() {
					@Override
					public void run() {
						setWorkMode(nMode);
					}
				});
            // Posted after the setWorkMode task, so the -3 state always follows any ready state
            // reported there.
            if (!mNetworkOK) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mResponseListener.onStateReady(-3);
                    }
                });
            }

			// A partly failed init is rolled back and reports false.
			if (!mInit) {
				unInit();
			}
		}
		return mInit;
	}
	
	public void unInit() {
		synchronized (this) {
			// Clearing the handler makes postTask return false afterwards; the work thread's
			// looper is stopped before the agents are released.
			mInit = false;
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
				mRequestMap.clearRequest();
			}
		}
	}
	
	/**
	 * In HTTP mode the listener is told ready at once; in TCP mode only when TcpAgent is already
	 * ready, and the agent is then told the current network state either way.
	 */
	public void setWorkMode(int nMode) {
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
	
	/**
	 * True only when lUin matches the value last given to setKeyPair and TcpAgent is ready,
	 * whatever the current mode.
	 */
	public boolean isAccountReady(long lUin) {
		return lUin == mUin && mTcpAgent.isStateReady();
	}

	/**
	 * Only requests made through HttpAgent can be cancelled here; returns false when there is
	 * none.
	 */
	public boolean cancelRequest(long lID) {
		boolean bRet = false;
		if (mHttpAgent != null) {
			bRet = mHttpAgent.cancelRequest(lID);
		}
		return bRet;
	}

	/** 设置key */
    public void setKeyPair(long lUin, String strKey, int nAesType, String strToken) {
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

        PacketHelper2.instance().setKeyPair(lUin, strKey, nAesType);
    }

    /**
     * 初始化HttpAgent
     */
    private boolean initHttpAgent(Handler handler) {
        // Replaces any previous agent after uninitializing it. Listeners are attached before init
        // so callbacks raised during init reach this manager.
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
        // Same replace-then-init rule as initHttpAgent.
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
        // Same replace-then-init rule as initHttpAgent; FileAgent has no protocol-specific
        // listener.
        if (mFileAgent != null) {
            mFileAgent.uninit();
            mFileAgent = null;
        }
        mFileAgent = new FileAgent();
        mFileAgent.setAgentListener(this);
        return mFileAgent.init(handler);
    }

    /**
     * Listens for ConnectivityManager.CONNECTIVITY_ACTION broadcasts and reports them through
     * OnNetStateListener.
     */
    private void registNetStateReceiver(Context context) {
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
        if (mNetStateReceiver != null) {
            // The field is cleared so a second call does not unregister twice.
            context.unregisterReceiver(mNetStateReceiver);
            mNetStateReceiver = null;
        }
    }

    /**
     * Valid only between a successful init and unInit, while mHandler is set.
     */
    public Looper getDefaultLooper() {
        return mHandler.getLooper();
    }

    /**
     * Returns false when the manager is not initialized.
     */
    public boolean postTask(Runnable r) {
        return mHandler != null ? mHandler.post(r) : false;
    }

    public RequestHandle httpGet(String strUrl, RequestParams params,
            ResponseHandlerInterface handler) {
        // Returns null when no HttpAgent exists.
        return mHttpAgent != null ? mHttpAgent.getRequest(mContext, strUrl, params, handler) : null;
    }

	public RequestHandle httpPost(String strUrl, RequestParams params,
            ResponseHandlerInterface handler) {
        return mHttpAgent != null ? mHttpAgent.postRequest(strUrl, params, handler) : null;
    }

    /**
     * Runs only when checkEnvironment returns 0. FileAgent is asked first, then TcpAgent, then
     * HttpAgent, so the first agent supporting cmd wins regardless of mMode. Only successful ids
     * are recorded in the request map.
     */
    public long invoke(Command cmd, Object...objects) {
        long nRet = checkEnvironment();
        if (nRet == 0L) {
            if (mFileAgent.isSupported(cmd)) {
                nRet = mFileAgent.invoke(cmd, objects);
                if (ErrorCode.isReturnSuccess(nRet)) {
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
                nRet = RET_FAIL;
            }
        }
        return nRet;
    }

    /**
     * 检查群成员信息更新
     */
	public long checkGroupMemberInfoUpdate(long lGroupID, long lTimeStamp) {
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
            addRequestMap(nResult, 84, 0,
                    lGroupID, lTimeStamp);
            DataReport.requestStart(nResult, 84, "g_s_g_c");
        }
        return nResult;
	}
	
	
	public long getGroupMemberInfo(long lGroupID, List<Long> listUins) {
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
            addRequestMap(nResult, 85, 0,
                    lGroupID, listUins);
            DataReport.requestStart(nResult, 85, "g_s_g_i");
        }
        return nResult;
	}
	
	/**
	 * Always goes through HttpAgent, whatever mMode is. The same holds for the feeling, configure
	 * and comment methods.
	 */
	public long queryRegistrationConfigure(long lDoctorUin) {
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mHttpAgent != null) {
				nResult = mHttpAgent.queryRegistrationConfigure(lDoctorUin);
			}
			addRequestMap(nResult, 78, 2, lDoctorUin);
			DataReport.requestStart(nResult, 78, "b_j_c_q");
		}
		return nResult;
	}
	
	public long updateUserGroupName(long lGroupID, long lUin, String strName) {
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
            addRequestMap(nResult, 83, 0,
                    lGroupID, lUin, strName);
            DataReport.requestStart(nResult, 83, "g_s_c_n");
        }
        return nResult;
	}
	
	public long queryJoinGroupRequest(List<Long> listObjectID) {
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
            addRequestMap(nResult, 81, 0, listObjectID);
            DataReport.requestStart(nResult, 81, "b_g_o_q");
        }
        return nResult;
	}
	
	public long joinGroupVerify(long lGroupID, long lObjectID) {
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
            addRequestMap(nResult, 77, 0,
                    lGroupID, lObjectID);
            DataReport.requestStart(nResult, 77, "g_o_j_r");
        }
        return nResult;
	}
	
	public long submitJoinGroupVerify(long lGroupID, long lUin, String strText) {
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
			addRequestMap(nResult, 79, 0, lGroupID, lUin, strText);
			DataReport.requestStart(nResult, 79, "b_g_r_s");
		}
		return nResult;
	}

	public long disposeJoinGroupRequest(long lObjectID, int nStatus, String strText) {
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
			addRequestMap(nResult, 80, 0,
					lObjectID, nStatus, strText);
			DataReport.requestStart(nResult, 80, "b_g_o_o");
		}
		return nResult;
	}
	
	public long queryFeeling(long lDoctorUin, long lBeginTime, long lEndTime) {
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mHttpAgent != null) {
				nResult = mHttpAgent.queryFeeling(lDoctorUin, lBeginTime, lEndTime);
			}
			addRequestMap(nResult, 74, 2, lDoctorUin, lBeginTime, lEndTime);
			DataReport.requestStart(nResult, 74, "b_j_f_d_u");
		}
		return nResult;
	}

	public long addConfigure(final String strKey, final String strData) {
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mHttpAgent != null) {
				nResult = mHttpAgent.addConfigure(strKey, strData);
			}
			addRequestMap(nResult, 68, 2, strKey, strData);
			DataReport.requestStart(nResult, 68, "b_c_y_a");
		}
		return nResult;
	}

	/** 查询配置 */
	public long queryConfigure(final String strKey) {
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mHttpAgent != null) {
				nResult = mHttpAgent.queryConfigure(strKey);
			}
			addRequestMap(nResult, 70, 2, strKey);
			DataReport.requestStart(nResult, 70, "b_c_y_g");
		}
		return nResult;
	}

	/** 查询指定版本的配置 */
	public long queryConfigure(final String strKey, final long lVersion) {
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mHttpAgent != null) {
				nResult = mHttpAgent.queryConfigure(strKey, lVersion);
			}
			addRequestMap(nResult, 82, 2, strKey, lVersion);
			DataReport.requestStart(nResult, 82, "b_c_y_g_h");
		}
		return nResult;
	}

	public long updateConfigure(final String strKey, final String strData, final long lVersion) {
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mHttpAgent != null) {
				nResult = mHttpAgent.updateConfigure(strKey, strData, lVersion);
			}
			addRequestMap(nResult, 69, 2,
					strKey, strData, lVersion);
			DataReport.requestStart(nResult, 69, "b_c_y_s");
		}
		return nResult;
	}

	/** 请求添加好友 */
	public long addFriend(long lFriendUin, String strText) {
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
            addRequestMap(nResult, 64, 0, lFriendUin, strText);
            DataReport.requestStart(nResult, 64, "f_o_a_r");
        }
        return nResult;
	}

	/** 同意添加好友 */
	public long agreeFriend(long lFriendUin, String strToken) {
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
            addRequestMap(nResult, 65, 0, lFriendUin, strToken);
            DataReport.requestStart(nResult, 65, "f_o_a");
        }
        return nResult;
	}

	/** 删除好友 */
	public long deleteFriend(long lFriendUin) {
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
			addRequestMap(nResult, 66, 0, lFriendUin);
			DataReport.requestStart(nResult, 66, "f_o_d");
		}
		return nResult;
	}

	/** 查询好友 */
	public long queryFriend(long lFriendUin, long lTimeStamp) {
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
			addRequestMap(nResult, 67, 0, lFriendUin, lTimeStamp);
			DataReport.requestStart(nResult, 67, "f_o_q");
		}
		return nResult;
	}

	public long addComment(Comment comment) {
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mHttpAgent != null) {
				nResult = mHttpAgent.addComment(comment);
			}
			
			addRequestMap(nResult, 58, 2, comment);
			DataReport.requestStart(nResult, 58, "b_c_c_a");
		}
		return nResult;
	}

	public long updateComment(Comment comment) {
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mHttpAgent != null) {
				nResult = mHttpAgent.updateComment(comment);
			}
			
			addRequestMap(nResult, 59, 2, comment);
			DataReport.requestStart(nResult, 59, "b_c_c_c");
		}
		return nResult;
	}

	public long queryComment(List<String> listObjects, long lPublisher, int nBegin,
							 int nMaxNum, int nSortType, List<Integer> listStatus) {
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mHttpAgent != null) {
				nResult = mHttpAgent.queryComment(listObjects, lPublisher, nBegin, nMaxNum, nSortType, listStatus);
			}

			// Arguments are recorded in a different order from the method signature; keep this
			// order in step with whatever reads the entry.
			addRequestMap(nResult, 63, 2,
					lPublisher, nSortType, nBegin, nMaxNum, listObjects, listStatus);
			DataReport.requestStart(nResult, 63, "b_c_c_g_b_p_o");
		}
		return nResult;
	}

	public long queryComment(List<String> listObjects, int nBegin, int nMaxNum, int nSortType, List<Integer> listStatus) {
		long nResult = checkEnvironment();
		if (nResult == 0L) {
			if (mHttpAgent != null) {
				nResult = mHttpAgent.queryComment(listObjects, nBegin, nMaxNum, nSortType, listStatus);
			}

			// Recorded with listObjects first, unlike the publisher variant above.
			addRequestMap(nResult, 60, 2,
					listObjects, nSortType, nBegin, nMaxNum, listStatus);
			DataReport.requestStart(nResult, 60, "b_c_c_g_b_o");
		}
		return nResult;
	}

}
