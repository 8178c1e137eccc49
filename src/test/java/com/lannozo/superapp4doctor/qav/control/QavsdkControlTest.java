/*
 * Checks QavsdkControl's context lifecycle and invite path by reading the broadcasts it sends.
 * results() idles the main looper first, so queued work gets to send. It then collects the
 * error-result extra of every broadcast recorded for one action, and the list grows over a test
 * because recorded broadcasts are never cleared. The first test expects a start to be refused with
 * an empty signature or while a context exists, and a context to disappear only after its close
 * completion is broadcast.
 */
package com.lannozo.superapp4doctor.qav.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.tencent.av.sdk.AVAudioCtrl;
import com.tencent.av.sdk.AVError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QavsdkControlTest {

    private final QavsdkControl mControl = new QavsdkControl(RuntimeEnvironment.getApplication());

    /** The av_error_result of each broadcast sent for the action, in order. */
    private List<Integer> results(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> list = new ArrayList<Integer>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                // -1 marks a broadcast that lacks the extra.
                list.add(intent.getIntExtra(QavsdkControl.EXTRA_AV_ERROR_RESULT, -1));
            }
        }
        return list;
    }

    @Test
    public void oneContextAtATimeAndItIsGoneOnlyWhenItsStopIsReported() {
        // An empty signature returns non-zero and creates no context.
        assertNotEquals(0, mControl.startContext("5002-10001", ""));
        assertFalse(mControl.hasAVContext());
        assertEquals(0, mControl.startContext("5002-10001", "sig"));
        // A second start while the context exists returns non-zero, and only one start completion,
        // with result 0, is broadcast.
        assertNotEquals(0, mControl.startContext("5002-10001", "sig"));
        assertEquals("[0]", results(QavsdkControl.ACTION_START_CONTEXT_COMPLETE).toString());
        assertEquals("5002-10001", mControl.getSelfIdentifier());

        mControl.stopContext();
        // The context is still present right after stopContext. It is gone only once results() has
        // idled the looper and the close completion is sent.
        assertTrue(mControl.hasAVContext());
        assertEquals("[0]", results(QavsdkControl.ACTION_CLOSE_CONTEXT_COMPLETE).toString());
        assertFalse(mControl.hasAVContext());
        assertEquals(0, mControl.startContext("5002-10001", "sig"));
    }

    @Test
    public void inviteNeedsAContextAndTheHandsFreeStateFollowsTheOutputMode() {
        // An invite with no context reports AV_ERR_WRONG_STATE through the broadcast instead of
        // throwing.
        mControl.invite("20001", true);
        assertEquals("[" + AVError.AV_ERR_WRONG_STATE + "]",
                results(QavsdkControl.ACTION_INVITE_COMPLETE).toString());

        mControl.startContext("5002-10001", "sig");
        results(QavsdkControl.ACTION_START_CONTEXT_COMPLETE);
        assertFalse(mControl.getHandfreeChecked());
        // Switching the output mode to headset must send exactly one output-mode broadcast and
        // turn the hands-free flag on.
        mControl.getAVContext().getAudioCtrl().setAudioOutputMode(AVAudioCtrl.OUTPUT_MODE_HEADSET);
        assertEquals(1, results(QavsdkControl.ACTION_OUTPUT_MODE_CHANGE).size());
        assertTrue(mControl.getHandfreeChecked());
    }
}
