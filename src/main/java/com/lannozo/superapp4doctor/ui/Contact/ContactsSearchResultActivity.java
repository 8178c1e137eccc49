/*
 * Shows a list of contacts whose ids arrive as strings in the launching Intent's "uin_set" extra.
 * onCreate binds a SearchsAdapter to the list view and starts LoadSearchResult. That method runs
 * on a pool thread and turns each id into a User from the chat storage cache. Ids missing from the
 * cache are requested from the network, and the callback adds the user once storage is updated.
 * Only users of type 1 become rows, and each row addition or icon download ends in onItemUpdate,
 * which hands the shared mFriendItems list to the adapter on the UI thread.
 */
package com.lannozo.superapp4doctor.ui.Contact;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.adapters.SearchsAdapter;
import com.lannozo.superapp4doctor.controller.BaseController;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.data.UserInfoUpdate;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContactsSearchResultActivity extends BaseActivity {

    private static final String TAG = ContactsSearchResultActivity.class.getSimpleName();
    /**
     * Row list written by the loader thread and by network callbacks; onItemUpdate hands the same
     * list to the adapter again each time.
     */
    private ArrayList<SearchsAdapter.Item> mFriendItems = new ArrayList<>();
    private SearchsAdapter mAdapter;
    private ListView mlvContacts;
    private Context mContext;
    private ChatStorage mChatStorage;
    private NetManagerWrapper mWrapper = NetManagerWrapper.instance();
    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
    /**
     * Number of ids read from the Intent on the last load; it counts ids whose users are not yet
     * cached or are later skipped by addUser.
     */
    long mFriendSize = 0l;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        mContext = this;
        initToolBar();
        mChatStorage = ChatStorageWrapper.instance();
        mAdapter = new SearchsAdapter(this, mFriendItems);
        mlvContacts = (ListView) findViewById(R.id.contracts_result_list);
        mlvContacts.setAdapter(mAdapter);
        // Loading runs off the UI thread, so the list first shows empty and fills through
        // onItemUpdate.
        LoadSearchResult();
    }

    private void initToolBar() {
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ContactsSearchResultActivity.this.onBackPressed();
            }
        });
        mRigthTextToolBar.setTitle(R.string.title_search_result);
    }


    /**
     * Runs updateFriendItems on the app thread pool, then refreshes once; cached users appear in
     * this first refresh, while the others arrive later from their own callbacks.
     */
    private void LoadSearchResult(){
        AppCore.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                updateFriendItems();
                onItemUpdate();
            }
        });
    }
    /**
     * Rebuilds mFriendItems from scratch in Intent order. Returns true only if every id was found
     * in the cache; false means at least one network request was started. Example: ids [A, B] with
     * only A cached: A is added now, B is requested and added when its update arrives, and the
     * result is false.
     */
    private boolean updateFriendItems() {
        mFriendItems.clear();
        boolean bLoadComplete = true;
        List<Long> friendList = getFriendList();
        mFriendSize = friendList.size();
        for (long uin : friendList) {
            User user = mChatStorage.getUserInCache(uin);
            if (user != null ) {
                addUser(user);
            }else{
                bLoadComplete = false;
                // Copied into a final local so the anonymous callback can capture it.
                final long uinGet = uin;
                // The request is keyed by the stored timestamp for this user, and the reply is
                // applied through mChatStorage.
                mWrapper.getUserInfoUpdate(ChatStorageWrapper.instance().getUserTimeStamp(uinGet),
                        new NetManagerResponseHandler() {
                            @Override
                            public void onGetUserInfoUpdate(long lID, int nRet, List<UserInfoUpdate> listUpdate) {
                                super.onGetUserInfoUpdate(lID, nRet, listUpdate);
                                // On a failed result nothing is added for this id.
                                if (ErrorCode.isResultSuccess(nRet)) {
                                    // Storage is updated first so the following cache lookup can
                                    // find the user; addUser ignores a null result.
                                    mChatStorage.updateUser(listUpdate);
                                    User user = mChatStorage.getUserInCache(uinGet);
                                    addUser(user);
                                    onItemUpdate();
                                }
                            }

                        });
            }
        }
        return bLoadComplete;
    }
    /**
     * Adds a row only for a non-null user of type 1; other types are dropped without notice.
     */
    private  void addUser(User user){
        if (user != null && user.getUserType() == 1) {
            SearchsAdapter.Item item = new SearchsAdapter.Item(user);

            // 用户昵称
            item.setNickName(user.getNickname());
            // 头像信息
            File file = new File(user.getLogoPath());
            // When the logo file is missing a download starts, but the row is still added right
            // away; the callback only triggers a refresh so the adapter can show the icon.
            if (!file.exists()) {
                mWrapper.getUserIcon(user.getId(), new NetManagerResponseHandler() {
                    @Override
                    public void onGetUserIcon(long lID, int nResult, long lUin, String strFile) {
                        super.onGetUserIcon(lID, nResult, lUin, strFile);
                        onItemUpdate();
                    }
                });
            }
            mFriendItems.add(item);
        }
    }
    /**
     * 从Intent读取搜索结果的UIN
     * @return List<Long>
     */

    private List<Long> getFriendList() {
        // Each string is parsed with Long.valueOf, which throws NumberFormatException on a
        // non-numeric entry.
        List<Long> uinList =  new ArrayList<>();
        ArrayList<String> uinArray = getIntent().getStringArrayListExtra("uin_set");
        for (String strUin : uinArray) {
            uinList.add(Long.valueOf(strUin));
        }
        return uinList;
    }

    /**
     * Called from the worker thread and from network callbacks; the adapter update is posted to
     * the UI thread through a new BaseController each time.
     */
    private void onItemUpdate() {
        new BaseController().postToUIThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.setData(mFriendItems);
                mAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public String getActiveShortName() {
        // Short name this activity reports through the BaseActivity hook.
        return "sr_act";
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is applied right after super.finish so this close uses the
        // left-in/right-out animation instead of the default one.
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }
}
