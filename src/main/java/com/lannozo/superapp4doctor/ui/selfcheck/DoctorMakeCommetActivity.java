/*
 * Lets a doctor write a comment for the user given by the "uin" intent extra and send it. A list
 * of stock phrases is loaded from string-array resources, and tapping a phrase appends it to the
 * edit box. Tapping the send layout submits the text through NetManagerWrapper.addComment while a
 * progress dialog is shown. On error code 0 the activity returns RESULT_OK and closes; otherwise
 * it shows a toast. EditChangedListener fades the send layout while the box is empty, and empty
 * text is never submitted. initMessageList must run before any click or text change, because it
 * assigns mEdtCommet and mSendCommetLayout.
 */
package com.lannozo.superapp4doctor.ui.selfcheck;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.tencent.qhcommlib.ui.BaseActivity;
import com.lannozo.superapp4doctor.ProtocolConstant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.Comment;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.plugins.TodoPluginManager;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class DoctorMakeCommetActivity extends BaseActivity {
    private static final String TAG = DoctorMakeCommetActivity.class.getSimpleName();
    /**
     * Resource ids of string arrays; initMessageList concatenates their entries in array order
     * into mList, so adding an id here adds its phrases to the list.
     */
    private static final int[] mMessageListID = new int[] {
            R.array.commet_message
    };

    /**
     * Backing list shared by MessageAdapter and the item click handler, so a list position is also
     * an index into this list.
     */
    private List<String> mList;

    private ListView mCommetsListView;
    private EditText mEdtCommet;
    private LinearLayout mSendCommetLayout;
    /**
     * Read from the "uin" extra, or 0 when the extra is absent; submitComment sends it as the
     * comment object, so 12345 becomes "ZC_12345".
     */
    private long mUserId;

    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) {
            finish();
        } else {
            mUserId = getIntent().getLongExtra("uin", 0);
            setContentView(R.layout.activity_doctor_make_commet);
            initToolbar();
            // Must follow setContentView, since it looks up the views it wires.
            initMessageList();
        }
    }
    
    public String getActiveShortName() {
        return "dm_act";
    }
    
    private void initToolbar() {
        mRigthTextToolBar.setContext(DoctorMakeCommetActivity.this);
        
        mRigthTextToolBar.initViewControl();
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
      
        mRigthTextToolBar.setTitle(R.string.title_activity_sentences);
    }
     
    /**
     * Appends rather than replaces, so tapping two phrases joins them with no separator; the edit
     * also fires EditChangedListener, which updates the send layout's alpha.
     */
    public void setEditText(String str) {
        mEdtCommet.append(str);
    }

    private void initMessageList() {
        mSendCommetLayout = (LinearLayout) findViewById(R.id.send_commet_layout);
        mSendCommetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks while the text box is empty do nothing, so an empty comment is never
                // sent.
                if(mEdtCommet.getText().length()>0){
                    submitComment();
                }
            }
        });
        mEdtCommet = (EditText) findViewById(R.id.edt_commet_msg);
        mEdtCommet.addTextChangedListener(new EditChangedListener());
        mList = new LinkedList<>();
    	String[] MessageList = null;
        for (int id : mMessageListID) {
        	MessageList = getResources().getStringArray(id);
        	List fixedList = Arrays.asList(MessageList);
        	mList.addAll(fixedList);
        }
        
        mCommetsListView = (ListView) findViewById(R.id.commets_list);
        mCommetsListView.setAdapter(new MessageAdapter());
        mCommetsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				setEditText(mList.get(position)); 
			}
		});
        // Keeps the soft keyboard hidden when the window is shown.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private ProgressDialog mSubmitLoading = null;
    
    private void submitComment() {
		mSubmitLoading = new ProgressDialog(this);
        mSubmitLoading.setCancelable(true);
        mSubmitLoading.setMessage("正在发送");
        // Cancelling only dismisses the dialog; the addComment request below keeps going, and its
        // callback can still close the activity.
        mSubmitLoading.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mSubmitLoading.dismiss();
            }
        });
        mSubmitLoading.show();
        NetManagerWrapper mNetManager = NetManagerWrapper.instance();
        List<String> object = new ArrayList<String>();
        object.add("ZC_"+mUserId);
        List<Integer> status = new ArrayList<Integer>(Arrays.asList(0));
        
        Comment comment = new Comment();
        comment.setContent(mEdtCommet.getText().toString());
        // Seconds since the epoch; for example, 1,234,567 ms becomes 1,234 s.
        comment.setUpdateTime(System.currentTimeMillis()/1000L);
        comment.setObject(object.get(0));
        comment.setStatus(0);
       
        comment.setPublisher(getCommetPublisher());// 这里需要传递医生的ID
        // The unique key is the current uin from LocalStorage as a decimal string.
        comment.setUniqueKey(LocalStorage.getCurUin() + "");
        comment.setType(ProtocolConstant.COMMENT.COMMENT_TYPE_ZC);
        long bindJobID = mNetManager.addComment(comment, new NetManagerResponseHandler() {
			
			@Override
			public void onAddComment(long jobId, int errCode, long commentId,
					long realCommentId) {
				super.onAddComment(jobId, errCode, commentId, realCommentId);
				// Error code 0 is success: RESULT_OK goes back to the caller and the screen
				// closes; the dialog is dismissed in both branches.
				if (errCode == 0) {
					setResult(Activity.RESULT_OK);
                	finish();
                } else {
                	Toast.makeText(getApplicationContext(), "发送医嘱失败！", Toast.LENGTH_SHORT).show();
                }
                mSubmitLoading.dismiss();
			}
		});
        // A job id of -1 counts as an immediate failure, so the toast is shown and the dialog is
        // closed here rather than in the callback.
        if (bindJobID == -1) {
        	Toast.makeText(getApplicationContext(), "发送医嘱失败！", Toast.LENGTH_SHORT).show();
        	mSubmitLoading.dismiss();
        }
	}

    long getCommetPublisher() {
        return TodoPluginManager.getInstance().getSelfTestDoctorID();
    }

    /**
     * Every close, including the one after a successful send, plays the left-in/right-out
     * transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_left_in,R.anim.activity_right_out);
    }

    public class EditChangedListener implements TextWatcher{
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Full opacity when there is text and 0.2 when the box is empty, matching the click
            // guard in initMessageList.
            if(mEdtCommet.getText().length()>0){
                mSendCommetLayout.setAlpha(1f);
            } else {
                mSendCommetLayout.setAlpha(0.2f);
            }
        }
    }

    /**
     * Binds each mList string into the message_text view of layout_commet_item through
     * ArrayAdapter.
     */
    private class MessageAdapter extends ArrayAdapter {
        public MessageAdapter() {
            super(DoctorMakeCommetActivity.this, R.layout.layout_commet_item, R.id.message_text, mList);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row only when no recycled view is given; super.getView then fills in
            // the text.
            convertView = convertView == null ? LayoutInflater.from(DoctorMakeCommetActivity.this).
                    inflate(R.layout.layout_commet_item, parent, false) : convertView;
           
            return super.getView(position, convertView, parent);
        }

    }
    
}
