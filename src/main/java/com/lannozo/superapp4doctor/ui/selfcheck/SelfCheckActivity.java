/*
 * Shows patients' self-test items from SelfCheckDataManager in a pull-to-refresh list, with the
 * item count in the toolbar title. On start it shows only the first item, queues a user-info
 * request for every item on background threads, and swaps in the full list about a second later. A
 * pull registers this activity as a feeling-data listener and asks the manager to update.
 * OnFeelingDataChange then re-reads the items and, after one second, replaces the list, ends the
 * refresh and unregisters. When UserManager reports loaded users, the rows are redrawn five
 * seconds later.
 */
package com.lannozo.superapp4doctor.ui.selfcheck;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.tencent.qhcommlib.ui.BaseActivity;
import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;
import com.lannozo.superapp4doctor.Messages.UserManager;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.SelfCheckDataManager;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.plugins.selfcheck.SelfItemData;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.ui.selfcheck.adapter.SelfCheckListAdapter;
import com.lannozo.superapp4doctor.views.CustomListView;

import java.util.ArrayList;
import java.util.List;

public class SelfCheckActivity  extends BaseActivity implements
SelfCheckDataManager.OnFeelingDataChangeListener,
CustomListView.OnRefreshListener,
CustomListView.OnLoadMoreListener{

	/**
	 * Set to this in onCreate; it is the listener object given to both addFeelingDataListener and
	 * removeFeelingDataListener, which must receive the same instance.
	 */
	SelfCheckActivity mContent;
	private CustomListView mListView;
	private SelfCheckListAdapter mAdapter=new SelfCheckListAdapter(this);
	/**
	 * True from onRefresh until the delayed update in OnFeelingDataChange; onDestroy uses it to
	 * end a refresh that is still pending.
	 */
	private boolean mRefresing=false;

	private UserManager mUserMgr = new UserManager();
	private ChatStorage mChatStorage;
	CToolBarHelper mRigthTextToolBar = new CToolBarHelper(
			CToolBarHelper.ToolBarType.RIGHT_TEXT);
	
	 boolean mPause = false;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_self_check);
		mContent=this;
		initToolBar();
		findView();
		init();
	}
	
	private void initToolBar() {
		mRigthTextToolBar.setContext(SelfCheckActivity.this);
		
		mRigthTextToolBar.initViewControl();
		mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mRigthTextToolBar.setTitle("患者自测");
	}

	private void findView() {
		mListView=(CustomListView) findViewById(R.id.lv_self_check_data);
	}

	private void init() {
		 mChatStorage = ChatStorageWrapper.instance();
		// Load-more is switched off and only the refresh listener is registered.
		mListView.setCanLoadMore(false);
		mListView.setCanRefresh(true);
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(this);
		mUserMgr.addOnLoadedListener(new UserManager.OnLoadedListener() {
			@Override
			public void OnLoadedUser() {
				// Redraws the rows on the main thread 5 s after user info has loaded.
				ThreadUtils.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();
					}
				}, 5000);
			}
		});
		// Must not be null: loadInitPatientList accepts null, but allUsers.size() below does not.
		List<SelfItemData> allUsers = SelfCheckDataManager.instance()
				.getSortPatientListItems();
		
		loadInitPatientList(allUsers);
	
		ansyLoadPatientList(allUsers);
		setPatientSize(allUsers.size());
	}
	
	private void setPatientSize(int count) {
        StringBuffer sb = new StringBuffer();
        sb.append("患者自测");
        // For example, 0 leaves the base title alone, 25 appends "(25)", and 12000 appends
        // "(...)".
        if (count > 0) {
            sb.append("(");
            if (count < 10000) {
                sb.append(count);
            } else {
                sb.append("...");
            }
            
            sb.append(")");
        }

        setTitle(sb.toString());
    }
	
	private void setTitle(final String title) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the main thread so callers on any thread can use it; an empty title
                // leaves the toolbar unchanged.
                if (!TextUtils.isEmpty(title)) {
                	mRigthTextToolBar.setTitle(title);
                }
            }
        });
    }

	// 加载初始用户信息，
	protected void loadInitPatientList(List<SelfItemData> allUsers) {
		List<SelfItemData> initShowList = new ArrayList<SelfItemData>();
		if (allUsers != null) {
			for(SelfItemData item: allUsers) {
					initShowList.add(item);

				// Breaks after the first item, so the initial list holds at most one entry; null
				// or empty input gives an empty list.
				if (initShowList.size() >= 1) {
					break;
				}
			}
		}

		mAdapter.setListData(initShowList);
		mAdapter.notifyDataSetChanged();
	}

	// 延时加载所有用户信息
	protected void ansyLoadPatientList(final List<SelfItemData> allUsers) {
		// On a background thread it queues the user-info request, then posts the full list to the
		// main thread after 1 s; the list appears whether or not user info has arrived.
		AppCore.postToBackgroundThread(new Runnable() {
			public void run() {
 				SelfCheckActivity.this.updateUserInfo(allUsers);
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setListData(allUsers);
                        mAdapter.notifyDataSetChanged();
                    }
                }, 1000);
			}
		});
	}

	private void updateUserInfo(final List<SelfItemData> items) {
		AppCore.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				// A null or empty list sends no request; uins are collected in list order and
				// duplicates are kept.
				if (items != null && items.size() > 0) {
					List<Long> users = new ArrayList<Long>();
					for (SelfItemData item : items) {
						users.add(item.getUin());
					}
					mUserMgr.getUserInfoUpdate(users);
				}
			}
		});
	}
	

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_self_check, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		if (mRefresing) {
			mListView.onRefreshComplete();
		}
		// Clears Fresco's image pipeline caches as the screen is destroyed.
		Fresco.getImagePipeline().clearCaches();
		super.onDestroy();

	}

	@Override
	public void OnFeelingDataChange() {
		// Re-reads the items through getSortPatientItems, whereas init uses
		// getSortPatientListItems.
		final List<SelfItemData> allUsers = SelfCheckDataManager.instance()
				.getSortPatientItems();

			setPatientSize(allUsers.size());
			updateUserInfo(allUsers);

		// After 1 s it swaps in the new list, ends the refresh and unregisters, so later data
		// changes are ignored until the next pull.
		TaskSchedulerManager.getInstance().postDelayedOnUiThread(new Runnable() {

			@Override
			public void run() {
				mAdapter.setListData(allUsers);
				mAdapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
				SelfCheckDataManager.instance().removeFeelingDataListener(
						mContent);
				mRefresing = false;
			}
		}, 1000);
	}

	@Override
	public void onRefresh() {
		mRefresing = true;
		// Registers before requesting the update, so a change reported during updateFeelingData is
		// still received.
		SelfCheckDataManager.instance().addFeelingDataListener(mContent);
		SelfCheckDataManager.instance().updateFeelingData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPause = false;
	}
	
	@Override
	public String getActiveShortName() {
		return "sc_act";
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPause = true;
	}

	@Override
	public void onLoadMore() {
		// Ends the load-more state right away on the UI thread; no data is loaded.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mListView.onLoadMoreComplete();
			}
			
		});
		
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_left_in,
				R.anim.activity_right_out);
	}
}
