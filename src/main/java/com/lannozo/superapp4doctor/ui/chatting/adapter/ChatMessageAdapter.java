/*
 * Binds a list of ChatEntry messages to ListView rows for a chat screen and handles taps and
 * long-presses on those rows. For each row, getView inflates a left or a right bubble layout
 * depending on the view type and caches its child views in a ViewHolder. setViewHolder then fills
 * the row on every call, choosing a branch by payload type: voice, image, share card, text, system
 * notice or unknown. Time labels are built by getSendTimeFormat from day boundaries that
 * setCurrentDate keeps cached. Long-pressing an image or text opens one shared PopupMenu, built in
 * the constructor, whose handlers look the entry up again from the "INDEX" stored in the bundle.
 * The "add to medical record" action runs through checkAddMedicalRecord, which uses a cached
 * patient archive or falls back to a two-step network query. The Context passed in must be an
 * Activity, and several paths cast it to GroupChatActivity.
 */
package com.lannozo.superapp4doctor.ui.chatting.adapter;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.tencent.audio.AudioPlayer;
import com.tencent.audio.MyRecord;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.PatientDetailActivity;
import com.lannozo.superapp4doctor.controller.ChatController;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.NotifyObject;
import com.lannozo.superapp4doctor.data.PatientArchives;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.Contact.ContactForwardSelectActivity;
import com.lannozo.superapp4doctor.ui.Contact.ContactInfoActivity;
import com.lannozo.superapp4doctor.ui.MedicalRecord.AddDiagnosesInfoActivity;
import com.lannozo.superapp4doctor.ui.MedicalRecord.NoMedicalRecordActivity;
import com.lannozo.superapp4doctor.ui.MedicalRecord.PopupMenu;
import com.lannozo.superapp4doctor.ui.chatting.GroupChatActivity;
import com.lannozo.superapp4doctor.ui.chatting.PersonalInformationActivity;
import com.lannozo.superapp4doctor.ui.common.PictureViewerActivity;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.EmotionManager;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChatMessageAdapter extends BaseAdapter {
    private static final String TAG = ChatMessageAdapter.class.getSimpleName();
    /**
     * Cast to Activity in the constructor and to GroupChatActivity in some listeners, so it has to
     * be a GroupChatActivity for those actions to work.
     */
    private Context mContext = null;
    /**
     * Kept by reference and read on every getCount, getItem and getView call, so changes the
     * caller makes to this list show on the next redraw.
     */
    private List<ChatEntry> mChatMessages = null;
    private LayoutInflater mInflater = null;
    private ChatController mChatController;
    private ListView mListView = null;
    private Uri mAppLogoUri;
    private Uri mDefaultHeadUri;
    private Uri mDefaultDoctorHeadUri;
    private int mConversationType;
    private int mGroupType;
    private AudioManager audioManager;
    /**
     * Minimum and maximum pixel widths of a voice bubble, plus the extra pixels per second of
     * audio, all computed once in the constructor from the screen width.
     */
    private int maxVoiceWidth = 0;
    private int minVoiceWidth = 0;
    private float perVoiceWidth = 0;
    private PopupMenu mPopupMenu;
    /**
     * Day boundaries in epoch milliseconds used to pick the time label format. They start at 0,
     * which forces setCurrentDate to compute them on the first bind, and they are recomputed once
     * the clock passes endTime.
     */
    private long thisWeekBegin = 0;
    private long yesterday = 0;
    private long beginTime = 0;
    private long endTime = 0;

    /**
     * The context is cast to Activity below to read the display width, so passing any other
     * Context type throws a ClassCastException here.
     */
    public ChatMessageAdapter(Context context, List<ChatEntry> chatMessages, ChatController controller, int conversationType, int groupType) {
        mContext = context;
        mChatMessages = chatMessages;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mChatController = controller;
        // Builds a URI with the "res" scheme whose path is the logo drawable's resource id. Fresco
        // can load this like any other image URI, and it is used as the assistant's avatar.
        mAppLogoUri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.logo)).build();
        mDefaultHeadUri = SupperAppDoctorUtils.DEFAULT_PATIENT_HEAD_URI;
        mDefaultDoctorHeadUri = SupperAppDoctorUtils.DEFAULT_DOCTOR_HEAD_URI;
        mConversationType = conversationType;
        mGroupType = groupType;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Paired with Uninit, which calls uinit on the same shared player.
        AudioPlayer.getInstance().init();
        Log.e(TAG, "ChatMessageAdapter()mGroupType:" + mGroupType);

        // Worked example on a 1080 px wide screen at density 3: minVoiceWidth = 270, maxVoiceWidth
        // = 1080 - 315 = 765, and perVoiceWidth = (765 - 270) / 60 = 8.25 px per second.
        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        int displayWidth = display.getWidth();
        minVoiceWidth = CommonMethod.dip2px(mContext, 90.0F);
        maxVoiceWidth = displayWidth - CommonMethod.dip2px(mContext, 105.0F);
        // The span from minimum to maximum width is divided by 60, so a 60-second clip reaches
        // maxVoiceWidth.
        perVoiceWidth = (maxVoiceWidth - minVoiceWidth) / 60.0F;

        // The popup menu and its four items are created once here and then shared by every row's
        // long-press listener.
        initPopMenu();
    }

    @Override
    public int getCount() {
        return mChatMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return mChatMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning false for every position makes rows non-clickable as ListView items. All
     * interaction goes through listeners attached to child views inside setViewHolder.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Stops any voice clip that is playing. Meant to be called from the host's pause handling.
     */
    public void OnPause() {
        AudioPlayer.getInstance().stop();
    }

    /**
     * Releases the shared AudioPlayer that was initialised in the constructor.
     */
    public void Uninit() {
        AudioPlayer.getInstance().uinit();
    }

    public void setListView(ListView listView) {
        mListView = listView;
    }

    /**
     * Reports one view type per MessageType constant. getView itself inflates just two layouts:
     * type 0 gets the left layout, and any other value gets the right one.
     */
    @Override
    public int getViewTypeCount() {
        return ChatEntry.MessageType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // In a service group (mGroupType 2) the bubble side comes from the sender's owner
        // identity. Everywhere else it comes from the MessageType ordinal.
        return (mGroupType == 2) ? getServiceGroupType(position) : mChatMessages.get(position).getMessageType().ordinal();
    }

    /**
     * Owner identity 99 maps to type 0, which is the left layout. Every other identity maps to
     * type 1, the right layout.
     */
    public int getServiceGroupType(int postion) {
        return (mChatMessages.get(postion).getOwnerIdentity() == 99 ? 0 : 1);
    }

    /**
     * ListView hands back a convertView only from a row of the same view type. That guarantees a
     * cached ViewHolder matches the layout it was built from.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // New row: inflate the layout for its view type and look up all child views once. If
        // inflation throws, the error is logged and null is returned.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            if (getItemViewType(position) == 0) {
                try {
                    convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
                } catch (Exception e) {
                    FileLog.logError("Exception!!" + e.getLocalizedMessage());
                    return null;
                }
            } else {
                try {
                    convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
                } catch (Exception e) {
                    FileLog.logError("Exception!!" + e.getLocalizedMessage());
                    return null;
                }

                // Only the right layout's views are looked up here, so a holder built for a left
                // row keeps these two fields null.
                viewHolder.ivSendStatus = (ImageView) convertView.findViewById(R.id.iv_send_status);
                viewHolder.tv_SendError = (TextView) convertView.findViewById(R.id.tv_send_error);
            }

            viewHolder.rlShare = (RelativeLayout) convertView.findViewById(R.id.rl_share);
            viewHolder.tvShareTitle = (TextView) convertView.findViewById(R.id.share_title);
            viewHolder.ivShareImg = (FrescoImageView) convertView.findViewById(R.id.share_img);
            viewHolder.tvShareBrief = (TextView) convertView.findViewById(R.id.share_brief);

            viewHolder.tvMissMsg = (TextView) convertView.findViewById(R.id.tv_MissMsg);
            viewHolder.rlBody = (RelativeLayout) convertView.findViewById(R.id.rl_body);
            viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
            viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            // In service groups the sender name is made visible on every row.
            if (mGroupType == 2) {
                viewHolder.tvUserName.setVisibility(View.VISIBLE);
            }
            viewHolder.ivUserLabel = (ImageView) convertView.findViewById(R.id.iv_user_label);

            viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.ivUserHead = (FrescoImageView) convertView.findViewById(R.id.iv_userhead);
            viewHolder.ivImgContent = (FrescoImageView) convertView.findViewById(R.id.iv_ImgContent);
            viewHolder.ivImgContentMask = (ImageView) convertView.findViewById(R.id.iv_ImgContentMask);
            viewHolder.rlLoadingCircle = (RelativeLayout) convertView.findViewById(R.id.rlLoading);
            viewHolder.ivLoading = (ImageView) convertView.findViewById(R.id.loading_circle);
            viewHolder.tvProgress = (TextView) convertView.findViewById(R.id.tvPercent);

            viewHolder.tlVoiceBody = (RelativeLayout) convertView.findViewById(R.id.vl_voice_body);
            viewHolder.tlVoiceClick = (RelativeLayout) convertView.findViewById(R.id.play_voice);
            viewHolder.ivPlayAnim = (ImageView) convertView.findViewById(R.id.iv_playing);
            viewHolder.tvRecordDuration = (TextView) convertView.findViewById(R.id.tv_voicecontent);

            // Storing the holder as the view's tag lets a recycled row skip the findViewById
            // calls.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Binding runs for both new and recycled rows. For that reason setViewHolder resets the
        // views each payload branch may have changed.
        setViewHolder(position, convertView, viewHolder);
        return convertView;
    }

    /**
     * Works out local midnight for today, tomorrow and yesterday, plus the start of the current
     * Monday-based week. It returns early while the current time is still before the cached
     * endTime, so the calendar work happens about once a day.
     */
    private void setCurrentDate() {
        long curTime = System.currentTimeMillis();
        if (curTime < endTime) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(curTime);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
        int last_week_day = 0;
        // Gives the number of days back to Monday. Sunday (1) gives 6, Monday (2) gives 0, and
        // Wednesday (4) gives 2, which puts thisWeekBegin at Monday's midnight.
        if (Calendar.SUNDAY == day_of_week) {
            last_week_day = 6; //星期日
        } else {
            last_week_day = day_of_week - 2;
        }
        calendar.set(year, month, day, 0, 0, 0);
        beginTime = calendar.getTimeInMillis();
        // Tomorrow's and yesterday's midnights are derived by adding or subtracting a fixed
        // 86,400,000 ms day.
        endTime = beginTime + (1000 * 60 * 60 * 24);
        yesterday = beginTime - (1000 * 60 * 60 * 24);
        // With last_week_day at most 6, the int product peaks at 518,400,000, which is still
        // inside int range.
        thisWeekBegin = beginTime - last_week_day * 24 * 60 * 60 * 1000;
    }

    /**
     * Maps a Calendar DAY_OF_WEEK constant to its Chinese weekday label. Any value outside the
     * seven constants keeps the Saturday label set first.
     */
    private String getWeek(int dayOfWeek) {
        String weekName = "星期六";

        switch (dayOfWeek) {
            case Calendar.MONDAY:
                weekName = "星期一";
                break;
            case Calendar.TUESDAY:
                weekName = "星期二";
                break;
            case Calendar.WEDNESDAY:
                weekName = "星期三";
                break;
            case Calendar.THURSDAY:
                weekName = "星期四";
                break;
            case Calendar.FRIDAY:
                weekName = "星期五";
                break;
            case Calendar.SATURDAY:
                weekName = "星期六";
                break;
            case Calendar.SUNDAY:
                weekName = "星期日";
                break;
        }
        return weekName;
    }

    /**
     * Builds a zero-padded HH:mm string and adds a prefix depending on which cached range the time
     * falls in, so setCurrentDate must have run first. Examples: 9:05 today gives "09:05", and
     * 9:05 yesterday gives "昨天 09:05". An earlier day of this week gets its weekday name before
     * the time. Anything older, or any time at or after endTime, gets the full year/month/day
     * form.
     */
    private String getSendTimeFormat(long millisTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millisTime);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        String sendTimeFormat = "";
        if (hour < 10) {
            sendTimeFormat += "0";
        }
        sendTimeFormat += hour;
        sendTimeFormat += ":";
        if (minute < 10) {
            sendTimeFormat += "0";
        }
        sendTimeFormat += minute;
        // Times inside today's window [beginTime, endTime) keep the bare time with no prefix.
        if (millisTime < beginTime || millisTime >= endTime) {
            if (millisTime >= yesterday && millisTime < beginTime) {
                sendTimeFormat = "昨天 " + sendTimeFormat;
            } else if (millisTime >= thisWeekBegin && millisTime < yesterday) {
                sendTimeFormat = getWeek(calendar.get(Calendar.DAY_OF_WEEK)) + " " + sendTimeFormat;
            } else {
                long year = calendar.get(Calendar.YEAR);
                // Calendar.MONTH counts from 0, so 1 is added to show the month as people number
                // it.
                long month = calendar.get(Calendar.MONTH) + 1;
                long day = calendar.get(Calendar.DAY_OF_MONTH);
                sendTimeFormat = year + "年" + month + "月" + day + "日 " + sendTimeFormat;
            }
        }

        return sendTimeFormat;
    }

    private void setViewHolder(int position, View convertView, ViewHolder viewHolder) {
        // The entry is captured as final because the click listeners below read it later.
        final ChatEntry entry = mChatMessages.get(position);

        // Refreshes the day boundaries before formatting, so rows bound after midnight get the new
        // day's labels.
        setCurrentDate();
        viewHolder.tvSendTime.setText(getSendTimeFormat(CommonMethod.getTimeMillis(entry.getTimestamp())));

        viewHolder.tvUserName.setText(entry.getName());
        viewHolder.tvUserName.setText(entry.getName());
        // assistant account in a single chat
        if (mConversationType == 1 && entry.getMessageType() == ChatEntry.MessageType.RECV && entry.getUin() == Constant.SUPERAPP_ASSIST_UIN) {
            viewHolder.ivUserHead.setImageURI(mAppLogoUri);
            viewHolder.tvUserName.setText(R.string.assistant_name);
        } else if (User.isLogoExist(entry.getUin())) {
            viewHolder.ivUserHead.setImageURI(User.getLogoUri(entry.getUin()));
        } else {
            User user = ChatStorageWrapper.instance().getUserInCache(entry.getUin());
            if (user != null && user.getUserType() == 1) {
                viewHolder.ivUserHead.setImageURI(mDefaultDoctorHeadUri);
            } else {
                viewHolder.ivUserHead.setImageURI(mDefaultHeadUri);
            }
        }

        // Later branches use this to decide on the long-press behaviour, the upload overlay and
        // the send-error markers.
        viewHolder.isSend = (entry.getMessageType() == ChatEntry.MessageType.SEND);

        // Tapping an avatar opens a profile screen for the sender, and does nothing if the sender
        // is not in the user cache. User type 1 opens the contact screen. Other users open the
        // patient detail screen in a single chat or a service group, and the personal information
        // screen with the group id in any other group.
        viewHolder.ivUserHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "click head, name = " + entry.getName());
                Intent intent = new Intent();

                User user = ChatStorageWrapper.instance().getUserInCache(entry.getUin());
                if (user == null) {
                    return;
                }
                if (user.getUserType() != 1) {//patient
                    if (mConversationType == 1) {//single chat
                        intent.setClass(mContext, PatientDetailActivity.class);
                    } else if (mGroupType == 2) {//service group
                        intent.setClass(mContext, PatientDetailActivity.class);
                    } else {//team or patient consult group
                        intent.setClass(mContext, PersonalInformationActivity.class);
                        intent.putExtra("group_id", entry.getGroupId());
                    }
                } else {//doctor
                    intent.setClass(mContext, ContactInfoActivity.class);
                }

                intent.putExtra("uin", user.getId());
                mContext.startActivity(intent);
            }
        });

        if (!viewHolder.isSend) {
            // Long-pressing a received avatar passes the sender's name and uin to the host
            // activity's mention handler, which needs the context to be a GroupChatActivity.
            viewHolder.ivUserHead.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ((GroupChatActivity) mContext).onMentionSelected(entry.getName(), entry.getUin());
                    return true;
                }
            });
        } else {
            // Sent rows clear the listener so a recycled row does not keep a mention action from
            // an earlier received message.
            viewHolder.ivUserHead.setOnLongClickListener(null);
        }

        // Only entries whose visible flag is 1 show the time header. Other values hide it.
        if (mChatMessages.get(position).getVisible() == 1) {
            viewHolder.tvSendTime.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tvSendTime.setVisibility(View.GONE);
        }

        // Outside service groups, received rows get a role badge. Checks run in order: owner
        // identity 2 first, then a cached user of type 1, then identity 99. INVISIBLE (rather than
        // GONE) keeps the badge's space when no badge applies.
        if (mGroupType != 2) {
            if (!viewHolder.isSend) {
                User user = ChatStorageWrapper.instance().getUserInCache(entry.getUin());
                if (viewHolder.ivUserLabel != null) {
                    if (entry.getOwnerIdentity() == 2) {//team 管理员
                        viewHolder.ivUserLabel.setImageResource(R.drawable.label_admin);
                        viewHolder.ivUserLabel.setVisibility(View.VISIBLE);
                    } else if (user != null && user.getUserType() == 1) {
                        viewHolder.ivUserLabel.setImageResource(R.drawable.label_doctor);
                        viewHolder.ivUserLabel.setVisibility(View.VISIBLE);
                    } else if (entry.getOwnerIdentity() == 99) {
                        viewHolder.ivUserLabel.setImageResource(R.drawable.label_creator);
                        viewHolder.ivUserLabel.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.ivUserLabel.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else {
            // Service groups never show a badge and always show the sender name.
            if (viewHolder.ivUserLabel != null) {
                viewHolder.ivUserLabel.setVisibility(View.GONE);
            }
            if (viewHolder.tvUserName != null) {
                viewHolder.tvUserName.setVisibility(View.VISIBLE);
            }
        }

        // Hides every payload view first, because a recycled row may still show the views of a
        // different payload type. Each branch below turns on just what it needs.
        viewHolder.tvContent.setVisibility(View.GONE);
        viewHolder.ivImgContent.setVisibility(View.GONE);
        viewHolder.ivImgContentMask.setVisibility(View.GONE);
        viewHolder.rlLoadingCircle.setVisibility(View.GONE);
        viewHolder.tlVoiceBody.setVisibility(View.GONE);
        viewHolder.tvRecordDuration.setVisibility(View.GONE);
        if (entry.getPayloadType().equals(ChatEntry.PayloadType.AUDIO)) {
            viewHolder.tlVoiceBody.setVisibility(View.VISIBLE);
            viewHolder.rlBody.setVisibility(View.VISIBLE);
            viewHolder.tvMissMsg.setVisibility(View.GONE);
            viewHolder.tvRecordDuration.setVisibility(View.VISIBLE);
            viewHolder.rlShare.setVisibility(View.GONE);

            // For a voice message, the entry text holds a file name that is resolved under the
            // temporary storage directory.
            String fileName = Constant.TEMP_STORAGE_PATH + entry.getText();

            final MyRecord record = new MyRecord(position, fileName);
            String strDuration = record.getDuration();
            // An empty duration string leaves the bubble at its minimum width with no tap handler,
            // so the clip cannot be started from this row.
            if (strDuration.equals("")) {
                viewHolder.tvRecordDuration.setText(strDuration);
                viewHolder.tlVoiceClick.setLayoutParams(new RelativeLayout.LayoutParams(minVoiceWidth, -1));
                viewHolder.tlVoiceClick.setOnClickListener(null);
            } else {
                // Example using the widths above: a duration of "12.4" shows "12s" and sets the
                // width to (int)(270 + 8.25 * 12.4) = 372 px. A height of -1 is MATCH_PARENT.
                double duration = Double.parseDouble(strDuration);
                viewHolder.tvRecordDuration.setText(String.format("%.0f", duration) + "s");
                viewHolder.tlVoiceClick.setLayoutParams(new RelativeLayout.LayoutParams((int) (minVoiceWidth + perVoiceWidth * duration), -1));

                viewHolder.tlVoiceClick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Audio focus is requested and the animation started only when play()
                        // reports success. View type 1 rows use the white animation to suit the
                        // right-hand bubble.
                        if (record.play()) {
                            if (audioManager != null){
                                audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                            }
                            if (getItemViewType(position) == 1){
                                viewHolder.ivPlayAnim.setImageResource(R.drawable.play_white_record_anim);
                            }else {
                                viewHolder.ivPlayAnim.setImageResource(R.drawable.play_record_anim);
                            }
                            AnimationDrawable anim = (AnimationDrawable) viewHolder.ivPlayAnim.getDrawable();
                            anim.start();
                        }
                    }
                });
            }

            // Reapplies the playing or idle icon on every bind, so a row scrolled back into view
            // reflects this record's current playback state.
            if (record.isPlaying()) {
                if (getItemViewType(position) == 1){
                    viewHolder.ivPlayAnim.setImageResource(R.drawable.play_white_record_anim);
                }else {
                    viewHolder.ivPlayAnim.setImageResource(R.drawable.play_record_anim);
                }
                AnimationDrawable anim = (AnimationDrawable) viewHolder.ivPlayAnim.getDrawable();
                anim.start();
            } else {
                if (getItemViewType(position) == 1){
                    viewHolder.ivPlayAnim.setImageResource(R.drawable.white_play_3);
                }else {
                    viewHolder.ivPlayAnim.setImageResource(R.drawable.play_3);
                }
            }
        } else if (entry.getPayloadType().equals(ChatEntry.PayloadType.IMAGE)) {
            viewHolder.rlBody.setVisibility(View.VISIBLE);
            viewHolder.tvMissMsg.setVisibility(View.GONE);

            int imageWidth = 0;
            int imageHeight = 0;
            int imageSize = 0;
            Uri imageUri;
            long resizeThreshold;
            String imageSource = entry.getUrl(ChatEntry.UrlType.ORIGINAL);
            Log.d(TAG, "imageSource: " + imageSource);
            // With no remote URL, the image is a local file named by the entry text.
            if (imageSource == null || imageSource.equals("")) {
                imageUri = getFileUri(entry.getText());
                final BitmapFactory.Options op = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the image header to get width and height, without
                // loading the pixels. The file length gives the byte size compared with the resize
                // threshold.
                op.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageUri.getPath(), op);
                imageWidth = op.outWidth;
                imageHeight = op.outHeight;
                imageSize = (int) (new File(imageUri.getPath()).length());
                resizeThreshold = Constant.RAW_MAX_IMAGE_SIZE;

                final String localPath = imageUri.toString();
                viewHolder.ivImgContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), PictureViewerActivity.class);
                        Uri picUri = Uri.parse(localPath);
                        intent.putExtra("pic_uri", picUri);
                        intent.putExtra("type", 1);
                        v.getContext().startActivity(intent);

                        Activity activity = (Activity) v.getContext();
                        if (activity != null) {
                            activity.overridePendingTransition(android.R.anim.fade_in,
                                    android.R.anim.fade_out);
                        }
                    }
                });
            } else {
                // For a remote image, size and dimensions come from the payload info when it is
                // present, and stay 0 otherwise. Remote images use a different resize threshold.
                imageUri = Uri.parse(imageSource);
                ChatEntry.ImagePayloadInfo imagePayloadInfo = entry.getImagePayloadInfo();
                if (imagePayloadInfo != null) {
                    imageWidth = imagePayloadInfo.getWidth();
                    imageHeight = imagePayloadInfo.getHeight();
                    imageSize = imagePayloadInfo.getSize();
                }
                resizeThreshold = Constant.RAW_MAX_BITMAP_IMAGE_SIZE;

                viewHolder.ivImgContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), PictureViewerActivity.class);
                        Uri picUri = Uri.parse(entry.getUrl(ChatEntry.UrlType.ORIGINAL));
                        intent.putExtra("pic_uri", picUri);
                        intent.putExtra("type", 1);
                        v.getContext().startActivity(intent);

                        Activity activity = (Activity) v.getContext();
                        if (activity != null) {
                            activity.overridePendingTransition(android.R.anim.fade_in,
                                    android.R.anim.fade_out);
                        }
                    }
                });
            }
            // Long-pressing the image opens the shared popup menu with image actions.
            setImagePayloadLongClick(viewHolder.ivImgContent, position);

            int TempX = 0;
            int TempY = 0;
            int finalWidth = 0;
            int finalHeight = 0;
            // resize target stays 0 when the image dimensions are unknown
            int resizeWidth = 0;
            int resizeHeight = 0;

            // With unknown dimensions, the view is given the full maximum box. The resize target
            // stays 0, so the image is loaded without downscaling.
            if (imageWidth == 0 || imageHeight == 0) {
                TempX = CommonMethod.dip2px(convertView.getContext(), Constant.IMAGE_MAX_WIDTH);
                TempY = CommonMethod.dip2px(convertView.getContext(), Constant.IMAGE_MAX_HEIGHT);

                finalWidth = TempX;
                finalHeight = TempY;

                viewHolder.ivImgContent.setLayoutParams(new RelativeLayout.LayoutParams(TempX, TempY));
                viewHolder.ivImgContentMask.setMinimumWidth(TempX);
                viewHolder.ivImgContentMask.setMinimumHeight(TempY);
            } else {
                int[] XY = new int[2];
                // getSuitableXY fills XY with a width and height for the bubble, worked out from
                // the image size and the maximum box in pixels.
                CommonMethod.getInstance().getSuitableXY(imageWidth, imageHeight, CommonMethod.dip2px(convertView.getContext(), Constant.IMAGE_MAX_WIDTH), CommonMethod.dip2px(convertView.getContext(), Constant.IMAGE_MAX_HEIGHT), XY);
                // Very narrow results, under 68 dp wide, are replaced by a 106 dp wide box at full
                // maximum height. Very short results, under 40 dp tall, are replaced by a
                // full-width box 183 dp tall.
                if (XY[0] < CommonMethod.dip2px(convertView.getContext(), 68))
                {
                    TempX = CommonMethod.dip2px(convertView.getContext(), 106);
                    TempY = CommonMethod.dip2px(convertView.getContext(), Constant.IMAGE_MAX_HEIGHT);

                    finalWidth = TempX;
                    finalHeight = TempY;
                } else if (XY[1] < CommonMethod.dip2px(convertView.getContext(), 40))
                {
                    TempX = CommonMethod.dip2px(convertView.getContext(), Constant.IMAGE_MAX_WIDTH);
                    TempY = CommonMethod.dip2px(convertView.getContext(), 183);

                    finalWidth = TempX;
                    finalHeight = TempY;
                } else {
                    finalWidth = XY[0];
                    finalHeight = XY[1];
                }
                // The resize target matches the box the image is drawn into.
                resizeWidth = finalWidth;
                resizeHeight = finalHeight;
                viewHolder.ivImgContent.setLayoutParams(new RelativeLayout.LayoutParams(finalWidth, finalHeight));
                viewHolder.ivImgContentMask.setMinimumWidth(finalWidth);
                viewHolder.ivImgContentMask.setMinimumHeight(finalHeight);
            }

            // Only images larger than the threshold and with a known target size are decoded
            // downscaled through a Fresco request with ResizeOptions. Passing the old controller
            // lets Fresco reuse it for the recycled view.
            if (imageSize > resizeThreshold && resizeWidth > 0 && resizeHeight > 0) {
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imageUri).setResizeOptions(new ResizeOptions(resizeWidth, resizeHeight)).build();
                PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder().setOldController(viewHolder.ivImgContent.getController()).setImageRequest(request).build();
                viewHolder.ivImgContent.setController(controller);
                viewHolder.ivImgContent.setImageURIOnly(imageUri);
            } else {
                viewHolder.ivImgContent.setImageURI(imageUri, false);
            }
            viewHolder.ivImgContent.setVisibility(View.VISIBLE);
            viewHolder.ivImgContentMask.setVisibility(View.VISIBLE);
            viewHolder.ivImgContent.setAlpha(1.0f);

            // Sent images show an upload overlay while the operation result is 2 and the message
            // is at most 300 seconds old, comparing current seconds with the entry timestamp. The
            // overlay matches the image box, dims the image to half alpha and spins the loading
            // icon.
            if (viewHolder.isSend) {
                if ((entry.getOperationResult() == 2)) {
                    long curTime = System.currentTimeMillis() / 1000;
                    long sendingTime = entry.getTimestamp();
                    if (curTime <= sendingTime + 300) {
                        viewHolder.rlLoadingCircle.setLayoutParams(new RelativeLayout.LayoutParams(finalWidth, finalHeight));
                        viewHolder.rlLoadingCircle.setVisibility(View.VISIBLE);
                        // The shown progress is one below the stored value, floored at zero. For
                        // example, 100 shows "99%" and 0 shows "0%".
                        viewHolder.tvProgress.setText(Math.max(0, entry.getProgress() - 1) + "%");
                        Animation anima = AnimationUtils.loadAnimation(mContext, R.anim.center_rotate);
                        anima.setInterpolator(new LinearInterpolator());
                        viewHolder.ivLoading.startAnimation(anima);
                        viewHolder.ivImgContent.setAlpha(0.5f);
                    }
                } else {
                    // Any other result removes the overlay and stops the spinner left over from a
                    // recycled row.
                    viewHolder.rlLoadingCircle.setVisibility(View.GONE);
                    viewHolder.ivLoading.clearAnimation();
                    viewHolder.ivImgContent.setAlpha(1.0f);
                    viewHolder.tvProgress.setText(entry.getProgress() + "%");
                }
            }

            viewHolder.tvContent.setVisibility(View.GONE);
            if (viewHolder.rlShare != null) {
                viewHolder.rlShare.setVisibility(View.GONE);
            }
        } else if (entry.getPayloadType().equals(ChatEntry.PayloadType.SHARE)) {
            viewHolder.rlBody.setVisibility(View.VISIBLE);
            viewHolder.tvMissMsg.setVisibility(View.GONE);

            viewHolder.tvContent.setVisibility(View.GONE);
            viewHolder.ivImgContent.setVisibility(View.GONE);
            viewHolder.ivImgContentMask.setVisibility(View.GONE);

            if (viewHolder.rlShare != null) {
                // A share card shows a title, a short summary and a 120-size thumbnail. The
                // thumbnail falls back to a local file named by the entry text when no URL exists.
                ChatEntry.ShareObject shareObject = entry.getShareObject();
                if (shareObject != null) {
                    viewHolder.tvShareTitle.setText(shareObject.getTitle());
                    viewHolder.tvShareBrief.setText(shareObject.getBrief());
                    shareObject.getLink();

                    if(viewHolder.ivShareImg != null) {
                        String imageSource = entry.getUrl(ChatEntry.UrlType.SIZE_120);
                        if (imageSource == null || imageSource.equals("")) {
                            Uri imageUri = getFileUri(entry.getText());
                            viewHolder.ivShareImg.setImageURI(imageUri);
                        } else {
                            viewHolder.ivShareImg.setImageURI(Uri.parse(imageSource));
                        }
                    }
                }

                viewHolder.rlShare.setVisibility(View.VISIBLE);
                viewHolder.rlShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        } else if (entry.getPayloadType().equals(ChatEntry.PayloadType.TEXT) || entry.getPayloadType().equals(ChatEntry.PayloadType.EMPTY_BODY)) {
            viewHolder.rlBody.setVisibility(View.VISIBLE);
            viewHolder.tvMissMsg.setVisibility(View.GONE);

            // Text is converted to a spannable with emoticons at size 18, and all link kinds are
            // auto-linked. Links are blue on view type 0 rows and white on the others, to contrast
            // with each bubble.
            viewHolder.tvContent.setText(EmotionManager.ContentToSpannable(mContext, entry.getText(), 18));
            viewHolder.tvContent.setAutoLinkMask(Linkify.ALL);
            if (getItemViewType(position) == 0){
                viewHolder.tvContent.setLinkTextColor(mContext.getResources().getColor(R.color.blue));
            }else {
                viewHolder.tvContent.setLinkTextColor(mContext.getResources().getColor(R.color.white));
            }
            // LinkMovementMethod makes the detected links respond to taps inside the TextView.
            viewHolder.tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            // Clears any compound drawables a recycled row may have set.
            viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            viewHolder.tvContent.setVisibility(View.VISIBLE);
            viewHolder.ivImgContent.setVisibility(View.GONE);
            viewHolder.ivImgContentMask.setVisibility(View.GONE);
            if (viewHolder.rlShare != null) {
                viewHolder.rlShare.setVisibility(View.GONE);
            }

            setTextPayloadLongClick(viewHolder.tvContent, position);
        } else if (entry.getPayloadType().equals(ChatEntry.PayloadType.MISS_MASSAGE)) {
            // A missed-message marker hides the bubble and the time header and shows a fixed
            // notice line instead.
            viewHolder.rlBody.setVisibility(View.GONE);
            viewHolder.tvMissMsg.setVisibility(View.VISIBLE);
            viewHolder.tvMissMsg.setText(mContext.getResources().getString(R.string.miss_msg_txt));
            viewHolder.tvSendTime.setVisibility(View.GONE);
        } else if (entry.getPayloadType().equals(ChatEntry.PayloadType.CHANGE_NOTIFY)) {
            // Group change notices show an exit or join line. The text uses the user name, or the
            // user's uin when the name is empty. If neither kind of notice is present, the text is
            // set to null.
            viewHolder.rlBody.setVisibility(View.GONE);
            viewHolder.tvMissMsg.setVisibility(View.VISIBLE);
            String formatText = null;
            NotifyObject notifyObject = entry.getNotifyObject();
            if (notifyObject != null) {
                if (notifyObject.isGroupNotifyExit()) {
                    NotifyObject.GroupNotify groupNotify = notifyObject.getGroupNotifyExit();
                    String nickName = groupNotify.getUserName();
                    if (TextUtils.isEmpty(nickName)) {
                        nickName = groupNotify.getUserUin() + "";
                    }
                    formatText = String.format(mContext.getResources().getString(R.string.exit_group), nickName);
                } else if (notifyObject.isGroupNotifyJoin()) {
                    NotifyObject.GroupNotify groupNotify = notifyObject.getGroupNotifyJoin();
                    String nickName = groupNotify.getUserName();
                    if (TextUtils.isEmpty(nickName)) {
                        nickName = groupNotify.getUserUin() + "";
                    }
                    formatText = String.format(mContext.getResources().getString(R.string.join_group), nickName);
                }
            }
            viewHolder.tvMissMsg.setText(formatText);
        } else {
            // Any other payload type shows a fixed "unknown message type" text in the bubble.
            viewHolder.rlBody.setVisibility(View.VISIBLE);
            viewHolder.tvMissMsg.setVisibility(View.GONE);
            viewHolder.tvContent.setText(EmotionManager.ContentToSpannable(mContext, mContext.getResources().getString(R.string.msg_type_unknown), 18));
            viewHolder.tvContent.setAutoLinkMask(Linkify.ALL);
            viewHolder.tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            viewHolder.tvContent.setVisibility(View.VISIBLE);
            viewHolder.ivImgContent.setVisibility(View.GONE);
            viewHolder.ivImgContentMask.setVisibility(View.GONE);
            if (viewHolder.rlShare != null) {
                viewHolder.rlShare.setVisibility(View.GONE);
            }
        }

        // A sent row shows the error icon and text for any operation result other than 0 or 2.
        // These views are looked up only in the right layout.
        if (viewHolder.isSend) {
            if ((entry.getOperationResult() != 0) && (entry.getOperationResult() != 2)) {
                viewHolder.ivSendStatus.setVisibility(View.VISIBLE);
                viewHolder.tv_SendError.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ivSendStatus.setVisibility(View.INVISIBLE);
                viewHolder.tv_SendError.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Caches a row's child views so recycled rows are rebound without lookups. Fields are null
     * when a layout does not contain that view, as with the send-status views on left rows.
     */
    public static class ViewHolder {
        public FrescoImageView ivUserHead;
        public TextView tvSendTime;
        public TextView tvUserName;
        public ImageView ivUserLabel;
        public TextView tvContent;
        public TextView tvTime;
        public FrescoImageView ivImgContent;
        public ImageView ivSendStatus;
        public RelativeLayout rlLoadingCircle;
        public ImageView ivLoading, ivImgContentMask;
        public TextView tvProgress;
        public TextView tv_SendError;
        public RelativeLayout tlVoiceBody;
        public RelativeLayout tlVoiceClick;
        public ImageView ivPlayAnim;
        public TextView tvRecordDuration;
        public boolean isSend;
        public TextView tvMissMsg;
        public RelativeLayout rlBody;
        public RelativeLayout rlShare;
        public TextView tvShareTitle;
        public FrescoImageView ivShareImg;
        public TextView tvShareBrief;
    }

    /**
     * Registers four items on one PopupMenu: forward, copy, add to quick replies, and add to
     * medical record. Each handler receives the bundle that the long-press listener passed to
     * showMenu and reads the row position from its "INDEX" key.
     */
    private void initPopMenu() {
        if (mPopupMenu == null) {
            mPopupMenu = new PopupMenu();
            mPopupMenu.init(mContext, null);

            // Forward passes the whole bundle to the contact picker and starts it for a result, so
            // the host activity receives the outcome under REQUEST_CODE_FORWARD_MESSAGE.
            mPopupMenu.addItem(Constant.POPMENU_ITEM_FORWARD_MESSAGE, "转发", true, new PopupMenu.OnPopupMenuListener() {
                @Override
                public void onClick(long lID, Bundle bundle) {
                    //Forward
                    if (bundle != null) {
                        Intent intent = new Intent(mContext, ContactForwardSelectActivity.class);
                        intent.putExtra("BUNDLE", bundle);
                        ((Activity) mContext).startActivityForResult(intent, Constant.REQUEST_CODE_FORWARD_MESSAGE);
                    }
                }
            });

            mPopupMenu.addItem(Constant.POPMENU_ITEM_COPY, "复制", true, new PopupMenu.OnPopupMenuListener() {
                @Override
                public void onClick(long lID, Bundle bundle) {
                    if (bundle != null) {
                        int position = bundle.getInt("INDEX");
                        // The entry is looked up again by position when the item is tapped. The
                        // copy action acts only on TEXT payloads.
                        ChatEntry chatEntry = (ChatEntry) getItem(position);
                        if (chatEntry.getPayloadType() == ChatEntry.PayloadType.TEXT) {
                            String strText = chatEntry.getText();
                            ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                            cm.setText(strText);
                            Toast.makeText(mContext, "已复制", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            mPopupMenu.addItem(Constant.POPMENU_ITEM_ADD_QUICK_WORDS, "添加到快捷回复", true, new PopupMenu.OnPopupMenuListener() {
                @Override
                public void onClick(long lID, Bundle bundle) {
                    if (bundle != null) {
                        int position = bundle.getInt("INDEX");
                        ChatEntry chatEntry = (ChatEntry) getItem(position);
                        if (chatEntry.getPayloadType() == ChatEntry.PayloadType.TEXT) {
                            String strText = chatEntry.getText();
                            // A null return from add2Sentence counts as failure. Any other return
                            // shows the success toast.
                            if (ChatStorageWrapper.instance().add2Sentence(strText) == null) {
                                Toast.makeText(mContext, "添加失败", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mContext, "已添加", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });

            mPopupMenu.addItem(Constant.POPMENU_ITEM_ADD_MEDICAL_RECORD, "添加到病历", true, new PopupMenu.OnPopupMenuListener() {
                @Override
                public void onClick(long lID, Bundle bundle) {
                    if (bundle != null) {
                        int position = bundle.getInt("INDEX");
                        ChatEntry chatEntry = (ChatEntry) getItem(position);
                        // For images, the URI is resolved the same way as in row binding, remote
                        // URL first and then local file. It is passed with the sender's uin and no
                        // text.
                        if (chatEntry.getPayloadType() == ChatEntry.PayloadType.IMAGE) {
                            Uri imageUri;
                            String imageSource = chatEntry.getUrl(ChatEntry.UrlType.ORIGINAL);
                            Log.d(TAG, "imageSource: " + imageSource);
                            if (imageSource == null || imageSource.equals("")) {
                                imageUri = getFileUri(chatEntry.getText());
                            } else {
                                imageUri = Uri.parse(imageSource);
                            }

                            String strPicPath = imageUri.toString();
                            checkAddMedicalRecord(chatEntry.getUin(), strPicPath, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the image menu only when the sender is in the user cache. Otherwise it returns false
     * and leaves the long click unconsumed. Forward is shown and the two text-only items are
     * hidden. "Add to medical record" appears only for senders of user type 0.
     */
    private void setImagePayloadLongClick(View v, final int position) {
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ChatEntry chatEntry = (ChatEntry) getItem(position);
                User user = ChatStorage.instance().getUserInCache(chatEntry.getUin());
                if (user != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("INDEX", position);

                    mPopupMenu.showItem(Constant.POPMENU_ITEM_FORWARD_MESSAGE, true);
                    mPopupMenu.showItem(Constant.POPMENU_ITEM_COPY, false);
                    mPopupMenu.showItem(Constant.POPMENU_ITEM_ADD_QUICK_WORDS, false);
                    if (user.getUserType() == 0) {
                        mPopupMenu.showItem(Constant.POPMENU_ITEM_ADD_MEDICAL_RECORD, true);
                    } else {
                        mPopupMenu.showItem(Constant.POPMENU_ITEM_ADD_MEDICAL_RECORD, false);
                    }

                    mPopupMenu.showMenu(v, bundle);
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * The text menu shows forward, copy and quick-reply items and hides the medical-record item.
     */
    private void setTextPayloadLongClick(View v, final int position) {
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("INDEX", position);

                mPopupMenu.showItem(Constant.POPMENU_ITEM_FORWARD_MESSAGE, true);
                mPopupMenu.showItem(Constant.POPMENU_ITEM_COPY, true);
                mPopupMenu.showItem(Constant.POPMENU_ITEM_ADD_QUICK_WORDS, true);
                mPopupMenu.showItem(Constant.POPMENU_ITEM_ADD_MEDICAL_RECORD, false);

                mPopupMenu.showMenu(v, bundle);

                return false;
            }
        });
    }

    /**
     * Opens the diagnosis entry screen for the sender's patient archive. It first checks the
     * locally stored archive for the current team. If that is absent or has object id 0, it
     * queries the server for the archive list and then fetches the full archive, saves it locally
     * and opens the screen.
     */
    private void checkAddMedicalRecord(final long lUin, final String strPic, final String strText) {
        boolean bNoInfo = true;

        PatientArchives archives = ChatStorage.instance().getPatientArchivesByUin(SupperAppDoctorUtils.getTeamId(), lUin);
        // The null check has to come first, since getAbstract is called on the archive in the same
        // condition.
        if (archives != null && archives.getAbstract().getObjectID() != 0) {
            bNoInfo = false;
        }
        if (!bNoInfo) {
            startAddDiagnosesInfoActivity(archives.getAbstract().getObjectID(), strPic, strText);
        } else {
            // The list query is asynchronous. Results arrive in onQueryPatientArchivesList, while
            // the returned id only reports whether the request could be issued.
            long lRet = NetManagerWrapper.instance().queryPatientArchivesList(SupperAppDoctorUtils.getTeamId(), lUin, "", 2, 0, Long.MAX_VALUE, new NetManagerResponseHandler() {
                @Override
                public void onQueryPatientArchivesList(long lID, int nRet, PatientArchives.Abstract abs) {
                    super.onQueryPatientArchivesList(lID, nRet, abs);

                    if (!ErrorCode.isResultFailed(nRet)) {
                        // A successful reply with no abstract means the patient has no archive. In
                        // that case the no-record screen opens with the uin, the photo (if any)
                        // and the text.
                        if (abs != null) {
                            NetManagerWrapper.instance().queryPatientArchives(abs.getObjectID(), new NetManagerResponseHandler() {
                                @Override
                                public void onQueryPatientArchives(long lID, int nRet, PatientArchives archives) {
                                    super.onQueryPatientArchives(lID, nRet, archives);
                                    // The fetched archive is saved locally before the screen
                                    // opens, so the next call finds it in the local lookup and
                                    // skips the network.
                                    if (!ErrorCode.isResultFailed(nRet)) {
                                        ChatStorage.instance().savePatientArchives(archives);
                                        startAddDiagnosesInfoActivity(archives.getAbstract().getObjectID(), strPic, strText);
                                    }
                                }
                            });

                        } else {
                            Intent intent = new Intent(mContext, NoMedicalRecordActivity.class);
                            intent.putExtra("uin", lUin);
                            ArrayList<String> listPhoto = new ArrayList<String>();
                            if (strPic != null) {
                                listPhoto.add(strPic);
                            }

                            intent.putStringArrayListExtra("photo_list", listPhoto);
                            intent.putExtra("text", strText);
                            mContext.startActivity(intent);
                        }
                    }
                }
            });

            // Only a failure to issue the request shows a toast here. Failed results inside the
            // callbacks open no screen.
            if (ErrorCode.isReturnFailed(lRet)) {
                Toast.makeText(mContext, "操作失败，请检查网络连接后重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The photo list holds the one picture, or is empty when none is given. The result is
     * delivered to GroupChatActivity under RESQUEST_ADD_DIAGNOSES_INFO, so the context must be
     * that activity.
     */
    private void startAddDiagnosesInfoActivity(long lArchiveID, String strPci, String strText) {
        Intent intent = new Intent(mContext, AddDiagnosesInfoActivity.class);
        intent.putExtra("archive_id", lArchiveID);
        ArrayList<String> listPic = new ArrayList<String>();
        if (strPci != null) {
            listPic.add(strPci);
        }
        intent.putStringArrayListExtra("diag_photo_list", listPic);
        intent.putExtra("diag_text", strText);
        ((GroupChatActivity) mContext).startActivityForResult(intent, GroupChatActivity.RESQUEST_ADD_DIAGNOSES_INFO);
    }

    private Uri getFileUri(String content) {
        String strFile = null;
        int separatorIndex = content.lastIndexOf(File.separator);
        if (separatorIndex < 0) {
            strFile = Constant.TEMP_STORAGE_PATH + content;
        } else {
            strFile = content;
        }

        return Uri.parse("file://" + strFile);
    }

    /**
     * Listener handed to requestAudioFocus whenever a voice clip starts playing.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };
}
