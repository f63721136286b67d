/*
 * Builds the settings activity without an intent. It checks that the preferences go to the
 * "wallpapersettings" file and that clicking the screen's first button starts ACTION_VIEW on the
 * store details URI for com.prinodor.wallpaper.makibee.
 */
package com.prinodor.wallpaper.makibee.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {

	@Test
	public void savesToTheEngineFileAndOpensTheFullVersionInTheStore() {
		WallpaperSettings activity = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		assertEquals("wallpapersettings", activity.getPreferenceManager().getSharedPreferencesName());

		Button button = WallpaperHost.findButton(activity.findViewById(android.R.id.content));
		// isShown also needs every ancestor to be visible, so a button in a hidden container fails
		// here.
		assertTrue(button.isShown());
		button.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=com.prinodor.wallpaper.makibee", started.getDataString());
	}
}
