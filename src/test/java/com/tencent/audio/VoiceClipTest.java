/*
 * Records one second of a generated tone through AudioRecorder into a temporary AMR file and
 * checks the file layout byte by byte. It then decodes frames with AmrCodec to confirm the tone
 * survived, and plays the file with the AudioPlayer singleton until it reports its end. The shadow
 * AudioRecord's source both feeds the recorder and stops it from inside its own read after the
 * fiftieth frame. Recorder and player report through callbacks, so waitFor idles the main looper
 * while polling flags.
 */
package com.tencent.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * A voice clip recorded and played back through the app's AudioRecorder and AudioPlayer, with the
 * AMR codec (stubs/amr-codec on opencore-amrnb) behind AmrCodec. The microphone is Robolectric's
 * AudioRecord fed with a 440 Hz tone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoiceClipTest {
    private static final int FRAMES = 50; // 1 s of 20 ms frames
    /**
     * Bytes per frame in the 12.2 kbit/s mode: one ToC byte plus 31 bytes of speech data.
     */
    private static final int MR122_FRAME = 32;

    @After
    public void clearSource() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsAmrFramesAndPlaysThemBack() throws Exception {
        File clip = File.createTempFile("clip", ".amr");
        final AudioRecorder recorder = new AudioRecorder();
        recorder.setPath(clip.getAbsolutePath());
        final AtomicInteger samples = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The frame index is computed from the count before this read advances it.
                int frame = samples.get() / AudioRecorder.FRAME_SIZE;
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * samples.getAndIncrement() / 8000.0));
                }
                // When frame index 49, the fiftieth, is supplied, stopRecord is called from inside
                // the read, and the samples are still returned; the file must then hold exactly
                // FRAMES frames.
                if (frame + 1 == FRAMES) {
                    recorder.stopRecord();
                }
                return size;
            }
        });
        final boolean[] recorded = new boolean[1];
        // Only the success callback matters; ListenerAdapter leaves the rest empty.
        recorder.setOnAudioRecordListener(new ListenerAdapter() {
            @Override
            public void onRecordSuccess() {
                recorded[0] = true;
            }
        });

        recorder.startRecord();
        waitFor(recorded);

        byte[] file = Files.readAllBytes(clip.toPath());
        // The six-byte AMR-NB magic, newline included.
        assertArrayEquals("#!AMR\n".getBytes("US-ASCII"), Arrays.copyOf(file, 6));
        // 6 + 50 × 32 = 1606 bytes.
        assertEquals(6 + FRAMES * MR122_FRAME, file.length);
        for (int f = 0; f < FRAMES; f++) {
            // 0x3C is the 12.2 kbit/s ToC byte: frame type 7 in bits 3–6 with the quality bit set.
            assertEquals("ToC of frame " + f, 0x3C, file[6 + f * MR122_FRAME] & 0xff);
        }
        assertEquals(MR122_FRAME, AmrHelper.getPerFrameSize(clip.getPath()));
        // 50 frames of 20 ms make 1 s.
        assertEquals(1, AmrHelper.getDuration(clip.getPath()));

        // The frames decode back into the tone (before playback: the player's worker ends its decoder after it
        // reports the end): loud, and 440 Hz (about 88 zero crossings in 0.1 s).
        AmrCodec.decodeInit();
        // One frame decodes to 160 samples at 8 kHz.
        short[] pcm = new short[160];
        double energy = 0;
        int crossings = 0;
        int last = 0;
        // All 30 frames are decoded in order so the decoder's state builds up, but only frames 25
        // to 29 are measured: 800 samples, or 0.1 s.
        for (int f = 0; f < 30; f++) {
            assertEquals(160, AmrCodec.decode(Arrays.copyOfRange(file, 6 + f * MR122_FRAME, 6 + (f + 1) * MR122_FRAME), pcm));
            for (int i = 0; f >= 25 && i < pcm.length; i++) {
                short s = pcm[i];
                energy += (double) s * s;
                // A crossing counts only when the sign differs from the last non-zero sample; zero
                // samples leave last unchanged, and the first sample cannot count because last
                // starts at 0.
                if (last != 0 && (last < 0) != (s < 0)) {
                    crossings++;
                }
                last = s == 0 ? last : s;
            }
        }
        AmrCodec.decodeExit();
        // RMS over the 800 measured samples must exceed 2000; an input amplitude of 8000 gives a
        // sine RMS near 5657.
        assertTrue("rms " + Math.sqrt(energy / 800), Math.sqrt(energy / 800) > 2000);
        // 440 Hz gives 880 crossings a second; the accepted band is 88 ± 8 for 0.1 s.
        assertTrue("zero crossings " + crossings, crossings >= 80 && crossings <= 96);
        // Played back to its end through the app's player.
        final boolean[] played = new boolean[2];
        // init comes before play, and uinit only after the finish flag is set.
        AudioPlayer.getInstance().init();
        // Record is subclassed to catch the start and finish callbacks; play returns whether
        // playback began.
        boolean started = AudioPlayer.getInstance().play(new Record(clip.getPath()) {
            @Override
            public void onAudioStart() {
                played[0] = true;
            }

            @Override
            public void onAudioFinish() {
                played[1] = true;
            }
        });
        assertTrue(started);
        waitFor(played);

        AudioPlayer.getInstance().uinit();
        clip.delete();
    }

    /** Runs the main looper until every flag is set (the app reports on the main thread). */
    private static void waitFor(boolean[] flags) throws InterruptedException {
        // The 10 s limit is checked between 10 ms sleeps, which let the recorder and player
        // threads run.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean all = true;
            for (boolean b : flags) {
                // True only if every flag is set.
                all &= b;
            }
            if (all) {
                return;
            }
            Thread.sleep(10);
        }
        // The message carries the flag states, so a timeout shows which callback never came.
        throw new AssertionError("timed out: " + Arrays.toString(flags));
    }

    /**
     * Empty implementation of every listener method, so the test overrides only the one it needs.
     */
    private static class ListenerAdapter implements AudioRecorder.OnAudioRecorderListener {
        public void onRecordStart() {
        }

        public void onVolFeedback(int vol) {
        }

        public void onRecordSuccess() {
        }

        public void onRecordFailure() {
        }

        public void onRecordTimeOutLimit() {
        }

        public void onRecordTimeIsShort() {
        }

        public void onRecordForceCancel() {
        }
    }
}
