/*
 * Sends SSDP M-SEARCH requests and turns the replies and multicast announcements it receives into
 * SsdpServiceInstance objects. Searches leave from an unbound datagram socket for the multicast
 * group, or for a host:port taken from a system property, and unicast replies come back to that
 * same socket. A second socket on port 1900 joins the group to catch NOTIFY messages. Every send
 * and receive method opens both sockets on first use, and each receive blocks for one datagram and
 * passes its text to parseResponse, which may return null.
 */
package tv.belsario.screen.discovery;

import android.net.Uri;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Scanner;

import tv.belsario.utils.Logger;

public class SsdpSocket {
    public static final String TAG = "SSDPSocket";
    private static final String SOCKET_TAG = "BelsarioSSDPSocket";
    public static final String MULTICAST_ADDRESS = "239.255.255.250";
    public static final int SSDP_PORT = 1900;
    public static final int DEFAULT_TIMEOUT = 20;
    // host:port that searches go to; the SSDP group unless set
    public static final String SEARCH_ADDRESS_PROPERTY = "belsario.ssdp.address";

    // Search types
    public static final String SSDP_ALL = "ssdp:all";
    public static final String UPNP_ROOT_DEVICE = "upnp:rootdevice";
    public static final String LGE_WEBOS_SERVICE = "urn:lge-com:service:webos-second-screen:1";
    public static final String UDAP_ROOT_SERVICE = "udap:rootservice";
    public static final String DIAL_SERVICE_TYPE = "urn:dial-multiscreen-org:service:dial:1";
    public static final String ROKU_ECP = "roku:ecp";

    // Service types
    public static final String SONY_IRCC = "urn:schemas-sony-com:service:IRCC:1";
    public static final String SONY_SCALAR_WEB_API = "urn:schemas-sony-com:service:ScalarWebAPI:1";
    public static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final String CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";
    public static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    // Message start lines and line separator
    public static final String NOTIFY_LINE = "NOTIFY * HTTP/1.1";
    public static final String M_SEARCH_LINE = "M-SEARCH * HTTP/1.1";
    public static final String HTTP_OK_LINE = "HTTP/1.1 200 OK";
    public static final String CRLF = "\r\n";

    // Notification Sub Types
    public static final String NTS_ALIVE = "ssdp:alive";
    public static final String NTS_BYEBYE = "ssdp:byebye";
    public static final String NTS_UPDATE = "ssdp:update";

    // Header fields
    public static final String HEADER_ST = "ST";
    public static final String HEADER_NT = "NT";
    public static final String HEADER_NTS = "NTS";
    public static final String HEADER_LOCATION = "LOCATION";
    public static final String HEADER_SERVER = "SERVER";
    public static final String HEADER_USN = "USN";
    public static final String HEADER_APPLICATION_URL = "Application-URL";
    public static final String HEADER_CACHE_CONTROL = "CACHE-CONTROL";

    /**
     * Sends searches and receives their replies on a port chosen by the system.
     */
    private DatagramSocket datagramSocket;
    /**
     * Bound to SSDP_PORT; it reads the messages sent to the group.
     */
    private MulticastSocket multicastSocket;
    /**
     * Target of searches and the group that is joined and left. It is set before multicastSocket
     * is created, so it is non-null whenever that socket is.
     */
    private InetAddress address;
    private int searchPort;
    /**
     * Becomes true only at the end of openSockets.
     */
    private boolean bound = false;

    /**
     * Parses an SSDP NOTIFY or search response into a service instance.
     * Returns null for M-SEARCH messages and unsupported service types.
     */
    private SsdpServiceInstance parseResponse(String response) {

        // Trimming drops leading blank lines, so the first line read is the start line. An empty
        // or all-whitespace packet yields no line and returns null.
        Scanner scanner = new Scanner(response.trim());
        if (!scanner.hasNextLine()) {
            return null;
        }
        String firstLine = scanner.nextLine();
        // --------------------------------------------------------
        // Check for m-search to skip ourselves
        // --------------------------------------------------------
        if (firstLine.startsWith("M-SEARCH")) {
            Logger.v(TAG, "Received M-SEARCH message - ignoring.");
            return null;
        } else if (firstLine.equalsIgnoreCase(NOTIFY_LINE)) {
            Logger.v(TAG, "Received multicast NOTIFY");
        }

        // "NONE" marks a header that never appeared. A message with neither ST nor NT leaves st as
        // "NONE", which isSupportedType rejects.
        String location = "NONE";
        String st = "NONE";
        String nts = "NONE";
        String server = "NONE";
        String usn = "NONE";
        String line, key, val;

        while (scanner.hasNextLine()) {
            line = scanner.nextLine();
            int divider = line.indexOf(':');
            if (divider < 0) {
                continue;
            }
            key = line.substring(0, divider);
            val = line.substring(divider + 1).trim();

            if (key.equalsIgnoreCase(HEADER_LOCATION)) {
                location = val;
            } else if (key.equalsIgnoreCase(HEADER_ST) || key.equalsIgnoreCase(HEADER_NT)) {
                st = val;
            } else if (key.equalsIgnoreCase(HEADER_NTS)) {
                // nts is only logged below, so alive and byebye notices produce the same result.
                nts = val;
            } else if (key.equalsIgnoreCase(HEADER_SERVER)) {
                server = val;
            } else if (key.equalsIgnoreCase(HEADER_USN)) {
                usn = val;
            }
        }

        // With no LOCATION header, the string "NONE" has no host, so ip is null.
        String ip = Uri.parse(location).getHost();

        Logger.v(TAG,"==========SSDP multicast message========");
        Logger.v(TAG,"firstLine:"+firstLine);
        Logger.v(TAG,"location:"+location);
        Logger.v(TAG,"st:"+st);
        Logger.v(TAG,"nts:"+nts);
        Logger.v(TAG,"usn:"+usn);
        Logger.v(TAG,"server:"+server);
        Logger.v(TAG,"ip:"+(ip == null?"null":ip));
        Logger.v(TAG,"=======================================");

        if (!isSupportedType(st)) {
            // Skipping unsupported service
            return null;
        }

        // location becomes the instance's xmlUrl.
        return new SsdpServiceInstance(st, ip, server, usn, location);
    }

    /**
     * MX 3 lets responders delay their reply by up to three seconds. HOST always names the
     * multicast group, even when the system property sends the request elsewhere. The trailing
     * blank line ends the headers.
     */
    public static String buildSearchRequest(String targetService) {
        return M_SEARCH_LINE + CRLF
                + "HOST: " + SsdpSocket.MULTICAST_ADDRESS + ":" + SSDP_PORT + CRLF
                + "MAN: \"ssdp:discover\"" + CRLF
                + "MX: 3" + CRLF
                + "ST: " + targetService + CRLF
                + CRLF;
    }

    private boolean isSupportedType(String searchType) {
        // Compares exactly and case-sensitively against five types. upnp:rootdevice, ssdp:all and
        // the Sony IRCC type are not among them, so messages carrying those types are dropped.
        if (searchType.equals(DIAL_SERVICE_TYPE) ||
                searchType.equals(ROKU_ECP) ||
                searchType.equals(LGE_WEBOS_SERVICE) ||
                searchType.equals(MEDIA_RENDERER) ||
                searchType.equals(SONY_SCALAR_WEB_API)) {
            return true;
        }
        return false;
    }
    
    /**
     * bound is set only after every step succeeds. If a step throws, the sockets already made are
     * closed and later calls try to open again. Joining the group is what lets multicastSocket see
     * NOTIFY traffic.
     */
    public void openSockets() throws IOException {
        try {
            datagramSocket = new DatagramSocket();
            datagramSocket.setReuseAddress(true);
            // The property value must be host:port with a numeric port, and only IOException is
            // caught below.
            String[] searchAddress = System.getProperty(SEARCH_ADDRESS_PROPERTY, MULTICAST_ADDRESS + ":" + SSDP_PORT).split(":");
            address = InetAddress.getByName(searchAddress[0]);
            searchPort = Integer.parseInt(searchAddress[1]);
            multicastSocket = new MulticastSocket(SSDP_PORT);
            multicastSocket.setReuseAddress(true);
            // A unicast search address leaves multicastSocket on port 1900 without joining any
            // group.
            if (address.isMulticastAddress()) {
                multicastSocket.joinGroup(address);
            }
            multicastSocket.setBroadcast(true);
            bound = true;
        } catch (IOException e) {
            Logger.w(TAG, "Could not create SSDP client socket. " + e.toString());
            // close() only touches sockets that exist, so a failure partway through still releases
            // what was created.
            close();
            throw e;
        }
    }

    public void sendSearch(String stx) throws IOException {
        if (!bound) {
            // Opens the sockets on first use; an open failure propagates from here as IOException.
            openSockets();
        }

        try {
            String ssdpSearch = SsdpSocket.buildSearchRequest(stx);
            Logger.v(TAG, "Sending search message =" + ssdpSearch);

            // getBytes uses the platform default charset.
            byte[] buffer = ssdpSearch.getBytes();
            // Sent from datagramSocket so that unicast replies return to its port, where
            // receiveUnicast reads them.
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length, address, searchPort);
            datagramSocket.send(packet);
        } catch (IOException e) {
            Logger.w(TAG, "Could not send SSDP request " + e.toString());
            throw e;
        }
    }

    public SsdpServiceInstance receiveUnicast() throws IOException {
        if (!bound) {
            openSockets();
        }

        // A datagram longer than 4096 bytes is cut to the buffer size and loses its tail.
        byte[] buffer = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        Logger.v(SOCKET_TAG, "Waiting for unicast SSDP response");
        // openSockets sets no timeout on this socket, so this blocks until a packet arrives or
        // close() closes the socket, which ends the call with an exception.
        datagramSocket.receive(packet);
        Logger.v(SOCKET_TAG,"Received unicast SSDP response");

        // Decodes only the bytes received, using the platform default charset. The result is null
        // for messages that parseResponse drops.
        String response = new String(packet.getData(), 0, packet.getLength());

        return parseResponse(response);
    }

    public SsdpServiceInstance receiveMulticast() throws IOException {
        if (!bound) {
            openSockets();
        }

        byte[] buffer = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        Logger.v(SOCKET_TAG, "Waiting for multicast SSDP response");
        // Blocks like receiveUnicast. Once the group is joined this also sees M-SEARCH requests
        // from the group, which parseResponse drops.
        multicastSocket.receive(packet);
        Logger.v(SOCKET_TAG,"Received multicast SSDP response");

        String response = new String(packet.getData(), 0, packet.getLength());

        return parseResponse(response);
    }

    public void close() {
        // A null datagramSocket means openSockets never got that far. Since multicastSocket is
        // created after it, nothing else is open either.
        if (datagramSocket == null)
            return;
        datagramSocket.close();

        if (multicastSocket == null)
            return;

        try {
            // Leaving the group is tried first. If it fails, the error is only logged and the
            // socket still closes.
            if (address.isMulticastAddress()) {
                multicastSocket.leaveGroup(address);
            }
        } catch (IOException e) {
            Logger.w(TAG, "IOException " + e.toString());
        }
        multicastSocket.close();
    }
}
