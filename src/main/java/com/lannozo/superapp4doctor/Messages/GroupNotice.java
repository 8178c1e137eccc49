/*
 * Keeps each group's notices in memory, loads them from chat storage once an account is ready,
 * refreshes them from the network and reports one notice per group to a listener. mValidNotices
 * maps a group ID to NoticeItems, each pairing a NoticeDigest with a ChatEntry that may still be
 * null, kept in ascending begin-time order. getNotices fetches digests, merges them, fetches the
 * matching entries, saves the group's list and then calls showNotice, which hands the listener the
 * first live notice or null. A nonzero uin must reach init or setAccountReady before storage is
 * read.
 */
package com.lannozo.superapp4doctor.Messages;

import android.content.Context;
import android.util.Log;

import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.Group;
import com.lannozo.superapp4doctor.data.NoticeDigest;
import com.lannozo.superapp4doctor.data.NoticeItem;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupNotice {

    /**
     * Receives the notice chosen for a group, or null when the group has no live notice or no
     * account is ready.
     */
    public interface GroupNoticeListener {
        void onReceiveNotice(long lGroupID, NoticeItem item);
    }

    private Context mContext;
    private NetManagerWrapper mNetManager = NetManagerWrapper.instance();
    private ChatStorage mChatStorage;
    /**
     * Group ID to its notice items; filled from storage in initStorageData and extended by
     * addNoticeDigest and addNoticeEntry.
     */
    private Map<Long, List<NoticeItem>> mValidNotices = new HashMap<Long, List<NoticeItem>>();
    /**
     * Zero means no account is ready: getNotices then reports null and initStorageData skips
     * loading.
     */
    private long mUin;
    private GroupNoticeListener mListener;

    public boolean init(long lUin, Context context, GroupNoticeListener listener) {
        mContext = context;
        mListener = listener;
        mUin = lUin;
        initStorageData();
        return true;
    }

    public void uninit() {
        mContext = null;
        mNetManager = null;
    }

    /**
     * Loading only happens on the first call that finds a nonzero uin and no storage yet; later
     * calls with another uin only update mUin.
     */
    public void setAccountReady(long lUin) {
        mUin = lUin;
        initStorageData();
    }

    /**
     * Without an account the listener gets null at once; otherwise each branch of the network
     * callbacks ends in showNotice, whether the requests succeed, fail or return nothing.
     */
    public void getNotices(final long lGroupID) {
        if(mUin == 0) {
            onReceiveNotice(lGroupID, null);
        } else {
            //get most recent publish time
            long lPubTime = 0L;
            // Finds the newest publish time cached for this group, e.g. times 100, 250 and 180
            // give 250; with no cached list it stays 0.
            if(mValidNotices.size() != 0) {
                List<NoticeItem> list = mValidNotices.get(lGroupID);
                if(list != null && list.size() > 0) {
                    for(NoticeItem item : list) {
                        if(item.mDigest.getPublishTime() > lPubTime) {
                            lPubTime = item.mDigest.getPublishTime();
                        }
                    }
                }
            }

            // The callback's lGroupID parameter shadows the method's, so the merge uses the group
            // ID the response carries.
            mNetManager.getNoticeList(lGroupID, lPubTime, 10, new NetManagerResponseHandler() {
                @Override
                public void onGetNoticeList(long lID, int nResult, long lGroupID, ArrayList<NoticeDigest> listDigest) {
                    if (nResult == 0) {
                        //save notice into local database
                        if (listDigest != null && listDigest.size() > 0) {
                            List<Long> listIDs = new ArrayList<Long>();
                            for (NoticeDigest item : listDigest) {
                                // Digests already cached under the same record ID are skipped, so
                                // repeated fetches don't duplicate items.
                                addNoticeDigest(lGroupID, item);
                                listIDs.add(item.getRecID());
                            }

                            //get Notice
                            mNetManager.getNotices(lGroupID, listIDs, new NetManagerResponseHandler() {
                                @Override
                                public void onGetNotices(long lID, int nRet, long lGroupID, List<ChatEntry> listNotices) {
                                    if (nRet == 0) {
                                        for (ChatEntry entry : listNotices) {
                                            // Entries attach only to a digest with the same record
                                            // ID that has no entry yet.
                                            addNoticeEntry(lGroupID, entry);
                                        }

                                        List<NoticeItem> it = mValidNotices.get(lGroupID);
                                        if (it != null) {
                                            // Persists the whole merged list for the group, not
                                            // just this batch.
                                            mChatStorage.saveNotices(lGroupID, it);
                                        }
                                    }

                                    // Runs even when fetching the full notices failed, so the
                                    // listener still gets whatever is cached.
                                    showNotice(lGroupID);
                                }
                            });
                        } else {
                            showNotice(lGroupID);
                        }
                    } else {
                        showNotice(lGroupID);
                    }
                }
            });
        }
    }

    /**
     * When an upload is needed the returned ID comes from uploadFile, not publishNotice; the
     * publish happens later in the upload callback and its ID isn't returned.
     */
    public long publishNotice(final long lGroupID, final long lBeginTime, final long lEndTime, final ChatEntry entry) {
        long lSessionID = 0;
        boolean bNeedUpload = isNeedUploadFile(entry);
        if (!bNeedUpload)
        {
            lSessionID = mNetManager.publishNotice(lGroupID, lBeginTime, lEndTime, entry, null);
        }
        else
        {
            lSessionID = mNetManager.uploadFile(entry.getNoticeObject().getThumbnail(), "PIC", lGroupID, new NetManagerResponseHandler() {
                @Override
                public void onUploadFile(long lID, int nRet, String strUrl) {
                    super.onUploadFile(lID, nRet, strUrl);
                    // A failed upload is logged and the notice is still published, just without a
                    // file URL.
                    if (ErrorCode.isResultFailed(nRet))
                    {
                        Log.e("GroupNotice", "uploadFile Failed!");
                    }
                    else
                    {
                        entry.getNoticeObject().setFileUrl(strUrl);
                    }

                    long lSessionID = mNetManager.publishNotice(lGroupID, lBeginTime, lEndTime, entry, null);
                    if(ErrorCode.isReturnFailed(lSessionID)) {

                    }
                }
            });
        }
        return lSessionID;
    }

    /**
     * True only for a KNOWLEDGE_NOTICE whose thumbnail is neither null nor empty.
     */
    private boolean isNeedUploadFile(ChatEntry chatEntry) {
        if (chatEntry.getPayloadType().equals(ChatEntry.PayloadType.KNOWLEDGE_NOTICE)) {
            String strTmp = chatEntry.getNoticeObject().getThumbnail();
            if (strTmp != null && !strTmp.equals("")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the first item with the given record ID as deleted by setting its entry's operation
     * result to 1; the item stays in the list and showNotice skips it. An item whose entry hasn't
     * arrived yet is not marked.
     */
    public void deleteNotice(final long lGroupID, final long lNoticeID) {
        List<NoticeItem> list = mValidNotices.get(lGroupID);
        if(list != null) {
            for (NoticeItem it : list) {
                if (it.mDigest.getRecID() == lNoticeID) {
                    // mark as deleted
                    if (it.mEntry != null) {
                        it.mEntry.setOperationResult(1);
                    }
                    break;
                }
            }
        }
        mChatStorage.saveNotices(lGroupID, list);
        showNotice(lGroupID);
    }

    private void initStorageData() {
        // Runs at most once per instance because mChatStorage is set here, and only with a nonzero
        // uin.
        if(mChatStorage == null && mUin != 0) {
            mChatStorage = ChatStorageWrapper.instance();
            List<Group> groups = mChatStorage.getGroup();
            if(groups != null) {
                for (Group g : groups) {
                    mValidNotices.put(g.getId(), mChatStorage.getValidNotice(g.getId()));
                }
            }
            sortNotice();
        }
    }

    private void sortNotice() {
        List<NoticeItem> listItems;
        for(Iterator iter = mValidNotices.values().iterator(); iter.hasNext();) {
            listItems = (List<NoticeItem>) iter.next();
            sortNoticeList(listItems);

        }
    }

    /**
     * Ascending by begin time: items beginning at 300, 100 and 200 end up as 100, 200, 300; equal
     * times compare as 0. A null list is left alone.
     */
    private void sortNoticeList(List<NoticeItem> list) {
        if(list != null) {
            Collections.sort(list, new Comparator<NoticeItem>() {
                @Override
                public int compare(NoticeItem lhs, NoticeItem rhs) {
                    return lhs.mDigest.getBeginTime() > rhs.mDigest.getBeginTime() ? 1 : (lhs.mDigest.getBeginTime() == rhs.mDigest.getBeginTime() ? 0 : -1);
                }
            });
        }
    }

    private void onReceiveNotice(long lGroupID, NoticeItem item) {
        if(mListener != null) {
            mListener.onReceiveNotice(lGroupID, item);
        }
    }

    /**
     * An existing group list gets the digest only if no item has the same record ID, then is
     * re-sorted; an unknown group gets a new one-item list, which needs no sort.
     */
    private void addNoticeDigest(long lGroupID, NoticeDigest item) {
        List<NoticeItem> list = mValidNotices.get(lGroupID);
        if(list != null) {
            boolean bFound = false;
            NoticeItem ni = null;
            for(Iterator iter = list.iterator(); iter.hasNext();) {
                ni = (NoticeItem) iter.next();
                if(ni.mDigest.getRecID() == item.getRecID()) {
                    bFound  = true;
                    break;
                }
            }
            if(!bFound)
            {
                NoticeItem it = new NoticeItem();
                it.mDigest = item;
                it.mEntry = null;
                list.add(it);
                sortNoticeList(list);
            }
        } else {
            list = new ArrayList<NoticeItem>();
            NoticeItem ni = new NoticeItem();
            ni.mDigest = item;
            ni.mEntry = null;
            list.add(ni);
            mValidNotices.put(lGroupID, list);
        }
    }

    private void addNoticeEntry(long lGroupID, ChatEntry entry) {
        List<NoticeItem> list = mValidNotices.get(lGroupID);
        if(list != null) {
            for (NoticeItem ni : list) {
                if (ni.mDigest.getRecID() == entry.getId()) {
                    if (ni.mEntry == null) {
                        ni.mEntry = entry;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Because lists are in ascending begin-time order, this reports the earliest-beginning item
     * that has an entry with operation result 0; deleted or content-less items are skipped, and
     * null is reported when none qualify or the group is unknown.
     */
    private void showNotice(long lGroupID) {
        List<NoticeItem> list = mValidNotices.get(lGroupID);
        if(list != null) {
            boolean bShowed = false;
            for(NoticeItem item : list) {
                // show the first notice that has content and is not deleted
                if (item.mEntry != null && item.mEntry.getOperationResult() == 0) {
                    onReceiveNotice(lGroupID, item);
                    bShowed = true;
                    break;
                }
            }

            if(!bShowed) {
                onReceiveNotice(lGroupID, null);
            }
        } else {
            onReceiveNotice(lGroupID, null);
        }
    }
}
