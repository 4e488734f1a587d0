/*
 * Stand-in for the Belsario sync service (the real service is not part of this project).
 * A TCP relay: one JSON object a line. Each connection's first line names its role and channel;
 * afterwards a receiver's lines go to every sender on its channel and a sender's lines to every
 * receiver on it. Receivers are told {"cmd":"join"|"leave","remoteinfo":{..}} when a sender comes
 * or goes.
 *
 * Run: java stubs/SyncRelay.java [port] [bind address]   (default 7850 on 127.0.0.1)
 */
package tv.belsario.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SyncRelay implements AutoCloseable {

    private final ServerSocket server;
    private final Map<String, List<Peer>> receivers = new ConcurrentHashMap<>();
    private final Map<String, List<Peer>> senders = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7850;
        String bind = args.length > 1 ? args[1] : "127.0.0.1";
        SyncRelay relay = new SyncRelay(port, bind);
        System.out.println("SyncRelay listening on " + bind + ":" + relay.getPort());
    }

    /** Listens on the port (0 for any free one) and relays until closed. */
    public SyncRelay(int port, String bindAddress) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName(bindAddress));
        Thread acceptor = new Thread(this::accept, "SyncRelay");
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Receivers connected on the channel now. */
    public int receiverCount(String channel) {
        return receivers.getOrDefault(channel, List.of()).size();
    }

    /** Senders connected on the channel now; a sender that left was announced first. */
    public int senderCount(String channel) {
        return senders.getOrDefault(channel, List.of()).size();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Map<String, List<Peer>> peers : List.of(receivers, senders)) {
            for (List<Peer> list : peers.values()) {
                for (Peer peer : list) {
                    peer.socket.close();
                }
            }
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket), "SyncRelay-peer").start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.out.println("SyncRelay accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        Peer peer = null;
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String hello = in.readLine();
            if (hello == null) return;
            String role = Json.member(hello, "role");
            String channel = Json.member(hello, "channel");
            if (channel != null && channel.startsWith("\"")) {
                channel = channel.substring(1, channel.length() - 1);
            }
            if (channel == null || !("\"receiver\"".equals(role) || "\"sender\"".equals(role))) {
                System.out.println("SyncRelay: dropping a connection that began with " + hello);
                return;
            }
            boolean sender = "\"sender\"".equals(role);
            String remoteInfo = Json.member(hello, "remoteinfo");
            peer = new Peer(socket, channel, sender, remoteInfo == null ? "{}" : remoteInfo);
            (sender ? senders : receivers).computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(peer);
            System.out.println("SyncRelay: " + (sender ? "sender" : "receiver") + " joined channel " + channel);
            if (sender) {
                relay(receivers, channel, "{\"cmd\":\"join\",\"remoteinfo\":" + peer.remoteInfo + "}");
            }
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.isBlank()) {
                    relay(sender ? receivers : senders, channel, line);
                }
            }
        } catch (IOException e) {
            // the peer went away
        } finally {
            if (peer != null) {
                if (peer.sender) {
                    relay(receivers, peer.channel, "{\"cmd\":\"leave\",\"remoteinfo\":" + peer.remoteInfo + "}");
                }
                (peer.sender ? senders : receivers).get(peer.channel).remove(peer);
                System.out.println("SyncRelay: " + (peer.sender ? "sender" : "receiver") + " left channel " + peer.channel);
            }
        }
    }

    private void relay(Map<String, List<Peer>> to, String channel, String line) {
        for (Peer peer : to.getOrDefault(channel, List.of())) {
            peer.send(line);
        }
    }

    private static final class Peer {
        final Socket socket;
        final String channel;
        final boolean sender;
        final String remoteInfo;
        private final Writer out;

        Peer(Socket socket, String channel, boolean sender, String remoteInfo) throws IOException {
            this.socket = socket;
            this.channel = channel;
            this.sender = sender;
            this.remoteInfo = remoteInfo;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(String line) {
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                // the reader thread sees the closed socket and removes the peer
            }
        }
    }

    /** Reads the raw text of a top-level member of a JSON object. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        /** The member's value as JSON text (strings keep their quotes), or null. */
        static String member(String object, String name) {
            try {
                Json json = new Json(object);
                json.skipSpace();
                json.expect('{');
                json.skipSpace();
                if (json.peek() == '}') return null;
                while (true) {
                    json.skipSpace();
                    String key = json.value();
                    json.skipSpace();
                    json.expect(':');
                    json.skipSpace();
                    String value = json.value();
                    if (key.equals("\"" + name + "\"")) return value;
                    json.skipSpace();
                    if (json.peek() == '}') return null;
                    json.expect(',');
                }
            } catch (RuntimeException e) {
                return null;
            }
        }

        private char peek() {
            return text.charAt(at);
        }

        private void expect(char c) {
            if (text.charAt(at++) != c) throw new IllegalArgumentException("expected " + c + " at " + (at - 1));
        }

        private void skipSpace() {
            while (Character.isWhitespace(peek())) at++;
        }

        /** Skips one value and returns its text. */
        private String value() {
            int start = at;
            char c = peek();
            if (c == '"') {
                at++;
                while (peek() != '"') {
                    if (peek() == '\\') at++;
                    at++;
                }
                at++;
            } else if (c == '{' || c == '[') {
                int depth = 0;
                do {
                    char d = peek();
                    if (d == '"') {
                        value();
                        continue;
                    }
                    if (d == '{' || d == '[') depth++;
                    if (d == '}' || d == ']') depth--;
                    at++;
                } while (depth > 0);
            } else {
                while (at < text.length() && ",}] \t\r\n".indexOf(peek()) < 0) at++;
            }
            return text.substring(start, at);
        }
    }
}
