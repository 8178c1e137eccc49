package com.lannozo.superapp4doctor.network;

import java.util.HashMap;
import java.util.Map;

class ReportElement {

    private Map<String, String> mMapElements = new HashMap<>();

    private long mMsgSeq;

    private String mCmd;

    private long mValue1;

    private long mValue2;

    private boolean mResult;

    private long mStartTick;

    private long mEndTick;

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

    public void setValue1(long lValue) {
        mValue1 = lValue;
    }

    public void setValue2(long lValue) {
        mValue2 = lValue;
    }

    public void setResult(boolean bResult) {
        mResult = bResult;
    }

    public Map<String, String> getDataPairs() {
        return mMapElements;
    }

    public long getValue1() {
        return mValue1;
    }

    public long getValue2() {
        return mValue2;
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

    public void setEndTick(long lTick) {
        mEndTick = lTick;
    }

    public long getEndTick() {
        return mEndTick;
    }
}
