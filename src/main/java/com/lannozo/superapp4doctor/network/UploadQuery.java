/*
 * Builds the upload-service query that asks whether a local file is already on the server, and
 * parses the reply. onRequest hands its positional arguments to requestUploadQuery, which frames a
 * protobuf header and an encoded protobuf body into one length-prefixed ByteBuffer. onResponse
 * hands the received buffer to responseUploadQuery, which walks the same framing in reverse and
 * builds a ResultData. Each length field counts its own four bytes, so both directions add or
 * subtract 4.
 */
package com.lannozo.superapp4doctor.network;

import com.google.protobuf.InvalidProtocolBufferException;
import com.lannozo.superapp4doctor.utils.CommonMethod;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class UploadQuery extends Protocols {
    private final int CMD_ID_QUERY_FILE = 1;
    private final int HEADER_VERSION = 1;

    /**
     * Registers this protocol under the upload-query command in file mode, with no URL set.
     */
    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_UPLOAD_QUERY);
        properties.setMode(Mode.FILE_MODE);
        properties.setUrl(null);
    }

    @Override
    public Object onRequest(Object... objects) {
        // Arguments are positional: session id and uin as Long, then file path, file type, token
        // and uuid as String.
        long lSessionID = (Long)objects[0];
        long lUin = (Long)objects[1];
        String strFile = (String)objects[2];
        String strFileType = (String)objects[3];
        String strToken = (String)objects[4];
        String strUuid = (String)objects[5];
        return requestUploadQuery(lSessionID, lUin, strFile, strFileType, strToken, strUuid);
    }

    @Override
    public ResultData onResponse(Object... objects) {
        ByteBuffer buffer = (ByteBuffer)objects[0];
        return responseUploadQuery(buffer);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long lID, int nRet, Object... object) {

    }

    private ResultData responseUploadQuery(ByteBuffer buffer) {
        ResultData data = null;
        ((Buffer) buffer).flip();
        // The leading total-length field is read only to move past it.
        int nDummy = buffer.getInt();
        int nHeaderLen = buffer.getInt();
        // The header length includes its own 4-byte field, so a value of 24 means 20 header bytes
        // follow.
        byte[] byHeader = new byte[nHeaderLen - 4];
        buffer.get(byHeader);
        try {
            UploadFileProtos.ResponseHeader header = UploadFileProtos.ResponseHeader.parseFrom(byHeader);
            int nRet = header.getRetCode();
            int nRetCode = header.getRetCode();
            if (header.getRetCode() == 0) {
                int nLen = buffer.getInt();
                byte[] by = new byte[nLen - 4];
                buffer.get(by);
                // The body length also counts its own 4 bytes, and the body passes through
                // decodePacket before protobuf parsing, mirroring encodePacket on the request
                // side.
                UploadFileProtos.FileSearchResponse response = UploadFileProtos.FileSearchResponse.parseFrom(UploadPacketHelper.instance().decodePacket(by));
                // Result objects, in order: exists flag, download URL, file uuid, fragment offset,
                // fragment size and compress flag.
                data = formatResultData(nRetCode, objects(response.getIsExist(),
                                    response.getDownloadUrl(),
                                    response.getFileUuid(),
                                    response.getFragmentOffset(),
                                    response.getFragmentSize(),
                                    response.getIsCompress()));
            } else {
                // A non-zero return code skips the body and reports placeholder values in the same
                // six positions.
                data = formatResultData(nRetCode, objects(false, null, 0, 0, 0, false));
            }
        } catch (InvalidProtocolBufferException e) {
            // A header or body that fails protobuf parsing is reported as code -1 with the same
            // placeholders.
            data = formatResultData(-1, objects(false, null, 0, 0, 0, false));
        }
        return data;
    }

    private ByteBuffer requestUploadQuery(long lSessionID,
                                          long lUin,
                                          String strFile,
                                          String strFileType,
                                          String strToken,
                                          String strUuid) {
        UploadFileProtos.RequestHeader header = UploadFileProtos.RequestHeader.newBuilder()
                .setSeq(lSessionID)
                .setCmd(CMD_ID_QUERY_FILE)
                .setUin(lUin)
                .setVer(HEADER_VERSION)
                .setToken(strToken)
                .build();
        // The suffix is the text after the last dot: "report.pdf" gives "pdf", "a.tar.gz" gives
        // "gz", and a name with no dot gives an empty suffix.
        String strSuffix = "";
        int nIndex = strFile.lastIndexOf('.');
        if (nIndex != -1) {
            strSuffix = strFile.substring(nIndex + 1);
        }
        UploadFileProtos.FileSearchRequest body = UploadFileProtos.FileSearchRequest.newBuilder()
                .setFileType(strFileType)
                .setFileMd5(CommonMethod.getFileMd5(strFile))
                .setFileSize(CommonMethod.getFileSize(strFile))
                .setFileUuid(strUuid)
                .setFileSuffix(strSuffix)
                .build();
        byte[] byBody = UploadPacketHelper.instance().encodePacket(body.toByteArray());
        // total length, header length and body length fields are 4 bytes each
        int ntotalLen = 3 * 4 + byBody.length + header.getSerializedSize();
        // Layout: total length, header length, header bytes, body length, body bytes. With a
        // 20-byte header and a 100-byte body the fields hold 132, 24 and 104. The buffer is
        // returned with its position at the end, not flipped.
        ByteBuffer buffer = ByteBuffer.allocate(ntotalLen);
        buffer.putInt(ntotalLen);
        buffer.putInt(4 + header.getSerializedSize());
        buffer.put(header.toByteArray());
        buffer.putInt(4 + byBody.length);
        buffer.put(byBody);
        return buffer;
    }

}
