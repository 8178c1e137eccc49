/*
 * Sends one ReportElement to UserAction on a background thread, naming the event from its command
 * plus a fixed suffix.
 */
package com.lannozo.superapp4doctor.network;

import android.os.AsyncTask;

import com.tencent.beacon.event.UserAction;

class ReportTask extends AsyncTask<ReportElement, Integer, Integer> {

    @Override
    protected Integer doInBackground(ReportElement... reports) {
        // Only the first element is reported; any further arguments to execute are ignored.
        ReportElement re = reports[0];
        UserAction.onUserAction(re.getCmd() + "_[1]", re.getResult(), re.getElapsedMillis(), -1, null, true);
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }
}
