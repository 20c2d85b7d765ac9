/*
 * Builds the 5x1 switch widget. On every update, and on any broadcast this provider receives, it
 * starts SwitchService and fills a RemoteViews. It gives five buttons click intents aimed at that
 * service and a sixth that opens SwitchWidgetActivity. It sets the Wi-Fi, data, Bluetooth and
 * flight mode icons from their current state, then broadcasts the views to the launcher through
 * MyAppWidgetManager. The toggles themselves happen in the service, and the icons change only on a
 * later redraw.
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

public class SwitchWidgetProvider5x1 extends AppWidgetProvider{
	private static SwitchWidgetProvider5x1 sInstance;
	/**
	 * Target of the update when no widget ids are known, which is the case for every redraw
	 * started from onReceive.
	 */
	static final ComponentName THIS_APPWIDGET =
        new ComponentName("mobi.rennovik.switchwidget",
                "mobi.rennovik.switchwidget.SwitchWidgetProvider5x1");
	private static final String TAG="SwitchWidgetProvider";
	/**
	 * Lazily creates one shared instance; synchronized so that concurrent first calls still create
	 * only one.
	 */
	static synchronized SwitchWidgetProvider5x1 getInstance(){
		if(sInstance==null){
			sInstance=new SwitchWidgetProvider5x1();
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
		// super.onReceive passes the standard widget broadcasts to onUpdate with their ids, so an
		// update broadcast draws the widget twice: once there by ids and once below by component
		// name.
		super.onReceive(context, intent);
		Log.d(TAG, "onReceive");
		// refresh the widget on every broadcast received
		onUpdate(context, null, null);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d(TAG, "onUpdate");
	    // The service is started on every redraw, before the views are built.
	    Intent i = new Intent(context,SwitchService.class);
		context.startService(i);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		RemoteViews views=new RemoteViews(context.getPackageName(), R.layout.switchwidget5x1);
		linkButtons(context,views);
		// Ids from a normal update target only those widgets; the null ids sent from onReceive
		// fall back to all widgets of THIS_APPWIDGET.
		if(appWidgetIds!=null)
			MyAppWidgetManager.updateAppWidget(context, views, appWidgetIds);
		else {
			MyAppWidgetManager.updateAppWidget(context, views, THIS_APPWIDGET.flattenToString());
		}
	}
	/**
	 * Sets every click action and toggle icon on the given views; it must run before they are
	 * broadcast, because RemoteViews carries these actions along with it.
	 */
	protected void linkButtons(Context context,RemoteViews views){
		ComponentName serviceName = new ComponentName(context,
                SwitchService.class);
		//firstView
		Intent intent = new Intent(SwitchService.WIFI_ACTION);
        intent.setComponent(serviceName);
        // Every service PendingIntent here uses request code 0 and flags 0, so they stay distinct
        // only because each intent has a different action.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                intent, 0);
        views.setOnClickPendingIntent(R.id.firstView, pendingIntent);
        
        //secondView
        intent=new Intent(SwitchService.DATA_ACTION);
        intent.setComponent(serviceName);
        pendingIntent=PendingIntent.getService(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.secondView, pendingIntent);
		
        //thirdView
        intent=new Intent(SwitchService.GPS_ACTION);
        intent.setComponent(serviceName);
        pendingIntent=PendingIntent.getService(context, 0, intent, 0);
        // The GPS button gets a click action but no state icon, so it keeps whatever image the
        // layout gives it.
        views.setOnClickPendingIntent(R.id.thirdView, pendingIntent);
		
        //fourthView
        intent=new Intent(SwitchService.BLUETOOTH_ACTION);
        intent.setComponent(serviceName);
        pendingIntent=PendingIntent.getService(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.fourthView, pendingIntent);
        
        //fifthView
        intent=new Intent(SwitchService.AIR_ACTION);
        intent.setComponent(serviceName);
        pendingIntent=PendingIntent.getService(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.fifthView, pendingIntent);
        //sixView
        intent=new Intent(context,SwitchWidgetActivity.class);
        pendingIntent=PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.six, pendingIntent);
        
        
        // Icons read the live state at draw time; Wi-Fi still enabling already counts as on.
        if(WifiController.getWifiState(context)){
			views.setImageViewResource(R.id.firstView, R.drawable.wifi_on);
		}else {
			views.setImageViewResource(R.id.firstView, R.drawable.wifi);
		}
		if(DataControl.isDataEnabled(context)){
			views.setImageViewResource(R.id.secondView, R.drawable.network_on);
		}
		else {
			views.setImageViewResource(R.id.secondView, R.drawable.network_off);
		}
		// A device with no Bluetooth adapter returns null here and shows the off icon.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    
    	if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
			views.setImageViewResource(R.id.fourthView, R.drawable.bluetooth_on);
		}else{
			views.setImageViewResource(R.id.fourthView, R.drawable.bluetooth_off);
		}
    	
    	if(FlightModeControl.isFlightModeOn(context)){
			views.setImageViewResource(R.id.fifthView, R.drawable.air_on);
		}else{
			views.setImageViewResource(R.id.fifthView, R.drawable.air_off);
		}
        
    }
    /**
     * Delegates unchanged to the base class.
     */
    @Override
    public IBinder peekService(Context myContext, Intent service){
    	return super.peekService(myContext, service);
    }
}
