/*
 * Holds a protocol's parsed outcome: an integer result code plus an object array of payload
 * values, set and read through accessors.
 */
package com.lannozo.superapp4doctor.network;

class ResultData {
    private int mResult;
    private Object[] mObjects;

    public void setResult(int nResult) {
        mResult = nResult;
    }

    public int getResult() {
        return mResult;
    }

    public void setObjects(Object[] object) {
        mObjects = object;
    }

    public Object[] getObjects() {
        return mObjects;
    }
}
