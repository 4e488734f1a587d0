package tv.belsario.screen.api.adapter;

/**
 * App specific volume status listener
 *
 */
public interface IVolumeStatusListener {
	/**
	 * called whenever volume is changed on the receiver
	 * @param volume - new volume set
	 */
	void onVolumeChanged(float volume);
}
