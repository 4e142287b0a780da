/*
 * Builds the launcher screen in code: a vertical LinearLayout with an AdView strip on top and a
 * LookOfDisapprovalWallpaper view filling the rest. The options menu has two items, one opening
 * the store page and one starting LookOfDisapprovalWallpaperSettings.
 */
package com.alririx.ivanova;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class home extends Activity { 
	LookOfDisapprovalWallpaper mDrawingSurface;
	AdView mAdSurface;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must be called before setContentView, or the request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Weight 0 keeps the ad at its measured height, while weight 1 gives the face view all the
		// remaining vertical space.
		LinearLayout.LayoutParams adViewParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0);
		LinearLayout.LayoutParams faceViewParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);	
					
		adViewParams.gravity = Gravity.FILL_HORIZONTAL | Gravity.CENTER | Gravity.TOP;
		faceViewParams.gravity = Gravity.FILL_HORIZONTAL | Gravity.FILL_VERTICAL | Gravity.TOP;
							
		LinearLayout l = new LinearLayout(this);		
		
		l.setOrientation(LinearLayout.VERTICAL);
		l.setGravity(Gravity.CENTER);
		l.setBackgroundColor(0xFF00CC00);
		
		mDrawingSurface = new LookOfDisapprovalWallpaper(this);
		
		//ads
		mAdSurface = new AdView(this);
		// Shows the first image and starts the 30-second rotation before the view is attached;
		// AdView stops the rotation when it is detached.
		mAdSurface.randomAd();
		
		mAdSurface.setLayoutParams(adViewParams);
		mAdSurface.setAdjustViewBounds(true);
		mAdSurface.setBackgroundColor(0xFF0000CC);
		mAdSurface.setMaxHeight(150);
		mAdSurface.setScaleType(ImageView.ScaleType.CENTER_CROP);		
		// Order of addView sets the stacking: ad first, so it sits above the drawing surface.
		l.addView(mAdSurface);
		
		l.addView(mDrawingSurface);

		setContentView(l,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Menu.FIRST serves as group, id and order, and the ids FIRST and FIRST+1 are what
		// onOptionsItemSelected switches on.
		int base = Menu.FIRST;
		menu.add(base, base, base, "Get Live Wallpaper");
		menu.add(base+1, base+1, base+1, "Edit Preferences");
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST:
			Intent marketActivity = new Intent(
					android.content.Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + "com.alririx.lochley"));
			startActivity(marketActivity);
			break;
		case Menu.FIRST + 1:
			// An explicit intent to the settings activity, using the base context.
			Intent lodAct = new Intent(getBaseContext(),
					LookOfDisapprovalWallpaperSettings.class);
			startActivity(lodAct);
			break;
		}
		// Handled and unhandled items alike fall through to the superclass, whose result is
		// returned.
		return super.onOptionsItemSelected(item);
	}
}
