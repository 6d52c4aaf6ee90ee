/*
 * Runs a long-lived Android service that puts itself in the foreground with an ongoing
 * notification, then starts NTP time updates, loads configuration, initialises the connection and
 * protocol layers, and applies the loaded settings to the dispatcher. Foreground start and stop go
 * through methods resolved by reflection, so the same code uses startForeground/stopForeground
 * where they exist and setForeground otherwise. A static instance reference lets other code reach
 * the running service, for example to switch location updates on the handler's thread or to post a
 * message notification. A battery receiver forwards each reported level to tracking.
 */
package com.telnoro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;

import com.telnoro.api.ConfigurationApi;
import com.telnoro.api.ConnectionApi;
import com.telnoro.api.DatabaseApi;
import com.telnoro.api.LocationApi;
import com.telnoro.api.ProtocolApi;
import com.telnoro.api.TimeApi;
import com.telnoro.api.TrackingApi;
import com.telnoro.model.Dispatcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TelnoRoService extends Service {
    private NotificationManager mNM;
    /**
     * Created while the service is constructed, so runnables posted to it run on that thread, the
     * main thread for an Android service.
     */
    private Handler handler = new Handler();
    
    /**
     * Null until the system first constructs the service.
     */
    private static TelnoRoService instance = null;
    public static synchronized TelnoRoService getInstance() {
    	return instance;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	Debug.out("TelnoRoService", "onBind");
        return null;
    }

    /**
     * Parameter type lists for the reflective lookups; they must match the platform signatures
     * exactly, or getMethod throws NoSuchMethodException.
     */
    private static final Class<?>[] mSetForegroundSignature = new Class[] {
        boolean.class};
    private static final Class<?>[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class[] {
        boolean.class};
        
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Argument arrays are refilled and reused on every call instead of being allocated each time.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    /**
     * Invokes a reflectively resolved service method, logging any failure.
     */
    void invokeMethod(Method method, Object[] args) {
    	Debug.out("TelnoRoService", "invokeMethod");
        try {
            // InvocationTargetException wraps whatever the invoked method threw; it and access
            // errors are only logged, so the caller never learns that the call failed.
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            Debug.out("TelnoRo", "Unable to invoke method" + e.toString());
        } catch (IllegalAccessException e) {
        	Debug.out("TelnoRo", "Unable to invoke method" + e.toString());
        }
    }
    
    /**
     * Uses startForeground(id, notification) when the lookup found it; otherwise sets the
     * foreground flag with setForeground(true) and posts the notification itself under the same
     * id, so stopForegroundCompat can cancel it by that id.
     */
    void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
    	Debug.out("TelnoRoService", "startForegroundCompat");
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }

        // Fall back on the old API.
        mSetForegroundArgs[0] = Boolean.TRUE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
        mNM.notify(id, notification);
    }

    /**
     * Mirror of startForegroundCompat: stopForeground(true) also removes the notification, while
     * the fallback cancels it by id first and then clears the foreground flag.
     */
    void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
    	Debug.out("TelnoRoService", "stopForegroundCompat");
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
            return;
        }

        // Fall back on the old API.
        mNM.cancel(id);
        mSetForegroundArgs[0] = Boolean.FALSE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }

    /**
     * Because the constructor sets it, getInstance is non-null before onCreate runs.
     */
    public TelnoRoService() {
    	instance = this;
    	Debug.out("TelnoRoService", "TelnoRoService");
    }
    
    @Override
    public void onCreate() {
    	Debug.out("TelnoRoService", "onCreate");
    	
    	instance = this;
    	
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        // Look up the foreground APIs by reflection.
        try {
            // Both lookups share one try, so if either method is missing both are nulled, and
            // start and stop both take the old-API path.
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStopForeground = null;
            mStartForeground = null;
        }
        try {
            // A missing setForeground is ignored, leaving mSetForeground null.
            mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
        } catch (NoSuchMethodException e) {
        }

        CharSequence text = Text.getText(Text.SERVICE_IS_RUNNING);
        Intent notificationIntent = new Intent(this, TelnoRoActivity.class);
        // Tapping the ongoing notification opens the main activity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        
        Notification notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());
        notification.setLatestEventInfo(getApplicationContext(), this.getText(R.string.app_name), text, contentIntent);
        // Must come after mNM and the reflective lookups are set, since the fallback path uses
        // both.
        startForegroundCompat(NOTIFICATION, notification);
        
        // Start NTP Updater
        TimeApi.getInstance().startNTPUpdater();
        
        DatabaseApi dbApi = new DatabaseApi();
        dbApi.close();
        
        // Initialize application
        ConfigurationApi.getInstance().load();
        // Runs only after ConfigurationApi.load; the protocol layer is initialised before it is
        // started, and the dispatcher then gets every loaded parameter through getAllParams.
        ConnectionApi.getInstance().init();
        ProtocolApi.getInstance().init();
        ProtocolApi.getInstance().start();
        Dispatcher.getInstance().reconfigureApplication(ConfigurationApi.getInstance().getAllParams());
        
        // Connect only when no client state is stored
        if (ConfigurationApi.getInstance().getInt(ConfigurationApi.C_STATE, -1) == -1)
        		ConnectionApi.getInstance().connect();
        
        // Battery receiver
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));	
    }
    
    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering in onCreate also delivers the
     * current level at once.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver () {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The raw level is passed on without scaling by EXTRA_SCALE; an intent lacking the
			// extra gives 0, which is forwarded like a real reading.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			Debug.out("Battery", "battery level: " + level);
			
			TrackingApi.getInstance().checkBatteryLevel(level);
       	}
    };

    @Override
    public void onDestroy() {
    	Debug.out("TelnoRoService", "onDestroy");
    	// Pairs with the registration in onCreate; unregistering a receiver that is not registered
    	// throws IllegalArgumentException.
    	unregisterReceiver(batteryReceiver);
        stopForegroundCompat(NOTIFICATION);
    }
    
    /**
     * Posting moves the LocationApi start or stop onto the handler's thread whatever thread the
     * caller is on; start receives the static instance as its context.
     */
    public void switchLocationApi(final boolean on) {
        handler.post(new Runnable() {
            public void run() {
            	if (on) LocationApi.getInstance().start(instance);
            	else LocationApi.getInstance().stop();
            }
        });
    }
    
    public void postNotification(String message) {
    	Debug.out("TelnoRoService", "Creating notification");
    	
    	Intent notificationIntent = new Intent(this, TelnoRoActivity.class);
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    	
    	// Posted under id 1, so each new message replaces the previous one and leaves the
    	// foreground notification, posted under NOTIFICATION, in place.
    	Notification notification = new Notification(R.drawable.icon, message, System.currentTimeMillis());
    	notification.setLatestEventInfo(getApplicationContext(), this.getText(R.string.app_name), message, contentIntent);
    	notification.defaults |= 0x11;
    	
    	NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
    	notificationManager.notify(1, notification);
    }
    
    /**
     * Id used by both foreground start and stop; it has to differ from the id 1 used by
     * postNotification, or a message would replace the ongoing notification.
     */
    private static final int NOTIFICATION = 0x1234;

}
