package tv.belsario.screen.api.adapter;

/**
 * App specific ad status listener
 *
 */
public interface IAdStatusListener extends IVideoStatusListener {

	/**
	 * Fired once when a group of ads begins, before any onAdStart for that group.
	 */
	public void onAdPodStart();

	/**
	 * adId names the ad that is starting within the current pod.
	 */
	public void onAdStart(String adId);

	public void onAdFirstQuartile();

	public void onAdMidPoint();

	public void onAdThirdQuartile();

	public void onAdCompleted();

	public void onAdPodEnd();
}
