/*
 * Maps the music stream's system volume to and from a fixed 0..20 scale and sets the stream's mute
 * state through AudioManager.
 */
package tv.belsario.screen.controller;

import android.content.Context;
import android.media.AudioManager;

import tv.belsario.utils.Logger;

public class VolumeController {
    private static final String LOG_TAG = "tv.belsario.screen.controller.VolumeController";

    private AudioManager audioManager;
    /**
     * Caller-facing scale. For example, with a system maximum of 15, step 20 equals system volume
     * 15.
     */
    private int volumeScale = 20;
    private int minVolume = 0;

    // Maximum available system volume for the music stream
    private int maxVolume;

    // Flag to indicate mute on or off
    private boolean muted = false;

    public boolean enabled = true;

    public VolumeController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Read once at construction. getVolume divides by this value and adjustVolume multiplies
        // by it.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    // Returns the current volume on the same 0..volumeScale scale
    // that adjustVolume() works with.
    public int getVolume () {
        Logger.d(LOG_TAG,"getvolume ="+ audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) );
        // Integer division truncates. For example, system volume 7 of 15 gives 20*7/15 = 9.
        return ( volumeScale * (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) / maxVolume );
    }


    public void adjustVolume (int change) {
        // Clamps the target to 0..20. For example, 9 + 15 gives 20, and 3 - 5 gives 0.
        int claspVolume = Math.min(this.volumeScale, this.getVolume() + change);
        claspVolume = Math.max(this.minVolume, claspVolume);

        // Truncates back to system steps. For example, target 12 with a maximum of 15 gives 180/20
        // = 9, which getVolume reports as 12 again.
        int newSystemVolume =  ( claspVolume * maxVolume) / volumeScale;

        Logger.v(LOG_TAG,"Adjusted Volume: " + newSystemVolume +
                "| claspvol= "+ claspVolume +
                "| maxvol="+ maxVolume
        );

        // FLAG_SHOW_UI makes the system show its volume indicator.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  newSystemVolume, AudioManager.FLAG_SHOW_UI);

        Logger.v(LOG_TAG, "Adjusted Volume: change = " + change + " | current volume =" + getVolume());

    }

    public void setMuted (boolean mute) {
        // muted tracks only changes made through this method, and a call that repeats the current
        // state makes no AudioManager call.
        if(mute == true && muted == false) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            muted = true;
        }
        else if (mute == false && muted == true) {

            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            muted = false;
        }
    }
}
