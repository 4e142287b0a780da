/*
 * Shows a full-screen face whose two drawn eyes follow touches or device tilt, on a SurfaceView
 * that hands its surface and touch callbacks to one inner engine. The engine reads its settings
 * from shared preferences. A change to colour, pattern or face rebuilds one cached background
 * bitmap and recomputes the eyes' resting points, and a timer can swap the face setting at random.
 * Sensor events and touches only set goals; a handler loop redraws the background every 40 ms and
 * steps each eye toward its goal, stopping once the eyes rest and the tilt is stale. The surface
 * size must arrive through surfaceChanged before any frame is drawn, since it sizes the bitmap,
 * the scale and the resting points.
 */
package com.alririx.ivanova;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * Forwards each surface callback and every touch unchanged to the engine built in the constructor.
 */
public class LookOfDisapprovalWallpaper extends SurfaceView implements SurfaceHolder.Callback{
	public static final String SHARED_PREFS_NAME = "wallpappersettings";
	/**
	 * Static, so each new view replaces both the context and the engine that the inner engine code
	 * reads.
	 */
	public static Context mContext = null;
	public static LookingEngine mEngine = null;
	
	public LookOfDisapprovalWallpaper(Context context) {
		super(context);
        // Set before the engine is built, because the engine's constructor opens the preferences
        // through this context.
        mContext = context;
        SurfaceHolder sh = this.getHolder();
        sh.addCallback(this);

        mEngine = new LookingEngine();
        // Only picks the pixel format and looks up the sensor and display; drawing waits for
        // surfaceChanged, which supplies the frame size.
        mEngine.onCreate(sh);
	}

    @Override
	public boolean  onTouchEvent(MotionEvent event) {
		mEngine.onTouchEvent(event);
		// Returning true keeps the gesture's later move and up events coming to this view, and the
		// engine needs the up event to release the eyes.
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mEngine.onSurfaceCreated(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mEngine.onSurfaceChanged(holder, format, width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mEngine.onSurfaceDestroyed(holder);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Nothing is drawn here; frames are painted by the engine through the holder's locked
		// canvas, posted on its handler.
		return;
	}
	

    class LookingEngine implements  
							SharedPreferences.OnSharedPreferenceChangeListener,
							SensorEventListener {
		/**
		 * Two handlers on the constructing thread's looper: one drives the frame loop, the other
		 * the random face timer. Every post of either runnable is preceded by removing that
		 * runnable, so at most one of each is pending.
		 */
		private final Handler mHandler = new Handler();
		private final Handler mFaceHandler = new Handler();
		private final Paint mPaint = new Paint();
		private final int mFrameRate = 25; // frames per second
		/**
		 * 40 ms between frames at 25 frames per second.
		 */
		private final int mFrameTick = 1000 / mFrameRate;
		private int mOrientation;
		private int mFrameWidth;
		private int mFrameHeight;
		private float mCenterX;
		private float mCenterY;
		private Display mDisplay;
		/**
		 * -1 means no finger is down; A is the first pointer, and B is the second pointer or a
		 * copy of A.
		 */
		private float mTouchXA = -1;
		private float mTouchYA = -1;
		private float mTouchXB = -1;
		private float mTouchYB = -1;
		/**
		 * -999 marks that no usable tilt reading exists, which makes drawEyes ignore the
		 * accelerometer.
		 */
		private float mAccelX = -999;
		private float mAccelY = -999;
		/**
		 * Last significant reading. Normalized readings are near magnitude 1 at rest, far from
		 * this start value, so the first event counts as a change.
		 */
		private float[] mLastAccel = {9.8f, 0f, 0f};
		private int mBGColor = 0xFF000000;
		private int mBGAlpha = 80;
		private Bitmap mBGScaled;
		private SharedPreferences mPrefs;
		/**
		 * Pixels per design unit, which is frame width over 1000: a 720 px wide frame gives 0.72,
		 * so eyes of size 25 get an 18 px radius.
		 */
		private float mScale = 1f;
		/**
		 * Resting eye centres relative to the frame centre; the right one mirrors the left.
		 */
		private float mOriginLeftEyeX;
		private float mOriginRightEyeX;
		/**
		 * Current eye centres, also relative to the frame centre, moved one step each frame.
		 */
		private float mLeftEyeX;
		private float mLeftEyeY;
		private float mRightEyeX;
		private float mRightEyeY;
		private int mEyeSize = 25;
		private int mBGOverlay;
		private int mFaceImage;
		private boolean mBGPreserveAspect = true;
		private boolean mInvert = false;
		private float mOffset;
		private boolean mUseAccelerometer = true;
		private boolean mVerticalEyes = false;
    	private SensorManager mSensorManager;
    	private Sensor mAccelerometer;
    	private boolean mAllDirty = true;
		/**
		 * Interval and absolute elapsedRealtime deadline of the next random face; 0 in either
		 * means no change is scheduled.
		 */
		private long mRandomFaceDelay=0;
		private long mRandomFaceTime=0;
		
		private final Runnable mDrawFace = new Runnable() {
			public void run() {
				draw();
			}
		};
		private final Runnable mRandomFace = new Runnable() {
			public void run() {
				doRandomFace();
			}
		};
        // time of the last significant accelerometer change
		private long mLastUpdateTime;
		
		private boolean mVisible = true;
        LookingEngine() {
            // Paint used to draw the eyes

            mPaint.setColor(0xffffffff);
            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAlpha(200);
            
            mLastUpdateTime = SystemClock.elapsedRealtime();
            
            // Registers for setting changes at once; the full reread of every setting happens from
            // onSurfaceChanged with the key "all".
            mPrefs = mContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            mPrefs.registerOnSharedPreferenceChangeListener(this);
        }
        
    	public void doRandomFace() {
    		// Cleared first so a direct call does not leave a second run pending.
    		mFaceHandler.removeCallbacks(mRandomFace);
    		//update the lock screen face to a random one of the posted options.
    		Resources res = getResources();
    		String[] faces = res.getStringArray(R.array.wallpaper_faceprefix);
    		String old = mPrefs.getString("wallpaper_face","lod");
    		int i;
    		// Redraws until the pick differs from the current face, ignoring case, so the same
    		// face never comes twice in a row.
    		do {
    			i = (int) (Math.random() * faces.length);
    		} while (faces[i].equalsIgnoreCase(old));

    		Editor e = mPrefs.edit();
    		e.putString("wallpaper_face", faces[i]);
    		// Committing notifies the change listener with the key wallpaper_face, which rebuilds
    		// the background with the new face.
    		e.commit();
    		// Chains the next change from now and keeps the deadline, so onVisibilityChanged can
    		// resume the timer after the screen was hidden.
    		if (mRandomFaceDelay > 0) {
    			long now = SystemClock.elapsedRealtime();
    			mRandomFaceTime = now+mRandomFaceDelay;
    			mFaceHandler.postDelayed(mRandomFace, mRandomFaceDelay);
    		} else {
    			mRandomFaceTime = 0;
    		}
    	}
    	
    	/**
    	 * Turns a setting such as "30min", "2h", "1d", "1w" or "1mon" into milliseconds and
    	 * schedules the next random face that far ahead. For "2h" the 2 is multiplied by
    	 * 3,600,000, giving 7,200,000 ms. The parsed long is the left operand, so even 30 days
    	 * (2,592,000,000 ms) is computed without int overflow. A malformed number throws
    	 * NumberFormatException from Long.parseLong.
    	 */
    	private void setRandomFaceTime(String timeSetting) {
    		mFaceHandler.removeCallbacks(mRandomFace);
    		long now = SystemClock.elapsedRealtime();
    		long delay, deadline;
			Log.d("LOD",timeSetting);
    		if (timeSetting.equalsIgnoreCase("never")) {
    			mRandomFaceTime = 0;
    			mRandomFaceDelay = 0;
    		} else {
    			if (timeSetting.endsWith("min")) {
    				delay = Long.parseLong(timeSetting.substring(0,timeSetting.length()-3),10) * 60000;
    			} else if (timeSetting.endsWith("h")){
    				delay = Long.parseLong(timeSetting.substring(0,timeSetting.length()-1),10) * 60*60000;
    			} else if (timeSetting.endsWith("d")){
    				delay = Long.parseLong(timeSetting.substring(0,timeSetting.length()-1),10) * 24*60*60000;
    			} else if (timeSetting.endsWith("w")){
    				delay = Long.parseLong(timeSetting.substring(0,timeSetting.length()-1),10) * 7*24*60*60000;
    			} else if (timeSetting.endsWith("mon")){
    				delay = Long.parseLong(timeSetting.substring(0,timeSetting.length()-3),10) * 30*24*60*60000;
    			} else {
    				// An unrecognized suffix gives a delay of 0, so the face changes at once, and
    				// doRandomFace then sees no interval and schedules no further change.
    				delay = 0;
    			}
    			deadline = delay + now;
    			mRandomFaceDelay = delay;
    			mRandomFaceTime = deadline;
    			mFaceHandler.postDelayed(mRandomFace, delay);
    		}
    	}
    	/**
    	 * Splits the low 24 bits into red, green and blue fractions; dividing by 256 maps 255 to
    	 * about 0.996, not 1.
    	 */
    	private float[] hex_to_rgb(int hex) {
    		float[] rgb={0f,0f,0f};
    		float r = (0x00FF0000 & hex) >> 16;
    		float g = (0x0000FF00 & hex) >> 8;
    		float b = (0x000000FF & hex);
    		rgb[0] = r/256f;
    		rgb[1] = g/256f;
    		rgb[2] = b/256f;
    		return rgb;
    	}

    	/**
    	 * Returns the square root of the summed squares of each weight times its channel: white
    	 * gives about 0.73, black 0, pure green about 0.69 and pure red about 0.24.
    	 */
    	private float color_brightness(int color) {
    		float[] weights = {.241f, .691f, .068f};
    		float[] rgb = hex_to_rgb(color);
    		double f = Math.sqrt(
    							(Math.pow(weights[0], 2) * Math.pow(rgb[0], 2))+
    							(Math.pow(weights[1], 2) * Math.pow(rgb[1], 2))+
    							(Math.pow(weights[2], 2) * Math.pow(rgb[2], 2))
    				);
    		return (float) f;
    	}
    	@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// Each block runs for its own key or for "all", which onSurfaceChanged passes to
			// reread every setting at once.
			if (key.equalsIgnoreCase("all") || key.equalsIgnoreCase("vertical_eyes")) {
	    		mVerticalEyes = prefs.getBoolean("vertical_eyes", false);
	    	}
			if (key.equalsIgnoreCase("all") || key.equalsIgnoreCase("random_face_time")) {
				setRandomFaceTime(prefs.getString("random_face_time","never"));
			}
	    	if (key.equalsIgnoreCase("all") || key.equalsIgnoreCase("use_accelerometer")) {
	    		mUseAccelerometer = prefs.getBoolean("use_accelerometer", true);
	    		// Only turning the sensor on registers here; when the setting is off,
	    		// onSensorChanged unregisters on its next event and clears the tilt.
	    		if (mUseAccelerometer)
	    			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
	        }
			// Colour, pattern and face all feed the same cached bitmap, so a change to any of them
			// rebuilds it.
			if (key.equalsIgnoreCase("all") || key.equalsIgnoreCase("background_color") || key.equalsIgnoreCase("background_pattern") 
					|| key.equalsIgnoreCase("wallpaper_face")) {
				// Alpha is forced opaque, so the background fully covers the previous frame.
				mBGColor = prefs.getInt("background_color", 0xFF000000) | 0xff000000;
				// Bright backgrounds switch to dark eyes and the black face set. With the figures
				// above, white and pure green pass 0.48 and pure red does not. Both eye colours
				// carry alpha 0xC8, which is 200.
				if (color_brightness(mBGColor) > .48) {
					mInvert = true;
					mPaint.setColor(0xC8000000);
				} else {
					mInvert = false;
					mPaint.setColor(0xC8FFFFFF);
				}
	    		String face = prefs.getString("wallpaper_face", "lod");
				String prefix = prefs.getString("background_pattern", "gradient");
				mAllDirty = true;
				compositeBackground(face, prefix);
				// Computed after compositeBackground because it uses the eye size that call chose.
				// On a 720 px wide frame with size 25, the left rest is -(180 + 18) = -198 and the
				// right rest is 198.
				mOriginLeftEyeX = -((float) Math.floor(mFrameWidth / 4) + mEyeSize * mScale);
				mOriginRightEyeX = -mOriginLeftEyeX;
				mHandler.removeCallbacks(mDrawFace);
				// Queues one frame so the new background shows even when the eyes are at rest.
				mHandler.postDelayed(mDrawFace, mFrameTick);
			}
		}
	    /**
	     * Maps the face and pattern names to drawable ids and an overlay alpha, picking black or
	     * white variants by mInvert, then rebuilds the bitmap. An unknown face falls back to the
	     * lod image and an unknown pattern to no overlay (-1). Eye size and aspect preservation
	     * are reset first, so only the matched face and pattern change them.
	     */
	    private void compositeBackground(String facenamepart, String bgnamepart)
	    {
    		mEyeSize = 25;
    		this.mBGPreserveAspect = true;
    		
	    	if (mInvert) {
	    		if (facenamepart.equalsIgnoreCase("if")) {
		    		mFaceImage = R.drawable.if_bg_black;
		    		mEyeSize = 35;
	    		} else if (facenamepart.equalsIgnoreCase("rod")) {
	    			mFaceImage =  R.drawable.rod_bg_black;
	    		} else if (facenamepart.equalsIgnoreCase("mod")) {
	    			mFaceImage =  R.drawable.mod_bg_black;
	    		} else if (facenamepart.equalsIgnoreCase("tod")) {
	    			mFaceImage =  R.drawable.tod_bg_black;
	    		} else if (facenamepart.equalsIgnoreCase("toj")) {
	    			mFaceImage =  R.drawable.toj_bg_black;
	    			mEyeSize = 35;
	    		} else if (facenamepart.equalsIgnoreCase("eg")) {
	    			mFaceImage =  R.drawable.eg_bg_black;
	    		} else if (facenamepart.equalsIgnoreCase("ds")) {
	    			mFaceImage =  R.drawable.ds_bg_black;
	    		} else {
	    			mFaceImage =  R.drawable.lod_bg_black;
	    		}
	    		if (bgnamepart.equalsIgnoreCase("gradient")) {
	       			// The black gradient is stretched to the frame; the white gradient keeps its
	       			// aspect ratio.
	       			mBGPreserveAspect = false;
	       			mBGAlpha = 80;
	       			mBGOverlay = R.drawable.gradient_bg_black;
	       		} else if (bgnamepart.equalsIgnoreCase("royal")) {
		       		mBGAlpha = 26;
		       		mBGOverlay = R.drawable.royal_bg;
	       		} else if (bgnamepart.equalsIgnoreCase("regal")) {
	       			mBGAlpha = 26;
	       			mBGOverlay = R.drawable.regal_bg;
	       		} else if (bgnamepart.equalsIgnoreCase("grid")) {
	       			mBGAlpha = 26;
	       			mBGOverlay = R.drawable.grid_bg;
	       		} else if (bgnamepart.equalsIgnoreCase("roundgrid")) {
	       			mBGAlpha = 26;
	       			mBGOverlay = R.drawable.roundgrid_bg;
	       		} else if (bgnamepart.equalsIgnoreCase("gridpaper")) {
	       			mBGAlpha = 52;
	       			mBGOverlay = R.drawable.gridpaper_bg;
	       		} else if (bgnamepart.equalsIgnoreCase("brokenglass")) {
	       			mBGAlpha = 26;
	       			mBGOverlay = R.drawable.brokenglass_bg;
	       		} else if (bgnamepart.equalsIgnoreCase("paisley")) {
	       			mBGAlpha = 26;
	       			mBGOverlay = R.drawable.paisley_bg;
	       		} else {
	       			mBGOverlay = -1;
	       		}
	    	} else {
	    		if (facenamepart.equalsIgnoreCase("if")) {
	    			mFaceImage =  R.drawable.if_bg_white;
	    			mEyeSize = 35;
	    		} else if (facenamepart.equalsIgnoreCase("rod")) {
	    			mFaceImage =  R.drawable.rod_bg_white;
	    		} else if (facenamepart.equalsIgnoreCase("mod")) {
	    			mFaceImage =  R.drawable.mod_bg_white;
	    		} else if (facenamepart.equalsIgnoreCase("toj")) {
	    			mFaceImage =  R.drawable.toj_bg_white;
	    			mEyeSize = 35;
	    		} else if (facenamepart.equalsIgnoreCase("tod")) {
	    			mFaceImage =  R.drawable.tod_bg_white;
	    		} else if (facenamepart.equalsIgnoreCase("eg")) {
	    			mFaceImage =  R.drawable.eg_bg_white;
	    		} else if (facenamepart.equalsIgnoreCase("ds")) {
	    			mFaceImage =  R.drawable.ds_bg_white;
	    		} else {
	    			mFaceImage =  R.drawable.lod_bg_white;
	    		}
	    		if (bgnamepart.equalsIgnoreCase("gradient")) {
	       			mBGAlpha = 60;
	       			mBGOverlay = R.drawable.gradient_bg_white;
	       		} else if (bgnamepart.equalsIgnoreCase("royal")) {
		       		mBGAlpha = 26;
		       		mBGOverlay = R.drawable.royal_bg;
	       		} else if (bgnamepart.equalsIgnoreCase("regal")) {
	       			mBGAlpha = 26;
	       			mBGOverlay = R.drawable.regal_bg;
	       		} else if (bgnamepart.equalsIgnoreCase("grid")) {
	       			mBGAlpha = 26;
	       			mBGOverlay = R.drawable.grid_bg;
	       		} else if (bgnamepart.equalsIgnoreCase("roundgrid")) {
	       			mBGAlpha = 26;
	       			mBGOverlay = R.drawable.roundgrid_bg;
	       		} else if (bgnamepart.equalsIgnoreCase("gridpaper")) {
	       			mBGAlpha = 52;
	       			mBGOverlay = R.drawable.gridpaper_bg;
	       		} else if (bgnamepart.equalsIgnoreCase("brokenglass")) {
	       			mBGAlpha = 26;
	       			mBGOverlay = R.drawable.brokenglass_bg;
	       		} else if (bgnamepart.equalsIgnoreCase("paisley")) {
	       			mBGAlpha = 26;
	       			mBGOverlay = R.drawable.paisley_bg;
	       		} else {
	       			mBGOverlay = -1;
	       		}
	       		   	
	       	}
	    	makeBackground();
	    }

		public void onCreate(SurfaceHolder surfaceHolder) {
			// A 32-bit RGBA surface matches the ARGB_8888 background bitmap.
			surfaceHolder.setFormat(PixelFormat.RGBA_8888);
			mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
	    	mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    	mDisplay = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    	// Read here and on each visibility change; onSensorChanged uses it to choose which
	    	// axes drive the eyes.
	    	mOrientation = mDisplay.getOrientation();
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			//do nothing
			
		}

		/**
		 * Returns a copy scaled to units of g, divided by 9.80665, so event.values stays untouched
		 * while mLastAccel may keep the copy.
		 */
		public float[] normalizeSensorData(float[] values) {
			float[] newvalues = values.clone();
			newvalues[0] = newvalues[0] / SensorManager.GRAVITY_EARTH;
			newvalues[1] = newvalues[1] / SensorManager.GRAVITY_EARTH;
			newvalues[2] = newvalues[2] / SensorManager.GRAVITY_EARTH;

			return newvalues;
		}
		
		/**
		 * Treats two readings as equal when their distance is at most 0.03 g: a change of 0.02 on
		 * both x and y is about 0.028 and is ignored.
		 */
		public boolean acceleration_the_same(float[] lastAccel,
																			float[] newAccel) {
			double f = Math.sqrt(Math.pow(lastAccel[0] - newAccel[0], 2) +
															Math.pow(lastAccel[1] - newAccel[1], 2) +
															Math.pow(lastAccel[2] - newAccel[2], 2));
			if (f <=.03) {
				return true;
			}
			else {
				return false;
			}
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] newvalues = normalizeSensorData(event.values);

			// Turning the setting off takes effect here: the tilt is cleared and the listener
			// unregistered.
			if (!mUseAccelerometer) {
				mAccelX = -999;
				mAccelY = -999;
				mSensorManager.unregisterListener(this, mAccelerometer);
				return;
			}

			// Small jitter is dropped, so it refreshes neither the tilt nor the 3123 ms activity
			// window.
			if (!acceleration_the_same(mLastAccel, newvalues)) {
				mLastUpdateTime = SystemClock.elapsedRealtime();
				mLastAccel = newvalues;
				// Tilt is converted to pixels at 100 design units per g. With scale 0.72, a 0.5 g
				// reading on x while upright and not vertical gives mAccelX = -36, shifting both
				// eye goals 36 px left of rest.
				float scale = 100*mScale;
				// Vertical mode uses the x and y axes; otherwise the on-screen y comes from the z
				// axis. Rotated displays take x from the other axis with different signs.
				if (mVerticalEyes) {
					switch (mOrientation) {
					case Surface.ROTATION_0:
					case Surface.ROTATION_180:
						mAccelX = newvalues[0] * scale;
						mAccelY = newvalues[1] * -scale;
						break;
					case Surface.ROTATION_90:
					case Surface.ROTATION_270:
						mAccelX = newvalues[1] * -scale;
						mAccelY = newvalues[0] * -scale;
						break;
					}
				} else {
					switch (mOrientation) {
					case Surface.ROTATION_0:
					case Surface.ROTATION_180:
						mAccelX = newvalues[0] * -scale;
						mAccelY = newvalues[2] * -scale;
						break;
					case Surface.ROTATION_90:
					case Surface.ROTATION_270:
						mAccelX = newvalues[1] * scale;
						mAccelY = newvalues[2] * -scale;
						break;
					}
				}
				// Only restarts the loop when it has stopped; while the eyes are off rest, draw
				// keeps posting itself.
				if (eyesCentered()) {
					mHandler.removeCallbacks(mDrawFace);
					mHandler.postDelayed(mDrawFace, mFrameTick);
				}
			}
		}

		public void onDestroy() {
        	mHandler.removeCallbacks(mDrawFace);
			// Clearing the tilt makes drawEyes fall back to the rest goal if drawing resumes.
			mAccelX = -999;
			mAccelY = -999;
			mSensorManager.unregisterListener(this, mAccelerometer);
		}

		public void onVisibilityChanged(boolean visible) {
			mHandler.removeCallbacks(mDrawFace);
			mFaceHandler.removeCallbacks(mRandomFace);
			mVisible = visible;
			//allow for landscape or portrait lock screen displays.
			mOrientation = mDisplay.getOrientation();
			long now = SystemClock.elapsedRealtime();
			if (visible) {
				if (mUseAccelerometer)
					mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
				// Resumes the random face timer from its stored deadline, firing at once if the
				// deadline passed while hidden.
				if (mRandomFaceDelay > 0 && mRandomFaceTime > 0) {
					if (mRandomFaceTime <= now) {
						doRandomFace();
					} else {
						mFaceHandler.postDelayed(mRandomFace, mRandomFaceTime-now);
					}
				}

				// Queues one frame on becoming visible, so the screen is repainted even with the
				// eyes at rest.
				mHandler.postDelayed(mDrawFace, mFrameTick );
			} else {
				mAccelX = -999;
				mAccelY = -999;
				mSensorManager.unregisterListener(this, mAccelerometer);
			}
		}

		/**
		 * Must run before any frame: it sets the frame size, centre and scale that the bitmap, eye
		 * rests and eye sizes come from, then rereads every setting.
		 */
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			mFrameWidth = width;
			mFrameHeight = height;
			mCenterX = width / 2f;
			mCenterY = height / 2f;
			mScale = mFrameWidth / 1000f;
			onSharedPreferenceChanged(mPrefs, "all");
			// start the eyes at their resting position
    		mLeftEyeX = mOriginLeftEyeX;
    		mRightEyeX = -mOriginLeftEyeX;
		}

		public void onSurfaceCreated(SurfaceHolder holder) {
			mVisible = true;
			// Paired with the unregister in onSurfaceDestroyed.
			mPrefs.registerOnSharedPreferenceChangeListener(this);
		}

		public void onSurfaceDestroyed(SurfaceHolder holder) {
			//stop drawing
			mVisible = false;
			mAccelX = -999;
			mAccelY = -999;
        	mHandler.removeCallbacks(mDrawFace);
			mSensorManager.unregisterListener(this, mAccelerometer);
			// Registered again when the surface comes back, whose size change rereads every setting.
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
			mOffset = xOffset;
		}
		
		
	    /**
	     * Records up to two pointers as eye targets in view coordinates. Down and move set them;
	     * any other action clears them to -1, so the eyes drift back to rest.
	     */
	    public void onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
		        // Checked before the new coordinates are stored, while no touch is recorded, so
		        // only a fresh touch on a resting face restarts the loop.
		        if (eyesCentered()) {
		            // the eyes are centered now - so kick off the animation
		            // Start drawing
	            	mHandler.removeCallbacks(mDrawFace);
					mHandler.postDelayed(mDrawFace, mFrameTick);
		        }
				mTouchXA = event.getX(0);
				mTouchYA = event.getY(0);
				if (event.getPointerCount() > 1) {
					mTouchXB = event.getX(1);
					mTouchYB = event.getY(1);
					
				} else {
					// With one finger, both eyes look at the same point.
					mTouchXB = mTouchXA;
					mTouchYB = mTouchYA;
				}
				
			} else {
				mTouchXA = -1;
				mTouchYA = -1;
				mTouchXB = -1;
				mTouchYB = -1;
			}
			Log.d("LOD", "Xa: "+Float.toString(mTouchXA)+" Ya: "+Float.toString(mTouchYA)+
					"Xa: "+Float.toString(mTouchXB)+" Ya: "+Float.toString(mTouchYB));
		}
		
		/**
		 * Renders colour, overlay and face into a new frame-sized ARGB_8888 bitmap that drawFrame
		 * copies each frame, so the composition runs only when a setting or the size changes.
		 * Bitmap.createBitmap rejects a zero width or height, so this needs the size from
		 * onSurfaceChanged.
		 */
		public void makeBackground() {
			int width = mFrameWidth;
			int height = mFrameHeight;
			Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas tgCanvas = new Canvas(target);
			tgCanvas.drawColor(mBGColor);
			
			if (mBGOverlay != -1) {
				Resources res = getResources();
				Drawable bgDrawable = res.getDrawable(mBGOverlay);
				
				if (mBGPreserveAspect) {
				    // size to fit while retaining correct aspect ratio
					int bgWidth = bgDrawable.getIntrinsicWidth();
			        int bgHeight = bgDrawable.getIntrinsicHeight();
			        float iRatio = (float)bgWidth/bgHeight; // Width/height ratio
			        float wRatio = (float)width / bgWidth;	    
			        float hRatio = (float)height / bgHeight;
			        
			        Log.d("LOD", "iRatio: "+Float.toString(iRatio)+" wRatio: "+Float.toString(wRatio)+" hRatio: "+Float.toString(hRatio));
			        
			        // Uses the larger of the two ratios, so the image covers the whole frame and
			        // the other axis overflows. For a 720x1280 frame and a 500x500 drawable, hRatio
			        // is 2.56, x becomes -280, and the image spans -280..1000.
			        if (wRatio > hRatio) {
			            /* 
			             * The width ratio is the larger one, so the image is scaled to the display width
			             * and centered vertically.
			            */
			            
				        Log.d("LOD", "x: "+Float.toString(0f)+" y: "+Float.toString((height-bgHeight*wRatio)/2f)
				        		+" w: "+Float.toString(width)+" h: "+Float.toString(bgHeight*wRatio));
			        	// Example: a 1280 wide, 720 tall frame with a 500x500 drawable gives
			        	// wRatio 2.56 over hRatio 1.44. The scaled height is 1280, so the top is
			        	// (720 - 1280) / 2 = -280 and the bottom (720 + 1280) / 2 = 1000.
			        	bgDrawable.setBounds(0,(int) (height-bgHeight*wRatio)/2, width, (height + (int)(bgHeight*wRatio))/2);
			        } else {
			            /*
			             * The height ratio is the larger one, so the image is scaled to the display height
			             * and centered horizontally, i.e. the left side does not start at x=0.
			            */ 
			        	
				        Log.d("LOD", "x: "+Float.toString((width-bgWidth*hRatio)/2f)+" y: "+Float.toString(0f)
				        		+" w: "+Float.toString(bgWidth*hRatio)+" h: "+Float.toString(height));
			        	int x = (int) ((width-bgWidth*hRatio)/2f);
			        	// The right edge width - x mirrors the left inset, keeping the image
			        	// centred horizontally.
			        	bgDrawable.setBounds(x, 0, width-x, height);
			        }
				} else {
					bgDrawable.setBounds(0,0,width,height);
				}
				// The alpha chosen in compositeBackground lets the pattern only tint the solid
				// colour.
				bgDrawable.setAlpha(mBGAlpha);
				bgDrawable.setFilterBitmap(true);
				bgDrawable.draw(tgCanvas);
			}
			Resources res = getResources();
			Drawable face = res.getDrawable(mFaceImage);
			
			// Bounds are centred on the origin, which the translate below moves to the frame
			// centre. A 720 px wide frame gives x from -360 to 360 and y from -270 to 270, so the
			// face spans the full width at a 4:3 ratio.
			face.setBounds( -((int) Math.floor(mFrameWidth / 2)), -((int) Math.floor(mFrameWidth/2*.75)), ((int) Math.floor(mFrameWidth / 2)), ((int) Math.floor(mFrameWidth/2*.75)));
			face.setAlpha(200);
			face.setFilterBitmap(true);
		    tgCanvas.save();
		    tgCanvas.translate(mCenterX, mCenterY);
		    face.draw(tgCanvas);
		    tgCanvas.restore();
			// The cached bitmap is replaced only once it is complete.
			mBGScaled = target;
		}

		/**
		 * True only when visible, untouched and both eyes are within 1 px of rest; callers use it
		 * to tell whether the frame loop has stopped and needs a kick.
		 */
		public boolean eyesCentered() {
    		if ( mVisible && mTouchXA < 0 && mTouchYA < 0 
    	        		&& (Math.abs(mLeftEyeX - mOriginLeftEyeX) < 1) && ( Math.abs(mLeftEyeY) < 1)
    	        		&&( Math.abs(mRightEyeX - mOriginRightEyeX) < 1) && (Math.abs(mRightEyeY) < 1)) {
    			return true;
    		} else {
    			return false;
    		}
	    }

	    /*
	     * Now the draw code
	    */
	     void draw() {
	    	// Cleared first so a frame run from another post does not leave a duplicate queued.
	    	mHandler.removeCallbacks(mDrawFace);
			SurfaceHolder holder = getHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				// lockCanvas returns null when the surface is not ready, and the frame is then
				// skipped.
				if (c != null) {
					drawFrame(c);
				}
			} finally {
				if (c != null) 
					holder.unlockCanvasAndPost(c);
			}
			//Only queue another draw if the engine is still visible
			Log.d("draw", "mvisible: "+Boolean.toString(mVisible)+" eyesCentered: "+Boolean.toString(eyesCentered()));
			// Keeps looping while the eyes are off rest, or for 3123 ms after the last significant
			// tilt so that slow motion is still followed. Otherwise the loop stops until a touch,
			// tilt, setting change or visibility change posts it again.
			if (mVisible && (!eyesCentered() || (mUseAccelerometer && SystemClock.elapsedRealtime()-mLastUpdateTime < 3123))) {
				mHandler.postDelayed(mDrawFace, mFrameTick);
	        }
		}
		
	     /**
	     * Draws the background and the eyes.
	     */
		
		void drawFrame(Canvas canvas) {
			if (!mAllDirty) {
    			Rect lEyeRect = new Rect();
    			lEyeRect.left = (int) (mLeftEyeX - mEyeSize*mScale + mCenterX);
    			lEyeRect.right = (int) (mLeftEyeX + mEyeSize*mScale + mCenterX);
    			lEyeRect.top = (int) (mLeftEyeY - mEyeSize*mScale + mCenterY);
    			lEyeRect.bottom = (int) (mLeftEyeY + mEyeSize*mScale + mCenterY);
    			Rect rEyeRect = new Rect();
    			rEyeRect.left = (int) (mRightEyeX - mEyeSize*mScale + mCenterX);
    			rEyeRect.right = (int) (mRightEyeX + mEyeSize*mScale + mCenterX);
    			rEyeRect.top = (int) (mRightEyeX - mEyeSize*mScale + mCenterY);
    			rEyeRect.bottom = (int) (mRightEyeX + mEyeSize*mScale + mCenterY);
    			Paint paint = new Paint();
    			paint.setAlpha(10);
			} else {
				// Repaints the whole cached background, which also erases the eyes of the previous
				// frame.
				canvas.drawBitmap(mBGScaled, 0, 0, new Paint());
	    	}
	    	drawEyes(canvas);
			
			return;
			
		}
		
		
		 /*
		 * Moves each eye a step towards its goal and draws both eyes.
		*/
	     void drawEyes(Canvas canvas) {
	        canvas.save();
	        canvas.translate(mCenterX, mCenterY);

	        // The radius and the per-frame step share the scaled eye size, so an eye moves at most
	        // one radius per frame.
	        int radius = (int) (mEyeSize * mScale);
	        // farthest an eye may wander from its resting place
	        float maxDist = mScale * 75f;
	        // farthest an eye may move in a single frame
	        float maxStep = mEyeSize * mScale;
	        float reduction = 1f;
	        float goalLeftX;
	        float goalLeftY;
	        float goalRightX;
	        float goalRightY;
	        // Goals are relative to the frame centre, matching the translated canvas.
	        if (mTouchXA >= 0 && mTouchYA >= 0) {
	        	// look towards the touch points
	        	goalLeftX = mTouchXA - mCenterX;
	        	goalLeftY = mTouchYA - mCenterY;
	        	goalRightX = mTouchXB - mCenterX;
	        	goalRightY = mTouchYB - mCenterY;
	        	// Touch offsets are divided by 6, so the eyes only lean toward the finger.
	        	reduction = 6f;
	        } else if (mAccelX != -999 && mAccelY != -999
	        		&& SystemClock.elapsedRealtime()-mLastUpdateTime < 3123) {
	        	// roll with the device tilt
	        	goalLeftX = mOriginLeftEyeX + mAccelX;
	        	goalRightX = mOriginRightEyeX + mAccelX;
	        	goalLeftY = mAccelY;
	        	goalRightY = mAccelY;
	        	// Tilt moves the eyes a third faster. The 3123 ms test matches draw's loop window,
	        	// so stale tilt is ignored.
	        	maxStep = (float) (maxStep * 1.33);
	        } else {
	        	// drift slowly back to the resting place
	        	maxStep /= 2f;
	        	goalLeftX = mOriginLeftEyeX;
	        	goalRightX = mOriginRightEyeX;
	        	goalLeftY = 0;
	        	goalRightY = 0;
	        }

	        // First the goal is clamped to within maxDist of rest, then the eye moves at most
	        // maxStep toward it. Example at width 720: rest is -198, and a touch at (720, 640) on
	        // a 720x1280 frame gives goal x 360. The offset 558 / 6 = 93 exceeds maxDist 54, so
	        // the goal becomes -144, and the first frame moves the eye 18 px to -180.
	        float diffLeftX = goalLeftX - mOriginLeftEyeX;
	        float diffLeftY = goalLeftY;
	        diffLeftX /= reduction;
	        diffLeftY /= reduction;
	        double totalDispLeft = Math.sqrt(diffLeftX * diffLeftX + diffLeftY * diffLeftY);
	        if (totalDispLeft > maxDist) {
	        	goalLeftX = (float) (mOriginLeftEyeX + diffLeftX / (totalDispLeft / maxDist));
	        	goalLeftY = (float) (diffLeftY / (totalDispLeft / maxDist));
	        } else {
	        	goalLeftX = mOriginLeftEyeX + diffLeftX;
	        	goalLeftY = diffLeftY;
	        }
	        diffLeftX = goalLeftX - mLeftEyeX;
	        diffLeftY = goalLeftY - mLeftEyeY;
	        totalDispLeft = Math.sqrt(diffLeftX * diffLeftX + diffLeftY * diffLeftY);
	        if (totalDispLeft > maxStep) {
	        	mLeftEyeX = (float) (mLeftEyeX + diffLeftX / (totalDispLeft / maxStep));
	        	mLeftEyeY = (float) (mLeftEyeY + diffLeftY / (totalDispLeft / maxStep));
	        } else {
	        	mLeftEyeX += diffLeftX;
	        	mLeftEyeY += diffLeftY;
	        }

	        // The same two stages for the right eye, clamped around its own rest.
	        float diffRightX = goalRightX - mOriginRightEyeX;
	        float diffRightY = goalRightY;
	        diffRightX /= reduction;
	        diffRightY /= reduction;
	        double totalDispRight = Math.sqrt(diffRightX * diffRightX + diffRightY * diffRightY);
	        if (totalDispRight > maxDist) {
	        	goalRightX = (float) (mOriginRightEyeX + diffRightX / (totalDispRight / maxDist));
	        	goalRightY = (float) (diffRightY / (totalDispRight / maxDist));
	        } else {
	        	goalRightX = mOriginRightEyeX + diffRightX;
	        	goalRightY = diffRightY;
	        }
	        diffRightX = goalRightX - mRightEyeX;
	        diffRightY = goalRightY - mRightEyeY;
	        totalDispRight = Math.sqrt(diffRightX * diffRightX + diffRightY * diffRightY);
	        if (totalDispRight > maxStep) {
	        	mRightEyeX = (float) (mRightEyeX + diffRightX / (totalDispRight / maxStep));
	        	mRightEyeY = (float) (mRightEyeY + diffRightY / (totalDispRight / maxStep));
	        } else {
	        	mRightEyeX += diffRightX;
	        	mRightEyeY += diffRightY;
	        }

            // Both eyes use mPaint, whose colour follows the background brightness.
            canvas.drawCircle(mLeftEyeX, mLeftEyeY, radius, mPaint);
            canvas.drawCircle(mRightEyeX, mRightEyeY, radius, mPaint);
	        
	        canvas.restore();

		}
    }
}
