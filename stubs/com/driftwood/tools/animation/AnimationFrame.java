/*
 * Stand-in for the outside animation library com.driftwood.tools.animation, which no registry
 * serves: only the members that Wallpaper calls, written from how it calls them.
 */
package com.driftwood.tools.animation;

import android.graphics.Bitmap;

/** One bitmap of an Animation, numbered by its place in it from 0. */
public class AnimationFrame {

	private Bitmap bitmap;
	int frameNumber;

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getFrameNumber() {
		return frameNumber;
	}
}
