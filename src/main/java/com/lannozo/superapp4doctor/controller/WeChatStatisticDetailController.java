/*
 * Fetches a team's WeChat detail statistics for a time range and one statistic type, stores them
 * and reports them to a single listener. loadData runs the request on a HIGH priority scheduler
 * task with the team id from SupperAppDoctorUtils. The network reply goes to a ResponseHandler
 * that carries the requested type. On success that type is stamped on every record, the list is
 * written to mDataStorage and passed to Channel.onStatisticsUpdate; a failed call or failed result
 * goes to onStatisticsUpdateFailed. Both callbacks pass through postToUIThread and use mChannel
 * without a null check, so attachChannel must come before loadData.
 */
package com.lannozo.superapp4doctor.controller;

import android.content.Context;

import com.lannozo.superapp4doctor.data.WeChatDetailStatistic;
import com.lannozo.superapp4doctor.data.WeChatInfoDataStorage;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.scheduler.SchedulerTask;
import com.lannozo.superapp4doctor.utils.scheduler.TaskScheduler;

import java.util.List;

public class WeChatStatisticDetailController extends BaseController {
    /**
     * Listener for results; each callback names the statistic type, so one listener can tell apart
     * several loads of different types.
     */
    public interface Channel {
        void onStatisticsUpdate(final List<WeChatDetailStatistic> listWeChatDetailStatistic, final WeChatDetailStatistic.StatisticType statisticType);
        void onStatisticsUpdateFailed(final WeChatDetailStatistic.StatisticType statisticType);
    }

    private Context mContext;
    private WeChatInfoDataStorage mDataStorage;
    private Channel mChannel;

    public WeChatStatisticDetailController(Context context) {
        mContext = context;
        // The storage is bound to the uin current at construction, and the field is never
        // replaced, so a later uin change does not reach it.
        mDataStorage = new WeChatInfoDataStorage(mContext, NetManagerWrapper.instance().getUin());
    }

    public void attachChannel(Channel channel) {
        mChannel = channel;
    }

    public void loadData(final long startTime, final long endTime, final WeChatDetailStatistic.StatisticType statisticType) {
        SchedulerTask task = new SchedulerTask(SchedulerTask.Priority.HIGH) {
            @Override
            public void run() {
                NetManagerWrapper netManagerWrapper = NetManagerWrapper.instance();
                long teamId = SupperAppDoctorUtils.getTeamId();
                long returnValue = netManagerWrapper.getTeamWeChatDetailStatistic(teamId, startTime, endTime, statisticType.getValue(), new ResponseHandler(statisticType));
                // When the call itself returns a failure code, the failure is reported here, apart
                // from the result code the handler later receives.
                if (ErrorCode.isReturnFailed(returnValue)) {
                    postToUIThread(new Runnable() {
                        @Override
                        public void run() {
                            mChannel.onStatisticsUpdateFailed(statisticType);
                        }
                    });
                }
            }
        };
        TaskScheduler.getInstance().executeTask(task);
    }

    private class ResponseHandler extends NetManagerResponseHandler {
        /**
         * Holds the type of the request this handler was made for, because the response callback
         * receives no type of its own.
         */
        private WeChatDetailStatistic.StatisticType mStatisticType;

        public ResponseHandler(WeChatDetailStatistic.StatisticType statisticType) {
            mStatisticType = statisticType;
        }

        public WeChatDetailStatistic.StatisticType getStatisticType() {
            return  mStatisticType;
        }

        public void setStatisticType(WeChatDetailStatistic.StatisticType statisticType) {
            mStatisticType = statisticType;
        }

        @Override
        public void onGetWeChatDetailStatistic(long lID, final int nRet, final List<WeChatDetailStatistic> listWeChatDetailStatistic) {
            if (ErrorCode.isResultSuccess(nRet)) {
                for(WeChatDetailStatistic weChatDetailStatistic : listWeChatDetailStatistic) {
                    // Overwrites each record's type with the requested one before storing, so
                    // stored and delivered records agree with the request.
                    weChatDetailStatistic.setStatisticType(mStatisticType);
                }

                mDataStorage.insertOrUpdateStatistic(listWeChatDetailStatistic);

                postToUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mChannel.onStatisticsUpdate(listWeChatDetailStatistic, mStatisticType);
                    }
                });
            } else {
                postToUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mChannel.onStatisticsUpdateFailed(mStatisticType);
                    }
                });
            }
        }
    }
}
