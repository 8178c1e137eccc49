/*
 * Local contact search page. On launch the result list shows search-history contacts, read from a
 * stored comma-separated list of uins, while mTotalList is filled with every contact of type 1.
 * When a character is typed, the adapter switches to mTotalList and each text change is passed to
 * the adapter's filter. A tapped result is reported to the host activity through
 * OnSearchClickItemListener, and the soft keyboard is hidden when the view is destroyed.
 */
package com.lannozo.superapp4doctor.ui.Contact.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qhcommlib.ui.BaseFragment;
import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.adapters.SearchResultAdapter;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.model.Contact.ContactAbstract;
import com.lannozo.superapp4doctor.model.Contact.ContactEngine;
import com.lannozo.superapp4doctor.utils.LogFile;
import com.lannozo.superapp4doctor.views.CustomEditText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactsSearchFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = ContactsSearchFragment.class.getSimpleName();
    private ListView mResultListView;
    private CustomEditText mSearchEditText;
    private ProgressDialog mProgressDialog;
    private ContactsSearchFragment mContext;
    private SearchResultAdapter mSearchAdapter;
    private InputMethodManager imm;
    private TextView mText;

    /**
     * Contacts restored from the stored history, shown before any typing.
     */
    private List<ContactAbstract> mHistoryList = new ArrayList<ContactAbstract>();
    /**
     * All contacts of type 1, the source list searched once typing starts.
     */
    private List<ContactAbstract> mTotalList = new ArrayList<ContactAbstract>();

    public interface OnSearchClickItemListener {
        public void onClickItem(long uin, String nickName, int position, int userType);
    }

    @Override
    public void onLaunch() {
        super.onLaunch();
        mContext = this;
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mText = (TextView) findViewById(R.id.text);
        mSearchEditText = (CustomEditText) findViewById(R.id.sv_search_local);
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // True whenever one character is inserted without replacing any, such as each key
                // typed, not only the first; pasting several characters at once does not switch
                // the list.
                if (count == 0 && after == 1) {
                    TaskSchedulerManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to the UI thread so the switch to the full list runs after
                            // the current text change is processed.
                            mSearchAdapter.setList(mTotalList, false);
                        }
                    });
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering is asynchronous in the Filter framework; results arrive through the
                // adapter.
                mSearchAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mSearchEditText.requestFocus();
        mSearchEditText.requestFocusFromTouch();
        mResultListView = (ListView) findViewById(R.id.lv_search_result);

        // initData must run after mResultListView is found because it sets the adapter on it, and
        // it also creates mSearchAdapter, which the text watcher uses.
        initData();
        Collection<ContactAbstract> tempCollection = ContactEngine.getSingleInstance().getAllContactList();
        // If the engine returns null, mTotalList keeps whatever it held before.
        if(tempCollection != null) {
            mTotalList.clear();
            for(ContactAbstract contact: tempCollection) {
                if(contact.getmContactType() == 1) {
                    mTotalList.add(contact);
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public int getViewLayoutId() {
        return R.layout.fragment_contacts_search_list_layout;
    }

    private void hideKeyboard() {
        imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0); //强制隐藏键盘
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden before the view is torn down, while the edit text still has a
        // window token.
        hideKeyboard();
        super.onDestroyView();
    }

    protected void initData() {
        mHistoryList.clear();
        // History entries that fail to parse are logged and skipped, and entries with no cached
        // user or no contact are dropped; for "12,abc,34" only 12 and 34 are looked up.
        String historyStr = LocalStorage.getCoreData("contact_search_history");
        if (historyStr != null) {
            String[] historyList = historyStr.split(",");
            for (String uinStr : historyList) {
                try {
                    long uin = Long.parseLong(uinStr);
                    User user = ChatStorageWrapper.instance().getUserInCache(uin);
                    if (user != null) {
                        // The contact is looked up by the cached user's id rather than by the
                        // parsed uin.
                        ContactAbstract contact = ContactEngine.getSingleInstance().getContact(user.getId());
                        if (contact != null) {
                            mHistoryList.add(contact);
                        }
                    }
                } catch (NumberFormatException e) {
                    LogFile.e(TAG, e.toString());
                }
            }
        }

        // The adapter starts on the history list; typing later replaces its list with mTotalList.
        mSearchAdapter = new SearchResultAdapter(getActivity(), mHistoryList, true);
        mResultListView.setAdapter(mSearchAdapter);
        mResultListView.setOnItemClickListener(mContext);
    }

    protected void notifyOnClickItem(long uin) {
        try {
            // The host activity must implement OnSearchClickItemListener; otherwise the tap is
            // only logged, and nothing is sent when the user is not cached.
            OnSearchClickItemListener clickListener = (OnSearchClickItemListener) getActivity();
            User user = ChatStorageWrapper.instance().getUserInCache(uin);
            if (user != null && clickListener != null) {
                clickListener.onClickItem(uin, user.getNotNullNickName(), -1, 1);
            }
        } catch (ClassCastException e) {
            Log.d(TAG, "attached activity not implement OnClickItemListener interface");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.lv_search_result:
                // The row id is passed on as a uin.
                notifyOnClickItem(id);
                break;

            default:
                break;
        }
    }
}
