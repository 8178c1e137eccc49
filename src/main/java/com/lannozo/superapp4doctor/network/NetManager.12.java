package com.lannozo.superapp4doctor.network;

import android.util.Log;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.data.MessageItem;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetManager implements HttpAgent.OnHttpAgentListener, TcpAgent.OnTcpAgentListener,
		BaseAgent.OnAgentListener, NetStateReceiver.OnNetStateListener{
	
	private boolean mNetworkOK;
	private NetManagerResponseHandler mResponseListener;
	private TcpAgent mTcpAgent = null;
	private HttpAgent mHttpAgent = null;
	private long mUin = 0L;
	private FileAgent mFileAgent = null;
	private RequestMap<RequestData> mRequestMap = null;	
	
	/**
	 * Parses a P2P message list reply. The finally block reports and notifies on every path, with
	 * nRet as the server code, the transport error, or -1 for a malformed body.
	 */
	private void onCmdP2pMsgList(long lID, int nResult, JSONObject response){
		
		int nRet = nResult;
		long lSmallUin = 0;
		long lBigUin = 0;
		ArrayList<MessageItem> listMsgs = new ArrayList<MessageItem>();
		ArrayList<MessageItem> listMsgsMore = new ArrayList<MessageItem>();		
		
		try{
			if(nResult == 0){
				nRet = response.getInt("r");
				if(nRet == 0){
					
					if(response.has("u_s"))
						lSmallUin = optLong(response.get("u_s"));
					if(response.has("u_b"))
						lBigUin = optLong(response.get("u_b"));					
												
					JSONArray array_id = response.getJSONArray("r_i_l");
					JSONArray array_seq = response.getJSONArray("r_s_l");
					JSONArray array_time = null;
					JSONArray array_mn = null;
					
					if(response.has("r_m_n_l"))
						array_mn = response.getJSONArray("r_m_n_l");
					
					if(response.has("r_t_l")){
						array_time = response.getJSONArray("r_t_l");	
					}
					
					JSONArray array_id_more = response.getJSONArray("m_i_l");
					JSONArray array_seq_more = null;
					JSONArray array_time_more = null;
					
					if(response.has("m_t_l")){
						array_time_more = response.getJSONArray("m_t_l");					
					}
						
					array_seq_more = response.getJSONArray("m_s_l");	
					JSONArray array_mn_more = null;
										
					if(response.has("m_m_n_l"))
						array_mn_more = response.getJSONArray("m_m_n_l");
					
					// The r_* arrays are parallel and indexed by r_i_l's length. A shorter r_s_l,
					// r_t_l or r_m_n_l throws JSONException, and nRet becomes -1 while listMsgs
					// keeps the items added so far.
					for(int i = 0; i < array_id.length(); i++){
						MessageItem item = new MessageItem();
						item.setRecID(optLong(array_id.get(i)));
						item.setSeqID(optLong(array_seq.get(i)));
						if (array_time != null) {
							item.setTime(optLong(array_time.get(i)));
						}						
						if (array_mn != null) {
							item.setAutoID(optLong(array_mn.get(i)));
						}						
						listMsgs.add(item);
					}		
					
					// The m_* arrays follow the same rule, and m_s_l is required even when m_i_l
					// is empty.
					for(int i = 0; i < array_id_more.length(); i++){
						MessageItem item = new MessageItem();
						item.setRecID(optLong(array_id_more.get(i)));
						item.setSeqID(optLong(array_seq_more.get(i)));
						if (array_time_more != null) {
							item.setTime(optLong(array_time_more.get(i)));
						}
						if (array_mn_more != null) {
							item.setAutoID(optLong(array_mn_more.get(i)));
						}						
						listMsgsMore.add(item);
					}
				}
			}
		}catch(JSONException e){
			FileLog.logError("onHttpResult Key exception: " + e.getLocalizedMessage());
			nRet = -1;
		}finally{
			DataReport.requestEnd(lID, nRet);
			long lOriginID = getRequestID(lID);
			// The int overload returns true when a retry was started or the request had already
			// finished. In both cases the listener is skipped, so it is told only once: on first
			// success, when retries are used up, or when the request is unknown.
			boolean bNeedRetry = checkRetry(lID, nRet, 16);
			if(!bNeedRetry){
				if(mResponseListener != null)
					mResponseListener.onGetMessageList(lOriginID, nRet, lSmallUin, lBigUin, listMsgs, listMsgsMore);
			}		
		}
	}
	
	private void onCmdSendMsg(long lID, int nResult, JSONObject response){
		
		int nRet = nResult;
		long lRecID = 0;
		long lSeqID = 0;
		long lLastSeqID = 0;
		long lAutoID = 0;
		long lTime = 0;
		
		try{
			if(nResult == 0){
				nRet = response.getInt("r");
				if(nRet == 0){
					lRecID = optLong(response.get("r_i"));
					lSeqID = optLong(response.get("s_i"));
					lLastSeqID = optLong(response.get("l_s_i"));
					lTime = optLong(response.get("r_t"));
					lAutoID = optLong(response.get("m_n"));
				}
			}
		}catch(JSONException e){
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
			nRet = -1;
		}finally{
			// The lookup's result is unused, and the listener receives lID as passed in.
			getRequestID(lID);
			DataReport.waitNotify(lID, nRet, lRecID);
			if (mResponseListener != null) {
				Log.d("SA", "onSendMessage:" + lID);
				mResponseListener.onSendMessage(lID, nRet, lRecID, lSeqID, lLastSeqID, lAutoID, lTime);
			}
		}
	}
	
	private void onCmdP2pSendMsg(long lID, int nResult, JSONObject response){
		
		int nRet = nResult;
		long lRecID = 0;
		long lSeqID = 0;
		long lLastSeqID = 0;
		long lTime = 0;
		long lAutoID = 0;
			
		try{
			if(nResult == 0){
				nRet = response.getInt("r");
				if(nRet == 0){
					lRecID = optLong(response.get("r_i"));
					lSeqID = optLong(response.get("s_i"));
					lLastSeqID = optLong(response.get("l_s_i"));
					lTime = optLong(response.get("r_t"));
					lAutoID = optLong(response.get("m_n"));
				}
			}
		}catch(JSONException e){
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
			nRet = -1;
		}finally{
			DataReport.requestEnd(lID, nRet);
			getRequestID(lID);
			if (mResponseListener != null) {
				Log.d("SA", "onP2pSendMessage:" + lID);
				mResponseListener.onP2pSendMessage(lID, nRet, lRecID, lSeqID, lLastSeqID, lAutoID, lTime);
			}
		}
	}
	
	/**
	 * Null and non-numeric types yield 0. Longs, other Numbers (truncated) and numeric strings are
	 * accepted.
	 */
	private long optLong(Object o) {
		long lResult = 0;
		if (o != null) {
			if (o instanceof Long) {
				lResult = (Long)o;
			} else if (o instanceof Number) {
				lResult = ((Number)o).longValue();
			} else if (o instanceof String) {
				Log.d("SA", "optLong String:" + o.toString());
				// A non-numeric string throws NumberFormatException, which the callers'
				// JSONException handlers do not catch. Their finally blocks still run, but the
				// exception propagates.
				lResult = Long.valueOf((String)o);
			}
		}
		return lResult;
	}
	
	@Override
	public void onTcpResult(long lID, int nResult, int nCmd, JSONObject response) {
		switch(nCmd){
		// Command 18 only signals readiness and has no body to parse. All other TCP replies go
		// through the same handlers as HTTP replies.
		case 18:
			if(mResponseListener != null)
				mResponseListener.onStateReady(nResult);
			break;
		default:
			onHttpResult(lID, nResult, nCmd, response);
		}
	}

	public long getUin() {
		return mUin;
	}
	
	@Override
	public void onNetworkChanged(boolean bOpen){
		mNetworkOK = bOpen;
		// Availability is recorded even when no TCP agent exists yet.
		if(mTcpAgent !=null)
			mTcpAgent.networkChanged(bOpen);
	}
	
	/**
	 * IDs that ErrorCode reports as failed are never recorded. A duplicate ID is logged and the
	 * existing entry is kept. The request ID is also registered as its own first pending ID.
	 */
	private void addRequestMap(long lID, Command cmd, Object... params){
		if(ErrorCode.isReturnFailed(lID))
			return;
		synchronized(mRequestMap){
			RequestData data = mRequestMap.findRequest(lID);
			if(data != null){
				Log.e("SA", "request exist!!" + lID + "-" + cmd.getValue());
			}else{
				Log.d("SA", "addrequest:" + lID + "-" + cmd.getValue());
				RequestData data1 = new RequestData();
				data1.setRequestID(lID);
				data1.setParamData(params);
				data1.setCommand(cmd);
				data1.addPendingRequest(lID);
				data1.setFinished(false);
				data1.setStartTime(System.currentTimeMillis()); 
				mRequestMap.addRequest(lID, data1);
			}			
		}				
	}
	
	/**
	 * nMode is stored both on the entry and on its first pending ID. checkRetry later reads it to
	 * choose between TCP and HTTP.
	 */
	private void addRequestMap(long lID, int cmd, int nMode, Object... params){
		if(ErrorCode.isReturnFailed(lID))
			return;
		synchronized(mRequestMap){
			RequestData data = mRequestMap.findRequest(lID);
			if(data != null){
				Log.e("SA", "request exist!!" + lID + "-" + cmd);
			}else{
				Log.d("SA", "addrequest:" + lID + "-" + cmd);
				RequestData data1 = new RequestData();
				data1.setRequestID(lID);
				data1.setParamData(params);
				data1.setCmd(cmd);
				data1.addPendingRequest(lID, nMode);
				data1.setFinished(false);
				data1.setStartTime(System.currentTimeMillis()); 
				data1.setMode(nMode);
				mRequestMap.addRequest(lID, data1);
			}			
		}				
	}
	
	/**
	 * Retries carry new IDs, so the lookup first tries the original request ID and then the
	 * pending-ID key. If neither matches, the ID passed in is returned unchanged.
	 */
	private long getRequestID(long lPendingID){
		
		long lRequestID = lPendingID;
		
		Log.d("SA", "getRequestID for:" + lPendingID);
		
		RequestData data = mRequestMap.findRequest(lPendingID);
		if(data == null){			
			data = mRequestMap.findRequestByKey(lPendingID);			
			if(data == null){
				Log.e("SA", "getRequestID request not exist!!:" + lPendingID 
						+ "size:" + mRequestMap.size() + "cmd:" + lPendingID);
			}else{
				Log.d("SA", "getRequestID by key:" + data.getRequestID());
				lRequestID = data.getRequestID();
			}
		}else{
			Log.d("SA", "getRequestID directly:" + data.getRequestID());
			lRequestID = data.getRequestID();
		}
		return lRequestID;
	}
	
	/**
	 * Uses the same two-step lookup and returns null when no entry matches.
	 */
	private Object []getRequestParam(long lID){
		Object [] param = null; 
		RequestData data = mRequestMap.findRequest(lID);
		if(data == null){			
			data = mRequestMap.findRequestByKey(lID);			
			if(data == null){
				Log.e("SA", "getRequestParam request not exist!!:" + lID);
			}else{
				param = data.getParamData();
			}
		}else{
			param = data.getParamData();
		}
		return param;
	}
	
	/**
	 * Retry ladder for Command-based protocols. A protocol with retry disabled returns false at
	 * once, leaving its map entry in place.
	 */
	private boolean checkRetry(long lID, int nResult, Command cmd){
		Properties properties = ProtocolSet.instance().getProtocol(cmd).getProperties();
		if(properties != null){
			if (properties.getRetry() == false) {
				return false;
			}
		}		
		
		Log.d("SA", "checkretry:" + lID + " result:" + nResult + " cmd:" + cmd.getValue());
		
		RequestData data = mRequestMap.findRequest(lID);
		if(data == null){
			data = mRequestMap.findRequestByKey(lID);
			if(data == null){
				Log.e("SA", "checkretry request not exist!!:" + lID 
						+ "size:" + mRequestMap.size() + "cmd:" + cmd.getValue());
				// An unknown request returns true, so the caller does not notify the listener.
				return true;
			}
		}
		
		boolean ret = false;
		if(nResult == 0){
			mRequestMap.removeRequest(data.getRequestID());
			removeDeadRequest();
		}else{
			if(data.getRetryTimes() >= 2){
				mRequestMap.removeRequest(data.getRequestID());
				Log.d("SA", "request times >= 2 ,remove requestdata:" + cmd.getValue());
			}else{	
				data.addRetryTimes();
				long lPendID = 0;
				// File commands are retried only through the file agent. If that retry cannot
				// start, the method returns false and the entry stays in the map.
				if(mFileAgent.isSupported(cmd)){
					lPendID = mFileAgent.invoke(cmd, data.getParamData());
					if(!ErrorCode.isReturnSuccess(lPendID)){
						return false;
					}else{
						data.addPendingRequest(lPendID, 0);
						ret = true;
					}
				}else{
					Protocols.Mode mode = properties.getMode();
					long nRetryTimes = data.getRetryTimes();
					// In DEFAULT_MODE, the first retry tries TCP. If TCP cannot start, the count
					// is bumped to 2 and HTTP is tried at once. HTTP_MODE and TCP_MODE keep their
					// own transport.
					if(nRetryTimes == 1){
						if(mode == Protocols.Mode.DEFAULT_MODE){
							lPendID = mTcpAgent.invoke(cmd, data.getParamData());
							if(ErrorCode.isReturnSuccess(lPendID)){
								data.addPendingRequest(lPendID, 0);
								return true;
							}
							data.addRetryTimes();
							lPendID = mHttpAgent.invoke(cmd, data.getParamData());
							if(ErrorCode.isReturnSuccess(lPendID)){
								data.addPendingRequest(lPendID, 0);
								return true;
							}
							mRequestMap.removeRequest(data.getRequestID());
							return false;
						}
						if(mode == Protocols.Mode.HTTP_MODE){
							lPendID = mHttpAgent.invoke(cmd, data.getParamData());
							if(ErrorCode.isReturnSuccess(lPendID)){
								data.addPendingRequest(lPendID, 0);
								return true;
							}
							mRequestMap.removeRequest(data.getRequestID());
							return false;
						}
						if(mode == Protocols.Mode.TCP_MODE){
							lPendID = mTcpAgent.invoke(cmd, data.getParamData());
							if(ErrorCode.isReturnSuccess(lPendID)){
								data.addPendingRequest(lPendID, 0);
								return true;
							}
							mRequestMap.removeRequest(data.getRequestID());
							return false;
						}
					}else if (nRetryTimes == 2) {
						if(mode == Protocols.Mode.DEFAULT_MODE){
							lPendID = mHttpAgent.invoke(cmd, data.getParamData());
							if(ErrorCode.isReturnSuccess(lPendID)){
								data.addPendingRequest(lPendID, 0);
								return true;
							}
							mRequestMap.removeRequest(data.getRequestID());
							return false;
						}
						if(mode == Protocols.Mode.HTTP_MODE){
							lPendID = mHttpAgent.invoke(cmd, data.getParamData());
							if(ErrorCode.isReturnSuccess(lPendID)){
								data.addPendingRequest(lPendID, 0);
								return true;
							}
							mRequestMap.removeRequest(data.getRequestID());
							return false;
						}
						if(mode == Protocols.Mode.TCP_MODE){
							lPendID = mTcpAgent.invoke(cmd, data.getParamData());
							if(ErrorCode.isReturnSuccess(lPendID)){
								data.addPendingRequest(lPendID, 0);
								return true;
							}
							mRequestMap.removeRequest(data.getRequestID());
							return false;
						}
					}
					// Modes other than the three above reach here, keep their entry, and return
					// false.
					Log.e("SA", "Need retry, delay notify service:" + cmd.getValue() + "-" + mRequestMap.size());
					ret = false;
				}
			}
		}
		return ret;
	}	
	
	/**
	 * Retry ladder for int commands. Pending modes are tagged 1 for TCP and 2 for HTTP. Mode 2
	 * skips TCP on the first retry, and every later attempt uses HTTP unless the mode is 1. Retry
	 * count 0 leads to a first retry; if that cannot start, the count goes to 2 and the other
	 * transport is tried. A count of 1 leads to one more attempt, and 2 or more stops.
	 */
	private boolean checkRetry(long lID, int nResult, int cmd){
		Log.d("SA", "checkretry:" + lID + " result:" + nResult + " cmd:" + cmd);
		
		RequestData data = mRequestMap.findRequest(lID);
		if(data == null){	
			data = mRequestMap.findRequestByKey(lID);
			if(data == null){
				Log.e("SA", "checkretry request not exist!!:" + lID 
						+ "size:" + mRequestMap.size() + "cmd:" + cmd);
				return false;
			}
		}
		
		boolean ret = false;
		// After a success, later replies for other pending IDs only drain the pending set. Only
		// successful replies remove their pending ID.
		if(data.isFinished()){
			if(nResult == 0)
				data.removePendingRequest(lID);
			int nSize = data.pendingSize();
			if(nSize == 0){
				mRequestMap.removeRequest(data.getRequestID());
				Log.e("SA", "all retry finished,remove request for:" + data.getRequestID() 
						+ "size:" + mRequestMap.size());
			}else{
				Log.e("SA", "has pending, wait:" + data.getRequestID() + " size:" + mRequestMap.size());
			}
			ret = true;
		}
		else
		{
			if(nResult == 0){
				data.setFinished(true);
				data.removePendingRequest(lID);
				int nSize = data.pendingSize();
				if (nSize == 0) {
					mRequestMap.removeRequest(data.getRequestID());
					Log.d("SA", "request succ ,remove requestdata for:" + data.getRequestID() + " size:" + mRequestMap.size());
				} else {
					Log.d("SA", "has pending, wait:" + data.getRequestID() + " size:" + mRequestMap.size());
				}
				removeDeadRequest();
			}else{
				Object param [] = data.getParamData();
				long lPendID = 0;
				boolean bNeedtcp = true;
				if(data.getRetryTimes() >= 2){
					Log.d("SA", "request times >= 2 ,remove requestdata:" + mRequestMap.size());
					ret = false;
				}else{
					if( data.getRetryTimes() == 0){
						data.addRetryTimes();
						if(data.getMode() == 2)
							bNeedtcp = false;				
						lPendID = retryRequest(cmd, bNeedtcp, param);
						
						// retryRequest returns -1 when the attempt could not be issued.
						if(lPendID != -1L){
							data.addPendingRequest(lPendID, bNeedtcp ? 1 : 2);
							Log.e("SA", "first retry start..:" + lPendID + " - " + bNeedtcp);
						}else{
							data.addRetryTimes();
							
							bNeedtcp = false;
							if(data.getMode() == 1)
								bNeedtcp = true;
							lPendID = retryRequest(cmd, bNeedtcp, param);
							if (lPendID != -1L) {
								data.addPendingRequest(lPendID, bNeedtcp ? 1 : 2);
								Log.e("SA", "http retry start:" + lPendID);
							} else {
								FileLog.logError("SA-retry 2 times failed, remove requestdata:" + mRequestMap.size());
								ret = false;
								return ret;
							}
						}
					}else{
						data.addRetryTimes();			
						
						bNeedtcp = false;
						if(data.getMode() == 1)
							bNeedtcp = true;
	
						lPendID = retryRequest(cmd, bNeedtcp, param);
						if (lPendID != -1L) {
							data.addPendingRequest(lPendID, bNeedtcp ? 1 : 2);
							Log.e("SA", "retry http start at 1");
						} else {
							mRequestMap.removeRequest(data.getRequestID());
							Log.e("SA", "retry failed at 1, remove requestdata:" + mRequestMap.size());
							ret = false;
							return ret;
						}
					}
					Log.e("SA", "Need retry, delay notify service:" + cmd + "-" + mRequestMap.size());
					ret = true;
				}
			}
		}
		return ret;
	}
	
	// drops at most one request older than 10 minutes per call
	private void removeDeadRequest(){
		for(RequestData d : mRequestMap.values()){
			if(System.currentTimeMillis() - d.getStartTime() > 600000){
				mRequestMap.removeRequest(d.getRequestID());
				Log.e("SA", "force remove unresponse request:" + d.getRequestID() + "-" + d.getCmd());
				// Leaving the loop right after the removal means iteration never continues over
				// the map that was just changed.
				break;
			}
		}
	}
}
