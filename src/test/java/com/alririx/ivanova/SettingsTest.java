/*
 * Checks the settings screen and each setting's effect. Settings change either as a user would,
 * through Start.tap on the screen from Phone.settings, or by committing to Phone.prefs directly.
 * The engine's fields are asserted right after a commit, with no idle, so it must react inside
 * commit; the drawn face is checked only after an idle, once frames have run.
 */
package com.alririx.ivanova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceScreen;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** Jobs 6 to 10: the settings screen, each setting reaching the face, and the colour picker. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static int engine(String field) {
		// The field must hold an Integer, or the unboxing throws.
		return Phone.<Integer>engine(field);
	}

	@Test
	public void editPreferencesOpensTheSixSettings() {
		LookOfDisapprovalWallpaperSettings settings = Phone.settings(Phone.start());
		// This must be the same file that Phone.prefs edits.
		assertEquals("wallpappersettings", settings.getPreferenceManager().getSharedPreferencesName());
		PreferenceScreen screen = settings.getPreferenceScreen();
		// The order matters too, since Start.tap finds a preference by its position.
		String[] keys = { "wallpaper_face", "background_pattern", "background_color", "use_accelerometer",
				"vertical_eyes", "random_face_time" };
		assertEquals(keys.length, screen.getPreferenceCount());
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], screen.getPreference(i).getKey());
		}
	}

	@Test
	public void choosingAFaceChangesTheFaceImage() {
		home activity = Phone.start();
		LookOfDisapprovalWallpaperSettings settings = Phone.settings(activity);
		Start.tap(settings, "wallpaper_face", "if");
		assertEquals("if", Phone.prefs().getString("wallpaper_face", null));
		// Each face sets its own image and eye size: "if" gives 35 and "rod" 25.
		assertEquals(R.drawable.if_bg_white, engine("mFaceImage"));
		assertEquals(35, engine("mEyeSize"));
		Start.idle(1);
		Bitmap face = Phone.surface(activity);
		// if's mouth is light blue
		int mouth = face.getPixel(face.getWidth() / 2, face.getHeight() / 2 + face.getWidth() * 19 / 100);
		assertTrue(Color.blue(mouth) > 200 && Color.red(mouth) < 150);

		Start.tap(settings, "wallpaper_face", "rod");
		assertEquals(R.drawable.rod_bg_white, engine("mFaceImage"));
		assertEquals(25, engine("mEyeSize"));
	}

	@Test
	public void choosingAPatternChangesTheOverlayAndAnUnknownOneLeavesThePlainColour() {
		home activity = Phone.start();
		Start.tap(Phone.settings(activity), "background_pattern", "royal");
		assertEquals(R.drawable.royal_bg, engine("mBGOverlay"));
		// "royal" sets its overlay together with an alpha of 26.
		assertEquals(26, engine("mBGAlpha"));
		Start.idle(1);
		Bitmap face = Phone.surface(activity);
		int cx = face.getWidth() / 2;
		int cy = face.getHeight() / 2;
		assertNotEquals(Color.BLACK, face.getPixel(cx, cy));

		Phone.prefs().edit().putString("background_pattern", "plaid").commit();
		// A value with no pattern gives -1, and the centre becomes plain black.
		assertEquals(-1, engine("mBGOverlay"));
		Start.idle(1);
		assertEquals(Color.BLACK, Phone.surface(activity).getPixel(cx, cy));
	}

	@Test
	public void theColourPickerStoresABrightColourThatTurnsTheFaceAndTheDefaultButtonItsDefault() {
		home activity = Phone.start();
		LookOfDisapprovalWallpaperSettings settings = Phone.settings(activity);
		// No value is given, because this preference opens the picker rather than a list.
		Start.tap(settings, "background_color", null);
		ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		Start.color(picker, Color.WHITE);
		Start.press(picker, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Color.WHITE, Phone.prefs().getInt("background_color", 0));
		// White is bright enough to switch to the black face, so the eye turns dark.
		assertEquals(R.drawable.lod_bg_black, engine("mFaceImage"));
		Start.idle(1);
		Bitmap face = Phone.surface(activity);
		int eye = face.getPixel(face.getWidth() / 2 + (int) (float) Phone.<Float>engine("mOriginLeftEyeX"),
				face.getHeight() / 2);
		assertTrue(Color.red(eye) < 80);

		// The picker opens on the stored colour, which the settings also give as its default.
		Start.tap(settings, "background_color", null);
		// Blue is set but never stored: the neutral button sends the default, which here is white.
		picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(Color.WHITE, picker.getColor());
		Start.color(picker, Color.BLUE);
		Start.press(picker, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Color.WHITE, Phone.prefs().getInt("background_color", 0));
	}

	@Test
	public void aRandomFaceTimeChangesTheFaceWhenItComesRoundAndNeverStopsIt() {
		home activity = Phone.start();
		LookOfDisapprovalWallpaperSettings settings = Phone.settings(activity);
		// The device has slept an hour since boot, so its uptime lags its time since boot.
		ShadowSystemClock.simulateDeepSleep(Duration.ofHours(1));
		// Timing follows the looper's clock: nothing happens by 14 minutes, and a change comes by
		// 15 minutes and 1 second.
		Start.tap(settings, "random_face_time", "15min");
		SharedPreferences prefs = Phone.prefs();
		Start.idle(14 * 60);
		assertEquals("lod", prefs.getString("wallpaper_face", null));
		Start.idle(61);
		String second = prefs.getString("wallpaper_face", null);
		assertNotEquals("lod", second);
		assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.wallpaper_faceprefix))
				.contains(second));
		assertNotEquals(R.drawable.lod_bg_white, engine("mFaceImage"));
		Start.idle(15 * 60);
		// A second change comes after another 15 minutes, to a different face.
		assertNotEquals(second, prefs.getString("wallpaper_face", null));

		Start.tap(settings, "random_face_time", "never");
		String last = prefs.getString("wallpaper_face", null);
		// After "never", a whole day passes with no change.
		Start.idle(24 * 60 * 60);
		assertEquals(last, prefs.getString("wallpaper_face", null));
	}

	@Test
	public void randomFaceTimesCountEachUnitAndRefuseANameThatIsNoNumber() {
		Phone.start();
		SharedPreferences prefs = Phone.prefs();
		String[] times = { "2min", "3h", "2d", "1w", "1mon" };
		// Units are min, h, d, w for 7 days and mon for 30 days, after the number.
		long[] millis = { 2 * 60000L, 3 * 3600000L, 2 * 86400000L, 7 * 86400000L, 30 * 86400000L };
		for (int i = 0; i < times.length; i++) {
			prefs.edit().putString("random_face_time", times[i]).commit();
			assertEquals(times[i], millis[i], (long) Phone.<Long>engine("mRandomFaceDelay"));
		}
		// The exception comes out of commit, so the engine's preference listener runs inside it.
		assertThrows(NumberFormatException.class,
				() -> prefs.edit().putString("random_face_time", "somemin").commit());
	}

	@Test
	public void coloursTurnTheFaceAboveABrightnessOf48Hundredths() {
		Phone.start();
		SharedPreferences prefs = Phone.prefs();
		prefs.edit().putInt("background_color", 0xFFA7A7A7).commit();
		// The turning point lies between grey levels 0xA7 and 0xA8.
		assertFalse(Phone.<Boolean>engine("mInvert"));
		// The alpha byte is ignored: the background is always opaque.
		prefs.edit().putInt("background_color", 0x00A8A8A8).commit();
		// The colour is stored with its alpha forced to FF.
		assertTrue(Phone.<Boolean>engine("mInvert"));
		assertEquals(0xFFA8A8A8, engine("mBGColor"));
	}
}
