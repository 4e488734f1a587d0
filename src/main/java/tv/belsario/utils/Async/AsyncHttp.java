/*
 * Issues GET requests on the background pool, feeds 2xx XML bodies to a caller-supplied SAX
 * handler, and reports the result through the response handler's onSuccess or onFailure. One
 * lazily created instance serves all callers. The status and headers are read before the status
 * check, so failures can still pass them on. A connect error, a non-2xx status and a parse error
 * all end in a single onFailure call, and the connection is disconnected in every case.
 */
package tv.belsario.utils.Async;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import tv.belsario.utils.Logger;

/**
 * HTTP requests made off the UI thread.
 */
public class AsyncHttp {
    private static final String LOG_TAG = "VZBSDK_AsyncHttp";
    // Short timeouts: a device on the local network answers at once or not at all.
    private static final int FAST_TIMEOUT_MS = 3000;

    private static AsyncHttp instance;

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized AsyncHttp getInstance() {
        if (instance == null) {
            instance = new AsyncHttp();
        }
        return instance;
    }

    /**
     * GETs the url and parses a 2xx body as XML with the handler's SAX handler.
     */
    public void getFast(final String url, final AsyncXMLHttpResponseHandler<?> responseHandler) {
        AsyncManager.runInBackground(() -> {
            // These stay 0 and null when the connection fails before a response arrives, and
            // onFailure receives them that way.
            int status = 0;
            Header[] headers = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(FAST_TIMEOUT_MS);
                connection.setReadTimeout(FAST_TIMEOUT_MS);
                status = connection.getResponseCode();
                headers = headersOf(connection);
                // Integer division groups the status by its first digit: 204 / 100 is 2 and
                // passes, while 304 / 100 is 3 and fails.
                if (status / 100 != 2) {
                    throw new IOException("HTTP status " + status);
                }
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                try (InputStream body = connection.getInputStream()) {
                    factory.newSAXParser().parse(body, responseHandler.getHandler());
                }
            } catch (Exception e) {
                Logger.v(LOG_TAG, "GET " + url + " failed: " + e);
                responseHandler.onFailure(status, headers, e);
                return;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Reached only when the try completed without throwing, after the finally has already
            // disconnected; the catch returns before this point.
            responseHandler.onSuccess(status, headers);
        });
    }

    /**
     * Flattens the header map into one Header per value, so a name that came with two values
     * yields two entries with the same name.
     */
    private static Header[] headersOf(HttpURLConnection connection) {
        List<Header> headers = new ArrayList<>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // The status line comes under a null name.
            if (field.getKey() == null) continue;
            for (String value : field.getValue()) {
                headers.add(new Header(field.getKey(), value));
            }
        }
        return headers.toArray(new Header[0]);
    }
}
