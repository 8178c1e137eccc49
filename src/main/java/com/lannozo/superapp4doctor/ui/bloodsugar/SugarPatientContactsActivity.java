/*
 * Shows a doctor's patient list grouped by blood-sugar result, with a 7/15/30-day period chosen by
 * radio tabs and a low/high/normal/not-tested class chosen by four clickable headers. A controller
 * loads the data, and the screen is told when it is ready through two listener callbacks: one when
 * the whole list is loaded and one when a single patient's info arrives. The checked radio button
 * and the visible underline are the only record of which tab and class are selected. Both the
 * counts and the list are rebuilt from the controller from that state. A search panel filters
 * patients by text into a second list, and tapping any row opens that patient's detailed record.
 */
package com.lannozo.superapp4doctor.ui.bloodsugar;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.controller.SugarPatientContactsController;
import com.lannozo.superapp4doctor.data.PatientArchives;
import com.lannozo.superapp4doctor.data.SugarPatientItem;
import com.lannozo.superapp4doctor.utils.CommonMethod;

import java.util.List;

public class SugarPatientContactsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, SugarPatientContactsController.OnLoadSugarPatientListListener, SugarPatientContactsController.OnUpdateSugarPatientInfoListener {

    /**
     * Returns the simple class name, which is the same value kept in TAG.
     */
    @Override
    public String getActiveShortName() {
        return SugarPatientContactsActivity.class.getSimpleName();
    }

    private static final String TAG = SugarPatientContactsActivity.class.getSimpleName();
    /**
     * Tab indexes for the 7-, 15- and 30-day periods, in the order set by the three
     * onChecked*DaysTab handlers.
     */
    private static final int TAB_0 = 0;
    private static final int TAB_1 = 1;
    private static final int TAB_2 = 2;

    /**
     * Class indexes follow the click handlers: 0 is low, 1 is high, 2 is normal and 3 is not
     * tested.
     */
    private static final int CLASS_0 = 0;
    private static final int CLASS_1 = 1;
    private static final int CLASS_2 = 2;
    private static final int CLASS_3 = 3;

    private View mTitleLayout;
    private TextView mTVDaysTypeName;
    private ImageView mIVDirectionIcon;

    private View mMenuLayout;

    private View mSearchBar;
    private View mSearchLayout;
    private View mSearchCancel;
    private EditText mTVSearchText;
    private RadioButton mTab0;
    private RadioButton mTab1;
    private RadioButton mTab2;

    private TextView mTVSugarLowPatientCount;
    private TextView mTVSugarHighPatientCount;
    private TextView mTVSugarNormalPatientCount;
    private TextView mTVSugarNotTestPatientCount;

    private View mClass0;
    private View mClass1;
    private View mClass2;
    private View mClass3;
    /**
     * Only one of these underlines is made visible at a time, and getSelectedClass reads that
     * visibility as the selected class.
     */
    private View mLine0;
    private View mLine1;
    private View mLine2;
    private View mLine3;

    private ListView mListView;
    private ListView mSearchResultListView;
    private SugarPatientAdapter mAdapter;
    private SugarPatientAdapter mSearchResultAdapter;

    private SugarPatientContactsController mController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findViews must run before init, because init registers listeners on the fields that
        // findViews fills.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sugar_patient_contacts);
        initToolbar();
        findViews();
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The event is consumed only when onBackKeyDown closed the search panel; otherwise back
        // behaves as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && onBackKeyDown()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true only if the search panel was open, and closes it in that case.
     */
    private boolean onBackKeyDown() {
        boolean ret = false;
        if (mSearchLayout.getVisibility() == View.VISIBLE) {
            mSearchLayout.setVisibility(View.GONE);
            ret = true;
        }
        return ret;
    }

    private void initToolbar() {
        ImageButton btnGoBack = (ImageButton) findViewById(R.id.go_back);
        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SugarPatientContactsActivity.this.onBackPressed();
            }
        });

        TextView tvToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        tvToolbarTitle.setText(getResources().getString(R.string.sugar_record));
    }

    private void init() {
        mTab0.setOnCheckedChangeListener(this);
        mTab1.setOnCheckedChangeListener(this);
        mTab2.setOnCheckedChangeListener(this);

        mClass0.setOnClickListener(this);
        mClass1.setOnClickListener(this);
        mClass2.setOnClickListener(this);
        mClass3.setOnClickListener(this);
        mTitleLayout.setOnClickListener(this);
        mMenuLayout.setOnClickListener(this);
        mSearchCancel.setOnClickListener(this);
        mSearchBar.setOnClickListener(this);

        mTVSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "search text=" + s.toString());
                onSearch();
            }
        });

        // The controller is created after the view listeners are set, and loading starts here. The
        // progress dialog is shown only if the data is not already complete;
        // onLoadSugarPatientListList dismisses it.
        mController = new SugarPatientContactsController(this);
        mController.registerLoadSugarPatientListListener(this);
        mController.registerUpdateSugarPatientInfoListener(this);
        mController.loadSugarPatientList();

        if (!mController.isDataLoadComplete()) {
            showNormalProgressDlg("正在载入...", true);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "click, position=" + position);
                onClickSugarPatient((SugarPatientItem) mAdapter.getItem(position));
            }
        });
        mSearchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "click, position=" + position);
                onClickSugarPatient((SugarPatientItem) mSearchResultAdapter.getItem(position));
            }
        });

        // The adapter must exist before refreshAllViews, which resets its data and notifies it.
        mAdapter = new SugarPatientAdapter(this, null);
        mListView.setAdapter(mAdapter);

        // The screen starts on the 7-day tab with the low class. The tab and class indexes are
        // passed straight through as patient type and sugar level, which works because both
        // mappings are identity.
        refreshAllViews(TAB_0, CLASS_0);

        mSearchResultAdapter = new SugarPatientAdapter(this, null);
        mSearchResultListView.setAdapter(mSearchResultAdapter);
    }

    /**
     * Maps tabs 0, 1 and 2 to the same numbers; any other value falls back to 0.
     */
    private int tab2PatientType(int tab) {
        int patientType = 0;
        switch (tab) {
            case TAB_0:
                patientType = 0;
                break;
            case TAB_1:
                patientType = 1;
                break;
            case TAB_2:
                patientType = 2;
                break;
        }
        return patientType;
    }

    /**
     * Identity mapping from class index to sugar level; an unknown class gives 0.
     */
    private int class2SugarLevel(int sugarClass) {
        int sugarLevel = 0;
        switch (sugarClass) {
            case CLASS_0:
                sugarLevel = 0;
                break;
            case CLASS_1:
                sugarLevel = 1;
                break;
            case CLASS_2:
                sugarLevel = 2;
                break;
            case CLASS_3:
                sugarLevel = 3;
                break;
        }
        return sugarLevel;
    }

    private void findViews() {
        mTitleLayout = findViewById(R.id.title_layout);
        mTVDaysTypeName = (TextView) findViewById(R.id.daystype_name);
        mIVDirectionIcon = (ImageView) findViewById(R.id.direction_icon);
        mMenuLayout = findViewById(R.id.menu_layout);
        mSearchBar = findViewById(R.id.toolbar_right);
        mSearchLayout = findViewById(R.id.search_layout);
        mSearchCancel = findViewById(R.id.search_cancel);
        mTVSearchText = (EditText) findViewById(R.id.search_text);
        mTab0 = (RadioButton) findViewById(R.id.tab0);
        mTab1 = (RadioButton) findViewById(R.id.tab1);
        mTab2 = (RadioButton) findViewById(R.id.tab2);
        mTVSugarLowPatientCount = (TextView) findViewById(R.id.sugar_low_count);
        mTVSugarHighPatientCount = (TextView) findViewById(R.id.sugar_high_count);
        mTVSugarNormalPatientCount = (TextView) findViewById(R.id.sugar_normal_count);
        mTVSugarNotTestPatientCount = (TextView) findViewById(R.id.sugar_untest_count);
        mClass0 = findViewById(R.id.class0);
        mClass1 = findViewById(R.id.class1);
        mClass2 = findViewById(R.id.class2);
        mClass3 = findViewById(R.id.class3);
        mLine0 = findViewById(R.id.line0);
        mLine1 = findViewById(R.id.line1);
        mLine2 = findViewById(R.id.line2);
        mLine3 = findViewById(R.id.line3);
        mListView = (ListView) findViewById(R.id.list_view);
        mSearchResultListView = (ListView) findViewById(R.id.lv_search_result);
    }

    /**
     * Updates the label, toggles the menu panel, then reloads the counts and the list for the new
     * period while keeping the class the user already had selected.
     */
    private void onCheckedSevenDaysTab() {
        mTVDaysTypeName.setText("(7天)");
        onClickMenu();
        int sugarLevel = getSelectedClass();
        refreshAllViews(TAB_0, sugarLevel);
    }

    private void onCheckedFifteenDaysTab() {
        mTVDaysTypeName.setText("(15天)");
        onClickMenu();
        int sugarLevel = getSelectedClass();
        refreshAllViews(TAB_1, sugarLevel);
    }

    private void onCheckedThirtyDaysTab() {
        mTVDaysTypeName.setText("(30天)");
        onClickMenu();
        int sugarLevel = getSelectedClass();
        refreshAllViews(TAB_2, sugarLevel);
    }

    /**
     * Each class handler reloads only the list, not the counts, because the counts depend only on
     * the period tab. The sugar levels passed are 0 for low, 1 for high, 3 for not tested and 2
     * for normal.
     */
    private void onCheckedSugarLowClass() {
        int patientType = tab2PatientType(getSelectedTab());
        refreshListView(patientType, 0);
    }

    private void onCheckedSugarHighClass() {
        int patientType = tab2PatientType(getSelectedTab());
        refreshListView(patientType, 1);
    }

    private void onCheckedSugarNotTestClass() {
        int patientType = tab2PatientType(getSelectedTab());
        refreshListView(patientType, 3);
    }

    private void onCheckedSugarNormalClass() {
        int patientType = tab2PatientType(getSelectedTab());
        refreshListView(patientType, 2);
    }

    /**
     * Falls back to TAB_0 when no tab reports checked.
     */
    private int getSelectedTab() {
        int tab = TAB_0;
        if (mTab0.isChecked()) {
            tab = TAB_0;
        } else if (mTab1.isChecked()) {
            tab = TAB_1;
        } else if (mTab2.isChecked()) {
            tab = TAB_2;
        }
        return tab;
    }

    /**
     * Checks the underlines in order, so the first visible one wins; if none is visible the result
     * is CLASS_0.
     */
    private int getSelectedClass() {
        int sugarClass = CLASS_0;
        if (mLine0.getVisibility() == View.VISIBLE) {
            sugarClass = CLASS_0;
        } else if (mLine1.getVisibility() == View.VISIBLE) {
            sugarClass = CLASS_1;
        } else if (mLine2.getVisibility() == View.VISIBLE) {
            sugarClass = CLASS_2;
        } else if (mLine3.getVisibility() == View.VISIBLE) {
            sugarClass = CLASS_3;
        }

        return sugarClass;
    }

    private void onClickSugarLowClass() {
        // The list is reloaded only when this class was not already selected, so repeated taps on
        // the same header do nothing. The underline swap comes after, because the check reads the
        // old state.
        if (mLine0.getVisibility() == View.INVISIBLE) {
            onCheckedSugarLowClass();
        }
        mLine0.setVisibility(View.VISIBLE);
        mLine1.setVisibility(View.INVISIBLE);
        mLine2.setVisibility(View.INVISIBLE);
        mLine3.setVisibility(View.INVISIBLE);
    }

    private void onClickSugarHighClass() {
        if (mLine1.getVisibility() == View.INVISIBLE) {
            onCheckedSugarHighClass();
        }
        mLine0.setVisibility(View.INVISIBLE);
        mLine1.setVisibility(View.VISIBLE);
        mLine2.setVisibility(View.INVISIBLE);
        mLine3.setVisibility(View.INVISIBLE);
    }

    private void onClickSugarNormalClass() {
        if (mLine2.getVisibility() == View.INVISIBLE) {
            onCheckedSugarNormalClass();
        }
        mLine0.setVisibility(View.INVISIBLE);
        mLine1.setVisibility(View.INVISIBLE);
        mLine2.setVisibility(View.VISIBLE);
        mLine3.setVisibility(View.INVISIBLE);
    }

    private void onClickSugarNotTestClass() {
        if (mLine3.getVisibility() == View.INVISIBLE) {
            onCheckedSugarNotTestClass();
        }
        mLine0.setVisibility(View.INVISIBLE);
        mLine1.setVisibility(View.INVISIBLE);
        mLine2.setVisibility(View.INVISIBLE);
        mLine3.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A radio switch also reports the button that was unchecked, with isChecked false; acting
        // only on true refreshes once per switch.
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.tab0:
                    onCheckedSevenDaysTab();
                    break;
                case R.id.tab1:
                    onCheckedFifteenDaysTab();
                    break;
                case R.id.tab2:
                    onCheckedThirtyDaysTab();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_right:
                onClickSearch();
                break;
            case R.id.title_layout:
            // The title and the menu panel both toggle the same menu.
            case R.id.menu_layout:
                onClickMenu();
                break;
            case R.id.class0:
                onClickSugarLowClass();
                break;
            case R.id.class1:
                onClickSugarHighClass();
                break;
            case R.id.class2:
                onClickSugarNormalClass();
                break;
            case R.id.class3:
                onClickSugarNotTestClass();
                break;
            case R.id.search_cancel:
                onClickSearchCancel();
                break;
        }
    }

    @Override
    public void onLoadSugarPatientListList(int result) {
        dissmisNormalProgressDlg();
        Log.d(TAG, "onLoadSugarPatientListList, result=" + result);
        if (result == 0) {
            // Here the tab goes through tab2PatientType, while the class index is used directly as
            // the sugar level; both give the same numbers under the identity mappings.
            int patientType = tab2PatientType(getSelectedTab());
            int sugarLevel = getSelectedClass();
            refreshAllViews(patientType, sugarLevel);
            onSearch();
        }
    }

    @Override
    public void onUpdateSugarPatientInfo(long objectID, PatientArchives archives) {
        mAdapter.updateInfo(objectID, archives);
        onSearch();
    }

    /**
     * Sets the four count labels for the given patient type, then rebuilds the list for the given
     * sugar level. For example, type 1 with level 2 shows the 15-day counts and the normal-sugar
     * patients.
     */
    private void refreshAllViews(int patientType, int sugarLevel) {
        int count = mController.getSugarLowPatientCount(patientType);
        mTVSugarLowPatientCount.setText(String.valueOf(count));
        count = mController.getSugarHighPatientCount(patientType);
        mTVSugarHighPatientCount.setText(String.valueOf(count));
        count = mController.getSugarNormalPatientCount(patientType);
        mTVSugarNormalPatientCount.setText(String.valueOf(count));
        count = mController.getSugarNotTestPatientCount(patientType);
        mTVSugarNotTestPatientCount.setText(String.valueOf(count));
        refreshListView(patientType, sugarLevel);
    }

    private void refreshListView(int patientType, int sugarLevel) {
        // The list may be null. The adapter is still reset with it, which clears the rows, and the
        // info request loop below is skipped.
        List<SugarPatientItem> sugarPatientItemList = mController.getSugarLevelTypePatientList(patientType, sugarLevel);
        mAdapter.resetData(sugarPatientItemList);
        mAdapter.notifyDataSetChanged();
        if (sugarPatientItemList != null) {
            // Asks the controller for each shown patient's details; results come back one at a
            // time through onUpdateSugarPatientInfo.
            for (SugarPatientItem sugarPatientItem : sugarPatientItemList) {
                mController.updateSugarPatientInfo(sugarPatientItem);
            }
        }
    }

    public void onClickSugarPatient(SugarPatientItem item) {
        // DetailedRecordActivity receives the patient through the "open_id" and "object_id"
        // extras, so those keys must match what it reads.
        Intent intent = new Intent(this, DetailedRecordActivity.class);
        intent.putExtra("open_id", item.getOpenID());
        intent.putExtra("object_id", item.getObjectID());
        startActivity(intent);
    }

    public void onClickMenu() {
        // Keeps the arrow icon consistent with the menu: it points down when the menu is closed
        // and up when it is open.
        if (mMenuLayout.getVisibility() == View.VISIBLE) {
            mIVDirectionIcon.setImageResource(R.drawable.direction_down);
            mMenuLayout.setVisibility(View.GONE);
        } else {
            mIVDirectionIcon.setImageResource(R.drawable.direction_up);
            mMenuLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onClickSearch() {
        mSearchLayout.setVisibility(View.VISIBLE);
        // Opening search also asks the controller to refresh its full patient list.
        mController.updateAllSugarPatientList();
    }

    public void onClickSearchCancel() {
        CommonMethod.hideSoftKeyboard(this);
        mSearchLayout.setVisibility(View.GONE);
    }

    private void onSearch() {
        String searchText = mTVSearchText.getText().toString();
        // Empty text clears the result list by resetting it with null, rather than running a
        // search for everything.
        if (!searchText.equals("")) {
            List<SugarPatientItem> sugarPatientItemList = mController.search(searchText);
            mSearchResultAdapter.resetData(sugarPatientItemList);
            mSearchResultAdapter.notifyDataSetChanged();
        } else {
            mSearchResultAdapter.resetData(null);
            mSearchResultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress dialog is dismissed and every listener is unregistered. Without this, a
        // load that finishes later would call back into a destroyed activity.
        dissmisNormalProgressDlg();
        mController.unregisterAllListener();
    }
}
