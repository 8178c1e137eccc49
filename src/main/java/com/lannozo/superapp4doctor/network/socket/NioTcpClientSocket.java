/*
 * Wraps one non-blocking TCP client channel with fixed input and output byte buffers and leaves
 * the channel I/O to a shared NioSocketThread. connect, send and close only copy data or queue
 * work, and the loop thread later calls back doWrite, onRead, doTimeoutClose and doActiveClose.
 * Connection state, received bytes, sent counts and close reasons reach the caller through an
 * OnSocketListener. Its onReceive decides how many buffered bytes form complete messages. send and
 * doWrite share the output buffer by locking on it, and the input buffer is locked the same way.
 */
package com.lannozo.superapp4doctor.network.socket;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class NioTcpClientSocket {
    protected String sHost;             // 主机ip
    protected int iPort;                // 端口
    private boolean mConnected = false;

    private SocketChannel mSocketChannel;
    private NioSocketThread mNioSocketThread;
    private ByteBuffer mBufferInput;

    private ByteBuffer mBufferOutput;
    OnSocketListener mSocketListener;



    public NioTcpClientSocket(String sHostIp,
                              int iPort,
                              NioSocketThread mBinSocketThread) throws IOException {
        this.sHost = sHostIp;
        this.iPort = iPort;
        this.mNioSocketThread = mBinSocketThread;


        mSocketChannel = SocketChannel.open();
        mSocketChannel.configureBlocking(false);

        // Output buffer rule: bytes between position and limit are queued but unsent, and the
        // space from limit to capacity is free for send. Starting flipped gives position 0 and
        // limit 0, which is an empty queue.
        mBufferInput = ByteBuffer.allocate(NioSocketThread.bufSizeForRecv);
        mBufferOutput = ByteBuffer.allocate(NioSocketThread.bufSizeForSend);
        mBufferOutput.flip(); //limit 置 0，表示暂无待发送数据
    }

    public void setSocketListener(OnSocketListener listener) {
        this.mSocketListener = listener;
    }

    /**
     * Free space is counted only after limit. Bytes already sent, before position, are not reused
     * until doWrite resets a fully sent buffer to 0/0.
     */
    public int getWirteableSize() {
        return mBufferOutput.capacity() - mBufferOutput.limit();
    }

    /**
     * Received but unparsed bytes occupy the input buffer from 0 up to position.
     */
    public boolean isInputBufferFull() {
        int leftsize = mBufferInput.capacity() - mBufferInput.position();
        return (leftsize == 0 );
    }

    public String getHost() {
        return this.sHost;
    }

    public int getPort() {
        return this.iPort;
    }

    /**
     * The close is deferred to the loop thread, which calls doActiveClose and reports the active
     * close type.
     */
    public void close() {
        this.mNioSocketThread.addActiveCloseInfo(this);
    }

    public void connect(final int iMSec) throws IOException {
        Log.d("SA","Socke connect begin");
        // A channel closed by an earlier onClosed cannot reconnect, so a fresh non-blocking
        // channel is opened instead.
        if( !this.mSocketChannel.isOpen()) {
            this.mSocketChannel = SocketChannel.open();
            this.mSocketChannel.configureBlocking(false);
        }

        // A positive iMSec starts a watcher thread that checks once per second and queues a
        // timeout close once the elapsed whole-second count exceeds iMSec. For example, iMSec 5
        // fires on the first check at which at least 6 seconds have passed. That close only takes
        // effect if the connect is still pending.
        if(iMSec>0) {
            final NioTcpClientSocket socket = this;
            new Thread() {
                @Override
                public void run() {
                    long iBeginSec = System.currentTimeMillis()/1000;
                    long iCurSec = 0;
                    while(true) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        iCurSec = System.currentTimeMillis()/1000;
                        if(iCurSec - iBeginSec > iMSec ) {
                            mNioSocketThread.addTimeoutCloseInfo(socket);

                            break;
                        }
                    }

                }
            }.start();

        }
        this.mNioSocketThread.addConnectInfo(this,this.mSocketChannel);
    }

    protected void doTimeoutClose() {
        if(this.mSocketChannel.isConnectionPending()) {
            this.onConnected(false);
            this.onClosed(NioSocketThread.CloseType_timeout);
        }
    }

    protected void doActiveClose() {
        this.onClosed(NioSocketThread.CloseType_active);
    }

    public int send(byte[] pkg) {

        return send(pkg, 0, pkg.length);
    }

    /**
     * Returns -1 when not connected and 1 when queued. Returns 0 when the data does not fit in the
     * space after limit; nothing is copied then, so the caller must retry. For example, limit
     * 190000 out of 196608 leaves 6608 bytes, so a 7000-byte send returns 0.
     */
    public int send(byte[] pkg, int offset, int length) {
        if (!this.mConnected) {
            return -1;
        }

        boolean bNeedRegister = false;

        synchronized (this.mBufferOutput) {
            int iOldPosition = mBufferOutput.position();
            int iOldLimit = mBufferOutput.limit();
            int iCapacity = mBufferOutput.capacity();

            int iLeft = iCapacity - iOldLimit;
            if (iLeft < length) {
                return 0;
            }

            // Opens the window from limit to capacity to append, then restores position and moves
            // limit to the new end, keeping the unsent range contiguous.
            mBufferOutput.position(iOldLimit);
            mBufferOutput.limit(iCapacity);
            mBufferOutput.put(pkg, offset, length);
            int iNewPosition = mBufferOutput.position();

            mBufferOutput.position(iOldPosition);
            mBufferOutput.limit(iNewPosition);
            // Only a change from empty to non-empty asks for a wakeup, because otherwise a flush
            // is already pending.
            bNeedRegister = iOldPosition == iOldLimit;

            this.mNioSocketThread.addWriteInfo(this, bNeedRegister);
        }

        return 1;
    }


    /**
     * Pending output is discarded and the input buffer emptied before the listener is told. If
     * closing the channel throws, those resets are skipped, but the listener is still notified.
     */
    protected void onClosed(int iCloseType) {
        this.mConnected = false;

        try {
            this.mSocketChannel.close();
            synchronized (mBufferInput) {
                mBufferInput.clear();
            }

            synchronized (mBufferOutput) {
                mBufferOutput.clear();
                mBufferOutput.flip();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mSocketListener != null) {
            mSocketListener.onClosed(iCloseType);
        }
    }

    protected void onConnected(boolean bOk) {
        if (bOk) {
            this.mConnected = true;
        }else {
            mConnected = false;

        }

        if (mSocketListener != null) {
            mSocketListener.onConnected(bOk);
        }
    }


    public boolean isConnected() {
        return this.mConnected;
    }

    protected void doWrite()
    {
    	if (!this.mConnected) {
    		return;
    	}

        try {
            synchronized (this.mBufferOutput) {

                // write sends whatever the channel accepts right now and advances position; nCount
                // can be 0.
                int nCount = this.mSocketChannel.write(mBufferOutput);
                //如果缓冲区内数据超过了channel一次write的能力，需要监控OP_WRITE，以便下次进行write
                if (mBufferOutput.hasRemaining()) {
                    this.mNioSocketThread.registerWriteAndRead(this,this.mSocketChannel);
                } else {
                    // Everything was sent, so the buffer resets to 0/0 and its whole capacity is
                    // free for send again.
                    mBufferOutput.position(0);
                    mBufferOutput.limit(0);
                    this.mNioSocketThread.registerRead(this,this.mSocketChannel);
                }

                onSent(nCount);
            }
        } catch (IOException e) {
        	// A write failure closes the socket with write_err.
        	onClosed(NioSocketThread.CloseType_write_err);
        }

    }

    /**
     * The listener returns how many bytes it consumed from nStart, 0 if the data is still
     * incomplete, or a negative value for a bad packet. Without a listener nEnd is returned, which
     * consumes everything when nStart is 0.
     */
    protected int onReceive(byte[] byData, int nStart, int nEnd) {
        if (mSocketListener != null) {
            return mSocketListener.onReceive(byData, nStart, nEnd);
        }

        return nEnd;
    }

    protected void onSent(int nCount) {
        if (mSocketListener != null) {
            mSocketListener.onSent(nCount);
        }
    }

    protected void onRead(SelectionKey key) {
        Log.d("SA","clientSocket onRead:"+mConnected);
        if (!this.mConnected) {
            return;
        }

        SocketChannel channel = (SocketChannel)key.channel();
        boolean bCloseClient = false;
        int iCloseType = 0;

        try {
            synchronized (this.mBufferInput) {
                int iRet = channel.read(this.mBufferInput);
                //服务器端被关闭
                if( iRet <=0 ) {
                    bCloseClient = true;
                    iCloseType = NioSocketThread.CloseType_svr_close;
                }
            }
        } catch (IOException e) {
            bCloseClient = true;
            iCloseType = NioSocketThread.CloseType_read_err;
            Log.d("SA","clientSocket read inputbuffer exception:");
            //服务器端出现异常
        }

        if( !bCloseClient ) {
            synchronized (this.mBufferInput) {
                int iBeginPos = 0;
                // Offers the unparsed range from iBeginPos to position to the listener and
                // advances by the count it consumed. For example, with 100 bytes buffered and
                // returns of 40 then 0, iBeginPos becomes 40 and the loop stops with 60 bytes
                // left.
                while( iBeginPos < mBufferInput.position()) {
                    int nRet = onReceive(this.mBufferInput.array(), iBeginPos, mBufferInput.position());
                    if( nRet > 0 ) { //处理成功，继续
                        iBeginPos += nRet;
                    }else  {
                        if(nRet == 0 ) {
                            //处理失败，继续读取，如果缓存区满，需要关闭连接
                            if( (mBufferInput.position() == mBufferInput.capacity())
                                    && iBeginPos == 0 ) {
                                bCloseClient = true;
                                iCloseType = NioSocketThread.CloseType_read_buf_full;

                            }
                        } else {
                            //解码错误
                            bCloseClient = true;
                            iCloseType = NioSocketThread.CloseType_check_pkg_err;
                        }
                        break;
                    }
                }
                // Moves the leftover bytes to the start of the buffer so the next read appends
                // after them; in the example they occupy 0..59 and position becomes 60. Nothing
                // moves when no bytes were consumed.
                if( iBeginPos > 0 ) {
                    //把未处理完整的数据重新放入缓冲区
                    int iLeftLen = mBufferInput.position() - iBeginPos;
                    if( iLeftLen > 0 ) {
                        byte[] leftData = new byte[iLeftLen];
                        System.arraycopy(mBufferInput.array(),iBeginPos,leftData,0,iLeftLen);
                        mBufferInput.clear();
                        mBufferInput.put(leftData,0,leftData.length);
                    } else  {
                        mBufferInput.clear();
                    }
                }
            }
        }

        // The close runs after the input buffer lock is released.
        if( bCloseClient ) {
            this.onClosed(iCloseType);
        }
    }

    /**
     * In the code shown, every one of these callbacks is invoked from the NioSocketThread loop.
     */
    public interface OnSocketListener {
        void onConnected(boolean bOk);
        void onClosed(int iCloseType);
        int onReceive(byte[] byData, int nStart, int nEnd);
        void onSent(int nCount);
    }
}
