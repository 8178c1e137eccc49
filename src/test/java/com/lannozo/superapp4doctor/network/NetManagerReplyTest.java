/*
 * Feeds hand-built replies for the multi-message command straight into NetManager.onTcpResult,
 * with no socket, and captures what reaches the response listener. setUp gives the manager a key
 * pair for uin 1000, and that uin decides that a message from 1000 comes back marked as sent while
 * one from 2000 is marked as received. The listener copies the result code, group id and list into
 * fields. Because these start as Integer.MIN_VALUE, 0 and null, the asserts fail if the callback
 * never ran.
 */
package com.lannozo.superapp4doctor.network;

import com.lannozo.superapp4doctor.data.ChatEntry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The group-messages reply ("g_g_m_r_l", code 5) reaching the listener as chat entries. */
@RunWith(RobolectricTestRunner.class)
public class NetManagerReplyTest {

    private final NetManager net = new NetManager();
    /**
     * MIN_VALUE keeps an untouched result apart from any real code, including 0.
     */
    private int result = Integer.MIN_VALUE;
    private long group;
    private List<ChatEntry> entries;

    @Before
    public void setUp() {
        net.init(RuntimeEnvironment.getApplication(), NetManager.HTTP_MODE);
        // Uin 1000 set here is the account's own, which is why a message whose u_u is 1000 is
        // expected as SEND.
        net.setKeyPair(1000L, "0123456789abcdef", 1, "");
        net.setOnNetResponseListener(new NetManagerResponseHandler() {
            @Override
            public void onReceiveMessages(long id, int r, long groupId, List<ChatEntry> list) {
                result = r;
                group = groupId;
                entries = list;
            }
        });
    }

    @After
    public void tearDown() {
        net.unInit();
    }

    /**
     * Builds one message body: the sender under u_u and a list under d.c_l with a single item of
     * type txt holding the text.
     */
    private static String text(long uin, String text) throws Exception {
        JSONObject item = new JSONObject().put("t", "txt").put("c", text);
        return new JSONObject().put("u_u", uin)
                .put("d", new JSONObject().put("c_l", new JSONArray().put(item))).toString();
    }

    @Test
    public void messagesComeBackInOrderMarkedSentOrReceived() throws Exception {
        // r_i_l holds the record ids and r_d_l the bodies, in matching order, so the entry at
        // position 0 gets id 11 and the entry at position 1 gets id 12.
        JSONObject reply = new JSONObject().put("r", 0).put("g_i", 55)
                .put("r_i_l", new JSONArray().put(11).put(12))
                .put("r_d_l", new JSONArray().put(text(1000L, "mine")).put(text(2000L, "theirs")));

        net.onTcpResult(3L, 0, PacketHelper.CODE_MSG_MULTI_RECV, reply);

        assertEquals(0, result);
        assertEquals(55L, group);
        assertEquals(2, entries.size());
        ChatEntry mine = entries.get(0);
        ChatEntry theirs = entries.get(1);
        assertEquals(11L, mine.getId());
        assertEquals("mine", mine.getText());
        assertEquals(ChatEntry.PayloadType.TEXT, mine.getPayloadType());
        assertEquals(ChatEntry.MessageType.SEND, mine.getMessageType());
        assertEquals(12L, theirs.getId());
        assertEquals(2000L, theirs.getUin());
        assertEquals(55L, theirs.getGroupId());
        assertEquals(ChatEntry.MessageType.RECV, theirs.getMessageType());
    }

    @Test
    public void failingServerCodeReachesTheListenerWithNoEntries() throws Exception {
        // A non-zero r, here 3, is still passed on, and the list is empty rather than null, since
        // isEmpty() is called on it directly.
        net.onTcpResult(4L, 0, PacketHelper.CODE_MSG_MULTI_RECV, new JSONObject().put("r", 3).put("g_i", 55));

        assertEquals(3, result);
        assertTrue(entries.isEmpty());
    }
}
