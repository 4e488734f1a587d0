/*
 * Extends VideoStatus with an ad quartile that stays at -1 until it is set. toString prints only
 * the inherited status, duration and position, and leaves out the quartile, GUID and LUID.
 */
package tv.belsario.screen.api.messages;

/**
 * Represents the ad status, including the ad quartile.
 */
public class AdStatus extends VideoStatus {

    public int mQuartile;

    public AdStatus () {
        super();
        mQuartile = -1;
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append("[Status=");
        buff.append(mPlaybackStatus.toString());
        buff.append(" ");
        buff.append("du=");
        buff.append(mDuration);
        buff.append(" ");
        buff.append("po=");
        buff.append(mPosition);
        buff.append("]");
        return buff.toString();
    }
}
