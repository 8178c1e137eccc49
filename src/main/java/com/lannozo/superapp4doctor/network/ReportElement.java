/*
 * Mutable record for one reported operation, filled through setters and read back through getters.
 * ReportTask reads its command name, success flag and elapsed time when it sends the report.
 */
package com.lannozo.superapp4doctor.network;

import java.util.HashMap;
import java.util.Map;

class ReportElement {

    /**
     * Keys are unique: calling addDataPair with a key already present replaces its value.
     */
    private Map<String, String> mMapElements = new HashMap<>();

    private long mMsgSeq;

    private String mCmd;

    private long mCode;

    private long mSeq;

    private boolean mResult;

    private long mStartTick;

    /**
     * Stored as given; ReportTask passes it on unchanged as the duration.
     */
    private long mElapsedMillis;

    public void setMsgSeq(long lSeq) {
        mMsgSeq = lSeq;
    }

    public long getMsgSeq() {
        return mMsgSeq;
    }

    public void setCmd(String strCmd) {
        mCmd = strCmd;
    }

    public String getCmd() {
        return mCmd;
    }

    public void addDataPair(String strKey, String strValue) {
        mMapElements.put(strKey, strValue);
    }

    public void setCode(long lCode) {
        mCode = lCode;
    }

    public void setSeq(long lSeq) {
        mSeq = lSeq;
    }

    public void setResult(boolean bResult) {
        mResult = bResult;
    }

    /**
     * Returns the internal map itself, so a caller's changes to it change this element.
     */
    public Map<String, String> getDataPairs() {
        return mMapElements;
    }

    public long getCode() {
        return mCode;
    }

    public long getSeq() {
        return mSeq;
    }

    public boolean getResult() {
        return mResult;
    }

    public void setStartTick(long lTick) {
        mStartTick = lTick;
    }

    public long getStartTick() {
        return mStartTick;
    }

    public void setElapsedMillis(long lMillis) {
        mElapsedMillis = lMillis;
    }

    public long getElapsedMillis() {
        return mElapsedMillis;
    }
}
