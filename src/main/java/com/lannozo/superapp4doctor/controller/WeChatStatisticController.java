/*
 * Supplies the team's WeChat account statistics, meaning the follower, visitor and consulting
 * counts plus logo, name and id, to a UI Channel. updateWeChatStatisticFromLocal replays the last
 * values saved in LocalStorageUser. updateWeChatStatistic fetches new values from the network at
 * most once an hour, saves them along with the fetch time, and reports success or failure. Both
 * run their work as scheduler tasks and deliver results through postToUIThread. attachChannel must
 * be called before either method, because the callbacks use the channel without a null check.
 */
package com.lannozo.superapp4doctor.controller;

import android.content.Context;

import com.lannozo.superapp4doctor.data.LocalStorageUser;
import com.lannozo.superapp4doctor.data.WeChatGeneralStatistic;
import com.lannozo.superapp4doctor.data.WeChatInfoDataStorage;
import com.lannozo.superapp4doctor.network.ErrorCode;
import com.lannozo.superapp4doctor.network.NetManagerResponseHandler;
import com.lannozo.superapp4doctor.network.NetManagerWrapper;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;
import com.lannozo.superapp4doctor.utils.scheduler.SchedulerTask;
import com.lannozo.superapp4doctor.utils.scheduler.TaskScheduler;

public class WeChatStatisticController extends BaseController {
    /**
     * Time of the last successful fetch in epoch milliseconds, loaded from storage so the hourly
     * limit survives restarts; 0 means no fetch has been recorded.
     */
    private long mLastUpdateTime;
    private Channel mWeChatStatisticControllerChannel;
    private WeChatInfoDataStorage mDataStorage;
    private Context mContext;

    public WeChatStatisticController(Context context){
        mLastUpdateTime = LocalStorageUser.getLongValue("last_wechat_stat_query", 0L);
        mContext = context;
        mDataStorage = new WeChatInfoDataStorage(mContext, NetManagerWrapper.instance().getUin());
    }

    public void attachChannel(Channel channel){
        mWeChatStatisticControllerChannel = channel;
    }

    /**
     * Posts nothing when all three counts are 0, which is also what the storage defaults give when
     * no fetch has ever been saved.
     */
    public void updateWeChatStatisticFromLocal(){
        SchedulerTask task = new SchedulerTask(SchedulerTask.Priority.HIGH) {
            @Override
            public void run() {
                //init
                WeChatGeneralStatistic weChatGeneralStatistic;
                //read parameter
                int followerCount = LocalStorageUser.getIntegerValue("follower_count", 0);
                int visitorCount = LocalStorageUser.getIntegerValue("visitor_count", 0);
                int consultingCount = LocalStorageUser.getIntegerValue("consulting_count", 0);
                String url = LocalStorageUser.getStringValue("wechat_logo_url");
                String name = LocalStorageUser.getStringValue("wechat_name");
                String weChatId = LocalStorageUser.getStringValue("wechat_id");
                //check if we have the parameters
                if(followerCount != 0 ||
                        visitorCount != 0 ||
                        consultingCount != 0
                        ){
                    weChatGeneralStatistic = new WeChatGeneralStatistic(
                            followerCount,
                            visitorCount,
                            consultingCount,
                            url,
                            name,
                            weChatId
                    );
                    //refresh the result to the UI
                    postToUIThread(new Runnable() {
                        @Override
                        public void run() {
                            mWeChatStatisticControllerChannel.onStatisticsUpdate(weChatGeneralStatistic);
                        }
                    });
                }
            }
        };
        //push the task to scheduler
        TaskScheduler.getInstance().executeTask(task);
    }

    /**
     * Does nothing at all without a positive team id or within an hour of the last success, so
     * callers get no channel callback in those cases.
     */
    public void updateWeChatStatistic(){
        //get current time
        final long currentTime = System.currentTimeMillis();
        //get team id
        final long teamId = SupperAppDoctorUtils.getTeamId();
        //check team id
        if(teamId > 0) {
            //check if updating operator is too frequent
            if((currentTime - mLastUpdateTime) > (1000l * 60l * 60l)) {
                //push the updating task
                SchedulerTask task = new SchedulerTask(SchedulerTask.Priority.HIGH) {
                    @Override
                    public void run() {
                        // Reached only when more than 3,600,000 ms have passed since
                        // mLastUpdateTime. With a last success at 1,000,000 ms, a call at
                        // 4,000,000 ms is skipped and a call at 4,700,000 ms proceeds.
                        NetManagerWrapper netManagerWrapper = NetManagerWrapper.instance();
                        long returnValue = netManagerWrapper.getTeamWeChatGeneralStatistic(teamId,
                                new NetManagerResponseHandler() {
                                    @Override
                                    public void onGetWeChatGeneralStatistic(long Iid, int nRet, final WeChatGeneralStatistic weChatGeneralStatistic) {
                                        // mLastUpdateTime moves forward only here, and to the time
                                        // the call was made rather than when the response arrived.
                                        // A failed fetch therefore leaves the throttle open, and
                                        // the next call retries immediately.
                                        if (ErrorCode.isResultSuccess(nRet)) {
                                            //1, update local memory cache
                                            mLastUpdateTime = currentTime;
                                            //2, update local storage
                                            LocalStorageUser.insertValue("last_wechat_stat_query",
                                                    Long.toString(mLastUpdateTime));
                                            // Counts are written as text;
                                            // updateWeChatStatisticFromLocal reads them back for
                                            // display before the next fetch.
                                            LocalStorageUser.insertValue("follower_count",
                                                    Long.toString(weChatGeneralStatistic.getFollowerCount()));
                                            LocalStorageUser.insertValue("visitor_count",
                                                    Long.toString(weChatGeneralStatistic.getVisitorCount()));
                                            LocalStorageUser.insertValue("consulting_count",
                                                    Long.toString(weChatGeneralStatistic.getConsultingCount()));
                                            //insert other parameter
                                            LocalStorageUser.insertValue("wechat_logo_url", weChatGeneralStatistic.getLogoUrl());
                                            LocalStorageUser.insertValue("wechat_name", weChatGeneralStatistic.getName());
                                            LocalStorageUser.insertValue("wechat_id", weChatGeneralStatistic.getWeChatId());
                                            //make the file
                                            LocalStorageUser.save(mContext);
                                            //3, push the data to UI
                                            postToUIThread(new Runnable() {
                                                // The UI receives the statistic only after all
                                                // values have been inserted and saved.
                                                @Override
                                                public void run() {
                                                    mWeChatStatisticControllerChannel.onStatisticsUpdate(weChatGeneralStatistic);
                                                }
                                            });
                                        }else{
                                            // A non-success result code reports failure and leaves
                                            // both the stored values and the throttle time
                                            // unchanged.
                                            postToUIThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mWeChatStatisticControllerChannel.onStatisticsUpdateFailed();
                                                }
                                            });
                                        }
                                    }
                                });
                        // A failed return value from the request call itself also reports failure
                        // on the channel, separately from the response handler's failure path.
                        if(ErrorCode.isReturnFailed(returnValue)){
                            postToUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    mWeChatStatisticControllerChannel.onStatisticsUpdateFailed();
                                }
                            });
                        }

                    }
                };
                //push the task to scheduler
                TaskScheduler.getInstance().executeTask(task);
            }
        }
    }

    /**
     * interface for controller callback
     */
    public interface Channel{
        /**
         * data updated
         * @param weChatGeneralStatistic general statistics
         */
        void onStatisticsUpdate(WeChatGeneralStatistic weChatGeneralStatistic);
        /**
         * update statistic failed
         */
        void onStatisticsUpdateFailed();

        void onIsNotBind();

    }
}
