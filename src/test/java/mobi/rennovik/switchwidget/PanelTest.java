/*
 * Drives SwitchWidgetActivity, the panel of twelve buttons, one slot for each toggle. The tests
 * open the panel, tap its buttons, then use report to send the change notices that Android would
 * send but Robolectric does not, and compare each button's drawable with what the toggle reads.
 * setUp installs a new ContentServiceStandIn and seeds the airplane mode setting. tearDown closes
 * any panel still open, because the enum toggles keep registrations across tests. The last test
 * closes the panel and checks that every receiver, observer and listener it registered is gone.
 */
package mobi.rennovik.switchwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

/** The panel of twelve toggles. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
	/**
	 * Slot order on screen; without a preference, slot i shows QuickToggles.values()[i].
	 */
	private static final int[] BUTTONS = { R.id.button1, R.id.button2, R.id.button3, R.id.button4,
			R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.button10,
			R.id.button11, R.id.button12 };
	private final Application app = RuntimeEnvironment.getApplication();
	private ContentServiceStandIn contentService;
	private ActivityController<SwitchWidgetActivity> controller;

	@Before
	public void setUp() {
		contentService = ContentServiceStandIn.install();
		// A device has this setting; FlightModeControl changes nothing without it.
		Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
	}

	/** The toggles outlive a panel, so each test closes the one it opened. */
	@After
	public void tearDown() {
		// A test may already have destroyed its panel, and destroying it twice is not done.
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	private SwitchWidgetActivity open() {
		controller = Robolectric.buildActivity(SwitchWidgetActivity.class).setup();
		return controller.get();
	}

	/** Whether a listener still hears the data connection state; Robolectric keeps that lookup protected. */
	static boolean dataConnectionHeard(Context context) {
		// Calls the shadow's protected lookup by reflection, for listeners of the data connection
		// state only.
		Iterable<?> listeners = ReflectionHelpers.callInstanceMethod(
				shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)),
				"getListenersForFlags", ReflectionHelpers.ClassParameter.from(int.class,
						PhoneStateListener.LISTEN_DATA_CONNECTION_STATE));
		return listeners.iterator().hasNext();
	}

	private static int image(SwitchWidgetActivity panel, int slot) {
		// mResource is the drawable id the button was last given through setImageResource.
		return ReflectionHelpers.getField(panel.findViewById(BUTTONS[slot]), "mResource");
	}

	@Test
	public void slotsShowTheirTogglesInOrderOrAsPreferred() {
		// 11 is the ordinal of FLASHLIGHT, so the third slot (index 2) shows FLASHLIGHT instead of
		// GPS.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("third", 11).commit();
		SwitchWidgetActivity panel = open();
		for (int slot = 0; slot < BUTTONS.length; slot++) {
			QuickToggles toggle = slot == 2 ? QuickToggles.FLASHLIGHT : QuickToggles.values()[slot];
			assertEquals(toggle.getImgResource(panel), image(panel, slot));
		}
	}

	/** What Android reports after a change that it does not report itself under Robolectric. */
	private void report(QuickToggles toggle) throws RemoteException {
		switch (toggle) {
		case WIFI:
			app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
			break;
		case DATA:
			// Calls the registered listener directly; the DATA toggle ignores the state passed and
			// reads the setting again.
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getListener()
					.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
			break;
		case GPS:
			// The user turns GPS off in the settings that the tap opened.
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
					.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
			app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
			break;
		case BLUETOOTH:
			app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
			break;
		case SYNC:
			contentService.syncSettingsChanged();
			break;
		case RINGER:
		case VIBRATION:
			app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
			break;
		default:
			// Airplane mode and the settings report themselves; the flashlight updates its buttons.
		}
		// Delivers queued broadcasts and posted callbacks before the test reads the button.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachTapSwitchesItsToggleAndTheButtonFollowsTheReport() throws RemoteException {
		SwitchWidgetActivity panel = open();
		for (int slot = 0; slot < BUTTONS.length; slot++) {
			QuickToggles toggle = QuickToggles.values()[slot];
			int before = image(panel, slot);
			panel.findViewById(BUTTONS[slot]).performClick();
			// The GPS tap only opens location settings, so the image stays unchanged until report
			// turns GPS off.
			if (toggle == QuickToggles.GPS) {
				assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
						shadowOf(app).getNextStartedActivity().getAction());
				assertEquals(before, image(panel, slot));
			}
			report(toggle);
			// The toggle's name is the failure message, so a failing slot is named.
			assertNotEquals(toggle.name(), before, image(panel, slot));
			assertEquals(toggle.name(), toggle.getImgResource(panel), image(panel, slot));
		}
	}

	@Test
	public void withoutBluetoothHardwareItsButtonShowsOffAndTheTapDoesNothing() {
		// With no Bluetooth support the default adapter is null, so the toggle reads off and the
		// tap returns early.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		SwitchWidgetActivity panel = open();
		panel.findViewById(BUTTONS[3]).performClick();
		assertEquals(R.drawable.bluetooth_off, image(panel, 3));
	}

	@Test
	public void brightnessAndTimeoutStepThroughTheirLevels() {
		// 20 is at or below 30, so the cycle starts at low, then goes to 102 (middle), 255 (high),
		// automatic, and back to low.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 20);
		int[] brightness = { R.drawable.light_low, R.drawable.light_middle, R.drawable.light_hight,
				R.drawable.light_auto, R.drawable.light_low };
		for (int image : brightness) {
			assertEquals(image, QuickToggles.BRIGHTNESS.getImgResource(app));
			QuickToggles.BRIGHTNESS.onClick(app);
		}
		// A value between two steps shows the next one up, and the tap goes on from there.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120000);
		// 120000 shows the 300000 step; the tap writes 600000, and the next tap wraps to 15000.
		int[] timeouts = { R.drawable.time_300, R.drawable.time_600, R.drawable.time_15 };
		for (int image : timeouts) {
			assertEquals(image, QuickToggles.SCREEN_TIMEOUT.getImgResource(app));
			QuickToggles.SCREEN_TIMEOUT.onClick(app);
		}
	}

	@Test
	public void closingThePanelReleasesWhatTheButtonsRegistered() {
		SwitchWidgetActivity panel = open();
		controller.pause().stop().destroy();
		// No receiver may still be registered on the destroyed panel.
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			assertNotEquals(panel, wrapper.getContext());
		}
		// The SYNC toggle's sync status listener was removed through its handle.
		assertTrue(contentService.observers.isEmpty());
		for (String setting : new String[] { Settings.System.ACCELEROMETER_ROTATION,
				Settings.System.SCREEN_BRIGHTNESS, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_OFF_TIMEOUT }) {
			assertTrue(shadowOf(app.getContentResolver())
					.getContentObservers(Settings.System.getUriFor(setting)).isEmpty());
		}
		// After close the flashlight has no redraw left for this panel, so a tap leaves the button
		// as it was.
		int flashlight = image(panel, 11);
		QuickToggles.FLASHLIGHT.onClick(panel);
		assertEquals(flashlight, image(panel, 11));
		// The DATA toggle's phone state listener was set to LISTEN_NONE.
		assertFalse(dataConnectionHeard(app));
	}
}
