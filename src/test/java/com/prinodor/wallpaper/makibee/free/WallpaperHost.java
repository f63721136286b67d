/*
 * Drives the wallpaper through Robolectric in the same steps the system would take. listWallpaper
 * resolves the service that answers the wallpaper intent, showWallpaper gives a new engine its
 * lifecycle calls, and lastFrame reads back what the engine drew. The wallpaper method prints the
 * picker entry, then steps the clock through a list of minutes, idling the main looper after each
 * step so the engine redraws, and finally hides and destroys the engine. The settings method opens
 * the activity named in the wallpaper's meta-data, prints its view tree, clicks its first button
 * and prints the intent that click started. Surface size and minutes come from the system
 * properties "size" and "minutes".
 */
package com.prinodor.wallpaper.makibee.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The start: Robolectric stands in for the system, which lists, binds and shows the wallpaper
 * and opens its settings screen. Not a test: the README gives its two commands.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

	/** What the picker reads: the service that answers the wallpaper intent, and its meta-data. */
	static WallpaperInfo listWallpaper() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// GET_META_DATA is needed because WallpaperInfo reads the label, description and settings
		// activity from the service's meta-data. get(0) takes the first matching service and
		// throws if the manifest declares none.
		return new WallpaperInfo(context, context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0));
	}

	/** Gives the bound service's engine a surface and shows it, as the system does. */
	static Wallpaper.WallpaperEngine showWallpaper(Wallpaper service, int width, int height) {
		// The cast fails if onCreateEngine returns an engine other than Wallpaper.WallpaperEngine.
		Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
		// The engine's holder hands out a canvas only once the system allows drawing on a surface.
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		SurfaceHolder holder = engine.getSurfaceHolder();
		// These four calls come in the system's order: the engine is created, then its surface
		// appears and gets its format and size, and only then is the engine made visible.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
		engine.onVisibilityChanged(true);
		return engine;
	}

	/** What the last frame drew on the engine's surface, as Robolectric's canvas describes it. */
	static String lastFrame(Wallpaper.WallpaperEngine engine) {
		SurfaceHolder holder = engine.getSurfaceHolder();
		// The canvas is locked and posted again at once, so the holder is left unlocked for the
		// engine's next draw.
		Canvas surface = holder.lockCanvas();
		holder.unlockCanvasAndPost(surface);
		// The surface's canvas describes every frame drawn on it; each frame starts with the background.
		String drawn = shadowOf(surface).getDescription();
		// The last frame begins where the background was last drawn. For "bg … tail3 … bg … book1"
		// the result is "bg … book1". If the background was never drawn, lastIndexOf gives -1 and
		// substring throws.
		return drawn.substring(drawn.lastIndexOf(shadowOf(engine.background).getDescription()));
	}

	@Test
	public void wallpaper() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		WallpaperInfo info = listWallpaper();
		System.out.println("Picker lists: " + info.loadLabel(pm) + " (" + info.getServiceName() + ")");
		System.out.println("  description: " + info.loadDescription(pm));
		System.out.println("  settings activity: " + info.getSettingsActivity());

		// size has the form "WIDTHxHEIGHT", so "480x800" splits into 480 and 800. A value without
		// "x" or with a non-number fails here or in parseInt.
		String[] size = System.getProperty("size", "480x800").split("x");
		Wallpaper service = Robolectric.setupService(Wallpaper.class);
		Wallpaper.WallpaperEngine engine = showWallpaper(service, Integer.parseInt(size[0]), Integer.parseInt(size[1]));
		long minute = 0;
		// The minutes are absolute, counted from the start, not gaps between frames.
		for (String at : System.getProperty("minutes", "0,61,125").split(",")) {
			long next = Long.parseLong(at.trim());
			// The clock moves by the difference from the previous minute. With the default list it
			// moves by 0, then 61, then 64 minutes.
			ShadowSystemClock.advanceBy(Duration.ofMinutes(next - minute));
			minute = next;
			// Idling runs the tasks due at the new time, so the engine's redraw sees the jump
			// before the frame is read.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Minute " + minute + ", surface " + size[0] + "x" + size[1] + ", last frame drew:");
			System.out.println(lastFrame(engine));
		}
		engine.onVisibilityChanged(false);
		// After hiding, any redraw still queued on the service's handler shows up here as true.
		System.out.println("Hidden; redraw pending: " + service.getHandler().hasMessagesOrCallbacks());
		engine.onDestroy();
		System.out.println("Destroyed; background recycled: " + engine.background.isRecycled());
	}

	@Test
	public void settings() throws Exception {
		Intent open = new Intent().setComponent(new ComponentName(
				RuntimeEnvironment.getApplication(), listWallpaper().getSettingsActivity()));
		WallpaperSettings activity = Robolectric.buildActivity(WallpaperSettings.class, open).setup().get();
		System.out.println("Settings screen saves to: " + activity.getPreferenceManager().getSharedPreferencesName());
		printViews(activity.findViewById(android.R.id.content), "  ");
		// If the screen has no Button, findButton gives null and performClick throws.
		Button button = findButton(activity.findViewById(android.R.id.content));
		button.performClick();
		// getNextStartedActivity gives null if the click started nothing, and the print below then
		// throws.
		Intent started = shadowOf(activity).getNextStartedActivity();
		System.out.println("Clicked '" + button.getText() + "'; started " + started.getAction() + " " + started.getData());
	}

	/**
	 * Walks the tree depth-first, adding two spaces of indent per level. Any TextView, Buttons
	 * included, also shows its text.
	 */
	static void printViews(View view, String indent) {
		System.out.println(indent + view.getClass().getSimpleName()
				+ (view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : ""));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	/**
	 * Searches depth-first, in child order, and returns the first Button found, or null if there
	 * is none. A view that is not a ViewGroup skips the loop because of its condition.
	 */
	static Button findButton(View view) {
		if (view instanceof Button) {
			return (Button) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button found = findButton(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
