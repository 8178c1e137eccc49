/*
 * Provides the shared setup for tests of the team's WeChat public account screens on the
 * workbench. The constructor hands the wechat.json path to StandInTest. After each test the fans
 * group data manager is uninitialised, so the singleton does not carry one test's session into the
 * next. logInAndWaitFor logs in and holds until a chosen workbench item is visible, because items
 * appear only once the app has its account data. drawnTexts captures the strings a view paints.
 */
package com.lannozo.superapp4doctor.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.lannozo.superapp4doctor.StandInTest;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.plugins.FunsManager.FunsGroupDataManager;
import com.lannozo.superapp4doctor.stubserver.StubServer;
import com.lannozo.superapp4doctor.ui.MyWechat.MyWechatActivity;
import com.lannozo.superapp4doctor.ui.chatting.GroupChatActivity;
import com.lannozo.superapp4doctor.ui.statistics.WeChatStatisticActivity;
import com.lannozo.superapp4doctor.views.wheelview.WheelView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs 22 and 23: the team's WeChat public account from the workbench: binding it, its statistics. */
@RunWith(RobolectricTestRunner.class)
public abstract class WeChatAccountScreen extends StandInTest {

    /**
     * Subclasses get no choice of file; every test built on this class starts from wechat.json.
     */
    protected WeChatAccountScreen() {
        super("src/test/resources/seeds/wechat.json");
    }

    /**
     * This runs after every test in a subclass, whether the test passed or failed.
     */
    @After
    public void endSession() {
        // as a logout does (LoginManager): the fans cache and its listeners go with the session
        FunsGroupDataManager.getInstance().unInit();
    }

    /**
     * The item may not exist at first, so the null check keeps the wait from throwing; it ends
     * when the item is VISIBLE, or fails at the 60000 limit.
     */
    protected MainActivity logInAndWaitFor(final int itemId) throws Exception {
        final MainActivity main = mDriver.logIn("13800000001", "123456");
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                View item = main.findViewById(itemId);
                return item != null && item.getVisibility() == View.VISIBLE;
            }
        }, 60000);
        return main;
    }

    /** The texts the view draws (legacy graphics records them). */
    protected static List<String> drawnTexts(View view) {
        // The canvas has no bitmap; view.draw paints into it, and its shadow records each drawText
        // call in order.
        Canvas canvas = new Canvas();
        view.draw(canvas);
        List<String> texts = new ArrayList<String>();
        // Each recorded text is trimmed, so padded labels such as " 12 " compare as "12".
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            texts.add(shadowOf(canvas).getDrawnTextEvent(i).text.trim());
        }
        return texts;
    }

}
