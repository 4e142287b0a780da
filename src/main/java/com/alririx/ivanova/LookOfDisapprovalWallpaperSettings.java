/*
 * A preference screen for the wallpaper, backed by the shared preferences file named
 * LookOfDisapprovalWallpaper.SHARED_PREFS_NAME. Clicking the "background_color" preference opens a
 * ColorPickerDialog seeded with the stored color, which defaults to 0. The dialog reports back
 * through colorChanged, which writes the color under the key it is given. The change listener is
 * registered in onCreate and removed in onDestroy.
 */
package com.alririx.ivanova;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Settings for the wallpaper: the background color.
 */
public class LookOfDisapprovalWallpaperSettings extends PreferenceActivity 
		implements SharedPreferences.OnSharedPreferenceChangeListener, ColorPickerDialog.OnColorChangedListener{
	private SharedPreferences mPrefs;

	@Override
	public void colorChanged(String key, int color) {
		// commit writes synchronously, so the value is saved before this returns.
		mPrefs.edit().putInt(key, color).commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 99 is acted on; other codes are ignored.
		if (resultCode == 99) {
			Uri selectedImageUri = data.getData();
			Cursor cursor = managedQuery(selectedImageUri, null, null, null,
					null);
			if (cursor.moveToFirst()) {
				cursor.getString(1);
			}
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// This must come before addPreferencesFromResource, so that the inflated preferences read
		// and write the wallpaper's file rather than the default one.
		getPreferenceManager().setSharedPreferencesName(
				LookOfDisapprovalWallpaper.SHARED_PREFS_NAME);

		addPreferencesFromResource(R.xml.wallpaper_settings);
		
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		
		// Opens the same named file, so the click listener and colorChanged see what the
		// preference screen stores.
		mPrefs = getSharedPreferences(
				LookOfDisapprovalWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		// Set up button preferences
		Preference bgImagePref = findPreference("background_color");
		// The local class reaches mPrefs through the enclosing activity and reads the current
		// color when the click happens, not when onCreate runs.
		class MyPreferenceListener implements
				Preference.OnPreferenceClickListener {
			private LookOfDisapprovalWallpaperSettings mParent;

			public MyPreferenceListener(LookOfDisapprovalWallpaperSettings parent) {
				mParent = parent;
			}

			public boolean onPreferenceClick(Preference preference) {
				ColorPickerDialog cpd = new ColorPickerDialog(
						mParent, mParent,
						"background_color", mPrefs.getInt("background_color", 0), mPrefs.getInt("background_color", 0));
				cpd.show();
				return true;
			}
		};
		// findPreference returns null if wallpaper_settings has no "background_color" key, so that
		// key must exist there.
		bgImagePref.setOnPreferenceClickListener(new MyPreferenceListener(this));

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Mirrors the registration in onCreate, so the preferences object stops holding a
		// reference to this destroyed activity.
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		/* Dont do anything with this but implement it so it can catch changes to the wallpaper settings. */
	}
}
