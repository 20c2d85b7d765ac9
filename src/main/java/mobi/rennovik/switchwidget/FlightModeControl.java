/*
 * Reads and flips the system airplane-mode setting. The toggle writes the inverted value and then
 * broadcasts the change. Both methods treat a missing setting as a logged error, so a toggle then
 * does nothing and the query reports off.
 */
package mobi.rennovik.switchwidget;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class FlightModeControl {
	public static void toggleFlightMode(Context context) {
		try {
			boolean enabled = Settings.System.getInt(context.getContentResolver(),Settings.System.AIRPLANE_MODE_ON) == 1;
			Settings.System.putInt(context.getContentResolver(),Settings.System.AIRPLANE_MODE_ON, enabled ? 0 : 1);
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
	        // The extra carries the new state, the negation of what was read: reading 1 writes 0
	        // and sends false.
	        intent.putExtra("state", !enabled);
	        context.sendBroadcast(intent);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static boolean isFlightModeOn(Context context) {
		boolean flightModeOn = false;
		try {
			if (Settings.System.getInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON) == 1) {
				flightModeOn = true;
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return flightModeOn;
	}
}
