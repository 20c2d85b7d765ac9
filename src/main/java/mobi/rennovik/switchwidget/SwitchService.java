/*
 * Background service that carries out widget button taps and keeps both widget sizes current. Taps
 * arrive as start intents whose action picks one toggle. System broadcasts for Bluetooth and Wi-Fi
 * state, and a telephony listener for data-connection state, all lead to a single refresh that
 * redraws both providers. Listeners are attached in onCreate and detached in onDestroy, so they
 * live as long as the service does.
 */
package mobi.rennovik.switchwidget;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import mobi.rennovik.widget.framework.MyAppWidgetManager;

public class SwitchService extends Service {

	private static final String TAG = "SwitchService";

	/**
	 * Custom actions sent by the widget's pending intents; each one selects a single branch in
	 * onStartCommand.
	 */
	public static final String WIFI_ACTION = "mobi.rennovik.switchwidget.wifi";
	public static final String DATA_ACTION = "mobi.rennovik.switchwidget.data";
	public static final String GPS_ACTION = "mobi.rennovik.switchwidget.gps";
	public static final String BLUETOOTH_ACTION = "mobi.rennovik.switchwidget.bluetooth";
	public static final String AIR_ACTION = "mobi.rennovik.switchwidget.air";

	private MyAppWidgetManager mMyAppWidgetManager;

	private PhoneStateListener mPhoneStateListener;

	/**
	 * Shared provider instances, used only to call onUpdate directly rather than through a
	 * broadcast.
	 */
	private SwitchWidgetProvider mAppWidget = SwitchWidgetProvider
			.getInstance();

	private SwitchWidgetProvider5x1 mAppWidget5x1 = SwitchWidgetProvider5x1
			.getInstance();

	final private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				// Every listed Bluetooth state, including the transitional ones, triggers a
				// refresh so the icon can follow progress; any other value, including the -1
				// default, is ignored.
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					updateWidget();
					break;
				case BluetoothAdapter.STATE_ON:
					updateWidget();
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
				case BluetoothAdapter.STATE_TURNING_ON:
					updateWidget();
					break;
				}
			}
			else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				updateWidget();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A restarted service may receive a null intent, and the provider's plain start intent has
		// no action, so both cases return early without toggling anything.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		String action = intent.getAction();

		if (action == null)
			return super.onStartCommand(intent, flags, startId);

		if (action.equals(WIFI_ACTION)) {
			Log.d(TAG, "switch wifi");
			WifiController.switchWifi(this);
		} else if (action.equals(DATA_ACTION)) {
			DataControl.switchDataNetwork(this);
		} else if (action.equals(GPS_ACTION)) {
			QuickToggles.GPS.onClick(this);
		} else if (action.equals(BLUETOOTH_ACTION)) {
			QuickToggles.BLUETOOTH.onClick(this);
		} else if (action.equals(AIR_ACTION)) {
			FlightModeControl.toggleFlightMode(this);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void setupListeners() {
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onDataConnectionStateChanged(int state) {
				super.onDataConnectionStateChanged(state);
				switch (state) {
				case TelephonyManager.DATA_DISCONNECTED:
				case TelephonyManager.DATA_CONNECTING:
				case TelephonyManager.DATA_CONNECTED:
					updateWidget();
					break;
				}

			}
		};
		// Only data-connection state is observed; the same listener object is needed again in
		// onDestroy to stop listening.
		mTelephonyMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

	}

	/**
	 * Passing null ids makes each provider push its views to all of its instances by component
	 * name instead of to specific widget ids.
	 */
	private void updateWidget() {

		Log.d(TAG, "updateWidget");
		// Update the button widget view.
		mAppWidget.onUpdate(this, null, null);
		mAppWidget5x1.onUpdate(this, null, null);

	}

	@Override
	public void onCreate() {
		super.onCreate();
		setupListeners();

		IntentFilter mIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

		registerReceiver(mReceiver, mIntentFilter);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Undoes both registrations made in onCreate.
		unregisterReceiver(mReceiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_NONE);

		if (mMyAppWidgetManager != null) {
			mMyAppWidgetManager.unBindService();
		}

	}

}
