package tv.belsario.screen.api.event

import tv.belsario.screen.api.messages.CustomEvent

/**
 * Receives events dispatched by event name through BelsarioEventManager.
 */
interface BelsarioEventHandler {
	/**
	 * Triggered when an SDK event has occurred
	 * @param event - The event with data
	 */
	fun onEvent(event: CustomEvent)
}
