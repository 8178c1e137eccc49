/*
 * Tracks group IDs with the time each was added or last updated and, on a repeating Handler timer,
 * calls the listener for each group whose entry is older than CHECK_INTERVAL, then drops that
 * entry. The map, listener and running flag are shared by the public methods and the timer
 * Runnable, which runs on the Looper of the thread that first started the timer. init must come
 * first; with no listener no entry ever expires and the timer keeps rescheduling.
 */
package com.lannozo.superapp4doctor.network;

import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

// 轮巡检测器,默認检测1分钟  
public class NotfiyDetector {  
	/**
	 * 60 * 1000 ms is both the age an entry must exceed and the delay between timer runs, so an
	 * entry is reported about 60 to 120 seconds after its last timestamp, depending on where in
	 * the cycle it was added.
	 */
	private static int CHECK_INTERVAL = 60 * 1000 ;  	// 默認检测间隔
	
	/**
	 * Keyed by group ID, so each group has at most one entry.
	 */
	private HashMap<Long, DetectData> mDetectMap = new HashMap<Long, DetectData>();
    private NotifyDetectListener mListener;  
    private Handler mHandler;  
    private Runnable mRunable;  
    private boolean mRunning;
    
    class DetectData {
    	public void setTimeStamp(long l) { mTimeStamp = l; }
    	public long getTimeStamp() { return mTimeStamp; }
    	public void setGroupID(long l) { mGroupID = l; }
    	public long getGroupID() { return mGroupID; }
    	private long mTimeStamp;
    	private long mGroupID;
    }
    
    public interface NotifyDetectListener {  
        boolean onDetect(long gid);  
    }  
    // 初始化  
    public boolean init(NotifyDetectListener listener) { 
        mListener = listener;  
        mRunning = false; 
        return true;  
    }  
    // 退出  
    public void uninit() {  
    	// Stops the timer but leaves entries in the map; a later addDetect resumes checking them
    	// with their old timestamps.
    	mListener = null;  
    	if (mHandler != null) {  
            mHandler.removeCallbacks(mRunable);  
           mHandler = null;  
        }  
    	mRunning = false;
    }  
    // 添加检测  
    public void addDetect(long gid) {  
    	Log.d("NotifyDetector", "addDetect:" + gid);
        DetectData dd = new DetectData();  
        dd.setTimeStamp(System.currentTimeMillis());
        dd.setGroupID(gid);
        // put replaces any entry for the same gid, so adding twice just restarts that group's
        // clock.
        mDetectMap.put(gid, dd);  
        
        if (!mRunning) {
        	startTimer();
        }
    }  
    // 移除检测  
    public DetectData removeDetect(long gid) {  
    	Log.d("NotifyDetector", "removeDetect:" + gid);
        DetectData dd = mDetectMap.remove(gid);  
        // Removing the last entry stops the timer; an unknown gid returns null.
        if (mDetectMap.size() == 0) {  
            stopTimer(); 
        }  
        return dd;
    }  
    // 更新检测  
    public void updateDetect(long gid) { 
    	Log.d("NotifyDetector", "updateDetect:" + gid);
        DetectData dd = mDetectMap.get(gid);  
        if (dd != null) {  
            // 存在, update  
            dd.setTimeStamp(System.currentTimeMillis());
        } else {  
            // 不存在，add  
            dd = new DetectData();  
            dd.setTimeStamp(System.currentTimeMillis());
            dd.setGroupID(gid);
        }
        // Needed only for a new entry; an existing one was already updated in place.
        mDetectMap.put(gid, dd);  
        // 开启定时器  
        startTimer();  
    }  
    // 启动定时器  
    private void startTimer() { 
    	Log.d("NotifyDetector", "startTimer:" + mRunning);
        if (!mRunning) {
        	mRunning = true;
	        if (mHandler == null) {  
	            mHandler = new Handler();  
	        }  
	        if (mRunable == null) {  
	        	// 初始化Runable  
	            mRunable = new Runnable() {  
	                @Override
	                public void run() {  
	                	Log.d("NotifyDetector", "onTimer..");
	                    long lCurTime = System.currentTimeMillis();  
	                    Iterator<DetectData> it = mDetectMap.values().iterator();  
	                    while (it.hasNext()) {  
	                        DetectData dd = it.next(); 
	                        Log.d("NotifyDetector", "In while:" + (lCurTime - dd.getTimeStamp()));
	                        // Strictly greater, so an entry exactly 60000 ms old waits one more
	                        // run. The onDetect return value is ignored and the entry is removed
	                        // either way, through the iterator so the loop stays valid.
	                        if (CHECK_INTERVAL < (lCurTime - dd.getTimeStamp()) && mListener != null) {  
	                        	Log.d("NotifyDetector", "onDetect start:" + dd.getGroupID());
	                            mListener.onDetect(dd.getGroupID());
	                            // 已通知，移除  
	                            it.remove();  
	                        } 
	                    }  
	                    // Reposts only while entries remain, so an empty map ends the cycle.
	                    if (mDetectMap.size() > 0) {  
	                        // 再次启动定时器  
	                        mHandler.postDelayed(mRunable, CHECK_INTERVAL);  
	                    } else { 
	                    	Log.d("NotifyDetector", "map is null, stop timer");
	                        stopTimer();  
	                    } 
	                }   
	            }; 
	            
	            mHandler.postDelayed(mRunable, CHECK_INTERVAL);  
	        } else {
	        	// The Runnable already exists from an earlier start; removing pending callbacks
	        	// first keeps just one run queued.
	        	mHandler.removeCallbacks(mRunable);
	        	mHandler.postDelayed(mRunable, CHECK_INTERVAL);
	        }
        }
    }  
    // 停止定时器 
    private void stopTimer() { 
    	Log.d("NotifyDetector", "stopTimer:" + mRunning);
        if (mHandler != null) {  
            // Keeps mHandler and mRunable so the next startTimer reuses them through its else
            // branch.
            mHandler.removeCallbacks(mRunable);  
        }  
        mRunning = false;
    }  
}
