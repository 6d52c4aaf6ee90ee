package com.telnoro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.telnoro.api.ConfigurationApi;
import com.telnoro.api.ConnectionApi;
import com.telnoro.api.LocationApi;
import com.telnoro.api.ProtocolApi;
import com.telnoro.api.TrackingApi;
import com.telnoro.api.delegate.ConnectionApiDelegate;
import com.telnoro.api.delegate.LocationApiDelegate;
import com.telnoro.model.Dispatcher;
import com.telnoro.model.Element;
import com.telnoro.model.Message;
import com.telnoro.model.Messages;
import com.telnoro.ui.Forms;
import com.telnoro.ui.UIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TelnoRo UI 
 * 
 * This is the main class for the UI, it cares about user interaction, 
 * showing messages, etc.
 */
public class TelnoRoActivity extends Activity implements LocationApiDelegate, ConnectionApiDelegate {

	/**
	 * Created with the activity on the main thread, so everything posted here runs on the UI
	 * thread.
	 */
	private Handler handler = new Handler();							// General handler of the UI
	/**
	 * Set to null in onDestroy; posted runnables that check it do nothing after that.
	 */
	private TelnoRoActivity context = null;

	// Types of alterable popups	
	private static final int POPUP_NONE = 0;
	private static final int POPUP_INFO = 1;
	private static final int POPUP_MESSAGES = 2;
	
	// Currently visible popup
	private int visiblePopup = POPUP_NONE;
	private boolean hasModalPopup = false;
	private boolean visible = false;
	
	// To indicate if we have to get the TP after scheduling
	private boolean getTP = false;
	
	// Indicates if the SOS button is gray and will be enabled after a timer
	private boolean sosGray = false;
	
	private ScreenBroadcastReceiver screenBroadcastReceiver = null;

	/**
	 * Constructor
	 */
	public TelnoRoActivity() {
		context = this;
	}

	/**
	 * Creates the UI, instantiate some variables, loads definitions, etc
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Debug.out( "+++ onCreate" );
		setContentView(R.layout.main);

		// Register as delegate of the connection and location APIs
		ConnectionApi.getInstance().registerDelegate( this );
		LocationApi.getInstance().registerDelegate( this );
		
		// Set activity
		Dispatcher.getInstance().setActivity( this );
		Forms.getInstance().setActivity( this );

		// Register a broadcast receiver to control SCREEN ON/OFF and cancel our notifications when press key
		final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction( Intent.ACTION_SCREEN_OFF );
		filter.addAction( Intent.ACTION_USER_PRESENT );
		screenBroadcastReceiver = new ScreenBroadcastReceiver( this );
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver( screenBroadcastReceiver, filter );

    }
	
	@Override
	protected void onStart() {
		super.onStart();
		Debug.out( "+++ onStart" );
		visible = true;
	    updateScreen();
	    showLastForm();
	    updateMessagesList();
	    ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Debug.out( "+++ onResume" );

		// Check for status alarms and stuff
		LocationManager lm = (LocationManager)getSystemService( Context.LOCATION_SERVICE );
		boolean gpson = false;
		boolean btson = false;
		if ( lm != null ) {
			gpson = lm.isProviderEnabled( LocationManager.GPS_PROVIDER );
			btson = lm.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
		}
		Debug.out( "GPS enabled: " + (gpson ? "YES" : "NO"));
		Debug.out( "BTS enabled: " + (btson ? "YES" : "NO"));
		ConnectivityManager cm = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE );
		boolean connected = false;
		if ( cm != null ) {
		    // Only mobile or Wi-Fi networks count, and a connection still being set up counts as
		    // connected.
		    for( NetworkInfo info : cm.getAllNetworkInfo() ) {
		        if ( info.getType() == ConnectivityManager.TYPE_MOBILE || info.getType() == ConnectivityManager.TYPE_WIFI ) {
		        	if ( info.isConnectedOrConnecting() ) {
		        		connected = true;
		        		break;
		        	}
		        }
		    }
		}
		Debug.out( "CONNECTION enabled: " + (connected ? "YES" : "NO"));
		// Localization mode 1 needs the GPS provider, 2 or 3 need the network provider.
		// Only one dialog is shown, and the provider checks come before the network check. It
		// shows again on every resume until the cause is gone.
		int mode = ConfigurationApi.getInstance().getInt( ConfigurationApi.C_LOCALIZATION_MODE );
		if ( mode == 1 && !gpson ) {
			showServiceDialog( DIALOG_DISABLED_GPS );
		} else if ( ( mode == 2 || mode == 3 ) && !btson ) {
			showServiceDialog( DIALOG_DISABLED_BTS );
		}
		// Now check what happens when connection is not available
		else if ( !connected ) {
			showServiceDialog( DIALOG_DISABLED_NETWORK );
		}
		
	}
	
	@Override
	protected void onPause() {
		Debug.out( "+++ onPause" );
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		Debug.out( "+++ onStop" );
		visible = false;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Debug.out( "+++ onDestroy" );
		
		Forms.getInstance().setActivity( null );
		Dispatcher.getInstance().setActivity( null );
		
		// Unregister from the location and connection APIs
		LocationApi.getInstance().unregisterDelegate( this );
		ConnectionApi.getInstance().unregisterDelegate( this );
		// Stop the icon flashers, which would otherwise run on for the dead screen
		cancelGPSIconFlasher();
		cancelOnlineIconFlasher();
		// Pending posts that check context become no-ops from here on.
		context = null;
		unregisterReceiver( screenBroadcastReceiver );
		super.onDestroy();
	}

	/**
	 * Returns TRUE if the main activity is visible, FALSE if it is not.
	 */
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * React to orientation changes
	 */
	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		updateBackground();
	}

	/* Location and Connection Delegates
	 */

	public void locationApiDidStart() {
		updateGPSIcon();
	}

	public void locationApiDidStop() {
		updateGPSIcon();
	}

	public void locationApiDidUpdateLocation( Location location ) {
		updateGPSIcon();
	}
	
	public void connectionApiStatusDidChange( final int status ) {
		updateOnlineIcon();
		// Status 2 is the one that shows the online icon as on.
		if ( status == 2 ) {
			// After a press greyed the button, it comes back GRAY_SOS_TIME seconds after status 2,
			// not at once.
			if ( sosGray ) {
				scheduleSOSTimer( Settings.GRAY_SOS_TIME );
			} else {
				enableSOS();
			}
			if ( getTP ) {
				// Set by a mode 3 press; cleared before sending so a second status change does not
				// send again.
				getTP = false;
				scheduleTPForSOS();
			}
		}
	}
	
	/**
	 * Incoming packets are not used by this screen.
	 */
	public void connectionApiNewPacketDidArrive( ArrayList<Element> arrayList ) {}
	
	/**
	 * Updates the whole background of the app, depending on the sizes of the screen and the current orientation.
	 */
	public void updateBackground() {
		// Posted to the UI thread
		handler.post(new Runnable() { public void run() { if ( context != null ) { UIUtils.updateBackground( context ); } } });
	}
	
	/**
	 * Method to send the TP for the SOS button
	 */
	private boolean scheduleTPForSOS() {
		 boolean ok = true;
		 // On failure a toast is shown and false is returned, so callers leave the button enabled.
		 if ( !TrackingApi.getInstance().scheduleTP( 2, 2 ) ) {
			 ok = false;
			 handler.post(new Runnable() { public void run() { 
				 if ( context != null ) {
					 Toast.makeText( context, Text.getText( Text.SOS_NO_LOCATION_MESSAGE ), Toast.LENGTH_LONG ).show(); 
				 }
			 } });
		 }
		 return ok;
	}
	
	/**
	 * Schedules a timer to enable the SOS button after the given seconds
	 * 
	 * @param seconds
	 */
	private void scheduleSOSTimer( int seconds ) {
		// The task runs on the timer's thread; enableSOS posts back to the UI thread. For example,
		// 3 seconds gives a 3000 ms delay.
		final Timer timer = new Timer();
		timer.schedule( new TimerTask() { 
			public void run() { enableSOS(); timer.cancel(); } }
		, seconds * 1000 );
	}
	
	/**
	 * Enables the SOS button
	 */
	private void enableSOS() {
		handler.post(new Runnable() { public void run() { 
			ImageButton ib = (ImageButton)findViewById( R.id.sos ); 
			if ( ib != null ) { 
				ib.setEnabled( true );
				ib.setClickable( true );
				// Only cleared when the button exists.
				sosGray = false;
			}
		} });		
	}
	
	/**
	 * Updates whatever is necessary in the main screen. This method can be called from outside 
	 * of the UI thread so it will be posted and executed in its own context. The same happens
	 * if it comes from outside the main application thread.
	 */
	public void updateScreen() {
		
		// Post update to UI thread
		handler.post(new Runnable() { public void run() { 
		
			// Each update its a bit independent by now, so I'll just handle it here...
			ImageButton ib = (ImageButton)findViewById( R.id.sos );
			if ( ib != null ) {
				// Listeners are attached again on each call, so only the latest set is active.
				ib.setOnLongClickListener( new View.OnLongClickListener() {
					
					public boolean onLongClick( View view ) {
						if( !hasModalPopup ) {
							// SOS mode 0 hides the button and ignores presses.
							int mode = ConfigurationApi.getInstance().getInt( ConfigurationApi.C_SOS_ENABLED );
							if ( mode > 0 ) {
								
								// Mode different than OFF, schedule TP, press more than once will have no effect besides 3 seconds downtime.
								if ( mode == 1 || ConnectionApi.getInstance().status() == 2 ) {
									if ( scheduleTPForSOS() ) {
										view.setEnabled( false );
										view.setClickable( false );
										sosGray = true;
										scheduleSOSTimer( Settings.GRAY_SOS_TIME );
									}
								} else if ( mode == 2 ) {
									// Mode 2 while not at status 2: send, and keep the button grey
									// until status 2 arrives.
									if ( scheduleTPForSOS() ) {
										view.setEnabled( false );
										view.setClickable( false );
										sosGray = true;
									}
								} else if ( mode == 3 ) {
									// Mode 3 while not at status 2: grey the button, connect, and
									// send only when status 2 arrives.
									view.setEnabled( false );
									view.setClickable( false );
									sosGray = true;
									getTP = true;
									ConnectionApi.getInstance().connect();
								}
							}
						}
						// Always consumes the long press, even when it is ignored.
						return true;
					} 
				});
				ib.setVisibility( ( ConfigurationApi.getInstance().getInt( ConfigurationApi.C_SOS_ENABLED ) > 0 ? View.VISIBLE : View.GONE ));
			}
			
			ImageView iv = (ImageView)findViewById( R.id.info_icon );
			if ( iv != null ) {
				iv.setOnClickListener( new View.OnClickListener() {
					public void onClick( View v ) {
						if ( !hasModalPopup ) {
							showHidePopup( POPUP_INFO );
						}
					}
				});
			}
			iv = (ImageView)findViewById( R.id.messages_icon );
			if ( iv != null ) {
				iv.setOnClickListener( new View.OnClickListener() {
					public void onClick( View v ) {
						// The messages popup opens only when there are messages.
						if ( !hasModalPopup && Messages.getInstance().hasMessages() ) {
							showHidePopup( POPUP_MESSAGES );
						}
					}
				});
			}
			
			updateInfoIcon();
			updateMessagesIcon();
			updateGPSIcon();
			updateOnlineIcon();
		} });
		
		// Update the background
		updateBackground();
	}
	
	// Pop ups
	private void showHidePopup( final int popup ) {
		// Toggles: asking for the open popup closes it, another one replaces it. POPUP_NONE always
		// leaves none open.
		visiblePopup = visiblePopup == popup ? POPUP_NONE : popup;
		handler.post(new Runnable() { public void run() { 
			findViewById( R.id.info_scroll ).setVisibility( visiblePopup == POPUP_INFO ? View.VISIBLE : View.GONE );
			findViewById( R.id.messages_scroll ).setVisibility( visiblePopup == POPUP_MESSAGES ? View.VISIBLE : View.GONE );
			updateInfoIcon();
			updateMessagesIcon();
		} });
	}
	
	// Messages
	public void updateMessagesList() {
		
		// Post update to UI thread
		handler.post(new Runnable() { public void run() { 
			
			// Some vars
			LinearLayout layout = (LinearLayout)findViewById( R.id.messages_container );

			// Make sure there's something to do
			if ( layout != null ) {
				// The list is rebuilt from scratch on each call.
				layout.removeAllViews();
				Collection<Message> msgs = Messages.getInstance().getMessages();
				if ( msgs != null && !msgs.isEmpty() ) {
					int i = 0;
					int size = msgs.size();
					for ( Message message : msgs ) {
						// The last argument is false only for the last message; with 3 messages it
						// is true, true, false.
						Forms.getInstance().displayLabel( message, layout, i < size - 1 );
						i++;
					}
				} else if ( visiblePopup == POPUP_MESSAGES ) {
					// If it's visible but no msgs lets hide
					showHidePopup( POPUP_MESSAGES );
				}
				updateMessagesIcon();
			}
			
		} });

	}

	/**
	 * Shows up the message to interact with the FM or PR.
	 * 
	 * @param message
	 * 			Message object
	 */
	public void showMessage( final Message message ) {
		handler.post(new Runnable() { public void run() { 
			ScrollView sv = (ScrollView)findViewById( R.id.message_scroll );
			if ( sv != null ) {
				// Blocks popups and the SOS long press until dismissMessageView clears it.
				hasModalPopup = true;
				sv.setVisibility( View.VISIBLE );
				sv.scrollTo( 0, 0 );
				Forms.getInstance().display( message );
				message.markVisited();
				// Refreshed after markVisited so the list shows the new state.
				updateMessagesList();
			}
		} });
	}

	/**
	 * Hides the visible message view
	 */
	public void dismissMessageView() {
		handler.post(new Runnable() { public void run() { 
			// Deleted so that showLastForm does not reopen this form on the next start.
			FileUtils.delete( Settings.LAST_FORM_FILE );
			ViewGroup vg = ((ViewGroup)findViewById( R.id.message_scroll ));
			if ( vg != null ) {
				vg.setVisibility( View.GONE );
				hasModalPopup = false;
			}
		} });
	}

	/**
	 * Catches the back key events to hide the pop ups
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		boolean consumed = true;
		// Back closes an open popup only when no message form is open; any other key, or back in
		// other states, goes to the default handling.
		if ( keyCode == KeyEvent.KEYCODE_BACK && !hasModalPopup && visiblePopup != POPUP_NONE ) {
			handler.post(new Runnable() { public void run() { showHidePopup( POPUP_NONE ); } });
		} else {
			consumed = super.onKeyDown( keyCode, event );
		}
		return consumed;
	}

	/**
	 * Show the last form on the screen
	 */
	public void showLastForm() {
		
		// Read the identifier of the form
		String sid = FileUtils.read( Settings.LAST_FORM_FILE );
		if ( sid != null ) {
			// The file must hold a decimal number, or Long.parseLong throws. Ids of 0 or below are
			// ignored.
			long id = Long.parseLong( sid );
			if ( id > 0 ) {
				Message message = Messages.getInstance().getMessage( id );
				if( message != null ) {
					showMessage( message );
				}
			}
		}
		
	}

	/**
	 * Action performed by the form
	 * 
	 * @param message
	 * 			Message related to the form
	 * @param button
	 * 			ID of the button pressed
	 * @param fields
	 * 			Field values
	 */
	public void formAction( Message message, String button, HashMap<String,Forms.FormActionField> fields ) {
		
		// Check for invalid fields with regex
		boolean correct = true;
		// A field with a null or empty regexp is not checked. A null value is tested as an empty
		// string. matches() needs the whole value to match, and the first failure stops the loop.
		if ( fields != null && fields.size() > 0 ) {
			for ( String key : fields.keySet() ) {
				Forms.FormActionField faf = fields.get( key );
				if ( faf.regexp != null && faf.regexp.length() > 0 ) {
					Pattern p = Pattern.compile( faf.regexp );
					Matcher m = p.matcher( faf.value == null ? "" : faf.value );
					if ( m.matches() ) {
						Debug.out( "match", key + ": string '" + faf.value + "' matches regexp: " + faf.regexp );
					} else {
						Debug.out( "match", key + ": string '" + faf.value + "' DOES NOT match regexp: " + faf.regexp );
						correct = false;
						break;
					}
				}
			}
 		}

		// Check if it's ok to send the response
		if ( !correct ) {
			// When a field fails, the message is kept and the form stays open.
			if ( context != null ) Toast.makeText( context, Text.getText( Text.INCORRECT_FIELDS ), Toast.LENGTH_SHORT).show();
		} else {
		
			// Send the response
			ProtocolApi.getInstance().scheduleFM( message.id, button, message.tag, fields );
		
			// Remove message if pressed any action
			removeMessage( message );
		
		}
	}

	/**
	 * Action performed by message label
	 * 
	 * @param message
	 * 			Message related to the label
	 */
	public void formLabelClicked( Message message ) {
		showMessage( message );
	}
	
	/**
	 * Action performed by the form related to [later]
	 * 
	 * @param message
	 */
	public void formLaterPressed( Message message ) {
		dismissMessageView();
	}
	
	/**
	 * Action performed by the form related to [delete]
	 * 
	 * @param message
	 */
	public void formDeletePressed( Message message ) {
		removeMessage( message );
	}

	/**
	 * Removes the message, rebuilds the list, and closes the form, which also deletes
	 * last_form.txt.
	 */
	private void removeMessage( Message message ) {
		Messages.getInstance().remove( message );
		updateMessagesList();
		dismissMessageView();
	}
	
	/**
	 * Update the information icon at the bottom of the main screen
	 */
	public void updateInfoIcon() {
		handler.post(new Runnable() { public void run() { 
			ImageView iv = (ImageView)findViewById( R.id.info_icon );
			if ( iv != null ) {
				iv.setImageResource( visiblePopup == POPUP_INFO ? R.drawable.button_info_opened : R.drawable.button_info );
			}
		} });		
	}
	
	/**
	 * Updates the icon in the bottom layout, but only if the main screen has been shown
	 * (has because setContentView(...) has been called at least once).
	 */
	public void updateMessagesIcon() {
		handler.post(new Runnable() { public void run() { 
			ImageView iv = (ImageView)findViewById( R.id.messages_icon );
			if ( iv != null ) {
				iv.setImageResource( Messages.getInstance().hasMessages() ? ( visiblePopup == POPUP_MESSAGES ? R.drawable.button_msg_opened : R.drawable.button_msg_on ) : R.drawable.button_msg );
			}
		} });
	}

	/**
	 * Updates the icon of the connection status (top-right, near the satellite icon)
	 * This also takes care about the client connection status
	 */
	private Timer onlineIconFlasher = null;
	public synchronized void updateOnlineIcon() {
		
		// Get status
		int status = ConnectionApi.getInstance().status();
		Debug.out("*** status: " + status + ", authorized: " + ProtocolApi.getInstance().isConnectionAuthorized());
		
		// Flashes while the status is not 0 and not (2 and authorized). Status 0 shows steady off;
		// status 2 with authorization shows steady on.
		if ( status != 0 && ( status != 2 || !ProtocolApi.getInstance().isConnectionAuthorized() ) ) {
			
			// Flash it if not flashing already
			if ( onlineIconFlasher == null ) {
				TimerTask task = new TimerTask() {
					
					private boolean on = true;
					public void run() {
						// A null field means the timer was cancelled; this skips a run that was
						// already under way.
						if ( onlineIconFlasher != null ) {
							updateOnlineStatusIcon( on );
							on = !on;
							// Once authorized, the state is checked again from the timer thread,
							// which cancels the flashing.
							if ( ProtocolApi.getInstance().isConnectionAuthorized() ) {
								updateOnlineIcon();
							}
						}
					}
				};
	
				onlineIconFlasher = new Timer();
				// The first toggle runs at once, then one every ICON_FLASHING_PERIOD.
				onlineIconFlasher.scheduleAtFixedRate( task, 0, Settings.ICON_FLASHING_PERIOD );
			}
		} else {
			
			// Cancel flasher timer if ON
			cancelOnlineIconFlasher();
			
			// Show the image for it
			updateOnlineStatusIcon( status == 2 );
		}
	}
	private synchronized void cancelOnlineIconFlasher() {
		if ( onlineIconFlasher != null ) {
			onlineIconFlasher.cancel();
			onlineIconFlasher = null;
		}
	}
	private void updateOnlineStatusIcon( final boolean on ) {
		handler.post(new Runnable() { public void run() { 
			ImageView iv = (ImageView)findViewById( R.id.online_icon );
			if ( iv != null ) {
				iv.setImageResource( on ? R.drawable.online_on : R.drawable.online_off );
			}
		} });
	}

	/**
	 * Updates the icon of the GPS satellite, top-left (for now).
	 */
	private Timer gpsIconFlasher = null;
	/**
	 * Enabled with a fix shows steady on, enabled without a fix flashes, and disabled shows steady
	 * off.
	 */
	public void updateGPSIcon() {
		boolean enabled = LocationApi.getInstance().enabled();
		boolean locationSet = LocationApi.getInstance().location() != null;
		if ( enabled ) {
			if( locationSet ) {
				cancelGPSIconFlasher();
				updateGPSStatusIcon( true );
			} else if ( gpsIconFlasher == null ) {
				TimerTask task = new TimerTask() {
					
					private boolean on = true;
					public void run() {
						if ( gpsIconFlasher != null ) {
							updateGPSStatusIcon( on );
							on = !on;
						}
					}
				};
	
				gpsIconFlasher = new Timer();
				gpsIconFlasher.scheduleAtFixedRate( task, 0, Settings.ICON_FLASHING_PERIOD );
			}
		} else {
			cancelGPSIconFlasher();
			updateGPSStatusIcon( false );
		}
	}
	private void updateGPSStatusIcon( final boolean on ) {
		handler.post(new Runnable() { public void run() { 
			ImageView iv = (ImageView)findViewById( R.id.gps_icon );
			if ( iv != null ) {
				iv.setImageResource( on ? R.drawable.gps_on : R.drawable.gps_off );
			}
		} });
	}
	private void cancelGPSIconFlasher() {
		if ( gpsIconFlasher != null ) {
			gpsIconFlasher.cancel();
			gpsIconFlasher = null;
		}
	}

	/**
	 * Shows a dialog offering to open the settings of a disabled service
	 */
	private static final int DIALOG_DISABLED_GPS = 0;
	private static final int DIALOG_DISABLED_BTS = 1;
	private static final int DIALOG_DISABLED_NETWORK = 2;
	private void showServiceDialog( final int type ) {
		String message = null;
		// An unknown type leaves the message null.
		switch( type ) {
			case DIALOG_DISABLED_GPS: message = Text.getText( Text.NO_GPS_SERVICE ); break;
			case DIALOG_DISABLED_BTS: message = Text.getText( Text.NO_BTS_SERVICE ); break;
			case DIALOG_DISABLED_NETWORK: message = Text.getText( Text.NO_CONNECTION ); break;
			default: break;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder
			.setMessage( message )
			.setCancelable( false )
			.setPositiveButton( Text.getText( Text.SETTINGS_DIALOG_BUTTON ), new DialogInterface.OnClickListener() {
				public void onClick( final DialogInterface dialog, final int id) {
					Intent ia = null;
					switch( type ) {
						case DIALOG_DISABLED_GPS: ia = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS ); break;
						// The network provider uses the same location settings screen as GPS.
						case DIALOG_DISABLED_BTS: ia = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS ); break;
						case DIALOG_DISABLED_NETWORK: ia = new Intent( android.provider.Settings.ACTION_WIRELESS_SETTINGS ); break;
						default: break;
					}
					if ( ia != null ) {
						startActivity( ia ); 
					}
				}
			})
			.setNegativeButton( Text.getText( Text.CANCEL_DIALOG_BUTTON ), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public class ScreenBroadcastReceiver extends BroadcastReceiver {

		// Reference to the main activity
		final TelnoRoActivity activity;

		/**
		 * Constructor that keeps a reference to the TelnoRo activity.
		 * 
		 * @param a
		 */
		public ScreenBroadcastReceiver( final TelnoRoActivity a ) {
			activity = a;
		}

		/**
		 * Method that receives the broadcast actions
		 */
		@Override
		public void onReceive( final Context context, final Intent intent ) {
			// Screen on and off are received but ignored. Unlocking clears notifications only
			// while the activity is visible.
			if ( Intent.ACTION_USER_PRESENT.equalsIgnoreCase( intent.getAction() ) && activity.isVisible() ) {
				((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
			}
		}
	}

}
