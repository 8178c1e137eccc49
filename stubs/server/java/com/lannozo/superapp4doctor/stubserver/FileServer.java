// Stand-in for the app's file server: the upload socket (file.example:8000) and the downloads of
// what was uploaded (HTTP GET /files/<md5>.<suffix> on the stand-in's port 80, each kept as a
// "file_download" request).
// Upload, as FileAgent/UploadQuery/UploadFile write and read it (gaps/network.md "Files / icons"):
// each packet is int32 total | int32 4+headerLen | RequestHeader | int32 4+bodyLen | AES(body),
// big-endian; the body key is the account's a_k (UploadPacketHelper after login), else
// "REPLACE_ME_KEY16", or none when the client sends it plain. cmd 1 FileSearchRequest ->
// FileSearchResponse (is_exist with download_url when the MD5 is known, else a uuid and the first
// fragment to send); cmd 2 FileUploadRequest -> FileUploadResponse (total_upload_size, and
// download_url once every byte is in and the MD5 checks out). Files go into State.files by MD5.
package com.lannozo.superapp4doctor.stubserver;

import com.lannozo.superapp4doctor.network.UploadFileProtos;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import javax.crypto.Cipher;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

class FileServer implements HttpHandler {

    static final int PORT_FILE = 8000;          // FileAgent.TCP_FILE_PORT
    static final String KEY_FILE = "REPLACE_ME_KEY16";  // UploadPacketHelper.init
    static final String URL_PREFIX = "http://file.example/files/";
    /** The fragment size the stand-in asks for. */
    static final int FRAGMENT = 64 * 1024;

    /** An upload under way, by its uuid. */
    private static class Upload {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        String md5 = "";
        long size;
    }

    private final State mState;
    private final StubServer mServer;
    private final Map<String, Upload> mUploads = new HashMap<String, Upload>();
    private ServerSocket mSocket;
    private volatile boolean mRunning;

    FileServer(State state, StubServer server) {
        mState = state;
        mServer = server;
    }

    void start() throws IOException {
        mSocket = new ServerSocket();
        mSocket.setReuseAddress(true);
        mSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT_FILE));
        mRunning = true;
        Thread accept = new Thread("stub-server-accept-" + PORT_FILE) {
            @Override
            public void run() {
                while (mRunning) {
                    try {
                        final Socket s = mSocket.accept();
                        Thread t = new Thread("stub-server-file") {
                            @Override
                            public void run() {
                                serve(s);
                            }
                        };
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    void stop() {
        mRunning = false;
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int total = in.readInt();
                byte[] rest = new byte[total - 4];
                in.readFully(rest);
                ByteBuffer buf = ByteBuffer.wrap(rest);
                byte[] header = new byte[buf.getInt() - 4];
                buf.get(header);
                byte[] body = new byte[buf.getInt() - 4];
                buf.get(body);
                out.write(answer(UploadFileProtos.RequestHeader.parseFrom(header), body));
                out.flush();
            }
        } catch (Exception e) {
            // the client closes the link after its last answer
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private byte[] answer(UploadFileProtos.RequestHeader header, byte[] body) throws Exception {
        String key = null;
        byte[] plain = null;
        String sessionKey = mState.sessionKey(header.getUin());
        for (String k : new String[] {sessionKey, KEY_FILE}) {
            byte[] d = k == null ? null : StubServer.aes(Cipher.DECRYPT_MODE, k, body);
            if (d != null) {
                key = k;
                plain = d;
                break;
            }
        }
        if (plain == null) {
            plain = body;
        }
        byte[] reply;
        int ret = 0;
        synchronized (mState) {
            if (header.getCmd() == 1) {
                reply = search(header, UploadFileProtos.FileSearchRequest.parseFrom(plain));
            } else if (header.getCmd() == 2) {
                reply = upload(header, UploadFileProtos.FileUploadRequest.parseFrom(plain));
            } else {
                reply = null;
            }
        }
        if (reply == null) {
            ret = -1;
        }
        byte[] head = UploadFileProtos.ResponseHeader.newBuilder().setRetCode(ret).build().toByteArray();
        byte[] enc = reply == null ? new byte[0] : (key == null ? reply : StubServer.aes(Cipher.ENCRYPT_MODE, key, reply));
        int total = 4 + 4 + head.length + (reply == null ? 0 : 4 + enc.length);
        ByteBuffer out = ByteBuffer.allocate(total);
        out.putInt(total);
        out.putInt(4 + head.length);
        out.put(head);
        if (reply != null) {
            out.putInt(4 + enc.length);
            out.put(enc);
        }
        return out.array();
    }

    private static String url(String md5, String suffix) {
        return URL_PREFIX + md5 + (suffix.isEmpty() ? "" : "." + suffix);
    }

    private byte[] search(UploadFileProtos.RequestHeader header, UploadFileProtos.FileSearchRequest req) throws Exception {
        String md5 = req.getFileMd5().toLowerCase();
        record(header, "file_search", new JSONObject().put("file_type", req.getFileType())
                .put("file_md5", md5).put("file_size", req.getFileSize()));
        if (mState.user(header.getUin()) == null || md5.isEmpty()) {
            return null;
        }
        UploadFileProtos.FileSearchResponse.Builder b = UploadFileProtos.FileSearchResponse.newBuilder();
        if (mState.files.containsKey(md5)) {
            return b.setIsExist(true).setDownloadUrl(url(md5, req.getFileSuffix())).build().toByteArray();
        }
        String uuid = mState.randomText(24);
        Upload u = new Upload();
        u.md5 = md5;
        u.size = req.getFileSize();
        mUploads.put(uuid, u);
        return b.setIsExist(false).setFileUuid(uuid).setFragmentOffset(0)
                .setFragmentSize(Math.min(FRAGMENT, req.getFileSize())).setIsCompress(false).build().toByteArray();
    }

    private byte[] upload(UploadFileProtos.RequestHeader header, UploadFileProtos.FileUploadRequest req) throws Exception {
        Upload u = mUploads.get(req.getFileUuid());
        byte[] fragment = req.getFragmentData().toByteArray();
        record(header, "file_upload", new JSONObject().put("file_type", req.getFileType())
                .put("file_md5", req.getUploadFileMd5()).put("fragment_offset", req.getFragmentOffset())
                .put("fragment_size", fragment.length).put("group_id", req.getGroupId()));
        if (u == null || req.getFragmentOffset() != u.data.size()
                || !State.md5(fragment).equalsIgnoreCase(req.getFragmentMd5())) {
            return null;
        }
        u.data.write(fragment);
        UploadFileProtos.FileUploadResponse.Builder b = UploadFileProtos.FileUploadResponse.newBuilder()
                .setTotalUploadSize(u.data.size());
        if (u.data.size() >= u.size) {
            byte[] file = u.data.toByteArray();
            if (!State.md5(file).equals(u.md5)) {
                mUploads.remove(req.getFileUuid());
                return null;
            }
            mState.files.put(u.md5, file);
            mUploads.remove(req.getFileUuid());
            b.setDownloadUrl(url(u.md5, req.getFileSuffix()));
        }
        return b.build().toByteArray();
    }

    private void record(UploadFileProtos.RequestHeader header, String cmd, JSONObject json) {
        mServer.record(new StubServer.Request("tcp:" + PORT_FILE, cmd, header.getSeq(), header.getUin(), json, true));
    }

    /** GET /files/<md5>[.suffix]: a file that was uploaded; recorded as "file_download" {file, found}. */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/files/".length());
            int dot = name.indexOf('.');
            byte[] data;
            synchronized (mState) {
                data = mState.files.get((dot < 0 ? name : name.substring(0, dot)).toLowerCase());
            }
            try {
                mServer.record(new StubServer.Request("http", "file_download", 0, 0,
                        new JSONObject().put("file", name).put("found", data != null), false));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            if (data == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, data.length);
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        } finally {
            exchange.close();
        }
    }
}
