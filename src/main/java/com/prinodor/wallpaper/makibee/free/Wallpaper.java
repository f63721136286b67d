/*
 * Runs a live wallpaper that draws a centred background bitmap with an animated sprite over it,
 * redrawn about every 30 ms while visible. The service reads the display density and creates one
 * WallpaperEngine per request. The engine loads bitmaps, then drawFrame locks the surface, calls
 * drawBackground and reposts itself on the service's shared Handler. drawBackground adds up
 * elapsed time, and when baseTime passes or frame number 7 shows it calls
 * chooseRandomBaseAnimation, which refills the shared Animation and sets renderType, the value
 * that decides where the sprite is placed. The sleeping flag carries over between picks, so an
 * extended animation can only follow a sleep.
 */
package com.prinodor.wallpaper.makibee.free;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.driftwood.tools.animation.Animation;
import com.driftwood.tools.animation.AnimationFrame;

import java.util.Random;

public class Wallpaper extends WallpaperService {
	
	Display display; 
	/**
	 * Every engine this service creates uses this one Handler, and each engine posts and removes
	 * only its own drawRunnable on it.
	 */
	private final Handler mHandler = new Handler();
	boolean checksBattery = false;
	boolean checksSignal = false;
	boolean usesTouch = false;
	float density = 1.0f;
	
	public Handler getHandler() {
		return mHandler;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		density = dm.density;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}

	public class WallpaperEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		private long mStartTime;
		private float mCenterX;
		private float mCenterY;
		private boolean mVisible;
		private final Paint mPaint = new Paint();
		private float mOffset;
		private float mTouchX = -1;
		private float mTouchY = -1;

		Bitmap background, overlay, frame;
		Typeface typeFace;
		SharedPreferences preferences;
		/**
		 * RGB_565 has no alpha channel, and it is used only for the background, which is drawn
		 * first as the bottom layer.
		 */
		public final Bitmap.Config FAST_BITMAP_CONFIG = Bitmap.Config.RGB_565; 
		Resources res;
		
		/**
		 * These values select the placement branch in drawBackground's switch on renderType.
		 */
		final int TYPE_BOOK = 1;
		final int TYPE_BOTTOM_RIGHT = 2;
		final int TYPE_EYE = 3;
		final int TYPE_TOP_LEFT = 4;
		
		int renderType = TYPE_BOOK;
		boolean sleeping = false;
		Animation ani = new Animation();
		
		/**
		 * Java runs every field initializer, including random and baseTime further down, before
		 * this body, so chooseRandomBaseAnimation can already use them here.
		 */
		WallpaperEngine() {
			mPaint.setAntiAlias(true);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStyle(Paint.Style.STROKE);
			
			res = getResources();
			background = loadBitmap(res.getDrawable(R.drawable.background),FAST_BITMAP_CONFIG);
			overlay = BitmapFactory.decodeResource(res,R.drawable.bright);
			
			AnimationFrame af1 = new AnimationFrame();
			af1.setBitmap(BitmapFactory.decodeResource(res,R.drawable.tail1));
			AnimationFrame af2 = new AnimationFrame();
			af2.setBitmap(BitmapFactory.decodeResource(res,R.drawable.tail2));
			AnimationFrame af3 = new AnimationFrame();
			af3.setBitmap(BitmapFactory.decodeResource(res,R.drawable.tail3));
			ani.addFrame(af3);
			ani.addFrame(af1);
			ani.addFrame(af2);
			ani.setAutoReverse(true);
			chooseRandomBaseAnimation();
			
			mStartTime = SystemClock.elapsedRealtime();

			try {
				typeFace = Typeface.createFromAsset(getAssets(),"fonts/ARIAL.TTF");
				mPaint.setTypeface(typeFace);
			} catch (Exception ignored) {		}

			//load configuration variables
			preferences = Wallpaper.this.getSharedPreferences("wallpapersettings",MODE_PRIVATE);
			preferences.registerOnSharedPreferenceChangeListener(this);
			// Applies the current settings once by calling the listener with a null key; the
			// listener body does nothing.
			onSharedPreferenceChanged(preferences, null);
			
			mPaint.setFakeBoldText(false);
			mPaint.setStrokeWidth(0);
			mPaint.setTextSize(16);

		}
		
		/**
		 * Renders the drawable at its intrinsic size into a new bitmap of the given config, so the
		 * drawable needs a positive intrinsic width and height for createBitmap to succeed.
		 */
		public Bitmap loadBitmap(Drawable sprite, Bitmap.Config bitmapConfig) {

		    int width = sprite.getIntrinsicWidth();
		    int height = sprite.getIntrinsicHeight();
		    Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
		    Canvas canvas = new Canvas(bitmap);
		    sprite.setBounds(0, 0, width, height);
		    sprite.draw(canvas);

		    return bitmap;
		}
		
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {     
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {

			super.onCreate(surfaceHolder);

			if (usesTouch) {
				setTouchEventsEnabled(true);
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			// The pending redraw is removed before cleanResources recycles the bitmaps and nulls
			// ani, because drawBackground would use both.
			mHandler.removeCallbacks(drawRunnable);

			//cleanup
			preferences.unregisterOnSharedPreferenceChangeListener(this);
			cleanResources();
		}
		
		/**
		 * After this, ani is null and both bitmaps are recycled, so drawBackground must not run
		 * again on this engine.
		 */
		void cleanResources() {
			ani.reset();
			ani = null;
			background.recycle();
			overlay.recycle();
			System.gc();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				// One drawFrame both draws and starts the 30 ms repost loop; hiding removes the
				// pending post, and mVisible false keeps drawFrame from reposting.
				drawFrame();
			} else {
				mHandler.removeCallbacks(drawRunnable);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// Every sprite position is relative to this centre, so a 480 by 800 surface gives a
			// centre of 240, 400.
			mCenterX = width / 2.0f;
			mCenterY = height / 2.0f;
			screen_height = height;
			screen_width = width;
			if (width > height) isLandscape = true; else isLandscape = false;
			try {
				drawFrame();
			} catch (Exception ignored) {
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// With mVisible false, drawFrame finishes its current draw but schedules no further
			// one.
			mVisible = false;
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			mOffset = xPixelOffset * 0.5f;
			drawFrame();
		}

		@Override
		public void onTouchEvent(MotionEvent event) {

			// A move sets the coordinates to -1 as a marker; any other action records where the
			// touch happened.
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				mTouchX = -1;
				mTouchY = -1;
			} else {
				mTouchX = event.getX();
				mTouchY = event.getY();
			}
			super.onTouchEvent(event);
		}
		
		private final Runnable drawRunnable = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		/**
		 * Locks the canvas, draws through drawBackground and always unlocks in finally if a canvas
		 * was obtained, so an exception while drawing cannot leave the surface locked.
		 */
		void drawFrame() {
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					drawBackground(c);
				}
			} catch (Exception ignored) {
			
			} finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}
			try {
				// Removing first keeps at most one drawRunnable pending, and the 30 ms delay gives
				// about 33 redraws a second.
				mHandler.removeCallbacks(drawRunnable);
				if (mVisible) {
					mHandler.postDelayed(drawRunnable, 30);
				}
			} catch(Exception ignored) {}
		}
		
		/**
		 * Appends frames to ani. The eye branch sets baseTime to TIMESHORT, so a new base animation
		 * follows after 5 s.
		 */
		void chooseRandomExtendedAnimation() {
			// nextInt(2) yields 0 or 1, so both branches are equally likely.
			int extendedChoice = random.nextInt(2);
			AnimationFrame af1,af2,af3,af4,af5,af6,af7,af8;
			switch (extendedChoice) {
			case 0:
				af2 = new AnimationFrame();
				af2.setBitmap(BitmapFactory.decodeResource(res,R.drawable.eye2));
				af3 = new AnimationFrame();
				af3.setBitmap(BitmapFactory.decodeResource(res,R.drawable.eye3));
				ani.addFrame(af2);
				ani.addFrame(af3);
				ani.setAutoReverse(false);
				renderType = TYPE_EYE;
				baseTime = TIMESHORT;
				break;
			// This branch appends eight frames, wake then falling, and leaves baseTime as it was.
			case 1:
				af6 = new AnimationFrame();
				af6.setBitmap(BitmapFactory.decodeResource(res,R.drawable.wake1));
				af7 = new AnimationFrame();
				af7.setBitmap(BitmapFactory.decodeResource(res,R.drawable.wake2));
				af8 = new AnimationFrame();
				af8.setBitmap(BitmapFactory.decodeResource(res,R.drawable.wake3));
				af1 = new AnimationFrame();
				af1.setBitmap(BitmapFactory.decodeResource(res,R.drawable.falling1));
				af2 = new AnimationFrame();
				af2.setBitmap(BitmapFactory.decodeResource(res,R.drawable.falling2));
				af3 = new AnimationFrame();
				af3.setBitmap(BitmapFactory.decodeResource(res,R.drawable.falling3));
				af4 = new AnimationFrame();
				af4.setBitmap(BitmapFactory.decodeResource(res,R.drawable.falling4));
				af5 = new AnimationFrame();
				af5.setBitmap(BitmapFactory.decodeResource(res,R.drawable.falling5));
				ani.addFrame(af6);
				ani.addFrame(af7);
				ani.addFrame(af8);
				ani.addFrame(af1);
				ani.addFrame(af2);
				ani.addFrame(af3);
				ani.addFrame(af4);
				ani.addFrame(af5);
				renderType = TYPE_BOTTOM_RIGHT;
				ani.setAutoReverse(false);
				default:
					break;
			}		
				
		}
		
		/**
		 * 60 * 60 * 1000 is 3,600,000 ms, which fits easily in an int like baseElapsed.
		 */
		final int TIMENORMAL = 60 * 60 * 1000; // every 1 hour
		final int TIMESHORT = 5000;
		int baseTime = TIMENORMAL;
		
		void chooseRandomBaseAnimation() {
			ani.clear();
			System.gc();
			// nextInt(3) yields 0, 1 or 2.
			int choice = random.nextInt(3);
			
			AnimationFrame af1, af2, af3;
			
			switch (choice) {
			case 0: //sleep, or an extended animation when already asleep
				// A second sleep pick in a row clears the flag and switches to an extended
				// animation instead, so sleeping and extended animations alternate on this branch.
				if (sleeping) {
					sleeping = false;
					chooseRandomExtendedAnimation();
					break;
				}
				
				af1 = new AnimationFrame();
				af1.setBitmap(BitmapFactory.decodeResource(res,R.drawable.sleep1));
				af2 = new AnimationFrame();
				af2.setBitmap(BitmapFactory.decodeResource(res,R.drawable.sleep2));
				ani.addFrame(af1);
				ani.addFrame(af2);
				// Each sleep frame shows for 500 ms.
				ani.setDefaultTimeToNextFrame(500);
				renderType = TYPE_BOTTOM_RIGHT;
				sleeping = true;
				break;
			case 1: //look at book
				sleeping = false;
				af1 = new AnimationFrame();
				af1.setBitmap(BitmapFactory.decodeResource(res,R.drawable.book1));
				af2 = new AnimationFrame();
				af2.setBitmap(BitmapFactory.decodeResource(res,R.drawable.book2));
				af3 = new AnimationFrame();
				af3.setBitmap(BitmapFactory.decodeResource(res,R.drawable.book3));
				ani.addFrame(af1);
				ani.addFrame(af2);
				ani.addFrame(af3);
				// Book frames change every 150 ms and play forward then backward because of
				// auto-reverse.
				ani.setDefaultTimeToNextFrame(150);
				ani.setAutoReverse(true);
				renderType = TYPE_BOOK;
				break;
			case 2: //normal
				sleeping = false;
				af1 = new AnimationFrame();
				af1.setBitmap(BitmapFactory.decodeResource(res,R.drawable.tail1));
				af2 = new AnimationFrame();
				af2.setBitmap(BitmapFactory.decodeResource(res,R.drawable.tail2));
				af3 = new AnimationFrame();
				af3.setBitmap(BitmapFactory.decodeResource(res,R.drawable.tail3));
				ani.addFrame(af3);
				ani.addFrame(af1);
				ani.addFrame(af2);
				ani.setAutoReverse(true);
				renderType = TYPE_TOP_LEFT;
				break;
			default:
				break;
			}
			System.gc();
		}
		
		Random random = new Random();
		boolean isLandscape = false;
		float textWidth = 0;
		float textHeight = 0;
		int screen_height = 0;
		int screen_width = 0;
		
		/**
		 * A last of 0 means no frame has been drawn yet, so the first frame adds no elapsed time.
		 */
		long last = 0;
		int baseElapsed = 0;
		
		/**
		 * Adds the time since the previous frame to baseElapsed. Once it reaches baseTime, a new
		 * base animation is chosen.
		 */
		void drawBackground(Canvas c) {
			long now = SystemClock.elapsedRealtime();
			long elapsed = (now - last);
			if (last == 0)
				elapsed = 0;
			
			baseElapsed += elapsed;
			
			// At a 30 ms frame gap, baseElapsed grows by about 30 per frame, so TIMESHORT of 5000
			// is reached after about 167 frames.
			if (baseElapsed >= baseTime) {
				baseTime = TIMENORMAL;
				chooseRandomBaseAnimation();
				baseElapsed = 0;
			}
			
			
			// The background is centred; integer division means a width of 481 gives an offset of
			// 240.
			c.drawBitmap(background,mCenterX - (background.getWidth()/2),mCenterY - (background.getHeight()/2),mPaint);
			AnimationFrame myaf = ani.getNextFrame(now);
			frame = myaf.getBitmap();
			// TYPE_EYE places the frame at the background's top edge, a quarter width left of
			// centre.
			switch (renderType) {
			case TYPE_BOOK:
				// With a 480-wide background and centre x 240 the frame's left edge is at 120, and
				// it sits a third of its own height above centre.
				c.drawBitmap(frame,mCenterX - (background.getWidth()/4),mCenterY - (frame.getHeight()/3),mPaint);
				break;
			case TYPE_BOTTOM_RIGHT:
				// Aligns the frame's bottom-right corner with the background's: for a 480 by 800
				// background, a 100 by 120 frame and centre 240, 400, the frame goes to 380, 680.
				c.drawBitmap(frame,mCenterX + (background.getWidth()/2) - frame.getWidth(),mCenterY + (background.getHeight()/2) - frame.getHeight(),mPaint);
				break;
			case TYPE_EYE:
				c.drawBitmap(frame,mCenterX - (background.getWidth()/4),mCenterY - (background.getHeight()/2),mPaint);
				break;
			case TYPE_TOP_LEFT:
				// Aligns the frame's top-left corner with the background's top-left corner.
				c.drawBitmap(frame,mCenterX - (background.getWidth()/2),mCenterY - (background.getHeight()/2),mPaint);
				break;
			default:
			}
			//if animation is exhausted, then re-render
			if (myaf.getFrameNumber() == 7) {
				baseTime = TIMENORMAL;
				ani = new Animation();
				chooseRandomBaseAnimation();
				// Resetting baseElapsed restarts the timer, so the new animation gets the full
				// TIMENORMAL before the timer triggers another pick.
				baseElapsed = 0;
			}
			// 2 * TIMENORMAL is 7,200,000 ms, so the overlay appears two hours after the engine
			// was constructed and stays on every later frame.
			if ((now - mStartTime) > (2*TIMENORMAL)) {
				c.drawBitmap(overlay,mCenterX - (overlay.getWidth()/2),mCenterY - (overlay.getHeight()/2),mPaint);
			}
			// Saved so that the next call measures its elapsed time from this frame.
			last = now;
		}
	}
}
