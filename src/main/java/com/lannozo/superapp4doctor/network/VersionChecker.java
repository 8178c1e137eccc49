/*
 * Checks a server for a newer build of the installed app, downloads the new package and launches
 * the system installer, with optional dialogs to guide the user. init must run first: it stores
 * the Context used for dialogs and installation and reads the installed version code. checkVersion
 * fetches JSON on a worker thread, compares version codes and posts the outcome through mHandler
 * to onCheckVersionResult, which records mNewVersion. downloadNewVersion later reads that record's
 * URL, saves and verifies the file, and posts to onDownloadNewVersionResult, which installs it.
 * The mPrompt bitmask decides which progress, result and retry dialogs appear.
 */
package com.lannozo.superapp4doctor.network;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.tencent.qhcommlib.os.PackageUtils;
import com.tencent.qhcommlib.utils.FileLog;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.apache.commons.io.IOUtils;

public class VersionChecker {
	/**
	 * Flags for mPrompt, combined with bitwise OR; each dialog shows only when its bit is set. For
	 * example 0x0C shows the new-version prompt and the download spinner but no check spinner.
	 */
	public static final int SHOW_DIALOG_NONE = 0x00;
	public static final int SHOW_DIALOG_CHECK_PROGRESS = 0x01;
	public static final int SHOW_DIALOG_CHECK_OK = 0x02;
	public static final int SHOW_DIALOG_CHECK_HAS_NEW = 0x04;
	public static final int SHOW_DIALOG_DOWN_PROGRESS = 0x08;
	public static final int SHOW_DIALOG_CHECK_FAIL = 0x10;
	public static final int SHOW_DIALOG_DOWN_FAIL = 0x20;
	/**
	 * -1 has every bit set, so every dialog is enabled; this is also the default for mPrompt.
	 */
	public static final int SHOW_DIALOG_ALL = -1;
	
	/**
	 * Read once when the class is initialized, so the application context it uses has to be
	 * available before this class is first touched.
	 */
	private static final String APP_NAME = PackageUtils.getAppPackageName(SupperAppDoctorUtils.APPLICATION_CONTEXT);
	private static final String UPDATE_SAVENAME = "SuperApp4Doctor_release.apk";
	private static final String CHECK_URL = "http://updates.example/mp/application/Upgrade/doctor";
    /**
     * Minimum milliseconds the check spinner stays up, so that a fast reply does not make it
     * flash.
     */
    private static final int PROGRESS_MIN_SHOW_TIME = 1000;
    
    private static final int CHECK_INTERVAL = 24*60*60*1000;
    
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAIL = 1;
	
	public static final int TYPE_NO_UPDATE = 0;
	public static final int TYPE_OPTIONAL_UPDATE = 1;
	public static final int TYPE_FORCE_UPDATE = 2;
	
	private OnVersionCheckListener mListener = null;
	/**
	 * Bound to the Looper of the thread that constructs the checker; worker results are posted
	 * here, so the checker has to be built on the thread that owns the UI.
	 */
	private Handler mHandler = new Handler();
	public ProgressDialog mProgressDialog;
	
	private Context mContext;
	private VersionInfo mCurVersion = new VersionInfo();
	private VersionInfo mNewVersion = new VersionInfo();
	private int mPrompt = SHOW_DIALOG_ALL;
	
	public interface OnVersionCheckListener {
		void onCheckVersion(int result, int type, String version);
		void onDownloadNewVersion(int result, String savePath);
	}
	
	/**
	 * Holds one version record: display name, the numeric code compared for updates, update type
	 * and download URL. The copy constructor gives a snapshot that later setter calls on the
	 * source do not change.
	 */
	public class VersionInfo {
		private String mVersion;
		private int mCode;
		private int mType;
		private String mUrl;
		
		public VersionInfo(String version, int code, int type) {
			mVersion = version;
			mCode = code;
			mType = type;
			mUrl = "";
		}
		
		public VersionInfo() {
			mVersion = "";
			mCode = 0;
			mType = TYPE_NO_UPDATE;
			mUrl = "";
		}
		
		public VersionInfo(VersionInfo info) {
			mVersion = info.getVersion();
			mCode = info.getCode();
			mType = info.getType();
			mUrl = info.getUrl();
		}
		
		public void setVersion(String version) {
			mVersion = version;
		}
		
		public String getVersion() {
			return mVersion;
		}
		
		public void setCode(int code) {
			mCode = code;
		}
		
		public int getCode() {
			return mCode;
		}
		
		public void setType(int type) {
			mType = type;
		}
		
		public int getType() {
			return mType;
		}
		
		public void setUrl(String url) {
			mUrl = url;
		}
		
		public String getUrl() {
			return mUrl;
		}
	}
	
	public void setOnVersionCheckListener(OnVersionCheckListener listener) {
		mListener = listener;
	}
	
	/**
	 * Must be called before checking or downloading, because dialogs, installation and the package
	 * lookups all use this Context. Returns false when the installed version could not be read.
	 */
	public boolean init(Context context, int prompt) {
        mContext = context;
        mPrompt = prompt;
        return initCurrentVersion();
	}
	
	public void checkVersion(boolean force) {
	    if ((mPrompt & SHOW_DIALOG_CHECK_PROGRESS) > 0) {
	        showProgressDialog("正在查询", "请稍候...");
	    }
	    
	    // The worker compares against this copy instead of reading mCurVersion from another
	    // thread.
	    final VersionInfo curInfo = new VersionInfo(mCurVersion);
	    new Thread() {
	    	@Override
	    	public void run() {
	    			Looper.prepare();
					int nRet = RESULT_FAIL;
	    			long nDelayTime;
	    			VersionInfo newInfo = new VersionInfo();
	    			long lStartTime = System.currentTimeMillis();
	    			// The type stays TYPE_NO_UPDATE unless the check succeeds and the server code
	    			// is strictly greater; equal codes do not count as an update.
	    			newInfo.setType(TYPE_NO_UPDATE);
	    			if (getServerVerCode(newInfo)) {
	    				nRet = RESULT_SUCCESS;
	    				FileLog.logDebug("当前版本:" + curInfo.getCode() + ",服务器版本:" + newInfo.getCode());
	    				if (newInfo.getCode() > curInfo.getCode()) {
	    					newInfo.setType(TYPE_OPTIONAL_UPDATE);
	    				}
	    			}
	    			long lEndTime = System.currentTimeMillis();
	    			// keep the progress dialog visible for a minimum time
	    			if (lEndTime - lStartTime < PROGRESS_MIN_SHOW_TIME) {
	    				// For example, a check that finishes in 300 ms has its result delayed by
	    				// 700 ms, while one taking 1500 ms posts it at once.
	    				nDelayTime = PROGRESS_MIN_SHOW_TIME - (lEndTime - lStartTime); 
	    			} else {
	    				nDelayTime = 0;
	    			}
	    			if (nDelayTime <= 0) {
	    				final int nUiRet = nRet;
			        	mHandler.post(new Runnable() {
				        	public void run() {
				        		onCheckVersionResult(nUiRet, newInfo);
				        	}
			        	});
	    			} else {
	    				final int nUiRet = nRet;
	    				mHandler.postDelayed(new Runnable() {
	    					public void run() {
	    						onCheckVersionResult(nUiRet, newInfo);
	    					}
	    				}, nDelayTime);
	    			}
	    	}
	    }.start();
	}
	
	public VersionInfo getCurrentVersion() {
		return mCurVersion;
	}
	
	/**
	 * Uses the URL stored in mNewVersion, which only onCheckVersionResult sets, so a completed
	 * check has to come first.
	 */
	public void downloadNewVersion() {
        if ((mPrompt & SHOW_DIALOG_DOWN_PROGRESS) > 0) {
            showProgressDialog("正在下载", "请稍候...");
        }
    	
		new Thread() {
			public void run() {
				// The package always goes to the same name at the root of external storage, and an
				// older copy is deleted before writing.
				String strFile = Environment.getExternalStorageDirectory() + File.separator + UPDATE_SAVENAME;
				int nRet = RESULT_FAIL;
				
				InputStream is = null;
				FileOutputStream fileOutputStream = null;
				try {
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(mNewVersion.getUrl());
					HttpResponse response = client.execute(get);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
					if (is != null) {
						File file = new File(strFile);
						if (file.exists()) {
							file.delete();
						}
						
						fileOutputStream = new FileOutputStream(file);
						
						if (fileOutputStream != null) {
							byte[] buf = new byte[1024*10];
							while (true) {
								int ch = is.read(buf);
								if (ch == -1) {
									break;
								}
								fileOutputStream.write(buf, 0, ch);
							}
							fileOutputStream.flush();
							if (fileOutputStream != null) {
								// The stream is closed before the archive is inspected, so the
								// package manager reads the complete file.
								fileOutputStream.close();
								if (matchesInstalledSignature(strFile)) {
									nRet = RESULT_SUCCESS;
								} else {
									// A package whose name or signatures differ from the installed
									// app is deleted and reported as a failure.
									FileLog.logError("Downloaded package does not match the installed application signature");
									file.delete();
								}
							}
						}
						
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					FileLog.logError("Exception!!" + e.getLocalizedMessage());
				} catch (IOException e) {
					e.printStackTrace();
					FileLog.logError("Exception!!" + e.getLocalizedMessage());
				} finally {
					// Runs on every path, so a result is posted whether the download succeeded,
					// failed verification or threw; closeQuietly ignores null and already closed
					// streams.
					IOUtils.closeQuietly(fileOutputStream);
					IOUtils.closeQuietly(is);
					final int nUiRet = nRet;
					mHandler.post(new Runnable() {
						public void run() {
							onDownloadNewVersionResult(nUiRet, strFile);
						}
					});
				}
			}
		}.start();
	}
	
	public void install(String savePath) {
		// FLAG_ACTIVITY_NEW_TASK lets the installer start even when mContext is not an Activity.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(savePath)), "application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
	
	private void onCheckVersionResult(int result, VersionInfo newVersion) {
		// Stored before any dialog, so a later downloadNewVersion, including one started from the
		// prompt below, uses this record's URL.
		mNewVersion = newVersion;
		// The listener hears the result before the spinner is dismissed and before any dialog
		// appears.
		if (mListener != null) {
			mListener.onCheckVersion(result, mNewVersion.getType(), mNewVersion.getVersion());
		}
		dismissProgressDialog();
		// Only a successful check that found a newer code, with the new-version flag set, offers
		// the update prompt.
		if (result == RESULT_SUCCESS && newVersion.getType() != TYPE_NO_UPDATE
		        && (mPrompt & SHOW_DIALOG_CHECK_HAS_NEW) > 0) {
    			StringBuffer sb = new StringBuffer();
    			sb.append("发现新版本");
    	        sb.append("，是否更新？");
    			Dialog dialog = new AlertDialog.Builder(mContext)
    				.setTitle("软件更新")
    				.setMessage(sb.toString())
    				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						downloadNewVersion();
    					}
    				})
    				.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    					}
    				})
    				.create();
    			dialog.setCanceledOnTouchOutside(false);
    			dialog.show();		    
		} else {
			// A failed check offers a retry that runs the whole check again.
			if (result != RESULT_SUCCESS && (mPrompt & SHOW_DIALOG_CHECK_FAIL) > 0) {
				Dialog dialog = new AlertDialog.Builder(mContext) 
					.setTitle("软件更新") 
					.setMessage("版本信息查询失败，请重试。") 
					.setPositiveButton("重试", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							checkVersion(true);
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{							
						}
					}).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} else if ((mPrompt & SHOW_DIALOG_CHECK_OK) > 0) {
				Dialog dialog = new AlertDialog.Builder(mContext) 
					.setTitle("软件更新") 
					.setMessage("您已安装最新版本。") 
					.setPositiveButton("确定", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) 
						{

						}
					}).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		}
	}
	
	/**
	 * A successful download goes straight to the installer; a failed one offers a retry dialog
	 * when the download-fail flag is set.
	 */
	private void onDownloadNewVersionResult(int result, String savePath) {	
		if (mListener != null) {
			mListener.onDownloadNewVersion(result, savePath);
		}
		dismissProgressDialog();
		if (result == RESULT_SUCCESS) {
			install(savePath);
		} else {
			if ((mPrompt & SHOW_DIALOG_DOWN_FAIL) > 0) {
				Dialog dialog = new AlertDialog.Builder(mContext)
						.setTitle("软件更新")
						.setMessage("文件下载失败，请重试。")
						.setPositiveButton("重试", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								downloadNewVersion();
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();					
			}
		}
	}

    private void showProgressDialog(String title, String message) {
    	// Any spinner still showing is dismissed first, so mProgressDialog tracks at most one.
    	dismissProgressDialog();
    	mProgressDialog = new ProgressDialog(mContext);
    	mProgressDialog.setTitle(title);
    	mProgressDialog.setMessage(message);
    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	mProgressDialog.setCanceledOnTouchOutside(false);
    	mProgressDialog.show();
    }
    
    private void dismissProgressDialog() {
    	if (mProgressDialog != null) {
    		mProgressDialog.dismiss();
    		mProgressDialog = null;
    	}
    }
    
    
    /**
     * Fetches the check endpoint with a 3-second connect timeout and a 5-second read timeout, and
     * returns the body as UTF-8 text with each line ending in a newline. A response with no entity
     * yields an empty string, which then fails JSON parsing in the caller.
     */
    private String getContent() throws Exception {
    	StringBuilder sb = new StringBuilder();
    	HttpClient client = new DefaultHttpClient();
    	HttpParams httpParams = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);
        HttpUriRequest request = new HttpGet(CHECK_URL);
        HttpResponse response = client.execute(request);
        HttpEntity entity = response.getEntity();
        if (entity != null) {
              BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);
              try {
              String line = null;  
              while ((line = reader.readLine()) != null) {  
            	  sb.append(line + "\n");  
              }  
              } finally {
                  reader.close();
              }
        }
        return sb.toString();
    }
    
    /**
     * Fills info from the JSON keys ver_code, version and download_url, and returns true only when
     * a non-empty download URL came back. Missing keys keep their defaults: without ver_code the
     * code stays 0 and no update is found, even though the check counts as successful. Any
     * exception, such as a non-numeric ver_code, yields false.
     */
    private boolean getServerVerCode(VersionInfo info) {
    	String strVerson;
    	boolean bRet = false;
    	
        try {  
        	strVerson = getContent();
            JSONObject jsonObject = new JSONObject(strVerson);
            if (jsonObject.has("ver_code")) {
            	info.setCode(Integer.parseInt(jsonObject.getString("ver_code")));
            }
            if (jsonObject.has("version")) {
            	info.setVersion(jsonObject.getString("version"));
            }
            if (jsonObject.has("download_url")) {
            	info.setUrl(jsonObject.getString("download_url"));
            }
            if (info.getUrl() != null && !"".equals(info.getUrl())) {
            	bRet = true;
            }
        } catch (Exception e) { 
        	e.printStackTrace();
        	FileLog.logError("exception" + e.getLocalizedMessage());
        }
        return bRet;
    }
	
	/**
	 * Fails when init received a null Context or no package is installed under APP_NAME; on
	 * success mCurVersion holds the installed version name and code.
	 */
	private boolean initCurrentVersion() {
        boolean bRet = false;
		try {
			if (mContext != null) {
			    mCurVersion.setVersion(mContext.getPackageManager().getPackageInfo(APP_NAME, 0).versionName);
			    mCurVersion.setCode(mContext.getPackageManager().getPackageInfo(APP_NAME, 0).versionCode);
			    bRet = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
		}
		return bRet;
	}
	
	private boolean initNewVersion() {
		return true;
	}

	/**
	 * Accepts the downloaded file only when it parses as a package with at least one signature,
	 * its package name equals APP_NAME, and its signature array equals the installed app's element
	 * by element in the same order. Any lookup failure counts as a mismatch.
	 */
	private boolean matchesInstalledSignature(String path) {
		if (mContext == null) {
			return false;
		}
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !APP_NAME.equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(APP_NAME, PackageManager.GET_SIGNATURES);
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			FileLog.logError("Exception!!" + e.getLocalizedMessage());
			return false;
		}
	}
}
