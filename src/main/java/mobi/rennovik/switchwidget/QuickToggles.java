/*
 * Each enum constant is one toggle of the panel: it pairs a state reader (getState, an index into
 * its images), a tap action (onClick) and a way to hear outside changes (listen).
 * registerListeners passes listen a Runnable that redraws one button from getImgResource, and
 * keeps the Runnable that listen returns in the constant's releases list. unregisterListeners runs
 * every kept release and empties the list, so each registering context must call it before it goes
 * away. Because constants are single process-wide objects, releases and the flashlight's camera
 * are shared by every panel that uses them. Constants with a broadcast action use the default
 * receiver-based listen, and those given null override it.
 */
package mobi.rennovik.switchwidget;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.ImageButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The panel's toggles in their default slot order. Each shows the drawable of its current state,
 * changes that state on a tap, and keeps its registered buttons showing that state.
 */
public enum QuickToggles {
	WIFI(WifiManager.WIFI_STATE_CHANGED_ACTION, R.drawable.wifi, R.drawable.wifi_on) {
		@Override
		int getState(Context context) {
			// True maps to index 1, which picks wifi_on; false picks wifi.
			return WifiController.getWifiState(context) ? 1 : 0;
		}

		@Override
		public void onClick(Context context) {
			WifiController.switchWifi(context);
		}
	},
	/**
	 * No broadcast action is given, so this constant must override listen.
	 */
	DATA(null, R.drawable.network_off, R.drawable.network_on) {
		@Override
		int getState(Context context) {
			return DataControl.isDataEnabled(context) ? 1 : 0;
		}

		@Override
		public void onClick(Context context) {
			DataControl.switchDataNetwork(context);
		}

		@Override
		Runnable listen(Context context, final Runnable update) {
			// As in SwitchService, mobile data changes arrive through the data connection state.
			final TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Any data connection state, connected or not, triggers a redraw; the state value
			// itself is ignored, and getState reads the setting again.
			final PhoneStateListener listener = new PhoneStateListener() {
				@Override
				public void onDataConnectionStateChanged(int state) {
					update.run();
				}
			};
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
			return new Runnable() {
				@Override
				public void run() {
					// LISTEN_NONE stops this one listener, so other listeners on the same
					// TelephonyManager keep hearing.
					telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
				}
			};
		}
	},
	GPS(LocationManager.PROVIDERS_CHANGED_ACTION, R.drawable.gps_off, R.drawable.gps_on) {
		@Override
		int getState(Context context) {
			LocationManager locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			// Only read here: the tap never changes GPS, so the button changes only when the
			// providers-changed broadcast follows a change the user makes in settings.
			return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 1 : 0;
		}

		/**
		 * An app cannot switch GPS, so this opens the location source settings.
		 */
		@Override
		public void onClick(Context context) {
			Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			// Required when the context is SwitchService, which has no activity task to launch into.
			gpsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(gpsIntent);
		}
	},
	BLUETOOTH(BluetoothAdapter.ACTION_STATE_CHANGED, R.drawable.bluetooth_off, R.drawable.bluetooth_on) {
		@Override
		int getState(Context context) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// A null adapter counts as off, so the button shows bluetooth_off on hardware without
			// Bluetooth.
			return adapter != null && adapter.isEnabled() ? 1 : 0;
		}

		@Override
		public void onClick(Context context) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// Hardware without Bluetooth has no adapter, and the tap does nothing.
			if (adapter == null) {
				return;
			}
			// The button is not redrawn here; it follows when ACTION_STATE_CHANGED arrives.
			if (adapter.isEnabled()) {
				adapter.disable();
			} else {
				adapter.enable();
			}
		}
	},
	AIR(Intent.ACTION_AIRPLANE_MODE_CHANGED, R.drawable.air_off, R.drawable.air_on) {
		@Override
		int getState(Context context) {
			return FlightModeControl.isFlightModeOn(context) ? 1 : 0;
		}

		@Override
		public void onClick(Context context) {
			FlightModeControl.toggleFlightMode(context);
		}
	},
	/**
	 * The master sync flag sends no broadcast, so listen registers a sync status listener instead.
	 */
	SYNC(null, R.drawable.sync_off, R.drawable.sync_on) {
		@Override
		int getState(Context context) {
			return ContentResolver.getMasterSyncAutomatically() ? 1 : 0;
		}

		@Override
		public void onClick(Context context) {
			ContentResolver.setMasterSyncAutomatically(!ContentResolver.getMasterSyncAutomatically());
		}

		@Override
		Runnable listen(Context context, Runnable update) {
			// The returned handle is the only way to remove this listener, so the release Runnable
			// keeps it.
			final Object handle = ContentResolver.addStatusChangeListener(
					ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, new SyncObserver(context, update, update));
			return new Runnable() {
				@Override
				public void run() {
					ContentResolver.removeStatusChangeListener(handle);
				}
			};
		}
	},
	AUTO_ROTATION(null, R.drawable.auto_rotation_off, R.drawable.auto_rotation_on) {
		@Override
		int getState(Context context) {
			// The stored 0 or 1 is used directly as the image index, with 0 when the setting is
			// missing.
			return Settings.System.getInt(context.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, 0);
		}

		@Override
		public void onClick(Context context) {
			// 1 - state flips 0 to 1 and 1 to 0.
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, 1 - getState(context));
		}

		@Override
		Runnable listen(Context context, Runnable update) {
			return observe(context, update, Settings.System.ACCELEROMETER_ROTATION);
		}
	},
	/** Steps low, middle, high, automatic, then low again. */
	BRIGHTNESS(null, R.drawable.light_low, R.drawable.light_middle, R.drawable.light_hight,
			R.drawable.light_auto) {
		@Override
		int getState(Context context) {
			ContentResolver resolver = context.getContentResolver();
			// Automatic mode is checked first and wins over any stored level, giving index 3, the
			// light_auto image.
			if (Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				return BRIGHTNESS_LEVELS.length;
			}
			// A missing brightness counts as 255 and gives index 2; for example 20 gives 0 (low),
			// 102 gives 1 and 150 gives 2.
			return level(Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 255),
					BRIGHTNESS_LEVELS);
		}

		@Override
		public void onClick(Context context) {
			ContentResolver resolver = context.getContentResolver();
			// The cycle has four states, three manual levels plus automatic: from 2 (high) the
			// next is 3 (automatic), and from 3 it wraps to 0 (low).
			int next = (getState(context) + 1) % (BRIGHTNESS_LEVELS.length + 1);
			if (next == BRIGHTNESS_LEVELS.length) {
				Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
			} else {
				// Manual mode must be written as well as the level, because getState reports
				// automatic whenever the mode is automatic, whatever the level.
				Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, BRIGHTNESS_LEVELS[next]);
			}
		}

		@Override
		Runnable listen(Context context, Runnable update) {
			return observe(context, update, Settings.System.SCREEN_BRIGHTNESS,
					Settings.System.SCREEN_BRIGHTNESS_MODE);
		}
	},
	/** Steps 15 s, 30 s, 60 s, 5 min, 10 min, then 15 s again. */
	SCREEN_TIMEOUT(null, R.drawable.time_15, R.drawable.time_30, R.drawable.time_60,
			R.drawable.time_300, R.drawable.time_600) {
		@Override
		int getState(Context context) {
			// A missing timeout counts as TIMEOUTS[0], index 0; 120000 gives index 3 (the 300000
			// step), and anything above 600000 gives the last index, 4.
			return level(Settings.System.getInt(context.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT, TIMEOUTS[0]), TIMEOUTS);
		}

		@Override
		public void onClick(Context context) {
			// Writes the next step's value, so from index 4 (600000) it wraps to TIMEOUTS[0],
			// 15000.
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
					TIMEOUTS[(getState(context) + 1) % TIMEOUTS.length]);
		}

		@Override
		Runnable listen(Context context, Runnable update) {
			return observe(context, update, Settings.System.SCREEN_OFF_TIMEOUT);
		}
	},
	/** On is the normal ringer mode; a tap switches between normal and silent. */
	RINGER(AudioManager.RINGER_MODE_CHANGED_ACTION, R.drawable.ringer_off, R.drawable.ringer_on) {
		@Override
		int getState(Context context) {
			// Vibrate and silent both count as off here, so a tap from vibrate sets the normal
			// mode.
			return audio(context).getRingerMode() == AudioManager.RINGER_MODE_NORMAL ? 1 : 0;
		}

		@Override
		public void onClick(Context context) {
			// RINGER and VIBRATION hear the same action, so one ringer change redraws both
			// buttons.
			audio(context).setRingerMode(getState(context) == 1 ? AudioManager.RINGER_MODE_SILENT
					: AudioManager.RINGER_MODE_NORMAL);
		}
	},
	/** On is the vibrate ringer mode; a tap switches between vibrate and normal. */
	VIBRATION(AudioManager.RINGER_MODE_CHANGED_ACTION, R.drawable.vibration_off, R.drawable.vibration_on) {
		@Override
		int getState(Context context) {
			return audio(context).getRingerMode() == AudioManager.RINGER_MODE_VIBRATE ? 1 : 0;
		}

		@Override
		public void onClick(Context context) {
			// From silent the tap sets vibrate; from vibrate it sets normal.
			audio(context).setRingerMode(getState(context) == 1 ? AudioManager.RINGER_MODE_NORMAL
					: AudioManager.RINGER_MODE_VIBRATE);
		}
	},
	/**
	 * The camera's torch, with its preview on the panel's surface; off releases the camera. Nothing
	 * outside reports it, so a tap updates the registered buttons itself.
	 */
	FLASHLIGHT(null, R.drawable.flashlight_off, R.drawable.flashlight_on) {
		// Non-null exactly while the torch is on; this field is the state that getState reports.
		private Camera camera;
		// Redraw Runnables of every registered button; onClick runs them itself, since no outside
		// report exists for the torch.
		private final List<Runnable> updates = new ArrayList<Runnable>();

		@Override
		int getState(Context context) {
			return camera != null ? 1 : 0;
		}

		@Override
		public void onClick(Context context) {
			if (camera == null) {
				camera = Camera.open();
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(parameters);
				try {
					// The cast requires the panel activity as the context, since it supplies the
					// preview surface.
					camera.setPreviewDisplay(((SwitchWidgetActivity) context).getSurfaceHolder());
				} catch (IOException e) {
					// A failure to set the preview display is only printed, and the preview is
					// still started.
					e.printStackTrace();
				}
				camera.startPreview();
			} else {
				// The preview is stopped before the camera is released, and the field is cleared
				// so getState reads 0.
				camera.stopPreview();
				camera.release();
				camera = null;
			}
			// Runs after the state change, so each redraw reads the new state.
			for (Runnable update : updates) {
				update.run();
			}
		}

		@Override
		Runnable listen(Context context, final Runnable update) {
			updates.add(update);
			return new Runnable() {
				@Override
				public void run() {
					// Removes this very Runnable object, so other buttons' redraws stay
					// registered.
					updates.remove(update);
				}
			};
		}
	};

	/**
	 * Manual brightness steps on the 0 to 255 setting scale: up to 30 shows low, 31 to 102 middle,
	 * and 103 to 255 high.
	 */
	private static final int[] BRIGHTNESS_LEVELS = { 30, 102, 255 };
	/**
	 * Screen-off timeout steps in milliseconds, from 15 s to 10 min.
	 */
	private static final int[] TIMEOUTS = { 15000, 30000, 60000, 300000, 600000 };

	private final String broadcast;
	private final int[] images;
	/**
	 * One list for each constant, shared by every context that registered, so unregisterListeners
	 * releases them all, not only one panel's.
	 */
	private final List<Runnable> releases = new ArrayList<Runnable>();

	/**
	 * @param broadcast the action that reports this toggle's state changes, or null for a toggle
	 *            that overrides listen
	 * @param images one drawable a state, in the order of getState
	 */
	QuickToggles(String broadcast, int... images) {
		this.broadcast = broadcast;
		this.images = images;
	}

	/** The index of the current state in images. */
	abstract int getState(Context context);

	public abstract void onClick(Context context);

	/**
	 * Registers what reports this toggle's state changes so that it runs update, and returns what
	 * releases it.
	 */
	Runnable listen(final Context context, final Runnable update) {
		// The intent's content is ignored; any broadcast of the action makes the button read the
		// state again.
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				update.run();
			}
		};
		// Registered on the given context, which the release closure keeps so it unregisters from
		// that same context.
		context.registerReceiver(receiver, new IntentFilter(broadcast));
		return new Runnable() {
			@Override
			public void run() {
				context.unregisterReceiver(receiver);
			}
		};
	}

	public int getImgResource(Context context) {
		// getState must return a valid index into images; for a two-image toggle that is 0 or 1.
		return images[getState(context)];
	}

	public void registerListeners(final Context context, final ImageButton button) {
		releases.add(listen(context, new Runnable() {
			@Override
			public void run() {
				// Reads the image at the time of the report, not at the time of registering.
				button.setImageResource(getImgResource(context));
			}
		}));
	}

	public void unregisterListeners(Context context) {
		for (Runnable release : releases) {
			release.run();
		}
		// Cleared so a second call does not run the same releases again.
		releases.clear();
	}

	/** Observes the given system settings until the returned Runnable runs. */
	static Runnable observe(final Context context, final Runnable update, String... settings) {
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, and onChange runs on that thread.
		final ContentObserver observer = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				update.run();
			}
		};
		for (String setting : settings) {
			// One observer serves every listed setting; false means only the exact setting's URI
			// is heard, not URIs beneath it.
			context.getContentResolver().registerContentObserver(
					Settings.System.getUriFor(setting), false, observer);
		}
		return new Runnable() {
			@Override
			public void run() {
				// A single unregister removes the observer from every URI it was registered for.
				context.getContentResolver().unregisterContentObserver(observer);
			}
		};
	}

	/** The index of the first level at or above value, else the last one. */
	static int level(int value, int[] levels) {
		// The levels must be in ascending order; for example level(102, {30, 102, 255}) gives 1,
		// and level(300, ...) gives 2.
		for (int i = 0; i < levels.length; i++) {
			if (value <= levels[i]) {
				return i;
			}
		}
		return levels.length - 1;
	}

	static AudioManager audio(Context context) {
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
}
