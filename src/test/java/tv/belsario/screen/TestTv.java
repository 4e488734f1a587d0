package tv.belsario.screen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.core.AppStateHolder;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.discovery.SsdpIdManager;
import tv.belsario.screen.discovery.SsdpSocket;
import tv.belsario.screen.signin.SignInWelcomePopover;
import tv.belsario.stubs.DialDevice;
import tv.belsario.stubs.SyncRelay;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * This TV under test: fresh SDK singletons, Wi-Fi at 127.0.0.1, the DIAL and sync stand-ins
 * in-process, and senders as plain sockets.
 */
public class TestTv implements AutoCloseable {
    /**
     * The channel the TV joins when it uses the device IP as its sync channel; the Wi-Fi setup
     * below makes that IP 127.0.0.1.
     */
    public static final String CHANNEL = "127.0.0.1";
    public final Application application = RuntimeEnvironment.getApplication();
    public SyncRelay relay;
    public DialDevice dial;

    /** Forgets every SDK singleton left by an earlier test. */
    public static void resetSdk() {
        try {
            // Each listed class keeps its instance in a static field of its own type, and nulling
            // those fields drops what an earlier test left behind.
            for (Class<?> type : new Class<?>[]{Belsario.class, ScreenController.class, SsdpIdManager.class,
                    AppStateMonitor.class, AppStateHolder.class, SignInWelcomePopover.class}) {
                for (Field field : type.getDeclaredFields()) {
                    // Only static fields whose type is exactly the class are cleared; any other
                    // static state is left as it is.
                    if (field.getType() == type && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test at once instead of letting it run with a
            // leftover singleton.
            throw new AssertionError(e);
        }
    }

    public TestTv() throws Exception {
        // Clears the singletons before anything else, so no instance from an earlier test sees the
        // new setup.
        resetSdk();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The device address comes from this Wi-Fi info, which is what lets CHANNEL be 127.0.0.1.
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // Both servers are given port 0 here, and the ports actually used are read back through
        // getPort and getSsdpPort.
        relay = new SyncRelay(0, "127.0.0.1");
        dial = new DialDevice("127.0.0.1", 0, "Test TV", "Belsario", "Model T", "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0");
        // Sends SSDP searches to the DIAL device's SSDP port on loopback.
        System.setProperty(SsdpSocket.SEARCH_ADDRESS_PROPERTY, "127.0.0.1:" + dial.getSsdpPort());
    }

    public BelsarioOptions.Builder options() {
        // Returns a builder so a test can add its own options before build(); the config proxy
        // host is the relay.
        return new BelsarioOptions.Builder()
                .setConfigServiceProxyHost("127.0.0.1:" + relay.getPort())
                .setLoggingPreference(BelsarioOptions.LoggingPreference.ENABLE_VERBOSE_LEVEL);
    }

    /**
     * Initializes the SDK as an app does, brings an activity to the foreground (which lets the
     * held-back init run) and waits for the channel.
     */
    public Activity start(BelsarioAppAdapter appAdapter) {
        Belsario.getInstance().initialize(application, "test-app", appAdapter, options().build());
        Activity started = Robolectric.buildActivity(Activity.class).setup().get();
        // Waits until exactly one TV receiver is on CHANNEL.
        await(() -> relay.receiverCount(CHANNEL) == 1);
        return started;
    }

    /** Connects a sender and waits until the relay has it on the channel, so that nothing sent is missed. */
    public Sender sender(String deviceId) throws Exception {
        // Counts senders first, so the wait below is for this new sender and not for one already
        // there.
        int before = relay.senderCount(CHANNEL);
        Sender sender = new Sender(relay.getPort(), deviceId);
        await(() -> relay.senderCount(CHANNEL) > before);
        return sender;
    }

    /** Runs the main looper until the condition holds. */
    public static void await(BooleanSupplier condition) {
        // A 15-second deadline; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the relay and socket threads time between looper runs.
            sleep(5);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void close() throws Exception {
        relay.close();
        dial.close();
    }

    /** A phone on the sync service. */
    public static class Sender implements AutoCloseable {
        private final Socket socket;
        private final Writer out;
        /**
         * The reader thread fills this queue and await drains it on the test thread; a blocking
         * queue lets both use it at once.
         */
        private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

        Sender(int port, String deviceId) throws Exception {
            socket = new Socket("127.0.0.1", port);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            // The first line joins the relay as a sender on CHANNEL, with remoteinfo built from
            // the device id.
            send(new JSONObject().put("role", "sender").put("channel", CHANNEL).put("remoteinfo", new JSONObject()
                    .put("REMOTE_FRIENDLY_NAME", "Phone " + deviceId).put("REMOTE_DEVICE_ID", deviceId)
                    .put("REMOTE_DEVICE_TYPE", "phone").put("REMOTE_NETWORK_SESSION_ID", "session-" + deviceId)));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Thread reader = new Thread(() -> {
                try {
                    String line;
                    while ((line = in.readLine()) != null) received.add(new JSONObject(line));
                } catch (Exception e) {
                    // closed
                }
            });
            // A daemon thread does not keep the JVM alive after the tests.
            reader.setDaemon(true);
            reader.start();
        }

        public Sender send(JSONObject message) throws Exception {
            // One JSON object per line, flushed at once so the relay gets it without delay.
            out.write(message + "\n");
            out.flush();
            return this;
        }

        public Sender send(String json) throws Exception {
            return send(new JSONObject(json));
        }

        /** The next message that matches, running the main looper meanwhile. */
        public JSONObject await(Predicate<JSONObject> match) throws InterruptedException {
            long end = System.currentTimeMillis() + 15000;
            // Messages that do not match are taken off the queue and dropped, so a later await
            // cannot see them.
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                // Polls only briefly so the main looper keeps being run between messages.
                JSONObject message = received.poll(5, TimeUnit.MILLISECONDS);
                if (message != null && match.test(message)) return message;
            }
            fail("no matching message");
            // fail throws, so this return is not reached.
            return null;
        }

        public JSONObject await(String cmd) throws InterruptedException {
            // Matches on the cmd field of each message.
            JSONObject message = await(m -> cmd.equals(m.optString("cmd")));
            assertNotNull(message);
            return message;
        }

        @Override
        public void close() throws Exception {
            // Closing the socket ends the reader thread, and the relay then drops this sender.
            socket.close();
        }
    }
}
