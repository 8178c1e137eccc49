package com.lannozo.superapp4doctor.network;

import android.util.Base64;
import android.util.Log;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the listener interfaces for both transports and for network state, so results from
 * TCP and HTTP requests all come back to this one object.
 */
public class NetManager implements HttpAgent.OnHttpAgentListener, TcpAgent.OnTcpAgentListener, BaseAgent.OnAgentListener
      , NetStateReceiver.OnNetStateListener{
	//
	//--------------------------------------------------------------------------
	// TAG defines
	//--------------------------------------------------------------------------
	private final String TAG = getClass().getSimpleName();

	private TcpAgent mTcpAgent = null;
	private HttpAgent mHttpAgent = null;

    // Re-sends a request by its command number, over TCP or HTTP
    private long retryRequest(int nCmd, boolean bTcp, Object ...objects) {
        // The varargs must match, in order and type, the signature called for nCmd; a wrong type
        // throws ClassCastException and too few throws ArrayIndexOutOfBoundsException. A (long) or
        // (int) cast on an Object only accepts a boxed Long or Integer, so an Integer passed where
        // (long) is expected also throws. Unknown command numbers return -1 without sending
        // anything.
        long lRet = -1;
        switch (nCmd) {
            case 2:
                break;
            case 3:
                if(bTcp) {
                    // Command 3 takes (id, ChatEntry), while command 15 takes two ids before the
                    // ChatEntry; the argument count decides which sendMessage overload runs.
                    lRet = mTcpAgent.sendMessage((long) objects[0]
                            , (ChatEntry) objects[1]);
                }else{
                    lRet = mHttpAgent.sendMessage((long) objects[0]
                            , (ChatEntry) objects[1]);
                }
                break;
            case 4:
                if(bTcp){
                    // Command 4 passes two ids and two lists, command 5 one id and two lists; both
                    // go to getMessages and are told apart only by argument count.
                    lRet = mTcpAgent.getMessages((long) objects[0]
                            , (long) objects[1], (List) objects[2]
                            , (List) objects[3]);
                }else{
                    lRet = mHttpAgent.getMessages((long) objects[0]
                            , (long) objects[1], (List) objects[2]
                            , (List) objects[3]);
                }
                break;
            case 5:
                if(bTcp) {
                    lRet = mTcpAgent.getMessages((long) objects[0]
                            , (List) objects[1]
                            , (List) objects[2]);
                }else{
                    lRet = mHttpAgent.getMessages((long) objects[0]
                            , (List) objects[1]
                            , (List) objects[2]);
                }
                break;
            case 7:
                if(bTcp) {
                    // Commands 7 and 16 both call getMessageList but order the arguments
                    // differently: 7 is (long, int, boolean, boolean, long, long) and 16 is (long,
                    // long, int, boolean, long, long).
                    lRet = mTcpAgent.getMessageList((long) objects[0], (int) objects[1]
                            , (boolean) objects[2], (boolean) objects[3],(long) objects[4],(long) objects[5]);
                }else{
                    lRet = mHttpAgent.getMessageList((long) objects[0], (int) objects[1]
                            , (boolean) objects[2], (boolean) objects[3],(long) objects[4],(long) objects[5]);
                }
                break;
            case 9:
                if(bTcp) {
                    // Boxed casts such as (Long) accept null here; whether the agent then copes
                    // with null is up to the agent.
                    lRet = mTcpAgent.getGroupMembers((Long)objects[0],(Long)objects[1],(Boolean)objects[2]);
                }else{
                    lRet = mHttpAgent.getGroupMembers((Long)objects[0],(Long)objects[1],(Boolean)objects[2]);
                }
                break;
            case 12:
                if(bTcp) {
                    lRet = mTcpAgent.getUserGroupsList((Boolean) objects[0]);
                }else{
                    lRet = mHttpAgent.getUserGroupsList((Boolean) objects[0]);
                }
                break;
            case 15:
                if(bTcp) {
                    lRet = mTcpAgent.sendMessage((long) objects[0]
                            , (long) objects[1], (ChatEntry) objects[2]);
                }else{
                    lRet = mHttpAgent.sendMessage((long) objects[0]
                            , (long) objects[1], (ChatEntry) objects[2]);
                }
                break;
            case 16:
                if(bTcp) {
                    lRet = mTcpAgent.getMessageList((long) objects[0], (long) objects[1]
                            , (int) objects[2], (boolean) objects[3],(long) objects[4],(long) objects[5]);
                }else{
                    lRet = mHttpAgent.getMessageList((long) objects[0], (long) objects[1]
                            , (int) objects[2], (boolean) objects[3],(long) objects[4],(long) objects[5]);
                }
                break;
            case 17:
                if(bTcp) {
                    lRet = mTcpAgent.getFiles((long) objects[0], (String) objects[1]);
                }else{
                    lRet = mHttpAgent.getFiles((long) objects[0], (String) objects[1]);
                }
                break;
            case 19:
                if(bTcp) {
                    lRet = mTcpAgent.updateUserName((Long) objects[0], (String) objects[1]
                            ,(Integer) objects[2],(Integer) objects[3]);
                }else{
                    lRet = mHttpAgent.updateUserName((Long) objects[0], (String) objects[1]
                            ,(Integer) objects[2],(Integer) objects[3]);
                }
                break;
            case 20:
                if(bTcp) {
                    lRet = mTcpAgent.updateUserIcon((Long) objects[0], (String) objects[1]);
                }else{
                    lRet = mHttpAgent.updateUserIcon((Long) objects[0], (String) objects[1]);
                }
                break;
            case 21:
                if(bTcp) {
                    lRet = mTcpAgent.getUserName((List) objects[0]);
                }else{
                    lRet = mHttpAgent.getUserName((List) objects[0]);
                }
                break;
            case 22:
                if(bTcp) {
                    lRet = mTcpAgent.getUserIcon((Long) objects[0]);
                }else{
                    lRet = mHttpAgent.getUserIcon((Long) objects[0]);
                }
                break;
            case 24:
                if(bTcp) {
                    lRet = mTcpAgent.getGroupsName((List) objects[0]);
                }else{
                    lRet = mHttpAgent.getGroupsName((List) objects[0]);
                }
                break;
            case 31:
                if(bTcp) {
                    lRet = mTcpAgent.getUserMessageUpdate();
                }else{
                    lRet = mHttpAgent.getUserMessageUpdate();
                }
                break;
            case 32:
                if(bTcp) {
                    lRet = mTcpAgent.updateGroupName((Long)objects[0], (String) objects[1]);
                }else{
                    lRet = mHttpAgent.updateGroupName((Long)objects[0], (String) objects[1]);
                }
                break;
            case 35:
                if(bTcp) {
                    lRet = mTcpAgent.getFiles((long) objects[0], (long) objects[1], (String) objects[2]);
                }else{
                    lRet = mHttpAgent.getFiles((long) objects[0], (long) objects[1], (String) objects[2]);
                }
                break;
            case 36:
                if(bTcp) {
                    lRet = mTcpAgent.setUserMessageUpdate((List) objects[0],(List)objects[1]);
                }else{
                    lRet = mHttpAgent.setUserMessageUpdate((List)objects[0],(List)objects[1]);
                }
                break;
            case 60:
                if(bTcp) {
                    // Commands 60, 61 and 62 are all queryComment overloads with different
                    // argument lists; keep each case matched to the parameters stored when the
                    // request was first made.
                    lRet = mTcpAgent.queryComment((List) objects[0], (int) objects[1], (int) objects[2], (int) objects[3]
                            , (List) objects[4]);
                }else{
                    lRet = mHttpAgent.queryComment((List) objects[0], (int) objects[1], (int) objects[2], (int) objects[3]
                            , (List) objects[4]);
                }
                break;
            case 61:
                if(bTcp) {
                    lRet = mTcpAgent.queryComment((List) objects[0], (long) objects[1], (String) objects[2], (int) objects[3]
                            , (int) objects[4], (int) objects[5], (List) objects[6]);
                }else{
                    lRet = mHttpAgent.queryComment((List) objects[0], (long) objects[1], (String) objects[2], (int) objects[3]
                            , (int) objects[4], (int) objects[5], (List) objects[6]);
                }
                break;
            case 62:
                if(bTcp) {
                    lRet = mTcpAgent.queryComment((long) objects[0], (int) objects[1], (int) objects[2], (int) objects[3]
                            , (int) objects[4], (List) objects[5]);
                }else{
                    lRet = mHttpAgent.queryComment((long) objects[0], (int) objects[1], (int) objects[2], (int) objects[3]
                            , (int) objects[4], (List) objects[5]);
                }
                break;
            case 63:
                // Command 63 always goes over HTTP, whatever bTcp says.
                lRet = mHttpAgent.queryComment((List) objects[0], (long) objects[1], (int) objects[2], (int) objects[3]
                        , (int) objects[4], (List) objects[5]);
                break;
			case 64:
				if(bTcp) {
					lRet = mTcpAgent.addFriend((Long)objects[0], (String)objects[1]);
				}else{
					lRet = mHttpAgent.addFriend((Long)objects[0], (String)objects[1]);
				}
				break;
			case 65:
				if(bTcp) {
					lRet = mTcpAgent.agreeFriend((Long)objects[0], (String)objects[1]);
				}else{
					lRet = mHttpAgent.agreeFriend((Long)objects[0], (String)objects[1]);
				}
				break;
			case 66:
				if(bTcp) {
					lRet = mTcpAgent.deleteFriend((Long)objects[0]);
				}else{
					lRet = mHttpAgent.deleteFriend((Long)objects[0]);
				}
				break;
			case 67:
				if(bTcp) {
					lRet = mTcpAgent.queryFriend((Long) objects[0], (Long) objects[1]);
				}else{
					lRet = mHttpAgent.queryFriend((Long) objects[0], (Long) objects[1]);
				}
				break;
			case 68:
				if(bTcp) {
					lRet = mTcpAgent.addConfigure((String) objects[0], (String) objects[1]);
				}else{
					lRet = mHttpAgent.addConfigure((String) objects[0], (String) objects[1]);
				}
				break;
			case 69:
				if(bTcp) {
					lRet = mTcpAgent.updateConfigure((String) objects[0], (String) objects[1], (Long)objects[2]);
				}else{
					lRet = mHttpAgent.updateConfigure((String) objects[0], (String) objects[1], (Long)objects[2]);
				}
				break;
			case 70:
				if(bTcp) {
					lRet = mTcpAgent.queryConfigure((String) objects[0]);
				}else{
					lRet = mHttpAgent.queryConfigure((String) objects[0]);
				}
				break;
			case 74:
				// Commands 74 and 76 are sent over HTTP only; bTcp is not checked.
				lRet = mHttpAgent.queryFeeling((Long) objects[0], (Long) objects[1], (Long)objects[2]);
				break;
			case 76:
				lRet = mHttpAgent.searchUser((String) objects[0], (Integer) objects[1]);
				break;
            case 77:
                if(bTcp) {
                    lRet = mTcpAgent.joinGroupVerify((Long) objects[0], (Long) objects[1]);
                }else{
                    lRet = mHttpAgent.joinGroupVerify((Long) objects[0], (Long) objects[1]);
                }
                break;
            case 78:
                mHttpAgent.queryRegistrationConfigure((Long)objects[0]);
                break;
            case 79:
                if(bTcp) {
                    lRet = mTcpAgent.submitJoinGroupVerify((Long) objects[0], (Long) objects[1], (String) objects[2]);
                }else{
                    lRet = mHttpAgent.submitJoinGroupVerify((Long) objects[0], (Long) objects[1], (String) objects[2]);
                }
                break;
            case 80:
                if(bTcp) {
                    lRet = mTcpAgent.disposeJoinGroupRequest((Long) objects[0], (Integer) objects[1], (String) objects[2]);
                }else{
                    lRet = mHttpAgent.disposeJoinGroupRequest((Long) objects[0], (Integer) objects[1], (String) objects[2]);
                }
                break;
            case 81:
                if(bTcp) {
                    lRet = mTcpAgent.queryJoinGroupRequest((List) objects[0]);
                }else{
                    lRet = mHttpAgent.queryJoinGroupRequest((List) objects[0]);
                }
                break;
            case 82:
                mHttpAgent.queryConfigure((String) objects[0],(long)objects[1]);
                break;
            case 83:
                if(bTcp) {
                    lRet = mTcpAgent.updateUserGroupName((Long) objects[0], (Long) objects[1], (String) objects[2]);
                }else{
                    lRet = mHttpAgent.updateUserGroupName((Long) objects[0], (Long) objects[1], (String) objects[2]);
                }
                break;
			case 84:
				if(bTcp) {
					lRet = mTcpAgent.checkGroupMemberInfoUpdate((Long) objects[0], (Long) objects[1]);
				}else{
					lRet = mHttpAgent.checkGroupMemberInfoUpdate((Long) objects[0], (Long) objects[1]);
				}
				break;
			case 85:
				if(bTcp) {
					lRet = mTcpAgent.getGroupMemberInfo((Long) objects[0], (List) objects[1]);
				}else{
					lRet = mHttpAgent.getGroupMemberInfo((Long) objects[0], (List) objects[1]);
				}
				break;
            default:
                lRet = -1;
                break;
        }
        return lRet;
    }
	//
	//--------------------------------------------------------------------------
	// General operations
	//--------------------------------------------------------------------------
	private String getBase64RawDataMd5(String strBase64) {
		// Returns "" for null or empty input without decoding; otherwise returns the MD5 of the
		// decoded bytes, not of the Base64 text.
		byte[] byRawData;
		String strMd5 = "";

		if(strBase64 != null && !strBase64.equals("")) {
			byRawData = Base64.decode(strBase64, Base64.DEFAULT);
			strMd5 = CommonMethod.getMD5(byRawData);
		}

		return strMd5;
	}
	/**
	 * A name without a path separator is written under Constant.TEMP_STORAGE_PATH, and a name with
	 * one is used as the full path. For example, "a.jpg" is written to TEMP_STORAGE_PATH +
	 * "a.jpg", and "/x/y/b.png" is written to "/x/y/b.png"; both return only the last part
	 * ("a.jpg" or "b.png"). Returns "" for null or empty data or when the write throws.
	 */
	private String saveToFile(String strBase64, String strFileName) {
		byte[] byRawData;
		String strRealFileName = "";

		if(strBase64 != null && !strBase64.equals("")) {
			byRawData = Base64.decode(strBase64, Base64.DEFAULT);

			int nRet = -1;
			nRet = strFileName.lastIndexOf(File.separator);
			if (nRet < 0) {
				strRealFileName = strFileName;
				strFileName = Constant.TEMP_STORAGE_PATH + strFileName;
			} else {
				strRealFileName = strFileName.substring(nRet + 1, strFileName.length());
			}

			// The temp directory is created even when strFileName already has its own directory,
			// and that other directory is never created here.
			File fileDir = new File(Constant.TEMP_STORAGE_PATH);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}

			File file = new File(strFileName);
			// An existing file is left as it is and its name is still returned, so a second save
			// under the same name keeps the first content.
			if (!file.exists()) {
				try {
					OutputStream ops = new FileOutputStream(file);
					ops.write(byRawData);
					ops.close();
				} catch (Exception e) {
					Log.e(TAG, "saveTofile exception!!");
					strRealFileName = "";
				}
			}
		}

		return strRealFileName;
	}

	//--------------------------------------------------------------------------
	// Inner class (Request data)
	//--------------------------------------------------------------------------
	public class RequestData extends RequestDataBase {
		/**
		 * Maps request id to mode. Every access holds the map's own lock, because the pending set
		 * is read and changed from more than one thread. A second put with the same id replaces
		 * the earlier mode.
		 */
		private Map< Long , Integer > mMapPending = new HashMap< Long , Integer >();
		private int mRequestCmd;
		private int mRequestMode;
		private long mRequestID;
		private Object[] mParamObject;
		private long mStartTime;
		private long mRetryTimes = 0;
		private boolean mFinished = false;
        private Command mCommand;
		@Override
		public int compareTo(RequestDataBase obj) {
			// The fields of data are not compared, so every pair of RequestData objects compares
			// equal.
			if(obj instanceof RequestData) {
				RequestData data = (RequestData) obj;
				long lRet = 0;
				if(lRet > 0){
					return 1;
				}else if(lRet == 0) {
					return 0;
				}else{
					return -1;
				}
			}
			return 0;
		}

		@Override
		public boolean isExist(long lKey){
			Integer iMode;
			synchronized (mMapPending) {
				iMode = mMapPending.get(lKey);
			}
			// Only checks whether the key is present; the stored mode value is ignored.
			return iMode != null ? true : false;
		}

		public void addPendingRequest(long lID, int nMode) {
			synchronized (mMapPending) {
				mMapPending.put(lID, nMode);
			}
		}

		public void addPendingRequest(long lID) {
			synchronized (mMapPending) {
				// Same as the two-argument form with mode 0.
				mMapPending.put(lID, 0);
			}
		}

		public void removePendingRequest(long lID) {
			synchronized (mMapPending) {
				mMapPending.remove(lID);
			}
		}

		public int pendingSize() {
			synchronized (mMapPending) {
				// The size is read under the lock so that it matches a finished put or remove.
				return mMapPending.size();
			}
		}

		public void setFinished(boolean bFinish){
			// mFinished, mStartTime and mRetryTimes are plain fields with no locking, unlike
			// mMapPending.
			mFinished = bFinish;
		}

		public boolean isFinished() {
			return mFinished;
		}

		public void setStartTime(long lStart){
			mStartTime = lStart;
		}

		public long getStartTime(){
			return mStartTime;
		}

		public void addRetryTimes(){
			mRetryTimes++;
		}

		public long getRetryTimes(){
			return mRetryTimes;
		}

		public void setRequestID(long lID){
			mRequestID = lID;
		}

		public long getRequestID(){
			return mRequestID;
		}

		public void setParamData(Object... objects){
			// Stores the varargs array itself; retryRequest later reads it by position, so its
			// order must match the case for mRequestCmd.
			mParamObject = objects;
		}

		public Object[] getParamData(){
			return mParamObject;
		}

		public void setCmd(int nCmd){
			mRequestCmd = nCmd;
		}

        public void setCommand(Command cmd){mCommand = cmd;}

        public Command getCommand(){return mCommand;}

		public int getCmd(){
			return mRequestCmd;
		}

		public void setMode(int nMode){
			mRequestMode = nMode;
		}

		public int getMode(){
			return mRequestMode;
		}
	}

}
