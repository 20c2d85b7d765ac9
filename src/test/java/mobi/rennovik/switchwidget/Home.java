/*
 * Renders the app the way a home screen would show it. run resolves the launcher activity through
 * the package manager, builds it and draws its window. It then registers a receiver that collects
 * every ACTION_UPDATE_MYWIDGET intent into one shared list; this must happen before showWidget,
 * which clears that list, delivers the update, idles the main looper so the providers' broadcasts
 * arrive, and draws each returned RemoteViews. write measures, lays out and draws a view into an
 * ARGB bitmap and saves it as a PNG.
 */
package mobi.rennovik.switchwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: Robolectric plays Android and this class plays the launcher, and no more. It opens the
 * activity that the manifest names MAIN/LAUNCHER, sends APPWIDGET_UPDATE to both widget providers,
 * applies the RemoteViews that come back in ACTION_UPDATE_MYWIDGET, and writes PNGs of the panel
 * and of both widgets under target/home. Run: mvn test -Dtest=Home
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Home {
	/**
	 * The action the widget providers answer with; LauncherTest checks its broadcasts against this
	 * same string.
	 */
	static final String UPDATE_MYWIDGET = "mobi.rennovik.launcher2.ACTION_UPDATE_MYWIDGET";
	/**
	 * Relative to the working directory, which is the project directory under Maven.
	 */
	private final File out = new File("target/home");

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Installed before the activity opens, since the SYNC toggle adds a sync status listener
		// when the panel registers its buttons.
		ContentServiceStandIn.install();
		out.mkdirs();

		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// Takes the first match and throws if the manifest declares no launcher activity, which
		// fails the run.
		ResolveInfo start = context.getPackageManager().queryIntentActivities(main, 0).get(0);
		Activity panel = Robolectric.buildActivity(
				Class.forName(start.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		// Draws the panel's whole window at 480 by 800 pixels.
		write(panel.getWindow().getDecorView(), 480, 800, "panel.png");

		final List<Intent> updates = new ArrayList<Intent>();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				updates.add(intent);
			}
		}, new IntentFilter(UPDATE_MYWIDGET));

		showWidget(context, updates, SwitchWidgetProvider.class, 1, 294, "widget4x1.png");
		showWidget(context, updates, SwitchWidgetProvider5x1.class, 2, 368, "widget5x1.png");
	}

	/**
	 * Delivers APPWIDGET_UPDATE to a new instance of the provider alone, as Android does; Robolectric
	 * would hand an explicit broadcast to every receiver of the action.
	 */
	private void showWidget(Context context, List<Intent> updates, Class<?> provider, int id,
			int width, String name) throws Exception {
		updates.clear();
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(context, provider))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
		((BroadcastReceiver) provider.getDeclaredConstructor().newInstance()).onReceive(context, update);
		// Runs the main looper's queued work so the broadcasts the provider sent reach the
		// receiver before the list is read.
		ShadowLooper.idleMainLooper();
		for (Intent intent : updates) {
			RemoteViews views = intent.getParcelableExtra("remoteview");
			FrameLayout host = new FrameLayout(context);
			View widget = views.apply(context, host);
			host.addView(widget);
			StringBuilder cells = new StringBuilder();
			// Assumes the widget's root is a ViewGroup whose children are all ImageViews.
			for (int i = 0; i < ((ViewGroup) widget).getChildCount(); i++) {
				ImageView cell = (ImageView) ((ViewGroup) widget).getChildAt(i);
				// mResource holds the id set through setImageResource; it is zero when the
				// drawable came another way, and then the shadow gives the resource the drawable
				// was created from.
				int icon = ReflectionHelpers.getField(cell, "mResource");
				if (icon == 0) {
					icon = shadowOf(cell.getDrawable()).getCreatedFromResId();
				}
				cells.append(' ').append(context.getResources().getResourceEntryName(cell.getId()))
						.append('=').append(context.getResources().getResourceEntryName(icon));
			}
			// Updates carry either an "id" int array or a "componentname" string, and the log
			// names whichever this one has.
			Object target = intent.hasExtra("id") ? "ids " + Arrays.toString(
					intent.getIntArrayExtra("id")) : intent.getStringExtra("componentname");
			System.out.println(provider.getSimpleName() + " update for " + target + ":" + cells);
			// Every update for this provider writes the same file, so the last one received is
			// what remains.
			write(host, width, 72, name);
		}
	}

	private void write(View view, int width, int height, String name) throws IOException {
		// Both dimensions are EXACTLY, so the view takes exactly the PNG's size whatever its
		// layout asks for.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(out, name);
		FileOutputStream stream = new FileOutputStream(file);
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		stream.close();
		System.out.println("wrote " + file.getAbsolutePath());
	}
}
