package tv.belsario.screen.api.adapter;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * This class extends BasePhysicalRemoteAdapter and implements all of the core transport controls for Belsario.
 * This interface should be used if you want Belsario to handle all of the transport controls to work.
 * 
 * Ex: We recommend accepting all of the core videoStatus functions and calling the superclass in the fallback case.
 * 
 * Play:
 * <pre>
 * 
 *  &#064;BelsarioIRemoteCommandHandler(
 *		supportedRemoteCommands = {
 *				RemoteCommand.PLAY
 *		})
 *	public void onRemoteCommand(RemoteCommand remoteCommand) {
 *		// Send back play broadcast 
 *		Intent intent = new Intent("PUT_NAME_OF_ACTION_HERE");
 *		...
 *		sendBroadcast(intent);
 *	}
 *  
 *  &#064;Override
 *  public void play() {
 *  	// Here you can send any broadcasts associated with 
 *  	// any events.
 *  	
 *  	// This is where the magic happens if you don't
 *  	// respond to the custom command--where the phone
 *  	// acts as the remote control.
 *  	super.play();
 *  }
 * </pre>
 * 
 * Pause:
 * <pre>
 *  &#064;BelsarioIRemoteCommandHandler(
 *		supportedRemoteCommands = {
 *				RemoteCommand.PAUSE
 *		})
 *	public void onRemoteCommand(RemoteCommand remoteCommand) {
 *		// Send back play broadcast 
 *		Intent intent = new Intent("PUT_NAME_OF_ACTION_HERE");
 * 		...
 *		sendBroadcast(intent);
 *	}
 *  
 *  public void pause() {
 *  	// Here you can send any broadcasts associated with 
 *  	// any events.
 *  	
 *  	// This is where the magic happens if you don't
 *  	// respond to the custom command--where the phone
 *  	// acts as the remote control.
 *  	super.pause();
 *  }
 * </pre>
 * 
 * PlayPause:
 * <pre>
 * 
 *  &#064;BelsarioIRemoteCommandHandler(
 *		supportedRemoteCommands = {
 *				RemoteCommand.PLAY_PAUSE
 *		})
 *	public void onRemoteCommand(RemoteCommand remoteCommand) {
 *		// Send back play broadcast 
 *		Intent intent = new Intent("PUT_NAME_OF_ACTION_HERE");
 * 		
 *		sendBroadcast(intent);
 *	}
 *  
 *  &#064;Override
 *  public void play() {
 *  	// Here you can send any broadcasts associated with 
 *  	// any events.
 *  	
 *  	// This is where the magic happens if you don't
 *  	// respond to the custom command--where the phone
 *  	// acts as the remote control.
 *  	super.play();
 *  }
 *  
 *  &#064;Override
 *  public void pause() {
 *  	// This is where you'd send out any other broadcasts for events
 *  	
 *  	// This is where the magic happens if you don't
 *  	// respond to the custom command. Note that the fact that both
 *  	// play and pause are calling "super"--that's what makes this play_pause 
 *  	super.pause();
 *  }
 * </pre>
 * 
 * SkipNext:
 * <pre>
 *  &#064;BelsarioIRemoteCommandHandler(
 *		supportedRemoteCommands = {
 *				RemoteCommand.SKIP_NEXT
 *		})
 *	public void onRemoteCommand(RemoteCommand remoteCommand) {
 *		// Send back play broadcast 
 *		Intent intent = new Intent("PUT_NAME_OF_ACTION_HERE");
 * 		
 *		sendBroadcast(intent);
 *	}
 *  
 *  &#064;Override
 *  public void skipNext() {
 *  	// This is where you'd send out any other broadcasts for events
 *  	
 *  	// This is where the magic happens if you don't
 *  	// respond to the custom command.
 *  	super.skipNext();
 *  }
 * </pre>
 * 
 * SkipPrev:
 * <pre>
 *  &#064;BelsarioIRemoteCommandHandler(
 *		supportedRemoteCommands = {
 *				RemoteCommand.SKIP_PREV
 *		})
 *	public void onRemoteCommand(RemoteCommand remoteCommand) {
 *		// Send back play broadcast 
 *		Intent intent = new Intent("PUT_NAME_OF_ACTION_HERE");
 * 		
 *		sendBroadcast(intent);
 *	}
 *  
 *  &#064;Override
 *  public void skipPrev() {
 *  	// This is where you'd send out any other broadcasts for events
 *  	
 *  	// This is where the magic happens if you don't
 *  	// respond to the custom command.
 *  	super.skipPrev();
 *  }
 * </pre>
 */
public class PhysicalRemoteAdapter extends BasePhysicalRemoteAdapter {
	public PhysicalRemoteAdapter() {
		super();
	}
	
	public PhysicalRemoteAdapter(VZBAdapter aNext) {
		super(aNext);
	}
	
	/*
	 * Play
	 * 
	 */
	@Override
	public void play() {
		// getActivity may return null once the activity is gone; then only the superclass call
		// runs.
		Activity activity = getActivity();
		if (activity != null) {
			// Key events must be dispatched on the UI thread, and this method may be called from
			// another thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Simulate a play/pause media key press
					KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
					// Only ACTION_DOWN is sent; handlers that react to key up will not see this
					// press.
					activity.dispatchKeyEvent(keyEvent);
				}
			});
		}
		
		// Runs right away, before the posted key event, so the superclass fallback and the key
		// press may both act on the player.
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
					// A single down event for the next-track media key.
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
					// A single down event for the previous-track media key.
					KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
					activity.dispatchKeyEvent(keyEvent);
				}
			});
		}
		
		super.skipPrev();
	}
}
