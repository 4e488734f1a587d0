package tv.belsario.screen.signin;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;

import tv.belsario.screen.api.messages.SigninEvent;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Popover utility to display a Toast notification
 * with user information whenever a user signs in.
 */
public class SignInWelcomePopover {

    // TAG for logging
    private static final String TAG = "VZBSDK_WelcomePopover";

    /**
     * Lazily created by getInstance with no synchronization, so it is meant to be reached from a
     * single thread.
     */
    public static SignInWelcomePopover sInstance = null;

    public enum DisplayMode {
        // Displays the message only once
        SHOW_ONCE,

        // Displays the message only once per user
        SHOW_ONCE_PER_USER,

        // Displays the message every time
        SHOW_ALWAYS
    }


    // The mode with which the welcome message should be displayed.
    // Defaults to SHOW_ONCE_PER_USER
    public DisplayMode mode = DisplayMode.SHOW_ONCE_PER_USER;


    /**
     * -1 sits below any real timestamp, so before the first toast SHOW_ONCE shows as long as
     * appForegroundedTime is positive.
     */
    private long lastShownTime = -1;
    private HashMap<String, Long> lastShownTimes;

    public static SignInWelcomePopover getInstance() {
        if (sInstance == null) {
            sInstance = new SignInWelcomePopover();
        }
        return sInstance;
    }

    private SignInWelcomePopover() {
        lastShownTimes = new HashMap<String, Long>();
    }

    /**
     * To be called whenever a user signs in to show the welcome message.
     */
    public void onSignInEvent(final SigninEvent signinEvent) {
        if (signinEvent == null) {
            return;
        }

        Logger.v(TAG, "Signin event = " + signinEvent.toString());

        // First, check if we should display the welcome.
        // Build the user label

        String userLabel = signinEvent.getUserFullName();
        // The login is the fallback label when no full name is given; if both are empty, no toast
        // is shown and nothing is recorded.
        String userLogin = signinEvent.getUserLogin();
        if (TextUtils.isEmpty(userLabel)) {
            userLabel = userLogin;
        }
        if (TextUtils.isEmpty(userLabel)) {
            Logger.d(TAG, "Empty user label");
            return;
        }
        Logger.v(TAG, "User label = " + userLabel);

        // Check the presentation mode to determine if we should show the message
        if (mode == DisplayMode.SHOW_ALWAYS) {
            showToast(userLabel);
        } else if (mode == DisplayMode.SHOW_ONCE) {
            long appForegroundedTime = AppStateMonitor.getInstance().appForegroundedTime();
            // Shows again only if the app came to the foreground after the last toast; repeated
            // sign-ins within one foreground session stay quiet.
            if (appForegroundedTime > lastShownTime) {
                showToast(userLabel);
            }
        } else if (mode == DisplayMode.SHOW_ONCE_PER_USER) {

            // Keyed by the display label, not the login, so two users with the same full name
            // share one entry.
            if (lastShownTimes.containsKey(userLabel)) {
                // Might have been shown at sometime
                long appForegroundedTime = AppStateMonitor.getInstance().appForegroundedTime();
                if (appForegroundedTime > lastShownTimes.get(userLabel)) {
                    showToast(userLabel);
                }
            } else {
                // Has never been shown for this user, show!
                showToast(userLabel);
            }
        }
    }

    /**
     * Show the toast message
     */
    private void showToast(final String userName) {
        // Record the time in which this message was shown
        lastShownTime = Calendar.getInstance().getTimeInMillis();
        // The time is recorded before the UI post, so the toast counts as shown even if no
        // activity is visible when the runnable runs.
        lastShownTimes.put(userName, lastShownTime);
        // Toast needs the UI thread; the visible activity is looked up when the runnable runs, not
        // when it is posted.
        AsyncManager.runOnUI(new Runnable() {

            @Override
            public void run() {
                Activity activity = AppStateMonitor.getInstance().getVisibleActivity();
                Log.i(TAG, "showToast - visible activity = " + activity);
                if (activity == null) {
                    Logger.w(TAG, "Visible activity is null. Not showing the sign-in toast.");
                    return;
                }
                Logger.i(TAG, "Showing welcome popover for " + userName);
                Toast.makeText(activity, "Welcome " + userName, Toast.LENGTH_LONG).show();
            }
        });
    }
}
