/*
 * Records a one-second voice clip through the chat's hold-to-talk button and checks what reaches
 * the server. The server must hold one message whose first content item has type audio and whose
 * f_r_m value matches the md5 of the upload. The stored file must start with the AMR magic. The
 * microphone is Robolectric's AudioRecord shadow fed a generated tone, and mSamples counts the
 * samples it hands out, which is the clock the test waits on.
 */
package com.lannozo.superapp4doctor.ui.chatting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class VoiceMessageTest extends ChatScreenTest {

    /**
     * Written by the recording thread that calls the source and read by the main thread that polls
     * it, hence atomic.
     */
    private final AtomicInteger mSamples = new AtomicInteger();

    @After
    public void clearMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // Event time equals down time, the touch lands at (10,10) with no meta state, and the
        // event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aVoiceClipHeldOnTheRecordButtonIsUploadedAsAmrAndSentAsAnAudioItem() throws Exception {
        // the microphone: a 440 Hz tone at its own pace (20 ms a frame, as a real one delivers)
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // size / 8 ms paces reads at 8000 samples a second, so a 160-sample frame
                    // takes 20 ms.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of swallowing it.
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++) {
                    // The sample index keeps rising across calls, so the sine stays continuous
                    // from frame to frame; an amplitude of 8000 is about a quarter of full scale.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * mSamples.getAndIncrement() / 8000.0));
                }
                return size;
            }
        });
        GroupChatActivity chat = openChat(6, 5001L, "糖尿病管理团队");
        chat.findViewById(R.id.record_popup).performClick();
        View record = chat.findViewById(R.id.layout_rcd);
        assertEquals(View.VISIBLE, record.getVisibility());

        touch(record, MotionEvent.ACTION_DOWN);
        // 8000 samples at 8 kHz are one second of audio, so the hold is measured by samples
        // delivered and not by wall time; 40 s allows for slow runs.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return mSamples.get() >= 8000;  // held for a second
            }
        }, 40000);
        touch(record, MotionEvent.ACTION_UP);

        // Upload and send happen after release; the group's message list reaching one entry marks
        // the send as done.
        mDriver.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return mServer.state().groups.get(5001L).messages.size() == 1;
            }
        }, 40000);
        JSONObject item = mServer.state().groups.get(5001L).messages.get(0)
                .getJSONObject("d").getJSONArray("c_l").getJSONObject(0);
        assertEquals("audio", item.getString("t"));
        String md5 = item.getString("f_r_m");
        StubServer.Request upload = mServer.requests("file_upload").get(0);
        // The md5 in the upload request is lower-cased before it is compared with the item's f_r_m
        // value.
        assertEquals(md5, upload.json.getString("file_md5").toLowerCase());
        byte[] clip = mServer.state().files.get(md5);
        // Only the first five bytes, the AMR magic without its trailing newline, are compared.
        assertArrayEquals("#!AMR".getBytes("US-ASCII"), Arrays.copyOf(clip, 5));
    }
}
