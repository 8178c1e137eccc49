/*
 * Process-wide holder for one LocalDB, created on the first getInstance call through the Holder
 * class. getTables throws until initialize has run, and uninitialized closes the database so
 * initialize can open a new one.
 */
package com.lannozo.superapp4doctor.data;

import android.content.Context;

public class LocalDBStorage {

    private static class Holder {
        static final LocalDBStorage INSTANCE = new LocalDBStorage();
    }

    public static LocalDBStorage getInstance() {
        return Holder.INSTANCE;
    }

    private boolean mInit = false;
    private LocalDB mDataBase;

    /**
     * While already initialized, later calls are ignored, even with a different uin.
     */
    public void initialize(Context context, long lUin) {
        if (!mInit) {
            mDataBase = new LocalDB(context, lUin);
            mInit = true;
        }
    }

    public void uninitialized() {
        if (mDataBase != null) {
            mDataBase.close();
        }
        mInit = false;
    }

    public TableCollection getTables() {
        if (mDataBase == null) {
            throw new IllegalStateException("must call initialize");
        }
        return mDataBase.getTables();
    }

}
