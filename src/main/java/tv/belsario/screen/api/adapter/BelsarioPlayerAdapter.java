/*
 * Extends VZBAdapter with a weakly held Activity, so the adapter can reach the current screen
 * without keeping it alive. setActivity clears any earlier reference first, and getActivity
 * returns null once none is set, it was cleared, or it was collected.
 */
package tv.belsario.screen.api.adapter;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class BelsarioPlayerAdapter extends VZBAdapter {

    public WeakReference<Activity> mActivityRef;

    public BelsarioPlayerAdapter() {
    }

    public BelsarioPlayerAdapter(VZBAdapter vzbAdapter) {
        super(vzbAdapter);
    }

    public void setActivity(Activity activity) {
        removeActivity();
        mActivityRef = new WeakReference<>(activity);
    }

    public void removeActivity() {
        if (mActivityRef != null) {
            mActivityRef.clear();
        }
    }

    public Activity getActivity() {
        return mActivityRef != null ? mActivityRef.get() : null;
    }
}
