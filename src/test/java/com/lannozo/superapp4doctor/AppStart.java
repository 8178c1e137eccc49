package com.lannozo.superapp4doctor;

import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.lannozo.superapp4doctor.activities.LoginActivity;
import com.lannozo.superapp4doctor.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

/**
 * The README's start command: the server stand-in, then TheApplication and the launcher
 * LoginActivity under Robolectric; with -Dphone and -Dpassword it logs in and goes through the
 * main screen's four tabs. Each screen reached is saved under target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        driver.startServer(System.getProperty("seed", AppDriver.SEED));
        try {
            final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            driver.idle();
            System.out.println("screen: " + AppDriver.screenshot(login, "1-login"));
            String phone = System.getProperty("phone");
            if (phone == null || phone.isEmpty()) {
                return;
            }
            ((EditText) login.findViewById(R.id.account)).setText(phone);
            ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("password", ""));
            login.findViewById(R.id.login).performClick();
            driver.idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return login.isFinishing() || login.findViewById(R.id.login).isEnabled();
                }
            }, 15000);
            if (!login.isFinishing()) {
                System.out.println("screen: " + AppDriver.screenshot(login, "2-login-refused"));
                return;
            }
            MainActivity main = driver.openNext(MainActivity.class);
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                driver.idle();
                Thread.sleep(50);
            }
            ViewPager pager = (ViewPager) main.findViewById(R.id.id_viewpager);
            String[] names = {"2-workbench", "3-messages", "4-contacts", "5-mine"};
            for (int i = 0; i < names.length; i++) {
                pager.setCurrentItem(i, false);
                driver.idle();
                System.out.println("screen: " + AppDriver.screenshot(main, names[i]));
            }
        } finally {
            driver.stop();
        }
    }
}
