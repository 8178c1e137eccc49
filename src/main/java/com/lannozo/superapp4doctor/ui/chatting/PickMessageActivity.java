/*
 * Shows the saved quick sentences in a list and returns the one the user taps to the calling
 * screen in the "pick_message" extra of a RESULT_OK result. Long-pressing a sentence opens a popup
 * near the finger whose delete button removes that sentence both from ChatStorageWrapper and from
 * the shared mSentences list, then refreshes the adapter. The activity and its inner adapter share
 * mSentences, the touch position taken on ACTION_DOWN, and an isLongClick flag that makes sure the
 * finger lift ending a long press is not also taken as a tap. Every touch is also fed to a gesture
 * detector whose onRightBack callback closes the screen.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.qhcommlib.ui.CGestureDetector;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.utils.CommonMethod;

import java.util.List;

public class PickMessageActivity extends ListActivity implements CGestureDetector.IUserTouchEventFetureCallBack {
    private static final String TAG = PickMessageActivity.class.getSimpleName();
    /**
     * Receives every touch event from dispatchTouchEvent and reports back through onRightBack,
     * because onCreate registers this activity as its callback.
     */
    private CGestureDetector mGesture = new CGestureDetector();
    private MessageAdapter mAdapter;  // listview的adapter
    /**
     * This is the same list object the adapter holds, so removing an entry here also removes it
     * from what the adapter shows; the delete popup relies on that.
     */
    private List<ChatStorage.SentenceItem> mSentences;  // 快捷语句列表
    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_message);
        mGesture.addFetureCallBack(this);

        mSentences = ChatStorageWrapper.instance().loadSentences();
        mAdapter = new MessageAdapter(PickMessageActivity.this, mSentences);
        initToolbar();
        // The adapter disables this ListView while the delete popup is open and enables it again
        // on dismiss; until this call mListView is null and its null checks skip both steps.
        mAdapter.setListView(getListView());
        setListAdapter(mAdapter);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The gesture detector sees the event first, but the event is still dispatched normally,
        // so taps and long presses on the rows keep working.
        mGesture.dispOnTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onRightBack() {
        // Ends with RESULT_OK but no data, the same as the left toolbar button, so a caller must
        // look for the pick_message extra rather than trust the result code alone.
        setResult(RESULT_OK);
        finish();
    }

    private void initToolbar() {
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        mRigthTextToolBar.setTitle(R.string.title_activity_sentences);
    }

    public static class ViewHolder {
        public TextView tvHeader;
        public TextView tvMsgTxt;
    }

    public class MessageAdapter extends BaseAdapter {
        private Context mContext;
        private List<ChatStorage.SentenceItem> sentences;
        /**
         * Raw screen coordinates of the last ACTION_DOWN on any row, shared by all rows and read
         * when the popup is placed.
         */
        private int touchX = 0;
        private int touchY = 0;
        /**
         * Set when a popup is shown, so that the following ACTION_UP is consumed; cleared by that
         * UP, by the back key and by delete.
         */
        private boolean isLongClick = false;
        private ListView mListView;
        private LayoutInflater mInflater;

        public MessageAdapter(Context context, List<ChatStorage.SentenceItem> lstSentences) {
            mContext = context;
            sentences = lstSentences;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return sentences.size();
        }

        private void setViewHolder(final int position, final View convertView,
                                   final ViewHolder viewHolder) {
            // Binds one row: each call builds a new PopupWindow and replaces the row's listeners,
            // so a recycled view never keeps an earlier row's item or position.
            final ChatStorage.SentenceItem item = sentences.get(position);
            viewHolder.tvHeader.setVisibility(View.GONE);
            viewHolder.tvMsgTxt.setText(item.getSentence());

            final View contentView = mInflater.inflate( R.layout.layout_delete_popup, null);
            final PopupWindow popupWindow = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Runs on every kind of dismissal, including a touch outside the popup, so the list is
            // enabled again even when delete is not chosen.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (mListView != null) {
                        mListView.setEnabled(true);
                    }
                }
            });
            viewHolder.tvMsgTxt.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean res = false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touchX = (int)event.getRawX();
                            touchY = (int)event.getRawY();
                            break;
                        case MotionEvent.ACTION_UP:
                            // Returning true for the UP that ends a long press keeps the
                            // TextView's own touch handling from treating that lift as a tap.
                            if (isLongClick) {
                                isLongClick = false;
                                res = true;
                            }
                            break;
                    }
                    return res;
                }
            });
            viewHolder.tvMsgTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String msgPicked = item.getSentence();
                    Intent i = new Intent();
                    i.putExtra("pick_message", msgPicked);
                    setResult(RESULT_OK, i);
                    finish();
                }
            });
            viewHolder.tvMsgTxt.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    if (mListView != null) {
                        // Disabled while the popup is open so that rows underneath it cannot be
                        // tapped or long-pressed.
                        mListView.setEnabled(false);
                    }
                    // 如果不设置PopupWindow的背景，则任何地方都无效
                    popupWindow.setBackgroundDrawable(new ColorDrawable(0));
                    // 设置点击其他地方popupWindow会消失
                    popupWindow.setOutsideTouchable(true);
                    // 设置获取焦点，以便接收返回键事件
                    popupWindow.setFocusable(true);

                    // 按返回键时关闭popupWindow
                    popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            boolean res = false;
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                                    && popupWindow.isShowing()) {
                                isLongClick = false;
                                popupWindow.dismiss();
                                res = true;
                            }
                            return res;
                        }
                    });
                    TextView tvDelete = (TextView)popupWindow.getContentView().findViewById(R.id.delete);
                    tvDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatStorageWrapper.instance().removeSentence(item);
                            // Removes by index, using the position captured when the row was
                            // bound; notifyDataSetChanged then rebinds the rows so that later
                            // deletes use the new positions.
                            mSentences.remove(position);
                            MessageAdapter.this.notifyDataSetChanged();
                            popupWindow.dismiss();
                            isLongClick = false;
                        }
                    });
                    popupWindow.update();
                    // Places the popup above and to the left of the finger: x is touchX minus 30
                    // dp, capped at 300 dp, and y is touchY minus 60 dp; if 30, 60 and 300 dp were
                    // 60, 120 and 600 px, a touch at (800, 900) gives (600, 780).
                    popupWindow.showAtLocation(v, Gravity.NO_GRAVITY,
                            Math.min(touchX - (int)CommonMethod.fromDpToPx(30), (int)CommonMethod.fromDpToPx(300)), touchY - (int)CommonMethod.fromDpToPx(60));
                    isLongClick = true;
                    // Clears the pressed highlight that the long press leaves on the text.
                    viewHolder.tvMsgTxt.setPressed(false);
                    return true;
                }
            });
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View v = convertView;
            ViewHolder viewHolder = null;
            if (v == null) {
                viewHolder = new ViewHolder();
                v = mInflater.inflate(R.layout.pick_message_item, null);
                viewHolder.tvHeader = (TextView) v.findViewById(R.id.message_header);
                viewHolder.tvMsgTxt = (TextView) v.findViewById(R.id.message_text);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }
            setViewHolder(position, v, viewHolder);
            return v;
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they shift when a sentence is deleted.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return sentences.get(position);
        }

        public void setListView(ListView listView) {
            mListView = listView;
        }
    }

    @Override
    public void finish() {
        // Every exit passes through here (a pick, the toolbar button or the gesture callback), so
        // each one plays the same slide animation.
        super.finish();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }
}
