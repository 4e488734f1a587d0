/*
 * Holds the SDK configuration: production mode, IP-based sync channel, background init, custom
 * metrics attributes, logging level and a config service proxy host. Outside this class, instances
 * come only from Builder, whose setters write into a single options object that build returns. The
 * deprecated public setters can still change that object afterwards. Belsario's init also
 * overwrites the logging preference through the package-private setter when logging was switched
 * on.
 */
package tv.belsario.screen.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public final class BelsarioOptions {
    /**
     * Defaults to true. Builder.enableProduction, enableProduction and setIsProduction all write
     * this same field.
     */
    @Deprecated
    private boolean production = true;

    /**
     * Attach the sync channel to the IP instead of the SDK ID.
     */
    @Deprecated
    private boolean deviceIpSyncChannel = true;

    /**
     * Whether this SDK should initialize in the background.
     */
    private boolean initInBackground = false;

    /**
     * Custom attributes in JSON format to be sent along with metrics events.
     */
    @Nullable
    private JSONObject customMetricsAttributes;

    /**
     * Defaults to DISABLE, so logging stays off unless the builder or Belsario's init sets another
     * level.
     */
    @NonNull
    private LoggingPreference loggingPreference = LoggingPreference.DISABLE;

    /**
     * Null means no proxy host was given.
     */
    @Nullable
    private String configServiceProxyHost = null;

    /**
     * Private, so every instance is created by Builder.
     */
    private BelsarioOptions() {

    }

    public boolean isProduction() {
        return production;
    }

    @Deprecated
    public void enableProduction(boolean production) {
        this.production = production;
    }

    @Deprecated
    public void setIsProduction(boolean isProduction) {
        production = isProduction;
    }

    public boolean useDeviceIPSyncChannel() {
        return deviceIpSyncChannel;
    }

    @Deprecated
    public void setUseDeviceIPSyncChannel(boolean deviceIPSyncChannel) {
        this.deviceIpSyncChannel = deviceIPSyncChannel;
    }

    public boolean shouldInitInBackground() {
        return initInBackground;
    }

    @Nullable
    public JSONObject getCustomMetricsAttributes() {
        return customMetricsAttributes;
    }

    @Deprecated
    public void setCustomMetricsAttributes(@NonNull JSONObject customMetricsAttributes) {
        this.customMetricsAttributes = customMetricsAttributes;
    }

    @NonNull
    public LoggingPreference getLoggingPreference() {
        return loggingPreference;
    }

    /**
     * Package-private so that Belsario can override the preference during init.
     */
    void setLoggingPreference(@NonNull LoggingPreference loggingPreference) {
        this.loggingPreference = loggingPreference;
    }

    @Nullable
    public String getConfigServiceProxyHost() {
        return configServiceProxyHost;
    }

    /**
     * Null fields appear as the text null. The proxy host is wrapped in single quotes, so an unset
     * host prints as 'null'.
     */
    @Override
    public String toString() {
        return "BelsarioOptions{" +
                "isProduction=" + production +
                ", useDeviceIPSyncChannel=" + deviceIpSyncChannel +
                ", customMetricsAttributes=" + customMetricsAttributes +
                ", loggingPreference=" + loggingPreference +
                ", shouldInitInBackground=" + initInBackground +
                ", configServiceProxyHost='" + configServiceProxyHost + '\'' +
                '}';
    }

    public static class Builder {
        /**
         * One object serves the builder's whole life. build returns that same instance every time,
         * so a setter called after build changes options already handed out.
         */
        private BelsarioOptions options;
        public Builder() {
            options = new BelsarioOptions();
        }

        @NonNull
        public Builder enableProduction(boolean isProduction) {
            options.production = isProduction;
            return this;
        }

        @NonNull
        public Builder setUseDeviceIPSyncChannel(boolean deviceIPSyncChannel) {
            options.deviceIpSyncChannel = deviceIPSyncChannel;
            return this;
        }

        @NonNull
        public Builder setShouldInitInBackground(boolean initInBackground) {
            options.initInBackground = initInBackground;
            return this;
        }

        @NonNull
        public Builder setCustomMetricsAttributes(@NonNull JSONObject customMetricsAttributes) {
            options.customMetricsAttributes = customMetricsAttributes;
            return this;
        }

        @NonNull
        public Builder setLoggingPreference(@NonNull LoggingPreference loggingPreference) {
            options.loggingPreference = loggingPreference;
            return this;
        }

        @NonNull
        public Builder setConfigServiceProxyHost(@Nullable String proxyHost) {
            options.configServiceProxyHost = proxyHost;
            return this;
        }

        @NonNull
        public BelsarioOptions build() {
            return options;
        }
    }

    /**
     * Belsario's disableLogging, enableLogging and enableVerboseLogging pick DISABLE,
     * ENABLE_INFO_LEVEL and ENABLE_VERBOSE_LEVEL respectively.
     */
    public enum LoggingPreference {
        DISABLE,
        ENABLE_INFO_LEVEL,
        ENABLE_VERBOSE_LEVEL,
    }
}
