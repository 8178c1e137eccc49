/*
 * Runs one chat screen. It loads the conversation's messages through a shared ChatController and
 * keeps them in a HashChatEntryArray, which ChatMessageAdapter shows. It receives the controller's
 * callbacks (new, updated, sent, history, notice and user info) through the ChatControlChannel
 * methods it implements. Outgoing text, voice, image, forwarded and picked-sentence messages are
 * built as ChatEntry objects and passed to chatController.sendMessage; onBeforeSendMessageForUI
 * and onSendMessageResult later match them by sequence id and local id. The input bar switches
 * among keyboard, emotion panel, attachment panel and hold-to-record mode, coordinated by a layout
 * listener that infers keyboard visibility. onCreate must run first, because it attaches this
 * activity to the controller and creates the views, list, handler and recorder that the callbacks
 * use.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.audio.AudioPlayer;
import com.tencent.audio.AudioRecorder;
import com.tencent.multi_image_selector.MultiImageSelectorActivity;
import com.tencent.qhcommlib.os.CpuInfo;
import com.tencent.qhcommlib.os.PackageUtils;
import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.tencent.qhcommlib.ui.BaseActivity;
import com.tencent.qhcommlib.utils.CompareUtils;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.TheApplication;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.controller.ChatControlChannel;
import com.lannozo.superapp4doctor.controller.ChatController;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.GroupMember;
import com.lannozo.superapp4doctor.data.InformEntry;
import com.lannozo.superapp4doctor.data.NoticeItem;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.plugins.TodoPluginManager;
import com.lannozo.superapp4doctor.qav.control.QavsdkControl;
import com.lannozo.superapp4doctor.ui.MedicalRecord.MedicalRecordActivity;
import com.lannozo.superapp4doctor.ui.chatting.adapter.ChatMessageAdapter;
import com.lannozo.superapp4doctor.ui.chatting.adapter.EmotionGridAdapter;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.utils.ChatEntryUtil;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.EmotionManager;
import com.lannozo.superapp4doctor.utils.HashChatEntryArray;
import com.lannozo.superapp4doctor.utils.LocalNotificationManager;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;
import com.lannozo.superapp4doctor.views.CustomEditContentText;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GroupChatActivity extends BaseActivity implements EmotionGridAdapter.SelectEmotionListener
        , ChatControlChannel{

    private static final String TAG = GroupChatActivity.class.getSimpleName();

    /**
     * Passed to every requestAudioFocus and abandonAudioFocus call, so focus taken for a recording
     * is released with the same listener object; focus changes themselves are ignored.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };
    /**
     * True while playback has raised the system screen-off timeout. It pairs each raise with
     * exactly one restore, and onPause restores the timeout if playback is still marked active.
     */
    private boolean mAcquire = false;
    /**
     * Screen-off timeout read from system settings at the end of onCreate, or Integer.MAX_VALUE if
     * it cannot be read; it is written back when playback ends or the activity pauses.
     */
    private int mDefaultDelay = Integer.MAX_VALUE;
    /**
     * Static, so one controller outlives individual activities. onCreate reuses it and re-attaches
     * it to the newest activity and conversation; clearChatController forces the next onCreate to
     * build a new one.
     */
    private static ChatController chatController;

    private AudioManager audioManager;
    private List<Drawable> mDrawableList;
    /**
     * Volume images, with index 0 the quietest; onVolFeedback picks one and caps the index at
     * DRAWABLE_SIZE, which is 6 for these seven entries.
     */
    private int mDrawables[] = { R.drawable.vol_0, R.drawable.vol_1, R.drawable.vol_2, R.drawable.vol_3,
            R.drawable.vol_4, R.drawable.vol_5, R.drawable.vol_6};
    private final int DRAWABLE_SIZE = mDrawables.length - 1;

    /**
     * Request codes matched in onActivityResult: a video chat result may send a text message, and
     * a diagnoses result opens MedicalRecordActivity with the returned archive id.
     */
    private static final int RESQUEST_VIDEO_CHAT = 1001;
    public static final int RESQUEST_ADD_DIAGNOSES_INFO = 1002;

    /**
     * True while the hold-to-record strip replaces the text bar. The more button and the emotion
     * button click the record toggle first, which returns to text mode before their panels open.
     */
    private boolean mShowBtnRcd;
    private Button mRecordPopup;
    private TextView mLayoutRcd;
    private LinearLayout mLayoutChat;

    private RelativeLayout rlRecording;
    private ImageView ivVolume;

    LinearLayout mLLBottomLayout;
    RelativeLayout mRootLayout;

    private boolean showMultiMenu = false;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Button mSendButton;
    private ImageButton mShowMore;
    private ChatMessageAdapter mAdapter;
    private CustomEditContentText mEditTextContent;


    /**
     * Messages of this conversation, created with its id. Every callback adds, replaces or looks
     * up entries here by sequence id and local id, then notifies mAdapter, which was built on this
     * same object.
     */
    private HashChatEntryArray mMessages = null;
    private String mSelfName = "";
    /**
     * Filled lazily with the own avatar path on the first send.
     */
    private String mSelfLogoPath = null;
    private ListView mListView;
    private Activity mInstance = null;
    private long mSelfUin;
    private long mConversationId = 0;
    private int mConversationType = 0;
    private int mGroupType = 0;
    private String mConversationName;
    private long mGroupJoinTime;

    private LinearLayout mEmotionBlock;
    /**
     * Written only by the layout listener in checkKeyboardHeight; switchEmotion and
     * switchMoreLayout read it to decide whether to hide or show the keyboard.
     */
    private boolean isKeyBoardVisible = false;
    /**
     * Set when the emotion panel is requested while the keyboard is up; the layout listener shows
     * the panel only once the keyboard has closed, then clears this flag.
     */
    private boolean showEmotionPan = false;
    /**
     * Message codes sent by the layout listener to mHandler, which makes the matching panel
     * visible.
     */
    private final int MSG_SHOW_EMOTION = 1;
    private final int MSG_SHOW_MULTI_MENU = 2;
    private RelativeLayout mMoreLayout;
    private SimpleDateFormat mDateFormat = null;

    private RadioButton mChoosePhoto;
    private RadioButton mPlayCamera;
    private RadioButton mSentence;
    private RadioButton mVideoChat;

    /**
     * Tracks whether the send button or the more button is showing, so the text watcher swaps them
     * only when the trimmed text changes between empty and non-empty.
     */
    private boolean mShowSendBtn = false;
    private long mUpLastTime = 0;
    private long mDownLastTime = 0;

    /**
     * The first-time key is suffixed with the account id, so the preset sentences are seeded once
     * per account.
     */
    private static final String KEY_FIRST_TIME = "first_time";
    private static final String mSharedPreference = "com.lannozo.superapp4doctor.GroupChatActivity";
    private static final int RESQUEST_GET_METION = 1000;
    /**
     * Set by onConversationLoaded; updateDoctorMsgTime consults the controller only while this is
     * true, so the tips timer runs only for conversations loaded with that flag.
     */
    private boolean tmpConversation = false;

    /**
     * True right after a mention has been inserted; if the next edit deletes one character, the
     * watcher removes everything from the last "@" onward.
     */
    private boolean mJustMentioned = false;
    /**
     * While paused, an added message only sets mHasNewMessage instead of refreshing the adapter;
     * onResume applies the deferred refresh and clears both flags.
     */
    private boolean mPaused = false;
    private boolean mHasNewMessage = false;

    private RelativeLayout rlTopInform;
    private TextView tvInformTitle;
    private TextView tvInformTime;
    private Button btnInformClose;
    private FrescoImageView ivInformUserHead;
    private InformEntry informEntry;
    /**
     * 1800 * 1000 ms, that is 30 minutes, measured from the time of an accepted entry until
     * runShowTips swaps the input bar for the tips bar.
     */
    private long MAX_LASTING_TIME = 1800 * 1000;
    private RelativeLayout rlTips;
    private RelativeLayout rlBottom;
    /**
     * Recording limit in seconds. The countdown starts MAX_RECORD_TIME - COUNT_RECORD_TIME = 50 s
     * after the press and runs COUNT_RECORD_TIME = 10 one-second ticks, so it ends about 60 s
     * after the press.
     */
    private long MAX_RECORD_TIME = 60;
    private long COUNT_RECORD_TIME = 10;
    private long leftRecordTime = 10;

    /**
     * Static, so the emotion tab last chosen (1 for classic, 2 for recent) is checked again when
     * the next chat screen opens.
     */
    private static int LastShowEmotionType = 1;
    CToolBarHelper mRigthButtonToolBar=new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_BUTTON);

    /**
     * Number of rows from the bottom within which the user counts as reading the latest messages.
     * With 50 rows, a last visible position of 46 or more keeps the list pinned to the bottom
     * after an update, while 45 does not.
     */
    private int scrollNumber =4;


    EmotionGridAdapter.SelectEmotionListener mSelectEmotionListener;

    /**
     * Oldest entry reached by pull-to-refresh, kept as a clone. onRefresh loads history before its
     * sequence, and onLocalHistoryConversationLoaded moves it backward and uses it as the anchor
     * for gap detection.
     */
    private ChatEntry mRefreshEndEntry = null;

    // Collects the @-mentions in the text whose nicknames were picked from the member list.
    private void dealAt(String content,ChatEntry entry){
        int i = 0;
        int length = content.length();
        List<ChatEntry.AtUinObject> atUinList = new ArrayList<>();
        while (i < length){
            i = content.indexOf("@",i);
            if (-1 == i){
                break;
            }
            // A nickname ends at the next "@" or space, whichever comes first, or at the end of
            // the text. A lone "@" as the last character ends the scan.
            int start = i + 1;
            if (start >= length) {
                break;
            }
            int nextAt = content.indexOf("@",start);
            int nextSpace = content.indexOf(" ",start);
            int j = -1;
            if(-1 == nextAt && -1 == nextSpace){
                j = -1;
            }else if (-1 == nextAt){
                j = nextSpace;
            }else if (-1 == nextSpace){
                j = nextAt;
            }else {
                if (nextAt < nextSpace) {
                    j = nextAt;
                } else {
                    j = nextSpace;
                }
            }
            String nickname = "";
            if (-1 == j){
                nickname = content.substring(start, length);
                i = length;
            }else{
                nickname = content.substring(start,j);
                i = j;
            }
            Log.d(TAG,"dealAt:"+nickname);
            // Only nicknames recorded by addAt produce mentions; text such as "@someone" that was
            // typed and never picked from the member list stays plain text.
            if (!nickname.equals("")){
                if (mNicknameUin.containsKey(nickname)){
                    Set<Long> lst = mNicknameUin.get(nickname);
                    for (Long uin : lst){
                        // The offset points at the "@" and the length includes it. In "@Ann hi
                        // @Bob", "Ann" gives offset 0 and length 4, and "Bob" gives offset 8 and
                        // length 4, with one object for each uin mapped to that nickname.
                        ChatEntry.AtUinObject at = new ChatEntry.AtUinObject(start - 1,i - start +1,uin);
                        atUinList.add(at);
                    }

                }
            }
        }
        // The entry's mention list is left unset when nothing matched.
        if (!atUinList.isEmpty()){
            entry.setAtUinList(atUinList);
        }
    }

    /**
     * Opens MentionMemberActivity for this group; the chosen uin comes back to onActivityResult
     * under RESQUEST_GET_METION and is inserted by setMention.
     */
    private void skipChooseMention() {
        Intent intent = new Intent();
        intent.setClass(this, MentionMemberActivity.class);
        intent.putExtra("group_id", mConversationId);
        startActivityForResult(intent, RESQUEST_GET_METION);
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
    }

    /**
     * Drops the shared controller, so the next onCreate creates a new one instead of re-attaching
     * the old one.
     */
    public static void clearChatController()
    {
        chatController = null;
    }

    /**
     * Looks up the attachment panel views; init must run after it, because init installs listeners
     * on these fields.
     */
    private void findView() {
        mShowMore = (ImageButton) findViewById(R.id.btn_add_more);
        mChoosePhoto = (RadioButton) findViewById(R.id.attach_photo);
        mPlayCamera = (RadioButton) findViewById(R.id.attach_camera);
        mSentence = (RadioButton) findViewById(R.id.attach_sentence);
        mVideoChat = (RadioButton) findViewById(R.id.attach_vedio);
        mMoreLayout = (RelativeLayout) findViewById(R.id.ll_more_container);
    }

    /**
     * Always the same path, temp_camera.jpg in the app's external pictures directory. Each capture
     * overwrites the previous one, and onActivityResult can rebuild the path without storing it.
     */
    private File getTempCameraFile() throws IOException {
        String mediaStorageDir = "/temp_camera.jpg";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir + mediaStorageDir);
        return image;
    }

    /**
     * Wires the attachment panel buttons. The listeners also read mEmotionBlock and mRecordPopup,
     * which onCreate assigns later; this works because the listeners run only on later clicks.
     */
    private void init(){

        mShowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "Keyboard visual = " + isKeyBoardVisible);

                // If the hold-to-record strip is showing, clicking the record toggle returns to
                // text input before the panel opens.
                if(mShowBtnRcd&&mRecordPopup!=null){
                    mRecordPopup.callOnClick();
                }
                showEmotionPan = false;
                mEmotionBlock.setVisibility(View.GONE);
                // configVideoChat runs each time the panel is toggled, so the video button
                // reflects the group as currently cached.
                configVideoChat();
                switchMoreLayout();
            }
        });

        mPlayCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Stops any active audio/video context before the camera app is launched.
                QavsdkControl qavsdkControl = ((TheApplication) TheApplication.instance()).getQavsdkControl();
                if (qavsdkControl != null && qavsdkControl.hasAVContext())
                {
                    qavsdkControl.stopContext();
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File photoFile = null;
                // Launches only when some activity can handle image capture; the photo is written
                // to the temp camera file and picked up under REQUEST_CODE_PHOTO_CAMERA.
                if (intent.resolveActivity(getPackageManager()) != null)
                {
                    try
                    {
                        photoFile = getTempCameraFile();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    if (photoFile != null)
                    {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        startActivityForResult(intent, Constant.REQUEST_CODE_PHOTO_CAMERA);
                    }
                } else
                {
                    Log.e(TAG, "camera activity is not installed?");
                }
            }
        });

        mSentence.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupChatActivity.this, PickMessageActivity.class);
                startActivityForResult(intent, Constant.REQUEST_CODE_PICK_MESSAGE);

            }
        });

        mChoosePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMutiImageSelector();
            }
        });

        mVideoChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Video chat starts only when the record permission is granted; otherwise a long
                // toast is shown and nothing starts.
                if (PackageUtils.hasRecordPermission(SupperAppDoctorUtils.APPLICATION_CONTEXT)
                        && PackageUtils.hasRecordPermission(SupperAppDoctorUtils.APPLICATION_CONTEXT)) {
                    startVideoChat();
                }
                else
                {
                    Toast.makeText(SupperAppDoctorUtils.APPLICATION_CONTEXT,
                            "请打开允许录音和视频权限，在开启视频聊天", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Shows the video chat button only for a cached group of type 2 that has a member with
     * identity 99, whose uin becomes mCreatorId. It returns early when the plugin manager reports
     * no video chat or the CPU check reports x64, leaving the button's visibility unchanged.
     */
    private void  configVideoChat(){
        if (!TodoPluginManager.getInstance().hasVideoChatFuntion() || CpuInfo.checkIfCPUx64(getApplicationContext())) {
            return;
        }
        Group group = ChatStorageWrapper.instance().getGroupInCache(mConversationId);
        if (group != null && group.getGroupType() == 2)
        {
            if (group.getIconUrl() != null)
            {
                mVideoIconPath = group.getIconUrl();
            }
            mCreatorId = 0;
            // Each member with identity 99 overwrites mCreatorId, so the last one iterated wins; 0
            // means none was found, and the button stays as it was.
            for (GroupMember member : group.getMembers().values())
            {
                if (member.getIdentity() == 99)
                {
                    mCreatorId = member.getUin();
                }
            }
            // Without a group icon URL, the creator's avatar path serves as the video chat icon.
            if (TextUtils.isEmpty(mVideoIconPath))
            {
                mVideoIconPath = User.getLogoUri(mCreatorId).getPath();
            }
            if (mCreatorId != 0 && mVideoChat != null) {
                mVideoChat.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts VideoChatActivity with mCreatorId as the peer; its result may ask this screen to send
     * a text message.
     */
    private void startVideoChat(){
        Intent intent = new Intent(this, VideoChatActivity.class);
        intent.putExtra("group_identifier", mConversationId);
        intent.putExtra("peer_identifier", mCreatorId);
        intent.putExtra("peer_name", mConversationName);
        if (!TextUtils.isEmpty(mVideoIconPath))
        {
            intent.putExtra("peer_icon_name", mVideoIconPath);
        }

        startActivityForResult(intent, RESQUEST_VIDEO_CHAT);
    }

    /**
     * Opens the multi-image picker without a camera tile, limited to Constant.MAX_IMAGE images in
     * selection mode 1; the chosen paths come back in the "select_result" extra.
     */
    private void startMutiImageSelector() {


        boolean showCamera = false;
        int maxNum = Constant.MAX_IMAGE;
        int selectedMode = 1;
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        intent.putExtra("show_camera", showCamera);
        intent.putExtra("max_select_count", maxNum);
        intent.putExtra("select_count_mode", selectedMode);
        startActivityForResult(intent, Constant.REQUEST_CODE_PHOTO_MUTI_SELECTOR);

    }

    /**
     * Order matters here. The controller is attached and asked to load before mMessages and
     * mAdapter exist, so its results must arrive later through onConversationLoaded. The handler,
     * emotion block and recorder callbacks are assigned after listeners that use them, which works
     * only because those listeners fire on later events.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_chat);



        // The first time each account opens a chat, four preset reply sentences are stored, and
        // the flag is then saved with apply().
        SharedPreferences sp = getSharedPreferences(mSharedPreference, Context.MODE_PRIVATE);
        boolean firstTime = sp.getBoolean(KEY_FIRST_TIME + SupperAppDoctorUtils.getAccountId(), true);
        if(firstTime)
        {
            ChatStorageWrapper.instance().add2Sentence("\u4e0d\u5ba2\u6c14\u3002\u5f88\u9ad8\u5174\u4e3a\u60a8\u63d0\u4f9b\u5e2e\u52a9\uff5e \u795d\u60a8\u5065\u5eb7\u5feb\u4e50\u6bcf\u4e00\u5929\uff01");
            ChatStorageWrapper.instance().add2Sentence("\u8c22\u8c22\u60a8\u7684\u9f13\u52b1\uff0c\u6709\u60a8\u7684\u652f\u6301\u6211\u4eec\u66f4\u6709\u52a8\u529b\u3002");
            ChatStorageWrapper.instance().add2Sentence("\u60a8\u597d\uff0c\u6709\u4ec0\u4e48\u9700\u8981\u5e2e\u52a9\u5417\uff1f");
            ChatStorageWrapper.instance().add2Sentence("\u60a8\u597d\uff0c\u7f51\u7edc\u54a8\u8be2\u65e0\u6cd5\u4ee3\u66ff\u9762\u8bca\u3002\u60a8\u7684\u60c5\u51b5\u5efa\u8bae\u95e8\u8bca\u8bca\u65ad\uff0c\u4ee5\u514d\u8bef\u8bca\u3002");
            sp.edit().putBoolean(KEY_FIRST_TIME + SupperAppDoctorUtils.getAccountId(), false).apply();
        }

        mInstance = this;
        mSelectEmotionListener = this;
        mRootLayout = (RelativeLayout) findViewById(R.id.ID_FRAGMENT_MESSAGE);

        Intent intent = getIntent();
        mConversationName = intent.getStringExtra("conversation_name");
        mGroupJoinTime = intent.getLongExtra("group_join_time", 0);
        mConversationId = intent.getLongExtra("conversation_id", 0);
        // The assistant conversation always takes its title from a string resource, overriding any
        // name passed in the intent.
        if (Constant.SUPERAPP_ASSIST_UIN == mConversationId)
        {
            mConversationName = getResources().getString(R.string.assistant_name);
        }
        mConversationType = intent.getIntExtra("conversation_type", 0);
        mGroupType = intent.getIntExtra("group_type", 0);


        initToolBar();

        // Without a name, the title falls back to the id's last nine digits; for example,
        // 12345678901 becomes 345678901.
        if (TextUtils.isEmpty(mConversationName))
            mConversationName = Long.toString(mConversationId % 1000000000);

        if (mConversationName != null)
        {
            setTitleWithMemberSize();
        }
        long readAutoId = intent.getLongExtra("read_auto_id", 0);
        long latestAutoId = intent.getLongExtra("latest_auto_id", 0);
        long readSequenceId = intent.getLongExtra("read_seq_id", 0);
        long latestSequenceId = intent.getLongExtra("latest_seq_id", Long.MAX_VALUE);



        // Minute-precision date text for outgoing entries and for sends confirmed by the server.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        mSendButton = (Button) findViewById(R.id.btn_send);
        mEditTextContent = (CustomEditContentText) findViewById(R.id.edittext_msg_to_send);
        mEditTextContent.addTextChangedListener(textWatcher);
        mListView = (ListView) findViewById(R.id.listview);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mLLBottomLayout = (LinearLayout) findViewById(R.id.rl_bottom);

        // Reuses the static controller if one exists; attachChannel directs its callbacks to this
        // activity and conversation.
        if (chatController == null)
        {
            chatController = new ChatController();
        }
        chatController.attachChannel(this, mConversationId, mConversationType);
        mSelfUin = chatController.getSelfUin();
        User self = chatController.getUserInCache(mSelfUin);
        if (self != null)
        {
            mSelfName = self.getNickname();
        }


        // Asks for the newest 20 entries, starting from Long.MAX_VALUE; they arrive through
        // onConversationLoaded.
        chatController.loadConversation(Long.MAX_VALUE, 0, 20);

        mMessages = new HashChatEntryArray(mConversationId);

        mAdapter = new ChatMessageAdapter(this, mMessages, chatController, mConversationType, mGroupType);
        mAdapter.setListView(mListView);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {


            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // If messages are already shown, local history is loaded backward from
                // mRefreshEndEntry, or from entry 0 before the first refresh. With an empty list,
                // the request goes straight to the server for 20 entries. The matching history
                // callback stops the spinner.
                if (!mMessages.isEmpty()) {

                    long refreshSeq = 0;
                    if(mRefreshEndEntry == null) {
                        refreshSeq = mMessages.get(0).getSequenceId();
                    }else {
                        refreshSeq = mRefreshEndEntry.getSequenceId();
                    }
                    chatController.loadLocalHistoryConversation(refreshSeq,20);

                } else
                {
                    chatController.loadRemoteHistoryConversation(0, 0, 20, false);
                }
            }
        });

        // Tapping or focusing the input hides both panels, leaving only the keyboard.
        mEditTextContent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                mEmotionBlock.setVisibility(View.GONE);
                mMoreLayout.setVisibility(View.GONE);
            }
        });

        mEditTextContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mEmotionBlock.setVisibility(View.GONE);
                    mMoreLayout.setVisibility(View.GONE);
                }
            }
        });


        findView();
        init();

        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

        mShowBtnRcd = false;
        mLayoutChat = (LinearLayout) findViewById(R.id.msg_part);
        mLayoutRcd = (TextView)findViewById(R.id.layout_rcd);
        mLayoutRcd.setBackgroundResource(R.drawable.rcd_voice);

        mRecordPopup = (Button) findViewById(R.id.record_popup);

        mAudioRecorder = new AudioRecorder();

        rlRecording = (RelativeLayout) findViewById(R.id.rl_recording);
        ivVolume = (ImageView) findViewById(R.id.volume_image);

        // Loads every volume drawable once, so volume callbacks only index into the list.
        mDrawableList = new LinkedList<Drawable>();
        for(int id : mDrawables) {
            mDrawableList.add(getResources().getDrawable(id));
        }

        // During playback, the screen-off timeout is raised to Integer.MAX_VALUE and restored to
        // mDefaultDelay when playback ends; mAcquire keeps the two writes paired.
        AudioPlayer.getInstance().setOnAudioListener(new AudioPlayer.OnAudioListerner(){
            @Override
            public void onAudioStart() {
                Log.d("levonli","onAudioStart");
                if(!mAcquire){
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
                    mAcquire = true;
                }
            }

            @Override
            public void onAudioFinish() {
                Log.d("levonli","onAudioFinish");
                if(mAcquire){
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, mDefaultDelay);
                    mAcquire = false;
                }
                // Every playback end refreshes the list rows.
                mAdapter.notifyDataSetChanged();
            }
        });

        mAudioRecorder.setOnAudioRecordListener(new AudioRecorder.OnAudioRecorderListener(){

            @Override
            public void onRecordStart() {
            }

            // Turns a finished recording into an AUDIO entry. The file's bytes are hashed with
            // MD5, the value returned by CommonMethod.saveToFile for the name md5.opus becomes the
            // entry text, and the temp file is renamed to that text under TEMP_STORAGE_PATH. Two
            // identical recordings therefore get the same name.
            @Override
            public void onRecordSuccess() {
                FileLog.logWarn(TAG+"录音成功");
                // The countdown is cancelled first, so it can no longer hide the overlay or
                // release focus after this recording has ended.
                mHandler.removeCallbacks(runRecordTime);
                if(audioManager!=null) {
                    audioManager.abandonAudioFocus(audioFocusChangeListener);
                }
                rlRecording.setVisibility(View.GONE);
                ChatEntry entry = new ChatEntry(0, mSelfName, mDateFormat.format(Calendar.getInstance().getTime()), "", ChatEntry.MessageType.SEND);
                File f = new File(mAudioRecorder.getPath());
                if (f.exists())
                {
                    try
                    {
                        FileInputStream fis = new FileInputStream(f);
                        // The buffer is sized from available() and filled by a single read.
                        byte[] b = new byte[fis.available()];
                        fis.read(b);
                        entry.setMd5(CommonMethod.getMD5(b));
                        entry.setText(CommonMethod.saveToFile(b, entry.getMd5() + ".opus"));
                        FileLog.logWarn("levonlirename to " + entry.getText());
                        f.renameTo(new File(Constant.TEMP_STORAGE_PATH + entry.getText()));
                        Log.d(TAG, entry.getText());
                        fis.close();
                        // Conversation type 1 sends with group id 0, and every other type uses the
                        // conversation id as the group id. The same rule appears in
                        // sendTextMessage, the send button and forwarding.
                        if (mConversationType != 1)
                        {
                            entry.setGroupId(mConversationId);
                        } else
                        {
                            entry.setGroupId(0);
                        }
                        entry.setPayloadType(ChatEntry.PayloadType.AUDIO);
                        entry.setTimestamp(System.currentTimeMillis());
                        entry.setUin(mSelfUin);
                        chatController.sendMessage(entry);
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onRecordFailure() {
                mHandler.removeCallbacks(runRecordTime);
                Toast.makeText(GroupChatActivity.this, "录音失败", Toast.LENGTH_SHORT).show();
                if(audioManager!=null) {
                    audioManager.abandonAudioFocus(audioFocusChangeListener);
                }
                rlRecording.setVisibility(View.GONE);
            }

            // Maps the recorder's volume to a drawable. While vol/7 is below 7 (vol under 49),
            // index 0 is shown; otherwise the index is vol/7 - 5, so 49 gives 2 and 63 gives 4,
            // and from 77 upward the index is capped at 6.
            @Override
            public void onVolFeedback(int vol) {
                if(mDrawableList==null||mDrawableList.isEmpty())
                    return;

                int sel = vol/7;
                if(sel<7){
                    sel = 0;
                }else{
                    sel -= 5;
                }

                if(ivVolume!=null) {
                    ivVolume.setImageDrawable(mDrawableList.get(sel>=DRAWABLE_SIZE?DRAWABLE_SIZE:sel));
                }
            }

            @Override
            public void onRecordForceCancel() {

            }

            @Override
            public void onRecordTimeOutLimit() {

            }

            @Override
            public void onRecordTimeIsShort() {
            }
        });
        // Press to record, release to stop. Returning true consumes the gesture, which is what
        // makes the later ACTION_UP reach this listener.
        mLayoutRcd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN :
                        FileLog.logWarn(TAG+"ontouch action_down");
                        // Transient focus is taken when recording starts; it is released on
                        // release, success, failure, countdown end or pause.
                        audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                        mLayoutRcd.setBackgroundResource(R.drawable.rcd_voice_pressed);

                        File dir  = new File(Constant.TEMP_STORAGE_PATH);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        // Every recording writes to the same temp.opus, which onRecordSuccess
                        // renames away, so the next press writes a fresh file at that path.
                        mAudioRecorder.setPath(Constant.TEMP_STORAGE_PATH+"temp.opus");
                        mAudioRecorder.startRecord();

                        rlRecording.setVisibility(View.VISIBLE);

                        leftRecordTime = COUNT_RECORD_TIME;
                        // Arms the countdown: with the values 60 and 10, runRecordTime first runs
                        // after 50,000 ms, and leftRecordTime starts again at 10.
                        mHandler.postDelayed(runRecordTime,(MAX_RECORD_TIME-COUNT_RECORD_TIME)*1000);
                        break;
                    case MotionEvent.ACTION_UP :
                        FileLog.logWarn(TAG+"ontouch action_up");
                        if(audioManager!=null) {
                            audioManager.abandonAudioFocus(audioFocusChangeListener);
                        }
                        mLayoutRcd.setBackgroundResource(R.drawable.rcd_voice);
                        // Releasing before the limit cancels the pending countdown, so it cannot
                        // hide the overlay of a later recording.
                        mHandler.removeCallbacks(runRecordTime);
                        mAudioRecorder.stopRecord();
                        rlRecording.setVisibility(View.GONE);
                        break;
                }
                return true;
            }
        });

        // Toggles between the text bar and the hold-to-record strip, hiding the keyboard either
        // way. Entering record mode hides the emotion panel and clears the typed text; through the
        // text watcher, that also brings back the more button.
        mRecordPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditTextContent.getWindowToken(),0);
                if(mShowBtnRcd){
                    mShowBtnRcd = false;
                    mLayoutRcd.setVisibility(View.GONE);
                    mLayoutChat.setVisibility(View.VISIBLE);
                    mRecordPopup.setBackgroundResource(R.drawable.selector_btn_voice_popup);

                }else{
                    mShowBtnRcd = true;
                    mEmotionBlock.setVisibility(View.GONE);
                    mLayoutChat.setVisibility(View.GONE);
                    mLayoutRcd.setVisibility(View.VISIBLE);
                    mEditTextContent.setText("");
                    mRecordPopup.setBackgroundResource(R.drawable.selector_btn_chat_popup);
                }
            }
        });

        // The send button gets its listener only once the controller knows the own uin; otherwise
        // onAccountReady installs it later.
        long uin = chatController.getSelfUin();
        if (uin != 0)
        {
            setSendButton(uin);
        }

        // Touching the message list closes both panels and the keyboard. Returning false leaves
        // scrolling and row clicks to the list.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            float x1 = 0, x2 = 0, y1 = 0, y2 = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    x1 = event.getX();
                    y1 = event.getY();

                    mEmotionBlock.setVisibility(View.GONE);
                    mMoreLayout.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    x2 = event.getX();
                    y2 = event.getY();

                    // a horizontal swipe to the right that starts near the left edge goes back
                    if (y1 - y2 > 50) {

                    } else if (y2 - y1 > 50) {

                    } else if (x1 - x2 > 50) {

                    } else if (x2 - x1 > 50) {
                        if (x1 > 100) {

                        } else {
                            onBackPressed();
                        }
                    }

                }

                return false;
            }
        });

        RadioButton ClassicEmotionTab = (RadioButton)findViewById(R.id.classic_emotion);
        RadioButton RecentEmotionTab = (RadioButton)findViewById(R.id.recent_emotion);
        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.emotion_tab);
        // Each tab change replaces the emotion container with a new EmotionFragment of that type
        // (1 classic, 2 recent) and stores the type in LastShowEmotionType.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId)
                {
                    case R.id.recent_emotion:
                        LastShowEmotionType = 2;
                        EmotionFragment emotionFragment = new EmotionFragment();
                        emotionFragment.setEmotionType(2);
                        emotionFragment.setListener(mSelectEmotionListener);
                        getSupportFragmentManager().beginTransaction().replace(R.id.emotion_contain, emotionFragment).commit();
                        break;
                    case R.id.classic_emotion:
                        LastShowEmotionType = 1;
                        EmotionFragment emotionFragment2 = new EmotionFragment();
                        emotionFragment2.setEmotionType(1);
                        emotionFragment2.setListener(mSelectEmotionListener);
                        getSupportFragmentManager().beginTransaction().replace(R.id.emotion_contain, emotionFragment2).commit();
                        break;
                }
            }
        });
        // Checking the remembered tab fires the listener above, which fills the emotion container
        // for the first time.
        if (LastShowEmotionType == 2) {
            RecentEmotionTab.setChecked(true);
        }
        else {
            ClassicEmotionTab.setChecked(true);
        }

        mEmotionBlock = (LinearLayout) findViewById(R.id.emotion_block);

        // Created after the listeners that post to it. A Handler built with no arguments uses the
        // looper of the creating thread, here the main thread. The field is static, so each new
        // instance replaces the handler used by the Runnable fields.
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                switch (msg.what)
                {
                    case MSG_SHOW_EMOTION:
                        mEmotionBlock.setVisibility(View.VISIBLE);
                        break;
                    case MSG_SHOW_MULTI_MENU:
                        mMoreLayout.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        };

        ImageView emotionShow = (ImageView)findViewById(R.id.emotion_show);
        emotionShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                Log.i(TAG, "Keyboard visual = " + isKeyBoardVisible);

                // Opening emotions first leaves record mode and closes the attachment panel, so
                // only one panel is open at a time.
                if(mShowBtnRcd&&mRecordPopup!=null){
                    mRecordPopup.callOnClick();
                }

                showMultiMenu = false;
                mMoreLayout.setVisibility(View.GONE);


                switchEmotion();
            }
        });

        // Keyboard detection is installed on the root layout; switchEmotion and the pending-panel
        // flags depend on it.
        checkKeyboardHeight(mRootLayout);

        // Clears all notification counts when the activity is opened with "open_message_tab" set.
        handleNotificationBar();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("group_name_changed");
        intentFilter.addAction("conversation_removed");
        // Receives renames and conversation removals over LocalBroadcastManager; onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intentFilter);
        // Read at the end of setup, so onAudioFinish and onPause can restore the timeout that was
        // in effect before playback.
        mDefaultDelay =  Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
        Log.d(TAG, "onCreate end");
    }

    /**
     * Counts members of a type-0 conversation whose cached group has type 1. A member counts when
     * its exit time is not after its join time, so one who left and rejoined counts again. Any
     * other case returns 0, which hides the count in the title.
     */
    private int getDiscussSize()
    {
        if (mConversationType == 0)
        {
            Group group = ChatStorageWrapper.instance().getGroupInCache(mConversationId);
            if (group != null && group.getGroupType() == 1)
            {
                int num = 0;
                Collection<GroupMember> groupMembers = group.getMembers().values();
                if (groupMembers != null) {
                    for (GroupMember member : groupMembers) {
                        if (member.getExitTime() <= member.getJoinTime()) {
                            num++;
                        }
                    }
                }
                return num;
            }
        }

        return 0;
    }

    /**
     * The title is the name plus the member count, for example "Team(12)". A count of 10000 or
     * more shows "(...)", and a count of 0 shows the name alone.
     */
    private void setTitleWithMemberSize()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(mConversationName);
        int size = getDiscussSize();
        if (size > 0)
        {
            sb.append("(");
            if (size < 10000)
            {
                sb.append(size);
            }
            else
            {
                sb.append("...");
            }
            sb.append(")");
        }
        setTitleText(sb.toString());
    }

    /**
     * Posted to the main thread, so it can be called from any thread; an empty title is ignored
     * and the old one stays.
     */
    private void setTitleText(final String title){
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if(!TextUtils.isEmpty(title))
                     mRigthButtonToolBar.setTitle(title);
            }
        });
    }

    /**
     * The left button goes back through goBack. The member button is shown only for conversation
     * type 0 and opens DiscussInfoActivity for group types 1 and 2.
     */
    private void initToolBar() {

        mRigthButtonToolBar.setContext(this);

        mRigthButtonToolBar.initViewControl();
        mRigthButtonToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        mRigthButtonToolBar.setTitle(mConversationName);
        mRigthButtonToolBar.setRightButtonResourceId(R.drawable.group_member);
        if(mConversationType == 0){

            mRigthButtonToolBar.setRightButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fills the application-wide uin list from the loaded messages before the info
                    // screen opens.
                    fillUserUin();
                    Intent intent = new Intent(getApplicationContext(), GroupInfoActivity.class);
                    Group group = ChatStorageWrapper.instance().getGroupInCache(mConversationId);
                    // A group not yet in the cache opens GroupInfoActivity.
                    Log.d("group","groupType:"+(group != null ? group.getGroupType() : -1));
                    if(group != null && (group.getGroupType() == 1 || group.getGroupType() == 2))
                    {
                        intent = new Intent(getApplicationContext(), DiscussInfoActivity.class);
                    }
                    intent.putExtra("group_name", mConversationName);
                    intent.putExtra("group_id", mConversationId);
                    startActivity(intent);
                }
            });

        }else{
            mRigthButtonToolBar.setRightButtonVisible(View.GONE);
        }
    }

    /**
     * An encodable emotion is inserted as an image span. The delete emotion sends a DEL key event
     * instead, so it acts like backspace and passes through the text watcher.
     */
    @Override
    public void OnEmotionSelected(String emo)
    {
        String emoStr = EmotionManager.EmoToEncodeString(emo);
        if (emoStr != null)
        {
            insertEmotion(mEditTextContent, emoStr, emo);
        } else if (EmotionManager.IsDelEmo(emo))
        {
            KeyEvent event = new KeyEvent(0,0,KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL,0,0,0,0,KeyEvent.KEYCODE_ENDCALL);
            mEditTextContent.dispatchKeyEvent(event);
        }
    }

    /**
     * Runs on a pool thread; it returns true in every case.
     */
    private boolean sendImageMessage(String strImgPath)
    {
        ChatEntry entry = ChatEntryUtil.newSendImageChatEntry(getApplicationContext(), mSelfUin, mSelfName, mConversationId,
                mConversationType, strImgPath);
        chatController.sendMessage(entry);
        return true;
    }

    /**
     * Copies the paths into a FIFO queue that one pool task drains, so images are sent one after
     * another in selection order; an empty list sends nothing.
     */
    private void sendMutiImages(ArrayList<String> selectedImages)
    {
        if(selectedImages.size() > 0)
        {
            final Queue<String> imageTasks = new ConcurrentLinkedQueue<>();
            imageTasks.addAll(selectedImages);
            AppCore.getThreadPool().execute(new Runnable()
            {
                @Override
                public void run()
                {
                    while (!imageTasks.isEmpty())
                    {
                        String taskFile = imageTasks.poll();
                        sendImageMessage(taskFile);
                    }
                }
            });
        }
    }

    private void sendImage(final String path)
    {
        if (!TextUtils.isEmpty(path))
        {
            AppCore.getThreadPool().execute(new Runnable()
            {
                @Override
                public void run()
                {
                    sendImageMessage(path);
                }
            });
        }
    }

    /**
     * Routes each returned result by request code. Most branches act only on RESULT_OK; the
     * forward branch shows a failure toast when no data came back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == Constant.REQUEST_CODE_PHOTO_MUTI_SELECTOR)
        {
            if (resultCode == RESULT_OK)
            {
                if (data != null)
                {
                    ArrayList<String> selectPaths = data.getStringArrayListExtra("select_result");
                    sendMutiImages(selectPaths);
                }
            }

        } else if (Constant.REQUEST_CODE_PHOTO_SELECTOR == requestCode && data != null)
        {
            if (RESULT_OK == resultCode)
            {
                // Resolves the gallery URI to a file path through the DATA column before sending.
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                sendImage(picturePath);
            }
        } else if (Constant.REQUEST_CODE_PHOTO_CAMERA == requestCode)
        {
            if (RESULT_OK == resultCode)
            {
                File photoFile = null;
                try
                {
                    photoFile = getTempCameraFile();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
                // The photo is read back from the same fixed temp path it was written to.
                sendImage(photoFile.getAbsolutePath());
            }
        } else if (Constant.REQUEST_CODE_PICK_MESSAGE == requestCode && resultCode == RESULT_OK)
        {
            if (null != data)
            {
                // The picked sentence replaces the input text rather than being sent, and the
                // attachment panel closes.
                String msg = data.getStringExtra("pick_message");
                mEditTextContent.setText(msg);
            }
            mMoreLayout.setVisibility(View.GONE);
            mShowMore.setBackgroundResource(R.drawable.selector_btn_chat_bottom_up);
        } else if (RESQUEST_GET_METION == requestCode && resultCode == RESULT_OK)
        {
            if (null != data)
            {
                // A missing extra yields 0. After the insertion, a task posted with a 50 ms delay
                // focuses the input and shows the keyboard.
                long userId = data.getLongExtra("mention_id", 0);
                setMention(userId);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mEditTextContent.requestFocus()) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mEditTextContent, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }, 50);
            }
        } else if (RESQUEST_VIDEO_CHAT == requestCode && resultCode == RESULT_OK)
        {
            if (data != null)
            {
                // Video chat may return a text to send; it goes out as a plain TEXT entry without
                // mentions.
                boolean isSend = data.getBooleanExtra("need_send_msg", false);
                String msg = data.getStringExtra("msg_content");
                if (isSend && !TextUtils.isEmpty(msg))
                {
                    sendTextMessage(msg);
                }
            }
        }
        else if (RESQUEST_ADD_DIAGNOSES_INFO == requestCode && resultCode == RESULT_OK)
        {

            // Opens the medical record for the archive id returned by the diagnoses screen.
            long lArchiveID = data.getLongExtra("archive_id",0L);
            Intent intent = new Intent(this, MedicalRecordActivity.class);
            intent.putExtra("archive_id",lArchiveID);
            startActivity(intent);
        }


        else if (requestCode == Constant.REQUEST_CODE_FORWARD_MESSAGE && resultCode == RESULT_OK)
        {
            if (data != null)
            {
                Bundle bundle = data.getBundleExtra("BUNDLE");
                if (bundle != null)
                {
                    // The forwarded message is the adapter row at INDEX. A clone is marked SEND,
                    // addressed to the chosen conversation (group id 0 when that conversation has
                    // type 1), and passed to the static forwardMessage.
                    int position = bundle.getInt("INDEX");
                    ChatEntry ce = (ChatEntry) mAdapter.getItem(position);
                    try
                    {
                        long conversation_id = data.getLongExtra("conversation_id", 0);
                        int conversation_type = data.getIntExtra("conversation_type", 0);
                        int group_type = data.getIntExtra("group_type", 0);
                        ChatEntry newce = (ChatEntry) ce.clone();
                        newce.setMessageType(ChatEntry.MessageType.SEND);
                        if (conversation_type != 1)
                        {
                            newce.setGroupId(conversation_id);
                        } else
                        {
                            newce.setGroupId(0);
                        }
                        ChatController.forwardMessage(conversation_id, conversation_type, newce);
                    }
                    catch (CloneNotSupportedException e)
                    {
                        Log.e(TAG, e.toString());
                    }
                }
            } else
            {
                Toast.makeText(this, getResources().getString(R.string.forward_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends plain text without mention handling, using the same group id rule as the send button.
     */
    private void sendTextMessage(String msg)
    {
        ChatEntry entry = new ChatEntry(0, mSelfName, mDateFormat.format(Calendar.getInstance().getTime()), msg, ChatEntry.MessageType.SEND);
        if (mConversationType != 1) {
           entry.setGroupId(mConversationId);
        } else {
            entry.setGroupId(0);
        }
        entry.setPayloadType(ChatEntry.PayloadType.TEXT);
        entry.setTimestamp(System.currentTimeMillis());
        entry.setUin(mSelfUin);
        chatController.sendMessage(entry);
    }

    /**
     * Appends the nickname and a space at the cursor on the main thread, then sets mJustMentioned,
     * so a single backspace next removes the whole mention. The "@" before it is the one typed to
     * open the picker.
     */
    private void setMentionName(final String nickName)
    {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                sb.append(nickName).append(" ");
                CommonMethod.append2Cursor(mEditTextContent, sb.toString());
                if (!TextUtils.isEmpty(nickName)) {
                    mJustMentioned = true;
                }
            }
        });
    }

    /**
     * Records a nickname-to-uin mapping for dealAt. A nickname shared by several picked members
     * maps to all their uins, so each of them is mentioned; the map is cleared after every send.
     */
    void addAt(String nickname, long uin)
    {
        if (mNicknameUin.containsKey(nickname)) {
            Set<Long> lst = mNicknameUin.get(nickname);
            lst.add(uin);
        } else {
            Set<Long> lst = new HashSet<>();
            lst.add(uin);
            mNicknameUin.put(nickname, lst);
        }
    }

    // Prefers the member's group nickname, then the user nickname, then the plain uin.
    void setMention(long userId)
    {
        Group group = ChatStorageWrapper.instance().getGroupInCache(mConversationId);
        if (group != null)
        {
            GroupMember groupMember = group.getSpecificMember(userId);
            if (groupMember != null)
            {
                String groupNickName = groupMember.getNickName();
                if (!TextUtils.isEmpty(groupNickName))
                {
                    setMentionName(groupNickName);
                    addAt(groupNickName, userId);
                    return;
                }
            }
        }
        User user = ChatStorageWrapper.instance().getUserInCache(userId);
        String userNickName = "";
        if (user != null)
        {
            userNickName = user.getNickname();
        }
        if (TextUtils.isEmpty(userNickName))
        {
            userNickName = "" + userId;
        }
        setMentionName(userNickName);
        addAt(userNickName, userId);
    }

    /**
     * The encoded string replaces the current selection, and a 25 dp square image span covers
     * exactly its characters; for example, a 6-character code inserted at cursor 3 spans 3 to 9.
     * The emotion also joins the recent list, which is saved at once.
     */
    private void insertEmotion(EditText editor, String emoStr, String emo)
    {
        Bitmap bitmap = EmotionManager.getCacheEmotionImage(emo);
        Drawable drawable = new BitmapDrawable(bitmap);
        int size = CommonMethod.dip2px(mInstance, 25.0F);
        drawable.setBounds(0, 0, size, size);
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        int start = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        Editable message = editor.getEditableText();
        message.replace(start, end, emoStr);
        message.setSpan(span, start, start + emoStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        EmotionManager.AddRecentEmotion(emo);
        EmotionManager.save(this);
    }

    /**
     * Static; assigned in onCreate and used by the Runnable fields below, the record countdown and
     * onActivityResult.
     */
    private static Handler mHandler;

    /**
     * Hides the top notice and deletes it through the controller unless it is a NEW_MAN_TASK
     * notice; onReceiveNotice schedules it for the notice's end time.
     */
    Runnable runHideInform = new Runnable() {
        @Override
        public void run() {
            if (rlTopInform != null)
            {
                rlTopInform.setVisibility(View.GONE);
                if (informEntry != null && !informEntry.getInformType().equals(InformEntry.InformType.NEW_MAN_TASK))
                {
                    chatController.deleteNotice(informEntry.getRecID());
                }
            }
        }
    };

    /**
     * Shows the top notice only for ARTICLE notices, with the author's avatar, a formatted title
     * and the time; any other type hides it.
     */
    Runnable runUpdateInform = new Runnable() {
        @Override
        public void run() {
            if (informEntry != null && rlTopInform != null)
            {
                if (informEntry.getInformType().equals(InformEntry.InformType.ARTICLE))
                {
                    rlTopInform.setVisibility(View.VISIBLE);
                    if (ivInformUserHead != null)
                        ivInformUserHead.setImageURI(User.getLogoUri(informEntry.getUin()));
                    String formatTitle = String.format(getResources().getString(R.string.format_inform_article), informEntry.getUserName(),
                            informEntry.getTitle());
                    tvInformTitle.setText(formatTitle);
                    tvInformTime.setText(informEntry.getTime());
                }

                else
                {
                    rlTopInform.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * runShowTips and runHideTips swap the bottom input bar and the tips bar; both do nothing
     * while either view is null.
     */
    Runnable runShowTips = new Runnable() {
        @Override
        public void run() {
            if (rlBottom != null && rlTips != null)
            {
                rlBottom.setVisibility(View.GONE);
                rlTips.setVisibility(View.VISIBLE);
            }
        }
    };

    Runnable runHideTips = new Runnable() {
        @Override
        public void run() {
            if (rlBottom != null && rlTips != null)
            {
                rlBottom.setVisibility(View.VISIBLE);
                rlTips.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Countdown tick. While leftRecordTime is above 0, it decrements and reschedules itself every
     * second; at 0 it releases audio focus, hides the overlay and stops rescheduling. Started 50 s
     * after the press, it reaches 0 after ten more ticks.
     */
    Runnable runRecordTime = new Runnable() {
        @Override
        public void run() {
            if(0 == leftRecordTime){
                if(audioManager!=null) {
                    audioManager.abandonAudioFocus(audioFocusChangeListener);
                }
                if(rlRecording!=null) rlRecording.setVisibility(View.GONE);
                mHandler.removeCallbacks(this);
            }else{
                if (COUNT_RECORD_TIME >= leftRecordTime && leftRecordTime >= 1) {
                }
                --leftRecordTime;
                mHandler.postDelayed(this,1000);
            }

        }
    };

    private AudioRecorder mAudioRecorder;

    /**
     * Nicknames picked for mentions in the current draft, each mapped to its uins; dealAt reads
     * the map, and it is cleared after each send.
     */
    private Map<String,Set<Long>> mNicknameUin = new HashMap<>();
    private TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            Log.d(TAG, "beforeTextChanged");

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Any edit closes the attachment panel and resets the more button's image.
            Log.d(TAG, "onTextChanged");
            mMoreLayout.setVisibility(View.GONE);
            mShowMore.setBackgroundResource(R.drawable.selector_btn_chat_bottom_up);

            if (mEditTextContent != null && mSendButton != null && mShowMore != null)
            {
                // Text of only whitespace counts as empty, so the more button stays.
                String str = mEditTextContent.getText().toString().trim();
                if (str.length() <= 0)
                {
                    if (mShowSendBtn)
                    {
                        mSendButton.setVisibility(View.GONE);
                        mShowMore.setVisibility(View.VISIBLE);
                        mShowSendBtn = false;
                    }
                } else
                {
                    if (!mShowSendBtn)
                    {
                        mSendButton.setVisibility(View.VISIBLE);
                        mShowMore.setVisibility(View.GONE);
                        mShowSendBtn = true;
                    }
                }
            }

            // If one character is deleted right after a mention, everything from the last "@" to
            // the end is removed; "hi @Ann " with one backspace becomes "hi ". That delete
            // re-enters this watcher, which then clears mJustMentioned.
            if(count == 0 && before == 1){
                if(mJustMentioned) {
                    int index = mEditTextContent.getText().toString().lastIndexOf("@");
                    if (index != -1){
                        mEditTextContent.getText().delete(index, mEditTextContent.getText().length());
                    }
                }
            }else if(mConversationType == 0 && (s.subSequence(start, start+count).toString().equals("@")) ) {
                // In conversation type 0, inserting exactly "@" opens the member picker; pasted
                // text that merely contains "@" does not.
                skipChooseMention();
            }

            // Every edit clears the flag, so only the edit directly after a mention gets the
            // whole-mention delete.
            mJustMentioned = false;

        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d(TAG, "afterTextChanged");
        }
    };

    public long getConversationId()
    {
        return mConversationId;
    }

    /**
     * Unlike setMention, this adds the "@" itself before the name, then records the name for
     * dealAt.
     */
    public void onMentionSelected(String name, long uin)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("@").append(name).append(" ");
        CommonMethod.append2Cursor(mEditTextContent, sb.toString());

        mJustMentioned = true;
        addAt(name,uin);
    }

    /**
     * Replaces the application's mUserUins with the uin of every loaded message, duplicates
     * included, creating the list on first use.
     */
    private void fillUserUin(){
        TheApplication app = (TheApplication)this.getApplication();
        if (null == app.mUserUins)
        {
            app.mUserUins = new ArrayList<Long>();
        } else
        {
            app.mUserUins.clear();
        }
        if (mMessages != null)
        {
            for (ChatEntry e : mMessages)
            {
                app.mUserUins.add(e.getUin());
            }
        }
    }

    // Treats the value as seconds when scaling it to milliseconds still gives a plausible time.
    private long getTimeMillis(long time)
    {
        long bigTime = time * 1000;
        long curTime = System.currentTimeMillis();
        // With the clock at C ms, a value near C/1000 scales to about C, gives a ratio near 1 and
        // is treated as seconds; a value near C gives a ratio near 1000 and is kept as
        // milliseconds; 0 returns 0.
        return (bigTime/curTime) <= 2? bigTime:time;
    }

    /**
     * False for a null entry or when tmpConversation is false; otherwise the controller decides
     * whether the entry's time is accepted.
     */
    private boolean updateDoctorMsgTime(ChatEntry chatEntry)
    {
        if (chatEntry == null)
        {
            return false;

        } else if (tmpConversation)
        {
            return chatController.tryUpdateDoctorMsgTime(chatEntry);
        }

        return false;
    }

    /**
     * When the controller accepts the entry's time, the tips timer is rescheduled. An entry 10
     * minutes old hides the tips now and shows them after 1,800,000 - 600,000 = 1,200,000 ms; one
     * 30 minutes or older shows them at once. Math.abs treats a future time like a past one.
     */
    private void updateShowTipsTime(ChatEntry chatEntry)
    {
        if (updateDoctorMsgTime(chatEntry))
        {
            mHandler.removeCallbacks(runShowTips);

            long lCurTime = System.currentTimeMillis();
            long lastTime = Math.abs(lCurTime - getTimeMillis(chatEntry.getTimestamp()));

            if (lastTime >= MAX_LASTING_TIME)
            {
                mHandler.post(runShowTips);
            } else
            {
                mHandler.post(runHideTips);
                mHandler.postDelayed(runShowTips, MAX_LASTING_TIME - lastTime);
            }
        }
    }

    private void handleNotificationBar()
    {
        Intent intent = getIntent();
        boolean bNotification = intent.getBooleanExtra("open_message_tab", false);
        if (bNotification)
        {
            LocalNotificationManager.getInstance().removeAllNotificationCount();
        }
    }

    /**
     * Change notifications other than group join and exit are left out of the list. The entry
     * found by findSuitablePrePosition, or entry 0 when none is found, is marked with
     * setHasIgnoreMsg. Every other payload type is kept.
     */
    private boolean msgNeedIgnore(ChatEntry chatEntry) {
        boolean bNeedIgnore = false;
        if (chatEntry != null) {
            ChatEntry.PayloadType payloadType = chatEntry.getPayloadType();
            if (payloadType.equals(ChatEntry.PayloadType.CHANGE_NOTIFY)) {
                if (chatEntry.getNotifyObject() == null || (!chatEntry.getNotifyObject().isJoinGroupNotify() && !chatEntry.getNotifyObject().isGroupNotifyExit())) {
                    bNeedIgnore = true;
                    if (mMessages != null) {
                        int iPre = mMessages.findSuitablePrePosition(chatEntry.getSequenceId(), chatEntry.getLocalId());
                        if (iPre != -1) {
                            mMessages.get(iPre).setHasIgnoreMsg(true);
                        } else if (mMessages.size() > 0) {
                            mMessages.get(0).setHasIgnoreMsg(true);
                        }
                    }
                }
            }
        }

        return bNeedIgnore;
    }

    /**
     * Reports the entry's sequence id and auto id to the controller as the last-read position.
     */
    private void updateLastRead(ChatEntry chatEntry) {
        chatController.updateLastReadSequence(chatEntry.getSequenceId(), chatEntry.getAutoID());
    }

    /**
     * Also records uin as mSelfUin; calling it again replaces the listener.
     */
    private void setSendButton(final long uin) {
        mSelfUin = uin;
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or whitespace-only input sends nothing and keeps the text.
                String contentString = mEditTextContent.getText().toString().trim();
                if (contentString.length() > 0)
                {
                    if (mSelfLogoPath == null)
                    {
                        mSelfLogoPath = User.getLogoPath(uin);
                    }
                    Log.d(TAG, "getSelfLogoPath " + (mSelfLogoPath == null ? "null" : mSelfLogoPath));

                    ChatEntry entry = new ChatEntry(0, mSelfName, mDateFormat.format(Calendar.getInstance().getTime()), contentString, ChatEntry.MessageType.SEND);
                    if (mConversationType != 1)
                    {
                        entry.setGroupId(mConversationId);
                    } else
                    {
                        entry.setGroupId(0);
                    }
                    entry.setPayloadType(ChatEntry.PayloadType.TEXT);
                    entry.setTimestamp(System.currentTimeMillis());
                    entry.setUin(uin);
                    // dealAt runs before sendMessage, so the mention list travels with the entry;
                    // the draft text and the nickname map are then cleared together.
                    dealAt(contentString,entry);
                    chatController.sendMessage(entry);
                    Log.d(TAG, "mMessages.add onSend");
                    mEditTextContent.setText("");
                    mNicknameUin.clear();
                }
            }
        });

    }

    /**
     * Initial load. tmpConversation is set first because updateShowTipsTime reads it. Every entry,
     * ignored or not, feeds the tips timer and is passed to setFirstGapStart in list order. Entry
     * 0 sets the last-read position, and the list scrolls to the bottom.
     */
    @Override
    public void onConversationLoaded(List<ChatEntry> chatEntryList, boolean tempConversation)
    {
        this.tmpConversation = tempConversation;
        if (chatEntryList != null)
        {
            for (int i = 0; i < chatEntryList.size(); i++)
            {
                ChatEntry chatEntry = chatEntryList.get(i);
                updateShowTipsTime(chatEntry);

                if(!msgNeedIgnore(chatEntry))
                    mMessages.add(chatEntry);
                chatController.setFirstGapStart(chatEntry.getSequenceId());
            }
        }
        if (chatEntryList != null && !chatEntryList.isEmpty()) {
            updateLastRead(chatEntryList.get(0));
        }

        mAdapter.notifyDataSetChanged();
        mListView.setSelection(mListView.getCount() - 1);

    }

    // Adds locally stored history; on a sequence gap the missing range is requested from the server.
    @Override
    public void onLocalHistoryConversationLoaded(List<ChatEntry> chatEntryList)
    {
        long lReqStart = 0;
        long lReqEnd = 0;
        boolean bChanged = false;
        // The anchor is entry 0 when its sequence is nonzero and not after mRefreshEndEntry's, and
        // mRefreshEndEntry then becomes its clone; otherwise mRefreshEndEntry stays the anchor.
        // Before the first refresh, entry 0 is the anchor and is cloned into mRefreshEndEntry.
        ChatEntry lastChatEntry = mMessages.get(0);
        if (lastChatEntry != null)
        {
            if (mRefreshEndEntry != null)
            {
                if (lastChatEntry.getSequenceId() <= mRefreshEndEntry.getSequenceId() && lastChatEntry.getSequenceId() != 0)
                {
                    try
                    {
                        mRefreshEndEntry = (ChatEntry) lastChatEntry.clone();
                    } catch (CloneNotSupportedException e)
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    lastChatEntry = mRefreshEndEntry;
                }
            } else
            {
                try
                {
                    mRefreshEndEntry = (ChatEntry) lastChatEntry.clone();
                } catch (CloneNotSupportedException e)
                {
                    e.printStackTrace();
                }
            }
            // The expected sequence of the next older message is the anchor's previous sequence
            // id, or the anchor's own sequence when that is 0; for example, anchor 100 with
            // previous 99 expects 99.
            if (lastChatEntry.getPreviousSeqId() != 0)
            {
                lReqEnd = lastChatEntry.getPreviousSeqId();
            } else
            {
                lReqEnd = lastChatEntry.getSequenceId();
            }
        }
        // An anchor still at Long.MAX_VALUE is reset to 0 once local history arrives.
        if (lastChatEntry.getSequenceId() == Long.MAX_VALUE && chatEntryList != null && chatEntryList.size() > 0)
        {
            lastChatEntry.setSequenceId(0);
        }

        boolean loadedRemote = false;
        int iAddCount = 0;
        if (chatEntryList != null && chatEntryList.size() != 0)
        {
            for (int i = 0; i < chatEntryList.size(); i++)
            {
                ChatEntry chatEntry = chatEntryList.get(i);
                // Own sent entries without a previous sequence are added without the chain check.
                if (chatEntry.getMessageType() == ChatEntry.MessageType.SEND && chatEntry.getPreviousSeqId() == 0)
                {
                    Log.d(TAG, "mMessages.add onRefresh");
                    if (!msgNeedIgnore(chatEntry))
                    {
                        mMessages.add(chatEntry);
                        iAddCount++;
                        bChanged = true;
                    }
                } else
                {
                    // Chain break: with 97 expected and 95 arriving, sequences 95 to 97 are
                    // requested from the server, 95 becomes the refresh end, and the loop stops,
                    // leaving the rest for the remote result. A start not below the end, such as
                    // 120 against 97, is replaced by 0.
                    if (chatEntry.getSequenceId() != lReqEnd)
                    {
                        lReqStart = chatEntry.getSequenceId();
                        try
                        {
                            mRefreshEndEntry = (ChatEntry) chatEntry.clone();
                        } catch (CloneNotSupportedException e)
                        {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "onRefresh: mMessages need reqeust gap:" + lReqStart + "-" + lReqEnd);
                        if (lReqStart >= lReqEnd)
                        {
                            lReqStart = 0;
                        }
                        chatController.loadRemoteHistoryConversation(lReqStart, lReqEnd, 20, true);
                        loadedRemote = true;
                        break;
                    }
                    // The chain continues: an entry 97 whose previous is 96 is added, becomes the
                    // refresh end, and 96 becomes the next expected sequence.
                    if (chatEntry.getPreviousSeqId() != 0)
                    {
                        lReqEnd = chatEntry.getPreviousSeqId();
                    } else
                    {
                        lReqEnd = chatEntry.getSequenceId();
                    }
                    try
                    {
                        mRefreshEndEntry = (ChatEntry) chatEntry.clone();
                    } catch (CloneNotSupportedException e)
                    {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "mMessages.add onRefresh");
                    if (!msgNeedIgnore(chatEntry))
                    {
                        mMessages.add(chatEntry);
                        iAddCount++;
                        bChanged = true;
                    }
                }
            }
        } else
        {
            // With no local history, the server is asked for 20 entries ending at the expected
            // sequence, with start 0.
            chatController.loadRemoteHistoryConversation(lReqStart, lReqEnd, 20, true);
            loadedRemote = true;
        }

        if (bChanged)
        {
            mAdapter.notifyDataSetChanged();
            // Selects row iAddCount - 1; after five additions that is row 4.
            mListView.setSelection(iAddCount - 1);
        }
        // The spinner keeps running while a remote request is pending;
        // onRemoteHistoryConversationLoaded stops it.
        if (!loadedRemote && mSwipeRefreshLayout.isRefreshing())
        {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }


    /**
     * The near-bottom test runs before anything is added. Reloaded entries missing from the list
     * are merged first, then the new entry is cloned and added unless it is ignored. While paused,
     * only mHasNewMessage is set, and the refresh waits for onResume.
     */
    @Override
    public void onNewMessageReceivedForUI(long conversationId, ChatEntry chatEntry, List<ChatEntry> reloadedEntry)
    {
        Log.d(TAG, "onNewMessageReceived");
        if (conversationId == mConversationId)
        {
            if (mMessages != null)
            {

                boolean scroll = false;
                if (mListView.getLastVisiblePosition() >= mListView.getCount() - scrollNumber) {
                    scroll = true;
                }
                reReadDatabase(chatEntry, reloadedEntry);

                if (msgNeedIgnore(chatEntry)) return;

                ChatEntry tmp = null;
                try
                {
                    tmp = (ChatEntry) chatEntry.clone();
                } catch (CloneNotSupportedException e)
                {
                    e.printStackTrace();
                }
                if (tmp == null)
                    return;

                // The tips timer follows incoming messages only in conversation type 1.
                if (mConversationType == 1)
                {
                    updateShowTipsTime(tmp);
                }

                if (mMessages.add(tmp))
                {
                    if (mPaused)
                    {
                        mHasNewMessage = true;
                    }
                    else
                        mAdapter.notifyDataSetChanged();
                }
                if(scroll)
                      mListView.setSelection(mListView.getCount() - 1);
            }
            Log.d(TAG, "onNewMessageReceived end");
        }
    }

    /**
     * Applies an updated entry as a clone through dealMsgHistory. A received entry that is not
     * already listed makes dealMsgHistory return false, and it is not added here.
     */
    @Override
    public void onUpdateChatEntry(long conversationId, ChatEntry updateEntry)
    {
        if (conversationId == mConversationId)
        {
            ChatEntry tmp = null;
            try
            {
                tmp = (ChatEntry) updateEntry.clone();
            } catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
                return;
            }

            boolean scroll = false;
            if (mListView != null && mListView.getLastVisiblePosition() >= mListView.getCount() - scrollNumber) {
                scroll = true;
            }

            dealMsgHistory(tmp);
            if(mAdapter !=null)
                mAdapter.notifyDataSetChanged();
            if(scroll) mListView.setSelection(mListView.getCount() - 1);
        }
    }

    /**
     * In conversation type 1, callbacks for other conversations are ignored; otherwise the entry
     * is looked up by sequence id and local id alone. A non-empty file path becomes the entry's
     * text.
     */
    @Override
    public void onGetFile(long conversationId, long lSeqID, long lLocalID, String strFile)
    {
        if (mConversationType == 1 && (conversationId != mConversationId))
        {
            return;
        }

        if (mMessages != null)
        {
            ChatEntry chatEntry = mMessages.getObjectByLocalId(lSeqID, lLocalID);
            if (chatEntry != null)
            {
                if (strFile != null && !strFile.equals(""))
                {
                    chatEntry.setText(strFile);
                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The spinner stops before any check, so an empty or foreign result still ends the refresh.
     * Only a non-empty batch whose first entry carries this group id goes on.
     */
    @Override
    public void onRemoteHistoryConversationLoaded(long conversationId, List<ChatEntry> chatEntry) {
        Log.d(TAG, "onRemoteHistoryConversationLoaded");

        if(mSwipeRefreshLayout.isRefreshing())
            mSwipeRefreshLayout.setRefreshing(false);

        if (chatEntry == null || mConversationId != conversationId)
            return;
        if (chatEntry.size() == 0 || chatEntry.get(0).getGroupId() != mConversationId)
            return;

        if (mMessages == null)
            return;

        // The first and last sequence of the batch bound which pending entries are purged.
        long lFirstSeq = chatEntry.get(0).getSequenceId();
        long lLastSeq = chatEntry.get(chatEntry.size() - 1).getSequenceId();

        List<ChatEntry> listRemove = new ArrayList<>();
        // Listed entries with a sequence in [first, last), a nonzero local id and operation result
        // 2 are removed. They are collected first and removed in a second pass, so mMessages is
        // not changed while its iterator is open.
        for (Iterator<ChatEntry> it = mMessages.iterator(); it.hasNext(); ) {
            ChatEntry cur = it.next();
            if (cur.getSequenceId() >= lFirstSeq && cur.getSequenceId() < lLastSeq
                    && cur.getLocalId() != 0 && cur.getOperationResult() == 2) {
                listRemove.add(cur);
            }
        }
        for (Iterator<ChatEntry> it = listRemove.iterator(); it.hasNext(); ) {
            ChatEntry cr = it.next();
            mMessages.remove(cr);
        }

        boolean scroll = false;

        if (mListView != null && mListView.getLastVisiblePosition() >= mListView.getCount() - scrollNumber) {
            scroll = true;
        }
        for (Iterator<ChatEntry> it = chatEntry.iterator(); it.hasNext(); ) {
            ChatEntry e = it.next();
            if (msgNeedIgnore(e)) continue;

            ChatEntry tmp = null;
            try {
                tmp = (ChatEntry) e.clone();
            } catch (CloneNotSupportedException e1) {
                e1.printStackTrace();
                continue;
            }

            if (mConversationType == 1) {
                updateShowTipsTime(tmp);
            }

            // dealMsgHistory returns false only for received entries it did not place; those are
            // added here, so every non-ignored entry of the batch ends up in the list.
            if (!dealMsgHistory(tmp)) {
                mMessages.add(tmp);
            }
        }
        Log.d(TAG, "mMessages.add onHistoryMessageReceived");
        mAdapter.notifyDataSetChanged();
        if(scroll) {
            mListView.setSelection(mListView.getCount() - 1);
        }
    }

    /**
     * Merges one entry. A listed entry with the same sequence id and local id is replaced through
     * add. Otherwise, a SEND entry replaces a listed one with the same sequence and text, taking
     * over its visible and ignore flags, or is added when none matches. Returns false only for a
     * non-SEND entry with no match, leaving it to the caller.
     */
    private boolean dealMsgHistory(ChatEntry tmp) {
        ChatEntry myEntry;
        boolean myUpdate = false;
        Log.d(TAG, "chat_gap history text:" + tmp.getText());

        if ((myEntry = mMessages.getObjectByLocalId(tmp.getSequenceId(), tmp.getLocalId())) != null) {
            mMessages.add(tmp);
            myUpdate = true;
            Log.d(TAG, "history update");
        } else {
            if (tmp.getMessageType().equals(ChatEntry.MessageType.SEND)) {
                if ((myEntry = mMessages.getObjectByText(tmp.getSequenceId(), tmp.getText())) != null) {
                    tmp.setVisible(myEntry.getVisible());
                    tmp.setHasIgnoreMsg(myEntry.getHasIgnoreMsg());
                    mMessages.updateMsgEntryByOldLocalId(tmp, myEntry.getSequenceId(), myEntry.getLocalId());
                    Log.d(TAG, "chat_gap history remove");
                    myUpdate = true;
                }
                else {
                    Log.d(TAG, "chat_gap history add");
                    mMessages.add(tmp);
                    myUpdate = true;
                }

            } else {
                Log.d(TAG, "chat_gap history false");
            }
        }

        return myUpdate;
    }



    /**
     * Confirms a pending send found by its old sequence id and local id. On result 0, the server
     * time (in seconds, as the * 1000 formatting shows) is stamped, and a clone with the server
     * sequence, local id 0, previous sequence lLastSeqID and result 0 replaces the pending entry.
     * Any other result sets operation result 1 on the pending entry.
     */
    @Override
    public void onSendMessageResult(int nResult, long lConversationId, long lRecID, long lSeqID, long lLastSeqID, long lAutoID, long lTime, long lOldSeqID, long OldLocalID)
    {
        Log.d(TAG, "onSendMessageResult, recid: " + lRecID + ",secid: " + lSeqID + ",nResult:" + nResult +
                ",lOldSeqID:" + lOldSeqID + ",lOldLocalID:" + OldLocalID);
        if (lConversationId != mConversationId)
        {
            return;
        }

        if (mMessages == null)
            return;

        ChatEntry chatEntry = mMessages.getObjectByLocalId(lOldSeqID, OldLocalID);
        if(chatEntry != null)
        {
            boolean scroll = false;
            if (mListView != null && mListView.getLastVisiblePosition() >= mListView.getCount() - scrollNumber) {
                scroll = true;
            }
            if (nResult == 0)
            {
                chatEntry.setTimestamp(lTime);
                chatEntry.setDate(mDateFormat.format(lTime * 1000));

                ChatEntry tmp = null;
                try
                {
                    tmp = (ChatEntry) chatEntry.clone();
                } catch (CloneNotSupportedException e)
                {
                    e.printStackTrace();
                }
                if (tmp != null)
                {
                    tmp.setSequenceId(lSeqID);
                    tmp.setLocalId(0);
                    tmp.setPreviousSeqId(lLastSeqID);
                    tmp.setOperationResult(0);
                    mMessages.updateMsgEntryByOldLocalId(tmp, lOldSeqID, OldLocalID);
                }
            }
            if (nResult != 0)
            {
                chatEntry.setOperationResult(1);
            }

            if(mAdapter!=null) mAdapter.notifyDataSetChanged();
            if(scroll) mListView.setSelection(mListView.getCount() - 1);
        }
    }

    /**
     * Writes the percentage straight into the matching visible row's tvPercent instead of
     * rebinding the whole list. An entry outside the visible range only has its stored progress
     * updated.
     */
    @Override
    public void onSendMessageProgress(long lConversationId, int nProgress, long lOldSeqID, long OldLocalID)
    {
        Log.d(TAG, "onSendMessageProgress, lConversationId: " + lConversationId + ",nProgress: " + nProgress +
        ",lOldSeqID:" + lOldSeqID + ",lOldLocalID:" + OldLocalID);
        if (lConversationId != mConversationId || mMessages == null)
        {
            return;
        }


        ChatEntry chatEntry = mMessages.getObjectByLocalId(lOldSeqID, OldLocalID);
        if (chatEntry != null)
        {
            chatEntry.setProgress(nProgress);

            int first = mListView.getFirstVisiblePosition();
            int last = mListView.getLastVisiblePosition();
            for (int i = first; i <= last; i++)
            {
                ChatEntry tmp = (ChatEntry)mAdapter.getItem(i);
                if (tmp.getSequenceId() == chatEntry.getSequenceId() && tmp.getLocalId() == chatEntry.getLocalId())
                {
                    // child views are indexed relative to the first visible position
                    View view = mListView.getChildAt(i - first);
                    if (view != null)
                    {
                        TextView tv = (TextView) view.findViewById(R.id.tvPercent);
                        if (tv != null)
                        {
                            tv.setText(chatEntry.getProgress() + "%");
                        }
                    }
                    return;
                }
            }


        }

    }

    /**
     * Adds each reloaded entry that is not ignored and not yet listed by sequence id and local id;
     * the entries themselves are added, not clones.
     */
    private void reReadDatabase(ChatEntry tmp, List<ChatEntry> reloadedEntries) {
        Log.d(TAG, "reReadDatabase size:" + reloadedEntries.size());

        for (int i = 0; i < reloadedEntries.size(); i++) {
            ChatEntry chatEntry = reloadedEntries.get(i);
            if (msgNeedIgnore(chatEntry)) continue;
            else {
                if (mMessages.getObjectByLocalId(chatEntry.getSequenceId(), chatEntry.getLocalId()) == null) {
                    mMessages.add(chatEntry);
                    Log.d(TAG, "reReadDatabase:" + chatEntry.getSequenceId());
                }
            }
        }
    }

    /**
     * Users without a nickname are skipped. Every listed message from a user takes that nickname,
     * and in conversation type 1 the title follows the user whose id equals the conversation id.
     * The adapter refreshes only if something changed.
     */
    @Override
    public void onGetUserNameForUI(List<User> users)
    {
        boolean changed = false;
        for (User u : users)
        {
            if (u.getNickname() == null || u.getNickname().equals(""))
            {
                continue;
            }
            for (ChatEntry e : mMessages)
            {
                if (e.getUin() == u.getId())
                {
                    e.setName(u.getNickname());
                    changed = true;
                }
            }
            if (mConversationType == 1 && (u.getId() == mConversationId))
            {
                mConversationName = u.getNickname();
                setTitleText(mConversationName);
                changed = true;
            }
        }
        if (changed)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Refreshes only when some listed message comes from uin and that user's avatar file exists
     * and is non-empty.
     */
    @Override
    public void onGetUserIconForUI(final long uin)
    {
        boolean changed = false;
        for (ChatEntry e : mMessages)
        {
            if (e.getUin() == uin)
            {
                File file = new File(User.getLogoPath(uin));
                if (file.exists() && file.length() > 0)
                {
                    changed = true;
                }
            }
        }
        if (changed)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * A notice is shown only while the current time lies between its begin and end times, each
     * normalized by getTimeMillis; outside that window it is deleted. A notice with the current
     * notice's record id is ignored. runHideInform fires after |end - now|, for example 300,000 ms
     * when the notice ends in five minutes, replacing any earlier hide timer.
     */
    @Override
    public void onReceiveNotice(long lGroupID, NoticeItem notice)
    {
        Log.d(TAG, "onReceiveNotice: " + lGroupID);
        if (notice == null || lGroupID != mConversationId)
        {
            return;
        }

        if (informEntry != null && informEntry.getRecID() == notice.mDigest.getRecID())
        {
            return;
        }

        ChatEntry.NoticeObject noticeObject = notice.mEntry.getNoticeObject();
        if (noticeObject != null)
        {
            long lCurTime = System.currentTimeMillis();
            long lStartTime = getTimeMillis(notice.mDigest.getBeginTime());
            long lEndTime = getTimeMillis(notice.mDigest.getEndTime());

            if (lCurTime < lStartTime || lCurTime > lEndTime)
            {
                chatController.deleteNotice(notice.mDigest.getRecID());
                return;
            }

            informEntry = new InformEntry();
            informEntry.setRecID(notice.mDigest.getRecID());
            informEntry.setInformType(InformEntry.InformType.ARTICLE);
            informEntry.setTime(mDateFormat.format(new Date(getTimeMillis(notice.mDigest.getPublishTime()))));
            informEntry.setTitle(noticeObject.getBrief());
            informEntry.setUrl(noticeObject.getLink());
            informEntry.setUin(notice.mEntry.getUin());
            informEntry.setUserName(noticeObject.getAuthor());
            informEntry.setIntentTitle(noticeObject.getTitle());

            mHandler.post(runUpdateInform);
            long lLeftTime = Math.abs(lEndTime - lCurTime);
            mHandler.removeCallbacks(runHideInform);
            mHandler.postDelayed(runHideInform, lLeftTime);
        }
    }

    /**
     * Stops the countdown and any recording in progress, releases audio focus, hides the recording
     * overlay and pauses the adapter. While paused, new messages defer their list refresh to
     * onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if(mHandler!=null){
            mHandler.removeCallbacks(runRecordTime);
        }

        if(mAudioRecorder !=null){
            mAudioRecorder.stopRecord();
        }
        if(audioManager!=null) {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
        if (rlRecording != null) {
            rlRecording.setVisibility(View.GONE);
        }
        if (mAdapter != null)
        {
            mAdapter.OnPause();
        }

        // Restores the saved screen-off timeout if playback left it raised.
        if(mAcquire){
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, mDefaultDelay);
            mAcquire = false;
        }
        mPaused = true;
    }

    @Override
    public void onRightBack() {
        goBack();
    }
    /**
     * When this activity is the root of its task, MainActivity is started before finishing, so
     * back lands in the app; otherwise this is a normal back.
     */
    private void goBack(){
        if(isTaskRoot()){
            Intent newIntent = new Intent(this, MainActivity.class);
            startActivity(newIntent);
            finish();
        }else{
            onBackPressed();
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The back key goes through goBack and returns false; other keys use the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            goBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Applies a refresh deferred while paused, and rebuilds the title because the member count may
     * have changed in the meantime.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mHasNewMessage)
        {
            mAdapter.notifyDataSetChanged();
            mHasNewMessage = false;
        }

        if (mConversationName != null)
        {
            setTitleWithMemberSize();
        }

        mPaused = false;
    }

    @Override
    public String getActiveShortName()
    {
        return "gc_act";
    }

    /**
     * Releases the adapter, clears the volume drawables and unregisters the broadcast receiver
     * registered in onCreate.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (mAdapter != null) {
            mAdapter.Uninit();

        }
        if(mDrawableList!=null){
            mDrawableList.clear();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    /**
     * Returns true without inflating a menu, so no items appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds a clone rather than the passed entry, then always scrolls to the bottom, whatever the
     * user was viewing.
     */
    private void add2MsgList(ChatEntry chatEntry)
    {
        ChatEntry tmp;
        try {
            tmp = (ChatEntry) chatEntry.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return;
        }

        if (mMessages != null) mMessages.add(tmp);
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
        if(mListView!=null) mListView.setSelection(mListView.getCount() - 1);
    }

    /**
     * Shows an outgoing entry at once, before the server result; onSendMessageResult later finds
     * it by the same sequence id and local id.
     */
    @Override
    public void onBeforeSendMessageForUI(long conversationId, int conversationType, ChatEntry chatEntry)
    {
        if (conversationId == mConversationId)
        {
            Log.d(TAG, "onBeforeSendMessageForUI seq=" + chatEntry.getSequenceId() + ", loc=" + chatEntry.getLocalId());
            add2MsgList(chatEntry);
        }
    }

    /**
     * Installs the send listener once the controller reports the own uin.
     */
    @Override
    public void onAccountReady(long uin) {
        setSendButton(uin);
    }

    /**
     * Toggles the attachment panel. Only while the keyboard is up, opening the panel hides the
     * keyboard and closing it forces the keyboard open, so the panel and keyboard do not show
     * together.
     */
    private void switchMoreLayout()
    {
        int nVisible = mMoreLayout.getVisibility();
        if (nVisible == View.GONE)
            mMoreLayout.setVisibility(View.VISIBLE);
        else
        {
            mMoreLayout.setVisibility(View.GONE);
            mShowMore.setBackgroundResource(R.drawable.selector_btn_chat_bottom_up);
        }
        if (isKeyBoardVisible)
        {
            if (nVisible == View.GONE)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);
            } else
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditTextContent, InputMethodManager.SHOW_FORCED);
            }
        }

    }

    /**
     * With the keyboard up and the panel hidden, the keyboard is closed and showEmotionPan is set,
     * so the layout listener opens the panel after the keyboard is gone. With the keyboard down,
     * the panel toggles, and closing it forces the keyboard open.
     */
    private void switchEmotion() {
        if (isKeyBoardVisible) {
            if (mEmotionBlock.getVisibility() == View.GONE) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), 0);
                showEmotionPan = true;
            }
        }
        else {
            if (mEmotionBlock.getVisibility() == View.GONE) {
                mEmotionBlock.setVisibility(View.VISIBLE);
            }
            else {
                mEmotionBlock.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditTextContent,InputMethodManager.SHOW_FORCED);
            }
        }
    }

    // Detects the soft keyboard from the visible frame height and shows a pending panel once it closes.
    private void checkKeyboardHeight(final View parentLayout) {
        parentLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        parentLayout.getWindowVisibleDisplayFrame(r);

                        int screenHeight = parentLayout.getRootView()
                                .getHeight();
                        // With a 2000 px root view and a visible frame ending at 1200, the
                        // difference is 800 and counts as an open keyboard; a difference of 200 or
                        // less counts as closed.
                        int heightDifference = screenHeight - r.bottom;
                        boolean previousVisible = isKeyBoardVisible;
                        previousHeightDiffrence = heightDifference;
                        if (heightDifference > 200) {
                            isKeyBoardVisible = true;
                            // On the change to visible, the list jumps to the newest message.
                            if (previousVisible != isKeyBoardVisible) {
                                mListView.setSelection(mListView.getCount() - 1);
                            }
                        } else {
                            // When the keyboard is closed, at most one pending panel is shown,
                            // with emotions taking precedence; the flag is cleared so it is shown
                            // only once.
                            if (showEmotionPan) {
                                showEmotionPan = false;
                                Message msg = Message.obtain(mHandler, MSG_SHOW_EMOTION);
                                msg.sendToTarget();
                            }else if(showMultiMenu){
                                showMultiMenu = false;
                                Message msg = Message.obtain(mHandler, MSG_SHOW_MULTI_MENU);
                                msg.sendToTarget();
                            }
                            isKeyBoardVisible = false;
                        }
                    }

                });
    }

    /**
     * "group_name_changed" rebuilds the title from the new name; "conversation_removed" closes
     * this screen when the removed id equals the current conversation id.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "group_name_changed":
                    String newName = intent.getStringExtra("group_name");
                    if (newName != null) {
                        mConversationName = newName;
                        setTitleWithMemberSize();
                    }
                    break;
                case "conversation_removed":
                    long removedConversationId = intent.getLongExtra("conversation_id", 0);
                    if (CompareUtils.compareLong(removedConversationId, mConversationId) == 0) {
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Set by configVideoChat and read by startVideoChat when the video chat screen starts.
     */
    private String mVideoIconPath = "";
    private long mCreatorId = 0;
    int previousHeightDiffrence = 0;

    /**
     * Repeats the notification-count check through handleNotificationBar, which reads the extra
     * from getIntent().
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNotificationBar();
    }


}
