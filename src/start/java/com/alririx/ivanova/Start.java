/*
 * Drives the app under Robolectric as a script. launch() gives the manifest's launcher intent and
 * open() builds that activity, and each step from the steps property goes through run() to a
 * helper that makes touches, accelerometer readings, menu choices, preference taps or dialog
 * presses. idle() moves the paused main looper's clock on between steps, so frames and posted work
 * run. The screens list is the back stack: the face screen sits first, and the top activity sits
 * last. At the end, screen() composes the decor view, the SurfaceView bitmaps and any dialog that
 * is showing into the PNG, and the tests reuse the static helpers.
 */
package com.alririx.ivanova;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import device.DisplaySurface;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * Starts the app as a device does, from the launcher intent of its manifest, lets a few seconds of
 * frames run and writes what the screen shows to target/screen.png. Run by mvn test -Pstart.
 * -Dsteps="step; step; ..." acts as a user would before the picture is taken:
 * touch X Y [X2 Y2], lift, tilt X Y Z (m/s²), wait SECONDS, banner, menu N (the N-th item),
 * tap KEY [VALUE] (a preference on the settings screen, then the list entry with that value),
 * color #RRGGBB, ok, default (the colour picker), back.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Index 0 is always the launched face screen, which touch, lift and banner target whatever is
	 * on top; the last element is the top activity.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	/**
	 * Whether a pointer is down, so a second touch step sends ACTION_MOVE rather than another
	 * ACTION_DOWN; lift clears it.
	 */
	private boolean touching;

	@Test
	public void start() throws Exception {
		open(launch());
		idle(3);
		// An unset property gives one empty step that isBlank skips; "touch 10 20; wait 1" runs
		// ["touch","10","20"] then ["wait","1"].
		for (String step : System.getProperty("steps", "").split(";")) {
			if (!step.isBlank()) {
				System.out.println("> " + step.trim());
				run(step.trim().split("\\s+"));
				// Lets work posted by the step run before the next step or the picture.
				idle(0.2);
			}
		}

		File png = new File("target/screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			screen(top()).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + png.getAbsolutePath());
	}

	private void run(String[] s) throws Exception {
		Activity top = top();
		// Taken before the step runs; color, ok and default need some dialog to have been shown
		// already.
		Dialog dialog = ShadowDialog.getLatestDialog();
		switch (s[0]) {
		case "touch":
			// Every argument is a coordinate; "touch 10 20 30 40" makes two pointers, and touch()
			// drops an odd last value.
			float[] xy = new float[s.length - 1];
			for (int i = 0; i < xy.length; i++) {
				xy[i] = Float.parseFloat(s[i + 1]);
			}
			touch(((home) screens.get(0).get()).mDrawingSurface,
					touching ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_DOWN, xy);
			touching = true;
			break;
		case "lift":
			touch(((home) screens.get(0).get()).mDrawingSurface, MotionEvent.ACTION_UP, 0, 0);
			touching = false;
			break;
		case "tilt":
			tilt(top, Float.parseFloat(s[1]), Float.parseFloat(s[2]), Float.parseFloat(s[3]));
			break;
		case "wait":
			idle(Double.parseDouble(s[1]));
			break;
		case "banner":
			View banner = ((home) screens.get(0).get()).mAdSurface;
			// A down and an up at the same point make a tap; started() then picks up whatever the
			// tap launched.
			touch(banner, MotionEvent.ACTION_DOWN, 10, 10);
			touch(banner, MotionEvent.ACTION_UP, 10, 10);
			started(top);
			break;
		case "menu":
			// Steps count menu items from 1, and menu() counts from 0.
			menu(top, Integer.parseInt(s[1]) - 1);
			started(top);
			break;
		case "tap":
			// The top activity must be a PreferenceActivity; without a value, only the preference
			// itself is tapped.
			tap((PreferenceActivity) top, s[1], s.length > 2 ? s[2] : null);
			break;
		case "color":
			// A #RRGGBB colour parses as opaque, so the alpha bar goes to 255.
			color(dialog, Color.parseColor(s[1]));
			break;
		case "ok":
		case "default":
			press((AlertDialog) dialog, s[0].equals("ok") ? AlertDialog.BUTTON_POSITIVE
					: AlertDialog.BUTTON_NEUTRAL);
			break;
		case "back":
			// Needs at least two screens: the top one is torn down, and the one beneath is
			// restarted and resumed, as a back press would do.
			screens.remove(screens.size() - 1).pause().stop().destroy();
			screens.get(screens.size() - 1).restart().resume();
			break;
		default:
			throw new IllegalArgumentException("unknown step " + s[0]);
		}
	}

	/** Readies the device, which has an accelerometer, and gives the launcher intent of the manifest. */
	static Intent launch() {
		Context context = RuntimeEnvironment.getApplication();
		// The accelerometer must exist before the activity is built, so that the app finds it when
		// it registers.
		shadowOf(context.getSystemService(SensorManager.class))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	/** Opens the options menu and chooses the item at this index. */
	static void menu(Activity activity, int index) {
		// Opening the menu first makes the shadow hold the populated menu that the selection reads
		// from.
		activity.openOptionsMenu();
		Menu menu = shadowOf(activity).getOptionsMenu();
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(index));
	}

	/** A touch event with one pointer for each x, y pair. */
	static void touch(View view, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down and event times are both now; a change in pointer count is still sent with the
		// plain action given, for example two pointers under ACTION_MOVE.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** An accelerometer reading in m/s². */
	static void tilt(Context context, float x, float y, float z) {
		SensorEvent event = SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, y, z })
				.setTimestamp(SystemClock.elapsedRealtimeNanos()).build();
		// Delivers the reading at once to every listener registered with the shadow manager; 4.9
		// on x is half of standard gravity.
		shadowOf(context.getSystemService(SensorManager.class)).sendSensorEventToListeners(event);
	}

	/** Taps the preference with this key; for a list, then taps the entry with this value. */
	static void tap(PreferenceActivity settings, String key, String value) {
		int position = 0;
		// Searches the top-level preferences by key, so a key that is not there runs past the end
		// and throws.
		while (!key.equals(settings.getPreferenceScreen().getPreference(position).getKey())) {
			position++;
		}
		// The position doubles as the row id; the null view is not read.
		settings.getListView().performItemClick(null, position, position);
		idle(0.1);
		if (value != null) {
			// The value's index among the entry values is also its row in the list dialog that the
			// tap opened.
			int item = ((ListPreference) settings.findPreference(key)).findIndexOfValue(value);
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
			idle(0.1);
		}
	}

	/** Presses a dialog's button. */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Gives the button's listener and the dismissal time to run.
		idle(0.1);
	}

	/** Moves the colour picker's bars to this colour. */
	static void color(Dialog picker, int color) {
		// Uses the same conversion as the picker's constructor, and each setProgress repaints its
		// preview; Color.BLUE gives 240, 100, 100 and 255.
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		((SeekBar) picker.findViewById(R.id.hue)).setProgress(Math.round(hsv[0]));
		((SeekBar) picker.findViewById(R.id.saturation)).setProgress(Math.round(hsv[1] * 100));
		((SeekBar) picker.findViewById(R.id.value)).setProgress(Math.round(hsv[2] * 100));
		((SeekBar) picker.findViewById(R.id.alpha)).setProgress(Color.alpha(color));
	}

	/** Prints what the last step started, and shows the activity when it is one of this app's. */
	private void started(Activity from) throws Exception {
		// Drains every intent that was started. One without a component, such as the market view,
		// is only printed, because open() needs a class name; an explicit one stops the current
		// top and pushes the new activity.
		for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null;) {
			System.out.println("started " + intent.toUri(0));
			if (intent.getComponent() != null) {
				screens.get(screens.size() - 1).pause().stop();
				open(intent);
			}
		}
	}

	private void open(Intent intent) throws Exception {
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() runs the activity through create, start and resume, and makes it visible.
		screens.add(Robolectric.buildActivity(activity, intent).setup());
	}

	private Activity top() {
		return screens.get(screens.size() - 1).get();
	}

	static void idle(double seconds) {
		// Runs every task due within that span; the cast truncates, so 0.04 is exactly one 40 ms
		// frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	/**
	 * The top window, with each surface shown in the place of its view, as the display composes
	 * them: a showing dialog over its activity.
	 */
	static Bitmap screen(Activity top) {
		View root = top.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		root.draw(canvas);
		// Drawing views leaves SurfaceView areas empty, so their bitmaps are drawn over them
		// afterwards.
		drawSurfaces(root, canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			// Black at alpha 0x99 dims the activity under the dialog.
			canvas.drawColor(0x99000000);
			canvas.save();
			// Centres the dialog: a 400×300 dialog over a 480×800 root is shifted by 40 and 250;
			// save and restore keep the shift from lasting.
			canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restore();
		}
		return screen;
	}

	private static void drawSurfaces(View view, Canvas canvas) {
		if (view instanceof SurfaceView) {
			Bitmap surface = surface((SurfaceView) view);
			int[] at = new int[2];
			view.getLocationInWindow(at);
			// A surface not yet created, or already destroyed, has no bitmap and is skipped.
			if (surface != null) {
				canvas.drawBitmap(surface, at[0], at[1], null);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				drawSurfaces(group.getChildAt(i), canvas);
			}
		}
	}

	/** What the display shows of this surface. */
	static Bitmap surface(SurfaceView view) {
		// Works only while DisplaySurface is the installed shadow of SurfaceView.
		return ((DisplaySurface) Shadow.extract(view)).getBitmap();
	}
}
