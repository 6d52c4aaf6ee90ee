/*
 * Stand-in for the phone itself (screen, touch, GPS, battery), played under Robolectric, the app's
 * host here. It is also the app's start command: see the README.
 */
package com.telnoro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the phone: the screen, touch, GPS and battery that the app runs on, played under
 * Robolectric, the app's host here. It starts the app as Android would and runs the commands of
 * the file named by -Dcommands=, one a line, printing what the screen shows. The configuration
 * comes from -Dconfig=, stubs/configuration.txt when not given, so a run never calls the address
 * that the code names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	public TelnoRoService service;
	public TelnoRoActivity activity;
	public ActivityController<TelnoRoActivity> screen;
	private int toasts = 0;
	private Dialog dialog = null;
	private long fixes = 0;

	@Test
	public void run() throws Exception {
		String config = System.getProperty("config", "stubs/configuration.txt");
		start(new String(Files.readAllBytes(Paths.get(config)), "UTF-8"));
		String commands = System.getProperty("commands");
		if (commands != null && !commands.isEmpty()) {
			for (String line : Files.readAllLines(Paths.get(commands))) {
				if (!line.trim().isEmpty()) {
					command(line.trim());
				}
			}
		}
	}

	/**
	 * Writes the configuration file (when given), creates the service that TelnoRo asked to
	 * start, then opens the main screen.
	 */
	public void start(String configuration) {
		TelnoRo app = (TelnoRo) RuntimeEnvironment.getApplication();
		if (configuration != null) {
			FileUtils.write(Settings.CONFIGURATION_FILE, configuration);
		}
		Intent intent = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(TelnoRoService.class, intent).create().get();
		screen = Robolectric.buildActivity(TelnoRoActivity.class).setup();
		activity = screen.get();
		idle();
		System.out.println("started: " + activity.getString(R.string.app_name));
		report();
	}

	/** Lets the main looper run what other threads have posted. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to the given seconds, letting the main looper run, until the condition holds. */
	public boolean waitFor(double seconds, java.util.function.BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			idle();
			if (condition != null && condition.getAsBoolean()) return true;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		idle();
		return condition == null;
	}

	public void command(String line) throws Exception {
		System.out.println("> " + line);
		String[] words = line.split(" ");
		String rest = line.substring(words[0].length()).trim();
		switch (words[0]) {
			case "wait":
				waitFor(Double.parseDouble(rest), null);
				break;
			case "tap":
				view(words[1]).performClick();
				break;
			case "longpress":
				view(words[1]).performLongClick();
				break;
			case "press":
				press(rest);
				break;
			case "type":
				type(rest);
				break;
			case "back":
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				break;
			case "gps":
				gps(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Float.parseFloat(words[3]),
						words.length > 4 ? Float.parseFloat(words[4]) : 0);
				break;
			case "battery":
				service.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", Integer.parseInt(words[1])));
				break;
			case "shot":
				shot(rest);
				break;
			default:
				System.out.println("unknown command: " + words[0]);
		}
		idle();
		report();
	}

	private View view(String idName) {
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		return activity.findViewById(id);
	}

	/** A GPS fix now, at the given speed in km/h. */
	public void gps(double lat, double lon, float accuracy, float kmh) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		location.setSpeed(kmh / 3.6f);
		location.setTime(System.currentTimeMillis());
		// Each fix is the next one the platform hands over, whatever interval the app asked for.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + ++fixes * 86400000000000L);
		shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** Clicks the shown view with that text, in an open dialog first. */
	public void press(String text) {
		Dialog open = ShadowDialog.getLatestDialog();
		if (open != null && open.isShowing()) {
			if (open instanceof AlertDialog) {
				AlertDialog alert = (AlertDialog) open;
				for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
					if (alert.getButton(which) != null && text.contentEquals(alert.getButton(which).getText())) {
						alert.getButton(which).performClick();
						return;
					}
				}
				ListView list = alert.getListView();
				for (int i = 0; list != null && i < list.getCount(); i++) {
					if (text.contentEquals(String.valueOf(list.getItemAtPosition(i)))) {
						shadowOf(list).performItemClick(i);
						return;
					}
				}
			}
		}
		View view = find(activity.getWindow().getDecorView(), text, TextView.class);
		if (view == null) {
			System.out.println("no view shows: " + text);
			return;
		}
		while (!view.isClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/** Types into the form field whose hint starts the text; focus then leaves it. */
	public void type(String hintAndText) {
		for (View view : activity.getWindow().getDecorView().getTouchables()) {
			if (view instanceof EditText) {
				EditText field = (EditText) view;
				String hint = field.getHint() + " ";
				if (hintAndText.startsWith(hint)) {
					field.requestFocus();
					field.setText(hintAndText.substring(hint.length()));
					field.clearFocus();
					return;
				}
			}
		}
		System.out.println("no field with that hint: " + hintAndText);
	}

	/** The first shown view of the given class with that text, depth first. */
	public static <T extends TextView> T find(View root, String text, Class<T> type) {
		if (root.getVisibility() != View.VISIBLE) return null;
		if (type.isInstance(root) && text.contentEquals(((TextView) root).getText())) return type.cast(root);
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), text, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** A PNG of the screen. */
	public void shot(String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("wrote " + file);
	}

	/** Prints each new toast, dialog and started screen. */
	private void report() {
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Dialog latest = ShadowDialog.getLatestDialog();
		if (latest != null && latest != dialog && latest.isShowing()) {
			dialog = latest;
			String text = "";
			if (latest instanceof AlertDialog) {
				AlertDialog alert = (AlertDialog) latest;
				text = shadowOf(alert).getMessage() + "";
				for (int i = 0; alert.getListView() != null && i < alert.getListView().getCount(); i++) {
					text += (i == 0 ? " [" : ", ") + alert.getListView().getItemAtPosition(i) + (i == alert.getListView().getCount() - 1 ? "]" : "");
				}
			}
			System.out.println("dialog: " + text);
		}
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			System.out.println("opened: " + started.getAction());
		}
	}
}
