/*
 * Displays one picture full screen from a Uri argument set through newInstance. On launch it
 * builds a long-press popup menu (forward, save), passes single taps on to the host activity, and
 * loads the picture. http(s) Uris are downloaded once per process and cached in a static map from
 * URL to local file; other Uris are read from their path. The local path kept in mFilePath feeds
 * both saving and forwarding. Forwarding picks a contact in another activity and, on its result,
 * sends the file as a new image chat entry.
 */
package com.lannozo.superapp4doctor.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.tencent.qhcommlib.ui.BaseFragment;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.controller.ChatController;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.ui.Contact.ContactForwardSelectActivity;
import com.lannozo.superapp4doctor.ui.MedicalRecord.PopupMenu;
import com.lannozo.superapp4doctor.utils.ChatEntryUtil;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.views.CustomFrameLayout;
import com.lannozo.superapp4doctor.views.ZoomImageView;

import java.util.HashMap;
import java.util.Map;

public class PictureFragment extends BaseFragment {

    private final static String TAG = PictureFragment.class.getSimpleName();

    /**
     * Matches the contact picker's result in onActivityResult.
     */
    private static final int REQUEST_CODE_FORWARD_TO_FRIEND = 12304;

    private ZoomImageView mZoomImageView;
    private String mFilePath;
    private Bitmap mBitmap;

    private PopupMenu mPopupMenu;

    private CustomFrameLayout mFrameLayout;

    @Override
    public int getViewLayoutId() {
        return R.layout.fragment_picture;
    }

    /**
     * Set in onDestroyView and cleared in onLaunch. setFitScreenPicture checks it, so a download
     * that finishes after the view is gone only records the path.
     */
    private boolean mIsDestroyed = false;

    /**
     * 防止重复加载图片
     */
    private static Map<String, String> mFilePathMap = new HashMap<String, String>();

    @Override
    public void onLaunch() {
        super.onLaunch();
        mIsDestroyed = false;
        initPopMenu();
        Uri pic = getArgsPicture();
        mZoomImageView = (ZoomImageView) findViewById(R.id.zoom_image);
        mFrameLayout = (CustomFrameLayout) findViewById(R.id.frame_layout);
        mFrameLayout.setLongPressListener(new CustomFrameLayout.OnLongPressListener() {
            @Override
            public void onLongPress() {
                // A long press anywhere on the frame shows the menu anchored to it.
                mPopupMenu.showMenu(mFrameLayout, null);
            }
        });

        mFrameLayout.setSingleTapUpListener(new CustomFrameLayout.OnSingleTapUpListener() {
            @Override
            public void onSingleTapUp() {
                // A host that implements OnSingleTapPictureListener receives the tap; any other
                // host only logs it.
                try {
                    OnSingleTapPictureListener listener = (OnSingleTapPictureListener) getActivity();
                    listener.onSingleTapPictureListener();
                } catch (ClassCastException e) {
                    Log.d(TAG, "attached activity not implement onSingleTapPictureListener interface");
                }
            }
        });

        showPicture(pic);
    }

    private void initPopMenu() {
        // The menu is built once per fragment instance; a later onLaunch reuses it.
        if (mPopupMenu == null) {
            mPopupMenu = new PopupMenu();
            mPopupMenu.init(getActivity(), null);

            // Opens the contact picker; the forward itself happens in onActivityResult.
            mPopupMenu.addItem(5L, "转发给朋友", true, new PopupMenu.OnPopupMenuListener() {
                @Override
                public void onClick(long lID, Bundle info) {
                    Intent intent = new Intent(mContext, ContactForwardSelectActivity.class);

                    startActivityForResult(intent, REQUEST_CODE_FORWARD_TO_FRIEND);
                }
            });

            mPopupMenu.addItem(1L, "保存图片", true, new PopupMenu.OnPopupMenuListener() {
                @Override
                public void onClick(long lID, Bundle info) {
                    if (lID == 1L) {
                        // Copies the current local file into the app's public data dir and toasts
                        // the outcome.
                        if (CommonMethod.savePictureToAppPublicDataDir(mFilePath)) {
                            Toast.makeText(mContext, "已保存", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, "保存失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    private void showPicture(final Uri pic) {
        // Checking the prefix "http" covers both http and https. A web URL is downloaded the first
        // time and read from the map after that; a file Uri is used by its path directly.
        if (pic.getScheme().startsWith("http")) {
            if (!mFilePathMap.containsKey(pic.toString())) {
                NetManagerWrapper.instance().downloadFile(pic.toString(), new NetManagerResponseHandler(){

                    @Override
                    public void onDownloadFile(long lID, int nRet, String strFile) {
                        super.onDownloadFile(lID,nRet,strFile);
                        // Only result 0 counts as success, and only then is the path shown and
                        // cached.
                        if(nRet==0) {
                            setFitScreenPicture(strFile);
                            mFilePathMap.put(pic.toString(), strFile);
                        }
                    }
                });
            } else {
                setFitScreenPicture(mFilePathMap.get(pic.toString()));
            }
        } else {
            setFitScreenPicture(pic.getPath());
        }
    }

    private void setFitScreenPicture(String picPath) {
        // Stored even after destroy, so save and forward still have the path.
        mFilePath = picPath;
        if (!mIsDestroyed) {
            mBitmap = CommonMethod.getFitScreenBitmap(getContext(), picPath); //控制缩放倍数
            mZoomImageView.setImageBitmap(mBitmap);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mIsDestroyed = true;
        // The view lets go of the bitmap before it is recycled, so it never draws a recycled
        // bitmap.
        mZoomImageView.setImageBitmap(null);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }

    }

    private Uri getArgsPicture() {
        Parcelable param = getArguments().getParcelable("k_pic");
        return (Uri) param;
    }

    public long getArgsPictureID() {
        return getArguments().getLong("k_pic_id");
    }

    /**
     * The keys "k_pic" and "k_pic_id" are read back by getArgsPicture and getArgsPictureID.
     */
    public static PictureFragment newInstance(Uri pic, long id) {
        Bundle args = new Bundle();
        args.putParcelable("k_pic", pic);
        args.putLong("k_pic_id", id);
        PictureFragment fragment = new PictureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Lets the host ask whether the zoomed image can still move horizontally for this event or
     * distance.
     */
    public boolean isCanMovePicture(MotionEvent event) {
        return mZoomImageView.isCanMoveX(event);
    }

    public boolean isCanMovePicture(float deltaX) {
        return mZoomImageView.isCanMoveX(deltaX);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FORWARD_TO_FRIEND) {
            if (resultCode == Activity.RESULT_OK) {
                // Forwards only when the picker returned data and a local file path is known, from
                // a finished download or a local Uri.
                if (data != null && mFilePath != null) {
                    // Both extras fall back to 0 when the picker does not set them.
                    long conversationID = data.getLongExtra("conversation_id", 0L);
                    int conversationType = data.getIntExtra("conversation_type", 0);
                    data.getIntExtra("group_type", 0);

                    long srcUin = LocalStorage.getCurUin();
                    String srcNickName = LocalStorage.getCoreData("nickname");

                    // The new entry carries the current uin and stored nickname as sender and
                    // targets the chosen conversation.
                    ChatEntry entry = ChatEntryUtil.newSendImageChatEntry(getApplicationContext(), srcUin, srcNickName, conversationID, conversationType,  mFilePath);

                    ChatController.forwardMessage(conversationID, conversationType, entry);
                }
            }
        }
    }

    /**
     * fragment activity should implement this interface to listen on single tap gesture
     */
    public static interface OnSingleTapPictureListener {
        void onSingleTapPictureListener();
    }
}
