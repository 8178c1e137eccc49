/*
 * Drives an outgoing group video call from login to hang-up against a server seeded from
 * videochat.json. setUp seeds the server and configures Robolectric's build and media shadows. The
 * test logs in through LoginActivity and MainActivity, writes the seeded group into ChatStorage
 * directly, opens GroupChatActivity and presses the video button, then builds the
 * VideoChatActivity that the click started. It checks the signature request, the AV context and
 * invitation held by the application's QavsdkControl, and the outgoing-call screen. Finally it
 * checks that hanging up withdraws the invitation, destroys the context and leaves a result intent
 * behind.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lannozo.superapp4doctor.AppDriver;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.TheApplication;
import com.lannozo.superapp4doctor.activities.LoginActivity;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.GroupMember;
import com.lannozo.superapp4doctor.qav.control.QavsdkControl;
import com.lannozo.superapp4doctor.stubserver.State;
import com.lannozo.superapp4doctor.stubserver.StubServer;
import com.tencent.av.sdk.AVContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VideoChatTest {

    /**
     * Group id looked up in the seeded state and sent as the conversation id; it is also the
     * prefix of the identifier checked in the signature request.
     */
    private static final long GROUP = 5002L;

    /**
     * Starts the server from a seed file, exposes its state and recorded requests, waits on
     * conditions and opens started activities; it is started in setUp and stopped in tearDown.
     */
    private final AppDriver mDriver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        mDriver.startServer("src/test/resources/seeds/videochat.json");
        // Makes the list of supported 64-bit ABIs empty, so any code that checks it sees a
        // 32-bit-only device.
        ShadowBuild.setSupported64BitAbis(new String[0]);
        // the ring tone is a clip longer than the call rings here: the app calls start() in a loop
        // while it plays (VideoChatActivity.playRingtone), and each start() after the clip's end
        // would post the player's events again
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            // Every data source reports a 600000 ms (ten-minute) clip with no preparation delay,
            // far longer than any wait in the test.
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(600000, 0);
            }
        });
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /** Logs in from the login screen and waits until MainActivity shows the team's cloud config. */
    private void logIn() throws Exception {
        // setup() runs the activity through create, start and resume, so its views are ready for
        // input.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText("13800000001");
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        // Login counts as done once LoginActivity finishes itself; up to 10 s of idling allows for
        // the server round trip.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        }, 10000);
        final MainActivity main = mDriver.openNext(MainActivity.class);
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // A null view, meaning the layout is not inflated yet, counts as not ready; the
                // wait allows up to 15 s.
                View selfCheck = main.findViewById(R.id.rl_item_selfcheck);
                return selfCheck != null && selfCheck.getVisibility() == View.VISIBLE;
            }
        }, 15000);
    }

    /**
     * Stores the seed's group as the client does from its name and member replies (g_g_n, g_g_u_l,
     * which another part of the stand-in answers).
     */
    private void storeGroupFromServer(long gid) {
        // Reads the seeded group straight from the server state; an unknown gid gives null and
        // fails at seeded.name.
        State.Group seeded = mDriver.server().state().groups.get(gid);
        Group group = new Group();
        group.setId(gid);
        group.setName(seeded.name);
        group.setGroupType(seeded.type);
        group.setCreator(seeded.creator);
        group.setTeamId(seeded.teamId);
        // saveGroup takes a list, hence singletonList; the group is stored before its members.
        ChatStorage.instance().saveGroup(Collections.singletonList(group));
        List<GroupMember> members = new ArrayList<GroupMember>();
        // Only uin and identity are copied from each seeded member.
        for (State.Member m : seeded.members.values()) {
            GroupMember member = new GroupMember();
            member.setUin(m.uin);
            member.setIdentity(m.identity);
            members.add(member);
        }
        ChatStorage.instance().updateGroupMember(gid, members, true);
    }

    @Test
    public void theVideoButtonCallsTheGroupsCreatorUntilTheDoctorHangsUp() throws Exception {
        logIn();
        storeGroupFromServer(GROUP);
        // The extras carry the conversation id, its title and group type 2; the title is checked
        // later in the call screen's header.
        Intent open = new Intent(TheApplication.instance(), GroupChatActivity.class);
        open.putExtra("conversation_id", GROUP);
        open.putExtra("conversation_name", "张三的视频问诊");
        open.putExtra("group_type", 2);
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, open).setup().get();

        // The video entry sits in the panel opened by the add-more button, and it must be visible
        // for this group type before it is clicked.
        chat.findViewById(R.id.btn_add_more).performClick();
        View videoButton = chat.findViewById(R.id.attach_vedio);
        assertEquals(View.VISIBLE, videoButton.getVisibility());
        videoButton.performClick();

        // The chat starts the call screen for a result, and Robolectric does not launch it, so the
        // intent is read from the application shadow and the activity is built by hand.
        Intent call = shadowOf(TheApplication.instance()).getNextStartedActivityForResult().intent;
        assertEquals(VideoChatActivity.class.getName(), call.getComponent().getClassName());
        ActivityController<VideoChatActivity> screen = Robolectric.buildActivity(VideoChatActivity.class, call).setup();
        final VideoChatActivity video = screen.get();
        final QavsdkControl control = ((TheApplication) TheApplication.instance()).getQavsdkControl();
        // Waits until the AV context exists and its invitation is pending, meaning the signature
        // round trip and the invite have both completed.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return control.getAVContext() != null && control.getAVContext().getInvitation().isPending();
            }
        }, 10000);
        // the signature was asked for the identifier "<group>-<own uin>" and started the context
        StubServer.Request sigRequest = mDriver.server().requests("b_j_g_t_s").get(0);
        assertEquals(GROUP + "-10001", sigRequest.json.getString("i"));
        AVContext avContext = control.getAVContext();
        // The user signature is Base64-encoded JSON, decoded as UTF-8 so its identifier field can
        // be read.
        JSONObject sig = new JSONObject(new String(Base64.getDecoder().decode(avContext.getUserSig()), StandardCharsets.UTF_8));
        assertEquals(GROUP + "-10001", sig.getString("identifier"));
        assertTrue(avContext.isStarted());
        // the creator (identity 99) is invited to a video call, and the screen shows the outgoing call
        assertEquals("20001", avContext.getInvitation().getPeerIdentifier());
        assertTrue(control.isVideo());
        // The waiting text is set asynchronously after the invite, so it is polled instead of read
        // once.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "等待对方接听...".equals(((TextView) video.findViewById(R.id.qav_head_bar_content)).getText().toString());
            }
        }, 5000);
        assertEquals("张三的视频问诊", ((TextView) video.findViewById(R.id.qav_head_bar_title)).getText().toString());
        assertEquals(View.VISIBLE, video.findViewById(R.id.qav_bottom_invite).getVisibility());

        // hanging up withdraws the invitation, closes the screen and stops the AV context
        video.findViewById(R.id.qav_bottombar_refuse).performClick();
        // Refusing only asks the activity to finish; waiting for isFinishing makes sure the click
        // was handled before the lifecycle calls below.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return video.isFinishing();
            }
        }, 5000);
        // Robolectric does not run the lifecycle on finish(), so pause, stop and destroy are
        // driven by hand; the next wait polls until the control no longer holds a context.
        screen.pause().stop().destroy();
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !control.hasAVContext();
            }
        }, 5000);
        // The avContext reference taken earlier stays usable for these checks after the control
        // has dropped it.
        assertFalse(avContext.getInvitation().isPending());
        assertFalse(avContext.isStarted());
        assertTrue(avContext.isDestroyed());
        // The result carries the content 未接通 and KEY_NEED_SEND_MSG set to true.
        Intent result = shadowOf(video).getResultIntent();
        assertEquals("未接通", result.getStringExtra(VideoChatActivity.KEY_MSG_CONTENT));
        assertTrue(result.getBooleanExtra(VideoChatActivity.KEY_NEED_SEND_MSG, false));
    }
}
