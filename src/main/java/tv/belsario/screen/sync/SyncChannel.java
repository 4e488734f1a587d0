/*
 * Keeps one TCP connection to a sync service and exchanges newline-terminated JSON objects over
 * it. connect starts run on a background thread, which opens the socket, publishes the writer,
 * sends the greeting, and then reads lines until the peer closes or an I/O error occurs. Each
 * parsed line is posted to the listener on the UI thread, and lines that fail to parse are logged
 * and skipped. send queues each write on a single-thread executor. The shared writer field is only
 * touched under the object's lock, so a write sees it either set or null, never partly torn down.
 */
package tv.belsario.screen.sync;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * The TCP connection to the sync service: one JSON object a line, the receiver's greeting first.
 * Incoming messages reach the listener on the UI thread; outgoing ones are written in order on a
 * thread of their own.
 */
public class SyncChannel {
    private static final String LOG_TAG = "VZBSDK_SyncChannel";

    public interface Listener {
        void onMessage(JSONObject message);
    }

    private final String host;
    private final int port;
    private final JSONObject greeting;
    private final Listener listener;
    /**
     * One thread runs the queued writes one at a time, so messages leave in the order send was
     * called.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * Null until run has opened the socket, and null again once run ends; it is read and assigned
     * only while holding this object's lock.
     */
    private Writer out;

    public SyncChannel(String host, int port, JSONObject greeting, Listener listener) {
        this.host = host;
        this.port = port;
        this.greeting = greeting;
        this.listener = listener;
    }

    public void connect() {
        AsyncManager.runInBackground(this::run);
    }

    /**
     * Messages sent before the connection is up, or after it is gone, are dropped.
     */
    public void send(final JSONObject message) {
        writer.execute(() -> write(message));
    }

    /**
     * Synchronized so a write cannot interleave with another write, nor with run setting or
     * clearing out.
     */
    private synchronized void write(JSONObject message) {
        if (out == null) {
            Logger.w(LOG_TAG, "Not connected, dropping " + message);
            return;
        }
        try {
            out.write(message.toString() + "\n");
            out.flush();
        } catch (IOException e) {
            Logger.w(LOG_TAG, "Could not send " + message + ": " + e);
        }
    }

    private void run() {
        try (Socket socket = new Socket(host, port)) {
            synchronized (this) {
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            }
            // If the greeting fails to send, write only logs the failure; the read loop still
            // starts.
            write(greeting);
            Logger.i(LOG_TAG, "Connected to " + host + ":" + port + " as " + greeting);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // readLine returns null when the service closes its end, which ends the loop normally;
            // a socket error throws into the catch below instead.
            while ((line = in.readLine()) != null) {
                try {
                    final JSONObject message = new JSONObject(line);
                    // Each iteration gets its own final message, so every posted runnable delivers
                    // the object parsed from its own line.
                    AsyncManager.runOnUI(() -> listener.onMessage(message));
                } catch (JSONException e) {
                    Logger.w(LOG_TAG, "Dropping malformed message: " + line);
                }
            }
            Logger.i(LOG_TAG, "Sync service closed the connection");
        } catch (IOException e) {
            Logger.e(LOG_TAG, "Sync channel to " + host + ":" + port + " failed", e);
        } finally {
            // Runs after try-with-resources has closed the socket, whether the loop ended or
            // connecting failed, so later sends are dropped with a warning instead of writing to a
            // closed stream.
            synchronized (this) {
                out = null;
            }
        }
    }
}
