/*
 * Runs one selector loop that performs all channel operations for NioTcpClientSocket objects.
 * Other threads hand it work by adding connect, read-registration, write and close requests to
 * synchronized lists, setting a quick-check flag and waking the selector. Each pass drains those
 * lists in a fixed order, then waits up to ten seconds in select unless work was just queued. It
 * then dispatches each ready key to the socket attached to it, to finish a connect, read or flush
 * output. Outcomes go back through the socket's onConnected and onClosed callbacks with one of the
 * CloseType codes.
 */
package com.lannozo.superapp4doctor.network.socket;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NioSocketThread extends Thread {

    public static final boolean bUseBufQuick = true;

    /**
     * Per-socket buffer capacities, allocated once in NioTcpClientSocket. A single send larger
     * than 196608 bytes is therefore always refused. An unparsed inbound message that fills all
     * 32768 bytes closes the connection with read_buf_full.
     */
    public static  final int bufSizeForRecv = 32 * 1024;
    public static  final int bufSizeForSend = 192 * 1024;

    /**
     * Close reason codes passed to onClosed; getCloseReson maps each one to display text.
     */
    public static  final int CloseType_timeout = 1;
    public static  final int CloseType_svr_close = 2;
    public static  final int CloseType_read_err = 3;
    public static  final int CloseType_read_buf_full = 4;
    public static  final int CloseType_check_pkg_err = 5;
    public static  final int CloseType_connect_err = 6;
    public static  final int CloseType_write_err = 7;
    public static final int CloseType_accept_err = 8;
    public static final int CloseType_active = 9;
    public static final int CloseType_register_err = 10;

    /**
     * Work queues filled from any thread and drained on this thread at the top of each pass. The
     * drain loops also lock each list, so the isEmpty check and remove(0) happen as one step.
     */
    private List<TcpClient> mRegisterReadList = Collections.synchronizedList(
            new ArrayList<TcpClient>());
    private List<NioTcpClientSocket> mWriteList = Collections.synchronizedList(
            new ArrayList<NioTcpClientSocket>());
    private List<NioTcpClientSocket> mCloseList = Collections.synchronizedList(
            new ArrayList<NioTcpClientSocket>());
    private List<NioTcpClientSocket> mTimeoutCloseList = Collections.synchronizedList(
            new ArrayList<NioTcpClientSocket>());
    private List<TcpClient> mConnectList = Collections.synchronizedList(
            new ArrayList<TcpClient>());
    /**
     * When set, the next pass skips select and counts as a productive pass; it is cleared right
     * after that check.
     */
    private boolean bQuickCheckFlag = false;

    /**
     * The selector is opened during construction, which is why the constructor declares
     * IOException.
     */
    private Selector mSelector = Selector.open();

    /**
     * Any code outside the ten defined values yields an empty string.
     */
    public static String getCloseReson(int iType) {
        if (iType == CloseType_timeout) {
            return "超时";
        } else if (iType == CloseType_svr_close) {
            return "服务器关闭";
        } else if (iType == CloseType_read_err) {
            return "读错误";
        } else if (iType == CloseType_read_buf_full) {
            return "读缓存满";
        } else if (iType == CloseType_check_pkg_err) {
            return "包校验错";
        } else if (iType == CloseType_connect_err) {
            return "连接错误";
        } else if (iType == CloseType_write_err) {
            return "写错误";
        } else if (iType == CloseType_accept_err) {
            return "accept错误";
        } else if (iType == CloseType_active) {
            return "主动关闭";
        }else if(iType == CloseType_register_err) {
            return "监听错误";
        }
        return "";

    }

    public NioSocketThread() throws IOException {

    }

    @Override
    public void run() {
        Log.d("SA","SocketThread run begin");
        int iNo = 0;
        int iBlockNum = 0;

        while(true) {
            iNo++;
            iBlockNum++;
            // Counts consecutive passes that neither had ready channels, nor were flagged for
            // quick work, nor waited out the full select timeout. After more than 100000 such
            // passes in a row, the process exits through System.exit(0).
            if( iBlockNum  > 100000 ) {
                System.exit(0);
            }
            // Queues are drained in this order, so a connect and a close queued together are both
            // handled in one pass, connect first.
            doConnectList();
            doRegisterReadList();
            doWriteList();
            doCloseList();

            int iReadyChannels = 0;
            try {
                long lSelectStart = System.nanoTime();
                if( !bQuickCheckFlag ) {
                    // Blocks for at most 10000 ms; a wakeup from an enqueue method or a ready
                    // channel ends it early.
                    iReadyChannels = this.mSelector.select(10000);
                }
                // Passes that handled queued work or waited out the full timeout are not
                // counted as empty spins.
                if( bQuickCheckFlag || (System.nanoTime() - lSelectStart) / 1000000L >= 10000 ) {
                    iBlockNum = 0;
                }
                bQuickCheckFlag = false;
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("SA","SocketThread exception");
            }

            Log.d("SA","SocketThread readycheanels:" + iReadyChannels);

            // Zero ready channels, which includes a plain wakeup, sends control straight back to
            // draining the queues.
            if(iReadyChannels == 0) {
                continue;
            }

            iBlockNum = 0;
            Set<SelectionKey> selectedKeys = this.mSelector.selectedKeys();
            Iterator<SelectionKey> keyIterator = selectedKeys.iterator();
            while(keyIterator.hasNext()) {
                SelectionKey key = keyIterator.next();
                // The key must be removed from the selected set by hand; otherwise the selector
                // keeps reporting it on later selects.
                keyIterator.remove();

                if (key.isConnectable() ) {
                    NioTcpClientSocket mySocket = (NioTcpClientSocket) key.attachment();
                    SocketChannel channel=(SocketChannel)key.channel();

                    // Completes the non-blocking connect started in doConnectList. Any IOException
                    // on this path, including the bad-port case below, ends up in the catch as
                    // connect_err.
                    if(channel.isConnectionPending()){
                        try{
                            channel.finishConnect(); //可能抛出异常，因为有可能因为没有网络而连接不上，或目标ip不对，或目标端口不对
                            if(channel.socket()!=null){
                                int nPort = channel.socket().getLocalPort();
                                // A local port of 0 means the socket is not bound, so it is forced
                                // into the failure path.
                                if(nPort==0){
                                    //非法端口
                                    Log.d("SA", "connect : nPort == 0");
                                    throw new IOException();
                                }
                                channel.socket().setKeepAlive(true); //心跳包
                                channel.socket().setTcpNoDelay(true);
                            }else{

                                Log.d("SA", "connect : socket is null");
                            }
                            mySocket.onConnected(true);
                            // onConnected runs before the read registration, so mConnected is
                            // already true when the first read event is dispatched. Registering
                            // again replaces this key's OP_CONNECT interest with OP_READ.
                            channel.register(mSelector, SelectionKey.OP_READ, mySocket);
                        }catch(IOException e){
                            // Failure is reported twice: first onConnected(false), then onClosed
                            // with connect_err, which also closes the channel.
                            mySocket.onConnected(false);
                            mySocket.onClosed(CloseType_connect_err);
                        }
                    }

                } else if (key.isReadable()) {
                    //读队列
                    NioTcpClientSocket mySocket = (NioTcpClientSocket) key.attachment();
                    // onRead reads into the socket's buffer, hands complete messages to the
                    // listener and may close the socket.
                    mySocket.onRead(key);
                } else if (key.isWritable()) {
                    NioTcpClientSocket mySocket = (NioTcpClientSocket) key.attachment();
                    // doWrite keeps OP_WRITE registered only while bytes remain unsent, so this
                    // branch serves partially flushed buffers.
                    mySocket.doWrite();
                } else if (key.isAcceptable()) {

                }
            }
        }
    }

    /**
     * Returns true if any registration succeeded. A channel that is already closed fails with
     * ClosedChannelException and is reported as register_err.
     */
    private boolean doRegisterReadList() {
        boolean bRet = false;
        while (true) {
            TcpClient client = null;
            synchronized (this.mRegisterReadList) {
                if (this.mRegisterReadList.isEmpty()) {
                    break;
                }
                client = this.mRegisterReadList.remove(0);
            }
            if (client != null) {
                try {
                    client.channel.register(mSelector, SelectionKey.OP_READ, client.socket);
                    bRet = true;
                } catch (ClosedChannelException e) {
                    client.socket.onConnected(false);
                    client.socket.onClosed(CloseType_register_err);
                }
            }
        }
        return bRet;
    }

    /**
     * The same socket can be queued several times by repeated sends; later doWrite calls may find
     * nothing left and write zero bytes.
     */
    private boolean doWriteList() {
        boolean bRet = false;
        while (true) {
            NioTcpClientSocket client = null;
            synchronized (this.mWriteList) {
                if (this.mWriteList.isEmpty()) {
                    break;
                }
                client = this.mWriteList.remove(0);
            }
            if (client != null) {
                client.doWrite();
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Active closes run before timeout closes. doTimeoutClose only acts while the connect is still
     * pending, so a socket that connected earlier is left open.
     */
    private void doCloseList() {
        while (true) {
            NioTcpClientSocket client = null;
            synchronized (this.mCloseList) {
                if (!this.mCloseList.isEmpty()) {
                    client = this.mCloseList.remove(0);
                } else {
                    break;
                }
            }
            if (client != null) {
                client.doActiveClose();
            }
        }

        while (true) {
            NioTcpClientSocket client = null;
            synchronized (this.mTimeoutCloseList) {
                if (this.mTimeoutCloseList.isEmpty()) {
                    break;
                }
                client = this.mTimeoutCloseList.remove(0);
            }
            if (client != null) {
                client.doTimeoutClose();
            }
        }
    }

    /**
     * For a channel that is not yet connected, this starts a non-blocking connect and registers
     * the channel for OP_CONNECT so run can finish it. Any exception, such as an unresolvable
     * host, is reported as connect_err.
     */
    private void doConnectList() {
        while (true) {
            TcpClient client = null;
            synchronized (this.mConnectList) {
                if (this.mConnectList.isEmpty()) {
                    break;
                }
                client = this.mConnectList.remove(0);
            }
            if (client != null) {
                try {
                    if (!client.channel.isConnected()) {
                        client.channel.connect(new InetSocketAddress(
                                client.socket.getHost(),
                                client.socket.getPort()));
                    }
                    client.channel.register(mSelector, SelectionKey.OP_CONNECT, client.socket);
                } catch (Exception e) {
                    e.printStackTrace();
                    client.socket.onConnected(false);
                    client.socket.onClosed(CloseType_connect_err);
                }
            }
        }
    }

    /**
     * The enqueue methods can be called from any thread. Each one adds to a queue, sets the
     * quick-check flag and wakes the selector, so the loop drains the queue without waiting out
     * the 10 s select.
     */
    protected void addActiveCloseInfo(NioTcpClientSocket mSocket) {
        this.mCloseList.add(mSocket);
        this.bQuickCheckFlag = true;
        this.mSelector.wakeup();
    }

    protected void addTimeoutCloseInfo(NioTcpClientSocket mSocket) {
        this.mTimeoutCloseList.add(mSocket);
        this.bQuickCheckFlag = true;
        this.mSelector.wakeup();
    }

    protected void addConnectInfo(NioTcpClientSocket mySocket,SocketChannel mSocketChannel) {
        TcpClient client = new TcpClient();
        client.socket = mySocket;
        client.channel = mSocketChannel;
        this.mConnectList.add(client);
        this.bQuickCheckFlag = true;
        this.mSelector.wakeup();
    }

    /**
     * The socket is always queued. When bWakeup is false, send already had unsent output pending,
     * so the loop is not woken for the appended bytes.
     */
    protected void addWriteInfo(NioTcpClientSocket mySocket,boolean bWakeup) {
        this.mWriteList.add(mySocket);
        if( bWakeup ) {
            this.bQuickCheckFlag = true;
            this.mSelector.wakeup();
        }
    }

    protected void addRegisterReadInfo(NioTcpClientSocket mySocket,SocketChannel mSocketChannel) {
        TcpClient client = new TcpClient();
        client.socket = mySocket;
        client.channel = mSocketChannel;
        this.mRegisterReadList.add(client);
        this.bQuickCheckFlag = true;
        this.mSelector.wakeup();
    }

    /**
     * Called from doWrite. Registering a channel again with the same selector updates its existing
     * key's interest set and attachment instead of creating a second key.
     */
    protected void registerWriteAndRead(NioTcpClientSocket mySocket,SocketChannel mSocketChannel) throws ClosedChannelException {
        mSocketChannel.register(mSelector,
                SelectionKey.OP_WRITE|SelectionKey.OP_READ, mySocket);
    }

    protected void registerRead(NioTcpClientSocket mySocket,SocketChannel mSocketChannel) throws ClosedChannelException {
        mSocketChannel.register(mSelector, SelectionKey.OP_READ, mySocket);
    }

    /**
     * Pairs a channel with the socket object that becomes its selection key attachment.
     */
    private class TcpClient {
        SocketChannel channel;
        NioTcpClientSocket socket;
    }
}
