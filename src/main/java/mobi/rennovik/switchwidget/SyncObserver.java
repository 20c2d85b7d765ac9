/*
 * Turns sync settings changes into UI work: after such a change it reads the master auto-sync flag
 * and posts either the on or the off runnable to the activity's UI thread.
 */
package mobi.rennovik.switchwidget;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;

public class SyncObserver implements SyncStatusObserver {
	private static final String TAG = "SyncObserver";
	private Runnable on=null;
	private Runnable off=null;
	private Context context=null;
	/**
	 * Takes off before on. The context must be a SwitchWidgetActivity, or the cast fails.
	 */
	public SyncObserver(Context context,Runnable off, Runnable on) {
		this.off = off;
		this.on = on;
		this.context=context;
	}

	@Override
	public void onStatusChanged(int which) {
		// only sync settings changes update the UI
		if (which == ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS) {
			if (ContentResolver.getMasterSyncAutomatically()) {
				((SwitchWidgetActivity) context).runOnUiThread(on);
			} else {
				((SwitchWidgetActivity) context).runOnUiThread(off);
			}
		}

	}
}
