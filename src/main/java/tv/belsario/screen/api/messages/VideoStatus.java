/*
 * Tracks a video's playback state, GUID, LUID, duration and position, and keeps duration and
 * position in both an int field and a long field that the setters update together. Both start at
 * -1 for undefined. copy overwrites all seven fields under this object's lock, while the copy
 * constructor and the setters take no lock.
 */
package tv.belsario.screen.api.messages;

/**
 * Represents the video status. Duration or position may be
 * undefined, in which case its value is -1.
 */
public class VideoStatus {

    public PlaybackStatus   mPlaybackStatus;

    /**
     * Long counterpart of mDuration, and reading it through getDurationMs keeps values above
     * Integer.MAX_VALUE intact.
     */
    protected long  mDurationMs;

    protected long  mPositionMs;

    public int  mDuration;

    public int  mPosition;

    public String mGUID;

    public String mLUID;


    public VideoStatus() {
        mPlaybackStatus = PlaybackStatus.UNKNOWN;
        mDurationMs = -1;
        mPositionMs = -1;
        mDuration = -1;
        mPosition = -1;
        mGUID = "";
        mLUID = "";
    }

    public VideoStatus(VideoStatus other) {
        mPlaybackStatus = other.mPlaybackStatus;
        mDurationMs = other.mDurationMs;
        mPositionMs = other.mPositionMs;
        mDuration = other.mDuration;
        mPosition = other.mPosition;
        mGUID = other.mGUID;
        mLUID = other.mLUID;
    }

    public void copy(VideoStatus other) {
        // Locking on this lets readers synchronized on the same object see all fields change
        // together, although the source object is read without its own lock.
        synchronized (this) {
            this.mPlaybackStatus = other.mPlaybackStatus;
            this.mDurationMs = other.mDurationMs;
            this.mPositionMs = other.mPositionMs;
            this.mDuration = other.mDuration;
            this.mPosition = other.mPosition;
            this.mGUID = other.mGUID;
            this.mLUID = other.mLUID;
        }
    }

    public int getDuration(){
        return mDuration;
    }

    public int getPosition(){
        return mPosition;
    }

    public void setDuration(int duration){
        // The int widens into the long field exactly, so both getters agree; for example, 5000
        // gives 5000 and 5000L.
        mDuration = duration;
        mDurationMs = duration;
    }

    public void setPosition(int position){
        mPosition = position;
        mPositionMs = position;
    }

    public long getDurationMs() {
        return mDurationMs;
    }

    public long getPositionMs() {
        return mPositionMs;
    }

    public void setDurationMs(long msDuration) {
        mDurationMs = msDuration;
        // The cast keeps only the low 32 bits, so for a duration past Integer.MAX_VALUE ms the int
        // and long getters differ; for example, 2147483648L becomes -2147483648 in mDuration.
        mDuration = (int)msDuration;
    }

    public void setPositionMs(long msPosition) {
        mPositionMs = msPosition;
        mPosition = (int)msPosition;
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append("VideoStatus [");
        buff.append(" ");

        buff.append("GUID=");
        buff.append(mGUID);
        buff.append(" ");

        buff.append("LUID=");
        buff.append(mLUID);
        buff.append(" ");

        buff.append("Status=");
        buff.append(mPlaybackStatus.toString());
        buff.append(" ");
        buff.append("du=");
        // Prints the int fields, so a value narrowed by setDurationMs or setPositionMs appears
        // here in its truncated form.
        buff.append(mDuration);
        buff.append(" ");
        buff.append("po=");
        buff.append(mPosition);
        buff.append("]");
        return buff.toString();
    }
}
