/*
 * Keeps the self-check feeling data in step between SelfTestDataHelper and the network, and
 * notifies listeners when it changes. The singleton's loadLocalDBData loads local rows on the task
 * scheduler, builds a sorted patient list, then runs either a full network load or an incremental
 * one. Replies merge through mNetManagerResponseHandler, and a day listener repeats the
 * incremental update. mInit gates those callbacks, and uninit resets the flags so loading can
 * start again.
 */
package com.lannozo.superapp4doctor.data;

import android.content.Context;
import android.util.Log;

import com.lannozo.superapp4doctor.launch.DailyRequestManager;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.plugins.TodoPluginManager;
import com.lannozo.superapp4doctor.plugins.selfcheck.SelfItemData;
import com.lannozo.superapp4doctor.plugins.selfcheck.SelfTestDataHelper;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.scheduler.SchedulerTask;
import com.lannozo.superapp4doctor.utils.scheduler.TaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelfCheckDataManager {
	public static final String TAG = SelfCheckDataManager.class.getSimpleName();
	public interface OnFeelingDataChangeListener{
		void OnFeelingDataChange();
	}
	
	/**
	 * Guarded by its own monitor, and callbacks run while it is held. A listener that adds or
	 * removes itself inside OnFeelingDataChange therefore changes the list mid-iteration and can
	 * throw ConcurrentModificationException.
	 */
	protected List<OnFeelingDataChangeListener> mListeners = new ArrayList<OnFeelingDataChangeListener>();
	/**
	 * Skips a listener already present by identity, so registering twice doesn't double
	 * notifications.
	 */
	public void addFeelingDataListener(OnFeelingDataChangeListener listener) {
		synchronized (mListeners) {
			for (OnFeelingDataChangeListener msgListener : mListeners) {
				if (msgListener == listener) {
					return;
				}
			}
			mListeners.add(listener);
		}
	}
	
	public void removeFeelingDataListener(OnFeelingDataChangeListener listener) {
		synchronized (mListeners) {
			for (OnFeelingDataChangeListener msgListener : mListeners) {
				if (msgListener == listener) {
					mListeners.remove(listener);
					// Leaving the loop right after remove is required, since continuing a for-each
					// over the modified ArrayList would throw.
					break;
				}
			}
		}
	}
	
	protected void notifyFeelingDataListeners() {
		synchronized (mListeners) {
			for (OnFeelingDataChangeListener msgListener : mListeners) {
				if (msgListener != null) {
					msgListener.OnFeelingDataChange();
				}
			}
		}
	}


	private static SelfCheckDataManager INSTANCE = new SelfCheckDataManager();
	
	public static SelfCheckDataManager instance() {
		return INSTANCE;
	}
	
	private Context mContext = null;
	private NetManagerWrapper mNetManager = NetManagerWrapper.instance();
	private boolean mInit = false;
	private long mUin;
	public void init(Context context){
		if(!mInit)
		{
			mContext = context;
			mUin = SupperAppDoctorUtils.getAccountId();
			mInit = true;
		}
	}
	
	/**
	 * Clearing mLoadCur and mInit lets a later init plus loadLocalDBData reload from scratch, and
	 * pending replies and the day listener then return early. mDailyRequestAdded stays true, so no
	 * second day listener is added.
	 */
	public void uninit() {
		mLoadCur = false;
		setLoadDoctorFlag(false);
		synchronized (mListeners) {
			mListeners.clear();
		}
		mPatientCounts = 0;
		setLastUpdateTime(0);
		SelfTestDataHelper.getInstance().closeDb();
		mInit = false;
	}
	/**
	 * Data is merged only for a zero result with a non-null list, but listeners are notified of
	 * any reply received while initialised, so views refresh after failures too.
	 */
	private NetManagerResponseHandler mNetManagerResponseHandler = new NetManagerResponseHandler(){
		@Override
		public void onQueryFeeling(
				long lID, int nRet, List<FeelingInfo> listFeelings) {
			Log.e("queryfeel","nRet:" + nRet + ",feelings:" + (null != listFeelings ? listFeelings.size() : 0));
			if(!mInit)
				return;
			if(nRet == 0 && null != listFeelings)
			{
				dealFeelData(listFeelings);
			}
			notifyFeelingDataListeners();
		}
	};
	
	//将之前已经添加的病人的个数 从本地中读取后初始化
	private int mPatientCounts = 0;
	/**
	 * Read from SelfTestDataHelper on each call, whereas getPatientListCounts returns the value
	 * cached at the last list rebuild.
	 */
	public int getTotalHaveBadFeelCount() {
		return SelfTestDataHelper.getInstance().getPatientCount();
	}
    public int getPatientListCounts() {
    	return mPatientCounts;
    }
    /**
     * Replaced wholesale, never edited in place, so a reader keeps a consistent snapshot; volatile
     * publishes the new reference to other threads.
     */
    volatile List<SelfItemData> mSelfSortItemDatas = new ArrayList<SelfItemData>();
    public List<SelfItemData>  getSortPatientItems() {
        return mSelfSortItemDatas;
    }
    
    public List<SelfItemData> getSortPatientListItems() {
        return mSelfSortItemDatas;
    }
    
    private void initPatientListItems() {
        List<SelfItemData> listItems = SelfTestDataHelper.getInstance().getPatientList();
        List<SelfItemData> sortItems = new ArrayList<SelfItemData>(listItems);
        Collections.sort(sortItems);
        mSelfSortItemDatas = sortItems;
        mPatientCounts = SelfTestDataHelper.getInstance().getNewPatientListCount(); //读取未读的病人数量
    }
	
    /**
     * Set as soon as the task is queued, not when it finishes, so a repeat call during the load
     * does nothing.
     */
    boolean mLoadCur = false;
    /**
     * Epoch seconds (currentTimeMillis / 1000), used as the start of the next incremental query.
     */
    private long mLastUpdateTime = 0;
    public void loadLocalDBData() { // 从本地数据库中获取历史数据
    	if (!mLoadCur) {
	        SchedulerTask queryDoctorGroup = new SchedulerTask(SchedulerTask.Priority.HIGH) {
	          @Override
	          public void run() {
	              //从本地读取数据
	            long curDoctorUin = TodoPluginManager.getInstance().getSelfTestDoctorID();
	        	
	        	SelfTestDataHelper.getInstance().loadLocalData(curDoctorUin);
	        	initPatientListItems();
	        	notifyFeelingDataListeners();
	        	long lastTime = SelfTestDataHelper.getInstance().getLatestTime();
	        	setLastUpdateTime(lastTime);
	        	Log.e("feel","lasttime:" + lastTime);
	        	// A latest time of 0 leads to the full load from time 0; any other value requests
	        	// only data since that time.
	        	if(lastTime == 0)
	        	{
	        	    LoadFeelingData();
	        	}else{
	        		updateFeelingData();
	        	}
	        	initDailyRequest();
	          }
	        };
	        TaskScheduler.getInstance().executeTask(queryDoctorGroup);
	        	
	        mLoadCur = true;
    	}
    }
    private void setLastUpdateTime(long time) {
    	this.mLastUpdateTime = time;
    }
	
	public void LoadFeelingData() {
		SchedulerTask queryDoctorGroup = new SchedulerTask(SchedulerTask.Priority.HIGH) {
			@Override
			public void run() {
				long curTime = System.currentTimeMillis() / 1000;
				LoadFeelingData(0, CommonMethod.nomalyNextMonthTime(curTime,false));
				setLastUpdateTime(curTime);
				initDailyRequest();
			}
        };
        TaskScheduler.getInstance().executeTask(queryDoctorGroup);
	}
	
	public void updateFeelingData() {
		//查询最小的时间大于何时的。
        //然后再查询完毕之后，更新后正常刷新
		if (LoadFeelingData(mLastUpdateTime, CommonMethod.nomalyNextMonthTime(mLastUpdateTime,false))) {
			mLastUpdateTime = System.currentTimeMillis() / 1000;
		}
	}
	
	/**
	 * Returns false when queryFeeling rejects the request, after notifying listeners so they
	 * needn't wait. A true result only means the request was sent.
	 */
	private boolean LoadFeelingData(long startTime, long endTime) {	
		mNetManager = NetManagerWrapper.instance();
	 	mUin = LocalStorage.getCurUin();
	 	long uin = mUin;
	 	long curDoctorUin = TodoPluginManager.getInstance().getSelfTestDoctorID();
        // The query is sent for the self-test doctor ID, not for the mUin just read.
        uin = curDoctorUin;
	 	long nRet = mNetManager.queryFeeling(uin, startTime, endTime, mNetManagerResponseHandler);
		Log.e("loadfeel","starttime:" + startTime + ",endTime:" + endTime +",uin:" +uin+",nRet:" + nRet);
		if(ErrorCode.isReturnFailed(nRet))
		{
			notifyFeelingDataListeners();
			return false;
		}
		return true;
	}
	
	private boolean mDailyRequestAdded = false;
	/**
	 * The local-load task and LoadFeelingData's task both call this; only the first call adds the
	 * day listener.
	 */
	protected void initDailyRequest() {
		// Check-and-set under the lock so two scheduler tasks can't both add a listener; the add
		// itself happens outside it.
		synchronized (this) {
			if (mDailyRequestAdded) {
				return;
			}
			mDailyRequestAdded = true;
		}
        DailyRequestManager.getInstance().addDailyListener(new DailyRequestManager.OnNextDayListener() {
            @Override
            public void OnNextDay() {
                if(!mInit)
                {
					return;
                }
				updateFeelingData();
            }
        });
	}

	//数据返回回来更新病友基本信息列表
    private void dealFeelData(List<FeelingInfo> arrFeelingData) {
		
		if (!mInit) {
			Log.e("dealfeel","dealFeelData is not init");
			return;
		}
		
		SelfTestDataHelper.getInstance().setUpdateFeelingData(arrFeelingData);
		initPatientListItems();
   }
    
    public List<Integer> getMonthFeelingData(long lUin, long lTime) {
    	return SelfTestDataHelper.getInstance().getMonthFeelingData(lUin, lTime);
    }
    
    boolean mLoadDoctorCai = false;
    public void setLoadDoctorFlag(boolean flag) {
    	synchronized (this) {
	    	this.mLoadDoctorCai = flag;
    	}
    }
    public boolean getLoadDoctorFlag() {
    	return mLoadDoctorCai;
    }
}
