package tv.belsario.metrics

import android.content.Context
import org.json.JSONObject
import tv.belsario.utils.Logger

/**
 * Records the SDK's metric events with the app's custom attributes. The metrics backend is not
 * part of this SDK build: events are written to the log.
 */
class BelsarioMetrics {

	private val customAttributes = JSONObject()

	/**
	 * Only logs: there is no backend to start.
	 */
	fun init(production: Boolean, context: Context) {
		Logger.d(TAG, "Metrics init with production = $production, context = ${context.packageName}")
	}

	/**
	 * Attributes added later replace earlier ones of the same name.
	 */
	@Synchronized
	fun addCustomAttributes(attributes: JSONObject) {
		for (key in attributes.keys()) {
			customAttributes.put(key, attributes.get(key))
		}
	}

	@Synchronized
	fun track(event: String, properties: JSONObject) {
		// A copy, so the caller's object is left alone. Custom attributes overwrite properties of
		// the same name, e.g. {"a":1} with attribute a=2 logs a=2.
		val record = JSONObject(properties.toString())
		for (key in customAttributes.keys()) {
			record.put(key, customAttributes.get(key))
		}
		Logger.i(TAG, "Metric event $event $record")
	}

	companion object {
		private const val TAG = "VZBSDK_Metrics"
	}
}
