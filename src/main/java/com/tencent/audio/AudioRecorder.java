/*
 * Records microphone PCM on a background thread, encodes each frame with AmrCodec on a
 * single-thread executor, and appends the encoded bytes to a file that AmrHelper has started with
 * a header. startRecord spawns the thread that runs recordTask. That thread creates the
 * AudioRecord and encoder, reads frames while mIsRecording is true, and pushes copies into a
 * bounded queue that encodeTask drains. It also posts volume and outcome codes to a Handler that
 * forwards them to the listener. stopRecord and cancelRecord only set volatile flags that the loop
 * polls. Recorder, thread, handler and flags are static, so every instance shares them.
 */
package com.tencent.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AudioRecorder {
    private static final String TAG = AudioRecorder.class.getSimpleName();

    public static final int BIT_RATE = 20000;//    码率：比如64kbps=64000
    public static final int SAMPLE_IN_HZ = 8000; // 采样率：8khz（默认）
    /**
     * At 8000 Hz, 160 samples last 0.02 s; the read loop asks for this many samples per read.
     */
    public static final int FRAME_SIZE = 160; // 帧大小 20ms
    public static final int CHANNELS = 1;//  通道个数：1
    public static final int COMPLEXITY = 10; // 压缩等级

    public static final int PCM_16BIT = 2;

    /**
     * Message codes posted from the recording thread to mHandler; only VOL_FEEDBACK carries data,
     * the volume in arg1.
     */
    private static final int RECORD_OK = 1;
    private static final int RECORD_ERROR = -1;
    private static final int VOL_FEEDBACK = 2;
    private static final int RECORD_TIME_SHORT = 3;
    private static final int RECORD_TIME_LIMIT = 4;
    private static final int RECORD_FORCE_CANCEL = 5;

    /**
     * Checked after the loop ends: a shorter recording is reported as too short and then treated
     * as cancelled.
     */
    public static final double MIN_DURATION = 0.4;//最小录音时长（秒）
    /**
     * The loop stops itself once 60 s of samples are counted, which is 480000 samples at 8000 Hz.
     */
    public static final double MAX_DURATION = 60;//最大录音时长（秒）

    /**
     * Written by the caller's thread and read by the recording thread.
     */
    private static volatile boolean mIsRecording = false;
    /**
     * Set by cancelRecord and polled after each read; also forced true for a too-short recording,
     * and cleared in recordTask's finally block.
     */
    private static volatile boolean mCancel = false;
    /**
     * Created on the recording thread by initRecorder and set back to null by uinitRecorder, so it
     * is null between recordings.
     */
    private static AudioRecord mRecorder;
    /**
     * Minimum buffer size in bytes from getMinBufferSize; recordTask halves it to size its short[]
     * read buffer.
     */
    private static int bufferSizeInBytes = 0;

    /**
     * Non-null while a recording thread is alive. startRecord refuses to start while it is set,
     * and recycleRecord releases resources directly only when it is null.
     */
    private static volatile Thread mThread;

    /**
     * recordTask deletes any existing file at this path, so each recording overwrites the previous
     * one.
     */
    private String mEncFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp.opus";
    private OnAudioRecorderListener mListener;
    /**
     * Holds at most three frames; when full, enqueue blocks the recording thread until an encode
     * task takes one.
     */
    private EncodeQueue<short[]> mTaskQueue = new EncodeQueue<>(3);
    /**
     * Seconds recorded, computed as samples read divided by SAMPLE_IN_HZ; reset to 0 by
     * startRecord.
     */
    private double mDuration;

    /**
     * Each constructor replaces this static handler, which is built with the no-argument Handler
     * constructor and so is bound to that thread's Looper.
     */
    private static Handler mHandler;//录音线程与主线程通信

    // 一些属性 Encoder Property
    private int mSampleInHz;
    /**
     * Only mSampleInHz configures the AudioRecord; the other encoder properties are stored and
     * returned by getters.
     */
    private int mFrameSize;
    private int mBitRate;
    private int mChannels;
    private int mComplexity;


    /**
     * Every callback except onRecordStart arrives through mHandler; onRecordStart runs on the
     * thread that called startRecord.
     */
    public static interface OnAudioRecorderListener {
        public void onRecordStart();
        public void onVolFeedback(int vol);
        public void onRecordSuccess();
        public void onRecordFailure();
        public void onRecordTimeOutLimit();
        public void onRecordTimeIsShort();
        public void onRecordForceCancel();
    }

    private AudioRecorder(int sampleInHz, int frameSize, int bitRate, int channels, int complexity) {
        this.mSampleInHz = sampleInHz;
        this.mFrameSize = frameSize;
        this.mBitRate = bitRate;
        this.mChannels = channels;
        this.mComplexity = complexity;

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Maps each message code to the matching private callback, which checks for a null
                // listener before forwarding.
                switch (msg.what) {
                    case RECORD_OK:
                        onRecordSuccess();
                        break;
                    case RECORD_ERROR:
                        onRecordFailure();
                        break;
                    case RECORD_TIME_SHORT:
                        onRecordTimeIsShort();
                        break;
                    case RECORD_TIME_LIMIT:
                        onRecordTimeOutLimit();
                        break;
                    case VOL_FEEDBACK:
                        if (mListener != null) {
                            mListener.onVolFeedback(msg.arg1);
                        }
                        break;
                    case RECORD_FORCE_CANCEL:
                        onRecordForceCancel();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public AudioRecorder() {
        this(SAMPLE_IN_HZ, FRAME_SIZE, BIT_RATE, CHANNELS, COMPLEXITY);
    }

    public void setOnAudioRecordListener(OnAudioRecorderListener listener) {
        this.mListener = listener;
    }

    /**
     * 结束录音，释放资源
     */
    public void recycleRecord() {
        Log.d(TAG, "recycle recorder");
        // If a recording thread is alive, clearing the flag ends its loop and its finally block
        // releases the recorder; otherwise it is released here.
        mIsRecording = false;
        if (mThread == null) {
            uinitRecorder();
        }
    }

    /**
     * 录音开始
     */
    public void startRecord() {
        // A second call does nothing while a recording is running or while the previous thread has
        // not yet reached its finally block and cleared mThread.
        if (!mIsRecording && mThread == null) {
            Log.d(TAG, "start recording");
            mIsRecording = true;
            mDuration = 0;

            if (mThread == null) {
                // 创建线程读取数据
                mThread = new Thread(recordTask, "AudioRecorder Thread");
                mThread.start();

                onRecordStart();
            }
        }
    }

    private Runnable recordTask = new Runnable() {
        @Override
        public void run() {

            initRecorder();

            // Converts bytes to 16-bit samples, e.g. a 640-byte minimum gives a 320-sample buffer.
            int size = bufferSizeInBytes >> 1;
            short[] buffer = new short[size];

            int audioRecordReadSize = 0;
            int sampleCount = 0;

            // With one worker, encode tasks run one at a time in submission order, so frames are
            // appended to the file in the order they were read.
            final ExecutorService executorService = Executors.newSingleThreadExecutor();

            try {
                Log.d(TAG, "fileName=" + mEncFilePath);

                // A path ending in a separator names a directory; the exception goes to the catch
                // block, which posts RECORD_ERROR.
                if (mEncFilePath.endsWith(File.separator)) {
                    throw new IOException("文件名为目录" + mEncFilePath);
                }

                File  f = new File(mEncFilePath);
                // encodeTask opens the file in append mode, so an old file is removed before the
                // new header is written.
                if (f.exists()) {
                    f.delete();
                }

                Log.d(TAG, "write file header");
                AmrHelper.writeHeader(mEncFilePath);

                if (null == mRecorder) {
                    // Returns without posting any outcome message; the finally block still runs
                    // cleanup.
                    return;
                }

                mRecorder.startRecording();

                while (mIsRecording) {
                    // Blocks until up to FRAME_SIZE samples are available; the return value is the
                    // sample count or a negative error code.
                    audioRecordReadSize = mRecorder.read(buffer, 0, FRAME_SIZE);

                    // On an error code the frame is skipped and the loop keeps polling
                    // mIsRecording.
                    if (AudioRecord.ERROR_INVALID_OPERATION != audioRecordReadSize &&
                            AudioRecord.ERROR_BAD_VALUE != audioRecordReadSize) {

                        sampleCount += audioRecordReadSize;

                        // The read buffer is reused by the next read, so a copy of just the
                        // samples read is queued before an encode task is submitted for it.
                        enqueuePcmAudio(buffer, audioRecordReadSize);
                        executorService.execute(encodeTask);

                        onFeedBack((int) calcVolume(buffer, audioRecordReadSize));

                        //计算时间：已读取的采样数 / 采样率
                        mDuration = (double) sampleCount / SAMPLE_IN_HZ;
                        if (mDuration >= MAX_DURATION) {
                            stopRecord();
                            mHandler.sendEmptyMessage(RECORD_TIME_LIMIT);
                        }

                        //取消录音时停止录音
                        if (mCancel) {
                            stopRecord();
                        }
                    } else {
                        Log.e(TAG, "录音发生错误");
                    }
                }

                Log.d(TAG, "duration = " + mDuration);
                mRecorder.stop();

                // shutdown lets the already submitted encode tasks finish, and the
                // awaitTermination loop waits until they have, so the outcome is posted only after
                // every queued frame is written.
                executorService.shutdown();

                //等待线程池关闭
                while (!executorService.awaitTermination(50, TimeUnit.MILLISECONDS)) {
                    Log.d(TAG, "等待线程池关闭");
                }

                //在录音完全停止的情况,数据录制小于MIN_DURATION,通知界面录到的数据小于MIN_DURATION
                if (mDuration < MIN_DURATION) {
                    mHandler.sendEmptyMessage(RECORD_TIME_SHORT);
                    mCancel = true;
                }

                if (!mCancel) {
                    mHandler.sendEmptyMessage(RECORD_OK);
                } else {
                    mHandler.sendEmptyMessage(RECORD_FORCE_CANCEL);
                }

            } catch (Exception e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(RECORD_ERROR);
            } finally {
                // Stops any encode work left on the error path, releases recorder and encoder, and
                // resets the shared flags; clearing mThread last lets startRecord begin a new
                // recording.
                executorService.shutdownNow();
                uinitRecorder();
                mIsRecording = false;
                mThread = null;
                mCancel = false;
            }
        }
    };

    /**
     * Each run takes one queued frame, encodes it in AMR mode MR122, and appends the bytes,
     * opening the file anew in append mode.
     */
    private Runnable encodeTask = new Runnable() {
        @Override
        public void run() {
            //进行编码  AmrCodec.encode
            FileOutputStream fos = null;
            try {
                // dequeue blocks on an empty queue, so the task does nothing when no frame is
                // waiting.
                if (!mTaskQueue.isEmpty()) {
                    Log.d(TAG, Thread.currentThread().getName() + " encode task begins");
                    fos = new FileOutputStream(mEncFilePath, true);
                    short[] buffer = mTaskQueue.dequeue();
                    Log.d(TAG, "file:" + mEncFilePath + "buffer size=" + buffer.length + "file size:" + new File(mEncFilePath).length());
                    // Sized to the frame's sample count; len is the number of bytes the codec
                    // actually filled, and only that many are written.
                    byte[] out = new byte[buffer.length];
                    int len = AmrCodec.encode(AmrCodec.Mode.MR122.ordinal(), buffer, out);
                    Log.d(TAG, "append write file size=" + len);
                    fos.write(out, 0, len);
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Runs on the recording thread at the start of recordTask, before the output file is prepared.
     */
    private void initRecorder() {
        Log.d(TAG, "initRecorder");
        //音频大小
        bufferSizeInBytes = AudioRecord.getMinBufferSize(mSampleInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

        // 第一个参数 音源
        // 第二个参数  每秒钟的采样率  单位Hz
        // 第三个参数  声道配置，这里我们只需要单通道就行了
        // 第四个参数 指定采样的位数，一般地我们设为16位
        // 第五个参数  Buffer大小
        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);

        // 初始化 AMR 编码器
        AmrCodec.encodeInit(0);
    }

    /**
     * 释放录音，释放编码器
     */
    private void uinitRecorder() {
        Log.d(TAG, "unintRecorder");
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
            // Called only when a recorder was created, so the encoder is exited once per init.
            AmrCodec.encodeExit();
        }
    }

    /**
     * The recording and encode threads read this path, so set it before startRecord.
     */
    public void setPath(String mEncFilePath) {
        this.mEncFilePath = mEncFilePath;
    }

    // 访问器 属性reader
    public String getPath() {
        return mEncFilePath;
    }

    // 访问器 属性reader
    public double getDuration() {
        return mDuration;
    }

    public int getSampleInHz() {
        return mSampleInHz;
    }

    public int getFrameSize() {
        return mFrameSize;
    }

    public int getBitRate() {
        return mBitRate;
    }

    public int getChannels() {
        return mChannels;
    }

    public int getComplexity() {
        return mComplexity;
    }

    /**
     * Only clears the flag: the loop ends after its current read, and the thread then drains the
     * encoder and posts the outcome.
     */
    public void stopRecord() {
        Log.d(TAG, "stop recording");
        mIsRecording = false;
    }

    public void cancelRecord() {
        Log.d(TAG, "cancel recording");
        mCancel = true;
    }

    private void onRecordSuccess() {
        Log.d(TAG, "onRecordSuccess");
        if (mListener != null) {
            mListener.onRecordSuccess();
        }
    }

    private void onRecordFailure() {
        Log.d(TAG, "onRecordFailure");
        if (mListener != null) {
            mListener.onRecordFailure();
        }
    }

    private void onRecordStart() {
        if (mListener != null) {
            mListener.onRecordStart();
        }
    }

    private void onFeedBack(int vol) {
        // Posting through mHandler makes onVolFeedback run on the handler's thread instead of the
        // recording thread.
        Message msg = new Message();
        msg.what = VOL_FEEDBACK;
        msg.arg1 = vol;
        mHandler.sendMessage(msg);
    }

    private void onRecordTimeOutLimit() {
        Log.d(TAG, "onRecordTimeOutLimit");
        if (mListener != null) {
            mListener.onRecordTimeOutLimit();
        }
    }

    private void onRecordTimeIsShort() {
        Log.d(TAG, "onRecordTimeShort");
        if (mListener != null) {
            mListener.onRecordTimeIsShort();
        }
    }

    private void onRecordForceCancel() {
        Log.d(TAG, "onRecordForceCancel");
        if (mListener != null) {
            mListener.onRecordForceCancel();
        }
    }


    // 计算音量
    private double calcVolume(short[] lin, int size) {
        // Mean-square level in decibels: if every sample is 100, the mean square is 10000 and the
        // result is 40. Silence gives log10(0) = -Infinity and size 0 gives NaN; neither passes
        // pow > 0, so both return 0. Each product is computed as an int, and the largest, 32768
        // squared, still fits.
        long sumOfSquares = 0;
        for (int i = 0; i < size; i++) {
            sumOfSquares += lin[i] * lin[i];
        }

        double pow = 10.0 * Math.log10(sumOfSquares / (double) size);
        if (pow > 0) {
            return pow;
        } else {
            return 0;
        }
    }

    /*
    *编码任务入队列
    */
    private void enqueuePcmAudio(final short[] rawAudioData, final int numOfReadShort) {
        short[] pcmData = new short[numOfReadShort];
        System.arraycopy(rawAudioData,0, pcmData, 0, numOfReadShort);
        try {
            // put blocks while three frames are waiting, so reading pauses until the encoder
            // catches up.
            mTaskQueue.enqueue(pcmData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 编码队列
     *
     * @param <E>
     */
    private class EncodeQueue<E> {

        private static final int DEFAULT_CAPACITY = 3;
        private BlockingQueue<E> mQueue;

        public EncodeQueue(int capacity) {
            // A non-positive capacity falls back to three slots.
            if (capacity <= 0) {
                mQueue = new ArrayBlockingQueue<>(DEFAULT_CAPACITY);
            }else{
                mQueue = new ArrayBlockingQueue<>(capacity);
            }
        }

        public void enqueue(E e) throws Exception {
            mQueue.put(e);
        }

        public E dequeue() throws Exception {
            return mQueue.take();
        }

        public boolean isEmpty() {
            return mQueue.isEmpty();
        }
    }
}
