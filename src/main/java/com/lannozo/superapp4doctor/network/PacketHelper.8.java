package com.lannozo.superapp4doctor.network;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.utils.CommEncrypt;

import org.json.JSONArray;
import org.json.JSONObject;

public class PacketHelper {

    private int mAesType;
    private long mUin;
    private CommEncrypt mEncrypt = new CommEncrypt();

    private RequestParams getHttpReqParams(String strCmd, String strJson){
        RequestParams params = new RequestParams();
        try {
            String strData;
            // Only type 1 is encrypted before Base64. Any other value sends the JSON
            // Base64-encoded only.
            if(mAesType==1) {
                strData = CommEncrypt.getBase64(mEncrypt.encrypt(strJson.getBytes()));
            }
            else{
                strData = CommEncrypt.getBase64(strJson.getBytes());
            }
            // Requests always go out with compression and session set to 0. The '|' prefix matches
            // the keys read back in decodeTcpResponse.
            params.put("|z", 0);
            params.put("|s", 0);
            params.put("|a_t", mAesType);
            params.put("|u_u", mUin);
            params.put("|c", strCmd);
            params.put("|d", strData);

        }catch(Exception ex){
            // On failure the partly filled params are still returned.
            FileLog.log("Exception!!"+ex.getLocalizedMessage());
        }

        return params;
    }

    public JSONObject decodeDataFromHttpResp(JSONObject Resp){
        JSONObject jsonObject;

        try{
            String data;
            int zip = Resp.getInt("z");
            // Only exactly 1 means the data is compressed.
            boolean bZip = (zip==1);
            String encodeData = Resp.getString("d");
            data = decodePacketData(encodeData, bZip);

            jsonObject = new JSONObject(data);

        }catch(Exception ex){
            FileLog.log("Exception!!"+ex.getLocalizedMessage());
            // Any failure yields an empty object, never null.
            jsonObject = new JSONObject();
        }

        return jsonObject;

    }

    /** Bind phone */

    private JSONObject getBindPhone(long uin, String phone_num, String token){

        JSONObject jsonObject = new JSONObject();

        try {
            // A null string argument leaves its key out of the object.
            jsonObject.put("u_u", uin);
            jsonObject.put("p", phone_num);
            jsonObject.put("p_t", token);
        } catch (Exception ex) {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return jsonObject;
    }

    /** Bind WeiXin*/

    private JSONObject getBindWeiXin(long uin, String weixin_id, String token){

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("u_u", uin);
            jsonObject.put("w_i", weixin_id);
            jsonObject.put("w_t", token);
        } catch (Exception ex) {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return jsonObject;
    }

    /** Bind query */

    private JSONObject getBindQuery(long uin){

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("u_u", uin);

        } catch (Exception ex) {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return jsonObject;
    }

    private JSONObject getUpdateUserIcon(long uin, String iconBase64, String md5){

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("u_u", uin);
            jsonObject.put("u_i", iconBase64);
            jsonObject.put("i_m", md5);

        } catch (Exception ex) {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return jsonObject;
    }

    private JSONObject getUpdateUserNickName(long uin, String nickName){

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("u_u", uin);
            jsonObject.put("u_n", nickName);

        } catch (Exception ex) {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return jsonObject;
    }
    private JSONObject getFriendAdd(long uin, long uniAdd){

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("u_u", uin);
            jsonObject.put("u_f", uniAdd);

        } catch (Exception ex) {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return jsonObject;

    }
    private JSONObject getFriendDel(long uin, long uniDel){

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("u_u", uin);
            jsonObject.put("u_f", uniDel);

        } catch (Exception ex) {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return jsonObject;
    }
    private JSONObject getFriendQuery(long uin, long updateTime){
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("u_u", uin);
            jsonObject.put("u_t_b", updateTime);

        } catch (Exception ex) {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return jsonObject;
    }

    public RequestParams getBindPhoneHttpReqParam(long uin, String phone_num, String token){
        return getHttpReqParams("u_b_p", getBindPhone(uin,phone_num,token).toString());
    }

    public RequestParams getBindWeiXinHttpReqParam(long uin, String weixin_id, String token){
        return getHttpReqParams("u_b_w", getBindWeiXin(uin,weixin_id,token).toString());
    }

    public RequestParams  getBindQueryHttpReqParam(long uin){
        return getHttpReqParams("u_b_q", getBindQuery(uin).toString());
    }

    public RequestParams getUpdateUserIconHttpReqParam(long uin, String iconBase64, String md5){
        return getHttpReqParams("c_u_i", getUpdateUserIcon(uin, iconBase64, md5).toString());
    }

    public RequestParams getUpdateUserNickNameHttpReqParam(long uin, String nickName){
        return getHttpReqParams("c_u_n", getUpdateUserNickName(uin, nickName).toString());
    }
    public RequestParams getFriendAddParam(long uin, long uniAdd){
        return getHttpReqParams("f_o_a", getFriendAdd(uin,uniAdd).toString());
    }
    public RequestParams getFriendDelParam(long uin, long uniDel){
        return getHttpReqParams("f_o_d", getFriendDel(uin,uniDel).toString());
    }
    public RequestParams getFriendQueryParam(long uin, long updateTime){
        return getHttpReqParams("f_o_q", getFriendQuery(uin,updateTime).toString());
    }

    long getLong(byte[] data, String strKey){
        String strLong = getValue(data,strKey);

        long nReturn = 0;

        // The value must be a quoted string in the raw data. An unquoted number such as "s": 12 is
        // not found and gives 0. A quoted non-numeric value throws NumberFormatException.
        if(strLong!=null){
            nReturn = Long.valueOf(strLong);
        }

        return nReturn;
    }

    int getInt(byte[] data, String strKey){
        String strInt = getValue(data,strKey);

        int nReturn = 0;

        if(strInt!=null){
            nReturn = Integer.valueOf(strInt);
        }

        return nReturn;
    }
    DataOffsetPair getBytes(byte[] data, String strKey) {
        return getStringOffset(data, strKey);
    }

    String getString(byte[] data, String strKey){
        return getValue(data,strKey);
    }

    /**
     * Finds the offset of the value that follows "strKey": in raw json bytes, or -1.
     */
    private int getOffset(byte []data, String strKey){
        int nOffset = -1;
        if(data==null || strKey==null){
            return nOffset;
        }

        if(data.length==0||strKey.length()==0){
            return nOffset;
        }

        Log.d("HA","getOffset begin");

        // The key is searched for with its surrounding quotes, so "d" does not match inside
        // "data". It still matches any quoted "d", including one that is a value.
        String strTmp = "\"";
        strTmp += strKey;
        strTmp += "\"";
        byte []bytesTmp = strTmp.getBytes();

        //Match strTmp
        for(int i = 0; i+bytesTmp.length<data.length;i++){
            // The outer loop runs only while at least one byte remains after a full match, so a
            // key at the very end of the data is never reported.
            boolean bFound = true;
            for(int k=0;k<bytesTmp.length;k++){
                if(bytesTmp[k]!=data[i+k]){
                    bFound = false;
                    break;
                }
            }
            if(bFound){
                // Only space (0x20) and line feed (0xA) are skipped on either side of ':'. A tab
                // or carriage return there makes the key look unmatched.
                i+=bytesTmp.length;
                //Skip space and \n
                while(data[i]==0x20 || data[i]==0xA){
                    ++i;
                }
                //Check the char, it must be ':'
                if(data[i]!=':'){
                    // Only the first quoted match of the key is tried. If it is not followed by
                    // ':' (for example, the same text appears as a string value earlier), the
                    // search ends with -1 and does not look further.
                    return nOffset;
                }
                ++i;
                //Skip space and \n
                while(data[i]==0x20 || data[i]==0xA){
                    ++i;
                }
                nOffset = i;
                break;
            }

        }

        return nOffset;
    }

    class DataOffsetPair{
        /**
         * mLength is null when no closing mark follows the value.
         */
        Integer mOffset;
        Integer mLength;
    }
    private DataOffsetPair getStringOffset(byte []data, String strKey) {
        DataOffsetPair offsetPair = null;
        if(data==null || strKey==null){
            return offsetPair;
        }

        if(data.length==0||strKey.length()==0){
            return offsetPair;
        }

        Log.d("HA","getOffset begin");
        offsetPair = new DataOffsetPair();

        String strTmp;
        strTmp = "\"";
        strTmp += strKey;
        strTmp += "\"";
        byte []bytesTmp = strTmp.getBytes();

        int i = getOffset(data,strKey);

        if(i!=-1) {
            if(data[i]!='\"'){
                //Bad json file format.
                offsetPair = null;
                return offsetPair;
            }
            i+=1;

            offsetPair.mOffset = new Integer(i);

            // The value ends at the first '"' after the opening quote, and escaped quotes are not
            // recognised. With {"z": "1"} and key z, mOffset points at 1 and mLength is 1.
            for(int j=i;j<data.length;j++){
                if(data[j]=='\"'){//string end.
                    //skip last 0XA.
                    while(data[j-1]==0xA){
                        --j;
                    }
                    offsetPair.mLength = new Integer((j-i));
                    Log.d("HA","getOffset end:"+j);
                    return offsetPair;
                }
            }
        }
        Log.d("HA","getOffset end");
        // A non-null pair is returned even when the key is missing (both fields null) or the
        // closing quote is absent (mLength null). Callers must check the fields, not just the
        // pair.
        return offsetPair;
    }

    private DataOffsetPair getArrayOffset(byte []data, String strKey) {
        DataOffsetPair offsetPair = null;
        if(data==null || strKey==null){
            return offsetPair;
        }

        if(data.length==0||strKey.length()==0){
            return offsetPair;
        }

        Log.d("HA","getOffset begin");
        offsetPair = new DataOffsetPair();

        String strTmp;
        strTmp = "\"";
        strTmp += strKey;
        strTmp += "\"";
        byte []bytesTmp = strTmp.getBytes();

        int i = getOffset(data,strKey);

        if(i!=-1) {
            if(data[i]!='['){
                //Bad json file format.
                offsetPair = null;
                return offsetPair;
            }
            i+=1;
            //skip 0XA and 0x20
            while(data[i]==0xA||data[i]==0x20){
                ++i;
            }

            offsetPair.mOffset = new Integer(i);

            for(int j=i;j<data.length;j++){
                // The length stops at the first ']', so a nested array cuts the span short.
                // Leading space and line feed after '[' are skipped before mOffset is set.
                if(data[j]==']'){//array end.
                    //skip last 0XA.
                    while(data[j-1]==0xA){
                        --j;
                    }
                    offsetPair.mLength = new Integer((j-i));
                    Log.d("HA","getOffset end:"+j);
                    return offsetPair;
                }
            }
        }
        Log.d("HA","getOffset end");
        return offsetPair;
    }


    String getValue(byte []data, String key){

        String strValue = "";
        Integer offset=null,length=null;
        DataOffsetPair offsetPair = null;
        offsetPair = getStringOffset(data, key);
        if(offsetPair != null) {
            offset = offsetPair.mOffset;
            length = offsetPair.mLength;
        }

        // A null result means the key is missing, the value is not a quoted string, or it has no
        // closing quote.
        if(offset != null && length != null) {
            //Generate string.
            for(int i=0;i<length;i++){
                // Each byte becomes one char, so the text matches the source only for single-byte
                // (ASCII) content.
                strValue += (char)(data[offset+i]);
            }
        }
        else{
            strValue = null;
        }

        return strValue;
    }

    class PacketInfo{
        private String mParams;
        private RequestParams mRequestParams;

        public RequestParams getRequestParams() {
            return mRequestParams;
        }

        public void setRequestParams(RequestParams mRequestParams) {
            this.mRequestParams = mRequestParams;
        }

        public String getParams() {
            return mParams;
        }

        public void setParams(String strParams) {
            this.mParams = strParams;
        }
    }

    class ResponseData{
        /**
         * -1 means the value was never set. mRawData stays true for the string path and is cleared
         * only by the byte-array decode.
         */
        private long mSessionID = -1;
        private int mCmd = -1;
        private String mJsonString = null;
        private Command mCommand;
        private int mRetCode;
        private boolean mRawData = true;

        public void setRetCode(int nCode){
            mRetCode = nCode;
        }

        public int getRetCode(){
            return mRetCode;
        }

        public void setRawData(boolean bRawData){
            mRawData = bRawData;
        }

        public boolean isRawData(){
            return mRawData;
        }

        public void setSessionID(long lSessionID){
            mSessionID = lSessionID;
        }

        public long getSessionID(){
            return mSessionID;
        }

        public void setCmd(int nCmd){
            mCmd = nCmd;
        }

        public int getCmd(){
            return mCmd;
        }

        public void setCommand(Command cmd){
            mCommand = cmd;
        }

        public Command getCommand(){
            return mCommand;
        }

        public void setJsonString(String strString){
            mJsonString = strString;
        }

        public String getJsonString(){
            return mJsonString;
        }
    }
    ResponseData decodeHttpResponse(String strPacket){
        ResponseData stData = new ResponseData();
        try {
            JSONObject returnedData = new JSONObject(strPacket);
            //{"c": (用户输入的命令),
            //"s": (服务器端的session id),
            //"z": 0/1 (0-表示d没压缩,1-表示d压缩过),
            // "d": AES_CBSV(json(json as abvoe stucture))使用与发送相同的AES密钥}

            long lSessionID = returnedData.getLong("s");
            stData.setSessionID(lSessionID);
            int nZiped = returnedData.getInt("z");
            boolean bZiped = false;
            // Any positive "z" counts as compressed here, while decodeDataFromHttpResp accepts
            // only 1.
            if(nZiped>0){
                bZiped = true;
            }

            stData.setCmd(getKeyByCmd(returnedData.getString("c")));
            String strData = returnedData.getString("d");
            String strJson = decodePacketData(strData, bZiped);
            stData.setJsonString(strJson);
            stData.setCommand(Command.getCommand(returnedData.getString("c")));
            // ret_code is read last. If it is missing, the fields already set are kept and the
            // return code stays 0.
            stData.setRetCode(returnedData.getInt("ret_code"));

        } catch(OutOfMemoryError outOfMemoryError){
            FileLog.logError("Exception!! outofmemory"+outOfMemoryError.getLocalizedMessage());
        } catch(Exception ex) {
            FileLog.logError("Exception!! when parse Http receive packet" + ex.getLocalizedMessage());
        }
        return stData;
    }

    ResponseData decodeHttpResponse(int nCmd, byte[] data){
        boolean bZiped = false;
        ResponseData stData = new ResponseData();
        // The payload is scanned as raw bytes rather than parsed as a JSONObject. "s", "z" and "c"
        // must therefore be quoted strings in the packet.
        stData.setRawData(false);
        try {
            //{"c": (用户输入的命令),
            //"s": (服务器端的session id),
            //"z": 0/1 (0-表示d没压缩,1-表示d压缩过),
            // "d": AES_CBSV(json(json as abvoe stucture))使用与发送相同的AES密钥}

            long lSessionID = getLong(data,"s");
            stData.setSessionID(lSessionID);
            int nZiped = getInt(data, "z");
            if(nZiped>0){
                bZiped = true;
            }

            stData.setCmd(getKeyByCmd(getString(data, "c")));
            DataOffsetPair offsetPair = null;
            offsetPair = getBytes(data, "d");
            Integer offset=null,length=null;
            if(offsetPair != null) {
                offset = offsetPair.mOffset;
                length = offsetPair.mLength;
            }

            // Only commands 22 and 17 decode "d". For any other value the JSON string stays null.
            if(nCmd == 22){
                String strJson = decodePacketData(data, offset, length, bZiped);
                stData.setJsonString(decodeGetUserIcon(strJson));
            }
            else if(nCmd == 17){
                String strJson = decodePacketData(data, offset, length, bZiped);
                stData.setJsonString(decodeGetFile(strJson));
            }

        } catch(Exception ex) {
            FileLog.logError("Exception!! when parse Http receive packet" + ex.getLocalizedMessage());
            // An empty string marks a failed decode, as distinct from null for commands that were
            // not decoded.
            stData.setJsonString("");
        }
        return stData;
    }

    /**
     * Decode Tcp response packet for communicate with server.
     *
     * @param strPacket
     * @return
     */
    ResponseData decodeTcpResponse(String strPacket){
        ResponseData stData = new ResponseData();
        String strZipKey = "|z=";
        String strDataKey = "|d=";
        String strCmdKey = "|c=";
        String strCmdIDKey = "|s=";
        int nCmdIDBegin = strPacket.indexOf(strCmdIDKey);
        // Fields are matched with indexOf and must sit after index 0. Each value must be followed
        // by '&', so a final field without a trailing '&' is ignored. An empty value is skipped.
        if(nCmdIDBegin>0) {
            String strTmp = strPacket.substring(nCmdIDBegin+strCmdIDKey.length());
            int nCmdIDEnd = strTmp.indexOf("&");
            if(nCmdIDEnd>0) {
                String strCmdID = strTmp.substring(0,nCmdIDEnd);
                // This runs outside any try, so a non-numeric session ID throws
                // NumberFormatException to the caller.
                long lSessionID = Long.valueOf(strCmdID);
                stData.setSessionID(lSessionID);
            }
        }

        boolean bZiped = false;
        int nZiped = strPacket.indexOf(strZipKey);
        if(nZiped>0){
            String strTmp = strPacket.substring(nZiped + strZipKey.length());
            int nZipEnd = strTmp.indexOf("&");
            if(nZipEnd>0){
                String strZip = strTmp.substring(0,nZipEnd);
                int nZip = Integer.valueOf(strZip);
                if(nZip > 0){
                    bZiped = true;
                }
            }
        }

        int nCmdBegin = strPacket.indexOf(strCmdKey);
        if(nCmdBegin>0) {
            String strTmp = strPacket.substring(nCmdBegin + strCmdKey.length());
            int nCmdEnd = strTmp.indexOf("&");
            if(nCmdEnd>0) {
                int nCmd = getKeyByCmd(strTmp.substring(0, nCmdEnd));
                stData.setCmd(nCmd);
                stData.setCommand(Command.getCommand(strTmp.substring(0, nCmdEnd)));
            }
        }

        int nDataBegin = strPacket.indexOf(strDataKey);
        if(nDataBegin>0) {
            String strTmp = strPacket.substring(nDataBegin + strDataKey.length());
            int nDataEnd = strTmp.indexOf("&");
            if(nDataEnd>0){
                String strData = strTmp.substring(0, nDataEnd);
                try {
                    String strJson = decodePacketData(strData, bZiped);
                    stData.setJsonString(strJson);
                } catch(Exception ex){
                    ex.printStackTrace();
                    FileLog.logError("Exception!! when parse receive packet");
                } finally {
                    // The return in finally means stData comes back whether or not decoding
                    // succeeded. On failure the JSON string stays null.
                    return stData;
                }
            }
            else{
                FileLog.logError("Packet error: can not find data-end mark");
                FileLog.logError(strPacket);
                Log.e("SA", "Packet error: can not find data-end mark");
            }
        }
        else{
            FileLog.logError("Packet error: can not find data key");
            FileLog.logError(strPacket);
            Log.e("SA", "Packet error: can not find data key");
        }

        return stData;
    }

    public RequestParams getContactRequestParam(long uin, long updateTime){
        // Sends the same command and fields as getFriendQueryParam.
        return getHttpReqParams("f_o_q", getContactReqJson(uin, updateTime).toString());
    }

    public RequestParams getUinByPhoneRequestParam(String phone, String phoneToken){
        return getHttpReqParams("g_d_u_b_p", getUinByPhoneReqJson(phone, phoneToken).toString());
    }

    public RequestParams getUserNameRequestParam(long uin,JSONArray userList){
        return getHttpReqParams("g_u_n", getUserNameReqJson(uin, userList).toString());
    }

    public RequestParams getUserIconRequestParam(long uin,JSONArray userList){
        // Reuses the name request body; only the command g_u_i differs.
        return getHttpReqParams("g_u_i", getUserNameReqJson(uin,userList).toString());
    }

    private JSONObject getContactReqJson(long uin, long updateTime){
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("u_u",uin);
            jsonObject.put("u_t_b",updateTime);
        }
        catch(Exception ex){
            ex.printStackTrace();

        }
        return jsonObject;
    }

    private JSONObject getUinByPhoneReqJson(String phone, String phoneToken){
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("p",phone);
            jsonObject.put("p_t",phoneToken);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return jsonObject;
    }
    private JSONObject getUserNameReqJson(long uin, JSONArray userList){
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("u_u",uin);
            jsonObject.put("u_l",userList);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return jsonObject;
    }



}
