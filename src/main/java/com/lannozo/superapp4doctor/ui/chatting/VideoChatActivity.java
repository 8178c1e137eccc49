/*
 * Runs one peer-to-peer voice or video call screen on top of an AV SDK wrapper reached through
 * VideoControlManager and QavsdkControl. onCreate reads the peer from the Intent, shows the
 * accept/refuse bar, starts a session and plays a ringtone. The session callback then invites the
 * peer and registers three receivers. SDK progress arrives as broadcasts: an accepted invite or
 * joined room starts the audio service and shows the video layer, while a failure, refusal,
 * hang-up, peer leave, lost network or phone call ends the screen. Every exit goes through
 * finish(), which returns a call summary to the caller.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.av.sdk.AVAudioCtrl;
import com.tencent.av.utils.PhoneStatusTools;
import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.LocalStorageUser;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.plugins.VideoControlManager;
import com.lannozo.superapp4doctor.qav.MyCheckable;
import com.lannozo.superapp4doctor.qav.QavsdkUtil;
import com.lannozo.superapp4doctor.qav.control.QavsdkControl;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

/**
 * Several methods dereference mQavsdkControl, which stays null until the session callback reaches
 * initAvBrocast, so any entry point that can run earlier must check it first.
 */
public class VideoChatActivity extends Activity implements View.OnClickListener,
        VideoControlManager.OnNewSessionListener {

    private static final String TAG = VideoChatActivity.class.getSimpleName();

    /**
     * Extra keys of the result Intent that calcVideoInfo builds on every finish(): the call
     * summary text and whether the caller should post it.
     */
    public static final String KEY_MSG_CONTENT = "msg_content";
    public static final String KEY_NEED_SEND_MSG = "need_send_msg";

    private FrescoImageView mGroupIcon;
    private TextView mGroupName;
    private TextView mStatusText;
    private View mLayoutTitle;
    private View mLayoutInvite;
    private View mLayoutControl;

    private PowerManager.WakeLock mWakeLock;

    private View mGlRootView;

    // these define for Create Room
    private int mCreateRoomErrorCode = 0;
    /**
     * Each error code holds the last "av_error_result" extra or SDK return value for that step,
     * and 0 always means success; most are only compared and logged, not read again later.
     */
    private int mCloseRoomErrorCode = 0;
    private int mAcceptErrorCode = 0;
    private int mInviteErrorCode = 0;
    private int mRefuseErrorCode = 0;
    private int mJoinRoomErrorCode = 0;
    private int mOnOffCameraErrorCode = 0;
    private int mSwitchCameraErrorCode = 0;
    /**
     * Identifiers used to address video views: self and peer are copied from QavsdkControl right
     * after invite(), and the invite target is the decimal string of mDesUin.
     */
    private String mReceiveIdentifier = "";
    private String mSelfIdentifier = "";
    private String mInvatePeerIdentifier = "";
    /**
     * Track the last peer camera and mic state so that a toast is shown only when the state really
     * flips, not on a repeated broadcast.
     */
    private boolean peerCameraOpend = false;
    private boolean peerMicOpend = false;
    /**
     * Set only by startAvContext once the audio service has started; it gates the audio service
     * calls in onResume, onPause and stopAvContext, and what the back key does.
     */
    private boolean mIsStarted = false;
    /**
     * True between onPause and onResume; a camera-enabled broadcast that arrives while paused is
     * ignored, and invite() does not start the orientation listener then.
     */
    private boolean mIsPaused = false;
    /**
     * Set only when the peer refused without error; with mIsAccept it decides the need-send flag
     * of the result.
     */
    private boolean mIsRefused = false;
    /**
     * Set when a phone call starts ringing, so onStop keeps the call-state listener registered;
     * onDestroy removes it either way.
     */
    private boolean mNeedListen = false;
    /**
     * Set only in the invite-accepted branch, together with mConncetStartTime; calcVideoInfo
     * reports a duration only when it is true.
     */
    private boolean mIsAccept = false;
    private long mGroupId;
    private long mDesUin;
    private String mName;
    private String mIconPath;
    private long mConncetStartTime;
    private long mEndTime;
    private boolean mIsVideo;

    /**
     * Owns the session; it is created in initVideoContext, hands out mQavsdkControl in
     * initAvBrocast and is stopped in onDestroy.
     */
    private VideoControlManager mQavControl;

    // this define for Control Context
    private QavsdkControl mQavsdkControl;

    /**
     * Created lazily on the first start and kept for the life of the activity; onResume and
     * onPause enable and disable it.
     */
    private OrientationEventListener mOrientationEventListener = null;

    /**
     * Shared between the UI thread and the playback thread in playRingtone; both touch it only
     * while holding the activity's lock, and setting it to null tells the thread to stop.
     */
    private MediaPlayer mRingtone;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;

    /**
     * Checked means muted: the mic is turned off and the button label offers to open it again. The
     * accept and join branches also read isChecked, so a mute chosen before the call connects
     * stays in force.
     */
    private MyCheckable mMuteCheckable = new MyCheckable(false) {
        @Override
        protected void onCheckedChanged(boolean isChecked) {
            Button buttonMute = (Button) findViewById(R.id.qav_bottombar_mute);
            AVAudioCtrl audioCtrl = mQavsdkControl.getAVContext().getAudioCtrl();
            Log.d(TAG, "mic = " + isChecked + " threadId = " + Thread.currentThread().getId());
            if (isChecked) {
                buttonMute.setSelected(true);
                buttonMute.setText(R.string.gaudio_open_mic_acc_txt);
                audioCtrl.enableMic(false);
            } else {
                buttonMute.setSelected(false);
                buttonMute.setText(R.string.gaudio_close_mic_acc_txt);
                audioCtrl.enableMic(true);
            }
        }
    };

    /**
     * Reacts to connectivity changes only after invite() has set mInvited, so changes before the
     * call is set up, or after onDestroy clears the flag, do nothing.
     */
    private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (mInvited) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean mobConnected = mobNetInfo != null && mobNetInfo.isConnected();

                Log.d(TAG, "netinfo mobile = " + mobConnected + ", wifi = "
                        + wifiNetInfo.isConnected());

                // Passes the new network type to the SDK once an AV context exists, before the
                // loss check that follows.
                if (mQavsdkControl.getAVContext() != null) {
                    int netType = QavsdkUtil.getNetWorkType(VideoChatActivity.this);
                    mQavsdkControl.setNetType(netType);
                }

                // close the ongoing chat when the network is gone
                if (!mobConnected && !wifiNetInfo.isConnected()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.notify_no_network), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    };

    /**
     * Handles the call setup results. Every failure ends in closeRoom() or finish(), and success
     * paths start the AV context exactly when the room is usable.
     */
    private BroadcastReceiver mQavInvitationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(TAG, "onReceive: " + action);
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    // Invite sent: a zero code only changes the status line to a waiting message,
                    // and a nonzero code exits the room.
                    case "com.tencent.supperapp.ACTION_INVITE_COMPLETE":
                        mInviteErrorCode = intent.getIntExtra("av_error_result", 0);
                        if (mInviteErrorCode == 0) {
                            // wait the other's accept
                            setTitleStatusText("等待对方接听...");
                        } else {
                            closeRoom();
                        }
                        break;
                    // The peer accepted and the room was joined. Start time and mIsAccept are set
                    // here alone, so only this path yields a timed summary; the ringtone stops
                    // before the audio service takes over.
                    case "com.tencent.supperapp.ACTION_INVITE_ACCEPTED":
                        mJoinRoomErrorCode = intent.getIntExtra("av_error_result", 0);
                        if (mJoinRoomErrorCode == 0) {
                            mConncetStartTime = System.currentTimeMillis();
                            mIsAccept = true;
                            stopRingtone();
                            startAvContext();

                            // The mic is switched on only if the user has not muted it while the
                            // call was ringing.
                            if (mQavsdkControl != null && mQavsdkControl.getAVContext() != null
                                    && !mMuteCheckable.isChecked()) {
                                mQavsdkControl.getAVContext().getAudioCtrl().enableMic(true);
                            }
                        } else {
                            Log.e(TAG, "join room error");
                            finish();
                        }
                        break;
                    // finish() runs whether or not the refusal reported an error; only a clean
                    // refusal sets mIsRefused.
                    case "com.tencent.supperapp.ACTION_INVITE_REFUSED":
                        mRefuseErrorCode = intent.getIntExtra("av_error_result", 0);
                        if (mRefuseErrorCode == 0) {
                            mIsRefused = true;
                        } else {
                            Log.e(TAG, "refuse error");
                        }
                        finish();
                        break;
                    case "com.tencent.supperapp.ACTION_INVITE_CANCELED":
                        finish();
                        break;
                    case "com.tencent.supperapp.ACTION_ACCEPT_COMPLETE":
                        break;
                    case "com.tencent.supperapp.ACTION_ROOM_CREATE_COMPLETE":
                        break;
                    // Same start-up as the accepted branch, but neither the start time nor
                    // mIsAccept is set here.
                    case "com.tencent.supperapp.ACTION_ROOM_JOIN_COMPLETE":
                        mJoinRoomErrorCode = intent.getIntExtra("av_error_result", 0);
                        if (mJoinRoomErrorCode == 0) {
                            stopRingtone();
                            startAvContext();

                            if (mQavsdkControl != null && mQavsdkControl.getAVContext() != null
                                    && !mMuteCheckable.isChecked()) {
                                mQavsdkControl.getAVContext().getAudioCtrl().enableMic(true);
                            }
                        } else {
                            Log.e(TAG, "join room error");
                            finish();
                        }
                        break;
                    case "com.tencent.supperapp.ACTION_REFUSE_COMPLETE":
                        finish();
                        break;
                    case "com.tencent.supperapp.ACTION_CLOSE_ROOM_COMPLETE":
                        finish();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Handles media events during a call: camera surface and state, camera switching, audio output
     * changes, and peer presence, camera and mic.
     */
    private BroadcastReceiver mQavControlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: " + action);
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    // Once the render surface exists, a video call turns the camera on; a nonzero
                    // return clears the in-progress flag, since no completion broadcast is then
                    // awaited.
                    case "com.tencent.supperapp.ACTION_SURFACE_CREATED":
                        refreshCameraUI();
                        if (mQavsdkControl.isVideo()) {
                            boolean isEnable = mQavsdkControl.getIsEnableCamera();
                            mOnOffCameraErrorCode = mQavsdkControl.toggleEnableCamera();
                            if (mOnOffCameraErrorCode != 0) {
                                mQavsdkControl.setIsInOnOffCamera(false);
                            }
                        }
                        break;
                    // Camera toggle finished. On success, and unless paused, the local video view
                    // is bound to the self identifier; on failure a toast is shown and the call
                    // ends.
                    case "com.tencent.supperapp.ACTION_ENABLE_CAMERA_COMPLETE":
                        refreshCameraUI();
                        mOnOffCameraErrorCode = intent.getIntExtra("av_error_result", 0);
                        boolean isEnable = intent.getBooleanExtra("isEnable", false);
                        if (mOnOffCameraErrorCode == 0) {
                            Log.d(TAG, "local camera ok=" + isEnable);

                            if (mIsPaused) {
                                return;
                            } else {
                                mQavsdkControl.setSelfId(mSelfIdentifier);
                                mQavsdkControl.setLocalHasVideo(isEnable, mSelfIdentifier);
                            }
                        } else {
                            // camera error
                            Log.e(TAG, "local camera error=" + mOnOffCameraErrorCode);
                            Toast.makeText(VideoChatActivity.this, "打开摄像头异常", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        break;
                    // After a switch, self and peer get opposite flags: with the front camera self
                    // gets true and the peer false, and with the back camera it is the reverse.
                    case "com.tencent.supperapp.ACTION_SWITCH_CAMERA_COMPLETE":
                        refreshCameraUI();
                        boolean isFront = mQavsdkControl.getIsFrontCamera();
                        if (isFront) {
                            mQavsdkControl.setGLVideoView(mSelfIdentifier, true);
                            mQavsdkControl.setGLVideoView(mReceiveIdentifier, false);
                        } else {
                            mQavsdkControl.setGLVideoView(mSelfIdentifier, false);
                            mQavsdkControl.setGLVideoView(mReceiveIdentifier, true);
                        }
                        break;
                    case "com.tencent.supperapp.ACTION_OUTPUT_MODE_CHANGE":
                        updateHandfreeButton();
                        break;
                    case "com.tencent.supperapp.ACTION_PEER_LEAVE":
                        finish();
                        break;
                    // Remote video is marked on for the peer identifier, and the camera flag is
                    // tracked only for video calls.
                    case "com.tencent.supperapp.ACTION_PEER_CAMERA_OPEN":
                        mQavsdkControl.setSelfId(mSelfIdentifier);
                        mQavsdkControl.setRemoteHasVideo(true, mReceiveIdentifier);
                        if (mQavsdkControl.isVideo()) {
                            if (peerCameraOpend) {
                                // Already opend
                            } else {
                                // toast peer open camera
                            }
                            peerCameraOpend = true;
                        }
                        // Peer state events are sticky; removing them stops a stale one from being
                        // delivered again when the receiver is registered again.
                        removeStickyBroadcast(intent);
                        break;
                    case "com.tencent.supperapp.ACTION_PEER_CAMERA_CLOSE":
                        mQavsdkControl.setRemoteHasVideo(false, mReceiveIdentifier);
                        if (mQavsdkControl.isVideo()) {
                            if (peerCameraOpend) {
                                // toast peer close camera
                            }
                            peerCameraOpend = false;
                        }
                        removeStickyBroadcast(intent);
                        break;
                    // A toast is shown only on a closed-to-open change; repeated open events just
                    // keep the flag true.
                    case "com.tencent.supperapp.ACTION_PEER_MIC_OPEN":
                        if (peerMicOpend) {
                            // Already opend
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.notify_peer_mic_open),
                                    Toast.LENGTH_SHORT).show();
                        }
                        peerMicOpend = true;
                        removeStickyBroadcast(intent);
                        break;
                    case "com.tencent.supperapp.ACTION_PEER_MIC_CLOSE":
                        if (peerMicOpend) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.notify_peer_mic_close),
                                    Toast.LENGTH_SHORT).show();
                        }
                        peerMicOpend = false;
                        removeStickyBroadcast(intent);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * mInvited is set by invite() and cleared in onDestroy. mIsInitBroadcast records that the
     * three receivers were registered, so onDestroy unregisters only those; unregistering a
     * receiver that was never registered throws.
     */
    private boolean mInvited = false;
    private boolean mIsInitBroadcast = false;

    /**
     * Bottom bar buttons. Hang-up only calls finish(), and the real teardown happens in onDestroy;
     * refuse closes the screen directly when there is no SDK control yet.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qav_bottombar_handfree:
                if (mQavsdkControl != null) {
                    // The output mode comes from the control's hand-free state, and the button
                    // label is refreshed later when the output-mode broadcast arrives.
                    AVAudioCtrl audioCtrl = mQavsdkControl.getAVContext().getAudioCtrl();
                    boolean isHandfreeChecked = mQavsdkControl.getHandfreeChecked();
                    // 1: speaker, 0: headset
                    int audioOutputMode = isHandfreeChecked ? 1 : 0;
                    audioCtrl.setAudioOutputMode(audioOutputMode);
                }
                break;
            case R.id.qav_bottombar_mute:
                if (mMuteCheckable != null) {
                    mMuteCheckable.toggle();
                }
                break;
            case R.id.qav_bottombar_switchcamera:
                if (mQavsdkControl != null) {
                    boolean isFontCamera = mQavsdkControl.getIsFrontCamera();
                    // The UI is refreshed at once to show the switch starting; on a nonzero code
                    // the in-progress flag is cleared and the UI refreshed again, since no
                    // completion broadcast will follow.
                    mSwitchCameraErrorCode = mQavsdkControl.toggleSwitchCamera();
                    refreshCameraUI();
                    if (mSwitchCameraErrorCode != 0) {
                        // switch camera error
                        mQavsdkControl.setIsInSwitchCamera(false);
                        refreshCameraUI();
                    }
                }
                break;
            case R.id.qav_bottombar_hangup:
                finish();
                break;
            case R.id.qav_bottombar_accept:
                if (mQavsdkControl != null) {
                    mQavsdkControl.accept();
                }
                break;
            case R.id.qav_bottombar_refuse:
                if (mQavsdkControl != null) {
                    mQavsdkControl.refuse();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Order matters: the views must exist before initGetIntent and the title bar use them, and the
     * session is started only after the Intent was read, because startNewSession takes the group
     * and peer ids from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Lets an incoming call screen light the display and appear above the lock screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //set as full screen
        setContentView(R.layout.activity_videochat);

        mGlRootView = findViewById(R.id.qav_video_layer_ui);
        findViewById(R.id.qav_bottombar_accept).setOnClickListener(this);
        findViewById(R.id.qav_bottombar_refuse).setOnClickListener(this);
        findViewById(R.id.qav_bottombar_hangup).setOnClickListener(this);
        findViewById(R.id.qav_bottombar_handfree).setOnClickListener(this);
        findViewById(R.id.qav_bottombar_mute).setOnClickListener(this);
        findViewById(R.id.qav_bottombar_switchcamera).setOnClickListener(this);
        mLayoutTitle = findViewById(R.id.qav_video_layer_title);
        mLayoutInvite = findViewById(R.id.qav_bottom_invite);
        mLayoutControl = findViewById(R.id.qav_bottom_control);

        // The video layer stays hidden until startAvContext shows it after the room is joined.
        mGlRootView.setVisibility(View.GONE);

        if (!initGetIntent()) {
            finish();
            return;
        }
        initTitleContent();

        // Starts in ringing layout: title and accept/refuse bar shown, call controls hidden.
        hideInvitationBar(false);
        hideTitleBar(false);
        // Asynchronous: the result comes back in onNewSessionCreate, which sends the invite.
        initVideoContext();

        playRingtone();

        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE); // 获取telephonyManager
        // Any phone call ends the video call: a ringing call also sets mNeedListen so the listener
        // survives onStop, and an answered or dialled call finishes at once.
        phoneStateListener = new PhoneStateListener() { // 创建一个手机状态监听器
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                Log.e(TAG, "state=" + state + " incomingNumber=" + incomingNumber);
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING: // 振铃状态
                        mNeedListen = true;
                        finish();
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK: // 通话状态
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };
        // 监听通话状态
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }


    /**
     * Returns false only when there is no Intent. Missing extras fall back to 0 ids, a video call
     * and null name and icon.
     */
    private boolean initGetIntent() {
        Intent i = getIntent();
        if (i == null) {
            return false;
        }
        mGroupId = i.getLongExtra("group_identifier", 0);
        mDesUin = i.getLongExtra("peer_identifier", 0);
        mInvatePeerIdentifier = Long.toString(mDesUin);
        // Defaults to true, so a caller that sends no flag gets a video call.
        mIsVideo = i.getBooleanExtra("isVideo", true);
        mName = i.getStringExtra("peer_name");
        mIconPath = i.getStringExtra("peer_icon_name");

        return true;
    }


    /**
     * Fills the title bar; the avatar is set only when User reports a logo for the peer, otherwise
     * the layout default stays.
     */
    private void initTitleContent() {
        mGroupIcon = (FrescoImageView) findViewById(R.id.qav_head_bar_image);
        mGroupName = (TextView) findViewById(R.id.qav_head_bar_title);
        mStatusText = (TextView) findViewById(R.id.qav_head_bar_content);

        mGroupName.setText(mName);
        if (User.isLogoExist(mDesUin)) {
            mGroupIcon.setImageURI(User.getLogoUri(mDesUin));
        }
    }

    /**
     * Hands the update to ThreadUtils.runOnMainThread so that it may be called from any thread;
     * the null check covers calls made before initTitleContent has run.
     */
    private void setTitleStatusText(final String text) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mStatusText != null) {
                    mStatusText.setText(text);
                }
            }
        });
    }


    /**
     * The wake lock is held only while the screen is visible: taken here and released in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        acquireWakeLock();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseWakeLock();
        // While a ringing phone call is ending this screen the listener is kept; otherwise it is
        // removed here, and onDestroy removes it again in any case.
        if (!mNeedListen) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE); // 取消监听

        }
    }

    /**
     * The audio service is restarted only for a call that has started; the orientation listener
     * runs whenever a control exists.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        mIsPaused = false;
        if (mQavsdkControl != null) {
            mQavsdkControl.onResume();
            if (mIsStarted) {
                startTRAEService();
            }
            startOrientationListener();
        }
    }

    /**
     * Mirrors onResume: mIsPaused is raised first, then the control, audio service and orientation
     * listener are paused.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        mIsPaused = true;
        if (mQavsdkControl != null) {
            mQavsdkControl.onPause();
            if (mIsStarted) {
                stopTRAEService();
            }
            stopOrientationListener();
        }
    }

    /**
     * Builds the result for the caller. Example: 3725 s gives day 0, hour 1, minute 2, second 5,
     * which yields "01:02:05"; 90061 s gives "1:01:01:01", because a day count above zero is
     * prefixed.
     */
    private void calcVideoInfo() {
        StringBuffer stringBuffer = new StringBuffer();
        if (mIsAccept) {
            mEndTime = System.currentTimeMillis();
            // Whole seconds since the accept broadcast, with milliseconds dropped by integer
            // division.
            long durTime = (mEndTime - mConncetStartTime) / 1000;
            long day = durTime / 3600 / 24;
            long hour = (durTime - day * 24 * 3600) / 3600;
            long minute = (durTime - day * 24 * 3600 - hour * 3600) / 60;
            long second = durTime % 60;
            stringBuffer.append(getString(R.string.video_connect_info));
            stringBuffer.append(" ");
            if (day > 0) {
                stringBuffer.append(day);
                stringBuffer.append(":");
            }
            stringBuffer.append(String.format("%02d:%02d:%02d", hour, minute, second));
        } else {
            stringBuffer.append(getString(R.string.video_not_connect));
        }
        Intent it = new Intent();
        it.putExtra(KEY_MSG_CONTENT, stringBuffer.toString());
        // Need-send is false only for a clean refusal that was never accepted; unconnected calls
        // that were not refused still get a "not connected" message posted.
        it.putExtra(KEY_NEED_SEND_MSG, !mIsRefused || mIsAccept);
        setResult(RESULT_OK, it);
    }

    /**
     * Teardown order: ringtone and phone listener first, then mInvited is cleared so late
     * connectivity broadcasts do nothing, then the camera, control, room and session, and the
     * receivers last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRingtone();
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        mInvited = false;

        if (mQavsdkControl != null) {
            // Each SDK step runs only while mQavsdkControl is set, since closeRoom inside
            // stopAvContext dereferences it without a check.
            mQavsdkControl.toggleEnableCamera();

            mQavsdkControl.onDestroy();

            stopAvContext();

            if (mQavControl != null) {
                mQavControl.stopSession();
                mQavControl = null;
            }

            mQavsdkControl = null;
        }

        // Each receiver field is nulled after unregistering, so a second pass cannot unregister it
        // twice.
        if (mIsInitBroadcast) {
            if (mConnectionReceiver != null) {
                unregisterReceiver(mConnectionReceiver);
                mConnectionReceiver = null;
            }
            if (mQavControlReceiver != null) {
                unregisterReceiver(mQavControlReceiver);
                mQavControlReceiver = null;
            }
            if (mQavInvitationReceiver != null) {
                unregisterReceiver(mQavInvitationReceiver);
                mQavInvitationReceiver = null;
            }
        }
    }

    /**
     * Before the call has started, back acts as refuse and lets the refuse broadcast close the
     * screen; once started it behaves as a normal back.
     */
    @Override
    public void onBackPressed() {
        if (mQavsdkControl != null && !mIsStarted) {
            mQavsdkControl.refuse();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Must run on the main thread after a successful session: receivers are registered before
     * invite() so that no result broadcast is missed, and the identifiers are read back only after
     * the control has them.
     */
    private void invite(boolean inviteType) {
        initAvBrocast();
        mQavsdkControl.invite(mInvatePeerIdentifier, inviteType);
        mSelfIdentifier = mQavsdkControl.getSelfIdentifier();
        mReceiveIdentifier = mQavsdkControl.getPeerIdentifier();
        mInvited = true;
        if (!mIsPaused) {
            startOrientationListener();
        }
    }

    /**
     * Takes the SDK control from the session; from here on mQavsdkControl is not null until
     * onDestroy.
     */
    private void initAvBrocast() {
        mQavsdkControl = mQavControl.getmQavsdkControl();

        registerControlBroadcast();
        registerInvitationBroadcast();
        registerConnectifyBoradcast();

        mIsInitBroadcast = true;
    }

    /**
     * Reuses an existing manager; the activity is the listener that receives the session result.
     */
    protected void initVideoContext() {
        if (mQavControl == null) {
            mQavControl = new VideoControlManager();
        }
        mQavControl.startNewSession(mGroupId, mDesUin, this);
    }

    /**
     * Starts the audio service only when the whole chain of control, AV context and audio control
     * is present.
     */
    private void startTRAEService() {
        if (mQavsdkControl != null && mQavsdkControl.getAVContext() != null
                && mQavsdkControl.getAVContext().getAudioCtrl() != null) {
            mQavsdkControl.getAVContext().getAudioCtrl().startTRAEService();
        }
    }

    /**
     * Same check as startTRAEService, plus mIsStarted.
     */
    private void stopTRAEService() {
        if (mIsStarted && mQavsdkControl != null && mQavsdkControl.getAVContext() != null
                && mQavsdkControl.getAVContext().getAudioCtrl() != null) {
            mQavsdkControl.getAVContext().getAudioCtrl().stopTRAEService();
        }
    }

    /**
     * Runs once the room is joined. It needs the audio control to exist, and otherwise shows a
     * toast and finishes. On success it marks the call started, starts audio, binds the control to
     * the content view, and swaps the layout from ringing to in-call.
     */
    private void startAvContext() {
        if (mQavsdkControl != null && mQavsdkControl.getAVContext() != null
                && mQavsdkControl.getAVContext().getAudioCtrl() != null) {
            mIsStarted = true;
            mQavsdkControl.getAVContext().getAudioCtrl().startTRAEService();
            mQavsdkControl.onCreate(getApplication(),
                    findViewById(android.R.id.content));

            updateHandfreeButton();
            hideInvitationBar(true);
            hideTitleBar(true);
            mGlRootView.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this, "视频聊天初始化失败", Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * Stops the audio service only for a started call, but always exits the room.
     */
    private void stopAvContext() {
        Log.d(TAG, "stopAvContext");
        if (mIsStarted && mQavsdkControl != null && mQavsdkControl.getAVContext() != null
                && mQavsdkControl.getAVContext().getAudioCtrl() != null) {
            mQavsdkControl.getAVContext().getAudioCtrl().stopTRAEService();
        }

        closeRoom();
        Log.d(TAG, "stopAvContext end");
    }

    /**
     * Exits the room. The SDK return value is kept in mCloseRoomErrorCode, and a nonzero value is
     * logged.
     */
    private void closeRoom() {
        mCloseRoomErrorCode = mQavsdkControl.exitRoom();
        if (mCloseRoomErrorCode != 0) {
            Log.e(TAG, "exit room=" + 0);
        }
    }

    /**
     * true shows the in-call controls and hides the accept/refuse bar; false does the opposite.
     * Either way the bar that appears slides in from the bottom.
     */
    private void hideInvitationBar(boolean isHide) {
        if (mLayoutInvite != null) {
            Animation inFromRightAnimation = null;
            if (isHide) {
                mLayoutInvite.setVisibility(View.GONE);
                mLayoutControl.setVisibility(View.VISIBLE);
                inFromRightAnimation =  AnimationUtils.loadAnimation(
                                this, R.anim.abc_slide_in_bottom);
                mLayoutControl.startAnimation(inFromRightAnimation);
            } else {
                mLayoutInvite.setVisibility(View.VISIBLE);
                mLayoutControl.setVisibility(View.GONE);
                inFromRightAnimation =  AnimationUtils.loadAnimation(
                        this, R.anim.abc_slide_in_bottom);
                mLayoutInvite.startAnimation(inFromRightAnimation);
            }
        }
    }


    /**
     * On hide the out-animation is started on the view and the view is then set to GONE; on show
     * the view is made visible before its in-animation starts.
     */
    private void hideTitleBar(boolean isHide) {
        if (mLayoutTitle != null) {
            Animation inFromRightAnimation = null;
            if (isHide) {
                inFromRightAnimation =  AnimationUtils.loadAnimation(
                        this, R.anim.anim_qav_head_bar_out);
                mLayoutTitle.startAnimation(inFromRightAnimation);
                mLayoutTitle.setVisibility(View.GONE);
            } else {
                mLayoutTitle.setVisibility(View.VISIBLE);
                inFromRightAnimation =  AnimationUtils.loadAnimation(
                        this, R.anim.anim_qav_head_bar_in);
                mLayoutTitle.startAnimation(inFromRightAnimation);
            }
        }
    }

    /**
     * Filter for the media events that mQavControlReceiver handles; each action listed here has a
     * case in its switch.
     */
    private void registerControlBroadcast() {
        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction("com.tencent.supperapp.ACTION_SURFACE_CREATED");
        intFilter.addAction("com.tencent.supperapp.ACTION_ENABLE_CAMERA_COMPLETE");
        intFilter.addAction("com.tencent.supperapp.ACTION_SWITCH_CAMERA_COMPLETE");
        intFilter.addAction("com.tencent.supperapp.ACTION_OUTPUT_MODE_CHANGE");
        intFilter.addAction("com.tencent.supperapp.ACTION_PEER_LEAVE");
        intFilter.addAction("com.tencent.supperapp.ACTION_PEER_CAMERA_OPEN");
        intFilter.addAction("com.tencent.supperapp.ACTION_PEER_CAMERA_CLOSE");
        intFilter.addAction("com.tencent.supperapp.ACTION_PEER_MIC_OPEN");
        intFilter.addAction("com.tencent.supperapp.ACTION_PEER_MIC_CLOSE");
        registerReceiver(mQavControlReceiver, intFilter);
    }

    /**
     * Filter for the setup events that mQavInvitationReceiver handles.
     */
    private void registerInvitationBroadcast() {
        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction("com.tencent.supperapp.ACTION_ACCEPT_COMPLETE");
        intFilter.addAction("com.tencent.supperapp.ACTION_CLOSE_ROOM_COMPLETE");
        intFilter.addAction("com.tencent.supperapp.ACTION_INVITE_ACCEPTED");
        intFilter.addAction("com.tencent.supperapp.ACTION_INVITE_CANCELED");
        intFilter.addAction("com.tencent.supperapp.ACTION_INVITE_COMPLETE");
        intFilter.addAction("com.tencent.supperapp.ACTION_INVITE_REFUSED");
        intFilter.addAction("com.tencent.supperapp.ACTION_REFUSE_COMPLETE");
        intFilter.addAction("com.tencent.supperapp.ACTION_ROOM_CREATE_COMPLETE");
        intFilter.addAction("com.tencent.supperapp.ACTION_ROOM_JOIN_COMPLETE");
        registerReceiver(mQavInvitationReceiver, intFilter);
    }

    /**
     * System connectivity changes, which feed mConnectionReceiver's net type update and no-network
     * exit.
     */
    private void registerConnectifyBoradcast() {
        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnectionReceiver, intFilter);
    }

    /**
     * Only the front/back state affects the UI: the switch button is selected with the front label
     * for the front camera and unselected with the back label otherwise.
     */
    private void refreshCameraUI() {
        boolean isEnable = mQavsdkControl.getIsEnableCamera();
        boolean isFront = mQavsdkControl.getIsFrontCamera();

        boolean isInOnOffCamera = mQavsdkControl.getIsInOnOffCamera();
        boolean isInSwitchCamera = mQavsdkControl.getIsInSwitchCamera();

        Button buttonSwitchCamera = (Button) findViewById(R.id.qav_bottombar_switchcamera);
        Log.d(TAG, "front camera=" + isFront);
        if (isFront) {
            buttonSwitchCamera.setSelected(true);
            buttonSwitchCamera.setText(R.string.gaudio_switch_camera_front_acc_txt);
        } else {
            buttonSwitchCamera.setSelected(false);
            buttonSwitchCamera.setText(R.string.gaudio_switch_camera_back_acc_txt);
        }
    }

    /**
     * The button is selected with the speaker label when the control reports hand-free, and
     * unselected with the headset label otherwise.
     */
    private void updateHandfreeButton() {
        Button buttonHandfree = (Button) findViewById(R.id.qav_bottombar_handfree);
        Log.d(TAG, "hand free=" + mQavsdkControl.getHandfreeChecked());
        if (mQavsdkControl.getHandfreeChecked()) {
            buttonHandfree.setSelected(true);
            buttonHandfree.setText(R.string.audio_switch_to_speaker_mode_acc_txt);
        } else {
            buttonHandfree.setSelected(false);
            buttonHandfree.setText(R.string.audio_switch_to_headset_mode_acc_txt);
        }
    }

    /**
     * Every exit path calls finish(), so the result Intent is always set before the activity
     * closes.
     */
    @Override
    public void finish() {
        Log.d(TAG, "finish, I refuse=" + mIsRefused);
        calcVideoInfo();
        super.finish();
    }

    /**
     * The player is created and set to loop every time, but it plays only when the user's sound
     * switch is on; when off, stopRingtone just releases it.
     */
    private void playRingtone() {
        mRingtone = MediaPlayer.create(this, R.raw.videochat_ringtone);
        mRingtone.setLooping(true);
        if (LocalStorageUser.isSwitchOn("switch_sound")) {
            Log.d(TAG, "playRingtone");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Calls start() again and again under the activity's lock until
                        // stopRingtone sets mRingtone to null, which ends the loop; an
                        // IllegalStateException also ends it.
                        while (true) {
                            synchronized (VideoChatActivity.this) {
                                if (mRingtone == null) {
                                    break;
                                }
                                mRingtone.start();
                            }
                        }
                    } catch (IllegalStateException e) {

                    } finally {
                        // Whichever of this thread and stopRingtone runs last with mRingtone still
                        // set releases the player and nulls it, so it is released once.
                        synchronized (VideoChatActivity.this) {
                            if (mRingtone != null) {
                                mRingtone.release();
                                mRingtone = null;
                            }
                        }
                        Log.d(TAG, "playRingtone end");
                    }
                }
            }).start();
        }
    }

    /**
     * synchronized on the activity, the same lock the playback thread takes, so stop and release
     * cannot run between the thread's null check and start().
     */
    private synchronized void stopRingtone() {
        Log.d(TAG, "stopRingtone");
        if (mRingtone != null) {
            try {
                mRingtone.stop();
            } catch (IllegalStateException e) {

            } finally {
                mRingtone.release();
                mRingtone = null;
            }
        }
    }

    /**
     * A new wake lock is taken on each onStart. Because it has no timeout, it stays held until
     * releaseWakeLock.
     */
    private void acquireWakeLock() {
        Log.d(TAG, "acquireWakeLock");
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "VideoChat");
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        Log.d(TAG, "releaseWakeLock");
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * The session result may arrive off the main thread, so the invite is posted to the main
     * thread; a failed session ends the call without inviting.
     */
    @Override
    public void onNewSessionCreate(boolean isSuccess) {
        if (isSuccess) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    invite(mIsVideo);
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Creates the listener once with UI-rate sensor updates; later calls reuse it.
     */
    void registerOrientationListener() {
        if (mOrientationEventListener == null) {
            mOrientationEventListener = new VideoOrientationEventListener(
                    super.getApplicationContext(),
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Safe to call repeatedly: registration is lazy and enable() is called each time.
     */
    void startOrientationListener() {
        registerOrientationListener();
        if (mOrientationEventListener != null) {
            mOrientationEventListener.enable();
        }
    }

    void stopOrientationListener() {
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
    }

    /**
     * Turns sensor angles into one of four rotations for the SDK, ignoring changes smaller than 20
     * degrees from the last angle it acted on.
     */
    class VideoOrientationEventListener extends OrientationEventListener {

        boolean mbIsTablet = false;
        /**
         * A negative start value makes the first real reading count as a change from 0; unknown
         * readings also store a negative value.
         */
        int mLastOrientation = -25;

        public VideoOrientationEventListener(Context context, int rate) {
            super(context, rate);
            mbIsTablet = PhoneStatusTools.isTablet(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {

            if (orientation == ORIENTATION_UNKNOWN) {
                if (mLastOrientation != orientation) {

                }
                mLastOrientation = orientation;
            } else {
                // A real reading after an unknown one is compared against 0.
                if (mLastOrientation < 0) {
                    mLastOrientation = 0;
                }

                // Example: last 0, reading 15 does nothing; reading 30 passes the 20-degree gap
                // and is mapped.
                if ((orientation - mLastOrientation >= 20)
                        || (orientation - mLastOrientation <= -20)) {

                    // On tablets 90 degrees is subtracted and wrapped into 0..359; for example, 30
                    // becomes 300, which maps to rotation 270.
                    if (mbIsTablet) {
                        // the start point is normally at the landscape right,
                        // while it is at portrait for phone
                        orientation = orientation - 90;
                        if (orientation < 0) {
                            orientation = orientation + 360;
                        }
                    }

                    // The stored value is the adjusted angle, so on tablets the next gap check
                    // compares the raw reading with the adjusted one.
                    mLastOrientation = orientation;

                    // Buckets: above 314 or below 45 gives 0, 45 to 134 gives 90, 135 to 224 gives
                    // 180, and 225 to 314 gives 270.
                    if (orientation > 314 || orientation < 45) {
                        // PORTRAIT
                        if (mQavsdkControl != null) {
                            mQavsdkControl.setRotation(0);
                        }
                    } else if (orientation > 44 && orientation < 135) {
                        // LANDSCAPE - REVERSE
                        if (mQavsdkControl != null) {
                            mQavsdkControl.setRotation(90);
                        }
                    } else if (orientation > 134 && orientation < 225) {
                        // PORTRAIT - REVERSE
                        if (mQavsdkControl != null) {
                            mQavsdkControl.setRotation(180);
                        }
                    } else {
                        // LANDSCAPE
                        if (mQavsdkControl != null) {
                            mQavsdkControl.setRotation(270);
                        }
                    }
                }
            }
        }
    }

}
