/*
 * Tests of location tracking and alarms. Fixes and battery levels are injected as phone commands,
 * where gps takes latitude, longitude, accuracy and an optional speed. The test then checks the TP
 * frames sent, or, with answerOk off, the TP rows left queued, which points counts by type. The
 * types seen are 0 for a location request, 1 for tracking, 2 for SOS, 3 for battery, 4 and 5 for
 * the geofence, and 6 and 7 for speed.
 */
package com.telnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.telnoro.api.DatabaseApi;
import com.telnoro.api.LocationApi;
import com.telnoro.api.ProtocolApi;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TrackingTest extends AppTest {

	/**
	 * One start argument holding two lines, passed whenever location must be running.
	 */
	private static final String LOCATING = "0=1\n17=1";

	/** Stored points of that type, alarms at priority 2. */
	private static long points(int type) {
		// The comma after the type keeps type 1 from matching 10 and up, so rows whose JSON has
		// nothing after the type are not counted.
		return rows().stream().filter(r -> r.startsWith("TP|") && r.contains("{\"type\":" + type + ",")).count();
	}

	@Test
	public void sosSendsPointWithFixAndToastsWithout() throws Exception {
		start(LOCATING, "16=1");
		expect("\\d+;ID=.*");
		phone.command("longpress sos");
		// Without a fix, a long press only shows a toast and queues nothing.
		assertEquals(Text.getText(Text.SOS_NO_LOCATION_MESSAGE), ShadowToast.getTextOfLatestToast());
		assertTrue(rows().isEmpty());
		phone.command("gps 52.5 21.25 10 36");
		phone.command("longpress sos");
		String point = expect("\\d+;TP=.*");
		// The fourth gps argument, 36, comes out as the speed and the third, 10, as the accuracy,
		// in a type 2 point with bearing 0.
		assertTrue(point, point.matches("\\d+;TP=\\{\"type\":2,\"time\":\\d+,\"lat\":52.5,\"lon\":21.25,\"speed\":36.*,\"bearing\":0,\"accuracy\":10\\}"));
		// The button is greyed right after sending and must be enabled again within 5 seconds.
		assertFalse("greyed", phone.activity.findViewById(R.id.sos).isEnabled());
		assertTrue(phone.waitFor(5, () -> phone.activity.findViewById(R.id.sos).isEnabled()));
	}

	@Test
	public void locationRequestIsAnsweredWithTaggedPoint() throws Exception {
		start(LOCATING);
		phone.command("gps 52.5 21.25 10");
		// A GL request tagged g1 is answered with a type 0 point carrying the same tag and the
		// current fix.
		send("1;GL+g1=");
		expect("\\d+;TP\\+g1=\\{\"type\":0,.*\"lat\":52.5,\"lon\":21.25.*");
	}

	@Test
	public void locationRunsInStateOneFiltersFixesAndDrivesGpsIcon() throws Exception {
		start(LOCATING);
		assertTrue(LocationApi.getInstance().enabled());
		// Without a fix the icon alternates, so both the on and the off drawable must appear in
		// turn.
		assertTrue("flashing without a fix", phone.waitFor(3, () -> drawable(R.id.gps_icon) == R.drawable.gps_on));
		assertTrue(phone.waitFor(3, () -> drawable(R.id.gps_icon) == R.drawable.gps_off));
		phone.command("gps 52.5 21.25 10");
		// A fix with accuracy 50, worse than the previous 10 and within a minute of it, is
		// dropped, so the latitude stays 52.5.
		phone.command("gps 53 22 50");
		assertEquals("a less accurate fix within a minute is dropped", 52.5, LocationApi.getInstance().location().getLatitude(), 0);
		phone.waitFor(1.5, null);
		assertEquals(R.drawable.gps_on, drawable(R.id.gps_icon));
		// Setting key 0 to 0 must stop location and leave the icon steadily off.
		send("1;SC+t1={\"0\":\"0\"}");
		assertTrue(phone.waitFor(5, () -> !LocationApi.getInstance().enabled()));
		phone.waitFor(1.5, null);
		assertEquals(R.drawable.gps_off, drawable(R.id.gps_icon));
	}

	@Test
	public void trackerSendsPointsByTime() throws Exception {
		// With 7=1 and 8=1, a single fix yields type 1 points repeatedly over time; two are
		// awaited.
		start(LOCATING, "7=1", "8=1");
		phone.command("gps 52.5 21.25 10");
		expect("\\d+;TP=\\{\"type\":1,.*");
		expect("\\d+;TP=\\{\"type\":1,.*");
	}

	@Test
	public void trackerSendsPointsByDistance() throws Exception {
		answerOk = false;
		// With 7=2 and 9=100, the first fix gives a point. 52.5001 is about 11 m further (0.0001
		// degrees of latitude is roughly 111 km times 0.0001) and gives none. 52.51, about 1.1 km
		// away, gives the second point.
		start(LOCATING, "7=2", "9=100");
		phone.command("gps 52.5 21.25 10");
		phone.command("gps 52.5001 21.25 10");
		phone.command("gps 52.51 21.25 10");
		assertEquals(2, points(1));
		assertTrue(rows().get(1).contains("\"lat\":52.51,"));
	}

	@Test
	public void bufferedPointsGoOutTogether() throws Exception {
		// With these settings, two type 1 points must go out together in one frame, separated by a
		// semicolon.
		start(LOCATING, "7=1", "8=1", "10=3", "15=2");
		phone.command("gps 52.5 21.25 10");
		expect("\\d+;TP=\\{\"type\":1,[^;]*\\};TP=\\{\"type\":1,[^;]*\\}");
	}

	@Test
	public void bufferedPointsBeyondOneBatchAllGoOut() throws Exception {
		start();
		expect("\\d+;ID=.*");
		DatabaseApi db = new DatabaseApi();
		// Thirty-one rows at priority 0 are queued directly; one scheduling call must send them
		// all, so no row is left with id 0.
		for (int i = 0; i < 31; i++) db.insertMessageToSend("TP", null, "{\"type\":1}", 0);
		db.close();
		ProtocolApi.getInstance().scheduleQueuedMessages();
		assertTrue(rows().stream().noneMatch(r -> r.endsWith("|0")));
	}

	@Test
	public void locationStartsOnceAProviderIsEnabled() throws Exception {
		start("0=0", "17=1");
		LocationManager manager = (LocationManager) phone.service.getSystemService(Context.LOCATION_SERVICE);
		// start must leave location off while the GPS provider is disabled, and a later start must
		// turn it on once the provider is enabled.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		LocationApi.getInstance().start(phone.service);
		assertFalse(LocationApi.getInstance().enabled());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		LocationApi.getInstance().start(phone.service);
		assertTrue(LocationApi.getInstance().enabled());
	}

	@Test
	public void geofenceAlarmsOncePerCrossingAcrossRestart() throws Exception {
		answerOk = false;
		// The first fix, 52.51, is about 1.1 km north of the fence centre and the second lies on
		// it, so entering gives exactly one type 4 alarm.
		String fence = "50=3\n51=52.5\n52=21.25\n53=100\n54=20";
		start(LOCATING, fence);
		phone.command("gps 52.51 21.25 10");
		phone.command("gps 52.5 21.25 10");
		assertEquals(1, points(4));
		start(LOCATING, fence);
		// After the restart, a fix with accuracy 30, above the 20 set by key 54, must not count as
		// leaving, and re-entering raises nothing because the inside state survived the restart.
		phone.command("gps 52.51 21.25 30");
		assertEquals("a fix less accurate than the fence's maximum is ignored", 0, points(5));
		phone.command("gps 52.5 21.25 10");
		assertEquals("none again after a restart", 1, points(4));
		phone.command("gps 52.51 21.25 10");
		assertEquals(1, points(5));
	}

	@Test
	public void batteryAlarmRaisedOnceUntilLevelIsBack() throws Exception {
		answerOk = false;
		// With 11=20, levels 5 and then 4 raise a single type 3 alarm; a rise to 50 re-arms it, so
		// the next drop to 5 raises a second.
		start(LOCATING, "11=20");
		phone.command("gps 52.5 21.25 10");
		phone.command("battery 5");
		phone.command("battery 4");
		assertEquals(1, points(3));
		phone.command("battery 50");
		phone.command("battery 5");
		assertEquals(2, points(3));
		assertTrue("alarms go at priority 2", rows().get(0).matches(".*\\|2\\|\\d+"));
	}

	@Test
	public void speedAlarmsRaisedOnceUntilCleared() throws Exception {
		answerOk = false;
		// With 12=50 and 13=20, speeds 80 and 90 raise one type 6 alarm. Dropping to 30, 10 and 5
		// raises one type 7, and 80 afterwards raises type 6 again.
		start(LOCATING, "12=50", "13=20");
		phone.command("gps 52.5 21.25 10 80");
		phone.command("gps 52.5 21.25 10 90");
		assertEquals(1, points(6));
		phone.command("gps 52.5 21.25 10 30");
		phone.command("gps 52.5 21.25 10 10");
		phone.command("gps 52.5 21.25 10 5");
		assertEquals(1, points(7));
		phone.command("gps 52.5 21.25 10 80");
		assertEquals(2, points(6));
	}
}
