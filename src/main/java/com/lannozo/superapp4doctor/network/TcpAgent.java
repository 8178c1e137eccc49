/*
 * Runs a request/response client over two persistent TCP sockets, each managed by a SocketAdapter:
 * one tagged as notify and one as message, with every request except heartbeats written to the
 * message socket. Each request takes a session ID from a RequestMap, is framed into a text packet
 * and sent, then is recorded with a timeout Runnable posted on the shared Handler. A reply on the
 * message socket with the same session ID removes that entry, cancels the timeout and reaches
 * either the OnTcpAgentListener or fireEventOnInvoke; an expired timeout reports result -2
 * instead. Heartbeats run on an exact wakeup alarm that broadcasts ACTION_HEARTBEAT to a receiver,
 * which sends a heartbeat and re-arms the alarm; adapter ready and not-ready callbacks start or
 * stop that chain and hold a short wake lock while a socket is down. init must run before any
 * request or setKeyPair, and heartbeats go out only after setKeyPair has stored a key.
 */
package com.lannozo.superapp4doctor.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.Comment;
import com.lannozo.superapp4doctor.data.LastSequenceInfo;
import com.lannozo.superapp4doctor.data.UpdateTimeStamp;
import com.lannozo.superapp4doctor.data.UserAddress;
import com.lannozo.superapp4doctor.data.UserCompany;
import com.lannozo.superapp4doctor.data.UserInfo;

import java.util.List;

import org.json.JSONObject;

/**
 * Shared state is guarded by this object's monitor: init, uninit, invoke, sendRequest,
 * networkChanged, the adapter-state handlers and reply delivery all synchronize on this. The typed
 * request methods read mInit and mRequestMap without the lock and only take it inside sendRequest
 * and addTimeoutCheck.
 */
public class TcpAgent extends BaseAgent implements SocketAdapter.OnSocketAdapterListener {

    /**
     * The two IDs are given to the adapters in init and come back in onReceivePacket and
     * onAdapterReady; they are the only way those callbacks tell the two sockets apart.
     */
    private final int ADAPTER_ID_NOTIFY = 100;
    private final int ADAPTER_ID_MESSAGE = 101;
    /**
     * Both sockets use the same host and differ only by port: notify on 8080, message on 8888.
     */
    private final String TCP_NOTiFIY_IP = "tcp.example";
    private final String TCP_MESSAGE_IP = "tcp.example";
    private final int TCP_NOTIFY_PORT = 8080;
    private final int TCP_MESSAGE_PORT = 8888;
    private final int TCP_CONNECT_TIMEOUT = 3;
    /**
     * Selectors for heartBeat(int): BOTH writes one packet to each ready adapter, while NOTIFY and
     * MESSAGE each target a single socket and are used for the first heartbeat after that socket
     * comes up.
     */
    private final int HEARTBEAT_NOTIFY = 1;
    private final int HEARTBEAT_MESSAGE = 2;
    private final int HEARTBEAT_BOTH = 0;
    /**
     * Request timeouts in milliseconds. 20 000 applies to ordinary requests and 120 000 to group
     * and peer message sends; both addTimeoutCheck overloads choose between them.
     */
    public final int REQUEST_TIMEOUT = 20 * 1000;
    public final int REQUEST_SEND_MSG_TIMEOUT = 120 * 1000;
    /**
     * 1 * 60 * 1000 * 3 = 180 000 ms, passed to both adapters in init; the heartbeat interval in
     * mHeartInterval, 160 000 ms, is 20 000 ms shorter.
     */
    public final int TCP_ALIVE_TIMEOUT = 1 * 60 * 1000 * 3;
    /**
     * The alarm's PendingIntent and the receiver registered in init both use this action string;
     * if the two differ, the receiver never sees the alarm and heartbeats stop.
     */
    public static final String ACTION_HEARTBEAT = "com.lannozo.superapp4doctor.heartbeat_alarm";
    /**
     * Bookkeeping for one pending request, stored in mRequestMap under its session ID. invoke sets
     * only the Command and the typed methods set only the int code, so the other stays null or 0.
     * The two sendMessage methods also keep the local message ID in the param JSON. The timeout
     * Runnable is kept so that a reply or uninit can take it off the Handler.
     */
    class RequestData {
        Runnable mTimeOutRunnable;
        JSONObject mRequest;
        private int mCmd;
        private Command mCommand;
        public void setCmd(int nCmd) {
            mCmd = nCmd;
        }

        public int getCmd() {
            return mCmd;
        }

        public void setCommand(Command cmd) {
            mCommand = cmd;
        }

        public Command getCommand() {
            return mCommand;
        }

        public void setParam(JSONObject param) {
            mRequest = param;
        }

        public JSONObject getParam() {
            return mRequest;
        }

        /**
         * Set before the entry goes into the map; reply handling and uninit pass this Runnable to
         * Handler.removeCallbacks.
         */
        public void setTimeoutRunable(Runnable runnable) {
            mTimeOutRunnable = runnable;
        }

        public Runnable getTimeOutRunnable() {
            return mTimeOutRunnable;
        }
    }

    /**
     * Receives results for the typed requests and for raw replies. nResult is 0 for a delivered
     * reply and -2 when a typed request's timeout fires first; it is 0 or -1, with session ID 0
     * and CODE_STATE_READY, when the message socket comes up or goes down. data is null for
     * timeouts and state events. Timeouts of invoke requests are reported through
     * fireEventOnInvoke instead.
     */
    public static interface OnTcpAgentListener {
        void onTcpResult(long nSessionID, int nResult, int nCmd, JSONObject data);
    }

    private OnTcpAgentListener mResponseListener;
    private SocketAdapter mNotifyAdapter;
    private SocketAdapter mMessageAdapter;
    /**
     * Supplied to init and shared with both adapters. Every request timeout and the wake-lock
     * release timer is posted here, so they run on its thread without this object's lock.
     */
    private Handler mHandler;
    private Context mContext;
    private AlarmManager mAlarmManager;
    /**
     * Built lazily by setHeartBeatTimer and dropped by removeHeartBeatTimer. While it exists it is
     * reused, so re-arming replaces the single pending alarm instead of adding another.
     */
    private PendingIntent mHeartPendingIntent;

    /**
     * Heartbeat sequence counter, pre-incremented for each heartbeat packet built, so the first
     * one carries 1. Nothing resets it, uninit included.
     */
    private long mSeqID = 0;
    /**
     * Delay from arming the alarm to the next heartbeat broadcast: 160 * 1000 = 160 000 ms.
     */
    private int mHeartInterval = 160 * 1000;
    /**
     * Set by setKeyPair once a non-empty key for a non-zero uin arrives, and cleared by uninit.
     * heartBeat refuses to send while it is false.
     */
    private boolean mKeyValild = false;
    private PacketHelper mPacketHelper = null;
    /**
     * Set at the end of init and cleared by uninit. Every typed request method returns -1 while it
     * is false; invoke checks only mRequestMap.
     */
    private boolean mInit = false;
    /**
     * Pending requests keyed by session ID; the map also issues the session IDs. It is null before
     * init and after uninit, and the request senders return -1 in that state.
     */
    private RequestMap<RequestData> mRequestMap = null;

    public void setTcpAgentListener(OnTcpAgentListener listener) {
        mResponseListener = listener;
    }

    /**
     * Builds the packet helper, the request map and any missing adapter, registers this object as
     * each adapter's listener, and marks the agent initialized. The result is true only when both
     * adapters were created in this call and both init calls succeeded. The message adapter's init
     * runs before "&& bRet", so it still starts when the notify init failed. A repeat call that
     * finds both adapters present returns false, yet still replaces mPacketHelper and mRequestMap.
     */
    public boolean init(Handler handler, Context context) {
        synchronized (this) {
            // mContext is kept after init returns, because the receiver, wake-lock and alarm
            // helpers all use it.
            mContext = context;
            // Skipped when a receiver already exists, so calling init again does not register a
            // second one.
            regiestHearBeatReceiver(mContext);
            boolean bRet = false;
            mPacketHelper = new PacketHelper();
            mRequestMap = new RequestMap<RequestData>();
            if (mRequestMap != null) {
                mRequestMap.init();
            }
            mHandler = handler;
            if (mNotifyAdapter == null) {
                mNotifyAdapter = new SocketAdapter();
                mNotifyAdapter.setSocketAdapterListener(this);
                bRet = mNotifyAdapter.init(ADAPTER_ID_NOTIFY, TCP_NOTiFIY_IP,
                        TCP_NOTIFY_PORT, TCP_CONNECT_TIMEOUT,
                        TCP_ALIVE_TIMEOUT, mHandler);
            }
            if (mMessageAdapter == null) {
                mMessageAdapter = new SocketAdapter();
                mMessageAdapter.setSocketAdapterListener(this);
                bRet = mMessageAdapter.init(ADAPTER_ID_MESSAGE, TCP_MESSAGE_IP,
                        TCP_MESSAGE_PORT, TCP_CONNECT_TIMEOUT, TCP_ALIVE_TIMEOUT, mHandler)
                        && bRet;
            }
            mPacketHelper.init(PacketHelper.TCP_MODE);
            mInit = true;
            FileLog.log("TcpAgent init:" + bRet);
            return bRet;
        }
    }

    /**
     * Reverses init: stops heartbeat broadcasts reaching this object, cancels every pending
     * timeout, releases the map and both adapters, and forgets the listener and the key.
     * Afterwards every request method returns -1 until init runs again.
     */
    public void uninit() {
        synchronized (this) {
            unregistHeartBeatReceiver();
            if (mRequestMap != null) {
                List<RequestData> listData = mRequestMap.values();
                if (listData != null) {
                    // Each pending entry's timeout is removed so that none fires after shutdown.
                    // The entries are not reported anywhere, so callers get no result for requests
                    // that were still in flight.
                    for (RequestData rd : listData) {
                        mHandler.removeCallbacks(rd.getTimeOutRunnable());
                    }
                }
                mRequestMap.uninit();
                mRequestMap = null;
            }
            if (mNotifyAdapter != null) {
                mNotifyAdapter.uninit();
                mNotifyAdapter = null;
            }
            if (mMessageAdapter != null) {
                mMessageAdapter.uninit();
                mMessageAdapter = null;
            }
            mResponseListener = null;
            mKeyValild = false;
            mInit = false;
        }
        FileLog.log("uninit end");
    }

    /**
     * Reflects only the message socket, which carries the requests; the notify socket's state does
     * not affect the answer.
     */
    public boolean isStateReady() {
        synchronized (this) {
            final boolean bReady = (mMessageAdapter == null) ? false
                    : mMessageAdapter.isReady();
            return bReady;
        }
    }

    /**
     * Registers a receiver for ACTION_HEARTBEAT. Each broadcast heartbeats both sockets and
     * re-arms the one-shot alarm only when at least one packet went out. The chain therefore stops
     * by itself when no socket is ready or no key is set, and setHeartBeatTimer in the
     * adapter-ready handlers starts it again.
     */
    private void regiestHearBeatReceiver(Context context) {
        if(context != null && mHeartBeatReceiver == null) {
            mHeartBeatReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if(intent.getAction().equals(ACTION_HEARTBEAT)) {
                        if(TcpAgent.this.heartBeat()) {
                            // Re-arms with the init context, not the broadcast's context, so the
                            // cached PendingIntent keeps the same owner.
                            setHeartBeatTimer(mContext);
                        }
                    }
                    Log.d("SA", "heartbeat alarm timer --");
                }};

                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_HEARTBEAT);
                context.registerReceiver(mHeartBeatReceiver, filter);
        }
    }

    /**
     * Needs mContext from init. Clearing the field lets a later init register a new receiver.
     */
    private void unregistHeartBeatReceiver() {
        if(mContext != null && mHeartBeatReceiver != null) {
            mContext.unregisterReceiver(mHeartBeatReceiver);
            mHeartBeatReceiver = null;
        }
    }

    /**
     * Holds a partial wake lock so the CPU keeps running while a socket is down. Any lock already
     * held is released first, so the agent owns at most one. When lTimeSpan > 0, a Runnable on
     * mHandler releases the lock after that many milliseconds, for example 10 000 from
     * onAdapterReady; with no handler the lock is released at once rather than left without a
     * timer. lTimeSpan <= 0 keeps the lock until releaseWakeLock runs.
     */
    private void acquireWakeLock(long lTimeSpan) {
        FileLog.log("acquireWakeLock begin:" + lTimeSpan);
        synchronized (this) {
            releaseWakeLock();
            PowerManager pm = (PowerManager) mContext
                    .getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SA");
            mWakeLock.acquire();
            if (lTimeSpan > 0) {
                if (mWakeLockTimer == null) {
                    mWakeLockTimer = new Runnable() {

                        public void run() {
                            releaseWakeLock();
                            FileLog.log("releaseWakeLock timer:");
                        }

                    };
                } else {
                    if (mHandler != null) {
                        mHandler.removeCallbacks(mWakeLockTimer);
                    }
                }
                if (mHandler != null) {
                    mHandler.postDelayed(mWakeLockTimer, lTimeSpan);
                } else {
                    releaseWakeLock();
                }
            }
        }
    }

    /**
     * Does nothing when no lock is held. It also cancels and drops the release timer when a
     * handler exists, so an older timer cannot cut short a lock acquired later.
     */
    private void releaseWakeLock() {
        synchronized (this) {
            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
                FileLog.log("releaseWakeLock real:");
            }
            if (mWakeLockTimer != null && mHandler != null) {
                mHandler.removeCallbacks(mWakeLockTimer);
                mWakeLockTimer = null;
            }
        }
    }

    private boolean isWakeLockValid() {
        synchronized (this) {
            return mWakeLock != null;
        }
    }

    /**
     * Arms a one-shot ELAPSED_REALTIME_WAKEUP alarm mHeartInterval from now, which wakes the
     * device if it is asleep. With elapsedRealtime at 1 000 000, for example, the broadcast is due
     * at 1 160 000. Because the cached PendingIntent is reused, each call moves the single pending
     * alarm instead of adding another. Nothing happens when context is null.
     */
    private void setHeartBeatTimer(Context context) {
        if(context != null) {
            if(mAlarmManager == null) {
                mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }
            if(mHeartPendingIntent == null) {
                Intent intent = new Intent(ACTION_HEARTBEAT);
                mHeartPendingIntent = PendingIntent.getBroadcast(context,0,intent,PendingIntent.FLAG_CANCEL_CURRENT);
            }
            long triggerAtTime = SystemClock.elapsedRealtime() + mHeartInterval;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, mHeartPendingIntent);
                Log.d("SA", "set alarm timer < 19");
            } else {
                // In KitKat+, set() doesn't guarantee an exact time.
                mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, mHeartPendingIntent);
                Log.d("SA", "set alarm timer >= 19");
            }
        }
    }

    /**
     * Cancels the pending heartbeat alarm and drops the PendingIntent, so the next
     * setHeartBeatTimer builds a fresh one. The AlarmManager is fetched here in case no alarm was
     * ever armed. Both callers reach this only when neither socket is ready.
     */
    private void removeHeartBeatTimer() {
        if(mAlarmManager == null && mContext != null) {
            mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        }
        if(mHeartPendingIntent != null) {
            if(mAlarmManager != null) {
                mAlarmManager.cancel(mHeartPendingIntent);
            }
            mHeartPendingIntent = null;
            Log.d("SA", "un-regist alarm timer");
        }
    }

    /**
     * Timeout for invoke requests. The Runnable is posted before the entry is stored and is
     * returned so the caller can keep it for cancellation. When it fires it removes the session:
     * null means a reply already claimed it and nothing is reported; otherwise fireEventOnInvoke
     * gets result -2 and no objects. The delay is 20 000 ms, or 120 000 ms for CMD_SEND_GROUP_MSG
     * and CMD_SEND_P2P_MSG.
     */
    private Runnable addTimeoutCheck(final long lID, final Command cmd) {
        Runnable runnable = new Runnable() {

            public void run() {
                // uninit nulls the map; a timeout that runs after that returns here without
                // reporting.
                if (mRequestMap == null) {
                    return;
                }
                try {
                    RequestData rd = mRequestMap.removeRequest(lID);
                    if (rd != null) {
                        Log.d("SA", "Request timeout:" + rd.getCommand() + "ID:"
                                + lID);
                        fireEventOnInvoke(lID, -2,
                                cmd, (Object[])null);
                    }
                } catch (Exception e) {
                    Log.d("SA", "Request timeout Exception");
                }
            }

        };
        int nTimeOut = REQUEST_TIMEOUT;
        if(cmd.equals(Command.CMD_SEND_GROUP_MSG) || cmd.equals(Command.CMD_SEND_P2P_MSG)) {
            nTimeOut = REQUEST_SEND_MSG_TIMEOUT;
        }
        synchronized (this) {
            mHandler.postDelayed(runnable, nTimeOut);
        }
        return runnable;
    }

    /**
     * The same timeout for the typed request methods. On expiry it calls the listener directly, as
     * onTcpResult(session, -2, code, null) with the code taken from the removed RequestData,
     * provided a listener is still set.
     */
    private Runnable addTimeoutCheck(final long lID, final int nCode) {
        Runnable runnable = new Runnable() {

            public void run() {
                if (mRequestMap == null) {
                    return;
                }
                try {
                    RequestData rd = mRequestMap.removeRequest(lID);
                    if (rd != null) {
                        Log.d("SA", "Request timeout:" + rd.getCmd() + "ID:"
                                + lID);
                        if (mResponseListener != null) {
                            mResponseListener.onTcpResult(lID,
                                    -2, rd.getCmd(),
                                    null);
                        }
                    }
                } catch (Exception e) {
                    Log.d("SA", "Request timeout Exception");
                }
            }
        };
        int nTimeOut = REQUEST_TIMEOUT;
        // message sends (group 3, p2p 15) get the longer timeout
        if(nCode == PacketHelper.CODE_MSG_SEND || nCode == PacketHelper.CODE_P2P_MSG_SEND) {
            nTimeOut = REQUEST_SEND_MSG_TIMEOUT;
        }
        synchronized (this) {
            mHandler.postDelayed(runnable, nTimeOut);
        }
        return runnable;
    }

    /**
     * Declares the protocol modes this agent serves: the default mode and the TCP mode.
     */
    @Override
    public boolean onSupported(Protocols.Mode mode) {
        return (mode == Protocols.Mode.DEFAULT_MODE || mode == Protocols.Mode.TCP_MODE);
    }

    /**
     * Generic request path for commands registered in ProtocolSet. The command's Protocols turns
     * the arguments into a string, requestTcpPacket frames it under a new session ID, and the
     * packet goes out on the message socket. Returns that session ID, or -1 when the command is
     * unknown, the map is absent, the send fails or the bookkeeping throws. Unlike the typed
     * methods, the whole call holds the lock.
     */
    public long invoke(Command cmd, Object... objects) {
        synchronized (this) {
            Protocols protocols = ProtocolSet.instance().getProtocol(
                    cmd);
            if (protocols == null) {
                return -1;
            }
            if (mRequestMap == null) {
                return -1;
            }
            // The ID is taken before sending, so a failed send still uses one up.
            long lSessionID = mRequestMap.getNextID();
            // Protocols.request returns Object; this path requires it to be a String.
            String strProtocols = (String) protocols.request(objects);
            String strPacket = requestTcpPacket(lSessionID, cmd, strProtocols);
            boolean bRet = false;
            bRet = sendRequest(strPacket);
            if (!bRet) {
                return -1;
            }
            try {
                RequestData data = new RequestData();
                data.setCommand(cmd);
                data.setTimeoutRunable(addTimeoutCheck(lSessionID, cmd));
                mRequestMap.addRequest(lSessionID, data);
            } catch (Exception e) {
                FileLog.log("Exception!!" + e.getLocalizedMessage());
                return -1;
            }
            return lSessionID;
        }
    }

    /**
     * Builds the packet body as key=value pairs joined by '&': |z=0, |s=session ID, |a_t=1 when
     * encrypted and 0 otherwise, |u_u=getUin(), |c=command value and |d=getBase64 of the JSON
     * bytes (default charset), encrypted first when isNeedEncrypt is true. For session 7, no
     * encryption, uin 5, command value hb and encoded data D the body is
     * |z=0&|s=7&|a_t=0&|u_u=5&|c=hb&|d=D. Because the data is encoded before anything is appended,
     * an exception in encryption or encoding yields an empty string.
     */
    private String fillTcpParams(long lID, String strCmd, String strJson) {
        StringBuilder strRet = new StringBuilder();
        try {
            String strData = null;
            if (isNeedEncrypt()) {
                strData = getBase64(encryptData(strJson.getBytes()));
            } else {
                strData = getBase64(strJson.getBytes());
            }
            strRet.append("|z");
            strRet.append("=");
            strRet.append("0");
            strRet.append("&");
            strRet.append("|s");
            strRet.append("=");
            strRet.append(lID);
            strRet.append("&");
            strRet.append("|a_t");
            strRet.append("=");
            strRet.append(isNeedEncrypt() ? 1 : 0);
            strRet.append("&");
            strRet.append("|u_u");
            strRet.append("=");
            strRet.append(getUin());
            strRet.append("&");
            strRet.append("|c");
            strRet.append("=");
            strRet.append(strCmd);
            strRet.append("&");
            strRet.append("|d");
            strRet.append("=");
            strRet.append(strData);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return strRet.toString();
        }
        return strRet.toString();
    }

    /**
     * Frames a body from fillTcpParams: it appends '&', then prefixes "sz", a nine-digit
     * zero-padded length and '&'. Example: a 40-character body becomes 41 characters with the '&'.
     * The total is 53, "00000000053" is cut to its last nine characters "000000053", and the
     * packet starts with sz000000053&. The length counts String characters. invoke and heartBeat
     * both frame packets here.
     */
    public String requestTcpPacket(long lID, Command cmd, String strJson) {
        final String strPacket = fillTcpParams(lID, cmd.getValue(), strJson);
        String strNew = strPacket + "&";
        // total length as a zero-padded 9-digit field, counting the 12-char header
        final String strLen = "000000000" + (strNew.length() + 12);
        final String strID = "sz" + strLen.substring(strLen.length() - 9) + "&";
        return strID + strNew;
    }

    /**
     * The typed requests from here on share one pattern. Each returns -1 unless init has run,
     * takes a session ID, lets PacketHelper build the parameters and finishTcpPacket frame them,
     * and sends them on the message socket. It then records the PacketHelper code and a timeout
     * under that session ID. The returned ID is what onTcpResult later carries with the reply or
     * with -2; -1 means the request was not sent or not recorded. This one passes a group ID, a
     * uin and a name, keyed by CODE_UPDATE_USER_GROUP_NAME.
     */
    public long updateUserGroupName(long lGroupID, long lUin, String strName) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestUpdateUserGroupName(lSessionID,
                lGroupID, lUin, strName);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        // The entry is recorded only after a successful send. If recording throws, -1 is returned
        // even though the packet has already been written, so a reply may arrive for a session
        // that has no entry.
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_UPDATE_USER_GROUP_NAME);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_UPDATE_USER_GROUP_NAME));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Passes a group ID and a timestamp to requestCheckGroupMemberInfoUpdate. The answer comes
     * back under CODE_CHECK_GROUP_MEMBER_INFO_UPDATE with the same session ID, or as -2 after 20
     * 000 ms.
     */
    public long checkGroupMemberInfoUpdate(long lGroupID, long lTimeStamp) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestCheckGroupMemberInfoUpdate(
                lSessionID, lGroupID, lTimeStamp);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_CHECK_GROUP_MEMBER_INFO_UPDATE);
            data.setTimeoutRunable(addTimeoutCheck(
                    lSessionID,
                    PacketHelper.CODE_CHECK_GROUP_MEMBER_INFO_UPDATE));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends a group ID with a list of uins. The list goes to PacketHelper as given; nothing here
     * checks it for null or emptiness. The reply, or -2 after 20 000 ms, carries
     * CODE_GET_GROUP_MEMBER_INFO.
     */
    public long getGroupMemberInfo(long lGroupID, List<Long> listUins) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestGetGroupMemberInfo(lSessionID,
                lGroupID, listUins);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;

        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_GET_GROUP_MEMBER_INFO);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_GET_GROUP_MEMBER_INFO));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends only a list of object IDs, with no group ID. It is registered under
     * CODE_QUERY_JOIN_GROUP_REQUEST with the 20 000 ms timeout.
     */
    public long queryJoinGroupRequest(List<Long> listObjectID) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestQueryJoinGroupRequest(
                lSessionID, listObjectID);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_QUERY_JOIN_GROUP_REQUEST);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_QUERY_JOIN_GROUP_REQUEST));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends a group ID and an object ID. The reply or the -2 timeout is reported under
     * CODE_JOIN_GROUP_VERIFY.
     */
    public long joinGroupVerify(long lGroupID, long lObjectID) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestJoinGroupVerify(lSessionID,
                lGroupID, lObjectID);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_JOIN_GROUP_VERIFY);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_JOIN_GROUP_VERIFY));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends a group ID, a uin and free text. The text is handed to PacketHelper unchanged, and any
     * encoding happens there. The code is CODE_SUBMIT_JOIN_GROUP_VERIFY.
     */
    public long submitJoinGroupVerify(long lGroupID, long lUin, String strText) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestSubmitJoinGroupVerify(
                lSessionID, lGroupID, lUin, strText);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_SUBMIT_JOIN_GROUP_VERIFY);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_SUBMIT_JOIN_GROUP_VERIFY));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends an object ID with a status number and text. nStatus is passed through without any
     * range check; its values are interpreted outside this class. The code is
     * CODE_DISPOSE_JOIN_GROUP_REQUEST.
     */
    public long disposeJoinGroupRequest(long lObjectID, int nStatus,
            String strText) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestDisposeJoinGroupRequest(
                lSessionID, lObjectID, nStatus, strText);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_DISPOSE_JOIN_GROUP_REQUEST);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_DISPOSE_JOIN_GROUP_REQUEST));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends the target uin and a text through requestAddFriend. The result arrives only
     * asynchronously, in onTcpResult under CODE_ADD_FRIEND.
     */
    public long addFriend(long lFriendUin, String strText) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper
                .requestAddFriend(lSessionID, lFriendUin, strText);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_ADD_FRIEND);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_ADD_FRIEND));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends the target uin with a token string, which is handed over as given. Timeout 20 000 ms,
     * code CODE_AGREE_FRIEND.
     */
    public long agreeFriend(long lFriendUin, String strToken) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestAgreeFriend(lSessionID,
                lFriendUin, strToken);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_AGREE_FRIEND);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_AGREE_FRIEND));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends only the target uin. A -2 after 20 000 ms means no reply claimed the session in time,
     * not that the server refused.
     */
    public long deleteFriend(long lFriendUin) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestDeleteFriend(lSessionID,
                lFriendUin);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_DELETE_FRIEND);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_DELETE_FRIEND));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends the target uin and a timestamp. The reply carries CODE_QUERY_FRIEND and the session ID
     * returned here.
     */
    public long queryFriend(long lFriendUin, long lTimeStamp) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestQueryFriend(lSessionID,
                lFriendUin, lTimeStamp);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_QUERY_FRIEND);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_QUERY_FRIEND));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends a uin and a UserAddress; PacketHelper serializes the object. The code is
     * CODE_CHANGE_USER_ADDRESS.
     */
    public long changeUserAddress(long lUin, UserAddress userInfo) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestChangeUserAddress(lSessionID,
                lUin, userInfo);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_CHANGE_USER_ADDRESS);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_CHANGE_USER_ADDRESS));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends a configuration key and its data as strings. The reply is reported under
     * CODE_ADD_CONFIGURE.
     */
    public long addConfigure(String strKey, String strData) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestAddConfigure(lSessionID, strKey,
                strData);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_ADD_CONFIGURE);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_ADD_CONFIGURE));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends only the configuration key. Any value comes back as the JSON data of onTcpResult under
     * CODE_QUERY_CONFIGURE, unless a ProtocolSet command handles the reply.
     */
    public long queryConfigure(String strKey) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestQueryConfigure(lSessionID,
                strKey);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_QUERY_CONFIGURE);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_QUERY_CONFIGURE));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends a key, new data and a version number, all passed through unchecked. The code is
     * CODE_UPDATE_CONFIGURE.
     */
    public long updateConfigure(String strKey, String strData, long lVersion) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestUpdateConfigure(lSessionID,
                strKey, strData, lVersion);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_UPDATE_CONFIGURE);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_UPDATE_CONFIGURE));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends one Comment through requestAddComment. Timeout 20 000 ms, code CODE_ADD_COMMENT.
     */
    public long addComment(Comment comment) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestAddComment(lSessionID, comment);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_ADD_COMMENT);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_ADD_COMMENT));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends one Comment through requestUpdateComment. Timeout 20 000 ms, code CODE_UPDATE_COMMENT.
     */
    public long updateComment(Comment comment) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestUpdateComment(lSessionID,
                comment);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_UPDATE_COMMENT);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_UPDATE_COMMENT));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Comment query over a list of objects, with paging (nBegin, nMaxNum), a sort type and a
     * status filter list. It is registered under CODE_QUERY_COMMENT_BY_OBJECT.
     */
    public long queryComment(List<String> listObjects, int nBegin,
            int nMaxNum, int nSortType, List<Integer> listStatus) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestQueryComment(lSessionID,
                listObjects, nBegin, nMaxNum, nSortType, listStatus);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_QUERY_COMMENT_BY_OBJECT);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_QUERY_COMMENT_BY_OBJECT));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Adds a publisher uin to the object query and uses CODE_QUERY_COMMENT_BY_PUBLISHER_OBJECT.
     * The (List, int, ...) overload below has the same arity and takes an int second argument, so
     * a call passing an int publisher resolves to that overload; the publisher must be a long to
     * reach this one.
     */
    public long queryComment(List<String> listObjects, long lPublisher,
            int nBegin, int nMaxNum, int nSortType, List<Integer> listStatus) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestQueryComment(lSessionID,
                listObjects, lPublisher, nBegin, nMaxNum, nSortType, listStatus);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_OBJECT);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_OBJECT));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Query by publisher and type, without an object list. The paging, sort and status parameters
     * match the other overloads, and the code is CODE_QUERY_COMMENT_BY_PUBLISHER_TYPE.
     */
    public long queryComment(long lPublisher, int nType, int nBegin,
            int nMaxNum, int nSortType, List<Integer> listStatus) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestQueryComment(lSessionID,
                lPublisher, nType, nBegin, nMaxNum, nSortType, listStatus);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_TYPE);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_TYPE));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Query over an object list with an int type; any int second argument selects this overload
     * over the publisher-object one. The session ID is returned as usual.
     */
    public long queryComment(List<String> listObjects, int nType, int nBegin,
            int nMaxNum, int nSortType, List<Integer> listStatus) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestQueryComment(lSessionID,
                listObjects, nType, nBegin, nMaxNum, nSortType, listStatus);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_TYPE);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_TYPE));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Adds a unique key string to the publisher-and-objects query. It is registered under
     * CODE_QUERY_COMMENT_BY_PUBLISHER_UNIQUE.
     */
    public long queryComment(List<String> listObjects, long lPublisher,
            String strUniqueKey, int nBegin, int nMaxNum, int nSortType,
            List<Integer> listStatus) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestQueryComment(lSessionID,
                listObjects, lPublisher, strUniqueKey, nBegin, nMaxNum,
                nSortType, listStatus);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_UNIQUE);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_QUERY_COMMENT_BY_PUBLISHER_UNIQUE));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends a uin and a UserCompany object. Timeout 20 000 ms, code CODE_CHANGE_USER_COMPANY.
     */
    public long changeUserCompany(long lUin, UserCompany userInfo) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestChangeUserCompany(lSessionID,
                lUin, userInfo);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_CHANGE_USER_COMPANY);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_CHANGE_USER_COMPANY));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends a uin and a UserInfo object. Timeout 20 000 ms, code CODE_CHANGE_USER_INFO.
     */
    public long changeUserInfo(long lUin, UserInfo userInfo) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestChangeUserInfo(lSessionID, lUin,
                userInfo);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_CHANGE_USER_INFO);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_CHANGE_USER_INFO));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

     /**
     * 发布公告
     */
    public long publishNotice(long lGroupID, long lPubTime,
                   long lLifeSpan,  ChatEntry entry) {
        // Sends a group ID, a publish time, a life span and a ChatEntry in one packet. It is
        // registered under CODE_PUBLISH_GROUP_NOTICE, which gets the 20 000 ms timeout rather than
        // the message-send one.
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestPublishNotice(lSessionID, lGroupID, lPubTime, lLifeSpan, entry);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_PUBLISH_GROUP_NOTICE);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_PUBLISH_GROUP_NOTICE));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }


    /**
     * 获取公告列表
     */
    public long getNoticeList(long lGroupID, long lPubTimeBegin,
                   int nMaxeRows) {
        // Sends a group ID, a starting publish time and a row limit. The reply carries
        // CODE_GET_GROUP_NOTICE_LIST.
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestGetNoticeList(lSessionID, lGroupID, lPubTimeBegin, nMaxeRows);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_GET_GROUP_NOTICE_LIST);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_GET_GROUP_NOTICE_LIST));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * 获取公告具体信息
     */
    public long getNotices(long lGroupID,  List<Long> listRecIDs) {
        // Sends a group ID with a list of record IDs. The reply carries CODE_GET_GROUP_NOTICES.
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestGetNotices(lSessionID, lGroupID, listRecIDs);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_GET_GROUP_NOTICES);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_GET_GROUP_NOTICES));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }


    /**
     * Writes the WeiXin ID to FileLog before building the request, then sends it with the token.
     * The code is CODE_CREATE_ACCOUNT_BY_WEIXIN.
     */
    public long createAccountByWeiXin(String strWeiXin, String strToken) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        FileLog.log("createAccountByWeiXin beign:" + strWeiXin);
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestCreateAccountByWeiXin(
                lSessionID, strWeiXin, strToken);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_CREATE_ACCOUNT_BY_WEIXIN);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_CREATE_ACCOUNT_BY_WEIXIN));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends a group ID and a name. Timeout 20 000 ms, code CODE_UPDATE_GROUP_NAME.
     */
    public long updateGroupName(long lGroupID, String strName) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestUpdateGroupName(lSessionID,
                lGroupID, strName);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_UPDATE_GROUP_NAME);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_UPDATE_GROUP_NAME));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends a list of UpdateTimeStamp entries. The reply, or -2, comes under
     * CODE_GET_USER_INFO_UPDATE.
     */
    public long getUserInfoUpdate(List<UpdateTimeStamp> listTimStamp) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestGetUserInfoUpdate(lSessionID,
                listTimStamp);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_GET_USER_INFO_UPDATE);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_GET_USER_INFO_UPDATE));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Needs no arguments besides the session ID. The code is CODE_GET_USER_MESSAGE_UPDATE.
     */
    public long getUserMessageUpdate() {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestGetUserMessageUpdate(lSessionID);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_GET_USER_MESSAGE_UPDATE);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_GET_USER_MESSAGE_UPDATE));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends two LastSequenceInfo lists, one for groups and one for users, in a single request. The
     * code is CODE_SET_USER_MESSAGE_UPDATE.
     */
    public long setUserMessageUpdate(List<LastSequenceInfo> listGroup,
            List<LastSequenceInfo> listUser) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestSetUserMessageUpdate(
                lSessionID, listGroup, listUser);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_SET_USER_MESSAGE_UPDATE);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_SET_USER_MESSAGE_UPDATE));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Logs the serial string, then sends it with the token. The code is CODE_CREATE_ACCOUNT_BY_SN.
     */
    public long createAccountBySN(String strSN, String strToken) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        FileLog.log("createAccountBySN beign:" + strSN);
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestCreateAccountBySN(lSessionID,
                strSN, strToken);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_CREATE_ACCOUNT_BY_SN);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_CREATE_ACCOUNT_BY_SN));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends a phone string with a token. The reply carries CODE_CREATE_ACCOUNT_BY_PHONE.
     */
    public long createAccountByPhone(String strPhone, String strToken) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        FileLog.log("createAccountBySN beign:" + strPhone);
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestCreateAccountByPhone(lSessionID,
                strPhone, strToken);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_CREATE_ACCOUNT_BY_PHONE);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_CREATE_ACCOUNT_BY_PHONE));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.log("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * The returned long is a session ID, not a yes or no. The answer arrives later in onTcpResult
     * under CODE_IS_USER_IN_GROUP.
     */
    public long isUserInGroup(long lUin, long lGroupID) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper
                .requestIsUserInGroup(lSessionID, lUin, lGroupID);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_IS_USER_IN_GROUP);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_IS_USER_IN_GROUP));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * listUins must not be null: its size is logged before anything is sent, so a null list throws
     * here instead of returning -1.
     */
    public long exitGroup(long lGroupID, List<Long> listUins) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        FileLog.log("exitGroup beign:" + lGroupID + " ; "
                + listUins.size());
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper
                .requestExitGroup(lSessionID, lGroupID, listUins);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_EXIT_GROUP);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_EXIT_GROUP));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends a uin, a name, an age and a sex value together. The code is CODE_UPDATE_USER_NAME.
     */
    public long updateUserName(long lUin, String strName, int nAge, int nSex) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        FileLog.log("updateUserName beign:" + strName);
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestUpdateUserName(lSessionID, lUin,
                strName, nAge, nSex);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_UPDATE_USER_NAME);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_UPDATE_USER_NAME));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends a uin and an icon URL; the URL is also written to FileLog. The code is
     * CODE_UPDATE_USER_ICON.
     */
    public long updateUserIcon(long lUin, String strUrl) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        FileLog.log("updateUserIcon beign:" + strUrl);
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper
                .requestUpdateUserIcon(lSessionID, lUin, strUrl);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_UPDATE_USER_ICON);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_UPDATE_USER_ICON));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Group send. Besides the code, the entry's local ID is kept as {"localid": ...} in the
     * RequestData param. The timeout is 120 000 ms because CODE_MSG_SEND is one of the two
     * long-timeout codes. The complete framed request is also written to FileLog.
     */
    public long sendMessage(long lGroupID, ChatEntry element) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        FileLog.log("sendMessage beign:");
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestSendMessage(lSessionID, lGroupID,
                element);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        FileLog.log("request:" + strRequest);
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            // element.getLocalId() runs after the packet has been sent, so a failure here returns
            // -1 for a message that is already on the wire.
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_MSG_SEND);
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("localid", element.getLocalId());
            data.setParam(jsonRequest);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_MSG_SEND));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }
    /**
     * Peer-to-peer send addressed by source and destination uin. It records the local ID the same
     * way and uses CODE_P2P_MSG_SEND, the other 120 000 ms code.
     */
    public long sendMessage(long lSrcUin,long lDstUin, ChatEntry element) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        FileLog.log("sendMessage beign:");
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestSendMessage(lSessionID, lSrcUin,lDstUin,
                element);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        FileLog.log("request:" + strRequest);
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_P2P_MSG_SEND);
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("localid", element.getLocalId());
            data.setParam(jsonRequest);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_P2P_MSG_SEND));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }
    /**
     * Fetches group messages by a list of record IDs plus a list of times. Both lists are passed
     * through unchecked, and the code is CODE_MSG_MULTI_RECV.
     */
    public long getMessages(long lGroupID, List<Long> listRecIDs, List<Long> listTimes) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        FileLog.log("getMessages beign:");
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestGetMessages(lSessionID, lGroupID,
                listRecIDs, listTimes);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_MSG_MULTI_RECV);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_MSG_MULTI_RECV));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }
    /**
     * Peer-to-peer version addressed by source and destination uin. It is registered under
     * CODE_P2P_MSG_RECV with the 20 000 ms timeout.
     */
    public long getMessages(long lSrcUin,long lDstUin, List<Long> listRecIDs, List<Long> listTimes) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        FileLog.log("getMessages beign:");
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestGetMessages(lSessionID, lSrcUin,lDstUin,
                listRecIDs, listTimes);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_P2P_MSG_RECV);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_P2P_MSG_RECV));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * users must not be null, because its size is logged first. The list is forwarded unchanged,
     * and the code is CODE_GET_USER_NAME.
     */
    public long getUserName(List<Long> users) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        FileLog.log("getUserName beign:" + users.size());
        if (mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestGetUserName(lSessionID, users);
        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());

        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_GET_USER_NAME);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_GET_USER_NAME));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends a single uin. The reply carries CODE_GET_USER_ICON.
     */
    public long getUserIcon(long lUin) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestGetUserIcon(lSessionID, lUin);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_GET_USER_ICON);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_GET_USER_ICON));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Group message-list request. The log prints pre_flag as the negation of bAfter, so
     * bAfter=false shows as pre_flag=true. bReal exists only in this group variant. The framed
     * request also goes to the debug log.
     */
    public long getMessageList(long lGroupID, int nMaxRows, boolean bAfter,
            boolean bReal, long lSeqBegin, long lSeqEnd) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        FileLog.log("getMessageList beign:groupID=" + lGroupID + ";maxrows="
                + nMaxRows + ";pre_flag=" + !bAfter + ";real=" + bReal
                + ";seqbegin=" + lSeqBegin + ";lseqend=" + lSeqEnd);
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestGetMessageList(lSessionID,
                lGroupID, nMaxRows, bAfter, bReal, lSeqBegin, lSeqEnd);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        Log.d("SA", "GetMessageList:" + lSessionID + "; " + strRequest);
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_MSG_LIST);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_MSG_LIST));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }
    /**
     * Peer variant with no bReal parameter. It is registered under CODE_P2P_MSG_LIST.
     */
    public long getMessageList(long lUinSrc,long lUinDst, int nMaxRows, boolean bAfter,
                        long lSeqBegin, long lSeqEnd) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        FileLog.log("getMessageList beign:uinsrc=" + lUinSrc + ";uindst"+lUinDst+ " +;maxrows="
                + nMaxRows + ";pre_flag=" + !bAfter  +";seqbegin=" + lSeqBegin + ";lseqend=" + lSeqEnd);
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestGetMessageList(lSessionID,
                lUinSrc,lUinDst, nMaxRows, bAfter, lSeqBegin, lSeqEnd);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        Log.d("SA", "GetMessageList:" + lSessionID + "; " + strRequest);
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_P2P_MSG_LIST);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_P2P_MSG_LIST));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }
    /**
     * Sends a group ID, a timestamp and a flag for including members who exited. The code is
     * CODE_GET_GROUP_MEMBERS.
     */
    public long getGroupMembers(long groupID, long lTimeStamp,
            boolean bIncludeExit) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        FileLog.log("getGroupMembers begin:" + groupID);
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestGetGroupMembers(lSessionID,
                groupID, lTimeStamp, bIncludeExit);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_GET_GROUP_MEMBERS);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_GET_GROUP_MEMBERS));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends only the include-exited flag. The code is CODE_GET_USER_GROUP_LIST.
     */
    public long getUserGroupsList(boolean bIncludeExit) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        FileLog.log("getUserGroupsList begin");
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestGetUserGroupsList(lSessionID,
                bIncludeExit);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_GET_USER_GROUP_LIST);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_GET_USER_GROUP_LIST));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends a list of group IDs. The reply carries CODE_GET_GROUP_NAME.
     */
    public long getGroupsName(List<Long> listGroups) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        FileLog.log("getGroupsName begin：");
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestGetGroupsName(lSessionID,
                listGroups);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_GET_GROUP_NAME);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_GET_GROUP_NAME));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Sends a group ID with an MD5 string as one value. The code is CODE_GET_FILE.
     */
    public long getFiles(long lGroupID, String strMd5) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        FileLog.log("getFiles begin：" + lGroupID + ";md5s:" + strMd5);
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestGetFiles(lSessionID, lGroupID,
                strMd5);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_GET_FILE);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_GET_FILE));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Peer variant addressed by source and destination uin, without the log line. The code is
     * CODE_GET_P2P_FILE.
     */
    public long getFiles(long lSrcUin,long lDstUin, String strMd5) {
        if (!mInit || mRequestMap == null) {
            return -1;
        }
        long lSessionID = mRequestMap.getNextID();

        PacketHelper.PacketInfo info = mPacketHelper.requestGetFiles(lSessionID, lSrcUin,lDstUin,
                strMd5);

        final String strRequest = mPacketHelper.finishTcpPacket(info
                .getParams());
        boolean bRet = false;
        bRet = sendRequest(strRequest);
        if (!bRet) {
            return -1;
        }
        try {
            RequestData data = new RequestData();
            data.setCmd(PacketHelper.CODE_GET_P2P_FILE);
            data.setTimeoutRunable(addTimeoutCheck(lSessionID,
                    PacketHelper.CODE_GET_P2P_FILE));
            mRequestMap.addRequest(lSessionID, data);
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            return -1;
        }
        return lSessionID;
    }

    /**
     * Stores the key in BaseAgent and in the packet helper, marks the key valid and heartbeats
     * every ready socket at once. A zero uin or a null or empty key is ignored and leaves any
     * earlier key in force. mPacketHelper is created in init, so this must run after init.
     */
    @Override
    public void setKeyPair(long lUin, String strKey, int nAesType,
            String strToken) {
        if (lUin == 0 || strKey == null || strKey.length() == 0) {
            return;
        }
        super.setKeyPair(lUin, strKey, nAesType, strToken);
        mPacketHelper.setKeyPair(lUin, strKey, nAesType);
        mKeyValild = true;
        heartBeat(HEARTBEAT_BOTH);
        FileLog.log("TcpAgent update Key:" + lUin);
    }

    /**
     * Set while the heartbeat receiver is registered; a non-null value stops init from registering
     * a second one.
     */
    private BroadcastReceiver mHeartBeatReceiver;
    /**
     * The single partial wake lock held after a socket goes down; null when none is held.
     */
    private PowerManager.WakeLock mWakeLock;
    private Runnable mWakeLockTimer;

    /**
     * Passes connectivity changes to both adapters under the lock, so uninit cannot null an
     * adapter in the middle of the call.
     */
    public void networkChanged(boolean bOpen) {
        Log.d("SA", "networkChanged:" + bOpen);
        synchronized (this) {
            if (mMessageAdapter != null) {
                mMessageAdapter.networkChanged(bOpen);
            }
            if (mNotifyAdapter != null) {
                mNotifyAdapter.networkChanged(bOpen);
            }
        }
    }

    /**
     * Adapter callback that routes by the ID given in init. Packets tagged with any other ID are
     * dropped.
     */
    @Override
    public void onReceivePacket(int nID, String strPacket) {
        if (nID == ADAPTER_ID_NOTIFY) {
            onReceiveNotifyPacket(strPacket);
        } else if (nID == ADAPTER_ID_MESSAGE) {
            onReceiveMessagePacket(strPacket);
        }
    }

    /**
     * A socket going down takes a 10 000 ms wake lock. A socket coming up releases it, even when
     * the other socket is still down. The per-socket handler then restarts or stops heartbeats.
     */
    @Override
    public void onAdapterReady(int nID, boolean bReady) {
        FileLog.log("onAdapterReady:" + nID + ";state:" + bReady);
        if (!bReady) {
            acquireWakeLock(10 * 1000);
        } else {
            releaseWakeLock();
        }
        if (nID == ADAPTER_ID_NOTIFY) {
            onNotifyAdapterReady(bReady);
        } else if (nID == ADAPTER_ID_MESSAGE) {
            onMessageAdapterReady(bReady);
        }
    }

    /**
     * On connect it sends a first heartbeat if a key is set, reports session 0, result 0 and
     * CODE_STATE_READY to the listener, and arms the alarm. On disconnect it reports result -1
     * with the same code, and cancels the alarm only if the notify socket is also down, so
     * heartbeats continue while either socket is up.
     */
    private void onMessageAdapterReady(boolean bReady) {
        synchronized (this) {
            if (bReady) {
                if (mKeyValild) {
                    heartBeat(HEARTBEAT_MESSAGE);
                    Log.d("SA", "message first heartbeat");
                }
                if (mResponseListener != null) {
                    mResponseListener.onTcpResult(0, 0,
                            PacketHelper.CODE_STATE_READY, null);
                }
                setHeartBeatTimer(mContext);
            } else {
                if (mResponseListener != null) {
                    mResponseListener.onTcpResult(0, -1,
                            PacketHelper.CODE_STATE_READY, null);
                }
                if (((mNotifyAdapter == null) || (!mNotifyAdapter.isReady()))) {
                    removeHeartBeatTimer();
                }
            }
        }
    }

    /**
     * Matches the message handler for the notify socket, except that no state event reaches the
     * listener. The alarm stops only when the message socket is also down.
     */
    private void onNotifyAdapterReady(boolean bReady) {
        synchronized (this) {
            if (bReady) {
                if (mKeyValild) {
                    heartBeat(HEARTBEAT_NOTIFY);
                    Log.d("SA", "notify first heartbeat");
                }
                setHeartBeatTimer(mContext);
            } else {
                if (((mMessageAdapter == null) || (!mMessageAdapter.isReady()))) {
                    removeHeartBeatTimer();
                }
            }
        }
    }

    /**
     * Handles packets from the notify socket. The body is parsed into a JSONObject before the
     * heartbeat check, so any body that is not valid JSON, heartbeat replies included, ends in the
     * catch block and is logged. Other packets go to the listener with result 0 and their session
     * is removed from mRequestMap. The matching timeout stays posted; when it fires it finds no
     * entry and reports nothing.
     */
    private void onReceiveNotifyPacket(String strPacket) {
        try {

            PacketHelper.ResponseData info = mPacketHelper.decodeTcpResponse(strPacket);

            JSONObject jsonObject = new JSONObject(info.getJsonString());
            Log.d("SA", "ReceiveNotifyPacket:" + info.getCmd());
            if (info.getCommand() != null
                    && info.getCommand().equals(Command.CMD_TCP_HEART_BEAT)) {
                Log.d("SA", "Notify TCP Heart beat OK");
            } else {
                synchronized (this) {
                    if (mResponseListener != null) {
                        mResponseListener.onTcpResult(info.getSessionID(),
                                0, info.getCmd(), jsonObject);
                        mRequestMap.removeRequest(info.getSessionID());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLog.logError("Parse notify json packet exception!!");
            FileLog.logError(strPacket);
        }
    }

    /**
     * Handles replies on the message socket, which carries every request. Heartbeat replies are
     * only logged. Other replies need a listener. If isSupported accepts the decoded Command, its
     * Protocols turns the JSON into a ResultData and fireEventOnInvoke delivers the result and
     * objects; otherwise the raw JSON goes to onTcpResult with result 0. In both cases the
     * session's entry is then removed and its timeout cancelled, which prevents a later -2 for an
     * answered request.
     */
    private void onReceiveMessagePacket(String strPacket) {
        try {

            PacketHelper.ResponseData info = mPacketHelper.decodeTcpResponse(strPacket);
            Log.d("SA", "ReceiveMessagePacket:" + info.getSessionID() + "-"
                    + info.getCmd());
            // An empty body is only logged here. On the raw-JSON branch, parsing "" throws and the
            // catch logs the packet before the entry is removed, so the request's timeout still
            // reports -2 later.
            if (info.getJsonString() == null || info.getJsonString().equals("")) {
                FileLog.logError("Empty jsonString!!");
            }
            if (info.getCommand() != null
                    && info.getCommand().equals(Command.CMD_TCP_HEART_BEAT)) {
                FileLog.log("Message TCP Heart beat OK");
                Log.d("SA", "Message TCP Heart beat OK");
            } else {
                synchronized (this) {
                    if (mResponseListener != null) {
                        if (isSupported(info.getCommand())) {
                            Protocols protocols = ProtocolSet.instance().
                                    getProtocol(info.getCommand());
                            ResultData resultData = protocols.response(
                                    info.getJsonString());
                            fireEventOnInvoke(info.getSessionID(),
                                    resultData.getResult(),
                                    info.getCommand(), resultData.getObjects());
                        } else {
                            JSONObject jsonObject = new JSONObject(info.getJsonString());
                            mResponseListener.onTcpResult(info.getSessionID(),
                                    0, info.getCmd(), jsonObject);
                        }
                        // A session ID with no pending entry returns null here, and nothing is
                        // cancelled.
                        RequestData rd = mRequestMap.removeRequest(info.getSessionID());
                        if (rd != null && mHandler != null) {
                            mHandler.removeCallbacks(rd.getTimeOutRunnable());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLog.logError("Parse message json packet exception!!");
            FileLog.logError(strPacket);
        }
    }

    /**
     * Entry point for the alarm receiver. It heartbeats both sockets and returns true when at
     * least one ready adapter was given the packet; that result decides whether the alarm is
     * re-armed.
     */
    public boolean heartBeat() {
        return heartBeat(HEARTBEAT_BOTH);
    }

    /**
     * Builds one heartbeat packet and writes it to the selected sockets. It needs a valid key and
     * a registered CMD_TCP_HEART_BEAT protocol, which receives the uin and the next sequence
     * number, for example 1, 2, 3 on successive calls. A session ID is taken, but no entry or
     * timeout is recorded, so heartbeat replies are only logged. Any exception, including one from
     * a null mRequestMap after uninit, makes it return false.
     */
    private boolean heartBeat(int nType) {
        boolean bSent = false;
        if (!mKeyValild) {
            Log.e("SA", "heartbeat key invalid");
            return false;
        }
        try {
            FileLog.log("heart beat start...");
            Protocols protocols = ProtocolSet.instance().getProtocol(
                    Command.CMD_TCP_HEART_BEAT);
            if (protocols == null) {
                Log.e("SA", "heartbeat not surpport");
                return false;
            }
            long lSessionID = mRequestMap.getNextID();
            String strProtocols = (String) protocols.request(getUin(), ++mSeqID);
            final String strPacket = requestTcpPacket(lSessionID,
                    Command.CMD_TCP_HEART_BEAT, strProtocols);
            // In BOTH mode the identical packet, with the same session ID and sequence number,
            // goes to each ready adapter. bSent becomes true once any ready adapter is handed the
            // packet, whatever sendPacket returns.
            if (nType == HEARTBEAT_BOTH) {
                synchronized (this) {
                    if (mNotifyAdapter != null) {
                        if (mNotifyAdapter.isReady()) {
                            mNotifyAdapter.sendPacket(strPacket);
                            bSent = true;
                        } else {
                            FileLog.log("heart beat start, notifyadapter not ready...");
                        }
                    }
                    if (mMessageAdapter != null) {
                        if (mMessageAdapter.isReady()) {
                            mMessageAdapter.sendPacket(strPacket);
                            bSent = true;
                        }
                    } else {
                        FileLog.log("heart beat start, messageadapter not ready...");
                    }
                }
            } else if (nType == HEARTBEAT_NOTIFY) {
                synchronized (this) {
                    if (mNotifyAdapter != null) {
                        if (mNotifyAdapter.isReady()) {
                            mNotifyAdapter.sendPacket(strPacket);
                            bSent = true;
                        } else {
                            FileLog.log("heart beat start, notifyadapter not ready...");
                        }
                    }
                }
            } else if (nType == HEARTBEAT_MESSAGE) {
                synchronized (this) {
                    if (mMessageAdapter != null) {
                        if (mMessageAdapter.isReady()) {
                            mMessageAdapter.sendPacket(strPacket);
                            bSent = true;
                        }
                    } else {
                        FileLog.log("heart beat start, messageadapter not ready...");
                    }
                }
            }
        } catch (Exception e) {
            FileLog.logError("heartbeat Exception!!...");
            return false;
        }
        return bSent;
    }

    /**
     * Every request from invoke and the typed methods goes out here, on the message socket only. A
     * negative sendPacket result, or a missing adapter, gives false, which the callers turn into
     * -1.
     */
    private boolean sendRequest(String strRequest) {
        boolean bRet = false;
        synchronized (this) {
            if (mMessageAdapter != null) {
                if (mMessageAdapter.sendPacket(strRequest) >= 0) {
                    bRet = true;
                }
            }

        }
        return bRet;

    }
}
