/*
 * Builds and pushes the four-button widget and makes sure the state-listening service is running.
 * Any broadcast the provider receives leads to a full onUpdate. That update starts the service,
 * wires each button to a service action or to the activity, and sets icons from the current Wi-Fi,
 * data and Bluetooth state. It then pushes the views either to the given ids or to every instance
 * of this component. The service uses the shared instance to trigger the same refresh.
 */
package mobi.rennovik.switchwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import mobi.rennovik.widget.framework.MyAppWidgetManager;

public class SwitchWidgetProvider extends AppWidgetProvider {
	private static final String TAG = "SwitchWidgetProvider";
	/**
	 * Identifies this provider when an update carries no widget ids.
	 */
	static final ComponentName THIS_APPWIDGET = new ComponentName(
			"mobi.rennovik.switchwidget",
			"mobi.rennovik.switchwidget.SwitchWidgetProvider");
	private static SwitchWidgetProvider sInstance;

	/**
	 * Lazily created shared instance for calls made from the service; the system still creates its
	 * own receiver instances for broadcasts.
	 */
	static synchronized SwitchWidgetProvider getInstance() {
		if (sInstance == null) {
			sInstance = new SwitchWidgetProvider();
		}
		return sInstance;
	}


	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		Log.d(TAG, "onReceive");
		// Refreshes after every broadcast, once super has dispatched to the matching callback, so
		// an update broadcast draws twice: first with its ids, then with null.
		onUpdate(context, null, null);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		Log.d(TAG, "onUpdate");

		// Start the service that listens for state changes.
		Intent serviceIntent = new Intent(context, SwitchService.class);
		// Starting a service that is already running still reaches onStartCommand, with an intent
		// that has no action, which the service ignores.
		context.startService(serviceIntent);

		super.onUpdate(context, appWidgetManager, appWidgetIds);

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.switchwidget);

		linkButtons(context, remoteViews);

		// Null ids, as passed from onReceive or the service, target all instances through the
		// flattened component name.
		if (appWidgetIds != null) {
			MyAppWidgetManager.updateAppWidget(context, remoteViews, appWidgetIds);
		} else {
			MyAppWidgetManager.updateAppWidget(context, remoteViews, THIS_APPWIDGET.flattenToString());
		}
	}

	/**
	 * Setup onClick listeners for the widget buttons. When clicked, a new
	 * pending intent will be fired that is picked up by SwitchService.
	 */
	protected void linkButtons(Context context, RemoteViews remoteViews) {
		PendingIntent pendingIntent;
		ComponentName serviceName = new ComponentName(context,
				SwitchService.class);

		// These will all be picked up by SwitchService.onStartCommand
		Intent intent = new Intent(SwitchService.WIFI_ACTION);
		intent.setComponent(serviceName);
		// All four intents share request code 0 but differ in action, so each one yields its own
		// PendingIntent instead of matching the first.
		pendingIntent = PendingIntent.getService(context, 0 /* no requestCode */, intent, 0 /* no flags */);
		remoteViews.setOnClickPendingIntent(R.id.firstView, pendingIntent);

		intent = new Intent(SwitchService.DATA_ACTION);
		intent.setComponent(serviceName);
		pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.secondView, pendingIntent);

		intent = new Intent(SwitchService.GPS_ACTION);
		intent.setComponent(serviceName);
		pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.thirdView,	pendingIntent);

		intent = new Intent(SwitchService.BLUETOOTH_ACTION);
		intent.setComponent(serviceName);
		pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.fourthView, pendingIntent);

		// 打开主界面
		intent = new Intent(context, SwitchWidgetActivity.class);
		pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.five, pendingIntent);

		// Update icons so the widgets display the latest info.
		if (WifiController.getWifiState(context)) {
			remoteViews.setImageViewResource(R.id.firstView, R.drawable.wifi_on);
		} else {
			remoteViews.setImageViewResource(R.id.firstView, R.drawable.wifi);
		}

		if (DataControl.isDataEnabled(context)) {
			remoteViews.setImageViewResource(R.id.secondView, R.drawable.network_on);
		} else {
			remoteViews.setImageViewResource(R.id.secondView, R.drawable.network_off);
		}

		// A device without Bluetooth has no default adapter, so it shows the off icon.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			remoteViews.setImageViewResource(R.id.fourthView, R.drawable.bluetooth_on);
		} else {
			remoteViews.setImageViewResource(R.id.fourthView, R.drawable.bluetooth_off);
		}
	}

	@Override
	public IBinder peekService(Context myContext, Intent service) {
		return super.peekService(myContext, service);
	}

}
