/*
 * Android application entry that wires up shared services in a fixed order in onCreate. It first
 * publishes the static instance and context, then sets up activity lifecycle tracking, core
 * resources, audio/video control, emotions, and chat storage. Next come the stored login data and
 * the per-account database, then the two image loaders, local notifications, and the MTA
 * statistics service. onTrimMemory drops image caches and onTerminate releases chat storage.
 */
package com.lannozo.superapp4doctor;

import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.beacon.event.UserAction;
import com.tencent.qhcommlib.Application;
import com.tencent.qhcommlib.QhBybPreferences;
import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatService;
import com.lannozo.superapp4doctor.data.ChatStorageWrapper;
import com.lannozo.superapp4doctor.data.LocalDBStorage;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.launch.AppCore;
import com.lannozo.superapp4doctor.qav.control.QavsdkControl;
import com.lannozo.superapp4doctor.utils.DbgLog;
import com.lannozo.superapp4doctor.utils.EmotionManager;
import com.lannozo.superapp4doctor.utils.ImageLoaderInner;
import com.lannozo.superapp4doctor.utils.LocalNotificationManager;
import com.lannozo.superapp4doctor.utils.LoginManager;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

import java.util.List;

public class TheApplication extends Application {
    private static final String TAG = TheApplication.class.getSimpleName();

    /**
     * Assigned first in onCreate, before super.onCreate, so instance() returns null only before
     * that point.
     */
    protected static Application theApp;

    public static Application instance() {
        return theApp;
    }

    public List<Long> mUserUins = null;

    private QavsdkControl mQavsdkControl = null;


    @Override
    public void onCreate() {
        theApp = this;
        DbgLog.d(TAG, "App on Create");
        super.onCreate();
        // Set before the preferences and every later initializer that reads the shared context.
        SupperAppDoctorUtils.APPLICATION_CONTEXT = getApplicationContext();
        QhBybPreferences.setContext(SupperAppDoctorUtils.APPLICATION_CONTEXT);

        registerActivityLifecycleCallbacks(new ActivityLifecycleHandler());

        initCoreRes();

        mQavsdkControl = new QavsdkControl(this);

        EmotionManager.load(this);

        //init im
        ChatStorageWrapper.instance().init(getApplicationContext());
        // Must run before getCoreData("uin") below, which reads the loaded data.
        LocalStorage.loadCoreData(getApplicationContext());
        LoginManager.initialize(this);
        String account = LocalStorage.getCoreData("uin");
        // The database and account ID are set up only when a non-empty uin was saved. Long.valueOf
        // throws NumberFormatException for non-numeric text such as "abc".
        if (account != null && !account.equals("")) {
            LocalDBStorage.getInstance().initialize(this, Long.valueOf(account));
            SupperAppDoctorUtils.setAccountID(Long.valueOf(account));
        }
        //初始化Beacon模块
        UserAction.setUserID(account);


        // 创建一个默认配置
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(getApplicationContext())
                .setDownsampleEnabled(true)
                .build();
        // Fresco starts with downsampling enabled.
        Fresco.initialize(getApplicationContext(), config);

        // Universal Image Loader runs at lower thread priority, keeps one size per image in
        // memory, and names disk files by MD5. LIFO order loads the newest request first.
        ImageLoaderConfiguration configInner = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(configInner);
        ImageLoaderInner.getInstance().initialize(this.getApplicationContext());
        LocalNotificationManager.getInstance().initialize(getApplicationContext());

        initMTA();
    }

    /**
     * A failure to start the statistics service is caught and logged, so startup continues without
     * it.
     */
    private void initMTA() {
        try {
            // 初始化并启动MTA：参数依次为应用上下文、appkey、appversion
            StatService.startStatService(getApplicationContext(), "YOUR_MTA_APP_KEY", "2.1.0");
        } catch (MtaSDkException e) {
            // 当有错误的时候将走到这里
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android does not call onTerminate on real devices, so this release does not run on
        // normal process death.
        ChatStorageWrapper.instance().uninit();
    }

    @Override
    public void onTrimMemory(int level) {
        // Runs at every trim level: Fresco's memory and disk caches and Universal Image Loader's
        // memory cache are all cleared.
        com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().clearCaches();
        ImageLoader.getInstance().clearMemoryCache();
        super.onTrimMemory(level);
    }

    private void initCoreRes() {
        AppCore.init(this);
    }

    /**
     * Null until onCreate has run.
     */
    public QavsdkControl getQavsdkControl() {
        return mQavsdkControl;
    }
}
