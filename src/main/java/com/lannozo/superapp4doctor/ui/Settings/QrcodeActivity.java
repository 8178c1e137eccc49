/*
 * Shows the signed-in user's name, avatar and QR code, and lets the user share a screenshot of
 * that page. The QR image comes from one of two sources: a URL passed in the intent, which is
 * encoded locally into a JPEG, or the file kept by WechatQrcode, which is generated on demand.
 * Either path ends in onGenerateCompleted, which posts run() to the UI thread, and run() calls
 * showQrcode. Once the image has loaded, a delayed capture stores the main layout as mScreen,
 * writes it to SCREEN_LOCAL_PATH, builds mScreenThumb and only then reveals the Share toolbar
 * text. The share handlers read those bitmaps or that file, and the share widget and mask layout
 * are always shown and hidden together.
 */
package com.lannozo.superapp4doctor.ui.Settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.qhcommlib.ui.BaseActivity;
import com.tencent.qhcommlib.utils.scheduler.SchedulerTask;
import com.tencent.qhcommlib.utils.scheduler.TaskSchedulerManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.lannozo.superapp4doctor.Constant;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.controller.BaseController;
import com.lannozo.superapp4doctor.controller.UserInfoController;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.ui.chatting.adapter.SimpleImageWithTextAdapter;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.ui.common.ShareWidget;
import com.lannozo.superapp4doctor.utils.CommonMethod;
import com.lannozo.superapp4doctor.utils.OpenQQNativeSDKWrapper;
import com.lannozo.superapp4doctor.utils.QRCodeEncoder;
import com.lannozo.superapp4doctor.utils.WXNativeSDKWrapper;
import com.lannozo.superapp4doctor.utils.WechatQrcode;
import com.lannozo.superapp4doctor.utils.WeiboNativeSDKWrapper;
import com.lannozo.superapp4doctor.utils.image.FrescoImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class QrcodeActivity extends BaseActivity implements Runnable, WechatQrcode.QrcodeGeneratorNotify
{
    /**
     * Intent extra key for the text to encode; when it is absent or empty, the activity falls back
     * to the WechatQrcode file.
     */
    public static final String PARAM_QRCODE_URL = "qrcode_url";
    private final String TAG = getClass().getSimpleName();

    /**
     * Set in onDestroy and checked in run(), so a generator notification that arrives late does
     * not touch the views of a destroyed activity.
     */
    private boolean mDestroy = false;
    /**
     * Written by onGenerateCompleted, possibly off the UI thread, and read by run() after
     * postToUIThread hands it over.
     */
    private boolean mQrcodeGenSuccess = false;
    private Context mContext;
    private ImageView mViewIcon;
    private ImageView mQrcodeView;
    private TextView mUserName;
    private FrescoImageView mHeadIcon;
    private ShareWidget mShareWidget;
    private LinearLayout mMainLayout;
    private RelativeLayout mMaskLayout;

    /**
     * Drawing cache of mMainLayout, null until the capture task runs; the Share text stays
     * invisible until then, and it is the only way to open the share widget.
     */
    private Bitmap mScreen;
    /**
     * Scaled copy of mScreen sized THUMB_WIDTH by THUMB_HEIGHT, passed to the WeChat share calls;
     * onDestroy recycles it.
     */
    private Bitmap mScreenThumb;
    /**
     * The dp sizes are converted once, when the class is loaded.
     */
    private final static int THUMB_WIDTH = (int)CommonMethod.fromDpToPx(60);
    private final static int THUMB_HEIGHT = (int)CommonMethod.fromDpToPx(106);
    /**
     * Directory on external storage that onCreate creates, so the capture task can write into it.
     */
    private final static String SCREEN_LOCAL_DIR = Environment.getExternalStorageDirectory() + "/superapp4doctor";
    /**
     * Rewritten on every capture; only the QQ share reads it, by path.
     */
    private final static String SCREEN_LOCAL_PATH = SCREEN_LOCAL_DIR + "/qrcode_share.jpg";

    private String mQrCodeUrl = "";
    /**
     * Path returned by createQRCodeFile; null when encoding failed, and unused when no URL was
     * passed.
     */
    private String mQRCodeFile;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        mContext = this;

        // The directory must exist before the capture task opens a FileOutputStream in it, or that
        // write throws and the QQ share has no file.
        File localDir = new File(SCREEN_LOCAL_DIR);
        if (!localDir.exists()) {
            localDir.mkdirs();
        }

        initToolBar();

        mMainLayout = (LinearLayout)this.findViewById(R.id.main_layout);

        mMaskLayout = (RelativeLayout)this.findViewById(R.id.mask_layout);
        // Tapping the dimmed mask closes the share panel, the same as back and the toolbar left
        // button.
        mMaskLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mShareWidget.hide();
                mMaskLayout.setVisibility(View.GONE);
            }
        });

        mViewIcon = (ImageView)findViewById(R.id.icon);
        mQrcodeView = (ImageView)findViewById(R.id.qrcode);

        mUserName = (TextView)findViewById(R.id.tv_name);
        mHeadIcon = (FrescoImageView) findViewById(R.id.item_image);

        mShareWidget = new ShareWidget();
        // Drops one share target, matched by its display label, before the widget builds its
        // items.
        List<String> excludeItem = new ArrayList<String>();
        excludeItem.add("QQ空间");
        mShareWidget.initialize(this, excludeItem);
        // Items are matched by exact label text; any item that matches none of these labels keeps
        // the listener ShareWidget gave it.
        for (SimpleImageWithTextAdapter.Item item : mShareWidget.getShareItems()) {
            if (item.getText().equals("微信好友")) {
                item.setClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // WeChat receives the full screenshot and the thumbnail as bitmaps, so it
                        // does not depend on the JPEG write succeeding.
                        WXNativeSDKWrapper.sendImageToSession(QrcodeActivity.this, mScreen, mScreenThumb,
                                                               "share_qrcode");
                    }
                });
            } else if (item.getText().equals("朋友圈")) {
                item.setClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        WXNativeSDKWrapper.sendImageToTimeline(QrcodeActivity.this, mScreen, mScreenThumb,
                                                               "share_qrcode");
                    }
                });
            } else if (item.getText().equals("QQ")) {
                item.setClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // QQ shares by file path rather than bitmap, so it sends whatever the last
                        // capture wrote; only errors are reported to the user, as a toast.
                        OpenQQNativeSDKWrapper.sendImageShareToSession(QrcodeActivity.this, SCREEN_LOCAL_PATH, "帮医邦医生版",
                                                           new IUiListener()
                                                           {
                                                               @Override
                                                               public void onComplete(Object o)
                                                               {
                                                               }

                                                               @Override
                                                               public void onError(UiError uiError)
                                                               {
                                                                   Toast toast = Toast.makeText(QrcodeActivity.this, "分享失败: " + uiError.errorMessage + " - " + uiError.errorDetail, Toast.LENGTH_SHORT);
                                                                   toast.show();
                                                               }

                                                               @Override
                                                               public void onCancel()
                                                               {
                                                               }
                                                           });
                    }
                });
            } else if (item.getText().equals("微博")) {
                item.setClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Weibo receives an immutable copy, so whatever it does to the bitmap
                        // leaves mScreen, still used by the other share targets, untouched.
                        WeiboNativeSDKWrapper.sendImageShareToSession(QrcodeActivity.this, mScreen.copy(mScreen.getConfig(), false));
                    }
                });
            }
        }

        // The name and avatar load on a background task, independently of the QR code.
        ansyShowUserInfo();

        mQrCodeUrl = getIntent().getStringExtra(PARAM_QRCODE_URL);
        // With no URL, the generator path is used; it may show the cached code at once or show a
        // spinner until the generator notifies this activity.
        if (mQrCodeUrl == null || mQrCodeUrl.isEmpty()) {
            checkQrcode();
        } else {
            // If encoding fails, neither branch calls onGenerateCompleted, so no QR code appears
            // and Share stays hidden.
            mQRCodeFile = createQRCodeFile(mQrCodeUrl);
            if (mQRCodeFile != null && !mQRCodeFile.isEmpty()) {
                onGenerateCompleted(true);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mDestroy = true;

        // The identity check avoids recycling mScreen when createScaledBitmap returned its source
        // bitmap unchanged.
        if (mScreenThumb != null && mScreenThumb != mScreen) {
            mScreenThumb.recycle();
            mScreenThumb = null;
        }
    }

    /**
     * Encodes strContent into a fixed temp JPEG and returns its path, or null if anything throws.
     * The old file is deleted first, so a failed encode cannot leave a stale code behind under the
     * returned name. Sizes scale with screen density and are rounded by adding 0.5: at density
     * 2.0, 192 dp becomes 384 px (384.5 truncated) and 1 dp becomes 2 px.
     */
    private String createQRCodeFile(String strContent)
    {
        String strFile = Constant.TEMP_STORAGE_PATH + "qrcode_param.jpg";

        File fileDir = new File(Constant.TEMP_STORAGE_PATH);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        File file = new File(strFile);
        if (file.exists()) {
            file.delete();
        }

        try {
            file = new File(strFile);

            QRCodeEncoder encoder = new QRCodeEncoder((int)(192 * getResources().getDisplayMetrics().density + 0.5f),
                                                      (int)(1 * getResources().getDisplayMetrics().density + 0.5f));
            Bitmap bitmap = encoder.encodeAsBitmap(strContent);

            ByteArrayOutputStream baoS = new ByteArrayOutputStream();
            // Quality 40 keeps the file small; the bitmap is recycled straight after compressing,
            // because only the bytes are needed from then on.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baoS);
            bitmap.recycle();

            byte[] b = baoS.toByteArray();

            CommonMethod.saveToFile(b, strFile);
        } catch (Exception e) {
            e.printStackTrace();
            strFile = null;
        }

        return strFile;
    }

    /**
     * Built during construction, before onCreate runs, so initToolBar and the capture task can use
     * it.
     */
    CToolBarHelper mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
    private void initToolBar()
    {
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Mirrors onBackPressed, so the left arrow closes an open share panel before it
                // closes the page.
                if (mShareWidget.isVisible()) {
                    mShareWidget.hide();
                    mMaskLayout.setVisibility(View.GONE);
                } else {
                    finish();
                }
            }
        });
        mRigthTextToolBar.setTitle("我");
        mRigthTextToolBar.setRightText("分享");
        mRigthTextToolBar.setRightTextColor(getResources().getColor(R.color.blue_press_text));
        // INVISIBLE rather than GONE keeps the toolbar layout stable; the capture task sets it
        // VISIBLE once the share bitmaps exist.
        mRigthTextToolBar.setRightTextVisable(View.INVISIBLE);
        mRigthTextToolBar.setRightTextClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mShareWidget.show();
                mMaskLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        if (mShareWidget.isVisible()) {
            mShareWidget.hide();
            mMaskLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Looks up the current user's name and logo URI off the UI thread and falls back to a res: URI
     * for the bundled default head; updateInfoToView then applies both on the UI thread.
     */
    private void ansyShowUserInfo()
    {
        TaskSchedulerManager.getInstance().push(
                1, new SchedulerTask(SchedulerTask.Priority.HIGH) {
                    @Override
                    public void run() {
                        UserInfoController infoController =
                                new UserInfoController(LocalStorage.getCurUin());
                        String nick = infoController.getName();
                        Uri uri = infoController.getLogoUri();
                        if (uri == null) {
                            // Built lazily once and kept in a static field, so later instances
                            // reuse the same URI.
                            if (mDefaultHeadUri == null) {
                                mDefaultHeadUri = (new Uri.Builder()).scheme("res")
                                        .path(String.valueOf(R.drawable.default_head_large))
                                        .build();
                            }
                            uri = mDefaultHeadUri;
                        }
                        updateInfoToView(nick, uri);
                    }
                });
    }

    private void updateInfoToView(final String nickName, final Uri uri)
    {
        TaskSchedulerManager.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                mUserName.setText(nickName);
                mHeadIcon.setImageURI(uri);
            }
        });
    }

    /**
     * A valid cached code is shown straight away; otherwise a spinner runs while WechatQrcode
     * checks, and it calls back through onGenerateCompleted.
     */
    private void checkQrcode()
    {
        if (WechatQrcode.isQrcodeVaild()) {
            showQrcode();
        } else {
            showLoading();
            WechatQrcode.setNotifyListener(this);
            WechatQrcode.check();
        }
    }

    private void showQrcode()
    {
        mViewIcon.clearAnimation();
        mViewIcon.setVisibility(View.GONE);
        mQrcodeView.setVisibility(View.VISIBLE);
        // Memory and disk caching are both off, so each display decodes the file as it is now; the
        // URL-based file is overwritten under the same name on every encode.
        DisplayImageOptions options =
                new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY)
                        .cacheInMemory(false).cacheOnDisk(false).considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).build();
        String strFile;
        // Uses the same test as onCreate to pick the source file, so this choice matches the path
        // that produced the code.
        if (mQrCodeUrl == null || mQrCodeUrl.isEmpty()) {
            strFile = "file://" + WechatQrcode.getQrcodeFileString();
        } else {
            strFile = "file://" + mQRCodeFile;
        }

        ImageLoader.getInstance().displayImage(strFile, mQrcodeView, options,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                    }

                    // The capture task is never pushed to the scheduler: the Runnable posted 500
                    // ms later calls its run() directly, so the capture executes on the UI thread
                    // after that delay.
                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        final SchedulerTask schedulerTask =
                                new SchedulerTask(SchedulerTask.Priority.HIGH) {
                                    @Override
                                    public void run() {
                                        // getDrawingCache returns a bitmap that belongs to the
                                        // view; mScreen keeps a reference to it rather than a
                                        // copy.
                                        mMainLayout.setDrawingCacheEnabled(true);
                                        mMainLayout.buildDrawingCache();
                                        mScreen = mMainLayout.getDrawingCache();
                                        FileOutputStream fos = null;
                                        try {
                                            // If this write fails, only the file-based QQ share is
                                            // affected. WeChat uses mScreen directly, Weibo a copy.
                                            fos = new FileOutputStream(SCREEN_LOCAL_PATH);
                                            mScreen.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            if (fos != null) {
                                                try {
                                                    fos.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        // For example, at density 2.0 the thumbnail is 120 by 212
                                        // px, whatever the aspect ratio of the screenshot.
                                        mScreenThumb = Bitmap.createScaledBitmap(mScreen, THUMB_WIDTH, THUMB_HEIGHT, true);

                                        // The capture already runs on the UI thread, where
                                        // Activity.runOnUiThread executes the Runnable
                                        // immediately.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mRigthTextToolBar.setRightTextVisable(View.VISIBLE);
                                            }
                                        });
                                    }
                                };

                        TaskSchedulerManager.getInstance().postDelayedOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                schedulerTask.run();
                            }
                        }, 500);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                });
    }

    /**
     * Hides the QR view and spins the icon with a linear interpolator, so the rotation speed stays
     * constant.
     */
    private void showLoading()
    {
        mViewIcon.setImageResource(R.drawable.loading2);
        mQrcodeView.setVisibility(View.GONE);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.center_rotate);
        anim.setInterpolator(new LinearInterpolator());
        mViewIcon.startAnimation(anim);
    }

    /**
     * Reached through postToUIThread from onGenerateCompleted; on failure it does nothing, so the
     * spinner keeps running and Share stays hidden.
     */
    @Override
    public void run()
    {
        if (mQrcodeGenSuccess && !mDestroy) {
            showQrcode();
        }
    }


    /**
     * Called by WechatQrcode, or directly from onCreate when a URL was encoded; the flag is stored
     * before the post, so run() reads the final result.
     */
    @Override
    public void onGenerateCompleted(boolean success)
    {
        mQrcodeGenSuccess = success;
        new BaseController().postToUIThread(this);
    }

    @Override
    public void finish()
    {
        super.finish();

        // Applies the slide-out transition to every finish, including the one reached through
        // super.onBackPressed.
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    @Override
    public String getActiveShortName()
    {
        return "qr_act";
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Weibo reports its result by redelivering this activity with an extra; -1 means the extra
        // is absent and the intent is not a Weibo result.
        int errCode = intent.getIntExtra("weibo_errcode", -1);
        if (errCode == -1) {
            return;
        }

        switch (errCode) {
            // Only code 2 is treated as a failure that the user sees; every other code is ignored.
            case 2:
                Toast toast = Toast.makeText(this, "微博分享失败", Toast.LENGTH_SHORT);
                toast.show();
                break;

            default:
                break;
        }
    }

    /**
     * Static, so it is shared across instances and set from the background task in
     * ansyShowUserInfo.
     */
    private static Uri mDefaultHeadUri;
}
