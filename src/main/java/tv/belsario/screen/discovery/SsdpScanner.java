/*
 * Runs SSDP discovery. startScan opens an SsdpSocket and starts three background tasks: one sends
 * a search for each target every two seconds, and two receive multicast and unicast responses.
 * Each response with a description URL goes to DialServiceFetcher, and the outcome is broadcast to
 * listeners as found or failed. stopScan clears the active flags, cancels the tasks and closes the
 * socket. If addSearchTarget is never called, the send task runs rounds but sends nothing. The
 * flags and socket are shared between the caller's thread and the tasks.
 */
package tv.belsario.screen.discovery;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;

import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SsdpScanner {
    private static final String LOG_TAG = "SSDPScanner";

    // Constants
    static final String DEFAULT_DIAL_SEARCH_TARGET = SsdpSocket.DIAL_SERVICE_TYPE;
    /**
     * Pause after each send round, so searches repeat about every two seconds while sending stays
     * active.
     */
    private static final long SCAN_INTERVAL_MS = 2000;

    /**
     * Null while no scan is running. Each scan that follows a stopScan opens a new one.
     */
    SsdpSocket socket;
    /**
     * Stays -1 until the first send round, so response times logged before then are measured from
     * that value, not from a real send.
     */
    private long lastScanTime = -1;
    /**
     * Each receive or send loop runs only while its flag is true. startScan sets these flags and
     * stopScan clears them.
     */
    private boolean sendActive = false;
    private boolean multicastActive = false;
    private boolean unicastActive = false;

    /**
     * When false, startScan does not start the multicast receive task.
     */
    private boolean multicastEnabled = true;

    /**
     * Kept so stopScan can cancel each task with an interrupt.
     */
    private Future<?> sendFuture;
    private Future<?> multicastFuture;
    private Future<?> unicastFuture;

    /**
     * Each addSearchTarget call appends another DIAL entry, so calling it twice sends every search
     * twice per round.
     */
    private ArrayList<String> searchTargets = new ArrayList<>();

    // Listeners
    private CopyOnWriteArraySet<ServiceDetectionListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Notifies all listeners of a service located via SSDP
     *
     * @param service that was found
     */
    private void notifyServiceFound(@NonNull SsdpServiceInstance service) {
        // The set iterates over a snapshot, so a listener may remove itself from inside its
        // callback.
        for (ServiceDetectionListener listener : listeners) {
            if (listener != null) {
                listener.onServiceFound(service);
            }
        }
    }

    /**
     * Notifies all listeners that an SSDP service could not be accessed
     *
     * @param service that failed
     * @param error that was received when trying to access the service
     */
    private void notifyServiceFailed(@NonNull SsdpServiceInstance service, @NonNull BelsarioError error) {
        for (ServiceDetectionListener listener : listeners) {
            if (listener != null) {
                listener.onServiceFailed(service, error);
            }
        }
    }

    /**
     * Adds the DIAL target again on every call; duplicates are not filtered.
     */
    public void addSearchTarget() {
        searchTargets.add(DEFAULT_DIAL_SEARCH_TARGET);
    }

    public void startScan() {
        Logger.d(LOG_TAG, "Starting scan");
        // The socket is opened once and reused; if opening fails, no task is started and the
        // socket is dropped, so a later call opens a new one.
        if (socket == null) {
            // The socket is opened before any task starts, because each task captures it when it
            // is constructed.
            socket = new SsdpSocket();

            try {
                socket.openSockets();
            } catch(Exception e) {
                Logger.e(LOG_TAG, "Failed SSDPSocket init ", e);
                socket = null;
                return;
            }
        }

        // The active flags are set here, before the tasks start, so two quick startScan calls
        // start each task once.
        if (!multicastActive && multicastEnabled) {
            multicastActive = true;
            multicastFuture = AsyncManager.runInBackground(new MulticastReceiveTask());
        }

        if (!unicastActive) {
            unicastActive = true;
            unicastFuture = AsyncManager.runInBackground(new UnicastReceiveTask());
        }

        if (!sendActive) {
            sendActive = true;
            sendFuture = AsyncManager.runInBackground(new SendSsdpTask());
        }
    }

    /**
     * Can be called while no scan runs; the null checks make it a no-op then, apart from the log
     * and the flag resets.
     */
    public void stopScan() {
        Logger.d(LOG_TAG, "Stopping scan");
        sendActive      = false;
        multicastActive = false;
        unicastActive   = false;

        if (sendFuture != null) {
            // cancel(true) interrupts the send task's sleep, which ends its loop through the
            // InterruptedException branch.
            sendFuture.cancel(true);
        }

        if (multicastFuture != null) {
            multicastFuture.cancel(true);
        }

        if (unicastFuture != null) {
            unicastFuture.cancel(true);
        }

        if (socket != null) {
            socket.close();
            // Setting the field to null tells running tasks, whose socket no longer matches, to
            // leave the flags of a later scan alone.
            socket = null;
        }
    }

    /**
     * Set semantics: adding the same listener twice registers it once.
     */
    public void addListener(ServiceDetectionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ServiceDetectionListener listener) {
        listeners.remove(listener);
    }

    public void onServiceDiscovered(@NonNull final SsdpServiceInstance serviceInstance) {
        // Responses without a description URL are dropped before any fetch, and no listener hears
        // of them.
        if (serviceInstance.xmlUrl.equalsIgnoreCase("NONE")) {
            Logger.v("SSDPPerformance", "Service URL is NONE " + serviceInstance.toString());
            return;
        }

        final long reqStartTimeStamp = System.currentTimeMillis();

        Logger.v("SSDPPerformance", "---------- REQUEST Instance dump----------");
        Logger.v("SSDPPerformance", "Timestamp = " + reqStartTimeStamp);
        Logger.v("SSDPPerformance", serviceInstance.toString());
        Logger.v("SSDPPerformance", "---------- REQUEST Instance dump----------");

        // A new fetcher and HTTP request is made for each response, so repeated responses from one
        // device each cause their own fetch and notification.
        new DialServiceFetcher().fetchServiceInfo(serviceInstance.xmlUrl, serviceInstance,
                new ICommandCallback<SsdpServiceInstance>() {
                    @Override
                    public void onSuccess(SsdpServiceInstance serviceInstance) {
                        long respTimeStamp = System.currentTimeMillis();
                        Logger.v("SSDPPerformance", "---------- SUCCESS Instance dump----------");
                        Logger.v("SSDPPerformance", "Timestamp = " + respTimeStamp);
                        Logger.v("SSDPPerformance", serviceInstance.toString());
                        Logger.v("SSDPPerformance", "----------SUCCESS Instance dump----------");
                        notifyServiceFound(serviceInstance);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        // A null error is replaced so listeners always get a non-null error, as
                        // onServiceFailed declares.
                        if (error == null) {
                            error = BelsarioError.newError("COMMAND_FAILED", "");
                        }
                        Logger.e(LOG_TAG, "GET_SERVICE_INFO cmd failed! " + error.getMessage());
                        notifyServiceFailed(serviceInstance, error);
                    }
                }
        );
    }

    /**
     * Listener to be notified of the following events
     *     1. SSDP service found, able to get info from service url
     *     2. SSDP service found but unable to get info from service url
     */
    public interface ServiceDetectionListener {
        void onServiceFound(@NonNull SsdpServiceInstance service);
        void onServiceFailed(@NonNull SsdpServiceInstance service, @NonNull BelsarioError error);
    }

    // Each task keeps the socket of the scan that started it, and clears its flag only while that
    // scan is the current one, so a task of a stopped scan leaves a new scan alone.
    class SendSsdpTask implements Runnable {
        /**
         * Captured at construction, inside startScan, so it is the socket opened for this scan
         * even after stopScan swaps the field.
         */
        private final SsdpSocket socket = SsdpScanner.this.socket;

        public void run() {
            int scanRound = 0;

            while(sendActive) {
                scanRound++;
                try {
                    Logger.d(LOG_TAG, "----------------------------------");
                    Logger.d(LOG_TAG, "SSDP Scan Round = " + scanRound);
                    Logger.d(LOG_TAG, "----------------------------------");

                    // Recorded before sending, so the receive tasks measure response times from
                    // the start of the latest round.
                    lastScanTime = System.currentTimeMillis();

                    for (String searchTarget : searchTargets) {
                        socket.sendSearch(searchTarget);
                    }

                    Thread.sleep(SCAN_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Logger.e(LOG_TAG, "SendSSDPTask sleep failed");
                    // An interrupt from stopScan, or a send error, ends the loop after the current
                    // round.
                    break;
                } catch (java.io.IOException e) {
                    Logger.e(LOG_TAG, "SendSSDPTask IOException");
                    break;
                }
            }
            // For example, if stopScan and then startScan run before this task ends, this task's
            // socket differs from the new one, so the new scan's sendActive stays true.
            if (socket == SsdpScanner.this.socket) sendActive = false;
        }
    }

    class MulticastReceiveTask implements Runnable {
        private final SsdpSocket socket = SsdpScanner.this.socket;

        public void run() {
            while(multicastActive) {
                try {
                    // A null result means nothing usable was received, and the loop simply checks
                    // its flag again.
                    SsdpServiceInstance serviceInstance = socket.receiveMulticast();
                    if (serviceInstance != null) {
                        long endTime = System.currentTimeMillis();
                        long deltaScanTime = endTime - lastScanTime;

                        Logger.v(LOG_TAG, "SSDP multicast response time=" +
                                Long.toString(deltaScanTime) + " for URL=" + serviceInstance.xmlUrl);

                        // The fetch runs asynchronously, so this loop goes back to receiving right
                        // away.
                        onServiceDiscovered(serviceInstance);
                    }
                } catch (IOException e) {
                    Logger.e(LOG_TAG, "MulticastRecvSSDPTask IOException");
                    // A receive error ends the task, and multicast receiving stops until a later
                    // startScan starts it again.
                    break;
                }
            }
            if (socket == SsdpScanner.this.socket) multicastActive = false;
        }
    }

    class UnicastReceiveTask implements Runnable {
        private final SsdpSocket socket = SsdpScanner.this.socket;

        public void run() {
            while(unicastActive) {
                try {
                    SsdpServiceInstance serviceInstance = socket.receiveUnicast();

                    if (serviceInstance != null)
                    {
                        long endTime = System.currentTimeMillis();
                        long deltaScanTime = endTime - lastScanTime;

                        Logger.v(LOG_TAG, "SSDP unicast response time=" +
                                Long.toString(deltaScanTime) + " for URL=" + serviceInstance.xmlUrl);

                        // Continue with a copy of the received instance
                        SsdpServiceInstance newServiceInstance = new SsdpServiceInstance(serviceInstance);

                        // The copy, not the received object, is what the fetch fills in and what
                        // listeners get.
                        onServiceDiscovered(newServiceInstance);
                    }
                } catch (IOException e) {
                    Logger.e(LOG_TAG, "UnicastRecvSSDPTask IOException");
                    break;
                }
            }
            // Cleared only when this task belongs to the current scan, as in the other two tasks,
            // so a restart is not undone.
            if (socket == SsdpScanner.this.socket) unicastActive = false;
        }
    }
}
