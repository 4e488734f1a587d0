package tv.belsario.utils.Async;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Receives an HTTP response whose XML body has been fed to the given SAX handler.
 */
public abstract class AsyncXMLHttpResponseHandler<T extends DefaultHandler> {
    private final T handler;

    /**
     * The handler is kept, so after onSuccess the subclass can read whatever the SAX callbacks
     * collected.
     */
    public AsyncXMLHttpResponseHandler(T handler) {
        this.handler = handler;
    }

    /**
     * Package-private so that only this package's request code feeds it the body.
     */
    T getHandler() {
        return handler;
    }

    /**
     * Called off the UI thread once the body has been parsed.
     */
    public abstract void onSuccess(int statusCode, Header[] headers);

    /**
     * Called off the UI thread for a status other than 2xx, a network error or a body that is not
     * XML; statusCode is 0 when no response came.
     */
    public abstract void onFailure(int statusCode, Header[] headers, Throwable error);
}
