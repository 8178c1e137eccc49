/*
 * Covers picture sending in group 5001. JPEGs are written to external storage, the picker's intent
 * is checked, and its result is faked with their paths. Then the server must hold a jpg item whose
 * file came in through file_upload. Three rounds of two pictures each check that every row leaves
 * its loading state and that the stored count keeps up. Finally, the conversation fragment's send
 * callbacks are called directly: two entries share one sequence id, and a result for one must not
 * touch the other.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.stubserver.StubServer;
import com.tencent.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

public class PictureMessageTest extends ChatScreenTest {

    @Test
    public void aPictureFromThePickerIsUploadedAndSentAsAJpgItem() throws Exception {
        // a real JPEG on external storage, where the picker finds pictures
        File photo = jpeg("ward", Color.ORANGE);

        GroupChatActivity chat = openChat(6, 5001L, "糖尿病管理团队");
        chat.findViewById(R.id.btn_add_more).performClick();
        chat.findViewById(R.id.attach_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        // Only the intent's target is checked; MultiImageSelectorActivity never runs, and the
        // result below carries the "select_result" path list instead.
        assertEquals(MultiImageSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
        Intent result = new Intent().putStringArrayListExtra("select_result",
                new ArrayList<String>(Arrays.asList(photo.getAbsolutePath())));
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, result);

        // A 60-second limit, since this wait covers compressing, uploading and sending.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return mServer.state().groups.get(5001L).messages.size() == 1;
            }
        }, 60000);
        JSONObject item = mServer.state().groups.get(5001L).messages.get(0)
                .getJSONObject("d").getJSONArray("c_l").getJSONObject(0);
        assertEquals("jpg", item.getString("t"));
        // the item points at what came in through the file socket: a JPEG
        String md5 = item.getString("f_r_m");
        // f_u is derived from the item's own f_r_m, the md5, plus ".jpg".
        assertEquals("http://file.example/files/" + md5 + ".jpg", item.getString("f_u"));
        StubServer.Request upload = mServer.requests("file_upload").get(0);
        // The upload's file_md5 is lower-cased before comparing, so its case does not matter.
        assertEquals(md5, upload.json.getString("file_md5").toLowerCase());
        byte[] uploaded = mServer.state().files.get(md5);
        // FF D8 FF opens every JPEG file, so the stored upload is a JPEG and not some other
        // encoding.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, Arrays.copyOf(uploaded, 3));

        // two pictures picked at once, a few times: each is stored and each row leaves "sending"
        final ListView list = (ListView) chat.findViewById(R.id.listview);
        for (int round = 1; round <= 3; round++) {
            // Each round adds two messages to the first one: 3 after round 1, 5 after round 2, 7
            // after round 3.
            final int stored = 1 + 2 * round;
            // The attach panel is already open from the first send, so attach_photo is tapped
            // directly.
            chat.findViewById(R.id.attach_photo).performClick();
            pick = shadowOf(chat).getNextStartedActivityForResult();
            result = new Intent().putStringArrayListExtra("select_result",
                    new ArrayList<String>(Arrays.asList(jpeg("a" + round, new Color(40 * round, 0, 0)).getAbsolutePath(),
                            jpeg("b" + round, new Color(0, 40 * round, 0)).getAbsolutePath())));
            shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, result);
            mDriver.idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    int pictures = 0;
                    // Rows are inflated fresh on each poll; any row still showing rlLoading ends
                    // the poll early.
                    for (int i = 0; i < list.getAdapter().getCount(); i++) {
                        View row = list.getAdapter().getView(i, null, list);
                        if (row.findViewById(R.id.rlLoading).getVisibility() == View.VISIBLE) {
                            return false;
                        }
                        pictures += row.findViewById(R.id.iv_ImgContent).getVisibility() == View.VISIBLE ? 1 : 0;
                    }
                    // Both the picture rows shown and the messages on the server must equal the
                    // round's expected total.
                    return pictures == stored && mServer.state().groups.get(5001L).messages.size() == stored;
                }
            }, 60000);
        }

        // two pending sends share the group's sequence id: the answer to the first (local id 1)
        // leaves the second (local id 2), the messages tab's last entry, as it was
        ChatEntry second = new ChatEntry(0, "me", "", photo.getAbsolutePath(), ChatEntry.MessageType.SEND);
        // Sequence id 40 and local id 2 are the values the result call below must leave alone.
        second.setSequenceId(40);
        second.setLocalId(2);
        mMain.mConversationFragment.onBeforeSendMessageForUI(5001L, 0, second);
        // The result's trailing 40 and 1 match the shared sequence id and the other send's local
        // id; the assertion checks that second keeps 40.
        mMain.mConversationFragment.onSendMessageResultForUI(5001L, 0, 90, 41, 40, 1);
        assertEquals(40, second.getSequenceId());
    }

    /** A 64x48 JPEG of one colour in external storage's DCIM folder. */
    private static File jpeg(String name, Color color) throws Exception {
        // The file goes under DCIM in external storage; mkdirs creates the folder on first use,
        // and its false return later is ignored.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name + ".jpg");
        photo.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        // ImageIO.write returns false when it has no writer for the format, and the assert stops
        // the test then.
        assertTrue(ImageIO.write(image, "jpg", photo));
        return photo;
    }
}
