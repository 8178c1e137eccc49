/*
 * Holds one conversation id and its do-not-disturb switch as an int, with no checks on either
 * value.
 */
package com.lannozo.superapp4doctor.data;

/**
 * Per conversation settings, stored in the conversation_config table.
 */
public class ConversationConfig {
    private long            mID;
    private int             mSwitchDonotDisturb;

    public void setID(long id) {
        mID = id;
    }

    public long getID() {
        return mID;
    }

    public void setSwitchDonotDisturb(int switchDonotDisturb) {
        mSwitchDonotDisturb = switchDonotDisturb;
    }

    public int getSwitchDonotDisturb() {
        return mSwitchDonotDisturb;
    }
}
