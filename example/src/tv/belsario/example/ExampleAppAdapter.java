/*
 * Receives the SDK's app-level callbacks for the example app. Sender presence is only logged, a
 * start from a phone opens PlayerActivity with the video and start position, and a custom "ping"
 * event is answered through the SDK's event manager with a "pong" event.
 */
package tv.belsario.example;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.adapter.BelsarioAppAdapter;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoInfo;

/**
 * Opens the player for a video that a phone starts, and answers a "ping" event with "pong".
 */
public class ExampleAppAdapter extends BelsarioAppAdapter {
    private static final String TAG = "ExampleApp";
    private final Context context;

    public ExampleAppAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onSendersActive() {
        Log.i(TAG, "A phone is connected");
    }

    @Override
    public void onSendersInactive() {
        Log.i(TAG, "No phone is connected");
    }

    @Override
    public void onStart(VideoInfo video, long startMs) {
        Log.i(TAG, "Start " + video.getGUID() + " (" + video.getTitle() + ") at " + startMs + " ms");
        // ExampleApplication passes the Application as this context, and starting an activity from
        // outside an activity needs FLAG_ACTIVITY_NEW_TASK. PlayerActivity reads these extra keys
        // back in its onCreate.
        context.startActivity(new Intent(context, PlayerActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(PlayerActivity.EXTRA_VIDEO, video)
                .putExtra(PlayerActivity.EXTRA_POSITION, startMs));
    }

    @Override
    public void onEvent(@NonNull CustomEvent event) {
        Log.i(TAG, "Event " + event.getEventType() + " " + event.getEventData());
        if ("ping".equals(event.getEventType())) {
            // Missing data is replaced by an empty object, so the pong always carries a JSON
            // object.
            JSONObject data = event.getEventData() != null ? event.getEventData() : new JSONObject();
            Belsario.getInstance().getEventManager().sendEventWithName("pong", data);
        }
    }
}
