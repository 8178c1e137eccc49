/*
 * Builds one binary upload frame per file fragment and parses the server's binary reply. Each
 * request holds a protobuf RequestHeader (sequence, uin, token, command id, version) and a
 * FileUploadRequest with the file's metadata, one fragment and that fragment's MD5. Only the body
 * is passed through UploadPacketHelper.encodePacket. Both parts are framed with big-endian int
 * length prefixes in a ByteBuffer, in FILE_MODE with no URL. The reply uses the same framing: on a
 * zero return code its body is decoded and yields the download URL and the total uploaded size.
 */
package com.lannozo.superapp4doctor.network;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lannozo.superapp4doctor.utils.CommonMethod;

import java.nio.Buffer;
import java.nio.ByteBuffer;

// 文件上传的封装
class UploadFile extends Protocols {
    /**
     * Command id written into every request header's cmd field.
     */
    private final int CMD_ID_UPLOAD_FILE = 2;//文件上传

    private final int HEADER_VERSION = 1;
    @Override
    public void onInitProperties(Properties properties) {
        properties.setCommand(Command.CMD_UPLOAD_FILE);
        properties.setMode(Mode.FILE_MODE);
        properties.setUrl(null);
    }

    @Override
    public Object onRequest(Object... values) {
        // Fourteen positional arguments: seq, uin, token, fileUuid, fileName, fileType,
        // isCompress, fileMd5, fileSize, originalFileMd5, originalFileSize, fragmentOffset,
        // fragmentData, groupId. Each long slot must hold a boxed Long and the flag a boxed
        // Boolean, or the cast throws.
        return requestUploadFile(
                (long)values[0],
                (long)values[1],
                (String) values[2],
                (String) values[3],
                (String) values[4],
                (String) values[5],
                (boolean) values[6],
                (String) values[7],
                (long)values[8],
                (String) values[9],
                (long)values[10],
                (long)values[11],
                (byte[]) values[12],
                (long)values[13]);
    }

    @Override
    public ResultData onResponse(Object... values) {
        return responseUploadFile((ByteBuffer) values[0]);
    }

    @Override
    public void onAdaptMethod(NetManagerResponseHandler handler, long uiMessageID, int resultCode, Object... param) {
        if (handler != null) {
            // param[0] is cast to the String handed on as the upload result.
            handler.onUploadFile(uiMessageID, resultCode, (String) param[0]);
        }
    }

    private ByteBuffer requestUploadFile(long seq, long uin, String token, String fileUuid
            , String fileName, String fileType, boolean isCompress, String fileMd5, long fileSize
            , String originalFileMd5, long originalFileSize, long fragmentOffset, byte[] fragmentData, long groupId) {
        UploadFileProtos.RequestHeader requestHeader = UploadFileProtos.RequestHeader.newBuilder()
                .setSeq(seq)
                .setCmd(CMD_ID_UPLOAD_FILE)
                .setUin(uin)
                .setVer(HEADER_VERSION)
                .setToken(token)
                .build();
        String suffix = "";
        // The name is split at the last dot: "scan.v2.jpg" gives name "scan.v2" and suffix "jpg".
        // With no dot, the whole name is kept and the suffix is empty, and "a." gives name "a" and
        // suffix "".
        int i = fileName.lastIndexOf('.');
        String name = fileName;
        if (i != -1) {
            suffix = fileName.substring(i + 1);
            name = fileName.substring(0, i);
        }
        // ByteString.copyFrom copies the bytes, so later changes to fragmentData do not alter the
        // message.
        ByteString data = ByteString.copyFrom(fragmentData);
        UploadFileProtos.FileUploadRequest fileUploadRequest = UploadFileProtos.FileUploadRequest.newBuilder()
                .setFileUuid(fileUuid)
                .setFileName(name)
                .setFileType(fileType)
                .setFileSuffix(suffix)
                .setUploadFileMd5(fileMd5)
                .setUploadFileSize(fileSize)
                .setIsCompress(isCompress)
                .setOriginalFileSize(originalFileSize)
                .setOriginalFileMd5(originalFileMd5)
                .setFragmentOffset(fragmentOffset)
                .setFragmentMd5(CommonMethod.getMD5(fragmentData))
                .setFragmentData(data)
                .setGroupId(groupId)
                .build();
        // Only the body goes through encodePacket; the header is sent as plain protobuf bytes.
        byte[] pack = UploadPacketHelper.instance().encodePacket(fileUploadRequest.toByteArray());
        // Layout: total-length int, header-length int, header bytes, body-length int, body bytes,
        // where each length counts its own 4-byte prefix. Example: a 20-byte header and a 100-byte
        // encoded body give totalLen 4+4+20+4+100 = 132, a header prefix of 24 and a body prefix
        // of 104.
        int totalLen = 8 + requestHeader.getSerializedSize() + 4 + pack.length;
        ByteBuffer buffer = ByteBuffer.allocate(totalLen);
        buffer.putInt(totalLen);
        int headLen = requestHeader.getSerializedSize();
        buffer.putInt(4 + headLen);
        buffer.put(requestHeader.toByteArray());
        int bodyLen = pack.length;
        buffer.putInt(4 + bodyLen);
        buffer.put(pack);
        // The buffer comes back with its position at its end, not flipped.
        return buffer;
    }

    ResultData responseUploadFile(ByteBuffer data) {
        ((Buffer) data).flip();
        // The total length is read only to step past it; len is reused for the body length below.
        int len = data.getInt();
        int headLen = data.getInt();
        // headLen includes its own 4-byte prefix, so the header bytes number headLen - 4.
        byte[] headData = new byte[headLen - 4];
        data.get(headData);
        ResultData packet = null;
        try {
            UploadFileProtos.ResponseHeader responseHeader = UploadFileProtos.ResponseHeader.parseFrom(headData);
            // The body is read and decoded only when retCode is 0; any other code is returned as
            // the result without touching the body.
            if (responseHeader.getRetCode() == 0) {
                len = data.getInt();
                // The body prefix also counts itself, so the encoded body is len - 4 bytes, which
                // decodePacket reverses before protobuf parsing.
                byte[] res = new byte[len - 4];
                data.get(res);
                byte[] body = UploadPacketHelper.instance().decodePacket(res);
                UploadFileProtos.FileUploadResponse fileUploadResponse = UploadFileProtos.FileUploadResponse.parseFrom(body);
                // The success payload holds the download URL at index 0 and the total uploaded
                // size at index 1.
                packet = formatResultData(responseHeader.getRetCode(), objects(fileUploadResponse.getDownloadUrl(), fileUploadResponse.getTotalUploadSize()));
            } else {
                packet = formatResultData(responseHeader.getRetCode(), objects(null, null, 0, 0));
            }
        } catch (InvalidProtocolBufferException e) {
            // A header or body that fails protobuf parsing is reported as result -1.
            packet = formatResultData(-1, objects(null, null, 0, 0));
        }
        return packet;
    }
}
