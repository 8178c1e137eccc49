package com.lannozo.superapp4doctor.network;

import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.Comment;
import com.lannozo.superapp4doctor.data.FriendInfo;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetManager implements HttpAgent.OnHttpAgentListener, TcpAgent.OnTcpAgentListener, BaseAgent.OnAgentListener, NetStateReceiver.OnNetStateListener {

	/**
	 * May be null. Every handler checks it, so replies are dropped without notice when it is
	 * unset.
	 */
	private NetManagerResponseHandler mResponseListener;

	/**
	 * nCmd is the transport result. Only 0 means a body arrived, and then the server's "r"
	 * replaces it. Any other nCmd is passed on unchanged as the result, with zeroed times and
	 * version and an empty description.
	 */
	private void onCmdQueryConfigure(long lID, int nCmd, JSONObject jsonRsp) {
		int nRet = nCmd;
		long lInsertTime = 0, lUpdateTime = 0, lVersion = 0;
		String strDesc = "";
		if (0 == nCmd) {
			try {
				nRet = jsonRsp.getInt("r");
				if (0 == nRet) {
					lVersion = optLong(jsonRsp.get("v"));
					lInsertTime = optLong(jsonRsp.get("i_t"));
					lUpdateTime = optLong(jsonRsp.get("u_t"));
					strDesc = jsonRsp.getString("d");
				}
			} catch (Exception e) {
				// Values read before the failure keep their parsed values and are passed on
				// alongside -1.
				e.printStackTrace();
				FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				// parse failure is reported as -1
				nRet = -1;
			} finally {
				// The finally block runs on success and on failure, so requestEnd and the retry
				// check happen once per reply. The listener hears nothing while checkRetry returns
				// true.
				DataReport.requestEnd(lID, nRet);
				long OriginID = getRequestID(lID);
				// Both branches pass the same value, 70, to checkRetry, and the by-version handler
				// uses 70 too; keep them in step.
				if(!checkRetry(lID, nRet, 70)) {
					if (null != mResponseListener) {
						// The listener receives the id from getRequestID, not lID.
						mResponseListener.onQueryConfigure(OriginID, nRet, lInsertTime, lUpdateTime, lVersion, strDesc);
					}
				}

			}
		} else {
			DataReport.requestEnd(lID, nRet);
			long OriginID = getRequestID(lID);
			if(!checkRetry(lID, nRet, 70)) {
				if (null != mResponseListener) {
					mResponseListener.onQueryConfigure(OriginID, nRet, lInsertTime, lUpdateTime, lVersion, strDesc);
				}
			}

		}
	}

	/**
	 * Parses the same fields as onCmdQueryConfigure but reports through onQueryConfigureByVersion.
	 */
	private void onCmdQueryConfigureByVersion(long lID, int nCmd, JSONObject jsonRsp) {
		int nRet = nCmd;
		long lInsertTime = 0, lUpdateTime = 0, lVersion = 0;
		String strDesc = "";
		if (0 == nCmd) {
			try {
				nRet = jsonRsp.getInt("r");
				if (0 == nRet) {
					lVersion = optLong(jsonRsp.get("v"));
					lInsertTime = optLong(jsonRsp.get("i_t"));
					lUpdateTime = optLong(jsonRsp.get("u_t"));
					strDesc = jsonRsp.getString("d");
				}
			} catch (Exception e) {
				e.printStackTrace();
				FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			} finally {
				DataReport.requestEnd(lID, nRet);
				long OriginID = getRequestID(lID);
				if(!checkRetry(lID, nRet, 70)) {
					if (null != mResponseListener) {
						mResponseListener.onQueryConfigureByVersion(OriginID, nRet, lInsertTime, lUpdateTime, lVersion, strDesc);
					}
				}

			}
		} else {
			DataReport.requestEnd(lID, nRet);
			long OriginID = getRequestID(lID);
			if(!checkRetry(lID, nRet, 70)) {
				if (null != mResponseListener) {
					mResponseListener.onQueryConfigureByVersion(OriginID, nRet, lInsertTime, lUpdateTime, lVersion, strDesc);
				}
			}

		}
	}

	/**
	 * Like the configure queries but without "d". Values other than 69 passed to checkRetry would
	 * break the match with the else branch.
	 */
	private void onCmdUpdateConfigure(long lID, int nCmd, JSONObject jsonRsp) {
		int nRet = nCmd;
		long lInsertTime = 0, lUpdateTime = 0, lVersion = 0;
		if (0 == nCmd) {
			try {
				nRet = jsonRsp.getInt("r");
				if (0 == nRet) {
					lVersion = optLong(jsonRsp.get("v"));
					lInsertTime = optLong(jsonRsp.get("i_t"));
					lUpdateTime = optLong(jsonRsp.get("u_t"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			} finally {
				DataReport.requestEnd(lID, nRet);
				long OriginID = getRequestID(lID);
				if(!checkRetry(lID, nRet, 69)) {
					if (null != mResponseListener) {
						mResponseListener.onUpdateConfigure(OriginID, nRet, lInsertTime, lUpdateTime, lVersion);
					}
				}

			}
		} else {
			DataReport.requestEnd(lID, nRet);
			long OriginID = getRequestID(lID);
			if(!checkRetry(lID, nRet, 69)) {
				if (null != mResponseListener) {
					mResponseListener.onUpdateConfigure(OriginID, nRet, lInsertTime, lUpdateTime, lVersion);
				}
			}

		}
	}


	/**
	 * Only the "r" code is read. Any other content of the body is ignored.
	 */
	private void onCmdAddFriend(long lID, int nCmd, JSONObject jsonRsp){
		int nRet = nCmd;
		if(0 == nRet){
			try{
				nRet = jsonRsp.getInt("r");
			}catch(Exception e){
				e.printStackTrace();
				FileLog.logError("Exception!!!"+e.getLocalizedMessage());
				nRet = -1;
			}finally{
				DataReport.requestEnd(lID, nRet);
				long OriginID = getRequestID(lID);
				if(!checkRetry(lID,nRet, 64)) {
					if(null != mResponseListener){
						mResponseListener.onAddFriend(OriginID, nRet);
					}
				}
			}
		}else{
			DataReport.requestEnd(lID, nRet);
			long OriginID = getRequestID(lID);
			if(!checkRetry(lID,nRet, 64)) {
				if(null != mResponseListener){
					mResponseListener.onAddFriend(OriginID, nRet);
				}
			}
		}
	}

	private void onCmdAgreeFriend(long lID, int nCmd, JSONObject jsonRsp){
		int nRet = nCmd;
		if(0 == nCmd){
			try{
				nRet = jsonRsp.getInt("r");
			}catch(Exception e){
				e.printStackTrace();
				FileLog.logError("Exception!!!"+e.getLocalizedMessage());
				nRet = -1;
			}finally{
				DataReport.requestEnd(lID, nRet);
				long OriginID = getRequestID(lID);
				if(!checkRetry(lID, nRet, 65)) {
					if(null != mResponseListener){
						mResponseListener.onAgreeFriend(OriginID,nRet);
					}
				}
			}
		}else{
			DataReport.requestEnd(lID, nRet);
			long OriginID = getRequestID(lID);
			if(!checkRetry(lID, nRet, 65)) {
				if(null != mResponseListener){
					mResponseListener.onAgreeFriend(OriginID,nRet);
				}
			}


		}
	}

	private void onCmdDeleteFriend(long lID, int nCmd, JSONObject jsonRsp){
		int nRet = nCmd;
		if(0 == nCmd){
			try{
				nRet = jsonRsp.getInt("r");
			}catch(Exception e){
				e.printStackTrace();
				FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			}finally{
				DataReport.requestEnd(lID, nRet);
				long OriginID = getRequestID(lID);
				if(!checkRetry(lID, nRet, 66)) {
					if(null != mResponseListener){
						mResponseListener.onDeleteFriend(OriginID,nRet);
					}
				}
			}
		}else{
			DataReport.requestEnd(lID, nRet);
			long OriginID = getRequestID(lID);
			if(!checkRetry(lID, nRet, 66)) {
				if(null != mResponseListener){
					mResponseListener.onDeleteFriend(OriginID,nRet);
				}
			}


		}
	}

	/**
	 * The list is empty, never null, when nCmd or "r" is nonzero.
	 */
	private void onCmdQueryFriend(long lID, int nCmd, JSONObject jsonRsp){
		int nRet = nCmd;
		List<FriendInfo> listFriend = new ArrayList<FriendInfo>();
		if(0 == nCmd){
			try{
				nRet = jsonRsp.getInt("r");
				if(0 == nRet){
					JSONArray friendUinList = jsonRsp.getJSONArray("u_f_l");
					JSONArray timestampList = jsonRsp.getJSONArray("u_t_l");
					JSONArray flagList =  jsonRsp.getJSONArray("o_f_l");
					// The three arrays are parallel and walked by the length of u_f_l. A shorter
					// u_t_l or o_f_l throws, and the whole reply becomes -1. Extra trailing
					// entries in them are ignored.
					for(int i = 0; i < friendUinList.length(); ++i){
						FriendInfo friendInfo = new FriendInfo();
						friendInfo.setUin(optLong(friendUinList.get(i)));
						friendInfo.setTimeStamp(optLong(timestampList.get(i)));
						friendInfo.setFlag(flagList.getInt(i));
						listFriend.add(friendInfo);
					}
				}
			}catch(Exception e){
				// Friends added before the failure stay in listFriend, so the listener can get a
				// partial list together with -1.
				e.printStackTrace();
				FileLog.logError("Exception!!!"+e.getLocalizedMessage());
				nRet = -1;
			}finally{
				DataReport.requestEnd(lID, nRet);
				long OriginID = getRequestID(lID);
				if(!checkRetry(lID, nRet, 67)) {
					if(null != mResponseListener){
						mResponseListener.onQueryFriend(OriginID,nRet, listFriend);
					}
				}
			}
		}else{
			DataReport.requestEnd(lID, nRet);
			long OriginID = getRequestID(lID);
			if(!checkRetry(lID, nRet, 67)) {
				if(null != mResponseListener){
					mResponseListener.onQueryFriend(OriginID,nRet, listFriend);
				}
			}
		}
	}

	/**
	 * All three comment handlers report through onQueryComment and differ only in the value given
	 * to checkRetry (61, 62, 63). A nonzero result delivers an empty list.
	 */
	private void onCmdQueryCommentByPublisherUnique(long lID, int nCmd, JSONObject jsonRsp){
		int nRet = nCmd;
		List<Comment> listComment = new ArrayList<Comment>();
		if(0 == nCmd){
			try{
				nRet = jsonRsp.getInt("r");
				if(0 == nRet){
					// parsed only to validate the response
					Integer.valueOf(jsonRsp.getString("b_p")).intValue();
					// A missing key or non-numeric text here fails the whole response before any
					// comment is read.
					Integer.valueOf(jsonRsp.getString("t_n")).intValue();
					JSONArray objList  = jsonRsp.getJSONArray("o_l");
					for(int i = 0; i < objList.length(); ++i){
						JSONObject obj = objList.getJSONObject(i);
						Comment comment = new Comment();
						comment.setID(optLong(obj.get("c_i")));
						comment.setRealID(optLong(obj.get("r_c_i")));
						// "c_t" and "c_s" are read with getString and parsed as ints. Non-numeric
						// text throws NumberFormatException, which the catch turns into -1 for the
						// whole page.
						comment.setType(Integer.valueOf(obj.getString("c_t")).intValue());
						comment.setStatus(Integer.valueOf(obj.getString("c_s")));
						comment.setPublisher(optLong(obj.get("c_p")));
						comment.setUniqueKey(obj.getString("c_u_k"));
						comment.setObject(obj.getString("c_o"));
						comment.setLevel(obj.getInt("c_l"));
						comment.setUpdateTime(optLong(obj.get("c_u_t")));
						// "c_h" and "c_c" must be JSON objects. Each is kept whole as text for
						// storage, and only user_type and body are pulled out. optInt gives 0 and
						// optString gives "" when those keys are missing.
						JSONObject contentHead = obj.getJSONObject("c_h");
						comment.setHeadStorage(contentHead.toString());
						comment.setHeadUserType(contentHead.optInt("user_type"));
						JSONObject content = obj.getJSONObject("c_c");
						comment.setContent(content.optString("body"));
						comment.setContentStorage(content.toString());
						listComment.add(comment);
					}
				}
			}catch(Exception e){
				// Comments parsed before the failure stay in listComment and are delivered with
				// -1.
				e.printStackTrace();
				FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			}finally{
				DataReport.requestEnd(lID, nRet);
				long OriginID = getRequestID(lID);
				if(!checkRetry(lID, nRet, 61)) {
					if (null != mResponseListener) {
						mResponseListener.onQueryComment(OriginID, nRet, listComment);
					}
				}

			}
		}else{
			DataReport.requestEnd(lID, nRet);
			long OriginID = getRequestID(lID);
			if(!checkRetry(lID, nRet, 61)) {
				if(null != mResponseListener){
					mResponseListener.onQueryComment(OriginID,nRet, listComment);
				}
			}


		}
	}

	/**
	 * Parsing matches onCmdQueryCommentByPublisherUnique field for field; change both together.
	 */
	private void onCmdQueryCommentByPublisherType(long lID, int nCmd, JSONObject jsonRsp){
		int nRet = nCmd;
		List<Comment> listComment = new ArrayList<Comment>();
		if(0 == nCmd){
			try{
				nRet = jsonRsp.getInt("r");
				if(0 == nRet){
					// parsed only to validate the response
					Integer.valueOf(jsonRsp.getString("b_p")).intValue();
					Integer.valueOf(jsonRsp.getString("t_n")).intValue();
					JSONArray objList  = jsonRsp.getJSONArray("o_l");
					for(int i = 0; i < objList.length(); ++i){
						JSONObject obj = objList.getJSONObject(i);
						Comment comment = new Comment();
						comment.setID(optLong(obj.get("c_i")));
						comment.setRealID(optLong(obj.get("r_c_i")));
						comment.setType(Integer.valueOf(obj.getString("c_t")).intValue());
						comment.setStatus(Integer.valueOf(obj.getString("c_s")));
						comment.setPublisher(optLong(obj.get("c_p")));
						comment.setUniqueKey(obj.getString("c_u_k"));
						comment.setObject(obj.getString("c_o"));
						comment.setLevel(obj.getInt("c_l"));
						comment.setUpdateTime(optLong(obj.get("c_u_t")));
						JSONObject contentHead = obj.getJSONObject("c_h");
						comment.setHeadStorage(contentHead.toString());
						comment.setHeadUserType(contentHead.optInt("user_type"));
						JSONObject content = obj.getJSONObject("c_c");
						comment.setContent(content.optString("body"));
						comment.setContentStorage(content.toString());
						listComment.add(comment);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			}finally{
				DataReport.requestEnd(lID, nRet);
				long OriginID = getRequestID(lID);
				if(!checkRetry(lID, nRet, 62)) {
					if(null != mResponseListener){
						mResponseListener.onQueryComment(OriginID,nRet, listComment);
					}
				}
			}
		}else{
			DataReport.requestEnd(lID, nRet);
			long OriginID = getRequestID(lID);
			if(!checkRetry(lID, nRet, 62)) {
				if(null != mResponseListener){
					mResponseListener.onQueryComment(OriginID,nRet, listComment);
				}
			}
		}
	}

	/**
	 * Same parsing as the other two comment handlers; only the retry value differs.
	 */
	private void onCmdQueryCommentByPublisherObject(long lID, int nCmd, JSONObject jsonRsp){
		int nRet = nCmd;
		List<Comment> listComment = new ArrayList<Comment>();
		if(0 == nCmd){
			try{
				nRet = jsonRsp.getInt("r");
				if(0 == nRet){
					// parsed only to validate the response
					Integer.valueOf(jsonRsp.getString("b_p")).intValue();
					Integer.valueOf(jsonRsp.getString("t_n")).intValue();
					JSONArray objList  = jsonRsp.getJSONArray("o_l");
					for(int i = 0; i < objList.length(); ++i){
						JSONObject obj = objList.getJSONObject(i);
						Comment comment = new Comment();
						comment.setID(optLong(obj.get("c_i")));
						comment.setRealID(optLong(obj.get("r_c_i")));
						comment.setType(Integer.valueOf(obj.getString("c_t")).intValue());
						comment.setStatus(Integer.valueOf(obj.getString("c_s")));
						comment.setPublisher(optLong(obj.get("c_p")));
						comment.setUniqueKey(obj.getString("c_u_k"));
						comment.setObject(obj.getString("c_o"));
						comment.setLevel(obj.getInt("c_l"));
						comment.setUpdateTime(optLong(obj.get("c_u_t")));
						JSONObject contentHead = obj.getJSONObject("c_h");
						comment.setHeadStorage(contentHead.toString());
						comment.setHeadUserType(contentHead.optInt("user_type"));
						JSONObject content = obj.getJSONObject("c_c");
						comment.setContent(content.optString("body"));
						comment.setContentStorage(content.toString());
						listComment.add(comment);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				FileLog.logError("Exception!!!" + e.getLocalizedMessage());
				nRet = -1;
			}finally{
				DataReport.requestEnd(lID, nRet);
				long OriginID = getRequestID(lID);
				if(!checkRetry(lID, nRet, 63)) {
					if(null != mResponseListener){
						mResponseListener.onQueryComment(OriginID,nRet, listComment);
					}
				}
			}
		}else{
			DataReport.requestEnd(lID, nRet);
			long OriginID = getRequestID(lID);
			if(!checkRetry(lID, nRet, 63)) {
				if(null != mResponseListener){
					mResponseListener.onQueryComment(OriginID,nRet, listComment);
				}
			}
		}
	}

}
