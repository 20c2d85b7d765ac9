/*
 * Full-screen, configurable panel of twelve toggle buttons, plus a check for a companion launcher.
 * On creation, each of twelve preference slots is mapped to a toggle value. Each button is then
 * bound to its slot's toggle for its icon, click handling and state listeners, and those listeners
 * are released when the activity is destroyed. The activity then looks up the launcher package and
 * offers either an update or an install through the store.
 */
package mobi.rennovik.switchwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import mobi.rennovik.widget.framework.MyAppWidgetManager;

public class SwitchWidgetActivity extends Activity implements View.OnClickListener,
		SurfaceHolder.Callback {
	private SurfaceHolder mHolder;
	private SurfaceView sv;
	/**
	 * Preference keys, one per button; a key's position in this array is the slot index that
	 * getQuickToggles uses.
	 */
	private String[] slots = { "first", "second", "third", "fourth", "fifth",
			"sixth", "seventh", "eighth", "ninth", "tenth", "eleventh",
			"twelfth" };
	private QuickToggles[] defaultToggles = QuickToggles.values();
	private List<QuickToggles> Toggles = new ArrayList<QuickToggles>();

	private static final String LauncherPkgName = "mobi.rennovik.launcher2";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.main);

		sv = (SurfaceView) findViewById(R.id.surface);
		mHolder = sv.getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		for (int i = 0; i < slots.length; i++) {
			// The stored int is an index into QuickToggles.values(). A slot with no stored value
			// defaults to its own position, so slot 3 shows values()[3]. Toggles must be filled
			// before updateButtons runs.
			int toggleIndex = sharedPreferences.getInt(slots[i], i);
			Toggles.add(defaultToggles[toggleIndex]);
		}

		updateButtons();

		// If the launcher is installed, a prompt appears only when it needs an update; if it is
		// not installed, an install prompt always appears. Cancel just dismisses either dialog.
		if (checkLauncher()) {
			if(MyAppWidgetManager.isLauncherNeedUpdate(this, getPackageName(), LauncherPkgName)){
				new AlertDialog.Builder(this)
				.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						gotoMarket(SwitchWidgetActivity.this, LauncherPkgName);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setTitle(getString(R.string.launcher_need_update))
						.setMessage(getString(R.string.launcher_need_update_msg))
						.show();
			}

		} else {
			new AlertDialog.Builder(this)
					.setPositiveButton(R.string.install,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									gotoMarket(SwitchWidgetActivity.this,
											LauncherPkgName);

								}
							}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).setTitle(getString(R.string.launcher_not_installed))
					.setMessage(getString(R.string.launcher_not_installed_msg))
					.show();
		}

	}

	/**
	 * A NameNotFoundException from the package lookup means the launcher is not installed; it is
	 * logged and false is returned.
	 */
	private boolean checkLauncher() {
		boolean ret = false;
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(LauncherPkgName, 0);
			ret = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public SurfaceHolder getSurfaceHolder() {
		return mHolder;
	}

	private void updateButtons() {
		// The order matches slots, so button1 is slot 0 and button12 is slot 11.
		int[] ids = { R.id.button1, R.id.button2, R.id.button3, R.id.button4,
				R.id.button5, R.id.button6, R.id.button7, R.id.button8,
				R.id.button9, R.id.button10, R.id.button11, R.id.button12, };

		for (int id : ids) {
			ImageButton btn = (ImageButton) findViewById(id);
			btn.setOnClickListener(this);
			btn.setImageResource(getBtnImgResource(btn));
			setupListeners(btn);
		}

	}

	/**
	 * Translates a button id into the toggle of its slot; an id outside the twelve buttons yields
	 * null.
	 */
	private QuickToggles getQuickToggles(int id) {
		QuickToggles t = null;
		switch (id) {
		case R.id.button1:
			t = Toggles.get(0);
			break;
		case R.id.button2:
			t = Toggles.get(1);
			break;
		case R.id.button3:
			t = Toggles.get(2);
			break;
		case R.id.button4:
			t = Toggles.get(3);
			break;
		case R.id.button5:
			t = Toggles.get(4);
			break;
		case R.id.button6:
			t = Toggles.get(5);
			break;
		case R.id.button7:
			t = Toggles.get(6);
			break;
		case R.id.button8:
			t = Toggles.get(7);
			break;
		case R.id.button9:
			t = Toggles.get(8);
			break;
		case R.id.button10:
			t = Toggles.get(9);
			break;
		case R.id.button11:
			t = Toggles.get(10);
			break;
		case R.id.button12:
			t = Toggles.get(11);
			break;
		}

		return t;
	}

	private void setupListeners(ImageButton v) {
		QuickToggles t = getQuickToggles(v.getId());
		if (t != null) {
			t.registerListeners(v.getContext(), v);
		}
	}

	private int getBtnImgResource(View v) {
		QuickToggles t = getQuickToggles(v.getId());
		return t.getImgResource(v.getContext());
	}

	@Override
	public void onClick(View v) {
		QuickToggles t = getQuickToggles(v.getId());
		t.onClick(v.getContext());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Runs once per slot, so a toggle assigned to several slots gets that many unregister
		// calls.
		for (QuickToggles t : Toggles) {
			t.unregisterListeners(this);
		}

	}

	/**
	 * These surface callbacks are required by SurfaceHolder.Callback but need no work here.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}
	
	/**
	 * Opens the store page through the market scheme first. Any exception there, such as no app
	 * handling that scheme, falls back to the web URL for the same package id.
	 */
	public static void gotoMarket(Context context, String packageName){
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + packageName));
			context.startActivity(intent);
		} catch (Exception e) {
			Intent intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://market.android.com/details?id="
							+ packageName));
			context.startActivity(intent);
		}
	}

}
