package tv.belsario.screen.api.adapter;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * This class extends BasePhysicalRemoteAdapter and is nearly identical
 * to {@link PhysicalRemoteAdapter} except that it handles the stop button.
 * 
 * Stop (in addition to PhysicalRemoteAdapter's Play, Pause,
 * SkipNext, SkipPrev):
 * <pre>
 *  &#064;BelsarioIRemoteCommandHandler(
 *		supportedRemoteCommands = {
 *				RemoteCommand.STOP
 *		})
 *	public void onRemoteCommand(RemoteCommand remoteCommand) {
 *		// Send back stop broadcast 
 *		Intent intent = new Intent("PUT_NAME_OF_ACTION_HERE");
 * 		
 *		sendBroadcast(intent);
 *	}
 *  
 *  &#064;Override
 *  public void stop() {
 *  	// This is where you'd send out any other broadcasts for events
 *  	
 *  	// This is where the magic happens if you don't
 *  	// respond to the custom command.
 *  	super.stop();
 *  }
 * </pre>
 */
public class PhysicalRemoteAdapterWithStop extends BasePhysicalRemoteAdapter {
	public PhysicalRemoteAdapterWithStop() {
		super();
	}
	
	public PhysicalRemoteAdapterWithStop(VZBAdapter aNext) {
		super(aNext);
	}
	
	/*
	 * Play
	 * 
	 */
	@Override
	public void play() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Simulate a play/pause media key press
					KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
					activity.dispatchKeyEvent(keyEvent);
				}
			});
		}
		
		super.play();
	}
	
	/*
	 * Pause
	 * 
	 */
	@Override
	public void pause() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Simulate a play/pause media key press
					KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
					activity.dispatchKeyEvent(keyEvent);
				}
			});
		}
		
		super.pause();
	}
	
	/*
	 * SkipNext
	 * 
	 */
	@Override
	public void skipNext() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
					activity.dispatchKeyEvent(keyEvent);
				}
			});
		}
		
		super.skipNext();
	}
	
	/*
	 * SkipPrev
	 *
	 */
	@Override
	public void skipPrev() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
					activity.dispatchKeyEvent(keyEvent);
				}
			});
		}
		
		super.skipPrev();
	}
	
	/*
	 * Stop
	 *
	 */
	@Override
	public void stop() {
		// Reads the activity reference field directly; a null reference or a cleared activity
		// skips the key press, and the stop still goes down the chain.
		final Activity activity = mActivityRef!=null?mActivityRef.get():null;
		if (activity != null) {
			// Posted to the UI thread because dispatchKeyEvent must run there.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Simulate a full back key press (down and up)
					KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
					activity.dispatchKeyEvent(keyEvent);
					keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
					activity.dispatchKeyEvent(keyEvent);
				}
			});
		}
		
		// Only the no-argument stop is overridden; stop(int) still goes down the chain without a
		// back key press.
		super.stop();
	}
}
