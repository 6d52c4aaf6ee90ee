/*
 * Robolectric tests of the main screen, driven through the phone helper inherited from AppTest.
 * Each test starts the app with key=value configuration lines, then taps, presses or moves the
 * activity through its lifecycle. It then checks view visibility, drawables, dialogs,
 * notifications and the frames the app sends, which expect matches as regular expressions.
 */
package com.telnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreenTest extends AppTest {

	@Test
	public void startShowsNotificationAndMainScreen() throws Exception {
		// With 16=1 in the configuration, the SOS check further down expects the button to be
		// shown.
		start("16=1");
		assertEquals("GPS Life application is running.",
				shadowOf(shadowOf(phone.service).getLastForegroundNotification()).getContentText());
		// All five of these views must be visible right after start, while both scroll popups
		// start hidden.
		for (int id : new int[] {R.id.container, R.id.gps_icon, R.id.online_icon, R.id.info_icon, R.id.messages_icon}) {
			assertEquals(View.VISIBLE, visibility(id));
		}
		assertEquals("SOS shown as configuration.txt says", View.VISIBLE, visibility(R.id.sos));
		assertEquals(View.GONE, visibility(R.id.info_scroll));
		assertEquals(View.GONE, visibility(R.id.message_scroll));
		// The first frame carries an empty ID list and a CF map whose key 1 holds the language, en
		// under the default locale; polishLocaleGivesPolishTexts checks the pl variant.
		expect("\\d+;ID=\\[\\];CF=\\{\"1\":\"en\"\\}");
	}

	@Test
	public void infoIconTogglesPopupAndBackClosesIt() throws Exception {
		start();
		phone.command("tap info_icon");
		assertEquals(View.VISIBLE, visibility(R.id.info_scroll));
		// The icon swaps to its opened drawable only while the popup shows, and back restores the
		// plain one.
		assertEquals(R.drawable.button_info_opened, drawable(R.id.info_icon));
		phone.command("back");
		assertEquals(View.GONE, visibility(R.id.info_scroll));
		assertEquals(R.drawable.button_info, drawable(R.id.info_icon));
		// Two taps in a row must leave the popup closed, so the icon toggles rather than only
		// opening.
		phone.command("tap info_icon");
		phone.command("tap info_icon");
		assertEquals(View.GONE, visibility(R.id.info_scroll));
	}

	@Test
	public void disabledNetworkLocationAsksForItsSettings() throws Exception {
		// Starting with 17=3 must raise the NO_BTS_SERVICE dialog, whose Settings button opens the
		// system location source settings.
		start("17=3");
		assertEquals(Text.getText(Text.NO_BTS_SERVICE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() + "");
		phone.press("Settings");
		// The press is run through idle before the next started activity is read, so its click has
		// been handled by then.
		phone.idle();
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(settings);
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
	}

	@Test
	public void notificationsClearedOnUnlockWhileVisible() throws Exception {
		start();
		NotificationManager nm = (NotificationManager) phone.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		phone.service.postNotification("x");
		phone.screen.pause().stop();
		// The unlock broadcast arrives while the screen is stopped, so the notification must
		// survive it; only restarting the screen clears it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		phone.idle();
		assertEquals("kept while the screen is hidden", 1, shadowOf(nm).size());
		phone.screen.restart().start();
		assertEquals("cleared when the screen starts", 0, shadowOf(nm).size());
		phone.service.postNotification("x");
		// Once the screen is visible again, an unlock broadcast clears a newly posted notification
		// at once.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		phone.idle();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void closedScreenStopsItsIconFlashers() throws Exception {
		answerOk = false;
		start("0=1", "17=1");
		expect("\\d+;ID=.*");
		// The flashers are read by reflection; they exist while the screen is up and must be
		// nulled by destroy, so nothing keeps animating a dead activity.
		assertNotNull(field(phone.activity, "gpsIconFlasher"));
		assertNotNull(field(phone.activity, "onlineIconFlasher"));
		phone.screen.pause().stop().destroy();
		assertNull(field(phone.activity, "gpsIconFlasher"));
		assertNull(field(phone.activity, "onlineIconFlasher"));
	}

	@Test
	public void backgroundFollowsOrientation() throws Exception {
		start();
		assertEquals(R.drawable.background_portrait, drawable(R.id.container));
		// Switching the qualifiers to landscape and passing a copy of the new configuration lets
		// the activity pick the landscape background.
		RuntimeEnvironment.setQualifiers("+land");
		phone.screen.configurationChange(new Configuration(phone.activity.getResources().getConfiguration()));
		phone.idle();
		assertEquals(R.drawable.background_landscape, drawable(R.id.container));
	}

	@Test
	public void polishLocaleGivesPolishTexts() throws Exception {
		// The default locale is saved and restored in finally so later tests keep their own, and
		// Text.lang is cleared on both sides so the cached language does not carry across tests.
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("pl", "PL"));
			setField(Text.class, "lang", null);
			start();
			assertEquals("Aplikacja GPS Life zosta\u0142a uruchomiona.",
					shadowOf(shadowOf(phone.service).getLastForegroundNotification()).getContentText());
			expect("\\d+;ID=\\[\\];CF=\\{\"1\":\"pl\"\\}");
		} finally {
			Locale.setDefault(locale);
			setField(Text.class, "lang", null);
		}
	}
}
