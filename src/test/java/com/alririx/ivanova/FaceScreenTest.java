/*
 * Checks the face screen by starting it through Phone and acting through Start's touch, tilt and
 * idle helpers. It reads the engine's private fields by name and the pixels of the drawing
 * surface's bitmap. An eye is at rest when its X equals its origin field and its Y is 0, and Y
 * below 0 means up. The timings rely on the paused looper: idle(0.04) runs exactly one 40 ms
 * frame, and Phone.start has already idled 1 s.
 */
package com.alririx.ivanova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 to 5: the face screen, its eyes, the banner and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class FaceScreenTest {
	/**
	 * The data that both the banner tap and the first menu item must open.
	 */
	private static final String MARKET = "market://details?id=com.alririx.lochley";

	private static float eye(String field) {
		// The field must hold a Float, or the unboxing throws.
		return Phone.<Float>engine(field);
	}

	private static void assertEyesAtRest() {
		assertEquals(eye("mOriginLeftEyeX"), eye("mLeftEyeX"), 0.001);
		assertEquals(eye("mOriginRightEyeX"), eye("mRightEyeX"), 0.001);
		assertEquals(0, eye("mLeftEyeY"), 0.001);
		assertEquals(0, eye("mRightEyeY"), 0.001);
	}

	@Test
	public void startShowsTheBannerOverTheFaceWithBothEyesAtRest() {
		home activity = Phone.start();
		assertNotNull(activity.mAdSurface.getDrawable());
		// The banner's height is 50/320 of its width, in integer division: a width of 1080 gives
		// 168.
		assertEquals(50 * activity.mAdSurface.getWidth() / 320, activity.mAdSurface.getHeight());
		assertEquals(activity.mAdSurface.getBottom(), activity.mDrawingSurface.getTop());

		Bitmap face = Phone.surface(activity);
		assertEquals(activity.mDrawingSurface.getHeight(), face.getHeight());
		assertEyesAtRest();
		// The eyes sit at the centre plus and minus mOriginLeftEyeX, and they are red, with dark
		// between them.
		int cx = face.getWidth() / 2;
		int cy = face.getHeight() / 2;
		int left = (int) eye("mOriginLeftEyeX");
		assertTrue(Color.red(face.getPixel(cx + left, cy)) > 180);
		assertTrue(Color.red(face.getPixel(cx - left, cy)) > 180);
		assertTrue(Color.red(face.getPixel(cx, cy)) < 100);
		// lod's mouth, amber, below the eyes
		int mouth = face.getPixel(cx, cy + face.getWidth() * 18 / 100);
		assertTrue(Color.red(mouth) > 150 && Color.blue(mouth) < 100);
	}

	@Test
	public void oneFingerTurnsBothEyesTwoGiveEachItsOwnAndLiftingLetsThemDriftBack() {
		home activity = Phone.start();
		int width = activity.mDrawingSurface.getWidth();
		int height = activity.mDrawingSurface.getHeight();
		// The top-right corner draws both eyes right and up.
		Start.touch(activity.mDrawingSurface, MotionEvent.ACTION_DOWN, width - 1, 0);
		Start.idle(1);
		assertTrue(eye("mLeftEyeX") > eye("mOriginLeftEyeX") && eye("mLeftEyeY") < 0);
		assertTrue(eye("mRightEyeX") > eye("mOriginRightEyeX") && eye("mRightEyeY") < 0);

		// Pointer 0 at top-left takes the left eye, and pointer 1 at bottom-right takes the right
		// eye.
		Start.touch(activity.mDrawingSurface, MotionEvent.ACTION_MOVE, 0, 0, width, height);
		Start.idle(1);
		assertTrue(eye("mLeftEyeX") < eye("mOriginLeftEyeX") && eye("mLeftEyeY") < 0);
		assertTrue(eye("mRightEyeX") > eye("mOriginRightEyeX") && eye("mRightEyeY") > 0);

		Start.touch(activity.mDrawingSurface, MotionEvent.ACTION_UP, 0, 0);
		Start.idle(2);
		assertEyesAtRest();
	}

	@Test
	public void tiltMovesTheEyesUntilTheAccelerometerIsSwitchedOff() {
		home activity = Phone.start();
		// A positive x reading moves the eyes to smaller X.
		Start.tilt(activity, 4.9f, 0, 0);
		Start.idle(1);
		assertTrue(eye("mLeftEyeX") < eye("mOriginLeftEyeX"));

		// Switching the setting off leaves the listener registered until the next reading arrives,
		// which unregisters it and sets mAccelX to -999.
		Phone.prefs().edit().putBoolean("use_accelerometer", false).commit();
		SensorManager sensors = activity.getSystemService(SensorManager.class);
		assertTrue(shadowOf(sensors).hasListener(LookOfDisapprovalWallpaper.mEngine));
		Start.tilt(activity, -4.9f, 0, 0);
		assertFalse(shadowOf(sensors).hasListener(LookOfDisapprovalWallpaper.mEngine));
		assertEquals(-999, eye("mAccelX"), 0);
	}

	@Test
	public void readingsWithin3HundredthsOfAGAreIgnoredAndVerticalEyesSwitchTheAxes() {
		home activity = Phone.start();
		// Distances are in thousandths of the surface width.
		float scale = activity.mDrawingSurface.getWidth() / 1000f;
		// With vertical_eyes off, a y reading reaches neither field.
		Start.tilt(activity, 0, 4.9f, 0);
		assertEquals(0, eye("mAccelX"), 0.001);
		assertEquals(0, eye("mAccelY"), 0.001);
		// 0.03 g is 0.294 m/s², so 0.28 is dropped and 0.32 gives -0.32/9.80665*100 = -3.263 times
		// scale.
		Start.tilt(activity, 0.28f, 4.9f, 0);
		assertEquals(0, eye("mAccelX"), 0.001);
		Start.tilt(activity, 0.32f, 4.9f, 0);
		assertEquals(-0.32f / 9.80665f * 100 * scale, eye("mAccelX"), 0.001);

		Phone.prefs().edit().putBoolean("vertical_eyes", true).commit();
		// With vertical_eyes on, y goes to mAccelY by the same formula: -24.98 times scale.
		Start.tilt(activity, 0, 2.45f, 0);
		assertEquals(-2.45f / 9.80665f * 100 * scale, eye("mAccelY"), 0.001);
	}

	@Test
	public void theBannerChangesEvery30SecondsAndATapOpensTheMarket() {
		home activity = Phone.start();
		Drawable first = activity.mAdSurface.getDrawable();
		// Together with the 1 s in start this is 29.5 s, then 30.5 s, which puts the change at 30
		// s.
		Start.idle(28.5);
		assertSame(first, activity.mAdSurface.getDrawable());
		Start.idle(1);
		assertNotSame(first, activity.mAdSurface.getDrawable());

		Start.touch(activity.mAdSurface, MotionEvent.ACTION_DOWN, 10, 10);
		// A 1 px drift still counts as a tap, and it starts exactly one intent.
		Start.touch(activity.mAdSurface, MotionEvent.ACTION_MOVE, 11, 10);
		Start.touch(activity.mAdSurface, MotionEvent.ACTION_UP, 11, 10);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(MARKET, market.getDataString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void closingTheScreenStopsTheBannerRotation() {
		Robolectric.buildActivity(home.class, Start.launch()).setup().pause().stop().destroy();
		Start.idle(3);
		// ZERO means no task is queued, so nothing from the closed screen is left repeating.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void theOptionsMenuOpensTheMarketAndTheSettings() {
		home activity = Phone.start();
		activity.openOptionsMenu();
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals(2, menu.size());
		assertEquals("Get Live Wallpaper", menu.getItem(0).getTitle().toString());
		assertEquals("Edit Preferences", menu.getItem(1).getTitle().toString());
		// The first item starts the market view, and the second starts the settings screen by
		// explicit component.
		assertEquals(MARKET, Phone.menu(activity, 0).getDataString());
		assertEquals(LookOfDisapprovalWallpaperSettings.class.getName(),
				Phone.menu(activity, 1).getComponent().getClassName());
	}

	@Test
	public void anEyeMovesOneStepAFrameAndNoFurtherThanItsReachFromRest() {
		home activity = Phone.start();
		float scale = activity.mDrawingSurface.getWidth() / 1000f;
		float rest = eye("mOriginLeftEyeX");
		Start.touch(activity.mDrawingSurface, MotionEvent.ACTION_DOWN,
				activity.mDrawingSurface.getWidth() - 1, activity.mDrawingSurface.getHeight() / 2);
		Start.idle(0.04);
		// At scale 1, one frame moves an eye 25 toward the touch, the reach stops it at 75 from
		// rest, and a touch at mid height leaves Y at 0.
		assertEquals(25 * scale, eye("mLeftEyeX") - rest, 0.001);
		Start.idle(1);
		assertEquals(75 * scale, eye("mLeftEyeX") - rest, 0.001);
		assertEquals(0, eye("mLeftEyeY"), 0.001);

		Start.touch(activity.mDrawingSurface, MotionEvent.ACTION_UP, 0, 0);
		Start.idle(0.04);
		// Drifting back moves half as fast, 12.5 per frame, so one frame after lifting the eye is
		// at 62.5.
		assertEquals(75 * scale - 12.5 * scale, eye("mLeftEyeX") - rest, 0.001);
	}

	private static long nextTaskIn() {
		// Milliseconds until the looper's next task; this relies on uptime being the looper's
		// clock.
		return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
				- SystemClock.uptimeMillis();
	}

	@Test
	public void theDrawLoopRestsWithTheEyesAndWakesForATouchOrATilt() {
		home activity = Phone.start();
		Start.idle(3);
		// A gap over a second means the loop is resting rather than drawing a frame every 40 ms.
		assertTrue(nextTaskIn() > 1000);

		Start.touch(activity.mDrawingSurface, MotionEvent.ACTION_DOWN, 0, 0);
		// A touch schedules the next frame exactly one frame ahead.
		assertEquals(40, nextTaskIn());
		Start.touch(activity.mDrawingSurface, MotionEvent.ACTION_UP, 0, 0);
		Start.idle(2);
		assertTrue(nextTaskIn() > 1000);

		// After a tilt the loop runs on for 3.1 s, then until the eyes are back at rest.
		Start.tilt(activity, 1, 0, 0);
		Start.idle(3);
		assertTrue(nextTaskIn() <= 40);
		Start.idle(2);
		assertEyesAtRest();
		assertTrue(nextTaskIn() > 1000);
	}
}
