/*
 * Uses one blue 64x48 JPEG twice. It becomes user 10002's avatar through c_u_i and c_u_i_i, and
 * she posts it to group 5001 through p_g_m with the file inline. Tapping the picture in the group
 * chat must open PictureViewerActivity with a downloaded 64x48 image. Tapping her head opens
 * ContactInfoActivity, and its avatar opens BigPictureViewerActivity, whose cached file must equal
 * the JPEG byte for byte. shown searches a view tree depth-first; downloaded scans the server's
 * logged file_download requests.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.User;
import com.lannozo.superapp4doctor.model.CacheManager;
import com.lannozo.superapp4doctor.stubserver.State;
import com.lannozo.superapp4doctor.stubserver.StubServer;
import com.lannozo.superapp4doctor.ui.Contact.ContactInfoActivity;
import com.lannozo.superapp4doctor.ui.common.BigPictureViewerActivity;
import com.lannozo.superapp4doctor.ui.common.PictureViewerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** A colleague's picture in the group opens in the picture viewer; her avatar opens big, downloaded. */
public class PictureViewerTest extends ChatScreenTest {

    /** The first shown view with id under v, or null. */
    private static View shown(View v, int id) {
        // A view matches only with the id and VISIBLE; a hidden match is passed over, but its
        // children are still searched.
        if (v.getId() == id && v.getVisibility() == View.VISIBLE) {
            return v;
        }
        // Children are searched in order, so the first visible match in tree order wins; for a
        // non-group the loop ends at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private boolean downloaded(String file) {
        for (StubServer.Request r : mServer.requests("file_download")) {
            // A request counts only if it names the file and its found flag is true, so a download
            // that missed the file does not count.
            if (r.json.optString("file").equals(file) && r.json.optBoolean("found")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aColleaguesPictureOpensInTheViewerAndHerAvatarIsDownloadedBig() throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpg);
        final byte[] picture = jpg.toByteArray();
        final String md5 = State.md5(picture);
        // The URL takes the same md5-based form that sent pictures get, so both the picture and
        // the avatar point at this one file.
        final String url = "http://file.example/files/" + md5 + ".jpg";
        // File bytes travel base64-encoded, in u_i for the avatar and in f for the inline message
        // file.
        String base64 = Base64.getEncoder().encodeToString(picture);

        // 李护士 (10002) makes the picture her avatar, as the profile screen does (c_u_i, IconUrl)...
        assertEquals(0, mServer.command("c_u_i", 10002, new JSONObject().put("u_u", 10002)
                .put("u_i", base64).put("i_m", md5)).getInt("r"));
        // d is a JSON string holding IconUrl, not a nested object; a result r of 0 means success.
        assertEquals(0, mServer.command("c_u_i_i", 10002, new JSONObject().put("u_u", 10002)
                .put("d", new JSONObject().put("IconUrl", url).toString())).getInt("r"));
        // ...and sends it in the group, the file inline as the app sends a picture
        JSONObject item = new JSONObject().put("t", "jpg").put("c", "").put("f_r_m", md5).put("f_u", url)
                .put("f_n", "ward.jpg").put("f_s", picture.length).put("f_w", 64).put("f_h", 48);
        // f_s, f_w and f_h give the byte length and the 64x48 size of the picture.
        JSONObject info = new JSONObject().put("u_u", 10002).put("g_i", 5001)
                .put("d", new JSONObject().put("c_l", new JSONArray().put(item)));
        JSONObject file = new JSONObject().put("m", md5).put("t", "jpg").put("n", "ward.jpg").put("f", base64);
        // The file entry is keyed by m, the same md5 the item names in f_r_m.
        assertEquals(0, mServer.command("p_g_m", 10002, new JSONObject().put("i", info)
                .put("f", new JSONObject().put("f_l", new JSONArray().put(file)))).getInt("r"));

        GroupChatActivity chat = openChat(6, 5001L, "糖尿病管理团队");
        final ListView messages = (ListView) chat.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown(messages, R.id.iv_ImgContent) != null;
            }
        });
        View row = shown(messages, R.id.iv_ImgContent);
        // Climbing from the image until the parent is the ListView gives her whole row, so the
        // next searches stay inside it.
        while (row.getParent() != messages) {
            row = (View) row.getParent();
        }

        // the picture: the viewer gets its URL and its fragment shows what it downloaded
        shown(row, R.id.iv_ImgContent).performClick();
        PictureViewerActivity viewer = mDriver.openNext(PictureViewerActivity.class);
        // The viewer receives the URL as a Uri under pic_uri.
        assertEquals(Uri.parse(url), viewer.getIntent().getParcelableExtra("pic_uri"));
        final ImageView zoom = (ImageView) viewer.findViewById(R.id.zoom_image);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return zoom.getDrawable() != null;
            }
        });
        // The shown image came through a file_download request for md5 + ".jpg" that found the
        // file.
        assertTrue(downloaded(md5 + ".jpg"));
        // A 64x48 bitmap shows that the viewer decoded the downloaded picture itself.
        assertEquals(64, ((BitmapDrawable) zoom.getDrawable()).getBitmap().getWidth());
        assertEquals(48, ((BitmapDrawable) zoom.getDrawable()).getBitmap().getHeight());

        // the avatar: her card, then the big picture, downloaded again from the stand-in
        shown(row, R.id.iv_userhead).performClick();
        final ContactInfoActivity card = mDriver.openNext(ContactInfoActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // her new info (IconUrl) and her small icon (g_u_i) have both come in
                return url.equals(User.getBigLogoUrl(10002)) && new File(User.getLogoPath(10002)).exists();
            }
        });
        // The avatar is tapped only once her big logo URL and small logo file are in place.
        card.findViewById(R.id.iv_avatar).performClick();
        BigPictureViewerActivity big = mDriver.openNext(BigPictureViewerActivity.class);
        // The big viewer is handed the IconUrl set through c_u_i_i.
        assertEquals(url, big.getIntent().getStringExtra(BigPictureViewerActivity.PARAM_LOAD_PICTURE_URL));
        final ImageView full = (ImageView) big.findViewById(R.id.zv_loadcomplete_zoom_image);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait needs both the image cache entry for the URL and a drawable in the big
                // viewer.
                return CacheManager.getInstance().isInImageCache(url) && full.getDrawable() != null;
            }
        });
        // the viewer keeps what HttpAgent fetched from the stand-in under the URL
        File saved = new File(CacheManager.getInstance().getImageCache(url));
        // The cached file must equal the original JPEG byte for byte, so nothing was re-encoded on
        // the way.
        assertArrayEquals(picture, Files.readAllBytes(saved.toPath()));
    }
}
