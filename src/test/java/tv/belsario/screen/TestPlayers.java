/*
 * Supplies three fake players, one for each player API the adapter tests cover: a
 * MediaSessionCompat callback, a Media3 player and a MediaPlayerControl. Each appends a short
 * string per command to its public calls list, so a test can assert the exact order of commands
 * that reached it. The Media3 player keeps its whole state in one field that each command handler
 * replaces, and the control player reports fixed times.
 */
package tv.belsario.screen;

import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.MediaController;

import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * Small players that record the commands reaching them.
 */
public class TestPlayers {

    /** A MediaSessionCompat callback. */
    public static class SessionCallback extends MediaSessionCompat.Callback {
        public final List<String> calls = new ArrayList<>();

        @Override public void onPlay() { calls.add("play"); }
        @Override public void onPause() { calls.add("pause"); }
        @Override public void onSeekTo(long pos) { calls.add("seek " + pos); }
        @Override public void onSkipToNext() { calls.add("next"); }
        @Override public void onSkipToPrevious() { calls.add("prev"); }
        @Override public void onStop() { calls.add("stop"); }
    }

    /** A Media3 player with one item, whose ad flag a test sets. */
    public static class Media3Player extends SimpleBasePlayer {
        public final List<String> calls = new ArrayList<>();
        /**
         * SimpleBasePlayer reads this through getState(), so each handler swaps in a newly built
         * copy rather than changing it.
         */
        private State state;
        /**
         * The withAds() view reads this on each isPlayingAd call; setting it notifies no listener,
         * so a change is seen only at the next poll.
         */
        public boolean playingAd;

        public Media3Player() {
            super(Looper.getMainLooper());
            // Starts READY with every command available and playWhenReady left at its default of
            // false; the one item is 600,000,000 µs long, which is 600,000 ms.
            state = new State.Builder()
                    .setAvailableCommands(new Player.Commands.Builder().addAllCommands().build())
                    .setPlaylist(ImmutableList.of(new MediaItemData.Builder("item").setMediaItem(MediaItem.fromUri("http://tv.test/v.m3u8"))
                            .setDurationUs(600_000_000L).build()))
                    .setPlaybackState(Player.STATE_READY)
                    .build();
        }

        /** This player as a session sees it, playing an ad while the flag is set. */
        public Player withAds() {
            // Only isPlayingAd is overridden; every other call goes through to this player.
            return new ForwardingPlayer(this) {
                @Override
                public boolean isPlayingAd() {
                    return playingAd;
                }
            };
        }

        @Override
        protected State getState() {
            return state;
        }

        @Override
        protected ListenableFuture<?> handleSetPlayWhenReady(boolean playWhenReady) {
            calls.add(playWhenReady ? "play" : "pause");
            state = state.buildUpon().setPlayWhenReady(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST).build();
            // An already completed future tells SimpleBasePlayer the change is done, so the state
            // just built is the one it reports.
            return Futures.immediateVoidFuture();
        }

        @Override
        protected ListenableFuture<?> handleSeek(int mediaItemIndex, long positionMs, int seekCommand) {
            calls.add("seek " + positionMs);
            // Only the content position changes; the media item index passed in is not used.
            state = state.buildUpon().setContentPositionMs(positionMs).build();
            return Futures.immediateVoidFuture();
        }

        @Override
        protected ListenableFuture<?> handleStop() {
            calls.add("stop");
            // Stop moves the player to IDLE, which the Media3 test checks after stop(0).
            state = state.buildUpon().setPlaybackState(Player.STATE_IDLE).build();
            return Futures.immediateVoidFuture();
        }
    }

    /** A MediaPlayerControl. */
    public static class PlayerControl implements MediaController.MediaPlayerControl {
        public final List<String> calls = new ArrayList<>();
        public boolean playing;

        @Override public void start() { calls.add("play"); playing = true; }
        @Override public void pause() { calls.add("pause"); playing = false; }
        /**
         * Fixed values: 90,000 ms long and always at 30,000 ms, whatever was played or sought.
         */
        @Override public int getDuration() { return 90_000; }
        @Override public int getCurrentPosition() { return 30_000; }
        /**
         * Seeking is recorded but does not move getCurrentPosition.
         */
        @Override public void seekTo(int pos) { calls.add("seek " + pos); }
        @Override public boolean isPlaying() { return playing; }
        @Override public int getBufferPercentage() { return 0; }
        @Override public boolean canPause() { return true; }
        @Override public boolean canSeekBackward() { return true; }
        @Override public boolean canSeekForward() { return true; }
        @Override public int getAudioSessionId() { return 0; }
    }
}
