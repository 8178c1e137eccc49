/*
 * Uploads a local file to a fixed file server over TCP, one FileSocket and one RequestData per
 * call, keyed by the session id that invoke returns. Each upload is a state machine driven by
 * FileSocket callbacks on the Handler thread. It connects and sends an upload query. Unless the
 * query reply's first flag is true, it then sends the file in fragments; the server chooses the
 * fragment size, starting offset and compression, and the upload ends when a reply carries a URL
 * and a total equal to the size being sent. Progress goes out through fireEventOnProgress. Each
 * terminal path in the callbacks calls onFinish and then fireEventFileResult, so the request is
 * removed and torn down before its result is reported.
 */
package com.lannozo.superapp4doctor.network;

import android.os.Handler;
import android.util.Log;

import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.MessageGZIP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Acts as the listener for every FileSocket it creates, so all four socket callbacks land here and
 * are routed to a request by the session id they carry.
 */
public class FileAgent extends BaseAgent implements FileSocket.OnFileSocketListener {
    private final String TAG = getClass().getSimpleName();

    /**
     * Every upload connects to this host and port through FileSocket.connect in invoke.
     */
    private final String TCP_FILE_IP = "file.example";
    private final int TCP_FILE_PORT = 8000;

    //成员变量
    public Handler mHandler;
    /**
     * Live uploads keyed by session id. invoke adds an entry before connecting, so the first
     * callback can find it; only onFinish or uninit removes it. Callbacks for an id that is no
     * longer here are ignored.
     */
    private RequestMap<RequestData> mRequestMap = null;

    //文件类型定义
    public static final String FILE_TYPE_ICON = "ICON";
    public static final String FILE_TYPE_PIC = "PIC";
    public static final String FILE_TYPE_AUDIO = "AUDIO";
    public static final String FILE_TYPE_VIDEO = "VIDEO";
    public static final String FILE_TYPE_MEDICAL_PIC = "MEDICAL_PIC";
    public static final String FILE_TYPE_OTHER = "OTHER";

    //状态定义
    private final int STATE_INIT = 0;
    /**
     * A request is INIT after invoke, QUERY once the query packet is sent, and FILE after each
     * fragment is sent. onReceive parses a reply according to this state and ignores data in any
     * other state.
     */
    private final int STATE_QUERY = 1;
    private final int STATE_FILE = 2;
    private final int STATE_FINISH = 4;

    //Tcp 连接超时
    private final int TCP_CONNECT_TIMEOUT = 3;


    //构造函数
    public FileAgent() {
        mRequestMap = new RequestMap<>();
    }

    public boolean init(Handler handler) {
        // Only stores the Handler. It must be set before invoke, because each new FileSocket
        // captures it in init and posts every callback through it.
        mHandler = handler;

        return true;
    }

    public void uninit() {
        // For each open upload, closes the socket, the file stream and any temporary compressed
        // file, then empties the map; no result event is fired for these uploads.
        if (mRequestMap != null) {
            for (RequestData requestData : mRequestMap.values()) {
                requestData.uninit();
            }
            mRequestMap.clearRequest();
        }
    }


    /**
     *
     * 是否支持给定模式
     *
     * @param mode
     * @return
     */
    @Override
    public boolean onSupported(Protocols.Mode mode) {
        // Only the file mode is handled here; every other mode returns false.
        if (mode == Protocols.Mode.FILE_MODE) {
            return true;
        }

        return false;
    }


    /**
     *
     * 执行命令
     *
     * @param cmd
     * @param params
     */
    public long invoke(Command cmd, Object... params) {
        // The id is drawn before the command is checked; it then tags the RequestData, its
        // FileSocket and every event later reported for this upload.
        long lSessionID = mRequestMap.getNextID();
        // Only CMD_UPLOAD_FILE is handled. params must be the source file name, a type string and
        // a Long group id, in that order, or the casts throw. Any other command returns -1.
        if (cmd == Command.CMD_UPLOAD_FILE) {
            RequestData requestData = new RequestData();

            requestData.setID(lSessionID);
            // Opens the source file and computes its MD5 and size; a missing or unreadable file
            // returns -1 before any socket is created.
            if (!requestData.setSrcFile((String) params[0])) {
                return -1;
            }
            // The source size is recorded once here and serves as the denominator for progress in
            // onSent.
            requestData.setSrcFileLength(requestData.getSrcFileSize());

            requestData.setType((String) params[1]);
            requestData.setGroupID((Long) params[2]);

            requestData.setSocket(new FileSocket());
            requestData.getSocket().init(lSessionID, TCP_CONNECT_TIMEOUT, mHandler);

            requestData.setState(STATE_INIT);
            requestData.getSocket().setFileSocketListener(this);
            // Registered before connect so that onConnected, posted later through the Handler, can
            // look the request up.
            mRequestMap.addRequest(lSessionID, requestData);
            // A true return only means the attempt was started or the socket was already open; the
            // outcome arrives in onConnected.
            if (requestData.getSocket().connect(TCP_FILE_IP, TCP_FILE_PORT)) {
                return lSessionID;
            }

            // When connect fails, the request is removed and torn down and -1 is returned, with no
            // result event.
            mRequestMap.removeRequest(lSessionID);
            requestData.uninit();
        }

        return -1;
    }


    /**
     *
     * 通道底层建立连接的回调
     *
     * @param nID
     * @param bOK
     */
    @Override
    public void onConnected(long nID, boolean bOK) {
        RequestData requestData = mRequestMap.findRequest(nID);
        if (requestData == null) {
            Log.e(TAG, "Cannot find request!!");
            return;
        }

        // A failed connection ends the request and reports -1 with no URL.
        if (!bOK) {
            onFinish(nID);

            fireEventFileResult(nID, -1, null);

            return;
        }

        // The query carries the session id, getUin(), the source file name as given, the type and
        // the token; the last argument is passed empty.
        ByteBuffer sendBuffer = (ByteBuffer) ProtocolSet.instance().getProtocol(Command.CMD_UPLOAD_QUERY).request(requestData.getID() ,
                NetManagerWrapper.instance().getUin() ,
                requestData.getSrcFile(),
                requestData.getType(),
                getToken(),
                "");

        // sendPacket returns bytes written, 0 or -1; anything not positive ends the upload with
        // -1.
        int nLen = requestData.getSocket().sendPacket(sendBuffer);
        if (nLen <= 0) {
            onFinish(nID);

            fireEventFileResult(nID, -1, null);

            return;
        }

        // From here the next received packet is parsed as the query reply.
        requestData.setState(STATE_QUERY);
    }


    /**
     *
     * 通道底层收到数据的回调
     *
     * @param nID
     * @param buffer
     */
    @Override
    public void onReceive(long nID, ByteBuffer buffer) {
        RequestData requestData = mRequestMap.findRequest(nID);
        if (requestData == null) {
            Log.e(TAG, "Cannot find request!!");
            return;
        }
        // Query reply objects are read by position: [0] a flag, [1] a URL, [2] the uuid, [3] the
        // offset, [4] the fragment size, [5] the compress flag. A failed result code is reported
        // as it is.
        if (requestData.getState() == STATE_QUERY) {
            ResultData resultData = ProtocolSet.instance().getProtocol(Command.CMD_UPLOAD_QUERY).response(buffer);
            if (ErrorCode.isResultFailed(resultData.getResult())) {
                onFinish(nID);

                fireEventFileResult(nID, resultData.getResult(), null);

                return;
            }

            // When the flag is false the file is sent. When it is true the upload ends at once
            // with result 0 and object [1] as the URL.
            if (!(Boolean) resultData.getObjects()[0]) {
                // setCompress must come first: it may gzip the source into a temporary file.
                // setOffset, readFile, getFileSize and getFileMd5 all choose between the source
                // and that copy according to this flag.
                requestData.setCompress((Boolean) resultData.getObjects()[5]);
                requestData.setUuid((String) resultData.getObjects()[2]);
                long lOffset = (Long) resultData.getObjects()[3];
                long lFragmentSize = (Long) resultData.getObjects()[4];
                // The fragment size becomes an int read length, so a value below 0 or above
                // Integer.MAX_VALUE ends the upload with -1.
                if (lFragmentSize < 0 || lFragmentSize > Integer.MAX_VALUE) {
                    onFinish(nID);

                    fireEventFileResult(nID, -1, null);

                    return;
                }
                requestData.setFragmentSize((int) lFragmentSize);
                // Skips the selected stream forward to the server's offset, so the first fragment
                // starts there.
                requestData.setOffset((int) lOffset);

                // Reads at most one fragment; null means this read or the earlier skip failed,
                // which ends the upload.
                byte[] byFragment = requestData.readFile();
                if (byFragment == null) {
                    onFinish(nID);

                    fireEventFileResult(nID, -1, null);

                    return;
                }
                // Each upload packet carries the sent file's MD5 and size, the source file's MD5
                // and size, the offset of this fragment, the fragment bytes and the group id.
                ByteBuffer sendBuffer = (ByteBuffer) ProtocolSet.instance().getProtocol(Command.CMD_UPLOAD_FILE).request(requestData.getID() ,
                        NetManagerWrapper.instance().getUin() ,
                        getToken(),
                        requestData.getUuid(),
                        requestData.getSrcFile(),
                        requestData.getType(),
                        requestData.isCompress(),
                        requestData.getFileMd5(),
                        requestData.getFileSize(),
                        requestData.getSrcFileMd5(),
                        requestData.getSrcFileSize(),
                        lOffset,
                        byFragment, requestData.getGroupID());

                int nLen = requestData.getSocket().sendPacket(sendBuffer);
                // State stays FILE after each send, so every following reply is parsed as an
                // upload reply.
                if (nLen > 0) {
                    requestData.setState(STATE_FILE);
                } else {
                    onFinish(nID);

                    fireEventFileResult(nID, -1, null);
                }
            } else {
                onFinish(nID);

                fireEventFileResult(nID, 0, (String) resultData.getObjects()[1]);
            }
        } else if (requestData.getState() == STATE_FILE) {
            ResultData resultData = ProtocolSet.instance().getProtocol(Command.CMD_UPLOAD_FILE).response(buffer);
            // Upload reply objects: [0] is a URL and [1] the server's total size. A failed result
            // code ends the upload with that code.
            if (ErrorCode.isResultFailed(resultData.getResult())) {
                onFinish(nID);

                fireEventFileResult(nID, resultData.getResult(), null);

                return;
            }

            long nTotalSize = (Long) resultData.getObjects()[1];
            String strUrl = (String) resultData.getObjects()[0];
            // The upload continues while the URL is null or empty, or while the total differs from
            // getFileSize. Example: sending 10000 bytes in 4096-byte fragments, replies with
            // totals of 4096 and 8192 each trigger another fragment, and a reply with a URL and
            // 10000 finishes.
            if ((strUrl == null)
                    || (strUrl.equals("") == true)
                    || (requestData.getFileSize() != nTotalSize)) {
                // The stream position already sits after the last fragment, so this read returns
                // the next bytes without another skip.
                byte[] byFragment = requestData.readFile();
                if (byFragment == null) {
                    onFinish(nID);

                    fireEventFileResult(nID, -1, null);

                    return;
                }
                // Continuation packets pass an empty token and use the server's reported total as
                // the fragment offset.
                ByteBuffer sendBuffer = (ByteBuffer) ProtocolSet.instance().getProtocol(Command.CMD_UPLOAD_FILE).request(requestData.getID() ,
                        NetManagerWrapper.instance().getUin() ,
                        "",
                        requestData.getUuid(),
                        requestData.getSrcFile(),
                        requestData.getType(),
                        requestData.isCompress(),
                        requestData.getFileMd5(),
                        requestData.getFileSize(),
                        requestData.getSrcFileMd5(),
                        requestData.getSrcFileSize(),
                        nTotalSize,
                        byFragment, requestData.getGroupID());

                int nLen = requestData.getSocket().sendPacket(sendBuffer);
                if (nLen > 0) {
                    requestData.setState(STATE_FILE);
                } else {
                    onFinish(nID);

                    fireEventFileResult(nID, -1, null);
                }
            } else {
                // Finishes only when a non-empty URL arrives with a matching total; result 0
                // carries that URL.
                onFinish(nID);

                fireEventFileResult(nID, 0, strUrl);
            }
        }
    }


    /**
     *
     * 通道底层发送数据后的回调
     *
     * @param lID
     * @param bSucc
     * @param sentSize, 非负数表示正常信息，负数表示其他信息。
     */
    @Override
    public void onSent(long lID, boolean bSucc, long sentSize) {
        RequestData requestData = mRequestMap.findRequest(lID);
        if (requestData == null) {
            Log.e(TAG, "Cannot find request!!");
            return;
        }

        // Only non-negative sizes count toward progress; FileSocket passes 0 when it reports a
        // failure.
        if (sentSize >= 0) {
            requestData.appendSentLength(sentSize);
        }

        if (bSucc) {
            // Percent is the sent length over the source length recorded in invoke, clamped to
            // 100. Example: 2500 of 10000 gives 25. A zero-length source always takes the 100
            // branch, so there is no division by zero.
            if (requestData.getSentLength() >= requestData.getSrcFileLength()) {
                fireEventOnProgress(lID, 100);
            } else {
                fireEventOnProgress(lID, (int)((float) requestData.getSentLength() / (float) requestData.getSrcFileLength() * 100));
            }
        } else {
            // Any failed send ends the upload with -1.
            onFinish(lID);

            fireEventFileResult(lID, -1, null);
        }
    }


    /**
     *
     * 通道底层关闭连接的回调
     *
     * @param lID
     * @param nRet
     */
    @Override
    public void onClosed(long lID, int nRet) {
        RequestData requestData = mRequestMap.findRequest(lID);
        // onFinish removes the request before tearing down its socket, so a close event that
        // arrives after the upload has ended finds nothing here and is dropped, with no log and no
        // second result.
        if (requestData == null) {
            return;
        }

        // A close while the upload is still open ends it, with the close code as the result.
        onFinish(lID);

        fireEventFileResult(lID, nRet, null);
    }


    /**
     *
     * 结束请求
     *
     * @param lID
     */
    private void onFinish(long lID) {
        // Removal comes before uninit, so any callback still queued for this id is ignored
        // afterwards.
        RequestData requestData = mRequestMap.removeRequest(lID);
        if (requestData == null) {
            Log.e(TAG, "Cannot find request!!");
            return;
        }

        requestData.uninit();
    }


    /**
     *
     * 触发事件通知
     *
     * @param lID
     * @param nRet
     * @param object 这里是URL
     */
    private void fireEventFileResult(long lID, int nRet, String object) {
        // Every outcome is reported as the CMD_UPLOAD_FILE invoke result: -1 for local failures, 0
        // with a URL on success, otherwise a server result or close code.
        fireEventOnInvoke(lID, nRet, Command.CMD_UPLOAD_FILE, object);
    }


    /**
     *
     * 请求的数据
     *
     */
    class RequestData {
        /**
         * Per-upload state owned by its map entry: the socket, the source item, an optional gzip
         * copy, and the uuid, offset and fragment size the server chose.
         */
        private long mID;                       //本次调用的标识
        private FileSocket mSocket;             //通道
        private long mSrcFileLength;            //原始文件长度
        /**
         * Grows by the sizes FileSocket reports in onSent and is compared with mSrcFileLength for
         * progress.
         */
        private long mSentLength;               //当前已发送的文件长度
        private int mState;                     //当前状态
        private boolean mCompress;              //是否压缩发送
        private FileItem mSrcFile;              //原始文件
        private FileItem mZipFile;              //压缩后的文件
        private String mUuid;                   //当前的口令
        private int mOffset;                    //当前的偏移
        private int mSize;                      //每次发送的片段长度
        private long mGroupID;                  //图片组的标识


        /**
         *
         * 销毁请求
         *
         */
        public void uninit() {
            // Teardown order: close and drop the socket, close the source stream, then delete the
            // temporary compressed file and close its stream. The source file is not deleted.
            if (mSocket != null) {
                mSocket.close();
                mSocket.uninit();
            }

            if (mSrcFile != null) {
                mSrcFile.uninit();
            }

            if (mZipFile != null) {
                if (mZipFile.getFile() != null) {
                    File file = new File(mZipFile.getFile());
                    if (file.exists()) {
                        file.delete();
                    }
                }
                mZipFile.uninit();
            }
        }


        /**
         *
         * 设置uuid
         *
         * @param strUuid
         */
        public void setUuid(String strUuid) {
            mUuid = strUuid;
        }


        /**
         *
         * 获取uuid
         *
         * @return
         */
        public String getUuid() {
            return mUuid;
        }


        /**
         *
         * 设置是否压缩
         *
         * @param bCompress
         */
        public void setCompress(boolean bCompress) {
            mCompress = bCompress;
            // The compressed copy is made at most once per request, from the resolved source path,
            // and takes the source's type.
            if (mCompress) {
                if (mZipFile == null) {
                    mZipFile = new FileItem();
                    mZipFile.setFile(zipFile(mSrcFile.mPath));
                    mZipFile.setType(mSrcFile.getType());
                }
            }
        }


        /**
         *
         * 是否是压缩发送文件
         *
         * @return
         */
        public boolean isCompress() {
            return mCompress;
        }


        /**
         *
         * 压缩一个文件
         *
         * @param strFile
         * @return 压缩以后的文件名
         */
        private String zipFile(String strFile) {
            // Returns the name of the compressed file that MessageGZIP writes; uninit deletes that
            // file.
            return MessageGZIP.compressFile(strFile, false);
        }


        /**
         *
         * 获得需要发送的文件长度（压缩时为压缩后的长度）
         *
         * @return
         */
        public long getFileSize() {
            // Size of what is actually sent: the compressed copy when compression is on, else the
            // source; 0 if that item does not exist.
            if (!mCompress) {
                if (mSrcFile != null) {
                    return mSrcFile.getFileSize();
                }
            } else {
                if (mZipFile != null) {
                    return mZipFile.getFileSize();
                }
            }
            return 0;
        }

        /**
         *
         * 获得原始文件文件长度
         *
         * @return
         */
        public long getSrcFileSize() {
            if (mSrcFile != null) {
                return mSrcFile.getFileSize();
            }
            return 0;
        }


        /**
         *
         * 获取源文件大小
         *
         * @return
         */
        public long getSrcFileLength() {
            return mSrcFileLength;
        }

        /**
         *
         * 追加已发送的长度
         *
         * @param size
         */
        public void appendSentLength(long size) {
            mSentLength += size;
        }


        /**
         *
         * 获取源文件已发送的大小
         *
         * @return
         */
        public long getSentLength() {
            return mSentLength;
        }


        /**
         *
         * 设置原始文件长度
         *
         * @param nLength
         */
        public void setSrcFileLength(long nLength) {
            mSrcFileLength = nLength;
        }


        /**
         *
         * 获取需要发送的文件的Md5
         *
         * @return
         */
        public String getFileMd5() {
            // MD5 of whatever is sent, chosen the same way as getFileSize; an empty string if the
            // item is missing.
            if (!mCompress) {
                if (mSrcFile != null) {
                    return mSrcFile.getFileMd5();
                }
            } else {
                if (mZipFile != null) {
                    return mZipFile.getFileMd5();
                }
            }
            return "";
        }


        /**
         *
         * 获取源文件的Md5
         *
         * @return
         */
        public String getSrcFileMd5() {
            if (mSrcFile != null) {
                return mSrcFile.getFileMd5();
            }
            return "";
        }


        /**
         *
         * 设置当前状态
         *
         * @param nState
         */
        public void setState(int nState) {
            mState = nState;
        }


        /**
         *
         * 获取当前状态
         *
         * @return
         */
        public int getState() {
            return mState;
        }


        /**
         *
         * 设置文件类型
         *
         * @param nType
         */
        public void setType(String nType) {
            // The type is stored on the source item, so setType before setSrcFile has no effect.
            if (mSrcFile != null) {
                mSrcFile.setType(nType);
            }
        }


        /**
         *
         * 获取文件类型
         *
         * @return
         */
        public String getType() {
            if (mSrcFile != null) {
                return mSrcFile.getType();
            }
            return "";
        }


        /**
         *
         * 设置原始文件
         *
         * @param strFile
         */
        public boolean setSrcFile(String strFile) {
            // Creates the source item once and reports whether the file could be opened.
            if (mSrcFile == null) {
                mSrcFile = new FileItem();
            }

            return mSrcFile.setFile(strFile);
        }


        /**
         *
         * 获取原始文件
         *
         * @return
         */
        public String getSrcFile() {
            if (mSrcFile != null) {
                return mSrcFile.getFile();
            }

            return "";
        }

        /**
         *
         * 设置发送的片段长度
         *
         * @param nSize
         */
        public void setFragmentSize(int nSize) {
            mSize = nSize;
        }


        /**
         *
         * 设置文件偏移
         *
         * @param nOffset
         */
        public void setOffset(int nOffset) {
            // Must follow setCompress, since the flag selects which stream is skipped. A skip
            // failure is only recorded in mFailed and shows up at the next readFile.
            mOffset = nOffset;
            if (!mCompress) {
                if (mSrcFile != null) {
                    mSrcFile.skip(nOffset);
                }
            } else {
                if (mZipFile != null) {
                    mZipFile.skip(nOffset);
                }
            }
        }


        /**
         *
         * 读取发送的文件
         *
         * @return
         */
        public byte[] readFile() {
            byte[] byData;
            int nCount;

            // Both branches read one fragment from the stream that mCompress selects. null is
            // returned if that item is missing or if any read or skip on it has failed.
            if (!mCompress) {
                if (mSrcFile != null) {
                    int nReadSize = getReadSize(mSrcFile.getFileSize());
                    byData = new byte[nReadSize];
                    // A read at end of file returns -1, which is clamped to 0, so an empty array
                    // rather than null comes back.
                    nCount = Math.max(mSrcFile.readFile(byData), 0);
                    if (mSrcFile.mFailed) {
                        return null;
                    }
                    // Short reads are trimmed to the bytes actually read. Example: a 10000-byte
                    // file with 4096-byte fragments yields 4096, 4096, then a 1808-byte array.
                    if (nCount < nReadSize) {
                        byte[] byReturnData = new byte[nCount];
                        System.arraycopy(byData, 0, byReturnData, 0, nCount);

                        return byReturnData;
                    }
                    return byData;
                }
            } else {
                if (mZipFile != null) {
                    int nReadSize = getReadSize(mZipFile.getFileSize());
                    byData = new byte[nReadSize];
                    nCount = Math.max(mZipFile.readFile(byData), 0);
                    if (mZipFile.mFailed) {
                        return null;
                    }
                    if (nCount < nReadSize) {
                        byte[] byReturnData = new byte[nCount];
                        System.arraycopy(byData, 0, byReturnData, 0, nCount);

                        return byReturnData;
                    }
                    return byData;
                }
            }
            return null;
        }


        /**
         *
         * 计算本次读取的长度（不超过文件长度）
         *
         * @param lFileSize
         * @return
         */
        private int getReadSize(long lFileSize) {
            // Caps the buffer at both the fragment size and the whole file size, never below 0.
            // Example: fragment 65536 and file 10000 give 10000.
            return (int) Math.max(0L, Math.min((long) mSize, lFileSize));
        }


        /**
         *
         * 设置标识
         *
         * @param l
         */
        public void setID(long l) {
            mID = l;
        }


        /**
         *
         * 获取标识
         *
         * @return
         */
        public long getID() {
            return mID;
        }


        /**
         *
         * 设置图片话题的标识
         *
         * @param l
         */
        public void setGroupID(long l) {
            mGroupID = l;
        }


        /**
         *
         * 获取 设置图片话题的标识
         *
         * @return
         */
        public long getGroupID() {
            return mGroupID;
        }

        /**
         *
         * 获取通道
         *
         * @return
         */
        public FileSocket getSocket() {
            return mSocket;
        }


        /**
         *
         * 设置通道
         *
         * @param socket
         */
        public void setSocket(FileSocket socket) {
            mSocket = socket;
        }


        /**
         *
         * 文件缓存对象
         *
         */
        class FileItem {
            /**
             * One readable file: its name as given, its resolved path, an open stream, its MD5 and
             * its size.
             */
            private String mType;                   //文件的类型
            private String mFile;                   //文件名称
            private FileInputStream mFileStream;    //文件读取流
            private String mMd5;                    //文件的md5值
            private long mFileSize;                  //文件的大小
            private String mPath;                    //文件的完整路径
            /**
             * Set by a failed skip or read and never cleared, so every later readFile on the
             * request returns null.
             */
            private boolean mFailed;                 //读取或偏移是否出错

            /**
             *
             * 销毁本次请求
             *
             */
            public void uninit() {
                // Closes and drops the stream; an IOException on close is ignored.
                if (mFileStream != null) {
                    try {
                        mFileStream.close();
                        mFileStream = null;
                    } catch (IOException e) {

                    }
                }
            }


            /**
             *
             * 设置文件的类型
             *
             * @param nType
             */
            public void setType(String nType) {
                mType = nType;
            }


            /**
             *
             * 获取文件类型
             *
             * @return
             */
            public String getType() {
                return mType;
            }


            /**
             *
             * 设置文件
             *
             * @param strFile
             */
            public boolean setFile(String strFile) {
                // The name is kept exactly as given; the MD5 and size below come from the resolved
                // path.
                mFile = strFile;

                try {
                    boolean bResult = false;
                    File file = null;
                    try {
                        // A name with no separator is taken as relative to
                        // Constant.TEMP_STORAGE_PATH. Any exception while building the File, such
                        // as a null name, returns false.
                        int index = strFile.lastIndexOf(File.separator);
                        String strName = strFile;
                        if (index < 0) {
                            strName = Constant.TEMP_STORAGE_PATH + strFile;
                        }

                        file = new File(strName);
                    } catch (Exception e) {
                        return false;
                    }
                    // Missing, non-regular or unreadable files return false and no stream is
                    // opened.
                    if (!file.exists() || !file.isFile() || !file.canRead()) {
                        return bResult;
                    }

                    mFileStream = new FileInputStream(file);

                    mPath = file.getPath();
                    mMd5 = CommonMethod.getFileMd5(mPath);
                    mFileSize = CommonMethod.getFileSize(mPath);

                    bResult = true;

                    return bResult;
                } catch (FileNotFoundException e) {
                    return false;
                }
            }


            /**
             *
             * 获取文件
             *
             * @return
             */
            public String getFile() {
                return mFile;
            }


            /**
             *
             * 设置文件偏移
             *
             * @param nOffset
             */
            public void skip(int nOffset) {
                if (mFileStream != null) {
                    try {
                        // Moves the stream forward by up to nOffset bytes; an IOException marks
                        // the item failed.
                        mFileStream.skip(nOffset);
                    } catch (IOException e) {
                        mFailed = true;
                    }
                }
            }

            /**
             *
             * 读取文件
             *
             * @param byData
             * @return
             */
            public int readFile(byte[] byData) {
                // Returns the byte count from read, -1 at end of file, or 0 when there is no
                // stream or the read failed, in which case mFailed is set.
                int nCount = 0;
                if (mFileStream != null) {
                    try {
                        nCount = mFileStream.read(byData);
                    } catch (IOException e) {
                        mFailed = true;
                    }
                }
                return nCount;
            }


            /**
             *
             * 获取文件的大小
             *
             * @return
             */
            public long getFileSize() {
                // A zero size is recomputed on each call from the name as given, not the resolved
                // path.
                if ((mFileSize == 0)) {
                    mFileSize = CommonMethod.getFileSize(mFile);
                }
                return mFileSize;
            }


            /**
             *
             * 获取文件的Md5码
             *
             * @return
             */
            public String getFileMd5() {
                // A null or empty MD5 is recomputed lazily from the name as given.
                if ((mMd5 == null) || mMd5.equals("")) {
                    mMd5 = CommonMethod.getFileMd5(mFile);
                }
                return mMd5;
            }
        }
    }
}
