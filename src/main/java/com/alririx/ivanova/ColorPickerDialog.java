/*
 * Builds an alert dialog whose four seek bars edit a colour as hue, saturation, value and alpha,
 * with a preview view behind them. The constructor seeds the bars from the given colour through an
 * HSV conversion. Any bar move then rebuilds the colour from all four bars through getColor and
 * repaints the preview. The listener is called only from the two buttons, both under the same key:
 * the positive one sends the colour the bars show at press time, and the neutral one sends the
 * default passed in, whatever the bars show.
 */
package com.alririx.ivanova;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

/**
 * Picks a colour with hue, saturation, value and alpha bars over a preview, and hands it to the
 * listener under the key it was built with.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

	public interface OnColorChangedListener {
		void colorChanged(String key, int color);
	}

	private final OnColorChangedListener mListener;
	private final String mKey;
	private final int mDefaultColor;
	private final View mPreview;
	private final SeekBar mHue;
	private final SeekBar mSaturation;
	private final SeekBar mValue;
	private final SeekBar mAlpha;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, String key,
			int color, int defaultColor) {
		super(context);
		mListener = listener;
		mKey = key;
		mDefaultColor = defaultColor;

		View v = LayoutInflater.from(context).inflate(R.layout.color_picker, null);
		mPreview = v.findViewById(R.id.preview);
		mHue = v.findViewById(R.id.hue);
		mSaturation = v.findViewById(R.id.saturation);
		mValue = v.findViewById(R.id.value);
		mAlpha = v.findViewById(R.id.alpha);

		// The bars hold hue in degrees, saturation and value in percent, and alpha as a byte.
		float[] hsv = new float[3];
		// colorToHSV gives hue in 0..360 and saturation and value in 0..1, so 0xFF336699 becomes
		// 210, 0.667, 0.6 and the bars 210, 67, 60 and 255; getColor then rebuilds from 0.67, not
		// 0.667, so the colour can come back slightly off.
		Color.colorToHSV(color, hsv);
		mHue.setProgress(Math.round(hsv[0]));
		mSaturation.setProgress(Math.round(hsv[1] * 100));
		mValue.setProgress(Math.round(hsv[2] * 100));
		mAlpha.setProgress(Color.alpha(color));
		// Listeners are attached only after seeding, so the four setProgress calls above don't
		// repaint; the preview is painted once below instead.
		mHue.setOnSeekBarChangeListener(this);
		mSaturation.setOnSeekBarChangeListener(this);
		mValue.setOnSeekBarChangeListener(this);
		mAlpha.setOnSeekBarChangeListener(this);
		mPreview.setBackgroundColor(getColor());

		setTitle(R.string.settings_bg_color_dialog);
		setView(v);
		setButton(BUTTON_POSITIVE, context.getText(R.string.settings_bg_color_confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mListener.colorChanged(mKey, getColor());
					}
				});
		setButton(BUTTON_NEUTRAL, context.getText(R.string.settings_default_color_confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The bars are ignored here.
						mListener.colorChanged(mKey, mDefaultColor);
					}
				});
	}

	/**
	 * The colour the bars show now.
	 */
	public int getColor() {
		// Each call reads all four bars afresh, so a change to any one bar alone is enough to
		// change the result.
		float[] hsv = { mHue.getProgress(), mSaturation.getProgress() / 100f,
				mValue.getProgress() / 100f };
		return Color.HSVToColor(mAlpha.getProgress(), hsv);
	}

	/**
	 * Runs for all four bars and ignores fromUser, so a setProgress from code also repaints the
	 * preview.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mPreview.setBackgroundColor(getColor());
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
