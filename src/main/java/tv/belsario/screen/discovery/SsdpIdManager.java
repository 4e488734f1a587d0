package tv.belsario.screen.discovery;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.screen.controller.ScreenController;
import tv.belsario.utils.Logger;
import tv.belsario.utils.NetworkUtils;
import tv.belsario.utils.BelsarioError;

/**
 * Device id manager to uniquely identify a TV
 */
public class SsdpIdManager {
    private static final String LOG_TAG = "SSDPIDManager";
    private static final String PREFS_NAME = "belsario_ssdp_id_manager";
    private static final String KEY_DEVICE_ID = "belsario_device_id";

    @NonNull
    private Application application;

    private static volatile SsdpIdManager instance;

    public static SsdpIdManager getInstance() {
        if (instance == null) {
            synchronized (SsdpIdManager.class) {
                if (instance == null) {
                    instance = new SsdpIdManager();
                }
            }
        }
        return instance;
    }

    private volatile String deviceId;
    private SsdpServiceInstance device;
    private SsdpScanner scanner;

    // Listeners
    private CopyOnWriteArraySet<DeviceAvailableListener> listeners;
    private SsdpScanner.ServiceDetectionListener serviceListener = new SsdpScanner.ServiceDetectionListener() {
        @Override
        public void onServiceFound(@NonNull SsdpServiceInstance serviceInstance) {
            Logger.d(LOG_TAG, "Service detected: " + serviceInstance.internalIp);
            final String ip = new NetworkUtils().getIPV4Address();
            // Only the service whose IP equals this device's IPv4 address identifies this TV;
            // answers from other devices are ignored.
            if (ip != null && ip.equals(serviceInstance.internalIp)) {
                // This device's own service, so its id is found
                deviceId = serviceInstance.getUuid();
                device = serviceInstance;
                Logger.d(LOG_TAG, String.format(Locale.US,
                        "This device's service found!\n\tIP = %s\n\tID = %s\n\tDiscovered in: %dms",
                        serviceInstance.internalIp, deviceId, elapsedMillis()));

                // Store for use the next time
                storeDeviceId(deviceId);

                // Stop listening for further messages
                scanner.stopScan();
                scanner.removeListener(this);
                notifyDeviceAvailable(serviceInstance);
            }
        }

        @Override
        public void onServiceFailed(@NonNull SsdpServiceInstance serviceInstance, @NonNull BelsarioError error) {
            Logger.d(LOG_TAG, "Service detection failed for " + serviceInstance.internalIp);
            final String ip = new NetworkUtils().getIPV4Address();
            // If SSDP fails for this device, continue with what we have
            if (ip != null && ip.equals(serviceInstance.internalIp)) {
                device = serviceInstance;
                // Get a friendly name
                device.friendlyName = resolveFriendlyName();
                Logger.d(LOG_TAG, String.format(Locale.US,
                        "Device instance created as service detection failed!\n\tIP = %s\n\tFriendly Name = %s\n\tDiscovered in: %dms",
                        serviceInstance.internalIp, device.friendlyName, elapsedMillis()));
                // SSDP failed. Stop listening for future results
                scanner.stopScan();
                scanner.removeListener(this);
                notifyDeviceAvailable(serviceInstance);
            }
        }
    };
    private long startTime;

    /**
     * Reads from the the shared preferences, to access the stored device id
     *
     * @return the stored device id, returns null if nothing is found
     */
    private String readStoredDeviceId() {
        SharedPreferences preferences = ScreenController
                .getInstance()
                .context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getString(KEY_DEVICE_ID, null);
    }

    /**
     * Persists the given device id in shared preferences
     * @param deviceId to be stored
     */
    private void storeDeviceId(String deviceId) {
        SharedPreferences preferences = ScreenController
                .getInstance()
                .context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit()
                .putString(KEY_DEVICE_ID, deviceId)
                .commit();
    }

    @NonNull
    private String resolveFriendlyName() {
        if (application == null) {
            return SsdpServiceInstance.UNKNOWN_VALUE;
        }
        // Tries the Bluetooth adapter name, then the device name setting; any other exception or
        // an empty result gives "UNKNOWN".
        try {
            // Try the Bluetooth adapter name first
            try {
                int permission = ContextCompat.checkSelfPermission(application, Manifest.permission.BLUETOOTH);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    final String friendlyName = BluetoothAdapter.getDefaultAdapter().getName();
                    Logger.d(LOG_TAG, "Friendly name from Bluetooth = " + friendlyName);
                    if (!TextUtils.isEmpty(friendlyName)) {
                        return friendlyName;
                    }
                }
            } catch (Exception e) {
                // No Bluetooth adapter, or its name can't be read: the device name setting is next
                Logger.e(LOG_TAG, "Exception while trying to find the Bluetooth name", e);
            }
            // Fall back to the device name setting, available as of API 17
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return SsdpServiceInstance.UNKNOWN_VALUE;
            }
            final String friendlyName = Settings.Global.getString(
                    application.getContentResolver(),
                    Settings.Global.DEVICE_NAME);
            Logger.i(LOG_TAG, "Friendly name from Settings = " + friendlyName);
            if (!TextUtils.isEmpty(friendlyName)) {
                return friendlyName;
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception while trying to find friendly name", e);
        }
        return SsdpServiceInstance.UNKNOWN_VALUE;
    }

    /**
     * Return the time elapsed since the init
     * @return difference in milliseconds
     */
    private long elapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Starts the process of identifying this device
     */
    public void init(@NonNull Application application) {
        // Listeners are created here, so notifyWhenAvailable must not be called before init.
        this.application = application;
        this.listeners = new CopyOnWriteArraySet<>();
        this.startTime = System.currentTimeMillis();

        // The stored id is available at once; a fresh scan result replaces it later.
        deviceId = readStoredDeviceId();
        Logger.d(LOG_TAG, String.format("Reading initial device id from storage: %s in %dms",
                deviceId, elapsedMillis()));

        scanner = new SsdpScanner();
        scanner.addListener(serviceListener);
        scanner.addSearchTarget();
        scanner.startScan();
    }

    /**
     * Notifies a listener when this TV's device instance is available. Since it is found by an
     * asynchronous process, it may not be available right away and a caller will have to wait.
     * Call this method to be notified when the device becomes available.
     *
     * @param listener to be notified when the device is available
     */
    public synchronized void notifyWhenAvailable(DeviceAvailableListener listener) {
        // If the device is known the listener is called at once; otherwise it waits for the scan
        // to finish.
        if (device != null) {
            Logger.d(LOG_TAG, "Device available! " + device);
            if (listener != null) {
                listener.onDeviceAvailable(device);
            }
        } else {
            Logger.d(LOG_TAG, "DeviceId not available, waiting for update...");
            listeners.add(listener);
        }
    }

    private synchronized void notifyDeviceAvailable(SsdpServiceInstance serviceInstance) {
        if (listeners != null) {
            for (DeviceAvailableListener listener : listeners) {
                if (listener != null) {
                    listener.onDeviceAvailable(serviceInstance);
                }
            }
            // Make sure there are no leaks
            listeners.clear();
        }
    }

    public interface DeviceAvailableListener {
        void onDeviceAvailable(SsdpServiceInstance device);
    }
}
