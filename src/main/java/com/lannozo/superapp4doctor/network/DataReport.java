/*
 * Collects per-request timing records in the static map mDataList, keyed by request sequence
 * number, and hands each finished record to a new ReportTask. The expected order is requestStart,
 * then optionally waitNotify to attach the message sequence and result. After that comes one of
 * the two requestEnd overloads, matching either by message sequence or by request sequence with a
 * result. While mDisable is true every method returns at once and nothing is recorded.
 */
package com.lannozo.superapp4doctor.network;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DataReport {

    private static Map<Long, ReportElement> mDataList = new HashMap<>();

    private static String START_TIME = "StartTime";
    private static String END_TIME = "EndTime";
    private static String RESULT_TIME = "ResultTime";
    private static String REQUEST_RESULT = "Result";

    private static boolean mDisable = true;

    public static void requestStart(long nSeq, int nCode, String strCmd) {
        if (mDisable) return;

        // A sequence of -1 marks a request that never started; it is logged and not tracked. For a
        // duplicate sequence, the first record is kept.
        if(nSeq == -1) {
            Log.e("DR", "request failed!");
        } else {
            ReportElement re = mDataList.get(nSeq);
            if(null != re) {
                Log.e("DR", "request exist!");
            } else {
                re = new ReportElement();
                re.setCmd(strCmd);
                re.setCode(nCode);
                re.setSeq(nSeq);
                re.setStartTick(System.currentTimeMillis());

                re.addDataPair(START_TIME, Long.toString(re.getStartTick()));
                mDataList.put(nSeq, re);
            }
        }
    }

    public static void waitNotify(long lRequestSeq, int nResult, long lMsgSeq) {
        if (mDisable) return;
        ReportElement re = mDataList.get(lRequestSeq);
        if (null == re) {
            Log.e("DR", "setNotfiyID:request not exist!");
        } else {
            re.setMsgSeq(lMsgSeq);

            re.setResult(nResult == ErrorCode.RESULT_SUCCESS);

            re.addDataPair(REQUEST_RESULT, Integer.toString(nResult));
            // RESULT_TIME is a delay since start, not a clock time: started at 1000 ms and
            // notified at 1250 ms gives "250".
            re.addDataPair(RESULT_TIME, Long.toString(System.currentTimeMillis() - re.getStartTick()));
        }
    }

    public static void requestEnd(long lMesSeq){
        if (mDisable) return;
        for (ReportElement re : mDataList.values()){
            if (re.getMsgSeq() == lMesSeq){
                long lTmp = System.currentTimeMillis() - re.getStartTick();
                re.setElapsedMillis(lTmp);
                re.addDataPair(END_TIME, Long.toString(lTmp));
                ReportTask task = new ReportTask();
                task.execute(re);
                // Removing through the values view and then returning at once keeps the for-each
                // iterator from being used after the map changes, which would throw
                // ConcurrentModificationException.
                mDataList.values().remove(re);
                return;
            }
        }
    }

    public static void requestEnd(long nSeq, int nResult) {
        if (mDisable) return;

        ReportElement re = mDataList.remove(nSeq);
        if(null == re) {
            Log.e("DR", "request not exist!");
        } else {
            re.setResult(nResult == ErrorCode.RESULT_SUCCESS);

            re.addDataPair(REQUEST_RESULT, Integer.toString(nResult));

            /* 结束时间统一处理，以请求结束时间为准，这里也是不一致处 */
            long lTmp = System.currentTimeMillis() - re.getStartTick();
            re.setElapsedMillis(lTmp);
            // END_TIME also holds elapsed milliseconds, and this overload writes the same number
            // to RESULT_TIME.
            re.addDataPair(END_TIME, Long.toString(lTmp));

            re.addDataPair(RESULT_TIME, Long.toString(lTmp));

            ReportTask task = new ReportTask();
            task.execute(re);
        }
    }
}
