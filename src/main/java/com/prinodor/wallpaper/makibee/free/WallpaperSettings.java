/*
 * Shows the wallpaper's preference screen from the wallpaper_settings XML over the same preference
 * file the engine reads, and opens a market listing when showContent is called.
 */
package com.prinodor.wallpaper.makibee.free;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;

public class WallpaperSettings extends PreferenceActivity implements
SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
    protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// This name must match the one the engine passes to getSharedPreferences so that both read
		// the same file.
		getPreferenceManager().setSharedPreferencesName("wallpapersettings");
		addPreferencesFromResource(R.xml.wallpaper_settings);
		getPreferenceManager().getSharedPreferences()
		.registerOnSharedPreferenceChangeListener(this);
		
		setContentView(R.layout.additional_preferences);

	}
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	
	}
	
	/**
	 * startActivity throws if no app handles the URI.
	 */
	public void showContent(View v) {
		// The market scheme only resolves when an app registered for it is installed.
		Uri uri = Uri.parse("market://details?id=com.prinodor.wallpaper.makibee");
		Intent it = new Intent(Intent.ACTION_VIEW,uri);
		startActivity(it);

	}
}
