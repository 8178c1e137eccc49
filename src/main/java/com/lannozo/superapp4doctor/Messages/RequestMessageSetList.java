/*
 * Keeps the in-flight message requests in a lazily created linked list and matches network results
 * back to them. A set is first registered under a local ID with its group and sequence range, then
 * the second addReqeustMessageSet overload gives it the backend request ID and the expected
 * MessageItems, and addMessageToSet later fills its cache with ChatEntries found by that request
 * ID. Callers check isMessageSetFinished and remove finished sets with removeReqeustMessageSet.
 */
package com.lannozo.superapp4doctor.Messages;

import com.lannozo.superapp4doctor.data.ChatEntry;
import com.lannozo.superapp4doctor.data.MessageItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RequestMessageSetList {
    private List<RequestMessageSet> mRequestMessageSet;

    public void uninit() {

    }

    /**
     * Duplicate local IDs are not rejected, and the request ID stays 0 until the other overload
     * runs.
     */
    public void addReqeustMessageSet(long lID, long lGroupID, long lBeginID, long lEndSeqID, int nType) {
        if (mRequestMessageSet == null) {
            mRequestMessageSet = new LinkedList<RequestMessageSet>();
        }
        RequestMessageSet MessageSet = new RequestMessageSet();
        MessageSet.mID = lID;
        MessageSet.mGroupID = lGroupID;
        MessageSet.mFirstSeqID = lBeginID;
        MessageSet.mLastSeqID = lEndSeqID;
        MessageSet.mRequestType = nType;

        mRequestMessageSet.add(MessageSet);
    }

    /**
     * Does nothing when no set has local ID lID. msgItem is kept by reference and msgItemMore is
     * appended into that same list, so the caller's list grows too.
     */
    public void addReqeustMessageSet(long lID, long lRequestID, List<MessageItem> msgItem, List<MessageItem> msgItemMore) {
        if (mRequestMessageSet == null) {
            mRequestMessageSet = new LinkedList<RequestMessageSet>();
        }
        RequestMessageSet messageSet = findRequestMessageSet(lID);
        if (messageSet != null) {
            messageSet.mRequestID = lRequestID;
            messageSet.mMessageItem = msgItem;

            if (msgItemMore != null && msgItemMore.size() > 0) {
                messageSet.mMessageItem.addAll(msgItemMore);

                // Raises the last sequence ID to the highest extra one, never lowers it: a range
                // ending at 20 with extras at 22 and 25 ends at 25.
                for (MessageItem mi : msgItemMore) {
                    if (mi.getSeqID() > messageSet.mLastSeqID) {
                        messageSet.mLastSeqID = mi.getSeqID();
                    }
                }
            }
        }

    }

    public void removeReqeustMessageSet(RequestMessageSet set) {
        if (mRequestMessageSet != null) {
            mRequestMessageSet.remove(set);
        }
    }

    public RequestMessageSet findRequestMessageSet(long lID) {
        if (mRequestMessageSet != null) {
            for (RequestMessageSet set : mRequestMessageSet) {
                if (set.mID == lID) {
                    return set;
                }
            }
        }

        return null;
    }

    /**
     * True when some set of the group covers the whole range: a set spanning 10 to 30 covers 12 to
     * 20 but not 5 to 20.
     */
    public boolean isRequestExist(long lGrouID, long lSeqBegin, long lSeqEnd) {
        boolean bRet = false;
        if (mRequestMessageSet != null) {
            for (RequestMessageSet set : mRequestMessageSet) {
                if (set.mGroupID == lGrouID && set.mLastSeqID >= lSeqEnd && set.mFirstSeqID <= lSeqBegin) {
                    bRet = true;
                    break;
                }
            }
        }

        return bRet;
    }

    /**
     * Returns the first match; sets not yet given a request ID hold 0.
     */
    public RequestMessageSet findRequestMessageSetByRequestID(long lRequetID) {
        if (mRequestMessageSet != null) {
            for (RequestMessageSet set : mRequestMessageSet) {
                if (set.mRequestID == lRequetID) {
                    return set;
                }
            }
        }

        return null;
    }

    public RequestMessageSet addMessageToSet(long lRequestID, List<ChatEntry> listEntry) {
        RequestMessageSet set = findRequestMessageSetByRequestID(lRequestID);
        return addMessageToSet(set, listEntry);
    }

    /**
     * Returns the set unchanged when it is null. Each entry whose ID equals an item's record ID
     * gets that item's sequence ID, timestamp, auto ID and formatted date; entries without a match
     * are cached as they are.
     */
    public RequestMessageSet addMessageToSet(RequestMessageSet set, List<ChatEntry> listEntry) {
        if (set != null) {
            if (set.mMessageCache == null) {
                set.mMessageCache = new ArrayList<ChatEntry>();
            }

            if (listEntry != null) {
                // Above 10 entries the items are indexed by record ID so each entry is a map
                // lookup instead of a scan; if two items share a record ID, the map keeps the
                // later one while the scan below takes the first.
                if (listEntry.size() > 10) {
                    Map<Long, MessageItem> mapTmp = new HashMap<Long, MessageItem>();
                    if (set.mMessageItem != null) {
                        for (MessageItem m : set.mMessageItem) {
                            mapTmp.put(m.getRecID(), m);
                        }
                    }

                    for (ChatEntry entry : listEntry) {
                        MessageItem item = mapTmp.get(entry.getId());
                        if (item != null) {
                            entry.setSequenceId(item.getSeqID());
                            entry.setTimestamp(item.getTime());
                            entry.setAutoID(item.getAutoID());

                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            // The item time is in seconds and scaled to milliseconds, e.g. 90
                            // becomes 90000; the date is formatted in the default time zone.
                            Date date = new Date(item.getTime() * 1000L);
                            String strDate = format.format(date);
                            entry.setDate(strDate);
                        }
                        set.mMessageCache.add(entry);
                    }

                } else {
                    for (ChatEntry entry : listEntry) {
                        if (set.mMessageItem != null) {
                            for (MessageItem item : set.mMessageItem) {
                                if (item.getRecID() == entry.getId()) {
                                    entry.setSequenceId(item.getSeqID());
                                    entry.setTimestamp(item.getTime());
                                    entry.setAutoID(item.getAutoID());

                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    Date date = new Date(item.getTime() * 1000L);
                                    String strDate = format.format(date);
                                    entry.setDate(strDate);
                                    break;
                                }

                            }
                        }
                        set.mMessageCache.add(entry);
                    }
                }
            }
        }
        return set;
    }


    /**
     * A null set counts as not finished.
     */
    public boolean isMessageSetFinished(RequestMessageSet set) {
        return set == null ? false : set.isFinished();
    }

    /**
     * Also true when no set was ever added, since the list is created on first add.
     */
    public boolean isEmpty() {
        return mRequestMessageSet != null ? mRequestMessageSet.isEmpty() : true;
    }
}
