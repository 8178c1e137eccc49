/*
 * Screen where the user types a new group name and submits it. The text watcher cuts input longer
 * than mMaxLen as it is typed. The button handler rejects blank and already-existing names,
 * disables the button and sends the create request on AppCore's thread pool. The response callback
 * returns RESULT_OK and closes the screen on success, or re-enables the button on failure; a
 * request that cannot be issued re-enables it on the main thread as well. Toasts and view changes
 * triggered from background work are posted to the main thread.
 */
package com.lannozo.superapp4doctor.ui.FunsManager;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.tencent.qhcommlib.ui.BaseActivity;
import com.tencent.qhcommlib.utils.ChatUtils;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.plugins.FunsManager.FunsGroupDataManager;
import com.lannozo.superapp4doctor.utils.InputMethodHelper;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

public class FunsCreateGroupActivity  extends BaseActivity {
    private static final String TAG = FunsCreateGroupActivity.class.getSimpleName();

    private ImageButton mBtnLeft;
    private TextView mTextViewToolbarTitle;
    private EditText mEtContent;
    private Button mBtnCreateFunsGroup;

    /**
     * Upper bound on the name as measured by ChatUtils.getStringSingleCharLen; a value of zero or
     * less turns off the cutting in the watcher.
     */
    private int mMaxLen = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funsmanager_create_group);

        // findView must run before init, because init attaches listeners to the views it looks up.
        findView();
        init();
    }

    private void findView() {
        mTextViewToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mBtnLeft = (ImageButton) findViewById(R.id.go_back);

        mEtContent = (EditText) findViewById(R.id.et_content);

        mBtnCreateFunsGroup = (Button)findViewById(R.id.create_funs_group);
    }

    private void init() {
        initToolbar();

        mBtnCreateFunsGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createFunsGroup();
            }
        });

        mEtContent.addTextChangedListener(textWatcher);

    }

    private void initToolbar() {
        mTextViewToolbarTitle.setText(getString(R.string.funs_create_group_title));
        mBtnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Posts to the main thread so network callbacks can call it, and uses the application context
     * so the toast can still show after the activity finishes, as it does on success.
     */
    private void showToast(final String text) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SupperAppDoctorUtils.APPLICATION_CONTEXT, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean isNamevalid(String groupName) {
        boolean isvalid = true;

        // Rejects null, empty and whitespace-only names.
        if (TextUtils.isEmpty(groupName) || TextUtils.isEmpty(groupName.trim())) {
            isvalid = false;
        }

        return isvalid;
    }

    private void createFunsGroup() {
        // Trimmed first, so the duplicate check and the request both see the name without
        // surrounding spaces.
        final String name = mEtContent.getText().toString().trim();
        if (!isNamevalid(name)) {
            showToast("输入的分组名字不合法，请重新输入");
            return;
        }

        // Checked through FunsGroupDataManager before any request is made, so a known duplicate
        // never reaches the network.
        if (FunsGroupDataManager.getInstance().isExistFunsGroupName(name)) {
            showToast("输入的分组名字已存在，请重新输入");
            return;
        }

        // Stays disabled until a result arrives, so repeated taps cannot send several create
        // requests; each failure path below enables it again.
        mBtnCreateFunsGroup.setEnabled(false);
        AppCore.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // lRet reports whether the request could be issued, while the server's outcome
                // arrives separately through onWxGroupCreate, so both need handling.
                long lRet = NetManagerWrapper.instance().createWxFunsGroup(SupperAppDoctorUtils.getAccountId(),
                        SupperAppDoctorUtils.getTeamId(), name,
                        new NetManagerResponseHandler() {
                            @Override
                            public void onWxGroupCreate(long lID, int nRet) {
                                // The callback's thread is not assumed, so UI work is posted to
                                // the main thread.
                                if (ErrorCode.isResultSuccess(nRet)) {
                                    ThreadUtils.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dissmisNormalProgressDlg();
                                            showToast("创建成功");

                                            // RESULT_OK tells the activity that started this one
                                            // that a group was created.
                                            setResult(Activity.RESULT_OK);
                                            finish();
                                        }
                                    });
                                } else {
                                    showToastText("创建失败，请确认是否绑定公众帐号");
                                    ThreadUtils.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBtnCreateFunsGroup.setEnabled(true);
                                        }
                                    });
                                }
                            }
                        });
                // Handles a request that could not be issued; the button is restored here so the
                // user can retry.
                if (ErrorCode.isReturnFailed(lRet)) {
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            dissmisNormalProgressDlg();
                            showToast("创建失败，请重试");
                            mBtnCreateFunsGroup.setEnabled(true);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent sees only touches that no child view consumed, so tapping empty
        // space closes the keyboard.
        InputMethodHelper.hideIme(mEtContent);
        return super.onTouchEvent(event);
    }

    @Override
    public String getActiveShortName() {
        return "cu_fcg";
    }

    @Override
    public void finish() {
        super.finish();
        // Applied on every finish, including the toolbar back button and success, so closing
        // always uses the activity_left_in / activity_right_out transition.
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Fresco.getImagePipeline().clearCaches();
        super.onDestroy();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Editable editable = mEtContent.getText();
            String totalText = editable.toString();

            // The limit is compared with this measured length, not with editable.length().
            int totalLen = ChatUtils.getStringSingleCharLen(totalText);

            // Cut the group name back to mMaxLen and keep the cursor at the end
            if (mMaxLen > 0 && totalLen > mMaxLen) {
                String str = editable.toString();
                int selEndIndex = ChatUtils.getStringCutShortEndIndex(
                        str, mMaxLen);
                String newStr = str.substring(0, selEndIndex);
                // setText fires this watcher again with the shortened text and moves the cursor to
                // the start, which is why the selection is set again below.
                mEtContent.setText(newStr);

                // Read again because setText replaced the Editable that the earlier reference
                // pointed to.
                editable = mEtContent.getText();

                selEndIndex = editable.length();
                Selection.setSelection(editable, selEndIndex);

                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        String toastText = String.format(getString(R.string.funs_create_group_name_detail));
                        Toast.makeText(SupperAppDoctorUtils.APPLICATION_CONTEXT, toastText, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
