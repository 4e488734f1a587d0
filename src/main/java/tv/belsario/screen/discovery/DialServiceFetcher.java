/*
 * Fetches an SSDP service's description URL over HTTP, parsing the response with an SsdpXmlParser
 * built around the given SsdpServiceInstance, and reports the outcome through an ICommandCallback.
 * fetchServiceInfo wraps each request in a ServiceInfoCommand given retryCount retries and
 * executes it. The command's action issues a getFast request. On success, a DIAL service that
 * lacks both manufacturer and model name is reported as a failure, and any other DIAL service gets
 * its control URL from the Application-URL response header.
 */
package tv.belsario.screen.discovery;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class DialServiceFetcher {
    public static final String LOG_TAG = "DialServiceFetcher";

    /**
     * Passed to Command.setRetries for every fetch.
     */
    private final int retryCount = 2;

    public DialServiceFetcher() {
    }

    public void fetchServiceInfo(final String url, final SsdpServiceInstance ssdpInst, final ICommandCallback<SsdpServiceInstance> callback) {
        new ServiceInfoCommand(ssdpInst, url).setRetries(retryCount).execute(callback);
    }

    private class ServiceInfoCommand extends Command<SsdpServiceInstance> {

        /**
         * The parser is built around this same object. The success handler reads manufacturer and
         * modelName from it, may set its controlUrl, and hands this object to the callback.
         */
        private SsdpServiceInstance serviceInstance;
        private String url;

        public ServiceInfoCommand(SsdpServiceInstance serviceInstance, String url) {
            this.serviceInstance = serviceInstance;
            this.url = url;
        }

        @Override
        protected void action(final ICommandCallback<SsdpServiceInstance> callback) {
            // Taken before the request is sent, so the failure log shows the full round-trip time.
            final long reqStartTime = System.currentTimeMillis();

            SsdpXmlParser xmlRspHandler = new SsdpXmlParser(serviceInstance);

            AsyncHttp.getInstance().getFast(url, new AsyncXMLHttpResponseHandler<SsdpXmlParser>(xmlRspHandler){
                @Override
                public void onSuccess(int statusCode, Header[] headers) {
                    // Return an error if manufacturer and model name are not found for a DIAL service.
                    if (serviceInstance.searchTarget.equalsIgnoreCase(SsdpScanner.DEFAULT_DIAL_SEARCH_TARGET) &&
                            serviceInstance.manufacturer.equalsIgnoreCase(SsdpServiceInstance.UNKNOWN_VALUE) &&
                            serviceInstance.modelName.equalsIgnoreCase(SsdpServiceInstance.UNKNOWN_VALUE)) {
                        // Only a DIAL target with both fields still at UNKNOWN_VALUE fails here;
                        // if one of them is known, the service is accepted.
                        callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Incomplete DIAL service"));
                        return;
                    } else if (serviceInstance.searchTarget.equalsIgnoreCase(SsdpScanner.DEFAULT_DIAL_SEARCH_TARGET)) {
                        // successfully found a DIAL device with control url
                        if (headers != null) {
                            // Every header is checked, so if several Application-URL headers
                            // arrive, the last one sets controlUrl. Without one, controlUrl keeps
                            // whatever it held.
                            for (Header h : headers) {
                                if (h.getName().equalsIgnoreCase(SsdpSocket.HEADER_APPLICATION_URL)) {
                                    serviceInstance.controlUrl = h.getValue();
                                }
                            }
                        }

                        Logger.v(ServiceInfoCommand.this.LOG_TAG, "Found DIAL service");
                        Logger.v(ServiceInfoCommand.this.LOG_TAG, serviceInstance.toString());

                    }
                    // Services with a search target other than DIAL reach success without any
                    // field check.
                    callback.onSuccess(serviceInstance);
                    return;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error) {
                    // Used when no Throwable is supplied. Throwable.getLocalizedMessage can itself
                    // return null for an exception with no message.
                    String errMsg = "Unknown error getting SSDP service info";

                    if (error != null) {
                        errMsg = error.getLocalizedMessage();
                    }

                    long reqEndTime = System.currentTimeMillis();

                    Logger.v(
                            ServiceInfoCommand.this.LOG_TAG,
                            "onFailure in " + (reqEndTime - reqStartTime) +
                                    " mServiceInstance:" + serviceInstance.toString()
                    );

                    Logger.v(
                            ServiceInfoCommand.this.LOG_TAG,
                            "FAILED get to URL=" + url + " with status=" +
                                    statusCode + " and error=" + errMsg +
                                    " mServiceInstance:" + serviceInstance.toString()
                    );

                    // Every HTTP failure is reported with the same COMMAND_FAILED code, and only
                    // the message differs.
                    callback.onFailure(BelsarioError.newError("COMMAND_FAILED", errMsg));
                }
            });
        }
    }
}
