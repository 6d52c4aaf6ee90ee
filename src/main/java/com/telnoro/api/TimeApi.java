package com.telnoro.api;

import com.telnoro.Debug;
import com.telnoro.Settings;
import com.telnoro.ntp.NtpClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class TimeApi 
{
	private static TimeApi instance = null;

	private Timer timer = null;
	
	/** Clock offset in milliseconds obtained from NTP */
	
	private volatile long offset = 0;
	

	private TimeApi() {}
	
	
	public synchronized static TimeApi getInstance()
	{
		if (instance == null)
		{
			instance = new TimeApi();
		}
		return instance;
	}


	/**
	 * Start new thread which updates NTP clock offset once per hour.
	 * 
	 */
	public void startNTPUpdater()
	{
		// Cancelling first keeps a restart from leaving two updaters.
		if (timer != null)
			timer.cancel();
		
		timer = new Timer();
		// Delay 0 makes the first sync happen immediately, then hourly.
		timer.scheduleAtFixedRate(new TimerTask(){
			
			@Override
			public void run() {

				Debug.out("TimeApi", "synchronizing time");
				setOffset(NtpClient.getOffset());
				Debug.out("TimeApi", "current offset: " + offset);

				
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss z'('Z')'");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Debug.out("TimeApi", "current date: " + sdf.format(
						new Date(getUTCTimestamp())));
			}
			
		}, 0, Settings.NTP_SERVER_REFRESH_INTERVAL_SECONDS * 1000);
	}
	

	
	public long getUTCTimestamp()
	{
		// Until the first sync the offset is 0, so this is the local clock. Local 1,000,000 ms
		// with offset -250 gives 999,750.
		return System.currentTimeMillis() + offset;
	}



	/**
	 * @return The number of seconds that have passed since the beginning of 1 Jan 1970
	 */
	public int getUTCTimestampInSeconds()
	{
		// Milliseconds are truncated, so 1,700,000,123,456 gives 1,700,000,123.
		return (int)(getUTCTimestamp() / 1000);
	}
	
	
	private synchronized void setOffset(long value)
	{
		offset = value;		
	}
	
}
