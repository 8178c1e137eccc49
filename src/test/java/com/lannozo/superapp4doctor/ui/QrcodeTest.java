/*
 * Exercises the mine tab's QR code screen, home page and My patients' code under native graphics,
 * so images are really drawn and the saved code can be read back. The test waits for the WeChat QR
 * code URL to be set after login, then opens the code screen. It decodes the saved PNG with ZXing
 * and compares the text with the team's configured URL. It then shares to WeChat and Weibo, whose
 * request lists are counted. The home page part drives the web view's client with a same-site link
 * and an other-site link.
 */
package com.lannozo.superapp4doctor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.ui.MyPatients.MyPatientsActivity;
import com.lannozo.superapp4doctor.ui.Settings.HomePageActivity;
import com.lannozo.superapp4doctor.ui.Settings.QrcodeActivity;
import com.lannozo.superapp4doctor.ui.chatting.adapter.SimpleImageWithTextAdapter;
import com.lannozo.superapp4doctor.ui.common.WeiboProxyActivity;
import com.lannozo.superapp4doctor.utils.WechatQrcode;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The mine tab's QR code (fetched from the team's URL, shown, shared to WeChat and Weibo), home page, and My patients' code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrcodeTest extends MineScreen {

    @Before
    public void clearShareRequests() {
        // The lists are static, so requests left over from earlier tests in the same run would
        // otherwise inflate the counts asserted below.
        WXAPIFactory.REQUESTS.clear();
        WeiboShareSDK.REQUESTS.clear();
    }

    /** Taps the share grid's item of that name. */
    private static void share(GridView grid, String name) {
        // Matches on the item's text rather than its position, so reordering the share targets
        // does not break the test; the click goes to the image view of a freshly built row, and an
        // AssertionError is thrown when no item carries that name.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((SimpleImageWithTextAdapter.Item) grid.getAdapter().getItem(i)).getText())) {
                grid.getAdapter().getView(i, null, grid).findViewById(R.id.item_image).performClick();
                return;
            }
        }
        throw new AssertionError("no share item " + name);
    }

    private static String decode(File png) throws Exception {
        // Reads the ARGB pixels row by row, with the scan width equal to the image width, into an
        // RGBLuminanceSource; HybridBinarizer turns them into black and white for QRCodeReader,
        // which throws if it finds no code.
        BufferedImage img = ImageIO.read(png);
        int[] pixels = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        RGBLuminanceSource source = new RGBLuminanceSource(img.getWidth(), img.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void theQrcodeShowsTheDoctorsCodeSharesItsImageAndTheHomePageLoads() throws Exception {
        MainActivity main = mDriver.logIn("13800000001", "123456");
        // Gives the work started after login time to set the URL before the code screen opens; the
        // limit here is 60000.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !WechatQrcode.getMpQrcodeUrl().isEmpty();
            }
        }, 60000);
        // Tab 3 is the mine tab; showTab returns its qrcode row, and that row is clicked.
        mDriver.showTab(main, 3, R.id.rl_item_qrcode).performClick();
        final QrcodeActivity qrcode = mDriver.openNext(QrcodeActivity.class);
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // the screen is captured for sharing 500 ms after the code shows (QrcodeActivity.java:449)
                return qrcode.findViewById(R.id.toolbar_right_text).getVisibility() == View.VISIBLE;
            }
        }, 60000);
        // Across login and the screen opening, exactly one qrcode request reaches the server.
        assertEquals(1, mDriver.server().requests("qrcode").size());
        assertEquals(View.VISIBLE, qrcode.findViewById(R.id.qrcode).getVisibility());
        // The decoded text must equal the team's QRCodeStrURL, which shows the file at
        // getQrcodeFileString holds the team's code and not just any image.
        assertEquals(mDriver.server().state().teams.get(301L).config.getString("QRCodeStrURL"),
                decode(new File(WechatQrcode.getQrcodeFileString())));

        qrcode.findViewById(R.id.toolbar_right_text).performClick();
        assertEquals(View.VISIBLE, qrcode.findViewById(R.id.share_layout).getVisibility());
        GridView grid = (GridView) qrcode.findViewById(R.id.share_grid);
        // Idling lets the grid lay out its children, so getChildAt(0) and the size checks below
        // see measured views.
        mDriver.idle();
        // each target's label sits under its icon, with room for its text
        View tile = grid.getChildAt(0);
        View label = tile.findViewById(R.id.item_text);
        assertTrue(label.getWidth() > 0 && ((View) label.getParent()).getTop() >= tile.findViewById(R.id.item_image).getBottom());
        // WeChat is installed as far as the stand-in says
        share(grid, "微信好友");
        assertEquals(1, WXAPIFactory.REQUESTS.size());
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.REQUESTS.get(0);
        // The WeChat request must be an image message with image bytes, sent to the chat session
        // scene (WXSceneSession) rather than the timeline.
        assertTrue(req.message.mediaObject instanceof WXImageObject);
        assertNotNull(((WXImageObject) req.message.mediaObject).imageData);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);

        // a Weibo share (its screen hears Weibo's answer and closes), then WeChat again
        share(grid, "微博");
        final WeiboProxyActivity weibo = mDriver.openNext(WeiboProxyActivity.class);
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return weibo.isFinishing();
            }
        }, 60000);
        // One Weibo request, followed by a second WeChat request that still carries image data,
        // shows the share grid keeps working after the Weibo screen closes.
        assertEquals(1, WeiboShareSDK.REQUESTS.size());
        share(grid, "微信好友");
        assertEquals(2, WXAPIFactory.REQUESTS.size());
        assertNotNull(((WXImageObject) ((SendMessageToWX.Req) WXAPIFactory.REQUESTS.get(1)).message.mediaObject).imageData);

        // the home page row opens the team's home URL in the web view
        main.findViewById(R.id.rl_item_my_main_page).performClick();
        HomePageActivity home = mDriver.openNext(HomePageActivity.class);
        WebView web = (WebView) home.findViewById(R.id.wv_homepage_webview);
        assertEquals(mDriver.server().state().teams.get(301L).config.getString("homeURL"),
                shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // a link on the same site loads in the web view, one to another site goes to the browser
        String homeUrl = shadowOf(web).getLastLoadedUrl();
        // shouldOverrideUrlLoading returns true for both links. The same-site link is loaded into
        // the web view by the client, so the last loaded URL changes. The other-site link leaves
        // that URL as it was and goes out as an ACTION_VIEW intent.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, homeUrl + "#team"));
        assertEquals(homeUrl + "#team", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/page"));
        assertEquals(homeUrl + "#team", shadowOf(web).getLastLoadedUrl());
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://elsewhere.example/page", browser.getDataString());

        // My patients' "+" opens the code of the team's URL, encoded here
        MyPatientsActivity patients = mDriver.openMyPatients(main);
        // The toolbar's right button on My patients opens a QrcodeActivity as well; by the time
        // its share button is visible, the image view holds a drawable.
        patients.findViewById(R.id.toolbar_right).performClick();
        final QrcodeActivity teamCode = mDriver.openNext(QrcodeActivity.class);
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return teamCode.findViewById(R.id.toolbar_right_text).getVisibility() == View.VISIBLE;
            }
        }, 60000);
        assertNotNull(((ImageView) teamCode.findViewById(R.id.qrcode)).getDrawable());
    }
}
