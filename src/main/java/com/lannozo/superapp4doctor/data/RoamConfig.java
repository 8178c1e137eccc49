/*
 * Fetches a roaming configuration from the network layer and hands the parsed result to a single
 * listener. init registers an account-state handler with NetManagerWrapper, and once the account
 * is ready it requests the follow-group config. That JSON reply is parsed into group IDs and
 * passed on through fireOnRoamConfigure. uninit unregisters the handler and drops the listener.
 */
package com.lannozo.superapp4doctor.data;

import android.util.Log;

import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoamConfig {
    /**
     * Receives the config key, the result code and, for follow-group, one extra argument holding
     * the List<Long> of parsed group IDs.
     */
    public interface OnRoamConfigureListener {
    	public void onRoamConfigure(int nKey, int nRet, Object... obj);
    }
    
    private final String TAG = getClass().getSimpleName();
    private OnRoamConfigureListener mListener;
    private boolean mAccountReady;
    /**
     * Volatile so the callback thread sees the reference that init replaced or uninit cleared.
     */
    private volatile NetManagerResponseHandler mResponseHandler;
    
    public boolean init(OnRoamConfigureListener listener) {
        mListener = listener;
        
        mResponseHandler = new NetManagerResponseHandler() {

            @Override
            public void onAccountReady(long lUin, boolean bReady) {
                // Ignores callbacks from a handler that uninit or a later init has since replaced.
                if (this != mResponseHandler) {
                    return;
                }
                mAccountReady = bReady;
                
                if (mAccountReady) {
                    getConfigure(ROAM_CFG_FOLLOW_GROUP);
                }
            }   
        };
        NetManagerWrapper.instance().addNetManagerResponseHandler(mResponseHandler, false, true);
        
        return true;
    }
    
    public void uninit() {
        mListener = null;
        NetManagerWrapper.instance().removeNetManagerResponseHandler(mResponseHandler);
        mResponseHandler = null;
    }

    public static final int ROAM_CFG_FOLLOW_GROUP = 1;
    
    /**
     * Returns false and sends nothing until the account is ready. Otherwise it returns whether the
     * query was submitted; the data reaches the listener later.
     */
    public boolean getConfigure(int nKey) {
    	if (!mAccountReady) {
    		return false;
    	}
    	
        long lRet = NetManagerWrapper.instance().queryConfigure(getConfigureKey(nKey), 
                new NetManagerResponseHandler() {

			@Override
			public void onQueryConfigure(long lOriginID, int nRet, long lInsertTime,
					long lUpdateTime, long lVersion, String strData) {
				List<Long> listGroupID = new ArrayList<Long>();
				
				if (ErrorCode.isResultSuccess(nRet)) {
					try {
						// A reply such as {"d":[{"g_i":"12","u_u":"34"}]} yields the list [12];
						// with no "d" key the list stays empty.
						JSONObject jsonObject = new JSONObject(strData);
						if (jsonObject.has("d")) {
							JSONArray arrInfo = jsonObject.getJSONArray("d");
							if (arrInfo != null) {
								for (int i = 0; i < arrInfo.length(); i++) {
									JSONObject jsonItem = arrInfo.getJSONObject(i);
									long lGroupID = Long.valueOf(jsonItem.getString("g_i"));
									@SuppressWarnings("unused")
									long lItemUpdateTime = Long.valueOf(jsonItem.getString("u_u"));
									listGroupID.add(lGroupID);
								}
							}
						}
					} catch (JSONException e) {
						Log.d(TAG, "RoamConfigure Exception!" + nKey);
						// Items parsed before the failure stay in the list and are still
						// delivered.
						nRet = -1; // report the parse failure
					} finally {
						tryAddDoctorLuGroup(listGroupID);
						fireOnRoamConfigure(nKey, nRet, listGroupID);
					}
				} else {
					// On a failed query the listener is still called, with an empty list.
					tryAddDoctorLuGroup(listGroupID);
					fireOnRoamConfigure(nKey, nRet, listGroupID);
				}
			}
        });
        
        return ErrorCode.isReturnSuccess(lRet);
    }
    private void tryAddDoctorLuGroup(List<Long> listGroup) {
    }

    
	private void fireOnRoamConfigure(int nKey, int nRet, Object... obj) {
	    Log.d(TAG, "should run in subthread~");
		synchronized (this) {
			if (mListener != null) {
				mListener.onRoamConfigure(nKey, nRet, obj);
			}			
		}
	}


    /**
     * Only ROAM_CFG_FOLLOW_GROUP has a server key; any other value leaves strKey as initialised.
     */
    private String getConfigureKey(int nKey) {
    	String strKey = "";
    	
        switch (nKey) {
        case ROAM_CFG_FOLLOW_GROUP:
           strKey = "follow_group"; 
           break;
           
        default:
            break;
        }
        
        return strKey;
    }
}
