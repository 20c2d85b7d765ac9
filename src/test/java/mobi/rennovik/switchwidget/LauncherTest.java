/*
 * Covers how the app finds and uses the companion launcher. The panel prompts when the launcher
 * package is missing or reports too low a LAUNCHER_API_LEVEL, and opens its store page.
 * MyAppWidgetManager sends update broadcasts with set extras and talks to a bound launcher
 * service. The test takes the launcher's role by installing a package record with that metadata
 * and by binding LauncherService, a stub that records what it is given. setUp resets the manager's
 * singleton before each test, so no binding carries over from an earlier test.
 */
package mobi.rennovik.switchwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.RemoteViews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import mobi.intuitit.android.widget.MySimpleRemoteViews;
import mobi.rennovik.launcher2.IMyAppWidgetManagerService;
import mobi.rennovik.widget.framework.MyAppWidgetManager;

/** The launcher check in the panel and MyAppWidgetManager; the test plays the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherTest.ContextImplOfItsTarget.class)
public class LauncherTest {
	/**
	 * Package name of the launcher that the panel and the manager look for.
	 */
	private static final String LAUNCHER = "mobi.rennovik.launcher2";
	private static final ComponentName SERVICE = new ComponentName(LAUNCHER, LAUNCHER + ".Service");
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The widget layout, used as the payload of every update sent below.
	 */
	private final RemoteViews views = new RemoteViews("mobi.rennovik.switchwidget", R.layout.switchwidget);

	/**
	 * Robolectric refuses an implicit service intent whatever the target; Android refuses it only
	 * from target 21 on, and the app targets 19.
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class ContextImplOfItsTarget extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
			// Reads the target from the app's manifest, so these checks follow whatever target it
			// declares.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
				super.validateServiceIntent(service);
			}
		}
	}

	/** The launcher's service, as the launcher implements it. */
	static class LauncherService extends IMyAppWidgetManagerService.Stub {
		/**
		 * Read by isRunning; a test sets it false to make the manager treat the service as gone.
		 */
		boolean running = true;
		int[] ids;
		ComponentName provider;
		RemoteViews views;

		@Override
		public boolean isRunning() {
			return running;
		}

		@Override
		public void updateAppWidgetIds(int[] appWidgetIds, RemoteViews views) {
			// Keeps only the last call's arguments, which the test then compares.
			this.ids = appWidgetIds;
			this.views = views;
		}

		@Override
		public void updateAppWidgetProvider(ComponentName provider, RemoteViews views) {
			this.provider = provider;
			this.views = views;
		}

		@Override
		public int[] getAppWidgetIds(ComponentName provider) {
			// Only SwitchWidgetProvider has ids here, 8 and 9; any other provider gets null.
			return provider.equals(SwitchWidgetProvider.THIS_APPWIDGET) ? new int[] { 8, 9 } : null;
		}
	}

	@Before
	public void setUp() {
		ContentServiceStandIn.install();
		// Without this, getInstance would return the manager of an earlier test, still tied to
		// that test's service.
		ReflectionHelpers.setStaticField(MyAppWidgetManager.class, "mInstance", null);
	}

	private void installLauncher(Integer apiLevel) {
		PackageInfo info = new PackageInfo();
		info.packageName = LAUNCHER;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = LAUNCHER;
		// With null no metadata Bundle is added at all, which is the case of a launcher that
		// declares no level.
		if (apiLevel != null) {
			info.applicationInfo.metaData = new Bundle();
			info.applicationInfo.metaData.putInt("LAUNCHER_API_LEVEL", apiLevel);
		}
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Opens and closes the panel, and gives the title of the prompt it showed, or null. */
	private CharSequence prompt(boolean accept) {
		// Cleared so getLatestAlertDialog can only return a dialog this panel showed.
		ShadowAlertDialog.reset();
		ActivityController<SwitchWidgetActivity> panel =
				Robolectric.buildActivity(SwitchWidgetActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && accept) {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs work the click posted before the panel closes, so any started activity is
			// recorded.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Taken through pause, stop and destroy so the panel releases what its buttons registered
		// on the shared toggles.
		panel.pause().stop().destroy();
		return dialog == null ? null : shadowOf(dialog).getTitle();
	}

	@Test
	public void panelPromptsToInstallOrUpdateTheLauncherAndOpensTheStore() {
		assertEquals(app.getString(R.string.launcher_not_installed), prompt(true));
		assertEquals(Uri.parse("market://details?id=" + LAUNCHER),
				shadowOf(app).getNextStartedActivity().getData());
		// Level 0 is too low and prompts an update; level 1 is enough and no dialog appears.
		installLauncher(0);
		assertEquals(app.getString(R.string.launcher_need_update), prompt(true));
		assertEquals("market", shadowOf(app).getNextStartedActivity().getScheme());
		installLauncher(1);
		assertNull(prompt(false));

		// Where no activity takes market://, the web details page opens.
		installLauncher(0);
		shadowOf(app).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		Intent web = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://market.android.com/details?id=" + LAUNCHER));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		prompt(true);
		assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void broadcastUpdatesPutTheirExtras() {
		// The same layout sent as the simpler view type, whose updates carry "simpleremoteview"
		// instead of "remoteview".
		MySimpleRemoteViews simple = new MySimpleRemoteViews(app.getPackageName(), R.layout.switchwidget);
		MyAppWidgetManager.updateAppWidget(app, views, new int[] { 1 });
		MyAppWidgetManager.updateAppWidget(app, views, "a/a.B");
		MyAppWidgetManager.updateAppWidget(app, simple, new int[] { 2 });
		MyAppWidgetManager.updateAppWidget(app, simple, "c/c.D");
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Keys expected in each of the four broadcasts, in the order sent; the last one also
		// carries an "id" key, whose value is checked below to be null.
		String[][] keys = { { "id", "remoteview" }, { "componentname", "remoteview" },
				{ "id", "simpleremoteview" }, { "componentname", "id", "simpleremoteview" } };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(Home.UPDATE_MYWIDGET, sent.get(i).getAction());
			// TreeSet equals keySet by content, so the order of the keys does not matter.
			assertEquals(new TreeSet<String>(Arrays.asList(keys[i])), sent.get(i).getExtras().keySet());
		}
		assertArrayEquals(new int[] { 1 }, sent.get(0).getIntArrayExtra("id"));
		assertEquals("a/a.B", sent.get(1).getStringExtra("componentname"));
		MySimpleRemoteViews received = sent.get(2).getParcelableExtra("simpleremoteview");
		assertEquals(R.layout.switchwidget, received.getLayoutId());
		assertNull(sent.get(3).getIntArrayExtra("id"));
		assertEquals("c/c.D", sent.get(3).getStringExtra("componentname"));
	}

	@Test
	public void launcherWithoutALevelNeedsAnUpdate() {
		// Both a missing package and one without a level need an update; level 2 does not.
		assertTrue(MyAppWidgetManager.isLauncherNeedUpdate(app, app.getPackageName(), LAUNCHER));
		installLauncher(null);
		assertTrue(MyAppWidgetManager.isLauncherNeedUpdate(app, app.getPackageName(), LAUNCHER));
		installLauncher(2);
		assertFalse(MyAppWidgetManager.isLauncherNeedUpdate(app, app.getPackageName(), LAUNCHER));
	}

	@Test
	public void boundServiceTakesUpdatesAndGivesIds() throws RemoteException {
		LauncherService service = new LauncherService();
		// Binding the manager's service action reaches SERVICE, with the stub as its binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("mobi.rennovik.myappwidgetmanagerservice"), SERVICE, service);
		// Android refuses the first binds and calls nothing back; a later call binds again.
		shadowOf(app).declareActionUnbindable("mobi.rennovik.myappwidgetmanagerservice");
		// Index 0 counts connects and index 1 disconnects; an array lets the anonymous callback
		// change them.
		final int[] connected = new int[2];
		MyAppWidgetManager manager = MyAppWidgetManager.getInstance(app, new MyAppWidgetManager.CallBack() {
			@Override
			public void onServiceConnected() {
				connected[0]++;
			}

			@Override
			public void onServiceDisconnected() {
				connected[1]++;
			}
		});
		// Binding is allowed again from here, so the calls below must bind; the idle then delivers
		// exactly one connect.
		shadowOf(ShadowInstrumentation.getInstrumentation()).getUnbindableActions().clear();
		// getInstance returns the singleton made above, not a new manager.
		assertSame(manager, MyAppWidgetManager.getInstance(app, null));
		// The connection has not been delivered yet, so there are no ids to ask for.
		assertNull(manager.getAppWidgetIds(SwitchWidgetProvider.THIS_APPWIDGET));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, connected[0]);

		// The manager forwards both update forms to the bound service, which records them.
		manager.updateAppWidget(views, new int[] { 6 });
		assertArrayEquals(new int[] { 6 }, service.ids);
		assertSame(views, service.views);
		manager.updateAppWidget(views, SwitchWidgetProvider5x1.THIS_APPWIDGET.flattenToString());
		assertEquals(SwitchWidgetProvider5x1.THIS_APPWIDGET, service.provider);
		assertArrayEquals(new int[] { 8, 9 }, manager.getAppWidgetIds(SwitchWidgetProvider.THIS_APPWIDGET));

		// With isRunning false, asking for ids must throw RemoteException rather than return.
		service.running = false;
		try {
			manager.getAppWidgetIds(SwitchWidgetProvider.THIS_APPWIDGET);
			fail();
		} catch (RemoteException expected) {
		}
		// reBindService binds again, and the idle delivers a second connect.
		manager.reBindService();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, connected[0]);

		ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
		manager.unBindService();
		assertEquals(connection, shadowOf(app).getUnboundServiceConnections().get(0));
		// The disconnect is delivered by hand, to check that it reaches the callback exactly once.
		connection.onServiceDisconnected(SERVICE);
		assertEquals(1, connected[1]);
	}
}
