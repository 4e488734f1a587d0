package tv.belsario.screen.api.event

import android.util.Log
import androidx.annotation.VisibleForTesting
import org.json.JSONObject
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.adapter.IAppAdapter
import tv.belsario.screen.api.messages.CustomEvent
import tv.belsario.screen.controller.ScreenController
import tv.belsario.utils.Async.AsyncManager
import tv.belsario.utils.Logger

/**
 * BelsarioEventManager handles event registration.
 */
class BelsarioEventManager {

	private var appAdapter: IAppAdapter? = null

	/**
	 * Maps each event name to its own handler set, so one handler added twice under one name is
	 * kept once.
	 */
	private val eventHandlers = HashMap<String, MutableSet<BelsarioEventHandler>>()

	/**
	 * Sets the app adapter that listens for incoming events
	 */
	fun setAppAdapter(appAdapter: IAppAdapter) {
		Logger.d(TAG, "Set app adapter invoked with app adapter = $appAdapter")
		this.appAdapter = appAdapter
	}

	/**
	 * Registers a handler for the given a eventName
	 * @param eventName - Filters events to a given event name.
	 * @param eventHandler - The event handler for the event to be propagated to
	 */
	fun registerForEvent(eventName: String, eventHandler: BelsarioEventHandler) {
		Logger.d(TAG, "Register event handler = $eventHandler for event = $eventName")
		// Creates the set on the first registration for that name.
		val handlerSet = eventHandlers[eventName] ?: HashSet()
		handlerSet.add(eventHandler)
		eventHandlers[eventName] = handlerSet
	}

	/**
	 * Will unregister a handler that no longer wants to be notified
	 * @param eventName - The event name that filter events to
	 * @param eventHandler - The event handler for the event to be propagated to
	 */
	fun unregisterForEvent(eventName: String, eventHandler: BelsarioEventHandler) {
		Logger.d(TAG, "Unregister event handler = $eventHandler for event = $eventName")
		if (eventHandlers.containsKey(eventName)) {
			eventHandlers[eventName]?.remove(eventHandler)
			// An emptied set leaves the map, so that name goes to the app adapter again.
			if (eventHandlers[eventName]?.isEmpty() == true) eventHandlers.remove(eventName)
		}
	}

	/**
	 * Send event to Belsario SDK and to the receiver.
	 * @param name - Name of the event.
	 * @param data - the JSON data
	 */
	fun sendEventWithName(name: String, data: JSONObject) {
		Logger.i(TAG, "Send event = $name with data = $data, screenController = " + ScreenController.getInstance())

		// Events sent before the controller is ready are dropped, not queued.
		if (!ScreenController.getInstance().isReady()) {
			Log.w(TAG, "Ignoring sendEventWithName API call as the SDK not ready yet or it's disabled")
			return
		}

		ScreenController.getInstance().sendEvent(name, data)
	}

	fun dispatchEvent(event: CustomEvent) {
		Logger.d(TAG, "onEvent invoked with event = $event")
		// Registered handlers run on the calling thread and take the event exclusively, so the app
		// adapter and base adapter never see it.
		eventHandlers[event.eventType]?.let { eventHandlers ->
			// A copy, so a handler may unregister itself while the event is handed on.
			for (eventHandler in eventHandlers.toList()) {
				Logger.d(TAG, "onEvent - propagating onEvent to handler = $eventHandler")
				eventHandler.onEvent(event)
			}
		} ?: run {
			Logger.d(TAG, "onEvent - propagating onEvent to app adapter = $appAdapter")
			// The fallback runs on the UI thread, reaching the app adapter if one is set and
			// always the base adapter.
			AsyncManager.runOnUI {
				appAdapter?.onEvent(event)
				Belsario.getInstance().getBaseAdapter().onEvent(event)
			}
		}
	}

	@VisibleForTesting
	fun getEventHandlers(): Map<String, MutableSet<BelsarioEventHandler>> {
		return eventHandlers
	}

	@VisibleForTesting
	fun getAppAdapter(): IAppAdapter? {
		return appAdapter
	}

	companion object {
		private const val TAG = "VZBSDK_EventManager"
	}
}
