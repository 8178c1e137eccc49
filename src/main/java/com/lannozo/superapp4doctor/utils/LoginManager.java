/*
 * Decides whether a user is logged in from values kept in LocalStorage core data, and tears the
 * session down on logout. getLoginType reports a phone login exactly when a phone_num value is
 * stored, and getId and getToken choose their core-data key from that type. Logout sends the user
 * to LoginActivity, either at once or after background tasks stop. It also clears core data,
 * per-user storage, services, chat caches and plugin managers, so the next login starts from an
 * empty state.
 */
package com.lannozo.superapp4doctor.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.qhcommlib.Config.CloudConfigManager;
import com.lannozo.superapp4doctor.R;
import com.lannozo.superapp4doctor.activities.LoginActivity;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.LocalDBStorage;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.data.LocalStorageUser;
import com.lannozo.superapp4doctor.data.SelfCheckDataManager;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.model.CacheManager;
import com.lannozo.superapp4doctor.model.Profile.AccountManager;
import com.lannozo.superapp4doctor.plugins.FunsManager.FunsGroupDataManager;
import com.lannozo.superapp4doctor.plugins.SugarRecord.SugarDataManager;
import com.lannozo.superapp4doctor.plugins.TodoPluginManager;
import com.lannozo.superapp4doctor.plugins.chat.CFilterConversationManager;
import com.lannozo.superapp4doctor.services.MainService;
import com.lannozo.superapp4doctor.services.MessengerService;
import com.lannozo.superapp4doctor.utils.scheduler.TaskScheduler;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 登录管理器
 *
 */
public class LoginManager
{
	public static final int LOGIN_TYPE_UNKNOWN = 0;
	public static final int LOGIN_TYPE_WECHAT = 1;
	public static final int LOGIN_TYPE_IDENTITY = 2;
	public static final int LOGIN_TYPE_PHONE = 3;
	
	public static void initialize(Context context)
	{
	}
	
	public static boolean isLogin()
	{
		return getLoginType() != LOGIN_TYPE_UNKNOWN;
	}
	
	/**
	 * Only the phone_num key is consulted, so the result is either LOGIN_TYPE_PHONE or
	 * LOGIN_TYPE_UNKNOWN.
	 */
	public static int getLoginType()
	{
		if (isPhoneValid())
		{
			return LOGIN_TYPE_PHONE;
		}
		
		return LOGIN_TYPE_UNKNOWN;
	}
	
	private static boolean isUnionIdValid()
	{
		return LocalStorage.getCoreData("unionid") != null;
	}
	
	private static boolean isIdentityValid()
	{
		return LocalStorage.getCoreData("national_id") != null;
	}
	
	private static boolean isPhoneValid()
	{
		return LocalStorage.getCoreData("phone_num") != null;
	}
	
	/**
	 * With getLoginType as written, this yields the stored phone_num value for a phone login and
	 * null otherwise.
	 */
	public static String getId()
	{
		int loginType = getLoginType();
		
		if (loginType == LOGIN_TYPE_WECHAT)
		{
			return LocalStorage.getCoreData("unionid");
		}
		else if (loginType == LOGIN_TYPE_IDENTITY)
		{
			return LocalStorage.getCoreData("national_id");
		}
		else if (loginType == LOGIN_TYPE_PHONE)
		{
			return LocalStorage.getCoreData("phone_num");
		}
		
		return null;
	}
	
	/**
	 * For a phone login the token comes from the access_token_phone key; the result is null when
	 * no login type applies.
	 */
	public static String getToken()
	{
		int loginType = getLoginType();
		
		if (loginType == LOGIN_TYPE_WECHAT)
		{
			return LocalStorage.getCoreData("access_token");
		}
		else if (loginType == LOGIN_TYPE_IDENTITY)
		{
			return "invalid";
		}
		else if (loginType == LOGIN_TYPE_PHONE)
		{
			return LocalStorage.getCoreData("access_token_phone");
		}
		
		return null;
	}
	
	/**
	 * Called on the thread that called Logout, only when bWait is true, just before LoginActivity
	 * is started.
	 */
	public static interface OnLogoutListener {
		public void onLogout();
	}
	
	/**
	 * bWait：是否等待后台任务结束后再跳转到登录页面
	 * */
	public static void Logout(final Activity activity, final OnLogoutListener listener, final boolean bWait) {
		// Activities and services are started with the application context. Because it isn't an
		// activity context, FLAG_ACTIVITY_NEW_TASK is required, and CLEAR_TASK removes the
		// existing back stack.
		final Context context = activity.getApplicationContext();
		if (bWait) {
			// The dialog can't be dismissed by touch or by the back key, so it stays until the
			// posted runnable closes it.
			final ProgressDialog logoffDialog = new ProgressDialog(activity);
			logoffDialog.setMessage(context.getResources().getString(R.string.doing_logoff));
			logoffDialog.setCanceledOnTouchOutside(false);
			logoffDialog.setCancelable(false);
			logoffDialog.show();
			
			// Bound to the calling thread's Looper, so Logout must be called on a Looper thread.
			// The posted runnable runs there only after Logout has returned, which is after all
			// the clearing steps at the end of this method.
			final Handler handler = new Handler();
			final Thread shutdownThread = new Thread()
			{
				public void run()
				{
					// Waits up to 2 seconds for scheduled tasks to stop, on a separate thread so
					// the calling thread isn't blocked.
					TaskScheduler.getInstance().shutdownAndWait(2, TimeUnit.SECONDS);
	                handler.post(new Runnable() {
	                    public void run() {
                            // isDestroyed exists only from API level 17, so older devices check
                            // isFinishing instead before dismissing the dialog.
                            if(CommonUtils.isApiLevelGE(17)) {
                                if (!activity.isDestroyed()) {
                                    logoffDialog.dismiss();
                                }
                            } else {
                                if (!activity.isFinishing()){
                                    logoffDialog.dismiss();
                                }
                            }
	                    	if (listener != null) {
	                    		listener.onLogout();
	                    	}
	                    	
	                    	Intent intent = new Intent(context, LoginActivity.class);
	                    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
	                    	context.startActivity(intent);
	                    }
	                });
				}
			};
			
			shutdownThread.start();
			
		} else {
			Intent intent = new Intent(context, LoginActivity.class);
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        	context.startActivity(intent);
		}
		
    	// These steps run synchronously for both values of bWait. Every core-data value, phone_num
    	// included, is set to null and saved, which is the value isPhoneValid tests for.
    	for (Map.Entry<String, String> entry : LocalStorage.getALLCoreData()) {
			LocalStorage.insertCoreData(entry.getKey(), null);
		}
		LocalStorage.saveCoreData(context.getApplicationContext());
		LocalStorageUser.uninitialized();
		LocalDBStorage.getInstance().uninitialized();
        
        // Both services are stopped by class through the application context.
        Intent intent = new Intent(context, MessengerService.class);
        context.stopService(intent);

        intent = new Intent(context, MainService.class);
        context.stopService(intent);
        
        ChatStorage.instance().clearUserCache();
        ChatStorage.instance().clearGroupCache();
        ChatStorage.instance().clearFeelingReadCache();
        
        // A local broadcast with the action logoff, delivered only to receivers registered in this
        // app's process.
        Intent i = new Intent("logoff");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
      //清除好友查询的时间
		LocalStorageUser.insertValue("friend_query_time", String.valueOf(0));
		LocalStorageUser.save(AppCore.getApplication());
		
    	ContactsManager.getInstance().uninitialized();
    	SelfCheckDataManager.instance().uninit();
    	CFilterConversationManager.getInstance().closeDb();
    	SugarDataManager.getInstance().unInit();
    	CloudConfigManager.getInstance().clearCloudData();
    	TodoPluginManager.getInstance().clear();
    	FunsGroupDataManager.getInstance().unInit();
    	CacheManager.getInstance().clear();
    	SupperAppDoctorUtils.setNickName("");
    	SupperAppDoctorUtils.setAccountID(0);
    	SupperAppDoctorUtils.setTeamId(0);
		AccountManager.getInstance().logout();
	}
}
