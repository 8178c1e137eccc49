/*
 * Tracks missing message-sequence ranges per group and asks a listener to fetch them, using
 * Handler-posted callbacks. tryAddGapRequest records a range unless an existing one contains it,
 * and posts the first request after 500 ms. A refused start is retried with growing delays; an
 * accepted start arms a timeout callback. tryRemoveGapRequest drops ranges once messages up to a
 * sequence have arrived and cancels both of their callbacks. The no-argument Handler binds to the
 * constructing thread's looper, so the callbacks run there; the list itself is not locked.
 */
package com.lannozo.superapp4doctor.Messages;

import android.os.Handler;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class GapRequest {
    /**
     * One pending range; mRetrys counts attempts and starts at 1.
     */
    class MsgGap {
        long mGroupID;
        long mStartSeq;
        long mEndSeq;
        long mRetrys;
        Runnable mRequestRunnalbe;
        Runnable mShowRunnalbe;
    }

    public interface GapRequestListener {
        /**
         * Returning false makes the request runnable schedule a retry instead of the timeout.
         */
        public boolean onStartGapRequest(long groupID, long startSeq , long endSeq);

        public void onGapRequestTimeout(long groupID,long startSeq , long endSeq);
    }
    private GapRequestListener mListener;
    
    private static int DELAY_REQUEST_TIME = 500;
    private static int DELAY_SHHOW_TIME = 5000;
    
    private List<MsgGap> mGapList = new LinkedList<MsgGap>();

    
    private Handler mHandler = new Handler();
    
    /**
     * Replaces the listener and empties the list; always returns true.
     */
    public boolean init(GapRequestListener listener) {
        mListener = listener;
        mGapList.clear();
        return true;
    }
    
    /**
     * Cancels both callbacks of every gap and empties the list; the listener stays set.
     */
    public void uninit() {
        for (MsgGap mg : mGapList) {
            mHandler.removeCallbacks(mg.mShowRunnalbe);
            mHandler.removeCallbacks(mg.mRequestRunnalbe);
        }
        
        mGapList.clear();
    }

    
    public boolean tryAddGapRequest(long lGroupID, long lSeqIDStart, long lSeqIDEnd) {
        boolean bRet = false;
        Log.d("GapRequest","tryAddGapRequest:"
                    + lSeqIDStart + "-" + lSeqIDEnd) ;
        // Equal start and end is treated as no gap, so nothing is added and false is returned.
        if(lSeqIDStart == lSeqIDEnd){
        	return bRet;
        }
        if (!isRequestExist(lGroupID, lSeqIDStart , lSeqIDEnd)) {
            addGapRequest(lGroupID, lSeqIDStart, lSeqIDEnd);            
            bRet = true;
        } else {
        	Log.d("GapRequest","Request is exsit");
        }

        return bRet;
    }
    
    public void tryRemoveGapRequest(long lGroupID, long lSeqIDBefore) {
        
        Iterator<MsgGap> iter = mGapList.iterator();  
        while (iter.hasNext()) {  
            MsgGap mg = iter.next();
            
            // Only gaps of this group ending at or before the given sequence are removed; a gap
            // ending later stays even if partly filled. Removal goes through the iterator so the
            // loop can continue.
            if (mg.mGroupID == lGroupID && mg.mEndSeq <= lSeqIDBefore) {
                mHandler.removeCallbacks(mg.mRequestRunnalbe);
                mHandler.removeCallbacks(mg.mShowRunnalbe);
                iter.remove();
            }
        }
        Log.d("GapRequest","tryRemoveGapRequest:" + lSeqIDBefore + ", list size:" + mGapList.size());
    }
    
    private void addGapRequest(long lGroupID, long lStart , long lEnd) {
        final MsgGap gap = new MsgGap();
        gap.mGroupID = lGroupID;
        gap.mStartSeq = lStart;
        gap.mEndSeq = lEnd;
        gap.mRetrys = 1;
        gap.mRequestRunnalbe = new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    boolean bRet = mListener.onStartGapRequest(gap.mGroupID, gap.mStartSeq, gap.mEndSeq);
                    // mRetrys goes 2, 3, 4 with delays of 10000, 15000 and 20000 ms. At 5 nothing
                    // is reposted, giving four attempts in all. The gap stays listed, which keeps
                    // blocking re-adding the same range.
                    if (bRet == false) {
                        gap.mRetrys++;
                        Log.d("GapRequest","RequestRunnalbe retrys:" + gap.mRetrys);
                        if (gap.mRetrys < 5) {
                            mHandler.postDelayed(gap.mRequestRunnalbe, DELAY_REQUEST_TIME * 10 * gap.mRetrys);
                        }
                    } else {
                        // The timeout fires after 5000 ms unless tryRemoveGapRequest cancels it
                        // first.
                        mHandler.postDelayed(gap.mShowRunnalbe, DELAY_SHHOW_TIME);
                    }
                }
            }
        };
        gap.mShowRunnalbe = new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onGapRequestTimeout(gap.mGroupID, gap.mStartSeq, gap.mEndSeq);
                }
            }
        };

        mGapList.add(gap);
        mHandler.postDelayed(gap.mRequestRunnalbe, DELAY_REQUEST_TIME);
        
    }
    
    private boolean isRequestExist(long lGroupID, long lSeqStart , long lSeqEnd) {
        boolean bRet = false;
        for (MsgGap mg : mGapList) {
            if (mg.mGroupID == lGroupID) {
                // Containment only: an existing 10–20 blocks adding 12–18, but not 5–20.
                if (mg.mStartSeq <= lSeqStart && mg.mEndSeq >= lSeqEnd) {
                    bRet = true;
                    break;
                }
            }
        }
        
        return bRet;
    }
}
