/*
 * Loads a patient's archives by object ID, first from local chat storage and, when nothing usable
 * is stored there, from the server, then hands the result to a listener on the main thread.
 * execute takes the ID as its first parameter. doInBackground reads storage off the main thread,
 * and onPostExecute then either answers from storage or starts a network query. A class-wide set
 * of IDs with a query in flight stops concurrent tasks for the same ID from sending duplicate
 * server requests; an ID leaves the set when the server answers.
 */
package com.lannozo.superapp4doctor.task;

import android.os.AsyncTask;
import android.util.Log;

import com.tencent.qhcommlib.threadpool.ThreadUtils;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.PatientArchives;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;

import java.util.HashSet;
import java.util.Set;

public class QueryPatientArchivesTask extends AsyncTask<Long,Integer,Integer> {

    private static final String TAG = QueryPatientArchivesTask.class.getSimpleName();

    private long mObjectID;

    private PatientArchives mArchives;

    private OnQueryPatientArchivesListener mListener;

    /**
     * Shared by all instances and touched only through the three synchronized static helpers
     * below, because the task callbacks and the network response run on different threads.
     */
    private static Set<Long> mDoingQueryObjectIDSet = new HashSet<>();

    public QueryPatientArchivesTask(OnQueryPatientArchivesListener l) {
        mListener = l;
    }

    private static synchronized boolean isDoingQuery(long objectID) {
        return mDoingQueryObjectIDSet.contains(objectID);
    }

    private static synchronized void doingQuerySetAdd(long objectID) {
        mDoingQueryObjectIDSet.add(objectID);
    }

    private static synchronized void doingQuerySetRemove(long objectID) {
        mDoingQueryObjectIDSet.remove(objectID);
    }

    @Override
    protected Integer doInBackground(Long... params) {
        // Only the first parameter is read, so execute must be given at least one ID.
        mObjectID = params[0];
        mArchives = ChatStorage.instance().getPatientArchives(mObjectID);
        // The return value is not used; onPostExecute reads mArchives instead.
        return null;
    }

    private boolean isDataExistInStorage() {
        // Archives whose abstract is missing or carries object ID 0 count as not stored, so they
        // lead to a server query.
        if (mArchives != null
                && mArchives.getAbstract() != null
                && mArchives.getAbstract().getObjectID() != 0) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        if (!isDataExistInStorage()) {
            // 本地没数据，去服务器拉
            if (!isDoingQuery(mObjectID)) {
                doingQuerySetAdd(mObjectID);
                Log.d(TAG, "query from server, objectID=" + mObjectID);
                AppCore.postToBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        NetManagerWrapper.instance().queryPatientArchives(
                                mObjectID, new NetManagerResponseHandler() {
                                    @Override
                                    public void onQueryPatientArchives(long lID, int nRet, final PatientArchives archives) {
                                        super.onQueryPatientArchives(lID, nRet, archives);
                                        // The ID is cleared before the result is checked, so a
                                        // failed query still lets a later task retry.
                                        doingQuerySetRemove(mObjectID);
                                        // On failure nothing is saved and the listener is not
                                        // called.
                                        if (!ErrorCode.isResultFailed(nRet)) {
                                            // 保存数据
                                            archives.setmLastSyncServerTime(
                                                    System.currentTimeMillis() / 1000);
                                            ChatStorage.instance().savePatientArchives(archives);

                                            mArchives = archives;
                                            // The response handler runs off the main thread, so
                                            // the listener call is posted back to the main thread.
                                            ThreadUtils.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mListener != null) {
                                                        mListener.onQueryPatientArchives(mObjectID, mArchives);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                    }
                });
            } else {
                Log.d(TAG, "repeat query from server, objectID=" + mObjectID);
            }
        } else {
            // Stored data is delivered directly, because onPostExecute already runs on the main
            // thread.
            if (mListener != null) {
                mListener.onQueryPatientArchives(mObjectID, mArchives);
            }
        }
    }

    public interface OnQueryPatientArchivesListener {
        void onQueryPatientArchives(final long patientId, PatientArchives archives);
    }
}
