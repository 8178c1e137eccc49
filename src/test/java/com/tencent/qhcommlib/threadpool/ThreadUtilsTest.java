/*
 * Checks that ThreadUtils.runOnMainThread queues work on the main looper instead of running it
 * inline. Plain posts must run in the order they were posted, and a delayed post must wait until
 * the clock passes its delay. Robolectric's main looper runs nothing until the test idles it, so
 * the test can drain the queue step by step.
 */
package com.tencent.qhcommlib.threadpool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Work handed to the main thread runs later, in order, and not before its delay. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ThreadUtilsTest {

    @Test
    public void postsInOrderAndHoldsDelayedWork() {
        final List<String> ran = new ArrayList<String>();
        // This is posted first but with a 50 ms delay, so it must still run after the two posts
        // without a delay.
        ThreadUtils.runOnMainThread(record(ran, "delayed"), 50);
        ThreadUtils.runOnMainThread(record(ran, "first"));
        ThreadUtils.runOnMainThread(record(ran, "second"));
        // Nothing has run yet because the looper has not been idled.
        assertEquals(0, ran.size());

        // idle() runs only tasks that are already due, so the delayed one stays queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[first, second]", ran.toString());

        // Moving the clock ahead by exactly 50 ms makes the delayed task due.
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        assertEquals("[first, second, delayed]", ran.toString());
    }

    /**
     * Builds a task that adds name to ran, so the list records the order in which tasks ran.
     */
    private static Runnable record(final List<String> ran, final String name) {
        return new Runnable() {
            @Override
            public void run() {
                ran.add(name);
            }
        };
    }
}
