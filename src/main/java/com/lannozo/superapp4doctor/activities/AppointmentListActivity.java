/*
 * Shows appointment registrations in a list, split into to-do, accepted and ignored tabs, with the
 * to-do tab further narrowed by checkable tag labels. Registrations come from the
 * AppointmentPreLoader cache. onGetRegistrationList installs an adapter over them, collects the
 * to-do tags for the label view and writes per-status counts into the tab titles. Tab switches and
 * label checks both work by passing a filter string to the adapter's filter. Tapping a row opens
 * AppointmentInfoActivity for a result; an OK result re-filters to to-do, refreshes the counts and
 * reports RESULT_OK to this screen's caller.
 */
package com.lannozo.superapp4doctor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.adapters.AppointmentAdapter;
import com.lannozo.superapp4doctor.data.AppointmentPreLoader;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.RegistrationInfo;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.Contact.adapter.BaseContactAdapter;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.views.LabelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppointmentListActivity extends BaseActivity implements AdapterView.OnItemClickListener, LabelView.OnCheckChangeListener, AbsListView.OnScrollListener{
    /**
     * Request code for the detail screen; onActivityResult only acts on this code.
     */
    private static final int REQUEST_CODE_HANDLE_APPOINTMENT = 1;
    /**
     * Distinct tag strings shown by mLabelView; a label's position in this list is the position
     * onCheckChanged receives.
     */
    private List<String> mDiseaseList = new ArrayList<>();
    /**
     * Maps checked label positions to their tag text; its values are joined into the label filter
     * string.
     */
    private Map<Integer, String> mMapFilter = new HashMap<>();
    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);

    private ViewGroup mVgContent;
    private RadioGroup mRadioGroup;
    private RadioButton mRbToDo;
    private RadioButton mRbPass;
    private RadioButton mRbIgnore;

    private AppointmentAdapter mAdapter;
    private ListView mListView;
    private LabelView mLabelView;
    private NetManagerWrapper mNetManager;
    private List<RegistrationInfo> mRegList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_list);
        mRadioGroup = (RadioGroup)findViewById(R.id.rg_appointment_status);
        mListView = (ListView)findViewById(R.id.lv_appointment);
        mLabelView = (LabelView)findViewById(R.id.labelView_disease);
        mRbToDo = (RadioButton)findViewById(R.id.rb_todo);
        mRbPass = (RadioButton)findViewById(R.id.rb_accepted);
        mRbIgnore = (RadioButton)findViewById(R.id.rb_ignored);
        mVgContent = (ViewGroup)findViewById(R.id.ll_content);
        mNetManager = NetManagerWrapper.instance();
        // Placeholder adapter so mAdapter is non-null before data arrives; the list view only
        // receives an adapter in onGetRegistrationList, which replaces this one.
        mAdapter = new AppointmentAdapter(this,new ArrayList<RegistrationInfo>());
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    @Override
    public String getActiveShortName() {
        return "al_act";
    }

    private void initViews(){
        initToolBar();
        mRegList = AppointmentPreLoader.getInstance().getRegistrationList();
        // With no cached list and no stored "uin", setup stops here, so no tab, item, scroll or
        // label listeners are attached.
        if(mRegList == null){
            String uin = LocalStorage.getCoreData("uin");
            if(uin==null){
                return;
            }
            Long.parseLong(uin);
        }
        else{
            onGetRegistrationList(mRegList);
        }
        // Registered before the check call further down so that call can run this listener.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every tab switch invalidates the preloader's cached registrations.
                AppointmentPreLoader.getInstance().invalidateRegistration();
                switch (checkedId){
                    case R.id.rb_todo:
                        // The filter string is the status number; the label view is only visible
                        // on the to-do tab, and only when at least one tag was collected.
                        mAdapter.getFilter().filter(String.valueOf(RegistrationInfo.STATUS_NONE));
                        mLabelView.setVisibility(mDiseaseList.size()==0?View.GONE:View.VISIBLE);
                        break;
                    case R.id.rb_accepted:
                        mAdapter.getFilter().filter(String.valueOf(RegistrationInfo.STATUS_PASS));
                        mLabelView.setVisibility(View.GONE);
                        break;
                    case R.id.rb_ignored:
                        mAdapter.getFilter().filter(String.valueOf(RegistrationInfo.STATUS_IGNORE));
                        mLabelView.setVisibility(View.GONE);
                        break;
                }
            }
        });
        mRadioGroup.check(R.id.rb_todo);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        mLabelView.setOnCheckChangeListener(this);

    }

    /**
     * Replaces the adapter with one over regList, then rebuilds the label data and tab counts from
     * the same list.
     */
    private void onGetRegistrationList(List<RegistrationInfo> regList){
        mRegList = regList;
        mAdapter = new AppointmentAdapter(this,mRegList);
        mListView.setAdapter(mAdapter);
        // The set removes duplicate tags within one call, so label order follows hash iteration
        // rather than registration order.
        Set<String> tempSet  =new HashSet<>();
        for(RegistrationInfo reg : mRegList){
            // Only to-do registrations with non-empty disease text contribute tags; the skip test
            // compares the disease text against tags already in mDiseaseList.
            if(TextUtils.isEmpty(reg.getDisease())){
                continue;
            }
            if(reg.getStatus()!=RegistrationInfo.STATUS_NONE){
                continue;
            }
            if(!mDiseaseList.contains(reg.getDisease())) {
                List<String> diseaseNames = reg.getTags();
                tempSet.addAll(diseaseNames);
            }
        }
        // Appends to mDiseaseList, so entries from earlier calls stay in the list.
        mDiseaseList.addAll(tempSet);
        mLabelView.setVisibility(mDiseaseList.size()==0?View.GONE:View.VISIBLE);
        mLabelView.setLabelList(mDiseaseList,true);
        updateTabTitle();
        // The content area is only shown once a list has been applied.
        mVgContent.setVisibility(View.VISIBLE);
    }

    /**
     * Statuses other than the three known ones are not counted in any tab.
     */
    private void updateTabTitle(){
        /***更新tab标题数字***/
        if(mRegList!=null){
            int todoCount = 0,passCount = 0,ignoreCount = 0;
            for(RegistrationInfo reg : mRegList){
                if(reg.getStatus()==RegistrationInfo.STATUS_PASS){
                    passCount++;
                }else if(reg.getStatus()==RegistrationInfo.STATUS_NONE){
                    todoCount++;
                }else if(reg.getStatus()==RegistrationInfo.STATUS_IGNORE){
                    ignoreCount++;
                }
            }
            // A count of zero adds no suffix; for example, 3 to-do registrations give the
            // not_handled text followed by "(3)".
            mRbToDo.setText(getString(R.string.not_handled)+(todoCount!=0?String.format("(%d)",todoCount):""));
            mRbPass.setText(getString(R.string.accepted)+(passCount!=0?String.format("(%d)",passCount):""));
            mRbIgnore.setText(getString(R.string.ignored)+(ignoreCount!=0?String.format("(%d)",ignoreCount):""));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this,AppointmentInfoActivity.class);
        intent.putExtra("KEY_REGISTRATION_ID",id);
        startActivityForResult(intent,REQUEST_CODE_HANDLE_APPOINTMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored.
        if(resultCode == RESULT_OK){
            switch (requestCode){
                case REQUEST_CODE_HANDLE_APPOINTMENT:
                    // Falls back to 0 when the extra is absent, which only matches a registration
                    // whose ID is 0.
                    long regID = data.getLongExtra("KEY_REGISTRATION_ID",0);
                    if(mRegList!=null){
                        for(RegistrationInfo regInfo : mRegList){
                            if(regInfo.getID()==regID){
                                // On the first registration with a matching ID, this re-filters to
                                // to-do and recounts the tabs. RESULT_OK tells this screen's
                                // caller that something was handled.
                                mAdapter.getFilter().filter(String.valueOf(RegistrationInfo.STATUS_NONE));
                                updateTabTitle();
                                setResult(RESULT_OK,null);
                                break;
                            }
                        }
                    }
                    break;
            }
        }
    }

    private void initToolBar() {
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mRigthTextToolBar.setTitle(R.string.my_appointment);
    }

    @Override
    public void onCheckChanged(int position, boolean isCheck) {
        if(isCheck){
            mMapFilter.put(position,mDiseaseList.get(position));
        }else{
            mMapFilter.remove(position);
        }
        String filter = mMapFilter.values().toString();
        filter = filter.substring(1,filter.length()-1);
        mAdapter.getFilter().filter(filter);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 如果是自己定义的adapter，把滚动状态传给它
        if(view.getAdapter() instanceof BaseContactAdapter){
            BaseContactAdapter adapter = (BaseContactAdapter)(view.getAdapter());
            adapter.setScrollState(view,scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
