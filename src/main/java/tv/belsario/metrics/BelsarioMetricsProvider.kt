package tv.belsario.metrics

/**
 * Holds the SDK's one metrics recorder.
 */
object BelsarioMetricsProvider {
	/**
	 * One recorder per process. Java reaches it as
	 * BelsarioMetricsProvider.INSTANCE.getBelsarioMetrics().
	 */
	val belsarioMetrics = BelsarioMetrics()
}
