/*
 * Stand-in for the outside animation library com.driftwood.tools.animation, which no registry
 * serves: only the members that Wallpaper calls, written from how it calls them.
 */
package com.driftwood.tools.animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Frames numbered from 0 in the order they are added. getNextFrame moves on to the next frame
 * once the time per frame has passed since the last move; after the last frame it runs back
 * the other way when auto-reverse is on, else it starts again at the first.
 */
public class Animation {

	private final List<AnimationFrame> frames = new ArrayList<AnimationFrame>();
	private int timeToNextFrame = 100;
	private boolean autoReverse = false;
	private int current = 0;
	private int direction = 1;
	private long lastMove = -1;

	public void addFrame(AnimationFrame frame) {
		frame.frameNumber = frames.size();
		frames.add(frame);
	}

	public void setAutoReverse(boolean autoReverse) {
		this.autoReverse = autoReverse;
	}

	public void setDefaultTimeToNextFrame(int ms) {
		timeToNextFrame = ms;
	}

	/** Drops the frames; time per frame and auto-reverse stay as set. */
	public void clear() {
		frames.clear();
		reset();
	}

	/** Goes back to the first frame. */
	public void reset() {
		current = 0;
		direction = 1;
		lastMove = -1;
	}

	/** now is SystemClock.elapsedRealtime(); the first call starts the clock. */
	public AnimationFrame getNextFrame(long now) {
		if (lastMove < 0) {
			lastMove = now;
		} else if (now - lastMove >= timeToNextFrame) {
			lastMove = now;
			advance();
		}
		return frames.get(current);
	}

	private void advance() {
		if (frames.size() < 2) {
			return;
		}
		int next = current + direction;
		if (next < 0 || next >= frames.size()) {
			if (autoReverse) {
				direction = -direction;
				next = current + direction;
			} else {
				direction = 1;
				next = 0;
			}
		}
		current = next;
	}
}
