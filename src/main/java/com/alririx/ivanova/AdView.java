/*
 * Shows one of four drawables picked at random in an ImageView, swaps in a new random pick every
 * 30 seconds, and opens a store page when tapped. randomAd starts the cycle by posting mNewAd to
 * mHandler, and mNewAd calls randomAd again, so the rotation keeps itself going until
 * onDetachedFromWindow cancels it. onMeasure fills the width it is given and scales the height by
 * the ratio of mHeight to mWidth.
 */
package com.alririx.ivanova;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class AdView extends ImageView {

	final Context ctx;
	private final Handler mHandler = new Handler();
	/**
	 * These defaults set the measured aspect ratio until randomAd first runs.
	 */
	private int mWidth = 320;
	private int mHeight = 50;

	private final Runnable mNewAd = new Runnable() {
		public void run() {
			randomAd();
		}
	};

	public AdView(Context c) {
		super(c);

		this.ctx = c;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A tap delivers down, move and up events; only the up opens the store page, once.
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return true;
		}
		try {
			// Any failure to start the activity, such as no handler for the market scheme, is
			// swallowed, and the touch still counts as handled.
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=com.alririx.lochley"));
			ctx.startActivity(goToMarket);
		} catch (Throwable t) {
		}
		return true;
	}

	public void randomAd() {
		// Clearing first keeps at most one rotation queued, even when the method is called
		// directly while a post is pending.
		mHandler.removeCallbacks(mNewAd);
		// Math.random() is in [0,1), so r is 0 to 3, and the default case covers 3.
		int r = (int) (Math.random() * 4);
		switch (r) {
		case 0:
			setImageResource(R.drawable.lod_ad);
			break;
		case 1:
			setImageResource(R.drawable.lod_ad2);
			break;
		case 2:
			setImageResource(R.drawable.lod_ad3);
			break;
		default:
			setImageResource(R.drawable.lod_ad4);
			break;
		}
		// The width always comes from lod_ad4, whichever image is shown, so all four share one
		// ratio.
		mWidth = getResources().getDrawable(R.drawable.lod_ad4)
				.getIntrinsicWidth();
		mHeight = 50;
		mHandler.postDelayed(mNewAd, 30 * 1000);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		// For example, a width of 640 with mWidth 320 and mHeight 50 gives 50*640/320 = 100;
		// heightMeasureSpec is ignored.
		int height = mHeight * width / mWidth;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The rotation reschedules itself, so it stops when the view leaves its closed activity.
		mHandler.removeCallbacks(mNewAd);
		super.onDetachedFromWindow();
	}
}
