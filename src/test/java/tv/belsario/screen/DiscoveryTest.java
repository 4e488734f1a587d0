/*
 * Exercises SSDP discovery on loopback. It covers parsing raw announcements and search answers,
 * reading a device description with a SAX handler, fetching a DIAL description over HTTP with
 * retries, and scanning through a local UDP socket that plays the TV. The last two tests send
 * their searches to that socket by setting SsdpSocket.SEARCH_ADDRESS_PROPERTY before the scan
 * starts. The socket replies with DIAL_ANSWER, so those tests follow the path where a device
 * answers but its description fetch fails. The fetcher test runs a JDK HttpServer on a free port
 * and counts the requests it receives to observe retries.
 */
package tv.belsario.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.SAXParserFactory;

import tv.belsario.screen.controller.ScreenController;
import tv.belsario.screen.discovery.DialServiceFetcher;
import tv.belsario.screen.discovery.SsdpIdManager;
import tv.belsario.screen.discovery.SsdpScanner;
import tv.belsario.screen.discovery.SsdpServiceInstance;
import tv.belsario.screen.discovery.SsdpSocket;
import tv.belsario.screen.discovery.SsdpXmlParser;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * Robolectric is needed for the Application, WifiManager and Settings the ID manager test relies
 * on; the other tests use only sockets, parsers and HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * Used as both the ST or NT value and the USN suffix, so parsed messages built from it are
     * flagged as DIAL services.
     */
    private static final String DIAL = SsdpSocket.DIAL_SERVICE_TYPE;
    // this TV's answer to a search; its description can't be fetched
    private static final byte[] DIAL_ANSWER = ("HTTP/1.1 200 OK\r\nST: " + DIAL + "\r\nLOCATION: http://127.0.0.1:9/dd.xml\r\n"
            + "USN: uuid:1::" + DIAL + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);

    /**
     * Reaches the private parseResponse through reflection on a new SsdpSocket; a null return
     * means the message was skipped rather than turned into an instance.
     */
    private static SsdpServiceInstance parse(String message) throws Exception {
        Method parse = SsdpSocket.class.getDeclaredMethod("parseResponse", String.class);
        parse.setAccessible(true);
        return (SsdpServiceInstance) parse.invoke(new SsdpSocket(), message);
    }

    @Test
    public void ssdpSocketParsesAnnouncementsAndAnswersAndSkipsSearches() throws Exception {
        // The header here is spelled Location, and the answer below spells it LOCATION, so both
        // spellings must be accepted. internalIp can only come from the Location host, because
        // HOST holds the multicast address.
        SsdpServiceInstance notify = parse("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: " + DIAL
                + "\r\nNTS: ssdp:alive\r\nLocation: http://127.0.0.1:8008/dd.xml\r\nUSN: uuid:abc::" + DIAL + "\r\nSERVER: tv/1\r\n\r\n");
        assertEquals("127.0.0.1", notify.internalIp);
        assertEquals("http://127.0.0.1:8008/dd.xml", notify.xmlUrl);
        assertEquals("uuid:abc::" + DIAL, notify.usn);
        // Set because NT equals the DIAL service type.
        assertTrue(notify.isDialService);

        SsdpServiceInstance answer = parse("HTTP/1.1 200 OK\r\nST: roku:ecp\r\nLOCATION: http://127.0.0.1:8060/\r\n\r\n");
        assertEquals("roku:ecp", answer.searchTarget);
        // An answer without a SERVER header gets the placeholder NONE instead of null.
        assertEquals("NONE", answer.server);
        // A search request, like the one this side sends, yields null rather than an instance.
        assertNull(parse(SsdpSocket.buildSearchRequest(DIAL)));
        // An answer whose ST is upnp:rootdevice is also dropped, even though it carries a
        // Location.
        assertNull(parse("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\nLOCATION: http://127.0.0.1:1/\r\n\r\n"));
    }

    @Test
    public void xmlParserReadsTheDeviceAndStopsAtANestedDevicesEnd() throws Exception {
        String xml = "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceType>urn:dial</deviceType>"
                + "<friendlyName>Den &amp; TV</friendlyName><manufacturer>Acme</manufacturer><modelName>X1</modelName>"
                + "<UDN>uuid:1</UDN><deviceList><device><modelNumber>inner</modelNumber></device></deviceList>"
                + "<serialNumber>after</serialNumber></device></root>";
        SsdpServiceInstance device = new SsdpServiceInstance();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new SsdpXmlParser(device));
        // its text comes in three pieces
        assertEquals("Den & TV", device.friendlyName);
        assertEquals("Acme", device.manufacturer);
        assertEquals("X1", device.modelName);
        assertEquals("uuid:1", device.deviceId);
        // The nested modelNumber is kept because it comes before the end tag that stops the
        // handler.
        assertEquals("inner", device.modelNumber);
        // serialNumber comes after the nested device closes, so it keeps UNKNOWN_VALUE, the value
        // a fresh instance starts with.
        assertEquals(SsdpServiceInstance.UNKNOWN_VALUE, device.serialNumber);
    }

    /**
     * Completes the future with the instance on success or with the error message on failure, so a
     * test can assert either outcome from one call; searchTarget decides whether the DIAL checks
     * apply.
     */
    private static CompletableFuture<Object> fetch(String url, String searchTarget) {
        CompletableFuture<Object> result = new CompletableFuture<>();
        SsdpServiceInstance instance = new SsdpServiceInstance(searchTarget, "127.0.0.1", "tv", "uuid:1", url);
        new DialServiceFetcher().fetchServiceInfo(url, instance, new ICommandCallback<SsdpServiceInstance>() {
            @Override
            public void onSuccess(SsdpServiceInstance service) {
                result.complete(service);
            }

            @Override
            public void onFailure(BelsarioError error) {
                result.complete(error.getMessage());
            }
        });
        return result;
    }

    @Test
    public void dialFetcherNeedsAManufacturerOrModelAndRetriesFailures() throws Exception {
        AtomicInteger incompleteRequests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Every path returns a friendlyName and an Application-URL header, but only /complete adds
        // a manufacturer; other paths are counted to see how often the fetcher asks again.
        http.createContext("/", exchange -> {
            boolean complete = exchange.getRequestURI().getPath().equals("/complete");
            if (!complete) incompleteRequests.incrementAndGet();
            byte[] body = ("<root><device><friendlyName>TV</friendlyName>"
                    + (complete ? "<manufacturer>Acme</manufacturer>" : "") + "</device></root>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Application-URL", "http://127.0.0.1/apps/");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            SsdpServiceInstance complete = (SsdpServiceInstance) fetch(base + "/complete", DIAL).get(10, TimeUnit.SECONDS);
            // controlUrl comes from the Application-URL response header, not from the XML body.
            assertEquals("http://127.0.0.1/apps/", complete.controlUrl);
            // With neither manufacturer nor modelName, a DIAL description is rejected with this
            // message.
            assertEquals("COMMAND_FAILED: Incomplete DIAL service", fetch(base + "/incomplete", DIAL).get(10, TimeUnit.SECONDS));
            // Only /incomplete has been requested among the counted paths so far, so three
            // requests means one first try and two retries before the failure callback.
            assertEquals(3, incompleteRequests.get());
            // only a DIAL service needs them
            SsdpServiceInstance other = (SsdpServiceInstance) fetch(base + "/other", "roku:ecp").get(10, TimeUnit.SECONDS);
            // For a non-DIAL target the Application-URL header is ignored and controlUrl keeps its
            // unknown value.
            assertEquals(SsdpServiceInstance.UNKNOWN_VALUE, other.controlUrl);
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void aDeviceWhoseDescriptionFailsGetsTheDeviceName() throws Exception {
        TestTv.resetSdk();
        Application application = RuntimeEnvironment.getApplication();
        // The controller's context is assigned directly so discovery code that reads it gets the
        // Robolectric application.
        ScreenController.getInstance().context = application;
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // The Wi-Fi connection reports a loopback address, which is what internalIp is expected to
        // match below.
        shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        Settings.Global.putString(application.getContentResolver(), Settings.Global.DEVICE_NAME, "Den TV");

        // this TV answers the search, but its description cannot be fetched
        try (DatagramSocket tv = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))) {
            // Set before init so that the first search already goes to the local socket.
            System.setProperty(SsdpSocket.SEARCH_ADDRESS_PROPERTY, "127.0.0.1:" + tv.getLocalPort());
            // Answers a single search at the address it came from. When the try block closes the
            // socket, a receive still waiting ends in the catch.
            Thread answer = new Thread(() -> {
                try {
                    DatagramPacket search = new DatagramPacket(new byte[4096], 4096);
                    tv.receive(search);
                    tv.send(new DatagramPacket(DIAL_ANSWER, DIAL_ANSWER.length, search.getSocketAddress()));
                } catch (Exception e) {
                    // closed
                }
            });
            answer.start();
            CompletableFuture<SsdpServiceInstance> found = new CompletableFuture<>();
            SsdpIdManager.getInstance().init(application);
            // The first device the manager has is handed to the future; the 15 second bound keeps
            // a missing answer from hanging the test.
            SsdpIdManager.getInstance().notifyWhenAvailable(found::complete);
            SsdpServiceInstance device = found.get(15, TimeUnit.SECONDS);
            // The description fetch fails, so the name comes from Settings.Global.DEVICE_NAME set
            // above.
            assertEquals("Den TV", device.friendlyName);
            assertEquals("127.0.0.1", device.internalIp);
            assertTrue(device.isDialService);
        }
    }

    @Test
    public void aScannerOpensAgainAfterAFailedStartAndSearchesOnceARound() throws Exception {
        try (DatagramSocket tv = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))) {
            SsdpScanner scanner = new SsdpScanner();
            scanner.addSearchTarget();
            CompletableFuture<SsdpServiceInstance> answered = new CompletableFuture<>();
            // Found and failed both complete the future, because only the answer's xmlUrl is
            // checked and its description cannot be fetched.
            scanner.addListener(new SsdpScanner.ServiceDetectionListener() {
                @Override
                public void onServiceFound(SsdpServiceInstance service) {
                    answered.complete(service);
                }

                @Override
                public void onServiceFailed(SsdpServiceInstance service, BelsarioError error) {
                    answered.complete(service);
                }
            });
            // the first start can't open its sockets
            System.setProperty(SsdpSocket.SEARCH_ADDRESS_PROPERTY, "127.0.0.1:none");
            // The port part of this address is not a number, so this start fails.
            scanner.startScan();
            System.setProperty(SsdpSocket.SEARCH_ADDRESS_PROPERTY, "127.0.0.1:" + tv.getLocalPort());
            scanner.startScan();
            // A second startScan while scanning must not add another search to the round.
            scanner.startScan();
            // The first wait is long enough for the scan to send its search. After one search it
            // drops to 1.5 seconds, so a second search in that window would raise the count.
            tv.setSoTimeout(10_000);
            int searches = 0;
            try {
                while (true) {
                    DatagramPacket search = new DatagramPacket(new byte[4096], 4096);
                    tv.receive(search);
                    tv.send(new DatagramPacket(DIAL_ANSWER, DIAL_ANSWER.length, search.getSocketAddress()));
                    searches++;
                    // shorter than a round
                    tv.setSoTimeout(1500);
                }
            } catch (SocketTimeoutException e) {
                // the round is over
            }
            // Exactly one search reached the socket despite the two startScan calls.
            assertEquals(1, searches);
            assertEquals("http://127.0.0.1:9/dd.xml", answered.get(15, TimeUnit.SECONDS).xmlUrl);
            // Stopped inside the try block while the socket is still open.
            scanner.stopScan();
        }
    }
}
