/*
 * Writes a list of chat entries to chat storage on the AsyncTask background thread, one
 * createP2pChatEntry call per entry, then logs when done.
 */
package com.lannozo.superapp4doctor.Messages;

import android.os.AsyncTask;
import android.util.Log;

import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.ChatStorage;

import java.util.List;

class UpdateP2pDataBaseTask extends AsyncTask<List<ChatEntry>, Integer, Integer> {

    /**
     * @param params The parameters of the Task.
     * @return A result, defined by the subclass of this task.
     * 参数为chatentry的集合即可。
     */
    @Override
    protected Integer doInBackground(List<ChatEntry>... params) {
        List<ChatEntry> listChatEntrys = params[0];     //这里的params是一个数组，如果多个参数要用params[0]、params[1]...来获取
        // A null list stores nothing; the result is 0 either way and onPostExecute ignores it.
        if (listChatEntrys == null) {
            return 0;
        }

        // Each entry is stored with its own call, in list order.
        for (ChatEntry entry : listChatEntrys) {
            ChatStorage.instance().createP2pChatEntry(entry);
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        Log.e("UpdateDataBaseTask", "finished");
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        //这里的values也是数组，用values[0]、values[1]...来获取。这个方法在你调用publishProgress()时调用
    }
}
