/*
 * Stand-in for this TV's DIAL server, which the TV's OS runs (not part of this project).
 * Answers an SSDP M-SEARCH for urn:dial-multiscreen-org:service:dial:1 (or ssdp:all) on a UDP
 * port with ST, USN and the LOCATION of its device description, and serves that description over
 * HTTP with an Application-URL header.
 *
 * Run: java stubs/DialDevice.java [udp port] [friendly name] [manufacturer] [model name] [uuid]
 * (default 1901, on 127.0.0.1, with an HTTP port of the system's choosing)
 */
package tv.belsario.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class DialDevice implements AutoCloseable {
    static final String DIAL_SERVICE = "urn:dial-multiscreen-org:service:dial:1";

    private final DatagramSocket ssdp;
    private final HttpServer http;
    private final String host;
    private final String uuid;
    private final String description;

    public static void main(String[] args) throws IOException {
        DialDevice device = new DialDevice("127.0.0.1",
                args.length > 0 ? Integer.parseInt(args[0]) : 1901,
                args.length > 1 ? args[1] : "Living Room TV",
                args.length > 2 ? args[2] : "Belsario",
                args.length > 3 ? args[3] : "Example TV",
                args.length > 4 ? args[4] : "2f9a6c1e-4b7d-4e21-9c3a-8d5e0f1a2b3c");
        System.out.println("DialDevice answering M-SEARCH on 127.0.0.1:" + device.getSsdpPort()
                + ", description at " + device.getLocation());
    }

    /** Answers on the UDP port (0 for any free one) of the address until closed. */
    public DialDevice(String host, int ssdpPort, String friendlyName, String manufacturer, String modelName, String uuid)
            throws IOException {
        this.host = host;
        this.uuid = uuid;
        this.description = "<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "  <specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "  <device>\n"
                + "    <deviceType>urn:dial-multiscreen-org:device:dial:1</deviceType>\n"
                + "    <friendlyName>" + escape(friendlyName) + "</friendlyName>\n"
                + "    <manufacturer>" + escape(manufacturer) + "</manufacturer>\n"
                + "    <modelName>" + escape(modelName) + "</modelName>\n"
                + "    <UDN>uuid:" + escape(uuid) + "</UDN>\n"
                + "  </device>\n"
                + "</root>\n";
        InetAddress address = InetAddress.getByName(host);
        http = HttpServer.create(new InetSocketAddress(address, 0), 0);
        http.createContext("/dd.xml", exchange -> {
            byte[] body = description.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=\"utf-8\"");
            // Only /dd.xml has a handler, so requests under this /apps/ URL get HttpServer's 404,
            // whereas a DIAL server serves application resources there.
            exchange.getResponseHeaders().add("Application-URL", "http://" + host + ":" + http.getAddress().getPort() + "/apps/");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        ssdp = new DatagramSocket(new InetSocketAddress(address, ssdpPort));
        new Thread(this::answer, "DialDevice").start();
    }

    public int getSsdpPort() {
        return ssdp.getLocalPort();
    }

    public String getLocation() {
        return "http://" + host + ":" + http.getAddress().getPort() + "/dd.xml";
    }

    @Override
    public void close() {
        ssdp.close();
        http.stop(0);
    }

    private void answer() {
        byte[] buffer = new byte[4096];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!request.startsWith("M-SEARCH") || !(searches(request, DIAL_SERVICE) || searches(request, "ssdp:all"))) {
                    continue;
                }
                byte[] reply = ("HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: " + getLocation() + "\r\n"
                        + "SERVER: Linux/5.10 UPnP/1.0 DialDevice/1.0\r\n"
                        + "ST: " + DIAL_SERVICE + "\r\n"
                        + "USN: uuid:" + uuid + "::" + DIAL_SERVICE + "\r\n"
                        + "\r\n").getBytes(StandardCharsets.UTF_8);
                // The reply goes out at once, ignoring the MX header; SSDP devices are expected to
                // wait a random delay of up to MX seconds before answering.
                ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!ssdp.isClosed()) {
                    System.out.println("DialDevice: " + e);
                }
            }
        }
    }

    private static boolean searches(String request, String target) {
        for (String line : request.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("ST")
                    && line.substring(colon + 1).trim().equals(target)) {
                return true;
            }
        }
        return false;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
