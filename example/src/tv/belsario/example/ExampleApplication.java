package tv.belsario.example;

import android.app.Application;

import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioOptions;

/**
 * A TV app that embeds the SDK: it starts it once, from onCreate.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Belsario.getInstance().enableVerboseLogging();
        BelsarioOptions options = new BelsarioOptions.Builder()
                // the sync service: here the stand-in on this machine
                .setConfigServiceProxyHost(System.getProperty("example.sync", "127.0.0.1:7850"))
                .build();
        Belsario.getInstance().initialize(this, "example-app", new ExampleAppAdapter(this), options);
    }
}
