/*
 * Static helpers that read and change the Wi-Fi radio through the WifiManager looked up from the
 * given context. When no manager is available, each one logs and returns without acting, and
 * getWifiState returns false.
 */
package mobi.rennovik.switchwidget;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiController  {
    private static final String TAG = "WifiController";
    public static void disableWifi(Context context) {
        final WifiManager wifiManager =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            Log.d(TAG, "couldn't get wifi manager");
            return;
        }
        // isWifiEnabled is true only for the fully enabled state, so a radio still enabling is
        // left alone.
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
    }
    /**
     * Each transitional state counts toward its target state: ENABLING reads as on and DISABLING
     * as off. Any other value, such as WIFI_STATE_UNKNOWN, matches no case and leaves the result
     * false.
     */
    public static boolean getWifiState(Context context){
    	boolean isEnabled=false;
    	final WifiManager wifiManager =
    		(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    if (wifiManager == null) {
        Log.d(TAG, "couldn't get wifi manager");
        return isEnabled;
    }
    final int state = wifiManager.getWifiState();
    switch (state) {
        case WifiManager.WIFI_STATE_DISABLED:
        case WifiManager.WIFI_STATE_DISABLING:
        	isEnabled=false;
            break;
        case WifiManager.WIFI_STATE_ENABLED:
        case WifiManager.WIFI_STATE_ENABLING:
        	isEnabled=true;
            break;
    }
    return isEnabled;
    }
    public static void enableWifi(Context context) {
        final WifiManager wifiManager =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            Log.d(TAG, "couldn't get wifi manager");
            return;
        }
        // Requested whatever the current state is.
        wifiManager.setWifiEnabled(true);
    }
    public static void switchWifi(Context context){
    	final WifiManager wifiManager =
    		(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    if (wifiManager == null) {
        Log.d(TAG, "couldn't get wifi manager");
        return;
    }
    final int state = wifiManager.getWifiState();
    // Enabled or enabling turns Wi-Fi off; every other state, including disabling and unknown,
    // turns it on, so a toggle during shutdown reverses it.
    switch (state) {
        case WifiManager.WIFI_STATE_ENABLED:
            case WifiManager.WIFI_STATE_ENABLING:
            	wifiManager.setWifiEnabled(false);
            break;
        default:
        	wifiManager.setWifiEnabled(true);
        	break;
    }
  }
}
