package com.lannozo.superapp4doctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.lannozo.superapp4doctor.activities.LoginActivity;
import com.lannozo.superapp4doctor.activities.MainActivity;
import com.lannozo.superapp4doctor.data.ChatStorage;
import com.lannozo.superapp4doctor.data.LocalStorage;
import com.lannozo.superapp4doctor.stubserver.State;
import com.lannozo.superapp4doctor.stubserver.StubServer;
import com.lannozo.superapp4doctor.ui.MyPatients.MyPatientsActivity;
import com.lannozo.superapp4doctor.utils.SupperAppDoctorUtils;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the tests and the start command: runs the main looper, creates the
 * services and activities the app asks for, and starts the server stand-in the app talks to.
 */
public class AppDriver {

    public static final String SEED = "stubs/server/seed.json";

    private final Map<String, Service> mServices = new HashMap<>();
    private final Map<String, ActivityController<?>> mActivities = new HashMap<>();
    private StubServer mServer;
    private long mLastIdle;

    public StubServer startServer(String seedPath) throws Exception {
        mServer = StubServer.start(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        return mServer;
    }

    public StubServer server() {
        return mServer;
    }

    /** Stops the services the app started (as Android would at the end of the process), then the stand-in. */
    public void stop() {
        for (Service service : mServices.values()) {
            service.onDestroy();
        }
        mServices.clear();
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * Runs the main looper and starts asked-for services until the condition holds (or fails after the
     * timeout, never under a minute: a loaded machine may take that long to answer).
     */
    public void idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + Math.max(timeoutMs, 60000);
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Runs what is due on the main looper, frame by frame (16 ms, so that Choreographer frames run),
     * the clock catching up with the real time gone since the last call: the app's request timeouts
     * run on this clock, and its times meet the stand-in's, so it keeps pace with real time.
     */
    public void idle() {
        long now = System.nanoTime() / 1000000;
        long gone = mLastIdle == 0 ? 16 : Math.min(Math.max(now - mLastIdle, 16), 1000);
        mLastIdle = now;
        for (long frame = 0; frame < gone; frame += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            startService(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        try {
            Service service = mServices.get(component.getClassName());
            if (service == null) {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
                service = Robolectric.buildService(cls, intent).create().get();
                mServices.put(component.getClassName(), service);
            }
            service.onStartCommand(intent, 0, mServices.size());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens the next activity the app has started, as Android would: a singleTask activity that is
     * already there gets the intent in onNewIntent (after onRestart and onStart when it was stopped,
     * as from API 29), then resumes.
     */
    public <T extends Activity> T openNext(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null
                || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " to be started, got " + intent);
        }
        ActivityController<?> running = mActivities.get(cls.getName());
        if (running != null && !running.get().isDestroyed() && intent.resolveActivityInfo(
                RuntimeEnvironment.getApplication().getPackageManager(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(running.get());
            if (stage == Stage.RESUMED) {
                running.pause();
            } else if (stage == Stage.STOPPED) {
                running.restart().start();
            }
            return cls.cast(running.newIntent(intent).resume().get());
        }
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        mActivities.put(cls.getName(), screen);
        return screen.get();
    }

    /**
     * Logs in from the login screen as a user would and opens the main screen once the own user and
     * the team (SupperAppDoctorUtils.getTeamId), when the stand-in has one for the user, are loaded.
     */
    public MainActivity logIn(String phone, String password) throws Exception {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginActivity login = screen.get();
        ((EditText) login.findViewById(R.id.account)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        }, 60000);
        // the finished login screen goes, as Android ends a finished activity
        screen.pause().stop().destroy();
        final MainActivity main = openNext(MainActivity.class);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                String uin = LocalStorage.getCoreData("uin");
                return uin != null && ChatStorage.instance()
                        .getUserInCache(Long.parseLong(uin)) != null
                        && (SupperAppDoctorUtils.getTeamId() != 0 || !inTeam(Long.parseLong(uin)))
                        && main.findViewById(R.id.conversation_list) != null;
            }
        }, 60000);
        return main;
    }

    private boolean inTeam(long uin) {
        for (State.Team team : mServer.state().teams.values()) {
            if (team.doctors.containsKey(uin)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a tab of the main screen and returns its view viewId: the ViewPager adds its pages at a
     * later frame, so the clock moves on until the view is there.
     */
    public View showTab(final MainActivity main, int tab, final int viewId) throws Exception {
        ((ViewPager) main.findViewById(R.id.id_viewpager)).setCurrentItem(tab);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(viewId) != null;
            }
        }, 60000);
        return main.findViewById(viewId);
    }

    /** Taps the workbench's My patients row once the team's modules show it, and opens that screen. */
    public MyPatientsActivity openMyPatients(MainActivity main) throws Exception {
        final View item = showTab(main, 0, R.id.rl_item_my_patients);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return item.getVisibility() == View.VISIBLE;
            }
        }, 60000);
        item.performClick();
        return openNext(MyPatientsActivity.class);
    }

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + name + ".png");
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return png;
    }
}
