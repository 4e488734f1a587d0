package tv.belsario.screen.controller;

import android.app.Activity;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.screen.metrics.MetricsAdapter;
import tv.belsario.utils.Logger;

/**
 * Records whether the activity was started through DIAL with an extra parameter and reports it to
 * metrics two seconds later.
 */
public class DialLaunchTracker {
	
	private static final String LOG_TAG = "VZBSDK_MetricsDispat";
	
	private boolean launchedFromBelsario = false;
	private String dialVzbParam = "NOT_FOUND";
	
	public void trackDialLaunch(Activity activity) {
		// Check for dial parameter in the intent
		boolean dialParamFound = false;
		String dialParamString = "NOT_FOUND";
		String vzbParamString = "NOT_FOUND";
		if ((null != activity) && 
			(null != activity.getIntent()) &&
			(null != activity.getIntent().getExtras())) {
			
			// The key may be present with a null value; decoding then throws, is caught, and the
			// launch still counts as from DIAL.
			dialParamFound = activity.getIntent().getExtras()
					.containsKey("com.amazon.extra.DIAL_PARAM");
			dialParamString = activity.getIntent().getStringExtra("com.amazon.extra.DIAL_PARAM");
			Logger.i(LOG_TAG, "contains dial param = " + dialParamFound + " dial param string = " + dialParamString);
			// Remove the extra from the bundle explicitly
			activity.getIntent().removeExtra("com.amazon.extra.DIAL_PARAM");
		}
		
		if (dialParamFound) {
			
			Logger.i(LOG_TAG, "Found activity with DIAL parameters = " + dialParamString);
			try {
				dialParamString = URLDecoder.decode(dialParamString, "UTF-8");

				Map<String, String> params = new HashMap<String, String>();
				// For "a=1&vzb=xyz" this gives vzb = "xyz". A flag without "=" is skipped, and a
				// value keeps any "=" after its first.
				String[] paramArray = dialParamString.split("&");

				for (int i = 0; i < paramArray.length; i++) {
					String keyValue[] = paramArray[i].split("=", 2);
					if (keyValue.length == 2) params.put(keyValue[0], keyValue[1]);
				}
				if (params.containsKey("vzb")) {
					vzbParamString = params.get("vzb");
				}
			} catch (Exception e) {
				Logger.e(LOG_TAG, "Could not decode DIAL params!");
			}
			
			// Since the launch came from belsario, we'll go ahead and try turning the tv on if needed.
			CecTvPowerHelper.turnOnTv();
			// Both calls return early unless the app came to the foreground within the last four
			// seconds.
			CecTvPowerHelper.wakeScreen(activity);
		}
		
		launchedFromBelsario = dialParamFound;
		dialVzbParam = vzbParamString;
		// Each call starts a new Timer thread, which ends after its report, and the report reads
		// the fields when it runs, so a second call within two seconds changes what the first
		// reports.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Logger.i(LOG_TAG, "Invoking trackScreenLaunched on MetricsAdapter launchedFromBelsario = " + launchedFromBelsario);
				MetricsAdapter.trackScreenLaunched(launchedFromBelsario, dialVzbParam);
				timer.cancel();
			}
		}, 2000);
	}


	
	// ----------------------------------------------------------
	// Getters / Setters
	// ----------------------------------------------------------
	
	public boolean getLaunchedFromBelsario() {
		return launchedFromBelsario;
	}
}
