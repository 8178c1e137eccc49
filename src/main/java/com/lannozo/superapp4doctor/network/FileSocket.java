/*
 * Wraps one NioTcpClientSocket for a single upload session. It keeps at most one outgoing packet
 * pending and sends it in chunks no larger than the socket's writable size. Incoming bytes are cut
 * into frames whose first 4 bytes give the frame length, those 4 bytes included. Socket events are
 * reposted to the Handler with the session id from init and delivered to the OnFileSocketListener.
 * Calls go init, setFileSocketListener, connect, then sendPacket once onConnected reports success.
 * uninit drops the Handler, so later sent, close and connect events are discarded.
 */
package com.lannozo.superapp4doctor.network;

import android.os.Handler;
import android.util.Log;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.network.socket.NioTcpClientSocket;

import java.io.IOException;
import java.nio.ByteBuffer;

public class FileSocket implements NioTcpClientSocket.OnSocketListener {
    private NioTcpClientSocket mSocket;

    private Handler mHandler;
    private long mID;


    //发送缓冲
    private ByteBuffer mBuffer;
    /**
     * Replaced by the value given to init and passed to the socket's connect.
     */
    private int mConnectTimeOut = 3;


    //通道事件通知
    public interface OnFileSocketListener {
        /**
         *
         * 数据发送后的回调
         *
         * @param lID
         * @param bSucc
         * @param sentSize, 非负数表示正常信息，负数表示其他信息。
         */
        void onSent(long lID, boolean bSucc, long sentSize);


        /**
         *
         * 链接关闭通知
         *
         * @param nID
         * @param nRet
         */
        void onClosed(long nID, int nRet);


        /**
         *
         * 通道连接后的回调
         *
         * @param nID
         * @param bOK
         */
        void onConnected(long nID, boolean bOK);


        /**
         *
         * 收到数据后的回调
         *
         * @param nID
         * @param buffer
         */
        void onReceive(long nID, ByteBuffer buffer);
    }

    private OnFileSocketListener mListener;


    /**
     *
     * 设置通知函数
     *
     * @param l
     */
    public void setFileSocketListener(OnFileSocketListener l) {
        mListener = l;
    }


    /**
     *
     * 初始化通道
     *
     * @param nID 通道标识
     * @param nTimeout 连接超时时间
     * @param handler
     * @return
     */
    public boolean init(long nID, int nTimeout, Handler handler) {
        // Must run before connect, since the id tags every callback and the Handler carries them;
        // this method opens nothing.
        mID = nID;
        mConnectTimeOut = nTimeout;
        mHandler = handler;

        return true;
    }


    /**
     *
     * 销毁通道
     *
     */
    public void uninit() {
        Log.d("FS", "FileSocket uninit..");
        // The Handler is cleared under the same lock onClosed takes, so no close event is posted
        // once this returns. close then drops the socket and any pending packet.
        synchronized (this) {
            mHandler = null;
        }

        close();
    }


    /**
     *
     * 是否就绪
     *
     * @return
     */
    public boolean isReady() {
        synchronized (this) {
            if (mSocket != null) {
                return mSocket.isConnected();
            }

            return false;
        }
    }


    /**
     *
     * 发送包
     *
     * @param buffer
     * @return >0 表示已发送的字节数，=0表示没有待发送的数据； <0表示失败
     */
    public int sendPacket(ByteBuffer buffer) {
        synchronized (this) {
            // Only one packet may be pending. While earlier bytes are still queued, a new packet
            // is refused with -1 and left untouched.
            if (mBuffer != null) {
                Log.d("FS", "Sending last packet, buffer size:" + mSocket.getWirteableSize());
            } else {
                mBuffer = buffer;
                if (mBuffer != null) {
                    // The caller leaves the buffer in write mode; flip makes the bytes written so
                    // far readable from position 0.
                    mBuffer.flip();

                    return trySendPacket();
                }
            }
            return -1;
        }
    }


    /**
     *
     * 尝试发送包
     *
     * @return
     */
    private int trySendPacket() {
        synchronized(this) {
            // 0 means nothing is pending, either no packet or one that has fully drained; onSent
            // takes that as completion.
            if (mBuffer == null) {
                return 0;
            }

            int nRet = 0;
            if (mBuffer.remaining() == 0) {
                mBuffer = null;
                return 0;
            }
            byte[] sendData;

            // A disconnected socket drops the pending packet and fails.
            if (!isReady()) {
                Log.d("FS", "socket not ready!");
                mBuffer = null;
                return -1;
            }

            try {
                // If all remaining bytes fit the writable size, they go out in one send and the
                // packet is cleared; -1 if send reports nothing written.
                if (mSocket.getWirteableSize() >= mBuffer.remaining()) {
                    sendData = new byte[mBuffer.remaining()];
                    mBuffer.get(sendData);
                    nRet = mSocket.send(sendData);

                    if (nRet > 0) {
                        mBuffer =null;
                    } else {
                        mBuffer = null;
                        //有可能连接已经断开
                        return -1;
                    }
                } else {
                    // Otherwise only a writable-size chunk is sent and the rest stays pending for
                    // the next onSent. Example: 10000 remaining and 4096 writable sends 4096 and
                    // leaves 5904; a short send gives -1.
                    Log.d("FS", "Packet too large:" + (mBuffer.limit() - mBuffer.position()) + "->" + mSocket.getWirteableSize());

                    sendData = new byte[mSocket.getWirteableSize()];
                    mBuffer.get(sendData);
                    nRet = mSocket.send(sendData);
                    nRet = (nRet == sendData.length) ? nRet : -1;
                }
                return nRet;
            } catch(Exception e) {
                // Any exception from the socket is logged and reported as -1.
                FileLog.logFatal("sendpacket exception!!!id=" + mID);
                FileLog.logFatal(e.getLocalizedMessage());
                return -1;
            }
        }
    }


    /**
     *
     * 连接服务器
     *
     * @param strIP IP/域名
     * @param nPort 端口
     * @return
     */
    public boolean connect(final String strIP, final int nPort) {
        Log.d("SA", "connect begin, id=" + mID);
        synchronized(this) {
            try {
                // The socket is created once and reused; close drops it, so a later connect builds
                // a new one.
                if(mSocket == null) {
                    mSocket = new NioTcpClientSocket(strIP, nPort, SocketThread.instance());

                    mSocket.setSocketListener(this);
                }
                if(mSocket.isConnected()) {
                    FileLog.log("Tcp socket is connected!! id=" + mID);
                    return true;
                }

                // True here means the attempt was started; success or failure arrives later
                // through onConnected.
                mSocket.connect(mConnectTimeOut);
            } catch (IOException e) {
                FileLog.logError("Exception!!" + e.getLocalizedMessage());
                return false;
            }
            return true;
        }
    }


    /**
     *
     * 关闭连接
     *
     */
    public void close() {
        synchronized(this) {
            FileLog.log("close begin, id=" + mID);
            if(mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
            mBuffer = null;
        }
    }


    /**
     *
     * 数据发送完成
     *
     * @param nCount
     */
    @Override
    public void onSent(int nCount) {
        //当前没有要求发送的数据
        if (nCount == 0) {
            // Zero bytes written means no data was outstanding, so nothing is reported.
            return;
        }

        // Pushes the next chunk. -1 reports failure with size 0; 0 means the packet has drained
        // and reports success with nCount; a positive result means another chunk went out, so
        // reporting waits.
        int nRet = trySendPacket();
        if (nRet == -1) {
            fireEventOnSent( false, 0);
        } else if(nRet == 0) {
            fireEventOnSent( true, nCount);
        }
    }


    /**
     *
     * 触发事件通知
     *
     * @param bSucc
     * @param sentSize, 应该是非负数
     */
    private void fireEventOnSent(final boolean bSucc, final long sentSize) {
        // Posted so the listener runs on the Handler's thread; after uninit the Handler is null
        // and the event is dropped.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onSent(mID, bSucc, sentSize);
                    }
                }
            });
        }
    }


    /**
     *
     * 收到数据后的回调
     *
     * @param byData 包括头4个字节的长度
     * @param nBegin
     * @param nEnd
     * @return 处理的字节
     */
    @Override
    public int onReceive(byte[] byData, int nBegin, int nEnd) {
        Log.d("SA", "OnReceive:" + nBegin + "-" + nEnd);
        if (nBegin == nEnd) {
            return 0;
        }

        // Consumes complete frames and returns their total length, leaving a trailing partial
        // frame. Example: a 20-byte frame followed by 3 bytes returns 20. A negative stop from
        // doReceive gives -1.
        int nOffset = nBegin;
        int nSum = 0;
        int nLen;
        do {
            nLen = doReceive(byData, nOffset, nEnd);
            if (nLen <= 0) {
                break;
            }

            nOffset += nLen;
            nSum += nLen;
        } while (true);

        return (nLen == 0)?nSum: -1;
    }


    /**
     *
     * 处理收到的数据
     *
     * @param byData
     * @param nBegin
     * @param nEnd
     * @return 处理的字节数（包括了长度字节）.<0表示断线，=0表示数据还未收完
     */
    private int doReceive(byte[] byData, int nBegin, int nEnd) {
        final ByteBuffer bbBuffer;
        final ByteBuffer bbLen;
        int nLen = nEnd - nBegin;
        try {
            // Fewer than 4 bytes cannot hold the length field, so 0 asks for more data.
            if ((nEnd <= nBegin) || (nEnd - nBegin < 4)) {
                if (nBegin == nEnd) {
                    FileLog.logDebug("do receive OK:" + nBegin + "-" + nEnd);
                    return 0;
                }

                FileLog.logDebug("Not a completed packet, need wait:" + nBegin + "-" + nEnd);

                return 0;
            }

            bbLen = ByteBuffer.allocate(4);

            // The length is read as a big-endian int, ByteBuffer's default order, and it counts
            // these 4 bytes.
            bbLen.put(byData, nBegin, 4);
            bbLen.flip();
            nLen = bbLen.getInt();

            // A frame that has not fully arrived returns 0 and leaves its bytes for a later call.
            if (nEnd - nBegin < nLen) {
                return 0;
            }

            bbBuffer = ByteBuffer.allocate(nLen);
            // The whole frame, length prefix included, is copied into its own buffer before being
            // posted.
            bbBuffer.put(byData, nBegin, nLen);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onReceive(mID, bbBuffer);
                    }
                }
            });
        } catch (Exception e) {
            // An exception, such as a negative length rejected by allocate, is only logged. The
            // parsed length is still returned, so a negative one makes onReceive return -1.
            Log.e("FS", "parse packet Exception:(" + nBegin + "-" + nEnd + ")");
        }

        Log.d("FS", "parse a packet:(" + nBegin + "-" + nEnd + ")" + nLen);

        return nLen;
    }


    /**
     *
     * 关闭链接通知
     *
     * @param iCloseType
     */
    @Override
    public void onClosed(final int iCloseType) {
        Log.d("SA", "onclosed, id=" + mID + ";" + iCloseType);
        // Checked and posted under the lock that uninit uses to clear the Handler.
        synchronized(this) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onClosed(mID, iCloseType);
                        }
                    }
                });
            }
        }
    }


    /**
     *
     * 连接通知
     *
     * @param bOk
     */
    @Override
    public void onConnected(final boolean bOk) {
        Log.d("SA", "Tcp socket connected, id=" + mID + ";result=" + bOk);
        // Posts the connect result; FileAgent sends its query only after success arrives here.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onConnected(mID, bOk);
                    }
                }
            });
        }
    }
}
