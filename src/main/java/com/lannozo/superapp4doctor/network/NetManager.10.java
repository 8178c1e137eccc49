package com.lannozo.superapp4doctor.network;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.GroupMember;
import com.lannozo.superapp4doctor.data.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetManager implements HttpAgent.OnHttpAgentListener, TcpAgent.OnTcpAgentListener, BaseAgent.OnAgentListener, NetStateReceiver.OnNetStateListener {
    private final String TAG = getClass().getSimpleName();

    private NetManagerResponseHandler mResponseListener;
    private Context mContext = null;

    private void onCmdGetFile(long lID, int nResult, JSONObject response){
        Log.d("SA","onCmdGetFile" + lID + "=" + nResult);
        String strJson = "";
        int ntype = 0;
        try {
            if(nResult == 0){
                nResult = response.getInt("r");
                if(nResult == 0){
                    if(response.has("File")){
                        strJson = response.getString("File");
                    }
                    JSONArray jsMd5 = response.getJSONArray("f_m_l");
                    JSONArray jsData = response.getJSONArray("f_d_l");

                    for(int i = 0; i < jsMd5.length(); ++i){
                        String newpath = getTempStoragePath(jsMd5.getString(i));
                        String filepath = saveToFile(jsData.getString(i), jsMd5.getString(i));

                        if(filepath != null && !filepath.equals("")) {
                            strJson = filepath;
                        } else {
                            if(strJson != null && !strJson.equals("")) {
                                File oldFile = new File(strJson);
                                File newFile = new File(newpath);
                                oldFile.renameTo(newFile);
                                oldFile.delete();
                                strJson = jsMd5.getString(i);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            FileLog.logError("Exception !!" + e.getLocalizedMessage());
            e.printStackTrace();
            nResult = -1;
            FileLog.log("finish catch");
        }finally {
            DataReport.requestEnd(lID, nResult);
            long lOriginID = getRequestID(lID);
            if(checkRetry(lID, nResult, 17)){
                return;
            }
            if( mResponseListener != null) mResponseListener.onGetFiles(lOriginID, nResult, 0L, strJson, ntype);
        }
    }

    private void onCmdGetP2pFile(long lID, int nResult, JSONObject response){
        Log.d("SA","onCmdGetP2pFile" + lID + "=" + nResult);
        String strJson = "";
        long usrs = 0;
        long usrb = 0;
        int ntype = 0;
        try {
            if(nResult == 0){
                nResult = response.getInt("r");
                if(nResult == 0){
                    if(response.has("File")){
                        strJson = response.getString("File");
                    }
                    usrs = optLong(response.get("u_s"));
                    usrb = optLong(response.get("u_b"));
                    JSONArray jsMd5 = response.getJSONArray("f_m_l");
                    JSONArray jsData = response.getJSONArray("f_d_l");

                    for(int i = 0; i < jsMd5.length(); ++i){
                        String newpath = getTempStoragePath(jsMd5.getString(i));
                        String filepath = saveToFile(jsData.getString(i), jsMd5.getString(i));

                        if(filepath != null && !filepath.equals("")) {
                            strJson = filepath;
                        } else {
                            if(strJson != null && !strJson.equals("")) {
                                File oldFile = new File(strJson);
                                File newFile = new File(newpath);
                                oldFile.renameTo(newFile);
                                oldFile.delete();
                                strJson = jsMd5.getString(i);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            FileLog.logError("Exception !!" + e.getLocalizedMessage());
            e.printStackTrace();
            nResult = -1;
            FileLog.log("finish catch");
        }finally {
            DataReport.requestEnd(lID, nResult);
            long lOriginID = getRequestID(lID);
            if(checkRetry(lID, nResult, 35)){
                return;
            }
            if( mResponseListener != null) mResponseListener.onGetFiles(lOriginID, nResult, usrs,usrb,strJson,ntype);
        }
    }
    private void onCmdExitGroup(long lID, int nResult, JSONObject response)
    {
        try {
            if(nResult == 0){
                nResult = response.getInt("r");
            }
        } catch (JSONException e) {
            FileLog.logError("Exception!!" +  e.getLocalizedMessage());
            nResult=-1;
        }finally {
            DataReport.requestEnd(lID, nResult);
            long lOriginID = getRequestID(lID);
            if(checkRetry(lID, nResult, 14)){
                return;
            }
            if( mResponseListener != null) mResponseListener.onExitGroup(lOriginID, nResult);
        }
    }
    private void onCmdGetGroupUserIn(long lID, int nResult, JSONObject response) {
        List<Group> groupList = new ArrayList<>();
        try {
            if(nResult == 0) {
                nResult = response.getInt("r");
                if(nResult == 0) {
                    JSONArray jsonArray = response.getJSONArray("g_l");
                    int len = jsonArray.length();
                    for(int i = 0; i < len; ++i) {
                        Group group = new Group();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        group.setId(optLong(jsonObject.get("g_i")));
                        group.setJoinTime(optLong(jsonObject.get("u_j_t")));
                        if(jsonObject.has("u_e_t"))
                            group.setExitTime(optLong(jsonObject.get("u_e_t")));
                        groupList.add(group);
                    }
                }
            }
        } catch (Exception e) {
            FileLog.logError("exception!!" + e.getLocalizedMessage());
            nResult=-1;
        }
        finally {
            DataReport.requestEnd(lID, nResult);
            long lOriginID = getRequestID(lID);
            if(checkRetry(lID, nResult, 12)){
                return;
            }
            if( mResponseListener != null ) mResponseListener.onGetGroupUserIn(lOriginID, nResult, groupList);
        }

    }

    private String getTempStoragePath(String name) throws IOException
    {
        String path = Constant.TEMP_STORAGE_PATH + name;
        String basePath = new File(Constant.TEMP_STORAGE_PATH).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!new File(path).getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return path;
    }

    private byte[] getByteArrayFromFile(String strFileUrl)
    {
        File temp = null;
        FileInputStream fis=null;
        ByteArrayOutputStream baos=null;
        byte[] data=null;
        try {
            temp = new File(strFileUrl);
            if (temp.exists() && temp.isFile() && temp.canRead()) {
                fis = new FileInputStream(temp);
                baos=new ByteArrayOutputStream();

                byte[] bArr=new byte[1024];
                int len=0;
                while ((len=fis.read(bArr))>0)
                    baos.write(bArr,0,len);

                data=baos.toByteArray();
                fis.close();

                baos.flush();
                baos.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
        }

        return data;
    }

    private void onCmdGetUserName(long lID, int nResult, JSONObject response) {
        String strNickName = "";
        if(response != null ) {
            FileLog.logError("getusername jason:" + response.toString());
        }
        ArrayList<User> users = new ArrayList<>();
        try {
            if(nResult == 0) {
                nResult = response.getInt("r");
                if(nResult == 0) {
                    response.getJSONArray("u_l");
                    JSONArray uiArray = response.getJSONArray("i_l");
                    int len = uiArray.length();
                    for(int i = 0; i < len; ++i) {

                        User user = new User();
                        JSONObject jsonObject = uiArray.getJSONObject(i);
                        user.setId(optLong(jsonObject.get("u_u")));
                        strNickName = jsonObject.getString("u_n");
                        if(strNickName == null)
                            strNickName = "";
                        // the system assistant account gets a localized name
                        if(user.getId() == 142972206092208591L)
                        {
                            strNickName = mContext.getString(R.string.assistant_name);
                        }
                        user.setNickname(strNickName);
                        users.add(user);
                    }
                }
            }
        } catch (Exception e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            nResult = -1;
        }
        finally {
            DataReport.requestEnd(lID, nResult);
            long lOriginID = getRequestID(lID);
            if(checkRetry(lID, nResult, 21)){
                return;
            }
            if( mResponseListener != null ) mResponseListener.onGetUserName(lOriginID, nResult, users);
        }

    }
    private void onCmdGetUserIcon(long lID, int nResult, JSONObject response) {
        String strJson = "";
        long ui = 0;

        try {
            if(nResult == 0) {
                nResult = response.getInt("r");
                if(nResult == 0) {

                    if(response.has("File")){
                        strJson = response.getString("File");
                    }
                    response.getJSONArray("u_l");
                    JSONArray uiArray = response.getJSONArray("i_l");
                    int len = uiArray.length();
                    Log.d(TAG, "DownIcon userlen:" + len);
                    for(int i = 0; i < len; ++i) {
                        JSONObject jsonObject = uiArray.getJSONObject(i);
                        ui = optLong(jsonObject.get("u_u"));
                        Log.d(TAG, "DownIcon useruin:" + ui);
                        String strIcon = jsonObject.getString("i");
                        if(strIcon.length()!=0) {
                            byte[] data = Base64.decode(strIcon, Base64.DEFAULT);
                            strJson = User.getLogoPath(ui);
                            File saveFile = new File(strJson);
                            Log.d(TAG, "DownIcon:" + strJson);
                            if (saveFile.exists()){
                                Log.d(TAG, "file esist:" + strJson);
                                saveFile.delete();
                            }
                            OutputStream out = new FileOutputStream(saveFile);
                            out.write(data);
                            out.close();
                        }
                        else if(strJson != null) {
                            String newpath = User.getLogoPath(ui);
                            File oldFile = new File(strJson);
                            File newFile = new File(newpath);
                            oldFile.renameTo(newFile);
                            oldFile.delete();
                            strJson = newpath;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "DownIcon exception!");
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            nResult = -1;
        }
        finally {
            DataReport.requestEnd(lID, nResult);
            long lOriginID = getRequestID(lID);
            if( mResponseListener != null ) mResponseListener.onGetUserIcon(lOriginID, nResult, ui, strJson);
        }

    }
    private void onCmdGetGroupMembers(long lID, int nResult, JSONObject response) {
        long lGroupID = 0;
        List<GroupMember> groupon = new ArrayList<GroupMember>();
        try{
            if(nResult == 0) {
                if(response.has("g_i")) {
                    lGroupID = optLong(response.get("g_i"));
                }
                nResult = response.getInt("r");
                if( nResult == 0) {
                    JSONArray arrUserList = response.getJSONArray("u_l");
                    for( int idx = 0; idx < arrUserList.length(); idx++ ) {
                        GroupMember groupMember = new GroupMember();
                        JSONObject objUser = (JSONObject) arrUserList.get(idx);
                        groupMember.setUin(optLong(objUser.get("u_u")));
                        groupMember.setNickName(objUser.getString("u_n"));
                        groupMember.setIdentity(Integer.valueOf(objUser.getString("i")));
                        groupMember.setJoinTime(optLong((objUser.get("u_j_t"))));
                        if(objUser.has("u_e_t"))
                            groupMember.setExitTime(optLong(objUser.get("u_e_t")));
                        groupon.add(groupMember);
                    }
                }
            }
        } catch(JSONException e) {
            FileLog.logError("Exception!!" + e.getLocalizedMessage());
            nResult = -1;
        }
        finally {
            DataReport.requestEnd(lID, nResult);
            long lOriginID = getRequestID(lID);
            if(checkRetry(lID, nResult, 9)){
                return;
            }
            if( mResponseListener != null ) mResponseListener.onGetGroupMembers(lOriginID, nResult, lGroupID, groupon);
        }

    }
    private void onCmdUpdateUserName(long lID, int nResult, JSONObject response) {
        long lModifyTime = 0;
        try {
            if( nResult == 0) {
                nResult = response.getInt("r");
                if( nResult == 0) {
                    lModifyTime = optLong((response.get("u_t")));
                }
            }
        } catch (JSONException e) {
            FileLog.logError("Exception!!!: " + e.getLocalizedMessage());
            nResult= -1;
        }
        finally {
            DataReport.requestEnd(lID, nResult);
            long lOriginID = getRequestID(lID);
            if(checkRetry(lID, nResult, 19)){
                return;
            }
            if( mResponseListener != null ) mResponseListener.onUpdateUserName(lOriginID, nResult, lModifyTime);
        }

    }
    private void onCmdUpdateUserIcon(long lID, int nResult, JSONObject response) {
        long lModifyTime = 0;
        try {
            if( nResult == 0) {
                nResult = response.getInt("r");
                if( nResult == 0) {
                    lModifyTime = optLong(response.get("u_t"));
                }
            }
        } catch (JSONException e) {
            FileLog.logError("Exception!!!: " + e.getLocalizedMessage());
            nResult = -1;
        }
        finally {
            DataReport.requestEnd(lID, nResult);
            long lOriginID = getRequestID(lID);
            if(checkRetry(lID, nResult, 20)){
                return;
            }
            if( mResponseListener != null ) mResponseListener.onUpdateUserIcon(lOriginID, nResult, lModifyTime, "");
        }

    }

    private void dealAt(JSONObject jsonMsgOne,ChatEntry element) {
        try {
            if(jsonMsgOne.has("o")) {
                String strObject = jsonMsgOne.getString("o");
                JSONObject objMsg = new JSONObject(strObject);
                if(objMsg.has("at")) {
                    String strAt = objMsg.getString("at");
                    JSONObject objInAt = new JSONObject(strAt);
                    if(objInAt.has("i")) {
                        JSONArray jsonArrayAt = objInAt.getJSONArray("i");
                        element.setAttachment(jsonArrayAt.toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileLog.logError("Exception!!!" + e.getLocalizedMessage());
        }
    }
}
