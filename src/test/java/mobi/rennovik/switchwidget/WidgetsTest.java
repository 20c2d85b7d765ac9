/*
 * Robolectric tests that drive the 4x1 and 5x1 widget providers the way Android does. An
 * APPWIDGET_UPDATE goes to a provider, and the test captures the provider's Home.UPDATE_MYWIDGET
 * broadcasts. It inflates their RemoteViews and reads each button's icon. A tap clicks the
 * inflated button, then builds SwitchService from the intent that click started, so the toggle
 * happens before the next update reads the state. The tests share the recorded intent lists, the
 * shadowed Wi-Fi and Bluetooth, and the airplane-mode setting.
 */
package mobi.rennovik.switchwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Both widgets, their taps through SwitchService, and the redraw. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Update broadcasts in arrival order. update() and assertRedrawn read them by index, so every
	 * step clears this list first.
	 */
	private final List<Intent> updates = new ArrayList<Intent>();
	/**
	 * Airplane-mode change broadcasts. The flight-mode checks compare their count and their
	 * "state" extras.
	 */
	private final List<Intent> airplane = new ArrayList<Intent>();
	/**
	 * The test changes Wi-Fi and Bluetooth through these and checks the taps' effect on them.
	 */
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

	@Before
	public void setUp() {
		// Receivers on the application stay registered for the whole test. Broadcasts reach them
		// only when the main looper is idled, so each step idles before it reads a list.
		record(updates, Home.UPDATE_MYWIDGET);
		record(airplane, Intent.ACTION_AIRPLANE_MODE_CHANGED);
		// A device has this setting; FlightModeControl changes nothing without it.
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
	}

	private void record(final List<Intent> into, String action) {
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps every matching intent. Nothing unregisters these receivers, which is why
				// the destroy check only looks for receivers whose context is SwitchService.
				into.add(intent);
			}
		}, new IntentFilter(action));
	}

	/** Delivers APPWIDGET_UPDATE with ids to a new provider, as Android does, and the launcher's view. */
	private View update(BroadcastReceiver provider, int... ids) {
		// Cleared so index 0 is this update's first broadcast, not one left from an earlier step.
		updates.clear();
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		// Runs the queued broadcasts so the provider's sends reach the recording receivers.
		shadowOf(Looper.getMainLooper()).idle();
		// The first broadcast carries the RemoteViews under "remoteview". Applying it inflates the
		// view a launcher would show, so buttons can be clicked and icons read.
		RemoteViews views = updates.get(0).getParcelableExtra("remoteview");
		return views.apply(app, new FrameLayout(app));
	}

	private String icon(View widget, int id) {
		// ImageView keeps the id from setImageResource in mResource. Its entry name, such as
		// "wifi_on", is compared instead of the number.
		int resource = ReflectionHelpers.getField(widget.findViewById(id), "mResource");
		return app.getResources().getResourceEntryName(resource);
	}

	/** Taps a widget button and delivers what its PendingIntent starts, as Android does. */
	private void tap(View widget, int id) {
		// Cleared so getNextStartedService returns the service this click's PendingIntent started.
		shadowOf(app).clearStartedServices();
		widget.findViewById(id).performClick();
		// Robolectric only records startService. Building the service from that intent and calling
		// startCommand is what actually runs the switch.
		Robolectric.buildService(SwitchService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
	}

	/**
	 * panel is the view that opens SwitchWidgetActivity. R.id.six marks the 5x1 layout, which adds
	 * a fifth, airplane button.
	 */
	private void showsStateAndCarriesActions(BroadcastReceiver provider, String name, int panel, int... ids) {
		shadowOf(app).clearStartedServices();
		View widget = update(provider, ids);
		assertEquals(new ComponentName(app, SwitchService.class),
				shadowOf(app).getNextStartedService().getComponent());
		// The first broadcast echoes the widget ids, and the second names the provider as
		// package/class.
		assertTrue(Arrays.equals(ids, updates.get(0).getIntArrayExtra("id")));
		assertEquals("mobi.rennovik.switchwidget/mobi.rennovik.switchwidget." + name,
				updates.get(1).getStringExtra("componentname"));
		// At the start Wi-Fi is expected on, and mobile data and Bluetooth off. The GPS button's
		// icon is not checked.
		assertEquals("wifi_on", icon(widget, R.id.firstView));
		assertEquals("network_off", icon(widget, R.id.secondView));
		assertEquals("bluetooth_off", icon(widget, R.id.fourthView));

		String[] actions = { SwitchService.WIFI_ACTION, SwitchService.DATA_ACTION,
				SwitchService.GPS_ACTION, SwitchService.BLUETOOTH_ACTION, SwitchService.AIR_ACTION };
		int[] buttons = { R.id.firstView, R.id.secondView, R.id.thirdView, R.id.fourthView, R.id.fifthView };
		// Five buttons for the 5x1 layout, four otherwise. Button i must start the service with
		// actions[i].
		for (int i = 0; i < (panel == R.id.six ? 5 : 4); i++) {
			shadowOf(app).clearStartedServices();
			widget.findViewById(buttons[i]).performClick();
			assertEquals(actions[i], shadowOf(app).getNextStartedService().getAction());
		}
		widget.findViewById(panel).performClick();
		assertEquals(SwitchWidgetActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Changing state and updating again shows icons are read fresh each time. Wi-Fi off draws
		// "wifi", not "wifi_off".
		wifi.setWifiEnabled(false);
		bluetooth.enable();
		widget = update(provider, ids);
		assertEquals("wifi", icon(widget, R.id.firstView));
		assertEquals("bluetooth_on", icon(widget, R.id.fourthView));
	}

	@Test
	public void widget4x1ShowsTheStateAndCarriesTheActions() {
		// Two ids, 3 and 4, must both come back in the "id" extra.
		showsStateAndCarriesActions(new SwitchWidgetProvider(), "SwitchWidgetProvider", R.id.five, 3, 4);
	}

	@Test
	public void widget5x1AddsAirplaneMode() {
		showsStateAndCarriesActions(new SwitchWidgetProvider5x1(), "SwitchWidgetProvider5x1", R.id.six, 5);
		// setUp stored airplane mode as 0, so the button starts as air_off. The tap stores it on,
		// and a new update draws air_on.
		View widget = update(new SwitchWidgetProvider5x1(), 5);
		assertEquals("air_off", icon(widget, R.id.fifthView));
		tap(widget, R.id.fifthView);
		assertEquals("air_on", icon(update(new SwitchWidgetProvider5x1(), 5), R.id.fifthView));
	}

	@Test
	public void tapsSwitchWifiBluetoothAirplaneAndOpenGpsSettings() {
		// Wi-Fi starts on, so the first tap turns it off and the second turns it back on.
		View widget = update(new SwitchWidgetProvider5x1(), 1);
		tap(widget, R.id.firstView);
		assertFalse(wifi.isWifiEnabled());
		tap(widget, R.id.firstView);
		assertTrue(wifi.isWifiEnabled());

		// GPS is not switched. Its tap opens the location settings screen instead.
		tap(widget, R.id.thirdView);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		tap(widget, R.id.fourthView);
		assertTrue(bluetooth.isEnabled());
		tap(widget, R.id.fourthView);
		assertFalse(bluetooth.isEnabled());

		tap(widget, R.id.fifthView);
		assertTrue(FlightModeControl.isFlightModeOn(app));
		tap(widget, R.id.fifthView);
		assertFalse(FlightModeControl.isFlightModeOn(app));
		// Idled once after both toggles, so both broadcasts arrive in order, state true then
		// false.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, airplane.size());
		assertTrue(airplane.get(0).getBooleanExtra("state", false));
		assertFalse(airplane.get(1).getBooleanExtra("state", true));

		// An intent with no action must leave every state as the last taps set it.
		Robolectric.buildService(SwitchService.class, new Intent()).create().startCommand(0, 1);
		assertTrue(wifi.isWifiEnabled());
		assertFalse(bluetooth.isEnabled());
		assertFalse(FlightModeControl.isFlightModeOn(app));
	}

	@Test
	public void dataTapSwitchesMobileDataAndTheIconFollows() {
		View widget = update(new SwitchWidgetProvider(), 1);
		tap(widget, R.id.secondView);
		assertTrue(DataControl.isDataEnabled(app));
		// Each tap flips mobile data, and the next update's icon follows it.
		assertEquals("network_on", icon(update(new SwitchWidgetProvider(), 1), R.id.secondView));
		tap(widget, R.id.secondView);
		assertFalse(DataControl.isDataEnabled(app));
		assertEquals("network_off", icon(update(new SwitchWidgetProvider(), 1), R.id.secondView));
	}

	@Test
	public void stateChangesRedrawBothWidgetsWhileTheServiceRuns() {
		// Only created, never started. Each state change below must still redraw both widgets, 4x1
		// first.
		ServiceController<SwitchService> service = Robolectric.buildService(SwitchService.class).create();
		String[] widgets = { SwitchWidgetProvider.THIS_APPWIDGET.flattenToString(),
				SwitchWidgetProvider5x1.THIS_APPWIDGET.flattenToString() };

		bluetooth.enable();
		updates.clear();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertRedrawn(widgets, R.id.fourthView, "bluetooth_on");

		wifi.setWifiEnabled(false);
		updates.clear();
		// This intent carries no state, so the "wifi" icon must come from the manager's real
		// state.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertRedrawn(widgets, R.id.firstView, "wifi");

		// Switched before the callback, so the redraw reads network_on.
		DataControl.switchDataNetwork(app);
		updates.clear();
		// Telephony reports the new data connection state to the service's listener.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getListener()
				.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
		shadowOf(Looper.getMainLooper()).idle();
		assertRedrawn(widgets, R.id.secondView, "network_on");

		// After destroy, no receiver with the service as its context may remain, and
		// PanelTest.dataConnectionHeard must report false.
		service.destroy();
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			assertFalse(wrapper.getContext() instanceof SwitchService);
		}
		assertFalse(PanelTest.dataConnectionHeard(app));
	}

	@Test
	public void withoutBluetoothHardwareTheIconShowsOffAndTheTapDoesNothing() {
		// With no Bluetooth hardware the icon reads off. The tap has no assertion after it; it
		// only has to complete without throwing.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		View widget = update(new SwitchWidgetProvider(), 1);
		assertEquals("bluetooth_off", icon(widget, R.id.fourthView));
		tap(widget, R.id.fourthView);
	}

	private void assertRedrawn(String[] widgets, int id, String icon) {
		// Exactly one broadcast per widget, no more.
		assertEquals(widgets.length, updates.size());
		for (int i = 0; i < widgets.length; i++) {
			assertEquals(widgets[i], updates.get(i).getStringExtra("componentname"));
			RemoteViews views = updates.get(i).getParcelableExtra("remoteview");
			assertEquals(icon, icon(views.apply(app, new FrameLayout(app)), id));
		}
	}

	@Test
	public void wifiControllerReadsAndSwitchesTransitionalStates() {
		// ENABLING counts as on, DISABLING and UNKNOWN as off. switchWifi then goes the other way;
		// for example, ENABLING reads true, so the switch leaves Wi-Fi disabled.
		int[] states = { WifiManager.WIFI_STATE_ENABLING, WifiManager.WIFI_STATE_DISABLING,
				WifiManager.WIFI_STATE_UNKNOWN };
		boolean[] on = { true, false, false };
		for (int i = 0; i < states.length; i++) {
			shadowOf(wifi).setWifiState(states[i]);
			assertEquals(on[i], WifiController.getWifiState(app));
			WifiController.switchWifi(app);
			assertEquals(!on[i], wifi.isWifiEnabled());
		}
	}

	@Test
	public void flightModeWithoutTheSettingChangesNothing() {
		// With the setting removed, a toggle must neither write it back nor broadcast a change.
		Settings.System.putString(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, null);
		FlightModeControl.toggleFlightMode(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON));
		assertTrue(airplane.isEmpty());
	}
}
