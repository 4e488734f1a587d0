package tv.belsario.screen.metrics

class ScreenMetricsConstants {

    companion object {
        /**
         * Compile-time constant, so Java callers see it as a static field on
         * ScreenMetricsConstants.
         */
        const val OS_VERSION_KEY = "SCREEN_NATIVE_OS_VERSION"
    }
}
