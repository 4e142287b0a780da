/*
 * Helpers shared by the tests. start builds the launcher activity and idles 1 s so that frames
 * draw, and settings opens the settings screen with the intent that menu item 1 really starts.
 * prefs opens the same preferences file, and engine reads a private field of the static engine by
 * name.
 */
package com.alririx.ivanova;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as the launcher does, and reads what its face screen holds. */
final class Phone {
	static home start() {
		home activity = Robolectric.buildActivity(home.class, Start.launch()).setup().get();
		Start.idle(1);
		return activity;
	}

	/** Chooses the options menu item at this index and returns the intent it starts. */
	static Intent menu(home activity, int index) {
		Start.menu(activity, index);
		return shadowOf(activity).getNextStartedActivity();
	}

	static LookOfDisapprovalWallpaperSettings settings(home activity) {
		LookOfDisapprovalWallpaperSettings settings = Robolectric
				.buildActivity(LookOfDisapprovalWallpaperSettings.class, menu(activity, 1)).setup().get();
		Start.idle(0.1);
		return settings;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("wallpappersettings", 0);
	}

	/** A field of the face view's engine. */
	static <T> T engine(String field) {
		// The caller picks T unchecked, so a wrong type throws only where the value is used.
		return ReflectionHelpers.getField(LookOfDisapprovalWallpaper.mEngine, field);
	}

	static Bitmap surface(home activity) {
		return Start.surface(activity.mDrawingSurface);
	}
}
