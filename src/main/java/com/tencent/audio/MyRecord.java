/*
 * Pairs a recording's file path with an integer id and forwards start and finish events to an
 * optional listener, passing itself. Playback goes through the AudioPlayer singleton keyed by this
 * record or its path, and getDuration returns AmrHelper's duration for the file as a string.
 */
package com.tencent.audio;

public class MyRecord extends Record {
    private int mId;
    private OnRecordListener mListener;

    public interface OnRecordListener {
        void onMyRecordStart(MyRecord m);
        void onMyRecordFinish(MyRecord m);
    }

    public MyRecord(int id, String path) {
        super(path);
        this.mId = id;
    }

    @Override
    public void onAudioStart() {
        if (null != mListener) {
            mListener.onMyRecordStart(this);
        }
    }

    @Override
    public void onAudioFinish() {
        if (null != mListener) {
            mListener.onMyRecordFinish(this);
        }
    }

    public void setOnRecordListener(OnRecordListener listener) {
        this.mListener = listener;
    }

    public boolean play() {
        return AudioPlayer.getInstance().play(this);
    }

    public void stop() {
        AudioPlayer.getInstance().stop();
    }

    public boolean isPlaying() {
        return AudioPlayer.getInstance().isPlaying(this.getPath());
    }

    public int getId() {
        return this.mId;
    }

    public String getDuration() {
        return "" + AmrHelper.getDuration(this.getPath());
    }


}
