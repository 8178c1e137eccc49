package com.lannozo.superapp4doctor.network;

import android.util.Base64;

import com.loopj.android.http.RequestParams;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.data.ChatEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Builds request packets for messages, groups, files, accounts and user profiles,
// and computes file checksums and Base64 data.
public class PacketHelper {

    /**
     * A value of 1 selects fillHttpParams, and any other value selects fillTcpParams.
     */
    private int mMode;
    /**
     * Sent as "u_u" in most requests. requestGetMessageList also uses it in place of a zero uin.
     */
    private long mUin;

    /**
     * Returns the file's contents as Base64, or "" when the name is empty or the file can't be
     * read.
     */
    private String getFileBase64(String strFile)
    {

        String strRet = "";

        if (strFile == null || strFile.equals(""))
        {
            return "";
        }

        File file = null;

        try
        {
            // A bare file name is looked up in the temporary storage folder
            if (strFile.lastIndexOf(File.separator) < 0)
            {
                // The prefix is joined with no separator added, so TEMP_STORAGE_PATH must already
                // end with one.
                strFile = Constant.TEMP_STORAGE_PATH + strFile;
            }

            file = new File(strFile);
        }
        catch(Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
            ex.printStackTrace();
            return "";
        }

        // A missing path, a directory or an unreadable file all give "".
        if (!file.exists() || !file.isFile() || !file.canRead())
        {
            return "";
        }

        try {
            // This is only a starting capacity of 4 characters per 3 bytes plus slack; for
            // example, 3000 bytes gives 3000 * 4 / 3 + 4 = 4004. The cast applies to file.length()
            // before the arithmetic. Line breaks are not counted, and the builder grows when
            // needed.
            int nLen = (int) file.length() * 4 / 3 + 4;

            StringBuilder strBuilder = new StringBuilder(nLen);

            try {
                FileInputStream input = new FileInputStream(file);

                // 1800 is a multiple of 3, so each full chunk encodes to exactly 2400 Base64
                // characters with no '=' padding, and the chunks join into one continuous
                // encoding.
                byte[] buffer = new byte[1800];

                int nCount = 0;

                // read returns -1 at end of file, which ends the loop.
                while((nCount = input.read(buffer)) > 0)
                {
                    // Base64.DEFAULT breaks lines every 76 characters and ends each chunk's output
                    // with a newline, so the result contains line breaks.
                    strBuilder.append(Base64.encodeToString(buffer, 0, nCount, Base64.DEFAULT));
                }

                input.close();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                FileLog.logError("Exception!!" + ex.getLocalizedMessage());
            }

            // Whatever was encoded before a read error is still returned
            strRet = strBuilder.toString();

        }catch(OutOfMemoryError ex)
        {
            // Too large to encode; an empty string is returned
        }

        return strRet;
    }

    /**
     * Returns the file's MD5 as lowercase hex, or "" when the name is empty or the file can't be
     * read.
     */
    private String getFileMd5(String strFile)
    {

        String strRet = "";

        if (strFile == null || strFile.equals(""))
        {
            return "";
        }

        File file = null;

        try
        {
            // A bare file name is looked up in the temporary storage folder
            if (strFile.lastIndexOf(File.separator) < 0)
            {
                strFile = Constant.TEMP_STORAGE_PATH + strFile;
            }

            file = new File(strFile);
        }
        catch(Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
            ex.printStackTrace();
            return "";
        }

        if (!file.exists() || !file.isFile() || !file.canRead())
        {
            return "";
        }


        byte[] byteArray = null;
        try {

            FileInputStream input = new FileInputStream(file);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];

            int nCount = 0;

            while ((nCount = input.read(buffer)) > 0) {
                stream.write(buffer, 0, nCount);
            }

            // The whole file is held in memory before it is hashed.
            byteArray = stream.toByteArray();

            input.close();
            stream.flush();
            stream.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        // byteArray stays null only if reading failed before toByteArray, and the result is then
        // "".
        if (byteArray != null) {
            strRet = getMD5(byteArray);
        }

        return strRet;

    }

    private String getMD5(byte[] buf)
    {
        byte[] bytes = null;

        try {
            bytes = MessageDigest.getInstance("MD5").digest(buf);
        }
        catch (NoSuchAlgorithmException ex)
        {
            ex.printStackTrace();
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
            // This returns null, not "", so getFileMd5 can return null even after the file was
            // read.
            return null;
        }

        StringBuilder hexString = new StringBuilder(bytes.length * 2);

        for (byte aByte : bytes)
        {
            // Integer.toHexString drops leading zeros, so a byte below 0x10 gets a "0" first. For
            // example, 0x0a becomes "0a", which keeps the 16-byte digest at 32 characters.
            if((aByte & 0xff) < 0x10)
            {
                hexString.append("0");
            }

            // Masking with 0xFF stops a negative byte from being sign-extended, so -1 prints as
            // "ff", not "ffffffff".
            hexString.append(Integer.toHexString(0xFF & aByte));
        }


        return hexString.toString();
    }

    private String getMD5(String string)
    {
        byte[] bytes = null;

        try {
            // The string must be non-null, and the digest is taken over its UTF-8 bytes.
            bytes = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        }
        catch (NoSuchAlgorithmException ex)
        {
            ex.printStackTrace();
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
            return null;
        }
        catch(UnsupportedEncodingException ex){
            ex.printStackTrace();
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
            return null;
        }

        StringBuilder hexString = new StringBuilder(bytes.length * 2);

        for (byte aByte : bytes)
        {
            // This uses the same two-characters-per-byte padding as the byte-array overload.
            if((aByte & 0xff) < 0x10)
            {
                hexString.append("0");
            }

            hexString.append(Integer.toHexString(0xFF & aByte));
        }


        return hexString.toString();
    }

    /**
     * Holds one request. RequestParams is set when mMode is 1, and the string form is set
     * otherwise. Both stay null if building the JSON threw.
     */
    class PacketInfo
    {
        private RequestParams mRequestParams;

        public RequestParams getRequestParams() {
            return mRequestParams;
        }

        public void setRequestParams(RequestParams mRequestParams) {
            this.mRequestParams = mRequestParams;
        }

        private String mParams;

        public String getParams() {
            return mParams;
        }

        public void setParams(String mParams) {
            this.mParams = mParams;
        }
    }

    public PacketInfo requestGetMessageList(long lId, long lUinSrc, long lUinDst, int nMaxRows, boolean bForward, long lSeqIDBegin, long lSeqIDEnd)
    {
        // This is returned even when building fails, so callers must allow both fields to be null.
        PacketInfo packetInfo = new PacketInfo();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("u_u", mUin);
            // A zero uin on either side stands for the current user.
            if(lUinDst == 0)
            {
                lUinDst = mUin;
            }

            if(lUinSrc == 0)
            {
                lUinSrc = mUin;
            }

            long lUinSmall = lUinSrc;
            long lUinBig = lUinDst;

            // The pair is sent smaller first, so a conversation gives the same fields whichever
            // side asks. For example, src 200 and dst 100 give u_s 100 and u_b 200. Equal values
            // take the else branch and both fields match.
            if(lUinDst > lUinSrc)
            {
                lUinSmall = lUinSrc;
                lUinBig = lUinDst;
            }
            else
            {
                lUinSmall = lUinDst;
                lUinBig = lUinSrc;
            }

            jsonObject.put("u_s", lUinSmall);
            jsonObject.put("u_b", lUinBig);
            jsonObject.put("m_r", nMaxRows);
            // "p_f" is sent as the inverse of bForward.
            jsonObject.put("p_f", !bForward);

            jsonObject.put("m_s_b", lSeqIDBegin);
            jsonObject.put("m_s_e", lSeqIDEnd);

            if(mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_o_m_i_l", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_o_m_i_l", jsonObject.toString()));
            }

        }catch(Exception ex)
        {
            ex.printStackTrace();
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    public PacketInfo requestGetMessageList(long lId, long lGroupID, int nMaxRows, boolean bForward, boolean bReal, long lSeqIDBegin, long lSeqIDEnd)
    {
        PacketInfo packetInfo = new PacketInfo();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("u_u", mUin);
            jsonObject.put("g_i", lGroupID);
            jsonObject.put("m_r", nMaxRows);
            jsonObject.put("p_f", !bForward);
            // bReal is sent as a JSON boolean, whereas "c_e" in other requests is sent as 1 or 0.
            jsonObject.put("r_c", bReal);
            jsonObject.put("m_s_b", lSeqIDBegin);
            jsonObject.put("m_s_e", lSeqIDEnd);

            if(mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_g_m_i_l", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_g_m_i_l", jsonObject.toString()));
            }

        }catch(Exception ex)
        {
            ex.printStackTrace();
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;
    }

    public PacketInfo requestGetMessages(long lId, long lGroupID, List<Long> listRecordIDs, List<Long> listTimeStamps)
    {
        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("u_u", mUin);
            jsonObject.put("g_i", lGroupID);

            JSONArray jsonArrayRecordIDs = new JSONArray();
            JSONArray jsonArrayTimeStamps = new JSONArray();

            // Elements are unboxed, so a null element throws. The exception is caught and a
            // PacketInfo with nothing set is returned. Both lists must be non-null, and the two
            // arrays are sent as given with no length check.
            for(long lRecordID : listRecordIDs)
            {
                jsonArrayRecordIDs.put(lRecordID);
            }

            for(long lTimeStamp : listTimeStamps)
            {
                jsonArrayTimeStamps.put(lTimeStamp);
            }

            jsonObject.put("r_i_l", jsonArrayRecordIDs);
            jsonObject.put("r_t_l", jsonArrayTimeStamps);

            if(mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_g_m_r_l", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_g_m_r_l", jsonObject.toString()));
            }

        }catch(Exception ex)
        {
            ex.printStackTrace();
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;
    }

    public PacketInfo requestGetMessages(long lId, long lUinSrc, long lUinDst, List<Long> listRecordIDs, List<Long> listTimeStamps)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("u_u", mUin);
            // Unlike requestGetMessageList, a zero uin is not replaced by mUin here.
            if(lUinSrc < lUinDst)
            {
                jsonObject.put("u_s", lUinSrc);
                jsonObject.put("u_b", lUinDst);
            }
            else
            {
                jsonObject.put("u_s", lUinDst);
                jsonObject.put("u_b", lUinSrc);
            }

            JSONArray jsonArrayRecordIDs = new JSONArray();
            JSONArray jsonArrayTimeStamps = new JSONArray();

            // The same rules apply as in the group overload: lists must be non-null, null elements
            // throw, and lengths are not checked.
            for(long lRecordID : listRecordIDs)
            {
                jsonArrayRecordIDs.put(lRecordID);
            }

            for(long lTimeStamp : listTimeStamps)
            {
                jsonArrayTimeStamps.put(lTimeStamp);
            }

            jsonObject.put("r_i_l", jsonArrayRecordIDs);
            jsonObject.put("r_t_l", jsonArrayTimeStamps);

            if(mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_o_m_r_l", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_o_m_r_l", jsonObject.toString()));
            }

        }catch(Exception ex)
        {
            ex.printStackTrace();
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }


    public PacketInfo requestGetGroupsName(long lId, List<Long> listGroups)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("u_u", mUin);

            JSONArray jsonArrayGroups = new JSONArray();

            for(Long lGroupID : listGroups)
            {
                jsonArrayGroups.put(lGroupID);
            }

            jsonObject.put("g_l", jsonArrayGroups);

            if(mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_g_n", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_g_n", jsonObject.toString()));
            }

        }catch(Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    public PacketInfo requestGetFiles(long lId, long lGroupID, String strFileMd5)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("u_u", mUin);
            jsonObject.put("g_i", lGroupID);

            JSONArray jsonFileMd5Array = new JSONArray();

            // Only one checksum is sent, wrapped in a one-element array.
            jsonFileMd5Array.put(strFileMd5);

            jsonObject.put("f_m_l", jsonFileMd5Array);

            if(mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_g_f_r_l", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_g_f_r_l", jsonObject.toString()));
            }
        }
        catch (Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    public PacketInfo requestGetFiles(long lId, long lSrcUin, long lDstUin, String strFileMd5)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("u_u", mUin);
            if(lSrcUin < lDstUin)
            {
                jsonObject.put("u_s", lSrcUin);
                jsonObject.put("u_b", lDstUin);
            }else
            {
                jsonObject.put("u_s", lDstUin);
                jsonObject.put("u_b", lSrcUin);
            }

            JSONArray jsonFileMd5Array = new JSONArray();

            jsonFileMd5Array.put(strFileMd5);

            jsonObject.put("f_m_l", jsonFileMd5Array);

            if(mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_o_f_r_l", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_o_f_r_l", jsonObject.toString()));
            }
        }
        catch (Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    public PacketInfo requestSendMessage(long lId, long lSrcUin, long lDstUin, ChatEntry chatElement)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();
            JSONObject jsonInfo = new JSONObject();
            JSONObject jsonObjectFiles = new JSONObject();

            // "i" and "f" are nested objects inside the packet body.
            formatInfoObject(lSrcUin, lDstUin, jsonInfo, chatElement);
            formatFileObject(jsonObjectFiles, chatElement);

            jsonObject.put("i", jsonInfo);
            jsonObject.put("f", jsonObjectFiles);

            if(mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lId, "p_o_m", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "p_o_m", jsonObject.toString()));
            }

        }catch(Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;
    }

    public PacketInfo requestSendMessage(long lId, long lGroupID, ChatEntry chatElement)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();
            JSONObject jsonInfo = new JSONObject();
            JSONObject jsonObjectFiles = new JSONObject();

            formatInfoObject(lGroupID, jsonInfo, chatElement);
            formatFileObject(jsonObjectFiles, chatElement);

            jsonObject.put("i", jsonInfo);
            jsonObject.put("f", jsonObjectFiles);

            if(mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lId, "p_g_m", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "p_g_m", jsonObject.toString()));
            }

        }catch(Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;
    }


    public PacketInfo requestCreateAccountByWeiXin(long lId, String strWeiXinID, String strAccessToken)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();

            // The WeiXin and SN requests share the command "g_d_u_b_s", and only the field names
            // differ ("w_i"/"w_t" versus "s"/"s_t").
            jsonObject.put("w_i", strWeiXinID);
            jsonObject.put("w_t", strAccessToken);

            if (mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_d_u_b_s", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lId, "g_d_u_b_s", jsonObject.toString()));
            }

        }catch (Exception ex) {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    public PacketInfo requestCreateAccountBySN(long lId, String strSN, String strSNToken)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("s", strSN);
            jsonObject.put("s_t", strSNToken);

            if (mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_d_u_b_s", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lId, "g_d_u_b_s", jsonObject.toString()));
            }

        }catch (Exception ex) {
            FileLog.log("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    public PacketInfo requestCreateAccountByPhone(long lId, String strPhoneNumber, String strVerificationCode)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("p", strPhoneNumber);
            jsonObject.put("p_t", strVerificationCode);

            if (mMode == 1) {
                // Phone sign-up uses its own command, "g_d_u_b_p".
                packetInfo.setRequestParams(fillHttpParams(lId, "g_d_u_b_p", jsonObject.toString()));
            } else {
                packetInfo.setParams(fillTcpParams(lId, "g_d_u_b_p", jsonObject.toString()));
            }

        }catch (Exception ex) {
            FileLog.log("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    public PacketInfo requestUpdateUserName(long lId, long lUin, String strNickName, int nAge, int nSex)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();

            // This uses the lUin argument, not mUin.
            jsonObject.put("u_u", lUin);
            jsonObject.put("u_n", strNickName);
            jsonObject.put("u_a", nAge);
            jsonObject.put("u_s", nSex);

            if(mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lId, "c_u_n", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "c_u_n", jsonObject.toString()));
            }

        }catch (Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    public PacketInfo requestUpdateUserIcon(long lId, long lUin, String strPath)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("u_u", lUin);
            // Both fields read the same file. A missing or unreadable file sends "" for both. If
            // getFileMd5 returns null, JSONObject.put removes "i_m" instead of storing it.
            jsonObject.put("u_i", getFileBase64(strPath));
            jsonObject.put("i_m", getFileMd5(strPath));

            if(mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lId, "c_u_i", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "c_u_i", jsonObject.toString()));
            }

        }catch (Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    public PacketInfo requestGetUserGroupsList(long lId, boolean bExit)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("u_u", mUin);
            // "b_j_t" is fixed at 0 here, while requestGetGroupMembers sends lVersion in the same
            // field.
            jsonObject.put("b_j_t", 0);
            jsonObject.put("c_e", bExit ? 1 : 0);

            if(mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_u_g_l", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_u_g_l", jsonObject.toString()));
            }

        }catch (Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }


    public PacketInfo requestGetGroupMembers(long lId, long lGroupID, long lVersion, boolean bExit)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("u_u", mUin);
            jsonObject.put("g_i", lGroupID);
            jsonObject.put("c_e", bExit ? 1 : 0);
            jsonObject.put("b_j_t", lVersion);

            if(mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_g_u_l", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_g_u_l", jsonObject.toString()));
            }

        }catch (Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    public PacketInfo requestGetUserIcon(long lId, long lUIN)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("u_u", mUin);
            JSONArray jsonArray = new JSONArray();

            // A single uin is sent as a one-element "u_l" array, the same shape requestGetUserName
            // uses for a list.
            jsonArray.put(lUIN);

            jsonObject.put("u_l", jsonArray);

            if(mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_u_i", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_u_i", jsonObject.toString()));
            }

        }catch (Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

    public PacketInfo requestGetUserName(long lId, List<Long> listUIN)
    {

        PacketInfo packetInfo = new PacketInfo();

        try {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("u_u", mUin);
            JSONArray jsonArray = new JSONArray();
            for(Long lUin : listUIN)
            {
                jsonArray.put(lUin);
            }

            jsonObject.put("u_l", jsonArray);

            if(mMode == 1) {
                packetInfo.setRequestParams(fillHttpParams(lId, "g_u_n", jsonObject.toString()));
            }
            else
            {
                packetInfo.setParams(fillTcpParams(lId, "g_u_n", jsonObject.toString()));
            }

        }catch (Exception ex)
        {
            FileLog.logError("Exception!!" + ex.getLocalizedMessage());
        }

        return packetInfo;

    }

}
