/*
 * Keeps one non-blocking TCP client connection alive and exchanges string packets over it. connect
 * creates the socket lazily on the shared SocketThread loop, and the socket reports back through
 * OnSocketListener: onConnected and onClosed drive reconnection, onSent pushes out any unsent
 * remainder kept in mRemain, and onReceive splits incoming bytes into packets framed as "sz" plus
 * a nine-digit total length. Complete packets and readiness changes reach OnSocketAdapterListener,
 * mostly posted through mHandler. init must run before networkChanged(true) opens the connection,
 * and uninit stops further reconnects.
 */
package com.lannozo.superapp4doctor.network;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.network.socket.NioTcpClientSocket;

import java.io.IOException;
import java.nio.charset.Charset;

public class SocketAdapter implements NioTcpClientSocket.OnSocketListener{
	/**
	 * Delay in milliseconds before tryReconnect calls connect again after a failed connect or an
	 * ordinary close.
	 */
	private final int CONNECT_RETRY_INTERVAL = 3 * 1000;
	private final int PACKET_SEND_INTERVAL=100;

	public interface OnSocketAdapterListener {
		public void onReceivePacket(int id, String strData);

		public void onAdapterReady(int id, boolean bReady);
	}

	private Handler mHandler;
	private OnSocketAdapterListener mAdapterListener;

	private int mAdapterID;
	private NioTcpClientSocket mSocket;

	private String mIP;
	private int mPort;
	private int mConnectTimeOut;
	/**
	 * Longest allowed gap in milliseconds since mLastAliveTime; once it is exceeded, sendPacket
	 * closes the socket instead of sending.
	 */
	private int mAliveTimeOut;

	private boolean mNetworkOpen; // 网络是否已连接
	private boolean mConnecting; // 网络正在连接

	private long mLastAliveTime;
	/**
	 * Tail of a packet that did not fit the socket's writable space; while it is non-empty,
	 * sendPacket sends it in place of new packets.
	 */
	private String mRemain;

    /**
     * Holds a packet too large for the socket's input buffer as ISO-8859-1 chars, one char per
     * byte, until its full declared length has arrived.
     */
    private StringBuilder mAdapterRecvBuf=null;

	public SocketAdapter() {
		mConnectTimeOut = 3; // 默认连接超时
    }

	public void setSocketAdapterListener(OnSocketAdapterListener rListener) {
		mAdapterListener = rListener;
	}

	public boolean init(int id, String ip, int port, int connectTimeOut, int aliveTimeOut, Handler MainThreadHandler) {
        Log.d("SA","SocketAdapter init begin");
		mConnecting=false;
		mAdapterID=id;
		mIP=ip;
		mPort=port;
		mConnectTimeOut=connectTimeOut;
		mAliveTimeOut=aliveTimeOut;
		mNetworkOpen=false;
		// new Handler() binds to the Looper of the thread calling init, so posted callbacks run
		// there and init must run on a thread that has a Looper.
		mHandler=new Handler();
		return true;
	}

	public void uninit() {
        Log.d("SA","SocketAdapter uninit..");
		// Cleared before close so tryReconnect, which needs a non-null mHandler, schedules no
		// reconnect after this shutdown.
		mHandler=null;
		close();
		mConnecting=false;

	}

	public boolean isReady(){
		synchronized (this){
		return mSocket!=null?mSocket.isConnected():false;
		}
	}

	public void networkChanged(boolean bOpen) {
		FileLog.log("networkChanged:" + bOpen);
		synchronized (this){
			mNetworkOpen=bOpen;
			// Reconnects only when the socket is not connected; the old connection's remainder is
			// dropped so it is not sent on the new one.
			if(!isReady() && mNetworkOpen){
				mRemain=null;
				connect(); // 开启网络自动connect
			}
		}
	}



	public int sendPacket(String strPacket) {
        int nResult=-1;
        synchronized (this){
            if(mConnecting || mSocket==null)
                return nResult;

            // If nothing was received within mAliveTimeOut ms, the link counts as dead: the socket
            // is closed and -1 returned.
            if(SystemClock.elapsedRealtime()-mLastAliveTime>mAliveTimeOut){
                FileLog.logError("Failed to send packet, tcp invalid:" + (SystemClock.elapsedRealtime()-mLastAliveTime) );
                Log.e("SA","Failed to send packet, tcp invalid:"+(SystemClock.elapsedRealtime()-mLastAliveTime));
                close();
            }
            else {
                // While a remainder is pending, it is sent instead of strPacket, strPacket is not
                // queued, and the result stays -1.
                if(mRemain!=null && mRemain.length()>0){
                    int nBuf=mSocket.getWirteableSize();
                    if(nBuf==0){
                        FileLog.log("Sending last packet, fail");
                        Log.d("SA","Sending last packet, buffer size: 0");
                    }
                    else {
                        sendPacketDirect(mRemain);
                    }
                }
                else {
                    nResult=sendPacketDirect(strPacket);
                }
            }
            return nResult;
        }
	}

	/**
	 * Returns 0 for a null or empty packet, -1 when the socket is not ready or sending throws, and
	 * otherwise what mSocket.send returns. A packet larger than the writable space is cut at a
	 * character boundary; the bytes that fit are sent and the rest is kept in mRemain for onSent
	 * or sendPacket to finish.
	 */
	private int sendPacketDirect(String strPacket){
            int nSendResult=0;
            synchronized (this){
                if (strPacket != null && strPacket.length() != 0) {
                    try {
                        if (isReady()) {
                            // getBytes uses the default charset (UTF-8 on Android), so the byte
                            // length can exceed strPacket.length() for non-ASCII text.
                            byte[] byPacket=strPacket.getBytes();
                            if(mSocket.getWirteableSize()>=byPacket.length)
                            {
                                nSendResult = mSocket.send(byPacket);
                                if(nSendResult>0)
                                    mRemain=null;
                            }
                            else {
                                Log.d("SA","Packet too large:"+strPacket.length()+"->"+mSocket.getWirteableSize());
                                int nBuf=mSocket.getWirteableSize();
                                // Example: with 5 writable bytes, "ab中c" gives nChars 3 and nBytes
                                // 5 (1+1+3), so "c" becomes the remainder.
                                int nChars=charsFitting(strPacket,nBuf);
                                int nBytes=strPacket.substring(0,nChars).getBytes().length;
                                nSendResult = mSocket.send(byPacket,0,nBytes);
                                if(nSendResult>0)
                                    mRemain=strPacket.substring(nChars);
                            }
                        }
                        else {
                            Log.d("SA","socket not ready!");
                            nSendResult = -1;
                        }
                    } catch (Exception e) {
                        FileLog.logFatal("sendpacket exception!!!id=" + mAdapterID);
                        FileLog.logFatal(e.getLocalizedMessage());
                        nSendResult = -1;
                    }

                }
                return nSendResult;
            }
    }

	/**
	 * Counts how many leading chars of str encode into at most nMaxBytes bytes, one code point at
	 * a time so a surrogate pair is never split; returns 0 if even the first code point does not
	 * fit.
	 */
	private int charsFitting(String str, int nMaxBytes){
		int nChars=0;
		int nBytes=0;
		while(nChars<str.length()){
			int nNext=str.offsetByCodePoints(nChars,1);
			int nLen=str.substring(nChars,nNext).getBytes().length;
			if(nBytes+nLen>nMaxBytes)
				break;
			nBytes+=nLen;
			nChars=nNext;
		}
		return nChars;
	}

	/**
	 * Returns true when a connect is already running, the socket is already connected or a connect
	 * was started; returns false when the network is marked closed or connect throws IOException.
	 * The outcome arrives later through onConnected.
	 */
	private boolean connect(){
		FileLog.log("connect begin, id="+mAdapterID);
		Log.d("SA","connect begin, id="+mAdapterID+":"+mConnecting);
		boolean bResult=false;

		synchronized (this){
			if(mConnecting){
				FileLog.log("socket is connecting, id="+mAdapterID);
				return true;
			}


			if (mNetworkOpen == false) {
				Log.d("SA","network is not open, id="+mAdapterID);
				return bResult;
			}

			try {
				// close sets mSocket to null, so after a close the next connect builds a fresh
				// socket on the shared SocketThread.
				if(mSocket==null){
					mSocket=new NioTcpClientSocket(mIP,mPort,SocketThread.instance());
					mSocket.setSocketListener(this);
				}

				if(!mSocket.isConnected())
				{
					// Set before connecting so that sendPacket and further connect calls back off
					// until onConnected clears it.
					mConnecting=true;
					mSocket.connect(mConnectTimeOut);
					bResult=true;
				}
				else
				{
					FileLog.log("Tcp socket is connected!! id=" + mAdapterID);
					bResult=true;
				}
			} catch (IOException e){
				mConnecting=false;
				FileLog.logError("Exception!!"+e.getLocalizedMessage());
			}
		}
		return bResult;
	}

	private void close(){
		synchronized (this){
			FileLog.log("close begin, id="+mAdapterID);
			if(mSocket!=null){
				mSocket.close();
				mSocket=null;
			}
		}
	}

    @Override
    public void onSent(int nCount) {
        // Each successful write with a remainder pending posts another sendPacketDirect, so a long
        // packet goes out in chunks as buffer space frees; mRemain is read only when the Runnable
        // runs.
        if(nCount>0 && mRemain!=null && mHandler!=null) {
            mHandler.post(new Runnable(){
                @Override
                public void run() {
                    sendPacketDirect(mRemain);
                }
            });
        }
	}

	@Override
	public int onReceive(byte[] byData,int nBegin,int nEnd) {
        Log.d("SA","OnReceive:"+nBegin+"-"+nEnd);
        mLastAliveTime = SystemClock.elapsedRealtime();
        int nRet=0;
        if(nBegin==nEnd)
            return nRet;

        if(mAdapterRecvBuf!=null && mAdapterRecvBuf.length()>0){
            // 之前发现一个大包,开始使用mAdapterRecvBuf这个缓存?
            return doReceiveBuffer(byData,nBegin,nEnd);
        }
        else {
            int nStartPos=nBegin;
            int nEndPos=nEnd;
            // Parses packets back to back: for 50 bytes holding a 20-byte and a 30-byte packet,
            // doReceive returns 20, then 30, then 0 at the empty end, giving nRet 50.
            for(;;){
                int nParseLen=doReceive(byData,nStartPos,nEndPos);
                if(nParseLen>0){
                    // 成功解析掉一个包:(nRet:nDataSize)->(nRet+nParseLen:nDataSize-nParseLen)
                    nStartPos+=nParseLen;
                    nRet+=nParseLen;
                }
                else {
                    // A -1 from doReceive replaces the count already parsed, so the whole call is
                    // reported as an error.
                    if(nParseLen!=0)
                        nRet=-1;
                    break;
                }
            }

            // No packet completed and the input buffer is full, so waiting cannot help; all bytes
            // are moved into mAdapterRecvBuf and reported consumed, and later calls go through
            // doReceiveBuffer.
            if(nRet==0 && mSocket!=null && mSocket.isInputBufferFull()){
                if(mAdapterRecvBuf==null)
                    mAdapterRecvBuf=new StringBuilder();
                mAdapterRecvBuf.append(new String(byData,nBegin,nEnd-nBegin,Charset.forName("ISO-8859-1")));
                nRet=nEnd-nBegin;
                Log.d("SA","Large packet, save to local buffer");
            }
            return nRet;
        }
    }

    /**
     * Appends the new bytes and reports them all consumed until the buffered packet is complete,
     * then posts it and clears the buffer; a bad header drops the buffer and returns -1.
     */
    private int doReceiveBuffer(byte[] byData,int nBegin,int nEnd){
        int nRet=nEnd-nBegin;
        mAdapterRecvBuf=mAdapterRecvBuf.append(new String(byData,nBegin,nEnd-nBegin,Charset.forName("ISO-8859-1")));
        try {
            if(mAdapterRecvBuf.length()<12){
                // packet未结束,等待下一步,直接返回
                FileLog.logError("AdapterRecvBuf error:" + mAdapterRecvBuf.length());
                return nRet;
            }

            // 第1个sz关键字
            String strLenKey = mAdapterRecvBuf.substring(0, 2);
            if (strLenKey.equals("sz") == false) {
                // tcp连接出现严重问题,没有一个包没有sz字段
                FileLog.logError("AdapterRecvBuf's packet: cannot find len key!!!");
                String strBad = new String(byData);
                FileLog.logError(strBad);
                mAdapterRecvBuf = null;
                return -1;
            }

            // 读取第一个packet的长度
            String strLen = mAdapterRecvBuf.substring(2, 11);
            int nPacketLen = Integer.parseInt(strLen);
            if(nPacketLen<11){
                FileLog.logError("AdapterRecvBuf's packet: invalid len:" + nPacketLen);
                mAdapterRecvBuf = null;
                return -1;
            }

            if(nPacketLen>mAdapterRecvBuf.length())
                return nRet;

            // 第1个packet,发送出去
            String strPacket = new String(mAdapterRecvBuf.substring(0, nPacketLen).getBytes(Charset.forName("ISO-8859-1")));
            mHandler.post(new Runnable(){
                @Override
                public void run() {
                    if(mAdapterListener!=null)
                        mAdapterListener.onReceivePacket(mAdapterID,strPacket);
                }
            });

            // Bytes past the packet's end are left unconsumed. With 4000 bytes buffered, a
            // 5000-byte packet and 1500 new bytes, the buffer holds 5500, so nRet is 1500 - 500 =
            // 1000. Earlier calls stored data only while the packet was incomplete, so this excess
            // lies within the current range.
            nRet=nEnd-nBegin-(mAdapterRecvBuf.length()-nPacketLen);
            mAdapterRecvBuf=null;
        }catch (Exception ex) {
            FileLog.logError("parse packet Exception:(" + nBegin + "-" + nEnd + ")"+mAdapterRecvBuf.length());
            mAdapterRecvBuf=null;
        }
        FileLog.logError("parse a packet, left:(" + nBegin + "-" + nEnd + ")"+nRet);
        return nRet;
    }

	/**
	 * Parses one packet at nBegin. Returns its length once the packet is complete and posted, 0
	 * when fewer than 12 bytes or fewer than the declared length are present, and -1 on a missing
	 * "sz" or a length below 11.
	 */
	private int doReceive(byte[] byData,int nBegin,int nEnd){
        int nResult=0;
		int nLen=nEnd-nBegin;
		try {
            if( nEnd>nBegin && (nEnd-nBegin)>=12){
                // 第1个sz关键字
                String strLenKey = new String(byData, nBegin, 2);
                if (strLenKey.equals("sz") == false) {
                    // tcp连接出现严重问题,没有一个包没有sz字段
                    Log.e("SA","Tcp receive a packet: cannot find len key!!!"+nBegin+"-"+nEnd);
                    String strBad = new String(byData);
                    FileLog.logError(strBad);
                    return -1;
                }

                // 读取第一个packet的长度
                String strLen = new String(byData, nBegin + 2, 9);
                nLen = Integer.parseInt(strLen);
                if(nLen<11){
                    Log.e("SA","Tcp receive a packet: invalid len:"+nLen);
                    FileLog.logError("Tcp receive a packet: invalid len:"+nLen);
                    return -1;
                }
                if(nLen>(nEnd-nBegin)){
                    // packet未结束,等待下一步,直接返回
                    return nResult;
                }

                // 第1个packet,发送出去
                String strPacket = new String(byData, nBegin, nLen);
                mHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        if(mAdapterListener!=null)
                            mAdapterListener.onReceivePacket(mAdapterID, strPacket);
                    }
                });
            }
            else if(nBegin==nEnd){
                FileLog.logDebug("do receive OK:"+nBegin+"-"+nEnd);
                return nResult;
            }
            else{
                // 剩下的字节不够一个完整的包,当前不丢弃
                FileLog.logDebug("Not a completed packet, need wait:"+nBegin+"-"+nEnd);
                return nResult;
            }

		}catch (Exception ex) {
			Log.e("SA","parse packet Exception:("+nBegin+"-"+nEnd+")");
		}
		Log.d("SA", "parse a packet:(" + nBegin + "-" + nEnd + ")" + nLen);
        // After an exception, nLen is either the parsed packet length or, if parseInt failed, nEnd
        // - nBegin, and that many bytes are reported consumed.
        nResult=nLen;
        return nResult;
	}

	@Override
	public void onClosed(int iCloseType) {
		FileLog.logWarn("Tcp socket closeed, id=" + mAdapterID+"; CloseType:"+iCloseType);
        Log.d("SA","onclosed, id="+mAdapterID+";"+iCloseType);
        // The not-ready notice is delivered directly here, while onConnected posts the ready
        // notice through mHandler.
        if(mAdapterListener!=null)
			mAdapterListener.onAdapterReady(mAdapterID,false);
		// Close type 9 reconnects at once; any other type waits CONNECT_RETRY_INTERVAL.
		tryReconnect(iCloseType==9?true:false);
	}

	private void tryReconnect(boolean bNow){
		FileLog.log("tryReconnect, id=" + mAdapterID+";mNetworkOpen="+mNetworkOpen);
		Log.d("SA","tryReconnect, id=" + mAdapterID+";mNetworkOpen="+mNetworkOpen);
		// Nothing is scheduled while the network is marked closed or after uninit has cleared
		// mHandler; a later networkChanged(true) starts connecting again.
		if (mNetworkOpen && mHandler!=null) {
			if(bNow==false){
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						connect();
					}
				}, CONNECT_RETRY_INTERVAL);
			}
			else{
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						connect();
					}
				});
			}
		}
	}

	@Override
	public void onConnected(boolean bOk) {
		FileLog.logDebug("Tcp socket connected, id=" + mAdapterID+";result="+bOk);
		Log.d("SA","Tcp socket connected, id=" + mAdapterID+";result="+bOk);
		// Cleared first so the retry that follows is not refused as already in progress.
		mConnecting=false;

		if (bOk == false) {
			Log.e("SA","connect error id="+mAdapterID+";mNetworkOpen="+mNetworkOpen);

			tryReconnect(false);
		} else{
			// Restarts the alive window so sendPacket does not count the time spent disconnected
			// as silence.
			mLastAliveTime = SystemClock.elapsedRealtime();

			mHandler.post(new Runnable(){
				@Override
				public void run() {
					if(mAdapterListener!=null)
						mAdapterListener.onAdapterReady(mAdapterID,true);
				}
			});
		}
	}


}
