package tv.belsario.screen.controller;

import android.content.Context;
import android.os.PowerManager;

import java.lang.reflect.Method;

import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Helper class to ensure TV, if it screen saved, powers back ON through CEC command
 */

public class CecTvPowerHelper {

	// ----------------------------------------------------------
	// Constants
	// ----------------------------------------------------------
	
	private static final String TAG = "CecTvPowerHelper";

	private static final String SERVICE_MANAGER_CLASS = "android.os.ServiceManager";
	private static final String AMAZON_AUDIO_VIDEO_SERVICE = "amazon_audio_video";
	private static final String AMAZON_SETTINGS_INTERFACE = "com.amazon.device.settings.IAmazonSystemSettingsManager";
	private static final String AMAZON_HDMI_SERVICE = "AmazonHdmiService";
	private static final String AMAZON_HDMI_INTERFACE = "com.amazon.android.service.hdmi.IAmazonHdmiServiceManager";

	// Valid time window (since the app came to the foreground) within which TV power on
	// requests will be accepted. All requests past the window are IGNORED.
	private static final long FOREGROUND_WINDOW_MS = 4000;

	// ----------------------------------------------------------
	// Public APIs
	// ----------------------------------------------------------

	/**
	 * This method will make a best effort to get the TV to power ON
	 */
	final static public void turnOnTv() {

		// Sends the TurnOn CEC command to the TV. This method is AMAZON specific and
		// will not work on non-amazon devices
		long timeSinceAppForegrounded = AppStateMonitor.getInstance().timeSinceAppForegrounded();
		// A value of exactly 4000 ms is still accepted; only a larger gap is ignored, so a later
		// call never powers the TV or lights the screen.
		if (timeSinceAppForegrounded > CecTvPowerHelper.FOREGROUND_WINDOW_MS) {
			Logger.v(TAG, "IGNORING TurnOnTV command as timeSinceAppForegrounded = " + timeSinceAppForegrounded);
			return;
		}
		// The audio-video settings service is tried first; the HDMI service is used only when the
		// first path returns false, including when it throws.
		if (!sendOneTouchPlay(AMAZON_AUDIO_VIDEO_SERVICE, AMAZON_SETTINGS_INTERFACE)) {
			// Alternate Method to invoke oneTouchPlay using AmazonHdmiService
        	if (!sendOneTouchPlay(AMAZON_HDMI_SERVICE, AMAZON_HDMI_INTERFACE)) {
        		Logger.v(TAG, "Could not turn on TV using CEC");
        	}
		}
	}

	/**
	 * Returns true only once the command has been invoked on a non-null interface; any reflection
	 * or binder failure is logged and yields false.
	 */
	private static boolean sendOneTouchPlay(String service, String serviceInterface) {

		boolean succeeded = false;
        try {
            // Use reflection to access android.os.ServiceManager hidden class
            Class<?> serviceManagerClass = ClassLoader.getSystemClassLoader().loadClass(SERVICE_MANAGER_CLASS);

            Class<?> serviceInterfaceClass = ClassLoader.getSystemClassLoader().loadClass(serviceInterface);
            // A nested AIDL stub class is named with a dollar sign, so the binary name needs the
            // suffix to load.
            Class<?> serviceStubClass = ClassLoader.getSystemClassLoader().loadClass(serviceInterface + "$Stub");

            if (null != serviceManagerClass && null != serviceInterfaceClass && null != serviceStubClass) {

                Method getService = serviceManagerClass.getMethod("getService", String.class);
                Method oneTouchPlay = serviceInterfaceClass.getMethod("sendAsynchronousCECOneTouchCmd");
                Method asInterface = serviceStubClass.getMethod("asInterface", android.os.IBinder.class);

                if (null != getService && null != asInterface && null != oneTouchPlay) 
                {
                    // A missing service yields a null binder; the stub's asInterface then usually
                    // returns null, which the check below turns into false.
                    android.os.IBinder binder = (android.os.IBinder) getService.invoke(null, service);
                    Object serviceProxy = asInterface.invoke(null, binder);

                    if (null != serviceProxy) {
                    	Logger.d(TAG, "Sending One Touch Playback command to the TV");
                        oneTouchPlay.invoke(serviceProxy);
                        succeeded = true;
                    }
                }
            }
        } catch (Exception e) {	
        	Logger.d(TAG, "Exception when trying to turn on TV using CEC " + e.toString());
        }		
        return succeeded;
	}

	public static void wakeScreen(Context context) {
		long timeSinceAppForegrounded = AppStateMonitor.getInstance().timeSinceAppForegrounded();
		if (timeSinceAppForegrounded > CecTvPowerHelper.FOREGROUND_WINDOW_MS) {
			Logger.v(TAG, "IGNORING RemoveScreenSaver command as timeSinceAppForegrounded = " + timeSinceAppForegrounded);
			return;
		}
		// Same four-second gate as turnOnTv, checked before the context so a late call returns
		// without touching PowerManager.
		if (null == context || null == context.getApplicationContext()) {
			return;
		}

		PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		if (null == pm) {
			return;
		}

		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken; the lock itself is
		// only a trigger.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "tv::wakelock");

		// Released right after acquiring; the 500 ms timeout only bounds the hold if release were
		// skipped.
		wl.acquire(500);
		wl.release();
	}
}
