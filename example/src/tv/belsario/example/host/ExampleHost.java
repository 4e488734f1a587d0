package tv.belsario.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import tv.belsario.example.ExampleApplication;
import tv.belsario.example.LauncherActivity;

/**
 * Hosts the example TV app in Robolectric, in the place of a TV: this TV's Wi-Fi address is
 * 127.0.0.1, activities that the app starts are brought up, the main looper runs in real time and
 * the log is printed, until standard input closes or the given number of seconds has passed.
 *
 * Run by example/run: java ... tv.belsario.example.host.ExampleHost [seconds]
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class,
        shadows = {ShadowRoutedMediaSession.class, ShadowRoutedTransportControls.class})
public class ExampleHost {
    // main and the test run in different class loaders; system properties reach both
    private static final String INPUT_CLOSED = "example.inputClosed";

    public static void main(String[] args) {
        // Number of seconds the host runs, or 600 when no argument is given.
        System.setProperty("example.seconds", args.length > 0 ? args[0] : "600");
        // Reads standard input to its end, then sets the flag. It is a daemon thread, so it never
        // keeps the JVM alive.
        Thread input = new Thread(() -> {
            try {
                while (System.in.read() >= 0) {
                    // only the end of the input matters
                }
            } catch (java.io.IOException e) {
                // treated as closed
            }
            System.setProperty(INPUT_CLOSED, "true");
        });
        input.setDaemon(true);
        input.start();
        Result result = new JUnitCore().run(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 only when the test passed. Exiting also ends the input thread.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void host() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        // Started activities, topmost first. The launcher at the bottom is never popped.
        Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
        activities.push(Robolectric.buildActivity(LauncherActivity.class).setup());
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("example.seconds"));
        int printed = 0;
        while (!Boolean.getBoolean(INPUT_CLOSED) && System.currentTimeMillis() < end) {
            // Advances the looper by 20 ms, then sleeps 20 ms, so the looper keeps roughly to real
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(application).getNextStartedActivity();
            if (next != null) {
                // The covered activity is paused and stopped, as on a device.
                activities.peek().pause().stop();
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activities.push(Robolectric.buildActivity(type, next).setup());
            } else if (activities.size() > 1 && activities.peek().get().isFinishing()) {
                // A finished top activity is destroyed, and the one below it comes back to the
                // front.
                activities.pop().pause().stop().destroy();
                activities.peek().restart().resume();
            }
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            // printed counts the log lines already shown, so each pass prints only the new ones.
            for (; printed < logs.size(); printed++) {
                System.out.println(logs.get(printed).tag + ": " + logs.get(printed).msg);
            }
            Thread.sleep(20);
        }
    }
}
