/*
 * Keeps one group's chat entries in a linked list ordered by sequence id and then local id. Each
 * new entry goes after the last one that sorts before it, and a repeat is merged into the stored
 * copy. A map of (sequence, local) keys decides between insert and merge. After an insert or an
 * id-changing merge, neighbours are compared with checkSerial, and MISS_MASSAGE placeholder
 * entries are added where a gap shows or dropped once it closes. calcTimeVisible marks each new
 * entry 1 or 2 against the earliest and latest entries marked 1, which the two time fields track.
 */
package com.lannozo.superapp4doctor.utils;

import android.util.Log;

import com.lannozo.superapp4doctor.data.ChatEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HashChatEntryArray extends LinkedList<ChatEntry> {
    private final String TAG = HashChatEntryArray.class.getSimpleName();
    private long mGroupId = 0;
    /**
     * Size limit read by checkMaxCount; SetMaxCount changes it.
     */
    private int mMaxCount = 40;
    /**
     * Holds the key of every real entry added, so a second add with the same sequence and local id
     * merges instead of inserting; placeholders inserted through super.add never enter it.
     */
    Map<MultiLongItem, Integer> mSeqLocExist = new HashMap<MultiLongItem, Integer>();
    /**
     * Earliest and latest entries that calcTimeVisible marked 1; both stay null until the first
     * entry arrives.
     */
    ChatEntry mTimeVisibleFirst;
    ChatEntry mTimeVisibleEnd;

    public HashChatEntryArray(long id) {
        mGroupId = id;
    }

    @Override
    public boolean add(ChatEntry object) {
        boolean bRet = false;

        if (object != null) {
            // Entries with group id 0 are accepted as well as those of this group; any other
            // group, or null, returns false without change.
            if (object.getGroupId() == 0 || object.getGroupId() == mGroupId) {
                Log.d(TAG, "PreviousSeqId:" + object.getPreviousSeqId() + ", SeqId:"
                    + object.getSequenceId() + ", LocId:" + object.getLocalId());

                Log.d("SA", "object:" + object.getSequenceId() + "-" + object.getLocalId() + ";" + size());
                if (0 < size()) {
                    Log.d("SA", "last:" + getLast().getSequenceId() + "-" + getLast().getLocalId());
                }
                if (0 < size()) {
                    Log.d("SA", "first:" + getFirst().getSequenceId() + "-" + getFirst().getLocalId());
                }

                // Lookup relies on MultiLongItem's value-based equals and hashCode, so a freshly
                // built key matches a stored one.
                if (!mSeqLocExist.containsKey(new MultiLongItem(object.getSequenceId(), object.getLocalId()))) {
                    mSeqLocExist.put(new MultiLongItem(object.getSequenceId(), object.getLocalId()), 0);
                    // Example: with (5,1),(7,1) stored, adding (6,3) gives iPre 0 and iNext 1, so
                    // it goes between them and both neighbours are checked. On an empty list both
                    // are -1; with iPre -1 on a non-empty list iNext is 0 and the entry goes at
                    // the head.
                    int iPre = findSuitablePrePosition(object.getSequenceId(), object.getLocalId());
                    int iNext = getNextPosition(iPre);

                    if (iPre < 0 && iNext < 0) {
                        // calcTimeVisible runs before insertion so its size check still sees an
                        // empty list for the very first entry.
                        calcTimeVisible(object);
                        super.addFirst(object);
                    } else if (iPre < 0) {
                        ChatEntry nextEntry = super.get(iNext);
                        calcTimeVisible(object);
                        super.add(super.indexOf(nextEntry), object);
                        dealNextEntry(object, nextEntry);
                    } else if (iNext < 0) {
                        ChatEntry preEntry = super.get(iPre);
                        calcTimeVisible(object);
                        super.add(super.indexOf(preEntry) + 1, object);
                        dealPreEntry(preEntry, object);
                    } else {
                        ChatEntry preEntry = super.get(iPre);
                        ChatEntry nextEntry = super.get(iNext);
                        calcTimeVisible(object);
                        super.add(super.indexOf(preEntry) + 1, object);
                        dealPreEntry(preEntry, object);
                        dealNextEntry(object, nextEntry);
                    }
                } else {
                    // Known key: a clone of the incoming entry is merged field by field into the
                    // stored entry, which keeps its place in the list.
                    try {
                        ChatEntry tmp = (ChatEntry) object.clone();
                        updateMsgEntry(object.getSequenceId(), object.getLocalId(), tmp);
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }

                bRet = true;
            }
        }

        return bRet;
    }

    /**
     * Checks the entry following a newly placed one. If they are serial and the follower is a
     * placeholder, that placeholder is removed only when the entry after it is also serial with
     * the new one. If they are not serial and the follower is a real entry, a placeholder built
     * from the new entry is put between them.
     */
    private void dealNextEntry(ChatEntry object, ChatEntry nextEntry) {
        if (checkSerial(object, nextEntry)) {
            if (isMissMsgEntry(nextEntry)) {
                int iNext2 = getNextPosition(super.indexOf(nextEntry));

                if (iNext2 >= 0) {
                    ChatEntry nextEntry2 = super.get(iNext2);

                    if (checkSerial(object, nextEntry2)) {
                        super.remove(nextEntry);
                    }
                }
            }
        } else if (!isMissMsgEntry(nextEntry)) {
            Log.d(TAG, "createMissMsgEntry pre:" + object.getSequenceId() + ", prepre:" + object.getPreviousSeqId() + ", obj:" + nextEntry.getSequenceId() + ", objpre:" + nextEntry.getPreviousSeqId());
            super.add(super.indexOf(nextEntry), createMissMsgEntry(object));
        }
    }

    /**
     * Mirror of dealNextEntry for the entry before: a placeholder there is dropped once the new
     * entry is serial with it, and a gap after a real entry gets a placeholder built from that
     * predecessor.
     */
    private void dealPreEntry(ChatEntry preEntry, ChatEntry object) {
        if (checkSerial(preEntry, object)) {
            if (isMissMsgEntry(preEntry)) {
                super.remove(preEntry);
            }
        } else if (!isMissMsgEntry(preEntry)) {
            Log.d(TAG, "createMissMsgEntry pre:" + preEntry.getSequenceId() + ", prepre:" + preEntry.getPreviousSeqId() + ", obj:" + object.getSequenceId() + ", objpre:" + object.getPreviousSeqId());
            super.add(super.indexOf(preEntry) + 1, createMissMsgEntry(preEntry));
        }
    }

    /**
     * Returns -1 for position 0, which updateMsgEntry treats as no predecessor.
     */
    private int getPrePosition(int iPosition) {
        return iPosition - 1;
    }

    /**
     * -1 marks the end of the list; passing -1 yields 0 on a non-empty list, which add relies on
     * to reach the head.
     */
    private int getNextPosition(int iPosition) {
        int iNext = iPosition + 1;
        return size() <= iNext ? -1 : iNext;
    }

    /**
     * Scans from the tail and returns the first index whose entry sorts strictly before (seqId,
     * locId), sequence id first and local id second; -1 when none does. The result is an insertion
     * point only if the list is already in that order.
     */
    public int findSuitablePrePosition(long seqId, long locId) {
        int iLow = 0;
        int iHigh = size() - 1;

        for (int i = iHigh; i >= iLow; --i) {
            final ChatEntry chatEntry = super.get(i);
            if (chatEntry.getSequenceId() < seqId) {
                return i;
            } else if (chatEntry.getSequenceId() == seqId) {
                if (chatEntry.getLocalId() < locId) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Binary search over the same (sequence, local) order, returning the exact index or -1.
     */
    private int findExistPosition(long seqId, long locId) {
        int iLow = 0;
        int iHigh = size() - 1;

        while (iLow <= iHigh) {
            int i = iLow + ((iHigh - iLow) >> 1);
            ChatEntry tmp = super.get(i);

            if (tmp.getSequenceId() == seqId) {
                // same sequence id, compare local ids
                if (tmp.getLocalId() == locId) {
                    return i;
                } else if (tmp.getLocalId() < locId) {
                    iLow = i + 1;
                } else {
                    iHigh = i - 1;
                }
            } else if (tmp.getSequenceId() < seqId) {
                iLow = i + 1;
            } else {
                iHigh = i - 1;
            }
        }

        return -1;
    }

    /**
     * Walks from the head and returns the first entry whose sequence id is below lSeqId with equal
     * text. It stops at the first sequence id above lSeqId; entries equal to lSeqId neither match
     * nor stop the walk.
     */
    public ChatEntry getObjectByText(long lSeqId, String text) {
        Log.d(TAG, "seqid:" + lSeqId + ", text:" + text);

        int iPosition = 0;
        int size = size();

        while (iPosition < size) {
            ChatEntry entry = super.get(iPosition);
            if (entry.getSequenceId() < lSeqId && entry.getText().equals(text)) {
                Log.d(TAG, "match seqid:" + entry.getSequenceId() + ", text:" + text);
                return entry;
            }

            if (entry.getSequenceId() > lSeqId) {
                break;
            }

            iPosition++;
        }
        return null;
    }

    public ChatEntry getObjectByLocalId(long lSeqID, long localId) {
        ChatEntry entry;

        for (Iterator<ChatEntry> entries = iterator(); entries.hasNext(); ) {
            entry = entries.next();
            if (entry.getSequenceId() == lSeqID && entry.getLocalId() == localId) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Like getObjectByLocalId but also returns the index reached during the walk, valid only until
     * the list next changes.
     */
    public ChatItem getItemByLocalId(long lSeqID, long localId) {
        int iPosition = 0;

        for (ChatEntry entry : this) {
            if (entry.getSequenceId() == lSeqID && entry.getLocalId() == localId) {
                return new ChatItem(iPosition, entry);
            }

            iPosition++;
        }

        return null;
    }

    /**
     * Merges tmp into the stored entry; the neighbours are rechecked only when an id changed,
     * since ids are what checkSerial reads.
     */
    private void updateMsgEntry(long seqId, long locId, ChatEntry tmp) {
        ChatItem chatItem = getItemByLocalId(seqId, locId);
        if (null != chatItem ) {
            ChatEntry chatEntry = chatItem.getChatEntry();
            int iExist = chatItem.getPosition();

            if (updateMsgEntry(chatEntry, tmp)) {
                int iPre = getPrePosition(iExist);
                ChatEntry preEntry = null;
                ChatEntry nextEntry = null;

                if (iPre != -1) {
                    preEntry = super.get(iPre);
                }
                int iNext = getNextPosition(iExist);
                if (iNext != -1) {
                    nextEntry = super.get(iNext);
                }

                if (null != preEntry) {
                    dealPreEntry(preEntry, chatEntry);
                }
                if (null != nextEntry) {
                    dealNextEntry(chatEntry, nextEntry);
                }
            }
        }

        return;
    }

    /**
     * Finds the stored entry by its old key and merges tmp into it. The key map is then switched
     * to tmp's ids so later adds with the new ids merge. Does nothing if the old key was never
     * added.
     */
    public void updateMsgEntryByOldLocalId(ChatEntry tmp, long oldSeqId, long oldLocalId) {
        MultiLongItem oldItem = new MultiLongItem(oldSeqId, oldLocalId);
        if (mSeqLocExist.containsKey(oldItem)) {
            updateMsgEntry(oldSeqId, oldLocalId, tmp);
            mSeqLocExist.remove(oldItem);
            mSeqLocExist.put(new MultiLongItem(tmp.getSequenceId(), tmp.getLocalId()), 1);
        }
    }

    public void SetMaxCount(int nMaxCount) {
        mMaxCount = nMaxCount;
    }

    /**
     * With bAddHead the tail is dropped; otherwise up to two entries are dropped from the head,
     * each only while size exceeds mMaxCount.
     */
    private void checkMaxCount(boolean bAddHead) {
        if (super.size() > mMaxCount) {
            if (bAddHead) {
                super.removeLast();
            } else {
                super.removeFirst();

                if (super.size() > mMaxCount) {
                    super.removeFirst();
                }
            }
        }
    }

    /**
     * Two entries count as serial (no gap between them) when either has sequence id 0 or the
     * ignore flag, both are SEND, they share a sequence id, or the second's previous sequence id
     * names the first. Otherwise the answer comes from their auto ids.
     */
    private boolean checkSerial(ChatEntry preObject, ChatEntry object) {
        boolean bRet = true;

        if (preObject.getSequenceId() == 0 || object.getSequenceId() == 0
            || preObject.getHasIgnoreMsg() || object.getHasIgnoreMsg()
            || (preObject.getMessageType().equals(ChatEntry.MessageType.SEND)
            && object.getMessageType().equals(ChatEntry.MessageType.SEND))
            || preObject.getSequenceId() == object.getSequenceId()
            || object.getPreviousSeqId() == preObject.getSequenceId()) {
        } else {
            bRet = isAlreadySerial(preObject.getAutoID(), object.getAutoID());
        }

        return bRet;
    }

    /**
     * Example: auto ids 10 and 14 give count 3, so true only once the list holds entries with each
     * of 11, 12 and 13, duplicates counted once. Adjacent or reversed ids (count 0 or below) are
     * serial; a zero id on either side is not.
     */
    private boolean isAlreadySerial(long preAutoId, long nextAutoId) {
        boolean result = false;

        if (0 == preAutoId || 0 == nextAutoId) {
            // without both auto ids the entries are not treated as serial
        } else {
            long count = nextAutoId - preAutoId - 1;
            if (count <= 0) {
                result = true;
            } else {
                Map<Long, Boolean> mapCount = new HashMap<Long, Boolean>();
                boolean isFound = false;
                for (ChatEntry entry : this) {
                    if (entry.getAutoID() > preAutoId
                            && entry.getAutoID() < nextAutoId) {
                        if (!mapCount.containsKey(entry.getAutoID())) {
                            mapCount.put(entry.getAutoID(), true);
                            if (mapCount.size() >= count) {
                                mapCount.clear();
                                isFound = true;
                                result = true;
                                break;
                            }
                        }
                    }
                }
                if (!isFound) {
                    result = false;
                }
            }
        }

        return result;
    }

    private boolean isMissMsgEntry(
        ChatEntry chatEntry) {
        return chatEntry.getPayloadType().equals(ChatEntry.PayloadType.MISS_MASSAGE);
    }

    /**
     * Builds a received-type placeholder with sequence and previous sequence id both copied from
     * the entry it follows, plus that entry's auto id.
     */
    private ChatEntry createMissMsgEntry(
        ChatEntry preEntry) {
        ChatEntry chatEntry = new ChatEntry(0L, "", "", "", ChatEntry.MessageType.RECV);
        chatEntry.setPayloadType(ChatEntry.PayloadType.MISS_MASSAGE);
        chatEntry.setSequenceId(preEntry.getSequenceId());
        chatEntry.setPreviousSeqId(preEntry.getSequenceId());
        // Long.MAX_VALUE makes it sort after every real entry sharing its sequence id.
        chatEntry.setLocalId(Long.MAX_VALUE);
        chatEntry.setAutoID(preEntry.getAutoID());
        return chatEntry;
    }

    /**
     * Returns true only when previous sequence, sequence or local id differ. Timestamp is copied
     * only when non-zero; name, text and md5 only when non-empty; attachment only when non-null.
     * Payload type and operation result are always overwritten.
     */
    private boolean updateMsgEntry(ChatEntry entry, ChatEntry tmp) {
        boolean bRet = false;

        if (null != entry && null != tmp) {
            Log.d(TAG, "updateMsgEntry: entry.seq:" + entry.getSequenceId() + ", entry.pre:" + entry.getPreviousSeqId());
            Log.d(TAG, "updateMsgEntry: tmp.seq:" + tmp.getSequenceId() + ", tmp.pre" + tmp.getPreviousSeqId());
            if (tmp.getTimestamp() != 0L) {
                entry.setTimestamp(tmp.getTimestamp());
            }

            if (entry.getPreviousSeqId() != tmp.getPreviousSeqId()) {
                bRet = true;
                entry.setPreviousSeqId(tmp.getPreviousSeqId());
            }

            if (entry.getSequenceId() != tmp.getSequenceId()) {
                bRet = true;
                entry.setSequenceId(tmp.getSequenceId());
            }

            if (entry.getLocalId() != tmp.getLocalId()) {
                bRet = true;
                entry.setLocalId(tmp.getLocalId());
            }

            if (null != tmp.getName() && !tmp.getName().equals("")) {
                entry.setName(tmp.getName());
            }

            if (null != tmp.getText() && !tmp.getText().equals("")) {
                entry.setText(tmp.getText());
            }

            entry.setPayloadType(tmp.getPayloadType());

            if (null != tmp.getMd5() && !tmp.getMd5().equals("")) {
                entry.setMd5(tmp.getMd5());
            }

            if (null != tmp.getAttachment()) {
                entry.setAttachment(tmp.getAttachment());
            }

            entry.setOperationResult(tmp.getOperationResult());
        }

        return bRet;
    }

    /**
     * Compares the entry's time in milliseconds against the bounds. Example: end at 1,000,000 and
     * cur at 1,150,000 differ by 150,000, over the 120,000 limit, so the entry is marked 1 and
     * becomes the new end; cur 1,050,000 is marked 2. A time equal to end leaves the flag
     * untouched.
     */
    private void calcTimeVisible(ChatEntry object) {
        if (0 < super.size()) {
            long cur = CommonMethod.getTimeMillis(object.getTimestamp());
            long first = CommonMethod.getTimeMillis(mTimeVisibleFirst.getTimestamp());
            long end = CommonMethod.getTimeMillis(mTimeVisibleEnd.getTimestamp());
            Log.d(TAG, "calcTimeVisible:" + cur + ", first:" + first + ", end:" + end);
            if (cur == end) {

            } else if (cur < first) {
                if (first - cur > 2 * 60 * 1000) {
                    object.setVisible(1);
                    mTimeVisibleFirst = object;
                } else {
                    object.setVisible(2);
                }
            } else if (cur > end) {
                if (cur - end > 2 * 60 * 1000) {
                    object.setVisible(1);
                    mTimeVisibleEnd = object;
                } else {
                    object.setVisible(2);
                }
            } else {
                object.setVisible(2);
            }
       } else {
            object.setVisible(1);
            mTimeVisibleFirst = object;
            mTimeVisibleEnd = object;
        }
    }

    public class GapItem {
        private List<Long> mGapIdLst = new ArrayList<Long>();
        private long mGapCount;

        GapItem(long gapCount) {
            mGapCount = gapCount;
        }

        long getGapCount() {
            return mGapCount;
        }

        void setGapId(Long id) {
            mGapIdLst.add(id);
        }

        List<Long> getGapIdLst() {
            return mGapIdLst;
        }
    }

    /**
     * Key for mSeqLocExist, ordered by sequence id and then local id; hashCode truncates both ids
     * to int, so distinct keys may collide but equals still separates them.
     */
    public class MultiLongItem implements Comparable<MultiLongItem> {
        public long sequenceId;
        public long localId;

        MultiLongItem(Long lSequenceId, Long lLocalId) {
            sequenceId = lSequenceId;
            localId = lLocalId;
        }

        @Override
        public int compareTo(MultiLongItem another) {
            int ret = 0;

            if (this.sequenceId < another.sequenceId) {
                ret = -1;
            } else if (this.sequenceId > another.sequenceId) {
                ret = 1;
            } else if (this.localId < another.localId) {
                ret = -1;
            } else if (this.localId > another.localId) {
                ret = 1;
            }

            return ret;
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof MultiLongItem
                    && ((MultiLongItem) o).sequenceId == this.sequenceId
                    && ((MultiLongItem) o).localId == this.localId);
        }

        @Override
        public int hashCode() {
            return (((int) this.sequenceId + 17) * 31 + (int) this.localId);
        }
    }

    /**
     * Pairs an entry with the index it had when found.
     */
    public class ChatItem {
        private int mPosition;
        private ChatEntry mChatEntry;

        ChatItem(int position, ChatEntry chatEntry) {
            mPosition = position;
            mChatEntry = chatEntry;
        }

        public int getPosition() {
            return mPosition;
        }

        public ChatEntry getChatEntry() {
            return mChatEntry;
        }
    }
}
