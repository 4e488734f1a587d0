package tv.belsario.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

import tv.belsario.screen.controller.ScreenController;

public class NetworkUtils {

    /**
     * This device's IPv4 address on its Wi-Fi connection, "0.0.0.0" when there is none.
     */
    public String getIPV4Address() {
        Context context = ScreenController.getInstance().context;
        int ip = 0;
        if (context != null) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
            if (info != null) {
                ip = info.getIpAddress();
            }
        }
        // WifiInfo keeps the address with its first byte lowest.
        return String.format(Locale.US, "%d.%d.%d.%d",
                ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }
}
