/*
 * Simulates playback without decoding anything. The position is kept as a base value plus the
 * elapsed-realtime moment it was set, and every change goes through update, which publishes the
 * new state on a MediaSessionCompat. Commands arriving on the session callback change the state
 * and position, and stop also finishes the activity. The SDK drives the session through a
 * MediaControllerPlayerAdapter built on the session's own controller: it is registered at the end
 * of onCreate and reset in onDestroy.
 */
package tv.belsario.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.TextView;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.adapter.MediaControllerPlayerAdapter;
import tv.belsario.screen.api.messages.VideoInfo;

/**
 * Plays a video with a pretend player behind a MediaSessionCompat, and hands the SDK an adapter on
 * that session so that phones control it.
 */
public class PlayerActivity extends Activity {
    static final String EXTRA_VIDEO = "video";
    static final String EXTRA_POSITION = "position";
    private static final String TAG = "ExamplePlayer";
    /**
     * Every video is treated as ten minutes long, and position() never reports past this.
     */
    private static final long DURATION_MS = 600_000;

    private MediaSessionCompat session;
    private VideoInfo video;
    private TextView text;
    private int state = PlaybackStateCompat.STATE_NONE;
    private long positionMs;
    private long positionTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity must be started with EXTRA_VIDEO, as ExampleAppAdapter does, because the
        // video is dereferenced for the metadata below.
        video = getIntent().getParcelableExtra(EXTRA_VIDEO);
        text = new TextView(this);
        setContentView(text);

        session = new MediaSessionCompat(this, TAG);
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                Log.i(TAG, "play at " + position() + " ms");
                update(PlaybackStateCompat.STATE_PLAYING, position());
            }

            @Override
            public void onPause() {
                Log.i(TAG, "pause at " + position() + " ms");
                update(PlaybackStateCompat.STATE_PAUSED, position());
            }

            @Override
            public void onSeekTo(long pos) {
                Log.i(TAG, "seek to " + pos + " ms");
                // A seek keeps the current state, so a paused video stays paused at the new
                // position.
                update(state, pos);
            }

            @Override
            public void onStop() {
                Log.i(TAG, "stop at " + position() + " ms");
                update(PlaybackStateCompat.STATE_STOPPED, position());
                finish();
            }
        });
        session.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, video.getGUID())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, video.getTitle())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, DURATION_MS)
                .build());
        session.setActive(true);
        // Playback begins at once from the requested position, which defaults to 0 when the extra
        // is absent.
        update(PlaybackStateCompat.STATE_PLAYING, getIntent().getLongExtra(EXTRA_POSITION, 0));

        MediaControllerPlayerAdapter adapter = new MediaControllerPlayerAdapter();
        adapter.setMediaController(session.getController());
        // By this point the session already has metadata and a playing state, so the adapter's
        // controller sees them from the start.
        Belsario.getInstance().setPlayerAdapter(video, adapter);
    }

    @Override
    protected void onDestroy() {
        // The adapter is dropped from the SDK before its session is released.
        Belsario.getInstance().resetPlayerAdapter();
        session.release();
        super.onDestroy();
    }

    private long position() {
        // While playing, the time since the last update is added to the stored position: playing
        // from 5000 ms, the call gives 8000 ms 3000 ms later. Other states return the stored
        // position, and the result is capped at DURATION_MS.
        long played = state == PlaybackStateCompat.STATE_PLAYING ? SystemClock.elapsedRealtime() - positionTime : 0;
        return Math.min(DURATION_MS, positionMs + played);
    }

    private void update(int newState, long newPositionMs) {
        state = newState;
        positionMs = newPositionMs;
        // The same clock as position() is used here, and this time also goes into the playback
        // state, so a controller can extrapolate the position at speed 1 while playing.
        positionTime = SystemClock.elapsedRealtime();
        Bundle extras = new Bundle();
        extras.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, DURATION_MS);
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_STOP)
                .setState(state, positionMs, state == PlaybackStateCompat.STATE_PLAYING ? 1f : 0f, positionTime)
                .setExtras(extras)
                .build());
        text.setText(video.getTitle() + (state == PlaybackStateCompat.STATE_PLAYING ? " playing" : " paused") + " at " + positionMs + " ms");
    }
}
