/*
 * Tests the wallpaper engine on a 480x800 surface that is set up before each test. A scripted
 * Random fixes its choices, and Robolectric's paused clock and main looper fix its timing. runFor
 * lets queued redraws run over a span of time. jumpBy moves the clock at once and then lets a
 * single redraw run, so checks on hourly and two-hour changes don't run thousands of frames.
 * Frames are compared as text: the drawable's name and the top-left corner where it was drawn.
 */
package com.prinodor.wallpaper.makibee.free;

import static com.prinodor.wallpaper.makibee.free.WallpaperHost.lastFrame;
import static com.prinodor.wallpaper.makibee.free.WallpaperHost.showWallpaper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

	/**
	 * Robolectric's canvas description names a bitmap decoded from this package's drawables with
	 * this prefix, followed by " at (x,y)".
	 */
	static final String DRAWABLE = "resource:com.prinodor.wallpaper.makibee.free:drawable/";

	Wallpaper service;
	Wallpaper.WallpaperEngine engine;

	/** A 480x800 surface: the 400x640 background is centred at (40,80). */
	@Before
	public void show() {
		service = Robolectric.setupService(Wallpaper.class);
		engine = showWallpaper(service, 480, 800);
	}

	/** A Random whose nextInt gives these picks in turn. */
	static Random answering(final int... picks) {
		return new Random() {
			// Each nextInt call uses up one pick, and the bound is ignored. Picks must therefore
			// stay below whatever bound the engine passes. One call more than there are picks
			// throws ArrayIndexOutOfBoundsException.
			int next = 0;

			@Override
			public int nextInt(int bound) {
				return picks[next++];
			}
		};
	}

	/** Lets the main looper run for this long and gives what the last frame drew. */
	String runFor(Duration time) {
		// idleFor moves the clock forward and runs every task that falls due within the span,
		// including each 30 ms redraw.
		shadowOf(Looper.getMainLooper()).idleFor(time);
		return lastFrame(engine);
	}

	/** Moves the clock on at once, then lets the next redraw run. */
	String jumpBy(Duration time) {
		ShadowSystemClock.advanceBy(time);
		// 30 ms is the redraw period asserted below, so exactly one redraw runs after the jump.
		return runFor(Duration.ofMillis(30));
	}

	@Test
	public void listedInThePickerWithItsSettingsActivity() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		WallpaperInfo info = WallpaperHost.listWallpaper();
		assertEquals(Wallpaper.class.getName(), info.getServiceName());
		assertEquals(WallpaperSettings.class.getName(), info.getSettingsActivity());
		assertEquals(context.getString(R.string.description), info.loadDescription(context.getPackageManager()));
	}

	@Test
	public void drawsOnItsSurfaceEvery30msWhileVisible() {
		engine.random = answering(2);
		engine.chooseRandomBaseAnimation();
		String frame = runFor(Duration.ofMillis(30));
		assertTrue(frame.contains(DRAWABLE + "background at (40,80)"));
		assertTrue(frame.contains(DRAWABLE + "tail3 at (40,80)"));
		// The next redraw is queued exactly 30 ms from now.
		assertEquals(SystemClock.uptimeMillis() + 30,
				shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());

		engine.onVisibilityChanged(false);
		assertFalse(service.getHandler().hasMessagesOrCallbacks());
	}

	@Test
	public void picksANewBaseAnimationOnceAnHourHasPassed() {
		engine.random = answering(2, 1);
		engine.chooseRandomBaseAnimation();
		// After 59 minutes the first pick, tail, still holds. One more minute makes 60, and the
		// engine's next pick, 1, gives book1.
		assertTrue(jumpBy(Duration.ofMinutes(59)).contains(DRAWABLE + "tail"));
		assertTrue(jumpBy(Duration.ofMinutes(1)).contains(DRAWABLE + "book1"));
	}

	@Test
	public void sleepPickedWhileSleepingTurnsIntoAnExtendedAnimation() {
		// Tail (awake), sleep, then sleep again: the eye for 5 s, then a new base animation (tail).
		engine.random = answering(2, 0, 0, 0, 2);
		for (int pick = 0; pick < 3; pick++) {
			engine.chooseRandomBaseAnimation();
		}
		// 4900 ms is still under the 5 s of the eye, and 200 ms more passes it.
		assertTrue(runFor(Duration.ofMillis(4900)).contains(DRAWABLE + "eye"));
		assertTrue(runFor(Duration.ofMillis(200)).contains(DRAWABLE + "tail"));

		// Sleep, then sleep again: wake and fall, 500 ms a frame, until frame number 7.
		engine.random = answering(0, 0, 1, 1);
		engine.chooseRandomBaseAnimation();
		engine.chooseRandomBaseAnimation();
		assertTrue(runFor(Duration.ofSeconds(3)).contains(DRAWABLE + "falling3"));
		assertTrue(runFor(Duration.ofSeconds(1)).contains(DRAWABLE + "book"));
	}

	@Test
	public void overlayIsDrawnOnlyAfterTwoHours() {
		assertFalse(jumpBy(Duration.ofMinutes(119)).contains(DRAWABLE + "bright"));
		// 121 minutes in total. endsWith checks that the overlay is the last thing the frame
		// draws.
		assertTrue(jumpBy(Duration.ofMinutes(2)).endsWith(DRAWABLE + "bright at (80,240)"));
	}

	@Test
	public void stopsCleanly() {
		engine.onDestroy();
		assertFalse(service.getHandler().hasMessagesOrCallbacks());
		assertTrue(engine.background.isRecycled());
		assertTrue(engine.overlay.isRecycled());
		// Reads the preferences' listener map by reflection. After destroy, the engine must no
		// longer be registered in it.
		assertFalse(ReflectionHelpers.<Map<?, ?>>getField(engine.preferences, "mListeners").containsKey(engine));
	}

	@Test
	public void eachRenderTypePlacesTheSpriteOnTheBackground() {
		// book1 is 140x120, sleep1 180x120, tail3 160x160, eye2 120x60; the centre is (240,400).
		String[][] cases = {
				{ "1", DRAWABLE + "book1 at (140,360)" },
				{ "0", DRAWABLE + "sleep1 at (260,600)" },
				{ "0", DRAWABLE + "eye2 at (140,80)" },
				{ "2", DRAWABLE + "tail3 at (40,80)" } };
		// The cases run in order on one engine, so the third pick of sleep comes while the second
		// left it sleeping. That is why it shows the eye, not sleep1.
		for (String[] c : cases) {
			// The trailing 0 answers a second nextInt call, should the pick make one.
			engine.random = answering(Integer.parseInt(c[0]), 0);
			engine.chooseRandomBaseAnimation();
			assertTrue(c[1], runFor(Duration.ofMillis(30)).contains(c[1]));
		}
	}

	@Test
	public void firstFrameCountsNoElapsedTime() {
		ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
		Wallpaper.WallpaperEngine later = showWallpaper(service, 480, 800);
		// The 30 minutes that passed before this engine was shown must not count toward its first
		// frame.
		assertEquals(0, later.baseElapsed);
	}

	@Test
	public void surfaceWithoutCanvasDrawsNothing() {
		ReflectionHelpers.setField(engine, "mDrawingAllowed", false);
		// With drawing disallowed, the holder gives no canvas. last must stay unchanged, showing
		// that no frame was counted, while the redraw stays queued.
		long last = engine.last;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
		assertEquals(last, engine.last);
		assertTrue(service.getHandler().hasMessagesOrCallbacks());
	}
}
