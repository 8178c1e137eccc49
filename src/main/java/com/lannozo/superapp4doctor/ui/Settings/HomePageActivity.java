/*
 * Shows the current user's home page in a web view and lets it be shared through a set of share
 * targets. The page URL comes from the cloud config for the current uin, and nothing is loaded
 * when it is empty. After each page finishes, injected script passes the page's logo, title and
 * summary back through the "analyzer" bridge; these fill the share fields, and the logo is
 * downloaded and shrunk into a byte array. The toolbar's share text opens the share widget and a
 * mask over the page. A touch on the page, the back key and the left button each close them before
 * doing anything else.
 */
package com.lannozo.superapp4doctor.ui.Settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.tencent.qhcommlib.Config.CloudConfigManager;
import com.tencent.qhcommlib.Config.CloudData;
import com.tencent.qhcommlib.ui.BaseActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.ui.chatting.adapter.SimpleImageWithTextAdapter;
import com.lannozo.superapp4doctor.ui.common.CToolBarHelper;
import com.lannozo.superapp4doctor.ui.common.ShareWidget;
import com.lannozo.superapp4doctor.utils.OpenQQNativeSDKWrapper;
import com.lannozo.superapp4doctor.utils.WXNativeSDKWrapper;
import com.lannozo.superapp4doctor.utils.WeiboNativeSDKWrapper;
import com.lannozo.superapp4doctor.views.ProgressWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.Header;

public class HomePageActivity extends BaseActivity {

    /**
     * Fallback title used by prepareShareTitle when the user or the user's company info is
     * missing.
     */
    private final static String INVITATION_TITLE = "邀请";
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private ProgressWebView mContentView;
    private User mUser;

    private ShareWidget mShareWidget;
    private RelativeLayout mMaskLayout;
    /**
     * Starts empty, so a share sent before the page reports a summary carries an empty description
     * rather than null.
     */
    private String mShareDescription = "";
    /**
     * Null until the page reports a title or prepareShareTitle fills in a fallback.
     */
    private String mShareTitle;
    /**
     * Set only together with a download attempt in onGetLogo; the OpenQQNativeSDKWrapper calls
     * pass this URL, while the other share calls pass the byte array.
     */
    private String mShareLogoUrl;
    /**
     * Null until a logo download succeeds; while it is non-null, onGetLogo starts no new download.
     */
    private byte[] mShareLogoByteArray;
    CToolBarHelper mRigthTextToolBar;

    public HomePageActivity() {
        mRigthTextToolBar = new CToolBarHelper(CToolBarHelper.ToolBarType.RIGHT_TEXT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home_page);

        mContext = this;
        initToolBar();

        mContentView = (ProgressWebView)findViewById(R.id.wv_homepage_webview);
        // While the share widget is open, a touch hides it and the mask and returns true so the
        // page never receives that touch; otherwise false lets the web view handle it.
        // mShareWidget is assigned later in onCreate, but touches can only arrive after onCreate
        // has returned.
        mContentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean bIsShown = false;
                if (mShareWidget.isVisible()) {
                    mShareWidget.hide();
                    mMaskLayout.setVisibility(View.GONE);
                    bIsShown = true;
                }
                return bIsShown;
            }
        });



        String url = "";
        // The cloud data can be null for this uin; url then stays "" and the check below skips all
        // web view setup and loading.
        CloudData data = CloudConfigManager.getInstance().getCloudData(LocalStorage.getCurUin());
        if (data != null) {
            url = data.getHomePageUrl();
        }

        if (!TextUtils.isEmpty(url)) {
            mContentView.getSettings().setJavaScriptEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // removeJavascriptInterface exists only from API 11, hence the version check.
                mContentView.removeJavascriptInterface("searchBoxJavaBridge_");
            }
            mContentView.setWebViewClient(new HomePageWebViewClient());
            mContentView.getSettings().setJavaScriptEnabled(true);
            // This name must match the window.analyzer calls that onPageFinished injects.
            mContentView.addJavascriptInterface(new JavaScriptInterface(), "analyzer");
            mContentView.loadUrl(url);
        }

        mUser = ChatStorage.instance().getUserInCache(LocalStorage.getCurUin());

        mMaskLayout = (RelativeLayout)findViewById(R.id.mask_layout);
        // Copied for the anonymous listeners; shares always send the configured home URL, even
        // after the user has followed links to other pages inside the view.
        final String finalUrl = url;
        mShareWidget = new ShareWidget();
        mShareWidget.initialize(this, null);
        // Listeners are attached by matching each item's label text exactly, so an item whose
        // label matches none of the five branches gets no listener here.
        for (SimpleImageWithTextAdapter.Item item: mShareWidget.getShareItems()) {
            String txt = item.getText();
            if (txt.equals("微信好友")) {
                item.setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each send first calls prepareShareTitle so that mShareTitle is never
                        // null when passed on.
                        prepareShareTitle();
                        WXNativeSDKWrapper.sendWebShareToSession(HomePageActivity.this, finalUrl, mShareTitle,
                                mShareDescription, mShareLogoByteArray,
                                "share_web");
                    }
                });
            }
            else if (txt.equals("朋友圈")) {
                item.setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        prepareShareTitle();
                        // This call takes no title, only the description and logo bytes.
                        WXNativeSDKWrapper.sendWebShareToTimeline(HomePageActivity.this, finalUrl, mShareDescription,
                                mShareLogoByteArray,
                                "share_web");
                    }
                });
            }
            else if (txt.equals("QQ")) {
                item.setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        prepareShareTitle();
                        // The logo URL is passed here rather than the bytes; it is null if no page
                        // has reported a logo yet.
                        OpenQQNativeSDKWrapper.sendWebShareToSession(HomePageActivity.this, finalUrl, mShareTitle,
                                mShareDescription, mShareLogoUrl, "帮医邦医生版", new IUiListener() {
                                    @Override
                                    public void onComplete(Object o) {
                                    }

                                    @Override
                                    public void onError(UiError uiError) {
                                        // Only errors give feedback, as a short toast with the
                                        // error message and detail; completion and cancel do
                                        // nothing.
                                        Toast toast = Toast.makeText(HomePageActivity.this, "分享失败: " + uiError.errorMessage + " - " + uiError.errorDetail, Toast.LENGTH_SHORT);
                                        toast.show();
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                    }
                });
            }
            else if (txt.equals("QQ空间")) {
                item.setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        prepareShareTitle();
                        OpenQQNativeSDKWrapper.sendWebShareToQZone(HomePageActivity.this, finalUrl, mShareTitle, mShareDescription, mShareLogoUrl, "帮医邦医生版", new IUiListener() {
                            @Override
                            public void onComplete(Object o) {
                            }

                            @Override
                            public void onError(UiError uiError) {
                                Toast toast = Toast.makeText(HomePageActivity.this, "分享失败: " + uiError.errorMessage + " - " + uiError.errorDetail, Toast.LENGTH_SHORT);
                                toast.show();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                });
            }
            else if (txt.equals("微博")) {
                item.setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        prepareShareTitle();
                        WeiboNativeSDKWrapper.sendWebShareToSession(HomePageActivity.this, finalUrl, mShareTitle, mShareDescription, mShareLogoByteArray);
                    }
                });
            }
        }
    }

    /**
     * The left button closes an open share widget first and finishes the screen only when none is
     * shown.
     */
    private void initToolBar()
    {
        mRigthTextToolBar.setContext(this);
        mRigthTextToolBar.initViewControl();
        mRigthTextToolBar.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 关闭分享对话框
                if (mShareWidget.isVisible()) {
                    mShareWidget.hide();
                    mMaskLayout.setVisibility(View.GONE);
                }
                else {
                    finish();
                }
            }
        });
        mRigthTextToolBar.setTitle("我的主页");
        mRigthTextToolBar.setRightText("分享");
        mRigthTextToolBar.setRightTextColor(getResources().getColor(R.color.blue_press_text));
        // Starts INVISIBLE, keeping its space in the toolbar; onPageFinished makes it VISIBLE once
        // a page has loaded and the widget has items.
        mRigthTextToolBar.setRightTextVisable(View.INVISIBLE);
        mRigthTextToolBar.setRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShareWidget.show();
                mMaskLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // -1 is the default when the extra is absent; only code 2 shows a failure toast, and every
        // other code is ignored.
        int errCode = intent.getIntExtra("weibo_errcode", -1);
        if (errCode != -1) {
            switch (errCode) {
                case 2: {
                    Toast toast = Toast.makeText(this, "微博分享失败", Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                }
                default:
                    // ignore
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bHandled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first steps through the web view's history; only when there is none does the
            // key fall through to the default handling.
            if (mContentView.canGoBack()) {
                mContentView.goBack();
                bHandled = true;
            }
        }

        if (!bHandled) {
            bHandled = super.onKeyDown(keyCode, event);
        }

        return bHandled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String getActiveShortName() {
        return "hp_act";
    }

    @Override
    public void onBackPressed() {
        // An open share widget is closed instead of leaving the screen.
        if (mShareWidget.isVisible()) {
            mShareWidget.hide();
            mMaskLayout.setVisibility(View.GONE);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Fills the title only when it is still null, so a title reported by the page is kept. With
     * hospital "A" and office "B" the result is "A B"; with no cached user or no company info it
     * becomes INVITATION_TITLE.
     */
    private void prepareShareTitle() {
        if (mShareTitle == null) {
            if (mUser != null && mUser.getUserCompany() != null) {
                mShareTitle = mUser.getUserCompany().getDoctorHospital() + " " + mUser.getUserCompany().getDoctorOffice();
            }
            else {
                mShareTitle = INVITATION_TITLE;
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish() so this left-in/right-out animation replaces the default
        // exit transition.
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    private class HomePageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only pages of the home page's own site load here, where scripts reach the "analyzer"
            // bridge; a link to another site opens in the browser.
            if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(view.getUrl()).getHost())) {
                view.loadUrl(url);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            // Returning true in both branches means the WebView never loads the URL on its own.
            // Same-host links are loaded through the explicit loadUrl, and any other host is
            // handed to ACTION_VIEW.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Each javascript: URL runs its expression in the loaded page. logo(), title() and
            // summary() must be defined by the page's own script, and their results come back
            // through the matching JavaScriptInterface method. If a function is missing, the
            // script fails in the page and that share field keeps its previous value.
            view.loadUrl("javascript:window.analyzer.onGetLogo(logo());");
            view.loadUrl("javascript:window.analyzer.onGetTitle(title());");
            view.loadUrl("javascript:window.analyzer.onGetDescription(summary());");

            // The share text appears only when the widget has items to offer.
            if (!mShareWidget.getShareItems().isEmpty()) {
                mRigthTextToolBar.setRightTextVisable(View.VISIBLE);
            }
        }
    }

    private class JavaScriptInterface {
        @JavascriptInterface
        public void onGetTitle(String title) {
            // Trims first, then flattens line breaks. For example, " A<br/>B\n" trims to "A<br/>B"
            // and becomes "A B". Spaces produced by replacing a tag at either end are not trimmed
            // again.
            mShareTitle = title.trim().replace("<br/>", " ").replace("\n", "").replace("\r", "").replace("<br>", " ");
        }

        @JavascriptInterface
        public void onGetLogo(final String logoUrl) {
            // A download starts only while no logo bytes exist. If one fails, the bytes stay null,
            // so the next finished page sets a new URL and tries again.
            if (mShareLogoByteArray == null) {
                mShareLogoUrl = logoUrl;

                AsyncHttpClient client = new AsyncHttpClient();
                // The handler saves the response body to a file and hands it to onSuccess, which
                // reads it back into memory. Failures are ignored.
                client.get(logoUrl, new FileAsyncHttpResponseHandler(HomePageActivity.this) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        ByteArrayOutputStream outputStream = null;
                        try {
                            Bitmap bitmap = null;
                            try {
                                FileInputStream inputStream = new FileInputStream(file.getPath());
                                outputStream = new ByteArrayOutputStream();
                                byte[] buffer = new byte[1024*4];
                                int length = 0;
                                // Copies the file into memory in 4 KB chunks until read returns -1
                                // at end of file.
                                while((length = inputStream.read(buffer)) != -1)
                                {
                                    outputStream.write(buffer, 0, length);
                                }

                                mShareLogoByteArray = outputStream.toByteArray();
                                // Shrink the logo until it fits the share thumbnail size limit
                                if (mShareLogoByteArray.length > 32768) {
                                    bitmap = BitmapFactory.decodeByteArray(mShareLogoByteArray, 0, mShareLogoByteArray.length);
                                    // The first check is on the file's byte length, but this loop
                                    // checks the decoded pixel size. Each pass halves both sides,
                                    // so the byte count drops about fourfold: 200x200 at 4 bytes
                                    // per pixel is 160000, then 100x100 is 40000, then 50x50 is
                                    // 10000, and the loop stops.
                                    while (bitmap.getByteCount() > 32768) {
                                        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2, true);
                                    }

                                    try {
                                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 85, bos);
                                        // The re-encoded PNG replaces the original bytes, and its
                                        // size is not checked again.
                                        mShareLogoByteArray = bos.toByteArray();
                                        bos.close();
                                    }
                                    catch(Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        finally {
                            // The finally block closes the memory stream whether or not the read
                            // or the scaling threw.
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });

            }
        }

        @JavascriptInterface
        public void onGetDescription(final String description) {
            // Stored as given, with no cleanup unlike the title.
            mShareDescription = description;
        }
    }
}
