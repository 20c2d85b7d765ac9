/*
 * Reads and flips the mobile data setting through the TelephonyManager system service. Both
 * methods fetch the service again from the given context each time and keep no state between
 * calls.
 */
package mobi.rennovik.switchwidget;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DataControl {
	/**
	 * Turns mobile data to the other state.
	 */
	public static void switchDataNetwork(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Reads the current state and writes its negation, so two calls in a row leave data as it
		// began.
		telephonyManager.setDataEnabled(!telephonyManager.isDataEnabled());
	}

	public static boolean isDataEnabled(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.isDataEnabled();
	}
}
