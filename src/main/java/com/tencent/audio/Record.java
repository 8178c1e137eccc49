/*
 * Abstract base holding a fixed file path, with start and finish hooks that subclasses implement.
 */
package com.tencent.audio;

public abstract class Record {
    private final String mPath;
    public Record(String path) {
        this.mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public abstract void onAudioStart();

    public abstract void onAudioFinish();
}
