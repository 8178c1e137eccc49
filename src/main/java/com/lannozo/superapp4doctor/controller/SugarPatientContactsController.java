/*
 * Turns the blood-sugar summaries held by the SugarDataManager singleton into sorted
 * SugarPatientItem lists for a doctor's patient screens. The lists are grouped by a 7, 15 or 30
 * day window and by low, high, normal or untested level. loadSugarPatientList registers this
 * object as a data listener and starts the asynchronous load, and onBloodDataLoaded then rebuilds
 * the cached lists on the UI thread and tells the registered load listener. Per-level lists are
 * built lazily and cached per window, while a separate all-patients list is enriched with name,
 * sex and age through QueryPatientArchivesTask and is the only list that search scans.
 * unregisterAllListener undoes the registration made by loadSugarPatientList.
 */
package com.lannozo.superapp4doctor.controller;

import android.app.Activity;
import android.util.Log;

import com.lannozo.superapp4doctor.data.PatientArchives;
import com.lannozo.superapp4doctor.data.SugarPatientItem;
import com.lannozo.superapp4doctor.plugins.SugarRecord.CSugarUser;
import com.lannozo.superapp4doctor.plugins.SugarRecord.CSummaryInfo;
import com.lannozo.superapp4doctor.plugins.SugarRecord.SugarDataManager;
import com.lannozo.superapp4doctor.plugins.SugarRecord.SugarDataManager.IDataTaskListener;
import com.lannozo.superapp4doctor.plugins.SugarRecord.SugarDataManager.SugarDataType;
import com.lannozo.superapp4doctor.task.QueryPatientArchivesTask;
import com.lannozo.superapp4doctor.task.QueryPatientArchivesTask.OnQueryPatientArchivesListener;
import com.lannozo.superapp4doctor.utils.DateTimeUtil;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SugarPatientContactsController
		implements IDataTaskListener, OnQueryPatientArchivesListener {
	/**
	 * Window selectors passed as patientType; the raw value is also the key of the per-window list
	 * cache.
	 */
	public static final int PATIENTS_OF_SEVEN_DAYS = 0;
	public static final int PATIENTS_OF_FIFTEEN_DAYS = 1;
	public static final int PATIENTS_OF_THIRTY_DAYS = 2;
	private static final String TAG = SugarPatientContactsController.class
			.getSimpleName();
	
	/**
	 * Level selectors for getSugarLevelTypePatientList; NOT_TEST is 3 and NORMAL is 2, so compare
	 * against the constants and never rely on their numeric order.
	 */
	public static final int SUGAR_LOW = 0;
	public static final int SUGAR_HIGH = 1;
	public static final int SUGAR_NOT_TEST = 3;
	public static final int SUGAR_NORMAL = 2;

	/**
	 * Cached lists for one window. A null field means that level has not been built yet, and it
	 * stays null when no summary was available at build time.
	 */
	public class SugarItemListCollection {

		public List<SugarPatientItem> mSugarLowPatientList;
		public List<SugarPatientItem> mSugarHighPatientList;
		public List<SugarPatientItem> mSugarNotTestPatientList;
		public List<SugarPatientItem> mSugarNormalPatientList;

	}

	private OnLoadSugarPatientListListener mLoadListener;

	private Activity mActivity;
	/**
	 * Keyed by the raw patientType, so an unknown type gets its own entry even though it maps to
	 * the seven-day data.
	 */
	private Map<Integer, SugarItemListCollection> mSugarPatientItemListCollectionMap = new HashMap<Integer, SugarItemListCollection>();
	/**
	 * Its items are separate objects from those in the per-level lists, because convertAndSorted
	 * creates new items on every call, so names filled in by archive queries only appear here.
	 */
	private List<SugarPatientItem> mAllSugarPatientList = new ArrayList<SugarPatientItem>();

	public SugarPatientContactsController(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Builds the all-patients list from whatever the manager already holds, then registers for
	 * callbacks and starts the asynchronous load; the list is rebuilt again in onBloodDataLoaded
	 * when the load succeeds.
	 */
	public void loadSugarPatientList() {
		initAllSugarPatientList();

		SugarDataManager.getInstance().addListener(this);
		SugarDataManager.getInstance().ansyLoadData();
	}

	public boolean isDataLoadComplete() {
		boolean isComplete = SugarDataManager.getInstance()
				.isSugarLoadComplete();
		Log.d(TAG, "isSugarLoadComplete=" + isComplete);
		return isComplete;
	}

	/**
	 * Counts come straight from the summary, not from the cached lists, and are 0 while no summary
	 * exists for the window.
	 */
	public int getSugarLowPatientCount(int patientType) {
		SugarDataType sugarDataType = patientType2SugarDataType(patientType);
		CSummaryInfo summaryInfo = SugarDataManager.getInstance()
				.getSugarSummaryInfo(sugarDataType);
		return (summaryInfo != null) ? summaryInfo.mLevelLowUserCounts : 0;
	}

	public int getSugarHighPatientCount(int patientType) {
		SugarDataType sugarDataType = patientType2SugarDataType(patientType);
		CSummaryInfo summaryInfo = SugarDataManager.getInstance()
				.getSugarSummaryInfo(sugarDataType);
		return (summaryInfo != null) ? summaryInfo.mLevelHighUserCounts : 0;
	}

	public int getSugarNotTestPatientCount(int patientType) {
		SugarDataType sugarDataType = patientType2SugarDataType(patientType);
		CSummaryInfo summaryInfo = SugarDataManager.getInstance()
				.getSugarSummaryInfo(sugarDataType);
		return (summaryInfo != null) ? summaryInfo.mUnTestUserCounts : 0;
	}

	public int getSugarNormalPatientCount(int patientType) {
		SugarDataType sugarDataType = patientType2SugarDataType(patientType);
		CSummaryInfo summaryInfo = SugarDataManager.getInstance()
				.getSugarSummaryInfo(sugarDataType);
		return (summaryInfo != null) ? summaryInfo.mLevelNormalUserCounts : 0;
	}

	/**
	 * Any value other than the three window constants falls back to SEVEN_DAY, so for example 5
	 * yields the seven-day data.
	 */
	private SugarDataType patientType2SugarDataType(int patientType) {
        return (patientType == PATIENTS_OF_SEVEN_DAYS)?SugarDataType.SEVEN_DAY:
                (patientType == PATIENTS_OF_FIFTEEN_DAYS)?SugarDataType.FIFTEEN_DAY:((patientType == PATIENTS_OF_THIRTY_DAYS)?SugarDataType.THIRTY_DAY:SugarDataType.SEVEN_DAY);
	}

	/**
	 * Copies each user's open id, object id and total test count into a new item. A null input
	 * gives a null result, which sortedItemList tolerates.
	 */
	private List<SugarPatientItem> convertAndSorted(List<CSugarUser> userSet) {
		List<SugarPatientItem> itemList = null;
		
		if (userSet != null) {
			
			itemList = new ArrayList<SugarPatientItem>();
			
			for (CSugarUser user : userSet) {
				SugarPatientItem item = new SugarPatientItem();
				item.setOpenID(user.getmOpenId());
				item.setObjectID(user.getmObjectId());
				item.setCount(user.getmTotalTestCounts());
				itemList.add(item);
			}

		}
		
		sortedItemList(itemList);

		return itemList;
	}

	/**
	 * Performs the same conversion for the summary's per-level sets; the set's iteration order
	 * does not matter because the result is sorted afterwards.
	 */
	private List<SugarPatientItem> convertAndSorted(Set<CSugarUser> userSet) {
		List<SugarPatientItem> itemList = null;
		
		if (userSet != null) {
			
			itemList = new ArrayList<SugarPatientItem>();
			
			for (CSugarUser user : userSet) {
				SugarPatientItem item = new SugarPatientItem();
				item.setOpenID(user.getmOpenId());
				item.setObjectID(user.getmObjectId());
				item.setCount(user.getmTotalTestCounts());
				itemList.add(item);
			}

		}
		
		sortedItemList(itemList);

		return itemList;
	}
    // sort descending by test count
	private void sortedItemList(List<SugarPatientItem> itemList) {
		if (itemList == null) {
			return;
		}
		// Collections.sort is stable, so equal counts keep their input order; counts 3, 7, 5 end
		// up as 7, 5, 3.
		Collections.sort(itemList, new Comparator<SugarPatientItem>() {
			
			@Override
			public int compare(SugarPatientItem lhs, SugarPatientItem rhs) {
				return lhs.getCount()>rhs.getCount() ? -1 : (lhs.getCount()<rhs.getCount() ? 1:0);  
			}
		});
	}

	/**
	 * Returns the cached list for the window and level, building and caching it on first use. An
	 * unrecognised level returns null, but the window's collection is still created.
	 */
	public List<SugarPatientItem> getSugarLevelTypePatientList(int patientType,
			int sugarLevelType) {

		List<SugarPatientItem> sugarPatientItemList = null;

		SugarDataType sugarDataType = patientType2SugarDataType(patientType);
		CSummaryInfo summaryInfo = SugarDataManager.getInstance()
				.getSugarSummaryInfo(sugarDataType);

		SugarItemListCollection itemListCollection = mSugarPatientItemListCollectionMap
				.get(patientType);

		// has not alloc memory
		if (itemListCollection == null) {
			itemListCollection = new SugarItemListCollection();
			mSugarPatientItemListCollectionMap.put(patientType,
					itemListCollection);
		}

		if (sugarLevelType == SUGAR_LOW) {
			if (itemListCollection.mSugarLowPatientList == null) {
				// A null result is stored as null, so the next call tries again once a summary
				// exists.
				sugarPatientItemList = convertAndSorted((summaryInfo != null) ? summaryInfo.mLowUserSet : null);
				itemListCollection.mSugarLowPatientList = sugarPatientItemList;
			} else {
				sugarPatientItemList = itemListCollection.mSugarLowPatientList;
			}
		} else if (sugarLevelType == SUGAR_HIGH) {
			if (itemListCollection.mSugarHighPatientList == null) {
				sugarPatientItemList = convertAndSorted((summaryInfo != null) ? summaryInfo.mHighUserSet : null);
				itemListCollection.mSugarHighPatientList = sugarPatientItemList;
			} else {
				sugarPatientItemList = itemListCollection.mSugarHighPatientList;
			}

		} else if (sugarLevelType == SUGAR_NOT_TEST) {
			if (itemListCollection.mSugarNotTestPatientList == null) {
				sugarPatientItemList = convertAndSorted((summaryInfo != null) ? summaryInfo.mUnTestUserSet : null);
				itemListCollection.mSugarNotTestPatientList = sugarPatientItemList;
			} else {
				sugarPatientItemList = itemListCollection.mSugarNotTestPatientList;
			}

		} else if (sugarLevelType == SUGAR_NORMAL) {
			if (itemListCollection.mSugarNormalPatientList == null) {
				sugarPatientItemList = convertAndSorted((summaryInfo != null) ? summaryInfo.mNormalUserSet : null);
				itemListCollection.mSugarNormalPatientList = sugarPatientItemList;
			} else {
				sugarPatientItemList = itemListCollection.mSugarNormalPatientList;
			}

		}


		return sugarPatientItemList;
	}

	/**
	 * Only items without a name trigger an archive query; the result arrives later through
	 * onQueryPatientArchives.
	 */
	public void updateSugarPatientInfo(SugarPatientItem item) {

		if (item.getName() == null) {
			QueryPatientArchivesTask taskA = new QueryPatientArchivesTask(this);
			taskA.execute(item.getObjectID());
		}
	}

	@Override
	public void onCountDataLoaded() {

	}

	@Override
	public void onBloodDataLoaded(final int nRet) {
		// The manager may invoke this callback from another thread, so list rebuilding and
		// listener calls are moved onto the UI thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Only a zero result refreshes the lists, but the load listener is told in both
				// cases.
				if (nRet == 0) {
					updateSugarPatientItemListCollectionMap();
					initAllSugarPatientList();
				}
				if (mLoadListener != null)
					mLoadListener.onLoadSugarPatientListList(0);
			}
		});

	}

	/**
	 * Rebuilds only the levels already built for each window. The lists are replaced with new
	 * objects, so a screen holding an earlier list sees fresh data only on its next
	 * getSugarLevelTypePatientList call.
	 */
	private void updateSugarPatientItemListCollectionMap() {

		for (Map.Entry<Integer, SugarItemListCollection> entry : mSugarPatientItemListCollectionMap
				.entrySet()) {
			int patientType = entry.getKey();
			SugarItemListCollection itemListCollection = entry.getValue();
			SugarDataType sugarDataType = patientType2SugarDataType(patientType);
			CSummaryInfo summaryInfo = SugarDataManager.getInstance()
					.getSugarSummaryInfo(sugarDataType);

			if (itemListCollection.mSugarLowPatientList != null) {
				itemListCollection.mSugarLowPatientList = convertAndSorted(summaryInfo.mLowUserSet);
			}

			if (itemListCollection.mSugarHighPatientList != null) {
				itemListCollection.mSugarHighPatientList = convertAndSorted(summaryInfo.mHighUserSet);
			}

			if (itemListCollection.mSugarNotTestPatientList != null) {
				itemListCollection.mSugarNotTestPatientList = convertAndSorted(summaryInfo.mUnTestUserSet);
			}

			if (itemListCollection.mSugarNormalPatientList != null) {
				itemListCollection.mSugarNormalPatientList = convertAndSorted(summaryInfo.mNormalUserSet);
			}

		}

	}

	public void registerLoadSugarPatientListListener(
			OnLoadSugarPatientListListener listener) {
		this.mLoadListener = listener;
	}

	public interface OnLoadSugarPatientListListener {
		public void onLoadSugarPatientListList(int nRet);
	}

	//update change
	private OnUpdateSugarPatientInfoListener mUpdateListener;

	public interface OnUpdateSugarPatientInfoListener {
		public void onUpdateSugarPatientInfo(long patientOID,
				PatientArchives patientArchives);
	}

	public void registerUpdateSugarPatientInfoListener(
			OnUpdateSugarPatientInfoListener listener) {
		this.mUpdateListener = listener;
	}

	/**
	 * Pairs with the addListener call in loadSugarPatientList; after this, no load result or
	 * archive update is forwarded.
	 */
	public void unregisterAllListener() {
		mLoadListener = null;
		mUpdateListener = null;
		SugarDataManager.getInstance().removeListener(this);
	}

	/**
	 * Queries archives for every unnamed item in the all-patients list as it currently stands, so
	 * call it after the list has been built.
	 */
	public void updateAllSugarPatientList() {
		if (mAllSugarPatientList != null) {
			for (SugarPatientItem item : mAllSugarPatientList) {
				updateSugarPatientInfo(item);
			}
		}
	}

	public void initAllSugarPatientList() {
		List<CSugarUser> sugarUserList = SugarDataManager.getInstance()
				.getAllPatientList();
		mAllSugarPatientList = convertAndSorted(sugarUserList);
	}

	private void updateAllSugarPatientListInfo(long objectID,
			PatientArchives patientArchives) {
		if (mAllSugarPatientList != null) {
			for (SugarPatientItem item : mAllSugarPatientList) {
				// Every item with a matching object id is updated, not just the first.
				if (item.getObjectID() == objectID) {
					item.setName(patientArchives.getName());
					item.setSex(patientArchives.getSex());

					// Parsing with a ParsePosition returns null instead of throwing when the text
					// does not match yyyy.MM.dd; a value such as 1980.03.15 parses normally.
					SimpleDateFormat format1 = new SimpleDateFormat("yyyy.MM.dd");
					Date birthday = format1.parse(patientArchives.getBirthday(), new ParsePosition(0));
					item.setAge(DateTimeUtil.getAge(birthday));
				}

			}
		}
	}

	/**
	 * Performs a case-sensitive substring match on the name only. Unnamed items never match, and
	 * an empty search text matches every named item.
	 */
	private static boolean searchSugarPatient(SugarPatientItem item,
			String searchTxt) {
		// here just search the name
		return (item.getName() == null) ? false : item.getName().contains(
				searchTxt);
	}

	/**
	 * Returns a new list that shares item objects with the all-patients list, so only patients
	 * whose archives have already loaded can be found.
	 */
	public List<SugarPatientItem> search(String searchTxt) {

		List<SugarPatientItem> itemList = new ArrayList<SugarPatientItem>();

		if (mAllSugarPatientList != null) {
			for (SugarPatientItem item : mAllSugarPatientList) {
				if (searchSugarPatient(item, searchTxt)) {
					itemList.add(item);
				}
			}
		}
		return itemList;
	}

	/**
	 * Updates the stored items before notifying, so an update listener that reads back through
	 * this controller sees the filled-in data.
	 */
	@Override
	public void onQueryPatientArchives(long objectID,
			PatientArchives patientArchives) {
		updateAllSugarPatientListInfo(objectID, patientArchives);
		if (mUpdateListener != null)
			mUpdateListener.onUpdateSugarPatientInfo(objectID, patientArchives);
	}

}
