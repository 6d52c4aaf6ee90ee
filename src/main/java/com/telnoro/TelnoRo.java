package com.telnoro;

import android.app.Application;
import android.content.Intent;
import android.os.Process;

public class TelnoRo extends Application {

	/* Singleton
	 */
	private static TelnoRo instance = null;
	/**
	 * Returns null until the constructor has run.
	 */
	public static synchronized TelnoRo getInstance() { return instance; }
	
	/**
	 * Constructor
	 */
	public TelnoRo() {
		super();
		
		// Set thread priority
		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

		// Keep a reference to ourselves
		instance = this;
	}
	
	/**
	 * Starts the background service
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Start service!
		Intent intent = new Intent( this, TelnoRoService.class );
		// Started from onCreate, so the service starts when the process does, even before any
		// activity.
		startService( intent );
	}

}
