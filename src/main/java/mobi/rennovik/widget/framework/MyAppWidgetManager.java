package mobi.rennovik.widget.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;

import mobi.rennovik.launcher2.IMyAppWidgetManagerService;
import mobi.intuitit.android.widget.MySimpleRemoteViews;

/**
 * Updates widgets hosted by the launcher, either through a bound service or
 * through broadcasts. Users of this class must provide a callback for
 * connection events.
 */
public class MyAppWidgetManager {
	private static final String TAG = "MyAppWidgetManager";
	private static final String UPDATE_MYWIDGET_ACTION = "mobi.rennovik.launcher2.ACTION_UPDATE_MYWIDGET";
	public static final String REBIND_ACTION = "mobi.rennovik.myappwidgetmanagerservice.rebind";

	private static MyAppWidgetManager mInstance = null;

	private Context mContext = null;
	private IMyAppWidgetManagerService mService = null;
	private boolean serviceConnected = false;
	private boolean isBinding = false;
	private Object mLock = new Object();

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// mCallBack is invoked while mLock is held and after the state fields are set, so it
			// already sees the connected service.
			synchronized (mLock) {
				mService = IMyAppWidgetManagerService.Stub
						.asInterface(service);

				serviceConnected = true;
				isBinding = false;

				Log.d(TAG, "service connected.");

				// callback
				mCallBack.onServiceConnected();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			synchronized (mLock) {
				Log.d(TAG, "service Disconnected.");

				mService = null;
				serviceConnected = false;
				// isBinding is cleared here too, so the next bindService call can bind again.
				isBinding = false;

				// callback
				mCallBack.onServiceDisconnected();
			}
		}

	};

	private CallBack mCallBack;

	private MyAppWidgetManager(Context context, CallBack callback) {

		mContext = context;
		mCallBack = callback;

		checkConnection();
	}

	/**
	 * Get the only one instance of this class, binding the service if needed.
	 * 
	 * @param context
	 * @param callback
	 * @return Only one instance, cannot return null.
	 */
	public static MyAppWidgetManager getInstance(Context context,
			CallBack callback) {
		// The first caller's context and callback are kept, and the arguments of later calls are
		// ignored.
		if (mInstance == null) {
			mInstance = new MyAppWidgetManager(context, callback);
		}

		// Each call retries binding. bindService does nothing while the service is connected or a
		// bind is pending.
		mInstance.checkConnection();
		return mInstance;
	}

	private void checkConnection() {
		// try to bind service, when routine check.
		bindService();
	}

	/**
	 * This probes a service that looks connected. If it is not running or the call fails, the
	 * state is reset so that bindService below binds again. A pending bind is left untouched.
	 */
	public void reBindService() {
		try {
			if (mService != null && serviceConnected) {
				// try to ask state, when mService seems not to be null.
				if (!mService.isRunning()) {
					// reset connection states and reBind
					serviceConnected = false;
					mService = null;
				}
			}
		} catch (RemoteException e) {
			// cannot connect, so reset connection states and reBind
			serviceConnected = false;
			mService = null;
		}

		bindService();
	}

	public void bindService() {
		synchronized (mLock) {
			// isBinding blocks repeated bind attempts while one is pending. A connection callback
			// clears it, and so does a refused bind, which no callback follows.
			if (!serviceConnected && !isBinding) {
				isBinding = true;
				// Creates the intent for binding services
				boolean bound = mContext.bindService(new Intent(
						"mobi.rennovik.myappwidgetmanagerservice"), connection,
						Context.BIND_AUTO_CREATE);
				isBinding = bound;
				Log.d(TAG, "Bind:" + bound);
			}
		}
	}

	public void unBindService() {
		synchronized (mLock) {
			// This only unbinds while connected. Unbinding calls no disconnect callback, so the
			// state fields are reset here.
			if (serviceConnected) {
				mContext.unbindService(connection);
				mService = null;
				serviceConnected = false;
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Updates the given widget ids through the bound service, if connected.
	 * 
	 * @param views
	 * @param ids
	 * @throws RemoteException
	 */
	public void updateAppWidget(RemoteViews views, int[] ids)
			throws RemoteException {
		synchronized (mLock) {
			// Without a connected service, the update is silently dropped.
			if (mService != null)
				mService.updateAppWidgetIds(ids, views);
		}
	}

	/**
	 * Updates the widgets of the given provider through the bound service, if
	 * connected.
	 * 
	 * @param views
	 * @param componentName
	 * @throws RemoteException
	 */
	public void updateAppWidget(RemoteViews views, String componentName)
			throws RemoteException {
		synchronized (mLock) {
			if (mService != null)
				mService.updateAppWidgetProvider(
						ComponentName.unflattenFromString(componentName), views);
		}
	}

	/**
	 * Get the IDs of the AppWidget which belong to ComponentName cn, or null
	 * when the service or cn is missing.
	 * 
	 * @param cn
	 * @return
	 * @throws RemoteException
	 */
	public int[] getAppWidgetIds(ComponentName cn) throws RemoteException {
		synchronized (mLock) {
			int[] appWidgetIds = null;

			if (mService != null && cn != null) {
				Log.d(TAG, "service is not null");
				// A service that reports not running surfaces as a RemoteException, the same as a
				// failed remote call.
				if (!mService.isRunning()) {
					throw new RemoteException();
				}

				appWidgetIds = mService.getAppWidgetIds(cn);
			} else {
				if (cn != null) {
					Log.d(TAG, "service is null:" + cn.flattenToString());
				} else {
					Log.d(TAG, "cn is null");
				}
			}

			return appWidgetIds;
		}
	}

	// Using broadcast instead of bind service, to interact with launcher.
	/**
	 * Broadcasts an update for the given widget ids to the launcher.
	 * 
	 * @param context
	 * @param views
	 * @param ids
	 */
	public static void updateAppWidget(Context context, RemoteViews views,
			int[] ids) {
		// The extra keys id, remoteview, simpleremoteview and componentname must match what the
		// receiver of UPDATE_MYWIDGET_ACTION reads.
		Intent i = new Intent();
		i.setAction(UPDATE_MYWIDGET_ACTION);
		i.putExtra("id", ids);
		i.putExtra("remoteview", views);
		context.sendBroadcast(i);
	}

	/**
	 * Broadcasts an update for the widgets of the given provider to the
	 * launcher.
	 * 
	 * @param context
	 * @param views
	 * @param componentName
	 */
	public static void updateAppWidget(Context context, RemoteViews views,
			String componentName) {
		Intent i = new Intent();
		i.setAction(UPDATE_MYWIDGET_ACTION);
		i.putExtra("remoteview", views);
		i.putExtra("componentname", componentName);
		context.sendBroadcast(i);
	}

	/**
	 * Broadcasts an update with MySimpleRemoteViews for the given widget ids
	 * to the launcher.
	 * 
	 * @param context
	 * @param views
	 * @param ids
	 */
	public static void updateAppWidget(Context context,
			MySimpleRemoteViews views, int[] ids) {
		Intent i = new Intent();
		i.setAction(UPDATE_MYWIDGET_ACTION);
		i.putExtra("id", ids);
		i.putExtra("simpleremoteview", views);
		context.sendBroadcast(i);
	}

	/**
	 * Broadcasts an update with MySimpleRemoteViews for the widgets of the
	 * given provider to the launcher.
	 * 
	 * @param context
	 * @param views
	 * @param componentName
	 */
	public static void updateAppWidget(Context context,
			MySimpleRemoteViews views, String componentName) {
		Intent i = new Intent();
		i.setAction(UPDATE_MYWIDGET_ACTION);
		// Unlike the RemoteViews variant, this one puts an explicit null id extra, so the key is
		// present but null.
		i.putExtra("id", (int[]) null);
		i.putExtra("simpleremoteview", views);
		i.putExtra("componentname", componentName);
		context.sendBroadcast(i);
	}

	/**
	 * Used to test whether Launcher is need update or not to adapt this
	 * framework
	 * 
	 * @param context
	 * @param widgetPackageName
	 * @param launcherPackageName
	 * @return
	 */
	public static boolean isLauncherNeedUpdate(Context context,
			String widgetPackageName, String launcherPackageName) {
		int launcherApiLevel = loadMetaDataInt(context, launcherPackageName,
				"LAUNCHER_API_LEVEL", 0);
		int widgetApiLevel = loadMetaDataInt(context, widgetPackageName,
				"USE_API_LEVEL", 0);

		// Example: USE_API_LEVEL 2 against LAUNCHER_API_LEVEL 1 gives true. A launcher that lacks
		// the entry or is not installed reads as 0.
		return widgetApiLevel > launcherApiLevel;
	}

	private static int loadMetaDataInt(Context context, String packageName,
			String metaDataName, int defaultValue) {
		int result = defaultValue;
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
					packageName, PackageManager.GET_META_DATA);
			Bundle b = applicationInfo.metaData;
			// Bundle.getInt yields 0, not defaultValue, for a missing key. A package without
			// meta-data leaves metaData null, and the catch then keeps defaultValue.
			result = b.getInt(metaDataName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Receives service connection events.
	 */
	public static interface CallBack {
		public void onServiceConnected();

		public void onServiceDisconnected();
	}
}
