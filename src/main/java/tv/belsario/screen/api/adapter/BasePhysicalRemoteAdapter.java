package tv.belsario.screen.api.adapter;

/**
 * This class extends BelsarioPlayerAdapter and should be used for any @BelsarioPhysicalRemoteFactory declarations.
 * This interface should be used if you wish to handle the core transport controls yourself and just
 * need a fallback transport control implementation from Belsario.
 * 
 * Ex: We recommend accepting all of the core videoStatus functions and calling the superclass in the fallback case.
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
 */
public class BasePhysicalRemoteAdapter extends BelsarioPlayerAdapter {
	/**
	 * Keeps the inherited chain empty, so every command goes to the BelsarioPlayerAdapter behaviour
	 * alone.
	 */
	public BasePhysicalRemoteAdapter() {
		super();
		
	}
	
	/**
	 * Commands this adapter does not handle are passed down to aNext, as VZBAdapter does.
	 */
	public BasePhysicalRemoteAdapter(VZBAdapter aNext) {
		super(aNext);
	}
	
}
